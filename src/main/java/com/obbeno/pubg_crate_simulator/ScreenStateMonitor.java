/*
 * Wraps one dynamically registered receiver for screen off and on broadcasts and forwards each to
 * the current listener. startMonitoring registers it once on the given context and stopMonitoring
 * unregisters it, so the two must be paired before that context goes away.
 */
package com.obbeno.pubg_crate_simulator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen goes off or on. The broadcasts are received only between
 * startMonitoring and stopMonitoring.
 */
public class ScreenStateMonitor {

    public interface ScreenStateListener {
        void onScreenOff();

        void onScreenOn();
    }

    private final Context context;
    private ScreenStateListener listener;
    private BroadcastReceiver screenReceiver;

    public ScreenStateMonitor(Context context) {
        this.context = context;
    }

    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
    }

    public void startMonitoring() {
        // A second start is a no-op, which keeps the receiver from being registered twice.
        if (screenReceiver != null)
            return;
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The listener is read at delivery time, so setListener(null) silences the
                // callbacks without unregistering.
                if (listener == null)
                    return;
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                    listener.onScreenOff();
                else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                    listener.onScreenOn();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered in code, which is why this
        // is not declared statically.
        context.registerReceiver(screenReceiver, filter);
    }

    public void stopMonitoring() {
        if (screenReceiver != null) {
            // Clearing the field lets startMonitoring register again later; stopping without a
            // start does nothing.
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }
}
