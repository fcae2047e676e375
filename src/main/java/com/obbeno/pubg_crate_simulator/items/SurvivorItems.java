/*
 * Shows the survivor crate's items with their drop rates by building CrateItems from three
 * parallel arrays and handing them to ItemAdapter. When the stored music setting is 0, it starts
 * and binds MusicService and watches screen state. Lifecycle callbacks pause or resume music only
 * once the binding has delivered a service. The first back press fades in a gears overlay and, one
 * second later, opens SelectCrateActivity and finishes this screen; later presses do nothing.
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

public class SurvivorItems extends AppCompatActivity {

    /**
     * Filled once by loadItems. The adapter holds this same list.
     */
    private final ArrayList<CrateItem> items = new ArrayList<>();

    /**
     * Null until onServiceConnected runs and again after a disconnect, which is why every use is
     * null-checked.
     */
    private MusicService musicService;
    private ScreenStateMonitor screenHelper;
    /**
     * Read from preferences in onCreate; 0 means music is on. It decides both whether the service
     * and screen monitor are set up and whether onDestroy must stop the monitor.
     */
    private int musicToggle = 0;

    /**
     * Only the value 0 starts the exit, and it is then incremented and never reset, so the delayed
     * exit is scheduled at most once.
     */
    private int backPressCount = 0;
    /**
     * Lets unbindMusicService release the connection once per bind and skip it when onCreate never
     * bound.
     */
    private boolean serviceBound = false;

    /**
     * Binding is asynchronous, so the service reference arrives here some time after onCreate has
     * returned.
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
        // The three arrays are read at the same index, so entry i of images, names and rates forms
        // one row. The loop runs to itemsImages.length, so shorter name or rate arrays would
        // throw. Entry 0 is the header row that ItemAdapter styles apart.
        int[] itemsImages = {R.drawable.survivor_crate,
                R.drawable.sur14,
                R.drawable.sur20,
                R.drawable.sur23,
                R.drawable.sur26,
                R.drawable.sur22,
                R.drawable.sur21,
                R.drawable.sur19,
                R.drawable.sur16,
                R.drawable.sur4,
                R.drawable.sur5,
                R.drawable.sur18,
                R.drawable.sur15,
                R.drawable.sur17,
                R.drawable.sur13,
                R.drawable.sur11,
                R.drawable.sur10,
                R.drawable.sur24,
                R.drawable.sur2,
                R.drawable.sur12,
                R.drawable.sur3,
                R.drawable.sur1,
                R.drawable.sur25,
                R.drawable.sur9,
                R.drawable.sur7,
                R.drawable.sur8,
                R.drawable.sur6};
        // An embedded "\n" splits a long name onto two lines. The leading one on the header puts a
        // blank line above it.
        String[] itemsNames = {"\nSURVIVOR ITEMS:",
                "Mini-skirt (Purple)",
                "Trench Coat (Black)",
                "Trench Coat (Red)",
                "Female Tuxedo Jacket\n(Purple)",
                "Trench Coat (Gray)",
                "Trench Coat (Camel)",
                "Slacks (Purple)",
                "Padded Jacket (Camo)",
                "Checked Shirt (Red)",
                "Checked Shirt (White)",
                "Shirt (White)",
                "Padded Jacket (Beige)",
                "Padded Jacket (Khaki)",
                "Matched Shirt (Gray)",
                "Fingerless Gloves (Tan)",
                "Fingerless Gloves (Camo)",
                "Vintage Baseball Cap\n(Black)",
                "Beanie",
                "Boots (Gray)",
                "Brown Hi-top Trainers",
                "Baseball Cap",
                "Vintage Baseball Cap\n(White)",
                "Combat Pants (White)",
                "Combat Pants (Blue)",
                "Combat Pants (Camo)",
                "Combat Pants (Black)"};

        // Rates run from rarest to most common and add up to 100.00%: 0.03 + 0.03 + 0.10 + 0.12 +
        // 0.52 + 0.80 + 2.40 + 2.50 + 13.50 + 10.00 + 40.00 + 30.00. They are only shown as text,
        // never parsed.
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
        // When the setting was not 0 nothing was bound, and unbindService on an unregistered
        // connection would throw, so the flag guards it.
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling is never called, so the screen closes only through the timed
        // task below.
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            // Both fades last 1000 ms, the same as the timer delay, so the overlay has fully
            // appeared when the next screen opens.
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            // Created here on the main thread, so posting to it moves the screen change off the
            // Timer's background thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling ends the Timer's thread after this single run.
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SurvivorItems.this, SelectCrateActivity.class);
                            startActivity(intent);
                            // finish current activity
                            finish();
                            // Runs after startActivity and finish so the transition applies to
                            // this switch.
                            com.screen.transition.anim.ScreenTransition.animate(SurvivorItems.this);
                        }
                    });
                }
            };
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
        // A missing key reads as 0, so music is on by default.
        musicToggle = prefs.getInt("toggle", 0);

        // Binding supplies the reference used for pause and resume. Starting it too keeps the
        // service running apart from the binding until stopService in onDestroy.
        if (musicToggle == 0) {
            bindMusicService();
            Intent svc = new Intent();
            svc.setClass(this, MusicService.class);
            startService(svc);
        }

        if (musicToggle == 0) {
            screenHelper = new ScreenStateMonitor(this);
            // Both screen-on and screen-off events pause the music; resuming happens only in
            // onResume.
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
        // Must follow setContentView, because loadItems looks up recyclerView in the inflated
        // layout.
        loadItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // screenHelper is created only when the setting was 0, so the same test keeps this from
        // touching a null reference.
        if (musicToggle == 0) {
            screenHelper.stopMonitoring();
            screenHelper.setListener(null);
        }
        unbindMusicService();
        // stopService runs whatever the setting was, ending the service if onCreate started it.
        Intent svc = new Intent();
        svc.setClass(this, MusicService.class);
        stopService(svc);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off. Because music pauses only here, leaving the
        // activity while the screen stays on keeps it playing.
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

        // Runs on every return, including the first onResume, but only after the binding has
        // connected.
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
