/*
 * Runs one crate-opening screen as an Android activity: a prize wheel spun by the open button,
 * with balances, keys and per-prize counts kept in SharedPreferences. onCreate loads the stored
 * values, binds the music service, sets up the views and plays a short idle spin. After that, each
 * pair of button taps runs a 5-second spin, which fixes the prize from the final angle and credits
 * BP and wallet money, then a 1-second settle that turns the wheel back to a whole turn and shows
 * the crate again. Taps on the wallet or BP label trade 500 of money or 100,000 BP for one key
 * after a confirming second tap, while onPause pauses sounds and saves counters, onResume resumes
 * them and onDestroy drops listeners, players and the music service.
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
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.particle.effect.SparkEmitter;
import com.custom.toast.styled.StyledToast;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obbeno.pubg_crate_simulator.ImageLoader;
import com.obbeno.pubg_crate_simulator.MusicService;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.ScreenStateMonitor;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;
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
 * Keeps all wheel state in fields shared by the button handler, the three animation listeners and
 * the lifecycle callbacks. Most work runs on the UI thread; the prize-counter load and save run as
 * AsyncTask jobs, and delayed steps run on Timer threads that only post back through a Handler.
 */
public class Equinox extends AppCompatActivity implements View.OnClickListener {
    /**
     * Peek-view ticker for the drop-rate text of the revealed prize; it is filled only while
     * prizeStage is above 0.
     */
    private TickerView dropRateTicker;
    /**
     * Created in onCreate but loaded only by setupAds, which runs at the end of the idle spin when
     * purchaseState is 0; with no ad loaded, the show at spin end is skipped.
     */
    private InterstitialAd interstitialAd;
    /**
     * Battle points, loaded from MybP/bP; raised at every spin start by a step from 700 up to
     * 7,000 and lowered by 100,000 for each key bought.
     */
    private int bpPoints = 0;
    /**
     * Money balance, loaded from MyWallet/wallet; raised by the prize bonus at each spin end and
     * lowered by 500 for each key.
     */
    private float walletBalance = 0.0f;
    /**
     * Baseline for lastWinAmount: set to the wallet in onCreate and at each settle tap, and
     * lowered together with the wallet when a key is bought, so the difference stays the last
     * bonus.
     */
    private float previousWallet = 0.0f;
    /**
     * Bonus of the last prize, shown as the item price in the peek view.
     */
    private float lastWinAmount = 0.0f;
    /**
     * Keys owned, written to MyKeys/keys by the two conversion handlers, which are the only places
     * that change it.
     */
    private int keyCount = 0;
    /**
     * 0 means the idle spin's end loads ads through setupAds; any other stored value skips that.
     */
    private int purchaseState = 0;
    /**
     * 0 selects chooseSpinAngleWithRules for each spin, any other value the plain chooseSpinAngle.
     */
    private int gameplayMode = 0;
    /**
     * 0 binds and starts the music service and creates the screen monitor.
     */
    private int toggleState = 0;
    /**
     * 0 lets the three play methods create players; with another value no player is created and
     * the pause, resume and release code finds null fields.
     */
    private int crateMuted = 0;
    /**
     * 0 turns on the spark bursts; the emitters are created and stopped under the same test, so
     * with another value they stay null and are never touched.
     */
    private int sparkEffectState = 0;
    /**
     * 0 starts the fire emitters, once, on the first onStart.
     */
    private int fireEffectState = 0;
    /**
     * 0 lets onStart and onStop drive the animated stars view on API 21 and above.
     */
    private int starsState = 0;
    /**
     * Becomes 1 when the tour starts and is stored when it ends, so after one full tour
     * showSpotlight does nothing in later sessions.
     */
    private int spotlightShown = 0;
    /**
     * Total spin in degrees, 720 to 1439 from either chooser; the spin ends and the settle starts
     * at this angle.
     */
    private int rotationDegrees = 0;
    /**
     * Index into prizeDrawables, prizeNames, dropRates and the bonus table in awardPrize;
     * determinePrize sets it to 1..14 before any spin result is read.
     */
    private int prizeIndex = 0;
    /**
     * Raised once at spin start and once at settle end, so it is even while the wheel rests on the
     * crate and odd from spin start until the settle finishes; the button handler branches on its
     * parity.
     */
    private int spinCount = 0;//spin actions
    /**
     * Raised at each spin start; chooseSpinAngleWithRules limits its draws while this is 15 or
     * less and sets it back to 0 on the draw after that.
     */
    private int spinsSinceReset = 0; //allowed spins
    /**
     * False from spin start to spin end; a tap during the spin only restyles the button red.
     */
    private boolean canOpen = true;
    /**
     * True from spin end until the settle starts; only then does a tap start the settle.
     */
    private boolean prizeRevealed = false;
    /**
     * Lets onStart load the crate image and fire effects on the first start only, not after each
     * return from the background.
     */
    private boolean firstStart = true;
    /**
     * True while the crate rather than the prize is on screen; resumeSounds uses it to choose
     * which image to pulse.
     */
    private boolean crateReady = true;
    /**
     * Loaded and stored with the prize counters, and set to 1 by the first spin tap if still 0.
     */
    private int weaponCounter = 0;
    /**
     * Same handling as weaponCounter, in its own preferences file.
     */
    private int equinoxCounter = 0;
    /**
     * Spins since the last interstitial was shown; it is reset only when an ad is actually shown,
     * so it keeps growing while none is loaded.
     */
    private int adCounter = 0;
    /**
     * Crates spun in this session, raised at each spin tap; the peek shows crate number crateIndex
     * + 1 and its price.
     */
    private int crateIndex = 0;
    /**
     * Spins credited with BP so far; picks the BP step in the spin start listener.
     */
    private int bpAwardCount = 0;
    /**
     * Above 0 after a spin ends and set back to 0 at settle start; the peek shows prize details
     * only while it is above 0.
     */
    private int prizeStage = 0;
    /**
     * 1 after a first tap on the BP label with at least 100,000 BP, meaning the next tap buys a
     * key; reset to 0 by that purchase.
     */
    private int bpPressCount = 0;
    /**
     * 1 after a first tap on the wallet with at least 500, meaning the next tap buys a key; reset
     * to 0 by that purchase.
     */
    private int walletPressCount = 0;
    /**
     * Makes onBackPressed schedule the exit only once.
     */
    private int backPressCount = 0;
    /**
     * Base of the logarithm that sets volumeFactor below.
     */
    private final int maxVolume = 50;
    /**
     * ln 45 / ln 50 ≈ 0.973, so the spin and open sounds play at 1.5 − 0.973 ≈ 0.53 and the prize
     * sound at 1.2 − 0.973 ≈ 0.23.
     */
    private final float volumeFactor = (float) (Math.log(45.0) / Math.log(maxVolume));
    /**
     * Playback positions saved by pauseSounds for each player and sought to by resumeSounds.
     */
    private int spinSoundPosition = 0;
    private int openSoundPosition = 0;
    private int prizeSoundPosition = 0;
    private FancyButton openButton;
    private ImageView prizeImageView;
    private ImageView crateView;
    private ImageView circleView;
    private ImageView indicatorView;
    /**
     * Per-prize win counts, each stored in its own file E1..E14. The numbering does not follow
     * prizeIndex: determinePrize raises e14Count for prizeIndex 2 and e9Count for prizeIndex 3.
     */
    private int e1Count, e2Count, e3Count, e4Count, e5Count, e6Count, e7Count,
            e8Count, e9Count, e10Count, e11Count, e12Count, e13Count, e14Count;
    private MediaPlayer spinSoundPlayer;
    private MediaPlayer openSoundPlayer;
    private MediaPlayer prizeSoundPlayer;
    /**
     * The three animations are kept as fields so cleanupListeners can detach their listeners in
     * onDestroy.
     */
    private RotateAnimation spinAnimation;
    private RotateAnimation settleAnimation;
    private RotateAnimation idleSpinAnimation;
    /**
     * Created only when toggleState is 0.
     */
    private ScreenStateMonitor screenMonitor;
    private SparkEmitter sparkEmitter;
    private SparkEmitter sparkEmitterSmall;
    /**
     * Long-press preview attached to crateView by setupPeekView.
     */
    private PeekAndPop peekView;
    /**
     * Wallet and BP tickers sit on the main screen; name and price tickers sit in the peek layout.
     */
    private TickerView walletTicker, bpTicker, nameTicker, priceTicker;
    private MusicService musicService;
    private ImageView peekImageView;
    /**
     * Shimmer layers: the crate shimmer plays during the spin and the settle, and the circle
     * shimmer is shown between spin end and settle start.
     */
    private ShimmerFrameLayout crateShimmer;
    private ShimmerFrameLayout circleShimmer;
    /**
     * Last BP label text, rebuilt from R.string.BP each time bpPoints changes.
     */
    private String bpText;
    /**
     * Crate title built at each peek from R.string.equinox_crate_name and crateIndex + 1.
     */
    private String crateName;
    /**
     * Set in onCreate before setupPeekView, which applies it to the peek tickers.
     */
    private Typeface overpassTypeface;
    // Defines an array of drawable resource IDs for the prize images
    private final int[] prizeDrawables = new int[]{
            0, //0
            R.drawable.ec1, //1
            R.drawable.ec14, //2
            R.drawable.ec9, //3
            R.drawable.ec8, //4
            R.drawable.ec5, //5
            R.drawable.ec7, //6
            R.drawable.ec6, //7
            R.drawable.ec2, //8
            R.drawable.ec3, //9
            R.drawable.ec4, //10
            R.drawable.ec11, //11
            R.drawable.ec10, //12
            R.drawable.ec12, //13
            R.drawable.ec13 //14
    };
    // Defines an array of names for the prize images
    private final String[] prizeNames = new String[]{
            "", //0
            "The Olive Branch - Pan", //1
            "Shark Bite - KAR98k", //2
            "Shark Bite - M16A4", //3
            "Gold Plate - AKM", //4
            "Gold Plate - AWM", //5
            "Silver Plate - S12K", //6
            "Gold Plate - GROZA", //7
            "Silver Plate - UMP9", //8
            "  Silver Plate - Tommy Gun", //9
            "Desert Digital - P92", //10
            "Desert Digital - Win94", //11
            "Desert Digital - Micro UZI", //12
            "  Desert Digital - Sawed-Off", //13
            "Desert Digital - P18C" //14
    };
    // Defines an array of drop rates for the prize images
    private final String[] dropRates = new String[]{
            "", // 0
            "0.0009%",//1
            "0.16%", //2
            "0.32%", //3
            "0.32%", //4
            "0.60%", //5
            "1.30%", //6
            "1.30%", //7
            "3.00%", //8
            "6.50%", //9
            "6.50%", //10
            "20.00%", //11
            "20.00%", //12
            "20.00%", //13
            "20.00%" //14
    };
    private RequestOptions glideOptions; // Options for Glide image loading
    private Random spinRandom; // Random number generator for spin
    /**
     * Picks pattern 1 or 2 in chooseSpinAngleWithRules, apart from spinRandom's angle draws.
     */
    private Random choiceRandom;
    /**
     * Whole-turn angle the settle rotates to: 720, 1080 or 1440, the multiple of 360 nearest
     * rotationDegrees.
     */
    private int endAngle;

    /**
     * Gives the open button and the two balance labels the press effect and routes label taps to
     * onClick; the open button's own listener is set in onCreate.
     */
    private void setupTapTargets() {
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    /**
     * Runs the three-step tour once: it is called at every spin end, does nothing after onStarted
     * has set spotlightShown to 1, and the flag is stored in MySpotlight when the tour ends, so
     * later sessions skip it too.
     */
    private void showSpotlight() {
        if (spotlightShown == 0) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // Screen sizes fall into four cases: exactly 480x800; width 720 at any height, or
            // 768x1280; at least 1080x1920; and all others. Each case sets how far the center
            // circle sits above mid-screen, its radius and the radius of the two label circles;
            // 1080x1920 gives center y 960 - 160 = 800 and radii 420 and 170.
            int center_spotlight_y;
            float center_spotlight_radius;
            float collect_btn_spotlight_radius;

            //Adjusting the spotlight size for different sizes of screen
            if (width == 480 && height == 800) {
                center_spotlight_y = height / 2 - 50;
                center_spotlight_radius = 150f;
                collect_btn_spotlight_radius = 65f;
            } else if (width == 720 || (width == 768 && height == 1280)) {
                center_spotlight_y = height / 2 - 90;
                center_spotlight_radius = 220f;
                collect_btn_spotlight_radius = 80f;
            } else if (width >= 1080 && height >= 1920) {
                center_spotlight_y = height / 2 - 160;
                center_spotlight_radius = 420f;
                collect_btn_spotlight_radius = 170f;
            } else {
                center_spotlight_y = height / 2 - 120;
                center_spotlight_radius = 320f;
                collect_btn_spotlight_radius = 120f;
            }

            SimpleTarget center_spotlight = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(width / 2, center_spotlight_y)
                    .setShape(new Circle(center_spotlight_radius))
                    .setTitle("Press and hold")
                    .setDescription("To see details about your item!")
                    .build();

            // Points are fractions of the screen: for 1080x1920, width / 7 is 154 and height / 24
            // is 80, so the BP circle sits at (154, 80).
            SimpleTarget bp_label_spotlight = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(width / 7, height / 24)
                    .setShape(new Circle(collect_btn_spotlight_radius))
                    .setTitle("Battle Points")
                    .setDescription("Tap here to convert your BP into keys!")
                    .build();

            // The wallet circle sits at width / 2 + 2.5 * (width / 7), on the same row as the BP
            // circle; with width 1080 that is 540 + 385 = 925.
            SimpleTarget wallet_spotlight = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(width / 2 + (width / 7) * 2.5f, height / 24)
                    .setShape(new Circle(collect_btn_spotlight_radius))
                    .setTitle("Wallet")
                    .setDescription("Tap here to convert your money into keys!")
                    .build();

            // Touching outside a target closes the tour, and the overlay fades in over one second.
            Spotlight.with(this)
                    .setOverlayColor(R.color.spotlight)
                    .setDuration(1000L)
                    .setAnimation(new DecelerateInterpolator(2))
                    .setTargets(center_spotlight, bp_label_spotlight, wallet_spotlight)
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                        @Override
                        public void onStarted() {
                            // Set at start so showSpotlight returns early at the next spin end
                            // even if this tour is still open.
                            spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            //Write in preferences
                            SharedPreferences settings = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("Spotlight", spotlightShown);
                            editor.apply();
                        }
                    })
                    .start();
        }
    }

    /**
     * Creates a new player for every spin; stopSpinSounds releases it at spin end.
     */
    private void playSpinSound() {
        if (crateMuted == 0) {
            spinSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            spinSoundPlayer.setVolume(1.5f - volumeFactor, 1.5f - volumeFactor);
            spinSoundPlayer.start();
        }
    }

    /**
     * Used by the idle spin and each settle tap; same sound file and volume as the spin sound, but
     * its own field, so both players can exist at once.
     */
    private void playOpenSound() {
        if (crateMuted == 0) {
            openSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSoundPlayer.setVolume(1.5f - volumeFactor, 1.5f - volumeFactor);
            openSoundPlayer.start();
        }
    }

    /**
     * Loops until the settle start stops it, or until pauseSounds or releaseSounds acts on it.
     */
    private void playPrizeSound() {
        if (crateMuted == 0) {

            // Load the prize sound into a new player
            prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
            prizeSoundPlayer.setVolume(1.2f - volumeFactor, 1.2f - volumeFactor);
            prizeSoundPlayer.setLooping(true);
            prizeSoundPlayer.start();
        }
    }

    /**
     * Called from onPause: saves the position of any playing player for resumeSounds and releases
     * finished spin and open players; the prize player is only paused, never released here.
     */
    private void pauseSounds() {
        if (spinSoundPlayer != null && spinSoundPlayer.isPlaying()) {
            spinSoundPlayer.pause();
            spinSoundPosition = spinSoundPlayer.getCurrentPosition();
        } else if (spinSoundPlayer != null) {
            // A spin or open player that is no longer playing has finished; it is released so
            // that resumeSounds does not play it again.
            spinSoundPlayer.release();
            spinSoundPlayer = null;
        }
        if (openSoundPlayer != null && openSoundPlayer.isPlaying()) {
            openSoundPlayer.pause();
            openSoundPosition = openSoundPlayer.getCurrentPosition();
        } else if (openSoundPlayer != null) {
            openSoundPlayer.release();
            openSoundPlayer = null;
        }
        if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.pause();
            prizeSoundPosition = prizeSoundPlayer.getCurrentPosition();
        }
        // Pause the music only when the screen is off
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off, so the music is paused in that case too.
        if (powerManager != null ? !powerManager.isScreenOn() : true) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    /**
     * Called from onResume: restarts each player that pauseSounds left paused from its saved
     * position, resumes the music and pulses whichever image is on screen.
     */
    private void resumeSounds() {
        if (spinSoundPlayer != null && !spinSoundPlayer.isPlaying()) {
            spinSoundPlayer.seekTo(spinSoundPosition);
            spinSoundPlayer.start();
        }
        if (openSoundPlayer != null && !openSoundPlayer.isPlaying()) {
            openSoundPlayer.seekTo(openSoundPosition);
            openSoundPlayer.start();
        }
        if (prizeSoundPlayer != null && !prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.seekTo(prizeSoundPosition);
            prizeSoundPlayer.start();
        }
        if (musicService != null) {
            musicService.resumeMusic();
        }
        // crateReady tells whether the crate or the prize image is showing.
        if (crateReady) {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).
                    playOn(findViewById(R.id.crateImage));
        } else {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).
                    playOn(findViewById(R.id.prizeImage));
        }
    }

    /**
     * Called at the end of the idle spin, the spin and the settle; the prize player is left alone,
     * so its loop carries on after the spin ends.
     */
    private void stopSpinSounds() {
        // Players that are still playing are stopped. Finished ones are released and nulled too.
        if (spinSoundPlayer != null) {
            if (spinSoundPlayer.isPlaying())
                spinSoundPlayer.stop();
            spinSoundPlayer.reset();
            spinSoundPlayer.release();
            spinSoundPlayer = null;
        }
        if (openSoundPlayer != null) {
            if (openSoundPlayer.isPlaying())
                openSoundPlayer.stop();
            openSoundPlayer.reset();
            openSoundPlayer.release();
            openSoundPlayer = null;
        }
    }

    /**
     * Teardown from onDestroy: each player is stopped, reset and released, and the finally block
     * nulls the field even if one of those calls throws. It then unbinds and stops MusicService
     * whether or not toggleState started it.
     */
    private void releaseSounds() {
        if (spinSoundPlayer != null) {
            try {
                spinSoundPlayer.stop();
                spinSoundPlayer.reset();
                spinSoundPlayer.release();
            } finally {
                spinSoundPlayer = null;
            }
        }

        if (openSoundPlayer != null) {
            try {
                openSoundPlayer.stop();
                openSoundPlayer.reset();
                openSoundPlayer.release();
            } finally {
                openSoundPlayer = null;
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

        // Unbind from the MusicService
        unbindMusicService();
        // Stop the MusicService if it's still running
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(Equinox.this, MusicService.class);
        stopService(serviceIntent);
    }

    /**
     * Detaches the button, peek, animation, label and screen-monitor listeners so their callbacks
     * stop reaching the activity after onDestroy; openButton and peekView are set in onCreate, so
     * they are not null here.
     */
    private void cleanupListeners() {
        openButton.setOnClickListener(null);

        peekView.setOnGeneralActionListener(null);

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

        // screenMonitor is only created when toggleState is 0 in onCreate, so the same check guards
        // it here.
        if (toggleState == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    /**
     * Two-step purchase. Below 500 a tap only reports how much is missing; at 500 or more the
     * first tap warns and sets walletPressCount to 1, and the next tap spends 500 on one key and
     * stores the wallet and the keys.
     */
    private void handleWalletClick() {
        if (walletBalance < 500.00f) {
            float needed = 500.00f - walletBalance;
            // Locale.GERMANY uses a decimal comma: a wallet of 320.40 leaves needed at 179.60 and
            // builds the text " 179,60$".
            String neededStr = String.format(Locale.GERMANY, " %.2f$", needed);
            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(Equinox.this, "You need" + neededStr + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), "You need" + neededStr + " more to get a KEY!", Toast.LENGTH_LONG);
            }
            toast.show();
        }
        // Both branches below need at least 500, so a tap on a smaller balance leaves
        // walletPressCount unchanged.
        if (walletPressCount == 0 && walletBalance >= 500.00f) {
            Toast toast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? StyledToast.makeText(Equinox.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false)
                    : Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT);
            toast.show();
            walletPressCount++;
        } else if (walletPressCount >= 1 && walletBalance >= 500.00f) {
            Toast toast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false)
                    : Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT);
            toast.show();
            walletBalance = walletBalance - 500.00f;
            // previousWallet is lowered as well, so the next awardPrize still gives lastWinAmount
            // as the bonus alone rather than the bonus minus 500.
            previousWallet = previousWallet - 500.00f;
            keyCount += 1;
            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));
            walletPressCount = 0;

            // Wallet and keys are written at once instead of waiting for onPause; apply() queues
            // the disk write and returns.
            SharedPreferences settings = getSharedPreferences("MyWallet", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("wallet", walletBalance);
            editor.apply();
            SharedPreferences settingsKeys = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor editorKeys = settingsKeys.edit();
            editorKeys.putInt("keys", keyCount);
            editorKeys.apply();
        }
    }

    /**
     * Same two-tap flow as the wallet with a price of 100,000 BP; after the purchase BP and keys
     * are written right away.
     */
    private void handleBpClick() {
        if (bpPoints < 100000) {
            int needed = 100000 - bpPoints;
            // formatNumber groups with commas, so 93,000 BP gives needed 7,000, formatted as
            // "7,000" into R.string.neededBP.
            String neededBP = String.format(getString(R.string.neededBP), formatNumber(needed));
            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(Equinox.this, neededBP + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), neededBP + " BP more to get a KEY!", Toast.LENGTH_LONG);
            }
            toast.show();
        }
        if (bpPressCount == 0 && bpPoints >= 100000) {
            Toast toast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? StyledToast.makeText(Equinox.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false)
                    : Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT);
            toast.show();
            bpPressCount++;
        } else if (bpPressCount >= 1 && bpPoints >= 100000) {
            Toast toast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false)
                    : Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT);
            toast.show();
            // Example: 130,000 BP leaves 30,000, and the label is rebuilt from R.string.BP as
            // "30,000".
            bpPoints = bpPoints - 100000;
            keyCount += 1;
            bpText = String.format(getString(R.string.BP), formatNumber(bpPoints));
            bpTicker.setText(bpText);
            bpPressCount = 0;

            SharedPreferences settings = getSharedPreferences("MybP", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("bP", bpPoints);
            editor.apply();
            SharedPreferences settingsKeys = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor editorKeys = settingsKeys.edit();
            editorKeys.putInt("keys", keyCount);
            editorKeys.apply();
        }
    }

    /**
     * Reads balances, keys and settings, each from its own preferences file with 0 as the default.
     * For the setting flags 0 means the feature is on: toggle 0 plays music, MuteCrate 0 plays
     * crate sounds and Spotlight 0 shows the tour. It must run before any setup that tests these
     * fields.
     */
    private void loadPreferences() {
        SharedPreferences settingsWallet = getSharedPreferences("MyWallet", MODE_PRIVATE);
        walletBalance = settingsWallet.getFloat("wallet", 0);
        SharedPreferences settingsBp = getSharedPreferences("MybP", MODE_PRIVATE);
        bpPoints = settingsBp.getInt("bP", 0);
        // Mode 0 is the value of MODE_PRIVATE, so this file opens the same way as the others.
        SharedPreferences settingsPurchase = getSharedPreferences("MyPurchase", 0);
        purchaseState = settingsPurchase.getInt("purchase", 0);
        SharedPreferences settingsKeys = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keyCount = settingsKeys.getInt("keys", 0);
        SharedPreferences spotlight = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = spotlight.getInt("Spotlight", 0);
        SharedPreferences toggleSound = getSharedPreferences("MyToggle", MODE_PRIVATE);
        toggleState = toggleSound.getInt("toggle", 0);
        SharedPreferences muteCrate = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        crateMuted = muteCrate.getInt("MuteCrate", 0);
        SharedPreferences gameplay = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplayMode = gameplay.getInt("gameplay", 0);
        SharedPreferences fire = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireEffectState = fire.getInt("fire", 0);
        SharedPreferences spark = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparkEffectState = spark.getInt("spark", 0);
        SharedPreferences stars = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsState = stars.getInt("stars", 0);
    }

    /**
     * Reads the fourteen prize counters plus weaponCounter and equinoxCounter on a background
     * thread. AsyncTask.execute(Runnable) uses the serial executor, so this read finishes before
     * the save queued by a later onPause starts.
     */
    private void loadPrizeCounters() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Load e1Count
                SharedPreferences e1CountPreferences = getSharedPreferences("E1", MODE_PRIVATE);
                e1Count = e1CountPreferences.getInt("e1", 0);

                // Load e2Count
                SharedPreferences e2CountPreferences = getSharedPreferences("E2", MODE_PRIVATE);
                e2Count = e2CountPreferences.getInt("e2", 0);

                // Load e3Count
                SharedPreferences e3CountPreferences = getSharedPreferences("E3", MODE_PRIVATE);
                e3Count = e3CountPreferences.getInt("e3", 0);

                // Load e4Count
                SharedPreferences e4CountPreferences = getSharedPreferences("E4", MODE_PRIVATE);
                e4Count = e4CountPreferences.getInt("e4", 0);

                // Load e5Count
                SharedPreferences e5CountPreferences = getSharedPreferences("E5", MODE_PRIVATE);
                e5Count = e5CountPreferences.getInt("e5", 0);

                // Load e6Count
                SharedPreferences e6CountPreferences = getSharedPreferences("E6", MODE_PRIVATE);
                e6Count = e6CountPreferences.getInt("e6", 0);

                // Load e7Count
                SharedPreferences e7CountPreferences = getSharedPreferences("E7", MODE_PRIVATE);
                e7Count = e7CountPreferences.getInt("e7", 0);

                // Load e8Count
                SharedPreferences e8CountPreferences = getSharedPreferences("E8", MODE_PRIVATE);
                e8Count = e8CountPreferences.getInt("e8", 0);

                // Load e9Count
                SharedPreferences e9CountPreferences = getSharedPreferences("E9", MODE_PRIVATE);
                e9Count = e9CountPreferences.getInt("e9", 0);

                // Load e10Count
                SharedPreferences e10CountPreferences = getSharedPreferences("E10", MODE_PRIVATE);
                e10Count = e10CountPreferences.getInt("e10", 0);

                // Load e11Count
                SharedPreferences e11CountPreferences = getSharedPreferences("E11", MODE_PRIVATE);
                e11Count = e11CountPreferences.getInt("e11", 0);

                // Load e12Count
                SharedPreferences e12CountPreferences = getSharedPreferences("E12", MODE_PRIVATE);
                e12Count = e12CountPreferences.getInt("e12", 0);

                // Load e13Count
                SharedPreferences e13CountPreferences = getSharedPreferences("E13", MODE_PRIVATE);
                e13Count = e13CountPreferences.getInt("e13", 0);

                // Load e14Count
                SharedPreferences e14CountPreferences = getSharedPreferences("E14", MODE_PRIVATE);
                e14Count = e14CountPreferences.getInt("e14", 0);

                // Load weaponCounter
                SharedPreferences weaponCounterPreferences = getSharedPreferences("WeaponCounter", MODE_PRIVATE);
                weaponCounter = weaponCounterPreferences.getInt("weaponCounter", 0);

                SharedPreferences equinoxPreferences = getSharedPreferences("EquinoxCounter", MODE_PRIVATE);
                equinoxCounter = equinoxPreferences.getInt("equinoxCounter", 0);
            }
        });
    }

    /**
     * Called from every onPause: writes all counters, the wallet and the BP on the same serial
     * executor, each to its own file. apply() queues each disk write, so the task does not wait
     * for them.
     */
    private void savePrizeCounters() {
        // Use AsyncTask for asynchronous operations
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Save e1Count
                SharedPreferences e1CountPreferences = getSharedPreferences("E1", MODE_PRIVATE);
                SharedPreferences.Editor e1CountEditor = e1CountPreferences.edit();
                e1CountEditor.putInt("e1", e1Count);
                e1CountEditor.apply();

                // Save e2Count
                SharedPreferences e2CountPreferences = getSharedPreferences("E2", MODE_PRIVATE);
                SharedPreferences.Editor e2CountEditor = e2CountPreferences.edit();
                e2CountEditor.putInt("e2", e2Count);
                e2CountEditor.apply();

                // Save e3Count
                SharedPreferences e3CountPreferences = getSharedPreferences("E3", MODE_PRIVATE);
                SharedPreferences.Editor e3CountEditor = e3CountPreferences.edit();
                e3CountEditor.putInt("e3", e3Count);
                e3CountEditor.apply();

                // Save e4Count
                SharedPreferences e4CountPreferences = getSharedPreferences("E4", MODE_PRIVATE);
                SharedPreferences.Editor e4CountEditor = e4CountPreferences.edit();
                e4CountEditor.putInt("e4", e4Count);
                e4CountEditor.apply();

                // Save e5Count
                SharedPreferences e5CountPreferences = getSharedPreferences("E5", MODE_PRIVATE);
                SharedPreferences.Editor e5CountEditor = e5CountPreferences.edit();
                e5CountEditor.putInt("e5", e5Count);
                e5CountEditor.apply();

                // Save e6Count
                SharedPreferences e6CountPreferences = getSharedPreferences("E6", MODE_PRIVATE);
                SharedPreferences.Editor e6CountEditor = e6CountPreferences.edit();
                e6CountEditor.putInt("e6", e6Count);
                e6CountEditor.apply();

                // Save e7Count
                SharedPreferences e7CountPreferences = getSharedPreferences("E7", MODE_PRIVATE);
                SharedPreferences.Editor e7CountEditor = e7CountPreferences.edit();
                e7CountEditor.putInt("e7", e7Count);
                e7CountEditor.apply();

                // Save e8Count
                SharedPreferences e8CountPreferences = getSharedPreferences("E8", MODE_PRIVATE);
                SharedPreferences.Editor e8CountEditor = e8CountPreferences.edit();
                e8CountEditor.putInt("e8", e8Count);
                e8CountEditor.apply();

                // Save e9Count
                SharedPreferences e9CountPreferences = getSharedPreferences("E9", MODE_PRIVATE);
                SharedPreferences.Editor e9CountEditor = e9CountPreferences.edit();
                e9CountEditor.putInt("e9", e9Count);
                e9CountEditor.apply();

                // Save e10Count
                SharedPreferences e10CountPreferences = getSharedPreferences("E10", MODE_PRIVATE);
                SharedPreferences.Editor e10CountEditor = e10CountPreferences.edit();
                e10CountEditor.putInt("e10", e10Count);
                e10CountEditor.apply();

                // Save e11Count
                SharedPreferences e11CountPreferences = getSharedPreferences("E11", MODE_PRIVATE);
                SharedPreferences.Editor e11CountEditor = e11CountPreferences.edit();
                e11CountEditor.putInt("e11", e11Count);
                e11CountEditor.apply();

                // Save e12Count
                SharedPreferences e12CountPreferences = getSharedPreferences("E12", MODE_PRIVATE);
                SharedPreferences.Editor e12CountEditor = e12CountPreferences.edit();
                e12CountEditor.putInt("e12", e12Count);
                e12CountEditor.apply();

                // Save e13Count
                SharedPreferences e13CountPreferences = getSharedPreferences("E13", MODE_PRIVATE);
                SharedPreferences.Editor e13CountEditor = e13CountPreferences.edit();
                e13CountEditor.putInt("e13", e13Count);
                e13CountEditor.apply();

                // Save e14Count
                SharedPreferences e14CountPreferences = getSharedPreferences("E14", MODE_PRIVATE);
                SharedPreferences.Editor e14CountEditor = e14CountPreferences.edit();
                e14CountEditor.putInt("e14", e14Count);
                e14CountEditor.apply();

                // Save weaponCounter
                SharedPreferences weaponCounterPreferences = getSharedPreferences("WeaponCounter", MODE_PRIVATE);
                SharedPreferences.Editor weaponCounterEditor = weaponCounterPreferences.edit();
                weaponCounterEditor.putInt("weaponCounter", weaponCounter);
                weaponCounterEditor.apply();

                // Save equinoxCounter
                SharedPreferences equinoxPreferences = getSharedPreferences("EquinoxCounter", MODE_PRIVATE);
                SharedPreferences.Editor equinoxEditor = equinoxPreferences.edit();
                equinoxEditor.putInt("equinoxCounter", equinoxCounter);
                equinoxEditor.apply();

                // Save walletBalance and bpPoints
                SharedPreferences settings = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("wallet", walletBalance);
                editor.apply();

                SharedPreferences settingsBp = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor editorBp = settingsBp.edit();
                editorBp.putInt("bP", bpPoints);
                editorBp.apply();
            }
        });
    }

    /**
     * Formats with US grouping: 1400 becomes "1,400" and 100000 becomes "100,000"; used for BP
     * labels, crate numbers and the missing-BP toast.
     */
    private String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    // Method to determine the prize based on the actual angle
    private void determinePrize(int angle) {
        // The full turn is split into 14 segments 25.7 degrees wide, starting at 12.85. The angle
        // is 360 - rotationDegrees % 360, which lies in 1..360, so exactly one range matches.
        // Example: rotationDegrees 1000 leaves 280, giving angle 80, which lies in 64.25..89.95,
        // so prizeIndex becomes 4 and e8Count goes up.
        if (angle >= 12.85f && angle < 38.550f) {
            prizeIndex = 2; // "Shark Bite - KAR98k"
            e14Count++;
        }
        if (angle >= 38.55f && angle < 64.250f) {
            prizeIndex = 3; // "Shark Bite - M16A4"
            e9Count++;
        }
        if (angle >= 64.25f && angle < 89.950f) {
            prizeIndex = 4; // "Gold Plate - AKM"
            e8Count++;
        }
        if (angle >= 89.95f && angle < 115.65f) {
            prizeIndex = 5; // "Gold Plate - AWM"
            e5Count++;
        }
        if (angle >= 115.65f && angle < 141.350f) {
            prizeIndex = 6; // "Silver Plate - S12K"
            e7Count++;
        }
        if (angle >= 141.35f && angle < 167.050f) {
            prizeIndex = 7; // "Gold Plate - GROZA"
            e6Count++;
        }
        if (angle >= 167.05f && angle < 192.75f) {
            prizeIndex = 8; // "Silver Plate - UMP9"
            e2Count++;
        }
        if (angle >= 192.75f && angle < 218.450f) {
            prizeIndex = 9; // "Silver Plate - Tommy Gun"
            e3Count++;
        }
        if (angle >= 218.45f && angle < 244.150f) {
            prizeIndex = 10; // "Desert Digital - P92"
            e4Count++;
        }
        if (angle >= 244.15f && angle < 269.85f) {
            prizeIndex = 11; // "Desert Digital - Win94"
            e11Count++;
        }
        if (angle >= 269.85f && angle < 295.550f) {
            prizeIndex = 12; // "Desert Digital - Micro UZI"
            e10Count++;
        }
        if (angle >= 295.55f && angle < 321.250f) {
            prizeIndex = 13; // "Desert Digital - Sawed-Off"
            e12Count++;
        }
        if (angle >= 321.250f && angle < 346.950f) {
            prizeIndex = 14; // "Desert Digital - P18C"
            e13Count++;
        }
        // && binds tighter than ||, so this is the wrap-around segment: 346.95 to 360, or 0 to
        // 12.85. rotationDegrees 720 or 1080 leave remainder 0, giving angle 360, and land here as
        // prizeIndex 1.
        if (angle >= 346.95f && angle <= 360 || angle >= 0 && angle < 12.85f) {
            prizeIndex = 1; // "The Olive Branch - Pan"
            e1Count++;
        }
    }

    /**
     * Sets musicService when the bind completes and clears it on disconnect; the connection
     * arrives some time after bindService, and every caller checks musicService for null.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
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
     * Records whether bindService was called, so unbindMusicService unbinds at most once;
     * unbinding a connection that is not bound throws IllegalArgumentException.
     */
    private boolean serviceBound = false;

    /**
     * Called only from onCreate when toggleState is 0; BIND_AUTO_CREATE creates the service if
     * needed, and onCreate also starts it so it keeps running until stopService in releaseSounds.
     */
    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, musicConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    /**
     * Looks up the four wheel views into fields and loads the static artwork; glideOptions must
     * already exist, which onCreate arranges. thumbnail(0.5f) shows a half-size version first
     * while the full image loads.
     */
    private void loadImages() {
        prizeImageView = findViewById(R.id.prizeImage);
        crateView = findViewById(R.id.crateImage);
        circleView = findViewById(R.id.circleImage);
        indicatorView = findViewById(R.id.indicatorImage);
        ImageView circleOnCratePageView = findViewById(R.id.circleShape);
        ImageView walletImageView = findViewById(R.id.wallet_image);

        // Load images using ImageLoader
        ImageLoader.with(Equinox.this)
                .load(R.drawable.equinox_circle)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(circleView);
        ImageLoader.with(Equinox.this)
                .load(R.drawable.circle_shape)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .override(1, 1)
                .into(circleOnCratePageView);
        ImageLoader.with(Equinox.this)
                .load(R.drawable.ic_indicator)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(indicatorView);
        ImageLoader.with(Equinox.this)
                .load(R.drawable.white_wallet)
                .thumbnail(0.5f)
                .override(50, 50) // Specify desired dimensions
                .apply(glideOptions)
                .into(walletImageView);
    }

    /**
     * Needs walletBalance and bpPoints from loadPreferences. With the number character list, digit
     * changes roll over 500 ms. A wallet of 1234.5 shows as " : 1234,50 $".
     */
    private void setupTickers() {
        //wallet & bpLabel setup
        // Initialize the TickerView
        walletTicker = findViewById(R.id.wallet_label);
        // Customize the TickerView style (optional)
        walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        walletTicker.setAnimationDuration(500);
        // Initialize the TickerView
        bpTicker = findViewById(R.id.BP_label);
        // Customize the TickerView style (optional)
        bpTicker.setCharacterLists(TickerUtils.provideNumberList());
        bpTicker.setAnimationDuration(500);

        walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));
        bpText = String.format(getString(R.string.BP), formatNumber(bpPoints));
        bpTicker.setText(bpText);
    }

    /**
     * Loads the first interstitial with a test device id and reloads after each close, so one is
     * ready for the next show; opening an ad pauses the music.
     */
    private void setupAds() {
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                if (musicService != null) {
                    // Pause the music
                    musicService.pauseMusic();
                }
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
            }
        });
    }

    /**
     * Unrestricted draw: rotationDegrees is 720 to 1439, two to four turns, and endAngle is the
     * nearest whole-turn multiple, with 900 and 1260 as the cut points. Example: 1000 gives
     * endAngle 1080, and 800 gives 720.
     */
    private void chooseSpinAngle() {
        rotationDegrees = spinRandom.nextInt(720) + 720;

        if (rotationDegrees <= 900) {
            endAngle = 720;
        }
        if (rotationDegrees > 900 && rotationDegrees <= 1260) {
            endAngle = 1080;
        }
        if (rotationDegrees > 1260) {
            endAngle = 1440;
        }
    }

    /**
     * While spinsSinceReset is 15 or less, a pattern is picked and each draw is repeated until it
     * falls outside that pattern's excluded ranges. Pattern 1 keeps 729..814 and 1089..1147;
     * pattern 2 keeps 729..868 and 1089..1228. Past 15 the draw is unrestricted and the count is
     * reset.
     */
    private void chooseSpinAngleWithRules() {
        if (spinsSinceReset <= 15) {
            // Pick one of two angle patterns (1 or 2)
            int choice = choiceRandom.nextInt(2) + 1;
            // Each of the 1440 passes replaces rotationDegrees, so only the last pass's value
            // counts. Pattern 1 leaves remainders 9..94, which are angles 266..351 in
            // determinePrize; pattern 2 leaves remainders 9..148, angles 212..351. Example: 800
            // gives angle 280 and prizeIndex 12.
            for (int i = 0; i < 1440; i++) {
                rotationDegrees = spinRandom.nextInt(720) + 720;
                if (choice == 1) {
                    // Regenerate rotationDegrees until it is not in the specified ranges
                    while ((rotationDegrees >= 720 && rotationDegrees <= 728)
                            || (rotationDegrees >= 815 && rotationDegrees <= 1088)
                            || (rotationDegrees >= 1148 && rotationDegrees <= 1440)) {
                        rotationDegrees = spinRandom.nextInt(720) + 720;
                    }
                }
                if (choice == 2) {
                    // Regenerate rotationDegrees until it is not in the specified ranges
                    while ((rotationDegrees >= 720 && rotationDegrees <= 728)
                            || (rotationDegrees >= 869 && rotationDegrees <= 1088)
                            || (rotationDegrees >= 1229 && rotationDegrees <= 1440)) {
                        rotationDegrees = spinRandom.nextInt(720) + 720;
                    }
                }
            }
        } else {
            rotationDegrees = spinRandom.nextInt(720) + 720;
            // The next spin start raises spinsSinceReset again, so the first cycle has 16 limited
            // draws and later cycles 15 before each free draw.
            spinsSinceReset = 0;
        }
        // Same nearest-whole-turn rule as chooseSpinAngle: a kept value of 729..868 settles back
        // to 720, and 1089..1228 settles to 1080.
        if (rotationDegrees <= 900) {
            endAngle = 720;
        }
        if (rotationDegrees > 900 && rotationDegrees <= 1260) {
            endAngle = 1080;
        }
        if (rotationDegrees > 1260) {
            endAngle = 1440;
        }
    }

    /**
     * Builds the long-press preview on crateView, so loadImages must run first. The two label
     * tickers get fixed texts once, while the name, price and drop-rate tickers are filled by
     * bindPeekListener at each peek; animation duration 0 makes text changes appear at once.
     */
    private void setupPeekView() {
        // Setup Peek and Pop
        peekView = new PeekAndPop.Builder(this)
                .peekLayout(R.layout.peek_view)
                .longClickViews(new View[]{crateView})
                .build();

        // Load text when in peek-n-pop
        View inner = peekView.getPeekView();
        peekImageView = inner.findViewById(R.id.peekAndPopImage);

        nameTicker = inner.findViewById(R.id.text_name);
        nameTicker.setCharacterLists(TickerUtils.provideNumberList());
        nameTicker.setAnimationDuration(0);
        nameTicker.setTypeface(overpassTypeface);

        priceTicker = inner.findViewById(R.id.price);
        priceTicker.setCharacterLists(TickerUtils.provideNumberList());
        priceTicker.setAnimationDuration(0);
        priceTicker.setTypeface(overpassTypeface);

        dropRateTicker = inner.findViewById(R.id.text_dropRate);
        dropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
        dropRateTicker.setAnimationDuration(0);
        dropRateTicker.setTypeface(overpassTypeface);

        TickerView price = inner.findViewById(R.id.text_price);
        price.setCharacterLists(TickerUtils.provideNumberList());
        price.setAnimationDuration(0);
        price.setText(getString(R.string.price));
        price.setTypeface(overpassTypeface);

        TickerView dropRate = inner.findViewById(R.id.drop_rate);
        dropRate.setCharacterLists(TickerUtils.provideNumberList());
        dropRate.setAnimationDuration(0);
        dropRate.setText(getString(R.string.drop_rate));
        dropRate.setTypeface(overpassTypeface);

        bindPeekListener();
    }

    /**
     * Installs a new listener on each call. The listener reads prizeStage, crateIndex, prizeIndex
     * and lastWinAmount when the peek opens, so it shows the values current at that moment.
     */
    private void bindPeekListener() {
        peekView.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View v, int position) {
                if (prizeStage == 0) {// crate not opened yet
                    ImageLoader.with(Equinox.this).load(R.drawable.equinox_crate).thumbnail(0.5f).apply(glideOptions).into(peekImageView);
                    crateName = String.format(getString(R.string.equinox_crate_name), formatNumber(crateIndex + 1));
                    nameTicker.setText(crateName);

                    // Price of the crate about to be spun, matching the BP step added at its spin
                    // start: crate 1 (crateIndex 0) shows 700 BP, and from the sixth crate on both
                    // are 7,000.
                    String[] prices = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};

                    if (crateIndex <= 5) {
                        priceTicker.setText(prices[crateIndex]);
                    } else {
                        priceTicker.setText("7,000 BP");
                    }

                    // The drop-rate labels are hidden for an unopened crate and shown again in the
                    // prize branch.
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    ImageLoader.with(Equinox.this)
                            .load(prizeDrawables[prizeIndex])
                            .thumbnail(0.5f)
                            .apply(glideOptions)
                            .into(peekImageView);
                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

                    nameTicker.setText(prizeNames[prizeIndex]);
                    dropRateTicker.setText(dropRates[prizeIndex]);
                    // lastWinAmount is shown as the item's price with a decimal comma, so 63.21
                    // appears as "63,21 $".
                    priceTicker.setText(String.format(Locale.GERMANY, "%.2f $", lastWinAmount));
                }
            }

            @Override
            public void onPop(View v, int position) {
                // Clearing on pop frees the preview image until the next peek loads it again.
                ImageLoader.with(Equinox.this).clear(peekImageView);
            }
        });
    }

    /**
     * Called at spin end, after determinePrize has fixed prizeIndex: adds that prize's bonus to
     * the wallet (prizeIndex 4 adds 63.21), then computes lastWinAmount for the peek.
     */
    private void awardPrize() {
        double bonus;
        // Define an array of bonus amounts corresponding to each prize
        double[] prizeBonuses = new double[]{0.00, 1763.84, 104.09, 19.34, 63.21, 8.05, 2.56, 5.99, 4.21, 0.60, 0.15, 0.08, 0.15, 0.06, 0.06};
        bonus = prizeBonuses[prizeIndex];
        walletBalance = (float) (walletBalance + bonus);
        // previousWallet is rebased when the settle starts and lowered with the wallet when a key is
        // bought, so this is the bonus just added, up to float rounding. Example: 1763.84 after the
        // Pan.
        lastWinAmount = walletBalance - previousWallet;
        bindPeekListener();// refresh the peek data with the new win amount
    }

    /**
     * Spins circleView from 0 to rotationDegrees over 5 seconds, slowing down; fillAfter keeps the
     * wheel at that final angle, which is where the settle animation starts. The start listener
     * credits BP and locks the button, and the end listener credits the wallet and reveals the
     * prize.
     */
    private void startSpinAnimation() {
        //rotate clockwise from 0 degrees to rotationDegrees, pivoting around the center of the wheel
        spinAnimation = new RotateAnimation(0, rotationDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(5000);
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(0);
        spinAnimation.setRepeatMode(Animation.RESTART);
        spinAnimation.setInterpolator(new DecelerateInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (sparkEffectState == 0) {
                    startSparkEffect();
                }
                //Load the shimmer view with the crate
                ImageLoader.with(Equinox.this).load(R.drawable.equinox_crate).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                crateShimmer.startShimmer();

                // The Timer runs the task on its own thread after 50 ms; the task cancels the
                // timer so the thread ends, and posts the view work to this Handler, made on the
                // UI thread, because views may only be touched there.
                final Handler shimmerHandler = new Handler();
                Timer shimmerTimer = new Timer();
                shimmerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        shimmerTimer.cancel();
                        shimmerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear the crate image
                                ImageLoader.with(Equinox.this).clear(crateView);
                            }
                        });
                    }
                }, 50);

                // BP step per spin: spins 1 to 5 add 700, 1,400, 2,800, 4,200 and 5,400, and every
                // later spin adds 7,000; index 0 is never read because the count is raised first.
                bpAwardCount++;
                int[] bpPointsValue = {0, 700, 1400, 2800, 4200, 5400, 7000};

                if (bpAwardCount <= 5) {
                    bpPoints += bpPointsValue[bpAwardCount];
                } else {
                    bpPoints += bpPointsValue[6];
                }
                bpText = String.format(getString(R.string.BP), formatNumber(bpPoints));
                bpTicker.setText(bpText);
                // Makes spinCount odd, so the next button tap goes to the settle branch.
                spinCount++;
                spinsSinceReset++;
                // Stays false for the 5-second spin; a tap in that time restyles the button as a
                // red GET CRATE.
                canOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Show an interstitial once at least two crates were spun
                if (adCounter >= 2) {
                    // adCounter is kept when no ad is loaded, so the show is tried again at the
                    // next spin end.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        adCounter = 0;
                    }
                }
                // Does nothing once the first tour has started.
                showSpotlight();
                awardPrize();
                if (sparkEffectState == 0) {
                    sparkEmitter.stopEmitting();
                }
                // The crate shimmer hands over to the circle shimmer. 150 ms later, by the same
                // Timer and Handler steps, the shimmer crate is cleared and the prize image zooms
                // in.
                crateShimmer.stopShimmer();
                circleShimmer.startShimmer();
                circleShimmer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).
                        playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).
                        playOn(findViewById(R.id.shimmer_crate));
                final Handler shimmerHandler = new Handler();
                Timer shimmerTimer = new Timer();
                shimmerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        shimmerTimer.cancel();
                        shimmerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear the shimmer crate view
                                ImageLoader.with(Equinox.this).clear((View) findViewById(R.id.shimmer_crate));

                                //Prize image
                                ImageLoader.with(Equinox.this).load(prizeDrawables[prizeIndex]).thumbnail(0.5f).apply(glideOptions).into(prizeImageView);
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).
                                        playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                }, 150);

                // Shows the wallet after awardPrize above has added the bonus.
                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));

                // Reopens the button and marks the prize as revealed, so the next tap starts the
                // settle; prizeStage above 0 makes the peek show the prize.
                canOpen = true;
                prizeRevealed = true;
                crateReady = false;
                prizeStage++;
                // The prize sound starts looping before the spin sound is released and keeps
                // playing until the settle starts.
                playPrizeSound();
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        //create the animation on the target ImageView
        circleView.startAnimation(spinAnimation);
    }

    /**
     * Turns the wheel from rotationDegrees to endAngle over 1 second at constant speed, for
     * example 1000 up to 1080 or 800 back to 720. The wheel then rests on a whole turn, so the
     * next spin, which starts from 0, does not jump. The start listener swaps the prize for the
     * crate and stops the prize sound; the end listener restores crateView and makes spinCount
     * even.
     */
    private void startSettleAnimation() {
        //rotate from the spin's end angle on to endAngle
        settleAnimation = new RotateAnimation(rotationDegrees, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        settleAnimation.setDuration(1000);
        settleAnimation.setFillAfter(true);
        settleAnimation.setRepeatCount(0);
        settleAnimation.setRepeatMode(Animation.RESTART);
        settleAnimation.setInterpolator(new LinearInterpolator());
        settleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (sparkEffectState == 0) {
                    startSmallSparkEffect();
                }
                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).
                        playOn(findViewById(R.id.prizeImage));

                final Handler shimmerHandler = new Handler();
                Timer shimmerTimer = new Timer();
                shimmerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        shimmerTimer.cancel();
                        shimmerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear the prize image
                                ImageLoader.with(Equinox.this).clear(prizeImageView);
                                //show the crate on top
                                ImageLoader.with(Equinox.this).load(R.drawable.equinox_crate).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).
                                        playOn(findViewById(R.id.shimmer_crate));
                            }
                        });
                    }
                }, 50);
                crateShimmer.startShimmer();
                circleShimmer.stopShimmer();
                circleShimmer.setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).
                        playOn(findViewById(R.id.shimmer_circle));
                // Cleared at once so that further taps during the settle do not start it again and
                // the peek shows the crate.
                prizeRevealed = false;
                prizeStage = 0;
                // Stop and release the prize sound player
                if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset(); // Reset the player
                    prizeSoundPlayer.release();
                    prizeSoundPlayer = null;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (sparkEffectState == 0) {
                    sparkEmitterSmall.stopEmitting();
                }
                crateShimmer.stopShimmer();
                ImageLoader.with(Equinox.this).load(R.drawable.equinox_crate).thumbnail(0.5f).apply(glideOptions).into(crateView);

                final Handler shimmerHandler = new Handler();
                Timer shimmerTimer = new Timer();
                shimmerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        shimmerTimer.cancel();
                        shimmerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear the shimmer crate view
                                ImageLoader.with(Equinox.this).clear((View) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).
                                        playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                }, 50);
                // Second increment of the cycle: spinCount is even again, so the next tap spins a
                // new crate.
                spinCount++;
                crateReady = true;
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        //create the animation on the target ImageView
        circleView.startAnimation(settleAnimation);
    }

    /**
     * Played once from onCreate. It ends at 1080, a whole number of turns, so fillAfter leaves the
     * wheel in the rest position that the first spin starts from; its end also loads the first
     * interstitial unless purchaseState is set.
     */
    private void startIdleSpin() {
        //rotate from a random angle between 1207 and 1276 degrees back to 1080 degrees
        int startSpinAngle = new Random().nextInt(70) + 1207;
        idleSpinAnimation = new RotateAnimation(startSpinAngle, 1080, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        idleSpinAnimation.setDuration(1500);
        idleSpinAnimation.setFillAfter(true);
        idleSpinAnimation.setRepeatCount(0);
        idleSpinAnimation.setRepeatMode(Animation.RESTART);
        idleSpinAnimation.setInterpolator(new LinearInterpolator());
        idleSpinAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Uses the open sound here; stopSpinSounds at the end releases it.
                playOpenSound();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (purchaseState == 0) {
                    setupAds();
                }
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        //create the animation on the target ImageView
        circleView.startAnimation(idleSpinAnimation);
    }

    /**
     * Starts three fire emitters that share the fire_hook parent and the same speed, spin and
     * acceleration settings but differ in drawable, angle range, scale and fade time; onStart
     * calls this once, on the first start.
     */
    private void startFireEffects() {
        // particles from the fire at the hook - 1st animation
        SparkEmitter fireRight = new SparkEmitter(this, 4, R.drawable.animated_fire_right, 4000L, R.id.fire_hook);
        fireRight.setScaleRange(0.7f, 1.2f);
        fireRight.setSpeedAndAngleRange(0.045f, 0.060f, 130, 270);
        fireRight.setRotationSpeedRange(90f, 180f);
        fireRight.setAcceleration(0.0000004f, 270);
        fireRight.setFadeOut(1000L, new AccelerateInterpolator());
        fireRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        // particles from the fire at the hook - 2nd animation
        SparkEmitter fireCenter = new SparkEmitter(this, 4, R.drawable.animated_fire_center, 4000L, R.id.fire_hook);
        fireCenter.setScaleRange(0.7f, 1.2f);
        fireCenter.setSpeedAndAngleRange(0.045f, 0.060f, 200, 360);
        fireCenter.setRotationSpeedRange(90f, 180f);
        fireCenter.setAcceleration(0.0000004f, 270);
        fireCenter.setFadeOut(1000L, new AccelerateInterpolator());
        fireCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        // particles from the fire at the hook - 3rd animation
        SparkEmitter fireLeft = new SparkEmitter(this, 4, R.drawable.animated_fire_left, 4000L, R.id.fire_hook);
        fireLeft.setScaleRange(0.65f, 0.8f);
        fireLeft.setSpeedAndAngleRange(0.045f, 0.060f, 250, 320);
        fireLeft.setRotationSpeedRange(90f, 180f);
        fireLeft.setAcceleration(0.0000004f, 270);
        fireLeft.setFadeOut(900L, new AccelerateInterpolator());
        fireLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    /**
     * Created anew at each spin start, replacing the previous emitter, and stopped at spin end;
     * both calls sit under the same sparkEffectState test.
     */
    private void startSparkEffect() {
        // spark particles while the wheel spins
        sparkEmitter = new SparkEmitter(this, 45, R.drawable.animated_spark, 300L, R.id.particle_hook);
        sparkEmitter.setScaleRange(0.7f, 1.3f);
        sparkEmitter.setSpeedAndAngleRange(0.070f, 0.160f, 0, 360);
        sparkEmitter.setRotationSpeedRange(90f, 180f);
        sparkEmitter.setInitialRotationRange(0, 360);
        sparkEmitter.setAcceleration(0.00013f, 180);
        sparkEmitter.setFadeOut(200L, new AccelerateInterpolator());
        sparkEmitter.oneShot(findViewById(R.id.spark_particle), 45);
    }

    /**
     * Same settings as startSparkEffect but with 30 instead of 45 and 250 instead of 300; created
     * at settle start and stopped at settle end.
     */
    private void startSmallSparkEffect() {
        // smaller spark burst while the wheel settles
        sparkEmitterSmall = new SparkEmitter(this, 30, R.drawable.animated_spark, 250L, R.id.particle_hook);
        sparkEmitterSmall.setScaleRange(0.7f, 1.3f);
        sparkEmitterSmall.setSpeedAndAngleRange(0.070f, 0.160f, 0, 360);
        sparkEmitterSmall.setRotationSpeedRange(90f, 180f);
        sparkEmitterSmall.setInitialRotationRange(0, 360);
        sparkEmitterSmall.setAcceleration(0.00013f, 180);
        sparkEmitterSmall.setFadeOut(200L, new AccelerateInterpolator());
        sparkEmitterSmall.oneShot(findViewById(R.id.spark_particle), 30);
    }

    /**
     * Replaces the default back action. The first press fades in the gears and, one second later,
     * opens SelectCrateActivity and finishes this activity; backPressCount makes later presses do
     * nothing, so the exit is scheduled once.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            // Show the gear animation view and background view
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            // Fade in the gear animation view
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            // Fade in the background view
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));
            final Handler gearHandler = new Handler();
            Timer gearTimer = new Timer();
            gearTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    gearTimer.cancel();
                    gearHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Return to the crate selection after a delay
                            Intent intent = new Intent(Equinox.this, SelectCrateActivity.class);
                            startActivity(intent);
                            finish();
                            ScreenTransition.animate(Equinox.this);
                        }
                    });
                }
            }, 1000);
            backPressCount++;
        }
    }

    /**
     * Receives only the wallet and BP label taps registered in setupTapTargets; the open button
     * has its own listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wallet_and_text:
                handleWalletClick();
                break;
            case R.id.BP_label:
                handleBpClick();
        }
    }

    /**
     * Order matters here. Stored values load first because later steps test them, glideOptions
     * exists before any image load, loadImages runs before setupPeekView needs crateView, and the
     * typeface is created before the peek tickers use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);
        interstitialAd = new InterstitialAd(Equinox.this);
        interstitialAd.setAdUnitId(this.getString(R.string.interstitialAd_id));

        loadPreferences();
        loadPrizeCounters();

        // Glide options shared by all image loads
        glideOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        crateShimmer = findViewById(R.id.shimmer_view_crate);
        circleShimmer = findViewById(R.id.shimmer_circle);

        // Sets the baseline so the first spin's lastWinAmount is just its bonus.
        previousWallet = walletBalance;
        //set a new Random to get all possible rotation wheel directions
        spinRandom = new Random();
        choiceRandom = new Random();

        // Start the background music service
        if (toggleState == 0) {
            // The bind completes asynchronously, so musicService stays null until
            // onServiceConnected runs.
            bindMusicService();
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(Equinox.this, MusicService.class);
            startService(serviceIntent);
        }
        loadImages();
        setupTickers();
        //Custom font for tick-tick style
        Typeface bombardierTypeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        overpassTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
        bpTicker.setTypeface(bombardierTypeface);
        walletTicker.setTypeface(bombardierTypeface);

        if (toggleState == 0) {
            screenMonitor = new ScreenStateMonitor(this);
            // Both screen events pause the music through the service when it is connected.
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
                    if (musicService != null) {
                        // Pause the music when the screen state changes
                        musicService.pauseMusic();
                    }
                }

                @Override
                public void onScreenOn() {
                    if (musicService != null) {
                        // Pause the music when the screen state changes
                        musicService.pauseMusic();
                    }
                }
            });
            screenMonitor.startMonitoring();
        }

        // Setup Peek and Pop
        setupPeekView();
        // Runs while the remaining views are set up; its end also triggers setupAds.
        startIdleSpin();

        //Button Open setup
        // Get the buttons from the layout using findViewById()
        openButton = findViewById(R.id.btn_open);
        setupTapTargets();
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (spinCount % 2 == 0) {//1st click if the current counter is even
                    // gameplayMode 0 uses the limited draws; other values draw freely.
                    if (gameplayMode == 0) {
                        chooseSpinAngleWithRules();//give angle to rotate it to any random spot on the wheel
                    } else {
                        chooseSpinAngle();
                    }
                    final int wheelAngle = 360 - (rotationDegrees % 360);//360 - % to rotate it in the right direction
                    // The prize is fixed here, before the spin starts, from the angle the wheel
                    // will stop at: rotationDegrees 1150 leaves 70, giving angle 290 and
                    // prizeIndex 12.
                    determinePrize(wheelAngle);//determine the prize based on the rotation angle value
                    startSpinAnimation();//start spinning the wheel
                    playSpinSound();//Play the spinning wheel sound
                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");
                    // adCounter and crateIndex rise at the tap, before the spin's start listener
                    // runs, so after the settle the peek already names the next crate.
                    adCounter++;
                    crateIndex++;//counts the crates that have been opened
                    // These two move only from 0 to 1, here; savePrizeCounters stores them.
                    if (weaponCounter == 0) {weaponCounter++;}
                    if (equinoxCounter == 0) {equinoxCounter++;}
                } else {//user can open the equinox after the animations has ended
                    // True only between spin end and settle start, so a tap during the spin or the
                    // settle does not start a settle.
                    if (prizeRevealed) {
                        startSettleAnimation();
                        bindPeekListener();
                        // Rebases the wallet baseline before the next spin credits a bonus.
                        previousWallet = walletBalance;
                        playOpenSound();
                    }
                    // canOpen is false only during the spin, so the red style appears for taps
                    // made while the wheel turns.
                    if (canOpen) {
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
     * Detaches the listeners, then stops and releases every player and unbinds and stops
     * MusicService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanupListeners();
        releaseSounds();
    }

    /**
     * Saves counters, wallet and BP each time the activity leaves the foreground, and holds
     * pending image requests until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseSounds();
        savePrizeCounters();
        ImageLoader.with((Context) this).pauseRequests();
    }

    /**
     * Restarts sounds and music and lets held image requests continue.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumeSounds();
        ImageLoader.with((Context) this).resumeRequests();
    }

    /**
     * When enabled, the stars view follows start and stop on API 21 and above; on the first start
     * only, the crate image and fire effects load 150 ms later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (starsState == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((AnimatedStarsView) findViewById(R.id.stars_white)).onStart();
            }
        }
        if (firstStart) {
            // Load the crates
            final Handler eqHandler = new Handler();
            Timer eqTimer = new Timer();
            eqTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    eqTimer.cancel();
                    eqHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fireEffectState == 0) {
                                startFireEffects();
                            }
                            firstStart = false;
                            ImageLoader.with(Equinox.this).load(R.drawable.equinox_crate).thumbnail(0.5f).apply(glideOptions).into(crateView);
                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).
                                    playOn(findViewById(R.id.crateImage));
                        }
                    });
                }
            }, 150);
        }
        final Handler balancesHandler = new Handler();
        Timer balancesTimer = new Timer();
        balancesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                balancesTimer.cancel();
                balancesHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }, 150);
    }

    /**
     * Uses the same tests as onStart, so the stars view is stopped only where it was started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (starsState == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((AnimatedStarsView) findViewById(R.id.stars_white)).onStop();
            }
        }
    }
}
