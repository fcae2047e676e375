/*
 * Robolectric tests of the crate selection screen, driven the way a user would drive it.
 * Preferences are seeded through the application context before start() builds the activity, and
 * views are tapped by id. Results are read from the next started intent, toasts, a snackbar found
 * by walking the window's views, TickerView text, and the preferences read again after
 * controller.pause(). Taken together, the tests pin twelve crates in a fixed order, six of which
 * need a key. A key costs 500 from the wallet or 100000 BP, buying and resetting both need a
 * second tap to confirm, and screen changes come only after a wait.
 */
package com.obbeno.pubg_crate_simulator.select_crate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.pubg_crate_simulator.Host;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.StartActivity;
import com.obbeno.pubg_crate_simulator.crates.Aviator;
import com.obbeno.pubg_crate_simulator.crates.Fall2018;
import com.obbeno.pubg_crate_simulator.crates.Wanderer;
import com.obbeno.pubg_crate_simulator.items.GamescomItems;
import com.robinhood.ticker.TickerView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectCrateActivityTest {

    /**
     * This is the same application context the activity uses, so preferences written here before
     * start() are the ones it reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<SelectCrateActivity> controller;
    private SelectCrateActivity activity;

    @Before
    public void setUp() {
        Host.prepare();
    }

    /**
     * commit() writes synchronously, so the value is in place before start() builds the activity.
     * File and key names must match the ones the activity reads.
     */
    private void put(String file, String key, int value) {
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private int get(String file, String key, int def) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, def);
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is kept so a
     * test can call pause() before reading back values the activity stores.
     */
    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(SelectCrateActivity.class).setup();
        activity = controller.get();
        Host.idle(300);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private String crateName() {
        return ((TextView) activity.findViewById(R.id.crate_name)).getText().toString();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Searches the view tree depth-first for a shown TextView with exactly this text. isShown also
     * needs every ancestor to be visible, so a hidden copy does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searching from the window's decor view finds the snackbar wherever it is attached.
     */
    private boolean snackbar(int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /**
     * Picks the child whose centre is nearest the picker's centre. left + right − width is twice
     * the distance between the two centres, which avoids halving. For width 400, a child at
     * 100..300 gives 0 and one at 300..500 gives 400, so the first wins.
     */
    private int centredPosition() {
        DiscreteScrollView picker = activity.findViewById(R.id.crate_picker);
        View best = null;
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (best == null || Math.abs(child.getLeft() + child.getRight() - picker.getWidth())
                    < Math.abs(best.getLeft() + best.getRight() - picker.getWidth())) {
                best = child;
            }
        }
        return picker.getChildAdapterPosition(best);
    }

    @Test
    public void carouselHoldsTheTwelveCratesAndNamesTheCentredOne() throws Exception {
        start();
        DiscreteScrollView picker = activity.findViewById(R.id.crate_picker);
        assertEquals(12, picker.getAdapter().getItemCount());
        // With no saved position, adapter position 0 is centred and titled Fall 2018 Crate.
        assertEquals(0, centredPosition());
        assertEquals("Fall 2018 Crate", crateName());
    }

    @Test
    public void carouselStartsAtTheSavedPosition() throws Exception {
        put("MyOldPosition", "OldPosition", 7);
        start();
        assertEquals(7, centredPosition());
        assertEquals("Equinox Crate", crateName());
        // Pausing must leave the centred position, 7, stored under the key it was read from.
        controller.pause();
        assertEquals(7, get("MyOldPosition", "OldPosition", -1));
    }

    @Test
    public void chooseListsTheTwelveNamesAndScrollsToThePickedCrate() throws Exception {
        start();
        tap(R.id.btn_choose);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(12, list.getAdapter().getCount());
        // Dialog rows follow the carousel's adapter order, so row i names the crate at position i.
        List<String> names = Arrays.asList("Fall 2018", "Aviator", "Biker", "Militia", "Fever", "Triumph", "Raider",
                "Equinox", "Survivor", "Wanderer", "Gamescom", "Desperado");
        for (int i = 0; i < 12; i++) {
            assertEquals(names.get(i), list.getAdapter().getItem(i));
        }
        // Row 9 is Wanderer. The centred child is measured only after the 1500 wait, and Wanderer
        // then opens with no keys seeded.
        list.performItemClick(null, 9, 9);
        Host.idle(1500);
        assertEquals(9, centredPosition());
        assertEquals("Wanderer Crate", crateName());
        tap(R.id.btn_open_crate);
        Host.idle(1100);
        assertEquals(Wanderer.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void openStartsTheCentredFreeCrate() throws Exception {
        start();
        // Position 0 needs no key, so with no keys seeded the open succeeds and the selection
        // screen finishes.
        tap(R.id.btn_open_crate);
        Host.idle(1100);
        assertEquals(Fall2018.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openTakesAKeyForAKeyPricedCrate() throws Exception {
        put("MyOldPosition", "OldPosition", 1);
        put("MyKeys", "keys", 2);
        start();
        tap(R.id.btn_open_crate);
        Host.idle(1100);
        assertEquals(Aviator.class.getName(), next().getComponent().getClassName());
        controller.pause();
        // Opening the key-priced Aviator at position 1 spends one of the two seeded keys.
        assertEquals(1, get("MyKeys", "keys", -1));
    }

    @Test
    public void openWithoutAKeyShowsTheSnackbarAndOpensOnceAKeyIsBought() throws Exception {
        put("MyOldPosition", "OldPosition", 1);
        // A wallet of exactly 500 is just enough for one key (600.5 drops to 100.5 in the wallet
        // test), so the later double tap on the wallet buys it.
        app.getSharedPreferences("MyWallet", Context.MODE_PRIVATE).edit().putFloat("wallet", 500).commit();
        start();
        tap(R.id.btn_open_crate);
        Host.idle(300);
        assertTrue(snackbar(R.string.you_need_key));
        // The two waits total 1100, the delay after which other tests see a crate start, so a null
        // here shows the refused open never starts one.
        Host.idle(800);
        assertNull(next());
        assertFalse(activity.isFinishing());
        tap(R.id.wallet_and_text);
        tap(R.id.wallet_and_text);
        tap(R.id.btn_open_crate);
        Host.idle(1100);
        assertEquals(Aviator.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void inventoryStartsTheItemsScreenOfTheCentredCrate() throws Exception {
        put("MyOldPosition", "OldPosition", 10);
        start();
        tap(R.id.btn_inventory);
        Host.idle(1100);
        assertEquals(GamescomItems.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void randomCrateOpensACrateAndCountsIt() throws Exception {
        // With one key, any random pick can be opened, so the test accepts either kind. The crate
        // counter goes from 3 to 4, and the key count drops to 0 only for a key-priced crate, read
        // by its simple class name after the last dot.
        put("MyKeys", "keys", 1);
        put("MyCrateNumber", "crateNumber", 3);
        start();
        tap(R.id.random_crate);
        Host.idle(1100);
        String opened = next().getComponent().getClassName();
        controller.pause();
        assertEquals(4, get("MyCrateNumber", "crateNumber", -1));
        boolean keyPriced = Arrays.asList("Aviator", "Fever", "Triumph", "Equinox", "Gamescom", "Desperado")
                .contains(opened.substring(opened.lastIndexOf('.') + 1));
        assertEquals(keyPriced ? 0 : 1, get("MyKeys", "keys", -1));
    }

    @Test
    public void randomKeyPricedCrateWithoutAKeyIsRefused() throws Exception {
        // With no keys, the random pick decides the outcome, so both branches are checked. A
        // refused key-priced pick shows the snackbar, starts nothing and leaves the counter at 3.
        put("MyCrateNumber", "crateNumber", 3);
        start();
        tap(R.id.random_crate);
        Host.idle(300);
        boolean refused = snackbar(R.string.selected_crate_need_key);
        Host.idle(800);
        Intent opened = next();
        controller.pause();
        assertEquals(refused, opened == null);
        if (refused) {
            assertEquals(3, get("MyCrateNumber", "crateNumber", -1));
        } else {
            String name = opened.getComponent().getClassName();
            // A crate that did open must be one of the six free ones, the complement of the
            // key-priced list above; the class name is the failure message.
            assertTrue(name, Arrays.asList("Fall2018", "Biker", "Militia", "Raider", "Survivor", "Wanderer")
                    .contains(name.substring(name.lastIndexOf('.') + 1)));
            assertEquals(4, get("MyCrateNumber", "crateNumber", -1));
        }
    }

    @Test
    public void randomCrateTextResetsTheNumberOnTheSecondTap() throws Exception {
        put("MyCrateNumber", "crateNumber", 7);
        start();
        tap(R.id.random_crate_text);
        assertEquals("Press again to reset number #7", ShadowToast.getTextOfLatestToast());
        assertEquals(7, get("MyCrateNumber", "crateNumber", -1));
        tap(R.id.random_crate_text);
        assertEquals("Crate number #7 has been reset!", ShadowToast.getTextOfLatestToast());
        // The second tap resets the counter to 1, not 0, and the ticker shows it once the 600 wait
        // is over.
        assertEquals(1, get("MyCrateNumber", "crateNumber", -1));
        Host.idle(600);
        assertEquals("Random Crate #1", ((TickerView) activity.findViewById(R.id.random_crate_text)).getText());
    }

    @Test
    public void walletAndBpBuyAKeyOnTheSecondTap() throws Exception {
        // The stored values give the prices: 600.5 − 500 = 100.5 left in the wallet and 100000 −
        // 100000 = 0 BP left. So a key costs 500 or 100000 BP, and each source buys one, giving 2.
        app.getSharedPreferences("MyWallet", Context.MODE_PRIVATE).edit().putFloat("wallet", 600.5f).commit();
        put("MybP", "bP", 100000);
        start();
        tap(R.id.wallet_and_text);
        assertEquals("Press again to get a KEY.", ShadowToast.getTextOfLatestToast());
        tap(R.id.wallet_and_text);
        assertEquals("You got one KEY!", ShadowToast.getTextOfLatestToast());
        tap(R.id.BP_label);
        tap(R.id.BP_label);
        assertEquals(2, get("MyKeys", "keys", -1));
        assertEquals(100.5f, app.getSharedPreferences("MyWallet", Context.MODE_PRIVATE).getFloat("wallet", -1), 0.001f);
        assertEquals(0, get("MybP", "bP", -1));
        Host.idle(600);
        assertEquals("2", ((TickerView) activity.findViewById(R.id.key_text)).getText());
    }

    @Test
    public void walletAndBpBelowThePriceTellWhatIsMissing() throws Exception {
        app.getSharedPreferences("MyWallet", Context.MODE_PRIVATE).edit().putFloat("wallet", 320.5f).commit();
        put("MybP", "bP", 37500);
        start();
        tap(R.id.wallet_and_text);
        tap(R.id.wallet_and_text);
        // 500 − 320.5 = 179.50 is what the wallet lacks; the toast writes it with a decimal comma
        // and a trailing $.
        assertEquals("You need 179,50$ more to get a KEY!", ShadowToast.getTextOfLatestToast());
        tap(R.id.BP_label);
        tap(R.id.BP_label);
        // 100000 − 37500 = 62500 BP is missing, shown with a grouping comma inside the neededBP
        // string.
        assertEquals(String.format(activity.getString(R.string.neededBP), "62,500") + " BP more to get a KEY!",
                ShadowToast.getTextOfLatestToast());
        // The default here is 0, so this passes whether or not a key count was ever written.
        assertEquals(0, get("MyKeys", "keys", 0));
    }

    @Test
    public void keyButtonTellsWhyNoAdIsShown() throws Exception {
        start();
        // With the default network present, the first tap reports that keys are not yet available.
        // Clearing both mobile and Wi-Fi network info then makes the same tap report no
        // connection.
        tap(R.id.layout_key);
        assertEquals("Keys aren't available yet!", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        tap(R.id.layout_key);
        assertEquals("Please connect to the internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyButtonAsksToUseBoughtKeysFirst() throws Exception {
        // A purchase flag of 1 while keys are still held makes the key button ask to spend them
        // first, naming the count 2.
        put("MyPurchase", "purchase", 1);
        put("MyKeys", "keys", 2);
        start();
        tap(R.id.layout_key);
        assertEquals("Use all 2 keys to load more!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToTheStartScreen() throws Exception {
        start();
        activity.onBackPressed();
        Host.idle(1100);
        assertEquals(StartActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
