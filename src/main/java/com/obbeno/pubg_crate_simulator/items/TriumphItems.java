/*
 * Lists the triumph crate's weapon skins with their drop rates by zipping three parallel arrays
 * into CrateItems and giving them to ItemAdapter. If the saved music setting is 0, MusicService is
 * started and bound and a screen-state monitor is attached. Pause and resume calls reach the
 * service only after the binding has connected. The first back press fades in an overlay and,
 * after one second, switches to SelectCrateActivity and finishes this activity.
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

public class TriumphItems extends AppCompatActivity {

    /**
     * Populated once in loadItems and shared with the adapter.
     */
    private final ArrayList<CrateItem> items = new ArrayList<>();

    /**
     * Stays null until the asynchronous binding connects and returns to null on disconnect, so
     * callers check it first.
     */
    private MusicService musicService;
    private ScreenStateMonitor screenHelper;
    /**
     * 0 means music is enabled. It also records whether screenHelper was created, which onDestroy
     * relies on.
     */
    private int musicToggle = 0;

    /**
     * Stops repeated presses from scheduling more than one delayed exit.
     */
    private int backPressCount = 0;
    /**
     * True between bindMusicService and unbindMusicService, so unbinding happens only for a real
     * bind.
     */
    private boolean serviceBound = false;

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
        // Images, names and rates line up by index, and the loop length comes from itemsImages, so
        // all three arrays need 19 entries. Index 0 is the header row.
        int[] itemsImages = {R.drawable.triumph_crate,
                R.drawable.tri7,
                R.drawable.tri5,
                R.drawable.tri6,
                R.drawable.tri4,
                R.drawable.tri2,
                R.drawable.tri3,
                R.drawable.tri1,
                R.drawable.tri8,
                R.drawable.tri9,
                R.drawable.tri10,
                R.drawable.tri17,
                R.drawable.tri18,
                R.drawable.tri13,
                R.drawable.tri14,
                R.drawable.tri15,
                R.drawable.tri16,
                R.drawable.tri11,
                R.drawable.tri12};
        // The "\n" before the header adds a blank line above its text in the row.
        String[] itemsNames = {"\nTRIUMPH ITEMS:",
                "Glory - AKM",
                "Glory - UMP9",
                "Gold Plate - S12K",
                "Gold Plate - SKS",
                "Trifecta - SCAR-L",
                "Desert Digital - M416",
                "Desert Digital - Kar98k",
                "Desert Digital - Mini 14",
                "Trifecta - Micro UZI",
                "Gold Plate - Sawed-off",
                "Gold Plate - Win94",
                "Trifecta - P92",
                "Rugged (Orange) - SCAR-L",
                "Rugged (Orange) - M416",
                "Rugged (Orange) - AKM",
                "Rugged (Orange) - Kar98k",
                "Desert Digital - R45",
                "Rugged (Orange) - UMP9"};

        // Ordered from rarest to most common, the rates total 100.00%: 0.16 + 0.64 + 0.60 + 2.60 +
        // 2.50 + 13.50 + 10.00 + 40.00 + 30.00.
        String[] itemsRates = {"",
                "0.16%",
                "0.32%",
                "0.32%",
                "0.60%",
                "1.30%",
                "1.30%",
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
        // Skips the unbind when nothing was bound, since unbindService throws for an unknown
        // connection.
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed without calling the default handling; only the scheduled task leaves
        // the screen.
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            // Each fade takes 1000 ms, which matches the delay before the switch.
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            // The Handler belongs to the main thread, where onBackPressed runs, so the posted
            // Runnable does its UI work there.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Stops the Timer's thread once its only task has fired.
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(TriumphItems.this, SelectCrateActivity.class);
                            startActivity(intent);
                            // finish current activity
                            finish();
                            com.screen.transition.anim.ScreenTransition.animate(TriumphItems.this);
                        }
                    });
                }
            };
            // One-shot delay of 1000 ms after the press.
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
        // No stored value reads as 0, meaning music on.
        musicToggle = prefs.getInt("toggle", 0);

        // The bind gives the reference for pause and resume, and startService keeps the service
        // alive beyond the binding until onDestroy stops it.
        if (musicToggle == 0) {
            bindMusicService();
            Intent svc = new Intent();
            svc.setClass(this, MusicService.class);
            startService(svc);
        }

        if (musicToggle == 0) {
            screenHelper = new ScreenStateMonitor(this);
            // Screen-on and screen-off both pause the music.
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
        // Needs the layout from setContentView in place to find recyclerView.
        loadItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the onCreate condition, because screenHelper is null otherwise.
        if (musicToggle == 0) {
            screenHelper.stopMonitoring();
            screenHelper.setListener(null);
        }
        unbindMusicService();
        // The service is stopped even when the setting kept it from being started here.
        Intent svc = new Intent();
        svc.setClass(this, MusicService.class);
        stopService(svc);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is taken as screen off. With the screen on, music keeps playing when
        // the activity is left.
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

        // Resumes on each return once the service is connected.
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
