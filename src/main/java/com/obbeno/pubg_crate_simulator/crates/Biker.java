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

public class Biker extends AppCompatActivity implements View.OnClickListener {

    //initialize some random number generators
    private Random rollRandom;
    private Random styleRandom;

    //initialize text view
    private String bpText;
    private String crateName;
    private TickerView walletTicker;
    private TickerView bpTicker;

    private TickerView nameTicker;
    private TickerView priceTicker;
    private TickerView dropRateTicker;

    //initialize image views
    private ImageView prizeImage;
    private ImageView crateImage;
    private ImageView peekImage;
    private ImageView circleImage;

    //initialize overpass typeface for textView
    private Typeface overpassTypeface;

    //initialize spin animation and prizeImage return animation
    private RotateAnimation spinAnimation, returnAnimation, rewindAnimation;

    //define glide request options
    private RequestOptions requestOptions;

    //fancyButton for OPEN CRATE event
    private FancyButton openButton;


    //define the shimmering view widgets
    private ShimmerFrameLayout crateShimmer;
    private ShimmerFrameLayout circleShimmer;

    //effect toggles
    private int sparkOff;
    private int fireOff;
    private int starsOff;

    //define particle systems
    private SparkEmitter sparkBurst;
    private SparkEmitter finishSparkBurst;

    //volume values for the crate sounds
    private final int maxVolume = 50;
    /**
     * volumeFactor = log(45) / log(50), about 3.807 / 3.912 = 0.973. The spin and reveal players
     * therefore play at 1.50 - 0.973, about 0.53 per channel, and the prize player at 1.20 - 0.973,
     * about 0.23.
     */
    private final float volumeFactor = (float) (Math.log(maxVolume - 5) / Math.log(maxVolume));
    private int purchaseCount = 0;

    //defines wallet, bp, keys, toggle states
    private int spotlightShown;
    private int toggleState;
    private int muteCrate;
    private int gameplayMode;
    private float wallet = 0;
    private float lastWallet = 0;
    private float walletGain = 0;
    private int keys = 0;
    private int bpCount = 0;

    //initialize spin and return target angles and prizeImage index
    private int targetAngle = 0;
    /**
     * One of 720, 1080 or 1440, set together with targetAngle (720..1439). It is the whole turn
     * the wheel returns to after the prize is dismissed.
     */
    private int pivotAngle;
    /**
     * Ranges over 1..26 once a spin has been chosen. Entry 0 is the empty first element of
     * prizeDrawables, prizeNames, dropRates and drop_gain, which must stay aligned by index.
     */
    private int prizeIndex = 0;

    //number of button presses, even when the crate is ready to be opened
    private int openCount = 0;

    //initialize the state of crate counter that resets after 15 cycles
    private int cycleCount = 0;

    //boolean state of if prizeImage adds up to wallet
    private boolean canOpen = true;
    /**
     * True from the end of a spin until the return animation starts; the button only starts a
     * return while it is set.
     */
    private boolean prizeShown = false;
    /**
     * Cleared inside the delayed task in onStart, so the crate zooms in only on the first onStart.
     */
    private boolean firstStart = true;
    /**
     * Tells resumeSounds whether to pulse the crate or the prize.
     */
    private boolean crateVisible = true;

    //usage counters
    private int inventoryCounter = 0;
    private int bikerCounter = 0;

    //define prize counts
    private int item4Count;
    private int item17Count;
    private int item12Count;
    private int item6Count;
    private int item1Count;
    private int item24Count;
    private int item5Count;
    private int item10Count;
    private int item16Count;
    private int item25Count;
    private int item7Count;
    private int item13Count;
    private int item11Count;
    private int item23Count;
    private int item8Count;
    private int item21Count;
    private int item19Count;
    private int item26Count;
    private int item20Count;
    private int item15Count;
    private int item3Count;
    private int item2Count;
    private int item14Count;
    private int item18Count;
    private int item9Count;
    private int item22Count;

    //define a music service variable
    private MusicService musicService;

    //define a screen state monitor variable
    private ScreenStateMonitor screenMonitor;

    //define admob interstitial add variable
    private InterstitialAd interstitialAd;

    //number of crates opened since the last interstitial ad
    private int openAttempts = 0;

    //define number of spins / crate opened
    private int crateNumber = 0;

    //define if the exit to the crate selection has started
    private int exitStarted = 0;
    /**
     * Raised at the start of every spin; it picks the BP gained for that spin from bpGain.
     */
    private int prizeRevealCount = 0;

    //define peek state
    private int peekState = 0;

    //initialize the popup view for the crate
    private PeekAndPop peekPopup;

    //initialize playback position variables
    private int spinPlayerPosition = 0;
    private int revealPlayerPosition = 0;
    private int prizePlayerPosition = 0;

    //initialize media player objects
    private MediaPlayer spinPlayer;
    private MediaPlayer revealPlayer;
    private MediaPlayer prizePlayer;

    //number of presses on the BP label
    private int bpPressCount = 0;

    //number of presses on the wallet label
    private int walletPressCount = 0;


    // prizeImage ID's
    private final int[] prizeDrawables = new int[] {
            0,
            R.drawable.biker5,
            R.drawable.biker22,
            R.drawable.biker21,
            R.drawable.biker1,
            R.drawable.biker7,
            R.drawable.biker4,
            R.drawable.biker11,
            R.drawable.biker15,
            R.drawable.biker25,
            R.drawable.biker8,
            R.drawable.biker13,
            R.drawable.biker3,
            R.drawable.biker12,
            R.drawable.biker23,
            R.drawable.biker20,
            R.drawable.biker9,
            R.drawable.biker2,
            R.drawable.biker24,
            R.drawable.biker17,
            R.drawable.biker19,
            R.drawable.biker16,
            R.drawable.biker26,
            R.drawable.biker14,
            R.drawable.biker6,
            R.drawable.biker10,
            R.drawable.biker18
    };

    //prizeImage names
    private final String[] prizeNames = new String[] {
            "",
            "Cloth Mask (Checkered)",
            "Biker Jacket (Brown)",
            "Biker Jacket (Black)",
            "Aviator Goggles",
            "Floral Shirt (Black)",
            "Biker Pants (Gray)",
            "Padded Jacket (Purple)",
            "Princess Power Tank-top",
            "Sneakers (Black)",
            "Floral Shirt (White)",
            "Patrol Cap (Gray)",
            "Biker Pants (Black)",
            "Patrol Cap (Brown)",
            "Sleeveless Turtleneck (Gray)",
            "Skinny Jeans (Pink)",
            "Gas Mask (Half)",
            "Beanie (Gray)",
            "Sleeveless Turtleneck (Red)",
            "School Shoes (Black)",
            "Skinny Jeans (Khaki)",
            "Raglan Shirt",
            "T-shirt (Pink striped)",
            "Polka Dot T-shirt",
            "Dirty Long-Sleeved T-shirt",
            "Long-Sleeved T-shirt (Red)",
            "School Shoes (Brown)"
    };

    //defined drop rates of each items in the same order
    private final String[] dropRates = new String[] {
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
            "15.00%"
    };

    //define a boolean to check if the service is bound or not
    private boolean serviceBound = false;

    //define a new service connection
    private final ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;

            //now bind the music service
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    //register the clickable views and their click listeners
    private void setupClickTargets() {
        PressEffect.apply(openButton); //Register the view

        PressEffect.apply(findViewById(R.id.BP_label)); //Register the view

        PressEffect.apply(findViewById(R.id.wallet_and_text)); //Register the view

        findViewById(R.id.wallet_and_text).setOnClickListener(this);

        findViewById(R.id.BP_label).setOnClickListener(this);
    }

    //spotlight plugin for first time use helper method
    private void showSpotlightTutorial() {
        //first run only!
        if (spotlightShown == 0) {
            //show a spotlight on each view, one after another
            int width = this.getResources().getDisplayMetrics().widthPixels;
            // The tutorial runs only while spotlightShown is 0. Sizes are picked by screen size in
            // this order: exactly 480x800, then any 720-wide screen or 768x1280, then at least
            // 1080x1920, and otherwise the default values.
            int height = this.getResources().getDisplayMetrics().heightPixels;

            // 480 x 800 pixels
            if ((width == 480 && height == 800)) {
                // On 480x800 the first target sits at (240, 350). The two label targets sit at y =
                // 800 / 24 = 33, with x = 480 / 7 = 68 and x = 240 + 68 * 2.5 = 410.
                SimpleTarget targetClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2), ((height / 2) - 50))
                        .setShape(new Circle(150f))
                        .setTitle("Press and hold")
                        .setDescription("To see details about your item!")
                        .build();

                SimpleTarget bpClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 7), (height / 24))
                        .setShape(new Circle(65f))
                        .setTitle("Battle Points")
                        .setDescription("Tap here to convert your BP into keys!")
                        .build();

                SimpleTarget walletClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2) + ((width / 7) * 2.5f), (height / 24))
                        .setShape(new Circle(65f))
                        .setTitle("Wallet")
                        .setDescription("Tap here to convert your money into keys!")
                        .build();

                Spotlight.with(this)
                        .setOverlayColor(R.color.spotlight)
                        .setDuration(1000L)
                        .setAnimation(new DecelerateInterpolator(2))
                        .setTargets(new SimpleTarget[]{targetClick, bpClick, walletClick})
                        .setClosedOnTouchedOutside(true)
                        .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                            @Override
                            public void onStarted() {
                                // Only marks the tutorial as seen in memory. The other callback
                                // writes to "MySpotlight" whatever spotlightShown holds at that
                                // time.
                                spotlightShown = 1;
                            }

                            @Override
                            public void onEnded() {
                                SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                                SharedPreferences.Editor spotlightEditor = spotlightPref.edit();
                                spotlightEditor.putInt("Spotlight", spotlightShown);
                                spotlightEditor.apply();
                            }
                        })
                        .start();
                //Create the spotlight
            }

            // 720 pixels wide or 768 x 1280 pixels
            else if ((width == 720) || (width == 768 && height == 1280)) {
                SimpleTarget targetClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2), ((height / 2) - 90))
                        .setShape(new Circle(220f))
                        .setTitle("Press and hold")
                        .setDescription("To see details about your item!")
                        .build();

                SimpleTarget bpClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 7), (height / 24))
                        .setShape(new Circle(80f))
                        .setTitle("Battle Points")
                        .setDescription("Tap here to convert your BP into keys!")
                        .build();

                SimpleTarget walletClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2) + ((width / 7) * 2.5f), (height / 24))
                        .setShape(new Circle(80f))
                        .setTitle("Wallet")
                        .setDescription("Tap here to convert your money into keys!")
                        .build();

                Spotlight.with(this)
                        .setOverlayColor(R.color.spotlight)
                        .setDuration(1000L)
                        .setAnimation(new DecelerateInterpolator(2))
                        .setTargets(new SimpleTarget[]{targetClick, bpClick, walletClick})
                        .setClosedOnTouchedOutside(true)
                        .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                            @Override
                            public void onStarted() {
                                spotlightShown = 1;
                            }

                            @Override
                            public void onEnded() {
                                SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                                SharedPreferences.Editor spotlightEditor = spotlightPref.edit();
                                spotlightEditor.putInt("Spotlight", spotlightShown);
                                spotlightEditor.apply();
                            }
                        })
                        .start();
                //Create the spotlight
            }

            //at least 1080 x 1920 pixels
            else if ((width >= 1080 && height >= 1920)) {
                SimpleTarget targetClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2), (height / 2 - 160))
                        .setShape(new Circle(420f))
                        .setTitle("Press and hold")
                        .setDescription("To see details about your item!")
                        .build();

                SimpleTarget bpClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 7), (height / 24))
                        .setShape(new Circle(170f))
                        .setTitle("Battle Points")
                        .setDescription("Tap here to convert your BP into keys!")
                        .build();

                SimpleTarget walletClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2) + ((width / 7) * 2.5f), (height / 24))
                        .setShape(new Circle(170f))
                        .setTitle("Wallet")
                        .setDescription("Tap here to convert your money into keys!")
                        .build();

                Spotlight.with(this)
                        .setOverlayColor(R.color.spotlight)
                        .setDuration(1000L)
                        .setAnimation(new DecelerateInterpolator(2))
                        .setTargets(new SimpleTarget[]{targetClick, bpClick, walletClick})
                        .setClosedOnTouchedOutside(true)
                        .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                            @Override
                            public void onStarted() {
                                spotlightShown = 1;
                            }

                            @Override
                            public void onEnded() {
                                SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                                SharedPreferences.Editor spotlightEditor = spotlightPref.edit();
                                spotlightEditor.putInt("Spotlight", spotlightShown);
                                spotlightEditor.apply();
                            }
                        })
                        .start();
                //Create the spotlight
            } else {
                SimpleTarget targetClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2), ((height / 2) - 120))
                        .setShape(new Circle(320f))
                        .setTitle("Press and hold")
                        .setDescription("To see details about your item!")
                        .build();

                SimpleTarget bpClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 7), (height / 24))
                        .setShape(new Circle(120f))
                        .setTitle("Battle Points")
                        .setDescription("Tap here to convert your BP into keys!")
                        .build();

                SimpleTarget walletClick = new SimpleTarget.Builder(this)
                        .setDuration(500L).setPoint((width / 2) + ((width / 7) * 2.5f), (height / 24))
                        .setShape(new Circle(120f))
                        .setTitle("Wallet")
                        .setDescription("Tap here to convert your money into keys!")
                        .build();

                Spotlight.with(this)
                        .setOverlayColor(R.color.spotlight)
                        .setDuration(1000L)
                        .setAnimation(new DecelerateInterpolator(2))
                        .setTargets(new SimpleTarget[]{targetClick, bpClick, walletClick})
                        .setClosedOnTouchedOutside(true)
                        .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                            @Override
                            public void onStarted() {
                                spotlightShown = 1;
                            }

                            @Override
                            public void onEnded() {
                                SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
                                SharedPreferences.Editor spotlightEditor = spotlightPref.edit();
                                spotlightEditor.putInt("Spotlight", spotlightShown);
                                spotlightEditor.apply();
                            }
                        })
                        .start();
                //Create the spotlight
            }
        }
    }

    //define a method to play the spin sound when opening the crate
    private void playSpinSound() {

        if (muteCrate == 0) {
            spinPlayer = MediaPlayer.create(Biker.this, R.raw.open_spin_sound);
            spinPlayer.setVolume(1.50f - volumeFactor, 1.50f - volumeFactor);
            spinPlayer.start();
        }
    }

    //define a method to play the spin sound again when returning or rewinding
    private void playRevealSound() {

        if (muteCrate == 0) {
            revealPlayer = MediaPlayer.create(Biker.this, R.raw.open_spin_sound);
            revealPlayer.setVolume(1.50f - volumeFactor, 1.50f - volumeFactor);
            revealPlayer.start();
        }
    }

    //define a method to play the prizeImage shimmering sound until it gets a tap
    private void playPrizeSound() {

        if (muteCrate == 0) {
            prizePlayer = MediaPlayer.create(Biker.this, R.raw.prize_sound);
            prizePlayer.setVolume(1.20f - volumeFactor, 1.20f - volumeFactor);
            prizePlayer.setLooping(true);
            prizePlayer.start();
        }
    }

    //pause sounds and music when biker is left running in the background
    private void pauseSounds() {

        // Check if media player exists and is playing, then pause it and store your position
        if (spinPlayer != null && spinPlayer.isPlaying()) {
            spinPlayer.pause();
            // The position is read after pausing so resumeSounds can seek back to it.
            spinPlayerPosition = spinPlayer.getCurrentPosition();
        } else if (spinPlayer != null) {
            // A player that is no longer playing has finished; it is released so that
            // resumeSounds does not play it again.
            spinPlayer.release();
            spinPlayer = null;
        }

        // Check if media player exists and is playing, then pause it and store your position
        if (revealPlayer != null && revealPlayer.isPlaying()) {
            revealPlayer.pause();
            revealPlayerPosition = revealPlayer.getCurrentPosition();
        } else if (revealPlayer != null) {
            revealPlayer.release();
            revealPlayer = null;
        }

        // Check if media player exists and is playing, then pause it and store your position
        if (prizePlayer != null && prizePlayer.isPlaying()) {
            prizePlayer.pause();
            prizePlayerPosition = prizePlayer.getCurrentPosition();
        }

        // Check if the device's screen is off or not and then pause music
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        //without a power manager the screen is treated as off
        boolean isScreenOn = false;

        if (powerManager != null)
            isScreenOn = powerManager.isScreenOn();

        // Music is paused here only when the screen is off; with the screen on it keeps playing.
        if (!isScreenOn) {
            // If music is enabled, then pause it when the screen is actually turned off
            if (musicService != null)
                musicService.pauseMusic();
        }
    }

    //resume sounds and music when biker is brought back to the foreground
    private void resumeSounds() {

        // Check if player exists and not already playing, then resume playback
        if (spinPlayer != null && !spinPlayer.isPlaying()) {
            spinPlayer.seekTo(spinPlayerPosition);
            spinPlayer.start();
        }

        // Check if player exists and not already playing, then resume playback
        if (revealPlayer != null && !revealPlayer.isPlaying()) {
            revealPlayer.seekTo(revealPlayerPosition);
            revealPlayer.start();
        }

        // Check if player exists and not already playing, then resume playback
        if (prizePlayer != null && !prizePlayer.isPlaying()) {
            prizePlayer.seekTo(prizePlayerPosition);
            prizePlayer.start();
        }

        if (musicService != null)
            musicService.resumeMusic();

        if (crateVisible) {
            //apply pulse animation when biker activity is brought forward
            YoYo.with(Techniques.Pulse)
                    .duration(1100)
                    .repeat(0)
                    .playOn(findViewById(R.id.crateImage));
        } else {
            //apply pulse animation when biker activity is brought forward
            YoYo.with(Techniques.Pulse)
                    .duration(1100)
                    .repeat(0)
                    .playOn(findViewById(R.id.prizeImage));
        }
    }

    //stop spin sounds!
    private void stopSpinSounds() {

        // Check if player exists and reset it!
        if (spinPlayer != null) {
            // A player that is still playing is stopped; finished players are released and
            // nulled too.
            if (spinPlayer.isPlaying())
                spinPlayer.stop();
            spinPlayer.reset();
            spinPlayer.release();
            spinPlayer = null;
        }

        // Check if player exists and reset it!
        if (revealPlayer != null) {
            if (revealPlayer.isPlaying())
                revealPlayer.stop();
            revealPlayer.reset();
            revealPlayer.release();
            revealPlayer = null;
        }
    }

    /**
     * Frees all three players and ends the music service; called from onDestroy.
     */
    private void releaseSounds() {

        if (spinPlayer != null) {
            // stop() throws if the player is in a state that does not allow it; the finally block
            // still drops the reference.
            try {
                spinPlayer.stop();
                spinPlayer.reset();
                spinPlayer.release();
            } finally {
                spinPlayer = null;
            }
        }

        if (revealPlayer != null) {
            try {
                revealPlayer.stop();
                revealPlayer.reset();
                revealPlayer.release();
            } finally {
                revealPlayer = null;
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

        //unbind the music service!
        unbindMusic();

        //now stop the music service! if it is still running
        Intent playIntent = new Intent();
        // Unbinding comes first because a started service that is also bound stays alive while
        // bound; once unbound, stopService can end it.
        playIntent.setClass(this, MusicService.class);
        stopService(playIntent);
    }

    //helper method to reset view event listeners
    private void clearListeners() {

        openButton.setOnClickListener(null);
        peekPopup.setOnGeneralActionListener(null);

        if (spinAnimation != null)
            spinAnimation.setAnimationListener(null);

        if (returnAnimation != null)
            returnAnimation.setAnimationListener(null);

        if (rewindAnimation != null)
            rewindAnimation.setAnimationListener(null);

        findViewById(R.id.wallet_and_text).setOnClickListener(null);

        findViewById(R.id.BP_label).setOnClickListener(null);

        // screenMonitor is only created in onCreate when toggleState is 0, and toggleState is only
        // read once, in loadPrefs. The same check therefore keeps this from touching a monitor
        // that was never created.
        if (toggleState == 0) {
            screenMonitor.stopMonitoring();
            screenMonitor.setListener(null);
        }

    }

    //helper method to convert wallet money into a key, with a toast for each step
    private void handleWalletOpen() {
        // A key costs 500 and takes two presses: the first only asks for confirmation, the second
        // spends the money.
        if (wallet < 500) {

            float walletCheck = 500 - wallet;
            // Locale.GERMANY prints a comma as the decimal separator, so a wallet of 432.50 gives
            // a shortfall text of " 67,50$".
            String walletTip = String.format(Locale.GERMANY, " %.2f$", walletCheck);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), "You need" + walletTip + " more to get a KEY!",
                        Toast.LENGTH_LONG).show();
            } else {
                StyledToast.makeText(Biker.this, "You need" + walletTip + " more to get a KEY!",
                        Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            }
        }

        // Both checks run on every press. Below 500 only the shortfall toast shows and
        // walletPressCount stays unchanged.
        if (walletPressCount == 0 && wallet >= 500) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT).show();
            } else {
                StyledToast.makeText(Biker.this, "Press again to get a KEY.",
                        Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            }

            walletPressCount++;
        } else if (walletPressCount >= 1 && wallet >= 500) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
            } else {
                StyledToast.makeText(Biker.this, "You got one KEY!",
                        Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            }

            // Only reached with the wallet at 500 or more, so the balance left here is never
            // negative.
            wallet = wallet - 500;
            lastWallet = lastWallet - 500;
            keys++;
            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));
            walletPressCount = 0;

            //store wallet state
            SharedPreferences walletPref = getSharedPreferences("MyWallet", MODE_PRIVATE);
            SharedPreferences.Editor walletEditor = walletPref.edit();
            walletEditor.putFloat("wallet", wallet);
            walletEditor.apply();

            //store keys count
            SharedPreferences keysPref = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor keysEditor = keysPref.edit();
            keysEditor.putInt("keys", keys);
            keysEditor.apply();
        }
    }

    //helper method to convert BP into a key, with a toast for each step
    private void handleBpOpen() {
        // A key costs 100,000 BP, with the same two-press confirmation as the wallet.
        if (bpCount < 100000) {
            // formatNumber groups with commas, so 73,500 BP gives a shortfall of "26,500".
            int bpCheck = 100000 - bpCount;
            String bpTip = String.format(getString(R.string.neededBP), formatNumber(bpCheck));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), bpTip + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
            } else {
                StyledToast.makeText(Biker.this, bpTip + " BP more to get a KEY!",
                        Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            }
        }

        if (bpPressCount == 0 && bpCount >= 100000) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT).show();
            } else {
                StyledToast.makeText(Biker.this, "Press again to get a KEY.",
                        Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
            }

            bpPressCount++;
        } else if (bpPressCount >= 1 && bpCount >= 100000) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
            } else {
                StyledToast.makeText(Biker.this, "You got one KEY!",
                        Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            }

            // Only reached with at least 100,000 BP, so the count left here is never negative.
            bpCount = bpCount - 100000;
            keys++;
            bpText = String.format(getString(R.string.BP), formatNumber(bpCount));
            bpTicker.setText(bpText);
            bpPressCount = 0;

            //store bp state
            SharedPreferences bpPref = getSharedPreferences("MybP", MODE_PRIVATE);
            SharedPreferences.Editor bpEditor = bpPref.edit();
            bpEditor.putInt("bP", bpCount);
            bpEditor.apply();

            //store keys state
            SharedPreferences keysPref = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor keysEditor = keysPref.edit();
            keysEditor.putInt("keys", keys);
            keysEditor.apply();
        }
    }

    //preference fetcher
    private void loadPrefs() {
        SharedPreferences walletPref = getSharedPreferences("MyWallet", MODE_PRIVATE);
        wallet = walletPref.getFloat("wallet", 0.0f);

        // fetch the bp count
        SharedPreferences bpPref = getSharedPreferences("MybP", MODE_PRIVATE);
        bpCount = bpPref.getInt("bP", 0);

        //fetch the purchase count
        SharedPreferences purchasePref = getSharedPreferences("MyPurchase", MODE_PRIVATE);
        purchaseCount = purchasePref.getInt("purchase", 0);

        //fetch the key count
        SharedPreferences keysPref = getSharedPreferences("MyKeys", MODE_PRIVATE);
        keys = keysPref.getInt("keys", 0);

        //fetch the spotlight tutorial state
        SharedPreferences spotlightPref = getSharedPreferences("MySpotlight", MODE_PRIVATE);
        spotlightShown = spotlightPref.getInt("Spotlight", 0);

        //fetch the toggle state
        SharedPreferences togglePref = getSharedPreferences("MyToggle", MODE_PRIVATE);
        toggleState = togglePref.getInt("toggle", 0);

        //fetch the crate mute state
        SharedPreferences mutePref = getSharedPreferences("MyMuteCrate", MODE_PRIVATE);
        muteCrate = mutePref.getInt("MuteCrate", 0);

        //fetch the crate gameplay mode
        SharedPreferences gameplayPref = getSharedPreferences("MyGameplay", MODE_PRIVATE);
        gameplayMode = gameplayPref.getInt("gameplay", 0);

        //fetch the crate fire animation state
        SharedPreferences firePref = getSharedPreferences("MyFire", MODE_PRIVATE);
        fireOff = firePref.getInt("fire", 0);

        //fetch the crate spark animation state
        SharedPreferences sparkPref = getSharedPreferences("MySpark", MODE_PRIVATE);
        sparkOff = sparkPref.getInt("spark", 0);

        //fetch the stars animation state
        SharedPreferences starsPref = getSharedPreferences("MyStars", MODE_PRIVATE);
        starsOff = starsPref.getInt("stars", 0);
    }

    /**
     * Runs on a background thread, so the counts are filled in after onCreate has already
     * returned.
     */
    private void loadCounters() {
        //kick off a concurrent thread for this
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // fetch the b1 count
                SharedPreferences item4Pref = Biker.this.getSharedPreferences("B1", MODE_PRIVATE);
                // Field itemNCount counts prize index N, but the file and key are numbered like
                // the drawable. Example: index 4 shows R.drawable.biker1 and is stored in "B1"
                // under "b1". This pairing must stay the same in saveCounters.
                item4Count = item4Pref.getInt("b1", 0);

                // fetch the b2 count
                SharedPreferences item17Pref = Biker.this.getSharedPreferences("B2", MODE_PRIVATE);
                item17Count = item17Pref.getInt("b2", 0);

                // fetch the b3 count
                SharedPreferences item12Pref = Biker.this.getSharedPreferences("B3", MODE_PRIVATE);
                item12Count = item12Pref.getInt("b3", 0);

                // fetch the b4 count
                SharedPreferences item6Pref = Biker.this.getSharedPreferences("B4", MODE_PRIVATE);
                item6Count = item6Pref.getInt("b4", 0);

                // fetch the b5 count
                SharedPreferences item1Pref = Biker.this.getSharedPreferences("B5", MODE_PRIVATE);
                item1Count = item1Pref.getInt("b5", 0);

                // fetch the b6 count
                SharedPreferences item24Pref = Biker.this.getSharedPreferences("B6", MODE_PRIVATE);
                item24Count = item24Pref.getInt("b6", 0);

                // fetch the b7 count
                SharedPreferences item5Pref = Biker.this.getSharedPreferences("B7", MODE_PRIVATE);
                item5Count = item5Pref.getInt("b7", 0);

                // fetch the b8 count
                SharedPreferences item10Pref = Biker.this.getSharedPreferences("B8", MODE_PRIVATE);
                item10Count = item10Pref.getInt("b8", 0);

                // fetch the b9 count
                SharedPreferences item16Pref = Biker.this.getSharedPreferences("B9", MODE_PRIVATE);
                item16Count = item16Pref.getInt("b9", 0);

                // fetch the b10 count
                SharedPreferences item25Pref = Biker.this.getSharedPreferences("B10", MODE_PRIVATE);
                item25Count = item25Pref.getInt("b10", 0);

                // fetch the b11 count
                SharedPreferences item7Pref = Biker.this.getSharedPreferences("B11", MODE_PRIVATE);
                item7Count = item7Pref.getInt("b11", 0);

                // fetch the b12 count
                SharedPreferences item13Pref = Biker.this.getSharedPreferences("B12", MODE_PRIVATE);
                item13Count = item13Pref.getInt("b12", 0);

                // fetch the b13 count
                SharedPreferences item11Pref = Biker.this.getSharedPreferences("B13", MODE_PRIVATE);
                item11Count = item11Pref.getInt("b13", 0);

                // fetch the b14 count
                SharedPreferences item23Pref = Biker.this.getSharedPreferences("B14", MODE_PRIVATE);
                item23Count = item23Pref.getInt("b14", 0);

                // fetch the b15 count
                SharedPreferences item8Pref = Biker.this.getSharedPreferences("B15", MODE_PRIVATE);
                item8Count = item8Pref.getInt("b15", 0);

                // fetch the b16 count
                SharedPreferences item21Pref = Biker.this.getSharedPreferences("B16", MODE_PRIVATE);
                item21Count = item21Pref.getInt("b16", 0);

                // fetch the b17 count
                SharedPreferences item19Pref = Biker.this.getSharedPreferences("B17", MODE_PRIVATE);
                item19Count = item19Pref.getInt("b17", 0);

                // fetch the b18 count
                SharedPreferences item26Pref = Biker.this.getSharedPreferences("B18", MODE_PRIVATE);
                item26Count = item26Pref.getInt("b18", 0);

                // fetch the b19 count
                SharedPreferences item20Pref = Biker.this.getSharedPreferences("B19", MODE_PRIVATE);
                item20Count = item20Pref.getInt("b19", 0);

                // fetch the b20 count
                SharedPreferences item15Pref = Biker.this.getSharedPreferences("B20", MODE_PRIVATE);
                item15Count = item15Pref.getInt("b20", 0);

                // fetch the b21 count
                SharedPreferences item3Pref = Biker.this.getSharedPreferences("B21", MODE_PRIVATE);
                item3Count = item3Pref.getInt("b21", 0);

                // fetch the b22 count
                SharedPreferences item2Pref = Biker.this.getSharedPreferences("B22", MODE_PRIVATE);
                item2Count = item2Pref.getInt("b22", 0);

                // fetch the b23 count
                SharedPreferences item14Pref = Biker.this.getSharedPreferences("B23", MODE_PRIVATE);
                item14Count = item14Pref.getInt("b23", 0);

                // fetch the b24 count
                SharedPreferences item18Pref = Biker.this.getSharedPreferences("B24", MODE_PRIVATE);
                item18Count = item18Pref.getInt("b24", 0);

                // fetch the b25 count
                SharedPreferences item9Pref = Biker.this.getSharedPreferences("B25", MODE_PRIVATE);
                item9Count = item9Pref.getInt("b25", 0);

                // fetch the b26 count
                SharedPreferences item22Pref = Biker.this.getSharedPreferences("B26", MODE_PRIVATE);
                item22Count = item22Pref.getInt("b26", 0);

                // fetch the inventory count
                SharedPreferences inventoryPref = Biker.this.getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                inventoryCounter = inventoryPref.getInt("inventoryCounter", 0);

                // fetch the biker count
                SharedPreferences bikerPref = Biker.this.getSharedPreferences("BikerCounter", MODE_PRIVATE);
                bikerCounter = bikerPref.getInt("bikerCounter", 0);
            }
        });
    }

    /**
     * Runs on a background thread on every onPause. It writes each count, the two flags, the
     * wallet and BP, each to its own preference file.
     */
    private void saveCounters() {
        //kick off a concurrent thread for this
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // store the b1 count
                SharedPreferences item4Pref = Biker.this.getSharedPreferences("B1", MODE_PRIVATE);
                SharedPreferences.Editor item4Editor = item4Pref.edit();
                item4Editor.putInt("b1", item4Count);
                item4Editor.apply();

                // store the b2 count
                SharedPreferences item17Pref = Biker.this.getSharedPreferences("B2", MODE_PRIVATE);
                SharedPreferences.Editor item17Editor = item17Pref.edit();
                item17Editor.putInt("b2", item17Count);
                item17Editor.apply();

                // store the b3 count
                SharedPreferences item12Pref = Biker.this.getSharedPreferences("B3", MODE_PRIVATE);
                SharedPreferences.Editor item12Editor = item12Pref.edit();
                item12Editor.putInt("b3", item12Count);
                item12Editor.apply();

                // store the b4 count
                SharedPreferences item6Pref = Biker.this.getSharedPreferences("B4", MODE_PRIVATE);
                SharedPreferences.Editor item6Editor = item6Pref.edit();
                item6Editor.putInt("b4", item6Count);
                item6Editor.apply();

                // store the b5 count
                SharedPreferences item1Pref = Biker.this.getSharedPreferences("B5", MODE_PRIVATE);
                SharedPreferences.Editor item1Editor = item1Pref.edit();
                item1Editor.putInt("b5", item1Count);
                item1Editor.apply();

                // store the b6 count
                SharedPreferences item24Pref = Biker.this.getSharedPreferences("B6", MODE_PRIVATE);
                SharedPreferences.Editor item24Editor = item24Pref.edit();
                item24Editor.putInt("b6", item24Count);
                item24Editor.apply();

                // store the b7 count
                SharedPreferences item5Pref = Biker.this.getSharedPreferences("B7", MODE_PRIVATE);
                SharedPreferences.Editor item5Editor = item5Pref.edit();
                item5Editor.putInt("b7", item5Count);
                item5Editor.apply();

                // store the b8 count
                SharedPreferences item10Pref = Biker.this.getSharedPreferences("B8", MODE_PRIVATE);
                SharedPreferences.Editor item10Editor = item10Pref.edit();
                item10Editor.putInt("b8", item10Count);
                item10Editor.apply();

                // store the b9 count
                SharedPreferences item16Pref = Biker.this.getSharedPreferences("B9", MODE_PRIVATE);
                SharedPreferences.Editor item16Editor = item16Pref.edit();
                item16Editor.putInt("b9", item16Count);
                item16Editor.apply();

                // store the b10 count
                SharedPreferences item25Pref = Biker.this.getSharedPreferences("B10", MODE_PRIVATE);
                SharedPreferences.Editor item25Editor = item25Pref.edit();
                item25Editor.putInt("b10", item25Count);
                item25Editor.apply();

                // store the b11 count
                SharedPreferences item7Pref = Biker.this.getSharedPreferences("B11", MODE_PRIVATE);
                SharedPreferences.Editor item7Editor = item7Pref.edit();
                item7Editor.putInt("b11", item7Count);
                item7Editor.apply();

                // store the b12 count
                SharedPreferences item13Pref = Biker.this.getSharedPreferences("B12", MODE_PRIVATE);
                SharedPreferences.Editor item13Editor = item13Pref.edit();
                item13Editor.putInt("b12", item13Count);
                item13Editor.apply();

                // store the b13 count
                SharedPreferences item11Pref = Biker.this.getSharedPreferences("B13", MODE_PRIVATE);
                SharedPreferences.Editor item11Editor = item11Pref.edit();
                item11Editor.putInt("b13", item11Count);
                item11Editor.apply();

                // store the b14 count
                SharedPreferences item23Pref = Biker.this.getSharedPreferences("B14", MODE_PRIVATE);
                SharedPreferences.Editor item23Editor = item23Pref.edit();
                item23Editor.putInt("b14", item23Count);
                item23Editor.apply();

                // store the b15 count
                SharedPreferences item8Pref = Biker.this.getSharedPreferences("B15", MODE_PRIVATE);
                SharedPreferences.Editor item8Editor = item8Pref.edit();
                item8Editor.putInt("b15", item8Count);
                item8Editor.apply();

                // store the b16 count
                SharedPreferences item21Pref = Biker.this.getSharedPreferences("B16", MODE_PRIVATE);
                SharedPreferences.Editor item21Editor = item21Pref.edit();
                item21Editor.putInt("b16", item21Count);
                item21Editor.apply();

                // store the b17 count
                SharedPreferences item19Pref = Biker.this.getSharedPreferences("B17", MODE_PRIVATE);
                SharedPreferences.Editor item19Editor = item19Pref.edit();
                item19Editor.putInt("b17", item19Count);
                item19Editor.apply();

                // store the b18 count
                SharedPreferences item26Pref = Biker.this.getSharedPreferences("B18", MODE_PRIVATE);
                SharedPreferences.Editor item26Editor = item26Pref.edit();
                item26Editor.putInt("b18", item26Count);
                item26Editor.apply();

                // store the b19 count
                SharedPreferences item20Pref = Biker.this.getSharedPreferences("B19", MODE_PRIVATE);
                SharedPreferences.Editor item20Editor = item20Pref.edit();
                item20Editor.putInt("b19", item20Count);
                item20Editor.apply();

                // store the b20 count
                SharedPreferences item15Pref = Biker.this.getSharedPreferences("B20", MODE_PRIVATE);
                SharedPreferences.Editor item15Editor = item15Pref.edit();
                item15Editor.putInt("b20", item15Count);
                item15Editor.apply();

                // store the b21 count
                SharedPreferences item3Pref = Biker.this.getSharedPreferences("B21", MODE_PRIVATE);
                SharedPreferences.Editor item3Editor = item3Pref.edit();
                item3Editor.putInt("b21", item3Count);
                item3Editor.apply();

                // store the b22 count
                SharedPreferences item2Pref = Biker.this.getSharedPreferences("B22", MODE_PRIVATE);
                SharedPreferences.Editor item2Editor = item2Pref.edit();
                item2Editor.putInt("b22", item2Count);
                item2Editor.apply();

                // store the b23 count
                SharedPreferences item14Pref = Biker.this.getSharedPreferences("B23", MODE_PRIVATE);
                SharedPreferences.Editor item14Editor = item14Pref.edit();
                item14Editor.putInt("b23", item14Count);
                item14Editor.apply();

                // store the b24 count
                SharedPreferences item18Pref = Biker.this.getSharedPreferences("B24", MODE_PRIVATE);
                SharedPreferences.Editor item18Editor = item18Pref.edit();
                item18Editor.putInt("b24", item18Count);
                item18Editor.apply();

                // store the b25 count
                SharedPreferences item9Pref = Biker.this.getSharedPreferences("B25", MODE_PRIVATE);
                SharedPreferences.Editor item9Editor = item9Pref.edit();
                item9Editor.putInt("b25", item9Count);
                item9Editor.apply();

                // store the b26 count
                SharedPreferences item22Pref = Biker.this.getSharedPreferences("B26", MODE_PRIVATE);
                SharedPreferences.Editor item22Editor = item22Pref.edit();
                item22Editor.putInt("b26", item22Count);
                item22Editor.apply();

                // store the inventory count
                SharedPreferences inventoryPref = Biker.this.getSharedPreferences("InventoryCounter", MODE_PRIVATE);
                SharedPreferences.Editor inventoryEditor = inventoryPref.edit();
                inventoryEditor.putInt("inventoryCounter", inventoryCounter);
                inventoryEditor.apply();

                // store the biker count
                SharedPreferences bikerPref = Biker.this.getSharedPreferences("BikerCounter", MODE_PRIVATE);
                SharedPreferences.Editor bikerEditor = bikerPref.edit();
                bikerEditor.putInt("bikerCounter", bikerCounter);
                bikerEditor.apply();

                //save the last known wallet and bp when we exit!
                //store wallet state
                SharedPreferences walletPref = getSharedPreferences("MyWallet", MODE_PRIVATE);
                SharedPreferences.Editor walletEditor = walletPref.edit();
                // Wallet and BP are written here as well, so prize gains reach storage even when
                // no key is bought.
                walletEditor.putFloat("wallet", wallet);
                walletEditor.apply();

                // store bp count
                SharedPreferences bpPref = getSharedPreferences("MybP", MODE_PRIVATE);
                SharedPreferences.Editor bpEditor = bpPref.edit();
                bpEditor.putInt("bP", bpCount);
                bpEditor.apply();
            }
        });
    }

    //helper method to tweak the currency number format
    private String formatNumber(int value) {
        // Locale.US fixes the comma as the grouping mark, so 100000 becomes "100,000", matching
        // the literal prices in the peek view.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        return nf.format(value);
    }

    //select the prize and count it using the final angle of the wheel
    private void selectPrizeForAngle(int angle) {
        // The wheel is split into 26 bands of 13.84 degrees each. Index 1 wraps around 0, covering
        // 352.92 to 360 and 0 to 6.92. Index 2 starts at 6.92, and each later index starts 13.84
        // further on. The caller passes 360 - (targetAngle % 360), which lies in 1..360. Example:
        // targetAngle 1000 gives 1000 % 360 = 280 and 360 - 280 = 80. That falls in 76.12 to
        // 89.96, so prizeIndex becomes 7 and item7Count goes up by one.
        float position = angle;
        // The bands share their edges as half-open ranges, so at most one of these independent
        // checks matches and sets prizeIndex.
        if (position >= 6.92f && position < 20.76f) {
            prizeIndex = 2;
            item2Count++;
        }
        if (position >= 20.76f && position < 34.6f) {
            prizeIndex = 3;
            item3Count++;
        }
        if (position >= 34.6f && position < 48.440002f) {
            prizeIndex = 4;
            item4Count++;
        }
        if (position >= 48.440002f && position < 62.28f) {
            prizeIndex = 5;
            item5Count++;
        }
        if (position >= 62.28f && position < 76.12f) {
            prizeIndex = 6;
            item6Count++;
        }
        if (position >= 76.12f && position < 89.96f) {
            prizeIndex = 7;
            item7Count++;
        }
        if (position >= 89.96f && position < 103.8f) {
            prizeIndex = 8;
            item8Count++;
        }
        if (position >= 103.8f && position < 117.64f) {
            prizeIndex = 9;
            item9Count++;
        }
        if (position >= 117.64f && position < 131.48f) {
            prizeIndex = 10;
            item10Count++;
        }
        if (position >= 131.48f && position < 145.32f) {
            prizeIndex = 11;
            item11Count++;
        }
        if (position >= 145.32f && position < 159.16f) {
            prizeIndex = 12;
            item12Count++;
        }
        if (position >= 159.16f && position < 173.0f) {
            prizeIndex = 13;
            item13Count++;
        }
        if (position >= 173.0f && position < 186.84f) {
            prizeIndex = 14;
            item14Count++;
        }
        if (position >= 186.84f && position < 200.68001f) {
            prizeIndex = 15;
            item15Count++;
        }
        if (position >= 200.68001f && position < 214.52f) {
            prizeIndex = 16;
            item16Count++;
        }
        if (position >= 214.52f && position < 228.36f) {
            prizeIndex = 17;
            item17Count++;
        }
        if (position >= 228.36f && position < 242.2f) {
            prizeIndex = 18;
            item18Count++;
        }
        if (position >= 242.2f && position < 256.04f) {
            prizeIndex = 19;
            item19Count++;
        }
        if (position >= 256.04f && position < 269.88f) {
            prizeIndex = 20;
            item20Count++;
        }
        if (position >= 269.88f && position < 283.72f) {
            prizeIndex = 21;
            item21Count++;
        }
        if (position >= 283.72f && position < 297.56f) {
            prizeIndex = 22;
            item22Count++;
        }
        if (position >= 297.56f && position < 311.4f) {
            prizeIndex = 23;
            item23Count++;
        }
        if (position >= 311.4f && position < 325.24f) {
            prizeIndex = 24;
            item24Count++;
        }
        if (position >= 325.24f && position < 339.08002f) {
            prizeIndex = 25;
            item25Count++;
        }
        if (position >= 339.08002f && position < 352.92f) {
            prizeIndex = 26;
            item26Count++;
        }
        // && binds tighter than ||, so this reads as (352.92 up to 360) or (0 up to below
        // 6.92).
        if (position >= 352.92f && angle <= 360 || angle >= 0 && position < 6.92f) {
            prizeIndex = 1;
            item1Count++;
        }
    }



    //helper method to bind the music service to this activity
    private void bindMusic() {
        Intent intent = new Intent(Biker.this, MusicService.class);
        bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as binding is requested, not when onServiceConnected runs.
        // musicService stays null until then, hence the null checks before each use.
        serviceBound = true;
    }

    //helper method to unbind music service
    private void unbindMusic() {
        // unbindService throws for a connection that is not bound, so the flag guards against
        // repeated calls.
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }

    //helper method to load images through glide and their request options
    private void loadImages() {
        prizeImage = findViewById(R.id.prizeImage);
        crateImage = findViewById(R.id.crateImage);
        circleImage = findViewById(R.id.circleImage);
        ImageView indicatorImage = findViewById(R.id.indicatorImage);
        ImageView walletImage = findViewById(R.id.wallet_image);

        ImageLoader
                .with(this)
                .load(R.drawable.biker_circle)
                .thumbnail(0.5f)
                .apply(requestOptions)
                .into(circleImage);

        ImageLoader
                .with(this)
                .load(R.drawable.circle_shape)
                .thumbnail(0.5f)
                .apply(requestOptions)
                .override(1, 1)
                .into((ImageView) findViewById(R.id.circleShape));

        // Load the indicator image using glide with a thumbnail
        ImageLoader
                .with(this)
                .load(R.drawable.ic_indicator)
                .thumbnail(0.5f)
                .apply(requestOptions)
                .into(indicatorImage);

        // Load the wallet icon using glide with a thumbnail, lastly, resize the icon
        ImageLoader
                .with(this)
                .load(R.drawable.white_wallet)
                .thumbnail(0.5f)
                .override(50, 50)
                .apply(requestOptions)
                .into(walletImage);
    }

    //helper method to animate bp and wallet labels
    private void setupTickers () {
        //wallet
        walletTicker = findViewById(R.id.wallet_label);
        walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        walletTicker.setAnimationDuration(500L);

        //battle points
        bpTicker = findViewById(R.id.BP_label);
        bpTicker.setCharacterLists(TickerUtils.provideNumberList());
        bpTicker.setAnimationDuration(500L);

        //update text label for wallet
        walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

        //fetch new string
        bpText = String.format(getString(R.string.BP), formatNumber(bpCount));

        //update text label for battle points
        bpTicker.setText(bpText);
    }

    //helper method to setup the interstitialAd
    private void setupAds () {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.device_id))
                .build();

        interstitialAd.loadAd(adRequest);

        //also define the ad listener
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                //pause the music
                if (musicService != null)
                    musicService.pauseMusic();
            }

            @Override
            public void onAdClosed() {
                //Reload the interstitial Ad again
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(getString(R.string.device_id))
                        .build();

                interstitialAd.loadAd(adRequest);
            }
        });
    }

    //choose a target angle without avoiding any prizes
    private void chooseTargetAngle() {
        //define the final destination of the prizeImage when tapping OPEN CRATE
        targetAngle = rollRandom.nextInt(720) + 720;

        //choose the angle to return to
        if (targetAngle <= 900) {
            // targetAngle lies in 720..1439. The return animation goes to the nearest whole turn,
            // so 900 and 1260 are the halfway points. Examples: 850 goes back to 720, 1000 moves
            // on to 1080, and 1300 moves on to 1440. The wheel then rests on a multiple of 360,
            // the same place a spin from 0 starts.
            pivotAngle = 720;
        }

        if (targetAngle > 900 && targetAngle <= 1260) {
            pivotAngle = 1080;
        }

        if (targetAngle > 1260) {
            pivotAngle = 1440;
        }
    }

    //avoid choosing certain angle ranges of the wheel
    private void chooseTargetAngleAvoiding() {

        //define how many cycles the ranges are avoided
        int cheatTimes = 15;

        //while the counter is at most 15, avoid the ranges
        if (cycleCount <= cheatTimes) {

            //pick one of the styles 1 to 3, each avoiding different ranges
            int selectStyle = styleRandom.nextInt(3) + 1;

            // Only the target drawn in the last of the 1440 passes is kept, because each pass
            // overwrites targetAngle. cycleCount is raised when each spin starts. While it is
            // 0..15 the ranges are avoided, and the next draw is unrestricted and resets it. So
            // the 17th spin is the first unrestricted one, and after that every 16th.
            for (int l = 0; l < 1440; l++) {

                //define the final destination of the prizeImage when tapping OPEN CRATE
                targetAngle = rollRandom.nextInt(720) + 720;

                //select style 1
                if (selectStyle == 1) {
                    // Style 1 keeps only targets 729..892 and 1089..1251, i.e. landing angles 188
                    // to 351. Indexes 1 to 14 never come up, and 15 and 26 only in part.
                    while ((targetAngle >= 720 && targetAngle <= 728) ||
                            (targetAngle >= 893 && targetAngle <= 1088) ||
                            (targetAngle >= 1252 && targetAngle <= 1440)) {

                        targetAngle = rollRandom.nextInt(720) + 720;
                    }
                }

                //select style 2
                if (selectStyle == 2) {
                    // Style 2 keeps only targets 729..947 and 1089..1307, i.e. landing angles 133
                    // to 351. Indexes 1 to 10 never come up, and 11 and 26 only in part.
                    while ((targetAngle >= 720 && targetAngle <= 728) ||
                            (targetAngle >= 948 && targetAngle <= 1088) ||
                            (targetAngle >= 1308 && targetAngle <= 1440)) {

                        targetAngle = rollRandom.nextInt(720) + 720;
                    }
                }

                //select style 3
                if (selectStyle == 3) {
                    // Style 3 keeps only targets 729..1011 and 1089..1367, i.e. landing angles 69
                    // to 351 on the first turn and 73 to 351 on the second. Indexes 1 to 5 never
                    // come up, and 6 and 26 only in part.
                    while ((targetAngle >= 720 && targetAngle <= 728) ||
                            (targetAngle >= 1012 && targetAngle <= 1088) ||
                            (targetAngle >= 1368 && targetAngle <= 1440)) {

                        targetAngle = rollRandom.nextInt(720) + 720;
                    }
                }
            }
        }
        //when over 15 cycles, go back to normal
        else {
            //define the final destination of the prizeImage when tapping OPEN CRATE
            targetAngle = rollRandom.nextInt(720) + 720;

            //reset cycle count
            cycleCount = 0;
        }

        //choose the angle to return to
        if (targetAngle <= 900) {
            // Same nearest-whole-turn rule as in chooseTargetAngle, applied to whichever target
            // the avoiding step left.
            pivotAngle = 720;
        }

        if (targetAngle > 900 && targetAngle <= 1260) {
            pivotAngle = 1080;
        }

        if (targetAngle > 1260) {
            pivotAngle = 1440;
        }
    }

    //helper method to setup the peek view shown when holding the crate
    private void setupPeekView() {

        // Holding crateImage opens the peek layout. Its views are looked up once here and reused
        // on every peek.
        peekPopup = new PeekAndPop.Builder(Biker.this)
                .peekLayout(R.layout.peek_view) //set the layout for the peek view
                .longClickViews(new View[]{crateImage}) //these views will activate the peek view
                .build();

        //initialize the peek popup view
        View peekView = peekPopup.getPeekView();

        //initialize peekImage image widget
        peekImage = peekView.findViewById(R.id.peekAndPopImage);

        nameTicker = peekView.findViewById(R.id.text_name);
        nameTicker.setCharacterLists(TickerUtils.provideNumberList());
        nameTicker.setAnimationDuration(0L);
        nameTicker.setTypeface(overpassTypeface);

        priceTicker = peekView.findViewById(R.id.price);
        priceTicker.setCharacterLists(TickerUtils.provideNumberList());
        priceTicker.setAnimationDuration(0L);
        priceTicker.setTypeface(overpassTypeface);

        dropRateTicker = peekView.findViewById(R.id.text_dropRate);
        dropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
        dropRateTicker.setAnimationDuration(0L);
        dropRateTicker.setTypeface(overpassTypeface);

        TickerView priceText = peekView.findViewById(R.id.text_price);
        priceText.setCharacterLists(TickerUtils.provideNumberList());
        priceText.setAnimationDuration(0L);
        priceText.setText(getString(R.string.price));
        priceText.setTypeface(overpassTypeface);

        TickerView dropRateText = peekView.findViewById(R.id.drop_rate);
        dropRateText.setCharacterLists(TickerUtils.provideNumberList());
        dropRateText.setAnimationDuration(0L);
        dropRateText.setText(getString(R.string.drop_rate));
        dropRateText.setTypeface(overpassTypeface);

        //also register what happens when we tap, hold and release this view
        setupPeekListener();
    }

    //helper method to setup the peek listener
    private void setupPeekListener() {
        peekPopup.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            // peekState 0 means the crate is on screen, so the peek shows the next crate's name
            // and price. Any other value shows the drawn prize, its drop rate and walletGain. The
            // price list is indexed by crateNumber before the next press raises it, so 0 shows
            // "700 BP". Past index 5 the fixed "7,000 BP" is used.
            @Override
            public void onPeek(View anchorView, int position) {

                //only show the crate to users if peek state is zero
                if (peekState == 0) {
                    //load the crate image using glide
                    ImageLoader
                            .with(Biker.this)
                            .load(R.drawable.biker_crate)
                            .thumbnail(0.5f)
                            .apply(requestOptions)
                            .into(peekImage);

                    //define new string to set name
                    crateName = String.format(getString(R.string.biker_crate_name), formatNumber(crateNumber + 1));
                    //set the name of the crate
                    nameTicker.setText(crateName);

                    //find out the next crate price
                    String[] crate_price = {"700 BP", "1,400 BP", "2,800 BP",
                            "4,200 BP", "5,400 BP", "7,000 BP"};

                    //never go past 7,000 BP for crate prices
                    if (crateNumber <= 5) {
                        //set the price of the crate
                        priceTicker.setText(crate_price[crateNumber]);
                    } else {
                        //finally fix last price
                        priceTicker.setText("7,000 BP");
                    }

                    //hide the drop rate related views
                    //hide the drop rate label
                    (findViewById(R.id.drop_rate)).setVisibility(View.INVISIBLE);

                    //hide the drop rate percentage label
                    (findViewById(R.id.text_dropRate)).setVisibility(View.INVISIBLE);

                    //hide the vertical view
                    (findViewById(R.id.vertical_view)).setVisibility(View.INVISIBLE);
                }

                //otherwise show the obtained prize
                else {
                    //load the prize image using glide
                    ImageLoader
                            .with(Biker.this)
                            .load(prizeDrawables[prizeIndex])
                            .thumbnail(0.5f)
                            .apply(requestOptions)
                            .into(peekImage);

                    //show the drop rate percentage label
                    (findViewById(R.id.text_dropRate)).setVisibility(View.VISIBLE);

                    //show the drop rate label
                    (findViewById(R.id.drop_rate)).setVisibility(View.VISIBLE);

                    //show the vertical view
                    (findViewById(R.id.vertical_view)).setVisibility(View.VISIBLE);

                    //set the name of the prizeImage when a new one is selected
                    nameTicker.setText(prizeNames[prizeIndex]);

                    //set the drop rate of the prizeImage when a new one is selected
                    dropRateTicker.setText(dropRates[prizeIndex]);

                    //set the wallet gain  of the prizeImage when a new one is selected
                    priceTicker.setText(String.format(Locale.GERMANY, "%.2f $", walletGain));
                }
            }

            @Override
            public void onPop(View anchorView, int position) {
                //clear the peek image
                ImageLoader.with(Biker.this).clear(peekImage);
            }
        });
    }

    //helper method to apply wallet gain to the final wallet balance
    private void applyPrizeGain() {
        // Wallet money per prize index, aligned with prizeNames; index 0 is unused. Example: index
        // 1 adds 32.27, index 15 adds 0.03 and index 16 adds 0.04.
        double[] drop_gain = {0.0, 32.27, 7.05, 10.46, 8.69, 7.66, 1.04, 0.14, 2.08, 0.93, 0.73, 0.16, 0.36, 0.05, 0.08, 0.03, 0.04, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03, 0.03};
        // The sum is done in double and narrowed back to float.
        wallet = (float) (wallet + drop_gain[prizeIndex]);
        // lastWallet moves up to wallet when the prize is returned and down with it when a key is
        // bought, so walletGain is what this spin added. Example: 500.00 before and index 1 drawn
        // gives 532.27, a gain of 32.27 up to float rounding.
        walletGain = wallet - lastWallet;

        //setup the peek listener now that the prizeImage is shown
        setupPeekListener();
    }

    //helper method to start the spin animation
    private void startSpin() {
        //apply spin animation to the wheel
        spinAnimation = new RotateAnimation(0, targetAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The spin always starts from 0 degrees. This matches the wheel's resting place because
        // the rewind and return animations both end on a multiple of 360. setFillAfter keeps the
        // wheel at targetAngle after it stops, and the return animation starts from there.
        spinAnimation.setDuration(5000);
        spinAnimation.setFillAfter(true);
        spinAnimation.setRepeatCount(0);
        spinAnimation.setRepeatMode(0);
        spinAnimation.setInterpolator(new DecelerateInterpolator());
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                //show ad after at least 3 opened crates
                if (openAttempts >= 3) {
                    // openAttempts is reset only when this branch shows an ad. Otherwise it keeps
                    // counting past 3 and the check runs again on the next spin.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();

                        //reset openAttempts
                        openAttempts = 0;
                    }
                }

                //activate the spotlight plugin
                showSpotlightTutorial();

                //apply wallet gain
                applyPrizeGain();

                //if spark is enabled, then stop the spark burst
                if (sparkOff == 0)
                    sparkBurst.stopEmitting();

                //stop the crate shimmer view once the crate has been opened
                crateShimmer.stopShimmer();

                //start the shimmer view
                circleShimmer.startShimmer();
                circleShimmer.setVisibility(View.VISIBLE);

                //fade in the shimmer circle
                YoYo.with(Techniques.FadeIn)
                        .duration(1500)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_circle));

                //zoom out shimmer crate dummy image
                YoYo.with(Techniques.ZoomOut)
                        .duration(400)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_crate));

                // new Handler() here is tied to the main thread, so the Timer thread posts the
                // image swap back to it. The 150 ms delay lets the 400 ms zoom-out of the shimmer
                // crate get underway before the prize replaces it.
                final Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader
                                        .with(Biker.this)
                                        .clear(((View) findViewById(R.id.shimmer_crate)));

                                //load the prizeImage now that the crate is gone!
                                ImageLoader
                                        .with(Biker.this)
                                        .load(prizeDrawables[prizeIndex])
                                        .thumbnail(0.5f)
                                        .apply(requestOptions)
                                        .into(prizeImage);

                                //zoom in the prizeImage
                                YoYo.with(Techniques.ZoomIn)
                                        .duration(500)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.prizeImage));
                            }
                        });
                    }
                }, 150);


                //update wallet balance text view
                walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", wallet));

                //allow the wallet gain to be added
                canOpen = true;

                //prizeImage is shown
                prizeShown = true;

                //lastly, crate isn't visible to users anymore
                crateVisible = false;

                //increase peek state
                peekState++;

                //play the prize sound
                playPrizeSound();

                //stop spin sounds
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // BP, openCount and cycleCount all change when the spin starts, not when it ends.
            @Override
            public void onAnimationStart(Animation animation) {
                //if spark is enabled, then burst particles
                if (sparkOff == 0)
                    startSparkBurst();

                //load the dummy crate for the shimmer as soon as the crate opens!
                ImageLoader
                        .with(Biker.this)
                        .load(R.drawable.biker_crate)
                        .thumbnail(0.5f)
                        .apply(requestOptions)
                        .into((ImageView) findViewById(R.id.shimmer_crate));

                //start the crate shimmer view
                crateShimmer.startShimmer();

                // The main crate image is cleared 50 ms after the shimmer copy of the crate has
                // been loaded over it.
                final Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //clear the main crate image (glide stuff)
                                ImageLoader
                                        .with(Biker.this)
                                        .clear(crateImage);
                            }
                        });
                    }
                }, 50);

                //increase total number of prizes obtained
                prizeRevealCount++;

                // Index 0 is never read, because prizeRevealCount is raised first. Spin 1 adds
                // 700, spin 5 adds 5400, and from spin 6 on the fixed 7000 applies. These amounts
                // match the price the peek view shows for the same crate.
                int[] bpGain = {0, 700, 1400, 2800, 4200, 5400, 7000};

                //only add up to the bp gain if its within the array index that we defined
                if (prizeRevealCount <= 5) {
                    //update bp count
                    bpCount = bpCount + bpGain[prizeRevealCount];
                } else {
                    //update bp count
                    bpCount = bpCount + 7000;
                }

                //update text label for bp count
                bpText = String.format(getString(R.string.BP), formatNumber(bpCount));
                bpTicker.setText(bpText);

                //update button press count
                openCount++;

                //update crate count cycle
                cycleCount++;

                //prevent wallet texts being added up from a prizeImage gain
                canOpen = false;
            }
        });
        circleImage.startAnimation(spinAnimation);
    }

    /**
     * Turns the wheel from targetAngle back or forward to pivotAngle, at most 180 degrees, over
     * one second, so it ends on a whole turn again.
     */
    private void startPrizeReturn() {
        //apply return animation to the wheel
        returnAnimation = new RotateAnimation(targetAngle, pivotAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        returnAnimation.setDuration(1000);
        returnAnimation.setFillAfter(true);
        returnAnimation.setRepeatCount(0);
        returnAnimation.setRepeatMode(0);
        returnAnimation.setInterpolator(new LinearInterpolator());
        returnAnimation.setAnimationListener(new Animation.AnimationListener() {
            // openCount goes even only once the wheel is back, so a press during the return cannot
            // start a new spin.
            @Override
            public void onAnimationEnd(Animation animation) {
                //stop the small spark burst
                if (sparkOff == 0)
                    finishSparkBurst.stopEmitting();

                crateShimmer.stopShimmer();

                //load the crate image
                ImageLoader
                        .with(Biker.this)
                        .load(R.drawable.biker_crate)
                        .thumbnail(0.5f)
                        .apply(requestOptions)
                        .into(crateImage);

                final Handler handler = new Handler();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //clear the shimmer crate (glide stuff)
                                ImageLoader
                                        .with(Biker.this)
                                        .clear((View) findViewById(R.id.shimmer_crate));

                                //pulse the crate
                                YoYo.with(Techniques.Pulse)
                                        .duration(800)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.crateImage));

                            }
                        });
                    }
                }, 50);

                //update button press count
                openCount++;

                //crate is now visible to users
                crateVisible = true;

                //stop the spin sounds!
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                //if spark is enabled, then burst small particles
                if (sparkOff == 0)
                    startSmallSparkBurst();

                //fade out the prize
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

                                //clear the prize image (glide stuff)
                                ImageLoader
                                        .with(Biker.this)
                                        .clear(prizeImage);

                                //load the crate shimmer image as the shimmer view fades in
                                ImageLoader
                                        .with(Biker.this)
                                        .load(R.drawable.biker_crate)
                                        .thumbnail(0.5f)
                                        .apply(requestOptions)
                                        .into((ImageView) findViewById(R.id.shimmer_crate));

                                //zoom in the shimmer crate
                                YoYo.with(Techniques.ZoomIn)
                                        .duration(500)
                                        .repeat(0)
                                        .playOn(findViewById(R.id.shimmer_crate));
                            }
                        });
                    }
                }, 50);

                //start the crate shimmer view
                crateShimmer.startShimmer();

                //stop the circle shimmer once the prize has been pushed away
                circleShimmer.stopShimmer();
                circleShimmer.setVisibility(View.INVISIBLE);

                //fade out the shimmer circle
                YoYo.with(Techniques.FadeOut)
                        .duration(500)
                        .repeat(0)
                        .playOn(findViewById(R.id.shimmer_circle));

                //prizeImage is no longer displayed
                prizeShown = false;

                //set peek state to zero
                peekState = 0;

                //STOP the prizeImage sound!
                if (prizePlayer != null && prizePlayer.isPlaying()) {
                    // The prize sound loops, so it has to be stopped here; stopSpinSounds never
                    // touches prizePlayer.
                    prizePlayer.stop();
                    prizePlayer.reset();
                    prizePlayer.release();
                    prizePlayer = null;
                }
            }
        });
        circleImage.startAnimation(returnAnimation);
    }

    //helper method to play the rewind animation of the wheel on start
    private void startRewindAnimation() {

        //determine the rewind angle
        int rewindAngle;

        //choose a random rewind angle
        Random rand = new Random();
        // Starts between 1207 and 1276 degrees and turns back to 1080, a multiple of 360, so the
        // wheel rests where a spin from 0 begins. Example: 1240 rewinds 160 degrees.
        rewindAngle = rand.nextInt(70) + 1207;

        //rotate the wheel back to its start
        rewindAnimation = new RotateAnimation(rewindAngle, 1080, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rewindAnimation.setDuration(1500);
        rewindAnimation.setFillAfter(true);
        rewindAnimation.setRepeatCount(0);
        rewindAnimation.setRepeatMode(0);
        rewindAnimation.setInterpolator(new LinearInterpolator());
        rewindAnimation.setAnimationListener(new Animation.AnimationListener() {
            // The ad is set up only after the rewind ends and only while purchaseCount is 0.
            // interstitialAd itself is created in onCreate either way.
            @Override
            public void onAnimationEnd(Animation animation) {
                //setup the interstitialAd
                //check if purchase is done or not!
                if (purchaseCount == 0)
                    setupAds();

                //stop the spin sounds!
                stopSpinSounds();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                playRevealSound();
            }
        });
        circleImage.startAnimation(rewindAnimation);
    }


    private void startFireEffects() {
        // emit right fire particle
        SparkEmitter rightTorch = new SparkEmitter(Biker.this, 4, R.drawable.animated_fire_right, 4000L, R.id.fire_hook);
        rightTorch.setScaleRange(0.7f, 1.2f);
        rightTorch.setSpeedAndAngleRange(0.045f, 0.06f, 130, 270);
        rightTorch.setRotationSpeedRange(90.0f, 180.0f);
        rightTorch.setAcceleration(4e-7f, 270);
        rightTorch.setFadeOut(1000L, new AccelerateInterpolator());
        rightTorch.emit(findViewById(R.id.fire_spark_right), 48, 1);

        // emit center fire particle
        SparkEmitter centerTorch = new SparkEmitter(Biker.this, 4, R.drawable.animated_fire_center, 4000L, R.id.fire_hook);
        centerTorch.setScaleRange(0.7f, 1.2f);
        centerTorch.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360);
        centerTorch.setRotationSpeedRange(90.0f, 180.0f);
        centerTorch.setAcceleration(4e-7f, 270);
        centerTorch.setFadeOut(1000L, new AccelerateInterpolator());
        centerTorch.emit(findViewById(R.id.fire_spark_center), 48, 1);

        // emit left fire particle
        SparkEmitter leftTorch = new SparkEmitter(Biker.this, 4, R.drawable.animated_fire_left, 4000L, R.id.fire_hook);
        leftTorch.setScaleRange(0.65f, 0.8f);
        leftTorch.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320);
        leftTorch.setRotationSpeedRange(90.0f, 180.0f);
        leftTorch.setAcceleration(4e-7f, 270);
        leftTorch.setFadeOut(900L, new AccelerateInterpolator());
        leftTorch.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    //helper method to start particle effects
    private void startSparkBurst() {

        // emit rotating spark from its center with angle 360 degree
        sparkBurst = new SparkEmitter(Biker.this, 45, R.drawable.animated_spark, 300L, R.id.particle_hook);
        sparkBurst.setScaleRange(0.7f, 1.3f);
        sparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        sparkBurst.setRotationSpeedRange(90.0f, 180.0f);
        sparkBurst.setInitialRotationRange(0, 360);
        sparkBurst.setAcceleration(0.00013f, 180);
        sparkBurst.setFadeOut(200L, new AccelerateInterpolator());
        sparkBurst.oneShot(findViewById(R.id.spark_particle), 45);
    }

    //helper method to start particle effects
    private void startSmallSparkBurst() {

        // emit rotating spark from its center with angle 360 degree
        finishSparkBurst = new SparkEmitter(Biker.this, 30, R.drawable.animated_spark, 250L, R.id.particle_hook);
        finishSparkBurst.setScaleRange(0.7f, 1.3f);
        finishSparkBurst.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
        finishSparkBurst.setRotationSpeedRange(90.0f, 180.0f);
        finishSparkBurst.setInitialRotationRange(0, 360);
        finishSparkBurst.setAcceleration(0.00013f, 180);
        finishSparkBurst.setFadeOut(200L, new AccelerateInterpolator());
        finishSparkBurst.oneShot(findViewById(R.id.spark_particle), 30);
    }

    @Override
    public void onBackPressed() {

        // exitStarted is raised right after scheduling, so further back presses during the
        // one-second fade do nothing and the menu is started only once.
        if (exitStarted == 0) {

            //show the animation gears
            findViewById(R.id.animation_gears).setVisibility(View.VISIBLE);

            //show the black background view
            findViewById(R.id.background_view).setVisibility(View.VISIBLE);

            //fade in the loading gears
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.animation_gears));

            //fade in the black background view
            YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .repeat(0)
                    .playOn(findViewById(R.id.background_view));

            // The Handler is created on the main thread, so the Timer's posted runnable starts the
            // next activity there.
            final Handler update = new Handler();
            Timer back = new Timer();
            back.schedule(new TimerTask() {
                @Override
                public void run() {
                    back.cancel();
                    update.post(new Runnable() {
                        @Override
                        public void run() {
                            //start new activity to go back to the crate selection menu
                            Intent intent = new Intent(Biker.this, SelectCrateActivity.class);
                            startActivity(intent);

                            finish();

                            //animate to the next activity's transition
                            ScreenTransition.animate(Biker.this);
                        }
                    });
                }
            }, 1000);

            exitStarted++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wallet_and_text:
                handleWalletOpen();
                break;
            case R.id.BP_label:
                handleBpOpen();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crates);

        //initialize admob interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));

        // Preferences must load first, because toggleState, wallet, bpCount and the effect flags
        // are read by everything below.
        loadPrefs();
        loadCounters();

        // Initialize request options
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(
                        true
                );

        //instantiate shimmer view
        crateShimmer = findViewById(R.id.shimmer_view_crate);

        //instantiate shimmer view
        circleShimmer = findViewById(R.id.shimmer_circle);

        //remember the wallet before the prize is added
        lastWallet = wallet;

        //random generators
        rollRandom = new Random();
        styleRandom = new Random();

        //start playing music now until music is toggled!
        if (toggleState == 0) {
            //bind and start the service of music
            bindMusic();
            Intent musicIntent = new Intent();
            musicIntent.setClass(this, MusicService.class);
            startService(musicIntent);
        }

        // loadImages sets circleImage and crateImage, which the peek view and the rewind animation
        // below need.
        loadImages();

        setupTickers();

        //initialize Bombardier custom font and share it through the tickerview!
        Typeface bombardierTypeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        // overpassTypeface has to exist before setupPeekView, which applies it to the peek
        // tickers.
        overpassTypeface = Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");

        // The tickers are created in setupTickers, so their typeface can only be set after it.
        bpTicker.setTypeface(bombardierTypeface);
        walletTicker.setTypeface(bombardierTypeface);

        //starts screen state monitor for monitoring screenOff and screenOn
        if (toggleState == 0) {
            this.screenMonitor = new ScreenStateMonitor(this);
            this.screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
                @Override
                public void onScreenOff() {
                    if (musicService != null)
                        musicService.pauseMusic();
                }

                @Override
                public void onScreenOn() {
                    if (musicService != null)
                        musicService.pauseMusic();
                }
            });
            this.screenMonitor.startMonitoring();
        }

        /* Method to instantiate generic views */
        setupPeekView();

        //initialize the rewind animation of the wheel
        startRewindAnimation();

        // openButton must be found before setupClickTargets registers it and before its listener
        // is set.
        openButton = findViewById(R.id.btn_open);

        //register the BP and wallet labels
        setupClickTargets();

        //begin the onclick listeners!
        //Initialize the FancyButton now
        openButton.setOnClickListener(new View.OnClickListener() {
            // openCount is raised when a spin starts and when a return ends, not on the press
            // itself. It therefore stays odd from the start of a spin until the return animation
            // has finished. Presses while it is odd never start a spin. They return the prize if
            // it is shown, and otherwise only restyle the button, which is red while the spin runs
            // because canOpen is false then.
            @Override
            public void onClick(View view) {
                //even press count opens the crate
                if (openCount % 2 == 0) {

                    //initialize a target angle
                    if (gameplayMode == 0)
                        chooseTargetAngleAvoiding();
                    else
                        chooseTargetAngle();

                    //choose the prizeImage based on the target angle
                    selectPrizeForAngle(360 - (targetAngle % 360));

                    //begin the spin animations
                    startSpin();

                    //start playing a spin sound
                    playSpinSound();

                    openButton.setText("GET CRATE");

                    // Set background color hex color code here
                    openButton.setBackgroundColor(Color.parseColor("#32da08"));

                    // Set the focused background color when touched
                    openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));

                    openButton.setIconResource("\uf112");

                    //increase the openAttempts counter
                    openAttempts++;

                    //increase the crate opened / spun through
                    crateNumber++;

                    //increase inventory counter
                    if (inventoryCounter == 0) {
                        // inventoryCounter and bikerCounter only ever go from 0 to 1 here, so they
                        // act as opened-at-least-once flags that saveCounters stores.
                        inventoryCounter++;
                    }

                    //increase biker counter
                    if (bikerCounter == 0) {
                        bikerCounter++;
                    }
                } else {

                    //return the prize if it is shown
                    if (prizeShown) {
                        //apply return animation
                        startPrizeReturn();

                        //setup peek listener now that the prizeImage is hidden!
                        setupPeekListener();

                        //remember the wallet for the next prize
                        lastWallet = wallet;

                        //play a sound when we return the prizeImage
                        playRevealSound();
                    }

                    // canOpen is false only from a spin's start to its end.
                    if (canOpen) {
                        //fancy button goes back to showing OPEN CRATE
                        openButton.setText("OPEN CRATE");

                        // Set background color hex color code here
                        openButton.setBackgroundColor(Color.parseColor("#32da08"));

                        // Set the focused background color when touched
                        openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));

                        openButton.setIconResource("\uf13e");
                    } else {
                        openButton.setText("GET CRATE");

                        // Set background color hex color code here
                        openButton.setBackgroundColor(Color.parseColor("#ed140c"));

                        // Set the focused background color when touched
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
        clearListeners();
        releaseSounds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseSounds();
        // Counters, wallet and BP are saved on every pause, not only on exit.
        saveCounters();

        //pause glide
        ImageLoader
                .with((Context) Biker.this)
                .pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeSounds();
        ImageLoader.with((Context) Biker.this).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stars only start on Lollipop and above. onStop checks the same two conditions, so
        // start and stop stay paired.
        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView mStars = findViewById(R.id.stars_white);
                mStars.onStart(); //start animation
            }
        }

        //only for the first time, start animating in the crate when biker starts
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
                            //if fire is enabled, starts fire effects
                            if (fireOff == 0)
                                startFireEffects();

                            firstStart = false;

                            //load the crate
                            ImageLoader
                                    .with(Biker.this)
                                    .load(R.drawable.biker_crate)
                                    .thumbnail(0.5f)
                                    .apply(requestOptions)
                                    .into(crateImage);

                            //zoom in the crate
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

        if (starsOff == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView mStars = findViewById(R.id.stars_white);
                mStars.onStop(); //stop animation
            }
        }
    }
}
