package com.lanvirel.roosterringtones.sounds;

import android.content.Context;

/**
 * Names of the app's screens, in the order of the activity_000_classes array.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The name at that index of activity_000_names, or the app's name for an index outside it.
     */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        return ((index >= 0) && (index < names.length)) ? names[index] : context.getString(R.string.app_name);
    }
}
