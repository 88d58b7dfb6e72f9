package com.lanvirel.roosterringtones.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Test plumbing that plays the system's part. The build runs tests with
 * robolectric.bindRealServices, so the screen's bindService creates the real services; this binds
 * to the same two instances (audio, cache). Robolectric only records startService (and each
 * bind, whose START actions the services ignore): runStarted()
 * delivers each started intent, to those two through onStartCommand and to the intent services
 * through onHandleIntent, then delivers the broadcasts that follow.
 */
final class RunningServices {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = bound(AudioService.class, "com.lanvirel.roosterringtones.sounds.audio.action.START");
    final AudioCacheService cache = bound(AudioCacheService.class, "com.lanvirel.roosterringtones.sounds.AudioCache.action.START");

    private <T> T bound(Class<T> type, String action) {
        final Object[] service = new Object[1];
        app.bindService(new Intent(action, null, app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(service[0]);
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
