/*
 * Builds StartActivity under Robolectric with chosen SharedPreferences and checks what the start
 * screen shows and does. This covers the first-launch name dialog, the wallet and BP exchanges for
 * keys, the key button's offline, no-ad and after-purchase answers, and the reward callback. It
 * also covers delayed screen changes, back handling, the rating prompt on the fifth session and
 * the music service. Each test calls Host.prepare(), writes its inputs with commit() before
 * setup() so the activity reads them at creation, then reads TickerView text, toasts, started
 * intents and dialogs. Values the activity saves are checked only after controller.pause(), and
 * values saved at once right after the action.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Shown whenever the first-launch dialog closes without a new name: OK on an empty field, the
     * negative button, or cancel.
     */
    private static final String LATER_TOAST = "Change your name from OPTIONS.";

    @Before
    public void setUp() {
        Host.prepare();
    }

    /** The app keeps each value in its own file. */
    private static SharedPreferences prefs(String file) {
        // Application-wide private files, the same ones StartActivity reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static void named() {
        // A nameCounter of 1 keeps the first-launch name dialog closed, so getLatestDialog()
        // returns null or a later dialog such as the rating prompt.
        prefs("MyNameCounter").edit().putInt("nameCounter", 1).commit();
    }

    private static String ticker(Activity activity, int id) {
        // The ticker's current text, read without waiting for its scroll animation.
        return ((TickerView) activity.findViewById(id)).getText();
    }

    private static void click(Activity activity, int id) {
        // performClick() runs the listener synchronously, so toasts and tickers can be checked on
        // the next line.
        activity.findViewById(id).performClick();
    }

    /**
     * Depth-first search that returns the first EditText in the dialog's view tree, or null.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean musicPlaying() throws Exception {
        // Reads the private player of the MusicService instance held in Host.music; no player
        // counts as not playing.
        Field field = MusicService.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(Host.music);
        return player != null && player.isPlaying();
    }

    @Test
    public void showsWelcomeNameWalletBpAndKeysFromPrefs() {
        named();
        prefs("MyName").edit().putString("name", "Alice").commit();
        prefs("MyWallet").edit().putFloat("wallet", 1234.5f).commit();
        prefs("MybP").edit().putInt("bP", 1234567).commit();
        prefs("MyKeys").edit().putInt("keys", 3).commit();
        // The wallet uses a comma decimal mark and no grouping, so 1234.5 shows as " : 1234,50 $";
        // BP is grouped with commas, so 1234567 shows as "BP : 1,234,567"; keys are shown plain.
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("Welcome,", ticker(s, R.id.text_welcome));
        assertEquals("Alice", ticker(s, R.id.customName));
        assertEquals(" : 1234,50 $", ticker(s, R.id.wallet_label));
        assertEquals("BP : 1,234,567", ticker(s, R.id.BP_label));
        assertEquals("3", ticker(s, R.id.key_text));
        assertNull("no name dialog once a name was chosen", ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstLaunchNameDialogOkSetsAndSavesTheName() {
        // named() is not called, so the first-launch dialog opens during setup.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity s = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        editText(dialog.getWindow().getDecorView()).setText("Alice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the ticker shows the new name.
        ShadowLooper.idleMainLooper();
        assertEquals("Alice", ticker(s, R.id.customName));
        // The name and counter are saved on pause, so the prefs are read only after it;
        // nameCounter becomes 1.
        controller.pause();
        assertEquals("Alice", prefs("MyName").getString("name", null));
        assertEquals(1, prefs("MyNameCounter").getInt("nameCounter", 0));

        // Clears the dialog record, so the null below shows the second activity opened no dialog.
        ShadowDialog.reset();
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("Alice", ticker(again, R.id.customName));
        assertNull("the dialog is not shown again", ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyNameLaterAndCancelKeepTheNameAndShowTheInfoToast() {
        // Way 0 presses OK with an empty field, way 1 the negative button, way 2 cancels; none
        // saves a name, so every round opens the dialog again.
        for (int way = 0; way < 3; way++) {
            // Cleared each round so the toast checked comes from this round.
            ShadowToast.reset();
            StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (way == 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else if (way == 1) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            } else {
                dialog.cancel();
            }
            ShadowLooper.idleMainLooper();
            assertEquals("way " + way, LATER_TOAST, ShadowToast.getTextOfLatestToast());
            // The name stays the default guest name in every case.
            assertEquals("GUEST2803", ticker(s, R.id.customName));
        }
    }

    @Test
    public void walletAtThresholdTwoPressesGiveOneKey() {
        named();
        // Exactly 500 is enough; the first press only arms the exchange and gives no key.
        prefs("MyWallet").edit().putFloat("wallet", 500f).commit();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(s, R.id.wallet_and_text);
        assertEquals("Press again to get a KEY.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ticker(s, R.id.key_text));
        // The second press spends 500 (500 - 500 = 0), keys go from 0 to 1, and both are saved at
        // once, with no pause needed.
        click(s, R.id.wallet_and_text);
        assertEquals("You got one KEY!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ticker(s, R.id.key_text));
        assertEquals(" : 0,00 $", ticker(s, R.id.wallet_label));
        assertEquals(0f, prefs("MyWallet").getFloat("wallet", -1f), 0f);
        assertEquals(1, prefs("MyKeys").getInt("keys", 0));
    }

    @Test
    public void walletBelowThresholdShowsTheShortfall() {
        named();
        prefs("MyWallet").edit().putFloat("wallet", 499.5f).commit();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(s, R.id.wallet_and_text);
        click(s, R.id.wallet_and_text);
        // Shortfall 500 - 499.5 = 0.50, shown as "0,50$".
        assertEquals("You need 0,50$ more to get a KEY!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ticker(s, R.id.key_text));
        // The wallet is not changed by a failed exchange.
        assertEquals(499.5f, prefs("MyWallet").getFloat("wallet", -1f), 0f);
    }

    @Test
    public void bpAtThresholdTwoPressesGiveOneKey() {
        named();
        // Exactly 100,000 BP is enough; two presses leave 0 and one key.
        prefs("MybP").edit().putInt("bP", 100000).commit();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(s, R.id.BP_label);
        assertEquals("Press again to get a KEY.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ticker(s, R.id.key_text));
        click(s, R.id.BP_label);
        assertEquals("You got one KEY!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ticker(s, R.id.key_text));
        assertEquals("BP : 0", ticker(s, R.id.BP_label));
        assertEquals(0, prefs("MybP").getInt("bP", -1));
        assertEquals(1, prefs("MyKeys").getInt("keys", 0));
    }

    @Test
    public void bpBelowThresholdShowsTheShortfall() {
        named();
        prefs("MybP").edit().putInt("bP", 98766).commit();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(s, R.id.BP_label);
        click(s, R.id.BP_label);
        // Shortfall 100,000 - 98,766 = 1,234, shown grouped.
        assertEquals("You need 1,234 BP more to get a KEY!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ticker(s, R.id.key_text));
        assertEquals(98766, prefs("MybP").getInt("bP", -1));
    }

    @Test
    public void keyButtonOfflineAsksForTheInternet() {
        named();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the mobile and wifi network info makes the key button treat the device as
        // offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        click(s, R.id.layout_key);
        assertEquals("Please connect to the internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyButtonOnlineWithoutAnAdSaysKeysArentAvailable() {
        named();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With the default test network the key button goes on, finds no loaded rewarded ad, and
        // reports that after the looper runs.
        click(s, R.id.layout_key);
        ShadowLooper.idleMainLooper();
        assertEquals("Keys aren't available yet!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ticker(s, R.id.key_text));
    }

    @Test
    public void keyButtonAfterPurchaseWithKeysLeftAsksToUseThemFirst() {
        named();
        // After a purchase, keys still held must be spent first; the toast shows how many are
        // held.
        prefs("MyPurchase").edit().putInt("purchase", 1).commit();
        prefs("MyKeys").edit().putInt("keys", 2).commit();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(s, R.id.layout_key);
        assertEquals("Use all 2 keys to load more!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardFromTheAdAddsAKeyThatIsSaved() {
        named();
        prefs("MyKeys").edit().putInt("keys", 2).commit();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // StartActivity is itself the RewardedVideoAdListener, so calling onRewarded stands for a
        // finished video.
        RewardedVideoAdListener listener = controller.get();
        listener.onRewarded(new RewardItem() { });
        assertEquals("3", ticker(controller.get(), R.id.key_text));
        // The ticker shows 2 + 1 = 3 at once, but the key count reaches prefs only on pause.
        controller.pause();
        assertEquals(3, prefs("MyKeys").getInt("keys", 0));
    }

    @Test
    public void openInventoryAndOptionsStartTheirScreensAfterTheFade() throws Exception {
        named();
        // The buttons and screens arrays are paired by index.
        int[] buttons = {R.id.openButton, R.id.inventoryButton, R.id.optionsButton};
        Class<?>[] screens = {SelectCrateActivity.class, Clothes.class, OptionsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
            click(s, buttons[i]);
            // Tapping twice shows that repeated taps still give one launch.
            click(s, buttons[i]);
            assertEquals(View.VISIBLE, s.findViewById(R.id.animation_gears).getVisibility());
            assertNull("not before the fade", shadowOf(s).getNextStartedActivity());
            // The 1100 ms wait covers the fade before the new screen starts.
            Host.idle(1100);
            Intent started = shadowOf(s).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNull("one launch for repeated taps", shadowOf(s).getNextStartedActivity());
            assertTrue(s.isFinishing());
        }
    }

    @Test
    public void exitGameFinishesTheTask() {
        named();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The exit button finishes the activity.
        click(s, R.id.exitGame);
        assertTrue(s.isFinishing());
    }

    @Test
    public void backOnceShowsTheHintAndTwiceGoesHome() {
        named();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The first back press only shows the hint.
        s.onBackPressed();
        assertEquals("Press the back button once again to close the application!", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());
        // The second press sends the device to the home screen and finishes.
        s.onBackPressed();
        Intent home = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(s.isFinishing());
    }

    @Test
    public void ratingPromptOnTheFifthSession() {
        named();
        // The session count must survive across activity instances; each of the first four is torn
        // down, so the next build counts as a new session, and the fifth shows the prompt.
        for (int session = 1; session <= 5; session++) {
            ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (session < 5) {
                assertNull("session " + session, dialog);
                controller.pause().stop().destroy();
            } else {
                assertTrue(dialog.isShowing());
            }
        }
    }

    @Test
    public void musicPlaysAndPausesWhenTheScreenGoesOff() throws Exception {
        named();
        StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
        Host.idle(50);
        assertTrue(musicPlaying());
        // The screen-off broadcast reaches the activity's receiver, which pauses the player.
        s.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(musicPlaying());
    }

    @Test
    public void musicNotStartedWhenToggledOff() throws Exception {
        named();
        // A toggle value of 1 means OFF, the same value the options screen writes.
        prefs("MyToggle").edit().putInt("toggle", 1).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        Host.idle(50);
        assertFalse(musicPlaying());
    }
}
