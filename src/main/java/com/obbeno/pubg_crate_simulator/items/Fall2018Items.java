/*
 * Lists the items of one crate in a RecyclerView and controls the background music for as long as
 * this screen lives. onCreate reads the "toggle" preference; at 0 it binds and starts MusicService
 * and starts a ScreenStateMonitor, and it then builds the list in populateItems from three
 * parallel arrays. musicService is filled in only when the ServiceConnection reports the binding,
 * so every music call tests it for null. The first back press fades in a gears overlay, then after
 * one second opens SelectCrateActivity and finishes; onDestroy stops the monitor, unbinds and
 * stops the service.
 */
package com.obbeno.pubg_crate_simulator.items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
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

public class Fall2018Items extends AppCompatActivity {

    private final ArrayList<CrateItem> crateItems = new ArrayList<>();

    /**
     * Taken once in onCreate; onDestroy uses the same value to know whether the monitor and the
     * binding exist, which is the case when it is 0.
     */
    private int toggle = 0;
    private int backPressCount = 0;

    private ScreenStateMonitor audioController;

    /**
     * Stays null until onServiceConnected and is reset by onServiceDisconnected, which is why each
     * caller tests it.
     */
    private MusicService musicService;
    /**
     * Guards unbindService, which throws IllegalArgumentException when the connection is not
     * bound.
     */
    private boolean musicBound = false;

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };


    private void populateItems () {

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // The three arrays are parallel: entry i of each forms one row, so they must keep the same
        // length and order. The loop runs over image.length, so a shorter name or chance array
        // throws ArrayIndexOutOfBoundsException.
        int[] image = {R.drawable.fall2018_crate, R.drawable.fall1, R.drawable.fall2,
                R.drawable.fall3, R.drawable.fall4, R.drawable.fall5, R.drawable.fall6,
                R.drawable.fall7, R.drawable.fall8, R.drawable.fall9, R.drawable.fall10,
                R.drawable.fall11, R.drawable.fall12, R.drawable.fall13,
                R.drawable.fall14};
        String[] itemName = {"\nFALL 2018 ITEMS:", "Bomber Jacket (Mustard)", "Suit Coat (Gray)",
                "Jungle Leggings", "Woven Sun Hat", "Born to Survive Shorts", "Pochinki Fellas Jersey",
                "Tweed Vest (Gray)", "Striped Slippers (Pink)", "Kicks (Red)", "Suit Pants (Gray)",
                "Long Sleeved Turtleneck\n(Burgundy)", "Loafers (Brown)", "Slip-ons (Gray)",
                "Slippers (Black)"};
        // Index 1, for example, pairs fall1, "Bomber Jacket (Mustard)" and "0.08%"; index 0 is the
        // title row, with the crate image and an empty chance.
        String[] itemChance = {"", "0.08%", "0.08%", "0.32%", "0.32%", "0.60%", "1.30%", "1.30%",
                "4.00%", "6.00%", "6.00%", "20.00%", "20.00%", "20.00%", "20.00%"};

        // add all items to the array list
        for (int i = 0; i < image.length; i++) {
            // The 15 entries produce 15 rows: the title and 14 items.
            crateItems.add(new CrateItem(image[i], itemName[i], itemChance[i]));
        }

        ItemAdapter itemAdapter = new ItemAdapter(this, crateItems);
        recyclerView.setAdapter(itemAdapter);
    }

    /**
     * musicConnection receives the binder later; musicBound is set straight away so that onDestroy
     * unbinds.
     */
    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
        musicBound = true;
    }

    private void unbindMusicService() {
        if (musicBound) {
            unbindService(musicConnection);
            musicBound = false;
        }
    }


    @Override
    public void onBackPressed() {
        // if user press back, preventing further action with each additional press
        if (backPressCount == 0) {

            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            // Both fades take 1000 ms, matching the timer delay, so the screen changes as the
            // fades finish.
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));

            // Made on the UI thread, where onBackPressed is called, so the posted Runnable runs
            // there rather than on the Timer thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling within the one-shot task stops the Timer thread rather than
                    // leaving it running.
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Fall2018Items.this,
                                    SelectCrateActivity.class);

                            startActivity(intent);
                            finish();
                            com.screen.transition.anim.ScreenTransition.animate(Fall2018Items.this);
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 1000);
            // Any later press fails the check, and super.onBackPressed is never called, so the
            // default finish cannot cut the fade short.
            backPressCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);


        // With no stored key the value is 0, so music is on by default.
        SharedPreferences sharedPreferences = getSharedPreferences("MyToggle", MODE_PRIVATE);
        toggle = sharedPreferences.getInt("toggle", 0);

        // Both started and bound, so the service lives on until stopService in onDestroy rather
        // than only while it is bound.
        if (toggle == 0) {
            bindMusicService();

            Intent music = new Intent();
            music.setClass(this, MusicService.class);
            startService(music);
        }

        // Either callback pauses playback when connected; in this class only onResume resumes it.
        if (toggle == 0) {
            // create the screen state monitor
            audioController = new ScreenStateMonitor(this);
            // set callback
            audioController.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                }

                @Override
                public void onScreenOff() {
                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                }
            });
            //start monitoring
            audioController.startMonitoring();
        }


        // Must follow setContentView, because findViewById needs the inflated layout.
        populateItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the test in onCreate, so audioController is non-null here.
        if (toggle == 0) {
            // stop monitoring
            audioController.stopMonitoring();
            // clear the callback reference
            audioController.setListener(null);
        }

        // Unbinding goes first because a started service that is still bound will not stop.
        unbindMusicService();

        Intent music = new Intent();
        music.setClass(this, MusicService.class);
        stopService(music);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pause the music only when the screen is off (or its state is unknown)
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is treated as screen off, so playback is still paused.
        if (powerManager != null ? !powerManager.isScreenOn() : true) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The binding completes asynchronously, so just after onCreate musicService may be null
        // and nothing resumes.
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
