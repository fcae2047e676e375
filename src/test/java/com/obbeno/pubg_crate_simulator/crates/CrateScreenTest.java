/*
 * Drives the Aviator crate screen with fixed random draws. The tests check opening, prize payout,
 * peeking, the key exchange, the spotlight after the first spin, sound, particle and ad settings,
 * saved counters and back navigation, then each crate's angle-to-prize rule over the whole wheel.
 * aviatorLandingAt() puts FixedRandom into the private randomAngle and randomSide fields after
 * setup, so every later spin lands where the test chose; spinEnds() then runs the roll and the
 * prize timer. Results come from TickerView text, private fields read by reflection, and the
 * preference files the screen writes on pause.
 */
package com.obbeno.pubg_crate_simulator.crates;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbeno.pubg_crate_simulator.Host;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.inventory.Clothes;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;
import com.robinhood.ticker.TickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crate screens, driven on Aviator; the prize rule on each crate whose slices differ. */
@RunWith(RobolectricTestRunner.class)
public class CrateScreenTest {

    /** Stands in for the wheel's random source so that the landing angle is chosen by the test. */
    private static class FixedRandom extends Random {
        /**
         * Every nextInt(bound) call returns value % bound: a draw of 50 gives 50 for any bound
         * above 50, and 20 for a bound of 30. Other Random methods are not overridden.
         */
        private final int value;

        FixedRandom(int value) {
            this.value = value;
        }

        @Override
        public int nextInt(int bound) {
            return value % bound;
        }
    }

    /**
     * Application context whose private preference files the crate screens and the inventory
     * share.
     */
    private Context context;

    @Before
    public void setUp() {
        Host.prepare();
        context = RuntimeEnvironment.getApplication();
    }

    // ---- jobs (Aviator) ----

    @Test
    public void openSpinsAndPaysThePrizeAtTheLandingAngle() throws Exception {
        Aviator aviator = aviatorLandingAt(50); // restricted mode: 720 + 50 lands at 360 - 50 = 310: "Paddy Cap"
        // The button label changes to GET CRATE as soon as the spin starts.
        click(aviator, R.id.btn_open);
        assertEquals("GET CRATE", buttonText(aviator));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // BP is credited within 100 ms, well before the spin ends.
        assertEquals("BP : 700", ticker(aviator, R.id.BP_label));
        spinEnds();
        // Paddy Cap pays 0.13, shown with a comma decimal mark.
        assertEquals(" : 0,13 $", ticker(aviator, R.id.wallet_label));
        assertNotNull(((ImageView) aviator.findViewById(R.id.prizeImage)).getDrawable());
    }

    @Test
    public void longModeLandingOnAFullTurnGivesPrizeOne() throws Exception {
        // A MyGameplay value of 1 selects the mode the test calls long; a draw of 0 lands at a
        // full turn, which counts as prize 1.
        pref("MyGameplay", "gameplay", 1);
        Aviator aviator = aviatorLandingAt(0); // 720: the wheel stops where it started, angle 360
        click(aviator, R.id.btn_open);
        spinEnds();
        assertEquals(" : 45,61 $", ticker(aviator, R.id.wallet_label));
        peek(aviator);
        assertEquals("Fringed Hotpants", ticker(aviator, R.id.text_name));
    }

    @Test
    public void secondPressCollectsAndReturnsToTheCrate() throws Exception {
        Aviator aviator = aviatorLandingAt(50);
        click(aviator, R.id.btn_open);
        spinEnds();
        // The second press collects the prize; after the fade the prize image is cleared, the
        // crate image is back and the crate number has moved to #2.
        click(aviator, R.id.btn_open);
        assertEquals("OPEN CRATE", buttonText(aviator));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Host.idle(200);
        assertNull(((ImageView) aviator.findViewById(R.id.prizeImage)).getDrawable());
        assertNotNull(((ImageView) aviator.findViewById(R.id.crateImage)).getDrawable());
        peek(aviator);
        assertEquals("Aviator Crate #2", ticker(aviator, R.id.text_name));
        release(aviator);
        click(aviator, R.id.btn_open);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The second opening adds 1,400 BP: 700 + 1,400 = 2,100.
        assertEquals("BP : 2,100", ticker(aviator, R.id.BP_label));
    }

    @Test
    public void longPressPeeksAtTheCrateThenThePrizeAndHidesOnRelease() throws Exception {
        Aviator aviator = aviatorLandingAt(50);
        // Before a spin the peek shows the crate's name, number and BP price, and hides the drop
        // rate.
        peek(aviator);
        assertTrue(aviator.findViewById(R.id.text_name).isShown());
        assertEquals("Aviator Crate #1", ticker(aviator, R.id.text_name));
        assertEquals("700 BP", ticker(aviator, R.id.price));
        assertFalse(aviator.findViewById(R.id.text_dropRate).isShown());
        release(aviator);
        assertFalse(aviator.findViewById(R.id.text_name).isShown());

        click(aviator, R.id.btn_open);
        spinEnds();
        // After a spin the peek shows the prize's name, drop rate and value instead.
        peek(aviator);
        assertEquals("Paddy Cap", ticker(aviator, R.id.text_name));
        assertEquals("20.00%", ticker(aviator, R.id.text_dropRate));
        assertEquals("0,13 $", ticker(aviator, R.id.price));
        assertTrue(aviator.findViewById(R.id.text_dropRate).isShown());
        release(aviator);
        assertFalse(aviator.findViewById(R.id.text_name).isShown());
    }

    @Test
    public void walletAndBpTurnIntoKeysOnTheSecondPress() throws Exception {
        prefFloat("MyWallet", "wallet", 600f);
        pref("MybP", "bP", 100500);
        Aviator aviator = aviatorLandingAt(50);
        // With 600 in the wallet, the first press only arms the exchange; the second spends 500
        // and leaves 100.
        click(aviator, R.id.wallet_and_text);
        assertEquals("Press again to get a KEY.", ShadowToast.getTextOfLatestToast());
        click(aviator, R.id.wallet_and_text);
        assertEquals("You got one KEY!", ShadowToast.getTextOfLatestToast());
        assertEquals(" : 100,00 $", ticker(aviator, R.id.wallet_label));
        assertEquals(100f, prefs("MyWallet").getFloat("wallet", 0f), 0.001f);
        assertEquals(1, prefs("MyKeys").getInt("keys", 0));

        click(aviator, R.id.BP_label);
        // Two presses spend 100,000 BP: 100,500 - 100,000 = 500, and keys go from 1 to 2.
        click(aviator, R.id.BP_label);
        assertEquals("BP : 500", ticker(aviator, R.id.BP_label));
        assertEquals(500, prefs("MybP").getInt("bP", 0));
        assertEquals(2, prefs("MyKeys").getInt("keys", 0));
        // Below the threshold a single press reports the shortfall: 100,000 - 500 = 99,500 BP, and
        // 500 - 100 = 400,00$.
        click(aviator, R.id.BP_label);
        assertEquals("You need 99,500 BP more to get a KEY!", ShadowToast.getTextOfLatestToast());
        click(aviator, R.id.wallet_and_text);
        assertEquals("You need 400,00$ more to get a KEY!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spotlightFollowsTheFirstSpinOnlyAndIsSaved() throws Exception {
        Aviator aviator = aviatorLandingAt(50);
        // No spotlight is shown before the first spin.
        assertNull(findText(decor(aviator), "Press and hold"));
        click(aviator, R.id.btn_open);
        spinEnds();
        TextView title = findText(decor(aviator), "Press and hold");
        assertNotNull(title);
        // Touches go to the overlay, which is the title's grandparent.
        View overlay = (View) title.getParent().getParent();
        // Each touch moves the spotlight one step, from the crate to Battle Points to Wallet, and
        // the third touch closes it.
        touch(overlay);
        assertNotNull(findText(decor(aviator), "Battle Points"));
        touch(overlay);
        assertNotNull(findText(decor(aviator), "Wallet"));
        touch(overlay);
        assertNull(findText(decor(aviator), "Wallet"));
        // The saved flag keeps the spotlight from coming back, even on the next spin below.
        assertEquals(1, prefs("MySpotlight").getInt("Spotlight", 0));

        click(aviator, R.id.btn_open);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        click(aviator, R.id.btn_open);
        spinEnds();
        assertNull(findText(decor(aviator), "Press and hold"));
    }

    @Test
    public void crateSoundsPlayUnlessMuted() throws Exception {
        // Not muted by default: opening plays openSpinPlayer, and the prize plays prizePlayer.
        Aviator sounding = aviatorLandingAt(50);
        click(sounding, R.id.btn_open);
        assertTrue(((android.media.MediaPlayer) field(sounding, "openSpinPlayer")).isPlaying());
        spinEnds();
        assertTrue(((android.media.MediaPlayer) field(sounding, "prizePlayer")).isPlaying());

        pref("MyMuteCrate", "MuteCrate", 1);
        Aviator muted = aviatorLandingAt(50);
        // When muted the players are never created, including spinPlayer at setup, so the fields
        // stay null.
        assertNull(field(muted, "spinPlayer"));
        click(muted, R.id.btn_open);
        assertNull(field(muted, "openSpinPlayer"));
        spinEnds();
        assertNull(field(muted, "prizePlayer"));
    }

    @Test
    public void sparksAndStarsFollowTheirSwitches() throws Exception {
        // With the defaults the spark particles are created and the white stars view is running.
        Aviator on = aviatorLandingAt(50);
        click(on, R.id.btn_open);
        spinEnds();
        assertNotNull(field(on, "sparkParticles"));
        assertTrue((boolean) field(on.findViewById(R.id.stars_white), "running"));

        // A value of 1 turns each effect off; after a full open and collect cycle no particle
        // objects exist and the stars are not running.
        pref("MySpark", "spark", 1);
        pref("MyFire", "fire", 1);
        pref("MyStars", "stars", 1);
        Aviator off = aviatorLandingAt(50);
        click(off, R.id.btn_open);
        spinEnds();
        click(off, R.id.btn_open);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertNull(field(off, "sparkParticles"));
        assertNull(field(off, "sparkParticlesShort"));
        assertFalse((boolean) field(off.findViewById(R.id.stars_white), "running"));
    }

    @Test
    public void interstitialIsRequestedOnlyWhenAdsAreNotRemoved() throws Exception {
        Aviator free = aviatorLandingAt(50);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS); // the idle spin ends, then ads are set up
        // A listener on the interstitial shows that ads were set up for this screen.
        assertNotNull(field(field(free, "interstitialAd"), "listener"));
        for (int i = 0; i < 2; i++) { // the second spin reaches the ad check; nothing filled, nothing shown
            click(free, R.id.btn_open);
            spinEnds();
            click(free, R.id.btn_open);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        }
        // Two collected Paddy Caps at 0.13 each give 0.26, so the ad check did not stop the flow.
        assertEquals(" : 0,26 $", ticker(free, R.id.wallet_label));

        pref("MyPurchase", "purchase", 1);
        Aviator paid = aviatorLandingAt(50);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // With purchase set to 1 the interstitial gets no listener.
        assertNull(field(field(paid, "interstitialAd"), "listener"));
    }

    @Test
    public void countersWalletAndBpAreSavedOnPauseAndShownInTheInventory() throws Exception {
        // The Paddy Cap counter is preset to 2; one opening at draw 50 should make it 3.
        pref("A14", "a14", 2);
        ActivityController<Aviator> controller = Robolectric.buildActivity(Aviator.class).setup();
        Aviator aviator = controller.get();
        // Waits for the background counter load, so the spin counts on top of the loaded 2.
        Host.idle(200);
        setField(aviator, "randomAngle", new FixedRandom(50));
        setField(aviator, "randomSide", new FixedRandom(50));
        click(aviator, R.id.btn_open);
        spinEnds();
        // Counters, wallet and BP are saved on pause, and the wait lets that save finish before
        // the reads.
        controller.pause();
        Host.idle(200);
        assertEquals(3, prefs("A14").getInt("a14", 0));
        // One opening raises both the inventory counter and Aviator's own counter to 1.
        assertEquals(1, prefs("InventoryCounter").getInt("inventoryCounter", 0));
        assertEquals(1, prefs("AviatorCounter").getInt("aviatorCounter", 0));
        assertEquals(0.13f, prefs("MyWallet").getFloat("wallet", 0f), 0.0001f);
        assertEquals(700, prefs("MybP").getInt("bP", 0));

        // The inventory reads the same files: the empty message is gone, and the Paddy Cap row
        // shows x3.
        Clothes clothes = Robolectric.buildActivity(Clothes.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, clothes.findViewById(R.id.empty_inventory).getVisibility());
        TextView count = findText(decor(clothes), "x3");
        assertNotNull(count);
        // The item name is looked up in the same row as the count.
        TextView name = ((View) count.getParent()).findViewById(R.id.itemName);
        assertEquals("Paddy Cap", name.getText().toString().trim());
    }

    @Test
    public void backReturnsToCrateSelection() throws Exception {
        Aviator aviator = aviatorLandingAt(50);
        // Back starts crate selection after the fade and finishes this screen.
        aviator.onBackPressed();
        Host.idle(1100);
        assertEquals(SelectCrateActivity.class.getName(),
                shadowOf(aviator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(aviator.isFinishing());
    }

    // ---- rules ----

    @Test
    public void bpScheduleGrowsToSevenThousandAndThePeekShowsTheNextStep() throws Exception {
        Aviator aviator = aviatorLandingAt(50);
        // Each opening adds the price the peek showed just before it: 700, +1,400 = 2,100, +2,800
        // = 4,900, +4,200 = 9,100, +5,400 = 14,500, +7,000 = 21,500, +7,000 = 28,500. From the
        // sixth crate on the price stays at 7,000.
        String[] prices = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP", "7,000 BP"};
        String[] totals = {"700", "2,100", "4,900", "9,100", "14,500", "21,500", "28,500"};
        for (int i = 0; i < prices.length; i++) {
            peek(aviator);
            assertEquals(prices[i], ticker(aviator, R.id.price));
            release(aviator);
            click(aviator, R.id.btn_open);
            spinEnds();
            assertEquals("BP : " + totals[i], ticker(aviator, R.id.BP_label));
            // Collects the prize so the next pass starts from a closed crate.
            click(aviator, R.id.btn_open);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Every landing angle 0..360 (360 included: a spin of whole turns) falls in exactly one slice; the slices run
     * 1, 2, .., N around the wheel with prize 1 at 0 and 360; and the counter each slice bumps is saved under the
     * number of the drawable that slice shows, which is what the inventory reads.
     */
    @Test
    public void eachCratePicksItsPrizeFromItsOwnSlicesAtEveryAngle() throws Exception {
        // Each crate has its own prize method, preference file prefix and number of slices.
        checkSlices(Aviator.class, "assignPrize", "A", 15);
        checkSlices(Biker.class, "selectPrizeForAngle", "B", 26);
        checkSlices(Desperado.class, "setPrizeFromAngle", "D", 22);
        checkSlices(Equinox.class, "determinePrize", "E", 14);
    }

    private void checkSlices(Class<? extends Activity> crate, String rule, String file, int prizes) throws Exception {
        // Its own controller lets the test pause to save counters and destroy the screen
        // afterwards.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(crate).setup();
        Activity activity = controller.get();
        Host.idle(200); // counters are loaded in the background
        Method pick = crate.getDeclaredMethod(rule, int.class);
        pick.setAccessible(true);
        // Both arrays hold N + 1 entries; the test uses entries 1 to N only.
        int[] drawables = (int[]) field(activity, "prizeDrawables");
        assertEquals(prizes + 1, drawables.length);
        assertEquals(prizes + 1, ((String[]) field(activity, "prizeNames")).length);

        // hits[k] counts how often prize k was picked, and first[k] holds the first angle that
        // gave it.
        int[] hits = new int[prizes + 1];
        int[] first = new int[prizes + 1];
        // Starting at 1 lets angle 0 give 1 or 2; the assert after the loop requires 1.
        int previous = 1;
        for (int angle = 0; angle <= 360; angle++) {
            // Reset to 0 so that an angle the rule does not cover shows up as 0 and fails the step
            // check.
            setField(activity, "prizeIndex", 0);
            pick.invoke(activity, angle);
            int index = (int) field(activity, "prizeIndex");
            // Moving one degree keeps the same slice, steps to the next, or wraps from N back to
            // 1; for Aviator that means 15 then 1 near the top.
            assertTrue(crate.getSimpleName() + " angle " + angle + " -> " + index, index == previous || index == previous + 1
                    || (index == 1 && previous == prizes));
            if (hits[index]++ == 0) {
                first[index] = angle;
            }
            previous = index;
        }
        assertEquals(crate.getSimpleName() + " at 0", 0, first[1]);
        // The full turn at 360 must land back in prize 1.
        assertEquals(crate.getSimpleName() + " at 360", 1, previous);
        // Prize k is picked 10k more times, so a counter saved under the wrong file would show.
        for (int k = 1; k <= prizes; k++) {
            assertTrue(crate.getSimpleName() + " never gives " + k, hits[k] > 0);
            // For example, prize 3 gets 30 extra picks; every prize ends on a different total, so
            // a counter written to the wrong file would not match.
            for (int extra = 0; extra < 10 * k; extra++) {
                pick.invoke(activity, first[k]);
            }
            hits[k] += 10 * k;
        }
        // Pausing saves the counters, and the wait lets the save finish.
        controller.pause();
        Host.idle(200);
        for (int k = 1; k <= prizes; k++) {
            String name = context.getResources().getResourceEntryName(drawables[k]);
            // The counter file is the prefix plus the digits of the drawable's entry name, and the
            // key is the same in lower case; for Aviator, digits 14 give file A14 and key a14, as
            // the inventory test uses.
            String n = name.replaceAll("\\D", "");
            assertEquals(crate.getSimpleName() + " prize " + k + " (" + name + ")", hits[k],
                    prefs(file + n).getInt(file.toLowerCase() + n, 0));
        }
        // Destroyed so the next crate is built fresh.
        controller.destroy();
    }

    // ---- helpers ----

    /** An Aviator screen whose wheel lands at the given random draw. */
    private Aviator aviatorLandingAt(int draw) throws Exception {
        // The random fields are replaced only after setup, so any spin started during setup still
        // uses the real source.
        Aviator aviator = Robolectric.buildActivity(Aviator.class).setup().get();
        setField(aviator, "randomAngle", new FixedRandom(draw));
        setField(aviator, "randomSide", new FixedRandom(draw));
        return aviator;
    }

    /** The 5 s roll runs on the looper; the prize image follows on a 150 ms timer. */
    private static void spinEnds() throws InterruptedException {
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        Host.idle(200);
    }

    private static void click(Activity activity, int id) {
        // performClick() returns true only when a click listener ran, so a missing listener fails
        // the test here.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static void peek(Activity activity) {
        // The long click must be handled, or the peek never opens.
        assertTrue(activity.findViewById(R.id.crateImage).performLongClick());
    }

    private static void release(Activity activity) {
        // An ACTION_UP alone is what the crate image takes as the end of a peek.
        activity.findViewById(R.id.crateImage).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void touch(View view) {
        // A down and up pair inside the overlay counts as one touch, which advances the spotlight.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static String ticker(Activity activity, int id) {
        return ((TickerView) activity.findViewById(id)).getText();
    }

    private static String buttonText(Activity activity) {
        ViewGroup button = activity.findViewById(R.id.btn_open);
        // The label is the last child of the btn_open group.
        return ((TextView) button.getChildAt(button.getChildCount() - 1)).getText().toString();
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static TextView findText(View view, String text) {
        // Matches the whole text exactly, depth-first, and returns the first match or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private SharedPreferences prefs(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private void pref(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).commit();
    }

    private void prefFloat(String file, String key, float value) {
        prefs(file).edit().putFloat(key, value).commit();
    }

    private static Object field(Object target, String name) throws Exception {
        // Looks only at the runtime class's own declared fields; for a view that means the view's
        // class, as with running on stars_white.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Replaces a private field in place; used for the random sources and for prizeIndex, where
        // the int is boxed.
        field.set(target, value);
    }
}
