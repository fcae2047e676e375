/*
 * Drives OptionsActivity under Robolectric and checks four things: each switch writes its own
 * SharedPreferences file, the exchange, rename, reset, purchase and link dialogs act on the stored
 * balances, music follows its toggle, and back returns to the start screen. Every test calls
 * Host.prepare(), seeds preferences with commit() and opens the screen through open(). It then
 * acts through pick() for ToggleSwitch options, tap() for SwitchButtons and press() for
 * android.app dialog buttons. Results are read back from the same preference files, from toasts
 * and started intents, or by building StartActivity to see that it picks the values up.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.robinhood.ticker.TickerView;
import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    /**
     * Test application whose private preference files are the ones the activities write, so
     * prefs() reads their results directly.
     */
    private Application app;

    @Before
    public void setUp() {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs(String file) {
        // The app keeps each value in its own file and key, so every check names both, for example
        // file MyKeys with key keys.
        return app.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private OptionsActivity open() throws InterruptedException {
        // setup() runs create, start and resume; the 100 ms wait lets queued startup work finish,
        // so music is already playing when the first test asserts on it.
        OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        Host.idle(100);
        return activity;
    }

    /** Taps an ON (0) / OFF (1) option of a ToggleSwitch. */
    private static void pick(OptionsActivity activity, int id, int position) {
        ((ViewGroup) activity.findViewById(id)).getChildAt(position).performClick();
    }

    /** Taps a SwitchButton as a finger would and lets its switch animation end. */
    private static SwitchButton tap(OptionsActivity activity, int id) throws InterruptedException {
        // SwitchButton is driven by touch events rather than performClick(), so a tap is built
        // from a real down and up pair.
        SwitchButton view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Touching the centre keeps both events inside the view's bounds; both share the same down
        // time and are 50 ms apart, which makes them a short press with no movement.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms lets the switch animation settle, so isChecked() and the dialog it opens are in
        // their final state before the test goes on.
        Host.idle(400);
        return view;
    }

    private static void press(int button) throws InterruptedException {
        // ShadowAlertDialog only tracks android.app.AlertDialog, so this reaches the exchange,
        // reset, purchase and link dialogs but not the support-library name dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The short wait lets the button's toast and preference writes land before the asserts.
        Host.idle(50);
    }

    private static boolean musicPlaying() throws Exception {
        // Reads the private player of the MusicService instance held in Host.music; a null player
        // counts as not playing.
        Field player = MusicService.class.getDeclaredField("player");
        player.setAccessible(true);
        android.media.MediaPlayer mediaPlayer = (android.media.MediaPlayer) player.get(Host.music);
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private static int field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not inherited; getInt fails for a field that is not an int.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    @Test
    public void musicOffStopsItAndOnStartsTheServiceAgain() throws Exception {
        OptionsActivity activity = open();
        // With no MyToggle value stored, music is on by default.
        assertTrue(musicPlaying());

        // Choosing OFF stops playback at once and stores 1; the default of 0 in the read means a
        // pass proves that 1 was written.
        pick(activity, R.id.switch_music, 1);
        assertFalse(musicPlaying());
        assertEquals(1, prefs("MyToggle").getInt("toggle", 0));

        pick(activity, R.id.switch_music, 0);
        // Choosing ON starts the service again, and the player only runs after this wait; the
        // default of 1 below means a 0 result proves the write.
        Host.idle(100);
        assertTrue(musicPlaying());
        assertEquals(0, prefs("MyToggle").getInt("toggle", 1));
    }

    @Test
    public void effectSwitchesAreSavedAndReadBackByTheStartScreen() throws Exception {
        OptionsActivity activity = open();
        pick(activity, R.id.switch_sound, 1);
        pick(activity, R.id.switch_gameplay, 1);
        pick(activity, R.id.switch_spark, 1);
        pick(activity, R.id.switch_fire, 1);
        pick(activity, R.id.switch_stars, 1);
        // OFF is stored as 1 in each effect's own file, and each read defaults to 0, so every
        // assert proves a separate write.
        assertEquals(1, prefs("MyMuteCrate").getInt("MuteCrate", 0));
        assertEquals(1, prefs("MyGameplay").getInt("gameplay", 0));
        assertEquals(1, prefs("MySpark").getInt("spark", 0));
        assertEquals(1, prefs("MyFire").getInt("fire", 0));
        assertEquals(1, prefs("MyStars").getInt("stars", 0));

        // A fresh StartActivity loads MyFire and MyStars into its FIRE and STARS fields during
        // setup, which shows the start screen honours these switches.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(1, field(start, "FIRE"));
        assertEquals(1, field(start, "STARS"));

        // Switching back to ON stores 0, read with a default of 1.
        pick(activity, R.id.switch_gameplay, 0);
        assertEquals(0, prefs("MyGameplay").getInt("gameplay", 1));
    }

    @Test
    public void bpAndWalletExchangeOneKeyEachThroughTheDialogs() throws Exception {
        // commit() writes synchronously, so these balances are in place before the activity reads
        // them at setup.
        prefs("MybP").edit().putInt("bP", 250000).commit();
        prefs("MyWallet").edit().putFloat("wallet", 600f).commit();
        prefs("MyKeys").edit().putInt("keys", 2).commit();
        OptionsActivity activity = open();

        // One key costs 100,000 BP: 250,000 - 100,000 = 150,000, and keys go from 2 to 3.
        SwitchButton bp = tap(activity, R.id.switch_BP);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You got one KEY!", ShadowToast.getTextOfLatestToast());
        assertEquals(150000, prefs("MybP").getInt("bP", 0));
        assertEquals(3, prefs("MyKeys").getInt("keys", 0));
        // After its animation the switch unchecks itself, so it can be tapped again for the next
        // exchange.
        Host.idle(400);
        assertFalse(bp.isChecked());

        // One key costs 500 from the wallet: 600 - 500 = 100, and keys go from 3 to 4.
        tap(activity, R.id.switch_wallet);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(100f, prefs("MyWallet").getFloat("wallet", 0), 0.001f);
        assertEquals(4, prefs("MyKeys").getInt("keys", 0));

        tap(activity, R.id.switch_BP);
        // Cancelling leaves both the BP balance and the key count unchanged.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(150000, prefs("MybP").getInt("bP", 0));
        assertEquals(4, prefs("MyKeys").getInt("keys", 0));
    }

    @Test
    public void exchangeShortfallsShowWhatIsMissingAndKeepBalances() throws Exception {
        prefs("MybP").edit().putInt("bP", 35000).commit();
        prefs("MyWallet").edit().putFloat("wallet", 123.5f).commit();
        OptionsActivity activity = open();

        tap(activity, R.id.switch_BP);
        press(DialogInterface.BUTTON_POSITIVE);
        // Shortfall 100,000 - 35,000 = 65,000, printed with thousands separators.
        assertEquals("You need 65,000 BP more to get a KEY!", ShadowToast.getTextOfLatestToast());

        // Lets the BP switch reset before the wallet switch is tapped.
        Host.idle(400);
        tap(activity, R.id.switch_wallet);
        press(DialogInterface.BUTTON_POSITIVE);
        // Shortfall 500 - 123.5 = 376.50, printed with a comma as the decimal mark and no space
        // before $.
        assertEquals("You need 376,50$ more to get a KEY!", ShadowToast.getTextOfLatestToast());
        // A failed exchange changes no balance and adds no key.
        assertEquals(35000, prefs("MybP").getInt("bP", 0));
        assertEquals(123.5f, prefs("MyWallet").getFloat("wallet", 0), 0.001f);
        assertEquals(0, prefs("MyKeys").getInt("keys", 0));
    }

    private static EditText nameField(android.app.Dialog dialog) {
        // The dialog's content sits under its window's decor view, which is searched for the name
        // field.
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void changeNameRejectsEmptyAndShowsTheNewNameOnTheStartScreen() throws Exception {
        // A nameCounter of 1 marks a name as chosen, so the StartActivity built at the end opens
        // no first-launch name dialog, as StartActivityTest checks.
        prefs("MyNameCounter").edit().putInt("nameCounter", 1).commit();
        OptionsActivity activity = open();

        tap(activity, R.id.switch_name);
        // The name dialog is the support-library AlertDialog, which is not an
        // android.app.AlertDialog, so it is fetched through ShadowDialog and cast instead of going
        // through press().
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // OK with the field left empty shows the error toast and writes no name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals("Please enter a valid name!", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("MyName").getString("name", null));

        // Waits for the switch to reset so the second tap opens a new dialog.
        Host.idle(400);
        tap(activity, R.id.switch_name);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        nameField(dialog).setText("Rambo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals("Rambo", prefs("MyName").getString("name", null));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen loads MyName into the customName ticker at setup.
        assertEquals("Rambo", ((TickerView) start.findViewById(R.id.customName)).getText());
    }

    @Test
    public void resetRandomCrateNumberAndTheNothingToResetCase() throws Exception {
        prefs("MyCrateNumber").edit().putInt("crateNumber", 7).commit();
        OptionsActivity activity = open();

        tap(activity, R.id.switch_crate);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Crate number #7 has been reset!", ShadowToast.getTextOfLatestToast());
        // Reset stores 1, not 0. A value of 1 then counts as nothing to reset: the next tap shows
        // the hint without a dialog and the switch goes back unchecked.
        assertEquals(1, prefs("MyCrateNumber").getInt("crateNumber", 0));

        Host.idle(400);
        SwitchButton crate = tap(activity, R.id.switch_crate);
        assertEquals("First you have to open a random crate in order to reset it's number!", ShadowToast.getTextOfLatestToast());
        assertFalse(crate.isChecked());
    }

    @Test
    public void removeAdsPurchaseIsAnsweredUnpaid() throws Exception {
        // Five keys are stored up front to prove the purchase attempt leaves keys untouched.
        prefs("MyKeys").edit().putInt("keys", 5).commit();
        OptionsActivity activity = open();

        SwitchButton ads = tap(activity, R.id.switch_ads);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idle(400);
        // Under the test runner the purchase gets the unavailable answer: the switch unchecks,
        // purchase stays 0 and keys stay 5.
        assertEquals("Service/Billing unavailable at the moment!", ShadowToast.getTextOfLatestToast());
        assertFalse(ads.isChecked());
        assertEquals(0, prefs("MyPurchase").getInt("purchase", 0));
        assertEquals(5, prefs("MyKeys").getInt("keys", 0));
    }

    @Test
    public void restoreAtStartFindsNothingOwned() throws Exception {
        OptionsActivity activity = open();
        // The restore check at startup finds nothing owned, so purchase stays 0, the ads row stays
        // visible, and no screen is started or finished.
        assertEquals(0, prefs("MyPurchase").getInt("purchase", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_ads).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void instagramAndEmailOpenTheirAppsOrSayTheyAreMissing() throws Exception {
        // With activity checking on, Robolectric throws ActivityNotFoundException for any intent
        // that no activity resolves, which is the missing-app case.
        shadowOf(app).checkActivities(true);
        OptionsActivity activity = open();

        tap(activity, R.id.switch_instagram);
        press(DialogInterface.BUTTON_POSITIVE);
        // The app turns each failed start into a toast and starts nothing.
        assertEquals("Instagram is not installed on this phone.", ShadowToast.getTextOfLatestToast());
        Host.idle(400);
        tap(activity, R.id.switch_email);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No Email app is installed on this phone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Now Instagram is installed and every intent finds an app.
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "com.instagram.android.Main";
        // Registers a launcher activity for that package, so the app's check for an installed app
        // succeeds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android"), instagram);
        // Turning activity checking off lets the email intent start without registering a mail
        // app.
        shadowOf(app).checkActivities(false);

        Host.idle(400);
        tap(activity, R.id.switch_instagram);
        press(DialogInterface.BUTTON_POSITIVE);
        // The profile link is addressed to the registered package and carries the profile URI as
        // its data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", started.getComponent().getPackageName());
        assertEquals(Uri.parse("https://www.instagram.com/_u/example_profile"), started.getData());

        Host.idle(400);
        tap(activity, R.id.switch_email);
        press(DialogInterface.BUTTON_POSITIVE);
        started = shadowOf(activity).getNextStartedActivity();
        // Email uses ACTION_SENDTO with mailto data and a fixed subject extra.
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals(Uri.parse("mailto:feedback@mail.example"), started.getData());
        assertEquals("Sent from Crate Simulator for PUBG - Example Studio", started.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backGoesToTheStartScreenAfterTheFade() throws Exception {
        OptionsActivity activity = open();
        // Back first shows the gears animation and starts nothing yet.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animation_gears).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the 1100 ms fade, StartActivity is launched and this screen finishes.
        Host.idle(1100);
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
