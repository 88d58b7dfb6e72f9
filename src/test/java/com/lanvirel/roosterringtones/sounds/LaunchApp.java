/*
 * Smoke run of the launcher screen Audio270510: builds it, idles the main looper so the list is
 * laid out, then prints the action bar title and each row's title to standard output without
 * asserting anything.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen and prints what it shows: the title and each row.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Audio270510 activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows are numbered from 1, and only rows the RecyclerView holds as children are printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView row = (TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title);
            System.out.println("Row " + (i + 1) + ": " + row.getText());
        }
    }
}
