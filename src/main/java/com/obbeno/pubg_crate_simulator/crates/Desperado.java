/*
 * Runs one crate-opening screen. A tap on the open button picks a spin angle and maps it to one of
 * 22 prizes, then spins a circle image to that angle, reveals the prize, adds its value to a
 * wallet and adds battle points; the next tap spins the circle back and brings the crate image
 * back. The parity of tapCount decides whether a tap opens or returns, while crateReady,
 * prizeShowing and spinPhaseCount, set by the animation listeners, steer the button label and what
 * the long-press peek shows. Wallet, BP, keys and feature flags are read from SharedPreferences in
 * onCreate; drop counts, wallet and BP are written back on every pause, and key conversions write
 * at once. Two taps on the wallet or BP view trade 500 of money or 100,000 BP for a key, and
 * sounds and background music follow the activity lifecycle.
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

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
 * Acts as the click listener only for the wallet group and BP label, wired in setupTapTargets; the
 * open button gets its own anonymous listener in onCreate.
 */
public class Desperado extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Battle points, read from the "MybP" file. Each open spin adds an amount from bpIncrements
     * when it starts, and convertBpToKey takes 100,000 away per key.
     */
    private int bpTotal = 0;
    private TickerView bpLabel;
    /**
     * Label text, always rebuilt from R.string.BP with formatNumber, so a total of 21500 is shown
     * with US grouping as 21,500.
     */
    private String bpText;
    /**
     * backPressCount lets onBackPressed act only once, because nothing resets it. inventoryCounter
     * and desperadoCounter are only ever raised from 0 to 1 on an open; loadDropCounts and
     * saveDropCounts carry them across sessions.
     */
    private int backPressCount, inventoryCounter, desperadoCounter;
    /**
     * Each player is created anew for every play and nulled once released, so a null field means
     * that channel is idle; pauseSounds, resumeSounds and stopSpinSounds all test for null first.
     */
    private MediaPlayer prizeSoundPlayer, openSpinPlayer, secondSpinPlayer;
    private Typeface labelTypeface;
    /**
     * Flags read in loadPreferences, where 0, also the default when nothing is stored, means on:
     * toggleFlag 0 binds music and the screen monitor, muteCrateFlag 0 plays crate sounds,
     * gameplayFlag 0 uses pickSpinAngle instead of pickRandomAngle, and fireFlag, sparkFlag and
     * starsFlag 0 run those effects.
     */
    private int toggleFlag, muteCrateFlag, gameplayFlag, fireFlag, sparkFlag;
    /**
     * dropNCount counts drops of drawable desN, not of prizeIndex N; setPrizeFromAngle does the
     * mapping, and the counts are kept in files "D1" to "D22" under keys "d1" to "d22".
     */
    private int starsFlag, drop1Count, drop2Count, drop3Count, drop4Count;
    private int drop5Count, drop6Count, drop7Count, drop8Count, drop9Count, drop10Count;
    private int drop11Count, drop12Count, drop13Count, drop14Count, drop15Count;
    private int drop16Count, drop17Count, drop18Count, drop19Count, drop20Count;
    private int drop21Count, drop22Count;
    private MusicService musicService;
    /**
     * walletBalance is the money total. lastWalletBalance is the balance at the last return tap or
     * at onCreate, lowered by 500 for each key bought. lastPrizeValue is their difference, shown
     * as the price in the peek while a prize is up.
     */
    private float walletBalance = 0.0f, lastWalletBalance = 0.0f, lastPrizeValue = 0.0f;
    private TickerView walletLabel;
    /**
     * keyCount is saved to "MyKeys" after each conversion. A purchaseCount of 0 makes the idle
     * spin load interstitial ads.
     */
    private int keyCount = 0, purchaseCount = 0;
    private ScreenStateMonitor screenMonitor;
    /**
     * Stays 0 until the tutorial starts; once 1 has been saved in "MySpotlight", loadPreferences
     * keeps later sessions from showing it again.
     */
    private int spotlightShown = 0;
    private FancyButton openButton;
    /**
     * spinAngle is the end angle of the open spin, 720 to 1439 from both pickers; prizeIndex
     * selects the entry in the four parallel prize arrays and is 1 to 22 once an open has run;
     * tapCount is even when the next tap opens; spinCount counts open spins since pickSpinAngle
     * last reset it.
     */
    private int spinAngle = 0, prizeIndex = 0, tapCount = 0, spinCount = 0;
    /**
     * crateReady is false from the start of an open spin to its end; prizeShowing is true from the
     * end of an open spin until a return spin starts; introPending lets onStart run the crate
     * intro once; showCrateImage tells resumeSounds which image to pulse.
     */
    private boolean crateReady = true, prizeShowing = false, introPending = true,
            showCrateImage = true;
    /**
     * consecutiveOpenCount gates the interstitial at 3; crateOpenCount sets the crate name and
     * price in the peek; prizeRevealCount picks the BP increment. crateOpenCount and
     * prizeRevealCount each rise once per open, the first on the tap and the second at spin start.
     */
    private int consecutiveOpenCount = 0, crateOpenCount = 0, prizeRevealCount = 0;
    /**
     * spinPhaseCount is 0 while the crate is in view and above 0 once a prize is revealed, which
     * is what onPeek branches on. bpPressCount and walletPressCount record the first of the two
     * confirming taps.
     */
    private int spinPhaseCount = 0, bpPressCount = 0, walletPressCount = 0;
    private SparkEmitter sparkBurst, smallSparkBurst;
    private PeekAndPop peekView;
    private TickerView peekNameView, peekPriceView, peekDropRateView;
    private String crateName;
    private ImageView prizeImageView, crateImageView, circleImageView, peekImageView;
    private RotateAnimation openSpinAnimation, returnSpinAnimation, idleSpinAnimation;
    private InterstitialAd interstitialAd;
    /**
     * patternRandom only chooses between the two angle patterns in pickSpinAngle; rotationRandom
     * draws every spin angle.
     */
    private Random patternRandom, rotationRandom;
    private ShimmerFrameLayout crateShimmer, circleShimmer;
    /**
     * Skips both the disk and memory caches for every image this screen loads; onCreate builds it
     * before loadImages, its first user.
     */
    private RequestOptions imageOptions;
    /**
     * volumeFactor = ln(45) / ln(50) ≈ 3.807 / 3.912 ≈ 0.973, so the spin sounds play at about 1.5
     * − 0.973 ≈ 0.53 per channel, and the prize sound at 1.2 − 0.973 ≈ 0.23.
     */
    private final int maxVolume = 50;
    private final float volumeFactor = (float) (Math.log(maxVolume - 5) /
            Math.log(maxVolume));
    /**
     * Playback positions saved by pauseSounds and restored with seekTo in resumeSounds.
     */
    private int openSpinPosition = 0, secondSpinPosition = 0, prizeSoundPosition = 0;
    /**
     * The whole-turn angle, 720, 1080 or 1440, where the return spin stops; both angle pickers set
     * it from spinAngle.
     */
    private int targetRotation;
    /**
     * Index 0 holds no prize, so that prizeIndex 1 to 22 lines up with setPrizeFromAngle.
     * prizeNames, dropRates and itemValues in applyPrizeValue follow the same order, so an entry
     * moved here must move in all four.
     */
    private final int[] prizeDrawables = {
            0,
            R.drawable.des6,
            R.drawable.des11,
            R.drawable.des12,
            R.drawable.des14,
            R.drawable.des1,
            R.drawable.des5,
            R.drawable.des8,
            R.drawable.des7,
            R.drawable.des21,
            R.drawable.des13,
            R.drawable.des10,
            R.drawable.des3,
            R.drawable.des19,
            R.drawable.des4,
            R.drawable.des16,
            R.drawable.des17,
            R.drawable.des18,
            R.drawable.des9,
            R.drawable.des15,
            R.drawable.des22,
            R.drawable.des2,
            R.drawable.des20
    };
    /**
     * Names shown by onPeek for the revealed prize, one per prizeDrawables entry.
     */
    private final String[] prizeNames = {
            "",
            "Cloth Mask (Leopard)",
            "Leather Hoodie (Black)",
            "Leather Hoodie (White)",
            "Long-Sleeved Leather Shirt",
            "Aviator Sunglasses",
            "Checkered Jacket",
            "Horn-Rimmed Glasses (Brown)",
            "Horn-Rimmed Glasses (Black)",
            "Training Pants (Light Blue)",
            "Long Leather Boots (Brown)",
            "Leather Boots (Brown)",
            "Baggy Pants (Brown)",
            "Striped Shirt (Gray)",
            "Beanie (Brown)",
            "Punk Knuckle Gloves (Red)",
            "Sleeveless Turtleneck (Black)",
            "Sleeveless Turtleneck (Gray)",
            "Leather Boots (Black)",
            "Punk Knuckle Gloves (Black)",
            "Wide Pants (Red)",
            "Baggy Pants (Black)",
            "Striped Tank-top"
    };
    /**
     * Display text for the peek view only; which prize drops is decided by the spin angle, not by
     * these strings.
     */
    private final String[] dropRates = {
            "",
            "0.16%",
            "0.32%",
            "0.32%",
            "0.60%",
            "1.30%",
            "1.30%",
            "2.50%",
            "4.50%",
            "4.50%",
            "5.00%",
            "5.00%",
            "5.00%",
            "5.00%",
            "5.00%",
            "7.00%",
            "7.00%",
            "7.50%",
            "7.50%",
            "7.50%",
            "7.50%",
            "8.00%",
            "8.00%"
    };
    /**
     * Set right after bindService so that unbindMusicService unbinds at most once per bind.
     */
    private boolean musicBound = false;
    /**
     * Holds the service reference only between connect and disconnect; binding completes after
     * onCreate returns, so every caller checks musicService for null.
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
     * Adds the press effect to the open button, BP label and wallet group, and routes BP and
     * wallet taps to onClick. openButton must already be assigned, which onCreate does just before
     * calling this.
     */
    private void setupTapTargets() {
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    /**
     * Called at the end of every open spin, but only acts while spotlightShown is 0. The
     * callback's onStarted() sets it to 1, and onEnded() writes it to "MySpotlight", which loadPreferences reads
     * back. The branches use fixed pixel offsets per screen size; for example, 1080×1920 puts the
     * hold target at y = 960 − 160 = 800 with radius 420.
     */
    private void showSpotlightTutorial() {
        if (spotlightShown == 0) {
            final int deviceWidth = getResources().getDisplayMetrics().widthPixels;
            final int deviceHeight = getResources().getDisplayMetrics().heightPixels;

            int targetCenterY;
            float holdRadius;
            float iconRadius;
            // The first matching branch wins: exactly 480×800, then any 720-wide screen or
            // 768×1280, then screens at least 1080×1920, and every other size gets the middle
            // values.
            if (deviceWidth == 480 && deviceHeight == 800) {
                targetCenterY = deviceHeight / 2 - 50;
                holdRadius = 150f;
                iconRadius = 65f;
            } else if (deviceWidth == 720 || (deviceWidth == 768 && deviceHeight == 1280)) {
                targetCenterY = deviceHeight / 2 - 90;
                holdRadius = 220f;
                iconRadius = 80f;
            } else if (deviceWidth >= 1080 && deviceHeight >= 1920) {
                targetCenterY = deviceHeight / 2 - 160;
                holdRadius = 420f;
                iconRadius = 170f;
            } else {
                targetCenterY = deviceHeight / 2 - 120;
                holdRadius = 320f;
                iconRadius = 120f;
            }

            // Integer division happens before the float conversion, so on a 1080×1920 screen
            // centerX is 540, iconX is 154 rather than 154.29, and iconY is 80, which puts the
            // wallet target at x = 540 + 154 × 2.5 = 925.
            float centerX = deviceWidth / 2;
            float iconX = deviceWidth / 7;
            float iconY = deviceHeight / 24;

            SimpleTarget holdTarget = new SimpleTarget.Builder(this)
                    .setDuration(500)
                    .setPoint(centerX, targetCenterY)
                    .setShape(new Circle(holdRadius))
                    .setTitle("Press and hold")
                    .setDescription("To see details about your item!")
                    .build();

            SimpleTarget bpTarget = new SimpleTarget.Builder(this)
                    .setDuration(500)
                    .setPoint(iconX, iconY)
                    .setShape(new Circle(iconRadius))
                    .setTitle("Battle Points")
                    .setDescription("Tap here to convert your BP into keys!")
                    .build();

            SimpleTarget walletTarget = new SimpleTarget.Builder(this)
                    .setDuration(500)
                    .setPoint(centerX + iconX * 2.5f, iconY)
                    .setShape(new Circle(iconRadius))
                    .setTitle("Wallet")
                    .setDescription("Tap here to convert your money into keys!")
                    .build();

            // Shows the hold, BP and wallet targets in that order; a touch outside the highlight
            // closes the tutorial.
            Spotlight.with(this)
                    .setOverlayColor(R.color.spotlight)
                    .setDuration(1000L)
                    .setAnimation(new DecelerateInterpolator(2f))
                    .setTargets(new SimpleTarget[]{holdTarget, bpTarget, walletTarget})
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                        @Override
                        public void onStarted() {
                            // Set on start, so onEnded stores 1 even when the user closes the
                            // tutorial early.
                            spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            SharedPreferences prefs = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("Spotlight", spotlightShown);
                            editor.apply();
                        }
                    })
                    .start();
        }
    }

    /**
     * Creates a fresh player for each open. With muteCrateFlag non-zero nothing is created, and
     * the field keeps its previous value, which is null once stopSpinSounds has run.
     */
    private void playOpenSpinSound() {
        if (muteCrateFlag == 0) {
            openSpinPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSpinPlayer.setVolume(1.5f - volumeFactor, 1.5f - volumeFactor);
            openSpinPlayer.start();
        }
    }

    /**
     * Plays the same sound as playOpenSpinSound on a separate player, at the start of the idle
     * spin and on a return tap, so releasing one player leaves the other alone.
     */
    private void playSecondSpinSound() {
        if (muteCrateFlag == 0) {
            secondSpinPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            secondSpinPlayer.setVolume(1.5f - volumeFactor, 1.5f - volumeFactor);
            secondSpinPlayer.start();
        }
    }

    /**
     * Loops until startReturnSpin or releaseSounds stops it; the open spin's end starts it just
     * before the spin players are released.
     */
    private void playPrizeSound() {
        if (muteCrateFlag == 0) {
            prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
            prizeSoundPlayer.setVolume(1.2f - volumeFactor, 1.2f - volumeFactor);
            prizeSoundPlayer.setLooping(true);
            prizeSoundPlayer.start();
        }
    }

    /**
     * Called from onPause. Playing players are paused and their positions kept for resumeSounds;
     * the prize player is only paused, never released, here.
     */
    private void pauseSounds() {
        if (openSpinPlayer != null && openSpinPlayer.isPlaying()) {
            openSpinPlayer.pause();
            openSpinPosition = openSpinPlayer.getCurrentPosition();
        } else if (openSpinPlayer != null) {
            // A spin player that is no longer playing has finished; it is released so that
            // resumeSounds does not play it again.
            openSpinPlayer.release();
            openSpinPlayer = null;
        }

        if (secondSpinPlayer != null && secondSpinPlayer.isPlaying()) {
            secondSpinPlayer.pause();
            secondSpinPosition = secondSpinPlayer.getCurrentPosition();
        } else if (secondSpinPlayer != null) {
            secondSpinPlayer.release();
            secondSpinPlayer = null;
        }

        if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.pause();
            prizeSoundPosition = prizeSoundPlayer.getCurrentPosition();
        }

        // Music is paused only when the screen is off or PowerManager is unavailable, so leaving
        // the screen with the display on leaves the music service playing.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean shouldStopMusic = powerManager == null || !powerManager.isScreenOn();

        if (shouldStopMusic && musicService != null) {
            musicService.pauseMusic();
        }
    }

    /**
     * Called from onResume, also on the first launch when every player is still null. Any player
     * left non-null is restarted from its saved position, music resumes whenever the service is
     * connected, and the visible image gets a pulse.
     */
    private void resumeSounds() {
        if (openSpinPlayer != null && !openSpinPlayer.isPlaying()) {
            openSpinPlayer.seekTo(openSpinPosition);
            openSpinPlayer.start();
        }

        if (secondSpinPlayer != null && !secondSpinPlayer.isPlaying()) {
            secondSpinPlayer.seekTo(secondSpinPosition);
            secondSpinPlayer.start();
        }

        if (prizeSoundPlayer != null && !prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.seekTo(prizeSoundPosition);
            prizeSoundPlayer.start();
        }

        if (musicService != null) {
            musicService.resumeMusic();
        }

        YoYo.AnimationComposer animation;
        // showCrateImage is true before the first open and after a return spin ends, so the crate
        // pulses then; otherwise the prize image does.
        if (showCrateImage) {
            animation = YoYo.with(Techniques.Pulse).duration(1100).repeat(0);
            animation.playOn(findViewById(R.id.crateImage));
        } else {
            animation = YoYo.with(Techniques.Pulse).duration(1100).repeat(0);
            animation.playOn(findViewById(R.id.prizeImage));
        }
    }

    // Stop spin sound when spin/animation ends
    private void stopSpinSounds() {
        // Stop open spin sound independently
        if (openSpinPlayer != null) {
            // A player that is still playing is stopped. One that has already reached its end is
            // released and nulled too.
            if (openSpinPlayer.isPlaying())
                openSpinPlayer.stop();
            // The player is reset before release and the field nulled so that pauseSounds and
            // resumeSounds skip this channel. This runs at the end of every open, return and idle
            // spin.
            openSpinPlayer.reset();
            openSpinPlayer.release();
            openSpinPlayer = null;
        }

        // Stop second spin sound independently
        if (secondSpinPlayer != null) {
            if (secondSpinPlayer.isPlaying())
                secondSpinPlayer.stop();
            secondSpinPlayer.reset();
            secondSpinPlayer.release();
            secondSpinPlayer = null;
        }
    }

    // Full release when activity is destroyed
    private void releaseSounds() {
        // Each finally nulls its field even when stop or release throws.
        try {
            if (openSpinPlayer != null) {
                openSpinPlayer.stop();
                openSpinPlayer.reset();
                openSpinPlayer.release();
            }
        } finally {
            openSpinPlayer = null;
        }

        try {
            if (secondSpinPlayer != null) {
                secondSpinPlayer.stop();
                secondSpinPlayer.reset();
                secondSpinPlayer.release();
            }
        } finally {
            secondSpinPlayer = null;
        }

        try {
            if (prizeSoundPlayer != null) {
                prizeSoundPlayer.stop();
                prizeSoundPlayer.reset();
                prizeSoundPlayer.release();
            }
        } finally {
            prizeSoundPlayer = null;
        }

        // Unbinds only if bindMusicService ran, then asks the system to stop the service whether
        // or not this screen started it.
        unbindMusicService();
        Intent intent = new Intent();
        intent.setClass(Desperado.this, MusicService.class);
        stopService(intent);
    }

    /**
     * Detaches every listener set by onCreate, setupPeekListener and the spin methods; the null
     * checks skip animations that were never created.
     */
    private void removeListeners() {
        openButton.setOnClickListener(null);
        peekView.setOnGeneralActionListener(null);
        if (openSpinAnimation != null) {
            openSpinAnimation.setAnimationListener(null);
        }
        if (returnSpinAnimation != null) {
            returnSpinAnimation.setAnimationListener(null);
        }
        if (idleSpinAnimation != null) {
            idleSpinAnimation.setAnimationListener(null);
        }
        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);
        // screenMonitor exists only when toggleFlag was 0 in onCreate, hence the same check
        // here.
        if (toggleFlag == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    /**
     * Needs at least 500 in the wallet. Below that it only reports the shortfall in German number
     * format, so a balance of 120.50 gives "You need 379,50$ more to get a KEY!".
     */
    private void convertWalletToKey() {
        String remainingText;
        if (walletBalance < 500.0) {
            float remaining = 500 - walletBalance;
            remainingText = String.format(Locale.GERMANY, " %.2f$", remaining);
            // The styled toast is used from KitKat on; older releases get a plain Toast.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Desperado.this, "You need" + remainingText +
                        " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "You need" + remainingText +
                        " more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }


        // Two taps are needed: the first with 500 or more sets walletPressCount, the second
        // converts and writes the wallet and keys at once. The count is cleared only by a
        // conversion. With 620, tap one warns and tap two leaves 120 and adds one key.
        if (walletPressCount == 0 && walletBalance >= 500) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Desperado.this, "Press again to get a KEY.", Toast.LENGTH_SHORT,
                        StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT).show();
            }
            walletPressCount++;
        } else if (walletPressCount >= 1 && walletBalance >= 500) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Desperado.this, "You got one KEY!", Toast.LENGTH_SHORT,
                        StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
            }
            walletBalance = walletBalance - 500;
            // Lowering the baseline too keeps lastPrizeValue, which is walletBalance −
            // lastWalletBalance, unchanged by the purchase.
            lastWalletBalance = lastWalletBalance - 500;
            keyCount++;
            walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));
            walletPressCount = 0;
            // store wallet finance in SharedPreferences
            SharedPreferences wallet = Desperado.this.getSharedPreferences("MyWallet", MODE_PRIVATE);
            SharedPreferences.Editor wallet_editor = wallet.edit();
            wallet_editor.putFloat("wallet", walletBalance);
            wallet_editor.apply();
            // store number of keys in SharedPreferences
            SharedPreferences keys = Desperado.this.getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor keys_editor = keys.edit();
            keys_editor.putInt("keys", keyCount);
            keys_editor.apply();

        }
    }

    /**
     * Same two-tap flow as convertWalletToKey with a 100,000 BP threshold; with 42,000 BP the
     * shortfall 58,000 goes through formatNumber into R.string.neededBP as "58,000".
     */
    private void convertBpToKey() {
        String neededMoreStr;
        if (bpTotal < 100000) {
            int neededMore = 100000 - bpTotal;
            neededMoreStr = String.format(getString(R.string.neededBP), formatNumber(neededMore));
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Desperado.this, neededMoreStr + " BP more to get a KEY!", Toast.LENGTH_LONG,
                        StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), neededMoreStr + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }

        if (bpPressCount == 0 && bpTotal >= 100000) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Desperado.this, "Press again to get a KEY.", Toast.LENGTH_SHORT,
                        StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT).show();
            }
            bpPressCount++;
        } else if (bpPressCount >= 1 && bpTotal >= 100000) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Desperado.this, "You got one KEY!", Toast.LENGTH_SHORT,
                        StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
            }
            // Only BP and keys change here; the label and both preference files are updated right
            // away rather than at onPause.
            bpTotal = bpTotal - 100000;
            keyCount++;
            bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
            bpLabel.setText(bpText);
            bpPressCount = 0;
            //store points in SharedPreferences
            SharedPreferences battle_points = Desperado.this.getSharedPreferences("MybP", MODE_PRIVATE);
            SharedPreferences.Editor battle_points_edit = battle_points.edit();
            battle_points_edit.putInt("bP", bpTotal);
            battle_points_edit.apply();
            // store keys in SharedPreferences
            SharedPreferences keys = Desperado.this.getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor keys_editor = keys.edit();
            keys_editor.putInt("keys", keyCount);
            keys_editor.apply();

        }
    }

    /**
     * Each value lives in its own preferences file and defaults to 0 when absent, which for the
     * flags means the feature is on and for spotlightShown means the tutorial will run. onCreate
     * calls this first because the music binding, tickers and screen monitor read these fields.
     */
    private void loadPreferences() {
        // load wallet finance
        SharedPreferences wallet = getSharedPreferences("MyWallet", MODE_PRIVATE);
        walletBalance = wallet.getFloat("wallet", 0);

        // load battle points
        SharedPreferences battle_points = getSharedPreferences("MybP", MODE_PRIVATE);
        bpTotal = battle_points.getInt("bP", 0);

        // load purchase state
        SharedPreferences purchases = getSharedPreferences("MyPurchase", 0);
        // Mode 0 is the value of MODE_PRIVATE.
        purchaseCount = purchases.getInt("purchase", 0);

        // load keys
        SharedPreferences keys = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keyCount = keys.getInt("keys", 0);

        // load spotlight indicator
        SharedPreferences spotlight = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = spotlight.getInt("Spotlight", 0);

        // load toggle indicator
        SharedPreferences toggle = getSharedPreferences("MyToggle", MODE_PRIVATE);
        toggleFlag = toggle.getInt("toggle", 0);

        // load crate sound mute indicator
        SharedPreferences mute_crate = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        muteCrateFlag = mute_crate.getInt("MuteCrate", 0);

        // load gameplay toggle indicator
        SharedPreferences gameplay_toggle = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplayFlag = gameplay_toggle.getInt("gameplay", 0);

        // load fire toggle indicator
        SharedPreferences fire_toggle = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireFlag = fire_toggle.getInt("fire", 0);

        // load sparks toggle indicator
        SharedPreferences spark_toggle = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparkFlag = spark_toggle.getInt("spark", 0);

        // load stars toggle indicator
        SharedPreferences stars_toggle = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsFlag = stars_toggle.getInt("stars", 0);
    }

    /**
     * Reads the 22 drop counts and both counters on a background thread through AsyncTask.execute;
     * onCreate continues without waiting for it.
     */
    private void loadDropCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // load drop counts from SharedPreferences
                // load first item drop count
                SharedPreferences drop1 = getSharedPreferences("D1", MODE_PRIVATE);
                drop1Count = drop1.getInt("d1", 0);

                // load second item drop count
                SharedPreferences drop2 = getSharedPreferences("D2", MODE_PRIVATE);
                drop2Count = drop2.getInt("d2", 0);

                // load third item drop count
                SharedPreferences drop3 = getSharedPreferences("D3", MODE_PRIVATE);
                drop3Count = drop3.getInt("d3", 0);

                // load fourth item drop count
                SharedPreferences drop4 = getSharedPreferences("D4", MODE_PRIVATE);
                drop4Count = drop4.getInt("d4", 0);

                // load fifth item drop count
                SharedPreferences drop5 = getSharedPreferences("D5", MODE_PRIVATE);
                drop5Count = drop5.getInt("d5", 0);

                // load sixth item drop count
                SharedPreferences drop6 = getSharedPreferences("D6", MODE_PRIVATE);
                drop6Count = drop6.getInt("d6", 0);

                // load seventh item drop count
                SharedPreferences drop7 = getSharedPreferences("D7", MODE_PRIVATE);
                drop7Count = drop7.getInt("d7", 0);

                // load eighth item drop count
                SharedPreferences drop8 = getSharedPreferences("D8", MODE_PRIVATE);
                drop8Count = drop8.getInt("d8", 0);

                // load ninth item drop count
                SharedPreferences drop9 = getSharedPreferences("D9", MODE_PRIVATE);
                drop9Count = drop9.getInt("d9", 0);

                // load tenth item drop count
                SharedPreferences drop10 = getSharedPreferences("D10", MODE_PRIVATE);
                drop10Count = drop10.getInt("d10", 0);

                // load eleventh item drop count
                SharedPreferences drop11 = getSharedPreferences("D11", MODE_PRIVATE);
                drop11Count = drop11.getInt("d11", 0);

                // load twelfth item drop count
                SharedPreferences drop12 = getSharedPreferences("D12", MODE_PRIVATE);
                drop12Count = drop12.getInt("d12", 0);

                // load thirteenth item drop count
                SharedPreferences drop13 = getSharedPreferences("D13", MODE_PRIVATE);
                drop13Count = drop13.getInt("d13", 0);

                // load fourteenth item drop count
                SharedPreferences drop14 = getSharedPreferences("D14", MODE_PRIVATE);
                drop14Count = drop14.getInt("d14", 0);

                // load fifteenth item drop count
                SharedPreferences drop15 = getSharedPreferences("D15", MODE_PRIVATE);
                drop15Count = drop15.getInt("d15", 0);

                // load sixteenth item drop count
                SharedPreferences drop16 = getSharedPreferences("D16", MODE_PRIVATE);
                drop16Count = drop16.getInt("d16", 0);

                // load seventeenth item drop count
                SharedPreferences drop17 = getSharedPreferences("D17", MODE_PRIVATE);
                drop17Count = drop17.getInt("d17", 0);

                // load eighteenth item drop count
                SharedPreferences drop18 = getSharedPreferences("D18", MODE_PRIVATE);
                drop18Count = drop18.getInt("d18", 0);

                // load nineteenth item drop count
                SharedPreferences drop19 = getSharedPreferences("D19", MODE_PRIVATE);
                drop19Count = drop19.getInt("d19", 0);

                // load twentieth item drop count
                SharedPreferences drop20 = getSharedPreferences("D20", MODE_PRIVATE);
                drop20Count = drop20.getInt("d20", 0);

                // load twenty first item drop count
                SharedPreferences drop21 = getSharedPreferences("D21", MODE_PRIVATE);
                drop21Count = drop21.getInt("d21", 0);

                // load twenty second item drop count
                SharedPreferences drop22 = getSharedPreferences("D22", MODE_PRIVATE);
                drop22Count = drop22.getInt("d22", 0);

                // load inventory counter
                SharedPreferences inventoryCounter_pref = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                inventoryCounter = inventoryCounter_pref.getInt("inventoryCounter", 0);

                //load total counter
                SharedPreferences desperadoCounter_pref = getSharedPreferences("DesperadoCounter", MODE_PRIVATE);
                desperadoCounter = desperadoCounter_pref.getInt("desperadoCounter", 0);
            }
        });
    }

    /**
     * Called from every onPause. Writes all drop counts, both counters, the wallet and BP on a
     * background thread, each with apply, which queues the disk write instead of blocking.
     */
    private void saveDropCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // save drop counts to SharedPreferences
                // save first item drop count
                SharedPreferences drop1 = getSharedPreferences("D1", MODE_PRIVATE);
                SharedPreferences.Editor drop1_editor = drop1.edit();
                drop1_editor.putInt("d1", drop1Count);
                drop1_editor.apply();

                // save second item drop count
                SharedPreferences drop2 = getSharedPreferences("D2", MODE_PRIVATE);
                SharedPreferences.Editor drop2_editor = drop2.edit();
                drop2_editor.putInt("d2", drop2Count);
                drop2_editor.apply();

                // save third item drop count
                SharedPreferences drop3 = getSharedPreferences("D3", MODE_PRIVATE);
                SharedPreferences.Editor drop3_editor = drop3.edit();
                drop3_editor.putInt("d3", drop3Count);
                drop3_editor.apply();

                // save fourth item drop count
                SharedPreferences drop4 = getSharedPreferences("D4", MODE_PRIVATE);
                SharedPreferences.Editor drop4_editor = drop4.edit();
                drop4_editor.putInt("d4", drop4Count);
                drop4_editor.apply();

                // save fifth item drop count
                SharedPreferences drop5 = getSharedPreferences("D5", MODE_PRIVATE);
                SharedPreferences.Editor drop5_editor = drop5.edit();
                drop5_editor.putInt("d5", drop5Count);
                drop5_editor.apply();

                // save sixth item drop count
                SharedPreferences drop6 = getSharedPreferences("D6", MODE_PRIVATE);
                SharedPreferences.Editor drop6_editor = drop6.edit();
                drop6_editor.putInt("d6", drop6Count);
                drop6_editor.apply();

                // save seventh item drop count
                SharedPreferences drop7 = getSharedPreferences("D7", MODE_PRIVATE);
                SharedPreferences.Editor drop7_editor = drop7.edit();
                drop7_editor.putInt("d7", drop7Count);
                drop7_editor.apply();

                // save eighth item drop count
                SharedPreferences drop8 = getSharedPreferences("D8", MODE_PRIVATE);
                SharedPreferences.Editor drop8_editor = drop8.edit();
                drop8_editor.putInt("d8", drop8Count);
                drop8_editor.apply();

                // save ninth item drop count
                SharedPreferences drop9 = getSharedPreferences("D9", MODE_PRIVATE);
                SharedPreferences.Editor drop9_editor = drop9.edit();
                drop9_editor.putInt("d9", drop9Count);
                drop9_editor.apply();

                // save tenth item drop count
                SharedPreferences drop10 = getSharedPreferences("D10", MODE_PRIVATE);
                SharedPreferences.Editor drop10_editor = drop10.edit();
                drop10_editor.putInt("d10", drop10Count);
                drop10_editor.apply();

                // save eleventh item drop count
                SharedPreferences drop11 = getSharedPreferences("D11", MODE_PRIVATE);
                SharedPreferences.Editor drop11_editor = drop11.edit();
                drop11_editor.putInt("d11", drop11Count);
                drop11_editor.apply();

                // save twelfth item drop count
                SharedPreferences drop12 = getSharedPreferences("D12", MODE_PRIVATE);
                SharedPreferences.Editor drop12_editor = drop12.edit();
                drop12_editor.putInt("d12", drop12Count);
                drop12_editor.apply();

                // save thirteenth item drop count
                SharedPreferences drop13 = getSharedPreferences("D13", MODE_PRIVATE);
                SharedPreferences.Editor drop13_editor = drop13.edit();
                drop13_editor.putInt("d13", drop13Count);
                drop13_editor.apply();

                // save fourteenth item drop count
                SharedPreferences drop14 = getSharedPreferences("D14", MODE_PRIVATE);
                SharedPreferences.Editor drop14_editor = drop14.edit();
                drop14_editor.putInt("d14", drop14Count);
                drop14_editor.apply();

                // save fifteenth item drop count
                SharedPreferences drop15 = getSharedPreferences("D15", MODE_PRIVATE);
                SharedPreferences.Editor drop15_editor = drop15.edit();
                drop15_editor.putInt("d15", drop15Count);
                drop15_editor.apply();

                // save sixteenth item drop count
                SharedPreferences drop16 = getSharedPreferences("D16", MODE_PRIVATE);
                SharedPreferences.Editor drop16_editor = drop16.edit();
                drop16_editor.putInt("d16", drop16Count);
                drop16_editor.apply();

                // save seventeenth item drop count
                SharedPreferences drop17 = getSharedPreferences("D17", MODE_PRIVATE);
                SharedPreferences.Editor drop17_editor = drop17.edit();
                drop17_editor.putInt("d17", drop17Count);
                drop17_editor.apply();

                // save eighteenth item drop count
                SharedPreferences drop18 = getSharedPreferences("D18", MODE_PRIVATE);
                SharedPreferences.Editor drop18_editor = drop18.edit();
                drop18_editor.putInt("d18", drop18Count);
                drop18_editor.apply();

                // save nineteenth item drop count
                SharedPreferences drop19 = getSharedPreferences("D19", MODE_PRIVATE);
                SharedPreferences.Editor drop19_editor = drop19.edit();
                drop19_editor.putInt("d19", drop19Count);
                drop19_editor.apply();

                // save twentieth item drop count
                SharedPreferences drop20 = getSharedPreferences("D20", MODE_PRIVATE);
                SharedPreferences.Editor drop20_editor = drop20.edit();
                drop20_editor.putInt("d20", drop20Count);
                drop20_editor.apply();

                // save twenty first item drop count
                SharedPreferences drop21 = getSharedPreferences("D21", MODE_PRIVATE);
                SharedPreferences.Editor drop21_editor = drop21.edit();
                drop21_editor.putInt("d21", drop21Count);
                drop21_editor.apply();

                // save twenty second item drop count
                SharedPreferences drop22 = getSharedPreferences("D22", MODE_PRIVATE);
                SharedPreferences.Editor drop22_editor = drop22.edit();
                drop22_editor.putInt("d22", drop22Count);
                drop22_editor.apply();

                // save inventory counter
                SharedPreferences inventoryCounter_pref = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                SharedPreferences.Editor inventoryCounter_editor = inventoryCounter_pref.edit();
                inventoryCounter_editor.putInt("inventoryCounter", inventoryCounter);
                inventoryCounter_editor.apply();

                //save total counter
                SharedPreferences desperadoCounter_pref = getSharedPreferences("DesperadoCounter", MODE_PRIVATE);
                SharedPreferences.Editor desperadoCounter_editor = desperadoCounter_pref.edit();
                desperadoCounter_editor.putInt("desperadoCounter", desperadoCounter);
                desperadoCounter_editor.apply();

                //save wallet finance in SharedPreferences
                SharedPreferences wallet_pref = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor wallet_editor = wallet_pref.edit();
                wallet_editor.putFloat("wallet", walletBalance);
                wallet_editor.apply();

                // save battle points in SharedPreferences
                SharedPreferences battle_points = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor battle_points_edit = battle_points.edit();
                battle_points_edit.putInt("bP", bpTotal);
                battle_points_edit.apply();

            }
        });
    }

    /**
     * Uses US grouping whatever the device locale, so 100000 becomes "100,000".
     */
    private String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    /**
     * Maps a flip angle to one of 22 slices, each 16.36 degrees wide (22 × 16.36 = 359.92). Slices
     * are centred on multiples of 16.36, so the prizeIndex 1 slice wraps round zero: 351.74 through
     * 360, and 0 up to 8.18. The int angle is compared against float bounds. Each branch bumps the
     * counter named after the drawable at that index, not the one matching the index. For example,
     * prizeIndex 2 shows des11 and bumps drop11Count.
     */
    private void setPrizeFromAngle(int angle) {
        // The bounds join end to end and each if stands alone, so for any angle from 0 to 360
        // exactly one branch runs and prizeIndex always ends between 1 and 22.
        if (angle >= 8.18f && angle < 24.54f) {
            prizeIndex = 2;
            drop11Count++;
        }
        if (angle >= 24.54f && angle < 40.9f) {
            prizeIndex = 3;
            drop12Count++;
        }
        if (angle >= 40.9f && angle < 57.26f) {
            prizeIndex = 4;
            drop14Count++;
        }
        if (angle >= 57.26f && angle < 73.62f) {
            prizeIndex = 5;
            drop1Count++;
        }
        if (angle >= 73.62f && angle < 89.98f) {
            prizeIndex = 6;
            drop5Count++;
        }
        if (angle >= 89.98f && angle < 106.34f) {
            prizeIndex = 7;
            drop8Count++;
        }
        if (angle >= 106.34f && angle < 122.70f) {
            prizeIndex = 8;
            drop7Count++;
        }
        if (angle >= 122.70f && angle < 139.06f) {
            prizeIndex = 9;
            drop21Count++;
        }
        if (angle >= 139.06f && angle < 155.42f) {
            prizeIndex = 10;
            drop13Count++;
        }
        if (angle >= 155.42f && angle < 171.78f) {
            prizeIndex = 11;
            drop10Count++;
        }
        if (angle >= 171.78f && angle < 188.14f) {
            prizeIndex = 12;
            drop3Count++;
        }
        if (angle >= 188.14f && angle < 204.50f) {
            prizeIndex = 13;
            drop19Count++;
        }
        if (angle >= 204.50f && angle < 220.86f) {
            prizeIndex = 14;
            drop4Count++;
        }
        if (angle >= 220.86f && angle < 237.22f) {
            prizeIndex = 15;
            drop16Count++;
        }
        if (angle >= 237.22f && angle < 253.58f) {
            prizeIndex = 16;
            drop17Count++;
        }
        if (angle >= 253.58f && angle < 269.94f) {
            prizeIndex = 17;
            drop18Count++;
        }
        // Example: spinAngle 800 gives 800 % 360 = 80 and an angle of 360 − 80 = 280, which lands
        // in this slice, so prizeIndex is 18 and drop9Count rises.
        if (angle >= 269.94f && angle < 286.30f) {
            prizeIndex = 18;
            drop9Count++;
        }
        if (angle >= 286.30f && angle < 302.66f) {
            prizeIndex = 19;
            drop15Count++;
        }
        if (angle >= 302.66f && angle < 319.02f) {
            prizeIndex = 20;
            drop22Count++;
        }
        if (angle >= 319.02f && angle < 335.38f) {
            prizeIndex = 21;
            drop2Count++;
        }
        if (angle >= 335.38f && angle < 351.74f) {
            prizeIndex = 22;
            drop20Count++;
        }
        // The caller passes 360 − 0 = 360 when spinAngle is a whole multiple of 360, such as 720
        // or 1080, so the upper bound here is inclusive.
        if ((angle >= 351.74f && angle <= 360) || (angle >= 0 && angle < 8.18f)) {
            prizeIndex = 1;
            drop6Count++;
        }
    }

    /**
     * musicBound is set whether or not bindService succeeds; the connection callbacks fill
     * musicService later.
     */
    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, musicConnection, BIND_AUTO_CREATE);
        musicBound = true;
    }

    private void unbindMusicService() {
        if (musicBound) {
            unbindService(musicConnection);
            musicBound = false;
        }
    }

    /**
     * Keeps the prize, crate and circle views in fields for the spin and peek code, then loads the
     * fixed images with imageOptions; the circle-shape image is sized to 1×1.
     */
    private void loadImages() {
        prizeImageView = findViewById(R.id.prizeImage);
        crateImageView = findViewById(R.id.crateImage);
        circleImageView = findViewById(R.id.circleImage);
        ImageView indicatorImage = findViewById(R.id.indicatorImage);
        ImageView walletImage = findViewById(R.id.wallet_image);

        ImageLoader.with(Desperado.this).load(R.drawable.desperado_circle).thumbnail(0.5f).apply(imageOptions).into(circleImageView);
        ImageLoader.with(Desperado.this).load(R.drawable.circle_shape).thumbnail(0.5f).apply(imageOptions).override(1, 1).into((ImageView) findViewById(R.id.circleShape));
        ImageLoader.with(Desperado.this).load(R.drawable.ic_indicator).thumbnail(0.5f).apply(imageOptions).into(indicatorImage);
        ImageLoader.with(Desperado.this).load(R.drawable.white_wallet).thumbnail(0.5f).override(50, 50).apply(imageOptions).into(walletImage);

    }

    /**
     * Sets both counters up as number tickers with a 500 ms roll. The wallet uses German
     * formatting, so 12.5 shows as " : 12,50 $", while BP uses the US grouping from formatNumber.
     */
    private void setupTickers() {
        walletLabel = findViewById(R.id.wallet_label);
        walletLabel.setCharacterLists(TickerUtils.provideNumberList());
        walletLabel.setAnimationDuration(500);
        bpLabel = findViewById(R.id.BP_label);
        bpLabel.setCharacterLists(TickerUtils.provideNumberList());
        bpLabel.setAnimationDuration(500);

        walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));

        bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
        bpLabel.setText(bpText);
    }

    /**
     * Each call loads an ad and sets a listener. Its onAdOpened() pauses the music, and its onAdClosed() builds and
     * loads a new request the same way.
     */
    private void setupAds() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Every request, including the reload in onAdClosed, carries the test device id from
        // string resources.
        adRequestBuilder.addTestDevice(getString(R.string.device_id));
        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                if (musicService != null) {
                    musicService.pauseMusic();
                }
            }

            @Override
            public void onAdClosed() {
                AdRequest.Builder reloadRequestBuilder = new AdRequest.Builder();
                reloadRequestBuilder.addTestDevice(getString(R.string.device_id));
                AdRequest reloadRequest = reloadRequestBuilder.build();
                interstitialAd.loadAd(reloadRequest);
            }
        });
    }

    /**
     * Used when gameplayFlag is non-zero, and any angle from 720 to 1439 may come up. The nearest
     * whole turn becomes targetRotation; for example 1300 gives 1440, so the return spin moves
     * forward 140 degrees.
     */
    private void pickRandomAngle() {
        spinAngle = rotationRandom.nextInt(720) + 720;

        if (spinAngle <= 900) {
            targetRotation = 720;
        }
        if (spinAngle > 900 && spinAngle <= 1260) {
            targetRotation = 1080;
        }
        if (spinAngle > 1260) {
            targetRotation = 1440;
        }
    }

    /**
     * Used when gameplayFlag is 0. While spinCount is 0 to 15 the angle comes only from the ranges
     * one of two patterns allows; once it reaches 16 a single unrestricted draw is made and
     * spinCount returns to 0, so sixteen restricted opens are followed by one free one.
     */
    private void pickSpinAngle() {

        if (spinCount <= 15) {
            // reroll angles that fall into the excluded ranges of the chosen pattern
            int pattern = 1 + patternRandom.nextInt(2);
            // Each of the 1440 passes overwrites spinAngle, so only the last pass's draw is kept;
            // the inner while rerolls until the draw is outside the excluded ranges.
            for (int i = 0; i < 1440; i++) {
                spinAngle = 720 + rotationRandom.nextInt(720);
                // Pattern 1 keeps 729 to 859 and 1089 to 1192; after 360 − (angle % 360) these
                // give slice angles 221 to 351, so only prizeIndex 15 to 22 can come up.
                if (pattern == 1) {
                    while ((spinAngle >= 720 && spinAngle <= 728 || spinAngle >= 860 && spinAngle <= 1088
                            || spinAngle >= 1193 && spinAngle <= 1440)) {
                        spinAngle = 720 + rotationRandom.nextInt(720);
                    }
                }
                // Pattern 2 keeps 729 to 913 and 1089 to 1273, giving slice angles 167 to 351 and
                // prizeIndex 11 to 22; every item in either pattern is worth at most 0.66 in
                // applyPrizeValue.
                if (pattern == 2) {
                    while ((spinAngle >= 720 && spinAngle <= 728 || spinAngle >= 914 && spinAngle <= 1088
                            || spinAngle >= 1274 && spinAngle <= 1440)) {
                        spinAngle = 720 + rotationRandom.nextInt(720);
                    }
                }
            }
        } else {
            spinAngle = 720 + rotationRandom.nextInt(720);
            spinCount = 0;
        }
        // Same rounding to a whole turn as pickRandomAngle; pattern 1 angles round to 720 or 1080,
        // and pattern 2 also reaches 1440 for 1261 to 1273.
        if (spinAngle <= 900) {
            targetRotation = 720;
        }
        if (spinAngle > 900 && spinAngle <= 1260) {
            targetRotation = 1080;
        }
        if (spinAngle > 1260) {
            targetRotation = 1440;
        }
    }

    /**
     * Builds the long-press peek on crateImageView, so loadImages must run first to set that
     * field, and labelTypeface must already exist. The two caption tickers get their fixed text
     * here, while onPeek fills the name, price and drop-rate tickers.
     */
    private void setupPeekView() {
        peekView = new PeekAndPop.Builder(this)
                .peekLayout(R.layout.peek_view)
                .longClickViews(new View[]{crateImageView})
                .build();

        View peekLayout = peekView.getPeekView();
        peekImageView = peekLayout.findViewById(R.id.peekAndPopImage);
        peekNameView = peekLayout.findViewById(R.id.text_name);
        peekNameView.setCharacterLists(TickerUtils.provideNumberList());
        peekNameView.setAnimationDuration(0);
        peekNameView.setTypeface(labelTypeface);
        peekPriceView = peekLayout.findViewById(R.id.price);
        peekPriceView.setCharacterLists(TickerUtils.provideNumberList());
        peekPriceView.setAnimationDuration(0);
        peekPriceView.setTypeface(labelTypeface);
        peekDropRateView = peekLayout.findViewById(R.id.text_dropRate);
        peekDropRateView.setCharacterLists(TickerUtils.provideNumberList());
        peekDropRateView.setAnimationDuration(0);
        peekDropRateView.setTypeface(labelTypeface);

        TickerView peekTextPrice = peekLayout.findViewById(R.id.text_price);
        peekTextPrice.setCharacterLists(TickerUtils.provideNumberList());
        peekTextPrice.setAnimationDuration(0);
        peekTextPrice.setText(getString(R.string.price));
        peekTextPrice.setTypeface(labelTypeface);
        TickerView peekTextDropRate = peekLayout.findViewById(R.id.drop_rate);
        peekTextDropRate.setCharacterLists(TickerUtils.provideNumberList());
        peekTextDropRate.setAnimationDuration(0);
        peekTextDropRate.setText(getString(R.string.drop_rate));
        peekTextDropRate.setTypeface(labelTypeface);

        setupPeekListener();

    }

    /**
     * Registers a new listener on each call, replacing the previous one; onPeek reads
     * spinPhaseCount, prizeIndex and lastPrizeValue when the peek opens.
     */
    private void setupPeekListener() {
        peekView.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int pos) {
                if (spinPhaseCount == 0) {
                    ImageLoader.with(Desperado.this).load(R.drawable.desperado_crate).thumbnail(0.5f).apply(imageOptions).into(peekImageView);
                    crateName = String.format(getString(R.string.desperado_crate_name), formatNumber(crateOpenCount + 1));
                    peekNameView.setText(crateName);
                    // The price shown equals what the next open adds to bpTotal: crateOpenCount
                    // and prizeRevealCount rise once per open, so bpPriceLabels[crateOpenCount]
                    // matches bpIncrements[prizeRevealCount + 1]. After two opens it shows "2,800
                    // BP", and from five opens on it stays at "7,000 BP".
                    final String[] bpPriceLabels = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
                    if (crateOpenCount <= 5) {
                        peekPriceView.setText(bpPriceLabels[crateOpenCount]);
                    } else {
                        peekPriceView.setText(bpPriceLabels[5]);
                    }

                    // The drop-rate captions are hidden for the crate itself and shown again in
                    // the prize branch.
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    ImageLoader.with(Desperado.this).load(prizeDrawables[prizeIndex]).thumbnail(0.5f).apply(imageOptions).into(peekImageView);
                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);
                    peekNameView.setText(prizeNames[prizeIndex]);
                    peekDropRateView.setText(dropRates[prizeIndex]);
                    // Shows lastPrizeValue in German format, so 41.64 appears as "41,64 $".
                    peekPriceView.setText(String.format(Locale.GERMANY, "%.2f $", lastPrizeValue));
                }
            }

            @Override
            public void onPop(View view, int pos) {
                // Clears the peek image on release so the next peek loads it afresh.
                ImageLoader.with(Desperado.this).clear(peekImageView);
            }
        });
    }

    /**
     * Adds the revealed prize's value to the wallet and registers the peek listener again. The
     * open spin's end calls it, after the tap has already set prizeIndex.
     */
    private void applyPrizeValue() {

        // sum prize value
        double[] itemValues = {
                0.00,       //empty
                41.64,     //des6
                38.67,     //des11
                37.10,    //des12
                2.70,    //des14
                2.68,   //des1
                1.03,  //des5
                0.28, //des8
                0.39, //des7
                0.21, //des21
                0.09, //des13
                0.05, //des10
                0.286,//des3
                0.06, //des19
                0.05, //des4
                0.38, //des16
                0.08, //des17
                0.08, //des18
                0.06, //des9
                0.66,//des15
                0.07, //des22
                0.60, //des2
                0.05 //des20
        };
        // itemValues follows prizeDrawables order, so prizeIndex 1, drawable des6, adds 41.64.
        double prizeValue = itemValues[prizeIndex];
        walletBalance += prizeValue;
        // Measures against the balance saved at the last return tap or in onCreate, less any key
        // bought since. For example, 10.00 before plus 41.64 added gives 41.64, within float
        // rounding.
        lastPrizeValue = walletBalance - lastWalletBalance;
        setupPeekListener();
    }

    /**
     * Rotates the circle from 0 to spinAngle over 5 s, slowing down; fillAfter leaves it at
     * spinAngle, where startReturnSpin begins. The start listener adds BP and makes tapCount odd;
     * the end listener reveals the prize and updates the wallet.
     */
    private void startOpenSpin() {

        openSpinAnimation = new RotateAnimation(0, spinAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        openSpinAnimation.setDuration(5000);
        openSpinAnimation.setFillAfter(true);
        openSpinAnimation.setRepeatCount(0);
        openSpinAnimation.setRepeatMode(0);
        openSpinAnimation.setInterpolator(new DecelerateInterpolator());
        openSpinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {

                // show interstitial ad after count
                if (consecutiveOpenCount >= 3 && interstitialAd.isLoaded()) {
                    // Reached only after three or more opens with a loaded ad; the count resets
                    // only here, so it keeps growing while no ad is ready.
                    interstitialAd.show();
                    consecutiveOpenCount = 0;
                }

                // trigger spotlight tutorial
                showSpotlightTutorial();

                // apply prize value
                applyPrizeValue();

                // sparkBurst exists only if onAnimationStart created it under the same sparkFlag
                // check.
                if (sparkFlag == 0) {
                    // bigger spark burst
                    sparkBurst.stopEmitting();
                }

                // stop crate shimmer
                crateShimmer.stopShimmer();
                // start circle shimmer
                circleShimmer.startShimmer();
                circleShimmer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                // animate shimmer crate out of visibility
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).playOn(findViewById(R.id.shimmer_crate));

                // The Timer runs its task on its own thread; the Handler, made here on the main
                // thread, posts the view work back to it. After 150 ms the shimmer crate is
                // cleared and the prize for prizeIndex loads and zooms in.
                final Handler handler = new Handler();
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the one-shot task ends the timer's thread once it has
                        // fired.
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                // clear shimmer crate
                                ImageLoader.with(Desperado.this).clear((View) findViewById(R.id.shimmer_crate));
                                // setup prize image
                                ImageLoader.with(Desperado.this).load(prizeDrawables[prizeIndex]).thumbnail(0.5f).apply(imageOptions).into(prizeImageView);
                                // animate prize image into visibility
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                };
                timer.schedule(task, 150);

                // update wallet
                walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));

                // crateReady true makes an odd tap show "OPEN CRATE", prizeShowing true makes the
                // next odd tap start the return spin, and spinPhaseCount above 0 switches the peek
                // to the prize.
                crateReady = true;
                prizeShowing = true;
                showCrateImage = false;
                spinPhaseCount++;
                // The prize sound starts before the spin players are released, and stopSpinSounds
                // leaves the prize player alone.
                playPrizeSound();
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

                // start spark burst
                if (sparkFlag == 0) {
                    startSparkBurst();
                }

                // setup shimmer crate
                ImageLoader.with(Desperado.this).load(R.drawable.desperado_crate).thumbnail(0.5f).apply(imageOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                crateShimmer.startShimmer();

                final Handler handler = new Handler();
                // clear crate image
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                ImageLoader.with(Desperado.this).clear(crateImageView);
                            }
                        });
                    }
                };
                // The crate image is cleared on the main thread 50 ms after the spin starts.
                timer.schedule(task, 50);

                // The nth open adds bpIncrements[n], capped at index 6: 700, 1400, 2800, 4200,
                // 5400, then 7000 each time, so the first six opens add 21,500 BP.
                prizeRevealCount++;
                final int[] bpIncrements = {0, 700, 1400, 2800, 4200, 5400, 7000};
                if (prizeRevealCount <= 5) {
                    bpTotal = bpTotal + bpIncrements[prizeRevealCount];
                } else {
                    bpTotal = bpTotal + bpIncrements[6];
                }
                bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
                bpLabel.setText(bpText);
                // tapCount turns odd here rather than on the tap, so taps during the spin take the
                // odd branch and, with prizeShowing still false, only restyle the button.
                tapCount++;
                spinCount++;
                crateReady = false;
            }
        });
        circleImageView.startAnimation(openSpinAnimation);
    }

    /**
     * Turns the circle from spinAngle to targetRotation in 1 s at constant speed, at most 180
     * degrees either way; 800, for example, goes back 80 degrees to 720.
     */
    private void startReturnSpin() {

        returnSpinAnimation = new RotateAnimation(spinAngle, targetRotation, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        returnSpinAnimation.setDuration(1000);
        returnSpinAnimation.setFillAfter(true);
        returnSpinAnimation.setRepeatCount(0);
        returnSpinAnimation.setRepeatMode(0);
        returnSpinAnimation.setInterpolator(new LinearInterpolator());
        returnSpinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {

                if (sparkFlag == 0) {
                    // small spark burst
                    smallSparkBurst.stopEmitting();
                }

                // stop shimmer crate
                crateShimmer.stopShimmer();

                // setup crate image
                ImageLoader.with(Desperado.this).load(R.drawable.desperado_crate).thumbnail(0.5f).apply(imageOptions).into(crateImageView);

                final Handler handler = new Handler();
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                // clear shimmer crate
                                ImageLoader.with(Desperado.this).clear((View) findViewById(R.id.shimmer_crate));
                                // pulse crate image
                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                };
                timer.schedule(task, 50);

                // tapCount turns even again, so the next tap opens a crate.
                tapCount++;
                showCrateImage = true;
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {
                // start spark burst
                if (sparkFlag == 0) {
                    startSmallSparkBurst();
                }

                // animate prize img out of visibility
                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).playOn(findViewById(R.id.prizeImage));

                // de-setup prize image
                final Handler handler = new Handler();
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                // clear prize image
                                ImageLoader.with(Desperado.this).clear(prizeImageView);
                                // setup shimmer crate to gradually introduce crate image
                                ImageLoader.with(Desperado.this).load(R.drawable.desperado_crate).thumbnail(0.5f).apply(imageOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                                // animate shimmer crate into visibility
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_crate));

                            }
                        });
                    }
                };
                timer.schedule(task, 50);

                // start crate shimmer
                crateShimmer.startShimmer();

                // stop circle shimmer
                circleShimmer.stopShimmer();
                circleShimmer.setVisibility(View.INVISIBLE);
                // animate circle shimmer out of visibility
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_circle));

                // Cleared at the start, so a tap during the return does not start another one and
                // the peek already shows the crate.
                prizeShowing = false;
                spinPhaseCount = 0;
                if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset();
                    prizeSoundPlayer.release();
                    prizeSoundPlayer = null;
                }
            }
        });
        circleImageView.startAnimation(returnSpinAnimation);
    }

    /**
     * Runs once, from onCreate: turns the circle back from a random 1207 to 1276 degrees to 1080,
     * which is 127 to 196 degrees in 1.5 s, with the second spin sound. When it ends and
     * purchaseCount is 0, setupAds loads the first interstitial.
     */
    private void startIdleSpin() {
        Random RandomAngle = new Random();
        int start_Angle = RandomAngle.nextInt(70) + 1207;
        idleSpinAnimation = new RotateAnimation(start_Angle, 1080,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        idleSpinAnimation.setDuration(1500);
        idleSpinAnimation.setFillAfter(true);
        idleSpinAnimation.setRepeatCount(0);
        idleSpinAnimation.setRepeatMode(0);
        idleSpinAnimation.setInterpolator(new LinearInterpolator());
        idleSpinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // play spin sound
                playSecondSpinSound();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {

                // load ads after the circle came to a complete stop
                if (purchaseCount == 0) {
                    setupAds();
                }

                // stop spin sound
                stopSpinSounds();
            }
        });
        circleImageView.startAnimation(idleSpinAnimation);
    }

    /**
     * Three continuous flame emitters under fire_hook, one per anchor view; the left one uses a
     * smaller scale and a shorter fade. Started once, from the onStart intro, when fireFlag is 0.
     */
    private void startFireEffects() {

        // right fire config
        SparkEmitter rightFire = new SparkEmitter(this, 4,
                R.drawable.animated_fire_right, 4000, R.id.fire_hook);
        rightFire.setScaleRange(0.7f, 1.2f);
        rightFire.setSpeedAndAngleRange(0.045f, 0.060f, 130, 270);
        rightFire.setRotationSpeedRange(90f, 180f);
        rightFire.setAcceleration(4e-7f, 270);
        rightFire.setFadeOut(1000, new AccelerateInterpolator());
        rightFire.emit(findViewById(R.id.fire_spark_right), 48, 1);

        // center fire config
        SparkEmitter centerFire = new SparkEmitter(this, 4,
                R.drawable.animated_fire_center, 4000, R.id.fire_hook);
        centerFire.setScaleRange(0.7f, 1.2f);
        centerFire.setSpeedAndAngleRange(0.045f, 0.060f, 200, 360);
        centerFire.setRotationSpeedRange(90f, 180f);
        centerFire.setAcceleration(4e-7f, 270);
        centerFire.setFadeOut(1000, new AccelerateInterpolator());
        centerFire.emit(findViewById(R.id.fire_spark_center), 48, 1);

        // left fire config
        SparkEmitter leftFire = new SparkEmitter(this, 4,
                R.drawable.animated_fire_left, 4000, R.id.fire_hook);
        leftFire.setScaleRange(0.65f, 0.8f);
        leftFire.setSpeedAndAngleRange(0.045f, 0.060f, 250, 320);
        leftFire.setRotationSpeedRange(90f, 180f);
        leftFire.setAcceleration(4e-7f, 270);
        leftFire.setFadeOut(900, new AccelerateInterpolator());
        leftFire.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    // bigger spark burst
    private void startSparkBurst() {
        // Kept in a field so the open spin's end can stop it; emits 45 particles in one shot.
        sparkBurst = new SparkEmitter(this, 45,
                R.drawable.animated_spark, 300, R.id.particle_hook);
        sparkBurst.setScaleRange(0.7f, 1.3f);
        sparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkBurst.setRotationSpeedRange(90f, 180f);
        sparkBurst.setInitialRotationRange(0, 360);
        sparkBurst.setAcceleration(0.00013f, 180);
        sparkBurst.setFadeOut(200, new AccelerateInterpolator());
        sparkBurst.oneShot(findViewById(R.id.spark_particle), 45);
    }

    // small spark burst
    private void startSmallSparkBurst() {

        // Same settings as startSparkBurst but with 30 particles; the return spin's end stops it.
        smallSparkBurst = new SparkEmitter(this, 30,
                R.drawable.animated_spark, 250, R.id.particle_hook);
        smallSparkBurst.setScaleRange(0.7f, 1.3f);
        smallSparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        smallSparkBurst.setRotationSpeedRange(90f, 180f);
        smallSparkBurst.setInitialRotationRange(0, 360);
        smallSparkBurst.setAcceleration(0.00013f, 180);
        smallSparkBurst.setFadeOut(200, new AccelerateInterpolator());
        smallSparkBurst.oneShot(findViewById(R.id.spark_particle), 30);
    }

    /**
     * Only the first press acts: it fades in the gears overlay and, 1 s later, opens
     * SelectCrateActivity and finishes this screen. super is not called, so the default back
     * handling never runs, and later presses do nothing because backPressCount is never reset.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));
            final Handler handler = new Handler();
            Timer interval = new Timer();

            TimerTask goto_select_crate = new TimerTask() {
                @Override
                public void run() {
                    interval.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Desperado.this, SelectCrateActivity.class);
                            startActivity(intent);
                            finish();
                            ScreenTransition.animate(Desperado.this);
                        }
                    });
                }
            };
            // The 1000 ms delay matches the 1000 ms fade-in of the overlay.
            interval.schedule(goto_select_crate, 1000);
            backPressCount++;
        }
    }

    @Override
    public void onClick(View view) {

        // Only the wallet group and the BP label use this listener; any other id matches no case.
        switch (view.getId()) {
            case R.id.wallet_and_text:
                convertWalletToKey();
                break;
            case R.id.BP_label:
                convertBpToKey();
                break;
        }
    }

    /**
     * Order matters: loadPreferences fills the fields that the music binding, tickers and screen
     * monitor read; imageOptions must exist before loadImages; loadImages sets crateImageView and
     * labelTypeface is created before setupPeekView; openButton is found before setupTapTargets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);
        interstitialAd = new InterstitialAd(Desperado.this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        loadPreferences();
        loadDropCounts();

        imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);

        crateShimmer = findViewById(R.id.shimmer_view_crate);
        circleShimmer = findViewById(R.id.shimmer_circle);

        // Starts the prize baseline at the loaded balance, so lastPrizeValue covers only what this
        // session adds until the first return tap.
        lastWalletBalance = walletBalance;

        rotationRandom = new Random();
        patternRandom = new Random();

        if (toggleFlag == 0) {
            // bind collection music service
            bindMusicService();
            // start collection music service
            Intent intent = new Intent();
            intent.setClass(Desperado.this, MusicService.class);
            startService(intent);
        }

        loadImages();

        setupTickers();

        Typeface numbersTypeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        labelTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");

        bpLabel.setTypeface(numbersTypeface);
        walletLabel.setTypeface(numbersTypeface);

        // screenMonitor is created only under this flag, which removeListeners checks again. Both
        // screen callbacks pause the music.
        if (toggleFlag == 0) {
            screenMonitor = new ScreenStateMonitor(Desperado.this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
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
            screenMonitor.startMonitoring();
        }

        // Setup the peek and pop animation
        setupPeekView();

        // start the initial circle spin
        startIdleSpin();

        // setup open/return crate button
        openButton = findViewById(R.id.btn_open);
        setupTapTargets();
        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // tapCount is even when idle: the open spin's start makes it odd and the return
                // spin's end makes it even again.
                if (tapCount % 2 == 0) {

                    // generate spin animation
                    if (gameplayFlag == 0) {
                        pickSpinAngle();
                    } else {
                        pickRandomAngle();
                    }

                    // set prize based on spin angle
                    int flipAngle = 360 - (spinAngle % 360);
                    // The prize is fixed before the animation starts. For example, spinAngle 1000
                    // gives 1000 % 360 = 280 and an angle of 80, which falls in the 73.62 to 89.98
                    // slice, so prizeIndex is 6.
                    setPrizeFromAngle(flipAngle);

                    // start open spin
                    startOpenSpin();

                    // start open spin sound
                    playOpenSpinSound();

                    // Tapped, value even
                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");

                    //inventory and total counter increment
                    consecutiveOpenCount++;
                    // consecutiveOpenCount feeds the ad check; crateOpenCount feeds the crate name
                    // and price in the peek.
                    crateOpenCount++;

                    // Both counters are only raised from 0 to 1, marking that at least one crate
                    // has been opened; saveDropCounts stores them.
                    if (inventoryCounter == 0) {
                        inventoryCounter++;
                    }
                    if (desperadoCounter == 0) {
                        desperadoCounter++;
                    }

                } else {

                    // return the crate if a prize is showing
                    if (prizeShowing) {
                        // start return spin
                        startReturnSpin();
                        // set peek to display name and drop rate
                        setupPeekListener();
                        // The baseline is reset at the return tap, so the next prize's
                        // lastPrizeValue counts only what that open adds.
                        lastWalletBalance = walletBalance;
                        // start return spin sound
                        playSecondSpinSound();
                    }

                    // Tapped, value odd
                    if (crateReady) {
                        // crateReady is true once an open spin has ended, so the return tap and
                        // any tap during the return show "OPEN CRATE"; a tap during the open spin
                        // finds it false and gets the red "GET CRATE" state.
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
     * removeListeners runs first, then releaseSounds frees the players, unbinds and stops the
     * music service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeListeners();
        releaseSounds();
    }

    /**
     * Every pause also saves all drop counts, both counters, the wallet and BP.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // pause crate screen sounds
        pauseSounds();
        // save drop counts
        saveDropCounts();
        // Image requests are paused here and resumed in onResume.
        ImageLoader.with((Context) this).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume crate screen sounds
        resumeSounds();
        ImageLoader.with((Context) this).resumeRequests();
    }

    /**
     * The stars view runs only from Lollipop on with starsFlag 0, the same condition onStop uses.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (starsFlag == 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AnimatedStarsView) findViewById(R.id.stars_white)).onStart();
        }

        // Runs only while introPending is true: 150 ms after the first start, the fire effects
        // start, the crate image zooms in and introPending is cleared.
        if (introPending) {

            final Handler handler = new Handler();
            Timer interval = new Timer();
            TimerTask showCrateImageTask = new TimerTask() {
                @Override
                public void run() {
                    interval.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            if (fireFlag == 0) {
                                startFireEffects();
                            }
                            introPending = false;
                            ImageLoader.with(Desperado.this).load(R.drawable.desperado_crate).thumbnail(0.5f).apply(imageOptions).into(crateImageView);
                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).playOn(findViewById(R.id.crateImage));
                        }
                    });
                }
            };
            interval.schedule(showCrateImageTask, 150);
        }
        final Handler handler = new Handler();
        Timer interval = new Timer();
        TimerTask snapTask = new TimerTask() {
            @Override
            public void run() {
                interval.cancel();
                handler.post(new Runnable() {
                    public void run() {

                    }
                });
            }
        };
        interval.schedule(snapTask, 150);
    }

    /**
     * Stops the stars animation under the same condition onStart used to start it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (starsFlag == 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AnimatedStarsView) findViewById(R.id.stars_white)).onStop();
        }
    }
}
