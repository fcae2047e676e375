/*
 * Test helper that stands in for the device's side of the app. prepare installs the media-info
 * provider, creates a single MusicService, and tells Robolectric to return that service's binder
 * for any bindService call aimed at it. idle then advances time while handing queued startService
 * intents to that same instance. prepare must therefore run before any activity binds or starts
 * the service.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Does the device's part that Robolectric leaves to the host: media, binding to MusicService and starting it. */
public final class Host {
    public static MusicService music;

    public static void prepare() {
        // Tracks ten minutes long: Robolectric's player doubles its pending events each time a looping track wraps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; start requests are not delivered by Robolectric here but
        // are routed in by idle.
        music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));
    }

    /** Lets ms milliseconds pass, in real time (java.util.Timer) and on the main looper; delivers service starts. */
    public static void idle(long ms) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Time advances in 50 ms steps, so ms is rounded up: 120 gives three steps, or 150 ms, and
        // 0 or less does nothing.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent started;
            // Every start queued during the step is delivered, each with startId 1.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                music.onStartCommand(started, 0, 1);
            }
        }
    }
}
