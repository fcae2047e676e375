/*
 * Presents the Raider crate's weapon skins and their drop chances, and manages the shared
 * background music for as long as the screen is shown. onCreate reads the "toggle" preference. If
 * it is 0, onCreate binds and starts MusicService and watches screen state; it then builds the
 * list from three index-aligned arrays. musicService is filled in by the ServiceConnection
 * callback and read by the screen listener, onPause and onResume, each of which skips the call
 * while it is null. A back press triggers a one-time fade and a delayed switch to
 * SelectCrateActivity, and onDestroy releases the monitor, the binding and the service.
 */
package com.obbeno.pubg_crate_simulator.items;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.obbeno.pubg_crate_simulator.MusicService;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.ScreenStateMonitor;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RaiderItems extends AppCompatActivity {

    /**
     * Backs the RecyclerView; index 0 holds the header with the crate image and title.
     */
    private final ArrayList<CrateItem> items = new ArrayList<>();

    /**
     * Music setting loaded in onCreate. Only the value 0 enables the service, the monitor and the
     * matching cleanup in onDestroy.
     */
    private int toggle = 0;
    /**
     * Guards onBackPressed so the fade, timer and transition are set up at most once per activity
     * instance.
     */
    private int backPressCount = 0;

    /**
     * Reference delivered by onServiceConnected and cleared on disconnect; it is null whenever the
     * service is not connected.
     */
    private MusicService musicService;
    /**
     * True from bindMusic until unbindMusic, independent of whether the connection has actually
     * arrived.
     */
    private boolean serviceBound = false;
    private ScreenStateMonitor screenMonitor;

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            musicService = ((MusicService.MusicBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            musicService = null;
        }
    };

    /**
     * Turns the parallel arrays into CrateItems in order and attaches them to the RecyclerView
     * through ItemAdapter.
     */
    private void loadItems() {
        RecyclerView myrv = findViewById(R.id.recyclerView);
        myrv.setLayoutManager(new LinearLayoutManager(this));
        myrv.setHasFixedSize(true);

        // Header drawable first, then item drawables in the same order as names and chances; the
        // entries are sorted so the lowest chances appear at the top.
        int[] imgs = {R.drawable.raider_crate, R.drawable.ride7, R.drawable.ride8, R.drawable.ride9,
                R.drawable.ride12, R.drawable.ride10, R.drawable.ride11, R.drawable.ride6,
                R.drawable.ride4, R.drawable.ride5, R.drawable.ride3, R.drawable.ride2,
                R.drawable.ride1, R.drawable.ride19, R.drawable.ride17, R.drawable.ride18,
                R.drawable.ride16, R.drawable.ride14, R.drawable.ride13, R.drawable.ride15};
        String[] names = {"\nRAIDER ITEMS:", "Gold Plate - S686", "Turquoise Delight - Kar98k", "Turquoise Delight - M16A4",
                "Turquoise Delight -\n Tommy Gun", "Silver Plate - SCAR-L", "Jungle Digital - AWM",
                "Turquoise Delight - P1911", "Jungle Digital - SKS", "Silver Plate - Vector",
                "Silver Plate - S1897", "Silver Plate - DP-28", "Jungle Digital - P18C",
                "Silver Plate - R1895", "Rugged (Beige) - Kar98k", "Rugged (Beige) - S12K",
                "Rugged (Beige) - SKS", "Rugged (Beige) - M16A4", "Rugged (Beige) - Crossbow", "Rugged (Beige) - S686"};
        // Percentages for display; they share the Militia crate's table and sum to 100% across the
        // 19 skins, for example 3.00 + 6.50 + 6.50 + 4 × 20.00 = 96.00, plus 4.00 from the rarer
        // twelve.
        String[] chances = {"", "0.0064%", "0.0128%", "0.0128%", "0.028%", "0.05%", "0.05%",
                "0.08%", "0.28%", "0.28%", "0.40%", "1.40%", "1.40%",
                "3.00%", "6.50%", "6.50%", "20.00%", "20.00%", "20.00%", "20.00%"};

        // All three arrays are read by the same index up to imgs.length, so each one must list 20
        // entries, or the loop throws.
        for (int i = 0; i < imgs.length; i++) {
            items.add(new CrateItem(imgs[i], names[i], chances[i]));
        }

        ItemAdapter myAdapter = new ItemAdapter(this, items);
        myrv.setAdapter(myAdapter);
    }

    private void bindMusic() {
        Intent intent = new Intent(this, MusicService.class);
        // Auto-create makes the service exist for the binding; its reference reaches
        // musicConnection asynchronously.
        bindService(intent, musicConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusic() {
        // Skips unbinding when no bind was requested, since unbindService throws for an unknown
        // connection.
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            // Both views fade in over 1000 ms, the same length as the timer delay, so the switch
            // happens once the overlay is fully shown.
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));

            // Constructed on the UI thread, so the Runnable posted from the Timer thread runs on
            // the UI thread, where activity calls belong.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs once; cancelling inside it lets the Timer thread stop instead
                    // of idling.
                    timer.cancel();
                    handler.post(() -> {
                        Intent intent = new Intent(RaiderItems.this, SelectCrateActivity.class);
                        startActivity(intent);
                        finish();
                        com.screen.transition.anim.ScreenTransition.animate(RaiderItems.this);
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 1000);

            // Increments past 0, so the guard above blocks any later presses.
            backPressCount = backPressCount + 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        SharedPreferences settings = getSharedPreferences("MyToggle", Activity.MODE_PRIVATE);
        // Defaults to 0 when the preference is absent, so music is on for a first run.
        toggle = settings.getInt("toggle", 0);

        if (toggle == 0) {
            bindMusic();

            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            // The started state keeps the service alive beyond this binding until onDestroy calls
            // stopService.
            startService(intent);
        }

        // The monitor is built only here, so the toggle must be checked again before touching it
        // in onDestroy.
        if (toggle == 0) {
            // Initialize screen monitor
            screenMonitor = new ScreenStateMonitor(this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
                    // The connection may not have arrived yet, hence the null check before
                    // pausing.
                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                }

                @Override
                public void onScreenOn() {
                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                }
            });
            screenMonitor.startMonitoring();
        }

        loadItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With a nonzero toggle, screenMonitor was never created, so this check avoids a
        // NullPointerException.
        if (toggle == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }

        // Drops the binding first, then stops the started service no matter what the toggle value
        // is.
        unbindMusic();
        Intent svc = new Intent();
        svc.setClass(this, MusicService.class);
        stopService(svc);
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        // Pauses only if the display is off or the PowerManager cannot be obtained; an ordinary
        // pause with the screen on keeps the music playing.
        if (powerManager == null || !powerManager.isScreenOn()) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing until the service connects, or at all when the toggle disabled binding.
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
