/*
 * Resolves attributes of a Context's theme into resource ids and colour values, with 0 standing
 * for an attribute the theme leaves unset. obtainTheme wraps a context in another theme, and the
 * colour getters can then be asked about that theme's attributes.
 */
package com.Evnotro.Dj2020;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from theme attributes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme doesn't set it. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context themed, int primaryColor) {
        int color = getAttributeColor(themed, android.R.attr.textColorSecondary);
        // A theme without a secondary text colour falls back to the primary colour passed in. A
        // resolved colour of exactly 0 is treated as unset too.
        return color != 0 ? color : primaryColor;
    }

    /** The colour of a theme attribute (a colour or a colour state list's default), 0 when unset. */
    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour set in the theme is returned as it is. Anything else is read as a
        // colour resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // The resource is loaded as a ColorStateList, so a selector yields its default state's
        // colour.
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
    }
}
