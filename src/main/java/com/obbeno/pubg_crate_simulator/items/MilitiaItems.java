/*
 * Lists the Militia crate's rewards with their drop chances, and ties the shared background music
 * to this screen's lifecycle. When the stored toggle is 0, onCreate binds and starts MusicService
 * and starts a ScreenStateMonitor whose listener pauses playback; in every case it then populates
 * the RecyclerView from parallel image, name and chance arrays. onPause and onResume pause and
 * resume through the service reference set by musicConnection. The first back press fades in an
 * overlay and, one second later, opens SelectCrateActivity and finishes this activity; onDestroy
 * stops monitoring, unbinds and stops the service.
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

public class MilitiaItems extends AppCompatActivity {

    /**
     * One CrateItem per list row, built in loadItems; the first row is the crate title header.
     */
    private final ArrayList<CrateItem> items = new ArrayList<>();

    /**
     * Stays 0 (music enabled) unless the "MyToggle" preferences hold another value; it controls
     * whether music and screen monitoring are set up and later torn down.
     */
    private int toggle = 0;
    /**
     * Keeps repeated back presses from scheduling more timers or transitions; only the press that
     * finds it at 0 acts.
     */
    private int backPressCount = 0;

    /**
     * Assigned asynchronously through musicConnection, so it may still be null right after
     * bindMusic returns.
     */
    private MusicService musicService;
    /**
     * Records that a bind was requested, so onDestroy unbinds only when onCreate actually bound.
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
     * Wraps each index of the three arrays in a CrateItem and passes the full list to ItemAdapter
     * on a vertical LinearLayoutManager.
     */
    private void loadItems() {
        RecyclerView myrv = findViewById(R.id.recyclerView);
        myrv.setLayoutManager(new LinearLayoutManager(this));
        myrv.setHasFixedSize(true);

        // Position 0 is the header row; the rest are ordered by increasing chance, pairing each
        // drawable with the name and chance at the same index.
        int[] imgs = {R.drawable.militia_crate, R.drawable.mil12, R.drawable.mil4, R.drawable.mil5,
                R.drawable.mil10, R.drawable.mil3, R.drawable.mil9, R.drawable.mil6, R.drawable.mil18,
                R.drawable.mil1, R.drawable.mil8, R.drawable.mil2, R.drawable.mil17, R.drawable.mil7,
                R.drawable.mil13, R.drawable.mil11, R.drawable.mil19, R.drawable.mil14, R.drawable.mil15, R.drawable.mil16};
        String[] names = {"\nMILITIA ITEMS:", "Military Skirt (Black)", "Cowboy Hat (White)", "Faux Leather Jacket", "Military Jacket (Black)",
                "Cowboy Hat (Brown)", "Military Cap (Black)", "Leather Bootcut Pants", "Vintage Gas Mask",
                "Battle Belt", "Military Boots (Black)", "Camo Tank Top (Red)", "Utility Belt (Brown)", "Long Sleeved Turtleneck\n(Black)",
                "Military Trousers (Black)", "Military Shirt (Gray)", "Vintage Polo Shirt",
                "Polo Shirt (Pink)", "Raglan T-shirt (Red/White)", "Tank-top (Gray)"};
        // Shown as text, not used to roll. The 19 item values total 100%: 0.0064 + 0.0128 + 0.0128
        // + 0.028 + ... + 6.50 gives 20.00, and the four 20.00% entries add the remaining 80.
        String[] chances = {"", "0.0064%", "0.0128%", "0.0128%", "0.028%", "0.05%", "0.05%",
                "0.08%", "0.28%", "0.28%", "0.40%", "1.40%", "1.40%",
                "3.00%", "6.50%", "6.50%", "20.00%", "20.00%", "20.00%", "20.00%"};

        // Indexes names and chances by the length of imgs, so all three arrays need 20 entries in
        // matching order.
        for (int i = 0; i < imgs.length; i++) {
            items.add(new CrateItem(imgs[i], names[i], chances[i]));
        }

        ItemAdapter myAdapter = new ItemAdapter(this, items);
        myrv.setAdapter(myAdapter);
    }

    private void bindMusic() {
        Intent intent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE creates the service if needed; the MusicService reference reaches
        // musicConnection only later.
        bindService(intent, musicConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusic() {
        // Unbinding a connection that was never bound throws, so the flag is checked and cleared
        // here.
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

            // One-second fades that match the one-second delay before the activity switches.
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));

            // Bound to the main thread's looper here, so the posted work can start the activity
            // and finish this one on the UI thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Stops this Timer after its single run so its background thread can exit.
                    timer.cancel();
                    handler.post(() -> {
                        Intent intent = new Intent(MilitiaItems.this, SelectCrateActivity.class);
                        startActivity(intent);
                        finish();
                        com.screen.transition.anim.ScreenTransition.animate(MilitiaItems.this);
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 1000);

            // From here on, further back presses fall outside the guard and are ignored.
            backPressCount = backPressCount + 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        SharedPreferences settings = getSharedPreferences("MyToggle", Activity.MODE_PRIVATE);
        // Read once, so changing the preference has no effect until the activity is recreated.
        toggle = settings.getInt("toggle", 0);

        if (toggle == 0) {
            bindMusic();

            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            // Also starting the service, not only binding it, keeps it alive past unbindService
            // until the explicit stopService in onDestroy.
            startService(intent);
        }

        // The monitor exists only when the toggle is 0; onDestroy relies on the same check to
        // avoid a null screenMonitor.
        if (toggle == 0) {
            // Initialize screen monitor
            screenMonitor = new ScreenStateMonitor(this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
                    // Null-checked because a screen event can arrive before the service connection
                    // does.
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
            // Clearing the listener after stopping keeps the monitor from holding this activity's
            // anonymous listener.
            screenMonitor.setListener(null);
        }

        unbindMusic();
        Intent svc = new Intent();
        svc.setClass(this, MusicService.class);
        // Runs regardless of the toggle value.
        stopService(svc);
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        // Treats an unavailable PowerManager as screen-off and pauses; with the screen on, pausing
        // this activity leaves the music playing.
        if (powerManager == null || !powerManager.isScreenOn()) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (musicService != null) {
            // Resumes only after the service has connected; before that, or when music is off,
            // there is nothing to resume.
            musicService.resumeMusic();
        }
    }
}
