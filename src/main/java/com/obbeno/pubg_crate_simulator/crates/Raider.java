/*
 * Runs one crate-opening screen. A click on the open button picks a target angle and maps it to
 * one of 19 prize slots. The wheel image then spins there over five seconds, after which the prize
 * is shown, its money value goes into the wallet and a growing BP amount into the BP total. The
 * next click turns the wheel on to a multiple of 360 and brings the crate back, so the parity of
 * openCount tracks which half of the cycle comes next. Wallet money and BP can each be turned into
 * a key with a two-tap confirmation. Balances, per-prize drop counts and settings live in
 * SharedPreferences: they are loaded in onCreate and saved in onPause, while lifecycle callbacks
 * pause, resume and release the sounds, the bound music service and the effects.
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
import com.custom.toast.styled.StyledToast;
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

public class Raider extends AppCompatActivity implements View.OnClickListener {

    /**
     * Font for the peek-view labels; it has to be loaded before setupPeekView reads it, which
     * onCreate ensures by ordering.
     */
    private Typeface labelTypeface;
    private FancyButton openButton;
    private ImageView crateImageView, circleImageView, peekImageView;
    private InterstitialAd interstitialAd;
    private ShimmerFrameLayout shimmerCrate, shimmerCircle;
    private SparkEmitter sparkEffect, particleEffect;

    /**
     * bp and keys are persisted balances. purchaseCount is read from preferences, and only a value
     * of 0 lets idleSpin request interstitial ads.
     */
    private int bp = 0, keys = 0, purchaseCount = 0;
    /**
     * For these flags, 0 means the feature is on. Sounds play when muteCrate is 0. Effects start
     * when sparkOff, fireOff or starsOff is 0. Music is bound when toggleFlag is 0.
     * gameplayMode 0 selects pickAngle.
     */
    private int gameplayMode = 0, toggleFlag = 0, muteCrate = 0, sparkOff = 0, fireOff = 0, starsOff = 0;
    /**
     * 0 until the tutorial has started once; it is persisted when the tutorial ends, so later
     * launches skip showSpotlight's body.
     */
    private int spotlightShown = 0;
    /**
     * startAngle is the spin target in degrees, always in 720..1439. endAngle is where settleCrate
     * stops the wheel. prizeIndex (1..19 after the first spin) indexes the prize tables. openCount
     * is even when the next click should spin. roundCount counts spins for pickAngle's restricted
     * rounds.
     */
    private int startAngle = 0, endAngle, prizeIndex = 0, openCount = 0, roundCount = 0;

    /**
     * weaponCounter and raiderCounter are raised from 0 to 1 on the first open and persisted with
     * the drop counts. adCounter counts opens since the last ad was shown. crateNumber counts
     * opens and selects the next crate's name and price in the peek view.
     */
    private int weaponCounter = 0, raiderCounter = 0, adCounter = 0, crateNumber = 0;

    /**
     * How often each prize has dropped, each stored in preference file "Rn" under key "rn". The
     * number n does not equal prizeIndex; chooseDropFromAngle fixes which counter each slot
     * raises.
     */
    private int dropCount1, dropCount2, dropCount3, dropCount4, dropCount5, dropCount6, dropCount7, dropCount8, dropCount9,
            dropCount10, dropCount11, dropCount12, dropCount13, dropCount14, dropCount15, dropCount16, dropCount17,
            dropCount18, dropCount19;

    private TickerView walletLabel, bpLabel, peekName, peekPrice, peekDropRate;

    private String crateName, bpText;

    /**
     * False from the start of a spin until it ends; the open button's else-branch uses it to pick
     * the green or red style.
     */
    private boolean readyToOpen = true;

    /**
     * True while a prize is on screen after a spin. Only then does a click start settleCrate.
     */
    private boolean prizeShowing = false;

    /**
     * Makes the delayed fire-effect and crate intro in onStart run once per activity instance.
     */
    private boolean firstStart = true;

    /**
     * randomAngle draws the spin targets; randomMode chooses which restricted range pickAngle
     * uses.
     */
    private Random randomAngle, randomMode;

    /**
     * Null until the binding connects and again after a disconnect, so every use checks for null
     * first.
     */
    private MusicService musicService;
    /**
     * Set as soon as bindService is called, so that unbindMusicService unbinds at most once.
     */
    private boolean serviceBound = false;
    /**
     * openSpinPlayer plays during the main spin, spinPlayer during the idle and settle spins, and
     * prizeSoundPlayer loops while a prize is shown. Each is null when nothing is playing or after
     * it has been released.
     */
    private MediaPlayer spinPlayer, openSpinPlayer, prizeSoundPlayer;
    private final int maxVolume = 50; //what maximum number to use
    /**
     * volumeBase is log(45) / log(50), about 0.973. The spin sounds therefore play at 1.5 − 0.973,
     * about 0.527, and the prize sound at 1.2 − 0.973, about 0.227.
     */
    private final float volumeBase = (float) (Math.log((maxVolume - 5)) / Math.log(maxVolume));

    private PeekAndPop peekAndPop;

    /**
     * Kept as fields so detachListeners can clear their listeners in onDestroy.
     */
    private RotateAnimation spinAnimation, settleAnimation, idleAnimation;

    /**
     * Shared options for every ImageLoader request, with both the disk and the memory cache turned
     * off; it must exist before bindImageViews runs.
     */
    private RequestOptions imageOptions;

    private ImageView prizeImageView;

    /**
     * previousWallet is the wallet value when the current prize cycle began. walletDelta, the
     * wallet minus previousWallet at spin end, is the money from the latest prize shown in the
     * peek view.
     */
    private float wallet = 0, previousWallet = 0, walletDelta = 0;

    /**
     * bpStep counts spins for the BP amount. peekStep is 0 while the crate is shown and above 0
     * while a prize is. The confirm counts are 0 or 1 and track the first tap of the two-tap key
     * conversions.
     */
    private int bpStep = 0, peekStep = 0, bpConfirmCount = 0, walletConfirmCount = 0;
    /**
     * Makes only the first back press schedule the exit transition.
     */
    private int backPressed = 0;

    /**
     * Playback positions saved by pauseSounds and restored by resumeSounds.
     */
    private int openSpinPosition = 0;
    private int spinPosition = 0;
    private int prizePosition = 0;

    /**
     * Created only when toggleFlag is 0, so every use is guarded by the same check.
     */
    private ScreenStateMonitor screenMonitor;

    /**
     * prizeDrawables, prizeNames, dropRates and addWalletReward's prizeSums are parallel tables
     * indexed by prizeIndex 1..19. Index 0 holds a placeholder that the spin paths never read,
     * because chooseDropFromAngle always sets 1..19 first.
     */
    private int[] prizeDrawables = {0, R.drawable.ride7, R.drawable.ride8, R.drawable.ride9, R.drawable.ride12,
            R.drawable.ride10, R.drawable.ride11, R.drawable.ride6, R.drawable.ride4, R.drawable.ride5,
            R.drawable.ride3, R.drawable.ride2, R.drawable.ride1, R.drawable.ride19, R.drawable.ride17,
            R.drawable.ride18, R.drawable.ride16, R.drawable.ride14, R.drawable.ride13, R.drawable.ride15};


    private String[] prizeNames = {"", "Gold Plate - S686", "Turquoise Delight - Kar98k", "Turquoise Delight - M16A4",
            "Turquoise Delight - Tommy Gun", "Silver Plate - SCAR-L", "Jungle Digital - AWM", "Turquoise Delight - P1911",
            "Jungle Digital - SKS", "Silver Plate - Vector", "Silver Plate - S1897", "Silver Plate - DP-28",
            "Jungle Digital - P18C", "Silver Plate - R1895", "Rugged (Beige) - Kar98k", "Rugged (Beige) - S12K",
            "Rugged (Beige) - SKS", "Rugged (Beige) - M16A4",
            "Rugged (Beige) - Crossbow", "Rugged (Beige) - S686"};

    private String[] dropRates = {"", "0.0064%", "0.0128%", "0.0128%", "0.028%",
            "0.05%", "0.05%", "0.08%", "0.28%", "0.28%",
            "0.40%", "1.40%", "1.40%", "3.00%",
            "6.50%", "6.50%", "20.00%", "20.00%", "20.00%", "20.00%"};

    /**
     * Gives the open button, BP label and wallet area press feedback, and routes taps on the last
     * two to onClick. It must run after openButton is assigned.
     */
    private void bindTutorialTargets() {
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);

    }

    /**
     * Builds three tutorial targets whose positions depend on the screen size. It runs only while
     * spotlightShown is 0. The onStarted() callback sets spotlightShown to 1, and onEnded() stores its current
     * value under "MySpotlight"/"Spotlight", where loadPreferences reads it back. Example at
     * 1080x1920: centerY is 800, bigRadius is 420, targetWidth2 is 154, targetWidth3 is 385 and
     * targetHeight is 80. The third target is then placed at x = 540 + 385 = 925.
     */
    private void showSpotlight() {

        if (spotlightShown == 0) {

            int centerY = 0;
            int bigRadius = 0;
            int smallRadius = 0;
            int targetWidth2 = 0;

            int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            int mScreenHeight = getResources().getDisplayMetrics().heightPixels;

            if (mScreenWidth == 480 && mScreenHeight == 800) {

                centerY = (mScreenHeight / 2) - 50;
                bigRadius = 150;
                smallRadius = 65;

            } else if (mScreenWidth == 720 || mScreenWidth == 768 && mScreenHeight == 1280) {

                // Because && binds tighter than ||, any 720-pixel-wide screen takes this branch
                // whatever its height, while a 768-wide one needs a height of 1280.
                centerY = (mScreenHeight / 2) - 90;
                bigRadius = 220;
                smallRadius = 80;

            } else if (mScreenWidth >= 1080 && mScreenHeight >= 1920) {

                centerY = (mScreenHeight / 2) - 160;
                bigRadius = 420;
                smallRadius = 170;

            } else {

                centerY = (mScreenHeight / 2) - 120;
                bigRadius = 320;
                smallRadius = 120;

            }

            targetWidth2 = mScreenWidth / 7;
            float targetWidth3 = targetWidth2 * 2.5f;

            int targetHeight = mScreenHeight / 24;


            SimpleTarget target = new SimpleTarget.Builder(this).setDuration(500L).setPoint(mScreenWidth / 2, centerY).setShape(new Circle(bigRadius))
                    .setTitle("Press and hold").setDescription("To see details about your item!").build();

            SimpleTarget target2 = new SimpleTarget.Builder(this).setDuration(500L).setPoint(targetWidth2, targetHeight).setShape(new Circle(smallRadius))
                    .setTitle("Battle Points").setDescription("Tap here to convert your BP into keys!").build();

            SimpleTarget target3 = new SimpleTarget.Builder(this).setDuration(500L).setPoint(((mScreenWidth / 2) + targetWidth3), targetHeight)
                    .setShape(new Circle(smallRadius)).setTitle("Wallet").setDescription("Tap here to convert your money into keys!").build();


            Spotlight.with(this).setOverlayColor(R.color.spotlight).setDuration(1000L).setAnimation(new DecelerateInterpolator(2f)).setTargets(target, target2, target3).setClosedOnTouchedOutside(true).setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {

                @Override
                public void onStarted() {
                    spotlightShown = 1;

                }

                @Override
                public void onEnded() {

                    SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = spotlightPref.edit();
                    edit.putInt("Spotlight", spotlightShown);
                    edit.apply();
                }
            }).start();
        }
    }

    /**
     * The player is created fresh each time, so a spin after stopSpinSounds gets a new instance.
     * Nothing plays when muteCrate is nonzero.
     */
    private void startSpinSound() {

        if (muteCrate == 0) {

            openSpinPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSpinPlayer.setVolume(1.5f - volumeBase, 1.5f - volumeBase);
            openSpinPlayer.start();
        }
    }

    /**
     * Same sound as startSpinSound but on spinPlayer, so the idle or settle spin and the main spin
     * keep separate players and positions.
     */
    private void startSpinSoundSecondary() {

        if (muteCrate == 0) {

            spinPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            spinPlayer.setVolume(1.5f - volumeBase, 1.5f - volumeBase);
            spinPlayer.start();
        }
    }

    /**
     * Loops until settleCrate's start or releaseSounds stops it, so the sound lasts as long as the
     * prize is on screen.
     */
    private void startPrizeSound() {

        if (muteCrate == 0) {

            prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
            prizeSoundPlayer.setVolume(1.2f - volumeBase, 1.2f - volumeBase);
            prizeSoundPlayer.setLooping(true);
            prizeSoundPlayer.start();
        }
    }

    /**
     * Playing players are paused and their positions kept for resumeSounds.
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

        if (spinPlayer != null && spinPlayer.isPlaying()) {

            spinPlayer.pause();
            spinPosition = spinPlayer.getCurrentPosition();
        } else if (spinPlayer != null) {

            spinPlayer.release();
            spinPlayer = null;
        }

        // The prize player is never released here, since it loops and is only stopped by
        // settleCrate or releaseSounds.
        if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {

            prizeSoundPlayer.pause();
            prizePosition = prizeSoundPlayer.getCurrentPosition();
        }

        // The music pauses here only when the screen is off; leaving the screen with it on keeps
        // the music playing.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm != null ? pm.isScreenOn() : false;

        if (!isScreenOn) {

            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    /**
     * Each player left by pauseSounds is sought back to its saved position and restarted; released
     * ones are null and skipped.
     */
    private void resumeSounds() {

        if (openSpinPlayer != null && !openSpinPlayer.isPlaying()) {
            openSpinPlayer.seekTo(openSpinPosition);
            openSpinPlayer.start();
        }

        if (spinPlayer != null && !spinPlayer.isPlaying()) {
            spinPlayer.seekTo(spinPosition);
            spinPlayer.start();
        }

        if (prizeSoundPlayer != null && !prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.seekTo(prizePosition);
            prizeSoundPlayer.start();
        }

        if (musicService != null) {
            musicService.resumeMusic();
        }

        // Pulses whichever image is on screen: the crate between cycles, the prize after a spin.
        if (crateVisible) {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.crateImage));
        } else {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.prizeImage));
        }
    }

    /**
     * Players that are still playing are stopped. All are released and nulled, finished ones
     * too.
     */
    private void stopSpinSounds() {

        if (openSpinPlayer != null) {

            if (openSpinPlayer.isPlaying())
                openSpinPlayer.stop();
            openSpinPlayer.reset();
            openSpinPlayer.release();
            openSpinPlayer = null;
        }

        if (spinPlayer != null) {

            if (spinPlayer.isPlaying())
                spinPlayer.stop();
            spinPlayer.reset();
            spinPlayer.release();
            spinPlayer = null;
        }
    }

    /**
     * Called from onDestroy. Each player is stopped, reset and released, and its field is nulled
     * in finally even if one of those calls throws.
     */
    private void releaseSounds() {

        if (openSpinPlayer != null) {

            try {
                openSpinPlayer.stop();
                openSpinPlayer.reset();
                openSpinPlayer.release();
            } finally {
                openSpinPlayer = null;
            }
        }

        if (spinPlayer != null) {

            try {
                spinPlayer.stop();
                spinPlayer.reset();
                spinPlayer.release();
            } finally {
                spinPlayer = null;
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

        // The binding is dropped before stopService; a service that is still bound would keep
        // running after a stop request.
        unbindMusicService();

        Intent playIntent = new Intent();
        playIntent.setClass(this, MusicService.class);
        stopService(playIntent);
    }

    /**
     * Removes every listener this class installed, so late animation or click callbacks cannot
     * reach the activity after onDestroy.
     */
    private void detachListeners() {
        openButton.setOnClickListener(null);
        peekAndPop.setOnGeneralActionListener(null);

        if (spinAnimation != null) {
            spinAnimation.setAnimationListener(null);
        }

        if (settleAnimation != null) {
            settleAnimation.setAnimationListener(null);
        }

        if (idleAnimation != null) {
            idleAnimation.setAnimationListener(null);
        }

        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);

        // The same toggleFlag check that guarded creating screenMonitor in onCreate keeps this
        // from touching a null field.
        if (toggleFlag == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    /**
     * Converts 500 wallet units into one key. The first tap at or above 500 only warns; the next
     * such tap subtracts and saves. Below 500 it reports the shortfall and leaves the confirm
     * count as it is.
     */
    private void showWalletMessage() {

        // Example: with wallet 120.5 the remaining 379.5 is formatted under Locale.GERMANY as "
        // 379,50$".
        if (wallet < 500.0f) {

            float remaining = 500.0f - wallet;

            String newWalletString = String.format(Locale.GERMANY, " %.2f$", remaining);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "You need" + newWalletString + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "You need" + newWalletString + " more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }

        if (walletConfirmCount == 0 && wallet >= 500.0f) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT).show();
            }

            walletConfirmCount++;

        } else if (walletConfirmCount >= 1 && wallet >= 500.0f) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
            }

            // previousWallet is lowered by the same 500 so that wallet − previousWallet, and thus
            // the next walletDelta, still holds only prize money.
            wallet -= 500.0f;
            previousWallet -= 500.0f;
            keys += 1;

            walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

            walletConfirmCount = 0;
            final SharedPreferences walletPref = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = walletPref.edit();
            edit.putFloat("wallet", wallet);
            edit.apply();

            final SharedPreferences keysPref = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit2 = keysPref.edit();
            edit2.putInt("keys", keys);
            edit2.apply();
        }

    }

    /**
     * Same two-tap pattern as showWalletMessage, with 100000 BP per key and the balance saved to
     * "MybP".
     */
    private void showBpMessage() {

        if (bp < 100000) {

            // Example: bp 85500 leaves 14500, which formatNumber turns into "14,500" before it
            // fills the neededBP string.
            int remaining = 100000 - bp;

            String formattedRemaining = formatNumber(remaining);

            String remainingPoints = String.format(getString(R.string.neededBP), formattedRemaining);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, remainingPoints + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), remainingPoints + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }

        if (bpConfirmCount == 0 && bp >= 100000) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT).show();
            }

            bpConfirmCount++;

        } else if (bpConfirmCount >= 1 && bp >= 100000) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
            }

            // Only 100000 is subtracted, so any BP above that carries over.
            bp -= 100000;
            keys += 1;

            bpText = String.format(getString(R.string.BP), formatNumber(bp));

            bpLabel.setText(bpText);

            bpConfirmCount = 0;

            final SharedPreferences bPRef = getSharedPreferences("MybP", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = bPRef.edit();
            edit.putInt("bP", bp);
            edit.apply();

            final SharedPreferences keysPref = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit2 = keysPref.edit();
            edit2.putInt("keys", keys);
            edit2.apply();
        }
    }

    /**
     * Reads each balance and setting from its own preference file, defaulting to 0 when absent.
     * onCreate must call it before anything reads wallet, bp, toggleFlag or the effect flags.
     */
    private void loadPreferences() {

        final SharedPreferences walletPref = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
        wallet = walletPref.getFloat("wallet", 0.0f);

        final SharedPreferences bPRef = getSharedPreferences("MybP", Context.MODE_PRIVATE);
        bp = bPRef.getInt("bP", 0);

        final SharedPreferences purchasePref = getSharedPreferences("MyPurchase", Context.MODE_PRIVATE);
        purchaseCount = purchasePref.getInt("purchase", 0);

        final SharedPreferences keysCounter = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
        keys = keysCounter.getInt("keys", 0);

        final SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);
        spotlightShown = spotlightPref.getInt("Spotlight", 0);

        final SharedPreferences checkboxPref = getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
        toggleFlag = checkboxPref.getInt("toggle", 0);

        final SharedPreferences soundModeCrate = getSharedPreferences("MyMuteCrate", Context.MODE_PRIVATE);
        muteCrate = soundModeCrate.getInt("MuteCrate", 0);

        final SharedPreferences gameplayModePref = getSharedPreferences("MyGameplay", Context.MODE_PRIVATE);
        gameplayMode = gameplayModePref.getInt("gameplay", 0);

        final SharedPreferences fireEffectPref = getSharedPreferences("MyFire", Context.MODE_PRIVATE);
        fireOff = fireEffectPref.getInt("fire", 0);

        final SharedPreferences sparkEffectPref = getSharedPreferences("MySpark", Context.MODE_PRIVATE);
        sparkOff = sparkEffectPref.getInt("spark", 0);

        final SharedPreferences starEffectPref = getSharedPreferences("MyStars", Context.MODE_PRIVATE);
        starsOff = starEffectPref.getInt("stars", 0);

    }

    /**
     * Runs on AsyncTask's default executor, which handles these runnables one at a time in order.
     * A later saveDropCounts therefore runs after this load. The fields are written from that
     * worker thread.
     */
    private void loadDropCounts() {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {

                final SharedPreferences R1Ref = getSharedPreferences("R1", Context.MODE_PRIVATE);
                dropCount1 = R1Ref.getInt("r1", 0);

                final SharedPreferences R2Ref = getSharedPreferences("R2", Context.MODE_PRIVATE);
                dropCount2 = R2Ref.getInt("r2", 0);

                final SharedPreferences R3Ref = getSharedPreferences("R3", Context.MODE_PRIVATE);
                dropCount3 = R3Ref.getInt("r3", 0);

                final SharedPreferences R4Ref = getSharedPreferences("R4", Context.MODE_PRIVATE);
                dropCount4 = R4Ref.getInt("r4", 0);

                final SharedPreferences R5Ref = getSharedPreferences("R5", Context.MODE_PRIVATE);
                dropCount5 = R5Ref.getInt("r5", 0);

                final SharedPreferences R6Ref = getSharedPreferences("R6", Context.MODE_PRIVATE);
                dropCount6 = R6Ref.getInt("r6", 0);

                final SharedPreferences R7Ref = getSharedPreferences("R7", Context.MODE_PRIVATE);
                dropCount7 = R7Ref.getInt("r7", 0);

                final SharedPreferences R8Ref = getSharedPreferences("R8", Context.MODE_PRIVATE);
                dropCount8 = R8Ref.getInt("r8", 0);

                final SharedPreferences R9Ref = getSharedPreferences("R9", Context.MODE_PRIVATE);
                dropCount9 = R9Ref.getInt("r9", 0);

                final SharedPreferences R10Ref = getSharedPreferences("R10", Context.MODE_PRIVATE);
                dropCount10 = R10Ref.getInt("r10", 0);

                final SharedPreferences R11Ref = getSharedPreferences("R11", Context.MODE_PRIVATE);
                dropCount11 = R11Ref.getInt("r11", 0);

                final SharedPreferences R12Ref = getSharedPreferences("R12", Context.MODE_PRIVATE);
                dropCount12 = R12Ref.getInt("r12", 0);

                final SharedPreferences R13Ref = getSharedPreferences("R13", Context.MODE_PRIVATE);
                dropCount13 = R13Ref.getInt("r13", 0);

                final SharedPreferences R14Ref = getSharedPreferences("R14", Context.MODE_PRIVATE);
                dropCount14 = R14Ref.getInt("r14", 0);

                final SharedPreferences R15Ref = getSharedPreferences("R15", Context.MODE_PRIVATE);
                dropCount15 = R15Ref.getInt("r15", 0);

                final SharedPreferences R16Ref = getSharedPreferences("R16", Context.MODE_PRIVATE);
                dropCount16 = R16Ref.getInt("r16", 0);

                final SharedPreferences R17Ref = getSharedPreferences("R17", Context.MODE_PRIVATE);
                dropCount17 = R17Ref.getInt("r17", 0);

                final SharedPreferences R18Ref = getSharedPreferences("R18", Context.MODE_PRIVATE);
                dropCount18 = R18Ref.getInt("r18", 0);

                final SharedPreferences R19Ref = getSharedPreferences("R19", Context.MODE_PRIVATE);
                dropCount19 = R19Ref.getInt("r19", 0);

                final SharedPreferences weaponCount = getSharedPreferences("WeaponCounter", Context.MODE_PRIVATE);
                weaponCounter = weaponCount.getInt("weaponCounter", 0);

                final SharedPreferences raiderCount = getSharedPreferences("RaiderCounter", Context.MODE_PRIVATE);
                raiderCounter = raiderCount.getInt("raiderCounter", 0);
            }
        });
    }

    /**
     * Runs on the same executor as loadDropCounts. Besides the 19 counters and the two open
     * counters, it stores wallet and bp, which keeps the balances current on every pause. apply()
     * updates memory at once and writes to disk later.
     */
    private void saveDropCounts() {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {

                final SharedPreferences R1Ref = getSharedPreferences("R1", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = R1Ref.edit();
                edit.putInt("r1", dropCount1);
                edit.apply();

                final SharedPreferences R2Ref = getSharedPreferences("R2", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit2 = R2Ref.edit();
                edit2.putInt("r2", dropCount2);
                edit2.apply();

                final SharedPreferences R3Ref = getSharedPreferences("R3", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit3 = R3Ref.edit();
                edit3.putInt("r3", dropCount3);
                edit3.apply();

                final SharedPreferences R4Ref = getSharedPreferences("R4", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit4 = R4Ref.edit();
                edit4.putInt("r4", dropCount4);
                edit4.apply();

                final SharedPreferences R5Ref = getSharedPreferences("R5", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit5 = R5Ref.edit();
                edit5.putInt("r5", dropCount5);
                edit5.apply();

                final SharedPreferences R6Ref = getSharedPreferences("R6", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit6 = R6Ref.edit();
                edit6.putInt("r6", dropCount6);
                edit6.apply();

                final SharedPreferences R7Ref = getSharedPreferences("R7", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit7 = R7Ref.edit();
                edit7.putInt("r7", dropCount7);
                edit7.apply();

                final SharedPreferences R8Ref = getSharedPreferences("R8", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit8 = R8Ref.edit();
                edit8.putInt("r8", dropCount8);
                edit8.apply();

                final SharedPreferences R9Ref = getSharedPreferences("R9", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit9 = R9Ref.edit();
                edit9.putInt("r9", dropCount9);
                edit9.apply();

                final SharedPreferences R10Ref = getSharedPreferences("R10", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit10 = R10Ref.edit();
                edit10.putInt("r10", dropCount10);
                edit10.apply();

                final SharedPreferences R11Ref = getSharedPreferences("R11", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit11 = R11Ref.edit();
                edit11.putInt("r11", dropCount11);
                edit11.apply();

                final SharedPreferences R12Ref = getSharedPreferences("R12", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit12 = R12Ref.edit();
                edit12.putInt("r12", dropCount12);
                edit12.apply();

                final SharedPreferences R13Ref = getSharedPreferences("R13", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit13 = R13Ref.edit();
                edit13.putInt("r13", dropCount13);
                edit13.apply();

                final SharedPreferences R14Ref = getSharedPreferences("R14", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit14 = R14Ref.edit();
                edit14.putInt("r14", dropCount14);
                edit14.apply();

                final SharedPreferences R15Ref = getSharedPreferences("R15", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit15 = R15Ref.edit();
                edit15.putInt("r15", dropCount15);
                edit15.apply();

                final SharedPreferences R16Ref = getSharedPreferences("R16", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit16 = R16Ref.edit();
                edit16.putInt("r16", dropCount16);
                edit16.apply();

                final SharedPreferences R17Ref = getSharedPreferences("R17", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit17 = R17Ref.edit();
                edit17.putInt("r17", dropCount17);
                edit17.apply();

                final SharedPreferences R18Ref = getSharedPreferences("R18", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit18 = R18Ref.edit();
                edit18.putInt("r18", dropCount18);
                edit18.apply();

                final SharedPreferences R19Ref = getSharedPreferences("R19", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit19 = R19Ref.edit();
                edit19.putInt("r19", dropCount19);
                edit19.apply();

                final SharedPreferences weaponCount = getSharedPreferences("WeaponCounter", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit20 = weaponCount.edit();
                edit20.putInt("weaponCounter", weaponCounter);
                edit20.apply();

                final SharedPreferences raiderCount = getSharedPreferences("RaiderCounter", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit21 = raiderCount.edit();
                edit21.putInt("raiderCounter", raiderCounter);
                edit21.apply();

                final SharedPreferences walletPref = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit22 = walletPref.edit();
                edit22.putFloat("wallet", wallet);
                edit22.apply();

                final SharedPreferences bPRef = getSharedPreferences("MybP", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit23 = bPRef.edit();
                edit23.putInt("bP", bp);
                edit23.apply();
            }
        });
    }

    /**
     * Groups with US separators, so 14500 becomes "14,500" whatever the device locale.
     */
    private String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    /**
     * Maps the wheel angle, 1..360 as passed by the open button, to a prize slot. The 19 slots are
     * about 18.94 degrees wide, and slot 1 spans 0. Example: startAngle 1000 gives 1000 % 360 =
     * 280 and 360 − 280 = 80, which falls in 66.29..85.23, so prizeIndex is 5 and dropCount10
     * rises. The ranges are contiguous, so each integer input matches exactly one branch.
     */
    private void chooseDropFromAngle(int currentRotation) {

        float currentRotationFloat = currentRotation;

        // Each branch pairs a prizeIndex with a fixed drop counter; reordering prizes means
        // changing both the index tables and these pairs.
        if (currentRotationFloat >= 9.47f && currentRotationFloat < 28.41f) {
            prizeIndex = 2;
            dropCount8++;
        }

        if (currentRotationFloat >= 28.41f && currentRotationFloat < 47.350002f) {
            prizeIndex = 3;
            dropCount9++;
        }

        if (currentRotationFloat >= 47.350002f && currentRotationFloat < 66.29f) {
            prizeIndex = 4;
            dropCount12++;
        }

        if (currentRotationFloat >= 66.29f && currentRotationFloat < 85.23f) {
            prizeIndex = 5;
            dropCount10++;
        }

        if (currentRotationFloat >= 85.23f && currentRotationFloat < 104.170006f) {
            prizeIndex = 6;
            dropCount11++;
        }

        if (currentRotationFloat >= 104.170006f && currentRotationFloat < 123.11f) {
            prizeIndex = 7;
            dropCount6++;
        }

        if (currentRotationFloat >= 123.11f && currentRotationFloat < 142.05f) {
            prizeIndex = 8;
            dropCount4++;
        }

        if (currentRotationFloat >= 142.05f && currentRotationFloat < 160.99f) {
            prizeIndex = 9;
            dropCount5++;
        }

        if (currentRotationFloat >= 160.99f && currentRotationFloat < 179.93001f) {
            prizeIndex = 10;
            dropCount3++;
        }

        if (currentRotationFloat >= 179.93001f && currentRotationFloat < 198.87001f) {
            prizeIndex = 11;
            dropCount2++;
        }

        if (currentRotationFloat >= 198.87001f && currentRotationFloat < 217.81001f) {
            prizeIndex = 12;
            dropCount1++;
        }

        if (currentRotationFloat >= 217.81001f && currentRotationFloat < 236.75f) {
            prizeIndex = 13;
            dropCount19++;
        }

        if (currentRotationFloat >= 236.75f && currentRotationFloat < 255.69f) {
            prizeIndex = 14;
            dropCount17++;
        }

        if (currentRotationFloat >= 255.69f && currentRotationFloat < 274.63f) {
            prizeIndex = 15;
            dropCount18++;
        }

        if (currentRotationFloat >= 274.63f && currentRotationFloat < 293.57f) {
            prizeIndex = 16;
            dropCount16++;
        }

        if (currentRotationFloat >= 293.57f && currentRotationFloat < 312.51f) {
            prizeIndex = 17;
            dropCount14++;
        }

        if (currentRotationFloat >= 312.51f && currentRotationFloat < 331.45f) {
            prizeIndex = 18;
            dropCount13++;
        }

        if (currentRotationFloat >= 331.45f && currentRotationFloat < 350.39f) {
            prizeIndex = 19;
            dropCount15++;
        }

        // A full turn (360) lands on the same slot as 0
        if (currentRotationFloat >= 350.39f && currentRotation <= 360 || currentRotation >= 0 && currentRotationFloat < 9.47f) {
            prizeIndex = 1;
            dropCount7++;
        }

    }

    /**
     * Keeps musicService set only while the binding is connected. Callers check for null because
     * the connection arrives asynchronously after bindService.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = ((MusicService.MusicBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    private void bindMusicService() {

        Intent bindIntent = new Intent(this, MusicService.class);
        bindService(bindIntent, musicConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    /**
     * Loads the wheel, indicator, center and wallet drawables through the cache-less imageOptions,
     * so it needs imageOptions to be built first.
     */
    private void bindImageViews() {
        prizeImageView = findViewById(R.id.prizeImage);
        crateImageView = findViewById(R.id.crateImage);
        circleImageView = findViewById(R.id.circleImage);
        ImageView indicatorImage = findViewById(R.id.indicatorImage);
        ImageView walletImage = findViewById(R.id.wallet_image);

        ImageLoader.with(this).load(R.drawable.raider_circle)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .into(circleImageView);

        ImageView centerCircle = findViewById(R.id.circleShape);
        ImageLoader.with(this).load(R.drawable.circle_shape)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .override(1, 1)
                .into(centerCircle);

        ImageLoader.with(this).load(R.drawable.ic_indicator)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .into(indicatorImage);

        ImageLoader.with(this).load(R.drawable.white_wallet)
                .thumbnail(0.5f)
                .override(50, 50)
                .apply(imageOptions)
                .into(walletImage);
    }

    /**
     * Needs wallet and bp from loadPreferences; the wallet uses Locale.GERMANY, so 58.83 is shown
     * as " : 58,83 $".
     */
    private void setupTickers() {

        walletLabel = findViewById(R.id.wallet_label);
        walletLabel.setCharacterLists(TickerUtils.provideNumberList());
        walletLabel.setAnimationDuration(500);

        bpLabel = findViewById(R.id.BP_label);
        bpLabel.setCharacterLists(TickerUtils.provideNumberList());
        bpLabel.setAnimationDuration(500);

        walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
        bpText = String.format(getString(R.string.BP), formatNumber(bp));
        bpLabel.setText(bpText);

    }

    /**
     * Requests an ad. The listener's onAdOpened() pauses music, and onAdClosed() requests another ad with the same
     * builder.
     */
    private void setupAds() {
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {

                if (musicService != null) {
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
     * Unrestricted mode: startAngle is any of 720..1439. endAngle is the multiple of 360 nearest
     * to it, with ties going down. Example: 1000 is above 900 and at most 1260, so the wheel
     * settles at 1080.
     */
    private void pickSmallAngle() {
        startAngle = randomAngle.nextInt(720) + 720;

        if (startAngle <= 900) {
            endAngle = 720;
        }

        if (startAngle > 900 && startAngle <= 1260) {
            endAngle = 1080;
        }

        if (startAngle > 1260) {
            endAngle = 1440;
        }
    }

    /**
     * For roundCount 0..15 the target is drawn only from narrow ranges; otherwise it is
     * unrestricted and roundCount restarts. Since spinCrate raises roundCount after each pick, the
     * 17th spin is the first unrestricted one, then every 16th after that.
     */
    private void pickAngle() {

        if (roundCount <= 15) {

            // 1 or 2, picking which set of allowed ranges the draws below must fall in.
            int randomPick = randomMode.nextInt(2) + 1;

            // Each pass overwrites startAngle, so the value kept is the one accepted in the final
            // pass.
            for (int i = 0; i < 1440; i++) {

                startAngle = randomAngle.nextInt(720) + 720;

                if (randomPick == 1) {
                    // Only 729..839 and 1089..1172 pass. Through 360 − startAngle % 360 these give
                    // 241..351 and 268..351, i.e. slots 14..19 and 1. Example: 800 becomes 280,
                    // slot 16.
                    while ((startAngle >= 720 && startAngle <= 728)
                            || (startAngle >= 840 && startAngle <= 1088)
                            || (startAngle >= 1173 && startAngle <= 1440)
                            ) {

                        startAngle = randomAngle.nextInt(720) + 720;

                    }
                }

                // Only 729..893 and 1089..1253 pass, which map to 187..351, i.e. slots 11..19 and
                // 1.
                if (randomPick == 2) {
                    while ((startAngle >= 720 && startAngle <= 728)
                            || (startAngle >= 894 && startAngle <= 1088)
                            || (startAngle >= 1254 && startAngle <= 1440)
                            ) {

                        startAngle = randomAngle.nextInt(720) + 720;

                    }
                }
            }

        } else {
            // Unrestricted draw; resetting here starts the next run of restricted spins.
            startAngle = randomAngle.nextInt(720) + 720;
            roundCount = 0;
        }

        // Same nearest-multiple-of-360 rule as pickSmallAngle.
        if (startAngle <= 900) {
            endAngle = 720;
        }

        if (startAngle > 900 && startAngle <= 1260) {
            endAngle = 1080;
        }

        if (startAngle > 1260) {
            endAngle = 1440;
        }
    }

    /**
     * Attaches a long-press peek layout to the crate image and sets up its labels with zero
     * animation time, so text changes appear at once. Needs crateImageView and labelTypeface
     * assigned first.
     */
    private void setupPeekView() {

        peekAndPop = new PeekAndPop.Builder(this).peekLayout(R.layout.peek_view).longClickViews(new View[]{crateImageView}).build();
        View view = peekAndPop.getPeekView();

        peekImageView = view.findViewById(R.id.peekAndPopImage);

        peekName = view.findViewById(R.id.text_name);
        peekName.setCharacterLists(TickerUtils.provideNumberList());
        peekName.setAnimationDuration(0);
        peekName.setTypeface(labelTypeface);

        peekPrice = view.findViewById(R.id.price);
        peekPrice.setCharacterLists(TickerUtils.provideNumberList());
        peekPrice.setAnimationDuration(0);
        peekPrice.setTypeface(labelTypeface);

        peekDropRate = view.findViewById(R.id.text_dropRate);
        peekDropRate.setCharacterLists(TickerUtils.provideNumberList());
        peekDropRate.setAnimationDuration(0);
        peekDropRate.setTypeface(labelTypeface);

        TickerView priceLabel = view.findViewById(R.id.text_price);
        priceLabel.setCharacterLists(TickerUtils.provideNumberList());
        priceLabel.setAnimationDuration(0);
        priceLabel.setText(getString(R.string.price));
        priceLabel.setTypeface(labelTypeface);

        TickerView dropRateLabel = view.findViewById(R.id.drop_rate);
        dropRateLabel.setCharacterLists(TickerUtils.provideNumberList());
        dropRateLabel.setAnimationDuration(0);
        dropRateLabel.setText(getString(R.string.drop_rate));
        dropRateLabel.setTypeface(labelTypeface);

        setupPeekListener();
    }

    /**
     * The listener reads peekStep at the moment onPeek() fires. At 0 it shows the crate with its BP
     * price and hides the drop-rate row. Otherwise it shows the current prize, its drop rate and
     * walletDelta. onPop() clears the peek image.
     */
    private void setupPeekListener() {
        peekAndPop.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {

            @Override
            public void onPeek(View view, int position) {

                if (peekStep == 0) {

                    ImageLoader.with(Raider.this).load(R.drawable.raider_crate)
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImageView);

                    // Example: after two opens crateNumber is 2, so the name uses "3" and the
                    // price is "2,800 BP", which is the BP amount spinCrate adds on the next spin
                    // (bpStep 3).
                    crateName = String.format(getString(R.string.raider_crate_name), formatNumber(crateNumber + 1));
                    peekName.setText(crateName);

                    // Indexed by crateNumber 0..5; from the seventh crate on the else branch shows
                    // the 7,000 cap.
                    String[] cratePrice = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};

                    if (crateNumber <= 5) {
                        peekPrice.setText(cratePrice[crateNumber]);
                    } else {
                        peekPrice.setText("7,000 BP");
                    }

                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);

                } else {

                    // prizeIndex here is the slot picked for the most recent spin, since peekStep
                    // rises only at spin end.
                    ImageLoader.with(Raider.this).load(prizeDrawables[prizeIndex])
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImageView);

                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

                    peekName.setText(prizeNames[prizeIndex]);
                    peekDropRate.setText(dropRates[prizeIndex]);
                    peekPrice.setText(String.format(Locale.GERMANY, "%.2f $", walletDelta));

                }
            }

            @Override
            public void onPop(View view, int position) {
                ImageLoader.with(Raider.this).clear(peekImageView);
            }
        });
    }

    /**
     * Adds the prize's money value to the wallet and derives walletDelta. Example: prizeIndex 5
     * adds 15.53, and with previousWallet equal to the old wallet, walletDelta is 15.53, give or
     * take float rounding.
     */
    private void addWalletReward() {

        double[] prizeSums = {0, 43.84, 58.83, 24.75, 5.89,
                15.53, 4.2, 3.03, 7.13,
                5.71, 1.87, 0.4, 0.13,
                0.06, 0.08, 0.03, 0.03,
                0.03, 0.03, 0.03};

        wallet = (float) (wallet + prizeSums[prizeIndex]);

        walletDelta = wallet - previousWallet;

        // Re-registers the peek listener after the wallet changes; the listener reads the fields
        // each time it fires.
        setupPeekListener();
    }

    /**
     * Spins the wheel from 0 to startAngle over 5 seconds with deceleration; fillAfter keeps it at
     * that angle. Its start callback counts the open and adds BP; its end callback pays the wallet
     * reward, reveals the prize and reopens the button.
     */
    private void spinCrate() {

        spinAnimation = new RotateAnimation(0, startAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(5000);
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(0);
        spinAnimation.setRepeatMode(0);
        spinAnimation.setInterpolator(new DecelerateInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationStart(Animation animation) {

                if (sparkOff == 0) {
                    startSparkEffect();
                }

                ImageLoader.with(Raider.this).load(R.drawable.raider_crate)
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into((ImageView) findViewById(R.id.shimmer_crate));

                shimmerCrate.startShimmer();

                // java.util.Timer runs its task on a separate thread. The Handler, built here on
                // the main thread, posts the view work back to it, and cancel() ends the timer
                // thread after its single run.
                final Handler handler = new Handler();
                Timer timer = new Timer();

                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                ImageLoader.with(Raider.this).clear(crateImageView);

                            }
                        });
                    }
                }, 50);


                // bpStep 1..5 adds 700, 1400, 2800, 4200 and 5400, 14500 in total; each later spin
                // adds 7000. bpStep is never reset here.
                bpStep++;

                int[] bpPrize = {0, 700, 1400, 2800, 4200, 5400, 7000};

                if (bpStep <= 5) {

                    bp = bp + bpPrize[bpStep];
                } else {
                    bp = bp + 7000;
                }

                bpText = String.format(getString(R.string.BP), formatNumber(bp));
                bpLabel.setText(bpText);

                // openCount turns odd here, so clicks during the spin go to the button's else
                // branch and cannot start another spin.
                openCount++;
                roundCount++;

                readyToOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // adCounter goes back to 0 only when isLoaded() returns true. Otherwise it keeps growing,
                // and every later spin end tries again.
                if (adCounter >= 3) {

                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();

                        adCounter = 0;
                    }
                }

                // Runs at every spin end, but its body only acts while spotlightShown is 0.
                showSpotlight();

                // Must run before the wallet label is set below so that the label shows the new
                // balance.
                addWalletReward();

                if (sparkOff == 0) {
                    sparkEffect.stopEmitting();
                }

                shimmerCrate.stopShimmer();

                shimmerCircle.startShimmer();
                shimmerCircle.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).playOn(findViewById(R.id.shimmer_crate));

                final Handler handler = new Handler();
                Timer timer = new Timer();

                // The 150 ms delay gives the crate's 400 ms ZoomOut a head start before the prize
                // image loads in its place.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                ImageLoader.with(Raider.this).clear((View) findViewById(R.id.shimmer_crate));

                                ImageLoader.with(Raider.this).load(prizeDrawables[prizeIndex])
                                        .thumbnail(0.5f)
                                        .apply(imageOptions)
                                        .into(prizeImageView);

                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.prizeImage));

                            }
                        });
                    }
                }, 150);

                walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

                readyToOpen = true;

                // These flags switch the screen to prize mode. The next click settles,
                // resumeSounds pulses the prize, and the peek shows prize details.
                prizeShowing = true;
                crateVisible = false;
                peekStep++;

                startPrizeSound();
                stopSpinSounds();
            }
        });

        circleImageView.startAnimation(spinAnimation);
    }

    /**
     * Turns the wheel from startAngle to endAngle, at most 180 degrees, over 1 second, swaps the
     * prize for the crate, and at its end makes openCount even again so the next click spins.
     */
    private void settleCrate() {

        settleAnimation = new RotateAnimation(startAngle, endAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        settleAnimation.setDuration(1000);
        settleAnimation.setFillAfter(true);
        settleAnimation.setRepeatCount(0);
        settleAnimation.setRepeatMode(0);
        settleAnimation.setInterpolator(new LinearInterpolator());
        settleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

                if (sparkOff == 0) {
                    startParticleEffect();
                }

                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).playOn(findViewById(R.id.prizeImage));

                final Handler handler = new Handler();
                Timer timer = new Timer();

                // After 50 ms the prize image is cleared and the crate drawn into the shimmer
                // view, giving the 300 ms ZoomOut a start first.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                ImageLoader.with(Raider.this).clear(prizeImageView);

                                ImageLoader.with(Raider.this).load(R.drawable.raider_crate)
                                        .thumbnail(0.5f)
                                        .apply(imageOptions)
                                        .into((ImageView) findViewById(R.id.shimmer_crate));

                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_crate));

                            }
                        });
                    }
                }, 50);

                shimmerCrate.startShimmer();

                shimmerCircle.stopShimmer();
                shimmerCircle.setVisibility(View.INVISIBLE);

                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_circle));

                // Resetting peekStep here makes a long press during the settle show the next crate
                // rather than the old prize.
                prizeShowing = false;
                peekStep = 0;

                // A looping prize sound is stopped and released here. A paused one, left by
                // pauseSounds, stays for releaseSounds.
                if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset();
                    prizeSoundPlayer.release();
                    prizeSoundPlayer = null;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (sparkOff == 0) {
                    particleEffect.stopEmitting();
                }

                shimmerCrate.stopShimmer();

                ImageLoader.with(Raider.this).load(R.drawable.raider_crate)
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into(crateImageView);


                final Handler handler = new Handler();
                Timer timer = new Timer();

                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                ImageLoader.with(Raider.this).clear((View) findViewById(R.id.shimmer_crate));

                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).playOn(findViewById(R.id.crateImage));

                            }
                        });
                    }
                }, 50);


                // Back to an even count, which lets the next click on the open button spin again.
                openCount++;
                crateVisible = true;
                stopSpinSounds();
            }
        });

        circleImageView.startAnimation(settleAnimation);
    }

    /**
     * Example: a start of 1207..1276 gives a turn of 127..196 degrees back to 1080, a multiple of
     * 360, in 1.5 seconds, leaving the wheel at its rest angle.
     */
    private void idleSpin() {

        Random randomStart = new Random();
        int startingPosition = randomStart.nextInt(70) + 1207;

        idleAnimation = new RotateAnimation(startingPosition, 1080, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        idleAnimation.setDuration(1500);
        idleAnimation.setFillAfter(true);
        idleAnimation.setRepeatCount(0);
        idleAnimation.setRepeatMode(0);
        idleAnimation.setInterpolator(new LinearInterpolator());
        idleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                startSpinSoundSecondary();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Ads are requested only when purchaseCount is 0. Otherwise isLoaded() stays false
                // and spinCrate's end never shows one.
                if (purchaseCount == 0) {
                    setupAds();
                }

                stopSpinSounds();
            }
        });

        circleImageView.startAnimation(idleAnimation);
    }

    /**
     * Starts three fire emitters that differ only in drawable, angle range, scale and fade. They
     * are held in locals, not fields, and nothing in this class stops them.
     */
    private void startFireEffects() {

        SparkEmitter fireEffectRight = new SparkEmitter(this, 4, R.drawable.animated_fire_right, 4000L, R.id.fire_hook);
        fireEffectRight.setScaleRange(0.7f, 1.2f);
        fireEffectRight.setSpeedAndAngleRange(0.045f, 0.060f, 130, 270);
        fireEffectRight.setRotationSpeedRange(90f, 180f);
        fireEffectRight.setAcceleration(0.0000004f, 270);
        fireEffectRight.setFadeOut(1000L, new AccelerateInterpolator());
        fireEffectRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fireEffectCenter = new SparkEmitter(this, 4, R.drawable.animated_fire_center, 4000L, R.id.fire_hook);
        fireEffectCenter.setScaleRange(0.7f, 1.2f);
        fireEffectCenter.setSpeedAndAngleRange(0.045f, 0.060f, 200, 360);
        fireEffectCenter.setRotationSpeedRange(90f, 180f);
        fireEffectCenter.setAcceleration(0.0000004f, 270);
        fireEffectCenter.setFadeOut(1000L, new AccelerateInterpolator());
        fireEffectCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fireEffectLeft = new SparkEmitter(this, 4, R.drawable.animated_fire_left, 4000L, R.id.fire_hook);
        fireEffectLeft.setScaleRange(0.65f, 0.8f);
        fireEffectLeft.setSpeedAndAngleRange(0.045f, 0.060f, 250, 320);
        fireEffectLeft.setRotationSpeedRange(90f, 180f);
        fireEffectLeft.setAcceleration(0.0000004f, 270);
        fireEffectLeft.setFadeOut(900L, new AccelerateInterpolator());
        fireEffectLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    /**
     * Stored in a field so that spinCrate's end can stop it. Both calls check the same sparkOff
     * value, which is set once in loadPreferences.
     */
    private void startSparkEffect() {

        sparkEffect = new SparkEmitter(this, 45, R.drawable.animated_spark, 300L, R.id.particle_hook);
        sparkEffect.setScaleRange(0.7f, 1.3f);
        sparkEffect.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkEffect.setRotationSpeedRange(90f, 180f);
        sparkEffect.setInitialRotationRange(0, 360);
        sparkEffect.setAcceleration(0.00013f, 180);
        sparkEffect.setFadeOut(200L, new AccelerateInterpolator());
        sparkEffect.oneShot(findViewById(R.id.spark_particle), 45);
    }

    /**
     * The settle counterpart of sparkEffect, stopped in settleCrate's end under the same sparkOff
     * check.
     */
    private void startParticleEffect() {

        particleEffect = new SparkEmitter(this, 30, R.drawable.animated_spark, 250L, R.id.particle_hook);
        particleEffect.setScaleRange(0.7f, 1.3f);
        particleEffect.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        particleEffect.setRotationSpeedRange(90f, 180f);
        particleEffect.setInitialRotationRange(0, 360);
        particleEffect.setAcceleration(0.00013f, 180);
        particleEffect.setFadeOut(200L, new AccelerateInterpolator());
        particleEffect.oneShot(findViewById(R.id.spark_particle), 30);
    }

    /**
     * The first press fades in the gear overlay and, after 1 second, opens SelectCrateActivity and
     * finishes this one. Later presses do nothing, and super is never called, so the system back
     * action never runs here.
     */
    @Override
    public void onBackPressed() {

        if (backPressed == 0) {

            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));

            final Handler handler = new Handler();
            Timer timer = new Timer();

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(Raider.this, SelectCrateActivity.class);
                            startActivity(intent);
                            finish();

                            ScreenTransition.animate(Raider.this);
                        }
                    });
                }
            }, 1000);

            backPressed++;
        }
    }

    /**
     * Handles only the wallet area and the BP label, whose clicks bindTutorialTargets routes here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.wallet_and_text:
                showWalletMessage();
                break;

            case R.id.BP_label:
                showBpMessage();
                break;

            default:
                break;
        }
    }

    /**
     * The setup order matters: preferences come before the tickers and toggleFlag checks,
     * imageOptions before image loading, labelTypeface before setupPeekView, and openButton before
     * bindTutorialTargets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crates);

        // Created before idleSpin can call setupAds on it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        loadPreferences();
        loadDropCounts();

        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        shimmerCrate = findViewById(R.id.shimmer_view_crate);
        shimmerCircle = findViewById(R.id.shimmer_circle);

        // Starts the first cycle with no prize delta, so the first walletDelta equals the first
        // prize value.
        previousWallet = wallet;

        randomAngle = new Random();
        randomMode = new Random();

        // toggleFlag 0 turns music on. The service is both bound, to get musicService, and
        // started, so it runs on its own until releaseSounds stops it.
        if (toggleFlag == 0) {

            bindMusicService();

            Intent playIntent = new Intent();
            playIntent.setClass(this, MusicService.class);
            startService(playIntent);
        }

        bindImageViews();
        setupTickers();

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        labelTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");

        bpLabel.setTypeface(typeface);
        walletLabel.setTypeface(typeface);

        if (toggleFlag == 0) {
            screenMonitor = new ScreenStateMonitor(this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {

                @Override
                public void onScreenOff() {

                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                }

                // Both callbacks pause the music; playback resumes through resumeSounds when the
                // activity resumes.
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
        idleSpin();

        openButton = findViewById(R.id.btn_open);
        bindTutorialTargets();
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An even openCount means the crate is shown and the next click spins. An odd
                // count means a spin is running or a prize is shown.
                if (openCount % 2 == 0) {

                    if (gameplayMode == 0) {
                        pickAngle();
                    } else {
                        pickSmallAngle();
                    }

                    // The slot is fixed from startAngle before the animation starts, so prizeIndex
                    // and the drop counter are already set when the spin ends.
                    chooseDropFromAngle(360 - startAngle % 360);
                    spinCrate();
                    startSpinSound();

                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");

                    // adCounter and crateNumber rise on the click itself, before the spin's start
                    // callback.
                    adCounter++;
                    crateNumber++;

                    if (weaponCounter == 0) {
                        weaponCounter++;
                    }
                    if (raiderCounter == 0) {
                        raiderCounter++;
                    }
                } else {

                    // False during a spin, so clicks then only restyle the button.
                    if (prizeShowing) {
                        settleCrate();
                        setupPeekListener();

                        // Starts a new wallet cycle, so the next walletDelta holds only the next
                        // prize.
                        previousWallet = wallet;
                        startSpinSoundSecondary();
                    }

                    // readyToOpen is true between cycles, giving the green OPEN CRATE style;
                    // during a spin it is false, giving the red style.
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
     * Listeners are detached before the sounds are released, so no callback restarts a player that
     * is being freed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        detachListeners();
        releaseSounds();
    }

    /**
     * saveDropCounts stores the counters, wallet and bp on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseSounds();
        saveDropCounts();
        ImageLoader.with((Context) this).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeSounds();
        ImageLoader.with((Context) this).resumeRequests();
    }

    /**
     * The stars view is started only when starsOff is 0 and on Lollipop or newer, matching the
     * check in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((AnimatedStarsView) findViewById(R.id.stars_white)).onStart();
            }
        }

        // After 150 ms, starts the fire effects and zooms the crate in; firstStart turns false
        // only when that posted code runs.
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
                                startFireEffects();
                            }

                            firstStart = false;

                            ImageLoader.with(Raider.this).load(R.drawable.raider_crate)
                                    .thumbnail(0.5f)
                                    .apply(imageOptions)
                                    .into(crateImageView);

                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).playOn(findViewById(R.id.crateImage));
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

    /**
     * Stops the stars view under the same checks that started it in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((AnimatedStarsView) findViewById(R.id.stars_white)).onStop();
            }
        }


    }

    /**
     * True while the crate, not a prize, is on screen. It decides which image resumeSounds pulses.
     */
    private boolean crateVisible = true;


}
