/*
 * Runs one crate-opening screen. A tap on the open button picks a target rotation, maps it to one
 * of 26 prizes and spins the wheel image toward it. A second tap after the spin rotates the wheel
 * back to a whole turn and shows the crate again. The parity of clickCount drives this
 * alternation: the spin's start and the reset's end each add one to it, so a tap during an
 * animation only relabels the button. Each open adds battle points, each landed prize adds its
 * sell value to a dollar wallet, and 100,000 BP or 500 dollars can be traded for a key with two
 * taps on the matching label. Wallet, BP, keys, per-prize counts and setting flags live in
 * SharedPreferences, and lifecycle callbacks pause, resume and release the sound players and a
 * bound music service.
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

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;
import press.effect.PressEffect;

/**
 * Implements View.OnClickListener only for the wallet and BP labels, which setupTouchViews routes
 * to onClick; the open button gets its own anonymous listener in onCreate.
 */
public class Survivor extends AppCompatActivity implements View.OnClickListener {
    /**
     * random draws every spin angle; choiceRandom draws only the 1-to-3 band choice in
     * chooseSpinAngle.
     */
    private Random random, choiceRandom;
    /**
     * A new emitter is built at each spin start and each reset start when sparkFlag is 0, and the
     * same flag guards the stopEmitting calls, so those calls reach emitters that this flow
     * created.
     */
    private SparkEmitter openParticles, sparkParticles;
    /**
     * crateShimmer wraps the shimmer_crate copy of the crate shown while the wheel moves;
     * circleShimmer is made visible at a spin's end and invisible again at the next reset's start.
     */
    private ShimmerFrameLayout crateShimmer, circleShimmer;
    /**
     * Each animation is rebuilt by spinCrate, resetCrate or introSpin, and each rotates
     * circleImage about its own centre; clearListeners detaches their listeners on destroy.
     */
    private RotateAnimation spinAnimation, resetAnimation, introAnimation;
    /**
     * circleImage is the wheel that rotates; crateImage and prizeImage swap between the crate and
     * the landed prize; peekImage sits in the long-press preview.
     */
    private ImageView circleImage, crateImage, peekImage, prizeImage;
    /**
     * openSpinPlayer serves the spin, openSpinPlayer2 the intro and the reset, and prizePlayer the
     * looping prize sound; each is set to null after release, so a null field means that player is
     * not in use.
     */
    private MediaPlayer openSpinPlayer, openSpinPlayer2, prizePlayer;
    /**
     * crateName is rebuilt on every crate peek; bpText holds the formatted BP label last pushed to
     * bpTicker.
     */
    private String crateName, bpText;
    /**
     * Loaded in onCreate before setupPeekView, which applies it to every preview ticker.
     */
    private Typeface bodyTypeface;
    /**
     * wallet is in dollars. startWallet is its value when the current crate was reset, less any key
     * bought since, and walletGain is the difference after the spin.
     */
    private float wallet = 0, startWallet = 0, walletGain = 0;
    /**
     * spinAngle is the target rotation in degrees, 720 to 1439; endAngle is the whole turn (720,
     * 1080 or 1440) that the reset rotates to; spinCount counts spins for chooseSpinAngle;
     * prizeIndex, 1 to 26 once set, indexes the prize arrays; clickCount's parity picks spin or
     * reset in the open button listener.
     */
    private int bp = 0, spinAngle = 0, endAngle, spinCount, prizeIndex = 0, clickCount = 0;
    /**
     * The three positions are saved in pauseSounds for seekTo in resumeSounds. keys is persisted
     * under MyKeys; purchaseFlag 0 lets introSpin load ads; muteCrate 0 lets the three sound
     * methods play.
     */
    private int spinPos = 0, spinPos2 = 0, prizePos = 0, keys = 0, purchaseFlag = 0, muteCrate = 0;
    /**
     * One open counter per prize, persisted under S1 to S26. setPrizeFromAngle adds one to the
     * counter whose number matches the drawable at prizeDrawables[prizeIndex]; for example
     * prizeIndex 2 raises s20Count and shows sur20.
     */
    private int s1Count, s2Count, s3Count, s4Count, s5Count, s6Count, s7Count, s8Count, s9Count, s10Count;
    private int s11Count, s12Count, s13Count, s14Count, s15Count, s16Count, s17Count, s18Count, s19Count;
    /**
     * inventoryCounter and survivorCounter are raised from 0 to 1 on the first open and never past
     * 1 here, then persisted by saveCounters.
     */
    private int s20Count, s21Count, s22Count, s23Count, s24Count, s25Count, s26Count, inventoryCounter = 0;
    /**
     * animationPhase is 0 while the crate shows and turns nonzero at a spin's end, which switches
     * the peek from crate details to prize details. crateIndex counts opens for the crate name and
     * price, bpStep counts opens for the BP award, and adCounter counts opens since the last ad
     * shown. None of these four is persisted, so each new instance starts them at 0.
     */
    private int survivorCounter = 0, animationPhase = 0, crateIndex = 0, bpStep = 0, adCounter = 0;
    /**
     * Setting flags read in loadPreferences; for each one, 0 turns the feature on: restricted
     * angles for gameplayFlag, spark bursts, fire, the star background, and the one-time spotlight
     * tour.
     */
    private int gameplayFlag = 0, sparkFlag = 0, fireFlag = 0, starsFlag = 0, spotlightShown = 0;
    /**
     * Each press count arms a conversion on the first tap and completes it on a later one;
     * toggleFlag 0 enables the music service and the screen monitor; backCount makes onBackPressed
     * act once.
     */
    private int bpPressCount = 0, walletPressCount = 0, toggleFlag = 0, backCount = 0;
    /**
     * openReady is false only while a spin runs and picks the button label on odd taps; prizeShown
     * is true from a spin's end to the next reset's start and gates the reset; firstStart limits
     * the delayed crate zoom in onStart to the first start; showingCrate picks which image
     * resumeSounds pulses.
     */
    private boolean openReady = true, prizeShown = false, firstStart = true, showingCrate = true;
    private PeekAndPop peekPopup;
    private FancyButton openButton;
    /**
     * Loaded in loadInterstitialAd only when purchaseFlag is 0; if it is never loaded, isLoaded
     * stays false and a spin's end shows no ad.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created and started only when toggleFlag is 0, and clearListeners stops it under the same
     * test.
     */
    private ScreenStateMonitor screenMonitor;
    /**
     * Stays null until onServiceConnected runs after bindService, and becomes null again after a
     * disconnect, so every caller checks it first.
     */
    private MusicService musicService;
    /**
     * In Glide, DiskCacheStrategy.NONE together with skipMemoryCache(true) keeps no cached copy,
     * so each load decodes the drawable again; every image load in this class applies these
     * options.
     */
    private RequestOptions glideOptions;
    /**
     * bpTicker and walletTicker animate their changes over 500 ms; the three peek tickers use
     * duration 0, so the preview text changes at once.
     */
    private TickerView bpTicker, walletTicker, peekNameTicker, peekPriceTicker, peekDropTicker;

    // volume constant
    private final int logBase = 50;
    // log(45) / log(50), subtracted from the base volume of each sound
    private final float  volumeScale = (float) (Math.log(logBase - 5) / Math.log(logBase));

    // start sound
    private void startOpenSpin() {
        // Each call creates a new player; stopOpenSounds, run at the end of every spin, reset and
        // intro, releases it and sets the field back to null.
        if (muteCrate == 0) {
            openSpinPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
            // volumeScale is ln 45 / ln 50, about 0.973, so each channel plays at roughly 1.5 -
            // 0.973 = 0.527.
            openSpinPlayer.setVolume(1.5f - volumeScale, 1.5f - volumeScale);
            openSpinPlayer.start();
        }
    }

    //start sound 2
    private void startOpenSpinAlt() {
        // Started by introSpin's start and by the reset tap; because it has its own field,
        // releasing the spin player leaves this one untouched.
        if (muteCrate == 0) {
            openSpinPlayer2 = MediaPlayer.create(this, R.raw.open_spin_sound);
            openSpinPlayer2.setVolume(1.5f - volumeScale, 1.5f - volumeScale);
            openSpinPlayer2.start();
        }
    }

    // prize sound
    private void playPrizeSound() {
        if (muteCrate == 0) {
            prizePlayer = MediaPlayer.create(this, R.raw.prize_sound);
            // 1.2 minus about 0.973 leaves roughly 0.227 per channel, quieter than the spin clip's
            // 0.527.
            prizePlayer.setVolume(1.2f - volumeScale, 1.2f - volumeScale);
            // Looping keeps this sound going from the spin's end until resetCrate's start stops
            // and releases the player.
            prizePlayer.setLooping(true);
            prizePlayer.start();
        }
    }

    /**
     * Saves each player's position so resumeSounds can seek back to it; an open-spin player that
     * has finished is released so that it is not played again. Music is paused here only
     * when the screen is off, and a null PowerManager counts as off. resumeSounds resumes the
     * music unconditionally.
     */
    private void pauseSounds() {
        if (openSpinPlayer != null && openSpinPlayer.isPlaying()) {
            openSpinPlayer.pause();
            spinPos = openSpinPlayer.getCurrentPosition();
        } else if (openSpinPlayer != null) {
            openSpinPlayer.release();
            openSpinPlayer = null;
        }
        if (openSpinPlayer2 != null && openSpinPlayer2.isPlaying()) {
            openSpinPlayer2.pause();
            spinPos2 = openSpinPlayer2.getCurrentPosition();
        } else if (openSpinPlayer2 != null) {
            openSpinPlayer2.release();
            openSpinPlayer2 = null;
        }
        // The prize player is only paused here, never released, so resumeSounds can restart it at
        // prizePos.
        if (prizePlayer != null && prizePlayer.isPlaying()) {
            prizePlayer.pause();
            prizePos = prizePlayer.getCurrentPosition();
        }
        // pause the music while the screen is off
        PowerManager pwr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pwr != null ? pwr.isScreenOn() : false;
        if (!isScreenOn) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
    }

    private void resumeSounds() {
        // On the first onResume the spin player and the prize player are still null, so only the
        // music and the pulse apply; after a pause, only players that pauseSounds kept are
        // restarted.
        if (openSpinPlayer != null && !openSpinPlayer.isPlaying()) {
            openSpinPlayer.seekTo(spinPos);
            openSpinPlayer.start();
        }
        if (openSpinPlayer2 != null && !openSpinPlayer2.isPlaying()) {
            openSpinPlayer2.seekTo(spinPos2);
            openSpinPlayer2.start();
        }
        if (prizePlayer != null && !prizePlayer.isPlaying()) {
            prizePlayer.seekTo(prizePos);
            prizePlayer.start();
        }
        if (musicService != null) {
            musicService.resumeMusic();
        }
        // showingCrate is false from a spin's end until the reset's end, so the pulse lands on
        // whichever image is on screen.
        if (showingCrate) {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.crateImage));
        } else {
            YoYo.with(Techniques.Pulse).duration(1100).repeat(0).playOn(findViewById(R.id.prizeImage));
        }
    }

    /**
     * Releases only the two open-spin players, stopping them first while they are playing.
     */
    private void stopOpenSounds() {
        if (openSpinPlayer != null) {
            if (openSpinPlayer.isPlaying())
                openSpinPlayer.stop();
            openSpinPlayer.reset();
            openSpinPlayer.release();
            openSpinPlayer = null;
        }
        if (openSpinPlayer2 != null) {
            if (openSpinPlayer2.isPlaying())
                openSpinPlayer2.stop();
            openSpinPlayer2.reset();
            openSpinPlayer2.release();
            openSpinPlayer2 = null;
        }
    }

    /**
     * Called from onDestroy after clearListeners. The finally blocks null each field even when
     * stop throws, as MediaPlayer.stop does in a state where stopping is not allowed.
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
        if (openSpinPlayer2 != null) {
            try {
                openSpinPlayer2.stop();
                openSpinPlayer2.reset();
                openSpinPlayer2.release();
            } finally {
                openSpinPlayer2 = null;
            }
        }
        if (prizePlayer != null) {
            try {
                prizePlayer.stop();
                prizePlayer.reset();
                prizePlayer.release();
            } finally {
                prizePlayer = null;
            }
        }
        // Unbinding comes before stopService because a service that is both started and bound is
        // destroyed only once it is stopped and no client remains bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // stopService is sent whatever toggleFlag was; when the service was never started, the
        // request has no effect.
        Intent intent = new Intent();
        intent.setClass(this, MusicService.class);
        stopService(intent);
    }

    //MUSIC SERVICE------------------------------------------------------------------------------>
    private boolean serviceBound = false;
    /**
     * Obtains the service through the MusicBinder handed over on binding; musicService goes back
     * to null after a disconnect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            musicService = ((MusicService.MusicBinder) iBinder).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            musicService = null;
        }
    };
    
    /**
     * Detaches every listener this activity registered so nothing calls back into it after
     * onDestroy. The screen monitor exists only when toggleFlag was 0 in onCreate, and toggleFlag
     * is not changed after loadPreferences, so the same test here matches its creation.
     */
    private void clearListeners() {
        openButton.setOnClickListener(null);
        peekPopup.setOnGeneralActionListener(null);
        if (spinAnimation != null) {
            spinAnimation.setAnimationListener(null);
        }
        if (resetAnimation != null) {
            resetAnimation.setAnimationListener(null);
        }
        if (introAnimation != null) {
            introAnimation.setAnimationListener(null);
        }
        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);
        if (toggleFlag == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }
    }

    // ON CREATE FUNCTION----------------------------------------------------------------------->
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);

        // The ad unit is set here, but no ad is requested until the intro spin ends with
        // purchaseFlag 0.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        // The order in onCreate matters: preferences come before anything that reads wallet, bp or
        // the flags, glideOptions before loadImages applies them, bodyTypeface before
        // setupPeekView uses it, and openButton before setupTouchViews wraps it.
        loadPreferences();
        // Only queues a background read of the per-prize counters, so onCreate carries on without
        // waiting for it.
        loadCounters();
        glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        crateShimmer = findViewById(R.id.shimmer_view_crate);
        circleShimmer = findViewById(R.id.shimmer_circle);
        // startWallet is the baseline from which updateWallet measures the first spin's gain.
        startWallet = wallet;
        random = new Random();
        choiceRandom = new Random();

        // bindService gives this activity a handle to pause and resume music, and startService
        // makes the service a started one that runs independently of the binding.
        if (toggleFlag == 0) {
            bindMusicService();
            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            startService(intent);
        }

        //IMAGE LOADING-------------------------------------------------------------------------->
        loadImages();

        //TICKER OBJECTS------------------------------------------------------------------------->
        setupTickers();

        // load the fonts
        Typeface pubgFont = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        // The display font goes only to the two header tickers; bodyTypeface is kept in a field
        // for the peek view built below.
        bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
        bpTicker.setTypeface(pubgFont);
        walletTicker.setTypeface(pubgFont);

        if (toggleFlag == 0) {
            screenMonitor = new ScreenStateMonitor(this);
            // The screen-off callback pauses music while this activity exists; resumeSounds brings
            // it back in onResume.
            screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
                    if (musicService!=null){
                        musicService.pauseMusic();
                    }
                }
                @Override
                public void onScreenOn() {
                    if (musicService!=null){
                        musicService.pauseMusic();
                    }
                }
            });
            screenMonitor.startMonitoring();
        }

        //PEEK VIEW
        setupPeekView();

        // circleImage comes from loadImages above, and introSpin starts animating it at once.
        introSpin();
        openButton = findViewById(R.id.btn_open);

        setupTouchViews();

        //SPIN ANIMATION CONDITIONS
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Even count starts a spin. The spin animation's start adds one, making the count
                // odd until the reset animation ends and adds one more, so a second tap during the
                // spin falls to the else branch.
                if (clickCount % 2 == 0) {
                    // gameplayFlag 0 uses chooseSpinAngle with its restricted bands; any other
                    // value takes an unrestricted angle from chooseRandomAngle.
                    if (gameplayFlag == 0) {
                        chooseSpinAngle();
                    } else {
                        chooseRandomAngle();
                    }
                    // The prize is decided before the animation runs, so updateWallet at the
                    // spin's end already has prizeIndex. For spinAngle 1000: 1000 % 360 = 280, and
                    // 360 - 280 = 80, which lies between 76.12 and 89.96, so prizeIndex is 7.
                    setPrizeFromAngle(360 - spinAngle % 360);
                    spinCrate();
                    startOpenSpin();
                    openButton.setText("GET CRATE");
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
                    openButton.setIconResource("\uf112");
                    // adCounter feeds the ad check at the spin's end; crateIndex feeds the crate
                    // name and price shown in the peek.
                    adCounter++;
                    crateIndex++;
                    // Each counter only goes from 0 to 1, marking that at least one crate was
                    // opened; saveCounters persists them on the next pause.
                    if (inventoryCounter == 0) {
                        inventoryCounter++;
                    }
                    if (survivorCounter == 0) {
                        survivorCounter++;
                    }
                } else {
                    // Odd count: the reset runs only once the prize is shown. A tap during the
                    // spin itself finds prizeShown false and only relabels the button.
                    if (prizeShown) {
                        resetCrate();
                        setupPeekListener();
                        // Moving the baseline here makes the next walletGain cover only the next
                        // prize.
                        startWallet = wallet;
                        startOpenSpinAlt();
                    }
                    // openReady is false while the spin runs, so a tap then shows GET CRATE in
                    // red; after the spin, or on the reset tap, the label goes back to OPEN CRATE.
                    if (openReady) {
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
        // clearListeners reads openButton, peekPopup and, when toggleFlag is 0, screenMonitor, all
        // set in onCreate, before releaseSounds unbinds and stops the music service.
        clearListeners();
        releaseSounds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counters, wallet and BP are saved on every pause, so the values from spins since the
        // last save are written before the activity can be destroyed.
        pauseSounds();
        saveCounters();
        // Image requests pause with the activity and resume in onResume.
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
        // When starsFlag is 0, the star view starts and stops with the activity on Lollipop and
        // later.
        if (starsFlag == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView starsLayout = findViewById(R.id.stars_white);
                starsLayout.onStart();
            }
        }
        // Only the first onStart schedules this. The 150 ms delay runs on a Timer thread, and the
        // Handler created here on the main thread posts the view work back to it, since views must
        // be changed on the main thread; timer.cancel() ends the Timer thread after its single
        // run.
        if (firstStart) {
            Handler handler = new Handler();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fireFlag == 0) {
                                startFireAnimations();
                            }
                            firstStart = false;
                            ImageLoader.with(Survivor.this).load(Integer.valueOf(R.drawable.survivor_crate)).thumbnail(0.5f).apply(glideOptions).into(crateImage);
                            YoYo.with(Techniques.ZoomIn).duration(1450).repeat(0).playOn(findViewById(R.id.crateImage));
                        }
                    });
                }
            }, 150L);
        }
        Handler handler = new Handler();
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
        }, 150L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (starsFlag == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView starsLayout = findViewById(R.id.stars_white);
                starsLayout.onStop();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // backCount makes further presses during the one-second fade do nothing;
        // super.onBackPressed is not called, so back navigation goes through this delayed
        // hand-off.
        if (backCount == 0) {
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.animation_gears));
            YoYo.with(Techniques.FadeIn).duration(1000).repeat(0).playOn(findViewById(R.id.background_view));
            Handler handler = new Handler();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // finish() removes this screen from the back stack, so pressing back
                            // on the selection screen does not return here.
                            Intent intentBack = new Intent(Survivor.this, SelectCrateActivity.class);
                            startActivity(intentBack);
                            finish();
                            ScreenTransition.animate(Survivor.this);
                        }
                    });
                }
            }, 1000L);
            backCount++;
        }
    }

    //VIEW ONCLICK LISTENERS----------------------------------------------------------------------->
    @Override
    public void onClick(View view) {
        // Reached only from the wallet and BP labels, which setupTouchViews registers with this
        // activity.
        switch (view.getId()) {
            case R.id.wallet_and_text:
                onWalletClicked();
                break;
            case R.id.BP_label:
                onBpClicked();
                break;
        }
    }

    private void showSpotlight() {
        // spotlightShown becomes 1 when the tour starts, so the tour runs once per instance, and
        // the saved value keeps it from running in later launches.
        if (spotlightShown == 0) {
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            int displayHeight = getResources().getDisplayMetrics().heightPixels;
            int centerX, centerY, radiusBig;
            float radiusSmall;
            // Sizes are fixed per screen bucket. On 1080 x 1920 the big circle has radius 420
            // centred at (540, 800) and the small ones radius 170; a screen that matches no bucket
            // uses 320 and 120 with the centre lifted by 120 pixels.
            if (displayWidth == 480 && displayHeight == 800) {
                radiusBig = 150;
                radiusSmall = 65;
                centerX = displayWidth / 2;
                centerY = (displayHeight / 2) - 50;
            } else if (displayWidth == 720 || (displayWidth == 768 && displayHeight == 1280)) {
                radiusBig = 220;
                radiusSmall = 80;
                centerX = displayWidth / 2;
                centerY = (displayHeight / 2) - 90;
            } else if (displayWidth >= 1080 && displayHeight >= 1920) {
                radiusBig = 420;
                radiusSmall = 170;
                centerX = displayWidth / 2;
                centerY = (displayHeight / 2) - 160;
            } else {
                radiusBig = 320;
                radiusSmall = 120;
                centerX = displayWidth / 2;
                centerY = (displayHeight / 2) - 120;
            }
            // The first target rings the crate area, which opens the preview on a long press.
            SimpleTarget hookSequence = new SimpleTarget.Builder(Survivor.this)
                    .setDuration(500L)
                    .setPoint(centerX, centerY)
                    .setShape(new Circle(radiusBig))
                    .setTitle("Press and hold")
                    .setDescription("To see details about your item!")
                    .build();
            // On 1080 x 1920 this centre is (1080 / 7, 1920 / 24) = (154, 80) with integer
            // division.
            SimpleTarget bpSequence = new SimpleTarget.Builder(Survivor.this)
                    .setDuration(500L)
                    .setPoint(displayWidth / 7, displayHeight / 24)
                    .setShape(new Circle(radiusSmall))
                    .setTitle("Battle Points")
                    .setDescription("Tap here to convert your BP into keys!")
                    .build();
            // Same row as the BP target, shifted right: on 1080 x 1920 the x value is 540 + 154 x
            // 2.5 = 925.
            SimpleTarget walletSequence = new SimpleTarget.Builder(Survivor.this)
                    .setDuration(500L)
                    .setPoint(centerX + (displayWidth / 7) * 2.5f, displayHeight / 24)
                    .setShape(new Circle(radiusSmall))
                    .setTitle("Wallet")
                    .setDescription("Tap here to convert your money into keys!")
                    .build();
            // Targets are passed in the order crate, BP, wallet, and a touch outside the
            // highlighted circle closes the tour.
            Spotlight.with(this)
                    .setOverlayColor(R.color.spotlight)
                    .setDuration(1000L)
                    .setAnimation(new DecelerateInterpolator(2f))
                    .setTargets(new SimpleTarget[]{hookSequence, bpSequence, walletSequence})
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                        // onStarted() sets spotlightShown, and onEnded() writes its current value to
                        // "MySpotlight", which loadPreferences reads on the next launch.
                        @Override
                        public void onStarted() {
                            spotlightShown = 1;
                        }

                        @Override
                        public void onEnded() {
                            SharedPreferences sharedPreferences = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("Spotlight", spotlightShown);
                            editor.apply();
                        }
                    }).start();
        }
    }

    private void onWalletClicked() {
        // Below 500 only the shortfall is shown. Locale.GERMANY writes a comma before the cents,
        // so a wallet of 487.25 shows " 12,75$".
        if (wallet < 500) {
            float remainingAmount = 500 - wallet;
            String formattedAmount = String.format(Locale.GERMANY, " %.2f$", remainingAmount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "You need" + formattedAmount + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "You need" + formattedAmount + " more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }
        // At 500 or more the first tap only arms the conversion; walletPressCount stays 1 until a
        // later tap spends the key price.
        if (walletPressCount == 0 && wallet >= 500) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT).show();
            }
            walletPressCount++;
        } else if (walletPressCount >= 1 && wallet >= 500) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
            }
            // startWallet drops together with wallet, so wallet - startWallet still equals the
            // last prize's value after the purchase. Example: 512.40 becomes 12.40 and keys goes
            // up by one.
            wallet -= 500;
            startWallet -= 500;
            keys++;
            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
            walletPressCount = 0;
            // Wallet and keys are written at once instead of waiting for saveCounters in onPause.
            SharedPreferences sharedPreferences = getSharedPreferences("MyWallet", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat("wallet", wallet);
            editor.apply();
            SharedPreferences sharedPreferences1 = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor editor1 = sharedPreferences1.edit();
            editor1.putInt("keys", keys);
            editor1.apply();
        }
    }

    private void onBpClicked() {
        // formatNumber groups digits with US commas, so bp 63,700 leaves 36,300, shown as
        // "36,300".
        if (bp < 100000) {
            int remainingPoints = 100000 - bp;
            String formattedPoints = formatNumber(remainingPoints);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, String.format(getString(R.string.neededBP), formattedPoints) + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.neededBP), formattedPoints) + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
            }
        }
        // Same two-tap arming as the wallet, at 100,000 BP per key.
        if (bpPressCount == 0 && bp >= 100000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT).show();
            }
            bpPressCount++;
        } else if (bpPressCount >= 1 && bp >= 100000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
            }
            // Example: bp 123,500 becomes 23,500, and the label is rebuilt from R.string.BP with
            // the grouped number.
            bp -= 100000;
            keys++;
            bpText = String.format(getString(R.string.BP), formatNumber(bp));
            bpTicker.setText(bpText);
            bpPressCount = 0;
            SharedPreferences sharedPreferences = getSharedPreferences("MybP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("bP", bp);
            editor.apply();
            SharedPreferences sharedPreferences1 = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor editor1 = sharedPreferences1.edit();
            editor1.putInt("keys", keys);
            editor1.apply();
        }
    }

    /**
     * Read synchronously because later onCreate steps depend on these values. Every key defaults
     * to 0 when absent, so a first launch starts with an empty wallet, no BP and no keys, and
     * every 0-enabled feature on.
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyWallet", MODE_PRIVATE);
        wallet = sharedPreferences.getFloat("wallet", 0);
        SharedPreferences sharedPreferences2 = getSharedPreferences("MybP", MODE_PRIVATE);
        bp = sharedPreferences2.getInt("bP", 0);
        SharedPreferences sharedPreferences4 = getSharedPreferences("MyPurchase", MODE_PRIVATE);
        purchaseFlag = sharedPreferences4.getInt("purchase", 0);
        SharedPreferences sharedPreferences5 = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keys = sharedPreferences5.getInt("keys", 0);
        SharedPreferences sharedPreferences6 = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = sharedPreferences6.getInt("Spotlight", 0);
        SharedPreferences sharedPreferences7 = getSharedPreferences("MyToggle", MODE_PRIVATE);
        toggleFlag = sharedPreferences7.getInt("toggle", 0);
        SharedPreferences sharedPreferences8 = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        muteCrate = sharedPreferences8.getInt("MuteCrate", 0);
        SharedPreferences sharedPreferences9 = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplayFlag = sharedPreferences9.getInt("gameplay", 0);
        SharedPreferences sharedPreferences10 = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireFlag = sharedPreferences10.getInt("fire", 0);
        SharedPreferences sharedPreferences11 = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparkFlag = sharedPreferences11.getInt("spark", 0);
        SharedPreferences sharedPreferences13 = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsFlag = sharedPreferences13.getInt("stars", 0);
    }

    /**
     * AsyncTask.execute queues these reads on AsyncTask's default serial executor, so the write
     * that saveCounters queues in a later onPause runs after this read.
     */
    private void loadCounters() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Context context = Survivor.this;
                SharedPreferences sharedPreferences = context.getSharedPreferences("S1", MODE_PRIVATE);
                s1Count = sharedPreferences.getInt("s1", 0);
                SharedPreferences sharedPreferences2 = context.getSharedPreferences("S2", MODE_PRIVATE);
                s2Count = sharedPreferences2.getInt("s2", 0);
                SharedPreferences sharedPreferences3 = context.getSharedPreferences("S3", MODE_PRIVATE);
                s3Count = sharedPreferences3.getInt("s3", 0);
                SharedPreferences sharedPreferences4 = context.getSharedPreferences("S4", MODE_PRIVATE);
                s4Count = sharedPreferences4.getInt("s4", 0);
                SharedPreferences sharedPreferences5 = context.getSharedPreferences("S5", MODE_PRIVATE);
                s5Count = sharedPreferences5.getInt("s5", 0);
                SharedPreferences sharedPreferences6 = context.getSharedPreferences("S6", MODE_PRIVATE);
                s6Count = sharedPreferences6.getInt("s6", 0);
                SharedPreferences sharedPreferences7 = context.getSharedPreferences("S7", MODE_PRIVATE);
                s7Count = sharedPreferences7.getInt("s7", 0);
                SharedPreferences sharedPreferences8 = context.getSharedPreferences("S8", MODE_PRIVATE);
                s8Count = sharedPreferences8.getInt("s8", 0);
                SharedPreferences sharedPreferences9 = context.getSharedPreferences("S9", MODE_PRIVATE);
                s9Count = sharedPreferences9.getInt("s9", 0);
                SharedPreferences sharedPreferences10 = context.getSharedPreferences("S10", MODE_PRIVATE);
                s10Count = sharedPreferences10.getInt("s10", 0);
                SharedPreferences sharedPreferences11 = context.getSharedPreferences("S11", MODE_PRIVATE);
                s11Count = sharedPreferences11.getInt("s11", 0);
                SharedPreferences sharedPreferences12 = context.getSharedPreferences("S12", MODE_PRIVATE);
                s12Count = sharedPreferences12.getInt("s12", 0);
                SharedPreferences sharedPreferences13 = context.getSharedPreferences("S13", MODE_PRIVATE);
                s13Count = sharedPreferences13.getInt("s13", 0);
                SharedPreferences sharedPreferences14 = context.getSharedPreferences("S14", MODE_PRIVATE);
                s14Count = sharedPreferences14.getInt("s14", 0);
                SharedPreferences sharedPreferences15 = context.getSharedPreferences("S15", MODE_PRIVATE);
                s15Count = sharedPreferences15.getInt("s15", 0);
                SharedPreferences sharedPreferences16 = context.getSharedPreferences("S16", MODE_PRIVATE);
                s16Count = sharedPreferences16.getInt("s16", 0);
                SharedPreferences sharedPreferences17 = context.getSharedPreferences("S17", MODE_PRIVATE);
                s17Count = sharedPreferences17.getInt("s17", 0);
                SharedPreferences sharedPreferences18 = context.getSharedPreferences("S18", MODE_PRIVATE);
                s18Count = sharedPreferences18.getInt("s18", 0);
                SharedPreferences sharedPreferences19 = context.getSharedPreferences("S19", MODE_PRIVATE);
                s19Count = sharedPreferences19.getInt("s19", 0);
                SharedPreferences sharedPreferences20 = context.getSharedPreferences("S20", MODE_PRIVATE);
                s20Count = sharedPreferences20.getInt("s20", 0);
                SharedPreferences sharedPreferences21 = context.getSharedPreferences("S21", MODE_PRIVATE);
                s21Count = sharedPreferences21.getInt("s21", 0);
                SharedPreferences sharedPreferences22 = context.getSharedPreferences("S22", MODE_PRIVATE);
                s22Count = sharedPreferences22.getInt("s22", 0);
                SharedPreferences sharedPreferences23 = context.getSharedPreferences("S23", MODE_PRIVATE);
                s23Count = sharedPreferences23.getInt("s23", 0);
                SharedPreferences sharedPreferences24 = context.getSharedPreferences("S24", MODE_PRIVATE);
                s24Count = sharedPreferences24.getInt("s24", 0);
                SharedPreferences sharedPreferences25 = context.getSharedPreferences("S25", MODE_PRIVATE);
                s25Count = sharedPreferences25.getInt("s25", 0);
                SharedPreferences sharedPreferences26 = context.getSharedPreferences("S26", MODE_PRIVATE);
                s26Count = sharedPreferences26.getInt("s26", 0);
                // Both counters come back as 0 or 1, since the open tap here only ever moves them
                // from 0 to 1.
                SharedPreferences sharedPreferences27 = context.getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                inventoryCounter = sharedPreferences27.getInt("inventoryCounter", 0);
                SharedPreferences sharedPreferences28 = context.getSharedPreferences("SurvivorCounter", MODE_PRIVATE);
                survivorCounter = sharedPreferences28.getInt("survivorCounter", 0);
            }
        });
    }

    /**
     * Runs on the same serial executor as loadCounters; each editor.apply() updates the in-memory
     * values at once and writes to disk in the background.
     */
    private void saveCounters() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("S1", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("s1", s1Count);
                editor.apply();
                SharedPreferences sharedPreferences2 = getSharedPreferences("S2", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sharedPreferences2.edit();
                editor2.putInt("s2", s2Count);
                editor2.apply();
                SharedPreferences sharedPreferences3 = getSharedPreferences("S3", MODE_PRIVATE);
                SharedPreferences.Editor editor3 = sharedPreferences3.edit();
                editor3.putInt("s3", s3Count);
                editor3.apply();
                SharedPreferences sharedPreferences4 = getSharedPreferences("S4", MODE_PRIVATE);
                SharedPreferences.Editor editor4 = sharedPreferences4.edit();
                editor4.putInt("s4", s4Count);
                editor4.apply();
                SharedPreferences sharedPreferences5 = getSharedPreferences("S5", MODE_PRIVATE);
                SharedPreferences.Editor editor5 = sharedPreferences5.edit();
                editor5.putInt("s5", s5Count);
                editor5.apply();
                SharedPreferences sharedPreferences6 = getSharedPreferences("S6", MODE_PRIVATE);
                SharedPreferences.Editor editor6 = sharedPreferences6.edit();
                editor6.putInt("s6", s6Count);
                editor6.apply();
                SharedPreferences sharedPreferences7 = getSharedPreferences("S7", MODE_PRIVATE);
                SharedPreferences.Editor editor7 = sharedPreferences7.edit();
                editor7.putInt("s7", s7Count);
                editor7.apply();
                SharedPreferences sharedPreferences8 = getSharedPreferences("S8", MODE_PRIVATE);
                SharedPreferences.Editor editor8 = sharedPreferences8.edit();
                editor8.putInt("s8", s8Count);
                editor8.apply();
                SharedPreferences sharedPreferences9 = getSharedPreferences("S9", MODE_PRIVATE);
                SharedPreferences.Editor editor9 = sharedPreferences9.edit();
                editor9.putInt("s9", s9Count);
                editor9.apply();
                SharedPreferences sharedPreferences10 = getSharedPreferences("S10", MODE_PRIVATE);
                SharedPreferences.Editor editor10 = sharedPreferences10.edit();
                editor10.putInt("s10", s10Count);
                editor10.apply();
                SharedPreferences sharedPreferences11 = getSharedPreferences("S11", MODE_PRIVATE);
                SharedPreferences.Editor editor11 = sharedPreferences11.edit();
                editor11.putInt("s11", s11Count);
                editor11.apply();
                SharedPreferences sharedPreferences12 = getSharedPreferences("S12", MODE_PRIVATE);
                SharedPreferences.Editor editor12 = sharedPreferences12.edit();
                editor12.putInt("s12", s12Count);
                editor12.apply();
                SharedPreferences sharedPreferences13 = getSharedPreferences("S13", MODE_PRIVATE);
                SharedPreferences.Editor editor13 = sharedPreferences13.edit();
                editor13.putInt("s13", s13Count);
                editor13.apply();
                SharedPreferences sharedPreferences14 = getSharedPreferences("S14", MODE_PRIVATE);
                SharedPreferences.Editor editor14 = sharedPreferences14.edit();
                editor14.putInt("s14", s14Count);
                editor14.apply();
                SharedPreferences sharedPreferences15 = getSharedPreferences("S15", MODE_PRIVATE);
                SharedPreferences.Editor editor15 = sharedPreferences15.edit();
                editor15.putInt("s15", s15Count);
                editor15.apply();
                SharedPreferences sharedPreferences16 = getSharedPreferences("S16", MODE_PRIVATE);
                SharedPreferences.Editor editor16 = sharedPreferences16.edit();
                editor16.putInt("s16", s16Count);
                editor16.apply();
                SharedPreferences sharedPreferences17 = getSharedPreferences("S17", MODE_PRIVATE);
                SharedPreferences.Editor editor17 = sharedPreferences17.edit();
                editor17.putInt("s17", s17Count);
                editor17.apply();
                SharedPreferences sharedPreferences18 = getSharedPreferences("S18", MODE_PRIVATE);
                SharedPreferences.Editor editor18 = sharedPreferences18.edit();
                editor18.putInt("s18", s18Count);
                editor18.apply();
                SharedPreferences sharedPreferences19 = getSharedPreferences("S19", MODE_PRIVATE);
                SharedPreferences.Editor editor19 = sharedPreferences19.edit();
                editor19.putInt("s19", s19Count);
                editor19.apply();
                SharedPreferences sharedPreferences20 = getSharedPreferences("S20", MODE_PRIVATE);
                SharedPreferences.Editor editor20 = sharedPreferences20.edit();
                editor20.putInt("s20", s20Count);
                editor20.apply();
                SharedPreferences sharedPreferences21 = getSharedPreferences("S21", MODE_PRIVATE);
                SharedPreferences.Editor editor21 = sharedPreferences21.edit();
                editor21.putInt("s21", s21Count);
                editor21.apply();
                SharedPreferences sharedPreferences22 = getSharedPreferences("S22", MODE_PRIVATE);
                SharedPreferences.Editor editor22 = sharedPreferences22.edit();
                editor22.putInt("s22", s22Count);
                editor22.apply();
                SharedPreferences sharedPreferences23 = getSharedPreferences("S23", MODE_PRIVATE);
                SharedPreferences.Editor editor23 = sharedPreferences23.edit();
                editor23.putInt("s23", s23Count);
                editor23.apply();
                SharedPreferences sharedPreferences24 = getSharedPreferences("S24", MODE_PRIVATE);
                SharedPreferences.Editor editor24 = sharedPreferences24.edit();
                editor24.putInt("s24", s24Count);
                editor24.apply();
                SharedPreferences sharedPreferences25 = getSharedPreferences("S25", MODE_PRIVATE);
                SharedPreferences.Editor editor25 = sharedPreferences25.edit();
                editor25.putInt("s25", s25Count);
                editor25.apply();
                SharedPreferences sharedPreferences26 = getSharedPreferences("S26", MODE_PRIVATE);
                SharedPreferences.Editor editor26 = sharedPreferences26.edit();
                editor26.putInt("s26", s26Count);
                editor26.apply();
                SharedPreferences sharedPreferences27 = getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                SharedPreferences.Editor editor27 = sharedPreferences27.edit();
                editor27.putInt("inventoryCounter", inventoryCounter);
                editor27.apply();
                SharedPreferences sharedPreferences28 = getSharedPreferences("SurvivorCounter", MODE_PRIVATE);
                SharedPreferences.Editor editor28 = sharedPreferences28.edit();
                editor28.putInt("survivorCounter", survivorCounter);
                editor28.apply();
                // wallet and bp are saved here too, covering the changes that spins make without
                // writing them.
                SharedPreferences sharedPreferences29 = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor editor29 = sharedPreferences29.edit();
                editor29.putFloat("wallet", wallet);
                editor29.apply();
                SharedPreferences sharedPreferences30 = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor editor30 = sharedPreferences30.edit();
                editor30.putInt("bP", bp);
                editor30.apply();
            }
        });
    }

    //HELPER FUNCTIONS----------------------------------------------------------------------------->
    private String formatNumber(int number) {
        // NumberFormat with Locale.US inserts a comma every three digits: 7000 becomes "7,000" and
        // 100000 becomes "100,000".
        java.text.NumberFormat formatter = java.text.NumberFormat.getNumberInstance(Locale.US);
        return formatter.format(number);
    }

    /**
     * Splits the circle into 26 slices of 13.84 degrees, the first centred on 0 and running from
     * 352.92 through 360 to 6.92. The slices are contiguous, so exactly one branch matches any
     * angle from 0 to 360, and the open tap passes values from 1 to 360. Each branch sets
     * prizeIndex and raises the counter whose number matches prizeDrawables[prizeIndex].
     */
    private void setPrizeFromAngle(int angle) {
        if (angle >= 6.92f && angle < 20.76f) {
            prizeIndex = 2;
            s20Count++;
        }
        if (angle >= 20.76f && angle < 34.6f) {
            prizeIndex = 3;
            s23Count++;
        }
        if (angle >= 34.6f && angle < 48.44f) {
            prizeIndex = 4;
            s26Count++;
        }
        if (angle >= 48.44f && angle < 62.28f) {
            prizeIndex = 5;
            s22Count++;
        }
        if (angle >= 62.28f && angle < 76.12f) {
            prizeIndex = 6;
            s21Count++;
        }
        if (angle >= 76.12f && angle < 89.96f) {
            prizeIndex = 7;
            s19Count++;
        }
        if (angle >= 89.96f && angle < 103.8f) {
            prizeIndex = 8;
            s16Count++;
        }
        if (angle >= 103.8f && angle < 117.64f) {
            prizeIndex = 9;
            s4Count++;
        }
        if (angle >= 117.64f && angle < 131.48f) {
            prizeIndex = 10;
            s5Count++;
        }
        if (angle >= 131.48f && angle < 145.32f) {
            prizeIndex = 11;
            s18Count++;
        }
        if (angle >= 145.32f && angle < 159.16f) {
            prizeIndex = 12;
            s15Count++;
        }
        if (angle >= 159.16f && angle < 173) {
            prizeIndex = 13;
            s17Count++;
        }
        if (angle >= 173 && angle < 186.84f) {
            prizeIndex = 14;
            s13Count++;
        }
        if (angle >= 186.84f && angle < 200.68f) {
            prizeIndex = 15;
            s11Count++;
        }
        if (angle >= 200.68f && angle < 214.52f) {
            prizeIndex = 16;
            s10Count++;
        }
        if (angle >= 214.52f && angle < 228.36f) {
            prizeIndex = 17;
            s24Count++;
        }
        if (angle >= 228.36f && angle < 242.2f) {
            prizeIndex = 18;
            s2Count++;
        }
        if (angle >= 242.2f && angle < 256.04f) {
            prizeIndex = 19;
            s12Count++;
        }
        if (angle >= 256.04f && angle < 269.88f) {
            prizeIndex = 20;
            s3Count++;
        }
        if (angle >= 269.88f && angle < 283.72f) {
            prizeIndex = 21;
            s1Count++;
        }
        if (angle >= 283.72f && angle < 297.56f) {
            prizeIndex = 22;
            s25Count++;
        }
        if (angle >= 297.56f && angle < 311.4f) {
            prizeIndex = 23;
            s9Count++;
        }
        if (angle >= 311.4f && angle < 325.24f) {
            prizeIndex = 24;
            s7Count++;
        }
        if (angle >= 325.24f && angle < 339.08f) {
            prizeIndex = 25;
            s8Count++;
        }
        if (angle >= 339.08f && angle < 352.92f) {
            prizeIndex = 26;
            s6Count++;
        }
        // This slice wraps around 0, hence the two ranges; the value 360 arrives when spinAngle is
        // 720 or 1080.
        if (angle >= 352.92f && angle <= 360 || angle >= 0 && angle < 6.92f) {
            prizeIndex = 1;
            s14Count++;
        }
    }

    private void chooseRandomAngle() {
        // nextInt(720) + 720 gives 720 to 1439 degrees, between two full turns and just under
        // four.
        int spinRandom = random.nextInt(720) + 720;
        spinAngle = spinRandom;
        // endAngle is the nearest whole turn, with a tie at 900 going down: 850 rotates back to
        // 720, 1000 forward to 1080, and 1300 forward to 1440.
        if (spinRandom <= 900) endAngle = 720;
        if (spinRandom > 900 && spinRandom <= 1260) endAngle = 1080;
        if (spinRandom > 1260) endAngle = 1440;
    }

    private void chooseSpinAngle() {
        // While spinCount is 15 or less the angle is drawn by rejection from bands that depend on
        // choice; at 16 one unrestricted angle is taken and spinCount returns to 0. spinCrate's
        // start adds one per spin, so the first 16 opens are restricted and after that one open in
        // every 16 is not.
        if (spinCount <= 15) {
            int choice = choiceRandom.nextInt(3) + 1; // random option value between 1 and 3
            // Each pass draws a new angle, and the loop keeps only the value from its last pass.
            for (int i = 0; i < 1440; i++) {
                spinAngle = random.nextInt(720) + 720;
                if (choice == 1) {
                    // Choice 1 keeps 729 to 892 and 1089 to 1251. Through 360 - spinAngle % 360
                    // these land from 188 to 351 degrees, which is prizeIndex 15 to 26; for
                    // example 800 gives 360 - 80 = 280, prizeIndex 21.
                    while ((spinAngle >= 720 && spinAngle <= 728)
                            || (spinAngle >= 893 && spinAngle <= 1088)
                            || (spinAngle >= 1252 && spinAngle <= 1440)) {
                        spinAngle = random.nextInt(720) + 720;
                    }
                }
                // Choice 2 keeps 729 to 947 and 1089 to 1307, which land from 133 to 351 degrees,
                // prizeIndex 11 to 26.
                if (choice == 2) {
                    while ((spinAngle >= 720 && spinAngle <= 728)
                            || (spinAngle >= 948 && spinAngle <= 1088)
                            || (spinAngle >= 1308 && spinAngle <= 1440)) {
                        spinAngle = random.nextInt(720) + 720;
                    }
                }
                // Choice 3 keeps 729 to 1011 and 1089 to 1367, which land from 69 to 351 degrees,
                // prizeIndex 6 to 26.
                if (choice == 3) {
                    while ((spinAngle >= 720 && spinAngle <= 728)
                            || (spinAngle >= 1012 && spinAngle <= 1088)
                            || (spinAngle >= 1368 && spinAngle <= 1440)) {
                        spinAngle = random.nextInt(720) + 720;
                    }
                }
            }
        } else {
            // spinCount is zeroed here and spinCrate's start raises it to 1, so the next 15 opens
            // are restricted again.
            spinAngle = random.nextInt(720) + 720;
            spinCount = 0;
        }
        // rotation target for the reset animation
        if (spinAngle <= 900) endAngle = 720;
        if (spinAngle > 900 && spinAngle <= 1260) endAngle = 1080;
        if (spinAngle > 1260) endAngle = 1440;
    }

    private void setupPeekView() {
        // Long-pressing crateImage opens the peek layout; the same preview shows crate or prize
        // details depending on animationPhase.
        peekPopup = new PeekAndPop.Builder(this).peekLayout(R.layout.peek_view).longClickViews(new View[]{crateImage}).build();
        View peekView = peekPopup.getPeekView();
        peekImage = peekView.findViewById(R.id.peekAndPopImage);
        peekNameTicker = peekView.findViewById(R.id.text_name);
        peekNameTicker.setCharacterLists(TickerUtils.provideNumberList());
        // With an animation duration of 0, each preview ticker swaps its text at once.
        peekNameTicker.setAnimationDuration(0);
        peekNameTicker.setTypeface(bodyTypeface);
        peekPriceTicker = peekView.findViewById(R.id.price);
        peekPriceTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekPriceTicker.setAnimationDuration(0);
        peekPriceTicker.setTypeface(bodyTypeface);
        peekDropTicker = peekView.findViewById(R.id.text_dropRate);
        peekDropTicker.setCharacterLists(TickerUtils.provideNumberList());
        peekDropTicker.setAnimationDuration(0);
        peekDropTicker.setTypeface(bodyTypeface);
        // The two label tickers get fixed text from resources and are not changed again.
        TickerView priceText = peekView.findViewById(R.id.text_price);
        priceText.setCharacterLists(TickerUtils.provideNumberList());
        priceText.setAnimationDuration(0);
        priceText.setText(getString(R.string.price));
        priceText.setTypeface(bodyTypeface);
        TickerView dropRate = peekView.findViewById(R.id.drop_rate);
        dropRate.setCharacterLists(TickerUtils.provideNumberList());
        dropRate.setAnimationDuration(0);
        dropRate.setText(getString(R.string.drop_rate));
        dropRate.setTypeface(bodyTypeface);
        // Registers the first peek listener; the reset tap and updateWallet each register a new
        // one later.
        setupPeekListener();
    }

    //whenever the peek view is selected...
    private void setupPeekListener() {
        peekPopup.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View anchor, int position) {
                // animationPhase, crateIndex and walletGain are read when the peek opens, not when
                // the listener was registered.
                if (animationPhase == 0) {
                    ImageLoader.with(Survivor.this).load(Integer.valueOf(R.drawable.survivor_crate)).thumbnail(0.5f).apply(glideOptions).into(peekImage);
                    // After two opens crateIndex is 2, so the name is formatted with "3" and the
                    // price reads "2,800 BP".
                    crateName = String.format(getString(R.string.survivor_crate_name), formatNumber(crateIndex + 1));
                    peekNameTicker.setText(crateName);
                    String[] cratePrices = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
                    // crateIndex c crates have been opened, so cratePrices[c] equals bpSteps[c + 1],
                    // the amount the next open adds. From the sixth crate on the price stays at
                    // 7,000 BP.
                    if (crateIndex <= 5) {
                        peekPriceTicker.setText(cratePrices[crateIndex]);
                    } else {
                        peekPriceTicker.setText("7,000 BP");
                    }
                    // Crate previews hide the drop-rate row that prize previews show.
                    findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);
                } else {
                    // prizeIndex, 1 to 26, picks the same entry from the image, name and drop-rate
                    // arrays. The price field shows walletGain, the value this prize added, with a
                    // decimal comma; prizeIndex 2 shows "13,47 $".
                    ImageLoader.with(Survivor.this).load(Integer.valueOf(prizeDrawables[prizeIndex])).thumbnail(0.5f).apply(glideOptions).into(peekImage);
                    findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
                    findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
                    findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);
                    peekNameTicker.setText(prizeNames[prizeIndex]);
                    peekDropTicker.setText(dropRates[prizeIndex]);
                    peekPriceTicker.setText(String.format(Locale.GERMANY, "%.2f $", walletGain));
                }
            }

            @Override
            public void onPop(View anchor, int position) {
                // Clearing the preview image when the peek closes releases what was loaded into
                // it.
                ImageLoader.with(Survivor.this).clear(peekImage);
            }
        });
    }

    /**
     * Adds the sell value of prizeIndex to the wallet. sellArray has 27 entries, so indices 0 (a
     * placeholder) to 26 are valid; prizeIndex 2, for example, adds 13.47. walletGain then equals
     * that value, as buying a key lowers startWallet with the wallet.
     */
    private void updateWallet() {
        // Values fall from 13.47 at index 2 to 0.03 from index 14 on. By the bands in
        // chooseSpinAngle, choice 1 yields at most 0.03 per open, choice 2 at most 0.16, and
        // choice 3 at most 5.33.
        Double sellArray[] = {0.00, 13.45, 13.47, 9.24, 3.19, 5.61, 5.33, 0.46, 1.18, 0.55, 0.10, 0.16, 0.13, 0.05, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03,
                0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03};
        wallet += sellArray[prizeIndex];
        walletGain = wallet - startWallet;
        setupPeekListener();
    }

    //CRATE OPEN ANIMATION------------------------------------------------------------------------->
    private void spinCrate() {
        // Always starts from 0 degrees. The intro ends at 1080 and every reset at 720, 1080 or
        // 1440, all whole turns, so the wheel does not jump when a new spin begins.
        spinAnimation = new RotateAnimation(0, spinAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(5000);
        // fillAfter keeps the wheel at spinAngle after the animation, holding the landed slice in
        // place until the reset.
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(0);
        spinAnimation.setRepeatMode(0);
        // DecelerateInterpolator starts the wheel fast and slows it to a stop over the 5 seconds.
        spinAnimation.setInterpolator(new DecelerateInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (sparkFlag == 0) {
                    startSparkAnimation();
                }
                // The shimmering copy of the crate is drawn first and crateImage is cleared 50 ms
                // later, with the same Timer and Handler pattern as onStart, so the crate stays
                // visible through the swap.
                ImageLoader.with(Survivor.this).load(Integer.valueOf(R.drawable.survivor_crate)).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                crateShimmer.startShimmer();
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Survivor.this).clear(crateImage);
                            }
                        });
                    }
                }, 50L);
                // bpStep counts opens. Opens 1 to 5 add 700, 1,400, 2,800, 4,200 and 5,400 BP, and
                // every later open adds 7,000. These are the same figures cratePrices shows as the
                // price of the next crate. Example: the third open adds 2,800.
                bpStep++;
                int bpSteps[] = {0, 700, 1400, 2800, 4200, 5400, 7000};
                // Starting from 0 BP in one instance, five opens give 14,500, and the 18th open
                // passes 100,000 because 14,500 + 13 x 7,000 = 105,500.
                if (bpStep <= 5) {
                    bp += bpSteps[bpStep];
                } else {
                    bp += bpSteps[6];
                }
                bpText = String.format(getString(R.string.BP), formatNumber(bp));
                bpTicker.setText(bpText);
                // clickCount turns odd here, on the animation's first frame, not at the tap;
                // spinCount moves toward the unrestricted spin in chooseSpinAngle; openReady false
                // marks the spin as running.
                clickCount++;
                spinCount++;
                openReady = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An ad shows once three or more opens have happened and one is loaded; adCounter
                // resets only when an ad is actually shown, so without a loaded ad the check
                // repeats at each later spin's end.
                if (adCounter >= 3) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        adCounter = 0;
                    }
                }
                // showSpotlight returns at once when spotlightShown is already 1, so after the
                // first tour this is only a check.
                showSpotlight();

                // updateWallet runs before walletTicker is set below, so the ticker shows the new
                // total.
                updateWallet();
                if (sparkFlag == 0) {
                    openParticles.stopEmitting();
                }
                crateShimmer.stopShimmer();
                circleShimmer.startShimmer();
                findViewById(R.id.shimmer_circle).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(1500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                YoYo.with(Techniques.ZoomOut).duration(400).repeat(0).playOn(findViewById(R.id.shimmer_crate));
                Handler handler = new Handler();
                Timer timer = new Timer();
                // After 150 ms, partway through the copy's 400 ms zoom-out, the copy is cleared
                // and the prize image is loaded and zoomed in.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Survivor.this).clear((View) findViewById(R.id.shimmer_crate));
                                ImageLoader.with(Survivor.this).load(Integer.valueOf(prizeDrawables[prizeIndex])).thumbnail(0.5f).apply(glideOptions).into(prizeImage);
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                }, 150L);
                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
                // Together these mark the prize state: the next tap resets, the peek shows prize
                // details, and resumeSounds pulses prizeImage.
                openReady = true;
                prizeShown = true;
                showingCrate = false;
                animationPhase++;
                // The looping prize sound starts and the spin player is released.
                playPrizeSound();
                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImage.startAnimation(spinAnimation);
    }

    //CRATE RESET ANIMATION------------------------------------------------------------------------>
    private void resetCrate() {
        // Rotates from the landed angle to the nearest whole turn in one second at constant speed,
        // for example forward from 1000 to 1080, or back from 850 to 720.
        resetAnimation = new RotateAnimation(spinAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        resetAnimation.setDuration(1000);
        resetAnimation.setFillAfter(true);
        resetAnimation.setRepeatCount(0);
        resetAnimation.setRepeatMode(0);
        resetAnimation.setInterpolator(new LinearInterpolator());
        resetAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (sparkFlag == 0) {
                    startSparkBurst();
                }
                // The prize zooms out, and 50 ms later it is cleared and the crate copy zooms in
                // on shimmer_crate.
                YoYo.with(Techniques.ZoomOut).duration(300).repeat(0).playOn(findViewById(R.id.prizeImage));
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Survivor.this).clear(prizeImage);
                                ImageLoader.with(Survivor.this).load(Integer.valueOf(R.drawable.survivor_crate)).thumbnail(0.5f).apply(glideOptions).into((ImageView) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_crate));
                            }
                        });
                    }
                }, 50L);
                crateShimmer.startShimmer();
                circleShimmer.stopShimmer();
                findViewById(R.id.shimmer_circle).setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(findViewById(R.id.shimmer_circle));
                // prizeShown false stops further taps from starting another reset, and
                // animationPhase 0 switches the peek back to crate details.
                prizeShown = false;
                animationPhase = 0;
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
                // sparkParticles was created by startSparkBurst at this animation's start under
                // the same flag.
                if (sparkFlag == 0) {
                    sparkParticles.stopEmitting();
                }
                crateShimmer.stopShimmer();
                // crateImage gets the crate back before the copy on shimmer_crate is cleared 50 ms
                // later.
                ImageLoader.with(Survivor.this).load(Integer.valueOf(R.drawable.survivor_crate)).thumbnail(0.5f).apply(glideOptions).into(crateImage);
                Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.with(Survivor.this).clear((View) findViewById(R.id.shimmer_crate));
                                YoYo.with(Techniques.Pulse).duration(800).repeat(0).playOn(findViewById(R.id.crateImage));
                            }
                        });
                    }
                }, 50L);
                // clickCount turns even again only here, so a tap during the reset cannot start a
                // new spin.
                clickCount++;
                showingCrate = true;
                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImage.startAnimation(resetAnimation);
    }

    // initial spin when the screen opens
    private void introSpin() {
        // startAngle is 1207 to 1276, and the wheel turns back from there to 1080 in 1.5 s, ending
        // on a whole turn so that the first spin from 0 lines up.
        Random startRandom = new Random();
        int startAngle = startRandom.nextInt(70) + 1207;
        introAnimation = new RotateAnimation(startAngle, 1080, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        introAnimation.setDuration(1500);
        introAnimation.setFillAfter(true);
        introAnimation.setRepeatCount(0);
        introAnimation.setRepeatMode(0);
        introAnimation.setInterpolator(new LinearInterpolator());
        introAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                startOpenSpinAlt();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ads are requested only when purchaseFlag is 0, and only after the intro ends.
                if (purchaseFlag == 0) {
                    loadInterstitialAd();
                }
                stopOpenSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        circleImage.startAnimation(introAnimation);
    }

    //this is about the fire section-------------------------------------------------------------->
    private void startFireAnimations() {
        // Started from onStart's first delayed run when fireFlag is 0. The three emitters share
        // speed, rotation, acceleration and particle count, and differ in drawable, anchor view
        // and angle range: 130 to 270 on the right, 200 to 360 in the centre, and 250 to 320 on
        // the left, whose particles are also smaller and fade in 900 ms instead of 1000.
        SparkEmitter fire = new SparkEmitter(Survivor.this, 4, R.drawable.animated_fire_right, 4000, R.id.fire_hook);
        fire.setScaleRange(0.7F, 1.2F);
        fire.setSpeedAndAngleRange(0.045F, 0.06F, 130, 270);
        fire.setRotationSpeedRange(90f, 180f);
        fire.setAcceleration(0.000000400F, 270);
        fire.setFadeOut(1000, new AccelerateInterpolator());
        fire.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fire2 = new SparkEmitter(Survivor.this, 4, R.drawable.animated_fire_center, 4000, R.id.fire_hook);
        fire2.setScaleRange(0.7F, 1.2F);
        fire2.setSpeedAndAngleRange(0.045F, 0.06F, 200, 360);
        fire2.setRotationSpeedRange(90f, 180f);
        fire2.setAcceleration(0.000000400F, 270);
        fire2.setFadeOut(1000, new AccelerateInterpolator());
        fire2.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fire3 = new SparkEmitter(Survivor.this, 4, R.drawable.animated_fire_left, 4000, R.id.fire_hook);
        fire3.setScaleRange(0.65F, 0.8F);
        fire3.setSpeedAndAngleRange(0.045F, 0.06F, 250, 320);
        fire3.setRotationSpeedRange(90f, 180f);
        fire3.setAcceleration(0.000000400F, 270);
        fire3.setFadeOut(900, new AccelerateInterpolator());
        fire3.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    private void startSparkAnimation() {
        // Spin-start burst of 45 particles over the full 0 to 360 angle range from spark_particle;
        // the spin's onAnimationEnd stops it.
        openParticles = new SparkEmitter(Survivor.this, 45, R.drawable.animated_spark, 300, R.id.particle_hook);
        openParticles.setScaleRange(0.7F, 1.3F);
        openParticles.setSpeedAndAngleRange(0.07F, 0.16F, 0, 360);
        openParticles.setRotationSpeedRange(90f, 180f);
        openParticles.setInitialRotationRange(0, 360);
        openParticles.setAcceleration(0.00013f, 180);
        openParticles.setFadeOut(200, new AccelerateInterpolator());
        openParticles.oneShot(findViewById(R.id.spark_particle), 45);
    }
    
    private void startSparkBurst() {
        // Reset-start burst, with 30 particles and a smaller time value than the spin burst; the
        // reset's end stops it.
        sparkParticles = new SparkEmitter(Survivor.this, 30, R.drawable.animated_spark, 250, R.id.particle_hook);
        sparkParticles.setScaleRange(0.7F, 1.3F);
        sparkParticles.setSpeedAndAngleRange(0.07F, 0.16F, 0, 360);
        sparkParticles.setRotationSpeedRange(90f, 180f);
        sparkParticles.setInitialRotationRange(0, 360);
        sparkParticles.setAcceleration(0.00013f, 180);
        sparkParticles.setFadeOut(200, new AccelerateInterpolator());
        sparkParticles.oneShot(findViewById(R.id.spark_particle), 30);
    }

    private void setupTouchViews() {
        // PressEffect wraps the three tappable views; the two labels then route taps to onClick,
        // while openButton gets the listener that onCreate sets after this call.
        PressEffect.apply(openButton);
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    private void bindMusicService() {
        // serviceBound is set right away, while musicService arrives later through
        // serviceConnection; releaseSounds uses the flag so it unbinds only once.
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void loadImages() {
        // These fields must be set before setupPeekView and introSpin, which use crateImage and
        // circleImage.
        prizeImage = findViewById(R.id.prizeImage);
        crateImage = findViewById(R.id.crateImage);
        circleImage = findViewById(R.id.circleImage);
        ImageView indicatorImage = findViewById(R.id.indicatorImage);
        ImageView walletImage = findViewById(R.id.wallet_image);
        ImageLoader.with(this).load(Integer.valueOf(R.drawable.survivor_circle)).thumbnail(0.5f).apply(glideOptions).into(circleImage);
        ImageLoader.with(this).load(Integer.valueOf(R.drawable.circle_shape)).thumbnail(0.5f).apply(glideOptions).override(1, 1).into((ImageView) findViewById(R.id.circleShape));
        ImageLoader.with(this).load(Integer.valueOf(R.drawable.ic_indicator)).thumbnail(0.5f).apply(glideOptions).into(indicatorImage);
        // override(50, 50) asks for the wallet icon at 50 by 50 pixels.
        ImageLoader.with(this).load(Integer.valueOf(R.drawable.white_wallet)).thumbnail(0.5f).override(50, 50).apply(glideOptions).into(walletImage);
    }

    private void setupTickers() {
        walletTicker = findViewById(R.id.wallet_label);
        // The number character list lets digit changes roll over 500 ms whenever the wallet or BP
        // text is replaced.
        walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        walletTicker.setAnimationDuration(500);
        bpTicker = findViewById(R.id.BP_label);
        bpTicker.setCharacterLists(TickerUtils.provideNumberList());
        bpTicker.setAnimationDuration(500);
        // The wallet uses a decimal comma through Locale.GERMANY, so 12.4 shows as " : 12,40 $";
        // BP uses US grouping.
        walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
        bpText = String.format(getString(R.string.BP), formatNumber(bp));
        bpTicker.setText(bpText);
    }

    private void loadInterstitialAd() {
        // The listener is attached after the first load request; onAdClosed requests the next ad
        // so isLoaded can be true at a later spin's end.
        interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(getString(R.string.device_id)).build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // Music pauses while the ad covers the screen, and resumeSounds resumes it in
                // onResume.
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
     * Indexed by prizeIndex 1 to 26; entry 0 is a placeholder that setPrizeFromAngle never
     * selects.
     */
    private final String[] prizeNames = {
            "",
            "Mini-skirt (Purple)",
            "Trench Coat (Black)",
            "Trench Coat (Red)",
            "Female Tuxedo Jacket (Purple)",
            "Trench Coat (Gray)",
            "Trench Coat (Camel)",
            "Slacks (Purple)",
            "Padded Jacket (Camo)",
            "Checked Shirt (Red)",
            "Checked Shirt (White)",
            "Shirt (White)",
            "Padded Jacket (Beige)",
            "Padded Jacket (Khaki)",
            "Matched Shirt (Gray)",
            "Fingerless Gloves (Tan)",
            "Fingerless Gloves (Camo)",
            "Vintage Baseball Cap (Black)",
            "Beanie",
            "Boots (Gray)",
            "Brown Hi-top Trainers",
            "Baseball Cap",
            "Vintage Baseball Cap (White)",
            "Combat Pants (White)",
            "Combat Pants (Blue)",
            "Combat Pants (Camo)",
            "Combat Pants (Black)"
    };
    /**
     * Shown as text in the prize peek, indexed like prizeNames; the entries 1 to 26 add up to
     * 100.00%.
     */
    private final String[] dropRates = {
            "",
            "0.01%",        // 1
            "0.01%",        // 2
            "0.01%",        // 3
            "0.03%",        // 4
            "0.05%",        // 5
            "0.05%",        // 6
            "0.06%",        // 7
            "0.06%",        // 8
            "0.26%",        // 9
            "0.26%",        // 10
            "0.40%",        // 11
            "0.40%",        // 12
            "1.20%",        // 13
            "1.20%",        // 14
            "2.50%",        // 15
            "4.50%",        // 16
            "4.50%",        // 17
            "4.50%",        // 18
            "5.00%",        // 19
            "5.00%",        // 20
            "10.00%",       // 21
            "10.00%",       // 22
            "10.00%",       // 23
            "10.00%",       // 24
            "15.00%",       // 25
            "15.00%"        // 26
    };
    
    /**
     * Entry i is the drawable numbered like the counter that setPrizeFromAngle raises for
     * prizeIndex i; for example index 1 is sur14, paired with s14Count.
     */
    private final int[] prizeDrawables = {
            0,
            R.drawable.sur14,
            R.drawable.sur20,
            R.drawable.sur23,
            R.drawable.sur26,
            R.drawable.sur22,
            R.drawable.sur21,
            R.drawable.sur19,
            R.drawable.sur16,
            R.drawable.sur4,
            R.drawable.sur5,
            R.drawable.sur18,
            R.drawable.sur15,
            R.drawable.sur17,
            R.drawable.sur13,
            R.drawable.sur11,
            R.drawable.sur10,
            R.drawable.sur24,
            R.drawable.sur2,
            R.drawable.sur12,
            R.drawable.sur3,
            R.drawable.sur1,
            R.drawable.sur25,
            R.drawable.sur9,
            R.drawable.sur7,
            R.drawable.sur8,
            R.drawable.sur6
    };
}
