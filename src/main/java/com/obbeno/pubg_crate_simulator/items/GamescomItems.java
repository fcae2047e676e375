/*
 * Shows the Gamescom crate's contents as a scrolling list, plays background music while the screen
 * is open, and animates the way back to crate selection. onCreate reads the saved toggle. When the
 * toggle is 0, it binds and starts MusicService and registers a screen monitor; it then fills the
 * RecyclerView from three parallel arrays. The bound service reference is shared by the screen
 * listener, onPause and onResume, and each of them null-checks it because the connection arrives
 * asynchronously. onBackPressed fades in an overlay and, after one second, opens
 * SelectCrateActivity and finishes this activity; onDestroy unbinds and stops the music service.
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

public class GamescomItems extends AppCompatActivity {

    /**
     * Filled once by loadItems and handed to the adapter; entry 0 is the crate header row, not a
     * droppable item.
     */
    private final ArrayList<CrateItem> items = new ArrayList<>();

    /**
     * Music preference copied from SharedPreferences in onCreate. A value of 0 turns on binding,
     * starting and screen monitoring; any other value leaves all three off.
     */
    private int toggle = 0;
    /**
     * Lets only the first back press schedule the transition. Later presses do nothing, because
     * super.onBackPressed is never called.
     */
    private int backPressCount = 0;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use is guarded.
     */
    private MusicService musicService;
    /**
     * Set when bindService is requested rather than when the connection arrives, so unbindMusic
     * unbinds whenever a bind was asked for.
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
     * Builds one CrateItem per array index, in listed order, and shows them through ItemAdapter in
     * a vertical list.
     */
    private void loadItems() {
        RecyclerView myrv = findViewById(R.id.recyclerView);
        myrv.setLayoutManager(new LinearLayoutManager(this));
        myrv.setHasFixedSize(true);

        // Index 0 of each array is the header (crate image, title, empty chance); the remaining
        // entries run from lowest to highest drop chance, so the rarest items come first.
        int[] imgs = {R.drawable.gamescom_crate, R.drawable.gcom11, R.drawable.gcom3, R.drawable.gcom6,
                R.drawable.gcom13, R.drawable.gcom16, R.drawable.gcom7, R.drawable.gcom2, R.drawable.gcom17,
                R.drawable.gcom4, R.drawable.gcom15, R.drawable.gcom10, R.drawable.gcom5,
                R.drawable.gcom9, R.drawable.gcom1, R.drawable.gcom18, R.drawable.gcom14, R.drawable.gcom8,
                R.drawable.gcom12};
        String[] names = {"\nGAMESCOM ITEMS:", "School Skirt", "Camo Hotpants", "Pleated Mini-skirt\n(Black)", "Sneakers (White)",
                "Tracksuit Top", "School Jacket", "Camo Cap", "Tracksuit Top\n(Yellow)", "Mandarin Jacket\n(Black)", "Tracksuit Pants\n(Yellow)", "School Shirt with\nNecktie",
                "Orange Shirt", "School Shirt", "Bloody Sneakers", "Velcro Trainers", "Tracksuit Pants", "School Pants", "Slacks (Black)"};
        // Display text only. The 18 item values add up to 100%: 0.16 + 0.32 + 1.30 + ... + 13.00 +
        // 13.00 = 100.00.
        String[] chances = {"", "0.16%", "0.32%", "1.30%", "1.32%", "2.30%", "2.50%",
                "2.60%", "4.50%", "4.50%", "5.00%", "7.00%", "7.00%", "8.00%", "8.50%",
                "9.00%", "10.00%", "13.00%", "13.00%"};

        // The loop is bounded by imgs.length, so names and chances must hold at least as many
        // entries (19 here), or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < imgs.length; i++) {
            items.add(new CrateItem(imgs[i], names[i], chances[i]));
        }

        ItemAdapter myAdapter = new ItemAdapter(this, items);
        myrv.setAdapter(myAdapter);
    }

    private void bindMusic() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, musicConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusic() {
        // Without this guard, unbindService would be called with no prior bind, which the
        // framework rejects with an exception.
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

            // Each fade lasts as long as the timer delay below, so the overlay is fully visible
            // when the next screen opens.
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));

            // Created on the UI thread, so the posted block runs there even though the TimerTask
            // fires on the Timer's own thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling this one-shot Timer from inside its task lets the Timer's
                    // background thread end after the run returns.
                    timer.cancel();
                    handler.post(() -> {
                        Intent intent = new Intent(GamescomItems.this, SelectCrateActivity.class);
                        startActivity(intent);
                        finish();
                        com.screen.transition.anim.ScreenTransition.animate(GamescomItems.this);
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 1000);

            backPressCount = backPressCount + 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        SharedPreferences settings = getSharedPreferences("MyToggle", Activity.MODE_PRIVATE);
        // A missing key yields the default 0, so music is on unless another value has been stored.
        toggle = settings.getInt("toggle", 0);

        if (toggle == 0) {
            bindMusic();

            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            // Starting the service as well as binding it keeps it running apart from this binding,
            // until stopService in onDestroy.
            startService(intent);
        }

        // screenMonitor is created only in this branch, which is why onDestroy repeats the toggle
        // check before using it.
        if (toggle == 0) {
            // Initialize screen monitor
            screenMonitor = new ScreenStateMonitor(this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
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

        if (toggle == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }

        // Unbinding happens first; stopService then runs whatever the toggle value is.
        unbindMusic();
        Intent svc = new Intent();
        svc.setClass(this, MusicService.class);
        stopService(svc);
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        // Pauses only when the screen is off or the PowerManager is unavailable, so leaving this
        // screen with the display on keeps the music playing.
        if (powerManager == null || !powerManager.isScreenOn()) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a nonzero toggle nothing was bound, so musicService stays null and this call is
        // skipped.
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
