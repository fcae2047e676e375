/*
 * Builds the clothes inventory screen from per-item counters in SharedPreferences and keeps the
 * shared background music in step with the screen's lifecycle. onCreate reads the stars, music and
 * inventory-count settings; when music is on it binds to and starts MusicService and hooks a
 * ScreenStateMonitor to pause it. populateInventory then reads one counter for each drawable in
 * CRATE_DRAWABLES and pairs it with the name at the same position in CRATE_NAMES. The bound
 * service arrives asynchronously through musicConnection, so every call on musicService is guarded
 * for null. The screen is left through onBackPressed or the toolbar item, and onDestroy undoes the
 * monitoring, binding and start.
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
import com.screen.transition.anim.ScreenTransition;
import com.sofakingforever.stars.AnimatedStarsView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows owned clothes in a grid, like Weapons does for weapon skins. The counts are
 * those the nine clothing crates write: prize n of a crate is drawable &lt;prefix&gt;n and is
 * counted in file "&lt;L&gt;n" with key "&lt;l&gt;n" (e.g. aviator3 in file "A3", key "a3").
 */
public class Clothes extends AppCompatActivity {

    /**
     * File letters of the clothing crates: Aviator, Biker, Desperado, Fall 2018, Fever, Gamescom,
     * Militia, Survivor, Wanderer. CRATE_DRAWABLES[c][n - 1] is the drawable of the counter in
     * file CRATE_FILES[c] + n. InventoryAdapter uses both to reset a tapped tile's counter.
     */
    static final String[] CRATE_FILES = {"A", "B", "D", "L", "F", "G", "M", "S", "W"};

    /**
     * Row c belongs to CRATE_FILES[c], and its length sets how many counters are read for that
     * crate: the Aviator row has 15 entries, so files A1 to A15 are read. Adding an item means a
     * drawable here and a name at the same index in CRATE_NAMES.
     */
    static final int[][] CRATE_DRAWABLES = {
            {R.drawable.aviator1, R.drawable.aviator2, R.drawable.aviator3, R.drawable.aviator4,
                R.drawable.aviator5, R.drawable.aviator6, R.drawable.aviator7, R.drawable.aviator8,
                R.drawable.aviator9, R.drawable.aviator10, R.drawable.aviator11, R.drawable.aviator12,
                R.drawable.aviator13, R.drawable.aviator14, R.drawable.aviator15},
            {R.drawable.biker1, R.drawable.biker2, R.drawable.biker3, R.drawable.biker4, R.drawable.biker5,
                R.drawable.biker6, R.drawable.biker7, R.drawable.biker8, R.drawable.biker9,
                R.drawable.biker10, R.drawable.biker11, R.drawable.biker12, R.drawable.biker13,
                R.drawable.biker14, R.drawable.biker15, R.drawable.biker16, R.drawable.biker17,
                R.drawable.biker18, R.drawable.biker19, R.drawable.biker20, R.drawable.biker21,
                R.drawable.biker22, R.drawable.biker23, R.drawable.biker24, R.drawable.biker25,
                R.drawable.biker26},
            {R.drawable.des1, R.drawable.des2, R.drawable.des3, R.drawable.des4, R.drawable.des5,
                R.drawable.des6, R.drawable.des7, R.drawable.des8, R.drawable.des9, R.drawable.des10,
                R.drawable.des11, R.drawable.des12, R.drawable.des13, R.drawable.des14, R.drawable.des15,
                R.drawable.des16, R.drawable.des17, R.drawable.des18, R.drawable.des19, R.drawable.des20,
                R.drawable.des21, R.drawable.des22},
            {R.drawable.fall1, R.drawable.fall2, R.drawable.fall3, R.drawable.fall4, R.drawable.fall5,
                R.drawable.fall6, R.drawable.fall7, R.drawable.fall8, R.drawable.fall9, R.drawable.fall10,
                R.drawable.fall11, R.drawable.fall12, R.drawable.fall13, R.drawable.fall14},
            {R.drawable.fev1, R.drawable.fev2, R.drawable.fev3, R.drawable.fev4, R.drawable.fev5,
                R.drawable.fev6, R.drawable.fev7, R.drawable.fev8, R.drawable.fev9, R.drawable.fev10,
                R.drawable.fev11, R.drawable.fev12, R.drawable.fev13, R.drawable.fev14, R.drawable.fev15,
                R.drawable.fev16, R.drawable.fev17, R.drawable.fev18},
            {R.drawable.gcom1, R.drawable.gcom2, R.drawable.gcom3, R.drawable.gcom4, R.drawable.gcom5,
                R.drawable.gcom6, R.drawable.gcom7, R.drawable.gcom8, R.drawable.gcom9, R.drawable.gcom10,
                R.drawable.gcom11, R.drawable.gcom12, R.drawable.gcom13, R.drawable.gcom14,
                R.drawable.gcom15, R.drawable.gcom16, R.drawable.gcom17, R.drawable.gcom18},
            {R.drawable.mil1, R.drawable.mil2, R.drawable.mil3, R.drawable.mil4, R.drawable.mil5,
                R.drawable.mil6, R.drawable.mil7, R.drawable.mil8, R.drawable.mil9, R.drawable.mil10,
                R.drawable.mil11, R.drawable.mil12, R.drawable.mil13, R.drawable.mil14, R.drawable.mil15,
                R.drawable.mil16, R.drawable.mil17, R.drawable.mil18, R.drawable.mil19},
            {R.drawable.sur1, R.drawable.sur2, R.drawable.sur3, R.drawable.sur4, R.drawable.sur5,
                R.drawable.sur6, R.drawable.sur7, R.drawable.sur8, R.drawable.sur9, R.drawable.sur10,
                R.drawable.sur11, R.drawable.sur12, R.drawable.sur13, R.drawable.sur14, R.drawable.sur15,
                R.drawable.sur16, R.drawable.sur17, R.drawable.sur18, R.drawable.sur19, R.drawable.sur20,
                R.drawable.sur21, R.drawable.sur22, R.drawable.sur23, R.drawable.sur24, R.drawable.sur25,
                R.drawable.sur26},
            {R.drawable.wan1, R.drawable.wan2, R.drawable.wan3, R.drawable.wan4, R.drawable.wan5,
                R.drawable.wan6, R.drawable.wan7, R.drawable.wan8, R.drawable.wan9, R.drawable.wan10,
                R.drawable.wan11, R.drawable.wan12, R.drawable.wan13, R.drawable.wan14, R.drawable.wan15,
                R.drawable.wan16, R.drawable.wan17, R.drawable.wan18, R.drawable.wan19, R.drawable.wan20,
                R.drawable.wan21, R.drawable.wan22, R.drawable.wan23, R.drawable.wan24, R.drawable.wan25,
                R.drawable.wan26}
    };

    /**
     * Indexed like CRATE_DRAWABLES, as [crate][n - 1]. Each row must be at least as long as the
     * matching drawable row, or populateInventory throws ArrayIndexOutOfBoundsException when it
     * reaches an owned item past the end of the names.
     */
    private static final String[][] CRATE_NAMES = {
            {"Fringed Hotpants", "Leather \"Skyrocket\" Jacket", "Violent Violet Jacket", "Desert Shemagh",
                "Pilot Pants", "Vintage Aviator Goggles", "Lazy Sunday Sweatpants", "Lightbringer Shirt",
                "Feathered Shirt", "Denim Shirt with Necktie", "Countryside Sneakers", "Snake Skin Sneakers",
                "Tactical Gloves", "Paddy Cap", "Suede Aviator Cap"},
            {"Aviator Goggles", "Beanie (Gray)", "Biker Pants (Black)", "Biker Pants (Gray)",
                "Cloth Mask (Checkered)", "Dirty Long-Sleeved T-shirt", "Floral Shirt (Black)",
                "Floral Shirt (White)", "Gas Mask (Half)", "Long-Sleeved T-shirt (Red)",
                "Padded Jacket (Purple)", "Patrol Cap (Brown)", "Patrol Cap (Gray)", "Polka Dot T-shirt",
                "Princess Power Tank-top", "Raglan Shirt", "School Shoes (Black)", "School Shoes (Brown)",
                "Skinny Jeans (Khaki)", "Skinny Jeans (Pink)", "Biker Jacket (Black)",
                "Biker Jacket (Brown)", "Sleeveless Turtleneck (Gray)", "Sleeveless Turtleneck (Red)",
                "Sneakers (Black)", "T-shirt (Pink striped)"},
            {"Aviator Sunglasses", "Baggy Pants (Black)", "Baggy Pants (Brown)", "Beanie (Brown)",
                "Checkered Jacket", "Cloth Mask (Leopard)", "Horn-Rimmed Glasses (Black)",
                "Horn-Rimmed Glasses (Brown)", "Leather Boots (Black)", "Leather Boots (Brown)",
                "Leather Hoodie (Black)", "Leather Hoodie (White)", "Long Leather Boots (Brown)",
                "Long-Sleeved Leather Shirt", "Punk Knuckle Gloves (Black)", "Punk Knuckle Gloves (Red)",
                "Sleeveless Turtleneck (Black)", "Sleeveless Turtleneck (Gray)", "Striped Shirt (Gray)",
                "Striped Tank-top", "Training Pants (Light Blue)", "Wide Pants (Red)"},
            {"Bomber Jacket (Mustard)", "Suit Coat (Gray)", "Jungle Leggings", "Woven Sun Hat",
                "Born to Survive Shorts", "Pochinki Fellas Jersey", "Tweed Vest (Gray)",
                "Striped Slippers (Pink)", "Kicks (Red)", "Suit Pants (Gray)",
                "Long Sleeved Turtleneck (Burgundy)", "Loafers (Brown)", "Slip-ons (Gray)", "Slippers (Black)"},
            {"Checkered Shirt (Coral)", "Combat Gloves (Khaki)", "Combat Pants (Coral)", "Cropped Corset",
                "Denim Bootcut Pants", "Floral Retro Jacket", "Hi-top Canvas Sneakers", "Mesh Polo Shirt",
                "Retro Polo Shirt", "School Shoes (Beige)", "Zest Bootcut Pants", "Zest Checkered Skirt",
                "Zest Denim Jacket", "Zest Loafers with socks", "Zest Retro Jacket", "Zest Silk Scarf",
                "Zest Sunglasses", "Zest Turtleneck (White)"},
            {"Bloody Sneakers", "Camo Cap", "Camo Hotpants", "Mandarin Jacket (Black)", "Orange Shirt",
                "Pleated Mini-skirt (Black)", "School Jacket", "School Pants", "School Shirt",
                "School Shirt with Necktie", "School Skirt", "Slacks (Black)", "Sneakers (White)",
                "Tracksuit Pants", "Tracksuit Pants (Yellow)", "Tracksuit Top", "Tracksuit Top (Yellow)",
                "Velcro Trainers"},
            {"Battle Belt", "Camo Tank Top (Red)", "Cowboy Hat (Brown)", "Cowboy Hat (White)",
                "Faux Leather Jacket", "Leather Bootcut Pants", "Long Sleeved Turtleneck (Black)",
                "Military Boots (Black)", "Military Cap (Black)", "Military Jacket (Black)",
                "Military Shirt (Gray)", "Military Skirt (Black)", "Military Trousers (Black)",
                "Polo Shirt (Pink)", "Raglan T-shirt (Red/White)", "Tank-top (Gray)", "Utility Belt (Brown)",
                "Vintage Gas Mask", "Vintage Polo Shirt"},
            {"Baseball Cap", "Beanie", "Brown Hi-top Trainers", "Checked Shirt (Red)",
                "Checked Shirt (White)", "Combat Pants (Black)", "Combat Pants (Blue)",
                "Combat Pants (Camo)", "Combat Pants (White)", "Fingerless Gloves (Camo)",
                "Fingerless Gloves (Tan)", "Boots (Gray)", "Matched Shirt (Gray)", "Mini-skirt (Purple)",
                "Padded Jacket (Beige)", "Padded Jacket (Camo)", "Padded Jacket (Khaki)", "Shirt (White)",
                "Slacks (Purple)", "Trench Coat (Black)", "Trench Coat (Camel)", "Trench Coat (Gray)",
                "Trench Coat (Red)", "Vintage Baseball Cap (Black)", "Vintage Baseball Cap (White)",
                "Female Tuxedo Jacket (Purple)"},
            {"Ballistic Mask", "Bloody Combat Pants", "Blue Hi-top Trainers", "Boots (Punk)",
                "Cargo Pants (Beige)", "Cargo Pants (Blue)", "Cargo Pants (Khaki)", "Dirty Tank-top (White)",
                "Floral Shirt", "Gas Mask (Full)", "Glasses (Punk)", "Hotpants (Blue)",
                "Long Sleeved T-shirt (Striped)", "Long-Sleeved T-shirt (Black)",
                "Long-Sleeved T-shirt (Light Blue)", "Mandarin Jacket (Blue)", "Padded Jacket (Camo)",
                "Pleated Mini-skirt (Blue)", "Protective Glasses", "School Shirt (Open)", "School Shoes",
                "Slacks (Blue)", "T-shirt (Red)", "T-shirt (Striped)", "Tank-top (Charcoal)", "Working Boots"}
    };

    /**
     * Alias of this activity, used when reading the SharedPreferences files.
     */
    private final Context context = this;
    /**
     * Filled by populateInventory and handed to the adapter as the same list; it is never cleared,
     * so a second populateInventory call would append duplicate tiles.
     */
    private final ArrayList<InventoryItem> inventoryItems = new ArrayList<>();

    /**
     * Read once in onCreate from the "InventoryCounter" file; only the placeholder uses it, while
     * the tiles come from the per-item counters.
     */
    private int inventoryCount = 0;

    /**
     * Both are read once in onCreate, so a change made on another screen takes effect only the
     * next time this screen is created. A stars value of 0 lets onStart and onStop drive the star
     * animation.
     */
    private int starsState = 0, toggleState = 0;
    /**
     * Set by musicConnection once the bind completes; it is null before that, and again after an
     * unexpected disconnect.
     */
    private MusicService musicService;

    // Back button
    private int backPressCount = 0;

    // Service and controller
    private ScreenStateMonitor musicController;
    /**
     * Becomes true as soon as the bind is requested, not when it connects. Guarding on it avoids
     * unbindService on a connection that was never bound, which Android rejects with
     * IllegalArgumentException; this happens when music is off.
     */
    private boolean serviceBound = false;

    // Inventory
    private void populateInventory() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Three tiles per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // As in Weapons, the empty placeholder depends only on the stored InventoryCounter value.
        if (inventoryCount >= 1)
            findViewById(R.id.empty_inventory).setVisibility(View.GONE);

        // One tile for each counter of 1 or more, crate by crate. The label is "x" plus the count.
        for (int crate = 0; crate < CRATE_FILES.length; crate++) {
            // n runs from 1 to match the file suffix, so the array index is n - 1.
            for (int n = 1; n <= CRATE_DRAWABLES[crate].length; n++) {
                String file = CRATE_FILES[crate] + n;
                // Each item has its own preferences file, and a missing file or key reads as 0, so
                // items never won are skipped. For example, crate 1 with n 12 reads file "B12",
                // key "b12". Locale.US keeps the lower-cased key independent of the device
                // language.
                int count = context.getSharedPreferences(file, MODE_PRIVATE).getInt(file.toLowerCase(Locale.US), 0);
                if (count >= 1)
                    inventoryItems.add(new InventoryItem(CRATE_DRAWABLES[crate][n - 1], CRATE_NAMES[crate][n - 1], "x" + count));
            }
        }

        // The adapter receives this activity and the list built above.
        InventoryAdapter adapter = new InventoryAdapter(this, inventoryItems);
        recyclerView.setAdapter(adapter);
    }

    // Background music controller
    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because MusicService.onBind returns its MusicBinder, which gives the
            // service object itself, so pause and resume become plain method calls.
            musicService = ((MusicService.MusicBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService; nulling the field makes the guards skip later calls.
            musicService = null;
        }
    };

    // Bind the music service
    private void bindMusicService() {
        Intent playIntent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, but binding alone never calls
        // onStartCommand, so the music is begun by the startService call in onCreate.
        bindService(playIntent, musicConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    // Unbind the music service if bound
    private void unbindMusicService() {
        if (serviceBound) {
            // Resetting the flag makes a second call a no-op.
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Only the first press acts, as in Weapons.
        if (backPressCount == 0) {
            // The gears and background overlay are shown and then faded in over 1000 ms; the timer
            // below fires after the same 1000 ms, so the next screen opens as the fade ends.
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            // The Handler is created here on the main thread, where onBackPressed runs, so the
            // Runnable posted from the Timer's own thread runs back on the main thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling ends the Timer's thread after this single run.
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            Intent startIntent = new Intent(Clothes.this, StartActivity.class);
                            startActivity(startIntent);
                            // Finishing after startActivity removes this screen from the back
                            // stack, and the transition animation is then applied to the change.
                            finish();
                            ScreenTransition.animate(Clothes.this);
                        }
                    });
                }
            };

            timer.schedule(task, 1000);
            // Later presses during the fade now skip the block, so no second timer or second
            // StartActivity is launched; the counter is never reset because the activity finishes.
            backPressCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        // Each setting lives in its own preferences file, and a missing value reads as 0.
        starsState = getSharedPreferences("MyStars", MODE_PRIVATE).getInt("stars", 0);
        toggleState = getSharedPreferences("MyToggle", MODE_PRIVATE).getInt("toggle", 0);
        inventoryCount = context.getSharedPreferences("InventoryCounter",
                MODE_PRIVATE).getInt("inventoryCounter", 0);

        // Setup toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Clothes Inventory");

        // A toggle value of 0 means music is on.
        if (toggleState == 0) {
            // Start, bind music service
            bindMusicService();
            // startService comes after the bind request because it is the call that reaches
            // onStartCommand and so startMusic.
            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            startService(intent);

            // Pause the music on screen state changes
            musicController = new ScreenStateMonitor(this);
            // Screen on and screen off both pause the music; nothing in this listener resumes it,
            // which is left to onResume.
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
            // The receiver stays registered until onDestroy stops it.
            musicController.startMonitoring();
        }

        populateInventory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The one item of this menu is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.toolbar_clothes, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The monitor exists only when music was on at creation, so this guard keeps
        // musicController from being used while null.
        if (toggleState == 0) {
            musicController.stopMonitoring();
            musicController.setListener(null);
        }
        unbindMusicService();
        Intent intent = new Intent();
        intent.setClass(this, MusicService.class);
        // Android destroys the service only once it is both stopped and without bound clients, and
        // at that point its onDestroy releases the player.
        stopService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu item switches to Weapons, as the one of Weapons switches back here.
        if (item.getItemId() == R.id.menu_clothes) {
            // finish keeps only one of the two inventory screens on the back stack.
            Intent weaponsIntent = new Intent(Clothes.this, Weapons.class);
            startActivity(weaponsIntent);
            finish();
            ScreenTransition.animate(this);
        }

        // Any other item, including the toolbar's own, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Music pauses only when the screen is off; a missing power manager counts as off.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Because of this check, moving to another screen while the display is on leaves the music
        // playing through the transition.
        boolean isOff = (powerManager == null) || !powerManager.isScreenOn();
        if (isOff && musicService != null)
            musicService.pauseMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumeMusic does nothing after stopMusic. On the first onResume the asynchronous bind
        // has usually not completed, so this is skipped and the music relies on the earlier
        // startService.
        if (musicService != null)
            musicService.resumeMusic();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (starsState == 0) {
            // The star view is driven only on API 21 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView myAnimatedStars = findViewById(R.id.stars_white);
                // Started here and stopped in onStop under the same two conditions, so each start
                // is paired with a stop.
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
                myAnimatedStars.onStop();
            }
        }
    }
}
