/*
 * Runs one crate-opening screen. Each tap on the open button draws a random spin angle, maps it to
 * one of 26 prize slots, spins a wheel image to that angle and then shows the prize; the next tap
 * turns the wheel back to a whole turn and shows the crate again. The button's handler picks
 * between these two phases by the parity of animationSteps, which spinCrate's start handler and
 * settleCrate's end handler each raise by one. Every opening credits battle points and the prize's
 * cash value, and either total can be traded for a key with two taps on its label. Totals,
 * per-prize counts and feature toggles live in SharedPreferences: onCreate reads them, onPause
 * writes them back, and the key trades also write their values at once.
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
 * Also the click listener for the BP label and the wallet group; onClick dispatches by view id,
 * and the open button has its own separate listener.
 */
public class Wanderer extends AppCompatActivity implements View.OnClickListener {

    private FancyButton openButton;
    private ImageView prizeView;
    private ImageView peekImageView;
    private ImageView crateView;
    private ImageView circleView;

    private TickerView walletLabel,
            bpLabel,
            peekNameLabel,
            peekPriceLabel,
            peekDropRateLabel;

    private InterstitialAd interstitialAd;

    /**
     * Set when a spin ends and cleared when a settle begins; the open button starts settleCrate
     * only while it is true, so a second tap during the settle only changes the label.
     */
    private boolean prizeShown = false;
    /**
     * Lets onStart run the delayed fire and crate intro once per activity instance, even though
     * onStart runs again after each return from the background.
     */
    private boolean firstLaunch = true;
    /**
     * Chooses which image resumeSounds pulses: true at start and from the end of a settle until
     * the next spin ends, false while a prize is shown.
     */
    private boolean crateShown = true;
    /**
     * False from the start of a spin until its end; while animationSteps is odd the button shows a
     * green OPEN CRATE when this is true and a red GET CRATE when it is false.
     */
    private boolean readyToOpen = true;

    private PeekAndPop peekPopup;

    /**
     * primaryRandom draws every spin angle; secondaryRandom only chooses the exclusion set in
     * pickSpinAngleAvoiding.
     */
    private Random primaryRandom,secondaryRandom;
    /**
     * One player per role: the main spin sound, a second spin sound used by the intro and the
     * return spin, and the looping prize sound. Each field is null whenever its player has been
     * released.
     */
    private MediaPlayer spinSoundPlayer,spinSoundPlayerTwo,prizeSoundPlayer;
    private RequestOptions imageOptions;
    private Typeface overpassTypeface;

    private ShimmerFrameLayout crateShimmer,circleShimmer;

    private SparkEmitter sparkEffect,sparkBurst;

    /**
     * Kept in fields so clearListeners can detach their listeners; each is null until introSpin,
     * spinCrate or settleCrate first builds it.
     */
    private RotateAnimation spinAnimation, settleAnimation, introAnimation;

    private ScreenStateMonitor screenMonitor;

    /**
     * walletBalance is the cash total in dollars, stored under MyWallet. walletBaseline is the
     * balance at the start of the current opening, and walletGain the difference that the peek
     * view shows as the prize price.
     */
    private float walletBalance = 0,walletBaseline=0,walletGain=0;
    private String bpText;
    private String crateName;

    /**
     * animationSteps counts spin starts plus settle ends, so it is even while the wheel rests on a
     * whole turn and odd from a spin's start until the following settle ends. spinCount and
     * crateIndex each rise once per opening and select the BP credited and the price shown.
     * openAttempts counts openings since the last interstitial. itemCount1 to itemCount26 each
     * count drops of one prize and are stored under W1/w1 to W26/w26, numbered after the wan
     * drawables, not after prizeIndex.
     */
    private int fireOff=0,
            bpTotal=0,
            keyCount=0,
            purchaseState=0,
            gameplayMode=0,
            musicOff=0,
            crateMuted=0,
            spotlightShown=0,
            sparkOff=0,
            starsOff=0,
            rotationAngle=0,
            prizeIndex=0,
            animationSteps=0,
            spinsSinceShuffle=0,
            inventoryCount=0,
            wandererCount=0,
            openAttempts=0,
            crateIndex=0,
            spinCount=0,
            crateOpenStage=0,
            bpPressCount = 0,
            walletPressCount = 0,
            backPressCount = 0,
            itemCount1,itemCount2,itemCount3,itemCount4,itemCount5,itemCount6,itemCount7,itemCount8,itemCount9,itemCount10,itemCount11,itemCount12,itemCount13,itemCount14,itemCount15,itemCount16,itemCount17,
            itemCount18,itemCount19,itemCount20,itemCount21,itemCount22,itemCount23,itemCount24,itemCount25,itemCount26;

    private final int maxVolume=50;

    /**
     * This is log base 50 of 45, about 0.973, so spin sounds play at 1.5 - 0.973, about 0.527, and
     * the prize sound at 1.2 - 0.973, about 0.227.
     * maxVolume is used only here.
     */
    private final float volumeBase=(float)(Math.log(45.0)/Math.log(maxVolume));

    /**
     * sectorAngle is the whole-turn angle (720, 1080 or 1440) the wheel returns to after a spin.
     * The three positions hold where pauseSounds paused each player, so resumeSounds can seek back
     * to them.
     */
    private int sectorAngle,
            spinSoundPosition=0,
            prizeSoundPosition=0,
            spinSoundPositionTwo=0;

    /**
     * Set by musicConnection once the bind completes and cleared on disconnect, so every use
     * checks it for null first.
     */
    private MusicService musicService;

    /**
     * Indexed by prizeIndex; tallyPrize only assigns 1 to 26, so entry 0 is a filler. prizeNames,
     * dropRates and updateWallet's worthArray use the same index, so all four must keep the same
     * order and a length of 27.
     */
    private final int[] prizeDrawables = {
            0,
            R.drawable.wan18,
            R.drawable.wan19,
            R.drawable.wan12,
            R.drawable.wan16,
            R.drawable.wan20,
            R.drawable.wan1,
            R.drawable.wan21,
            R.drawable.wan22,
            R.drawable.wan17,
            R.drawable.wan9,
            R.drawable.wan11,
            R.drawable.wan4,
            R.drawable.wan3,
            R.drawable.wan10,
            R.drawable.wan2,
            R.drawable.wan7,
            R.drawable.wan5,
            R.drawable.wan6,
            R.drawable.wan8,
            R.drawable.wan25,
            R.drawable.wan14,
            R.drawable.wan15,
            R.drawable.wan13,
            R.drawable.wan23,
            R.drawable.wan24,
            R.drawable.wan26};

    /**
     * Shown as the peek title for the current prizeIndex.
     */
    private final String[] prizeNames = {
            "",
            "Pleated Mini-skirt (Blue)",
            "Protective Glasses",
            "Hotpants (Blue)",
            "Mandarin Jacket (Blue)",
            "School Shirt (Open)",
            "Ballistic Mask",
            "School Shoes",
            "Slacks (Blue)",
            "Padded Jacket (Camo)",
            "Floral Shirt",
            "Glasses (Punk)",
            "Boots (Punk)",
            "Blue Hi-top Trainers",
            "Gas Mask (Full)",
            "Bloody Combat Pants",
            "Cargo Pants (Khaki)",
            "Cargo Pants (Beige)",
            "Cargo Pants (Blue)",
            "Dirty Tank-top (White)",
            "Tank-top (Charcoal)",
            "Long-Sleeved T-shirt (Black)",
            "Long-Sleeved T-shirt (Light Blue)",
            "Long Sleeved T-shirt (Striped)",
            "T-shirt (Red)",
            "T-shirt (Striped)",
            "Working Boots"};

    /**
     * Display text only. The draw itself comes from the spin angle and tallyPrize's ranges, where
     * each slot is 13.84 degrees wide, and in the default gameplay mode pickSpinAngleAvoiding
     * narrows it further.
     */
    private final String[] dropRates = {
            "",
            "0.01%",
            "0.01%",
            "0.01%",
            "0.03%",
            "0.05%",
            "0.05%",
            "0.06%",
            "0.06%",
            "0.26%",
            "0.26%",
            "0.40%",
            "0.40%",
            "1.20%",
            "1.20%",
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
     * Adds the press effect to the open button and both counters and routes taps on the wallet and
     * BP labels to onClick. openButton must already be found, so onCreate calls this after that
     * lookup.
     */
    private void setupTapTargets(){
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    /**
     * Called at the end of every spin. Once onStarted has set spotlightShown, later calls in the
     * same session skip everything, and the stored value decides later launches.
     */
    private void showSpotlight(){
        if(spotlightShown==0) {
            int getWidth = getResources().getDisplayMetrics().widthPixels;
            int getHeight = getResources().getDisplayMetrics().heightPixels;
            float targetRadius;
            float targetRadiusTwo;
            int targetYOrigin;
            // Circle radii and the first target's height come from fixed pixel sizes: exactly
            // 480x800, width 720 or 768x1280, at least 1080x1920, and any other size falls to the
            // last set. For 1080x1920 the first target sits at 1920 / 2 - 160 = 800 px with radius
            // 420.
            if (getWidth == 480 && getHeight == 800) {
                targetRadius = 150;
                targetRadiusTwo = 65;
                targetYOrigin = getHeight / 2 - 50;
            } else if (getWidth == 720 || (getWidth == 768 && getHeight == 1280)) {
                targetRadius = 220;
                targetRadiusTwo = 80;
                targetYOrigin = getHeight / 2 - 90;
            } else if (getWidth >= 1080 && getHeight >= 1920) {
                targetRadius = 420;
                targetRadiusTwo = 170;
                targetYOrigin = getHeight / 2 - 160;
            } else {
                targetRadius = 320;
                targetRadiusTwo = 120;
                targetYOrigin = getHeight / 2 - 120;
            }
            // create the targets
            SimpleTarget targetOne, targetTwo, targetThree;
            // The first target is centered horizontally. Targets two and three sit at a 24th of
            // the height; the BP one is at a 7th of the width and the wallet one at half the width
            // plus 2.5 sevenths, so 154 and 925 px on a 1080-wide screen, both at 80 px down on a
            // 1920-tall one.
            targetOne = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(getWidth / 2, targetYOrigin)
                    .setShape(new Circle(targetRadius))
                    .setTitle("Press and hold").setDescription("To see details about your item!")
                    .build();

            targetTwo = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint(getWidth / 7, getHeight / 24)
                    .setShape(new Circle(targetRadiusTwo))
                    .setTitle("Battle Points").setDescription("Tap here to convert your BP into keys!")
                    .build();
            targetThree = new SimpleTarget.Builder(this)
                    .setDuration(500L)
                    .setPoint((getWidth / 2) + (getWidth / 7) * 2.5f, getHeight / 24)
                    .setShape(new Circle(targetRadiusTwo))
                    .setTitle("Wallet").setDescription("Tap here to convert your money into keys!")
                    .build();

            // The three targets are shown in the order given, each with a 0.5-second animation,
            // over an overlay that uses a 1-second decelerating animation.
            Spotlight.with(this)
                    .setOverlayColor(R.color.spotlight)
                    .setDuration(1000L)
                    .setAnimation(new DecelerateInterpolator(2f))
                    .setTargets(targetOne, targetTwo, targetThree)
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                        @Override
                        public void onStarted() {
                            // The flag set here is written to "MySpotlight" in onEnded(), and
                            // loadPreferences reads it back. So the tour appears on later launches
                            // only while the stored value stays 0.
                            spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            SharedPreferences.Editor spotlightEditor = getSharedPreferences("MySpotlight", MODE_PRIVATE).edit();
                            spotlightEditor.putInt("Spotlight", spotlightShown);
                            spotlightEditor.apply();
                        }
                    })
                    .start();
        }
    }

    /**
     * Creates a new player on each call and keeps it in the field until stopSpinSounds,
     * pauseSounds or releaseMedia releases it. With crateMuted nonzero nothing is created and the
     * field keeps whatever it held.
     */
    private void playSpinSound(){
        if(crateMuted==0) {
            spinSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            spinSoundPlayer.setVolume(1.5f-volumeBase, 1.5f-volumeBase);
            spinSoundPlayer.start();
        }
    }

    /**
     * Same as playSpinSound on a separate player, so the intro and the return spin play without
     * replacing the main spin player. The intro's and the settle's end handlers stop it.
     */
    private void playSpinSoundTwo(){
        if(crateMuted==0) {
            spinSoundPlayerTwo = MediaPlayer.create(this, R.raw.open_spin_sound);
            spinSoundPlayerTwo.setVolume(1.5f-volumeBase, 1.5f-volumeBase);
            spinSoundPlayerTwo.start();
        }
    }

    /**
     * Loops until settleCrate's start handler or releaseMedia stops it. It starts at a spin's end,
     * just before stopSpinSounds, which clears only the two spin players and leaves this one
     * running.
     */
    private void playPrizeSound(){
        if(crateMuted==0) {
            prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
            prizeSoundPlayer.setVolume(1.2f-volumeBase, 1.2f-volumeBase);
            prizeSoundPlayer.setLooping(true);
            prizeSoundPlayer.start();
        }
    }

    /**
     * Positions are saved so resumeSounds can seek back to them; a spin player that has finished
     * is released so that it is not played again. Music is paused here only when the screen is
     * off.
     */
    private void pauseSounds(){
        // A spin player that is not playing here has already finished, so it is released and
        // nulled and resumeSounds will find nothing to restart.
        if (spinSoundPlayer != null && spinSoundPlayer.isPlaying()) {
            spinSoundPlayer.pause();
            spinSoundPosition = spinSoundPlayer.getCurrentPosition();
        } else if (spinSoundPlayer != null) {
            spinSoundPlayer.release();
            spinSoundPlayer = null;
        }
        if (spinSoundPlayerTwo != null && spinSoundPlayerTwo.isPlaying()) {
            spinSoundPlayerTwo.pause();
            spinSoundPositionTwo = spinSoundPlayerTwo.getCurrentPosition();
        } else if (spinSoundPlayerTwo != null) {
            spinSoundPlayerTwo.release();
            spinSoundPlayerTwo = null;
        }
        // The prize player is only paused, never released here, because it loops until the wheel
        // is settled.
        if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.pause();
            prizeSoundPosition = prizeSoundPlayer.getCurrentPosition();
        }
        // With the screen still on, as when another activity covers this one, the music keeps
        // playing through the pause.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm != null && pm.isScreenOn();
        if (!isScreenOn) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    /**
     * Each player still held restarts from its saved position; on the first resume all are null
     * and nothing plays. Music resumes whenever the service is bound, even if only the screen
     * monitor paused it. The visible image then pulses: the crate when crateShown, otherwise the
     * prize.
     */
    private void resumeSounds(){
        if (spinSoundPlayer != null && !spinSoundPlayer.isPlaying()) {
            spinSoundPlayer.seekTo(spinSoundPosition);
            spinSoundPlayer.start();
        }
        if (spinSoundPlayerTwo != null && !spinSoundPlayerTwo.isPlaying()) {
            spinSoundPlayerTwo.seekTo(spinSoundPositionTwo);
            spinSoundPlayerTwo.start();
        }
        if (prizeSoundPlayer != null && !prizeSoundPlayer.isPlaying()) {
            prizeSoundPlayer.seekTo(prizeSoundPosition);
            prizeSoundPlayer.start();
        }
        if (musicService != null) {
            musicService.resumeMusic();
        }
        if(crateShown){
            YoYo.with(Techniques.Pulse)
                    .duration(1100)
                    .repeat(0)
                    .playOn(findViewById(R.id.crateImage));
        }else {
            YoYo.with(Techniques.Pulse)
                    .duration(1100)
                    .repeat(0)
                    .playOn(findViewById(R.id.prizeImage));
        }
    }

    /**
     * Players that are playing are stopped; all are released, finished ones too.
     */
    private void stopSpinSounds(){
        if (spinSoundPlayer != null) {
            if (spinSoundPlayer.isPlaying())
                spinSoundPlayer.stop();
            // After reset and release the fields are null, so pauseSounds and resumeSounds skip
            // these players until the next play call.
            spinSoundPlayer.reset();
            spinSoundPlayer.release();
            spinSoundPlayer = null;
        }
        if (spinSoundPlayerTwo != null) {
            if (spinSoundPlayerTwo.isPlaying())
                spinSoundPlayerTwo.stop();
            spinSoundPlayerTwo.reset();
            spinSoundPlayerTwo.release();
            spinSoundPlayerTwo = null;
        }
    }

    /**
     * Called only from onDestroy, after clearListeners. Each try/finally clears its field whatever
     * stop, reset or release does.
     */
    private void releaseMedia(){
        if (spinSoundPlayer != null) {
            try {
                spinSoundPlayer.stop();
                spinSoundPlayer.reset();
                spinSoundPlayer.release();
            } finally {
                spinSoundPlayer = null;
            }
        }
        if (spinSoundPlayerTwo != null) {
            try {
                spinSoundPlayerTwo.stop();
                spinSoundPlayerTwo.reset();
                spinSoundPlayerTwo.release();
            } finally {
                spinSoundPlayerTwo = null;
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
        // The service is stopped whether or not musicOff let onCreate start it; unbindMusicService
        // checks musicBound itself.
        unbindMusicService();
        Intent intent = new Intent();
        intent.setClass(Wanderer.this, MusicService.class);
        stopService(intent);
    }

    /**
     * screenMonitor exists only when musicOff was 0 in onCreate, so this guard must match the one
     * there.
     */
    private void clearListeners(){
        openButton.setOnClickListener(null);
        peekPopup.setOnGeneralActionListener(null);
        // The three animations exist only after introSpin, spinCrate or settleCrate has run, hence
        // the null checks.
        if(spinAnimation!=null) spinAnimation.setAnimationListener(null);
        if(settleAnimation!=null) settleAnimation.setAnimationListener(null);
        if(introAnimation!=null) introAnimation.setAnimationListener(null);
        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);
        if (musicOff == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    /**
     * Two-tap trade of 500 wallet dollars for one key. Below 500 only the shortfall is shown: a
     * balance of 487.50 gives 12.5, printed with the German locale as " 12,50$". At 500 or more
     * the first tap warns and sets walletPressCount, and the next subtracts 500, adds a key and
     * writes both values at once.
     */
    private void convertWalletToKey() {
        if(walletBalance<500){
            float getMissingAmount = 500 - walletBalance;
            String moneyNeeded = String.format(Locale.GERMANY, " %.2f$",getMissingAmount);
            Toast mToast;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) mToast = StyledToast.makeText(Wanderer.this, "You need" + moneyNeeded + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            else mToast = Toast.makeText(getApplicationContext(), "You need" + moneyNeeded + " more to get a KEY!", Toast.LENGTH_LONG);
            mToast.show();
        }
        // walletPressCount is never cleared by time or by other taps, so one armed tap stays armed
        // until a later wallet tap completes the trade.
        if (walletPressCount == 0&&walletBalance>=500) {
            Toast toast2;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) toast2 = StyledToast.makeText(Wanderer.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            else toast2 = Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT);
            toast2.show();
            walletPressCount++;
        } else if (walletPressCount >= 1&&walletBalance>=500) {
            Toast toast;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) toast = StyledToast.makeText(Wanderer.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            else toast = Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT);
            toast.show();
            walletBalance = walletBalance - 500;
            walletBaseline = walletBaseline - 500;
            keyCount++;
            // Same " : %.2f $" German-locale format as setupTickers and the spin end handler, so
            // the label looks the same whichever path last set it.
            walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));
            walletPressCount = 0;
            SharedPreferences.Editor walletEditor = getSharedPreferences("MyWallet", MODE_PRIVATE).edit();
            walletEditor.putFloat("wallet", walletBalance);
            walletEditor.apply();
            SharedPreferences.Editor keysEditor = getSharedPreferences("MyKeys", MODE_PRIVATE).edit();
            keysEditor.putInt("keys", keyCount);
            keysEditor.apply();
        }
    }

    /**
     * Same two-tap pattern as convertWalletToKey with a price of 100,000 BP. A total of 92,300
     * shows a shortfall of 7,700, grouped by formatNumber and inserted into R.string.neededBP. BP
     * and wallet keep separate press counts, so arming one does not arm the other.
     */
    private void convertBpToKey(){
        if(bpTotal<100000){
            int getMissingAmount = 100000 - bpTotal;
            String bpNeeded = String.format(getString(R.string.neededBP), formatNumber(getMissingAmount));
            Toast mToast;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) mToast = StyledToast.makeText(Wanderer.this,bpNeeded+" BP more to get a KEY!",Toast.LENGTH_LONG,StyledToast.ERROR,false);
            else mToast = Toast.makeText(getApplicationContext(),bpNeeded+" BP more to get a KEY!",Toast.LENGTH_LONG);
            mToast.show();
        }
        if(bpPressCount==0&&bpTotal>=100000){
            Toast toast2;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) toast2 = StyledToast.makeText(Wanderer.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            else toast2 = Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT);
            toast2.show();
            bpPressCount++;
        } else if(bpPressCount>=1&&bpTotal>=100000){
            Toast toast;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) toast = StyledToast.makeText(Wanderer.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            else toast = Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT);
            toast.show();
            bpTotal -= 100000;
            keyCount++;
            // The label is rebuilt from R.string.BP with the new total, so 104,200 BP before the
            // trade shows 4,200 after it.
            bpText = String.format(getString(R.string.BP),formatNumber(bpTotal));
            bpLabel.setText(bpText);
            bpPressCount=0;
            SharedPreferences.Editor bpEditor = getSharedPreferences("MybP", MODE_PRIVATE).edit();
            bpEditor.putInt("bP", bpTotal);
            bpEditor.apply();
            SharedPreferences.Editor keysEditor = getSharedPreferences("MyKeys", MODE_PRIVATE).edit();
            keysEditor.putInt("keys", keyCount);
            keysEditor.apply();
        }
    }

    /**
     * Every key defaults to 0 when missing, and the code treats 0 as on. musicOff 0 binds the
     * music service and crateMuted 0 plays crate sounds. fireOff, sparkOff and
     * starsOff at 0 start their effects. purchaseState 0 sets up ads, gameplayMode 0 selects
     * pickSpinAngleAvoiding, and spotlightShown 0 shows the tour.
     */
    private void loadPreferences(){
        SharedPreferences loadWallet = getSharedPreferences("MyWallet", MODE_PRIVATE);
        // Each value has its own preferences file with a single key. The same file and key names
        // are written by the converters, saveWandererCounts and the spotlight handler, so any
        // rename must change every place together.
        walletBalance = loadWallet.getFloat("wallet", 0);
        SharedPreferences loadBp = getSharedPreferences("MybP", MODE_PRIVATE);
        bpTotal = loadBp.getInt("bP", 0);
        SharedPreferences loadPurchase = getSharedPreferences("MyPurchase", MODE_PRIVATE);
        purchaseState = loadPurchase.getInt("purchase", 0);
        SharedPreferences loadKey = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keyCount = loadKey.getInt("keys", 0);
        SharedPreferences loadSpotlight = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = loadSpotlight.getInt("Spotlight", 0);
        SharedPreferences loadMusic = getSharedPreferences("MyToggle", MODE_PRIVATE);
        musicOff = loadMusic.getInt("toggle", 0);
        SharedPreferences loadMute = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        crateMuted = loadMute.getInt("MuteCrate", 0);
        SharedPreferences loadGameplay = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplayMode = loadGameplay.getInt("gameplay", 0);
        SharedPreferences loadFire = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireOff = loadFire.getInt("fire", 0);
        SharedPreferences loadSpark = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparkOff = loadSpark.getInt("spark", 0);
        SharedPreferences loadStars = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsOff = loadStars.getInt("stars", 0);
    }

    private void loadWandererCounts(){
        // Runs on AsyncTask's background executor, so onCreate does not wait; the item counts,
        // inventoryCount and wandererCount fill in some time after it returns. The W1 to W26 files
        // and keys match those written by saveWandererCounts.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences loadSharedPreferences1 = getSharedPreferences("W1", MODE_PRIVATE);
                itemCount1 = loadSharedPreferences1.getInt("w1", 0);
                SharedPreferences loadSharedPreferences2 = getSharedPreferences("W2", MODE_PRIVATE);
                itemCount2 = loadSharedPreferences2.getInt("w2", 0);
                SharedPreferences loadSharedPreferences3 = getSharedPreferences("W3", MODE_PRIVATE);
                itemCount3 = loadSharedPreferences3.getInt("w3", 0);
                SharedPreferences loadSharedPreferences4 = getSharedPreferences("W4", MODE_PRIVATE);
                itemCount4 = loadSharedPreferences4.getInt("w4", 0);
                SharedPreferences loadSharedPreferences5 = getSharedPreferences("W5", MODE_PRIVATE);
                itemCount5 = loadSharedPreferences5.getInt("w5", 0);
                SharedPreferences loadSharedPreferences6 = getSharedPreferences("W6", MODE_PRIVATE);
                itemCount6 = loadSharedPreferences6.getInt("w6", 0);
                SharedPreferences loadSharedPreferences7 = getSharedPreferences("W7", MODE_PRIVATE);
                itemCount7 = loadSharedPreferences7.getInt("w7", 0);
                SharedPreferences loadSharedPreferences8 = getSharedPreferences("W8", MODE_PRIVATE);
                itemCount8 = loadSharedPreferences8.getInt("w8", 0);
                SharedPreferences loadSharedPreferences9 = getSharedPreferences("W9", MODE_PRIVATE);
                itemCount9 = loadSharedPreferences9.getInt("w9", 0);
                SharedPreferences loadSharedPreferences10 = getSharedPreferences("W10", MODE_PRIVATE);
                itemCount10 = loadSharedPreferences10.getInt("w10", 0);
                SharedPreferences loadSharedPreferences11 = getSharedPreferences("W11", MODE_PRIVATE);
                itemCount11 = loadSharedPreferences11.getInt("w11", 0);
                SharedPreferences loadSharedPreferences12 = getSharedPreferences("W12", MODE_PRIVATE);
                itemCount12 = loadSharedPreferences12.getInt("w12", 0);
                SharedPreferences loadSharedPreferences13 = getSharedPreferences("W13", MODE_PRIVATE);
                itemCount13 = loadSharedPreferences13.getInt("w13", 0);
                SharedPreferences loadSharedPreferences14 = getSharedPreferences("W14", MODE_PRIVATE);
                itemCount14 = loadSharedPreferences14.getInt("w14", 0);
                SharedPreferences loadSharedPreferences15 = getSharedPreferences("W15", MODE_PRIVATE);
                itemCount15 = loadSharedPreferences15.getInt("w15", 0);
                SharedPreferences loadSharedPreferences16 = getSharedPreferences("W16", MODE_PRIVATE);
                itemCount16 = loadSharedPreferences16.getInt("w16", 0);
                SharedPreferences loadSharedPreferences17 = getSharedPreferences("W17", MODE_PRIVATE);
                itemCount17 = loadSharedPreferences17.getInt("w17", 0);
                SharedPreferences loadSharedPreferences18 = getSharedPreferences("W18", MODE_PRIVATE);
                itemCount18 = loadSharedPreferences18.getInt("w18", 0);
                SharedPreferences loadSharedPreferences19 = getSharedPreferences("W19", MODE_PRIVATE);
                itemCount19 = loadSharedPreferences19.getInt("w19", 0);
                SharedPreferences loadSharedPreferences20 = getSharedPreferences("W20", MODE_PRIVATE);
                itemCount20 = loadSharedPreferences20.getInt("w20", 0);
                SharedPreferences loadSharedPreferences21 = getSharedPreferences("W21", MODE_PRIVATE);
                itemCount21 = loadSharedPreferences21.getInt("w21", 0);
                SharedPreferences loadSharedPreferences22 = getSharedPreferences("W22", MODE_PRIVATE);
                itemCount22 = loadSharedPreferences22.getInt("w22", 0);
                SharedPreferences loadSharedPreferences23 = getSharedPreferences("W23", MODE_PRIVATE);
                itemCount23 = loadSharedPreferences23.getInt("w23", 0);
                SharedPreferences loadSharedPreferences24 = getSharedPreferences("W24", MODE_PRIVATE);
                itemCount24 = loadSharedPreferences24.getInt("w24", 0);
                SharedPreferences loadSharedPreferences25 = getSharedPreferences("W25", MODE_PRIVATE);
                itemCount25 = loadSharedPreferences25.getInt("w25", 0);
                SharedPreferences loadSharedPreferences26 = getSharedPreferences("W26", MODE_PRIVATE);
                itemCount26 = loadSharedPreferences26.getInt("w26", 0);
                SharedPreferences loadInventoryCount = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                inventoryCount = loadInventoryCount.getInt("inventoryCounter", 0);
                SharedPreferences loadWandererCount = getSharedPreferences("WandererCounter", MODE_PRIVATE);
                wandererCount = loadWandererCount.getInt("wandererCounter", 0);
            }
        });
    }

    private void saveWandererCounts(){
        // Called from onPause. The writes run on a background thread and each apply queues its
        // file's write. Wallet and BP are stored here as well, which is how the cash and BP earned
        // by openings persist; keys are written only by the two converters.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor1 = getSharedPreferences("W1", MODE_PRIVATE).edit();
                editor1.putInt("w1", itemCount1);
                editor1.apply();
                SharedPreferences.Editor editor2 = getSharedPreferences("W2", MODE_PRIVATE).edit();
                editor2.putInt("w2", itemCount2);
                editor2.apply();
                SharedPreferences.Editor editor3 = getSharedPreferences("W3", MODE_PRIVATE).edit();
                editor3.putInt("w3", itemCount3);
                editor3.apply();
                SharedPreferences.Editor editor4 = getSharedPreferences("W4", MODE_PRIVATE).edit();
                editor4.putInt("w4", itemCount4);
                editor4.apply();
                SharedPreferences.Editor editor5 = getSharedPreferences("W5", MODE_PRIVATE).edit();
                editor5.putInt("w5", itemCount5);
                editor5.apply();
                SharedPreferences.Editor editor6 = getSharedPreferences("W6", MODE_PRIVATE).edit();
                editor6.putInt("w6", itemCount6);
                editor6.apply();
                SharedPreferences.Editor editor7 = getSharedPreferences("W7", MODE_PRIVATE).edit();
                editor7.putInt("w7", itemCount7);
                editor7.apply();
                SharedPreferences.Editor editor8 = getSharedPreferences("W8", MODE_PRIVATE).edit();
                editor8.putInt("w8", itemCount8);
                editor8.apply();
                SharedPreferences.Editor editor9 = getSharedPreferences("W9", MODE_PRIVATE).edit();
                editor9.putInt("w9", itemCount9);
                editor9.apply();
                SharedPreferences.Editor editor10 = getSharedPreferences("W10", MODE_PRIVATE).edit();
                editor10.putInt("w10", itemCount10);
                editor10.apply();
                SharedPreferences.Editor editor11 = getSharedPreferences("W11", MODE_PRIVATE).edit();
                editor11.putInt("w11", itemCount11);
                editor11.apply();
                SharedPreferences.Editor editor12 = getSharedPreferences("W12", MODE_PRIVATE).edit();
                editor12.putInt("w12", itemCount12);
                editor12.apply();
                SharedPreferences.Editor editor13 = getSharedPreferences("W13", MODE_PRIVATE).edit();
                editor13.putInt("w13", itemCount13);
                editor13.apply();
                SharedPreferences.Editor editor14 = getSharedPreferences("W14", MODE_PRIVATE).edit();
                editor14.putInt("w14", itemCount14);
                editor14.apply();
                SharedPreferences.Editor editor15 = getSharedPreferences("W15", MODE_PRIVATE).edit();
                editor15.putInt("w15", itemCount15);
                editor15.apply();
                SharedPreferences.Editor editor16 = getSharedPreferences("W16", MODE_PRIVATE).edit();
                editor16.putInt("w16", itemCount16);
                editor16.apply();
                SharedPreferences.Editor editor17 = getSharedPreferences("W17", MODE_PRIVATE).edit();
                editor17.putInt("w17", itemCount17);
                editor17.apply();
                SharedPreferences.Editor editor18 = getSharedPreferences("W18", MODE_PRIVATE).edit();
                editor18.putInt("w18", itemCount18);
                editor18.apply();
                SharedPreferences.Editor editor19 = getSharedPreferences("W19", MODE_PRIVATE).edit();
                editor19.putInt("w19", itemCount19);
                editor19.apply();
                SharedPreferences.Editor editor20 = getSharedPreferences("W20", MODE_PRIVATE).edit();
                editor20.putInt("w20", itemCount20);
                editor20.apply();
                SharedPreferences.Editor editor21 = getSharedPreferences("W21", MODE_PRIVATE).edit();
                editor21.putInt("w21", itemCount21);
                editor21.apply();
                SharedPreferences.Editor editor22 = getSharedPreferences("W22", MODE_PRIVATE).edit();
                editor22.putInt("w22", itemCount22);
                editor22.apply();
                SharedPreferences.Editor editor23 = getSharedPreferences("W23", MODE_PRIVATE).edit();
                editor23.putInt("w23", itemCount23);
                editor23.apply();
                SharedPreferences.Editor editor24 = getSharedPreferences("W24", MODE_PRIVATE).edit();
                editor24.putInt("w24", itemCount24);
                editor24.apply();
                SharedPreferences.Editor editor25 = getSharedPreferences("W25", MODE_PRIVATE).edit();
                editor25.putInt("w25", itemCount25);
                editor25.apply();
                SharedPreferences.Editor editor26 = getSharedPreferences("W26", MODE_PRIVATE).edit();
                editor26.putInt("w26", itemCount26);
                editor26.apply();
                SharedPreferences.Editor inventoryCountEditor = getSharedPreferences("InventoryCounter", MODE_PRIVATE).edit();
                inventoryCountEditor.putInt("inventoryCounter", inventoryCount);
                inventoryCountEditor.apply();
                SharedPreferences.Editor wandererCountEditor = getSharedPreferences("WandererCounter", MODE_PRIVATE).edit();
                wandererCountEditor.putInt("wandererCounter", wandererCount);
                wandererCountEditor.apply();
                SharedPreferences.Editor walletEditor = getSharedPreferences("MyWallet", MODE_PRIVATE).edit();
                walletEditor.putFloat("wallet", walletBalance);
                walletEditor.apply();
                SharedPreferences.Editor bpEditor = getSharedPreferences("MybP", MODE_PRIVATE).edit();
                bpEditor.putInt("bP", bpTotal);
                bpEditor.apply();
            }
        });
    }

    /**
     * Groups with the US locale, so 104200 becomes "104,200". Used for every BP text and for the
     * crate number in the peek title.
     */
    private String formatNumber(int number) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        return formatter.format(number);
    }

    // Maps the angle under the indicator to a prize slot and counts that drop
    private void tallyPrize(int totalRotation){
        // Slots are 13.84 degrees wide and tile 6.92 to 352.92, with slot 1 wrapping across 360.
        // For rotationAngle 1000: 1000 % 360 = 280, the argument is 80, which lies in 76.12 to
        // 89.96, so prizeIndex becomes 7 and itemCount21 rises. In every branch the counter raised
        // carries the number of the wan drawable at that prizeIndex in prizeDrawables.
        if (totalRotation >= (360 - 353.08) && totalRotation < (360 - 339.24)) {
            prizeIndex = 2;
            itemCount19++;
        } else if (totalRotation >= (360 - 339.24) && totalRotation < (360 - 325.4)) {
            prizeIndex = 3;
            itemCount12++;
        } else if (totalRotation >= (360 - 325.4) && totalRotation < (360 - 311.56)) {
            prizeIndex = 4;
            itemCount16++;
        } else if (totalRotation >= (360 - 311.56) && totalRotation < (360 - 297.72)) {
            prizeIndex = 5;
            itemCount20++;
        } else if (totalRotation >= (360 - 297.72) && totalRotation < (360 - 283.88)) {
            prizeIndex = 6;
            itemCount1++;
        } else if (totalRotation >= (360 - 283.88) && totalRotation < (360 - 270.04)) {
            prizeIndex = 7;
            itemCount21++;
        } else if (totalRotation >= (360 - 270.04) && totalRotation < (360 - 256.2)) {
            prizeIndex = 8;
            itemCount22++;

        } else if (totalRotation >= (360 - 256.2) && totalRotation < (360 - 242.36)) {
            prizeIndex = 9;
            itemCount17++;

        } else if (totalRotation >= (360 - 242.36) && totalRotation < (360 - 228.52)) {
            prizeIndex = 10;
            itemCount9++;

        } else if (totalRotation >= (360 - 228.52) && totalRotation < (360 - 214.68)) {
            prizeIndex = 11;
            itemCount11++;

        } else if (totalRotation >= (360 - 214.68) && totalRotation < (360 - 200.84)) {
            prizeIndex = 12;
            itemCount4++;

        } else if (totalRotation >= (360 - 200.84) && totalRotation < (360 - 187.0)) {
            prizeIndex = 13;
            itemCount3++;

        } else if (totalRotation >= (360 - 187.0) && totalRotation < (360 - 173.16)) {
            prizeIndex = 14;
            itemCount10++;

        } else if (totalRotation >= (360 - 173.16) && totalRotation < (360 - 159.32)) {
            prizeIndex = 15;
            itemCount2++;

        } else if (totalRotation >= (360 - 159.32) && totalRotation < (360 - 145.48)) {
            prizeIndex = 16;
            itemCount7++;

        } else if (totalRotation >= (360 - 145.48) && totalRotation < (360 - 131.64)) {
            prizeIndex = 17;
            itemCount5++;

        } else if (totalRotation >= (360 - 131.64) && totalRotation < (360 - 117.8)) {
            prizeIndex = 18;
            itemCount6++;

        } else if (totalRotation >= (360 - 117.8) && totalRotation < (360 - 103.96)) {
            prizeIndex = 19;
            itemCount8++;

        } else if (totalRotation >= (360 - 103.96) && totalRotation < (360 - 90.12)) {
            prizeIndex = 20;
            itemCount25++;

        } else if (totalRotation >= (360 - 90.12) && totalRotation < (360 - 76.28)) {
            prizeIndex = 21;
            itemCount14++;

        } else if (totalRotation >= (360 - 76.28) && totalRotation < (360 - 62.44)) {
            prizeIndex = 22;
            itemCount15++;

        } else if (totalRotation >= (360 - 62.44) && totalRotation < (360 - 48.6)) {
            prizeIndex = 23;
            itemCount13++;

        } else if (totalRotation >= (360 - 48.6) && totalRotation < (360 - 34.76)) {
            prizeIndex = 24;
            itemCount23++;

        } else if (totalRotation >= (360 - 34.76) && totalRotation < (360 - 20.92)) {
            prizeIndex = 25;
            itemCount24++;

        } else if (totalRotation >= (360 - 20.92) && totalRotation < (360 - 7.08)) {
            prizeIndex = 26;
            itemCount26++;

        } else if ((totalRotation >= (360 - 7.08) && totalRotation <= 360) || (totalRotation >= 0 && totalRotation < (360 - 353.08))) {
            prizeIndex = 1;
            itemCount18++;
        }
    }

    /**
     * Used when gameplayMode is not 0. Draws uniformly from 720 to 1439 degrees, two to four
     * turns, and sets sectorAngle to the nearest whole-turn angle, ties going down: 900 or less
     * gives 720, 901 to 1260 gives 1080, and above that 1440. A draw of 1000 gives 1080, so
     * settleCrate later turns the wheel 80 degrees further forward.
     */
    private void pickSpinAngle(){
        rotationAngle = primaryRandom.nextInt(360 * 2) + (360 * 2);
        if (rotationAngle <= 360 * 2.5) {
            sectorAngle = 720;
        }
        if (rotationAngle > 360 * 2.5 && rotationAngle <= 360 * 3.5) {
            sectorAngle = 1080;
        }
        if (rotationAngle > 360 * 3.5) {
            sectorAngle = 1440;
        }
    }

    private void pickSpinAngleAvoiding(){
        // While spinsSinceShuffle is 15 or less the draw rejects angles whose slots are rare. Once
        // it exceeds 15, one unrestricted draw resets it. spinCrate's start handler raises the
        // counter, so unrestricted draws fall on openings 17, 33, 49 and so on of this activity
        // instance.
        if (spinsSinceShuffle <= 15) {
            // Picks one of three exclusion sets. Traced through tallyPrize, set 1 leaves only
            // prizeIndex 14 to 26, set 2 leaves 11 to 26 and set 3 leaves 6 to 26. The 720 to 728
            // band shared by all three removes slot 1 and the argument 352 of slot 26.
            int getAvoidance = secondaryRandom.nextInt(3) + 1;
            // Each pass overwrites rotationAngle, so the angle kept is the one drawn on the last
            // of the 1440 passes.
            for (int i = 0; i < 360 * 4; i++) {
                rotationAngle = primaryRandom.nextInt(360 * 2) + (360 * 2);
                if (getAvoidance == 1) {
                    // reroll while the angle lies in an excluded range
                    while ((rotationAngle >= 720
                            && rotationAngle <= 728)
                            || (rotationAngle >= 893
                            && rotationAngle <= 1088)
                            || (rotationAngle >= 1252
                            && rotationAngle <= 1440)) {
                        rotationAngle = primaryRandom.nextInt(360 * 2) + (360 * 2);
                    }
                }
                if (getAvoidance == 2) {
                    // reroll while the angle lies in an excluded range
                    while ((rotationAngle >= 720
                            && rotationAngle <= 728)
                            || (rotationAngle >= 948
                            && rotationAngle <= 1088)
                            || (rotationAngle >= 1308
                            && rotationAngle <= 1440)) {
                        rotationAngle = primaryRandom.nextInt(360 * 2) + (360 * 2);
                    }
                }
                if (getAvoidance == 3) {
                    // reroll while the angle lies in an excluded range
                    while ((rotationAngle >= 720
                            && rotationAngle <= 728)
                            || (rotationAngle >= 1012
                            && rotationAngle <= 1088)
                            || (rotationAngle >= 1368
                            && rotationAngle <= 1440)) {
                        rotationAngle = primaryRandom.nextInt(360 * 2) + (360 * 2);
                    }
                }
            }
        } else {
            // Unrestricted draw as in pickSpinAngle. After this reset, spinCrate's increment
            // leaves 1, so 15 restricted draws follow before the next free one.
            rotationAngle = primaryRandom.nextInt(360 * 2) + (360 * 2);
            spinsSinceShuffle = 0;
        }
        // Same nearest-whole-turn rounding as pickSpinAngle, applied to whichever angle was kept.
        if (rotationAngle <= 360 * 2.5) {
            sectorAngle = 720;
        }
        if (rotationAngle > 360 * 2.5 && rotationAngle <= 360 * 3.5) {
            sectorAngle = 1080;
        }
        if (rotationAngle > 360 * 3.5) {
            sectorAngle = 1440;
        }
    }

    /**
     * Long-pressing crateView opens the peek layout. crateView, imageOptions and overpassTypeface
     * must be set before this runs, which onCreate's order ensures. Every ticker here gets zero
     * animation time so its text switches at once; the price and drop-rate captions are fixed
     * strings.
     */
    private void setupPeekView(){
        peekPopup = new PeekAndPop.Builder(this).peekLayout(R.layout.peek_view).longClickViews(crateView).build();
        View peekView = peekPopup.getPeekView();
        peekImageView = peekView.findViewById(R.id.peekAndPopImage);
        peekNameLabel = peekView.findViewById(R.id.text_name);
        peekNameLabel.setCharacterLists(TickerUtils.provideNumberList());
        peekNameLabel.setAnimationDuration(0);
        peekNameLabel.setTypeface(overpassTypeface);
        peekPriceLabel = peekView.findViewById(R.id.price);
        peekPriceLabel.setCharacterLists(TickerUtils.provideNumberList());
        peekPriceLabel.setAnimationDuration(0);
        peekPriceLabel.setTypeface(overpassTypeface);
        peekDropRateLabel = peekView.findViewById(R.id.text_dropRate);
        peekDropRateLabel.setCharacterLists(TickerUtils.provideNumberList());
        peekDropRateLabel.setAnimationDuration(0);
        peekDropRateLabel.setTypeface(overpassTypeface);
        TickerView priceTicker = peekView.findViewById(R.id.text_price);
        priceTicker.setCharacterLists(TickerUtils.provideNumberList());
        priceTicker.setAnimationDuration(0);
        priceTicker.setText(getString(R.string.price));
        priceTicker.setTypeface(overpassTypeface);
        TickerView dropTicker = peekView.findViewById(R.id.drop_rate);
        dropTicker.setCharacterLists(TickerUtils.provideNumberList());
        dropTicker.setAnimationDuration(0);
        dropTicker.setText(getString(R.string.drop_rate));
        dropTicker.setTypeface(overpassTypeface);
        bindPeekListener();
    }

    /**
     * Each call installs a fresh listener in place of the previous one. The listener reads
     * crateOpenStage, prizeIndex, crateIndex and walletGain when the peek opens, not when it is
     * bound.
     */
    private void bindPeekListener(){
        peekPopup.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int position) {
                // crateOpenStage is 0 from a settle's start until the next spin ends, so a peek
                // during a spin still shows the crate. The title uses crateIndex + 1: after two
                // openings it reads crate 3 priced 2,800 BP, and from the sixth crate on the price
                // stays 7,000 BP.
                if (crateOpenStage == 0) {
                    ImageLoader.with(Wanderer.this)
                            .load(R.drawable.wanderer_crate)
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImageView);
                    crateName = String.format(getString(R.string.wanderer_crate_name), formatNumber(crateIndex+1));
                    peekNameLabel.setText(crateName);
                    String[] priceArray = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
                    if (crateIndex <= 5) peekPriceLabel.setText(priceArray[crateIndex]);
                    else peekPriceLabel.setText("7,000 BP");
                    // The drop-rate caption, value and divider are hidden for the crate and shown
                    // again in the prize branch.
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);

                } else {
                    ImageLoader.with(Wanderer.this)
                            .load(prizeDrawables[prizeIndex])
                            .thumbnail(0.5f)
                            .apply(imageOptions)
                            .into(peekImageView);
                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);
                    peekNameLabel.setText(prizeNames[prizeIndex]);
                    peekDropRateLabel.setText(dropRates[prizeIndex]);
                    // Price is the cash the last prize added, so a prize worth 0.21 shows "0,21 $"
                    // with the German locale.
                    peekPriceLabel.setText(String.format(Locale.GERMANY, "%.2f $", walletGain));
                }
            }

            @Override
            public void onPop(View view, int position) {
                ImageLoader.with(Wanderer.this).clear(peekImageView);
            }
        });
    }

    private void updateWallet(){
        // Indexed like prizeDrawables; prizeIndex 7 adds 0.21 dollars. This runs from spinCrate's
        // end handler, after the open tap has already fixed prizeIndex through tallyPrize.
        double[] worthArray = {0, 43.70, 3.94, 27.43, 2.43, 4.80, 2.60, 0.21, 0.25, 0.05, 0.39, 0.09, 0.08, 0.06, 0.08, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03};
        walletBalance += worthArray[prizeIndex];
        // walletGain is the change since walletBaseline. onCreate and each GET CRATE tap reset the
        // baseline, and buying a key lowers it with the wallet, so the peek shows only the latest
        // prize's value.
        walletGain = walletBalance - walletBaseline;
        bindPeekListener();
    }

    /**
     * Turns circleView from 0 to rotationAngle over 5 seconds, decelerating. fillAfter keeps the
     * wheel at rotationAngle so settleCrate can start from the same value without a jump.
     */
    private void spinCrate(){
        spinAnimation = new RotateAnimation(0, rotationAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(5000);
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(0);
        spinAnimation.setRepeatMode(0);
        spinAnimation.setInterpolator(new DecelerateInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(sparkOff==0) startSparkEffect();
                // Copies the crate into the shimmer view and clears crateView 50 ms later, so the
                // shimmering copy takes the still image's place during the spin.
                ImageLoader.with(Wanderer.this)
                        .load(R.drawable.wanderer_crate)
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into((ImageView) findViewById(R.id.shimmer_crate));
                crateShimmer.startShimmer();
                // The Handler is created here on the main thread, so the Timer's background task
                // posts the image work back to it; cancelling the timer inside its own task ends
                // its thread after that single run.
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                ImageLoader.with(Wanderer.this).clear(crateView);
                            }
                        });
                    }
                }, 50);
                // BP credited follows the spin number: 700, 1,400, 2,800, 4,200 and 5,400 for
                // spins 1 to 5 and 7,000 after, the same amounts the peek lists as crate prices.
                // Three spins from 0 give 700 + 1,400 + 2,800 = 4,900.
                spinCount++;
                int[] bpArray = {0, 700, 1400, 2800, 4200, 5400, 7000};
                if (spinCount <= 5) bpTotal += bpArray[spinCount];
                else bpTotal += 7000;
                bpText = String.format(getString(R.string.BP),formatNumber(bpTotal));
                bpLabel.setText(bpText);
                // animationSteps turns odd here, so taps during the spin take the button's second
                // branch, and readyToOpen false makes that branch show the red GET CRATE.
                animationSteps++;
                spinsSinceShuffle++;
                readyToOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // openAttempts rises on every open tap and resets only when an ad is shown, so
                // from the third opening on each spin end shows an ad whenever one is loaded.
                if (openAttempts >= 3 && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    openAttempts=0;
                }
                showSpotlight();
                // updateWallet runs before the wallet label is set further down, so the label
                // shows the total including this prize.
                updateWallet();
                if(sparkOff==0) sparkEffect.stopEmitting();
                crateShimmer.stopShimmer();
                circleShimmer.startShimmer();
                circleShimmer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(1500)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut)
                        .duration(400)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_crate));
                // After 150 ms the shimmering crate copy is cleared and the prize image zooms in
                // on its own view, while the circle shimmer fades in around it.
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                ImageLoader.with(Wanderer.this).clear((View) findViewById(R.id.shimmer_crate));
                                ImageLoader.with(Wanderer.this)
                                        .load(prizeDrawables[prizeIndex])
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

                walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));
                readyToOpen = true;
                prizeShown = true;
                crateShown = false;
                // A nonzero crateOpenStage switches the peek to the prize. playPrizeSound starts
                // before stopSpinSounds, which only stops the two spin players, so the prize loop
                // keeps playing.
                crateOpenStage++;
                playPrizeSound();
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        circleView.startAnimation(spinAnimation);
    }

    /**
     * Turns circleView from rotationAngle to sectorAngle over one second at constant speed, ending
     * on a whole turn so the next spin, which starts at 0, shows no jump. 1000 to 1080 turns 80
     * degrees forward; 890 to 720 turns 170 degrees backward.
     */
    private void settleCrate(){
        settleAnimation = new RotateAnimation(rotationAngle, sectorAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        settleAnimation.setDuration(1000);
        settleAnimation.setFillAfter(true);
        settleAnimation.setRepeatCount(0);
        settleAnimation.setRepeatMode(0);
        settleAnimation.setInterpolator(new LinearInterpolator());
        settleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(sparkOff==0) startSparkBurst();
                YoYo.with(Techniques.ZoomOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(findViewById(R.id.prizeImage));
                // 50 ms after the prize starts zooming out, it is cleared and the crate is loaded
                // into the shimmer view to zoom back in; meanwhile the circle shimmer stops and is
                // hidden.
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                ImageLoader.with(Wanderer.this).clear(prizeView);
                                ImageLoader.with(Wanderer.this)
                                        .load(R.drawable.wanderer_crate)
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
                crateShimmer.startShimmer();
                circleShimmer.stopShimmer();
                circleShimmer.setVisibility(View.INVISIBLE);

                YoYo.with(Techniques.FadeOut)
                        .duration(500)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_circle));
                // Clearing prizeShown means another tap during this settle only updates the label;
                // crateOpenStage 0 returns the peek to the crate.
                prizeShown = false;
                crateOpenStage = 0;
                // Only a playing prize player is stopped and released here.
                if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset();
                    prizeSoundPlayer.release();
                    prizeSoundPlayer = null;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same pairing with startSparkBurst; sparkBurst is only assigned when sparkOff
                // is 0.
                if(sparkOff==0) sparkBurst.stopEmitting();
                crateShimmer.stopShimmer();
                // The still crate image comes back on crateView, and 50 ms later the shimmer copy
                // is cleared and the crate pulses.
                ImageLoader.with(Wanderer.this)
                        .load(R.drawable.wanderer_crate)
                        .thumbnail(0.5f)
                        .apply(imageOptions)
                        .into(crateView);
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                ImageLoader.with(Wanderer.this).clear((View) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse)
                                        .duration(800)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                }, 50);
                // animationSteps turns even again, so the next tap on the open button starts a new
                // spin.
                animationSteps++;
                crateShown = true;
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        circleView.startAnimation(settleAnimation);
    }

    /**
     * Spins the wheel backward from a random start of 1207 to 1276 degrees down to 1080, three
     * whole turns, over 1.5 seconds; a start of 1240 turns it back 160 degrees. Ending on a whole
     * turn matches spinCrate's start at 0. Its end handler requests the interstitial when
     * purchaseState is 0 and stops the intro sound.
     */
    private void introSpin(){
        int[] startArray = {1207, 1208, 1209, 1210, 1211, 1212, 1213, 1214, 1215, 1216, 1217, 1218, 1219, 1220, 1221, 1222, 1223, 1224, 1225, 1226, 1227, 1228, 1229, 1230, 1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238, 1239, 1240, 1241, 1242, 1243, 1244, 1245, 1246, 1247, 1248, 1249, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258, 1259, 1260, 1261, 1262, 1263, 1264, 1265, 1266, 1267, 1268, 1269, 1270, 1271, 1272, 1273, 1274, 1275, 1276};
        Random random = new Random();
        // The 70 entries are consecutive integers, so each start from 1207 to 1276 is equally
        // likely.
        int randomIndex = random.nextInt(startArray.length);
        int randomValue = startArray[randomIndex];
        introAnimation = new RotateAnimation(randomValue, 1080, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        introAnimation.setDuration(1500);
        introAnimation.setFillAfter(true);
        introAnimation.setRepeatCount(0);
        introAnimation.setRepeatMode(0);
        introAnimation.setInterpolator(new LinearInterpolator());
        introAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                playSpinSoundTwo();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(purchaseState==0) setupAds();
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        circleView.startAnimation(introAnimation);
    }

    /**
     * Builds three emitters on the right, center and left hook views, differing in drawable and
     * angle range, with the left one also using a smaller scale and a shorter fade. They are local
     * variables, so no field keeps a reference to stop them.
     */
    private void startFireEffects(){
        SparkEmitter fireEmitter = new SparkEmitter(this, 4, R.drawable.animated_fire_right, 4000L, R.id.fire_hook);
        fireEmitter.setScaleRange(0.7f, 1.2f);
        fireEmitter.setSpeedAndAngleRange(0.045f, 0.06f, 130, 270);
        fireEmitter.setRotationSpeedRange(90f, 180f);
        fireEmitter.setAcceleration(0.0000004f, 270);
        fireEmitter.setFadeOut(1000L, new AccelerateInterpolator());
        fireEmitter.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fireEmitterTwo = new SparkEmitter(this, 4, R.drawable.animated_fire_center, 4000L, R.id.fire_hook);
        fireEmitterTwo.setScaleRange(0.7f, 1.2f);
        fireEmitterTwo.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360);
        fireEmitterTwo.setRotationSpeedRange(90f, 180f);
        fireEmitterTwo.setAcceleration(0.0000004f, 270);
        fireEmitterTwo.setFadeOut(1000L, new AccelerateInterpolator());
        fireEmitterTwo.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fireEmitterThree = new SparkEmitter(this, 4, R.drawable.animated_fire_left, 4000L, R.id.fire_hook);
        fireEmitterThree.setScaleRange(0.65f, 0.8f);
        fireEmitterThree.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320);
        fireEmitterThree.setRotationSpeedRange(90f, 180f);
        fireEmitterThree.setAcceleration(0.0000004f, 270);
        fireEmitterThree.setFadeOut(900L, new AccelerateInterpolator());
        fireEmitterThree.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    /**
     * Assigns sparkEffect, which spinCrate's end handler stops. Both the call and that stop are
     * guarded by sparkOff being 0, so the field is never read unset.
     */
    private void startSparkEffect(){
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
     * Like startSparkEffect with a smaller particle setting and a shorter time value, started as
     * the settle begins and stopped by the settle's end handler.
     */
    private void startSparkBurst(){
        sparkBurst = new SparkEmitter(this, 30, R.drawable.animated_spark, 250L, R.id.particle_hook);
        sparkBurst.setScaleRange(0.7f, 1.3f);
        sparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkBurst.setRotationSpeedRange(90f, 180f);
        sparkBurst.setInitialRotationRange(0, 360);
        sparkBurst.setAcceleration(0.00013f, 180);
        sparkBurst.setFadeOut(200L, new AccelerateInterpolator());
        sparkBurst.oneShot(findViewById(R.id.spark_particle), 30);
    }

    @Override
    public void onBackPressed(){
        // Only the first press acts: it fades in the gear animation and a background, and one
        // second later opens SelectCrateActivity, finishes this one and plays the screen
        // transition. Later presses do nothing, and the default back handling is never called.
        if(backPressCount==0) {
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
                            Intent intent2 = new Intent(Wanderer.this, SelectCrateActivity.class);
                            startActivity(intent2);
                            finish();
                            ScreenTransition.animate(Wanderer.this);
                        }
                    });
                }
            }, 1000);
            backPressCount++;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BP_label:
                convertBpToKey();
                break;
            case R.id.wallet_and_text:
                convertWalletToKey();
                break;
        }
    }

    /**
     * Order matters here: preferences load first because the toggles decide music, screen
     * monitoring and effects; imageOptions precedes bindCrateViews; setupTickers precedes the
     * typeface calls on its labels; bindCrateViews and overpassTypeface precede setupPeekView; and
     * openButton is found before setupTapTargets uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);

        // The ad object exists for every user, but an ad is requested only by setupAds, which runs
        // at the end of the intro when purchaseState is 0.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        loadPreferences();
        loadWandererCounts();

        imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        crateShimmer = findViewById(R.id.shimmer_view_crate);
        circleShimmer = findViewById(R.id.shimmer_circle);

        // The baseline starts at the loaded balance, so the first walletGain equals the first
        // prize's value.
        walletBaseline=walletBalance;
        primaryRandom = new Random();
        secondaryRandom = new Random();

        // The service is both bound and started; releaseMedia in onDestroy unbinds and stops it.
        if(musicOff==0) {
            bindMusicService();
            Intent intent = new Intent();
            intent.setClass(Wanderer.this, MusicService.class);
            startService(intent);
        }

        bindCrateViews();

        setupTickers();

        Typeface bombardierTypeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        overpassTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
        bpLabel.setTypeface(bombardierTypeface);
        walletLabel.setTypeface(bombardierTypeface);

        // The monitor exists only with music on, matching the guard in clearListeners. Both of its
        // callbacks pause the music, and resumeSounds restarts it on the next onResume.
        if(musicOff==0) {
            screenMonitor = new ScreenStateMonitor(this);
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {

                @Override
                public void onScreenOn() {
                    if(musicService!=null){
                        musicService.pauseMusic();
                    }
                }
                @Override
                public void onScreenOff() {
                    if(musicService!=null){
                        musicService.pauseMusic();
                    }
                }
            });
            screenMonitor.startMonitoring();
        }

        // Our magic popup
        setupPeekView();

        // introSpin starts before the open button has a listener, and the interstitial is
        // requested only when the intro ends.
        introSpin();

        openButton = findViewById(R.id.btn_open);

        setupTapTargets();

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Even animationSteps means the wheel rests on a whole turn, so this tap opens a
                // crate.
                if (animationSteps % 2 == 0) {
                    if(gameplayMode==0) pickSpinAngleAvoiding();
                    else pickSpinAngle();
                    // rotationAngle % 360 is 0..359, so the value passed on is 1..360.
                    // prizeIndex has to be fixed here, before the animation, because spinCrate's
                    // end handler reads it for the wallet update and the prize image.
                    tallyPrize(360 - rotationAngle % 360);
                    spinCrate();
                    playSpinSound();
                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");
                    openAttempts++;
                    crateIndex++;
                    // inventoryCount and wandererCount become 1 on the first opening if they are
                    // still 0, and onPause saves them.
                    if (inventoryCount == 0) inventoryCount++;
                    if (wandererCount == 0) wandererCount++;
                } else {
                    // Odd animationSteps: during a spin only the label changes, and after the spin
                    // has ended prizeShown is true, so this tap turns the wheel back.
                    if (prizeShown) {
                        settleCrate();
                        bindPeekListener();
                        walletBaseline=walletBalance;
                        playSpinSoundTwo();
                    }
                    // readyToOpen is already true once the spin has ended, so as the settle starts
                    // the label offers the next opening.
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
        // Listeners are detached first, then every player is released and the music service
        // unbound and stopped.
        super.onDestroy();
        clearListeners();
        releaseMedia();
    }

    @Override
    protected void onPause() {
        // Sounds pause, all counts and totals are saved in the background, and image requests
        // pause until onResume resumes them.
        super.onPause();
        pauseSounds();
        saveWandererCounts();
        ImageLoader.with((Context) this).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeSounds();
        ImageLoader.with((Context) this).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stars start here only when starsOff is 0 and the API level is 21 or later; onStop
        // uses the same checks to stop them.
        if(starsOff==0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView whiteStars = findViewById(R.id.stars_white);
                whiteStars.onStart();
            }
        }
        // Delays the fire effects and the crate's zoom-in by 150 ms after the first onStart;
        // firstLaunch then stays false for this instance.
        if(firstLaunch) {
            final Handler handler = new Handler();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            // UI INIT
                            if (fireOff == 0) startFireEffects();
                            firstLaunch=false;
                            ImageLoader.with(Wanderer.this)
                                    .load(R.drawable.wanderer_crate)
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
                    public void run() {
                    }
                });
            }
        }, 150);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(starsOff==0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView whiteStars = findViewById(R.id.stars_white);
                whiteStars.onStop();
            }
        }
    }

    /**
     * Stores the service taken from the binder when the bind connects and drops it on disconnect;
     * until then each musicService use is skipped by its null check.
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
     * Set by bindMusicService, so unbindMusicService unbinds only a connection this activity made,
     * since unbinding a connection that was never bound throws.
     */
    private boolean musicBound =false;

    private void bindMusicService(){
        Intent serviceIntent = new Intent(this, MusicService.class);
        bindService(serviceIntent, musicConnection, BIND_AUTO_CREATE);
        musicBound =true;
    }

    private void unbindMusicService(){
        if (musicBound) {
            unbindService(musicConnection);
            musicBound =false;
        }
    }

    /**
     * Every image here loads with imageOptions, which skips both the disk and the memory cache;
     * circle_shape is decoded at 1 by 1 pixel and the wallet icon at 50 by 50.
     */
    private void bindCrateViews(){
        prizeView = findViewById(R.id.prizeImage);
        crateView = findViewById(R.id.crateImage);
        circleView = findViewById(R.id.circleImage);

        ImageView indicatorView = findViewById(R.id.indicatorImage);
        ImageView walletView = findViewById(R.id.wallet_image);

        ImageLoader.with(this)
                .load(R.drawable.wanderer_circle)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .into(circleView);

        ImageLoader.with(this)
                .load(R.drawable.circle_shape)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .override(1,1)
                .into((ImageView) findViewById(R.id.circleShape));

        ImageLoader.with(this)
                .load(R.drawable.ic_indicator)
                .thumbnail(0.5f)
                .apply(imageOptions)
                .into(indicatorView);

        ImageLoader.with(this)
                .load(R.drawable.white_wallet)
                .thumbnail(0.5f)
                .override(50,50)
                .apply(imageOptions)
                .into(walletView);
    }

    /**
     * The wallet uses the German locale, so 1234.5 shows as " : 1234,50 $", while the BP text goes
     * through R.string.BP with US grouping. Both tickers animate changes over 500 ms.
     */
    private void setupTickers(){
        walletLabel = findViewById(R.id.wallet_label);
        walletLabel.setCharacterLists(TickerUtils.provideNumberList());
        walletLabel.setAnimationDuration(500);
        bpLabel = findViewById(R.id.BP_label);
        bpLabel.setCharacterLists(TickerUtils.provideNumberList());
        bpLabel.setAnimationDuration(500);
        walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $",walletBalance));
        bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
        bpLabel.setText(bpText);
    }

    /**
     * Loads an interstitial with the device from R.string.device_id added as a test device.
     * Opening an ad pauses the music, and closing it requests the next one, so spinCrate's
     * isLoaded check can find one ready.
     */
    private void setupAds(){
        AdRequest request   = new AdRequest.Builder()
                .addTestDevice(getString(R.string.device_id))
                .build();
        interstitialAd.loadAd(request);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                if(musicService!=null) musicService.pauseMusic();
            }

            @Override
            public void onAdClosed() {
                AdRequest request = new AdRequest.Builder()
                        .addTestDevice(getString(R.string.device_id))
                        .build();
                interstitialAd.loadAd(request);
            }
        });
    }
}
