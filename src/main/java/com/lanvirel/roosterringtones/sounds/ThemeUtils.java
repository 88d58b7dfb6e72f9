package com.lanvirel.roosterringtones.sounds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style an attribute of the theme points at, or 0 when the theme has none.
     */
    static int resolveThemeStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getStyledContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when it has none.
     */
    static int getSecondaryColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        if (value.resourceId != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
            return (colors != null) ? colors.getDefaultColor() : fallback;
        }
        return value.data;
    }

    /**
     * A colour attribute of the theme, or 0 when it is not set.
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
