/*
 * Runs one crate-opening screen. A tap on the open button spins a prize wheel, and the wheel's
 * stopping angle picks one of 14 items. A second tap settles the wheel and brings the crate back
 * for the next spin. The parity of cycleCounter, which the spin start and the settle end each
 * raise by one, decides whether a tap spins or settles, while readyToOpen and prizeShown track the
 * animation in progress. Each spin adds Battle Points to bpTotal and the drawn item's dollar value
 * to wallet, and either balance can be traded for keys by tapping its label twice. Balances, drop
 * counts and settings live in SharedPreferences, read in onCreate and written on each pause, while
 * sound players and the bound MusicService are paused, resumed and released across the lifecycle.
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

public class Fall2018 extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept under FallCounter. The shown code only moves it from 0 to 1, on the first open, and
     * saveProgress writes it back.
     */
    private int fallCounter;

    /**
     * True until the first onStart has run its delayed intro of fire effects and the crate
     * zoom-in, so a return from the background does not replay it.
     */
    private boolean introPending = true;

    /**
     * Set when bindService is called, so unbindMusicService only unbinds a connection this
     * activity made. This matters when music was switched off and no bind happened.
     */
    private boolean serviceBound;

    /**
     * Computed once in the constructor as log(45) / log(50), about 3.807 / 3.912 = 0.973.
     * Subtracted from 1.5 or 1.2, it gives a volume of about 0.527 for the open and spin sounds
     * and 0.227 for the looping prize sound.
     */
    private final float volumeScale;

    /**
     * Per-item drop counters, where counter n matches prizeIndex n. They are loaded from the L1 to
     * L14 preference files on a background thread, raised by assignPrizeTier and written back in
     * saveProgress.
     */
    private int tier1Count, tier2Count, tier3Count, tier4Count, tier5Count, tier6Count, tier7Count, tier8Count, tier9Count, tier10Count, tier11Count, tier12Count, tier13Count, tier14Count;

    /**
     * random supplies every wheel angle, and choiceRandom only the zone choice of 1 or 2 in
     * pickRotationTarget.
     */
    private Random random, choiceRandom;

    /**
     * Item drawn by the last spin, 1 to 14. It indexes prizePictures, prizeNames, dropRates and
     * prizeValues, and stays 0, the empty entry of each array, until the first spin.
     */
    private int prizeIndex = 0;

    /**
     * Becomes 1 once the tutorial spotlight has started and is persisted in MySpotlight, so later
     * spin ends skip the tutorial.
     */
    private int spotlightShown = 0;

    /**
     * Number of spins started in this activity. It picks the BP reward: 1200, 2400, 4800, 7200 and
     * 9600, then 12000 for every later spin.
     */
    private int BPStepCount = 0;
    /**
     * 0 while the crate is on screen and above 0 once a prize is revealed. The peek view shows
     * crate details at 0 and the drawn item's details otherwise.
     */
    private int prizeStepCount = 0;
    /**
     * With 500 or more in the wallet, the first tap on the wallet label only raises this. The next
     * tap buys the key and resets it.
     */
    private int walletPressCount = 0;
    /**
     * Same two-tap confirmation for the BP label, at 100,000 BP.
     */
    private int BPPressCount = 0;
    /**
     * Lets onBackPressed schedule the return transition once. Later presses during its 1000 ms
     * delay do nothing.
     */
    private int backPressCount = 0;

    /**
     * Crates opened in this activity, raised on each spin tap. The peek view uses it for the next
     * crate's number and BP price.
     */
    private int crateNumber = 0;
    /**
     * Kept under InventoryCounter. The shown code only sets it to 1 on the first open when it was
     * 0.
     */
    private int inventoryCounter;
    /**
     * When musicToggle is 0, the music service is bound and started and screenMonitor is created.
     * clearListeners relies on the same value.
     */
    private int musicToggle = 0;
    /**
     * 0 chooses pickRotationTarget with its reroll rules; any other value chooses
     * pickRandomRotation.
     */
    private int gameplayMode = 0;

    private FancyButton openButton;

    /**
     * Loaded from MyKeys and saved there each time a wallet or BP conversion adds a key.
     */
    private int keys = 0;
    /**
     * A nonzero value means no interstitial ad is requested at the end of the intro spin.
     */
    private int purchased = 0;
    /**
     * Raised on each spin tap. At a spin end an ad is shown once this reaches 2 and an ad has
     * loaded.
     */
    private int adSpinCounter = 0;

    /**
     * The wallet and BP tickers show the balances. The other three sit in the peek view and are
     * filled each time it opens.
     */
    private TickerView walletTicker, BPTicker, priceTicker, nameTicker, dropRateTicker;

    /**
     * The open spin, the settle back to a whole-turn angle and the short intro spin. They are kept
     * as fields so clearListeners can detach their listeners.
     */
    private RotateAnimation spinAnimation, settleAnimation, idleSpinAnimation;

    private InterstitialAd interstitialAd;

    private ImageView circleImage, prizeImage, crateImage, peekImage;

    /**
     * Whole-turn angle of 720, 1080 or 1440 degrees that the settle animation turns the wheel to
     * from rotationAngle.
     */
    private int rotationTarget;
    /**
     * Angle the spin animation turns the wheel through, 720 to 1439 degrees, from which the drawn
     * slice is derived.
     */
    private int rotationAngle = 0;
    /**
     * For muteCrate, particlesOff, fireOff and starsOff, 0 means the effect is on. The values come
     * from the settings preferences.
     */
    private int muteCrate = 0;
    private int particlesOff = 0;
    private int fireOff = 0;
    private int starsOff = 0;

    /**
     * Even when the next open tap should spin, and odd while a spin or its prize is showing. The
     * spin start and the settle end each add one, so a full cycle adds two.
     */
    private int cycleCounter = 0;
    /**
     * Raised at each spin start. pickRotationTarget restricts the angle while this is at most 15,
     * then draws one spin freely and resets it to 0.
     */
    private int spinStreak = 0;
    /**
     * Base of the logarithm behind volumeScale.
     */
    private final int logBase = 50;
    /**
     * False from the spin start to its end. A tap in that window only turns the button red.
     */
    private boolean readyToOpen = true;
    /**
     * True from the spin end until a settle starts. A tap on an odd cycle settles only while this
     * is set.
     */
    private boolean prizeShown = false;

    private MediaPlayer openSoundPlayer;
    private MediaPlayer spinSoundPlayer;
    private MediaPlayer prizeSoundPlayer;
    /**
     * Playback positions saved by pauseSounds and restored by resumeSounds.
     */
    private int openSoundPosition = 0;
    private int spinSoundPosition = 0;
    private int prizeSoundPosition = 0;

    /**
     * Created anew at each spin or settle start when particles are on, and stopped at that
     * animation's end.
     */
    private SparkEmitter sparkBigEmitter, sparkSmallEmitter;

    /**
     * Shimmer layouts started and stopped in step with the spin and the settle.
     */
    private ShimmerFrameLayout shimmerCrate, shimmerCircle;

    private Typeface overpass_typeface;
    /**
     * Turns off both the disk cache and the memory cache for the image loads in this screen.
     * onCreate sets it before the first load.
     */
    private RequestOptions glideOptions;

    private PeekAndPop peekPopController;

    private String bpText;
    private String crateName;

    /**
     * Balance in dollars. It grows by the drawn item's value at each spin end and drops by 500 for
     * each key.
     */
    private float wallet = 0;
    /**
     * Battle Points. They grow at each spin start and drop by 100,000 for each key.
     */
    private int bpTotal = 0;

    /**
     * walletBaseline is the wallet before the current spin's prize, so lastGain is that prize's
     * value, shown as the price in the peek view.
     */
    private float walletBaseline = 0, lastGain = 0;
    /**
     * True while the crate, not a prize, is on screen. resumeSounds pulses whichever image this
     * names.
     */
    private boolean crateVisible = true;


    /**
     * These arrays and prizeValues are indexed by prizeIndex. Entry 0 is a placeholder, and
     * entries 1 to 14 must stay aligned item by item, as must the slice ranges in assignPrizeTier.
     */
    private final int[] prizePictures = {0, R.drawable.fall1, R.drawable.fall2, R.drawable.fall3, R.drawable.fall4, R.drawable.fall5, R.drawable.fall6, R.drawable.fall7, R.drawable.fall8, R.drawable.fall9, R.drawable.fall10, R.drawable.fall11, R.drawable.fall12, R.drawable.fall13, R.drawable.fall14};
    private final String[] prizeNames = {"", "Bomber Jacket (Mustard)", "Suit Coat (Gray)", "Jungle Leggings", "Woven Sun Hat", "Born to Survive Shorts", "Pochinki Fellas Jersey", "Tweed Vest (Gray)", "Striped Slippers (Pink)", "Kicks (Red)", "Suit Pants (Gray)", "Long Sleeved Turtleneck (Burgundy)", "Loafers (Brown)", "Slip-ons (Gray)", "Slippers (Black)"};
    /**
     * Display strings for the peek view only. The draw itself comes from the wheel angle, not from
     * these numbers.
     */
    private final String[] dropRates = {"", "0.08%", "0.08%", "0.32%", "0.32%", "0.60%", "1.30%", "1.30%", "4.00%", "6.00%", "6.00%", "20.00%", "20.00%", "20.00%", "20.00%"};

    private MusicService musicService;
    /**
     * musicService is set once the bind completes and cleared on disconnect, so every use checks
     * it for null.
     */
    private final ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    /**
     * Exists only when musicToggle was 0 in onCreate.
     */
    private ScreenStateMonitor screenMonitor;

    public Fall2018() {
        volumeScale = (float) (Math.log(logBase - 5) / Math.log(logBase));
    }

    /**
     * openButton must already be assigned, since the press effect is applied to it here.
     */
    private void setupClickTargets() {
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));

        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    private void showTutorialSpotlight() {
        // onStarted sets spotlightShown to 1 and onEnded saves it, so this block runs on one spin
        // end only.
        if (spotlightShown == 0) {
            AppCompatActivity activity = this;

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            int focusCircleY;
            float focusCircleRadius, BPRadius;

            // Circle positions and radii are picked by screen size. Example: a 1080 by 1920 screen
            // takes the third branch, centring the crate circle at y = 960 − 160 = 800 with radius
            // 420, and the label circles get radius 170.
            if (width == 480 && height == 800) {
                focusCircleY = height / 2 - 50;
                focusCircleRadius = 150;
                BPRadius = 65;
            } else if (width == 720 || width == 768 && height == 1280) {
                focusCircleY = height / 2 - 90;
                focusCircleRadius = 220;
                BPRadius = 80;
            } else if (width >= 1080 && height >= 1920) {
                focusCircleY = height / 2 - 160;
                focusCircleRadius = 420;
                BPRadius = 170;
            } else {
                focusCircleY = height / 2 - 120;
                focusCircleRadius = 320;
                BPRadius = 120;
            }

            SimpleTarget crateSpotlight = new SimpleTarget.Builder(activity).setDuration(500).setPoint(width / 2, focusCircleY)
                    .setShape(new Circle(focusCircleRadius)).setTitle("Press and hold").setDescription("To see details about your item!").build();

            // Both label targets sit at height / 24. For a width of 1080, the BP circle is at x =
            // 1080 / 7 = 154 and the wallet circle at 540 + 2.5 × 154 = 925.
            SimpleTarget BPSpotlight = new SimpleTarget.Builder(activity).setDuration(500).setPoint(width / 7, height / 24)
                    .setShape(new Circle(BPRadius)).setTitle("Battle Points").setDescription("Tap here to convert your BP into keys!").build();

            SimpleTarget walletSpotlight = new SimpleTarget.Builder(activity).setDuration(500).setPoint((width / 2) + (2.5f * (width / 7)), height / 24)
                    .setShape(new Circle(BPRadius)).setTitle("Wallet").setDescription("Tap here to convert your money into keys!").build();

            Spotlight.with(activity).setOverlayColor(R.color.spotlight).setDuration(1000L).setAnimation(new DecelerateInterpolator(2f))
                    .setTargets(crateSpotlight, BPSpotlight, walletSpotlight).setClosedOnTouchedOutside(true).setOnSpotlightStateListener(
                    new OnSpotlightStateChangedListener() {
                        @Override
                        public void onStarted() {
                            spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            // The value set in onStarted is written when the spotlight ends, so
                            // loadPreferences reads 1 on later launches.
                            SharedPreferences mySpotlight;
                            mySpotlight = getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);

                            SharedPreferences.Editor spotlightEditor = mySpotlight.edit();

                            spotlightEditor.putInt("Spotlight", spotlightShown);
                            spotlightEditor.apply();
                        }
                    }
            ).start();
        }
    }

    /**
     * Plays nothing when muteCrate is nonzero, and openSoundPlayer then keeps its old value.
     */
    private void playOpenSound() {
        if (muteCrate == 0) {
            openSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSoundPlayer.setVolume(1.5f - volumeScale, 1.5f - volumeScale);
            openSoundPlayer.start();
        }
    }

    private void playSpinSound() {
        if (muteCrate == 0) {
            spinSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            spinSoundPlayer.setVolume(1.5f - volumeScale, 1.5f - volumeScale);
            spinSoundPlayer.start();
        }
    }

    /**
     * Loops until the settle start or releaseAllSounds stops it. Because a looping player is still
     * playing, pauseSounds keeps it across a pause instead of releasing it.
     */
    private void playPrizeSound() {
        if (muteCrate == 0) {
            prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
            prizeSoundPlayer.setVolume(1.2f - volumeScale, 1.2f - volumeScale);
            prizeSoundPlayer.setLooping(true);
            prizeSoundPlayer.start();
        }
    }

    /**
     * Positions are stored only for players that were playing. An open or spin player that has
     * finished is released, as resumeSounds restarts every non-null player that is not playing,
     * seeking to its stored position.
     */
    private void pauseSounds() {
        if (openSoundPlayer != null && openSoundPlayer.isPlaying()) {
            openSoundPlayer.pause();
            openSoundPosition = openSoundPlayer.getCurrentPosition();
        } else if (openSoundPlayer != null) {
            openSoundPlayer.release();
            openSoundPlayer = null;
        }

        if (spinSoundPlayer != null && spinSoundPlayer.isPlaying()) {
            spinSoundPlayer.pause();
            spinSoundPosition = spinSoundPlayer.getCurrentPosition();
        } else if (spinSoundPlayer != null) {
            spinSoundPlayer.release();
            spinSoundPlayer = null;
        }

        if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.pause();
            prizeSoundPosition = prizeSoundPlayer.getCurrentPosition();
        }

        // Background music is paused here only when the screen is off. Leaving the screen with the
        // display on keeps the music running.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager != null && powerManager.isScreenOn();

        if (!isScreenOn) {
            if (musicService != null) musicService.pauseMusic();
        }
    }

    /**
     * Called from onResume. Besides the players, it resumes the background music and pulses the
     * crate or the prize image, whichever crateVisible names.
     */
    private void resumeSounds() {
        if (openSoundPlayer != null && !openSoundPlayer.isPlaying()) {
            openSoundPlayer.seekTo(openSoundPosition);
            openSoundPlayer.start();
        }

        if (spinSoundPlayer != null && !spinSoundPlayer.isPlaying()) {
            spinSoundPlayer.seekTo(spinSoundPosition);
            spinSoundPlayer.start();
        }

        if (prizeSoundPlayer != null && !prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.seekTo(prizeSoundPosition);
            prizeSoundPlayer.start();
        }

        if (musicService != null) musicService.resumeMusic();

        if (crateVisible) {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.crateImage));
        } else {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.prizeImage));
        }
    }

    /**
     * Players that are still playing are stopped. All are released, finished ones too.
     */
    private void stopOpenSounds() {
        if (openSoundPlayer != null) {
            if (openSoundPlayer.isPlaying())
                openSoundPlayer.stop();
            openSoundPlayer.reset();
            openSoundPlayer.release();
            openSoundPlayer = null;
        }

        if (spinSoundPlayer != null) {
            if (spinSoundPlayer.isPlaying())
                spinSoundPlayer.stop();
            spinSoundPlayer.reset();
            spinSoundPlayer.release();
            spinSoundPlayer = null;
        }
    }

    /**
     * Each field is cleared in finally, so it is null even if a call throws. The method then
     * unbinds and stops MusicService, ending the music started in onCreate.
     */
    private void releaseAllSounds() {
        if (openSoundPlayer != null) {
            try {
                openSoundPlayer.stop();
                openSoundPlayer.reset();
                openSoundPlayer.release();
            } finally {
                openSoundPlayer = null;
            }
        }

        if (spinSoundPlayer != null) {
            try {
                spinSoundPlayer.stop();
                spinSoundPlayer.reset();
                spinSoundPlayer.release();
            } finally {
                spinSoundPlayer = null;
            }
        }

        if (prizeSoundPlayer != null) {
            try {
                prizeSoundPlayer.stop();
                prizeSoundPlayer.reset();
                prizeSoundPlayer.release();
            } finally {
                prizeSoundPlayer = null;
            }
        }

        unbindMusicService();

        Intent stopIntent = new Intent();
        stopIntent.setClass(this, MusicService.class);
        stopService(stopIntent);
    }

    /**
     * Called from onDestroy before the sounds are released. It detaches every listener this
     * activity registered.
     */
    private void clearListeners() {
        openButton.setOnClickListener(null);

        peekPopController.setOnGeneralActionListener(null);

        if (spinAnimation != null) {
            spinAnimation.setAnimationListener(null);
        }

        if (settleAnimation != null) {
            settleAnimation.setAnimationListener(null);
        }

        if (idleSpinAnimation != null) {
            idleSpinAnimation.setAnimationListener(null);
        }

        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);
        // screenMonitor exists only when musicToggle was 0 in onCreate, so this guard must use
        // the same condition.
        if (musicToggle == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    private void handleWalletTap() {
        // Example: a wallet of 480.5 needs 19.5, which the German locale formats as " 19,50$".
        if (wallet < 500) {
            float walletNeeded = 500 - wallet;
            String walletNeededText = String.format(Locale.GERMANY, " %.2f$", walletNeeded);
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StyledToast.makeText(this, "You need" + walletNeededText + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false) : Toast.makeText(getApplicationContext(), "You need" + walletNeededText + " more to get a KEY!", Toast.LENGTH_LONG)).show();
        }

        // Both branches need wallet ≥ 500, so a balance under 500 only shows the shortfall above.
        // Otherwise the first tap asks for confirmation and the second spends 500 on one key.
        if (walletPressCount == 0 && wallet >= 500) {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false) : Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT)).show();

            walletPressCount++;
        } else if (walletPressCount >= 1 && wallet >= 500) {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false) : Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT)).show();

            wallet = wallet - 500;
            // walletBaseline drops with wallet, so lastGain, their difference, still equals the
            // last prize's value.
            walletBaseline = walletBaseline - 500;
            keys = keys + 1;

            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

            walletPressCount = 0;

            // Both balances are saved at once instead of waiting for saveProgress in onPause.
            SharedPreferences myWallet;
            myWallet = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
            SharedPreferences.Editor walletEditor = myWallet.edit();
            walletEditor.putFloat("wallet", wallet);
            walletEditor.apply();

            SharedPreferences myKeys;
            myKeys = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor keyEditor = myKeys.edit();
            keyEditor.putInt("keys", keys);
            keyEditor.apply();
        }
    }

    private void handleBpTap() {
        // Example: 75,000 BP needs 25,000, which gets US grouping before going into the neededBP
        // string.
        if (bpTotal < 100000) {
            int BPNeeded = 100000 - bpTotal;
            String BPNeededText = String.format(getString(R.string.neededBP), formatNumber(BPNeeded));
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StyledToast.makeText(this, BPNeededText + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false) : Toast.makeText(getApplicationContext(), BPNeededText + " BP more to get a KEY!", Toast.LENGTH_LONG)).show();
        }

        if (BPPressCount == 0 && bpTotal >= 100000) {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false) : Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT)).show();
            BPPressCount++;
        } else if (BPPressCount >= 1 && bpTotal >= 100000) {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false) : Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT)).show();

            // One key costs 100,000 BP, so 130,000 BP leaves 30,000 after the second tap.
            bpTotal = bpTotal - 100000;
            keys = keys + 1;

            bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));

            BPTicker.setText(bpText);

            BPPressCount = 0;

            SharedPreferences myBP;
            myBP = getSharedPreferences("MybP", Context.MODE_PRIVATE);
            SharedPreferences.Editor bPEditor = myBP.edit();
            bPEditor.putInt("bP", bpTotal);
            bPEditor.apply();

            SharedPreferences myKeys;
            myKeys = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor keyEditor = myKeys.edit();
            keyEditor.putInt("keys", keys);
            keyEditor.apply();
        }
    }

    /**
     * Must run before the tickers, the music checks and walletBaseline in onCreate, which all read
     * these values. Missing keys read as 0, so a first launch starts with no money and no keys,
     * with every effect on.
     */
    private void loadPreferences() {
        SharedPreferences myWallet = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
        wallet = myWallet.getFloat("wallet", 0);

        SharedPreferences myBP = getSharedPreferences("MybP", Context.MODE_PRIVATE);
        bpTotal = myBP.getInt("bP", 0);

        SharedPreferences myPurchase = getSharedPreferences("MyPurchase", Context.MODE_PRIVATE);
        purchased = myPurchase.getInt("purchase", 0);

        SharedPreferences myKeys = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
        keys = myKeys.getInt("keys", 0);

        SharedPreferences mySpotlight;
        mySpotlight = getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);
        spotlightShown = mySpotlight.getInt("Spotlight", 0);

        SharedPreferences myToggle = getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
        musicToggle = myToggle.getInt("toggle", 0);

        SharedPreferences myMuteCrate = getSharedPreferences("MyMuteCrate", Context.MODE_PRIVATE);
        muteCrate = myMuteCrate.getInt("MuteCrate", 0);

        SharedPreferences myGameplayType = getSharedPreferences("MyGameplay", Context.MODE_PRIVATE);
        gameplayMode = myGameplayType.getInt("gameplay", 0);

        SharedPreferences myFire = getSharedPreferences("MyFire", Context.MODE_PRIVATE);
        fireOff = myFire.getInt("fire", 0);

        SharedPreferences mySpark = getSharedPreferences("MySpark", Context.MODE_PRIVATE);
        particlesOff = mySpark.getInt("spark", 0);

        SharedPreferences myStars = getSharedPreferences("MyStars", Context.MODE_PRIVATE);
        starsOff = myStars.getInt("stars", 0);
    }

    /**
     * Runs on a background thread through AsyncTask.execute, so the counters fill in some time
     * after onCreate returns. saveProgress uses the same serial executor, so a save queued later
     * runs after this load.
     */
    private void loadTierCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                Context context = Fall2018.this;

                SharedPreferences l1;
                l1 = context.getSharedPreferences("L1", Context.MODE_PRIVATE);
                tier1Count = l1.getInt("l1", 0);

                SharedPreferences l2;
                l2 = context.getSharedPreferences("L2", Context.MODE_PRIVATE);
                tier2Count = l2.getInt("l2", 0);

                SharedPreferences l3;
                l3 = context.getSharedPreferences("L3", Context.MODE_PRIVATE);
                tier3Count = l3.getInt("l3", 0);

                SharedPreferences l4;
                l4 = context.getSharedPreferences("L4", Context.MODE_PRIVATE);
                tier4Count = l4.getInt("l4", 0);

                SharedPreferences l5;
                l5 = context.getSharedPreferences("L5", Context.MODE_PRIVATE);
                tier5Count = l5.getInt("l5", 0);

                SharedPreferences l6;
                l6 = context.getSharedPreferences("L6", Context.MODE_PRIVATE);
                tier6Count = l6.getInt("l6", 0);

                SharedPreferences l7;
                l7 = context.getSharedPreferences("L7", Context.MODE_PRIVATE);
                tier7Count = l7.getInt("l7", 0);

                SharedPreferences l8;
                l8 = context.getSharedPreferences("L8", Context.MODE_PRIVATE);
                tier8Count = l8.getInt("l8", 0);

                SharedPreferences l9;
                l9 = context.getSharedPreferences("L9", Context.MODE_PRIVATE);
                tier9Count = l9.getInt("l9", 0);

                SharedPreferences l10;
                l10 = context.getSharedPreferences("L10", Context.MODE_PRIVATE);
                tier10Count = l10.getInt("l10", 0);

                SharedPreferences l11;
                l11 = context.getSharedPreferences("L11", Context.MODE_PRIVATE);
                tier11Count = l11.getInt("l11", 0);

                SharedPreferences l12;
                l12 = context.getSharedPreferences("L12", Context.MODE_PRIVATE);
                tier12Count = l12.getInt("l12", 0);

                SharedPreferences l13;
                l13 = context.getSharedPreferences("L13", Context.MODE_PRIVATE);
                tier13Count = l13.getInt("l13", 0);

                SharedPreferences l14;
                l14 = context.getSharedPreferences("L14", Context.MODE_PRIVATE);
                tier14Count = l14.getInt("l14", 0);

                SharedPreferences inventory;
                inventory = context.getSharedPreferences("InventoryCounter", Context.MODE_PRIVATE);
                inventoryCounter = inventory.getInt("inventoryCounter", 0);

                SharedPreferences fall;
                fall = context.getSharedPreferences("FallCounter", Context.MODE_PRIVATE);
                fallCounter = fall.getInt("fallCounter", 0);
            }
        });
    }

    /**
     * Called from onPause. It writes every drop counter, both inventory counters, the wallet and
     * the BP from a background thread. Keys are not written here, because the conversion taps
     * store them.
     */
    private void saveProgress() {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                SharedPreferences l1;
                l1 = getSharedPreferences("L1", Context.MODE_PRIVATE);
                SharedPreferences.Editor l1Editor = l1.edit();
                l1Editor.putInt("l1", tier1Count);
                l1Editor.apply();

                SharedPreferences l2;
                l2 = getSharedPreferences("L2", Context.MODE_PRIVATE);
                SharedPreferences.Editor l2Editor = l2.edit();
                l2Editor.putInt("l2", tier2Count);
                l2Editor.apply();

                SharedPreferences l3;
                l3 = getSharedPreferences("L3", Context.MODE_PRIVATE);
                SharedPreferences.Editor l3Editor = l3.edit();
                l3Editor.putInt("l3", tier3Count);
                l3Editor.apply();

                SharedPreferences l4;
                l4 = getSharedPreferences("L4", Context.MODE_PRIVATE);
                SharedPreferences.Editor l4Editor = l4.edit();
                l4Editor.putInt("l4", tier4Count);
                l4Editor.apply();

                SharedPreferences l5;
                l5 = getSharedPreferences("L5", Context.MODE_PRIVATE);
                SharedPreferences.Editor l5Editor = l5.edit();
                l5Editor.putInt("l5", tier5Count);
                l5Editor.apply();

                SharedPreferences l6;
                l6 = getSharedPreferences("L6", Context.MODE_PRIVATE);
                SharedPreferences.Editor l6Editor = l6.edit();
                l6Editor.putInt("l6", tier6Count);
                l6Editor.apply();

                SharedPreferences l7;
                l7 = getSharedPreferences("L7", Context.MODE_PRIVATE);
                SharedPreferences.Editor l7Editor = l7.edit();
                l7Editor.putInt("l7", tier7Count);
                l7Editor.apply();

                SharedPreferences l8;
                l8 = getSharedPreferences("L8", Context.MODE_PRIVATE);
                SharedPreferences.Editor l8Editor = l8.edit();
                l8Editor.putInt("l8", tier8Count);
                l8Editor.apply();

                SharedPreferences l9;
                l9 = getSharedPreferences("L9", Context.MODE_PRIVATE);
                SharedPreferences.Editor l9Editor = l9.edit();
                l9Editor.putInt("l9", tier9Count);
                l9Editor.apply();

                SharedPreferences l10;
                l10 = getSharedPreferences("L10", Context.MODE_PRIVATE);
                SharedPreferences.Editor l10Editor = l10.edit();
                l10Editor.putInt("l10", tier10Count);
                l10Editor.apply();

                SharedPreferences l11;
                l11 = getSharedPreferences("L11", Context.MODE_PRIVATE);
                SharedPreferences.Editor l11Editor = l11.edit();
                l11Editor.putInt("l11", tier11Count);
                l11Editor.apply();

                SharedPreferences l12;
                l12 = getSharedPreferences("L12", Context.MODE_PRIVATE);
                SharedPreferences.Editor l12Editor = l12.edit();
                l12Editor.putInt("l12", tier12Count);
                l12Editor.apply();

                SharedPreferences l13;
                l13 = getSharedPreferences("L13", Context.MODE_PRIVATE);
                SharedPreferences.Editor l13Editor = l13.edit();
                l13Editor.putInt("l13", tier13Count);
                l13Editor.apply();

                SharedPreferences l14;
                l14 = getSharedPreferences("L14", Context.MODE_PRIVATE);
                SharedPreferences.Editor l14Editor = l14.edit();
                l14Editor.putInt("l14", tier14Count);
                l14Editor.apply();

                SharedPreferences inventory;
                inventory = getSharedPreferences("InventoryCounter", Context.MODE_PRIVATE);
                SharedPreferences.Editor inventoryEditor = inventory.edit();
                inventoryEditor.putInt("inventoryCounter", inventoryCounter);
                inventoryEditor.apply();

                SharedPreferences fall;
                fall = getSharedPreferences("FallCounter", Context.MODE_PRIVATE);
                SharedPreferences.Editor fallEditor = fall.edit();
                fallEditor.putInt("fallCounter", fallCounter);
                fallEditor.apply();

                SharedPreferences myWallet;
                myWallet = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
                SharedPreferences.Editor walletEditor = myWallet.edit();
                walletEditor.putFloat("wallet", wallet);
                walletEditor.apply();

                SharedPreferences myBP;
                myBP = getSharedPreferences("MybP", Context.MODE_PRIVATE);
                SharedPreferences.Editor bPEditor = myBP.edit();
                bPEditor.putInt("bP", bpTotal);
                bPEditor.apply();
            }
        });
    }

    /**
     * Uses US grouping, so 100000 becomes "100,000".
     */
    private String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    // Maps the wheel's stopping angle to one of the 14 prize slices and counts the drop
    private void assignPrizeTier(int angle) {
        // Each slice is about 25.7 degrees wide (360 / 14 ≈ 25.71). The slices start at 12.85, so
        // slice 1 straddles 0 as [346.95, 360] plus [0, 12.85). The ranges must stay contiguous
        // and must not overlap, because every matching block overwrites prizeIndex and raises a
        // counter. The angle is an int compared with float bounds, so 38 is slice 2 and 39 is
        // slice 3.
        if (angle >= 12.85f && angle < 38.55f) {
            prizeIndex = 2;
            tier2Count++;
        }

        if (angle >= 38.55f && angle < 64.25f) {
            prizeIndex = 3;
            tier3Count++;
        }

        if (angle >= 64.25f && angle < 89.95f) {
            prizeIndex = 4;
            tier4Count++;
        }

        if (angle >= 89.95f && angle < 115.65f) {
            prizeIndex = 5;
            tier5Count++;
        }


        if (angle >= 115.65f && angle < 141.35f) {
            prizeIndex = 6;
            tier6Count++;
        }

        if (angle >= 141.35f && angle < 167.05f) {
            prizeIndex = 7;
            tier7Count++;
        }

        if (angle >= 167.05f && angle < 192.75f) {
            prizeIndex = 8;
            tier8Count++;
        }

        if (angle >= 192.75f && angle < 218.45f) {
            prizeIndex = 9;
            tier9Count++;
        }

        if (angle >= 218.45f && angle < 244.15f) {
            prizeIndex = 10;
            tier10Count++;
        }

        if (angle >= 244.15f && angle < 269.85f) {
            prizeIndex = 11;
            tier11Count++;
        }

        if (angle >= 269.85f && angle < 295.55f) {
            prizeIndex = 12;
            tier12Count++;
        }

        if (angle >= 295.55f && angle < 321.25f) {
            prizeIndex = 13;
            tier13Count++;
        }

        if (angle >= 321.25f && angle < 346.95f) {
            prizeIndex = 14;
            tier14Count++;
        }

        if ((angle >= 346.95f && angle <= 360) || (angle >= 0 && angle < 12.85f)) {
            prizeIndex = 1;
            tier1Count++;
        }

    }

    private void bindMusicService() {
        Intent playIntent = new Intent(this, MusicService.class);
        bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        // Recorded right after the bind request, before onServiceConnected has fired.
        serviceBound = true;
    }

    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    private void initImageViews() {
        prizeImage = findViewById(R.id.prizeImage);

        crateImage = findViewById(R.id.crateImage);

        circleImage = findViewById(R.id.circleImage);
        ImageView indicatorImage = findViewById(R.id.indicatorImage);
        ImageView walletImage = findViewById(R.id.wallet_image);

        // Every load here applies glideOptions, which onCreate must set first.
        ImageLoader.with(this).load(Integer.valueOf(R.drawable.fall2018_circle)).thumbnail(0.5f).apply(glideOptions).into(circleImage);

        ImageLoader.with(this).load(Integer.valueOf(R.drawable.circle_shape)).thumbnail(0.5f).apply(glideOptions).override(1, 1).into((ImageView) findViewById(R.id.circleShape));

        ImageLoader.with(this).load(Integer.valueOf(R.drawable.ic_indicator)).thumbnail(0.5f).apply(glideOptions).into(indicatorImage);

        ImageLoader.with(this).load(Integer.valueOf(R.drawable.white_wallet)).thumbnail(0.5f).override(50, 50).apply(glideOptions).into(walletImage);
    }

    private void initTickerViews() {
        walletTicker = findViewById(R.id.wallet_label);
        walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        walletTicker.setAnimationDuration(500);

        BPTicker = findViewById(R.id.BP_label);
        BPTicker.setCharacterLists(TickerUtils.provideNumberList());
        BPTicker.setAnimationDuration(500);

        walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
        bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));

        BPTicker.setText(bpText);
    }

    private void requestInterstitialAd() {
        // Requested at each intro spin end. The listener pauses music while an ad is open and
        // loads the next ad when one closes, so a later spin end can find one ready.
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                if (musicService != null) musicService.pauseMusic();
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
            }
        });
    }

    private void pickRandomRotation() {
        // Draws 720 to 1439 degrees, two to four turns, and picks the nearest whole turn for the
        // settle. Example: 1000 lies in 901–1260, so the wheel settles forward to 1080, while 850
        // settles back to 720.
        rotationAngle = random.nextInt(720) + 720;

        if (rotationAngle <= 900)
            rotationTarget = 720;
        if (rotationAngle > 900 && rotationAngle <= 1260)
            rotationTarget = 1080;
        if (rotationAngle > 1260)
            rotationTarget = 1440;
    }

    // For the first spins, rerolls the angle until it lands outside the excluded ranges
    private void pickRotationTarget() {
        // Each of the 1440 iterations draws a fresh angle and rerolls it out of the excluded
        // ranges, so the angle used is the last iteration's. Zone 1 keeps 729–814 and 1089–1147,
        // and zone 2 keeps 729–868 and 1089–1228. Example: 760 is kept in both zones and leaves
        // 360 − 40 = 320 at the pointer, which is slice 13.
        if (spinStreak <= 15) {
            int rotationTargetZone = choiceRandom.nextInt(2) + 1;
            for (int i = 0; i < 1440; i++) {
                rotationAngle = random.nextInt(720) + 720;

                if (rotationTargetZone == 1) {
                    while ((rotationAngle >= 720 && rotationAngle <= 728) || (rotationAngle >= 815 && rotationAngle <= 1088) || (rotationAngle >= 1148 && rotationAngle <= 1440)) {
                        rotationAngle = random.nextInt(720) + 720;
                    }
                }

                if (rotationTargetZone == 2) {
                    while ((rotationAngle >= 720 && rotationAngle <= 728) || (rotationAngle >= 869 && rotationAngle <= 1088) || (rotationAngle >= 1229 && rotationAngle <= 1440)) {
                        rotationAngle = random.nextInt(720) + 720;
                    }
                }
            }
        } else {
            // Once the streak passes 15, this spin draws over the full range and the streak
            // restarts from 0.
            rotationAngle = random.nextInt(720) + 720;
            spinStreak = 0;
        }

        // Same whole-turn choice as pickRandomRotation. With the kept ranges, angles 729–868
        // settle to 720 and 1089–1228 to 1080.
        if (rotationAngle <= 900)
            rotationTarget = 720;
        if (rotationAngle > 900 && rotationAngle <= 1260)
            rotationTarget = 1080;
        if (rotationAngle > 1260)
            rotationTarget = 1440;
    }

    private void buildPeekView() {
        // crateImage must already be set by initImageViews, since its long press opens the peek
        // view.
        peekPopController = new PeekAndPop.Builder(this).peekLayout(R.layout.peek_view).longClickViews(crateImage).build();
        View peekView = peekPopController.getPeekView();

        peekImage = peekView.findViewById(R.id.peekAndPopImage);

        nameTicker = peekView.findViewById(R.id.text_name);
        nameTicker.setCharacterLists(TickerUtils.provideNumberList());
        nameTicker.setAnimationDuration(0);
        nameTicker.setTypeface(overpass_typeface);

        priceTicker = peekView.findViewById(R.id.price);
        priceTicker.setCharacterLists(TickerUtils.provideNumberList());
        priceTicker.setAnimationDuration(0);
        priceTicker.setTypeface(overpass_typeface);

        dropRateTicker = peekView.findViewById(R.id.text_dropRate);
        dropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
        dropRateTicker.setAnimationDuration(0);
        dropRateTicker.setTypeface(overpass_typeface);

        TickerView priceLabel, dropRateLabel;

        priceLabel = peekView.findViewById(R.id.text_price);
        priceLabel.setCharacterLists(TickerUtils.provideNumberList());
        priceLabel.setAnimationDuration(0);
        priceLabel.setText(getString(R.string.price));
        priceLabel.setTypeface(overpass_typeface);

        dropRateLabel = peekView.findViewById(R.id.drop_rate);
        dropRateLabel.setCharacterLists(TickerUtils.provideNumberList());
        dropRateLabel.setAnimationDuration(0);
        dropRateLabel.setText(getString(R.string.drop_rate));
        dropRateLabel.setTypeface(overpass_typeface);

        setupPeekListener();
    }

    /**
     * The listener reads prizeStepCount, prizeIndex and lastGain when the peek opens, so
     * registering it again after a spin or settle shows the current values.
     */
    private void setupPeekListener() {
        peekPopController.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View anchorView, int position) {
                // Example: before the first spin crateNumber is 0, so the name shows crate 1 and
                // the price shows 1,200 BP, the amount the next spin adds. From the sixth crate
                // on, the price stays 12,000 BP.
                if (prizeStepCount == 0) {
                    ImageLoader.with(Fall2018.this).load(Integer.valueOf(R.drawable.fall2018_crate)).thumbnail(0.5f).apply(glideOptions).into(peekImage);

                    crateName = String.format(getString(R.string.fall2018_crate_name), formatNumber(crateNumber + 1));

                    nameTicker.setText(crateName);

                    String[] crateCosts = {"1,200 BP", "2,400 BP", "4,800 BP", "7,200 BP", "9,600 BP", "12,000 BP"};

                    if (crateNumber <= 5)
                        priceTicker.setText(crateCosts[crateNumber]);
                    else
                        priceTicker.setText("12,000 BP");

                    // The drop-rate row is hidden for a crate and shown again for a prize.
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    ImageLoader.with(Fall2018.this).load(Integer.valueOf(prizePictures[prizeIndex])).thumbnail(0.5f).apply(glideOptions).into(peekImage);

                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

                    nameTicker.setText(prizeNames[prizeIndex]);
                    dropRateTicker.setText(dropRates[prizeIndex]);
                    // lastGain, the value added at the last spin end, is shown as the item's price
                    // with a comma decimal.
                    priceTicker.setText(String.format(Locale.GERMANY, "%.2f $", lastGain));
                }
            }

            @Override
            public void onPop(View anchorView, int position) {
                ImageLoader.with(Fall2018.this).clear(peekImage);
            }
        });
    }

    private void addPrizeValueToWallet() {
        // Dollar value of each item, indexed like prizeNames. The 0 at index 0 adds nothing.
        final double[] prizeValues = {0, 8.13, 4.84, 2.24, 2.38, 3.02, 0.42, 0.38, 0.06, 0.13, 0.03, 0.03, 0.03, 0.03, 0.03};

        wallet += prizeValues[prizeIndex];

        // walletBaseline is set in onCreate and when a settle starts, and lowered with the wallet
        // when a key is bought, so lastGain equals the value just added.
        lastGain = wallet - walletBaseline;

        setupPeekListener();
    }

    private void startSpinAnimation() {
        // The spin starts at 0, which looks the same as the 720, 1080 or 1440 where the idle spin
        // and every settle stop, so there is no visible jump. fillAfter holds the wheel at
        // rotationAngle until the settle starts from that same angle.
        spinAnimation = new RotateAnimation(0, rotationAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(5000);
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(0);
        spinAnimation.setRepeatMode(0);
        spinAnimation.setInterpolator(new DecelerateInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The emitter is created here and used again at the end of this animation under
                // the same particlesOff check.
                if (particlesOff == 0) createLargeSparkBurst();

                ImageLoader.with(Fall2018.this).load(Integer.valueOf(R.drawable.fall2018_crate)).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));

                shimmerCrate.startShimmer();
                // The Timer runs on its own thread, so this Handler, created on the main thread,
                // carries the work back to it. The timer cancels itself after its one run, and
                // every delay in this class uses the same pattern. After 50 ms the crate image is
                // cleared, leaving the shimmering copy in view.
                final Handler handler = new Handler();

                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fall2018.this).clear(crateImage);
                            }
                        });
                    }
                };

                timer.schedule(timerTask, 50);

                // Example: the third spin makes BPStepCount 3 and adds 4,800 BP. The sixth spin
                // and every later one add 12,000.
                BPStepCount++;

                int[] BPSteps = {0, 1200, 2400, 4800, 7200, 9600, 12000};

                if (BPStepCount <= 5)
                    bpTotal += BPSteps[BPStepCount];
                else
                    bpTotal += 12000;

                bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));

                BPTicker.setText(bpText);

                // Makes cycleCounter odd, so taps during the spin and while the prize shows take
                // the settle branch.
                cycleCounter++;

                spinStreak++;

                // A tap during the spin now turns the button red and does not start a settle.
                readyToOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // adSpinCounter counts open taps and is reset only inside this branch. It keeps
                // growing past 2 until interstitialAd.isLoaded() returns true.
                if (adSpinCounter >= 2 && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    adSpinCounter = 0;
                }

                // Shows the tutorial on the first spin end only, because spotlightShown is 1
                // afterwards.
                showTutorialSpotlight();

                // Reads the prizeIndex that assignPrizeTier set before the spin started.
                addPrizeValueToWallet();

                if (particlesOff == 0) sparkBigEmitter.stopEmitting();

                shimmerCrate.stopShimmer();
                shimmerCircle.startShimmer();
                shimmerCircle.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).playOn(findViewById(R.id.shimmer_crate));

                final Handler handler = new Handler();

                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 150 ms after the spin end, as the shimmering crate zooms
                                // out, and puts the drawn item's picture in its place.
                                ImageLoader.with(Fall2018.this).clear((ImageView) findViewById(R.id.shimmer_crate));
                                ImageLoader.with(Fall2018.this).load(Integer.valueOf(prizePictures[prizeIndex])).thumbnail(0.5f).apply(glideOptions).into(prizeImage);
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                };

                timer.schedule(timerTask, 150);

                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

                // These flags let the next tap settle the wheel and make the peek view show the
                // prize.
                readyToOpen = true;
                prizeShown = true;
                crateVisible = false;
                prizeStepCount++;

                // Starts the looping prize sound, then releases the open and intro-spin players.
                // The prize player is left alone.
                playPrizeSound();
                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImage.startAnimation(spinAnimation);
    }

    private void startSettleAnimation() {
        // Turns the wheel from where the spin left it to rotationTarget in 1000 ms. Example: a
        // spin to 1000 degrees settles forward 80 degrees to 1080.
        settleAnimation = new RotateAnimation(rotationAngle, rotationTarget, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        settleAnimation.setDuration(1000);
        settleAnimation.setFillAfter(true);
        settleAnimation.setRepeatCount(0);
        settleAnimation.setRepeatMode(0);
        settleAnimation.setInterpolator(new LinearInterpolator());
        settleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (particlesOff == 0) createSmallSparkBurst();

                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).playOn(findViewById(R.id.prizeImage));

                // The prize zooms out, and 50 ms later the crate is loaded into the shimmer copy
                // and zooms in.
                final Handler handler = new Handler();

                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fall2018.this).clear(prizeImage);
                                ImageLoader.with(Fall2018.this).load(Integer.valueOf(R.drawable.fall2018_crate)).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_crate));
                            }
                        });
                    }
                };

                timer.schedule(timerTask, 50);

                shimmerCrate.startShimmer();
                shimmerCircle.stopShimmer();
                shimmerCircle.setVisibility(View.INVISIBLE);

                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_circle));

                // Cleared at the start, so further taps during the settle only relabel the button.
                prizeShown = false;
                prizeStepCount = 0;

                // The prize loop is stopped only if it is playing. A muted crate leaves it null.
                if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset();
                    prizeSoundPlayer.release();
                    prizeSoundPlayer = null;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (particlesOff == 0) sparkSmallEmitter.stopEmitting();

                shimmerCrate.stopShimmer();
                // The crate goes back into crateImage, and 50 ms later the shimmer copy is
                // cleared.
                ImageLoader.with(Fall2018.this).load(Integer.valueOf(R.drawable.fall2018_crate)).thumbnail(0.5f).apply(glideOptions).into(crateImage);

                final Handler handler = new Handler();

                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Fall2018.this).clear((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                };

                timer.schedule(timerTask, 50);

                // Returns cycleCounter to even, so the next tap spins again.
                cycleCounter++;

                crateVisible = true;

                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImage.startAnimation(settleAnimation);
    }

    private void startIdleSpin() {
        Random random = new Random();
        int startAngle = random.nextInt(70) + 1207;

        // startAngle is 1207–1276 degrees. The wheel turns back
        // 127–196 degrees over 1500 ms and stops at 1080, a multiple of 360.
        idleSpinAnimation = new RotateAnimation(startAngle, 1080, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        idleSpinAnimation.setDuration(1500);
        idleSpinAnimation.setFillAfter(true);
        idleSpinAnimation.setRepeatCount(0);
        idleSpinAnimation.setRepeatMode(0);
        idleSpinAnimation.setInterpolator(new LinearInterpolator());
        idleSpinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                playSpinSound();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ads are first requested when the intro spin ends, so the first spin end can find
                // one ready. A nonzero purchased skips them.
                if (purchased == 0) requestInterstitialAd();
                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImage.startAnimation(idleSpinAnimation);
    }

    private void createFireEffects() {
        // The three emitters share the same settings except for the drawable, target view, scale
        // range, angle range and fade-out time.
        SparkEmitter fireEmitterRight = new SparkEmitter(Fall2018.this, 4, R.drawable.animated_fire_right, 4000, R.id.fire_hook);
        fireEmitterRight.setScaleRange(0.7f, 1.2f);
        fireEmitterRight.setSpeedAndAngleRange(0.045f, 0.06f, 130, 270);
        fireEmitterRight.setRotationSpeedRange(90f, 180f);
        fireEmitterRight.setAcceleration(0.0000004f, 270);
        fireEmitterRight.setFadeOut(1000, new AccelerateInterpolator());
        fireEmitterRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fireEmitterCenter = new SparkEmitter(Fall2018.this, 4, R.drawable.animated_fire_center, 4000, R.id.fire_hook);
        fireEmitterCenter.setScaleRange(0.7f, 1.2f);
        fireEmitterCenter.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360);
        fireEmitterCenter.setRotationSpeedRange(90f, 180f);
        fireEmitterCenter.setAcceleration(0.0000004f, 270);
        fireEmitterCenter.setFadeOut(1000, new AccelerateInterpolator());
        fireEmitterCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fireEmitterLeft = new SparkEmitter(Fall2018.this, 4, R.drawable.animated_fire_left, 4000, R.id.fire_hook);
        fireEmitterLeft.setScaleRange(0.65f, 0.8f);
        fireEmitterLeft.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320);
        fireEmitterLeft.setRotationSpeedRange(90f, 180f);
        fireEmitterLeft.setAcceleration(0.0000004f, 270);
        fireEmitterLeft.setFadeOut(900, new AccelerateInterpolator());
        fireEmitterLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    private void createLargeSparkBurst() {
        // Kept in a field because the spin end stops it. It differs from the small burst only in
        // its counts and time value, 45 and 300 against 30 and 250.
        sparkBigEmitter = new SparkEmitter(Fall2018.this, 45, R.drawable.animated_spark, 300, R.id.particle_hook);
        sparkBigEmitter.setScaleRange(0.7f, 1.3f);
        sparkBigEmitter.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkBigEmitter.setRotationSpeedRange(90f, 180f);
        sparkBigEmitter.setInitialRotationRange(0, 360);
        sparkBigEmitter.setAcceleration(0.00013f, 180);
        sparkBigEmitter.setFadeOut(200, new AccelerateInterpolator());
        sparkBigEmitter.oneShot(findViewById(R.id.spark_particle), 45);
    }

    private void createSmallSparkBurst() {
        sparkSmallEmitter = new SparkEmitter(Fall2018.this, 30, R.drawable.animated_spark, 250, R.id.particle_hook);
        sparkSmallEmitter.setScaleRange(0.7f, 1.3f);
        sparkSmallEmitter.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkSmallEmitter.setRotationSpeedRange(90f, 180f);
        sparkSmallEmitter.setInitialRotationRange(0, 360);
        sparkSmallEmitter.setAcceleration(0.00013f, 180);
        sparkSmallEmitter.setFadeOut(200, new AccelerateInterpolator());
        sparkSmallEmitter.oneShot(findViewById(R.id.spark_particle), 30);
    }

    @Override
    public void onBackPressed() {
        // The overlay fades in for 1000 ms, then the crate list opens and this activity finishes.
        // backPressCount keeps repeated presses from scheduling the transition twice.
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));

            final Handler handler = new Handler();
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {

                            Intent intent = new Intent(Fall2018.this, SelectCrateActivity.class);
                            startActivity(intent);
                            finish();

                            ScreenTransition.animate(Fall2018.this);
                        }
                    });
                }
            };
            timer.schedule(timerTask, 1000);
            backPressCount++;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the wallet and BP labels use this activity as their click listener. The open button
        // has its own listener.
        switch (v.getId()) {
            case R.id.wallet_and_text:
                handleWalletTap();
                break;

            case R.id.BP_label:
                handleBpTap();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);

        // Created before any spin, since the intro spin end loads an ad into it.
        interstitialAd = new InterstitialAd(Fall2018.this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        // loadPreferences fills wallet, bpTotal and the toggles that the rest of onCreate reads.
        loadPreferences();
        loadTierCounts();

        glideOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        shimmerCrate = findViewById(R.id.shimmer_view_crate);
        shimmerCircle = findViewById(R.id.shimmer_circle);

        // The starting point for lastGain until the first settle resets it.
        walletBaseline = wallet;

        random = new Random();
        choiceRandom = new Random();

        // With music on, the service is both bound, for the pause and resume calls, and started.
        if (musicToggle == 0) {
            bindMusicService();

            Intent musicIntent = new Intent();
            musicIntent.setClass(this, MusicService.class);
            startService(musicIntent);
        }

        initImageViews();

        initTickerViews();

        Typeface bombardier = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        overpass_typeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");

        BPTicker.setTypeface(bombardier);
        walletTicker.setTypeface(bombardier);

        // Both screen events pause the music, and resumeSounds restarts it when the activity
        // resumes.
        if (musicToggle == 0) {
            screenMonitor = new ScreenStateMonitor(this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
                    if (musicService != null) musicService.pauseMusic();
                }

                @Override
                public void onScreenOn() {
                    if (musicService != null) musicService.pauseMusic();
                }
            });
            screenMonitor.startMonitoring();
        }

        // Needs crateImage and overpass_typeface, both set above.
        buildPeekView();

        // The intro spin runs on each onCreate, and its end requests the first ad.
        startIdleSpin();

        // setupClickTargets needs openButton assigned first.
        openButton = findViewById(R.id.btn_open);
        setupClickTargets();
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An even cycleCounter means no spin or prize is in progress, so this tap spins.
                if (cycleCounter % 2 == 0) {
                    if (gameplayMode == 0) pickRotationTarget();
                    else pickRandomRotation();

                    // The wheel turns clockwise by rotationAngle, so the slice that ends up at the
                    // zero mark is counted back from 360. Example: rotationAngle 1000 gives 1000 %
                    // 360 = 280, so actualAngle is 80. That falls in 64.25–89.95 and gives
                    // prizeIndex 4. The result lies in 1–360. Exactly 360 (rotationAngle 720 or
                    // 1080) falls in slice 1 and gives prizeIndex 1.
                    int actualAngle = 360 - (rotationAngle % 360);
                    // This must run before startSpinAnimation, because addPrizeValueToWallet and the
                    // prize image at the spin end read prizeIndex.
                    assignPrizeTier(actualAngle);

                    startSpinAnimation();

                    playOpenSound();

                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");

                    adSpinCounter++;
                    crateNumber++;

                    // Moves only from 0 to 1, marking that at least one crate has been opened.
                    if (inventoryCounter == 0) inventoryCounter++;
                    if (fallCounter == 0) fallCounter++;

                } else {
                    // On an odd cycle a revealed prize is settled away, and the wallet becomes the
                    // baseline for the next prize's value.
                    if (prizeShown) {
                        startSettleAnimation();

                        setupPeekListener();

                        walletBaseline = wallet;

                        playSpinSound();
                    }

                    // readyToOpen is false only during the spin, which gives the red button.
                    // Otherwise the button offers the next open.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Listeners are detached before the players and the service are released.
        clearListeners();

        releaseAllSounds();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sounds pause first, then saveProgress writes the counters and balances from a background
        // thread.
        pauseSounds();

        saveProgress();

        // Image requests are held while paused and resumed in onResume.
        ImageLoader.with((Context) Fall2018.this).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeSounds();
        ImageLoader.with((Context) Fall2018.this).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stars view starts and stops with the activity, only on Lollipop or later and only
        // when stars are on.
        if (starsOff == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ((AnimatedStarsView) findViewById(R.id.stars_white)).onStart();

        // The intro of fire effects and the crate zooming in starts after 150 ms and runs on the
        // first start only. introPending is cleared inside the posted task.
        if (introPending) {
            final Handler handler = new Handler();

            final Timer timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (fireOff == 0)
                                createFireEffects();

                            introPending = false;

                            ImageLoader.with(Fall2018.this).load(Integer.valueOf(R.drawable.fall2018_crate)).thumbnail(0.5f).apply(glideOptions).into(crateImage);

                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).playOn(findViewById(R.id.crateImage));
                        }
                    });
                }
            };
            timer.schedule(timerTask, 150);
        }

        final Handler handler = new Handler();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };

        timer.schedule(timerTask, 150);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (starsOff == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ((AnimatedStarsView) findViewById(R.id.stars_white)).onStop();
    }
}
