/*
 * Shows the player's weapon inventory as a three-column grid of tiles and runs the shared
 * background music while the screen is open. On creation it reads three settings and about fifty
 * per-weapon counts from shared preferences, fills the grid, and, when the music toggle is 0,
 * binds to, starts and screen-monitors the music service. The lifecycle methods then pause, resume
 * and stop that service and start and stop the star animation. The back button and a toolbar menu
 * item leave the screen for the start screen or the clothes inventory, finishing this activity
 * each time.
 */
package com.obbeno.pubg_crate_simulator.inventory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.obbeno.pubg_crate_simulator.MusicService;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.ScreenStateMonitor;
import com.obbeno.pubg_crate_simulator.StartActivity;
import com.sofakingforever.stars.AnimatedStarsView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Weapons extends AppCompatActivity {

    private final Context context = this;
    /**
     * Tiles handed to the adapter. This list is filled only by populateInventory, which runs once
     * from onCreate, so each owned weapon gives exactly one tile.
     */
    private final ArrayList<InventoryItem> inventoryItems = new ArrayList<>();

    /**
     * Total number of weapons owned, read from its own preference. It decides only whether the
     * empty-inventory view is hidden and does not feed the per-weapon tiles.
     */
    private int weaponCount = 0;

    /**
     * Per-weapon counts, filled by the three load methods from one preference file each. A count
     * of 0, which is also the value used when the key is missing, hides that weapon.
     */
    private int oliveBranchCount, silverUmp9Count, silverTommyGunCount, p92Count, goldAwmCount,
            goldGrozaCount, silverS12kCount, goldAkmCount, sharkBiteM16a4Count, microUziCount,
            win94Count, sawedOffCount, p18cCount, sharkBiteKar98kCount;
    private int desertKar98kCount, trifectaScarLCount, desertM416Count, goldSksCount,
            gloryUmp9Count, goldS12kCount, gloryAkmCount, digitalMini14Count, trifectaMicroUziCount,
            goldSawedOffCount, desertR45Count, ruggedUmp9Count, ruggedScarLCount, ruggedM416Count,
            ruggedAkmCount, ruggedKar98kCount, goldWin94Count, trifectaP92Count;
    private int jungleP18cCount, silverDp28Count, silverS1897Count, jungleSksCount, silverVectorCount,
            turquoiseP1911Count, goldS686Count, turquoiseKar98kCount, turquoiseM16a4Count,
            silverScarLCount, jungleAwmCount, turquoiseTommyGunCount, ruggedCrossbowCount,
            ruggedM16a4Count, ruggedS686Count, ruggedSksCount, ruggedKar98kRideCount, ruggedS12kCount,
            silverR1895Count;

    /**
     * Both flags come from preferences in onCreate and do not change afterwards. A starsState of 0
     * turns on the star animation, and a toggleState of 0 turns on the music service and screen
     * monitoring.
     */
    private int starsState = 0, toggleState = 0;
    /**
     * Set only once the service connection reports it is connected, and cleared on disconnect.
     * Every use is therefore null-checked, since it is still null in the first moments after
     * binding.
     */
    private MusicService musicService;

    // Back button
    private int backPressCount = 0;

    // Service and controller
    private ScreenStateMonitor musicController;
    /**
     * Records that bindService was called, so unbindMusicService unbinds at most once per bind.
     */
    private boolean serviceBound = false;

    // Inventory
    private void populateInventory() {
        // Builds the grid from the counts already loaded, so the three load methods must run
        // before this.
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // The empty view stays visible unless the separate total counter is at least 1, whatever
        // the per-weapon counts are.
        if (weaponCount >= 1)
            findViewById(R.id.empty_inventory).setVisibility(View.GONE);

        // Tiles appear in the order of these checks, not in the order the counts are loaded. For
        // example, with oliveBranchCount 2 and goldAkmCount 1 the grid shows "The Olive Branch x2"
        // first and then "Gold - AKM x1". To move a tile, move its check.
        if (oliveBranchCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec1, "The Olive Branch", "x" + oliveBranchCount));
        if (sharkBiteKar98kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec14, "Shark Bite - KAR98k", "x" + sharkBiteKar98kCount));
        if (gloryAkmCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri7, "Glory - AKM", "x" + gloryAkmCount));
        if (goldS686Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride7, "Gold - S686", "x" + goldS686Count));
        if (sharkBiteM16a4Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec9, "Shark Bite - M16A4", "x" + sharkBiteM16a4Count));
        if (goldAkmCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec8, "Gold - AKM", "x" + goldAkmCount));
        if (gloryUmp9Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri5, "Glory - UMP9", "x" + gloryUmp9Count));
        if (goldS12kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri6, "Gold - S12K", "x" + goldS12kCount));
        if (turquoiseKar98kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride8, "Turquoise - Kar98k", "x" + turquoiseKar98kCount));
        if (turquoiseM16a4Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride9, "Turquoise - M16A4", "x" + turquoiseM16a4Count));
        if (goldAwmCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec5, "Gold - AWM", "x" + goldAwmCount));
        if (silverS12kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec7, "Silver - S12K", "x" + silverS12kCount));
        if (goldGrozaCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec6, "Gold - GROZA", "x" + goldGrozaCount));
        if (goldSksCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri4, "Gold - SKS", "x" + goldSksCount));
        if (trifectaScarLCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri2, "Trifecta - SCAR-L", "x" + trifectaScarLCount));
        if (desertM416Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri3, "Desert - M416", "x" + desertM416Count));
        if (turquoiseTommyGunCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride12, "Turquoise - Tommy Gun", "x" + turquoiseTommyGunCount));
        if (silverScarLCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride10, "Silver - SCAR-L", "x" + silverScarLCount));
        if (jungleAwmCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride11, "Jungle - AWM", "x" + jungleAwmCount));
        if (silverUmp9Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec2, "Silver - UMP9", "x" + silverUmp9Count));
        if (silverTommyGunCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec3, "Silver - Tommy Gun", "x" + silverTommyGunCount));
        if (p92Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec4, "P92", "x" + p92Count));
        if (desertKar98kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri1, "Desert - Kar98k", "x" + desertKar98kCount));
        if (digitalMini14Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri8, "Digital - Mini 14", "x" + digitalMini14Count));
        if (trifectaMicroUziCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri9, "Trifecta - Micro UZI", "x" + trifectaMicroUziCount));
        if (goldSawedOffCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri10, "Gold - Sawed-off", "x" + goldSawedOffCount));
        if (turquoiseP1911Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride6, "Turquoise - P1911", "x" + turquoiseP1911Count));
        if (jungleSksCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride4, "Jungle - SKS", "x" + jungleSksCount));
        if (silverVectorCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride5, "Silver - Vector", "x" + silverVectorCount));
        if (win94Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec11, "Win94", "x" + win94Count));
        if (microUziCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec10, "Micro UZI", "x" + microUziCount));
        if (sawedOffCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec12, "Sawed-Off", "x" + sawedOffCount));
        if (p18cCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ec13, "P18C", "x" + p18cCount));
        if (goldWin94Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri17, "Gold - Win94", "x" + goldWin94Count));
        if (trifectaP92Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri18, "Trifecta - P92", "x" + trifectaP92Count));
        if (ruggedScarLCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri13, "Rugged - SCAR-L", "x" + ruggedScarLCount));
        if (ruggedM416Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri14, "Rugged - M416", "x" + ruggedM416Count));
        if (ruggedAkmCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri15, "Rugged - AKM", "x" + ruggedAkmCount));
        if (ruggedKar98kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri16, "Rugged - Kar98k", "x" + ruggedKar98kCount));
        if (desertR45Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri11, "Desert - R45", "x" + desertR45Count));
        if (ruggedUmp9Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.tri12, "Rugged - UMP9", "x" + ruggedUmp9Count));
        if (silverS1897Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride3, "Silver - S1897", "x" + silverS1897Count));
        if (silverDp28Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride2, "Silver - DP-28", "x" + silverDp28Count));
        if (jungleP18cCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride1, "Jungle - P18C", "x" + jungleP18cCount));
        if (silverR1895Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride19, "Silver - R1895", "x" + silverR1895Count));
        // This count comes from the R17 preference and ruggedKar98kCount comes from T16. When both
        // are owned, two tiles labelled "Rugged - Kar98k" appear, each showing its own count.
        if (ruggedKar98kRideCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride17, "Rugged - Kar98k", "x" + ruggedKar98kRideCount));
        if (ruggedS12kCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride18, "Rugged - S12K", "x" + ruggedS12kCount));
        if (ruggedSksCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride16, "Rugged - SKS", "x" + ruggedSksCount));
        if (ruggedM16a4Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride14, "Rugged - M16A4", "x" + ruggedM16a4Count));
        if (ruggedCrossbowCount >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride13, "Rugged - Crossbow", "x" + ruggedCrossbowCount));
        if (ruggedS686Count >= 1)
            inventoryItems.add(new InventoryItem(R.drawable.ride15, " Rugged - S686", "x" + ruggedS686Count));


        // The adapter is created after every tile has been added, so the grid shows the complete
        // list at once.
        InventoryAdapter adapter = new InventoryAdapter(this, inventoryItems);
        recyclerView.setAdapter(adapter);
    }

    // Background music controller
    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MusicService.MusicBinder, which works because the bind intent
            // in bindMusicService targets MusicService.
            musicService = ((MusicService.MusicBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    // Bind the music service
    private void bindMusicService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The flag is set right after
        // the request, before any connection callback has arrived.
        Intent playIntent = new Intent(this, MusicService.class);
        bindService(playIntent, musicConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    // Unbind the music service if bound
    private void unbindMusicService() {
        if (serviceBound) {
            // Skipped when nothing is bound, so calling this twice or without a prior bind does
            // nothing.
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    // Load the owned weapon counts from preferences
    private void loadEquinoxCounts() {
        // Each count lives in its own private preference file under a lower-case key. For example,
        // file "E1" holds key "e1". Renaming either part makes the saved count read as 0.
        oliveBranchCount = context.getSharedPreferences("E1", MODE_PRIVATE).getInt("e1", 0);
        silverUmp9Count = context.getSharedPreferences("E2", MODE_PRIVATE).getInt("e2", 0);
        silverTommyGunCount = context.getSharedPreferences("E3", MODE_PRIVATE).getInt("e3", 0);
        p92Count = context.getSharedPreferences("E4", MODE_PRIVATE).getInt("e4", 0);
        goldAwmCount = context.getSharedPreferences("E5", MODE_PRIVATE).getInt("e5", 0);
        goldGrozaCount = context.getSharedPreferences("E6", MODE_PRIVATE).getInt("e6", 0);
        silverS12kCount = context.getSharedPreferences("E7", MODE_PRIVATE).getInt("e7", 0);
        goldAkmCount = context.getSharedPreferences("E8", MODE_PRIVATE).getInt("e8", 0);
        sharkBiteM16a4Count = context.getSharedPreferences("E9", MODE_PRIVATE).getInt("e9", 0);
        microUziCount = context.getSharedPreferences("E10", MODE_PRIVATE).getInt("e10", 0);
        win94Count = context.getSharedPreferences("E11", MODE_PRIVATE).getInt("e11", 0);
        sawedOffCount = context.getSharedPreferences("E12", MODE_PRIVATE).getInt("e12", 0);
        p18cCount = context.getSharedPreferences("E13", MODE_PRIVATE).getInt("e13", 0);
        sharkBiteKar98kCount = context.getSharedPreferences("E14", MODE_PRIVATE).getInt("e14", 0);
    }

    private void loadTriumphCounts() {
        // Same file and key pattern as the previous method, for the "T" files 1 to 18.
        desertKar98kCount = context.getSharedPreferences("T1", MODE_PRIVATE).getInt("t1", 0);
        trifectaScarLCount = context.getSharedPreferences("T2", MODE_PRIVATE).getInt("t2", 0);
        desertM416Count = context.getSharedPreferences("T3", MODE_PRIVATE).getInt("t3", 0);
        goldSksCount = context.getSharedPreferences("T4", MODE_PRIVATE).getInt("t4", 0);
        gloryUmp9Count = context.getSharedPreferences("T5", MODE_PRIVATE).getInt("t5", 0);
        goldS12kCount = context.getSharedPreferences("T6", MODE_PRIVATE).getInt("t6", 0);
        gloryAkmCount = context.getSharedPreferences("T7", MODE_PRIVATE).getInt("t7", 0);
        digitalMini14Count = context.getSharedPreferences("T8", MODE_PRIVATE).getInt("t8", 0);
        trifectaMicroUziCount = context.getSharedPreferences("T9", MODE_PRIVATE).getInt("t9", 0);
        goldSawedOffCount = context.getSharedPreferences("T10", MODE_PRIVATE).getInt("t10", 0);
        desertR45Count = context.getSharedPreferences("T11", MODE_PRIVATE).getInt("t11", 0);
        ruggedUmp9Count = context.getSharedPreferences("T12", MODE_PRIVATE).getInt("t12", 0);
        ruggedScarLCount = context.getSharedPreferences("T13", MODE_PRIVATE).getInt("t13", 0);
        ruggedM416Count = context.getSharedPreferences("T14", MODE_PRIVATE).getInt("t14", 0);
        ruggedAkmCount = context.getSharedPreferences("T15", MODE_PRIVATE).getInt("t15", 0);
        ruggedKar98kCount = context.getSharedPreferences("T16", MODE_PRIVATE).getInt("t16", 0);
        goldWin94Count = context.getSharedPreferences("T17", MODE_PRIVATE).getInt("t17", 0);
        trifectaP92Count = context.getSharedPreferences("T18", MODE_PRIVATE).getInt("t18", 0);
    }

    private void loadRideCounts() {
        // Same pattern again, for the "R" files 1 to 19.
        jungleP18cCount = context.getSharedPreferences("R1", MODE_PRIVATE).getInt("r1", 0);
        silverDp28Count = context.getSharedPreferences("R2", MODE_PRIVATE).getInt("r2", 0);
        silverS1897Count = context.getSharedPreferences("R3", MODE_PRIVATE).getInt("r3", 0);
        jungleSksCount = context.getSharedPreferences("R4", MODE_PRIVATE).getInt("r4", 0);
        silverVectorCount = context.getSharedPreferences("R5", MODE_PRIVATE).getInt("r5", 0);
        turquoiseP1911Count = context.getSharedPreferences("R6", MODE_PRIVATE).getInt("r6", 0);
        goldS686Count = context.getSharedPreferences("R7", MODE_PRIVATE).getInt("r7", 0);
        turquoiseKar98kCount = context.getSharedPreferences("R8", MODE_PRIVATE).getInt("r8", 0);
        turquoiseM16a4Count = context.getSharedPreferences("R9", MODE_PRIVATE).getInt("r9", 0);
        silverScarLCount = context.getSharedPreferences("R10", MODE_PRIVATE).getInt("r10", 0);
        jungleAwmCount = context.getSharedPreferences("R11", MODE_PRIVATE).getInt("r11", 0);
        turquoiseTommyGunCount = context.getSharedPreferences("R12", MODE_PRIVATE).getInt("r12", 0);
        ruggedCrossbowCount = context.getSharedPreferences("R13", MODE_PRIVATE).getInt("r13", 0);
        ruggedM16a4Count = context.getSharedPreferences("R14", MODE_PRIVATE).getInt("r14", 0);
        ruggedS686Count = context.getSharedPreferences("R15", MODE_PRIVATE).getInt("r15", 0);
        ruggedSksCount = context.getSharedPreferences("R16", MODE_PRIVATE).getInt("r16", 0);
        ruggedKar98kRideCount = context.getSharedPreferences("R17", MODE_PRIVATE).getInt("r17", 0);
        ruggedS12kCount = context.getSharedPreferences("R18", MODE_PRIVATE).getInt("r18", 0);
        silverR1895Count = context.getSharedPreferences("R19", MODE_PRIVATE).getInt("r19", 0);
    }

    @Override
    public void onBackPressed() {
        // Only the first press runs the exit sequence. Later presses fall through without calling
        // super, so they neither repeat the animation nor close the activity at once.
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            // Both fades last 1000 ms, which matches the timer delay below, so the next screen
            // opens just as the overlay is fully shown.
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            // The Handler is created here on the main thread, so its posts run on the main looper.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own background thread. Cancelling the timer
                    // ends that thread, since the task runs only once.
                    timer.cancel();
                    // Starting an activity and finishing this one are sent back to the main thread
                    // through the handler instead of running on the timer thread.
                    handler.post(new Runnable() {
                        public void run() {
                            Intent startIntent = new Intent(Weapons.this, StartActivity.class);
                            startActivity(startIntent);
                            // Finishing removes this screen, so returning from the start screen
                            // does not come back here. The transition animation is applied after
                            // that.
                            finish();
                            com.screen.transition.anim.ScreenTransition.animate(Weapons.this);
                        }
                    });
                }
            };

            timer.schedule(task, 1000);
            // Raising the counter past 0 blocks further presses while the one-second delay is
            // running.
            backPressCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        // Read before any later branch uses them, because onStart, onStop and onDestroy all depend
        // on the values stored here.
        starsState = getSharedPreferences("MyStars", MODE_PRIVATE).getInt("stars", 0);
        toggleState = getSharedPreferences("MyToggle", MODE_PRIVATE).getInt("toggle", 0);
        // Only this counter controls the empty-inventory view in populateInventory.
        weaponCount = context.getSharedPreferences("WeaponCounter",
                MODE_PRIVATE).getInt("weaponCounter", 0);

        // Setup toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Guarded because getSupportActionBar can return null.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Weapons Inventory");

        // Call methods with counts
        loadEquinoxCounts();
        // All three load methods must finish before populateInventory, which reads the fields they
        // set.
        loadTriumphCounts();
        loadRideCounts();

        // The service is both bound, which gives musicService for pause and resume, and started,
        // so it keeps running as a started service. onDestroy undoes both.
        if (toggleState == 0) {
            // Start, bind music service
            bindMusicService();
            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            startService(intent);
        }

        // musicController exists only when this branch runs, which is why onDestroy repeats the
        // same toggleState check before using it.
        if (toggleState == 0) {
            // Pause the music on screen state changes
            musicController = new ScreenStateMonitor(this);
            // Both screen events pause the music, and nothing in this listener resumes it.
            // Resuming happens only in onResume.
            musicController.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    if (musicService != null)
                        musicService.pauseMusic();
                }

                @Override
                public void onScreenOff() {
                    if (musicService != null)
                        musicService.pauseMusic();
                }
            });
            musicController.startMonitoring();
        }

        // Runs last, after all counts are in the fields.
        populateInventory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_weapons, menu);
        // Returning true makes the inflated menu show in the toolbar.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same condition as when the monitor was created. toggleState does not change after
        // onCreate, so musicController is never null here.
        if (toggleState == 0) {
            musicController.stopMonitoring();
            // Clearing the listener stops later screen events from reaching this activity once it
            // has been destroyed.
            musicController.setListener(null);
        }
        // Runs whatever the toggle is. When nothing was bound the serviceBound flag makes it a
        // no-op, and stopService then ends the started service in either case.
        unbindMusicService();
        Intent intent = new Intent();
        intent.setClass(this, MusicService.class);
        stopService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the clothes inventory and finishes this screen, so the two inventories take each
        // other's place instead of stacking up. super still runs afterwards for every item.
        if (id == R.id.menu_weapons) {
            Intent clothesIntent = new Intent(Weapons.this, Clothes.class);
            startActivity(clothesIntent);
            finish();
            com.screen.transition.anim.ScreenTransition.animate(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Check for screen off; a missing power manager counts as off
        android.os.PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isScreenOn is read directly, and a null power manager is treated as screen off. Music
        // therefore pauses only when the screen is off or its state can't be read. Leaving for
        // another screen with the display on keeps it playing.
        boolean isOff = (powerManager == null) || !powerManager.isScreenOn();
        if (isOff && musicService != null)
            musicService.pauseMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume after onCreate the service is usually not yet connected, so this
        // does nothing then and playback depends on the service's own start.
        if (musicService != null)
            musicService.resumeMusic();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The star view is started only when enabled and on API 21 or later. onStop checks the
        // same two conditions, so the start and stop calls always come in pairs.
        if (starsState == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView myAnimatedStars = findViewById(R.id.stars_white);
                myAnimatedStars.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (starsState == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView myAnimatedStars = findViewById(R.id.stars_white);
                // Stops the star animation while the activity is not visible. onStart restarts it.
                myAnimatedStars.onStop();
            }
        }
    }
}
