/*
 * Runs one crate-opening screen. A click on the open button picks a target angle, maps it to one
 * of fifteen prize slices and spins the circle image to that angle, then credits battle points and
 * the prize's money value; a second click spins the circle on to a whole turn and brings the crate
 * back. The field step decides whether a click opens or collects, while canOpen, prizeReady,
 * spinPhase and crateVisible follow the two rotation animations so the button, peek view and
 * resume pulse match the screen. Wallet, BP, keys, drop counts and settings are read from
 * SharedPreferences in onCreate and written back in onPause or at a key conversion. Sound players,
 * the optional music service, interstitial ads, particle effects and a one-time spotlight hint all
 * hang off the same lifecycle.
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
import android.util.DisplayMetrics;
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
import com.robinhood.ticker.TickerView;
import com.robinhood.ticker.TickerUtils;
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
 * Acts as the click listener for the wallet and BP labels only; the open button gets its own
 * anonymous listener in onCreate.
 */
public class Aviator extends AppCompatActivity implements View.OnClickListener {

    private final int maxValue = 50;  //max volume value percentage
    private final int minValue = 5;    //min. volume value percentage
    /**
     * This is ln(45) / ln(50), which is about 0.973, so 1.5f - volumeOffset is about 0.53 per
     * channel and 1.2f - volumeOffset is about 0.23.
     */
    private final float volumeOffset = (float) (Math.log(maxValue - minValue) / Math.log(maxValue)); //log-scaled volume offset
    /**
     * These three positions are written only in pauseMedia, and only for a player that was
     * playing, and read in resumeMedia to seek before restarting; releasing a player does not
     * clear them.
     */
    private int openSpinPosition = 0; //holds open_spin_sound playback position
    private int spinPosition = 0; //holds spin_sound playback position
    private int prizePosition = 0; //holds prize_sound playback position
    /**
     * Loaded from the MySpotlight preferences; onStarted sets it to 1 and onEnded stores it, so
     * once a hint has run to its end, later launches skip showSpotlight.
     */
    private int spotlightShown = 0; //shows the spotlight
    /**
     * Persisted under MyWallet; addWalletGain raises it by the prize value and showWalletHint
     * lowers it by 500 for each key.
     */
    private float wallet = 0.00f; //holds the amount received from opening crates
    /**
     * Wallet value before the current crate's prize was added; set to wallet in onCreate and on
     * each collect click, and lowered by 500 together with wallet when a key is bought.
     */
    private float walletAtStart = 0.00f;
    /**
     * Value of the last prize alone, shown as the price in the peek view while a prize is
     * displayed.
     */
    private float walletGain = 0.00f;
    /**
     * Persisted under MyKeys; each conversion in showWalletHint or showBpHint adds exactly one.
     */
    private int keys = 0; //keeps track of keys
    /**
     * Read from MyPurchase and checked only when the idle spin ends, so it has to be set before
     * this activity starts to have effect.
     */
    private int purchase = 0; //if 0, interstitial ads are loaded
    /**
     * Read once from MyGameplay in onCreate: 0 uses pickAngleShort on each opening, any other
     * value uses pickAngleLong.
     */
    private int gameplay = 0; //selects how the spin angle is picked
    /**
     * Read from MyToggle; it also decides whether screenMonitor is created, which is why
     * detachListeners checks it before touching the monitor.
     */
    private int toggle = 0; //if toggle 0, the background music service runs
    /**
     * Checked by each play method, so with crate sounds muted the player fields stay null and the
     * pause, resume and stop helpers skip them.
     */
    private int muteCrate = 0; //if muteCrate 0, unmuted, elif muteCrate 1, muted;
    /**
     * Checked both when a spin starts and when it ends, so an emitter is only stopped if the same
     * setting created it.
     */
    private int sparksOff = 0; //if 0, spark effect is on
    private int fireOff = 0; //if 0, fire effect is on
    private int starsOff = 0; //if 0, stars animation is on
    /**
     * Persisted under MybP; 100,000 of them convert into one key in showBpHint.
     */
    private int bp = 0; //keeps track of battle points
    /**
     * Index into prizeNames, dropRates and prizeDrawables; assignPrize sets it to 1–15 before the
     * crate spin starts.
     */
    private int prizeIndex = 0; //index of the current prize; 0 represents an empty prize;
    /**
     * Raised once when the crate spin starts and once when the settle spin ends, so it is odd from
     * the start of an opening until the crate is back in place.
     */
    private int step = 0; //if step % 2 = 0, then open, else get prize;
    /**
     * Raised at each crate spin start; pickAngleShort resets it to 0 once it has passed 15.
     */
    private int cratesOpened = 0; //counts crates opened since the last angle reset
    /**
     * False only while the crate spin runs; the collect branch of the button uses it to choose the
     * label and colours it shows.
     */
    private boolean canOpen = true; //used to set the animations when opening
    /**
     * True from the end of the crate spin until the settle spin starts; only then does a click on
     * the button start startPrizeSpin.
     */
    private boolean prizeReady = false; //used to set the animations when opening
    private boolean firstStart = true; //delays the first crate animation until onStart
    /**
     * False from the end of the crate spin until the end of the settle spin; resumeMedia pulses
     * the prize image instead of the crate while it is false.
     */
    private boolean crateVisible = true; //used to change the way the crate zooms out and in
    /**
     * Both counters are raised from 0 to 1 on the first opening and never beyond, and saveCounters
     * persists them.
     */
    private int inventoryCounter = 0; //increase by one if crate opened for the first time
    private int aviatorCounter = 0; //increase by one if crate opened for the first time
    /**
     * Raised on each open click and reset only when an ad is actually shown, so if no ad was
     * loaded the next crate end with a loaded ad shows one.
     */
    private int adAttempts = 0; //counts opened crates between interstitial ads
    /**
     * Raised on each open click; the peek view shows crateIndex + 1 as the crate number and
     * entries[crateIndex] as its price, capped at the sixth entry.
     */
    private int crateIndex = 0; //used for determining the correct crate details
    /**
     * Raised at each crate spin start, so it advances together with crateIndex and the price shown
     * in the peek view before an opening equals the BP that opening adds.
     */
    private int bpIndex = 0; //used for determining the correct gain in battle points
    /**
     * Raised when the crate spin ends and set back to 0 when the settle spin starts; the peek view
     * shows crate details at 0 and prize details otherwise.
     */
    private int spinPhase = 0; //0 while the crate is shown, above 0 after a prize was revealed

    /**
     * Two-press confirmation counters: the first press with enough BP or money sets the count to
     * 1, the second converts and resets it to 0.
     */
    private int bpPressCount = 0;
    private int walletPressCount = 0;
    /**
     * Once it is 1, onBackPressed does nothing more, and nothing resets it while the activity
     * lives.
     */
    private int backPressCount = 0; //used to prevent pressing back spam when going back to select_crate
    /**
     * Index 0 is blank so that indices 1–15 line up with prizeIndex and with the slices in
     * assignPrize.
     */
    private final String[] prizeNames = {"", "Fringed Hotpants", "Leather \"Skyrocket\" Jacket", "Violent Violet Jacket", "Desert Shemagh", "Pilot Pants",
            "Vintage Aviator Goggles", "Lazy Sunday Sweatpants", "Lightbringer Shirt", "Feathered Shirt", "Denim Shirt with Necktie", "Countryside Sneakers",
            "Snake Skin Sneakers", "Tactical Gloves", "Paddy Cap", "Suede Aviator Cap"}; //stores the names of prizes
    /**
     * Parallel to prizeNames and shown as text only; the prize actually drawn comes from the angle
     * chosen in the pick methods.
     */
    private final String[] dropRates = {"", "0.16%", "0.32%", "0.32%", "0.60%", "1.30%",
            "1.30%", "2.50%", "4.50%", "4.50%", "4.50%", "10.00%", "10.00%",
            "20.00%", "20.00%", "20.00%"}; //stores the drop rates of prizes
    /**
     * Parallel to prizeNames; the peek view and the prize image load the entry at prizeIndex.
     */
    private final int[] prizeDrawables = {0, R.drawable.aviator1, R.drawable.aviator2, R.drawable.aviator3, R.drawable.aviator4, R.drawable.aviator5,
            R.drawable.aviator6, R.drawable.aviator7, R.drawable.aviator8, R.drawable.aviator9, R.drawable.aviator10,
            R.drawable.aviator11, R.drawable.aviator12, R.drawable.aviator13, R.drawable.aviator14, R.drawable.aviator15}; //stores the drawables of prizes
    /**
     * One counter per prize index, raised in assignPrize and stored in separate preference files
     * A1 to A15 under keys a1 to a15.
     */
    private int dropCount1 = 0, dropCount2 = 0, dropCount3 = 0, dropCount4 = 0, dropCount5 = 0; //counts how many times each prize dropped
    private int dropCount6 = 0, dropCount7 = 0, dropCount8 = 0, dropCount9 = 0, dropCount10 = 0; //counts how many times each prize dropped
    private int dropCount11 = 0, dropCount12 = 0, dropCount13 = 0, dropCount14 = 0, dropCount15 = 0; //counts how many times each prize dropped

    private String bpText; //holds bp string
    private String crateNameText; //holds crate name+index string

    private ImageView prizeImageView, crateImageView, circleImageView; //prize, crate and circle pictures
    private TickerView walletLabel, bpLabel; //wallet TextView & BP TextView
    private ScreenStateMonitor screenMonitor; //pauses the music when notified
    private InterstitialAd interstitialAd; //interstitial ad (pop-up)

    //crate-rolling parameters && ImageLoader options
    private RequestOptions glideOptions;
    /**
     * Kept as fields so detachListeners can remove their listeners; each is rebuilt on every run
     * of its start method.
     */
    private RotateAnimation rollSpin, settleSpin, idleSpin; //rotation animations
    /**
     * Each pick sets it to 720, 1080 or 1440, a whole number of turns, so the settle spin leaves
     * the circle in the same orientation it had before the crate spin.
     */
    private int endAngle; //used to set the angle pointing to the prize
    /**
     * Lies between 720 and 1439 degrees, at least two full turns; the open click passes 360 -
     * (targetAngle % 360) to assignPrize.
     */
    private int targetAngle; //used to store target angle each time a crate is opened
    private Random randomAngle; //generates a random angle for large spin
    private Random randomSide;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use checks it
     * first.
     */
    private MusicService musicService; //service for MusicService.java
    private boolean serviceBound = false; //check if is bound to service
    private ShimmerFrameLayout shimmerCrate, shimmerCircle; //shimmer effect
    /**
     * Each play call stores a fresh MediaPlayer in its field; stopSpinSounds, the settle spin and
     * releaseMedia release them.
     */
    private MediaPlayer openSpinPlayer, spinPlayer, prizePlayer; //players for all the sounds
    private SparkEmitter sparkParticles, sparkParticlesShort; //spark effect
    private FancyButton openButton; //button used for opening and rolling
    private PeekAndPop peekView; //peek & pop view
    private ImageView peekImageView; //used for showing the prize
    private TickerView nameTicker, priceTicker, dropRateTicker; //peek & pop tickers
    /**
     * Has to be created before setupPeekView, which applies it to the peek tickers.
     */
    private Typeface overpassTypeface;


    //find required views and prepare them
    private void bindViews() {
        // All images here and elsewhere load with glideOptions, which turns off disk and memory
        // caching, so each load decodes its resource again; onCreate must set glideOptions before
        // calling this.
        prizeImageView = findViewById(R.id.prizeImage); //prize image
        crateImageView = findViewById(R.id.crateImage); //crate image
        circleImageView = findViewById(R.id.circleImage);
        ImageView indicatorImageView = findViewById(R.id.indicatorImage);
        ImageView walletImageView = findViewById(R.id.wallet_image);

        ImageLoader.with(this).load(R.drawable.aviator_circle).thumbnail(0.5f).apply(glideOptions).into(circleImageView);
        ImageLoader.with(this).load(R.drawable.circle_shape).thumbnail(0.5f).apply(glideOptions).override(1, 1).into((ImageView) findViewById(R.id.circleShape));
        ImageLoader.with(this).load(R.drawable.ic_indicator).thumbnail(0.5f).apply(glideOptions).into(indicatorImageView);

        //wallet image
        ImageLoader.with(this).load(R.drawable.white_wallet).thumbnail(0.5f).override(50, 50).apply(glideOptions).into(walletImageView);
    }

    private void setupTickers(){
        //find views, apply animation and content
        walletLabel = findViewById(R.id.wallet_label); //wallet label and its ticker
        walletLabel.setCharacterLists(TickerUtils.provideNumberList());
        walletLabel.setAnimationDuration(500);
        bpLabel = findViewById(R.id.BP_label); //bp label and its ticker
        bpLabel.setCharacterLists(TickerUtils.provideNumberList());
        bpLabel.setAnimationDuration(500);
        // The wallet uses German formatting with a comma as decimal separator, so 12.5 shows as "
        // : 12,50 $", while BP uses US grouping through formatNumber, so 14000 shows as 14,000.
        walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
        bpText = String.format(getString(R.string.BP), formatNumber(bp));
        bpLabel.setText(bpText);
    }

    /**
     * Called when the idle spin ends and purchase is 0; the listener reloads an ad after each
     * close so the crate spin's end can usually find a loaded one.
     */
    private void setupAds(){
        //ads
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // The music service may still be connecting, so a null check guards the pause.
                if (musicService != null) {
                    musicService.pauseMusic(); //pause music
                }
            }

            @Override
            public void onAdClosed() {
                //load the next ad
                interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
            }
        });
    }

    //determines parameters for rotation (long & smaller rotation)
    private void pickAngleLong() {
        // Any angle from 720 to 1439 is allowed, so every slice can come up. endAngle is the
        // nearest whole turn, with 900 and 1260 as the midpoints between 720, 1080 and 1440; for
        // example 1000 gives 1080 and 1300 gives 1440.
        targetAngle = 720 + randomAngle.nextInt(720);
        if (targetAngle <= 900)
            endAngle = 720;
        if (targetAngle > 900 && targetAngle <= 1260)
            endAngle = 1080;
        if (targetAngle > 1260)
            endAngle = 1440;
    }

    /**
     * Used when gameplay is 0; for most openings it draws only from narrow windows of the circle,
     * and after more than 15 counted openings it allows one free draw.
     */
    private void pickAngleShort() {

        if (cratesOpened <= 15) {
            // Picks 1 or 2 with equal chance, choosing which pair of windows the angle must fall
            // in.
            int valueFlip = randomSide.nextInt(2) + 1;
            for (int i = 0; i < 1440; i++) {
                targetAngle = 720 + randomAngle.nextInt(720);
                if (valueFlip == 1) {
                    // Redraws until targetAngle lies in 729–819 or 1089–1152; through assignPrize
                    // these reach slices 1 and 12–15, for example 800 gives 360 - 80 = 280, prize
                    // 13.
                    while ((targetAngle >= 720 && targetAngle <= 728) || (targetAngle >= 820 && targetAngle <= 1088) || (targetAngle >= 1153 && targetAngle <= 1440))
                        targetAngle = 720 + randomAngle.nextInt(720);
                }
                if (valueFlip == 2) {
                    // Wider windows 729–873 and 1089–1233, reaching slices 1 and 10–15; for
                    // example 1200 gives 360 - 120 = 240, prize 11.
                    while ((targetAngle >= 720 && targetAngle <= 728) || (targetAngle >= 874 && targetAngle <= 1088) || (targetAngle >= 1234 && targetAngle <= 1440))
                        targetAngle = 720 + randomAngle.nextInt(720);
                }
            }
        } else {
            // Because cratesOpened is raised later, at the crate spin start, the first 16 openings
            // are restricted, the 17th is free, and after that one opening in every 16 is free.
            targetAngle = 720 + randomAngle.nextInt(720);
            cratesOpened = 0;
        }
        // For the restricted windows this gives 720 for the first window and 1080 for the second,
        // so the settle spin may turn backwards, for example from 800 back to 720.
        if (targetAngle <= 900)
            endAngle = 720;
        if (targetAngle > 900 && targetAngle <= 1260)
            endAngle = 1080;
        if (targetAngle > 1260)
            endAngle = 1440;
    }

    //setup and control the peek & pop view
    private void setupPeekView() {
        //view used for Peek & Pop
        peekView = new PeekAndPop.Builder(this).peekLayout(R.layout.peek_view).longClickViews(new View[]{crateImageView}).build();
        // Long-pressing crateImageView opens the peek layout; its tickers are looked up inside
        // this root view, and with an animation duration of 0 their text changes without rolling.
        View rootView = peekView.getPeekView();

        //images & tickers
        peekImageView = rootView.findViewById(R.id.peekAndPopImage);
        nameTicker = rootView.findViewById(R.id.text_name);
        nameTicker.setCharacterLists(TickerUtils.provideNumberList());
        nameTicker.setAnimationDuration(0);
        nameTicker.setTypeface(overpassTypeface);
        priceTicker = rootView.findViewById(R.id.price);
        priceTicker.setCharacterLists(TickerUtils.provideNumberList());
        priceTicker.setAnimationDuration(0);
        priceTicker.setTypeface(overpassTypeface);
        dropRateTicker = rootView.findViewById(R.id.text_dropRate);
        dropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
        dropRateTicker.setAnimationDuration(0);
        dropRateTicker.setTypeface(overpassTypeface);

        // These two labels are set once here, while the name, price and drop-rate tickers change
        // on each peek.
        TickerView priceTextTicker = rootView.findViewById(R.id.text_price);
        priceTextTicker.setCharacterLists(TickerUtils.provideNumberList());
        priceTextTicker.setAnimationDuration(0);
        priceTextTicker.setText(getString(R.string.price));
        priceTextTicker.setTypeface(overpassTypeface);

        TickerView dropRateTextTicker = rootView.findViewById(R.id.drop_rate);
        dropRateTextTicker.setCharacterLists(TickerUtils.provideNumberList());
        dropRateTextTicker.setAnimationDuration(0);
        dropRateTextTicker.setText(getString(R.string.drop_rate));
        dropRateTextTicker.setTypeface(overpassTypeface);

        setPeekListener();
    }

    /**
     * Replaces any earlier listener; the callbacks read spinPhase, prizeIndex, crateIndex and
     * walletGain at the moment the peek opens.
     */
    private void setPeekListener() {
        peekView.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int i) {
                // While the crate is showing, the peek shows the crate's number and the BP price
                // of the next opening, and hides the drop-rate row.
                if (spinPhase == 0) {
                    ImageLoader.with(Aviator.this).load(R.drawable.aviator_crate).thumbnail(0.5f).apply(glideOptions).into(peekImageView);
                    crateNameText = String.format(getString(R.string.aviator_crate_name), formatNumber(crateIndex + 1));
                    nameTicker.setText(crateNameText);

                    String[] entries;
                    // Price by crate number: crateIndex 0 shows 700 BP, and 5 or more shows 7,000
                    // BP, matching bpEntries in startCrateSpin.
                    entries = new String[]{"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
                    if (crateIndex <= 5)
                        priceTicker.setText(entries[crateIndex]);
                    else
                        priceTicker.setText("7,000 BP");

                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    // spinPhase is above 0 only after a crate spin has ended, so prizeIndex is
                    // already 1–15 here.
                    ImageLoader.with(Aviator.this).load(prizeDrawables[prizeIndex]).thumbnail(0.5f).apply(glideOptions).into(peekImageView);

                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

                    nameTicker.setText(prizeNames[prizeIndex]);
                    dropRateTicker.setText(dropRates[prizeIndex]);
                    // walletGain comes from addWalletGain, so a prize worth 45.61 shows as "45,61
                    // $".
                    priceTicker.setText(String.format(Locale.GERMANY, "%.2f $", walletGain));
                }
            }

            @Override
            public void onPop(View view, int i) {
                // Clearing the image when the peek closes lets the loader drop the bitmap until
                // the next peek.
                ImageLoader.with(Aviator.this).clear(peekImageView);
            }
        });
    }

    //sounds (open, spin, prize)
    private void playOpenSound() {
        // When crate sounds are muted nothing is created, so the field keeps whatever the last
        // release left, which is null.
        if (muteCrate == 0) {
            openSpinPlayer = MediaPlayer.create(Aviator.this, R.raw.open_spin_sound);
            openSpinPlayer.setVolume((1.5f - volumeOffset), (1.5f - volumeOffset)); //correct log
            openSpinPlayer.start();
        }
    }

    private void playSpinSound() {
        if (muteCrate == 0) {
            spinPlayer = MediaPlayer.create(Aviator.this, R.raw.open_spin_sound);
            spinPlayer.setVolume((1.5f - volumeOffset), (1.5f - volumeOffset)); //correct log
            spinPlayer.start();
        }
    }

    private void playPrizeSound() {
        if (muteCrate == 0) {
            prizePlayer = MediaPlayer.create(Aviator.this, R.raw.prize_sound);
            prizePlayer.setVolume((1.2f - volumeOffset), (1.2f - volumeOffset)); //correct log
            // Loops until the settle spin starts or releaseMedia runs; pauseMedia only pauses it,
            // so it survives a pause, unlike the spin players.
            prizePlayer.setLooping(true);
            prizePlayer.start();
        }
    }

    //what happens when app is paused, resumed
    private void pauseMedia() {
        // A spin player that is no longer playing has finished: it is released, so that
        // resumeMedia does not play it again.
        if (openSpinPlayer != null) {
            if (openSpinPlayer.isPlaying()) {
                openSpinPlayer.pause();
                openSpinPosition = openSpinPlayer.getCurrentPosition();
            } else {
                openSpinPlayer.release();
                openSpinPlayer = null;
            }
        }
        if (spinPlayer != null) {
            if (spinPlayer.isPlaying()) {
                spinPlayer.pause();
                spinPosition = spinPlayer.getCurrentPosition();
            } else {
                spinPlayer.release();
                spinPlayer = null;
            }
        }
        // The prize player is only paused and never released here, so resumeMedia restarts it from
        // prizePosition.
        if (prizePlayer != null) {
            if (prizePlayer.isPlaying()) {
                prizePlayer.pause();
                prizePosition = prizePlayer.getCurrentPosition();
            }
        }
        // Music is paused only when the screen is off; a missing PowerManager also counts as
        // screen off.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOff = powerManager == null || !powerManager.isScreenOn();
        if (isScreenOff) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    /**
     * Restarts each player that survived pauseMedia from its saved position and asks the music
     * service to resume, then replays a pulse on whichever image is showing.
     */
    private void resumeMedia() {
        if (openSpinPlayer != null) {
            if (!openSpinPlayer.isPlaying()) {
                openSpinPlayer.seekTo(openSpinPosition);
                openSpinPlayer.start();
            }
        }
        if (spinPlayer != null) {
            if (!spinPlayer.isPlaying()) {
                spinPlayer.seekTo(spinPosition);
                spinPlayer.start();
            }
        }
        if (prizePlayer != null) {
            if (!prizePlayer.isPlaying()) {
                prizePlayer.seekTo(prizePosition);
                prizePlayer.start();
            }
        }
        // Runs even when music is turned off, since musicService is then never bound and stays
        // null.
        if (musicService != null) {
            musicService.resumeMusic();
        }

        //resume simulation state
        if (crateVisible)
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.crateImage));
        else
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.prizeImage));
    }


    /**
     * prizePlayer is left alone, so the looping prize sound keeps playing after the crate spin,
     * which calls this right after playPrizeSound.
     */
    private void stopSpinSounds() {
        // A player that is still playing is stopped. Finished players are released and nulled too.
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
     * Each finally block nulls its field even if stop, reset or release throws, though such an
     * exception still leaves this method.
     */
    private void releaseMedia() {
        //onDestroy
        if (this.openSpinPlayer != null) {
            try {
                this.openSpinPlayer.stop();
                this.openSpinPlayer.reset();
                this.openSpinPlayer.release();
            } finally {
                this.openSpinPlayer = null;
            }
        }
        if (this.spinPlayer != null) {
            try {
                this.spinPlayer.stop();
                this.spinPlayer.reset();
                this.spinPlayer.release();
            } finally {
                this.spinPlayer = null;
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
        // Unbinds first, then stops the service; stopService also runs when toggle is 1 and the
        // service was never started.
        unbindMusicService();
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(Aviator.this, MusicService.class);
        stopService(serviceIntent);
    }

    //spotlight : shows hints about ticker areas next to wallet & bp
    private void showSpotlight() {
        // Returns at once when the hint was started earlier in this launch or stored by an earlier
        // one. It is first reached at the end of the first crate spin.
        if (spotlightShown == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int displayWidth = displayMetrics.widthPixels;
            int displayHeight = displayMetrics.heightPixels;
            int xHookPosition, yHookPosition, targetHeight;
            float r1, r2;

            //set sizes
            if (displayWidth == 480 && displayHeight == 800) {
                // Positions are chosen by exact screen size; a 480 x 800 screen gives an x of 68
                // and a y of 350.
                xHookPosition = (displayWidth / 7);
                yHookPosition = (displayHeight / 2) - 50;
                r1 = 150;
                r2 = 65;
            } else if (displayWidth == 720 || (displayWidth == 768 && displayHeight == 1280)) {
                // Any screen 720 pixels wide lands here, whatever its height.
                xHookPosition = (displayWidth / 7);
                yHookPosition = (displayHeight / 2) - 90;
                r1 = 220;
                r2 = 80;
            } else if (displayWidth >= 1080 && displayHeight >= 1920) {
                // A 1080 x 1920 screen gives an x of 154, a y of 800 and circle radii of 420 and
                // 170.
                xHookPosition = (displayWidth / 7);
                yHookPosition = (displayHeight / 2) - 160;
                r1 = 420;
                r2 = 170;
            } else {
                xHookPosition = (displayWidth / 7);
                yHookPosition = (displayHeight / 2) - 120;
                r1 = 320;
                r2 = 120;
            }

            // The BP and wallet targets sit in the top strip; 1920 / 24 puts them 80 pixels down.
            targetHeight = displayHeight / 24;


            // The first target is centred horizontally at yHookPosition, over the circle that a
            // long press opens details for.
            SimpleTarget targetCenter = new SimpleTarget.Builder(this).setDuration(500L).setPoint(displayWidth / 2, yHookPosition).setShape(new Circle(r1)).setTitle("Press and hold").setDescription("To see details about your item!").build();
            SimpleTarget targetBP = new SimpleTarget.Builder(this).setDuration(500L).setPoint(xHookPosition, targetHeight).setShape(new Circle(r2)).setTitle("Battle Points").setDescription("Tap here to convert your BP into keys!").build();
            // The wallet target is right of centre; on a 1080-wide screen it is 540 + 154 * 2.5 =
            // 925.
            SimpleTarget targetWallet = new SimpleTarget.Builder(this).setDuration(500L).setPoint((displayWidth / 2) + ((displayWidth / 7) * 2.5f), targetHeight).setShape(new Circle(r2)).setTitle("Wallet").setDescription("Tap here to convert your money into keys!").build();

            Spotlight.with(this).setOverlayColor(R.color.spotlight).setDuration(1000L).setAnimation(new DecelerateInterpolator(2f)).setTargets(targetCenter, targetBP, targetWallet).setClosedOnTouchedOutside(true).setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {

                @Override
                public void onStarted() {
                    // Setting the flag at the start rather than the end means the hint is not
                    // shown twice in one launch, even if it never ends.
                    spotlightShown = 1;

                }

                @Override
                public void onEnded() {
                    //save spotlight state
                    SharedPreferences MySpotlight = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                    // The state is written only when the spotlight ends, so a hint cut short by
                    // the process stopping will show again next launch.
                    SharedPreferences.Editor MySpotlightEditor = MySpotlight.edit();
                    MySpotlightEditor.putInt("Spotlight", spotlightShown);
                    MySpotlightEditor.apply();
                }
            }).start();
        }
    }

    //detach listeners before the activity is destroyed
    private void detachListeners() {
        // Runs from onDestroy and relies on openButton and peekView having been set in onCreate.
        openButton.setOnClickListener(null);
        peekView.setOnGeneralActionListener(null);
        if (rollSpin != null)
            rollSpin.setAnimationListener(null);
        if (settleSpin != null)
            settleSpin.setAnimationListener(null);
        if (idleSpin != null)
            idleSpin.setAnimationListener(null);
        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);
        // screenMonitor exists only when music was on at onCreate, so the same check guards it
        // here.
        if (toggle == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    //key conversion hints and click handling on wallet & bp
    private void setupClickListeners() {
        // The wallet and BP labels route to this activity's onClick, which dispatches by view id.
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    /**
     * Three outcomes: under 500 only the shortfall is shown, the first press at 500 or more only
     * warns, and the second press converts 500 into one key.
     */
    private void showWalletHint() {
        // For a wallet of 480.25 the shortfall is 19.75, shown as " 19,75$".
        if (wallet < 500) {
            float walletDiff = 500.00f - wallet;
            String walletDiffText = String.format(Locale.GERMANY, " %.2f$", walletDiff);

            Toast walletMessage;
            // From KitKat up a styled toast is shown; older versions fall back to a plain toast,
            // partly with string resources instead of the literal text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                walletMessage = StyledToast.makeText(this, "You need" + walletDiffText + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            else
                walletMessage = Toast.makeText(getApplicationContext(), "You need" + walletDiffText + " more to get a KEY!", Toast.LENGTH_LONG);
            walletMessage.show();
        }

        // A press under 500 leaves walletPressCount untouched, so a warning armed earlier stays
        // armed.
        if (walletPressCount == 0 && wallet >= 500) {
            Toast walletTwice;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                walletTwice = StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            else
                walletTwice = Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT);
            walletTwice.show();
            walletPressCount++;
        } else if (walletPressCount >= 1 && wallet >= 500) {
            Toast walletThanks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                walletThanks = StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            else
                walletThanks = Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT);
            walletThanks.show();

            // For a wallet of 620.40 this leaves 120.40; walletAtStart moves by the same amount so
            // walletGain keeps its meaning.
            wallet = wallet - 500;
            walletAtStart = walletAtStart - 500;
            keys = keys + 1;
            walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
            walletPressCount = 0;

            //save updated value to wallet
            SharedPreferences MyWalletPrefs = getSharedPreferences("MyWallet", MODE_PRIVATE);
            // Wallet and keys are saved at once here instead of waiting for saveCounters in
            // onPause.
            SharedPreferences.Editor MyWalletEditor = MyWalletPrefs.edit();
            MyWalletEditor.putFloat("wallet", wallet);
            MyWalletEditor.apply();

            SharedPreferences MyKeysPrefs = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor MyKeysEditor = MyKeysPrefs.edit();
            MyKeysEditor.putInt("keys", keys);
            MyKeysEditor.apply();
        }
    }

    private void showBpHint() {
        // Computed before the check; with 58,500 BP this is 41,500 with US grouping, and at
        // 100,000 or more the value is unused.
        int bpNeeded = 100000 - bp;
        String bpNeededMessage = String.format(getString(R.string.neededBP), formatNumber(bpNeeded));
        if (bp < 100000) {
            Toast bpMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                bpMessage = StyledToast.makeText(Aviator.this, bpNeededMessage + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            else
                bpMessage = Toast.makeText(getApplicationContext(), bpNeededMessage + " BP more to get a KEY!", Toast.LENGTH_LONG);
            bpMessage.show();
        }
        if (bpPressCount == 0 && bp >= 100000) {
            Toast bpTwice;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                bpTwice = StyledToast.makeText(Aviator.this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            else
                bpTwice = Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT);
            bpTwice.show();
            bpPressCount++;
        } else if (bpPressCount >= 1 && bp >= 100000) {
            Toast bpThanks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                bpThanks = StyledToast.makeText(Aviator.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            else
                bpThanks = Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT);
            bpThanks.show();

            // For 130,000 BP this leaves 30,000, shown as "30,000" through formatNumber.
            bp = bp - 100000;
            keys = keys + 1;
            bpText = String.format(getString(R.string.BP), formatNumber(bp));
            bpLabel.setText(bpText);
            bpPressCount = 0;

            //save prefs for BP and keys
            SharedPreferences MybPPrefs = getSharedPreferences("MybP", MODE_PRIVATE);
            // BP and keys are saved at once, as with the wallet conversion.
            SharedPreferences.Editor MybPEditor = MybPPrefs.edit();
            MybPEditor.putInt("bP", bp);
            MybPEditor.apply();

            SharedPreferences MyKeysPrefs = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor MyKeysEditor = MyKeysPrefs.edit();
            MyKeysEditor.putInt("keys", keys);
            MyKeysEditor.apply();
        }
    }

    //prefs
    private void loadPreferences() {

        // Each setting lives in its own preferences file. A missing value reads as 0, which means
        // music, crate sounds, effects and ads on, the short-spin mode, and a spotlight not yet
        // shown.
        SharedPreferences MyWalletPrefs = getSharedPreferences("MyWallet", MODE_PRIVATE);
        wallet = MyWalletPrefs.getFloat("wallet", 0.00f);

        //get battle points
        SharedPreferences MybPPrefs = getSharedPreferences("MybP", MODE_PRIVATE);
        bp = MybPPrefs.getInt("bP", 0);

        //get purchase status
        SharedPreferences MyPurchasePrefs = getSharedPreferences("MyPurchase", MODE_PRIVATE);
        purchase = MyPurchasePrefs.getInt("purchase", 0);

        //get keys value
        SharedPreferences MyKeysPrefs = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keys = MyKeysPrefs.getInt("keys", 0);

        //get spotlight status from prefs
        SharedPreferences MySpotlightPrefs = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = MySpotlightPrefs.getInt("Spotlight", 0);

        //get music toggle status
        SharedPreferences MyTogglePrefs = getSharedPreferences("MyToggle", MODE_PRIVATE);
        toggle = MyTogglePrefs.getInt("toggle", 0);

        //get mute status for crate sounds
        SharedPreferences MyMuteCratePrefs = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        muteCrate = MyMuteCratePrefs.getInt("MuteCrate", 0);

        //get gameplay mode
        SharedPreferences MyGameplayPrefs = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplay = MyGameplayPrefs.getInt("gameplay", 0);

        //get effects
        SharedPreferences MyFirePrefs = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireOff = MyFirePrefs.getInt("fire", 0);
        SharedPreferences MySparkPrefs = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparksOff = MySparkPrefs.getInt("spark", 0);
        SharedPreferences MyStars = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsOff = MyStars.getInt("stars", 0);
    }

    private void loadCounters() {
        // Runs on AsyncTask's serial background executor, so the counters may still read 0 just
        // after onCreate returns; saveCounters uses the same executor, so a save queued in onPause
        // runs after this load.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //load drop counters
                SharedPreferences MyAviatorPrefs = getSharedPreferences("A1", MODE_PRIVATE);
                dropCount1 = MyAviatorPrefs.getInt("a1", 0);
                MyAviatorPrefs = getSharedPreferences("A2", MODE_PRIVATE);
                dropCount2 = MyAviatorPrefs.getInt("a2", 0);
                MyAviatorPrefs = getSharedPreferences("A3", MODE_PRIVATE);
                dropCount3 = MyAviatorPrefs.getInt("a3", 0);
                MyAviatorPrefs = getSharedPreferences("A4", MODE_PRIVATE);
                dropCount4 = MyAviatorPrefs.getInt("a4", 0);
                MyAviatorPrefs = getSharedPreferences("A5", MODE_PRIVATE);
                dropCount5 = MyAviatorPrefs.getInt("a5", 0);
                MyAviatorPrefs = getSharedPreferences("A6", MODE_PRIVATE);
                dropCount6 = MyAviatorPrefs.getInt("a6", 0);
                MyAviatorPrefs = getSharedPreferences("A7", MODE_PRIVATE);
                dropCount7 = MyAviatorPrefs.getInt("a7", 0);
                MyAviatorPrefs = getSharedPreferences("A8", MODE_PRIVATE);
                dropCount8 = MyAviatorPrefs.getInt("a8", 0);
                MyAviatorPrefs = getSharedPreferences("A9", MODE_PRIVATE);
                dropCount9 = MyAviatorPrefs.getInt("a9", 0);
                MyAviatorPrefs = getSharedPreferences("A10", MODE_PRIVATE);
                dropCount10 = MyAviatorPrefs.getInt("a10", 0);
                MyAviatorPrefs = getSharedPreferences("A11", MODE_PRIVATE);
                dropCount11 = MyAviatorPrefs.getInt("a11", 0);
                MyAviatorPrefs = getSharedPreferences("A12", MODE_PRIVATE);
                dropCount12 = MyAviatorPrefs.getInt("a12", 0);
                MyAviatorPrefs = getSharedPreferences("A13", MODE_PRIVATE);
                dropCount13 = MyAviatorPrefs.getInt("a13", 0);
                MyAviatorPrefs = getSharedPreferences("A14", MODE_PRIVATE);
                dropCount14 = MyAviatorPrefs.getInt("a14", 0);
                MyAviatorPrefs = getSharedPreferences("A15", MODE_PRIVATE);
                dropCount15 = MyAviatorPrefs.getInt("a15", 0);
                MyAviatorPrefs = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                inventoryCounter = MyAviatorPrefs.getInt("inventoryCounter", 0);
                MyAviatorPrefs = getSharedPreferences("AviatorCounter", MODE_PRIVATE);
                aviatorCounter = MyAviatorPrefs.getInt("aviatorCounter", 0);
            }
        });
    }

    /**
     * Queued from onPause; besides the drop counters it also stores wallet and bp, so money and BP
     * earned from crates reach storage only here or at a key conversion.
     */
    private void saveCounters() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //save drop counters
                SharedPreferences MyAviatorPrefs = getSharedPreferences("A1", MODE_PRIVATE);
                SharedPreferences.Editor MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a1", dropCount1);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A2", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a2", dropCount2);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A3", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a3", dropCount3);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A4", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a4", dropCount4);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A5", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a5", dropCount5);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A6", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a6", dropCount6);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A7", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a7", dropCount7);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A8", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a8", dropCount8);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A9", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a9", dropCount9);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A10", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a10", dropCount10);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A11", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a11", dropCount11);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A12", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a12", dropCount12);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A13", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a13", dropCount13);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A14", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a14", dropCount14);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("A15", MODE_PRIVATE);
                MyAviatorEditor = MyAviatorPrefs.edit();
                MyAviatorEditor.putInt("a15", dropCount15);
                MyAviatorEditor.apply();
                MyAviatorPrefs = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                SharedPreferences.Editor MyInventoryCounterEditor = MyAviatorPrefs.edit();
                MyInventoryCounterEditor.putInt("inventoryCounter", inventoryCounter);
                MyInventoryCounterEditor.apply();
                MyAviatorPrefs = getSharedPreferences("AviatorCounter", MODE_PRIVATE);
                SharedPreferences.Editor MyAviatorCounterEditor = MyAviatorPrefs.edit();
                MyAviatorCounterEditor.putInt("aviatorCounter", aviatorCounter);
                MyAviatorCounterEditor.apply();

                SharedPreferences MyWalletPrefs = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor MyWalletEditor = MyWalletPrefs.edit();
                MyWalletEditor.putFloat("wallet", wallet);
                MyWalletEditor.apply();

                SharedPreferences MybPPrefs = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor MybPEditor = MybPPrefs.edit();
                MybPEditor.putInt("bP", bp);
                MybPEditor.apply();
            }
        });
    }

    //text format
    private String formatNumber(int number) {
        // US grouping with commas, so 100000 becomes "100,000" whatever the device locale.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        return (formatter.format(number));
    }

    //assign a prize based on rotation angle
    private void assignPrize(int angle) {
        // Slices are 24 degrees wide from 12 up: slice n for n from 2 to 15 covers 12 + 24 * (n -
        // 2) up to but not including 36 + 24 * (n - 2). The open click passes 360 - (targetAngle %
        // 360), which is 1 to 360, so exactly one branch matches and one drop counter is raised
        // per call; for example 1000 % 360 = 280 gives 80, prize 4.
        if ((angle >= 12) && (angle < 36)) {
            prizeIndex = 2;
            dropCount2++;
        }
        if ((angle >= 36) && (angle < 60)) {
            prizeIndex = 3;
            dropCount3++;
        }
        if ((angle >= 60) && (angle < 84)) {
            prizeIndex = 4;
            dropCount4++;
        }
        if ((angle >= 84) && (angle < 108)) {
            prizeIndex = 5;
            dropCount5++;
        }
        if ((angle >= 108) && (angle < 132)) {
            prizeIndex = 6;
            dropCount6++;
        }
        if ((angle >= 132) && (angle < 156)) {
            prizeIndex = 7;
            dropCount7++;
        }
        if ((angle >= 156) && (angle < 180)) {
            prizeIndex = 8;
            dropCount8++;
        }
        if ((angle >= 180) && (angle < 204)) {
            prizeIndex = 9;
            dropCount9++;
        }
        if ((angle >= 204) && (angle < 228)) {
            prizeIndex = 10;
            dropCount10++;
        }
        if ((angle >= 228) && (angle < 252)) {
            prizeIndex = 11;
            dropCount11++;
        }
        if ((angle >= 252) && (angle < 276)) {
            prizeIndex = 12;
            dropCount12++;
        }
        if ((angle >= 276) && (angle < 300)) {
            prizeIndex = 13;
            dropCount13++;
        }
        if ((angle >= 300) && (angle < 324)) {
            prizeIndex = 14;
            dropCount14++;
        }
        if ((angle >= 324) && (angle < 348)) {
            prizeIndex = 15;
            dropCount15++;
        }
        // Prize 1 is the only slice that wraps past 0. It covers 348–360 and 0–11, 24° in total
        // like the others.
        if (((angle >= 348) && (angle <= 360)) || ((angle >= 0) && (angle < 12))) {
            // The value 360 comes from a targetAngle that is a whole number of turns, such as
            // 1080, and lands in this slice.
            prizeIndex = 1;
            dropCount1++;
        }
    }

    //adds the prize value to the wallet
    private void addWalletGain() {
        // prizeIndex 0 matches no case and adds nothing; each value is added as a double and
        // narrowed back to float, so the wallet carries float rounding.
        switch (prizeIndex) {
            case 1:
                wallet = (float) (wallet + 45.61);
                break;
            case 2:
                wallet = (float) (wallet + 24.93);
                break;
            case 3:
                wallet = (float) (wallet + 10.72);
                break;
            case 4:
                wallet = (float) (wallet + 6.25);
                break;
            case 5:
                wallet = (float) (wallet + 5.99);
                break;
            case 6:
                wallet = (float) (wallet + 2.22);
                break;
            case 7:
                wallet = (float) (wallet + 2.42);
                break;
            case 8:
                wallet = (float) (wallet + 0.53);
                break;
            case 9:
                wallet = (float) (wallet + 0.24);
                break;
            case 10:
                wallet = (float) (wallet + 0.59);
                break;
            case 11:
                wallet = (float) (wallet + 0.11);
                break;
            case 12:
                wallet = (float) (wallet + 0.26);
                break;
            case 13:
                wallet = (float) (wallet + 0.52);
                break;
            case 14:
                wallet = (float) (wallet + 0.13);
                break;
            case 15:
                wallet = (float) (wallet + 0.14);
                break;
        }
        // walletAtStart is reset when a prize is collected and lowered with the wallet when a key
        // is bought, so walletGain is the value of this crate alone. For example, a wallet of
        // 10.00 plus prize 1 gives 55.61, so the gain is 45.61.
        walletGain = wallet - walletAtStart;
        // Re-registers the peek listener after the gain changes.
        setPeekListener();
    }

    //starts the crate-opening spin
    private void startCrateSpin() {
        // Turns the circle from 0 to targetAngle over 5 seconds, slowing towards the end;
        // fillAfter holds it at targetAngle, where the settle spin starts from.
        rollSpin = new RotateAnimation(0f, targetAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rollSpin.setDuration(5000);
        rollSpin.setFillAfter(true);
        rollSpin.setRepeatCount(0);
        rollSpin.setRepeatMode(0);
        rollSpin.setInterpolator(new DecelerateInterpolator());

        rollSpin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (sparksOff == 0)
                    startSparkEffect(); //spark effect

                // The crate is copied onto the shimmer view and the plain crate image is cleared
                // 50 ms later, so the shimmering copy replaces it on screen.
                ImageLoader.with(Aviator.this).load(R.drawable.aviator_crate).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate)); //puts crate on ShimmerView
                shimmerCrate.startShimmer();

                // The Handler is made on the main thread inside the animation callback, so the
                // timer thread posts the view change back to it; the timer cancels itself so its
                // thread ends after its single run.
                Handler handler = new Handler();
                Timer timer = new Timer();
                TimerTask doAsyncTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                ImageLoader.with(Aviator.this).clear(crateImageView);
                            }
                        });
                    }
                };
                timer.schedule(doAsyncTask, 50); //time delay

                //crate-bp logic
                bpIndex = bpIndex + 1;
                // The first opening adds 700, the next ones 1,400, 2,800, 4,200 and 5,400, and the
                // sixth and every later one 7,000; after six openings bp has grown by 21,500.
                int[] bpEntries = new int[]{0, 700, 1400, 2800, 4200, 5400, 7000};
                if (bpIndex <= 5)
                    bp = bp + bpEntries[bpIndex];
                else
                    bp = bp + bpEntries[6];

                bpText = String.format(getString(R.string.BP), formatNumber(bp));
                bpLabel.setText(bpText);

                // step is now odd, so until the settle spin ends a click takes the collect branch.
                step++;
                cratesOpened++;

                // While this is false, a click during the spin only sets the red "GET CRATE" look.
                canOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An ad is shown at most once per crate end, and only after at least two open
                // clicks since the last ad shown.
                if (adAttempts >= 2)
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        adAttempts = 0;
                    }

                showSpotlight();
                // The prize was fixed by assignPrize before the spin began, so this only adds its
                // value and refreshes walletGain.
                addWalletGain();

                if (sparksOff == 0)
                    sparkParticles.stopEmitting(); //stop spark effect

                shimmerCrate.stopShimmer(); //stops shimmer effect on crate
                shimmerCircle.startShimmer(); //starts circle shimmer
                shimmerCircle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).playOn(findViewById(R.id.shimmer_crate));

                //puts prize on the prize image
                Handler handler = new Handler();
                // After 150 ms, giving the crate's zoom-out a head start, the shimmer copy is
                // cleared and the prize zooms in.
                Timer timer = new Timer();
                TimerTask doAsyncTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                //performing operation
                                ImageLoader.with(Aviator.this).clear((View) findViewById(R.id.shimmer_crate));
                                ImageLoader.with(Aviator.this).load(prizeDrawables[prizeIndex]).thumbnail(0.5f).apply(glideOptions).into(prizeImageView);
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                };

                timer.schedule(doAsyncTask, 150); //time delay

                //controls the ticker animation on wallet
                walletLabel.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

                // These flags let the next click collect the prize. playPrizeSound runs before
                // stopSpinSounds, which releases only the open and spin players.
                canOpen = true;
                prizeReady = true;
                crateVisible = false;
                spinPhase++;
                playPrizeSound();
                stopSpinSounds();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImageView.startAnimation(rollSpin);
    }

    //ends spin and stops on correct position; position is determined by pickAngleShort or pickAngleLong
    private void startPrizeSpin() {
        // Starts at targetAngle, where the crate spin left the circle, and turns linearly in 1
        // second to endAngle; from 1000 to 1080 it turns forward 80 degrees, from 800 to 720 back
        // 80.
        settleSpin = new RotateAnimation(targetAngle, endAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        settleSpin.setDuration(1000);
        settleSpin.setFillAfter(true);
        settleSpin.setRepeatCount(0);
        settleSpin.setRepeatMode(0);
        settleSpin.setInterpolator(new LinearInterpolator());

        settleSpin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (sparksOff == 0)
                    startSparkEffectSmall(); //spark effect

                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).playOn(findViewById(R.id.prizeImage));
                //puts crate back
                Handler handler = new Handler();
                // The prize zooms out while, 50 ms later, the crate is loaded onto the shimmer
                // view and zoomed in.
                Timer timer = new Timer();
                TimerTask doAsyncTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                //performing operation
                                ImageLoader.with(Aviator.this).clear(prizeImageView);
                                ImageLoader.with(Aviator.this).load(R.drawable.aviator_crate).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_crate));
                            }
                        });
                    }
                };
                timer.schedule(doAsyncTask, 50); //time delay

                shimmerCrate.startShimmer(); //starts shimmer effect
                shimmerCircle.stopShimmer(); //stops shimmer effect on circle
                shimmerCircle.setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_circle));

                // Cleared at the start so that a further click during this spin does not start
                // another settle spin.
                prizeReady = false;
                spinPhase = 0;
                // The prize player is released here only if it is still playing.
                if (prizePlayer != null) {
                    if (prizePlayer.isPlaying()) {
                        prizePlayer.stop();
                        prizePlayer.reset();
                        prizePlayer.release();
                        prizePlayer = null;
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (sparksOff == 0)
                    sparkParticlesShort.stopEmitting(); //stop spark effect
                shimmerCrate.stopShimmer(); //stops shimmer effect on crate
                // The plain crate image is reloaded and the shimmer copy cleared 50 ms later,
                // reversing the swap made at the crate spin start.
                ImageLoader.with(Aviator.this).load(R.drawable.aviator_crate).thumbnail(0.5f).apply(glideOptions).into(crateImageView);

                //clears ShimmerView and pulses the crate
                Handler handler = new Handler();
                Timer timer = new Timer();
                TimerTask doAsyncTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                //performing operation
                                ImageLoader.with(Aviator.this).clear((View) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                };
                timer.schedule(doAsyncTask, 50); //time delay

                // step is even again, so the next click opens a new crate.
                step++;
                crateVisible = true;
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImageView.startAnimation(settleSpin);
    }

    //idle spin that starts when the app is started
    private void startIdleSpin() {
        // startDegree is 1207 to 1276, so the circle turns back 127 to 196 degrees to 1080 over
        // 1.5 seconds and ends in the orientation the crate spin later starts from.
        Random rand = new Random();
        int startDegree = rand.nextInt(70) + 1207;
        idleSpin = new RotateAnimation(startDegree, 1080f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        idleSpin.setDuration(1500);
        idleSpin.setFillAfter(true);
        idleSpin.setRepeatCount(0);
        idleSpin.setRepeatMode(0);
        idleSpin.setInterpolator(new LinearInterpolator());

        idleSpin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                playSpinSound();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ads are first requested here, after the idle spin, and only when purchase is 0.
                if (purchase == 0)
                    setupAds();
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImageView.startAnimation(idleSpin);
    }

    //fire effect attached to hook
    private void startFireEffects() {
        // Three emitters share fire_hook as parent and differ in drawable, angle range, scale and
        // fade; they run only if fireOff is 0 and start from the first onStart's delayed task.
        SparkEmitter fireRight = new SparkEmitter(this, 4, R.drawable.animated_fire_right, 4_000, R.id.fire_hook);
        fireRight.setScaleRange(0.70f, 1.2f); // Set scale (multiplied by actual size)
        fireRight.setSpeedAndAngleRange(0.045f, 0.06f, 130, 270); // Set speed and angle range (angle:0-360)
        fireRight.setRotationSpeedRange(90f, 180f); //  Rotate initial(to face down)
        fireRight.setAcceleration(0.00000040f, 270); //  Set gravity
        fireRight.setFadeOut(1_000L, new AccelerateInterpolator());
        fireRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fireCenter = new SparkEmitter(this, 4, R.drawable.animated_fire_center, 4_000, R.id.fire_hook);
        fireCenter.setScaleRange(0.70f, 1.2f); // Set scale (multiplied by actual size)
        fireCenter.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360); // Set speed and angle range (angle:0-360)
        fireCenter.setRotationSpeedRange(90f, 180f); //  Rotate initial(to face down)
        fireCenter.setAcceleration(0.00000040f, 270); //  Set gravity
        fireCenter.setFadeOut(1_000L, new AccelerateInterpolator());
        fireCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fireLeft = new SparkEmitter(this, 4, R.drawable.animated_fire_left, 4_000, R.id.fire_hook);
        fireLeft.setScaleRange(0.65f, 0.80f); // Set scale (multiplied by actual size)
        fireLeft.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320); // Set speed and angle range (angle:0-360)
        fireLeft.setRotationSpeedRange(90f, 180f); //  Rotate initial(to face down)
        fireLeft.setAcceleration(0.00000040f, 270); //  Set gravity
        fireLeft.setFadeOut(900L, new AccelerateInterpolator());
        fireLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    //spark effect on crate
    private void startSparkEffect() {
        // A new emitter is made for each crate spin; onAnimationEnd of the crate spin calls
        // stopEmitting on the one created here.
        sparkParticles = new SparkEmitter(this, 45, R.drawable.animated_spark, 300, R.id.particle_hook);
        sparkParticles.setScaleRange(0.70f, 1.30f); // Set scale (multiplied by actual size)
        sparkParticles.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360); // Set speed and angle range (angle:0-360)
        sparkParticles.setRotationSpeedRange(90f, 180f); //  Rotate initial(to face down)
        sparkParticles.setInitialRotationRange(0, 360); // Add rotation particle effect
        sparkParticles.setAcceleration(0.00013f, 180); //  Set gravity
        sparkParticles.setFadeOut(200L, new AccelerateInterpolator());
        sparkParticles.oneShot(findViewById(R.id.spark_particle), 45);
    }

    //short spark effect on crate
    private void startSparkEffectSmall() {
        // Fewer particles with a shorter life than the crate-spin effect; the settle spin's end
        // stops it.
        sparkParticlesShort = new SparkEmitter(this, 30, R.drawable.animated_spark, 250, R.id.particle_hook);
        sparkParticlesShort.setScaleRange(0.70f, 1.30f); // Set scale (multiplied by actual size)
        sparkParticlesShort.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360); // Set speed and angle range (angle:0-360)
        sparkParticlesShort.setRotationSpeedRange(90f, 180f); //  Rotate initial(to face down)
        sparkParticlesShort.setInitialRotationRange(0, 360); // Add rotation particle effect
        sparkParticlesShort.setAcceleration(0.00013f, 180); //  Set gravity
        sparkParticlesShort.setFadeOut(200L, new AccelerateInterpolator());

        sparkParticlesShort.oneShot(findViewById(R.id.spark_particle), 30);
    }

    //on back pressed method
    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity on its own. The first press fades
        // in the overlay and one second later opens SelectCrateActivity and finishes this one;
        // later presses do nothing.
        if (backPressCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));
            Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsyncTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Aviator.this, SelectCrateActivity.class);
                            startActivity(intent);
                            finish();
                            ScreenTransition.animate(Aviator.this); //transition animation
                        }
                    });
                }
            };
            timer.schedule(doAsyncTask, 1000); //time delay

            backPressCount++;
        }
    }

    //checks if key conversion is possible
    @Override
    public void onClick(View view) {
        // Only the BP label and the wallet area are registered with this listener, in
        // setupClickListeners.
        switch (view.getId()) {
            case R.id.BP_label:
                showBpHint();
                break;
            case R.id.wallet_and_text:
                showWalletHint();
                break;
            default:
                break;
        }
    }

    //lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);

        //interstitial ad
        interstitialAd =
                new InterstitialAd(this);
        // Only the ad unit is set here; ads are loaded later, after the idle spin.
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        // Preferences are read first because the later steps depend on toggle, wallet, bp and the
        // effect flags.
        loadPreferences();
        // Runs in the background, so the drop counters may arrive after onCreate has finished.
        loadCounters();

        // Must be set before bindViews and every other image load that applies it.
        glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);

        shimmerCrate = findViewById(R.id.shimmer_view_crate);
        shimmerCircle = findViewById(R.id.shimmer_circle);

        // Until the first collect, walletGain is measured from the stored wallet.
        walletAtStart = wallet;
        randomAngle = new Random(); //this is for large spins angle
        randomSide = new Random(); //this is for small spins angle side

        //initiate music service
        if (toggle == 0) {
            // Binding and starting happen only with music on; the service is both bound and
            // started, and releaseMedia undoes both.
            bindMusicService();
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(Aviator.this, MusicService.class);
            startService(serviceIntent);
        }

        //find required views and prepare them
        bindViews();

        //ticker stuff
        setupTickers();

        // Typefaces are created after setupTickers, which assigns the labels, and before
        // setupPeekView, which uses overpassTypeface.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        overpassTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
        bpLabel.setTypeface(tf);
        walletLabel.setTypeface(tf);

        //screen monitor pauses the music
        if (toggle == 0) {
            // The monitor only exists when music is on and is stopped again in detachListeners.
            screenMonitor = new ScreenStateMonitor(Aviator.this);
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

        //setup the peek & pop view
        setupPeekView();

        //start idle spin
        startIdleSpin();

        //open or collect
        openButton = findViewById(R.id.btn_open);
        // Must come after openButton is found, since the press effect is applied to it.
        setupClickListeners();

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Even step means no opening is in progress: pick the angle, fix the prize, start
                // the spin, then raise adAttempts and crateIndex.
                if (step % 2 == 0) { //if step is even, then open crate
                    if (gameplay == 0) {
                        pickAngleShort();
                    } else {
                        pickAngleLong();
                    }
                    // For targetAngle 1000 this passes 360 - 280 = 80, which assignPrize maps to
                    // prize 4.
                    assignPrize(360 - (targetAngle % 360)); //assign the proper prize based on stopping position of circleImage
                    startCrateSpin();
                    playOpenSound();
                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uF112");
                    adAttempts++;
                    crateIndex++;

                    //for updating Inventory
                    if (inventoryCounter == 0)
                        inventoryCounter = inventoryCounter + 1;

                    //for updating Aviator level
                    if (aviatorCounter == 0)
                        aviatorCounter = aviatorCounter + 1;

                } else {
                    // Without a ready prize, which happens during either spin, a click only sets
                    // the button's look.
                    if (prizeReady) {
                        startPrizeSpin();
                        //Peek & Pop
                        setPeekListener();
                        // The collected prize becomes part of the starting wallet, so the next
                        // walletGain counts only the next prize.
                        walletAtStart = wallet;
                        playSpinSound();
                    }

                    // canOpen is false only during the crate spin, so this shows the red "GET
                    // CRATE" look then and "OPEN CRATE" otherwise.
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
        // Listeners come off before media and the service are released.
        detachListeners();
        releaseMedia();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Spin sounds that have finished are released here, and the music pauses only when the
        // screen is off.
        pauseMedia();
        // Queues the save on the background executor; drop counts, wallet and bp are all written.
        saveCounters();
        ImageLoader.with((Context) this).pauseRequests();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the paused sounds and the music, and pulses the visible image.
        resumeMedia();
        ImageLoader.with((Context) this).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stars animate only when starsOff is 0, and only from Lollipop up.
        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView objectBigStar = findViewById(R.id.stars_white);
                objectBigStar.onStart();
            }
        }

        //delayed first appearance of the crate and fire effects
        if (firstStart) {
            // Only the first onStart schedules this; 150 ms later it starts the fire effects if
            // enabled, shows the crate with a zoom and clears firstStart.
            Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask doAsyncTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            //performing operation
                            if (fireOff == 0)
                                startFireEffects();
                            firstStart = false;
                            ImageLoader.with(Aviator.this).load(R.drawable.aviator_crate).thumbnail(0.5f).apply(glideOptions).into(crateImageView);
                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).playOn(findViewById(R.id.crateImage));
                        }
                    });
                }
            };
            timer.schedule(doAsyncTask, 150); //time delay
        }
        //delayed task with no work
        Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        };
        timer.schedule(doAsyncTask, 150); //time delay
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: the stars stop under the same setting and version check.
        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView objectBigStar = findViewById(R.id.stars_white);
                objectBigStar.onStop();
            }
        }
    }

    //service connection
    private final ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder comes from MusicService; musicService stays null until
            // this runs.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Every use of musicService checks for null, so losing the service only skips music
            // calls.
            musicService = null;
        }
    };

    //connect
    private void bindMusicService() {
        Intent serviceIntent = new Intent(this, MusicService.class);
        bindService(serviceIntent, musicConnection, Context.BIND_AUTO_CREATE);
        // serviceBound is set as soon as bindService is called, so unbindMusicService unbinds once
        // and only after a bind.
        serviceBound = true;
    }

    //disconnect
    private void unbindMusicService() {
        // The flag stops a second unbind, since releaseMedia may run after the service was never
        // bound.
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }
}
