package com.lanvirel.roosterringtones.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's launcher screen and prints what it shows: the title and each row.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    // The binders hold their services weakly; the system would keep them alive, here this list does.
    private static final java.util.List<Service> services = new java.util.ArrayList<>();

    @Test
    public void launch() {
        // Robolectric binds services without creating them: hand the screen the services' binders.
        bind("com.lanvirel.roosterringtones.sounds.audio.action.START", AudioService.class);
        bind("com.lanvirel.roosterringtones.sounds.AudioCache.action.START", AudioCacheService.class);
        Audio270510 activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView row = (TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title);
            System.out.println("Row " + (i + 1) + ": " + row.getText());
        }
    }

    private static void bind(String action, Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
