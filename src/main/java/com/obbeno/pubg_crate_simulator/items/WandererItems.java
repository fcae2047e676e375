/*
 * Presents the wanderer crate's clothing items with their drop rates by combining three parallel
 * arrays into CrateItems shown through ItemAdapter. A music setting of 0 from shared preferences
 * starts and binds MusicService and attaches a screen-state monitor. Pause and resume calls wait
 * on the asynchronous binding. Back is handled once: an overlay fades in, and after one second
 * SelectCrateActivity opens and this activity finishes; any further press is ignored.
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

public class WandererItems extends AppCompatActivity {

    /**
     * Built once by loadItems, and the adapter reads this same list.
     */
    private final ArrayList<CrateItem> items = new ArrayList<>();

    /**
     * Null until the service binding connects and again after a disconnect, so each use is
     * null-checked.
     */
    private MusicService musicService;
    private ScreenStateMonitor screenHelper;
    /**
     * 0 means music on. It decides whether the service and monitor are set up in onCreate and
     * whether screenHelper exists to stop in onDestroy.
     */
    private int musicToggle = 0;

    /**
     * Incremented on the first press and never reset, so only one exit is ever scheduled.
     */
    private int backPressCount = 0;
    /**
     * Tracks whether a bind was requested, so unbindMusicService releases the connection at most
     * once and only after a bind.
     */
    private boolean serviceBound = false;

    /**
     * Callbacks here arrive after onCreate has returned, since binding completes asynchronously.
     */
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

    private void loadItems() {
        // show items
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Index i across images, names and rates builds one row, and the loop length comes from
        // this array, so all three need 27 entries. Index 0 is the header that ItemAdapter styles
        // differently.
        int[] itemsImages = {R.drawable.wanderer_crate,
                R.drawable.wan18,
                R.drawable.wan19,
                R.drawable.wan12,
                R.drawable.wan16,
                R.drawable.wan20,
                R.drawable.wan1,
                R.drawable.wan21,
                R.drawable.wan22,
                R.drawable.wan17,
                R.drawable.wan9,
                R.drawable.wan11,
                R.drawable.wan4,
                R.drawable.wan3,
                R.drawable.wan10,
                R.drawable.wan2,
                R.drawable.wan7,
                R.drawable.wan5,
                R.drawable.wan6,
                R.drawable.wan8,
                R.drawable.wan25,
                R.drawable.wan14,
                R.drawable.wan15,
                R.drawable.wan13,
                R.drawable.wan23,
                R.drawable.wan24,
                R.drawable.wan26};
        // Names containing "\n" wrap onto two lines in the row. The header's leading newline
        // leaves a blank line above it.
        String[] itemsNames = {"\nWANDERER ITEMS:",
                "Pleated Mini-skirt\n(Blue)",
                "Protective Glasses",
                "Hotpants (Blue)",
                "Mandarin Jacket\n(Blue)",
                "School Shirt (Open)",
                "Ballistic Mask",
                "School Shoes",
                "Slacks (Blue)",
                "Padded Jacket (Camo)",
                "Floral Shirt",
                "Glasses (Punk)",
                "Boots (Punk)",
                "Blue Hi-top Trainers",
                "Gas Mask (Full)",
                "Bloody Combat Pants",
                "Cargo Pants (Khaki)",
                "Cargo Pants (Beige)",
                "Cargo Pants (Blue)",
                "Dirty Tank-top (White)",
                "Tank-top (Charcoal)",
                "Long-Sleeved T-shirt\n(Black)",
                "Long-Sleeved T-shirt\n(Light Blue)",
                "Long Sleeved T-shirt\n(Striped)",
                "T-shirt (Red)",
                "T-shirt (Striped)",
                "Working Boots"};

        // Listed from rarest to most common, the rates total 100.00%: 0.03 + 0.03 + 0.10 + 0.12 +
        // 0.52 + 0.80 + 2.40 + 2.50 + 13.50 + 10.00 + 40.00 + 30.00. They are displayed as text
        // only.
        String[] itemsRates = {"",
                "0.01%",
                "0.01%",
                "0.01%",
                "0.03%",
                "0.05%",
                "0.05%",
                "0.06%",
                "0.06%",
                "0.26%",
                "0.26%",
                "0.40%",
                "0.40%",
                "1.20%",
                "1.20%",
                "2.50%",
                "4.50%",
                "4.50%",
                "4.50%",
                "5.00%",
                "5.00%",
                "10.00%",
                "10.00%",
                "10.00%",
                "10.00%",
                "15.00%",
                "15.00%"};

        for (int i = 0; i < itemsImages.length; i++) {
            CrateItem crateItem = new CrateItem(itemsImages[i], itemsNames[i], itemsRates[i]);
            items.add(crateItem);
        }
        ItemAdapter itemAdapter = new ItemAdapter(this, items);
        recyclerView.setAdapter(itemAdapter);
    }

    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusicService() {
        // With the setting not 0 nothing was bound, and unbindService on an unregistered
        // connection throws, so this check is needed.
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not invoked, so the activity only closes through the
        // delayed task.
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            // Both fades run 1000 ms, the same as the delay, so the overlay is fully visible
            // before the switch.
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            // Made on the main thread, so the Runnable posted from the Timer thread runs its
            // activity calls on the main thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling lets the Timer's thread end after its single task.
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(WandererItems.this, SelectCrateActivity.class);
                            startActivity(intent);
                            // finish current activity
                            finish();
                            // Called after startActivity and finish so the transition covers this
                            // change of screen.
                            com.screen.transition.anim.ScreenTransition.animate(WandererItems.this);
                        }
                    });
                }
            };
            // Runs the task once, 1000 ms after the first press.
            timer.schedule(task, 1000);
            backPressCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        // check if Settings are on
        SharedPreferences prefs = getSharedPreferences("MyToggle", MODE_PRIVATE);
        // Defaults to 0 when the key is absent, so music is on unless turned off.
        musicToggle = prefs.getInt("toggle", 0);

        // The binding provides the pause/resume reference, and startService keeps the service
        // alive apart from the binding until onDestroy stops it.
        if (musicToggle == 0) {
            bindMusicService();
            Intent svc = new Intent();
            svc.setClass(this, MusicService.class);
            startService(svc);
        }

        if (musicToggle == 0) {
            screenHelper = new ScreenStateMonitor(this);
            // Both screen events pause the music; only onResume starts it again.
            screenHelper.setListener(new ScreenStateMonitor.ScreenStateListener() {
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
            screenHelper.startMonitoring();
        }
        // Placed after setContentView because loadItems looks up recyclerView in that layout.
        loadItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same condition as in onCreate, because screenHelper is null when the setting was not 0.
        if (musicToggle == 0) {
            screenHelper.stopMonitoring();
            screenHelper.setListener(null);
        }
        unbindMusicService();
        // Stops the service regardless of the setting, so one started in onCreate never outlives
        // this activity.
        Intent svc = new Intent();
        svc.setClass(this, MusicService.class);
        stopService(svc);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as screen off. With the screen still on, leaving the activity
        // does not pause the music.
        boolean isScreenOff = (powerManager == null || !powerManager.isScreenOn());
        if (isScreenOff) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fires on every resume, but only has an effect once the binding has connected.
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
