/*
 * Checks the Clothes and Weapons screens against the SharedPreferences files that crates write: a
 * counter per prize in files such as A3 under key a3, plus InventoryCounter for clothes and
 * WeaponCounter for weapons. A test writes counters with put and opens a screen with open, which
 * waits for the adapter's background work. It then reads the tiles from the laid-out RecyclerView
 * and taps them to delete them. Each test starts from Host.prepare(), and the assertions read the
 * files back with get.
 */
package com.obbeno.pubg_crate_simulator.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.obbeno.pubg_crate_simulator.Host;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Clothes and Weapons inventories: tiles from the crates' counters, deleting a tile, the menu, placeholder, back. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    /** Writes a counter the way a crate does: its own file, key in lower case. */
    private static void put(String file, String key, int value) {
        // commit() writes synchronously, so the value is stored before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private static int get(String file, String key) {
        // The -1 default tells a missing key apart from a counter reset to 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, -1);
    }

    private static Activity open(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.idle(100);
        // Without this drain the counters loaded in the background might not have reached the grid
        // before the tiles are read.
        drainBackground();
        return activity;
    }

    /** The adapter loads and saves counters on AsyncTask's serial executor: wait until what was queued has run. */
    private static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) queues on the serial executor, so this task runs only after
        // everything queued before it.
        AsyncTask.execute(done::countDown);
        // Fails instead of hanging if the queue does not drain within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The tiles on screen, as "name x<count>". */
    private static List<String> tiles(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        List<String> tiles = new ArrayList<>();
        // Counts only the children the RecyclerView has laid out, so tiles off screen would not be
        // listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            tiles.add(((TextView) tile.findViewById(R.id.itemName)).getText() + " "
                    + ((TextView) tile.findViewById(R.id.textCount)).getText());
        }
        return tiles;
    }

    private static void tap(Activity activity, String name) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.itemName)).getText().toString().equals(name)) {
                // The click goes to the image; the delete's background save is then drained and
                // Host.idle(600) runs before the caller checks anything.
                tile.findViewById(R.id.imageItem).performClick();
                drainBackground();
                Host.idle(600);
                return;
            }
        }
        // Lists what is on screen so the failure shows which name was missing.
        throw new AssertionError("no tile " + name + " in " + tiles(activity));
    }

    private static int placeholder(Activity activity) {
        return activity.findViewById(R.id.empty_inventory).getVisibility();
    }

    @Test
    public void countersWrittenByCratesShowAsTilesOnTheirScreen() throws Exception {
        put("A3", "a3", 2);
        put("M4", "m4", 1);
        put("InventoryCounter", "inventoryCounter", 1);
        put("E1", "e1", 3);
        put("WeaponCounter", "weaponCounter", 1);

        Activity clothes = open(Clothes.class);
        // A3 holding 2 shows as x2 and M4 holding 1 as x1; E1 is a weapon and does not appear
        // here.
        assertEquals(Arrays.asList("Violent Violet Jacket x2", "Cowboy Hat (White) x1"), tiles(clothes));
        assertEquals(View.GONE, placeholder(clothes));

        Activity weapons = open(Weapons.class);
        assertEquals(Arrays.asList("The Olive Branch x3"), tiles(weapons));
        assertEquals(View.GONE, placeholder(weapons));
    }

    @Test
    public void tapDeletesTileAndResetsItsCounterAndTheLastOneTheScreensFlag() throws Exception {
        put("A3", "a3", 2);
        put("M4", "m4", 1);
        put("InventoryCounter", "inventoryCounter", 1);
        put("E1", "e1", 3);
        put("T7", "t7", 1);
        put("WeaponCounter", "weaponCounter", 1);

        Activity clothes = open(Clothes.class);
        // Removing one of two tiles zeroes only its own counter and leaves InventoryCounter at 1.
        tap(clothes, "Violent Violet Jacket");
        assertEquals(Arrays.asList("Cowboy Hat (White) x1"), tiles(clothes));
        assertEquals(0, get("A3", "a3"));
        assertEquals(1, get("M4", "m4"));
        assertEquals(1, get("InventoryCounter", "inventoryCounter"));
        // Removing the last clothes tile also zeroes InventoryCounter, while WeaponCounter and E1
        // on the other screen stay as they were.
        tap(clothes, "Cowboy Hat (White)");
        assertEquals(0, tiles(clothes).size());
        assertEquals(0, get("M4", "m4"));
        assertEquals(0, get("InventoryCounter", "inventoryCounter"));
        assertEquals(1, get("WeaponCounter", "weaponCounter"));
        assertEquals(3, get("E1", "e1"));

        Activity weapons = open(Weapons.class);
        // Weapons follows the same rule: WeaponCounter stays 1 until the last tile, T7, is gone.
        tap(weapons, "The Olive Branch");
        assertEquals(Arrays.asList("Glory - AKM x1"), tiles(weapons));
        assertEquals(0, get("E1", "e1"));
        assertEquals(1, get("T7", "t7"));
        assertEquals(1, get("WeaponCounter", "weaponCounter"));
        tap(weapons, "Glory - AKM");
        assertEquals(0, tiles(weapons).size());
        assertEquals(0, get("T7", "t7"));
        assertEquals(0, get("WeaponCounter", "weaponCounter"));
    }

    @Test
    public void toolbarMenuSwitchesClothesAndWeapons() throws Exception {
        Activity clothes = open(Clothes.class);
        Toolbar bar = clothes.findViewById(R.id.toolbar);
        assertEquals("Clothes Inventory", bar.getTitle());
        // The item with id menu_clothes carries the title Weapons, and selecting it opens Weapons.
        assertEquals("Weapons", bar.getMenu().findItem(R.id.menu_clothes).getTitle());
        bar.getMenu().performIdentifierAction(R.id.menu_clothes, 0);
        assertEquals(Weapons.class.getName(), shadowOf(clothes).getNextStartedActivity().getComponent().getClassName());
        // Each screen finishes itself after starting the other, so the two screens do not stack.
        assertTrue(clothes.isFinishing());

        Activity weapons = open(Weapons.class);
        bar = weapons.findViewById(R.id.toolbar);
        assertEquals("Weapons Inventory", bar.getTitle());
        assertEquals("Clothes", bar.getMenu().findItem(R.id.menu_weapons).getTitle());
        bar.getMenu().performIdentifierAction(R.id.menu_weapons, 0);
        assertEquals(Clothes.class.getName(), shadowOf(weapons).getNextStartedActivity().getComponent().getClassName());
        assertTrue(weapons.isFinishing());
    }

    @Test
    public void emptyInventoryShowsPlaceholder() throws Exception {
        Activity clothes = open(Clothes.class);
        // With no counters written, both screens show the placeholder and no tiles.
        assertEquals(View.VISIBLE, placeholder(clothes));
        assertEquals(0, tiles(clothes).size());
        assertEquals(View.VISIBLE, placeholder(open(Weapons.class)));
    }

    @Test
    public void backFadesThenReturnsToStart() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Clothes.class, Weapons.class)) {
            Activity activity = open(screen);
            activity.onBackPressed();
            // Right after back, the background view is visible and nothing has started yet;
            // StartActivity starts only after Host.idle(1200).
            assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
            assertNull(shadowOf(activity).getNextStartedActivity());
            Host.idle(1200);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
