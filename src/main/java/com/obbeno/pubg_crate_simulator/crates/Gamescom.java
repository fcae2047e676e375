/*
 * Runs one crate-opening screen as a two-tap cycle. An open tap picks a wheel rotation, reads the
 * prize slot from it and spins the wheel; the first tap after the prize appears turns the wheel
 * back to a whole turn and shows the crate again. The parity of spinCount tells the open button
 * which half of the cycle comes next, since it rises once at spin start and once at settle end.
 * canOpen, prizeVisible, crateShown and peekCount track what is on screen for the button label,
 * the long-press peek and resume. Each spin adds a stepped BP amount and the won slot's value to
 * the wallet, and BP or wallet money can be traded for keys with two taps each. Balances, settings
 * and per-slot drop counters live in SharedPreferences files, read in onCreate and written on
 * pause or on a key trade, while a bound MusicService plays music until onDestroy stops it.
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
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
     * The activity is the click listener only for the wallet and BP views; the open button gets
     * its own anonymous listener in onCreate.
     */
    public class Gamescom extends AppCompatActivity implements View.OnClickListener {

        private final int volumeLogBase = 50;
        /**
         * ln 45 / ln 50 ≈ 0.973, so the spin sounds play at 1.5 - 0.973 ≈ 0.527 and the prize
         * sound at 1.2 - 0.973 ≈ 0.227.
         */
        private final float volumeScale = (float) (Math.log(45.0) / Math.log(volumeLogBase));

        /**
         * Holds the last BP label text built from R.string.BP; it is rebuilt each time bp changes.
         */
        private String bpText;
        /**
         * Set only when the crate is peeked; the number in it is crateOpenCount + 1, so before any
         * opening the popup names crate 1.
         */
        private String crateName;
        /**
         * Null until musicConnection connects and again after a disconnect, so every use in this
         * class checks for null first.
         */
        private MusicService musicService;
        private ScreenStateMonitor screenMonitor;
        /**
         * All of these start at 0. muteCrate, sparksOff, fireOff, starsOff and musicToggle come
         * from preferences, and a value of 0 turns the matching sound or effect on. spinCount is
         * odd from spin start to settle end and even otherwise. itemDropCount1 to itemDropCount18
         * count wins per prize slot, with the number matching the slot index. bpStep counts spins
         * for the BP step table, and adCounter counts open taps since the last shown ad.
         */
        private int cratesSinceReset, bpConfirmTaps, walletConfirmTaps, bpStep,
                spinCount, gamescomCounter, purchaseCount, gameplayMode,
                musicToggle, inventoryCounter, itemDropCount1, peekCount, backPressed,
                itemDropCount2, itemDropCount3, muteCrate, itemDropCount4,
                itemDropCount5, itemDropCount6, itemDropCount7, itemDropCount8,
                itemDropCount9, itemDropCount10, itemDropCount11, sparksOff,
                itemDropCount12, itemDropCount13, itemDropCount14, itemDropCount15,
                itemDropCount16, itemDropCount17, itemDropCount18, fireOff,
                crateOpenCount, spotlightShown, settleAngle, starsOff,
                keys, bp = 0, spinSoundPosition = 0, spinSoundPosition2 = 0, prizeSoundPosition = 0, adCounter;

        /**
         * False from spin start to spin end; a second-half tap on the open button uses it to pick
         * between its two label styles.
         */
        private boolean canOpen = true;
        /**
         * True from spin end to settle start; only while it is true does an open-button tap start
         * the settle animation.
         */
        private boolean prizeVisible = false;
        /**
         * Limits the delayed fire effects and crate zoom-in in onStart to the first start of this
         * activity instance; it is cleared inside the delayed task, not when the task is
         * scheduled.
         */
        private boolean isFirstStart = true;
        /**
         * False from spin end until settle end; resumeMedia pulses the prize image while it is
         * false and the crate image otherwise.
         */
        private boolean crateShown = true;

        /**
         * wallet is the dollar balance stored as a float under MyWallet; walletBeforeSpin is the
         * wallet at the last settle tap or at onCreate, and walletGain is the difference taken at
         * spin end.
         */
        private float wallet = 0, walletBeforeSpin = 0, walletGain = 0;
        /**
         * prizeView shows the won item and crateView the crate; the animations clear one and load
         * the other, while circleView is the wheel that every RotateAnimation here runs on.
         */
        private ImageView prizeView, crateView, circleView, peekImageView;
        /**
         * Kept as fields so clearListeners can detach their listeners in onDestroy; each one is
         * rebuilt every time it is used.
         */
        private RotateAnimation spinAnimation, settleAnimation, preSpinAnimation;
        /**
         * Built in onCreate with no disk cache and the memory cache skipped, and applied to every
         * image load in this class, so no decoded image is reused from a cache.
         */
        private RequestOptions requestOptions;
        /**
         * crateShimmer runs during spin start and during the settle; circleShimmer is visible only
         * from spin end to settle start.
         */
        private ShimmerFrameLayout crateShimmer, circleShimmer;
        /**
         * Long-press popup on crateView; setupPeekListener replaces its listener.
         */
        private PeekAndPop peekOnlyPopup;
        /**
         * A new player is created for each sound and the field is nulled once it is released;
         * pauseMedia and resumeMedia carry playback positions in the three matching position
         * fields.
         */
        private MediaPlayer spinSoundPlayer, spinSoundPlayer2, prizeSoundPlayer;
        /**
         * Both are created only when sparksOff is 0, and the stop calls use the same check, so
         * neither is touched while sparks are off.
         */
        private SparkEmitter sparkEmitter, sparkEmitterSmall;
        /**
         * angleRandom rolls every target angle; outcomeNumberRandom only chooses between the two
         * restricted bands in pickAngleWithVariant.
         */
        private Random angleRandom, outcomeNumberRandom;
        private FancyButton openButton;
        /**
         * targetAngle is the total clockwise turn of a spin, 720 to 1439 degrees. prizeNumber is
         * the won slot, 1 to 18, used as the index into the four slot tables below.
         */
        private int targetAngle, prizeNumber;
        /**
         * walletTicker and bpTicker show the balances; the three peek tickers sit in the popup
         * layout and use zero animation time, so text changes show at once.
         */
        private TickerView walletTicker, bpTicker, peekTextName, peekTextPrice, peekDropRate;
        /**
         * Loaded in onCreate before setupPeekView, which applies it to the peek tickers.
         */
        private Typeface fontTypeface;
        /**
         * Created in onCreate but loaded only by setupAdListener, which runs after the pre-spin
         * only when purchaseCount is 0.
         */
        private InterstitialAd interstitialAd;

        /**
         * rewardImages, names, values and dropRates share one index, the prize slot 1 to 18 set by
         * setPrizeFromAngle; index 0 is a placeholder because no slot is 0. Preference file Gn
         * stores the count for the slot whose image here is gcomN: for example G1 holds
         * itemDropCount14, and slot 14 is gcom1.
         */
        private static final int[] rewardImages = {
                0,
                R.drawable.gcom11,
                R.drawable.gcom3,
                R.drawable.gcom6,
                R.drawable.gcom13,
                R.drawable.gcom16,
                R.drawable.gcom7,
                R.drawable.gcom2,
                R.drawable.gcom17,
                R.drawable.gcom4,
                R.drawable.gcom15,
                R.drawable.gcom10,
                R.drawable.gcom5,
                R.drawable.gcom9,
                R.drawable.gcom1,
                R.drawable.gcom18,
                R.drawable.gcom14,
                R.drawable.gcom8,
                R.drawable.gcom12
        };

        /**
         * Item names that the peek popup shows once a prize is out.
         */
        private static final String[] names = {
                "",                         /* 0 */
                "School Skirt",
                "Camo Hotpants",
                "Pleated Mini-skirt (Black)",
                "Sneakers (White)",
                "Tracksuit Top",
                "School Jacket",
                "Camo Cap",
                "Tracksuit Top (Yellow)",
                "Mandarin Jacket (Black)",
                "Tracksuit Pants (Yellow)",
                "School Shirt with Necktie",
                "Orange Shirt",
                "School Shirt",
                "Bloody Sneakers",
                "Velcro Trainers",
                "Tracksuit Pants",
                "School Pants",
                "Slacks (Black)"
        };

        /**
         * Dollar amount added to wallet at spin end for each slot: slot 1 adds 103.90, while slots
         * 13 and 17 add 0.03.
         */
        private static final double[] values = {
                0, 103.90, 21.86, 63.05, 9.74, 3.03, 4.37,
                2.19, 4.20, 2.65, 3.51, 0.87, 1.18, 0.03,
                1.68, 0.13, 0.32, 0.03, 0.08
        };

        /**
         * Shown as text in the peek popup. The rates sum to 100%, while the pick in
         * pickRandomAngle gives each slot 20 of the 360 possible angles.
         */
        private static final String[] dropRates = {
                "",                         /* 0 */
                "0.16%",
                "0.32%",
                "1.30%",
                "1.32%",
                "2.30%",
                "2.50%",
                "2.60%",
                "4.50%",
                "4.50%",
                "5.00%",
                "7.00%",
                "7.00%",
                "8.00%",
                "8.50%",
                "9.00%",
                "10.00%",
                "13.00%",
                "13.00%"
        };

        /**
         * Needs openButton to be assigned first, so onCreate calls this after finding the button.
         * The open button gets press feedback here, but its click listener is set later in
         * onCreate.
         */
        private void setupClickTargets() {
            PressEffect.apply(openButton);

            PressEffect.apply(findViewById(R.id.BP_label));
            PressEffect.apply(findViewById(R.id.wallet_and_text));

            // Both views route to onClick below, which dispatches on the view id.
            findViewById(R.id.wallet_and_text).setOnClickListener(this);
            findViewById(R.id.BP_label).setOnClickListener(this);
        }

        /**
         * Runs only while spotlightShown is 0. onStarted sets it to 1 for this instance, and
         * onEnded stores that value in MySpotlight, which loadPreferences reads on the next
         * launch.
         */
        private void showSpotlightTutorial() {
            if (spotlightShown == 0) {
                DisplayMetrics disp = getResources().getDisplayMetrics();
                int width = disp.widthPixels;
                int height = disp.heightPixels;

                int offsetY;
                float bpRadius, crateRadius;

                // Sizes are chosen by exact screen pixels: 480x800, any 720-wide screen or
                // 768x1280, at least 1080x1920, and a middle default for everything else. On
                // 1080x1920 the crate circle sits at x 540 and y 960 - 160 = 800, with radius 420.
                if (width == 480 && height == 800) {
                    bpRadius = 65;
                    offsetY = height / 2 - 50;
                    crateRadius = 150;
                }
                else if ((width == 720) || (width == 768 && height == 1280)) {
                    bpRadius = 80;
                    offsetY = height / 2 - 90;
                    crateRadius = 220;
                }
                else if ((width >= 1080) && (height >= 1920)) {
                    bpRadius = 170;
                    offsetY = height / 2 - 160;
                    crateRadius = 420;
                }
                else {
                    bpRadius = 120;
                    offsetY = height / 2 - 120;
                    crateRadius = 320;
                }

                // The tour shows the targets in array order: crate, then BP, then wallet.
                SimpleTarget tut1SpotlightTarget = new SimpleTarget.Builder(this).setDuration(500L)
                        .setPoint((float) (width / 2), offsetY)
                        .setShape(new Circle(crateRadius))
                        .setTitle("Press and hold").setDescription("To see details about your item!")
                        .build();

                // width / 7 is integer division before the float cast; on a 1080x1920 screen the
                // BP circle is at x 154 and y 1920 / 24 = 80.
                SimpleTarget tut2SpotlightTarget = new SimpleTarget.Builder(this).setDuration(500L)
                        .setPoint((float) (width / 7), height / 24)
                        .setShape(new Circle(bpRadius))
                        .setTitle("Battle Points").setDescription("Tap here to convert your BP into keys!")
                        .build();

                // On the same 1080-wide screen this lands at 540 + 154 * 2.5 = 925; the wallet
                // target reuses bpRadius.
                SimpleTarget tut3SpotlightTarget = new SimpleTarget.Builder(this).setDuration(500L)
                        .setPoint(width / 2 + width / 7 * 2.5f, height / 24)
                        .setShape(new Circle(bpRadius))
                        .setTitle("Wallet").setDescription("Tap here to convert your money into keys!")
                        .build();

                Spotlight.with(this)
                        .setOverlayColor(R.color.spotlight)
                        .setDuration(1000L) // fade-in duration in ms
                        // animation interpolator
                        .setAnimation(new DecelerateInterpolator(2f))
                        .setTargets(new SimpleTarget[]{
                                tut1SpotlightTarget,
                                tut2SpotlightTarget,
                                tut3SpotlightTarget})
                        .setClosedOnTouchedOutside(true)
                        .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                            @Override
                            public void onStarted() {
                                // Set on start rather than on end, so later spin ends in this
                                // instance skip the tour even before it has finished.
                                spotlightShown = 1;
                            }

                            @Override
                            public void onEnded() {
                                // Stores 1, the value set in onStarted.
                                SharedPreferences settingsSpotlight = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                                SharedPreferences.Editor prefs = settingsSpotlight.edit();
                                prefs.putInt("Spotlight", spotlightShown);
                                prefs.apply();
                            }
                        }).start();
            }
        }

        /**
         * Builds a fresh player on every open tap and replaces the field; releaseSpinSounds at
         * spin end frees it. When muteCrate is non-zero nothing plays and the field is left as it
         * was.
         */
        private void playSpinSound() {
            if ((muteCrate == 0)) {
                spinSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
                spinSoundPlayer.setVolume(1.5f - volumeScale, 1.5f - volumeScale);
                spinSoundPlayer.start();
            }
        }

        /**
         * Plays the same sound in its own field, so the pre-spin and settle sound are tracked and
         * released apart from the open-tap sound.
         */
        private void playSpinSound2() {
            if ((muteCrate == 0)) {
                spinSoundPlayer2 = MediaPlayer.create(this, R.raw.open_spin_sound);
                spinSoundPlayer2.setVolume(1.5f - volumeScale, 1.5f - volumeScale);
                spinSoundPlayer2.start();
            }
        }

        /**
         * The prize sound loops until the settle animation starts, which stops and releases a
         * playing prize player, or until releaseAllMedia runs in onDestroy.
         */
        private void playPrizeSound() {
            if ((muteCrate == 0)) {
                prizeSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
                prizeSoundPlayer.setVolume(1.2f - volumeScale, 1.2f - volumeScale);
                prizeSoundPlayer.setLooping(true);
                prizeSoundPlayer.start();
            }
        }

        /**
         * Called from onPause. Playing players are paused and their positions saved for
         * resumeMedia; the prize player is left as it is when it is not playing.
         */
        private void pauseMedia() {
            if (spinSoundPlayer != null && spinSoundPlayer.isPlaying()) {
                spinSoundPlayer.pause();
                spinSoundPosition = spinSoundPlayer.getCurrentPosition();
            } else if (spinSoundPlayer != null) {
                // A spin player that is no longer playing has finished; it is released so that
                // resumeMedia does not play it again.
                spinSoundPlayer.release();
                spinSoundPlayer = null;
            }
            if (spinSoundPlayer2 != null && spinSoundPlayer2.isPlaying()) {
                spinSoundPlayer2.pause();
                spinSoundPosition2 = spinSoundPlayer2.getCurrentPosition();
            } else if (spinSoundPlayer2 != null) {
                spinSoundPlayer2.release();
                spinSoundPlayer2 = null;
            }
            if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                prizeSoundPlayer.pause();
                prizeSoundPosition = prizeSoundPlayer.getCurrentPosition();
            }
            // Music is paused only when the screen is off or the power service cannot be read; a
            // pause with the screen still on, such as another activity opening, leaves the music
            // running.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isScreenOff = (pm == null) || !pm.isScreenOn();
            if (isScreenOff && musicService != null) {
                musicService.pauseMusic();
            }
        }

        /**
         * Called from onResume. Any player still held is restarted from its saved position; a null
         * field means no player is held for that sound.
         */
        private void resumeMedia() {
            if (spinSoundPlayer != null) {
                if (!spinSoundPlayer.isPlaying()) {
                    spinSoundPlayer.seekTo(spinSoundPosition);
                    spinSoundPlayer.start();
                }
            }
            if (spinSoundPlayer2 != null) {
                if (!spinSoundPlayer2.isPlaying()) {
                    spinSoundPlayer2.seekTo(spinSoundPosition2);
                    spinSoundPlayer2.start();
                }
            }
            if (prizeSoundPlayer != null) {
                if (!prizeSoundPlayer.isPlaying()) {
                    prizeSoundPlayer.seekTo(prizeSoundPosition);
                    prizeSoundPlayer.start();
                }
            }
            // resumeMusic is called even when pauseMedia did not pause the music; if the binding
            // has not connected yet, musicService is null and the call is skipped.
            if (musicService != null) {
                musicService.resumeMusic();
            }

            // Pulses whichever image is on screen: the prize between spin end and settle end, the
            // crate otherwise.
            if (!crateShown) {
                YoYo.with(Techniques.Pulse)
                        .duration(1100)
                        .repeat(0)
                        .playOn(findViewById(R.id.prizeImage));
            } else {
                YoYo.with(Techniques.Pulse)
                        .duration(1100)
                        .repeat(0)
                        .playOn(findViewById(R.id.crateImage));
            }
        }

        /**
         * Frees both spin players and nulls them, so pauseMedia and resumeMedia skip them; the
         * prize player is not touched. Called at the end of the pre-spin, the spin and the settle.
         */
        private void releaseSpinSounds() {
            if (spinSoundPlayer != null) {
                if (spinSoundPlayer.isPlaying())
                    spinSoundPlayer.stop();
                spinSoundPlayer.reset();
                spinSoundPlayer.release();
                spinSoundPlayer = null;
            }
            if (spinSoundPlayer2 != null) {
                if (spinSoundPlayer2.isPlaying())
                    spinSoundPlayer2.stop();
                spinSoundPlayer2.reset();
                spinSoundPlayer2.release();
                spinSoundPlayer2 = null;
            }
        }

        /**
         * Called from onDestroy after clearListeners. Each finally nulls its field even if stop,
         * reset or release throws, but such an exception still leaves the method before the later
         * players, the unbind and the service stop run.
         */
        private void releaseAllMedia() {
            if (spinSoundPlayer != null){
                try{
                    spinSoundPlayer.stop();
                    spinSoundPlayer.reset();
                    spinSoundPlayer.release();
                }
                finally{
                    spinSoundPlayer = null;
                }
            }
            if (spinSoundPlayer2 != null){
                try{
                    spinSoundPlayer2.stop();
                    spinSoundPlayer2.reset();
                    spinSoundPlayer2.release();
                }
                finally{
                    spinSoundPlayer2 = null;
                }
            }
            if (prizeSoundPlayer != null){
                try{
                    prizeSoundPlayer.stop();
                    prizeSoundPlayer.reset();
                    prizeSoundPlayer.release();
                }
                finally{
                    prizeSoundPlayer = null;
                }
            }
            // The service is unbound first and then stopped through an explicit intent, so the
            // music ends when this activity is destroyed.
            unbindMusicService();
            Intent stopIntent = new Intent();
            stopIntent.setClass(Gamescom.this, MusicService.class);
            stopService(stopIntent);
        }

        /**
         * Detaches every listener this activity set, so no callback reaches it after onDestroy;
         * animation listeners are cleared only for animations that were built.
         */
        private void clearListeners() {
            openButton.setOnClickListener(null);
            peekOnlyPopup.setOnGeneralActionListener(null);
            if (spinAnimation != null) spinAnimation.setAnimationListener(null);
            if (settleAnimation != null) settleAnimation.setAnimationListener(null);
            if (preSpinAnimation != null) preSpinAnimation.setAnimationListener(null);
            findViewById(R.id.wallet_and_text).setOnClickListener(null);
            findViewById(R.id.BP_label).setOnClickListener(null);
            // screenMonitor exists only when musicToggle was 0 in onCreate, so the same check
            // guards it here.
            if (musicToggle == 0) {
                screenMonitor.stopMonitoring();
                screenMonitor.setListener(null);
            }
        }

        /**
         * A key costs 500 of wallet money and needs two taps: the first tap at 500 or more only
         * warns and raises walletConfirmTaps, and the second converts. Below 500 the toast names
         * the shortfall. For example, a wallet of 420.50 reads 79,50$ in the toast, because
         * Locale.GERMANY uses a decimal comma.
         */
        private void onWalletTapped() {
            if (wallet < 500) {
                float neededAmount = 500 - wallet;
                String neededWalletText = java.lang.String.format(Locale.GERMANY, " %.2f$", neededAmount);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    StyledToast.makeText(Gamescom.this, "You need" + neededWalletText + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                } else {
                    Toast.makeText(getApplicationContext(), "You need" + neededWalletText + " more to get a KEY!", Toast.LENGTH_LONG).show();
                }
            }

            // Both branches need wallet >= 500, so they never run together with the shortfall
            // toast above; walletConfirmTaps stays at 1 between the warning tap and the converting
            // tap.
            if (walletConfirmTaps == 0 && wallet >= 500) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    StyledToast.makeText(Gamescom.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT).show();
                }
                walletConfirmTaps++;
            } else if (walletConfirmTaps >= 1 && wallet >= 500) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    StyledToast.makeText(Gamescom.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
                }
                // Example: a wallet of 512.30 becomes 12.30, and the ticker shows : 12,30 $.
                wallet -= 500;
                walletBeforeSpin -= 500;
                keys++;
                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
                walletConfirmTaps = 0;

                // Wallet and keys are written as soon as the trade happens. keys is stored only
                // here and in onBpTapped, because saveCounters does not write it.
                SharedPreferences settingsWallet = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor prefs_wallet = settingsWallet.edit();
                prefs_wallet.putFloat("wallet", wallet);
                prefs_wallet.apply();

                SharedPreferences settingsKeys = getSharedPreferences("MyKeys", MODE_PRIVATE);
                SharedPreferences.Editor prefs_keys = settingsKeys.edit();
                prefs_keys.putInt("keys", keys);
                prefs_keys.apply();
            }
        }

        /**
         * Same two-tap trade as the wallet, at 100,000 BP per key. Below that amount the shortfall
         * is grouped with formatNumber, so bp 85,600 gives 14,400 in the R.string.neededBP text.
         */
        private void onBpTapped() {
            if (bp < 100000) {
                int neededAmountBP = 100000 - bp;
                String neededBPText = java.lang.String.format(getString(R.string.neededBP), formatNumber(neededAmountBP));

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    StyledToast.makeText(Gamescom.this, neededBPText + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                } else {
                    Toast.makeText(getApplicationContext(), neededBPText + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
                }
            }

            if (bpConfirmTaps == 0 && bp >= 100000) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    StyledToast.makeText(Gamescom.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT).show();
                }
                bpConfirmTaps++;
            } else if (bpConfirmTaps >= 1 && bp >= 100000) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    StyledToast.makeText(Gamescom.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
                }
                // Example: bp 103,200 becomes 3,200, and the label is rebuilt through R.string.BP.
                bp -= 100000;
                keys++;
                bpText = java.lang.String.format(getString(R.string.BP), formatNumber(bp));
                bpTicker.setText(bpText);
                bpConfirmTaps = 0;

                // BP lives in file MybP under key bP, the same names loadPreferences and
                // saveCounters use.
                SharedPreferences settingsBP = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor prefs_bP = settingsBP.edit();
                prefs_bP.putInt("bP", bp);
                prefs_bP.apply();

                SharedPreferences settingsKeys = getSharedPreferences("MyKeys", MODE_PRIVATE);
                SharedPreferences.Editor prefs_keys = settingsKeys.edit();
                prefs_keys.putInt("keys", keys);
                prefs_keys.apply();
            }
        }

        /**
         * Reads each value from its own preferences file with 0 as the default, so a fresh install
         * starts with no money, BP or keys and with every sound and effect on. It must run before
         * onCreate sets walletBeforeSpin, before bindTickers draws the balances, and before the
         * musicToggle checks.
         */
        private void loadPreferences() {
            SharedPreferences settings = getSharedPreferences("MyWallet", MODE_PRIVATE);
            wallet = settings.getFloat("wallet", 0);
            SharedPreferences settingsBP = getSharedPreferences("MybP", MODE_PRIVATE);
            bp = settingsBP.getInt("bP", 0);
            SharedPreferences settingsPurchase = getSharedPreferences("MyPurchase", MODE_PRIVATE);
            purchaseCount = settingsPurchase.getInt("purchase", 0);
            SharedPreferences settingsKeys = getSharedPreferences("MyKeys", MODE_PRIVATE);
            keys = settingsKeys.getInt("keys", 0);
            SharedPreferences settingsSpotlight = getSharedPreferences("MySpotlight", MODE_PRIVATE);
            spotlightShown = settingsSpotlight.getInt("Spotlight", 0);
            SharedPreferences settingsToggle = getSharedPreferences("MyToggle", MODE_PRIVATE);
            musicToggle = settingsToggle.getInt("toggle", 0);
            SharedPreferences settingsMute = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
            muteCrate = settingsMute.getInt("MuteCrate", 0);
            SharedPreferences settingsGameplay = getSharedPreferences("MyGameplay", MODE_PRIVATE);
            gameplayMode = settingsGameplay.getInt("gameplay", 0);
            SharedPreferences settingsFire = getSharedPreferences("MyFire", MODE_PRIVATE);
            fireOff = settingsFire.getInt("fire", 0);
            SharedPreferences settingsSpark = getSharedPreferences("MySpark", MODE_PRIVATE);
            sparksOff = settingsSpark.getInt("spark", 0);
            SharedPreferences settingsStars = getSharedPreferences("MyStars", MODE_PRIVATE);
            starsOff = settingsStars.getInt("stars", 0);
        }

        /**
         * Reads the drop counters on a background thread through AsyncTask, so onCreate carries on
         * before they are set. File Gn with key gn holds the count for the slot whose image is
         * gcomN, not slot n, and saveCounters uses the same mapping, so the two must change
         * together.
         */
        private void loadCounters() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Context context = Gamescom.this;

                    SharedPreferences settingsG1 = context.getSharedPreferences("G1", MODE_PRIVATE);
                    itemDropCount14 = settingsG1.getInt("g1", 0);
                    SharedPreferences settingsG2 = context.getSharedPreferences("G2", MODE_PRIVATE);
                    itemDropCount7 = settingsG2.getInt("g2", 0);
                    SharedPreferences settingsG3 = context.getSharedPreferences("G3", MODE_PRIVATE);
                    itemDropCount2 = settingsG3.getInt("g3", 0);
                    SharedPreferences settingsG4 = context.getSharedPreferences("G4", MODE_PRIVATE);
                    itemDropCount9 = settingsG4.getInt("g4", 0);
                    SharedPreferences settingsG5 = context.getSharedPreferences("G5", MODE_PRIVATE);
                    itemDropCount12 = settingsG5.getInt("g5", 0);
                    SharedPreferences settingsG6 = context.getSharedPreferences("G6", MODE_PRIVATE);
                    itemDropCount3 = settingsG6.getInt("g6", 0);
                    SharedPreferences settingsG7 = context.getSharedPreferences("G7", MODE_PRIVATE);
                    itemDropCount6 = settingsG7.getInt("g7", 0);
                    SharedPreferences settingsG8 = context.getSharedPreferences("G8", MODE_PRIVATE);
                    itemDropCount17 = settingsG8.getInt("g8", 0);
                    SharedPreferences settingsG9 = context.getSharedPreferences("G9", MODE_PRIVATE);
                    itemDropCount13 = settingsG9.getInt("g9", 0);
                    SharedPreferences settingsG10 = context.getSharedPreferences("G10", MODE_PRIVATE);
                    itemDropCount11 = settingsG10.getInt("g10", 0);
                    SharedPreferences settingsG11 = context.getSharedPreferences("G11", MODE_PRIVATE);
                    itemDropCount1 = settingsG11.getInt("g11", 0);
                    SharedPreferences settingsG12 = context.getSharedPreferences("G12", MODE_PRIVATE);
                    itemDropCount18 = settingsG12.getInt("g12", 0);
                    SharedPreferences settingsG13 = context.getSharedPreferences("G13", MODE_PRIVATE);
                    itemDropCount4 = settingsG13.getInt("g13", 0);
                    SharedPreferences settingsG14 = context.getSharedPreferences("G14", MODE_PRIVATE);
                    itemDropCount16 = settingsG14.getInt("g14", 0);
                    SharedPreferences settingsG15 = context.getSharedPreferences("G15", MODE_PRIVATE);
                    itemDropCount10 = settingsG15.getInt("g15", 0);
                    SharedPreferences settingsG16 = context.getSharedPreferences("G16", MODE_PRIVATE);
                    itemDropCount5 = settingsG16.getInt("g16", 0);
                    SharedPreferences settingsG17 = context.getSharedPreferences("G17", MODE_PRIVATE);
                    itemDropCount8 = settingsG17.getInt("g17", 0);
                    SharedPreferences settingsG18 = context.getSharedPreferences("G18", MODE_PRIVATE);
                    itemDropCount15 = settingsG18.getInt("g18", 0);

                    // inventoryCounter and gamescomCounter are only ever raised from 0 to 1, on
                    // the first open tap.
                    SharedPreferences settingsInventoryCounter = context.getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                    inventoryCounter = settingsInventoryCounter.getInt("inventoryCounter", 0);
                    SharedPreferences settingsGamescomCounter = context.getSharedPreferences("GamescomCounter", MODE_PRIVATE);
                    gamescomCounter = settingsGamescomCounter.getInt("gamescomCounter", 0);
                }
            });
        }

        /**
         * Called only from onPause. It writes the files and keys that loadCounters reads, plus
         * wallet and bp, each through apply, which updates memory at once and writes to disk in
         * the background.
         */
        private void saveCounters() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences settingsG1 = getSharedPreferences("G1", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g1 = settingsG1.edit();
                    prefs_g1.putInt("g1", itemDropCount14);
                    prefs_g1.apply();

                    SharedPreferences settingsG2 = getSharedPreferences("G2", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g2 = settingsG2.edit();
                    prefs_g2.putInt("g2", itemDropCount7);
                    prefs_g2.apply();

                    SharedPreferences settingsG3 = getSharedPreferences("G3", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g3 = settingsG3.edit();
                    prefs_g3.putInt("g3", itemDropCount2);
                    prefs_g3.apply();

                    SharedPreferences settingsG4 = getSharedPreferences("G4", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g4 = settingsG4.edit();
                    prefs_g4.putInt("g4", itemDropCount9);
                    prefs_g4.apply();

                    SharedPreferences settingsG5 = getSharedPreferences("G5", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g5 = settingsG5.edit();
                    prefs_g5.putInt("g5", itemDropCount12);
                    prefs_g5.apply();

                    SharedPreferences settingsG6 = getSharedPreferences("G6", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g6 = settingsG6.edit();
                    prefs_g6.putInt("g6", itemDropCount3);
                    prefs_g6.apply();

                    SharedPreferences settingsG7 = getSharedPreferences("G7", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g7 = settingsG7.edit();
                    prefs_g7.putInt("g7", itemDropCount6);
                    prefs_g7.apply();

                    SharedPreferences settingsG8 = getSharedPreferences("G8", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g8 = settingsG8.edit();
                    prefs_g8.putInt("g8", itemDropCount17);
                    prefs_g8.apply();

                    SharedPreferences settingsG9 = getSharedPreferences("G9", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g9 = settingsG9.edit();
                    prefs_g9.putInt("g9", itemDropCount13);
                    prefs_g9.apply();

                    SharedPreferences settingsG10 = getSharedPreferences("G10", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g10 = settingsG10.edit();
                    prefs_g10.putInt("g10", itemDropCount11);
                    prefs_g10.apply();

                    SharedPreferences settingsG11 = getSharedPreferences("G11", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g11 = settingsG11.edit();
                    prefs_g11.putInt("g11", itemDropCount1);
                    prefs_g11.apply();

                    SharedPreferences settingsG12 = getSharedPreferences("G12", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g12 = settingsG12.edit();
                    prefs_g12.putInt("g12", itemDropCount18);
                    prefs_g12.apply();

                    SharedPreferences settingsG13 = getSharedPreferences("G13", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g13 = settingsG13.edit();
                    prefs_g13.putInt("g13", itemDropCount4);
                    prefs_g13.apply();

                    SharedPreferences settingsG14 = getSharedPreferences("G14", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g14 = settingsG14.edit();
                    prefs_g14.putInt("g14", itemDropCount16);
                    prefs_g14.apply();

                    SharedPreferences settingsG15 = getSharedPreferences("G15", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g15 = settingsG15.edit();
                    prefs_g15.putInt("g15", itemDropCount10);
                    prefs_g15.apply();

                    SharedPreferences settingsG16 = getSharedPreferences("G16", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g16 = settingsG16.edit();
                    prefs_g16.putInt("g16", itemDropCount5);
                    prefs_g16.apply();

                    SharedPreferences settingsG17 = getSharedPreferences("G17", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g17 = settingsG17.edit();
                    prefs_g17.putInt("g17", itemDropCount8);
                    prefs_g17.apply();

                    SharedPreferences settingsG18 = getSharedPreferences("G18", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_g18 = settingsG18.edit();
                    prefs_g18.putInt("g18", itemDropCount15);
                    prefs_g18.apply();

                    SharedPreferences settingsInventoryCounter = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_inventoryCounter = settingsInventoryCounter.edit();
                    prefs_inventoryCounter.putInt("inventoryCounter", inventoryCounter);
                    prefs_inventoryCounter.apply();

                    SharedPreferences settingsGamescomCounter = getSharedPreferences("GamescomCounter", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_gamescomCounter = settingsGamescomCounter.edit();
                    prefs_gamescomCounter.putInt("gamescomCounter", gamescomCounter);
                    prefs_gamescomCounter.apply();

                    SharedPreferences settingsWallet = getSharedPreferences("MyWallet", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_wallet = settingsWallet.edit();
                    prefs_wallet.putFloat("wallet", wallet);
                    prefs_wallet.apply();

                    SharedPreferences settingsBP = getSharedPreferences("MybP", MODE_PRIVATE);
                    SharedPreferences.Editor prefs_bP = settingsBP.edit();
                    prefs_bP.putInt("bP", bp);
                    prefs_bP.apply();
                }
            });
        }

        /**
         * Groups digits with US separators: 100000 gives 100,000 and 1200 gives 1,200.
         */
        private String formatNumber(int numToFormat) {
            return NumberFormat.getNumberInstance(Locale.US).format(numToFormat);
        }

        // Each 20-degree sector of the wheel maps to one prize slot
        private void setPrizeFromAngle(final int angle) {

            // The caller passes 360 - targetAngle % 360, which lies between 1 and 360, so exactly
            // one range matches and sets prizeNumber and one counter. Example: targetAngle 1000
            // gives 1000 % 360 = 280, so the angle is 80, slot 5, a 3.03 win. An angle outside 0
            // to 360 would match nothing and leave prizeNumber as it was.
            if (((angle >= 10.0f) && (angle < 30.0f))) {
                prizeNumber = 2;
                itemDropCount2++;
            }
            if (((angle >= 30.0f) && (angle < 50.0f))) {
                prizeNumber = 3;
                itemDropCount3++;
            }
            if (((angle >= 50.0f) && (angle < 70.0f))) {
                prizeNumber = 4;
                itemDropCount4++;
            }
            if (((angle >= 70.0f) && (angle < 90.0f))) {
                prizeNumber = 5;
                itemDropCount5++;
            }
            if (((angle >= 90.0f) && (angle < 110.0f))) {
                prizeNumber = 6;
                itemDropCount6++;
            }
            if (((angle >= 110.0f) && (angle < 130.0f))) {
                prizeNumber = 7;
                itemDropCount7++;
            }
            if (((angle >= 130.0f) && (angle < 150.0f))) {
                prizeNumber = 8;
                itemDropCount8++;
            }
            if (((angle >= 150.0f) && (angle < 170.0f))) {
                prizeNumber = 9;
                itemDropCount9++;
            }
            if (((angle >= 170.0f) && (angle < 190.0f))) {
                prizeNumber = 10;
                itemDropCount10++;
            }
            if (((angle >= 190.0f) && (angle < 210.0f))) {
                prizeNumber = 11;
                itemDropCount11++;
            }
            if (((angle >= 210.0f) && (angle < 230.0f))) {
                prizeNumber = 12;
                itemDropCount12++;
            }
            if (((angle >= 230.0f) && (angle < 250.0f))) {
                prizeNumber = 13;
                itemDropCount13++;
            }
            if (((angle >= 250.0f) && (angle < 270.0f))) {
                prizeNumber = 14;
                itemDropCount14++;
            }
            if (((angle >= 270.0f) && (angle < 290.0f))) {
                prizeNumber = 15;
                itemDropCount15++;
            }
            if (((angle >= 290.0f) && (angle < 310.0f))) {
                prizeNumber = 16;
                itemDropCount16++;
            }
            if (((angle >= 310.0f) && (angle < 330))) {
                prizeNumber = 17;
                itemDropCount17++;
            }
            if (((angle >= 330.0f) && (angle < 350))) {
                prizeNumber = 18;
                itemDropCount18++;
            }

            // 360 is the same position as 0
            if ((angle >= 350.0f) && (angle <= 360) || (angle >= 0) && (angle < 10.0f)) {
                prizeNumber = 1;
                itemDropCount1++;
            }

        }

        /**
         * Set as soon as bindService is requested, not when it connects, so unbindMusicService
         * undoes a bind request exactly once.
         */
        private boolean serviceBound = false;
        private final ServiceConnection musicConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast relies on MusicService returning a MusicBinder from its bind call.
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;

                musicService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                musicService = null;
            }
        };

        private void bindMusicService() {
            Intent intent = new Intent(this, MusicService.class);
            bindService(intent, musicConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }

        private void unbindMusicService() {
            if (serviceBound ) {
                unbindService(musicConnection);
                serviceBound  = false;
            }
        }

        /**
         * Needs requestOptions, so onCreate builds that first. The views found here are used by
         * the peek setup and every animation; the indicator and wallet icon are loaded once and
         * not kept.
         */
        private void bindImages() {
            prizeView = findViewById(R.id.prizeImage);
            crateView = findViewById(R.id.crateImage);
            circleView = findViewById(R.id.circleImage);
            ImageView indicatorView = findViewById(R.id.indicatorImage);
            ImageView wallet_imageView = findViewById(R.id.wallet_image);

            ImageLoader.with(Gamescom.this).load(R.drawable.gamescom_circle).thumbnail(0.5f)
                    .apply(requestOptions).into(circleView);

            // override(1, 1) asks the loader for a 1 by 1 pixel decode of the shape.
            ImageLoader.with(Gamescom.this).load(R.drawable.circle_shape).thumbnail(0.5f)
                    .apply(requestOptions).override(1, 1).into((ImageView) findViewById(R.id.circleShape));

            ImageLoader.with(Gamescom.this).load(R.drawable.ic_indicator).thumbnail(0.5f)
                    .apply(requestOptions).into(indicatorView);

            ImageLoader.with(Gamescom.this).load(R.drawable.white_wallet).thumbnail(0.5f)
                    .override(50, 50).apply(requestOptions).into(wallet_imageView);
        }

        /**
         * Must follow loadPreferences so the first text shows the stored balances. Wallet text
         * uses Locale.GERMANY, so 12.5 shows as : 12,50 $, while BP goes through formatNumber with
         * US grouping.
         */
        private void bindTickers() {
            walletTicker = findViewById(R.id.wallet_label);
            walletTicker.setCharacterLists(TickerUtils.provideNumberList());
            walletTicker.setAnimationDuration(500);

            bpTicker = findViewById(R.id.BP_label);
            bpTicker.setCharacterLists(TickerUtils.provideNumberList());
            bpTicker.setAnimationDuration(500);

            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

            bpText = java.lang.String.format(getString(R.string.BP), formatNumber(bp));
            bpTicker.setText(bpText);
        }

        /**
         * The only place ads are requested: once here and again after each close, so after the
         * first call a new ad starts loading whenever the last one is closed.
         */
        private void setupAdListener() {

            interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    // Music is paused while the ad is open.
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
         * Used when gameplayMode is non-zero. nextInt(720) + 720 gives 720 to 1439, at least two
         * full turns, and 360 minus the remainder covers each angle from 1 to 360 exactly twice,
         * so every slot gets 20 of the 720 rolls.
         */
        private void pickRandomAngle() {
            targetAngle = angleRandom.nextInt(720) + 720;

            // settleAngle is the nearest whole turn, with ties rounding down: 720..900 settles at
            // 720, 901..1260 at 1080, and 1261..1439 at 1440. startSettleAnimation rotates from
            // targetAngle to this value. Example: 1000 settles forward 80 degrees to 1080, while
            // 850 settles back 130 degrees to 720.
            if (targetAngle <= 900) {
                settleAngle = 720;
            }

            if (targetAngle > 900 && targetAngle <= 1260) {
                settleAngle = 1080;
            }

            if (targetAngle > 1260) {
                settleAngle = 1440;
            }
        }

        // For the first crates, the angle is re-rolled until it lands outside the excluded ranges
        private void pickAngleWithVariant() {

            // cratesSinceReset rises at each spin start and is read before it. The first 16 crates
            // take the restricted pick; after that, every 16th crate takes a free roll, which
            // resets the count to 0, spin start makes it 1, and 15 restricted crates follow.
            if (cratesSinceReset <= 15) {

                // Picks 1 or 2 with equal chance, which chooses which band of angles is allowed.
                int outcomeNumber = outcomeNumberRandom.nextInt(2) + 1;

                // Every pass overwrites targetAngle, so only the roll from the last of the 1440
                // passes is kept.
                for (int i = 0; i < 1440; i++) {
                    targetAngle = angleRandom.nextInt(720) + 720;

                    // Outcome 1 keeps only rolls 729 to 834 and 1089 to 1167, which after 360
                    // minus the remainder become angles 246 to 351 and 273 to 351. For example,
                    // 800 gives 360 - 80 = 280, slot 15.
                    if (outcomeNumber == 1) {
                        while ((targetAngle >= 720) && (targetAngle <= 728) || (targetAngle >= 835) && (targetAngle <= 1088)
                                || (targetAngle >= 1168) && (targetAngle <= 1440)) {
                            targetAngle = angleRandom.nextInt(720) + 720;
                        }
                    }
                    // Outcome 2 widens the bands to 729 to 888 and 1089 to 1248, which both map to
                    // angles 192 to 351. For example, 880 gives 360 - 160 = 200, slot 11.
                    if (outcomeNumber == 2) {
                        while ((targetAngle >= 720) && (targetAngle <= 728) || (targetAngle >= 889) && (targetAngle <= 1088)
                                || (targetAngle >= 1249) && (targetAngle <= 1440)) {
                            targetAngle = angleRandom.nextInt(720) + 720;
                        }
                    }
                }
            } else {
                // A free roll as in pickRandomAngle.
                targetAngle = angleRandom.nextInt(720) + 720;
                cratesSinceReset = 0;
            }

            // The same rounding to a whole turn as in pickRandomAngle.
            if (targetAngle <= 900) {
                settleAngle = 720;
            }

            if (targetAngle > 900 && targetAngle <= 1260) {
                settleAngle = 1080;
            }

            if (targetAngle > 1260) {
                settleAngle = 1440;
            }
        }

        /**
         * Needs crateView from bindImages and fontTypeface, so onCreate calls this after both. The
         * popup opens on a long press of crateView.
         */
        private void setupPeekView() {
            peekOnlyPopup = new PeekAndPop.Builder(Gamescom.this)
                    .peekLayout(R.layout.peek_view).longClickViews(new View[]{crateView}).build();
            View peekView = peekOnlyPopup.getPeekView();

            peekImageView = peekView.findViewById(R.id.peekAndPopImage);

            peekTextName = peekView.findViewById(R.id.text_name);
            peekTextName.setCharacterLists(TickerUtils.provideNumberList());
            peekTextName.setAnimationDuration(0);
            peekTextName.setTypeface(fontTypeface);

            peekTextPrice = peekView.findViewById(R.id.price);
            peekTextPrice.setCharacterLists(TickerUtils.provideNumberList());
            peekTextPrice.setAnimationDuration(0);
            peekTextPrice.setTypeface(fontTypeface);

            peekDropRate = peekView.findViewById(R.id.text_dropRate);
            peekDropRate.setCharacterLists(TickerUtils.provideNumberList());
            peekDropRate.setAnimationDuration(0);
            peekDropRate.setTypeface(fontTypeface);

            // These two labels hold fixed text and are not kept in fields.
            TickerView textPrice = peekView.findViewById(R.id.text_price);
            textPrice.setCharacterLists(TickerUtils.provideNumberList());
            textPrice.setAnimationDuration(0);
            textPrice.setText(getString(R.string.price));
            textPrice.setTypeface(fontTypeface);

            TickerView textDropRate = peekView.findViewById(R.id.drop_rate);
            textDropRate.setCharacterLists(TickerUtils.provideNumberList());
            textDropRate.setAnimationDuration(0);
            textDropRate.setText(getString(R.string.drop_rate));
            textDropRate.setTypeface(fontTypeface);

            setupPeekListener();
        }

        /**
         * Installs a new listener on each call. The listener reads peekCount, prizeNumber,
         * walletGain and crateOpenCount when a peek happens, so the popup matches the state at
         * that moment, however long ago the listener was set.
         */
        private void setupPeekListener() {

            peekOnlyPopup.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {

                @Override
                public void onPeek(View view, int pos) {

                    // peekCount is 0 while the crate is shown; it becomes 1 at spin end and goes
                    // back to 0 when the settle starts.
                    if (peekCount == 0) {
                        ImageLoader.with(Gamescom.this).load(R.drawable.gamescom_crate).thumbnail(0.5f)
                                .apply(requestOptions).into(peekImageView);

                        crateName = String.format(getString(R.string.gamescom_crate_name), formatNumber(crateOpenCount + 1));

                        peekTextName.setText(crateName);

                        // The price shown equals what the next spin adds to bp. Before the first
                        // opening, crateOpenCount is 0 and the spin raises bpStep to 1, and both
                        // give 1,200; from the sixth crate on, both stay at 12,000.
                        String[] bpPriceSteps = {"1,200 BP", "2,400 BP", "4,800 BP", "7,200 BP", "9,600 BP", "12,000 BP"};

                        if (crateOpenCount <= 5) {
                            peekTextPrice.setText(bpPriceSteps[crateOpenCount]);
                        } else {
                            peekTextPrice.setText(bpPriceSteps[5]);
                        }
                        // Drop-rate labels are hidden for the crate and shown again for a prize.
                        findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                        findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                        findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                    } else {
                        ImageLoader.with(Gamescom.this).load(rewardImages[prizeNumber]).thumbnail(0.5f)
                                .apply(requestOptions).into(peekImageView);

                        findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                        findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                        findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

                        peekTextName.setText(names[prizeNumber]);
                        peekDropRate.setText(dropRates[prizeNumber]);

                        // walletGain is the value of the slot just won, so slot 8 shows 4,20 $.
                        peekTextPrice.setText(java.lang.String.format(Locale.GERMANY, "%.2f $", walletGain));
                    }
                }

                @Override
                public void onPop(View view, int pos) {

                    // Frees the popup image when the peek ends; the next onPeek loads its image
                    // again.
                    ImageLoader.with(Gamescom.this).clear(peekImageView);
                }
            });
        }

        /**
         * Called once at each spin end, after the open tap has already set prizeNumber through
         * setPrizeFromAngle.
         */
        private void addPrizeValue() {
            wallet += values[prizeNumber];

            // walletBeforeSpin is reset on the settle tap and lowered with the wallet when a key is
            // bought, so walletGain equals the value of the prize just won, apart from float
            // rounding. Example: prize 1 adds 103.90, and the peek view shows "103,90 $".
            walletGain = wallet - walletBeforeSpin;
            // The listener is installed again after walletGain has changed.
            setupPeekListener();
        }

        /**
         * Turns the wheel from 0 to targetAngle over 5 seconds around its centre, slowing toward
         * the end. fillAfter keeps the final rotation until the settle animation starts from that
         * same angle.
         */
        private void startSpinAnimation() {

            spinAnimation = new RotateAnimation(0F, targetAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setDuration(5000);
            spinAnimation.setFillAfter(true);
            spinAnimation.setRepeatCount(0);
            spinAnimation.setRepeatMode(0);
            spinAnimation.setInterpolator(new DecelerateInterpolator());

            spinAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {

                    if (sparksOff == 0) {
                        startSparkEffect();
                    }

                    // The crate is drawn into the shimmer overlay first, and crateView is cleared
                    // 50 ms later.
                    ImageLoader.with(Gamescom.this).load(R.drawable.gamescom_crate).thumbnail(0.5f)
                            .apply(requestOptions).into((ImageView) findViewById(R.id.shimmer_crate));

                    crateShimmer.startShimmer();

                    // java.util.Timer runs its task on its own thread, so the task cancels the
                    // timer, which ends that thread, and posts the view work through this Handler,
                    // made here on the main thread. The later timers in this class follow the same
                    // pattern.
                    final android.os.Handler handler = new android.os.Handler();
                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageLoader.with(Gamescom.this).clear(crateView);
                                }
                            });
                        }
                    };
                    timer.schedule(timerTask, 50);

                    // bpStep rises with every spin. The first spin adds 1,200, then 2,400, 4,800,
                    // 7,200 and 9,600, and from the sixth spin on each adds 12,000; index 0 of the
                    // table is never used.
                    bpStep++;

                    int[] bpPriceSteps = {0, 1200, 2400, 4800, 7200, 9600, 12000};

                    if (bpStep <= 5) {
                        bp += bpPriceSteps[bpStep];
                    } else {
                        bp += bpPriceSteps[6];
                    }
                    bpText = java.lang.String.format(getString(R.string.BP), formatNumber(bp));
                    bpTicker.setText(bpText);

                    // spinCount turns odd here, so the next open tap takes the settle branch;
                    // cratesSinceReset feeds pickAngleWithVariant.
                    spinCount++;
                    cratesSinceReset++;

                    // While canOpen is false, taps give the button the second GET CRATE colour
                    // style.
                    canOpen = false;
                }

                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {

                    // adCounter counts open taps. The ad shows at the first spin end with at least
                    // 3 taps and a loaded ad, and only then is the counter reset, so without a
                    // loaded ad it keeps growing.
                    if (adCounter >= 3) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            adCounter = 0;
                        }
                    }

                    // Returns at once in every later call once the tour has started in this
                    // instance.
                    showSpotlightTutorial();

                    addPrizeValue();

                    // sparkEmitter exists only when sparksOff is 0, the same check that created it
                    // at spin start.
                    if (sparksOff == 0) {
                        sparkEmitter.stopEmitting();
                    }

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

                    // 150 ms into the 400 ms zoom-out, the overlay is cleared, and the won item is
                    // loaded and zoomed into prizeView.
                    final android.os.Handler handler = new android.os.Handler();
                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageLoader.with(Gamescom.this).clear((ImageView) findViewById(R.id.shimmer_crate));
                                    ImageLoader.with(Gamescom.this).load(rewardImages[prizeNumber]).thumbnail(0.5f)
                                            .apply(requestOptions).into(prizeView);
                                    YoYo.with(Techniques.ZoomIn)
                                            .duration(500)
                                            .repeat(0)
                                            .playOn(findViewById(R.id.prizeImage));
                                }
                            });
                        }
                    };
                    timer.schedule(timerTask, 150);

                    // The wallet ticker shows the new balance here, as the prize appears.
                    walletTicker.setText(java.lang.String.format(Locale.GERMANY, " : %.2f $", wallet));

                    // From here the next tap settles the wheel: canOpen and prizeVisible are both
                    // true, and spinCount is still odd.
                    canOpen = true;

                    prizeVisible = true;
                    crateShown = false;

                    // Peeks now show the prize instead of the crate.
                    peekCount++;

                    playPrizeSound();

                    // Both spin players are released here, finished ones too. The looping prize
                    // sound started above is not touched and plays on until the settle starts.
                    releaseSpinSounds();
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {

                }
            });

            circleView.startAnimation(spinAnimation);
        }

        /**
         * Turns the wheel from targetAngle to settleAngle in 1 second at constant speed, back to a
         * whole number of turns, while the prize is swapped back for the crate.
         */
        private void startSettleAnimation() {

            settleAnimation = new RotateAnimation(targetAngle, settleAngle, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            settleAnimation.setDuration(1000);
            settleAnimation.setFillAfter(true);
            settleAnimation.setRepeatCount(0);
            settleAnimation.setRepeatMode(0);
            settleAnimation.setInterpolator(new LinearInterpolator());

            settleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (sparksOff == 0) {
                        startSmallSparkEffect();
                    }

                     YoYo.with(Techniques.ZoomOut)
                            .duration(300)
                            .repeat(0)
                            .playOn(findViewById(R.id.prizeImage));

                     // 50 ms after the prize starts its 300 ms zoom-out, prizeView is cleared and
                     // the crate zooms into the overlay.
                     final android.os.Handler handler = new android.os.Handler();
                     Timer timer = new Timer();
                     TimerTask timerTask = new TimerTask() {
                         @Override
                         public void run() {
                             timer.cancel();
                             handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     ImageLoader.with(Gamescom.this).clear(prizeView);

                                     ImageLoader.with(Gamescom.this).load(R.drawable.gamescom_crate).thumbnail(0.5f)
                                             .apply(requestOptions).into((ImageView) findViewById(R.id.shimmer_crate));

                                     YoYo.with(Techniques.ZoomIn)
                                             .duration(500)
                                             .repeat(0)
                                             .playOn(findViewById(R.id.shimmer_crate));

                                 }
                             });
                         }
                     };
                     timer.schedule(timerTask, 50);

                    crateShimmer.startShimmer();

                    circleShimmer.stopShimmer();
                    circleShimmer.setVisibility(View.INVISIBLE);

                    YoYo.with(Techniques.FadeOut)
                            .duration(500)
                            .repeat(0)
                            .playOn(findViewById(R.id.shimmer_circle));

                    // Taps during the settle find prizeVisible false and canOpen true, so they
                    // only reset the button label.
                    prizeVisible = false;

                    peekCount = 0;

                    if (prizeSoundPlayer != null && prizeSoundPlayer.isPlaying()) {
                        prizeSoundPlayer.stop();
                        prizeSoundPlayer.reset();
                        prizeSoundPlayer.release();
                        prizeSoundPlayer = null;
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (sparksOff == 0) {
                        sparkEmitterSmall.stopEmitting();
                    }

                    crateShimmer.stopShimmer();

                    // crateView gets the crate back before the overlay is cleared 50 ms later.
                    ImageLoader.with(Gamescom.this).load(R.drawable.gamescom_crate).thumbnail(0.5f)
                            .apply(requestOptions).into(crateView);

                    final android.os.Handler handler = new android.os.Handler();
                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageLoader.with(Gamescom.this).clear((ImageView) findViewById(R.id.shimmer_crate));
                                    YoYo.with(Techniques.Pulse)
                                            .duration(800)
                                            .repeat(0)
                                            .playOn(findViewById(R.id.crateImage));
                                }
                            });
                        }
                    };
                    timer.schedule(timerTask, 50);

                    // spinCount turns even, so the next open tap starts a new spin.
                    spinCount++;

                    crateShown = true;

                    // Releases the player that playSpinSound2 started on the settle tap.
                    releaseSpinSounds();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            circleView.startAnimation(settleAnimation);
        }

        /**
         * Plays once from onCreate. The wheel turns back from a random 1207 to 1276 degrees down
         * to 1080 in 1.5 seconds; for example, 1250 gives a backward turn of 170 degrees. 1080 is
         * three whole turns, the same orientation the first spin starts from.
         */
        private void startPreSpin() {

            Random startAngleRandom = new Random();

            int angle = startAngleRandom.nextInt(70) + 1207;

            preSpinAnimation = new RotateAnimation(angle, 1080, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            preSpinAnimation.setDuration(1500);
            preSpinAnimation.setFillAfter(true);
            preSpinAnimation.setRepeatCount(0);
            preSpinAnimation.setRepeatMode(0);
            preSpinAnimation.setInterpolator(new LinearInterpolator());

            preSpinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    playSpinSound2();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ads are first requested only after the pre-spin ends and only when
                    // purchaseCount is 0; interstitialAd already exists, because onCreate built it
                    // first.
                    if (purchaseCount == 0) {
                        setupAdListener();
                    }
                    releaseSpinSounds();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            circleView.startAnimation(preSpinAnimation);
        }

        /**
         * Called once, on the first onStart and only when fireOff is 0. The three emitters differ
         * in drawable, anchor view, scale and angle ranges and, for the left one, fade time. They
         * are kept in locals, so this class holds no reference to stop them.
         */
        private void startFireEffects() {
            SparkEmitter fire_right = new SparkEmitter(Gamescom.this, 4, R.drawable.animated_fire_right, 4000L, R.id.fire_hook);
            fire_right.setScaleRange(0.7f, 1.2f);
            fire_right.setSpeedAndAngleRange(0.045f, 0.06f, 130, 270);
            fire_right.setRotationSpeedRange(90f, 180f);
            fire_right.setAcceleration(0.0000004f, 270);
            fire_right.setFadeOut(1000L, new AccelerateInterpolator());
            fire_right.emit(findViewById(R.id.fire_spark_right), 48, 1);

            SparkEmitter fire_center = new SparkEmitter(Gamescom.this, 4, R.drawable.animated_fire_center, 4000L, R.id.fire_hook);
            fire_center.setScaleRange(0.7f, 1.2f);
            fire_center.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360);
            fire_center.setRotationSpeedRange(90f, 180f);
            fire_center.setAcceleration(0.0000004f, 270);
            fire_center.setFadeOut(1000L, new AccelerateInterpolator());
            fire_center.emit(findViewById(R.id.fire_spark_center), 48, 1);

            SparkEmitter fire_left = new SparkEmitter(Gamescom.this, 4, R.drawable.animated_fire_left, 4000L, R.id.fire_hook);
            fire_left.setScaleRange(0.65f, 0.8f);
            fire_left.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320);
            fire_left.setRotationSpeedRange(90f, 180f);
            fire_left.setAcceleration(0.0000004f, 270);
            fire_left.setFadeOut(900L, new AccelerateInterpolator());
            fire_left.emit(findViewById(R.id.fire_spark_left), 48, 1);
        }

        /**
         * Starts a one-shot burst at spin start and keeps it in a field, so spin end can call
         * stopEmitting on it.
         */
        private void startSparkEffect() {
            sparkEmitter = new SparkEmitter(Gamescom.this, 45, R.drawable.animated_spark, 300L, R.id.particle_hook);
            sparkEmitter.setScaleRange(0.7f, 1.3f);
            sparkEmitter.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
            sparkEmitter.setRotationSpeedRange(90f, 180f);
            sparkEmitter.setInitialRotationRange(0, 360);
            sparkEmitter.setAcceleration(0.00013f, 180);
            sparkEmitter.setFadeOut(200L, new AccelerateInterpolator());
            sparkEmitter.oneShot(findViewById(R.id.spark_particle), 45);
        }

        /**
         * The same setup for the settle, with 30 in place of 45 and 250L in place of 300L.
         */
        private void startSmallSparkEffect() {
            sparkEmitterSmall = new SparkEmitter(Gamescom.this, 30, R.drawable.animated_spark, 250L, R.id.particle_hook);
            sparkEmitterSmall.setScaleRange(0.7f, 1.3f);
            sparkEmitterSmall.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
            sparkEmitterSmall.setRotationSpeedRange(90f, 180f);
            sparkEmitterSmall.setInitialRotationRange(0, 360);
            sparkEmitterSmall.setAcceleration(0.00013f, 180);
            sparkEmitterSmall.setFadeOut(200L, new AccelerateInterpolator());
            sparkEmitterSmall.oneShot(findViewById(R.id.spark_particle), 30);
        }

        /**
         * Back does not call the superclass. The first press fades in the gears overlay, and after
         * 1 second it opens SelectCrateActivity and finishes this one; backPressed makes any
         * further press do nothing.
         */
        @Override
        public void onBackPressed() {
            if (backPressed == 0) {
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

                final android.os.Handler handler = new android.os.Handler();
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Gamescom.this, SelectCrateActivity.class);
                                startActivity(intent);
                                Gamescom.this.finish();
                                ScreenTransition.animate(Gamescom.this);
                            }
                        });
                    }
                };
                timer.schedule(timerTask, 1000);
                backPressed++;
            }
        }

        /**
         * Only the wallet and BP views use this listener; other ids match no case.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.wallet_and_text:
                    onWalletTapped();
                    break;
                case R.id.BP_label:
                    onBpTapped();
                    break;
            }
        }

        /**
         * Order matters here: the layout comes first, then loadPreferences before anything reads
         * balances or flags, requestOptions before bindImages, bindImages and fontTypeface before
         * setupPeekView, and openButton before setupClickTargets.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_crates);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

            loadPreferences();

            loadCounters();

            requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);

            crateShimmer = findViewById(R.id.shimmer_view_crate);
            circleShimmer = findViewById(R.id.shimmer_circle);

            // Sets the baseline for walletGain of the first spin.
            walletBeforeSpin = wallet;

            angleRandom = new Random();
            outcomeNumberRandom = new Random();

            // With musicToggle at 0 the service is both bound, for the pause and resume calls, and
            // started, so it keeps running until releaseAllMedia stops it.
            if (musicToggle == 0) {
                bindMusicService();

                Intent startIntent = new Intent();
                startIntent.setClass(Gamescom.this, MusicService.class);
                startService(startIntent);
            }

            bindImages();
            bindTickers();

            Typeface customBombTypeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
            fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
            bpTicker.setTypeface(customBombTypeface);
            walletTicker.setTypeface(customBombTypeface);

            if (musicToggle == 0) {

                // The monitor's callbacks reach the music through musicService, which is still
                // null if the binding has not connected.
                screenMonitor = new ScreenStateMonitor(Gamescom.this);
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

            // The pre-spin starts before openButton is found, but its end callback, which may load
            // ads, runs 1.5 seconds later.
            startPreSpin();

            openButton = findViewById(R.id.btn_open);

            setupClickTargets();

            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An even spinCount means the crate is shown and this tap opens it; an odd one
                    // means a spin is running or a prize is shown.
                    if (spinCount % 2 == 0) {

                        if (gameplayMode == 0) {
                            pickAngleWithVariant();
                        } else {
                            pickRandomAngle();
                        }

                        // The prize is fixed, and its counter raised, at the tap, 5 seconds before
                        // the wheel stops. Example: targetAngle 1260 gives 360 - 180 = 180, slot
                        // 10.
                        setPrizeFromAngle(360 - targetAngle % 360);

                        startSpinAnimation();

                        // The open sound starts right after the animation is requested, and
                        // releaseSpinSounds frees it at spin end.
                        playSpinSound();

                        openButton.setText("GET CRATE");
                        openButton.setBackgroundColor(Color.parseColor("#32da08"));
                        openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                        openButton.setIconResource("\uF112");

                        // crateOpenCount moves the peek price and crate number to the next crate
                        // at once, while the spin is still running.
                        adCounter++;
                        crateOpenCount++;

                        if (inventoryCounter == 0) {
                            inventoryCounter++;
                        }
                        if (gamescomCounter == 0) {
                            gamescomCounter++;
                        }
                    } else {
                        // Only the first tap after the prize appears settles the wheel; taps
                        // during the spin or the settle just refresh the button.
                        if (prizeVisible) {
                            startSettleAnimation();
                            setupPeekListener();
                            // The baseline for the next walletGain becomes the wallet after this
                            // prize was added.
                            walletBeforeSpin = wallet;
                            playSpinSound2();
                        }
                        if (canOpen) {
                            openButton.setText("OPEN CRATE");
                            openButton.setBackgroundColor(Color.parseColor("#32da08"));
                            openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                            openButton.setIconResource("\uF13E");
                        } else {
                            openButton.setText("GET CRATE");
                            openButton.setBackgroundColor(Color.parseColor("#ed140c"));
                            openButton.setFocusBackgroundColor(Color.parseColor("#f43c32"));
                            openButton.setIconResource("\uF112");
                        }
                    }
                }
            });
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Listeners are cleared before the players are released and the music service is
            // stopped.
            clearListeners();
            releaseAllMedia();
        }

        @Override
        protected void onPause() {
            super.onPause();
            pauseMedia();
            // saveCounters runs only here, so drop counts, inventoryCounter and gamescomCounter
            // reach preferences only when the activity pauses.
            saveCounters();
            // Image loading pauses with the activity and resumes in onResume.
            ImageLoader.with((Context) this).pauseRequests();
        }

        @Override
        protected void onResume() {
            super.onResume();
            resumeMedia();
            ImageLoader.with((Context) this).resumeRequests();
        }

        @Override
        protected void onStart() {
            super.onStart();

            // Stars animate only when starsOff is 0 and on Lollipop or later; onStop repeats the
            // same checks.
            if (starsOff == 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ((AnimatedStarsView) findViewById(R.id.stars_white)).onStart();
                }
            }

            // On the first start only, 150 ms later, the fire effects begin if fireOff is 0 and
            // the crate zooms into crateView.
            if (isFirstStart == true) {

                final android.os.Handler handler = new android.os.Handler();
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fireOff == 0) {
                                    startFireEffects();
                                }

                                isFirstStart = false;

                                ImageLoader.with(Gamescom.this).load(R.drawable.gamescom_crate).thumbnail(0.5f)
                                        .apply(requestOptions).into(crateView);

                                YoYo.with(Techniques.ZoomIn)
                                        .duration(1450)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.crateImage));

                            }
                        });
                    }
                };
                timer.schedule(timerTask, 150);
            }

            final android.os.Handler handler = new android.os.Handler();
            Timer timer = new Timer();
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

            if (starsOff == 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ((AnimatedStarsView) findViewById(R.id.stars_white)).onStop();
                }
            }

        }
    }
