/*
 * Checks the crate activities end to end under Robolectric, in three nested runners that share the
 * static helpers at the bottom. EachCrate runs one row per crate through a real open-and-collect
 * spin and through every landing angle, using the row's preference file names, prize range, BP
 * step, and the private rule method and field it reaches by reflection. Sounds records every
 * MediaPlayer a crate creates after its first idle spin, and OneCrate covers a Fall2018 visit and
 * a Raider prize appearing in Weapons. Each test starts from Host.prepare() and reads its results
 * from the application's preferences.
 */
package com.obbeno.pubg_crate_simulator.crates;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbeno.pubg_crate_simulator.Host;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.inventory.Weapons;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crates Fall2018, Fever, Gamescom, Militia, Raider, Survivor, Triumph, Wanderer; the crate sounds of all twelve. */
@RunWith(Enclosed.class)
public class CrateSpinTest {

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EachCrate {

        /**
         * The {0} name puts the crate's name in each test's label, so a failure shows which row
         * broke.
         */
        @Parameters(name = "{0}")
        public static Collection<Object[]> crates() {
            // Each row holds the name, the activity class, the letter of its per-prize files, the
            // prize count, the crate counter file, the inventory flag file, the first BP step, the
            // private rule taking an int angle, and the private prize field. For Raider, prizes
            // are counted in files R1..R19 under keys r1..r19, and its flag file is WeaponCounter,
            // the flag the Weapons screen uses.
            return Arrays.asList(new Object[][]{
                    {"Fall2018", Fall2018.class, "L", 14, "FallCounter", "InventoryCounter", 1200, "assignPrizeTier", "prizeIndex"},
                    {"Fever", Fever.class, "F", 18, "FeverCounter", "InventoryCounter", 700, "selectPrize", "prizeIndex"},
                    {"Gamescom", Gamescom.class, "G", 18, "GamescomCounter", "InventoryCounter", 1200, "setPrizeFromAngle", "prizeNumber"},
                    {"Militia", Militia.class, "M", 19, "MilitiaCounter", "InventoryCounter", 700, "setPrizeFromAngle", "prizeIndex"},
                    {"Raider", Raider.class, "R", 19, "RaiderCounter", "WeaponCounter", 700, "chooseDropFromAngle", "prizeIndex"},
                    {"Survivor", Survivor.class, "S", 26, "SurvivorCounter", "InventoryCounter", 700, "setPrizeFromAngle", "prizeIndex"},
                    {"Triumph", Triumph.class, "T", 18, "TriumphCounter", "WeaponCounter", 700, "assignPrizeIndex", "prizeIndex"},
                    {"Wanderer", Wanderer.class, "W", 26, "WandererCounter", "InventoryCounter", 700, "tallyPrize", "prizeIndex"},
            });
        }

        private final String name;
        private final Class<? extends Activity> crate;
        private final String letter;
        private final int prizes;
        private final String crateCounter;
        /**
         * File of the inventory flag the spin must set to 1: InventoryCounter for clothes crates,
         * WeaponCounter for weapon crates.
         */
        private final String flag;
        /**
         * BP saved after the first collected spin; after the second press the total must be three
         * times this.
         */
        private final int firstBP;
        /**
         * Invoked by reflection with one int argument, so each crate must declare it on its own
         * class with exactly an (int) parameter.
         */
        private final String rule;
        private final String prizeField;

        public EachCrate(String name, Class<? extends Activity> crate, String letter, int prizes, String crateCounter,
                         String flag, int firstBP, String rule, String prizeField) {
            this.name = name;
            this.crate = crate;
            this.letter = letter;
            this.prizes = prizes;
            this.crateCounter = crateCounter;
            this.flag = flag;
            this.firstBP = firstBP;
            this.rule = rule;
            this.prizeField = prizeField;
        }

        @Before
        public void setUp() {
            Host.prepare();
        }

        /** Opened as the crate selection opens it: a spin saves one prize of this crate and its BP step; collect readies the next. */
        @Test
        public void spinLandsAPrizeOfThisCrate() throws Exception {
            // setup() takes the activity through create, start and resume, so its views and click
            // handlers are live.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(crate).setup();
            Activity activity = controller.get();
            Host.idle(300);
            activity.findViewById(R.id.btn_open).performClick();
            Host.idle(5200);
            // Read after Host.idle(5200), once the spin has landed; the field must hold a 1-based
            // prize, for example 1..14 for Fall2018.
            int index = (int) field(activity, prizeField);
            assertTrue(name + " prize " + index, index >= 1 && index <= prizes);
            // The second press collects the prize, and the counters are read only after pause().
            activity.findViewById(R.id.btn_open).performClick();
            Host.idle(1200);
            controller.pause();
            Host.idle(300);

            int won = 0;
            // Over all the crate's files exactly one counter must be 1: for Fever this sums keys
            // f1..f18 in files F1..F18, with 0 for any missing key.
            for (int n = 1; n <= prizes; n++) {
                won += prefs(letter + n).getInt(letter.toLowerCase() + n, 0);
            }
            assertEquals("prize counters of " + name, 1, won);
            // lowerFirst turns the file name into its key, for example FeverCounter into
            // feverCounter.
            assertEquals(1, prefs(crateCounter).getInt(lowerFirst(crateCounter), 0));
            assertEquals(1, prefs(flag).getInt(lowerFirst(flag), 0));
            // Requires only a positive wallet, not a set amount.
            assertTrue(prefs("MyWallet").getFloat("wallet", 0) > 0);
            assertEquals(firstBP, prefs("MybP").getInt("bP", 0));

            // collected: the next press opens again, with the second BP step (twice the first)
            controller.resume();
            activity.findViewById(R.id.btn_open).performClick();
            Host.idle(200);
            controller.pause();
            Host.idle(300);
            // The BP total accumulates: Fall2018 saves 1200 and then 3600, so the second step adds
            // 2400.
            assertEquals(3 * firstBP, prefs("MybP").getInt("bP", 0));
        }

        /** Every landing angle 1..360 falls in a slice; 360 (a whole number of turns) gives prize 1. */
        @Test
        public void everyLandingAngleGivesAPrize() throws Exception {
            // Built without setup(), so no lifecycle method runs; only the rule method and the
            // prize field are used.
            Activity activity = Robolectric.buildActivity(crate).get();
            java.lang.reflect.Method method = crate.getDeclaredMethod(rule, int.class);
            method.setAccessible(true);
            java.lang.reflect.Field prize = crate.getDeclaredField(prizeField);
            prize.setAccessible(true);
            for (int angle = 1; angle <= 360; angle++) {
                // Reset to 0 before each call, so a rule that leaves the field untouched for some
                // angle fails the range check instead of passing with the previous value.
                prize.setInt(activity, 0);
                method.invoke(activity, angle);
                int index = prize.getInt(activity);
                assertTrue(name + " angle " + angle + " gave " + index, index >= 1 && index <= prizes);
            }
            // The loop ends on angle 360, so this checks the value that last call left.
            assertEquals(1, prize.getInt(activity));
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Sounds {

        @Parameters(name = "{0}")
        public static Collection<Object[]> crates() {
            // Twelve crates, including four that EachCrate does not cover.
            return Arrays.asList(new Object[][]{{Aviator.class}, {Biker.class}, {Desperado.class}, {Equinox.class},
                    {Fall2018.class}, {Fever.class}, {Gamescom.class}, {Militia.class}, {Raider.class},
                    {Survivor.class}, {Triumph.class}, {Wanderer.class}});
        }

        private final Class<? extends Activity> crate;

        public Sounds(Class<? extends Activity> crate) {
            this.crate = crate;
        }

        /**
         * An open or spin sound that ends before its spin does is not played again when the screen comes back, and
         * is released when the spin ends; the prize loop plays at an audible volume.
         */
        @Test
        public void finishedSpinSoundsAreReleasedAndThePrizeSoundIsAudible() throws Exception {
            Host.prepare();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(crate).setup();
            Activity activity = controller.get();
            Host.idle(300); // the music has started
            // The create listener is set only after this, so players made before this point are
            // not captured.
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS); // and the first idle spin has ended
            List<MediaPlayer> players = new ArrayList<>();
            // Collects every MediaPlayer created from here on, in creation order; the indexes
            // below rely on that order.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

            activity.findViewById(R.id.btn_open).performClick();
            // The first player the press creates is taken as the open sound.
            MediaPlayer open = players.get(0);
            // Marked complete by hand before the pause and resume, which then must not restart it.
            shadowOf(open).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            controller.pause().resume();
            assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(open).getState());

            ShadowLooper.idleMainLooper(5200, TimeUnit.MILLISECONDS);
            // The last player created by the time the spin lands is taken as the prize loop.
            MediaPlayer prize = players.get(players.size() - 1);
            assertTrue(prize.isLooping());
            float volume = shadowOf(prize).getLeftVolume();
            // A volume of 0, or anything above 1, fails.
            assertTrue("prize volume " + volume, volume > 0 && volume <= 1);

            activity.findViewById(R.id.btn_open).performClick(); // collect: the spin sound plays over the settle spin
            MediaPlayer spin = players.get(players.size() - 1);
            // The spin sound must be a new player, not the prize loop reused.
            assertNotSame(prize, spin);
            shadowOf(spin).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
            // END is the state a MediaPlayer enters after release(), so the finished spin sound
            // must be released by the time the settle spin ends.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(spin).getState());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class OneCrate {

        @Before
        public void setUp() {
            Host.prepare();
        }

        /** Fall2018 keeps the clothes inventory flag that another crate set, over a visit without a spin. */
        @Test
        public void fall2018VisitKeepsInventoryFlag() throws Exception {
            // Written before the activity exists, as if an earlier crate had won clothes.
            prefs("InventoryCounter").edit().putInt("inventoryCounter", 1).commit();
            ActivityController<Fall2018> controller = Robolectric.buildActivity(Fall2018.class).setup();
            Host.idle(300);
            // Back is pressed without any spin; after Host.idle(1100) the crate must have started
            // the crate selection.
            controller.get().onBackPressed();
            Host.idle(1100);
            assertEquals(SelectCrateActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            // The full teardown runs before the flag is read, so any write during pause, stop or
            // destroy is covered.
            controller.pause().stop().destroy();
            Host.idle(300);
            assertEquals(1, prefs("InventoryCounter").getInt("inventoryCounter", 0));
        }

        /** The weapon a Raider spin lands shows up in Weapons as a tile "x1" with that prize's image. */
        @Test
        public void raiderPrizeShowsInWeapons() throws Exception {
            ActivityController<Raider> controller = Robolectric.buildActivity(Raider.class).setup();
            Host.idle(300);
            controller.get().findViewById(R.id.btn_open).performClick();
            Host.idle(5200);
            controller.pause();
            Host.idle(300);
            // Uses prizeIndex directly as an index into prizeDrawables; this is the image the
            // Weapons tile must carry.
            int prize = ((int[]) field(controller.get(), "prizeDrawables"))[(int) field(controller.get(), "prizeIndex")];

            // Built after Raider has paused, so it reads the counters that spin left.
            Weapons weapons = Robolectric.buildActivity(Weapons.class).setup().get();
            Host.idle(100);
            assertEquals(View.GONE, weapons.findViewById(R.id.empty_inventory).getVisibility());
            RecyclerView grid = weapons.findViewById(R.id.recyclerView);
            // One spin gives exactly one tile.
            assertEquals(1, grid.getAdapter().getItemCount());
            assertEquals("x1", ((TextView) grid.getChildAt(0).findViewById(R.id.textCount)).getText().toString());
            java.util.List<?> tiles = (java.util.List<?>) field(weapons, "inventoryItems");
            assertEquals(prize, ((com.obbeno.pubg_crate_simulator.inventory.InventoryItem) tiles.get(0)).getImageId());
        }
    }

    /**
     * Uses the application context, the same store the activities write to, so the tests see their
     * writes.
     */
    private static SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static String lowerFirst(String s) {
        // Expects a non-empty string; for example InventoryCounter becomes inventoryCounter.
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on the activity class itself; a wrong name throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
