package com.lanvirel.roosterringtones.sounds;

import android.os.Handler;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner posts the
 * first tick and sets running; clearing running or removing the tick stops the chain.
 */
class BlinkTimer {
    boolean running;
    final Handler handler = new Handler();
    long interval = 500L;
    final Runnable tick;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
