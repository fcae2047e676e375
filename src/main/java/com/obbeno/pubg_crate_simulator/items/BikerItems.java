/*
 * Lists the items of one crate with their drop chances, built from position-matched arrays of
 * icons, names and chance strings. While it is open, a bound music service is paused and resumed
 * by the lifecycle methods and by a screen-state listener, all through the one reference set by
 * the service connection. These steps happen only when the saved toggle is 0. A single back press
 * plays an overlay fade and then moves to crate selection after a one-second timer.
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
import com.screen.transition.anim.ScreenTransition;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BikerItems extends AppCompatActivity {

    private final ArrayList<CrateItem> items = new ArrayList<>();
    private ScreenStateMonitor audioHelper;
    private MusicService musicService;
    private int musicToggle = 0;
    /**
     * Guards the exit sequence so it is scheduled only once, because the counter is never reset.
     */
    private int backPressCount = 0;
    private boolean isServiceBound = false;

    // service connection
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by the service hands back the service object itself, and that
            // object is the only route this screen uses for pause and resume.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Delivered only when the service's process dies, not on unbindService. Clearing the
            // field makes the pause and resume calls skip the service.
            musicService = null;
        }
    };

    // item list
    private void initItemList(){
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Declares that adapter changes never resize the RecyclerView, so it can skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);

        // icons
        final int[] ICONS = new int[]{R.drawable.biker_crate, R.drawable.biker5, R.drawable.biker22, R.drawable.biker21, R.drawable.biker1,
                R.drawable.biker7, R.drawable.biker4, R.drawable.biker11, R.drawable.biker15, R.drawable.biker25, R.drawable.biker8,
                R.drawable.biker13, R.drawable.biker3, R.drawable.biker12, R.drawable.biker23, R.drawable.biker20, R.drawable.biker9,
                R.drawable.biker2, R.drawable.biker24, R.drawable.biker17, R.drawable.biker19, R.drawable.biker16, R.drawable.biker26,
                R.drawable.biker14, R.drawable.biker6, R.drawable.biker10, R.drawable.biker18};

        // item names
        final String[] ITEMS_NAMES = new String[]{"\nBIKER ITEMS:", "Cloth Mask (Checkered)", "Biker Jacket (Brown)", "Biker Jacket (Black)",
                "Aviator Goggles", "Floral Shirt (Black)", "Biker Pants (Gray)", "Padded Jacket (Purple)", "Princess Power Tank-top", "Sneakers (Black)",
                "Floral Shirt (White)", "Patrol Cap (Gray)", "Biker Pants (Black)", "Patrol Cap (Brown)", "Sleeveless Turtleneck\n(Gray)", "Skinny Jeans (Pink)",
                "Gas Mask (Half)", "Beanie (Gray)", "Sleeveless Turtleneck\n(Red)", "School Shoes (Black)", "Skinny Jeans (Khaki)", "Raglan Shirt",
                "T-shirt (Pink striped)", "Polka Dot T-shirt", "Dirty Long-Sleeved\nT-shirt", "Long-Sleeved T-shirt\n(Red)", "School Shoes (Brown)"};

        // The header row at index 0 has no chance. The twenty-six item chances run from rarest to
        // most common and total 100.00% (3×0.01 + 0.03 + 2×0.05 + 2×0.06 + 2×0.26 + 2×0.40 +
        // 2×1.20 + 2.50 + 3×4.50 + 2×5 + 4×10 + 2×15).
        final String[] ITEMS_CHANCES = new String[]{"", "0.01%", "0.01%", "0.01%", "0.03%", "0.05%", "0.05%", "0.06%", "0.06%", "0.26%", "0.26%", "0.40%", "0.40%",
                "1.20%", "1.20%", "2.50%", "4.50%", "4.50%", "4.50%", "5.00%", "5.00%", "10.00%", "10.00%", "10.00%", "10.00%", "15.00%", "15.00%"};

        // All three arrays hold 27 entries and are read at the same index. The loop is sized by
        // ICONS alone, so a shorter name or chance array would throw partway through.
        for (int i = 0; i < ICONS.length; i++) {
            items.add(new CrateItem(ICONS[i], ITEMS_NAMES[i], ITEMS_CHANCES[i]));
        }

        // add adapter to recycler
        ItemAdapter adapter = new ItemAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    private void unbindMusicService() {
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the Timer after its single task fires ends its background thread.
                    timer.cancel();
                    // The timer task runs off the main thread, so starting the next activity and
                    // finishing this one are posted back through the main-thread Handler.
                    handler.post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(BikerItems.this, SelectCrateActivity.class);
                            startActivity(intent);
                            finish();
                            ScreenTransition.animate(BikerItems.this);
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 1000);
            backPressCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        // get the preferences for audio
        SharedPreferences sharedPref = getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
        // The "toggle" key in the private "MyToggle" file defaults to 0, which enables music.
        musicToggle = sharedPref.getInt("toggle", 0);

        // bind music service
        if (musicToggle == 0) {
            bindMusicService();
            Intent mainMusic = new Intent();
            mainMusic.setClass(this, MusicService.class);
            startService(mainMusic);
        }

        // watch the screen state
        if (musicToggle == 0) {
            audioHelper = new ScreenStateMonitor(this);
            audioHelper.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    // Both screen events only pause the music; playback is restarted only by
                    // onResume.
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
            audioHelper.startMonitoring();
        }

        // init item list
        initItemList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same test as in onCreate, so audioHelper has been created whenever this branch runs.
        // Clearing the listener stops callbacks from reaching this destroyed activity.
        if (musicToggle == 0) {
            audioHelper.stopMonitoring();
            audioHelper.setListener(null);
        }

        // unbind music service
        unbindMusicService();
        Intent mainMusic = new Intent();
        mainMusic.setClass(this, MusicService.class);
        // Runs regardless of the toggle, so leaving this screen always requests that the music
        // service stop.
        stopService(mainMusic);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Check if the screen is off
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOff = (powerManager == null || !powerManager.isScreenOn());

        if (isScreenOff) {
            // Pause the music when the screen is off
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resume music service
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }
}
