/*
 * Runs a single crate-opening screen. A wheel image spins to an angle, that angle picks one of 19
 * prizes, and a second tap turns the wheel on to a whole turn and shows the crate again. onCreate
 * loads stored balances and settings, then wires views, tickers, the peek view, the music service
 * and the open button, and starts an idle rotation whose end requests an interstitial ad. Taps on
 * the open button alternate between spinCrateAnimation and revealPrizeAnimation according to the
 * parity of spinCount, while battle points, the wallet and per-prize counters grow and are written
 * to SharedPreferences on pause. Audio players, timers and listeners are shared fields that the
 * lifecycle methods pause, resume and release.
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
 * Acts as the click listener only for the wallet view and the BP label, registered in
 * setupClickTargets. The open button gets its own anonymous listener in onCreate.
 */
public class Militia extends AppCompatActivity implements View.OnClickListener {
    private InterstitialAd interstitialAd;
    private RequestOptions imageOptions;
    private Typeface labelTypeface;
    /**
     * walletTicker and bpTicker show the two balances on screen. The three peek tickers sit inside
     * the peek layout and are refilled on every long press.
     */
    private TickerView walletTicker, bpTicker, peekNameTicker, peekPriceTicker, peekDropRateTicker;
    private FancyButton openButton;
    private ImageView prizeView, crateView, circleView, peekImageView;
    /**
     * Loaded from MybP. It grows by the per-crate award at each spin start and drops by 100,000
     * for each converted key.
     */
    private int battlePoints = 0;
    /**
     * wallet is the money balance and walletAtSpinStart is its value when the current round began.
     * walletGain is the difference computed after a spin, and the peek view shows it as the item's
     * price.
     */
    private float wallet = 0, walletAtSpinStart = 0, walletGain = 0;
    private String bpLabelText, crateName;
    /**
     * For musicToggle, muteCrate, sparkOff, fireOff and starsOff, the stored value 0
     * turns the feature on. gameplayMode 0 selects pickAngleWithRules.
     */
    private int keys = 0, purchaseCount = 0, gameplayMode = 0, musicToggle = 0, muteCrate = 0;
    /**
     * spotlightShown turns 1 when the tutorial starts and is stored when it ends, so a stored 1
     * skips the tutorial on later visits.
     */
    private int sparkOff = 0, fireOff = 0, starsOff = 0, spotlightShown = 0;
    private SparkEmitter sparkParticles, circleParticles;
    /**
     * targetAngle is the degrees of the coming spin, 720 to 1439. prizeIndex indexes the parallel
     * prize arrays, 1 to 19 once a spin has been picked. spinCount rises at spin start and at
     * reveal end, so an even value means a new spin may begin. spinsSinceReset counts spins for
     * pickAngleWithRules.
     */
    private int targetAngle = 0, prizeIndex = 0, spinCount = 0, spinsSinceReset = 0;
    /**
     * playOpenSound fills openSoundPlayer and playSpinSound fills openSoundPlayer2, both from the
     * same resource. prizeSoundPlayer loops from the end of a spin until the reveal starts.
     */
    private MediaPlayer openSoundPlayer, openSoundPlayer2, prizeSoundPlayer;
    /**
     * False only while the spin animation runs. The open button's else branch reads it to choose
     * between the red GET CRATE label and OPEN CRATE.
     */
    private boolean readyToOpen = true;
    /**
     * True from spin end until reveal start, and only then does a tap on the open button start the
     * reveal.
     */
    private boolean prizeShown = false;
    /**
     * Lets onStart load the crate and the fire effects on the first start only, not each time the
     * activity returns from the background.
     */
    private boolean firstStart = true;
    /**
     * Chooses which image resumeMedia pulses: the crate before a spin and after a reveal, the
     * prize in between.
     */
    private boolean crateShowing = true;
    private ScreenStateMonitor screenMonitor;
    private PeekAndPop peekAndPop;
    /**
     * Set by serviceConnection once binding completes. It stays null before that and whenever
     * music is toggled off, so every use checks for null.
     */
    private MusicService musicService;
    /**
     * inventoryCounter and militiaCounter are loaded and saved with the prize counts, and this
     * class only moves each from 0 to 1 on an open. adCounter counts opens since the last
     * interstitial was shown.
     */
    private int inventoryCounter = 0, militiaCounter = 0, adCounter = 0;
    /**
     * crateIndex and bonusIndex both rise once per open and select the crate price label and the
     * BP award. peekIndex is nonzero only while a prize is shown, which switches the peek view
     * from the crate to the prize.
     */
    private int crateIndex = 0, bonusIndex = 0, peekIndex = 0;
    /**
     * Counts first taps on the BP label and the wallet. A later tap with enough balance converts
     * and sets it back to 0.
     */
    private int bpPressCount = 0, walletPressCount = 0;
    /**
     * Per-prize win counts, stored under M1 to M19. The number in each name matches the mil
     * drawable at the prize index that increments it, not the index itself: index 2 shows mil4 and
     * increments prizeCount4.
     */
    private int prizeCount1 = 0, prizeCount2 = 0, prizeCount3 = 0, prizeCount4 = 0, prizeCount5 = 0;
    private int prizeCount6 = 0, prizeCount7 = 0, prizeCount8 = 0, prizeCount9 = 0, prizeCount10 = 0;
    private int prizeCount11 = 0, prizeCount12 = 0, prizeCount13 = 0, prizeCount14 = 0, prizeCount15 = 0;
    private int prizeCount16 = 0, prizeCount17 = 0, prizeCount18 = 0, prizeCount19 = 0;
    /**
     * Set by the first back press, so further presses during the one-second exit delay do nothing.
     */
    private int exitPressed = 0;
    private ShimmerFrameLayout shimmerCrate, shimmerCircle;
    /**
     * angleRandom draws spin angles. tierRandom picks the tier in pickAngleWithRules.
     */
    private Random angleRandom, tierRandom;
    /**
     * Kept as fields so clearListeners can detach their listeners in onDestroy. Each stays null
     * until its animation has been built once.
     */
    private RotateAnimation spinRotation, revealRotation, idleRotation;
    /**
     * The multiple of 360 that the reveal rotates the wheel to, starting from targetAngle.
     */
    private int spinTarget;
    private final int maxVolume = 50;
    /**
     * volumeOffset is log(45) / log(50), about 0.973, so the open and spin sounds play at about
     * 1.5 - 0.973 = 0.527 and the prize sound at 1.2 - 0.973 = 0.227.
     */
    private final float volumeOffset = (float) (Math.log(45) / Math.log(maxVolume));
    /**
     * Playback positions that pauseMedia records and resumeMedia seeks each player back to.
     */
    private int savedOpenPosition = 0;
    private int savedOpenPosition2 = 0;
    private int savedPrizePosition = 0;

    public Militia() {
    }

    /*
     * Array of images IDs for each of the items. This will be used to load items when the prize
     * from the crate has to be shown, either after a spin or when the user will peek and pop
     * the crate.
    */
    private final int[] prizeImageIds = {
            0,
            R.drawable.mil12,
            R.drawable.mil4, R.drawable.mil5, R.drawable.mil10, R.drawable.mil3,
            R.drawable.mil9, R.drawable.mil6, R.drawable.mil18, R.drawable.mil1,
            R.drawable.mil8, R.drawable.mil2, R.drawable.mil17, R.drawable.mil7,
            R.drawable.mil13, R.drawable.mil11, R.drawable.mil19, R.drawable.mil14,
            R.drawable.mil15, R.drawable.mil16
    };

    /*
     * Array of strings containing the prizes of the current crate. The names of the prizes in the
     * strings of this array correspond to the images of the prizes, at the same indexes.
    */
    private final String[] prizeNames = {
            "",
            "Military Skirt (Black)",
            "Cowboy Hat (White)",
            "Faux Leather Jacket",
            "Military Jacket (Black)",
            "Cowboy Hat (Brown)",
            "Military Cap (Black)",
            "Leather Bootcut Pants",
            "Vintage Gas Mask",
            "Battle Belt",
            "Military Boots (Black)",
            "Camo Tank Top (Red)",
            "Utility Belt (Brown)",
            "Long Sleeved Turtleneck (Black)",
            "Military Trousers (Black)",
            "Military Shirt (Gray)",
            "Vintage Polo Shirt",
            "Polo Shirt (Pink)",
            "Raglan T-shirt (Red/White)",
            "Tank-top (Gray)"
    };

    /*
     * Array of strings giving the drop rates of each the items. The index of a given drop rate in
     * the array determines the item that the drop rate corresponds to. The indexes correspond to
     * the indexes of the items in their respective arrays.
    */
    private final String[] dropRates = {
            "",
            "0.0064%",
            "0.0128%", "0.0128%", "0.028%", "0.05%",
            "0.05%", "0.08%", "0.28%", "0.28%",
            "0.40%", "1.40%", "1.40%", "3.00%",
            "6.50%", "6.50%", "20.00%", "20.00%",
            "20.00%", "20.00%"
    };

    /**
     * Adds the press effect to the open button and to both balance views, and sends taps on the
     * two balance views to onClick. The open button's own listener is set separately in onCreate.
     */
    private void setupClickTargets() {
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));

        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    /*
     * Sequence to design the Spotlight Tutorial. This only happens once, when the user opens a
     * crate for the first time. Before showing a screen dimmed with a spotlight and texts to show
     * how the interface works, we check if the value of the "spotlightShown" variable is 0.
     * If the value is 0, this means that the tutorial has not been shown before. Therefore, what
     * we do is capture the screen dimension, then design the spotlight by calculating the spotlight
     * size and position based on the screen size of the user's device.
    */
    private void showSpotlightTutorial() {
        // This runs at the end of every spin, so this check is what keeps the tutorial from
        // repeating. onStarted below sets the flag as soon as the overlay begins.
        if (spotlightShown == 0) {

            int screen_width = getResources().getDisplayMetrics().widthPixels;
            int screen_height = getResources().getDisplayMetrics().heightPixels;

            int y_offset;
            float spotlight_radius, spotlight_small_radius;

            // Offsets and radii are fixed per screen class. A 1080x1920 screen takes the third
            // branch: the item target sits at y = 960 - 160 = 800 with radius 420, and the small
            // targets get radius 170. Any 720-wide screen takes the second branch, and sizes that
            // match none of these fall through to the last.
            if (screen_width == 480 && screen_height == 800) {
                y_offset = (screen_height / 2) - 50;
                spotlight_radius = 150f;
                spotlight_small_radius = 65f;
            } else if (screen_width == 720 || ((screen_width == 768) && (screen_height == 1280))) {
                y_offset = (screen_height / 2) - 90;
                spotlight_radius = 220f;
                spotlight_small_radius = 80f;
            } else if (screen_width >= 1080 && screen_height >= 1920) {
                y_offset = (screen_height / 2) - 160;
                spotlight_radius = 420f;
                spotlight_small_radius = 170f;
            } else {
                y_offset = (screen_height / 2) - 120;
                spotlight_radius = 320f;
                spotlight_small_radius = 120f;
            }

            // Centred horizontally and raised above mid-height by the amount subtracted in
            // y_offset, with the larger radius.
            SimpleTarget target_main_view = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(screen_width / 2, y_offset)
                    .setShape(new Circle(spotlight_radius))
                    .setTitle("Press and hold")
                    .setDescription("To see details about your item!")
                    .build();

            // Placed at one seventh of the width and one twenty-fourth of the height, using
            // integer division. On 1080x1920 that is (154, 80).
            SimpleTarget target_bp = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(screen_width / 7, screen_height / 24)
                    .setShape(new Circle(spotlight_small_radius))
                    .setTitle("Battle Points")
                    .setDescription("Tap here to convert your BP into keys!")
                    .build();

            // Placed at half the width plus 2.5 sevenths of it. On 1080x1920 the x is 540 + 154 *
            // 2.5 = 925, with the same y of 80 as the BP target.
            SimpleTarget target_wallet = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint((screen_width / 2) + ((screen_width / 7) * 2.5f), screen_height / 24)
                    .setShape(new Circle(spotlight_small_radius))
                    .setTitle("Wallet")
                    .setDescription("Tap here to convert your money into keys!")
                    .build();

            // The targets are passed in the order item, BP, wallet, over an overlay using the
            // spotlight colour resource.
            Spotlight.with(this).setOverlayColor(R.color.spotlight)
                    .setDuration(1000L)
                    .setAnimation(new DecelerateInterpolator(2))
                    .setTargets(new SimpleTarget[]{target_main_view, target_bp, target_wallet})
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                        @Override
                        public void onStarted() {
                            // Setting the flag here means any later call in this session skips the
                            // tutorial, even while the overlay is still on screen.
                            spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            // Persists the flag under MySpotlight/Spotlight, where loadPreferences
                            // reads it back on the next visit.
                            SharedPreferences spotlight_pref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                            SharedPreferences.Editor editor = spotlight_pref.edit();
                            editor.putInt("Spotlight", spotlightShown);
                            editor.apply();
                        }
                    })
                    .start();
        }
    }

    /**
     * Each call creates a new player and overwrites the field. stopOpenSounds at spin end stops
     * and releases it. A muteCrate of 0 means crate sounds are on.
     */
    private void playOpenSound() {
        if (muteCrate == 0) {
            openSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSoundPlayer.setVolume(1.5f - volumeOffset, 1.5f - volumeOffset);
            openSoundPlayer.start();
        }
    }

    /**
     * Used at the start of the idle rotation and on the reveal tap. stopOpenSounds releases it
     * when those animations end.
     */
    private void playSpinSound() {
        if (muteCrate == 0) {
            openSoundPlayer2 = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSoundPlayer2.setVolume(1.5f - volumeOffset, 1.5f - volumeOffset);
            openSoundPlayer2.start();
        }
    }

    /**
     * Loops until revealPrizeAnimation stops and releases it at reveal start, or until
     * releaseAudioAndService in onDestroy.
     */
    private void playPrizeSound() {
        if (muteCrate == 0) {
            prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
            prizeSoundPlayer.setVolume(1.2f - volumeOffset, 1.2f - volumeOffset);
            prizeSoundPlayer.setLooping(true);
            prizeSoundPlayer.start();
        }
    }

    /*
     * Pause audio playback when the activity goes to the background, and pause the music service
     * when the device screen is off.
    */
    private void pauseMedia() {
        // Positions are saved only for players that were playing, and resumeMedia seeks each
        // non-null player back to them. An open player that has finished is released instead.
        if (openSoundPlayer != null && openSoundPlayer.isPlaying()) {
            openSoundPlayer.pause();
            savedOpenPosition = openSoundPlayer.getCurrentPosition();
        } else if (openSoundPlayer != null) {
            openSoundPlayer.release();
            openSoundPlayer = null;
        }

        if (openSoundPlayer2 != null && openSoundPlayer2.isPlaying()) {
            openSoundPlayer2.pause();
            savedOpenPosition2 = openSoundPlayer2.getCurrentPosition();
        } else if (openSoundPlayer2 != null) {
            openSoundPlayer2.release();
            openSoundPlayer2 = null;
        }


        if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.pause();
            savedPrizePosition = prizeSoundPlayer.getCurrentPosition();
        }

        // Screen state decides whether music pauses. Only with the screen off, for example after
        // the power button, is the background music paused here, and a missing PowerManager counts
        // as screen off.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (pm != null) {
            isScreenOn = pm.isScreenOn();
        } else {
            isScreenOn = false;
        }
        if (!isScreenOn && musicService != null) {
            musicService.pauseMusic();
        }
    }

    /**
     * Restarts each player that still exists and is not playing, at the position pauseMedia saved.
     * Players released during the pause are null and skipped. Music resumes whenever the service
     * is bound, whatever caused the pause.
     */
    private void resumeMedia() {
        if (openSoundPlayer != null && !openSoundPlayer.isPlaying()) {
            openSoundPlayer.seekTo(savedOpenPosition);
            openSoundPlayer.start();
        }

        if (openSoundPlayer2 != null && !openSoundPlayer2.isPlaying()) {
            openSoundPlayer2.seekTo(savedOpenPosition2);
            openSoundPlayer2.start();
        }

        if (prizeSoundPlayer != null && !prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.seekTo(savedPrizePosition);
            prizeSoundPlayer.start();
        }

        if (musicService != null) {
            musicService.resumeMusic();
        }

        // Pulses whichever image is in front, as tracked by crateShowing.
        if (crateShowing) {
            YoYo.with(Techniques.Pulse)
                    .duration(1100)
                    .repeat(0)
                    .playOn(findViewById(R.id.crateImage));
        } else {
            YoYo.with(Techniques.Pulse)
                    .duration(1100)
                    .repeat(0)
                    .playOn(findViewById(R.id.prizeImage));
        }
    }

    /**
     * This stops players that are still playing and releases both, finished ones too. The prize
     * player is handled by the reveal and by releaseAudioAndService.
     */
    private void stopOpenSounds() {
        // Stop is called only if the player is playing. Reset then release return and free it, and
        // nulling the field makes pauseMedia and resumeMedia skip it afterwards.
        if (openSoundPlayer != null) {
            if (openSoundPlayer.isPlaying())
                openSoundPlayer.stop();
            openSoundPlayer.reset();
            openSoundPlayer.release();
            openSoundPlayer = null;
        }

        if (openSoundPlayer2 != null) {
            if (openSoundPlayer2.isPlaying())
                openSoundPlayer2.stop();
            openSoundPlayer2.reset();
            openSoundPlayer2.release();
            openSoundPlayer2 = null;
        }
    }


    /**
     * Called from onDestroy after clearListeners. Each field is nulled in a finally block, so it
     * ends up null even if stop, reset or release throws.
     */
    private void releaseAudioAndService() {
        // Ensure any MediaPlayer is fully stopped and released to prevent leaks
        if (openSoundPlayer != null) {
            try {
                openSoundPlayer.stop();
                openSoundPlayer.reset();
                openSoundPlayer.release();
            } finally {
                openSoundPlayer = null;
            }
        }
        if (openSoundPlayer2 != null) {
            try {
                openSoundPlayer2.stop();
                openSoundPlayer2.reset();
                openSoundPlayer2.release();
            } finally {
                openSoundPlayer2 = null;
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

        // Unbind from MusicService and stop the service
        unbindMusicService();
        // After unbinding, stopService ends the service that onCreate started. Both steps run even
        // when music was toggled off, and in that case serviceBound is false, so no unbind is
        // attempted.
        Intent stopIntent = new Intent();
        stopIntent.setClass(this, MusicService.class);
        stopService(stopIntent);
    }

    /**
     * Removes the listeners this class set on the button, the peek view, the balance views and any
     * animations created so far.
     */
    private void clearListeners() {
        openButton.setOnClickListener(null);
        peekAndPop.setOnGeneralActionListener(null);

        if (spinRotation != null) {
            spinRotation.setAnimationListener(null);
        }
        if (revealRotation != null) {
            revealRotation.setAnimationListener(null);
        }
        if (idleRotation != null) {
            idleRotation.setAnimationListener(null);
        }
        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);

        // screenMonitor is null unless musicToggle was 0 in onCreate, so this must use the same
        // condition.
        if (musicToggle == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    /*
     * Conversion code for the wallet counter. The players gain money, in dollars, each time the crate
     * is opened. When the wallet reaches 500$, and the button to convert the wallet balance into keys
     * has been pressed once, 500$ are taken from the wallet and the key counter is incremented by 1.
    */
    private void onWalletClick() {
        // Below 500, only the shortfall toast shows. For example, a wallet of 487.5 gives needed =
        // 12.5, which Locale.GERMANY formats as " 12,50$".
        if (wallet < 500) {
            float needed = 500 - wallet;
            String neededS = String.format(Locale.GERMANY, " %.2f$",needed);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Militia.this, "You need" + neededS + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "You need" + neededS + " more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }

        // The first tap with enough money only arms the conversion. walletPressCount stays at 1
        // until a converting tap, so any later tap with at least 500 converts at once.
        if (walletPressCount == 0 && wallet >= 500) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Militia.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT).show();
            }
            walletPressCount++;
        } else if (walletPressCount >= 1 && wallet >= 500) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Militia.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
            }
            // walletAtSpinStart drops together with the wallet, so the gain of a spin in progress
            // is unchanged. Start at 600 and 600, convert during the spin to 100 and 100, and a
            // 26.12 prize gives a gain of 26.12 rather than -473.88.
            wallet -= 500;
            walletAtSpinStart -= 500;
            keys += 1;
            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $",wallet));
            walletPressCount = 0;

            // Wallet and keys are written right away, not left for onPause. Keys are saved only
            // here and in the BP conversion.
            SharedPreferences wallet_pref = getSharedPreferences("MyWallet", MODE_PRIVATE);
            SharedPreferences.Editor editorWallet = wallet_pref.edit();
            editorWallet.putFloat("wallet", wallet);
            editorWallet.apply();

            SharedPreferences keys_pref = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor editorKeys = keys_pref.edit();
            editorKeys.putInt("keys", keys);
            editorKeys.apply();

        }
    }

    /*
     * Conversion code for the Battle Points counter. The players gain BP every time the crate is
     * opened. When the BP counter reaches 100 000, and the button to convert the BP has been
     * pressed once, 100 000 BP are taken from the counter and the key counter is incremented by 1.
    */
    private void onBattlePointsClick() {
        // For example, 99,300 BP gives needed_bp = 700, which is formatted with US grouping and
        // inserted into the neededBP string resource.
        if (battlePoints < 100000) {
            int needed_bp = 100000 - battlePoints;
            String neededS = String.format(getString(R.string.neededBP),formatNumber(needed_bp));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Militia.this, neededS + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), neededS + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
            }

        }

        // Same two-tap rule as the wallet: the first qualifying tap only warns and arms, and the
        // next one converts.
        if (bpPressCount == 0 && battlePoints >= 100000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Militia.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT).show();
            }
            bpPressCount++;
        } else if (bpPressCount >= 1 && battlePoints >= 100000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(Militia.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
            }
            // Unlike the wallet, BP has no round-start counterpart to adjust. The label is rebuilt
            // from the BP format string, for example 100,300 BP becoming 300.
            battlePoints -= 100000;
            keys += 1;
            bpLabelText = String.format(getString(R.string.BP),formatNumber(battlePoints));
            bpTicker.setText(bpLabelText);
            bpPressCount = 0;

            SharedPreferences bp_pref = getSharedPreferences("MybP", MODE_PRIVATE);
            SharedPreferences.Editor editorBP = bp_pref.edit();
            editorBP.putInt("bP", battlePoints);
            editorBP.apply();

            SharedPreferences keys_pref = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor editorKeys = keys_pref.edit();
            editorKeys.putInt("keys", keys);
            editorKeys.apply();
        }
    }

    /*
     * Retrieve the data saved in the SharedPreferences upon entering the crate.
    */
    private void loadPreferences() {
        // Runs before any view setup in onCreate because the tickers, sounds, ads and effects all
        // read these values. Each value sits in its own preferences file, and a missing entry
        // gives 0.
        SharedPreferences wallet_pref = getSharedPreferences("MyWallet", MODE_PRIVATE);
        wallet = wallet_pref.getFloat("wallet",0);

        SharedPreferences bp_pref = getSharedPreferences("MybP", MODE_PRIVATE);
        battlePoints = bp_pref.getInt("bP", 0);

        SharedPreferences purchase_pref = getSharedPreferences("MyPurchase", MODE_PRIVATE);
        purchaseCount = purchase_pref.getInt("purchase", 0);

        SharedPreferences keys_pref = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keys = keys_pref.getInt("keys", 0);

        SharedPreferences spotlight_pref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = spotlight_pref.getInt("Spotlight", 0);

        SharedPreferences toggle_pref = getSharedPreferences("MyToggle", MODE_PRIVATE);
        musicToggle = toggle_pref.getInt("toggle", 0);

        SharedPreferences mutecrate_pref = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        muteCrate = mutecrate_pref.getInt("MuteCrate", 0);

        SharedPreferences gameplay_pref = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplayMode = gameplay_pref.getInt("gameplay", 0);

        SharedPreferences fire_pref = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireOff = fire_pref.getInt("fire", 0);

        SharedPreferences spark_pref = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparkOff = spark_pref.getInt("spark", 0);

        SharedPreferences stars_pref = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsOff = stars_pref.getInt("stars", 0);
    }

    private void loadPrizeCounts() {
        // The reads run on a background thread through AsyncTask.execute, so onCreate carries on
        // without waiting for these fields to be filled.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prize_count_pref1 = getSharedPreferences("M1", MODE_PRIVATE);
                prizeCount1 = prize_count_pref1.getInt("m1", 0);

                SharedPreferences prize_count_pref2 = getSharedPreferences("M2", MODE_PRIVATE);
                prizeCount2 = prize_count_pref2.getInt("m2", 0);

                SharedPreferences prize_count_pref3 = getSharedPreferences("M3", MODE_PRIVATE);
                prizeCount3 = prize_count_pref3.getInt("m3", 0);

                SharedPreferences prize_count_pref4 = getSharedPreferences("M4", MODE_PRIVATE);
                prizeCount4 = prize_count_pref4.getInt("m4", 0);

                SharedPreferences prize_count_pref5 = getSharedPreferences("M5", MODE_PRIVATE);
                prizeCount5 = prize_count_pref5.getInt("m5", 0);

                SharedPreferences prize_count_pref6 = getSharedPreferences("M6", MODE_PRIVATE);
                prizeCount6 = prize_count_pref6.getInt("m6", 0);

                SharedPreferences prize_count_pref7 = getSharedPreferences("M7", MODE_PRIVATE);
                prizeCount7 = prize_count_pref7.getInt("m7", 0);

                SharedPreferences prize_count_pref8 = getSharedPreferences("M8", MODE_PRIVATE);
                prizeCount8 = prize_count_pref8.getInt("m8", 0);

                SharedPreferences prize_count_pref9 = getSharedPreferences("M9", MODE_PRIVATE);
                prizeCount9 = prize_count_pref9.getInt("m9", 0);

                SharedPreferences prize_count_pref10 = getSharedPreferences("M10", MODE_PRIVATE);
                prizeCount10 = prize_count_pref10.getInt("m10", 0);

                SharedPreferences prize_count_pref11 = getSharedPreferences("M11", MODE_PRIVATE);
                prizeCount11 = prize_count_pref11.getInt("m11", 0);

                SharedPreferences prize_count_pref12 = getSharedPreferences("M12", MODE_PRIVATE);
                prizeCount12 = prize_count_pref12.getInt("m12", 0);

                SharedPreferences prize_count_pref13 = getSharedPreferences("M13", MODE_PRIVATE);
                prizeCount13 = prize_count_pref13.getInt("m13", 0);

                SharedPreferences prize_count_pref14 = getSharedPreferences("M14", MODE_PRIVATE);
                prizeCount14 = prize_count_pref14.getInt("m14", 0);

                SharedPreferences prize_count_pref15 = getSharedPreferences("M15", MODE_PRIVATE);
                prizeCount15 = prize_count_pref15.getInt("m15", 0);

                SharedPreferences prize_count_pref16 = getSharedPreferences("M16", MODE_PRIVATE);
                prizeCount16 = prize_count_pref16.getInt("m16", 0);

                SharedPreferences prize_count_pref17 = getSharedPreferences("M17", MODE_PRIVATE);
                prizeCount17 = prize_count_pref17.getInt("m17", 0);

                SharedPreferences prize_count_pref18 = getSharedPreferences("M18", MODE_PRIVATE);
                prizeCount18 = prize_count_pref18.getInt("m18", 0);

                SharedPreferences prize_count_pref19 = getSharedPreferences("M19", MODE_PRIVATE);
                prizeCount19 = prize_count_pref19.getInt("m19", 0);


                SharedPreferences inventory_counter_pref = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                inventoryCounter = inventory_counter_pref.getInt("inventoryCounter", 0);

                SharedPreferences militia_pref = getSharedPreferences("MilitiaCounter", MODE_PRIVATE);
                militiaCounter = militia_pref.getInt("militiaCounter", 0);
            }
        });
    }

    /**
     * Called from onPause. On a background thread it writes the counters, wallet and BP with their
     * values at the moment the runnable runs.
     */
    private void savePrizeCounts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prize_count_pref1 = getSharedPreferences("M1", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize1 = prize_count_pref1.edit();
                editor_prize1.putInt("m1", prizeCount1);
                editor_prize1.apply();

                SharedPreferences prize_count_pref2 = getSharedPreferences("M2", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize2 = prize_count_pref2.edit();
                editor_prize2.putInt("m2", prizeCount2);
                editor_prize2.apply();

                SharedPreferences prize_count_pref3 = getSharedPreferences("M3", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize3 = prize_count_pref3.edit();
                editor_prize3.putInt("m3", prizeCount3);
                editor_prize3.apply();

                SharedPreferences prize_count_pref4 = getSharedPreferences("M4", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize4 = prize_count_pref4.edit();
                editor_prize4.putInt("m4", prizeCount4);
                editor_prize4.apply();

                SharedPreferences prize_count_pref5 = getSharedPreferences("M5", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize5 = prize_count_pref5.edit();
                editor_prize5.putInt("m5", prizeCount5);
                editor_prize5.apply();

                SharedPreferences prize_count_pref6 = getSharedPreferences("M6", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize6 = prize_count_pref6.edit();
                editor_prize6.putInt("m6", prizeCount6);
                editor_prize6.apply();

                SharedPreferences prize_count_pref7 = getSharedPreferences("M7", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize7 = prize_count_pref7.edit();
                editor_prize7.putInt("m7", prizeCount7);
                editor_prize7.apply();

                SharedPreferences prize_count_pref8 = getSharedPreferences("M8", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize8 = prize_count_pref8.edit();
                editor_prize8.putInt("m8", prizeCount8);
                editor_prize8.apply();

                SharedPreferences prize_count_pref9 = getSharedPreferences("M9", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize9 = prize_count_pref9.edit();
                editor_prize9.putInt("m9", prizeCount9);
                editor_prize9.apply();

                SharedPreferences prize_count_pref10 = getSharedPreferences("M10", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize10 = prize_count_pref10.edit();
                editor_prize10.putInt("m10", prizeCount10);
                editor_prize10.apply();

                SharedPreferences prize_count_pref11 = getSharedPreferences("M11", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize11 = prize_count_pref11.edit();
                editor_prize11.putInt("m11", prizeCount11);
                editor_prize11.apply();

                SharedPreferences prize_count_pref12 = getSharedPreferences("M12", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize12 = prize_count_pref12.edit();
                editor_prize12.putInt("m12", prizeCount12);
                editor_prize12.apply();

                SharedPreferences prize_count_pref13 = getSharedPreferences("M13", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize13 = prize_count_pref13.edit();
                editor_prize13.putInt("m13", prizeCount13);
                editor_prize13.apply();

                SharedPreferences prize_count_pref14 = getSharedPreferences("M14", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize14 = prize_count_pref14.edit();
                editor_prize14.putInt("m14", prizeCount14);
                editor_prize14.apply();

                SharedPreferences prize_count_pref15 = getSharedPreferences("M15", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize15 = prize_count_pref15.edit();
                editor_prize15.putInt("m15", prizeCount15);
                editor_prize15.apply();

                SharedPreferences prize_count_pref16 = getSharedPreferences("M16", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize16 = prize_count_pref16.edit();
                editor_prize16.putInt("m16", prizeCount16);
                editor_prize16.apply();

                SharedPreferences prize_count_pref17 = getSharedPreferences("M17", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize17 = prize_count_pref17.edit();
                editor_prize17.putInt("m17", prizeCount17);
                editor_prize17.apply();

                SharedPreferences prize_count_pref18 = getSharedPreferences("M18", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize18 = prize_count_pref18.edit();
                editor_prize18.putInt("m18", prizeCount18);
                editor_prize18.apply();

                SharedPreferences prize_count_pref19 = getSharedPreferences("M19", MODE_PRIVATE);
                SharedPreferences.Editor editor_prize19 = prize_count_pref19.edit();
                editor_prize19.putInt("m19", prizeCount19);
                editor_prize19.apply();


                SharedPreferences inventory_counter_pref = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                SharedPreferences.Editor editor_inventory = inventory_counter_pref.edit();
                editor_inventory.putInt("inventoryCounter", inventoryCounter);
                editor_inventory.apply();

                SharedPreferences militia_pref = getSharedPreferences("MilitiaCounter", MODE_PRIVATE);
                SharedPreferences.Editor editor_militia = militia_pref.edit();
                editor_militia.putInt("militiaCounter", militiaCounter);
                editor_militia.apply();

                SharedPreferences wallet_pref = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor editorWallet = wallet_pref.edit();
                editorWallet.putFloat("wallet", wallet);
                editorWallet.apply();

                SharedPreferences bp_pref = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor editorBP = bp_pref.edit();
                editorBP.putInt("bP", battlePoints);
                editorBP.apply();

            }
        });

    }

    private String formatNumber(int number) {
        // Formats with US grouping, so 100000 becomes "100,000".
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    // Map the final angle of the wheel to the won item and count it.
    private void setPrizeFromAngle(int angle) {

        // The caller passes 360 - (targetAngle % 360), which is always between 1 and 360. Slots
        // are 18.94 degrees wide and start at 9.47. For example, targetAngle 1000 gives 1000 % 360
        // = 280 and angle 80, which falls in [66.29, 85.23) and picks prize 5. The ranges touch
        // without gaps or overlap, so exactly one branch runs.
        if (angle >= 9.47f && angle < 28.41f) {
            prizeIndex = 2;
            prizeCount4++;
        }

        if (angle >= 28.41f && angle < 47.350002f) {
            prizeIndex = 3;
            prizeCount5++;
        }

        if (angle >= 47.350002f && angle < 66.29f) {
            prizeIndex = 4;
            prizeCount10++;
        }

        if (angle >= 66.29f && angle < 85.23f) {
            prizeIndex = 5;
            prizeCount3++;
        }

        if (angle >= 85.23f && angle < 104.170006f) {
            prizeIndex = 6;
            prizeCount9++;
        }

        if (angle >= 104.170006f && angle < 123.11f) {
            prizeIndex = 7;
            prizeCount6++;
        }

        if (angle >= 123.11f && angle < 142.05f) {
            prizeIndex = 8;
            prizeCount18++;
        }

        if (angle >= 142.05f && angle < 160.99f) {
            prizeIndex = 9;
            prizeCount1++;
        }

        if (angle >= 160.99f && angle < 179.93001f) {
            prizeIndex = 10;
            prizeCount8++;
        }

        if (angle >= 179.93001f && angle < 198.87001f) {
            prizeIndex = 11;
            prizeCount2++;
        }

        if (angle >= 198.87001f && angle < 217.81001f) {
            prizeIndex = 12;
            prizeCount17++;
        }

        if (angle >= 217.81001f && angle < 236.75f) {
            prizeIndex = 13;
            prizeCount7++;
        }

        if (angle >= 236.75f && angle < 255.69f) {
            prizeIndex = 14;
            prizeCount13++;
        }

        if (angle >= 255.69f && angle < 274.63f) {
            prizeIndex = 15;
            prizeCount11++;
        }

        if (angle >= 274.63f && angle < 293.57f) {
            prizeIndex = 16;
            prizeCount19++;
        }

        if (angle >= 293.57f && angle < 312.51f) {
            prizeIndex = 17;
            prizeCount14++;
        }

        if (angle >= 312.51f && angle < 331.45f) {
            prizeIndex = 18;
            prizeCount15++;
        }

        if (angle >= 331.45f && angle < 350.39f) {
            prizeIndex = 19;
            prizeCount16++;
        }

        // Prize 1's slot wraps past zero, covering 350.39 to 360 and 0 to 9.47, about 19.08
        // degrees. A whole-turn targetAngle such as 1080 gives angle 360 and lands here.
        if ((angle >= 350.39f && angle <= 360) || (angle >= 0 && angle < 9.47f)) {
            prizeIndex = 1;
            prizeCount12++;
        }

    }

    // Music service connection.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding completes asynchronously after bindService, and until this callback runs
            // musicService is null.
            musicService = ((MusicService.MusicBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    private boolean serviceBound = false;

    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set right after the bind request, before the connection callback, so
        // unbindMusicService unbinds even if onServiceConnected has not run yet.
        serviceBound = true;
    }

    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Loads the fixed images through ImageLoader with imageOptions, so onCreate builds those
     * options before calling this. The views looked up here must exist in activity_crates.
     */
    private void bindViews() {
        prizeView = findViewById(R.id.prizeImage);
        crateView = findViewById(R.id.crateImage);
        circleView = findViewById(R.id.circleImage);

        ImageView indicatorView = findViewById(R.id.indicatorImage);
        ImageView walletView = findViewById(R.id.wallet_image);

        ImageLoader.with(Militia.this)
                .load(R.drawable.militia_circle)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .into(circleView);

        ImageView circleImageView = findViewById(R.id.circleShape);
        ImageLoader.with(this)
                .load(R.drawable.circle_shape)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .override(1, 1)
                .into(circleImageView);

        ImageLoader.with(Militia.this)
                .load(R.drawable.ic_indicator)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .into(indicatorView);

        ImageLoader.with(Militia.this)
                .load(R.drawable.white_wallet)
                .thumbnail(0.5f)
                .override(50, 50)
                .apply(imageOptions)
                .into(walletView);
    }

    /**
     * Digit character lists let numeric changes roll over 500 ms. Runs after loadPreferences so
     * the stored balances appear at once.
     */
    private void setupTickers() {
        walletTicker = findViewById(R.id.wallet_label);
        walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        walletTicker.setAnimationDuration(500);

        bpTicker = findViewById(R.id.BP_label);
        bpTicker.setCharacterLists(TickerUtils.provideNumberList());
        bpTicker.setAnimationDuration(500);

        walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
        bpLabelText = String.format(getString(R.string.BP), formatNumber(battlePoints));
        bpTicker.setText(bpLabelText);
    }

    /**
     * Called when the idle rotation ends, and only when purchaseCount is 0. The listener pauses
     * the music while the ad is open and requests a fresh ad on close, so a later spin end can
     * show it.
     */
    private void setupAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.device_id))
                .build();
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
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(getString(R.string.device_id))
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        });
    }

    /**
     * Draws 720 to 1439 degrees. The snap maps values up to 900 to 720, 901 to 1260 to 1080, and
     * higher to 1440, the nearest whole turn with ties going down. For example, 1000 snaps to
     * 1080, so the reveal then turns 80 degrees more, while 880 snaps to 720 and the reveal turns
     * back 160.
     */
    private void pickRandomAngle() {
        // Generate a random angle between two and four full turns
        targetAngle = angleRandom.nextInt(720) + 720;

        // Snap to the nearest full turn
        if (targetAngle <= 900) {
            spinTarget = 720;
        }

        if (targetAngle > 900 && targetAngle <= 1260) {
            spinTarget = 1080;
        }

        if (targetAngle > 1260) {
            spinTarget = 1440;
        }
    }

    private void pickAngleWithRules() {
        // spinsSinceReset is raised at each spin start, after this choice. The first 16 calls of a
        // session are restricted, the call that sees 16 draws freely and resets to 0, and later
        // cycles then give 15 restricted spins between free ones.
        if (spinsSinceReset <= 15) {
            // Tier 1 or 2, with equal odds.
            int tier = tierRandom.nextInt(2) + 1;
            // Each of the 1440 passes draws again and redraws until the value falls outside the
            // tier's bands. Only the value from the last pass is kept.
            for (int i = 0; i < 1440; i++) {
                targetAngle = angleRandom.nextInt(720) + 720;

                if (tier == 1) {
                    // Tier 1 keeps only 729 to 839 and 1089 to 1172, which map to angles 241 to
                    // 351. That means prizes 14 to 19, or prize 1 for exactly 729 or 1089, which
                    // give angle 351.
                    while ((targetAngle >= 720 && targetAngle <= 728) || (targetAngle >= 840 && targetAngle <= 1088) || (targetAngle >= 1173 && targetAngle <= 1440)) {
                        targetAngle = angleRandom.nextInt(720) + 720;
                    }
                }

                if (tier == 2) {
                    // Tier 2 keeps 729 to 893 and 1089 to 1253, angles 187 to 351, which adds
                    // prizes 11 to 13 to tier 1's set.
                    while ((targetAngle >= 720 && targetAngle <= 728) || (targetAngle >= 894 && targetAngle <= 1088) || (targetAngle >= 1254 && targetAngle <= 1440)) {
                        targetAngle = angleRandom.nextInt(720) + 720;
                    }
                }
            }
        } else {
            // Free draw over the full 720 to 1439 range, after which the counter starts a new
            // cycle.
            targetAngle = angleRandom.nextInt(720) + 720;
            spinsSinceReset = 0;
        }

        // Snap to the nearest full turn
        if (targetAngle <= 900) {
            // Restricted draws never exceed 1253, so after them spinTarget is only ever 720 or
            // 1080.
            spinTarget = 720;
        }

        if (targetAngle > 900 && targetAngle <= 1260) {
            spinTarget = 1080;
        }

        if (targetAngle > 1260) {
            spinTarget = 1440;
        }
    }

    private void setupPeekView() {
        // A long press on crateView opens the peek layout. Needs crateView from bindViews and
        // labelTypeface, both set earlier in onCreate.
        peekAndPop = new PeekAndPop.Builder(this)
                .peekLayout(R.layout.peek_view)
                .longClickViews(new View[]{crateView})
                .build();

        View peekView = peekAndPop.getPeekView();
        peekImageView = peekView.findViewById(R.id.peekAndPopImage);

        peekNameTicker = peekView.findViewById(R.id.text_name);
        // An animation duration of 0 makes each new text appear at once instead of rolling.
        peekNameTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekNameTicker.setAnimationDuration(0);
        peekNameTicker.setTypeface(labelTypeface);

        peekPriceTicker = peekView.findViewById(R.id.price);
        peekPriceTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekPriceTicker.setAnimationDuration(0);
        peekPriceTicker.setTypeface(labelTypeface);

        peekDropRateTicker = peekView.findViewById(R.id.text_dropRate);
        peekDropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekDropRateTicker.setAnimationDuration(0);
        peekDropRateTicker.setTypeface(labelTypeface);

        // The two caption tickers are filled once here. Only the value tickers change from one
        // peek to the next.
        TickerView peekPriceLabelTicker = peekView.findViewById(R.id.text_price);
        peekPriceLabelTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekPriceLabelTicker.setAnimationDuration(0);
        peekPriceLabelTicker.setText(getString(R.string.price));
        peekPriceLabelTicker.setTypeface(labelTypeface);

        TickerView peekDropRateLabelTicker = peekView.findViewById(R.id.drop_rate);
        peekDropRateLabelTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekDropRateLabelTicker.setAnimationDuration(0);
        peekDropRateLabelTicker.setText(getString(R.string.drop_rate));
        peekDropRateLabelTicker.setTypeface(labelTypeface);

        setupPeekListener();
    }

    private void setupPeekListener() {
        // The listener reads peekIndex, prizeIndex, crateIndex and walletGain when a peek happens,
        // so its text always reflects the current round. Calling this again replaces it with an
        // equivalent listener.
        peekAndPop.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int position) {
                // peekIndex is 0 before the first spin, during a spin and from reveal start
                // onward, so those peeks show the crate.
                if (peekIndex == 0) {
                    ImageLoader.with(Militia.this)
                            .load(R.drawable.militia_crate)
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImageView);

                    // crateIndex has already been raised for every crate opened, so this names the
                    // next one. After two opens it shows crate 3 priced at 2,800 BP, which is the
                    // award the next spin gives.
                    crateName = String.format(getString(R.string.militia_crate_name), formatNumber(crateIndex + 1));
                    peekNameTicker.setText(crateName);

                    String[] cratePricesArrayLabels = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
                    // From crateIndex 6 onward the price stays at 7,000 BP, matching the award cap
                    // in spinCrateAnimation.
                    if (crateIndex <= 5) {
                        peekPriceTicker.setText(cratePricesArrayLabels[crateIndex]);
                    } else {
                        peekPriceTicker.setText("7,000 BP");
                    }

                    // The drop-rate views are hidden for the crate and made visible again in the
                    // prize branch.
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    ImageLoader.with(Militia.this)
                            .load(prizeImageIds[prizeIndex])
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImageView);

                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

                    // prizeIndex selects matching entries in prizeNames and dropRates, the same
                    // index used for the image.
                    peekNameTicker.setText(prizeNames[prizeIndex]);
                    peekDropRateTicker.setText(dropRates[prizeIndex]);
                    // The price is the gain of this round in German number format, for example
                    // 6.38 shown as "6,38 $".
                    peekPriceTicker.setText(String.format(Locale.GERMANY, "%.2f $",walletGain));
                }
            }

            @Override
            public void onPop(View view, int position) {
                // Frees the peek image once the peek closes.
                ImageLoader.with(Militia.this).clear(peekImageView);
            }
        });

    }

    // Add the value of the won item to the wallet and keep the gain since the last spin.
    private void updateWalletAfterSpin() {
        // These values run parallel to prizeNames. For example, prizeIndex 5 adds 6.38 to the
        // wallet, and index 0 adds nothing.
        double prizeValues[] = {0, 26.12, 16.93, 17.53, 14.05, 6.38, 5.84, 2.85, 1.30, 1.96,
                1.30, 0.1, 0.29, .17, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03};

        wallet = (float) (wallet + prizeValues[prizeIndex]);
        // walletAtSpinStart was set in onCreate or at the last reveal tap, and moved along with
        // any conversion, so this is the value of the prize just won.
        walletGain = wallet - walletAtSpinStart;

        // Re-registers the peek listener after the gain changes.
        setupPeekListener();
    }

    private void spinCrateAnimation() {
        // Turns the wheel from 0 to targetAngle over 5 s with deceleration. fillAfter holds it at
        // targetAngle, which is exactly where revealRotation starts.
        spinRotation = new RotateAnimation(0f, targetAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinRotation.setDuration(5000);
        spinRotation.setFillAfter(true);
        spinRotation.setRepeatCount(0);
        spinRotation.setRepeatMode(0);
        spinRotation.setInterpolator(new DecelerateInterpolator());
        spinRotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                if (sparkOff == 0) {
                    createSparkEffect();
                }

                // A shimmering copy of the crate is shown while the real crate image is cleared 50
                // ms later.
                ImageLoader.with(Militia.this)
                        .load(R.drawable.militia_crate)
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into((ImageView) findViewById(R.id.shimmer_crate));
                shimmerCrate.startShimmer();

                // The Handler is created on the main thread, while the Timer fires on its own
                // thread. Posting back is required because views may only change on the main
                // thread, and cancelling inside the task ends the Timer's thread after this single
                // run.
                Handler handler = new Handler();

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                ImageLoader.with(Militia.this).clear(crateView);

                            }
                        });
                    }
                }, 50);

                // Award BP for opening the crate
                bonusIndex += 1;
                int battlePointsArray[] = {0, 700, 1400, 2800, 4200, 5400, 7000};
                // bonusIndex 1 to 5 picks 700, 1,400, 2,800, 4,200 or 5,400. From the sixth crate
                // on, each open gives 7,000 through the else branch.
                if (bonusIndex <= 5) {
                    battlePoints = battlePoints + battlePointsArray[bonusIndex];
                } else {
                    battlePoints = battlePoints + 7000;
                }
                bpLabelText = String.format(getString(R.string.BP), formatNumber(battlePoints));
                bpTicker.setText(bpLabelText);


                // spinCount turns odd here, so taps during the spin go to the open button's else
                // branch.
                spinCount++;
                spinsSinceReset++;

                // With this false, those taps only show the red GET CRATE label.
                readyToOpen = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // An ad appears at the end of the third or later open since the last one was
                // shown, and only if an ad has loaded.
                if (adCounter >= 3 && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    adCounter = 0;
                }

                // Runs at every spin end, and spotlightShown limits it to a single showing.
                showSpotlightTutorial();

                // Add the prize value to the wallet
                updateWalletAfterSpin();

                // circleParticles is created in onAnimationStart under the same sparkOff
                // check, so it is non-null whenever this runs.
                if (sparkOff == 0) {
                    circleParticles.stopEmitting();
                }

                // Swaps the shimmering crate for the shimmering circle. After 150 ms the prize
                // image takes the crate's place with a zoom.
                shimmerCrate.stopShimmer();
                shimmerCircle.startShimmer();
                shimmerCircle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(1500)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut)
                        .duration(400)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_crate));

                final Handler handler = new Handler();

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Militia.this)
                                        .clear((ImageView) findViewById(R.id.shimmer_crate));
                                // prizeIndex was fixed when the tap chose the angle, before this
                                // animation started.
                                ImageLoader.with(Militia.this)
                                        .load(prizeImageIds[prizeIndex])
                                        .thumbnail(0.5f)
                                        .apply(imageOptions)
                                        .into(prizeView);

                                YoYo.with(Techniques.ZoomIn)
                                        .duration(500)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                }, 150);

                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
                // With prizeShown true and spinCount still odd, the next tap on the open button
                // starts the reveal.
                readyToOpen = true;
                prizeShown = true;
                crateShowing = false;
                // Makes the peek view show the prize until the reveal sets peekIndex back to 0.
                peekIndex += 1;

                // The prize sound starts before the open sounds are stopped and released, and it
                // loops until the reveal.
                playPrizeSound();
                stopOpenSounds();
            }
        });
        circleView.startAnimation(spinRotation);
    }

    private void revealPrizeAnimation() {
        // Turns the wheel on from targetAngle to spinTarget in 1 s at constant speed, for example
        // from 1000 to 1080. spinTarget can be below targetAngle, as with 880 to 720, so the wheel
        // may turn back. Ending on a multiple of 360 leaves it in the same orientation as 0
        // degrees, which is where the next spin starts.
        revealRotation = new RotateAnimation( targetAngle, spinTarget, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        revealRotation.setDuration(1000);
        revealRotation.setFillAfter(true);
        revealRotation.setRepeatCount(0);
        revealRotation.setRepeatMode(0);
        revealRotation.setInterpolator(new LinearInterpolator());
        revealRotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                if(sparkOff == 0) {
                    createSparkEffectLight();
                }

                // The prize zooms out while, 50 ms later, the shimmering crate replaces it and
                // zooms in.
                YoYo.with(Techniques.ZoomOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(findViewById(R.id.prizeImage));

                final Handler handler = new Handler();

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Militia.this).clear(prizeView);
                                ImageLoader.with(Militia.this)
                                        .load(R.drawable.militia_crate)
                                        .thumbnail(0.5f)
                                        .apply(imageOptions)
                                        .into((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.ZoomIn)
                                        .duration(500)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.shimmer_crate));

                            }
                        });
                    }
                }, 50);

                shimmerCrate.startShimmer();
                shimmerCircle.stopShimmer();
                shimmerCircle.setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.FadeOut)
                        .duration(500)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_circle));

                // Set at reveal start, so taps during the reveal see prizeShown false and
                // readyToOpen true, and only reset the button to OPEN CRATE.
                prizeShown = false;

                // Resets the peekIndex to 0 so that peeking the crate after it has been clicked
                // to reveal its content only shows the crate and not the content of its prize.
                peekIndex = 0;

                // Stops the looping prize sound as the crate comes back.
                if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset();
                    prizeSoundPlayer.release();
                    prizeSoundPlayer = null;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // sparkParticles is created at reveal start under the same sparkOff check, so
                // it is non-null here.
                if(sparkOff == 0) {
                    sparkParticles.stopEmitting();
                }

                // The shimmer ends and the real crate image loads before the shimmer copy is
                // cleared 50 ms later, then the crate pulses.
                shimmerCrate.stopShimmer();

                ImageLoader.with(Militia.this)
                        .load(R.drawable.militia_crate)
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into(crateView);

                final Handler handler = new Handler();

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Militia.this)
                                        .clear((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse)
                                        .duration(800)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.crateImage));

                            }
                        });
                    }
                }, 50);

                // spinCount turns even again, so the next tap starts a new spin.
                spinCount++;

                crateShowing = true;
                // Releases the spin sound that the reveal tap started.
                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        circleView.startAnimation(revealRotation);
    }

    private void startIdleRotation() {
        // Runs once from onCreate. It turns the wheel back from a random 1207 to 1276 degrees to
        // 1080 in 1.5 s; from 1250, for example, that is 170 degrees. It ends in the orientation
        // the first spin starts from.
        Random idleStartRandom = new Random();
        int idleStartAngle = idleStartRandom.nextInt(70) + 1207;
        idleRotation = new RotateAnimation(idleStartAngle, 1080f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        idleRotation.setDuration(1500);
        idleRotation.setFillAfter(true);
        idleRotation.setRepeatCount(0);
        idleRotation.setRepeatMode(0);
        idleRotation.setInterpolator(new LinearInterpolator());
        idleRotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                playSpinSound();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ads are requested only after this first animation, and only when purchaseCount
                // is 0.
                if (purchaseCount == 0) {
                    setupAds();
                }

                // Releases the spin sound started at the beginning of this rotation.
                stopOpenSounds();
            }
        });
        circleView.startAnimation(idleRotation);
    }

    /**
     * Builds three flame emitters that differ in drawable, angle range, scale and fade, each
     * started from its own anchor view. Called once, from the first onStart run, when fireOff is
     * 0.
     */
    private void createFireEffects() {

        // Create the right flame
        final SparkEmitter flame_right = new SparkEmitter(this,
                4, R.drawable.animated_fire_right,
                4000, R.id.fire_hook);
        flame_right.setScaleRange(0.7f, 1.2f);
        flame_right.setSpeedAndAngleRange(0.045f, 0.060f, 130, 270);
        flame_right.setRotationSpeedRange(90f, 180f);
        flame_right.setAcceleration(4.0E-7f, 270);
        flame_right.setFadeOut(1000, new AccelerateInterpolator());
        flame_right.emit(findViewById(R.id.fire_spark_right), 48, 1);

        // Create the center flame
        final SparkEmitter flame_center = new SparkEmitter(this,
                4, R.drawable.animated_fire_center,
                4000, R.id.fire_hook);
        flame_center.setScaleRange(0.7f, 1.2f);
        flame_center.setSpeedAndAngleRange(0.045f, 0.060f, 200, 360);
        flame_center.setRotationSpeedRange(90f, 180f);
        flame_center.setAcceleration(4.0E-7f, 270);
        flame_center.setFadeOut(1000, new AccelerateInterpolator());
        flame_center.emit(findViewById(R.id.fire_spark_center), 48, 1);

        // Create the left flame
        final SparkEmitter flame_left = new SparkEmitter(this,
                4, R.drawable.animated_fire_left,
                4000, R.id.fire_hook);
        flame_left.setScaleRange(0.65f, 0.8f);
        flame_left.setSpeedAndAngleRange(0.045f, 0.060f, 250, 320);
        flame_left.setRotationSpeedRange(90f, 180f);
        flame_left.setAcceleration(4.0E-7f, 270);
        flame_left.setFadeOut(900, new AccelerateInterpolator());
        flame_left.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    /**
     * Each call builds a new emitter and stores it in circleParticles, which the spin end uses to
     * stop it. It fires one burst of 45 from spark_particle.
     */
    private void createSparkEffect() {
        //Init the Particle System
        circleParticles = new SparkEmitter(this,
                45, R.drawable.animated_spark,
                300, R.id.particle_hook);
        circleParticles.setScaleRange(0.7f, 1.3f);
        circleParticles.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        circleParticles.setRotationSpeedRange(90f, 180f);
        circleParticles.setInitialRotationRange(0, 360);
        circleParticles.setAcceleration(1.3e-4f, 180);
        circleParticles.setFadeOut(200, new AccelerateInterpolator());


        //emit effects
        circleParticles.oneShot(findViewById(R.id.spark_particle), 45);
    }


    /**
     * Same settings as createSparkEffect but with a burst of 30. It is stored in sparkParticles so
     * the reveal end can stop it.
     */
    private void createSparkEffectLight() {
        //Init the Particle System
        sparkParticles = new SparkEmitter(this,
                30, R.drawable.animated_spark,
                250, R.id.particle_hook);
        sparkParticles.setScaleRange(0.7f, 1.3f);
        sparkParticles.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkParticles.setRotationSpeedRange(90f, 180f);
        sparkParticles.setInitialRotationRange(0, 360);
        sparkParticles.setAcceleration(1.3e-4f, 180);
        sparkParticles.setFadeOut(200, new AccelerateInterpolator());


        //emit effects
        sparkParticles.oneShot(findViewById(R.id.spark_particle), 30);
    }

    @Override
    public void onBackPressed() {
        if (exitPressed == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));

            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            final Handler handler = new Handler();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Intent newIntent = new Intent(Militia.this, SelectCrateActivity.class);
                            startActivity(newIntent);
                            finish();

                            // The transition animation runs after the next activity has been
                            // started and this one finished.
                            ScreenTransition.animate(Militia.this);
                        }
                    });
                }
            }, 1000);
            exitPressed++;

        }
    }

    @Override
    public void onClick(View v) {
        // Only the BP label and the wallet view register this listener, so any other id falls
        // through without action.
        switch (v.getId()) {
            case R.id.BP_label:
                onBattlePointsClick();
                break;
            case R.id.wallet_and_text:
                onWalletClick();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);

        // The ad is created here, but setupAds requests it only after the idle rotation ends.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        loadPreferences();
        loadPrizeCounts();

        // No disk cache and no memory cache, so each image load decodes the drawable again.
        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        shimmerCrate = findViewById(R.id.shimmer_view_crate);
        shimmerCircle = findViewById(R.id.shimmer_circle);

        // Remember the wallet value to compute the gain of the next spin.
        walletAtSpinStart = wallet;


        angleRandom = new Random();
        tierRandom = new Random();

        // Binds and also starts the service, so it runs as a started service apart from the
        // binding. releaseAudioAndService undoes both.
        if (musicToggle == 0) {
            bindMusicService();

            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            startService(intent);
        }

        bindViews();
        setupTickers();

        Typeface bpTypeFace = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        labelTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");

        bpTicker.setTypeface(bpTypeFace);
        walletTicker.setTypeface(bpTypeFace);

        // screenMonitor exists only when musicToggle is 0. clearListeners checks the same flag,
        // which is set only in loadPreferences.
        if (musicToggle == 0) {
            screenMonitor = new ScreenStateMonitor(this);
            // Both the screen-off and the screen-on callbacks pause the music. resumeMedia is
            // where this class resumes it.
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

        setupPeekView();
        // The idle rotation plays the spin sound and, when it ends, sets up ads.
        startIdleRotation();

        openButton = findViewById(R.id.btn_open);
        setupClickTargets();

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An even spinCount means no spin or prize is pending, so this starts a spin. An
                // odd count means a spin is running or a prize is showing.
                if (spinCount % 2 == 0) {
                    if (gameplayMode == 0) {
                        pickAngleWithRules();
                    } else {
                        pickRandomAngle();
                    }

                    // The prize is fixed here, before any animation. For example, targetAngle 800
                    // gives 800 % 360 = 80 and angle 280, which is prize 16.
                    setPrizeFromAngle(360 - (targetAngle % 360));
                    spinCrateAnimation();
                    playOpenSound();

                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");

                    // adCounter and crateIndex rise on the tap and bonusIndex rises at animation
                    // start, so all three move once per open.
                    adCounter++;
                    crateIndex += 1;

                    // Both counters are only raised from 0 to 1 here, and savePrizeCounts stores
                    // them.
                    if (inventoryCounter == 0) {
                        inventoryCounter += 1;
                    }
                    if (militiaCounter == 0) {
                        militiaCounter += 1;
                    }

                } else {
                    // True only after the spin has ended. The reveal also resets
                    // walletAtSpinStart, so the next gain counts from the current wallet.
                    if (prizeShown) {
                        revealPrizeAnimation();
                        setupPeekListener();
                        walletAtSpinStart = wallet;
                        playSpinSound();
                    }


                    // readyToOpen is false only while the spin runs, when the button turns red.
                    // After a reveal tap it is true and the label returns to OPEN CRATE.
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
        // Listeners are cleared first, then the players and the music service are released.
        super.onDestroy();
        clearListeners();
        releaseAudioAndService();
    }

    @Override
    protected void onPause() {
        // Counters, wallet and BP are saved on every pause. ImageLoader requests stay paused until
        // onResume.
        super.onPause();
        pauseMedia();
        savePrizeCounts();
        ImageLoader.with((Context) this).pauseRequests();
    }

    @Override
    protected void onResume() {
        // Resumes the players that pauseMedia paused and pulses the front image.
        super.onResume();
        resumeMedia();
        ImageLoader.with((Context) this).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stars animate only when starsOff is 0 and on Lollipop or later, and onStop repeats the
        // same check.
        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView starsView = findViewById(R.id.stars_white);
                starsView.onStart();
            }
        }

        // After 150 ms, on the main thread, the fire effects start and the crate image loads with
        // a zoom-in. firstStart limits this to one run per activity instance.
        if (firstStart) {

            final Handler handler = new Handler();

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (fireOff == 0) {
                                createFireEffects();
                            }

                            firstStart = false;

                            ImageLoader.with(Militia.this)
                                    .load(R.drawable.militia_crate)
                                    .thumbnail(0.5f)
                                    .apply(imageOptions)
                                    .into(crateView);

                            YoYo.with(Techniques.ZoomIn)
                                    .duration(1450)
                                    .repeat(0)
                                    .playOn(findViewById(R.id.crateImage));

                        }
                    });
                }
            }, 150);

        }

        final Handler handler = new Handler();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }, 150);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the stars under the same conditions that started them in onStart.
        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView starsView = findViewById(R.id.stars_white);
                starsView.onStop();
            }
        }

    }
}
