/*
 * Owns one looping MediaPlayer for the background track, created lazily by startMusic and released
 * by stopMusic or onDestroy. Start requests through onStartCommand and bound clients through
 * MusicBinder reach the same instance, so they all act on one shared player.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Plays the background track in a loop. Screens start it (which starts the music) and bind to it
 * to pause and resume it. Music stopped by stopMusic stays stopped until startMusic or a new
 * start request.
 */
public class MusicService extends Service {

    private final IBinder musicBind = new MusicBinder();
    private MediaPlayer player;
    /**
     * Set by stopMusic and cleared by startMusic; resumeMusic checks it so a resume request does
     * not restart music that was stopped.
     */
    private boolean stopped = false;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startMusic();
        // If the process is killed, the system does not recreate the service on its own, so music
        // returns only when a screen starts it again.
        return START_NOT_STICKY;
    }

    public void startMusic() {
        stopped = false;
        if (player == null) {
            // create returns a prepared player or null on failure; on null the method returns with
            // player still null, and the next start request tries again.
            player = MediaPlayer.create(this, R.raw.background_music);
            if (player == null)
                return;
            player.setLooping(true);
        }
        // A start request while the track is already playing leaves it where it is, so several
        // screens can send starts without restarting it.
        if (!player.isPlaying())
            player.start();
    }

    public void pauseMusic() {
        if (player != null && player.isPlaying())
            player.pause();
    }

    public void resumeMusic() {
        if (!stopped && player != null && !player.isPlaying())
            player.start();
    }

    public void stopMusic() {
        stopped = true;
        if (player != null) {
            player.stop();
            // A stopped player cannot simply be started again, so it is released and dropped here,
            // and the next startMusic builds a fresh one.
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
