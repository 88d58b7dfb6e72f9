package com.lanvirel.roosterringtones.sounds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the action
 * bar with the screen's title, and hands the screen its toolbar colour once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen is declared in the app, so that up navigation can
     * reach it.
     */
    public static class ParentChecker {
        /**
         * style names the navigation style the screen asks for; every style needs a declared
         * parent.
         */
        public boolean isReachable(Context context, String style) {
            return (context instanceof Activity) && (NavUtils.getParentActivityName((Activity) context) != null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, when its views exist. The swatch is the action bar's colour
     * and -1 leaves the status colour to the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends a screen's own onCreateOptionsMenu once it has inflated its menu. shared asks for the
     * app's shared items, of which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shared) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int swatch, int statusColor);
}
