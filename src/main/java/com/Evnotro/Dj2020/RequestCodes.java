/*
 * Static counter shared by all callers; synchronized pre-increment makes the first code 1.
 */
package com.Evnotro.Dj2020;

/** Hands out a new request code for each PendingIntent, so no two of them are taken for the same one. */
final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    static synchronized int next() {
        return ++lastCode;
    }
}
