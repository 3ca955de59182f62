package com.Evnotro.Dj2020;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: its calls show nothing, and the ad container
 * stays empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
