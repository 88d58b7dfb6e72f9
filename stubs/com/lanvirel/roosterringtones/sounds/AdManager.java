// Stand-in for the ad service, which is not part of this build: it shows no ads.
package com.lanvirel.roosterringtones.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    public static void showAds(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
