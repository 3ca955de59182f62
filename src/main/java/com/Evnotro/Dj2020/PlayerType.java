/*
 * Single-value enum: STREAM is the only player kind.
 */
package com.Evnotro.Dj2020;

/** How the screens' player plays its tracks; the app only streams through AudioService. */
enum PlayerType {
    STREAM
}
