/*
 * Builds the sound screen through its full lifecycle and checks the action bar title and the list.
 * The recycler must hold one row per entry in the track titles array, each row's title in array
 * order.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundListTest {

    @Test
    public void screenOpensWithOneRowPerSoundFromTheArrays() {
        Audio270510 activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio270510_track_titles);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);

        assertEquals(activity.getString(R.string.Audio270510_activity_title), activity.getSupportActionBar().getTitle());
        // getChildCount counts only the row views currently attached, so this equality holds while
        // every row is laid out at once.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
