package com.lanvirel.roosterringtones.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Test plumbing that plays the system's part: under Robolectric bindService hands over no service
 * and startService runs nothing. bind() creates the two bound services the screen connects to;
 * runStarted() delivers each started intent, to those two through onStartCommand and to the
 * intent services through onHandleIntent, then delivers the broadcasts that follow.
 */
final class RunningServices {
    /**
     * The system keeps running services alive; the binders only hold them weakly.
     */
    private static RunningServices current;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    RunningServices() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        current = this;
        bind(audio, "com.lanvirel.roosterringtones.sounds.audio.action.START");
        bind(audio, audio.getPlayAction());
        bind(cache, "com.lanvirel.roosterringtones.sounds.AudioCache.action.START");
    }

    private void bind(Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    void runStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    Service service = Robolectric.buildService(type, intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
