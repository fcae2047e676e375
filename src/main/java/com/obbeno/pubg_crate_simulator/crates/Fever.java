/*
 * Runs one crate-opening screen: a press on the open button spins a wheel image by a random angle,
 * the angle left under the pointer picks one of 18 prizes in 20-degree sectors, the prize's amount
 * is added to a stored wallet, and each open also adds a battle-point reward that grows to 7,000.
 * The same button then plays a shorter spin that brings the wheel back upright. The parity of
 * spinCount decides whether a press opens or resets, while readyToOpen and prizeShown decide what
 * a press in between does. Wallet and BP can each be traded for a key by two presses on their
 * labels. Settings and balances are read from SharedPreferences in onCreate, prize counters are
 * loaded and saved on a background executor, and sound players, the music service, a screen
 * monitor and an interstitial ad are set up at creation and wound down across the activity
 * lifecycle.
 */
package com.obbeno.pubg_crate_simulator.crates;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.custom.toast.styled.StyledToast;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obbeno.pubg_crate_simulator.ImageLoader;
import com.obbeno.pubg_crate_simulator.MusicService;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.ScreenStateMonitor;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;
import com.particle.effect.SparkEmitter;
import com.peekandpop.shalskar.peekandpop.PeekAndPop;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;
import com.screen.transition.anim.ScreenTransition;
import com.sofakingforever.stars.AnimatedStarsView;
import com.takusemba.spotlight.OnSpotlightStateChangedListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.shape.Circle;
import com.takusemba.spotlight.target.SimpleTarget;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;
import press.effect.PressEffect;

/**
 * Implements OnClickListener for the wallet and BP labels only; the open button gets its own
 * anonymous listener in onCreate.
 */
public class Fever extends AppCompatActivity implements android.view.View.OnClickListener {
    /**
     * volumeBase is log(45)/log(50), about 0.973, so the spin sounds play at 1.5 - 0.973, about
     * 0.53, and the looping prize sound at 1.2 - 0.973, about 0.23, on each channel.
     */
    private final int maxVolume = 50;
    private final float volumeBase = (float) (Math.log(45.0) / Math.log(maxVolume));
    private String crateName;
    private String bpText;
    /**
     * The eighteen counters are loaded by loadCounters and saved by saveCounters, each in its own
     * preference file, and selectPrize raises one of them per open. Their numbers do not follow
     * prizeIndex: prizeIndex 2 raises dropCount4 and prizeIndex 1 raises dropCount12, so any
     * change to the sectors must keep the pairing in selectPrize intact.
     */
    private int dropCount1;
    private int dropCount2;
    private int dropCount3;
    private int dropCount4;
    private int dropCount5;
    private int dropCount6;
    private int dropCount7;
    private int dropCount8;
    private int dropCount9;
    private int dropCount10;
    private int dropCount11;
    private int dropCount12;
    private int dropCount13;
    private int dropCount14;
    private int dropCount15;
    private int dropCount16;
    private int dropCount17;
    private int dropCount18;
    /**
     * Millisecond playback positions that pauseMedia records for a player it pauses, and that
     * resumeMedia seeks back to before restarting the same player.
     */
    private int openSpinPosition = 0;
    private int openSpinPosition2 = 0;
    private int prizePosition = 0;
    /**
     * Index 0 is a placeholder, and entries 1 to 18 are picked by prizeIndex. prizeNames,
     * dropRates and the prizeBonuses table in addWallet use the same indexing, so an entry moved
     * here must move in all four arrays.
     */
    private final int[] prizeDrawables = {0,
            R.drawable.fev12,
            R.drawable.fev4,
            R.drawable.fev13,
            R.drawable.fev15,
            R.drawable.fev6,
            R.drawable.fev16,
            R.drawable.fev11,
            R.drawable.fev5,
            R.drawable.fev14,
            R.drawable.fev17,
            R.drawable.fev3,
            R.drawable.fev9,
            R.drawable.fev7,
            R.drawable.fev1,
            R.drawable.fev2,
            R.drawable.fev8,
            R.drawable.fev10,
            R.drawable.fev18};
    /**
     * Name shown in the peek view for prizeIndex i, read at the same index as prizeDrawables.
     */
    private final String prizeNames[] = {"",
            "Zest Checkered Skirt",
            "Cropped Corset",
            "Zest Denim Jacket",
            "Zest Retro Jacket",
            "Floral Retro Jacket",
            "Zest Silk Scarf",
            "Zest Bootcut Pants",
            "Denim Bootcut Pants",
            "Zest Loafers with socks",
            "Zest Sunglasses",
            "Combat Pants (Coral)",
            "Retro Polo Shirt",
            "Hi-top Canvas Sneakers",
            "Checkered Shirt (Coral)",
            "Combat Gloves (Khaki)",
            "Mesh Polo Shirt",
            "School Shoes (Beige)",
            "Zest Turtleneck (White)"};
    /**
     * Text shown beside the prize in the peek view. Prizes are chosen by wheel angle in
     * selectPrize, so these strings do not change which prize comes up.
     */
    private final String dropRates[] = {"",
            "0.16%",
            "0.32%",
            "0.32%",
            "0.60%",
            "1.30%",
            "1.30%",
            "2.50%",
            "4.50%",
            "4.50%",
            "4.50%",
            "5.00%",
            "5.00%",
            "10.00%",
            "10.00%",
            "10.00%",
            "10.00%",
            "15.00%",
            "15.00%"};
    /**
     * bp, wallet and keys mirror the MybP, MyWallet and MyKeys preferences. A key trade writes the
     * changed balance and keys straight away, and saveCounters writes wallet and bp on each pause;
     * keys are written only by the two trade methods.
     */
    private int bp = 0;
    private float wallet = 0.0f;
    private float walletBefore = 0.0f;
    /**
     * What the latest open added to the wallet, set by addWallet and shown as the price in the
     * prize peek view.
     */
    private float lastGain = 0.0f;
    private int keys = 0;
    /**
     * Any nonzero value stops startIntroSpin from calling setupAds, so no ad is requested and the
     * interstitial check in spinCrate never finds one loaded.
     */
    private int purchaseCount = 0;
    /**
     * 0 chooses pickAngleAvoidingBands for each open; any other value chooses pickAngle, which
     * draws from the full range.
     */
    private int gameplayMode = 0;
    private int toggleSetting = 0;
    private int muteCrate = 0;
    private int particlesOff = 0;
    private int fireOff = 0;
    private int starsOff = 0;
    /**
     * Loaded from MySpotlight; showSpotlightTour runs the tour only while this is 0.
     */
    private int spotlightShown = 0;
    /**
     * Total rotation in degrees for the open animation, 720 to 1439, so every open turns the wheel
     * at least two full turns.
     */
    private int spinAngle = 0;
    /**
     * Multiple of 360 nearest to spinAngle, ties going down: 720, 1080 or 1440. resetCrate rotates
     * to it so the wheel ends upright.
     */
    private int endAngle;
    /**
     * 1 to 18 after the first open, indexing the prize arrays; it is 0 until then. selectPrize
     * leaves it unchanged for an angle outside 0 to 360.
     */
    private int prizeIndex = 0;
    /**
     * Even means the next press opens a crate, odd means it resets or relabels. spinCrate raises
     * it when the open animation starts and resetCrate when the reset animation ends, so one full
     * cycle adds 2.
     */
    private int spinCount = 0;
    /**
     * Counts opens for pickAngleAvoidingBands, raised in spinCrate's onAnimationStart. The first
     * 16 opens are banded and bring it to 16, the 17th draws freely and resets it to 0, and its
     * start raises it to 1; after that, 15 banded opens come between free ones. With gameplayMode
     * nonzero it only grows.
     */
    private int cycleCount = 0;
    /**
     * readyToOpen is false from the start of the open animation to its end, and prizeShown is true
     * from the end of the open animation until the reset animation starts; the button's else
     * branch reads both.
     */
    private boolean readyToOpen = true;
    private boolean prizeShown = false;
    /**
     * True until the delayed task scheduled by onStart has shown the crate; that task clears it,
     * so later onStart calls skip the entrance and the fire effects.
     */
    private boolean firstStart = true;
    /**
     * True while the crate image is up and false while a prize is shown; resumeMedia uses it to
     * choose which image to pulse.
     */
    private boolean showingCrate = true;
    private ImageView prizeView;
    private ImageView crateView;
    private ImageView circleView;
    private ImageView peekImage;
    /**
     * random draws every spin angle; spinRandom only picks which band pickAngleAvoidingBands
     * allows.
     */
    private Random random;
    private Random spinRandom;
    private Typeface overpassTypeface;
    private RequestOptions imageOptions;
    private ShimmerFrameLayout crateShimmer;
    private ShimmerFrameLayout circleShimmer;
    private FancyButton openButton;
    private SparkEmitter sparkBurst;
    private SparkEmitter smallSparkBurst;
    private PeekAndPop peekPopView;
    private TickerView walletTicker;
    private TickerView bpTicker;
    private TickerView peekNameTicker;
    private TickerView peekPriceTicker;
    private TickerView peekDropRateTicker;
    private MusicService musicService;
    private boolean serviceBound = false;
    private InterstitialAd interstitialAd;
    /**
     * Each is raised from 0 to 1 on the first open that finds it at 0 and then stays 1;
     * saveCounters stores both with the drop counters.
     */
    private int inventoryCounter = 0;
    private int feverCounter = 0;
    private int consecutiveSpins = 0;
    /**
     * Opens started in this activity instance; the crate peek shows the next open's number as
     * crateOpenCount + 1 and picks its price with crateOpenCount, so before the first open it
     * shows 700 BP.
     */
    private int crateOpenCount = 0;
    /**
     * Opens whose animation has started; spinCrate uses it to pick the BP reward, 700 for the
     * first open up to 5,400 for the fifth and 7,000 from the sixth on.
     */
    private int bpRewardIndex = 0;
    /**
     * 0 makes the peek view show the crate; any other value shows the current prize. spinCrate
     * raises it when an open ends and resetCrate sets it back to 0 when a reset starts.
     */
    private int peekState = 0;
    /**
     * Presses on the BP and wallet labels since the last trade; a trade needs a second press while
     * the balance is still enough.
     */
    private int bpTapCount = 0;
    private int walletTapCount = 0;
    private ScreenStateMonitor screenMonitor;
    /**
     * Set to 1 by the first back press, after which onBackPressed does nothing, so only one return
     * transition is scheduled.
     */
    private int backPressed = 0;
    /**
     * Kept in fields so clearListeners can detach their listeners in onDestroy.
     */
    private RotateAnimation introSpin;
    private RotateAnimation spinBackAnim;
    private RotateAnimation crateSpinAnim;
    /**
     * openSpinPlayer carries the open sound, openSpinPlayer2 the intro and reset sound, and
     * prizePlayer the looping prize sound. stopMedia releases the first two at the end of each
     * spin, and releaseMedia releases all three in onDestroy.
     */
    private MediaPlayer openSpinPlayer;
    private MediaPlayer openSpinPlayer2;
    private MediaPlayer prizePlayer;
    /**
     * musicService is set only after the bind completes and cleared on disconnect, so each use of
     * it in this class first checks it for null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            Fever.this.musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Fever.this.musicService = null;
        }
    };

    /**
     * Adds the press effect to the open button and both labels, and routes only the wallet and BP
     * labels to onClick; openButton must already be assigned, which onCreate does just before
     * calling this.
     */
    private void setupClickTargets() {
        PressEffect.apply(this.openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    /**
     * Called at the end of every open; once spotlightShown is nonzero, either loaded from
     * MySpotlight or set by onStarted, the whole tour is skipped. The three targets mark the
     * centre of the screen, the BP label and the wallet, in that order.
     */
    private void showSpotlightTour() {
        if (this.spotlightShown == 0) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            float primaryRadius;
            int primaryY;
            float secondaryRadius;
            // Circle sizes and the first target's height come from the screen size in pixels. For
            // example, 1080 by 1920 gives radius 420 at y = 960 - 160 = 800 and 170 for the other
            // two; any width of 720 takes the second case whatever the height, and sizes that
            // match no case take the last one.
            if (width == 480 && height == 800) {
                primaryRadius = 150.0f;
                primaryY = height / 2 - 50;
                secondaryRadius = 65.0f;
            } else if (width == 720 || (width == 768 && height == 1280)) {
                primaryRadius = 220.0f;
                primaryY = height / 2 - 90;
                secondaryRadius = 80.0f;
            } else if (width >= 1080 && height >= 1920) {
                primaryRadius = 420.0f;
                primaryY = height / 2 - 160;
                secondaryRadius = 170.0f;
            } else {
                primaryRadius = 320.0f;
                primaryY = height / 2 - 120;
                secondaryRadius = 120.0f;
            }
            SimpleTarget target1 = new SimpleTarget.Builder(this).setDuration(500L)
                    .setPoint((float) (width / 2), (float) primaryY)
                    .setShape(new Circle(primaryRadius))
                    .setTitle("Press and hold")
                    .setDescription("To see details about your item!")
                    .build();
            // The x positions use integer division: on a 1080-wide screen width / 7 is 154, so the
            // BP target sits at x 154 and the wallet target at 540 + 2.5 * 154 = 925, both at y =
            // height / 24, which is 80 on a 1920-high screen.
            SimpleTarget target2 = new SimpleTarget.Builder(this).setDuration(500L)
                    .setPoint((float) (width / 7), (float) (height / 24))
                    .setShape(new Circle(secondaryRadius))
                    .setTitle("Battle Points")
                    .setDescription("Tap here to convert your BP into keys!")
                    .build();
            SimpleTarget target3 = new SimpleTarget.Builder(this).setDuration(500L)
                    .setPoint((float) (width / 2) + 2.5f * (float) (width / 7), (float) (height / 24))
                    .setShape(new Circle(secondaryRadius))
                    .setTitle("Wallet")
                    .setDescription("Tap here to convert your money into keys!")
                    .build();
            Spotlight.with(this)
                    .setOverlayColor(R.color.spotlight)
                    .setDuration(1000L)
                    .setAnimation(new DecelerateInterpolator(2.0f))
                    .setTargets(target1, target2, target3)
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                        @Override
                        public void onStarted() {
                            Fever.this.spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            // onEnded() stores whatever spotlightShown holds at that moment. The saved
                            // flag is 1 only if onStarted() has already run, and while it stays 0 the tour
                            // is offered again after every open.
                            SharedPreferences tourPrefs = Fever.this.getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = tourPrefs.edit();
                            editor.putInt("Spotlight", Fever.this.spotlightShown);
                            editor.apply();
                        }
                    })
                    .start();
        }
    }

    /**
     * Creates a new player on each call, and stopMedia at the end of the open animation releases
     * it. With muteCrate nonzero nothing is created and openSpinPlayer stays as it was.
     */
    private void playOpenSpinSound() {
        if (this.muteCrate == 0) {
            this.openSpinPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            this.openSpinPlayer.setVolume(1.5f - volumeBase, 1.5f - volumeBase);
            this.openSpinPlayer.start();
        }
    }

    /**
     * Same sound as playOpenSpinSound in a separate field, used by the intro spin and by the reset
     * press, so stopMedia and pauseMedia handle it apart from the open sound.
     */
    private void playOpenSpinSound2() {
        if (this.muteCrate == 0) {
            this.openSpinPlayer2 = MediaPlayer.create(this, R.raw.open_spin_sound);
            this.openSpinPlayer2.setVolume(1.5f - volumeBase, 1.5f - volumeBase);
            this.openSpinPlayer2.start();
        }
    }

    /**
     * Starts a looping player that runs until resetCrate stops it at the start of the reset or
     * releaseMedia ends it.
     */
    private void playPrizeSound() {
        if (this.muteCrate == 0) {
            this.prizePlayer = MediaPlayer.create(this, R.raw.prize_sound);
            this.prizePlayer.setVolume(1.2f - volumeBase, 1.2f - volumeBase);
            this.prizePlayer.setLooping(true);
            this.prizePlayer.start();
        }
    }

    /**
     * Called from onPause; each held player that is playing is paused and its position saved for
     * resumeMedia.
     */
    private void pauseMedia() {
        if ((this.openSpinPlayer != null) && this.openSpinPlayer.isPlaying()) {
            this.openSpinPlayer.pause();
            this.openSpinPosition = this.openSpinPlayer.getCurrentPosition();
        } else if (this.openSpinPlayer != null) {
            // A spin player that is no longer playing has finished; it is released so that
            // resumeMedia does not play it again.
            this.openSpinPlayer.release();
            this.openSpinPlayer = null;
        }
        if ((this.openSpinPlayer2 != null) && this.openSpinPlayer2.isPlaying()) {
            this.openSpinPlayer2.pause();
            this.openSpinPosition2 = this.openSpinPlayer2.getCurrentPosition();
        } else if (this.openSpinPlayer2 != null) {
            this.openSpinPlayer2.release();
            this.openSpinPlayer2 = null;
        }
        // prizePlayer has no release branch here: it loops, so it stays playing until resetCrate
        // or releaseMedia stops it.
        if ((this.prizePlayer != null) && this.prizePlayer.isPlaying()) {
            this.prizePlayer.pause();
            this.prizePosition = this.prizePlayer.getCurrentPosition();
        }
        // The music service is paused only when the screen is off or PowerManager is unavailable;
        // this method leaves the music playing when the screen is on.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean shouldPause = (powerManager == null) || !powerManager.isScreenOn();
        if (shouldPause && (musicService != null)) {
            musicService.pauseMusic();
        }
    }

    /**
     * Called from onResume, including the first one after onCreate. Each held player that is not
     * playing is moved back to its saved position and started, and resumeMusic runs whenever the
     * service is bound.
     */
    private void resumeMedia() {
        if ((this.openSpinPlayer != null) && !this.openSpinPlayer.isPlaying()) {
            this.openSpinPlayer.seekTo(this.openSpinPosition);
            this.openSpinPlayer.start();
        }
        if ((this.openSpinPlayer2 != null) && !this.openSpinPlayer2.isPlaying()) {
            this.openSpinPlayer2.seekTo(this.openSpinPosition2);
            this.openSpinPlayer2.start();
        }
        if ((this.prizePlayer != null) && !this.prizePlayer.isPlaying()) {
            this.prizePlayer.seekTo(this.prizePosition);
            this.prizePlayer.start();
        }
        if (musicService != null) {
            musicService.resumeMusic();
        }
        // Pulses whichever image is on screen, the crate while showingCrate is true and the prize
        // otherwise.
        if (this.showingCrate) {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(this.findViewById(R.id.crateImage));
        } else {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(this.findViewById(R.id.prizeImage));
        }
    }

    /**
     * Players that are still playing are stopped, and every spin player is released, finished
     * ones too. prizePlayer is left alone here, so its looping sound survives this call.
     */
    private void stopMedia() {
        if (this.openSpinPlayer != null) {
            if (this.openSpinPlayer.isPlaying())
                this.openSpinPlayer.stop();
            this.openSpinPlayer.reset();
            this.openSpinPlayer.release();
            this.openSpinPlayer = null;
        }
        if (this.openSpinPlayer2 != null) {
            if (this.openSpinPlayer2.isPlaying())
                this.openSpinPlayer2.stop();
            this.openSpinPlayer2.reset();
            this.openSpinPlayer2.release();
            this.openSpinPlayer2 = null;
        }
    }

    /**
     * Called from onDestroy. Each finally block nulls its field even when stop, reset or release
     * throws, though the exception itself still leaves this method.
     */
    private void releaseMedia() {
        if (this.openSpinPlayer != null) {
            try {
                this.openSpinPlayer.stop();
                this.openSpinPlayer.reset();
                this.openSpinPlayer.release();
            } finally {
                this.openSpinPlayer = null;
            }
        }
        if (this.openSpinPlayer2 != null) {
            try {
                this.openSpinPlayer2.stop();
                this.openSpinPlayer2.reset();
                this.openSpinPlayer2.release();
            } finally {
                this.openSpinPlayer2 = null;
            }
        }
        if (this.prizePlayer != null) {
            try {
                this.prizePlayer.stop();
                this.prizePlayer.reset();
                this.prizePlayer.release();
            } finally {
                this.prizePlayer = null;
            }
        }
        // MusicService was both bound and started in onCreate, so it takes an unbind and
        // stopService to end it; when toggleSetting is nonzero, serviceBound is false and the
        // unbind is skipped.
        unbindMusicService();
        Intent stopIntent = new Intent();
        stopIntent.setClass(this, MusicService.class);
        stopService(stopIntent);
    }

    /**
     * Called from onDestroy before releaseMedia. Removing the button, peek, label and animation
     * listeners keeps a late click or an animation callback from reaching this activity's handlers
     * after teardown.
     */
    private void clearListeners() {
        this.openButton.setOnClickListener(null);
        this.peekPopView.setOnGeneralActionListener(null);
        if (this.spinBackAnim != null) {
            this.spinBackAnim.setAnimationListener(null);
        }
        if (this.introSpin != null) {
            this.introSpin.setAnimationListener(null);
        }
        if (this.crateSpinAnim != null) {
            this.crateSpinAnim.setAnimationListener(null);
        }
        this.findViewById(R.id.wallet_and_text).setOnClickListener(null);
        this.findViewById(R.id.BP_label).setOnClickListener(null);
        // screenMonitor is created in onCreate only when toggleSetting is 0, so it is null otherwise.
        // This guard must match that condition.
        if (toggleSetting == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    /**
     * Two presses trade 500 for a key. With wallet 620.00 the first press shows the warning and
     * sets walletTapCount to 1, and the second takes wallet to 120.00, adds a key, clears the
     * count and saves both values. Below 500 each press shows how much is missing, with a German
     * decimal comma: wallet 432.50 gives "You need 67,50$ more to get a KEY!".
     */
    private void showNotEnoughWallet() {
        if (this.wallet < 500.0f) {
            float neededWallet = 500.0f - this.wallet;
            String amount = String.format(Locale.GERMANY, " %.2f$", neededWallet);
            Toast messageToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ? StyledToast.makeText(this, "You need" + amount + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false)
                    : Toast.makeText(getApplicationContext(), "You need" + amount + " more to get a KEY!", Toast.LENGTH_LONG);
            messageToast.show();
        }
        if ((this.walletTapCount == 0) && (this.wallet >= 500.0f)) {
            Toast countdownToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ? StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false)
                    : Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT);
            countdownToast.show();
            this.walletTapCount++;
        } else if ((this.walletTapCount >= 1) && (this.wallet >= 500.0f)) {
            Toast successToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ? StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false)
                    : Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT);
            successToast.show();
            this.wallet -= 500.0f;
            this.walletBefore -= 500.0f;
            this.keys++;
            this.walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", this.wallet));
            this.walletTapCount = 0;
            // The new balance and key count are written at once; keys are saved only here and in
            // showNotEnoughBp, never by saveCounters.
            SharedPreferences walletPrefs = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
            SharedPreferences.Editor walletEditor = walletPrefs.edit();
            walletEditor.putFloat("wallet", this.wallet);
            walletEditor.apply();
            SharedPreferences keysPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor keysEditor = keysPrefs.edit();
            keysEditor.putInt("keys", this.keys);
            keysEditor.apply();
        }
    }

    /**
     * Same two-press pattern with a threshold of 100,000 BP. With bp 95,800 the missing 4,200 is
     * formatted by formatNumber into the neededBP string; with bp 130,000 two presses leave 30,000
     * and one more key.
     */
    private void showNotEnoughBp() {
        if (this.bp < 100000) {
            int neededBp = 100000 - this.bp;
            String amount = String.format(getString(R.string.neededBP), formatNumber(neededBp));
            Toast messageToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ? StyledToast.makeText(this, amount + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false)
                    : Toast.makeText(getApplicationContext(), amount + " BP more to get a KEY!", Toast.LENGTH_LONG);
            messageToast.show();
        }
        if ((this.bpTapCount == 0) && (this.bp >= 100000)) {
            Toast countdownToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ? StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false)
                    : Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT);
            countdownToast.show();
            this.bpTapCount++;
        } else if ((this.bpTapCount >= 1) && (this.bp >= 100000)) {
            Toast successToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ? StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false)
                    : Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT);
            successToast.show();
            this.bp -= 100000;
            this.keys++;
            // bpText is rebuilt the same way as in setupTickers, so the label keeps one format.
            this.bpText = String.format(getString(R.string.BP), formatNumber(this.bp));
            this.bpTicker.setText(this.bpText);
            this.bpTapCount = 0;
            SharedPreferences bpPrefs = getSharedPreferences("MybP", Context.MODE_PRIVATE);
            SharedPreferences.Editor bpEditor = bpPrefs.edit();
            bpEditor.putInt("bP", this.bp);
            bpEditor.apply();
            SharedPreferences keysPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor keysEditor = keysPrefs.edit();
            keysEditor.putInt("keys", this.keys);
            keysEditor.apply();
        }
    }

    /**
     * For every setting read below, the stored default 0 means the effect is on or the sound
     * plays. particlesOff, fireOff, starsOff and muteCrate are all tested against 0. A
     * nonzero toggleSetting skips the music service and screenMonitor.
     */
    private void loadPreferences() {
        SharedPreferences walletPrefs = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
        this.wallet = walletPrefs.getFloat("wallet", 0.0f);
        SharedPreferences bpPrefs = getSharedPreferences("MybP", Context.MODE_PRIVATE);
        this.bp = bpPrefs.getInt("bP", 0);
        // Mode 0 is the value of Context.MODE_PRIVATE, so this file is opened the same way as the
        // others.
        SharedPreferences purchasePrefs = getSharedPreferences("MyPurchase", 0);
        this.purchaseCount = purchasePrefs.getInt("purchase", 0);
        SharedPreferences keysPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
        this.keys = keysPrefs.getInt("keys", 0);
        SharedPreferences spotlightPrefs = getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);
        this.spotlightShown = spotlightPrefs.getInt("Spotlight", 0);
        SharedPreferences togglePrefs = getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
        this.toggleSetting = togglePrefs.getInt("toggle", 0);
        SharedPreferences muteCratePrefs = getSharedPreferences("MyMuteCrate", Context.MODE_PRIVATE);
        this.muteCrate = muteCratePrefs.getInt("MuteCrate", 0);
        SharedPreferences gameplayPrefs = getSharedPreferences("MyGameplay", Context.MODE_PRIVATE);
        this.gameplayMode = gameplayPrefs.getInt("gameplay", 0);
        SharedPreferences firePrefs = getSharedPreferences("MyFire", Context.MODE_PRIVATE);
        this.fireOff = firePrefs.getInt("fire", 0);
        SharedPreferences sparkPrefs = getSharedPreferences("MySpark", Context.MODE_PRIVATE);
        this.particlesOff = sparkPrefs.getInt("spark", 0);
        SharedPreferences starsPrefs = getSharedPreferences("MyStars", Context.MODE_PRIVATE);
        this.starsOff = starsPrefs.getInt("stars", 0);
    }

    /**
     * AsyncTask.execute(Runnable) queues on AsyncTask's serial executor, so this load finishes
     * before any saveCounters queued later by onPause starts writing. Until it has run, the
     * counters hold their default 0.
     */
    private void loadCounters() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = Fever.this.getSharedPreferences("F1", Context.MODE_PRIVATE);
                Fever.this.dropCount1 = prefs.getInt("f1", 0);
                prefs = Fever.this.getSharedPreferences("F2", Context.MODE_PRIVATE);
                Fever.this.dropCount2 = prefs.getInt("f2", 0);
                prefs = Fever.this.getSharedPreferences("F3", Context.MODE_PRIVATE);
                Fever.this.dropCount3 = prefs.getInt("f3", 0);
                prefs = Fever.this.getSharedPreferences("F4", Context.MODE_PRIVATE);
                Fever.this.dropCount4 = prefs.getInt("f4", 0);
                prefs = Fever.this.getSharedPreferences("F5", Context.MODE_PRIVATE);
                Fever.this.dropCount5 = prefs.getInt("f5", 0);
                prefs = Fever.this.getSharedPreferences("F6", Context.MODE_PRIVATE);
                Fever.this.dropCount6 = prefs.getInt("f6", 0);
                prefs = Fever.this.getSharedPreferences("F7", Context.MODE_PRIVATE);
                Fever.this.dropCount7 = prefs.getInt("f7", 0);
                prefs = Fever.this.getSharedPreferences("F8", Context.MODE_PRIVATE);
                Fever.this.dropCount8 = prefs.getInt("f8", 0);
                prefs = Fever.this.getSharedPreferences("F9", Context.MODE_PRIVATE);
                Fever.this.dropCount9 = prefs.getInt("f9", 0);
                prefs = Fever.this.getSharedPreferences("F10", Context.MODE_PRIVATE);
                Fever.this.dropCount10 = prefs.getInt("f10", 0);
                prefs = Fever.this.getSharedPreferences("F11", Context.MODE_PRIVATE);
                Fever.this.dropCount11 = prefs.getInt("f11", 0);
                prefs = Fever.this.getSharedPreferences("F12", Context.MODE_PRIVATE);
                Fever.this.dropCount12 = prefs.getInt("f12", 0);
                prefs = Fever.this.getSharedPreferences("F13", Context.MODE_PRIVATE);
                Fever.this.dropCount13 = prefs.getInt("f13", 0);
                prefs = Fever.this.getSharedPreferences("F14", Context.MODE_PRIVATE);
                Fever.this.dropCount14 = prefs.getInt("f14", 0);
                prefs = Fever.this.getSharedPreferences("F15", Context.MODE_PRIVATE);
                Fever.this.dropCount15 = prefs.getInt("f15", 0);
                prefs = Fever.this.getSharedPreferences("F16", Context.MODE_PRIVATE);
                Fever.this.dropCount16 = prefs.getInt("f16", 0);
                prefs = Fever.this.getSharedPreferences("F17", Context.MODE_PRIVATE);
                Fever.this.dropCount17 = prefs.getInt("f17", 0);
                prefs = Fever.this.getSharedPreferences("F18", Context.MODE_PRIVATE);
                Fever.this.dropCount18 = prefs.getInt("f18", 0);
                prefs = Fever.this.getSharedPreferences("InventoryCounter", Context.MODE_PRIVATE);
                Fever.this.inventoryCounter = prefs.getInt("inventoryCounter", 0);
                prefs = Fever.this.getSharedPreferences("FeverCounter", Context.MODE_PRIVATE);
                Fever.this.feverCounter = prefs.getInt("feverCounter", 0);
            }
        });
    }

    /**
     * Queued from onPause on the same serial executor as loadCounters. The values are read when
     * the runnable runs, not when it is queued, and each apply() only schedules its disk write.
     */
    private void saveCounters() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = Fever.this.getSharedPreferences("F1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("f1", Fever.this.dropCount1);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F2", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f2", Fever.this.dropCount2);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F3", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f3", Fever.this.dropCount3);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F4", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f4", Fever.this.dropCount4);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F5", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f5", Fever.this.dropCount5);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F6", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f6", Fever.this.dropCount6);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F7", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f7", Fever.this.dropCount7);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F8", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f8", Fever.this.dropCount8);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F9", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f9", Fever.this.dropCount9);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F10", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f10", Fever.this.dropCount10);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F11", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f11", Fever.this.dropCount11);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F12", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f12", Fever.this.dropCount12);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F13", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f13", Fever.this.dropCount13);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F14", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f14", Fever.this.dropCount14);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F15", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f15", Fever.this.dropCount15);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F16", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f16", Fever.this.dropCount16);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F17", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f17", Fever.this.dropCount17);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("F18", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("f18", Fever.this.dropCount18);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("InventoryCounter", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("inventoryCounter", Fever.this.inventoryCounter);
                editor.apply();
                prefs = Fever.this.getSharedPreferences("FeverCounter", Context.MODE_PRIVATE);
                editor = prefs.edit();
                editor.putInt("feverCounter", Fever.this.feverCounter);
                editor.apply();
                // Wallet and bp are saved with the counters on each pause, so the results of an
                // open reach storage here.
                SharedPreferences walletPrefs = Fever.this.getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
                SharedPreferences.Editor walletEditor = walletPrefs.edit();
                walletEditor.putFloat("wallet", Fever.this.wallet);
                walletEditor.apply();
                SharedPreferences bpPrefs = Fever.this.getSharedPreferences("MybP", Context.MODE_PRIVATE);
                SharedPreferences.Editor bpEditor = bpPrefs.edit();
                bpEditor.putInt("bP", Fever.this.bp);
                bpEditor.apply();
            }
        });
    }

    /**
     * US grouping puts commas between thousands, so 100000 becomes "100,000"; wallet amounts are
     * formatted elsewhere with Locale.GERMANY.
     */
    private String formatNumber(int value) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        return formatter.format(value);
    }

    /**
     * Called from the open press with 360 - (spinAngle % 360), which lies in 1 to 360 because
     * spinAngle is 720 to 1439. The 20-degree sectors do not overlap and together cover 0 to 360,
     * so exactly one branch runs for such an angle. For example, spinAngle 1000 gives 1000 % 360 =
     * 280 and angle 80, which falls in 70 to 90, sets prizeIndex 5 and raises dropCount6.
     */
    private void selectPrize(int angle) {
        if ((angle >= 10 && angle < 30)) {
            this.prizeIndex = 2;
            this.dropCount4++;
        }

        if ((angle >= 30 && angle < 50)) {
            this.prizeIndex = 3;
            this.dropCount13++;
        }

        if ((angle >= 50 && angle < 70)) {
            this.prizeIndex = 4;
            this.dropCount15++;
        }

        if ((angle >= 70 && angle < 90)) {
            this.prizeIndex = 5;
            this.dropCount6++;
        }
        if ((angle >= 90 && angle < 110)) {
            this.prizeIndex = 6;
            this.dropCount16++;
        }
        if ((angle >= 110 && angle < 130)) {
            this.prizeIndex = 7;
            this.dropCount11++;
        }
        if ((angle >= 130 && angle < 150)) {
            this.prizeIndex = 8;
            this.dropCount5++;
        }
        if ((angle >= 150 && angle < 170)) {
            this.prizeIndex = 9;
            this.dropCount14++;
        }
        if ((angle >= 170 && angle < 190)) {
            this.prizeIndex = 10;
            this.dropCount17++;
        }
        if ((angle >= 190 && angle < 210)) {
            this.prizeIndex = 11;
            this.dropCount3++;
        }
        if ((angle >= 210 && angle < 230)) {
            this.prizeIndex = 12;
            this.dropCount9++;
        }
        if ((angle >= 230 && angle < 250)) {
            this.prizeIndex = 13;
            this.dropCount7++;
        }
        if ((angle >= 250 && angle < 270)) {
            this.prizeIndex = 14;
            this.dropCount1++;
        }
        if ((angle >= 270 && angle < 290)) {
            this.prizeIndex = 15;
            this.dropCount2++;
        }
        if ((angle >= 290 && angle < 310)) {
            this.prizeIndex = 16;
            this.dropCount8++;
        }
        if ((angle >= 310 && angle < 330)) {
            this.prizeIndex = 17;
            this.dropCount10++;
        }
        if ((angle >= 330 && angle < 350)) {
            this.prizeIndex = 18;
            this.dropCount18++;
        }
        // 360 is the same pointer position as 0
        if ((angle >= 350 && angle <= 360) || (angle >= 0 && angle < 10)) {
            this.prizeIndex = 1;
            this.dropCount12++;
        }
    }

    /**
     * musicService arrives later through serviceConnection; serviceBound records that a bind was
     * requested so unbindMusicService knows to call unbindService.
     */
    private void bindMusicService() {
        Intent serviceIntent = new Intent(this, MusicService.class);
        bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Does nothing unless bindMusicService ran, so releaseMedia can call it when toggleSetting is
     * nonzero.
     */
    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(this.serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Needs imageOptions, which onCreate builds before calling this; those options turn off disk
     * and memory caching, so each load decodes the drawable again.
     */
    private void bindImages() {
        this.prizeView = findViewById(R.id.prizeImage);
        this.crateView = findViewById(R.id.crateImage);
        this.circleView = findViewById(R.id.circleImage);
        ImageView indicatorImage = findViewById(R.id.indicatorImage);
        ImageView walletImage = findViewById(R.id.wallet_image);
        ImageLoader.with(this)
                .load(Integer.valueOf(R.drawable.fever_circle))
                .thumbnail(0.5f)
                .apply(this.imageOptions)
                .into(this.circleView);
        ImageLoader.with(this)
                .load(Integer.valueOf(R.drawable.circle_shape))
                .thumbnail(0.5f)
                .apply(this.imageOptions)
                .override(1,1)
                .into((ImageView) findViewById(R.id.circleShape));
        ImageLoader.with(this)
                .load(Integer.valueOf(R.drawable.ic_indicator))
                .thumbnail(0.5f)
                .apply(this.imageOptions)
                .into(indicatorImage);
        ImageLoader.with(this)
                .load(Integer.valueOf(R.drawable.white_wallet))
                .thumbnail(0.5f)
                .override(50,50)
                .apply(this.imageOptions)
                .into(walletImage);
    }

    /**
     * Runs after loadPreferences, so both labels start from the stored wallet and bp. The wallet
     * text uses Locale.GERMANY without grouping, so 1234.5 shows as " : 1234,50 $".
     */
    private void setupTickers() {
        this.walletTicker = findViewById(R.id.wallet_label);
        this.walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        this.walletTicker.setAnimationDuration(500L);
        this.bpTicker = findViewById(R.id.BP_label);
        this.bpTicker.setCharacterLists(TickerUtils.provideNumberList());
        this.bpTicker.setAnimationDuration(500L);
        this.walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", this.wallet));
        this.bpText = String.format(getString(R.string.BP), formatNumber(this.bp));
        this.bpTicker.setText(this.bpText);
    }

    /**
     * Called from the intro spin's end only while purchaseCount is 0. spinCrate shows an ad only
     * when isLoaded() is true, and onAdOpened pauses the music while it is on screen.
     */
    private void setupAds() {
        this.interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                if (musicService != null) {
                    musicService.pauseMusic();
                }
            }

            // onAdClosed() repeats the same request that setupAds made first.
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
            }
        });
    }

    /**
     * Draws 720 to 1439 from random and sets endAngle to the nearest whole number of turns. For
     * example, 1000 lies in 901 to 1260, so endAngle is 1080 and the reset turns the wheel forward
     * 80 degrees; 850 gives 720 and the reset turns it back 130.
     */
    private void pickAngle() {
        this.spinAngle = random.nextInt(720) + 720;
        if (spinAngle <= 900) {
            this.endAngle = 720;
        }
        if (spinAngle > 900 && spinAngle <= 1260) {
            this.endAngle = 1080;
        }
        if (spinAngle > 1260) {
            this.endAngle = 1440;
        }
    }

    /**
     * While cycleCount is 15 or less, spinRandom picks band 1 or 2, and each draw of spinAngle is
     * repeated until it leaves the excluded ranges. Band 1 keeps 729 to 834 or 1089 to 1167,
     * pointer angles 246 to 351; band 2 keeps 729 to 888 or 1089 to 1248, pointer angles 192 to
     * 351. For example, 800 is allowed in both and gives angle 280, prizeIndex 15.
     */
    private void pickAngleAvoidingBands() {
        if (cycleCount <= 15) {
            int chosenBand = spinRandom.nextInt(2) + 1;
            for (int i = 0; i < 1440; i++) {
                this.spinAngle = random.nextInt(720) + 720;
                if (chosenBand == 1) {
                    while (spinAngle >= 720 && spinAngle <= 728 || spinAngle >= 835 && spinAngle <= 1088 || spinAngle >= 1168 && spinAngle <= 1440) {
                        this.spinAngle = random.nextInt(720) + 720;
                    }
                }
                if (chosenBand == 2) {
                    while (spinAngle >= 720 && spinAngle <= 728 || spinAngle >= 889 && spinAngle <= 1088 || spinAngle >= 1249 && spinAngle <= 1440) {
                        this.spinAngle = random.nextInt(720) + 720;
                    }
                }
            }
        } else {
            // After more than 15 banded opens, one open draws from the whole range and cycleCount
            // starts over.
            this.spinAngle = random.nextInt(720) + 720;
            this.cycleCount = 0;
        }
        // Same nearest-turn rule as pickAngle, applied to whichever draw was kept.
        if (spinAngle <= 900) {
            this.endAngle = 720;
        }
        if (spinAngle > 900 && spinAngle <= 1260) {
            this.endAngle = 1080;
        }
        if (spinAngle > 1260) {
            this.endAngle = 1440;
        }
    }

    /**
     * Long-pressing crateView opens the peek layout. It needs crateView from bindImages and
     * overpassTypeface, both set earlier in onCreate; the price and drop-rate captions are set
     * once here, and setupPeekListener fills the rest on each peek.
     */
    private void setupPeekView() {
        this.peekPopView = new PeekAndPop.Builder(this)
                .peekLayout(R.layout.peek_view)
                .longClickViews(this.crateView)
                .build();
        View peekView = this.peekPopView.getPeekView();
        this.peekImage = peekView.findViewById(R.id.peekAndPopImage);
        this.peekNameTicker = peekView.findViewById(R.id.text_name);
        this.peekNameTicker.setCharacterLists(TickerUtils.provideNumberList());
        this.peekNameTicker.setAnimationDuration(0L);
        this.peekNameTicker.setTypeface(this.overpassTypeface);
        this.peekPriceTicker = peekView.findViewById(R.id.price);
        this.peekPriceTicker.setCharacterLists(TickerUtils.provideNumberList());
        this.peekPriceTicker.setAnimationDuration(0L);
        this.peekPriceTicker.setTypeface(this.overpassTypeface);
        this.peekDropRateTicker = peekView.findViewById(R.id.text_dropRate);
        this.peekDropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
        this.peekDropRateTicker.setAnimationDuration(0L);
        this.peekDropRateTicker.setTypeface(this.overpassTypeface);
        TickerView priceLabel = peekView.findViewById(R.id.text_price);
        priceLabel.setCharacterLists(TickerUtils.provideNumberList());
        priceLabel.setAnimationDuration(0L);
        priceLabel.setText(getString(R.string.price));
        priceLabel.setTypeface(this.overpassTypeface);
        TickerView dropRateLabel = peekView.findViewById(R.id.drop_rate);
        dropRateLabel.setCharacterLists(TickerUtils.provideNumberList());
        dropRateLabel.setAnimationDuration(0L);
        dropRateLabel.setText(getString(R.string.drop_rate));
        dropRateLabel.setTypeface(this.overpassTypeface);
        setupPeekListener();
    }

    /**
     * Registered from setupPeekView, addWallet and the reset press. The listener reads peekState,
     * prizeIndex, crateOpenCount and lastGain when a peek happens, so it shows their current
     * values.
     */
    private void setupPeekListener() {
        this.peekPopView.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int position) {
                if (peekState == 0) {
                    ImageLoader.with(Fever.this)
                            .load(Integer.valueOf(R.drawable.fever_crate))
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImage);
                    // The title carries the number of the next open: before any open
                    // crateOpenCount is 0 and the name gets 1.
                    crateName = String.format(getString(R.string.fever_crate_name), formatNumber(crateOpenCount + 1));
                    peekNameTicker.setText(crateName);
                    // Price of the next open, indexed by crateOpenCount and matching the BP that
                    // spinCrate adds for that open: 0 shows 700 BP, 2 shows 2,800 BP, and 6 or
                    // more shows 7,000 BP.
                    String[] crateBpValues = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
                    if (crateOpenCount <= 5) {
                        peekPriceTicker.setText(crateBpValues[crateOpenCount]);
                    } else {
                        peekPriceTicker.setText("7,000 BP");
                    }
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    // Prize view: image, name and drop-rate text at prizeIndex, and lastGain as
                    // the price with a German decimal comma, for example 28,58 $.
                    ImageLoader.with(Fever.this)
                            .load(Integer.valueOf(prizeDrawables[prizeIndex]))
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImage);
                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);
                    peekNameTicker.setText(prizeNames[prizeIndex]);
                    peekDropRateTicker.setText(dropRates[prizeIndex]);
                    peekPriceTicker.setText(String.format(Locale.GERMANY, "%.2f $", lastGain));
                }
            }

            @Override
            public void onPop(View view, int position) {
                // Clearing on pop frees the peek image, which the next peek loads again.
                ImageLoader.with(Fever.this).clear(peekImage);
            }
        });
    }

    /**
     * Called when the open animation ends. It adds the prize's amount to the wallet, works out
     * lastGain from walletBefore, and registers the peek listener again.
     */
    private void addWallet() {
        // prizeBonuses[i] is the amount for prizeIndex i, with index 0 unused, so the table
        // follows the same order as prizeDrawables.
        double[] prizeBonuses = {0.0, 28.58, 12.6, 19.0, 1.97, 2.57, 6.63, 0.7, 1.0, 0.64, 2.01, 0.49, 0.05, 0.32, 0.06, 0.3, 0.05, 0.05, 0.15};
        wallet += prizeBonuses[prizeIndex];
        // walletBefore is set in onCreate and again when the reset is pressed, and lowered with the
        // wallet when a key is bought, so lastGain is what the current open added. For example,
        // wallet 10.00 with prizeIndex 1 gives 38.58, and lastGain is 28.58.
        lastGain = wallet - walletBefore;
        setupPeekListener();
    }

    /**
     * Plays the open: a 5-second decelerating turn from 0 to spinAngle, pivoting on the wheel's
     * centre. fillAfter keeps the wheel at spinAngle so resetCrate can start from there, and
     * starting at 0 lines up with where the previous reset or the intro left the wheel, since both
     * end on whole turns.
     */
    private void spinCrate() {
        this.crateSpinAnim = new RotateAnimation(0, spinAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.crateSpinAnim.setDuration(5000);
        this.crateSpinAnim.setFillAfter(true);
        this.crateSpinAnim.setRepeatCount(0);
        this.crateSpinAnim.setRepeatMode(0);
        this.crateSpinAnim.setInterpolator(new DecelerateInterpolator());
        this.crateSpinAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // consecutiveSpins counts opens since the last time this branch ran. It is reset
                // only when isLoaded() returns true, so the count keeps growing until then.
                if ((consecutiveSpins >= 3) && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    consecutiveSpins = 0;
                }
                // Order on end: maybe show an ad, offer the tour, credit the wallet, then swap the
                // crate overlay for the prize and mark the open finished.
                showSpotlightTour();
                addWallet();
                // sparkBurst is created in onAnimationStart under the same particlesOff check.
                // It is therefore set whenever this line runs. The same pairing holds for
                // smallSparkBurst in resetCrate.
                if (particlesOff == 0) {
                    sparkBurst.stopEmitting();
                }
                crateShimmer.stopShimmer();
                circleShimmer.startShimmer();
                circleShimmer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).playOn(findViewById(R.id.shimmer_crate));
                // The Handler is made on the main thread inside the listener, so the Timer thread
                // posts the view changes back there; cancel() inside the task ends the timer after
                // its one run.
                final Handler mainHandler = new Handler();
                Timer timer = new Timer();
                TimerTask showPrizeTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fever.this).clear((ImageView) findViewById(R.id.shimmer_crate));
                                ImageLoader.with(Fever.this)
                                        .load(Integer.valueOf(prizeDrawables[prizeIndex]))
                                        .thumbnail(0.5f)
                                        .apply(imageOptions)
                                        .into(prizeView);
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                };
                // The prize is loaded 150 ms after the crate overlay starts zooming out.
                timer.schedule(showPrizeTask, 150);
                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
                // After an open ends, readyToOpen is true and prizeShown is true. The next press
                // then runs the reset branch and shows "OPEN CRATE".
                readyToOpen = true;
                prizeShown = true;
                showingCrate = false;
                peekState++;
                // playPrizeSound comes before stopMedia, which ends only the open spin sound.
                playPrizeSound();
                stopMedia();
            }

            @Override
            public void onAnimationStart(Animation anim) {
                if (particlesOff == 0) {
                    startSparks();
                }
                // The crate is drawn into the shimmer overlay and the plain crateView is cleared
                // 50 ms later, so the shimmering copy takes its place during the spin.
                ImageLoader.with(Fever.this)
                        .load(Integer.valueOf(R.drawable.fever_crate))
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into((ImageView) findViewById(R.id.shimmer_crate));
                crateShimmer.startShimmer();
                final Handler mainHandler = new Handler();
                Timer timer = new Timer();
                TimerTask cleanCrateTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fever.this).clear(crateView);
                            }
                        });
                    }
                };
                timer.schedule(cleanCrateTask, 50);
                // bpRewardIndex is 1 on the first open, so bpRewards index 0 is not read: opens
                // one to five add 700, 1,400, 2,800, 4,200 and 5,400, and later opens add 7,000.
                // For example, bp 10,000 before the third open becomes 12,800.
                bpRewardIndex++;
                int[] bpRewards = {0, 700, 1400, 2800, 4200, 5400, 7000};
                if (bpRewardIndex <= 5) {
                    bp += bpRewards[bpRewardIndex];
                } else {
                    bp += 7000;
                }
                bpText = String.format(getString(R.string.BP), formatNumber(bp));
                bpTicker.setText(bpText);
                // spinCount turns odd here, at the start, so presses during the spin fall into the
                // button's else branch.
                spinCount++;
                cycleCount++;
                readyToOpen = false;
            }
        });
        circleView.startAnimation(crateSpinAnim);
    }

    /**
     * Plays the reset: a 1-second linear turn from spinAngle to endAngle, a whole number of turns,
     * so the wheel ends upright. While it runs, the prize zooms out, the crate returns in the
     * shimmer overlay, and the prize sound stops.
     */
    private void resetCrate() {
        spinBackAnim = new RotateAnimation(spinAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinBackAnim.setDuration(1000);
        spinBackAnim.setFillAfter(true);
        spinBackAnim.setRepeatCount(0);
        spinBackAnim.setRepeatMode(0);
        spinBackAnim.setInterpolator(new LinearInterpolator());
        spinBackAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
                if (particlesOff == 0) {
                    startSmallSparks();
                }
                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).playOn(findViewById(R.id.prizeImage));
                final Handler mainHandler = new Handler();
                Timer timer = new Timer();
                TimerTask restoreCrateTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fever.this).clear(prizeView);
                                ImageLoader.with(Fever.this)
                                        .load(Integer.valueOf(R.drawable.fever_crate))
                                        .thumbnail(0.5f)
                                        .apply(imageOptions)
                                        .into((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_crate));
                            }
                        });
                    }
                };
                timer.schedule(restoreCrateTask, 50);
                crateShimmer.startShimmer();
                circleShimmer.stopShimmer();
                circleShimmer.setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                // prizeShown goes false as soon as the reset starts, so a press during the reset
                // animation only relabels the button.
                prizeShown = false;
                peekState = 0;
                // Only a playing prizePlayer is stopped and released here; with muteCrate nonzero
                // none was created.
                if ((prizePlayer != null) && prizePlayer.isPlaying()) {
                    prizePlayer.stop();
                    prizePlayer.reset();
                    prizePlayer.release();
                    prizePlayer = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (particlesOff == 0) {
                    smallSparkBurst.stopEmitting();
                }
                crateShimmer.stopShimmer();
                // The crate is drawn back into crateView before the overlay copy is cleared 50 ms
                // later, so the crate stays visible across the swap.
                ImageLoader.with(Fever.this)
                        .load(Integer.valueOf(R.drawable.fever_crate))
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into(crateView);
                final Handler mainHandler = new Handler();
                Timer timer = new Timer();
                TimerTask highlightCrateTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fever.this).clear((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                };
                timer.schedule(highlightCrateTask, 50);
                // spinCount turns even here, at the end, so the next press opens a new crate only
                // once the wheel is upright.
                spinCount++;
                showingCrate = true;
                stopMedia();
            }
        });
        circleView.startAnimation(spinBackAnim);
    }

    /**
     * Plays once from onCreate: the wheel turns back to 1080, a whole number of turns, over 1.5
     * seconds, so it stands upright before the first open starts from 0. The local endAngle here
     * hides the field, which stays unchanged.
     */
    private void startIntroSpin() {
        // nextInt(70) gives 0 to 69, so the start is 1207 to 1276 and the turn back covers 127 to
        // 196 degrees.
        int startAngle = new Random().nextInt(70) + 1207;
        int endAngle = 1080;

        introSpin = new RotateAnimation(startAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        introSpin.setDuration(1500);
        introSpin.setFillAfter(true);
        introSpin.setRepeatCount(0);
        introSpin.setRepeatMode(0);
        introSpin.setInterpolator(new LinearInterpolator());
        introSpin.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ads are first requested here, after the intro, and only when purchaseCount is 0.
                if (purchaseCount == 0) {
                    setupAds();
                }
                // Releases the intro's spin player, which playOpenSpinSound2 created when the
                // animation started.
                stopMedia();
            }

            @Override
            public void onAnimationStart(Animation anim) {
                playOpenSpinSound2();
            }
        });
        circleView.startAnimation(introSpin);
    }


    /**
     * Called from the delayed task that onStart schedules while firstStart is true, when fireOff
     * is 0. It builds three emitters, one per anchor view fire_spark_right, fire_spark_center and
     * fire_spark_left, each with the same fire_hook id and its own drawable, angle range and
     * scale.
     */
    private void playFireEffects() {
        SparkEmitter fireRight;
        fireRight = new SparkEmitter(this, 4, R.drawable.animated_fire_right, 4000L,  R.id.fire_hook);
        fireRight.setScaleRange(0.7f, 1.2f);
        fireRight.setSpeedAndAngleRange(0.045f, 0.06f, 130,270);
        fireRight.setRotationSpeedRange(90.0f, 180.0f);
        fireRight.setAcceleration(0.0000004f, 270);
        fireRight.setFadeOut(1000L, new AccelerateInterpolator());
        fireRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fireCenter;
        fireCenter = new SparkEmitter(this, 4, R.drawable.animated_fire_center, 4000L,  R.id.fire_hook);
        fireCenter.setScaleRange(0.7f, 1.2f);
        fireCenter.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360);
        fireCenter.setRotationSpeedRange(90.0f, 180.0f);
        fireCenter.setAcceleration(0.0000004f, 270);
        fireCenter.setFadeOut(1000L, new AccelerateInterpolator());
        fireCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fireLeft;
        fireLeft = new SparkEmitter(this, 4, R.drawable.animated_fire_left, 4000L, R.id.fire_hook);
        fireLeft.setScaleRange(0.65f, 0.8f);
        fireLeft.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320);
        fireLeft.setRotationSpeedRange(90.0f, 180.0f);
        fireLeft.setAcceleration(0.0000004f, 270);
        fireLeft.setFadeOut(900L, new AccelerateInterpolator());
        fireLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    /**
     * A new emitter is built for each open and kept in sparkBurst so the open's onAnimationEnd can
     * stop it.
     */
    private void startSparks() {
        sparkBurst = new SparkEmitter(this, 45, R.drawable.animated_spark, 300L, R.id.particle_hook);
        sparkBurst.setScaleRange(0.7f, 1.3f);
        sparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkBurst.setRotationSpeedRange(90.0f, 180.0f);
        sparkBurst.setInitialRotationRange(0, 360);
        sparkBurst.setAcceleration(0.00013f, 180);
        sparkBurst.setFadeOut(200L, new AccelerateInterpolator());
        sparkBurst.oneShot(findViewById(R.id.spark_particle), 45);
    }

    /**
     * Smaller burst for the reset, kept in smallSparkBurst so the reset's onAnimationEnd can stop
     * it.
     */
    private void startSmallSparks() {
        smallSparkBurst = new SparkEmitter(this, 30, R.drawable.animated_spark, 250L, R.id.particle_hook);
        smallSparkBurst.setScaleRange(0.7f, 1.3f);
        smallSparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        smallSparkBurst.setRotationSpeedRange(90.0f, 180.0f);
        smallSparkBurst.setInitialRotationRange(0, 360);
        smallSparkBurst.setAcceleration(0.00013f, 180);
        smallSparkBurst.setFadeOut(200L, new AccelerateInterpolator());
        smallSparkBurst.oneShot(findViewById(R.id.spark_particle), 30);
    }

    /**
     * The first back press fades in the gear overlay, then 1 second later starts
     * SelectCrateActivity, finishes this one and plays the screen transition. super.onBackPressed
     * is not called, so back does not close the activity at once, and backPressed stops later
     * presses from scheduling more transitions.
     */
    @Override
    public void onBackPressed() {
        if (backPressed == 0) {
            this.findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            this.findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));
            final Handler pageHandler = new Handler();
            Timer pageTimer = new Timer();
            TimerTask goBackTask = new TimerTask() {
                @Override
                public void run() {
                    pageTimer.cancel();
                    pageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent openLastActivity = new Intent(Fever.this, SelectCrateActivity.class);
                            startActivity(openLastActivity);
                            finish();
                            ScreenTransition.animate(Fever.this);
                        }
                    });
                }
            };
            pageTimer.schedule(goBackTask, 1000);
            backPressed++;
        }
    }

    /**
     * Only the wallet and BP labels are registered with this listener; other ids fall through the
     * switch and do nothing.
     */
    @Override
    public void onClick(View clicked) {
        switch (clicked.getId()) {
            case R.id.wallet_and_text:
                showNotEnoughWallet();
                break;
            case R.id.BP_label:
                showNotEnoughBp();
                break;
        }
    }

    /**
     * Setup order matters: loadPreferences comes before walletBefore, the tickers and every toggle
     * test; imageOptions before bindImages; bindImages and overpassTypeface before setupPeekView;
     * the interstitial object before startIntroSpin, whose end may call setupAds; and openButton
     * before setupClickTargets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));
        loadPreferences();
        loadCounters();
        this.imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        this.crateShimmer = findViewById(R.id.shimmer_view_crate);
        this.circleShimmer = findViewById(R.id.shimmer_circle);
        // Starting walletBefore at the stored balance makes the first open's lastGain equal to its
        // prize amount.
        this.walletBefore = this.wallet;
        this.random = new Random();
        this.spinRandom = new Random();
        // The service is both bound, for the pauseMusic and resumeMusic calls, and started;
        // releaseMedia undoes both.
        if (this.toggleSetting == 0) {
            bindMusicService();
            Intent musicIntent = new Intent();
            musicIntent.setClass(this, MusicService.class);
            startService(musicIntent);
        }
        bindImages();
        setupTickers();
        Typeface bombardierTypeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        this.overpassTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
        this.bpTicker.setTypeface(bombardierTypeface);
        this.walletTicker.setTypeface(bombardierTypeface);
        if (toggleSetting == 0) {
            this.screenMonitor = new ScreenStateMonitor(this);
            // Both callbacks pause the music; in this class resumeMusic is called only from
            // resumeMedia, which onResume calls.
            this.screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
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
            this.screenMonitor.startMonitoring();
        }
        setupPeekView();
        startIntroSpin();
        this.openButton = findViewById(R.id.btn_open);
        setupClickTargets();
        this.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Even spinCount opens a crate. The angle is drawn and the prize chosen and
                // counted before the wheel moves, then the spin, its sound and the green GET CRATE
                // state follow.
                if (spinCount % 2 == 0) {
                    if (gameplayMode == 0) {
                        pickAngleAvoidingBands();
                    } else {
                        pickAngle();
                    }
                    // With spinAngle 1000 the pointer angle is 80, so prizeIndex becomes 5 before
                    // spinCrate shows it.
                    selectPrize(360 - (spinAngle % 360));
                    spinCrate();
                    playOpenSpinSound();
                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");
                    consecutiveSpins++;
                    crateOpenCount++;
                    if (inventoryCounter == 0) {
                        inventoryCounter += 1;
                    }
                    if (feverCounter == 0) {
                        feverCounter += 1;
                    }
                } else {
                    // A press while the open animation is still running finds prizeShown false and
                    // readyToOpen false, so it only shows the red "GET CRATE" state.
                    if (prizeShown) {
                        // Reset press: the reset animation and sound start, the peek listener is
                        // registered again, and walletBefore moves up to the current wallet so the
                        // next lastGain counts only the next prize.
                        resetCrate();
                        setupPeekListener();
                        walletBefore = wallet;
                        playOpenSpinSound2();
                    }
                    if (readyToOpen) {
                        openButton.setText("OPEN CRATE");
                        openButton.setBackgroundColor(Color.parseColor("#32da08"));
                        openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                        openButton.setIconResource("\uf13e");
                    } else {
                        openButton.setText("GET CRATE");
                        openButton.setBackgroundColor(Color.parseColor("#ed140c"));
                        openButton.setFocusBackgroundColor(Color.parseColor("#f43c32"));
                        openButton.setIconResource("\uf112");
                    }
                }
            }
        });
    }

    /**
     * Listeners are detached first, then every player is released and the music service unbound
     * and stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearListeners();
        releaseMedia();
    }

    /**
     * Each pause saves counters, wallet and bp through saveCounters, and image requests are held
     * until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseMedia();
        saveCounters();
        ImageLoader.with(this).pauseRequests();
    }

    /**
     * Players paused in onPause continue from their saved positions, and image loading restarts
     * after pauseRequests.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumeMedia();
        ImageLoader.with(this).resumeRequests();
    }

    /**
     * The stars view runs only on LOLLIPOP and later when starsOff is 0, and onStop stops it under
     * the same test. While firstStart is true, a 150 ms delayed task plays the fire effects, zooms
     * the crate in and then clears firstStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (starsOff == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AnimatedStarsView) findViewById(R.id.stars_white)).onStart();
        }
        if (firstStart) {
            final Handler animHandler = new Handler();
            Timer animTimer = new Timer();
            TimerTask fireAnimTask = new TimerTask() {
                @Override
                public void run() {
                    animTimer.cancel();
                    animHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fireOff == 0) {
                                playFireEffects();
                            }
                            firstStart = false;
                            ImageLoader.with(Fever.this)
                                    .load(Integer.valueOf(R.drawable.fever_crate))
                                    .thumbnail(0.5f)
                                    .apply(imageOptions)
                                    .into(crateView);
                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).playOn(findViewById(R.id.crateImage));
                        }
                    });
                }
            };
            animTimer.schedule(fireAnimTask, 150);
        }
        final Handler openHandler = new Handler();
        Timer openTimer = new Timer();
        TimerTask openTask = new TimerTask() {
            @Override
            public void run() {
                openTimer.cancel();
                openHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        openTimer.schedule(openTask, 150);
    }

    /**
     * Stops the stars view under the same conditions onStart used to start it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (starsOff == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AnimatedStarsView) findViewById(R.id.stars_white)).onStop();
        }
    }
}
