/*
 * Holds only static members and cannot be instantiated; getPlayerType never reads its context.
 */
package com.Evnotro.Dj2020;

import android.content.Context;

/** The screens' player settings. The app offers no choice of player, so the type is always STREAM. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
