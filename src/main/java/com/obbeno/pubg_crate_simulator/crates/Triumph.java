/*
 * Runs one crate-opening screen. A press picks a wheel angle, maps the stop angle to one of
 * eighteen prizes, spins the wheel for five seconds, and adds that prize's dollar value to a
 * wallet. Each open also adds Battle Points (BP), and either balance can be turned into a key with
 * two presses. The open button alternates between opening and collecting according to the parity
 * of spinCount, which the two rotation animations advance. Balances, per-prize counters and
 * settings live in SharedPreferences: they are loaded in onCreate and saved on pause and on each
 * conversion. Lifecycle callbacks pause, resume and release the sound players and the bound music
 * service.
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
 * Also serves as the click listener for the wallet and BP labels; onClick sends each one to its
 * conversion method.
 */
public class Triumph extends AppCompatActivity implements View.OnClickListener {

	// Labels
	private Typeface overpassTypeface;
	/**
	 * Rebuilt from R.string.BP and formatNumber(bpTotal) each time bpTotal changes, then pushed
	 * into bpTicker.
	 */
	private String bpText;
	/**
	 * The three peek tickers are created in peekAndPop and refilled by peekListener on each long
	 * press.
	 */
	private TickerView peekNameTicker;
	private TickerView peekPriceTicker;
	private TickerView peekDropRateTicker;
	/**
	 * Holds R.string.triumph_crate_name filled with crateIndex + 1, e.g. "2" after one open.
	 */
	private String crateName;

	// Images and Animations
	private RequestOptions glideOptions;
	/**
	 * Shows the won item after the main spin and is cleared again at the start of the settle spin.
	 */
	private ImageView prizeView;
	/**
	 * Shows the closed crate and is the only view whose long press opens the peek card.
	 */
	private ImageView crateView;
	/**
	 * Every rotation animation in this class (intro, main and settle) runs on this wheel view.
	 */
	private ImageView circleView;
	private ImageView peekImageView;
	/**
	 * The three animations are kept in fields only so that destroyListeners can detach their
	 * listeners.
	 */
	private RotateAnimation mainSpin;
	/**
	 * Its name matches the settleSpin method; the field holds the animation that the method
	 * builds.
	 */
	private RotateAnimation settleSpin;
	/**
	 * Built once per onCreate by introSpin.
	 */
	private RotateAnimation introSpin;

	// Particles and Shimmers
	private SparkEmitter sparkEmitter;
	/**
	 * A new emitter is created at each settle start when sparkFlag is 0, and stopEmitting is
	 * called under that same condition, so the field is set whenever it is stopped.
	 */
	private SparkEmitter burstEmitter;
	/**
	 * crateShimmer wraps the crate while it spins; circleShimmer glows behind the prize and is
	 * hidden between prizes.
	 */
	private ShimmerFrameLayout crateShimmer;
	private ShimmerFrameLayout circleShimmer;

	// Ads
	private InterstitialAd interstitialAd;
	/**
	 * Created only when toggleState is 0, which is the same condition destroyListeners checks
	 * before using it.
	 */
	private ScreenStateMonitor screenMonitor;

	// Peek and Interaction
	private PeekAndPop peekView;

	// Labels
	private TickerView walletTicker;
	/**
	 * This ticker's view id is BP_label, the same view that setupClickTargets makes clickable.
	 */
	private TickerView bpTicker;

	// State
	private FancyButton openButton;
	/**
	 * Set by musicConnection once the bind completes and reset to null on disconnect, so every use
	 * is null-checked.
	 */
	private MusicService musicService;
	/**
	 * Draws the wheel angles; patternRandom only decides which avoid pattern modSpinPattern uses.
	 */
	private Random random;
	/**
	 * Separate from random so the pattern choice does not consume values from the angle stream.
	 */
	private Random patternRandom;

	// Wallet, BP and keys
	private float walletBalance = 0;
	/**
	 * Balance as it stood before the current prize, so lastWin = walletBalance - previousWallet
	 * gives the value of the latest item.
	 */
	private float previousWallet = 0;
	/**
	 * Shown as the price on the peek card once a prize is out.
	 */
	private float lastWin = 0;
	/**
	 * Grows by 700 to 7,000 per open according to crateOpenCount, and drops by 100,000 per key
	 * conversion.
	 */
	private int bpTotal = 0;
	/**
	 * Persisted in "MyKeys" after each conversion; this class only ever adds to it.
	 */
	private int keyCount = 0;
	/**
	 * Loaded from "MyPurchase"; when it is 0, introSpin's end loads interstitial ads.
	 */
	private int purchaseCount = 0;

	// Crate Content Counters
	private int tier1Count;
	private int tier2Count;
	private int tier3Count;
	private int tier4Count;
	private int tier5Count;
	private int tier6Count;
	private int tier7Count;
	private int tier8Count;
	private int tier9Count;
	private int tier10Count;
	private int tier11Count;
	private int tier12Count;
	private int tier13Count;
	private int tier14Count;
	private int tier15Count;
	private int tier16Count;
	private int tier17Count;
	private int tier18Count;

	// Crate Content Arrays
	private final int[] prizeDrawables = {
			0,
			R.drawable.tri7, // Glory - AKM
			R.drawable.tri5, // Glory - UMP9
			R.drawable.tri6, // Gold Plate - S12K
			R.drawable.tri4, // Gold Plate - SKS
			R.drawable.tri2, // Trifecta - SCAR-L
			R.drawable.tri3, // Desert Digital - M416
			R.drawable.tri1, // Desert Digital - Kar98k
			R.drawable.tri8, // Desert Digital - Mini 14
			R.drawable.tri9, // Trifecta - Micro UZI
			R.drawable.tri10, // Gold Plate - Sawed-off
			R.drawable.tri17, // Gold Plate - Win94
			R.drawable.tri18, // Trifecta - P92
			R.drawable.tri13, // Rugged (Orange) - SCAR-L
			R.drawable.tri14, // Rugged (Orange) - M416
			R.drawable.tri15, // Rugged (Orange) - AKM
			R.drawable.tri16, // Rugged (Orange) - Kar98k
			R.drawable.tri11, // Desert Digital - R45
			R.drawable.tri12  // Rugged (Orange) - UMP9
	};

	/**
	 * Parallel to prizeDrawables, dropRates and usdByType in addPrizeToWallet. Slot 0 is only read
	 * before the first open, because assignPrizeIndex always sets an index from 1 to 18.
	 */
	private final String[] prizeNames = {
			"",
			"Glory - AKM",
			"Glory - UMP9",
			"Gold Plate - S12K",
			"Gold Plate - SKS",
			"Trifecta - SCAR-L",
			"Desert Digital - M416",
			"Desert Digital - Kar98k",
			"Desert Digital - Mini 14",
			"Trifecta - Micro UZI",
			"Gold Plate - Sawed-off",
			"Gold Plate - Win94",
			"Trifecta - P92",
			"Rugged (Orange) - SCAR-L",
			"Rugged (Orange) - M416",
			"Rugged (Orange) - AKM",
			"Rugged (Orange) - Kar98k",
			"Desert Digital - R45",
			"Rugged (Orange) - UMP9"
	};

	/**
	 * Display text for the peek card only; the real odds come from the wheel angle bands and the
	 * angle pattern in modSpinPattern.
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

	// State and Counters
	private int walletPressCount = 0;
	/**
	 * Together with walletPressCount, this arms a conversion: the first qualifying press only
	 * warns, and the next one converts and resets the count to 0.
	 */
	private int bpPressCount = 0;
	/**
	 * Picks the BP reward from tierMilestones and is counted per activity instance, so each new
	 * screen starts again at 700 BP.
	 */
	private int crateOpenCount = 0;
	/**
	 * Loaded and saved in the background; the open handler raises it from 0 to 1 on the first open
	 * and leaves it alone after that.
	 */
	private int weaponCounter = 0;
	private int triumphCounter = 0;
	/**
	 * Counts opens since the last interstitial; once it reaches 3 and an ad has loaded, the main
	 * spin's end shows the ad and resets it.
	 */
	private int adCounter = 0;
	/**
	 * Number of opens on this screen; used for the peek crate name and for the BP price lookup.
	 */
	private int crateIndex = 0;
	/**
	 * 0 while the crate is shown and 1 after a prize appears; it switches the peek card between
	 * crate and prize details.
	 */
	private int peekStep = 0;
	/**
	 * Makes onBackPressed act only once, because the exit runs on a one-second delay.
	 */
	private int backCount = 0;

	// Settings Flags
	private int gameplayFlag = 0;
	/**
	 * 0 means the tutorial has not finished yet; onStarted sets it to 1 and onEnded persists it.
	 */
	private int spotlightFlag = 0;
	/**
	 * 0 means the music service is bound and started and the screen monitor runs; any other value
	 * skips both.
	 */
	private int toggleState = 0;
	/**
	 * 0 lets the crate, spin and loop sounds play.
	 */
	private int muteCrateFlag = 0;

	// Animation & Motion Flags
	private int sparkFlag = 0;
	/**
	 * fireFlag, starsFlag and sparkFlag all use 0 to turn their effect on.
	 */
	private int fireFlag = 0;
	private int starsFlag = 0;

	// Rotation
	private int targetWheel = 0;
	/**
	 * Degrees of the main spin measured from 0, always in 720..1439; targetWheel is the multiple
	 * of 360 that the settle spin turns to.
	 */
	private int totalWheel = 0;

	// Crate Logic Flags
	private int prizeIndex = 0;
	/**
	 * Rises once when the main spin starts and once when the settle spin ends, so an even value
	 * means the wheel is idle and ready to open.
	 */
	private int spinCount = 0;
	/**
	 * Incremented at each main spin start and reset by modSpinPattern when it draws a fully random
	 * angle.
	 */
	private int spinsSinceRandom = 0;
	/**
	 * False only while the main spin runs; the collect branch uses it to choose the button's
	 * label.
	 */
	private boolean readyFlag = true;
	/**
	 * True from the main spin's end until the settle spin starts; only then does a collect press
	 * settle the wheel.
	 */
	private boolean prizeShown = false;
	/**
	 * Makes onStart's delayed crate zoom-in run only once per instance, even though onStart runs
	 * again after each stop.
	 */
	private boolean animFlag = true;
	/**
	 * Tells resumeAllSounds whether to pulse the crate (true) or the prize (false).
	 */
	private boolean crateFlag = true;

	// Volume
	private final int maxVolume = 50;
	/**
	 * ln(45) / ln(50) ≈ 0.973, so the open and spin sounds play at about 1.5 - 0.973 = 0.527 and
	 * the loop sound at about 1.2 - 0.973 = 0.227.
	 */
	private final float dampenVolume = (float) (Math.log(maxVolume - 5) / Math.log(maxVolume));

	// Playback positions
	private int crateSoundPosition = 0;
	/**
	 * Positions saved by pauseAllSounds and sought back to by resumeAllSounds.
	 */
	private int spinSoundPosition = 0;
	private int loopSoundPosition = 0;

	// Sound Players
	private MediaPlayer crateSoundPlayer;
	/**
	 * A new player is created on each call to the sound methods, and the field points to the
	 * latest one.
	 */
	private MediaPlayer spinSoundPlayer;
	/**
	 * The looping prize sound; releaseAudioPlayers does not touch it, and it is stopped at the
	 * settle start or in destroyAllMedia.
	 */
	private MediaPlayer loopSoundPlayer;

	// Service Flags
	private boolean serviceBound = false;

	// Service Connection
	private final ServiceConnection musicConnection = new ServiceConnection() {
		// The cast works only with the binder that MusicService returns.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
			musicService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Runs when the service connection is lost, not on unbind; afterwards every music call
			// is skipped by its null check.
			musicService = null;
		}
	};


	// Setup selectors and click listeners
	private void setupClickTargets() {
		// Only the two labels get a click listener here; the open button gets its own listener in
		// onCreate.
		PressEffect.apply(openButton);
		PressEffect.apply(findViewById(R.id.BP_label));
		PressEffect.apply(findViewById(R.id.wallet_and_text));

		// Set click listeners
		findViewById(R.id.wallet_and_text).setOnClickListener(this);
		findViewById(R.id.BP_label).setOnClickListener(this);
	}


	// Spotlight tutorial, shown until it has been seen once
	private void showSpotlight() {
		// Returns at once after the tutorial has run, so calling it at the end of every main spin
		// is harmless.
		if (spotlightFlag == 0) {

			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getResources().getDisplayMetrics().heightPixels;

			int yPos = 0;
			float bigRadius = 0;
			float smallRadius = 0;

			// Geometry is chosen by exact pixel size; e.g. 480x800 puts the first circle at y =
			// 400 - 50 = 350 with radius 150.
			if (screenWidth == 480 && screenHeight == 800) {
				yPos = screenHeight / 2 - 50;
				bigRadius = 150;
				smallRadius = 65;
			} else if (screenWidth == 720 || screenWidth == 768 && screenHeight == 1280) {
				yPos = screenHeight / 2 - 90;
				bigRadius = 220;
				smallRadius = 80;
			} else if (screenWidth >= 1080 && screenHeight >= 1920) {
				yPos = screenHeight / 2 - 160;
				bigRadius = 420;
				smallRadius = 170;
			} else {
				// Sizes that match no earlier rule, such as 1080 wide by 1800 tall, land here.
				yPos = screenHeight / 2 - 120;
				bigRadius = 320;
				smallRadius = 120;
			}

			// Collect the spot targets
			SimpleTarget target1 = new SimpleTarget.Builder(this)
					.setDuration(500L)
					.setPoint((float) (screenWidth / 2), yPos)
					.setShape(new Circle(bigRadius))
					.setTitle("Press and hold")
					.setDescription("To see details about your item!")
					.build();

			// On a 1080x1920 screen the BP target sits at (154, 80), because screenWidth / 7 is
			// integer division (1080 / 7 = 154).
			SimpleTarget target2 = new SimpleTarget.Builder(this)
					.setDuration(500L)
					.setPoint((float) (screenWidth / 7), (float) (screenHeight / 24))
					.setShape(new Circle(smallRadius))
					.setTitle("Battle Points")
					.setDescription("Tap here to convert your BP into keys!")
					.build();

			// On a 1080-wide screen the wallet target's x is 540 + 154 * 2.5 = 925.
			SimpleTarget target3 = new SimpleTarget.Builder(this)
					.setDuration(500L)
					.setPoint(screenWidth / 2 + screenWidth / 7 * 2.5f,
							(float) (screenHeight / 24))
					.setShape(new Circle(smallRadius))
					.setTitle("Wallet")
					.setDescription("Tap here to convert your money into keys!")
					.build();

			// Show spot targets
			Spotlight.with(this)
					.setOverlayColor(R.color.spotlight)
					.setDuration(1000L)
					.setAnimation(new DecelerateInterpolator(2f))
					.setTargets(new SimpleTarget[]{target1, target2, target3})
					.setClosedOnTouchedOutside(true)
					.setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
						@Override
						public void onStarted() {
							// Set as soon as the tutorial starts, so a second main spin during it
							// will not start it again.
							spotlightFlag = 1;
						}

						@Override
						public void onEnded() {
							// Saving only when the tutorial ends means a screen that closes while
							// it is showing shows it again on the next visit.
							SharedPreferences preferences = getSharedPreferences(
									"MySpotlight", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("Spotlight", spotlightFlag);
							editor.apply();
						}
					})
					.start();
		}
	}

	private void openSpinSounds() {
		if (muteCrateFlag == 0) {
			// The volume works out to about 0.527 as derived at dampenVolume; the player is freed
			// by releaseAudioPlayers when the spin ends.
			crateSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
			crateSoundPlayer.setVolume(1.5f - dampenVolume, 1.5f - dampenVolume);
			crateSoundPlayer.start();
		}
	}

	private void spinSounds() {
		if (muteCrateFlag == 0) {
			// Same file and volume as openSpinSounds, but kept in its own field so the intro and
			// settle spins can be released separately.
			spinSoundPlayer = MediaPlayer.create(this, R.raw.open_spin_sound);
			spinSoundPlayer.setVolume(1.5f - dampenVolume, 1.5f - dampenVolume);
			spinSoundPlayer.start();
		}
	}

	private void loopSounds() {
		if (muteCrateFlag == 0) {
			// Runs from the main spin's end until the settle spin starts, because setLooping keeps
			// it repeating.
			loopSoundPlayer = MediaPlayer.create(this, R.raw.prize_sound);
			loopSoundPlayer.setVolume(1.2f - dampenVolume, 1.2f - dampenVolume);
			loopSoundPlayer.setLooping(true);
			loopSoundPlayer.start();
		}
	}

	private void pauseAllSounds() {
		// A player that is still playing keeps its position for resumeAllSounds.
		if (crateSoundPlayer != null && crateSoundPlayer.isPlaying()) {
			crateSoundPlayer.pause();
			crateSoundPosition = crateSoundPlayer.getCurrentPosition();
		} else if (crateSoundPlayer != null) {
			// A crate or spin player that is no longer playing has finished; it is released so
			// that resumeAllSounds does not play it again.
			crateSoundPlayer.release();
			crateSoundPlayer = null;
		}

		if (spinSoundPlayer != null && spinSoundPlayer.isPlaying()) {
			spinSoundPlayer.pause();
			spinSoundPosition = spinSoundPlayer.getCurrentPosition();
		} else if (spinSoundPlayer != null) {
			spinSoundPlayer.release();
			spinSoundPlayer = null;
		}

		// The loop player is only paused, never released here, so resumeAllSounds restarts it at
		// the saved position.
		if (loopSoundPlayer != null && loopSoundPlayer.isPlaying()) {
			loopSoundPlayer.pause();
			loopSoundPosition = loopSoundPlayer.getCurrentPosition();
		}

		// The music is paused here only when the pause comes from the screen turning off, not from
		// leaving for another screen.
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = (powerManager != null && powerManager.isScreenOn());

		// Pause the music when the screen is off
		if (!isScreenOn && musicService != null) {
			musicService.pauseMusic();
		}
	}

	private void resumeAllSounds() {
		// Only players that survived pauseAllSounds exist here, so only sounds interrupted
		// mid-play resume.
		if (crateSoundPlayer != null && !crateSoundPlayer.isPlaying()) {
			crateSoundPlayer.seekTo(crateSoundPosition);
			crateSoundPlayer.start();
		}

		if (spinSoundPlayer != null && !spinSoundPlayer.isPlaying()) {
			spinSoundPlayer.seekTo(spinSoundPosition);
			spinSoundPlayer.start();
		}

		if (loopSoundPlayer != null && !loopSoundPlayer.isPlaying()) {
			loopSoundPlayer.seekTo(loopSoundPosition);
			loopSoundPlayer.start();
		}

		// Resumes the music whatever the reason for the earlier pause.
		if (musicService != null) {
			musicService.resumeMusic();
		}

		// Pulse the crate or the prize image
		if (crateFlag) {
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
	 * Called at the end of every spin; it releases the crate and spin players but leaves the loop
	 * player running, which is why loopSounds can be started just before it.
	 */
	private void releaseAudioPlayers() {
		if (crateSoundPlayer != null) {
			if (crateSoundPlayer.isPlaying())
				crateSoundPlayer.stop();
			crateSoundPlayer.reset();
			crateSoundPlayer.release();
			crateSoundPlayer = null;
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
	 * Final teardown from onDestroy. The finally blocks null each field even if stop or release
	 * throws, so none is reused.
	 */
	private void destroyAllMedia() {
		// Stop and release crate sound player
		if (crateSoundPlayer != null) {
			try {
				crateSoundPlayer.stop();
				crateSoundPlayer.reset();
				crateSoundPlayer.release();
			} finally {
				crateSoundPlayer = null;  // Ensure null assignment
			}
		}

		// Stop and release spin sound player
		if (spinSoundPlayer != null) {
			// Same teardown as the crate player.
			try {
				spinSoundPlayer.stop();
				spinSoundPlayer.reset();
				spinSoundPlayer.release();
			} finally {
				spinSoundPlayer = null;
			}
		}

		// loop sounds
		if (loopSoundPlayer != null) {
			try {
				loopSoundPlayer.stop();
				loopSoundPlayer.reset();
				loopSoundPlayer.release();
			} finally {
				loopSoundPlayer = null;
			}
		}

		// Unbind music service
		unbindMusicService();

		// Stop background music service
		Intent stopIntent = new Intent();
		// Stopped only after unbinding, because a bound service is not stopped by stopService.
		stopIntent.setClass(this, MusicService.class);
		stopService(stopIntent);
	}

	/**
	 * Detaches every listener this class set, so callbacks cannot reach the activity after
	 * onDestroy.
	 */
	private void destroyListeners() {
		openButton.setOnClickListener( null);
		peekView.setOnGeneralActionListener(null);

		// Clear animation listeners
		if (mainSpin != null) {
			mainSpin.setAnimationListener(null);
		}
		if (settleSpin != null) {
			settleSpin.setAnimationListener(null);
		}
		if (introSpin != null) {
			introSpin.setAnimationListener(null);
		}
		findViewById(R.id.wallet_and_text).setOnClickListener( null);
		findViewById(R.id.BP_label).setOnClickListener( null);

		// Stop the monitor and clear its listener
		if (toggleState == 0) {
			// screenMonitor exists only under this condition, because onCreate creates it under
			// the same check.
			screenMonitor.stopMonitoring();
			screenMonitor.setListener(null);
		}
	}


	// Convert wallet or BP amounts into a key
	private void walletKeyCon() {
		// If the wallet is less than 500 USD, show a message indicating how much more is needed
		if (walletBalance < 500) {
			// E.g. a balance of 420.5 leaves 79.5, shown as " 79,50$" because Locale.GERMANY uses
			// a decimal comma.
			float remainingAmount = 500 - walletBalance;
			String formattedRemaining = String.format(Locale.GERMANY, " %.2f$", remainingAmount);
			Toast toast;

			// StyledToast is used from KitKat on; older versions fall back to a plain Toast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toast = StyledToast.makeText(this,
						"You need" + formattedRemaining + " more to get a KEY!",
						Toast.LENGTH_LONG, StyledToast.ERROR, false);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						"You need" + formattedRemaining + " more to get a KEY!", Toast.LENGTH_LONG);
			}
			toast.show();
		}

		// If no button press recorded and wallet ≥ 500 USD, prompt to press again
		if (walletPressCount == 0 && walletBalance >= 500) {
			Toast toast;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toast = StyledToast.makeText(this,
						"Press again to get a KEY.",
						Toast.LENGTH_SHORT, StyledToast.WARNING, false);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT);
			}
			toast.show();

			// The first press at 500 or more only arms the conversion; the next press takes the
			// else branch and converts.
			walletPressCount++;

			// If one button press recorded and wallet ≥ 500 USD, convert to one key
		} else if (walletPressCount >= 1 && walletBalance >= 500) {
			Toast toast;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toast = StyledToast.makeText(this,
						"You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						R.string.wallet_been_reset, Toast.LENGTH_SHORT);
			}
			toast.show();

			// Deduct 500 USD from wallet and add one key
			walletBalance -= 500;
			// Lowering previousWallet by the same 500 keeps walletBalance - previousWallet, and so
			// lastWin, the same.
			previousWallet -= 500;
			keyCount++;
			// Updated here at once, before the background save.
			walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));

			// Reset button press counter
			walletPressCount = 0;

			// Save updated wallet balance and key count
			SharedPreferences walletPreferences = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
			// Saved straight away so a key bought from the wallet is not lost if the screen is
			// killed before onPause.
			SharedPreferences.Editor walletEditor = walletPreferences.edit();
			walletEditor.putFloat("wallet", walletBalance);
			walletEditor.apply();

			SharedPreferences keysPreferences = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
			SharedPreferences.Editor keysEditor = keysPreferences.edit();
			keysEditor.putInt("keys", keyCount);
			keysEditor.apply();
		}
	}

	private void handleBpKeyConversion() {
		// If BP total is less than 100,000, display message indicating how much more BP is needed
		if (bpTotal < 100000) {
			// E.g. 65,300 BP leaves 34,700, shown as "34,700" by formatNumber.
			int remainingBp = 100000 - bpTotal;
			String formattedRemainingBp = formatNumber(remainingBp);
			// R.string.neededBP must contain one %s placeholder, which receives the formatted
			// amount.
			String message = String.format(getString(R.string.neededBP), formattedRemainingBp);
			Toast toast;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toast = StyledToast.makeText(this,
						message + " BP more to get a KEY!",
						Toast.LENGTH_LONG, StyledToast.ERROR, false);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						message + " BP more to get a KEY!", Toast.LENGTH_LONG);
			}
			toast.show();
		}

		// If no button press recorded and BP total ≥ 100,000, prompt to press again
		if (bpPressCount == 0 && bpTotal >= 100000) {
			Toast toast;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toast = StyledToast.makeText(this,
						"Press again to get a KEY.",
						Toast.LENGTH_SHORT, StyledToast.WARNING, false);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						R.string.press_1_more_time_bp, Toast.LENGTH_SHORT);
			}
			toast.show();
			// Arms the conversion exactly as walletKeyCon does for the wallet.
			bpPressCount++;

			// If one button press recorded and BP total ≥ 100,000, convert BP to one key
		} else if (bpPressCount >= 1 && bpTotal >= 100000) {
			Toast toast;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				toast = StyledToast.makeText(this,
						"You got one KEY!",
						Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
			} else {
				toast = Toast.makeText(getApplicationContext(),
						R.string.bp_been_reset, Toast.LENGTH_SHORT);
			}
			toast.show();

			// Deduct 100,000 BP and add one key
			bpTotal -= 100000;
			// Unlike the wallet path, there is no BP baseline to adjust.
			keyCount++;
			// The ticker animates only the digits that change, because setupTickers gave it a
			// number character list.
			bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
			bpTicker.setText(bpText);

			// Reset BP press count
			bpPressCount = 0;

			// Save updated BP total and key count
			SharedPreferences bpPreferences = getSharedPreferences("MybP", Context.MODE_PRIVATE);
			// "MybP"/"bP" is the same pair read by loadPreferences and written by saveCounterBg.
			SharedPreferences.Editor bpEditor = bpPreferences.edit();
			bpEditor.putInt("bP", bpTotal);
			bpEditor.apply();

			SharedPreferences keysPreferences = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
			SharedPreferences.Editor keysEditor = keysPreferences.edit();
			keysEditor.putInt("keys", keyCount);
			keysEditor.apply();
		}
	}


	// Save and load data from shared preferences
	private void loadPreferences() {
		// Wallet and BP
		SharedPreferences walletPrefs = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
		// Each missing key reads as 0, so a first launch starts with empty balances and every
		// 0-means-on flag switched on.
		walletBalance = walletPrefs.getFloat("wallet", 0);

		SharedPreferences bpPrefs = getSharedPreferences("MybP", Context.MODE_PRIVATE);
		bpTotal = bpPrefs.getInt("bP", 0);

		SharedPreferences purchasePrefs = getSharedPreferences("MyPurchase", Context.MODE_PRIVATE);
		purchaseCount = purchasePrefs.getInt("purchase", 0);

		SharedPreferences keyPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
		keyCount = keyPrefs.getInt("keys",0);

		// Spotlight
		SharedPreferences spotlightPrefs = getSharedPreferences("MySpotlight", Context.MODE_PRIVATE);
		// Read before showSpotlight can run, so a tutorial already finished is not shown again.
		spotlightFlag = spotlightPrefs.getInt("Spotlight", 0);

		// Audio
		SharedPreferences toggleAudioPrefs = getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
		// Must be read before onCreate decides whether to bind the music service.
		toggleState = toggleAudioPrefs.getInt("toggle", 0);

		SharedPreferences soundPrefs = getSharedPreferences("MyMuteCrate", Context.MODE_PRIVATE);
		muteCrateFlag = soundPrefs.getInt("MuteCrate", 0);

		// Gameplay
		SharedPreferences gameplayPrefs = getSharedPreferences("MyGameplay", Context.MODE_PRIVATE);
		gameplayFlag = gameplayPrefs.getInt("gameplay", 0);

		// Animations
		SharedPreferences firePrefs = getSharedPreferences("MyFire", Context.MODE_PRIVATE);
		fireFlag = firePrefs.getInt("fire", 0);

		SharedPreferences sparkPrefs = getSharedPreferences("MySpark", Context.MODE_PRIVATE);
		sparkFlag = sparkPrefs.getInt("spark", 0);

		SharedPreferences starsPrefs = getSharedPreferences("MyStars", Context.MODE_PRIVATE);
		starsFlag = starsPrefs.getInt("stars", 0);
	}

	private void loadCountersBg() {
		// Reads the counters off the main thread; the fields keep their defaults until the task
		// has run.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences exPrefs;

				// Load counters for each tier
				exPrefs = getSharedPreferences("T1", Context.MODE_PRIVATE);
				// Files are paired with fields by fixed mapping (T1 with tier7Count, T2 with
				// tier5Count, and so on); saveCounterBg uses the same pairing, so each value comes
				// back into the field it was saved from.
				tier7Count = exPrefs.getInt("t1", 0);

				exPrefs = getSharedPreferences("T2", Context.MODE_PRIVATE);
				tier5Count = exPrefs.getInt("t2", 0);

				exPrefs = getSharedPreferences("T3", Context.MODE_PRIVATE);
				tier6Count = exPrefs.getInt("t3", 0);

				exPrefs = getSharedPreferences("T4", Context.MODE_PRIVATE);
				tier4Count = exPrefs.getInt("t4", 0);

				exPrefs = getSharedPreferences("T5", Context.MODE_PRIVATE);
				tier2Count = exPrefs.getInt("t5", 0);

				exPrefs = getSharedPreferences("T6", Context.MODE_PRIVATE);
				tier3Count = exPrefs.getInt("t6", 0);

				exPrefs = getSharedPreferences("T7", Context.MODE_PRIVATE);
				tier1Count = exPrefs.getInt("t7", 0);

				exPrefs = getSharedPreferences("T8", Context.MODE_PRIVATE);
				tier8Count = exPrefs.getInt("t8", 0);

				exPrefs = getSharedPreferences("T9", Context.MODE_PRIVATE);
				tier9Count = exPrefs.getInt("t9", 0);

				exPrefs = getSharedPreferences("T10", Context.MODE_PRIVATE);
				tier10Count = exPrefs.getInt("t10", 0);

				exPrefs = getSharedPreferences("T11", Context.MODE_PRIVATE);
				tier17Count = exPrefs.getInt("t11", 0);

				exPrefs = getSharedPreferences("T12", Context.MODE_PRIVATE);
				tier18Count = exPrefs.getInt("t12", 0);

				exPrefs = getSharedPreferences("T13", Context.MODE_PRIVATE);
				tier13Count = exPrefs.getInt("t13", 0);

				exPrefs = getSharedPreferences("T14", Context.MODE_PRIVATE);
				tier14Count = exPrefs.getInt("t14", 0);

				exPrefs = getSharedPreferences("T15", Context.MODE_PRIVATE);
				tier15Count = exPrefs.getInt("t15", 0);

				exPrefs = getSharedPreferences("T16", Context.MODE_PRIVATE);
				tier16Count = exPrefs.getInt("t16", 0);

				exPrefs = getSharedPreferences("T17", Context.MODE_PRIVATE);
				tier11Count = exPrefs.getInt("t17", 0);

				exPrefs = getSharedPreferences("T18", Context.MODE_PRIVATE);
				tier12Count = exPrefs.getInt("t18", 0);

				// Load crate counters for weapon and triumph
				exPrefs = getSharedPreferences("WeaponCounter", Context.MODE_PRIVATE);
				// These two counters are only stored and loaded here; the open handler sets them.
				weaponCounter = exPrefs.getInt("weaponCounter", 0);

				exPrefs = getSharedPreferences("TriumphCounter", Context.MODE_PRIVATE);
				triumphCounter = exPrefs.getInt("triumphCounter", 0);
			}
		});
	}

	private void saveCounterBg() {
		// Runs on each onPause; it captures the current field values when the task runs, not when
		// it is queued.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences exPrefs;
				SharedPreferences.Editor editor;

				// Save counters for each tier
				exPrefs = getSharedPreferences("T1", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				// The same file-to-field pairing as loadCountersBg; both must change together.
				editor.putInt("t1", tier7Count);
				editor.apply();

				exPrefs = getSharedPreferences("T2", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t2", tier5Count);
				editor.apply();

				exPrefs = getSharedPreferences("T3", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t3", tier6Count);
				editor.apply();

				exPrefs = getSharedPreferences("T4", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t4", tier4Count);
				editor.apply();

				exPrefs = getSharedPreferences("T5", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t5", tier2Count);
				editor.apply();

				exPrefs = getSharedPreferences("T6", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t6", tier3Count);
				editor.apply();

				exPrefs = getSharedPreferences("T7", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t7", tier1Count);
				editor.apply();

				exPrefs = getSharedPreferences("T8", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t8", tier8Count);
				editor.apply();

				exPrefs = getSharedPreferences("T9", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t9", tier9Count);
				editor.apply();

				exPrefs = getSharedPreferences("T10", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t10", tier10Count);
				editor.apply();

				exPrefs = getSharedPreferences("T11", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t11", tier17Count);
				editor.apply();

				exPrefs = getSharedPreferences("T12", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t12", tier18Count);
				editor.apply();

				exPrefs = getSharedPreferences("T13", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t13", tier13Count);
				editor.apply();

				exPrefs = getSharedPreferences("T14", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t14", tier14Count);
				editor.apply();

				exPrefs = getSharedPreferences("T15", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t15", tier15Count);
				editor.apply();

				exPrefs = getSharedPreferences("T16", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t16", tier16Count);
				editor.apply();

				exPrefs = getSharedPreferences("T17", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t17", tier11Count);
				editor.apply();

				exPrefs = getSharedPreferences("T18", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("t18", tier12Count);
				editor.apply();

				// Save crate counters for weapon and triumph
				exPrefs = getSharedPreferences("WeaponCounter", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("weaponCounter", weaponCounter);
				editor.apply();

				exPrefs = getSharedPreferences("TriumphCounter", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("triumphCounter", triumphCounter);
				editor.apply();

				// Save wallet and BP data
				exPrefs = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				// The wallet and BP are saved here as well as after conversions, so prizes won
				// since the last conversion persist.
				editor.putFloat("wallet", walletBalance);
				editor.apply();

				exPrefs = getSharedPreferences("MybP", Context.MODE_PRIVATE);
				editor = exPrefs.edit();
				editor.putInt("bP", bpTotal);
				editor.apply();
			}
		});
	}

	/**
	 * E.g. 100000 becomes "100,000"; Locale.US gives a comma grouping separator whatever the
	 * device locale.
	 */
	private String formatNumber(int number) {
		// Formats an integer with a comma as a thousands separator
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
		return formatter.format(number);
	}


	// Map the wheel angle to a prize and count it
	private void assignPrizeIndex(int wheelR) {
		// The 360 degrees are split into eighteen 20-degree bands; bands from 10 upward give
		// prizes 2 to 18 in order, and the band that wraps across 0 gives prize 1. E.g. wheelR 80
		// falls in 70..89, giving prize 5 and raising tier5Count.
		if (wheelR >= 10 && wheelR < 30) {
			prizeIndex = 2;
			tier2Count++;
		}

		if (wheelR >= 30 && wheelR < 50) {
			prizeIndex = 3;
			tier3Count++;
		}

		if (wheelR >= 50 && wheelR < 70) {
			prizeIndex = 4;
			tier4Count++;
		}

		if (wheelR >= 70 && wheelR < 90) {
			prizeIndex = 5;
			tier5Count++;
		}

		if (wheelR >= 90 && wheelR < 110) {
			prizeIndex = 6;
			tier6Count++;
		}

		if (wheelR >= 110 && wheelR < 130) {
			prizeIndex = 7;
			tier7Count++;
		}

		if (wheelR >= 130 && wheelR < 150) {
			prizeIndex = 8;
			tier8Count++;
		}

		if (wheelR >= 150 && wheelR < 170) {
			prizeIndex = 9;
			tier9Count++;
		}

		if (wheelR >= 170 && wheelR < 190) {
			prizeIndex = 10;
			tier10Count++;
		}

		if (wheelR >= 190 && wheelR < 210) {
			prizeIndex = 11;
			tier11Count++;
		}

		if (wheelR >= 210 && wheelR < 230) {
			prizeIndex = 12;
			tier12Count++;
		}

		if (wheelR >= 230 && wheelR < 250) {
			prizeIndex = 13;
			tier13Count++;
		}

		if (wheelR >= 250 && wheelR < 270) {
			prizeIndex = 14;
			tier14Count++;
		}

		if (wheelR >= 270 && wheelR < 290) {
			prizeIndex = 15;
			tier15Count++;
		}

		if (wheelR >= 290 && wheelR < 310) {
			prizeIndex = 16;
			tier16Count++;
		}

		if (wheelR >= 310 && wheelR < 330) {
			prizeIndex = 17;
			tier17Count++;
		}

		if (wheelR >= 330 && wheelR < 350) {
			prizeIndex = 18;
			tier18Count++;
		}

		// 360 is the same angle as 0
		if ((wheelR >= 350 && wheelR <= 360) || (wheelR >= 0 && wheelR < 10)) {
			// The click handler passes 360 - totalWheel % 360, which is always 1..360, so exactly
			// one band matches and prizeIndex is never left at 0.
			prizeIndex = 1;
			tier1Count++;
		}
	}

	private void bindMusicService() {
		// Bind the music service
		bindService(new Intent(this, MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
		// Set right after the bind request, not in onServiceConnected, so unbindMusicService can
		// pair with it even before the connection is made.
		serviceBound = true;  // Mark service as bound
	}

	private void unbindMusicService() {
		// If the service is bound, unbind it
		if (serviceBound) {
			// Unbinding clears the bound state without a call to onServiceDisconnected, so
			// musicService keeps its last reference.
			unbindService(musicConnection);
			serviceBound = false;
		}
	}


	// Initialize and start animations/images
	private void loadImages() {
		// These image views must be found before peekAndPop and the spins use them.
		prizeView = findViewById(R.id.prizeImage);

		crateView = findViewById(R.id.crateImage);

		circleView = findViewById(R.id.circleImage);

		ImageView indicatorView = findViewById(R.id.indicatorImage);

		ImageView walletView = findViewById(R.id.wallet_image);

		// Load the wheel image
		com.obbeno.pubg_crate_simulator.ImageLoader.with(this)
				.load(Integer.valueOf(R.drawable.triumph_circle))
				.thumbnail(0.5f)
				.apply(glideOptions)
				.into(circleView);

		// Decoded at 1x1 pixels, which keeps memory low when loading this drawable.
		com.obbeno.pubg_crate_simulator.ImageLoader.with(this)
				.load(Integer.valueOf(R.drawable.circle_shape))
				.thumbnail(0.5f)
				.apply(glideOptions)
				.override(1, 1)
				.into((ImageView) findViewById(R.id.circleShape));

		// Load the indicator image
		com.obbeno.pubg_crate_simulator.ImageLoader.with(this)
				.load(Integer.valueOf(R.drawable.ic_indicator))
				.thumbnail(0.5f)
				.apply(glideOptions)
				.into(indicatorView);

		// Load the wallet image
		com.obbeno.pubg_crate_simulator.ImageLoader.with(this)
				.load(Integer.valueOf(R.drawable.white_wallet))
				.thumbnail(0.5f)
				.override(50, 50)  // Specify the desired size
				.apply(glideOptions)
				.into(walletView);
	}

	private void setupTickers() {
		// A number character list lets the ticker animate digit changes, here over 500 ms.
		walletTicker = findViewById(R.id.wallet_label);
		walletTicker.setCharacterLists(TickerUtils.provideNumberList());
		walletTicker.setAnimationDuration(500);

		bpTicker = findViewById(R.id.BP_label);
		bpTicker.setCharacterLists(TickerUtils.provideNumberList());
		bpTicker.setAnimationDuration(500);

		// E.g. 12.5 becomes " : 12,50 $" under Locale.GERMANY.
		walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));

		bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
		bpTicker.setText(bpText);
	}

	private void setupAds() {
		// Load an interstitial ad
		interstitialAd.loadAd(new AdRequest.Builder()
				.addTestDevice(getString(R.string.device_id)).build());

		// Registered after the first load request; the ad listener re-requests an ad after each
		// close, so one is ready for the next third open.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				// Pauses the music while the ad is open; resuming it is left to resumeAllSounds.
				if (musicService != null) {
					musicService.pauseMusic();
				}
			}

			@Override
			public void onAdClosed() {
				// Load the next ad
				interstitialAd.loadAd(new AdRequest.Builder()
						.addTestDevice(getString(R.string.device_id)).build());
			}
		});
	}

	private void pickRandomAngle() {
		// Draws a uniform angle in 720..1439 for the setting where gameplayFlag is not 0. E.g.
		// 1300 snaps to 1440, and 1300 % 360 = 220 gives wheelR 140 and prize 8.
		totalWheel = random.nextInt(720) + 720;

		// Each angle snaps to the nearest multiple of 360, with ties going down, so the settle
		// spin moves by at most 180 degrees.
		if (totalWheel <= 900) {
			targetWheel = 720;
		}
		if (totalWheel > 900 && totalWheel <= 1260) {
			targetWheel = 1080;
		}
		if (totalWheel > 1260) {
			targetWheel = 1440;
		}
	}

	/**
	 * Called for the default gameplay setting (gameplayFlag 0); it limits most spins to angle
	 * windows and draws a fully random angle only now and then.
	 */
	private void modSpinPattern() {
		// Every 16th spin picks a fully random angle
		if (spinsSinceRandom <= 15) {
			// spinsSinceRandom is checked before startMainSpin increments it. The first fully random
			// angle therefore comes on the 17th open, and after the reset to 0 it comes every 16th
			// open (the 33rd, the 49th and so on).
			int randomAvoidType = patternRandom.nextInt(2) + 1;

			// Each of the 1440 passes overwrites totalWheel, so only the value from the last pass
			// is kept.
			for (int tries = 0; tries < 1440; tries++) {
				totalWheel = random.nextInt(720) + 720;

				// Pattern 1 keeps 729..834 and 1089..1167; through 360 - totalWheel % 360 these
				// give wheelR 246..351 and 273..351, i.e. prizes 13 to 18 and prize 1 at 350 and
				// 351. E.g. 800 gives wheelR 280 and prize 15, and snaps to 720.
				if (randomAvoidType == 1) {
					while (
							(totalWheel >= 720 && totalWheel <= 728) ||
									(totalWheel >= 835 && totalWheel <= 1088) ||
									(totalWheel >= 1168 && totalWheel <= 1440)
					) {
						totalWheel = random.nextInt(720) + 720;
					}
				}

				// Pattern 2 keeps 729..888 and 1089..1248, i.e. wheelR 192..351, so prizes 11 to
				// 18 are possible as well as prize 1 at 350 and 351.
				if (randomAvoidType == 2) {
					while (
							(totalWheel >= 720 && totalWheel <= 728) ||
									(totalWheel >= 889 && totalWheel <= 1088) ||
									(totalWheel >= 1249 && totalWheel <= 1440)
					) {
						totalWheel = random.nextInt(720) + 720;
					}
				}
			}

		} else {
			// A uniform draw like pickRandomAngle; resetting the count starts the next run of
			// patterned spins.
			totalWheel = random.nextInt(720) + 720;
			spinsSinceRandom = 0;
		}

		// Adjust rotation to fit snaps
		if (totalWheel <= 900) {
			// The same snapping rule as in pickRandomAngle.
			targetWheel = 720;
		}
		if (totalWheel > 900 && totalWheel <= 1260) {
			targetWheel = 1080;
		}
		if (totalWheel > 1260) {
			targetWheel = 1440;
		}
	}

	private void peekAndPop() {
		// Only a long press on the crate view opens the card, whether it is showing the crate or
		// the prize.
		peekView = new PeekAndPop.Builder(this)
				.peekLayout(R.layout.peek_view)
				.longClickViews(new View[]{crateView})
				.build();

		// Define peek & pop view content
		View peekContent = peekView.getPeekView();

		// These views belong to the peek layout, not the activity layout, so they are found
		// through peekContent.
		peekImageView = peekContent.findViewById(R.id.peekAndPopImage);

		peekNameTicker = peekContent.findViewById(R.id.text_name);
		peekNameTicker.setCharacterLists(TickerUtils.provideNumberList());
		peekNameTicker.setAnimationDuration(0);
		peekNameTicker.setTypeface(overpassTypeface);

		peekPriceTicker = peekContent.findViewById(R.id.price);
		peekPriceTicker.setCharacterLists(TickerUtils.provideNumberList());
		peekPriceTicker.setAnimationDuration(0);
		peekPriceTicker.setTypeface(overpassTypeface);

		peekDropRateTicker = peekContent.findViewById(R.id.text_dropRate);
		peekDropRateTicker.setCharacterLists(TickerUtils.provideNumberList());
		peekDropRateTicker.setAnimationDuration(0);
		peekDropRateTicker.setTypeface(overpassTypeface);

		// The two label tickers get fixed text once; only name, price and drop rate change per
		// peek.
		TickerView priceLabelTicker = peekContent.findViewById(R.id.text_price);
		priceLabelTicker.setCharacterLists(TickerUtils.provideNumberList());
		priceLabelTicker.setAnimationDuration(0);
		priceLabelTicker.setText(getString(R.string.price));
		priceLabelTicker.setTypeface(overpassTypeface);

		TickerView dropRateLabelTicker = peekContent.findViewById(R.id.drop_rate);
		dropRateLabelTicker.setCharacterLists(TickerUtils.provideNumberList());
		dropRateLabelTicker.setAnimationDuration(0);
		dropRateLabelTicker.setText(getString(R.string.drop_rate));
		dropRateLabelTicker.setTypeface(overpassTypeface);

		// Set peek listener
		peekListener();
	}

	private void peekListener() {
		// Handle peek actions based on current peek step
		peekView.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
			@Override
			public void onPeek(View v, int position) {
				// While the crate is shown, the card describes the next crate and hides the drop
				// rate row.
				if (peekStep == 0) {
					// Show crate image
					com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
							.load(Integer.valueOf(R.drawable.triumph_crate))
							.thumbnail(0.5f)
							.apply(glideOptions)
							.into(peekImageView);

					// Set crate name in ticker view
					crateName = String.format(getString(R.string.triumph_crate_name),
							formatNumber(crateIndex + 1));
					peekNameTicker.setText(crateName);

					// Determine and set crate price based on index
					String[] prices = {"700 BP", "1,400 BP", "2,800 BP", "4,200 BP", "5,400 BP", "7,000 BP"};
					// Looked up by crateIndex, the number of opens so far; e.g. after two opens it
					// shows "2,800 BP", which is the BP the third open will add. From the sixth
					// open on, the price stays at 7,000.
					if (crateIndex <= 5) {
						peekPriceTicker.setText(prices[crateIndex]);
					} else {
						peekPriceTicker.setText("7,000 BP");
					}

					// Hide drop rate information
					findViewById(R.id.drop_rate).setVisibility(View.INVISIBLE);
					// These three views are looked up on the activity, not on peekContent.
					findViewById(R.id.text_dropRate).setVisibility(View.INVISIBLE);
					findViewById(R.id.vertical_view).setVisibility(View.INVISIBLE);

				} else {
					// Show the prize image
					com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
							.load(Integer.valueOf(prizeDrawables[prizeIndex]))
							.thumbnail(0.5f)
							.apply(glideOptions)
							.into(peekImageView);

					// Display drop rate and other details
					findViewById(R.id.text_dropRate).setVisibility(View.VISIBLE);
					findViewById(R.id.drop_rate).setVisibility(View.VISIBLE);
					findViewById(R.id.vertical_view).setVisibility(View.VISIBLE);

					// Set prize name, drop rate, and price
					peekNameTicker.setText(prizeNames[prizeIndex]);
					// The same prizeIndex selects the image, name and rate, so the arrays must
					// stay aligned.
					peekDropRateTicker.setText(dropRates[prizeIndex]);
					// lastWin is the value of the item just won, e.g. 94.15 shows as "94,15 $".
					peekPriceTicker.setText(String.format(Locale.GERMANY, "%.2f $", lastWin));
				}
			}

			// Clearing the image on pop means the next peek loads a fresh image for whichever
			// state is current.
			@Override
			public void onPop(View v, int position) {
				// Clear the peek image
				com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
						.clear(peekImageView);
			}
		});
	}

	/**
	 * Adds the dollar value of prizeIndex and records the gain. E.g. prize 1 adds 94.15, so a
	 * balance of 10.00 with previousWallet 10.00 becomes 104.15 and lastWin 94.15. Runs at the
	 * main spin's end, after assignPrizeIndex has already set the index on the click.
	 */
	private void addPrizeToWallet() {
		// Array to define USD values for each prize index
		double[] usdByType = {0, 94.15, 17.57, 9.08, 23.39, 14.29, 10.2, 11.27,
				2.87, 0.82, 0.46, 0.77, 0.32, 0.53, 1.96, 1.7, 1.38, 0.06, 0.38};

		// Update wallet balance based on prize value
		walletBalance += usdByType[prizeIndex];

		// Calculate last win by subtracting the previous wallet balance
		lastWin = walletBalance - previousWallet;

		// Update peek listener with new prize info
		peekListener();
	}

	private void startMainSpin() {
		// Perform the main circular spin with RotateAnimation
		mainSpin = new RotateAnimation(0, totalWheel,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// The decelerate interpolator makes most of the turning happen early, so the wheel appears
		// to coast to a stop.
		mainSpin.setDuration(5000);  // Spin for 5 seconds
		// Keeps the wheel at totalWheel after the spin, which is the angle the settle spin starts
		// from.
		mainSpin.setFillAfter(true);
		mainSpin.setRepeatCount(0);
		mainSpin.setRepeatMode(0);

		// Use a decelerating interpolator for a smooth slowdown once the spin ends
		mainSpin.setInterpolator(new DecelerateInterpolator());

		// Animation listener to handle actions before and after the spin
		mainSpin.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The emitter is created only when sparks are enabled, and the end callback stops
				// it under the same check.
				if (sparkFlag == 0) {
					sparkEffect();
				}

				// Load the crate image into the shimmer before the spin starts
				com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
						.load(Integer.valueOf(R.drawable.triumph_crate))
						.thumbnail(0.5f)
						.apply(glideOptions)
						.into((ImageView) findViewById(R.id.shimmer_crate));

				// The crate image in the shimmer layer spins in place of crateView, which is
				// cleared 50 ms later.
				crateShimmer.startShimmer();

				// The Timer fires on its own thread, so the Handler, made on the main thread,
				// posts the view change back to it.
				Handler handler = new Handler();
				Timer timer = new Timer();

				// Slight delay before clearing the crate image
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancelling inside run ends this one-shot timer's thread once its single
						// task has run.
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
										.clear(crateView);
							}
						});
					}
				}, 50);

				// Counted before the lookup, so the first open gives tierMilestones[1] = 700.
				crateOpenCount++;
				// Index 0 is never read, because crateOpenCount is at least 1 here.
				int[] tierMilestones = {0, 700, 1400, 2800, 4200, 5400, 7000};

				// Add BP based on number of opened crates
				if (crateOpenCount <= 5) {
					// E.g. the third open adds 2,800 BP, and the sixth and later each add 7,000.
					bpTotal += tierMilestones[crateOpenCount];
				} else {
					bpTotal += tierMilestones[6]; // Max tier value
				}

				bpText = String.format(getString(R.string.BP), formatNumber(bpTotal));
				bpTicker.setText(bpText);

				// Update spin counters
				spinCount++;
				// Incrementing here at spin start makes spinCount odd, so presses during the spin
				// go to the collect branch.
				spinsSinceRandom++;

				// Indicate that the wheel is currently spinning
				readyFlag = false;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Show interstitial ad after 3 crate opens
				if (adCounter >= 3 && interstitialAd.isLoaded()) {
					// isLoaded stays false when no ad was loaded, such as when purchaseCount is
					// not 0, so no ad shows then.
					interstitialAd.show();
					// Reset only when an ad is shown; otherwise it keeps counting up and the next
					// open tries again.
					adCounter = 0;
				}

				// Show the spotlight tutorial if it has not been seen yet
				showSpotlight();

				// Add prize to wallet and update UI accordingly
				addPrizeToWallet();

				if (sparkFlag == 0) {
					// Matches the creation check in onAnimationStart.
					sparkEmitter.stopEmitting();
				}

				// Display prize and highlight it
				crateShimmer.stopShimmer();
				// The circle glow behind the prize runs until the settle spin starts.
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

				// After 150 ms, while the ZoomOut is still running, the crate layer is cleared and
				// the prize zooms in.
				Handler handler = new Handler();
				Timer timer = new Timer();

				// Small delay before swapping final prize image
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// prizeIndex was set on the click, so the image matches what
								// addPrizeToWallet credited.
								com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
										.clear((View) findViewById(R.id.shimmer_crate));

								com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
										.load(Integer.valueOf(prizeDrawables[prizeIndex]))
										.thumbnail(0.5f)
										.apply(glideOptions)
										.into(prizeView);

								YoYo.with(Techniques.ZoomIn)
										.duration(500)
										.repeat(0)
										.playOn(findViewById(R.id.prizeImage));
							}
						});
					}
				}, 150);

				// Update wallet ticker display
				walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));

				// Spin is over, ready for next action
				readyFlag = true;
				// Only now can a collect press settle the wheel; presses during the spin change
				// the button label only.
				prizeShown = true;
				crateFlag = false;
				// Moves the peek card to prize details until the settle spin resets it to 0.
				peekStep++;

				// Play prize/loop sounds and clean up spin sounds
				loopSounds();
				// The loop player is started first because releaseAudioPlayers frees only the
				// crate and spin players.
				releaseAudioPlayers();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Apply animation to the circle view
		circleView.startAnimation(mainSpin);
	}

	/**
	 * Turns the wheel from totalWheel to targetWheel, a multiple of 360 that looks like 0, so each
	 * spin starts from the same visual angle.
	 */
	private void settleSpin() {
		// RotateAnimation for settling, starting from final angle and settling to snapped angle
		settleSpin = new RotateAnimation(
				totalWheel,
				targetWheel,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f
		);
		// At most 180 degrees in one second, as set by the snapping rule.
		settleSpin.setDuration(1000);  // Duration of the settle spin
		settleSpin.setFillAfter(true);  // Keeps the end state after animation ends
		settleSpin.setRepeatCount(0);  // No repeat
		settleSpin.setRepeatMode(0);

		// Unlike the main spin, it turns at a constant rate.
		settleSpin.setInterpolator(new LinearInterpolator());  // Linear motion for smooth settling

		// Animation listener to handle the start and end events
		settleSpin.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (sparkFlag == 0) {
					// A shorter burst of 30 sparks.
					sparkEffectBurst();
				}

				// Zoom out the prize image with animation
				YoYo.with(Techniques.ZoomOut)
						.duration(300)
						.repeat(0)
						.playOn(findViewById(R.id.prizeImage));

				// After 50 ms the prize image is swapped for the crate layer, which zooms back in.
				Handler handler = new Handler();
				Timer timer = new Timer();

				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
										.clear(prizeView);  // Remove prize image

								com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
										.load(Integer.valueOf(R.drawable.triumph_crate))
										.thumbnail(0.5f)
										.apply(glideOptions)
										.into((ImageView) findViewById(R.id.shimmer_crate));

								YoYo.with(Techniques.ZoomIn)
										.duration(500)
										.repeat(0)
										.playOn(findViewById(R.id.shimmer_crate));
							}
						});
					}
				}, 50);

				// The crate layer shimmers again while the wheel settles.
				crateShimmer.startShimmer();
				circleShimmer.stopShimmer();
				circleShimmer.setVisibility(View.INVISIBLE);

				// Fade out the shimmer
				YoYo.with(Techniques.FadeOut)
						.duration(500)
						.repeat(0)
						.playOn(findViewById(R.id.shimmer_circle));

				// Reset peek state
				prizeShown = false;
				// Back to crate details in the peek card for the next open.
				peekStep = 0;

				// Stop the prize loop sound
				if (loopSoundPlayer != null && loopSoundPlayer.isPlaying()) {
					// Stopped here only if it is playing; a loop paused by onPause is released
					// later in destroyAllMedia.
					loopSoundPlayer.stop();
					loopSoundPlayer.reset();
					loopSoundPlayer.release();
					loopSoundPlayer = null;
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (sparkFlag == 0) {
					// Matches the burst emitter's creation check.
					burstEmitter.stopEmitting();
				}

				crateShimmer.stopShimmer();

				// Show crate image after settle spin completes
				com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
						.load(Integer.valueOf(R.drawable.triumph_crate))
						.thumbnail(0.5f)
						.apply(glideOptions)
						.into(crateView);

				// After 50 ms the crate layer is cleared and the real crate view is pulsed.
				Handler handler = new Handler();
				Timer timer = new Timer();

				// Slight delay before showing the crate with pulse animation
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
										.clear((View) findViewById(R.id.shimmer_crate));

								YoYo.with(Techniques.Pulse)
										.duration(800)
										.repeat(0)
										.playOn(findViewById(R.id.crateImage));
							}
						});
					}
				}, 50);

				// Update spin count and show the crate again
				spinCount++;
				// spinCount is even again, so the next press opens a new crate.
				crateFlag = true;

				// Clean up audio resources after the settle spin
				releaseAudioPlayers();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Apply animation to the circle view
		circleView.startAnimation(settleSpin);
	}

	/**
	 * Starts at a random angle in 1207..1276 and turns back to 1080, which looks like 0, so the
	 * screen opens with the wheel at rest position.
	 */
	private void introSpin() {
		// Randomize initial start angle within a range
		int randomIntroSpin = new Random().nextInt(70) + 1207;
		// 1080 is a multiple of 360, like every settle target, so later spins start from the same
		// visual angle.
		float targetSpin = 1080;

		// Set up the rotation animation for the intro spin
		introSpin = new RotateAnimation(
				randomIntroSpin,
				targetSpin,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f
		);
		// Its listener also triggers the first ad load when ads are enabled.
		introSpin.setDuration(1500);
		introSpin.setFillAfter(true);
		introSpin.setRepeatCount(0);
		introSpin.setRepeatMode(0);

		introSpin.setInterpolator(new LinearInterpolator());

		// Animation listener to handle start and end events
		introSpin.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Play intro spin sound when the animation starts
				spinSounds();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Ads are loaded only when no purchase is recorded; otherwise interstitialAd stays
				// empty and is never shown.
				if (purchaseCount == 0) {
					setupAds();
				}

				// Release audio resources after the spin ends
				releaseAudioPlayers();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Apply the animation to the circle view
		circleView.startAnimation(introSpin);
	}

	/**
	 * Three fire emitters on one hook view, differing in drawable, angle range, scale and fade
	 * time; started from onStart when fireFlag is 0.
	 */
	private void fireEffects() {
		// Burning fire right effect
		SparkEmitter fireEmitter = new SparkEmitter(
				this,
				4,
				R.drawable.animated_fire_right,
				4000L,
				R.id.fire_hook
		);

		fireEmitter.setScaleRange(0.7f, 1.2f);
		fireEmitter.setSpeedAndAngleRange(0.045f, 0.060f, 130, 270);
		fireEmitter.setRotationSpeedRange(90f, 180f);
		fireEmitter.setAcceleration(4.0E-7f, 270);
		fireEmitter.setFadeOut(1000L, new AccelerateInterpolator());
		fireEmitter.emit(findViewById(R.id.fire_spark_right), 48, 1);

		// Burning fire center effect
		SparkEmitter centerFireEmitter = new SparkEmitter(
				this,
				4,
				R.drawable.animated_fire_center,
				4000L,
				R.id.fire_hook
		);

		centerFireEmitter.setScaleRange(0.7f, 1.2f);
		centerFireEmitter.setSpeedAndAngleRange(0.045f, 0.060f, 200, 360);
		centerFireEmitter.setRotationSpeedRange(90f, 180f);
		centerFireEmitter.setAcceleration(4.0E-7f, 270);
		centerFireEmitter.setFadeOut(1000L, new AccelerateInterpolator());
		centerFireEmitter.emit(findViewById(R.id.fire_spark_center), 48, 1);

		// Burning fire left effect
		SparkEmitter leftFireEmitter = new SparkEmitter(
				this,
				4,
				R.drawable.animated_fire_left,
				4000L,
				R.id.fire_hook
		);

		leftFireEmitter.setScaleRange(0.65f, 0.8f);
		leftFireEmitter.setSpeedAndAngleRange(0.045f, 0.060f, 250, 320);
		leftFireEmitter.setRotationSpeedRange(90f, 180f);
		leftFireEmitter.setAcceleration(4.0E-7f, 270);
		leftFireEmitter.setFadeOut(900L, new AccelerateInterpolator());
		leftFireEmitter.emit(findViewById(R.id.fire_spark_left), 48, 1);
	}

	/**
	 * A new emitter is created per main spin, and the field keeps the latest one so the end
	 * callback can stop it.
	 */
	private void sparkEffect() {
		// Spark particles while the wheel spins
		sparkEmitter = new SparkEmitter(
				this,
				45,
				R.drawable.animated_spark,
				300L,
				R.id.particle_hook
		);

		sparkEmitter.setScaleRange(0.7f, 1.3f);
		sparkEmitter.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
		sparkEmitter.setRotationSpeedRange(90f, 180f);
		sparkEmitter.setInitialRotationRange(0, 360);
		sparkEmitter.setAcceleration(0.00013f, 180);
		sparkEmitter.setFadeOut(200L, new AccelerateInterpolator());
		sparkEmitter.oneShot(findViewById(R.id.spark_particle), 45);
	}

	/**
	 * The same setup as sparkEffect, with fewer particles and a shorter lifetime.
	 */
	private void sparkEffectBurst() {
		// Spark particles while the wheel settles
		burstEmitter = new SparkEmitter(
				this,
				30,
				R.drawable.animated_spark,
				250L,
				R.id.particle_hook
		);

		burstEmitter.setScaleRange(0.7f, 1.3f);
		burstEmitter.setSpeedAndAngleRange(0.07f, 0.16f, 0, 360);
		burstEmitter.setRotationSpeedRange(90f, 180f);
		burstEmitter.setInitialRotationRange(0, 360);
		burstEmitter.setAcceleration(0.00013f, 180);
		burstEmitter.setFadeOut(200L, new AccelerateInterpolator());
		burstEmitter.oneShot(findViewById(R.id.spark_particle), 30);
	}


	// Custom UI functions
	@Override
	public void onBackPressed() {
		// The first press shows a gear overlay and leaves after one second; super is not called,
		// so the default back action never runs and later presses do nothing.
		if (backCount == 0) {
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
			// The Timer runs off the main thread, so starting the activity is posted through the
			// Handler.
			Handler handler = new Handler();

			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Goes to the crate selection screen and finishes this one, which runs
							// onDestroy and its media teardown.
							Intent intent = new Intent(Triumph.this, SelectCrateActivity.class);
							startActivity(intent);
							finish();
							ScreenTransition.animate(Triumph.this);
						}
					});
				}
			}, 1000);

			// Mark the first back press
			backCount++;
		}
	}


	// Click listener methods
	@Override
	public void onClick(View v) {
		// Handle click events for wallet and BP conversions
		switch (v.getId()) {
			// Both ids belong to views that setupClickTargets registered.
			case R.id.BP_label:
				handleBpKeyConversion();
				break;
			case R.id.wallet_and_text:
				walletKeyCon();
				break;
		}
	}


	/**
	 * Order matters: preferences must be loaded before the music, ticker and ad decisions read
	 * them, and the image views must be found before peekAndPop and introSpin use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crates);

		// Interstitial Ads
		interstitialAd = new InterstitialAd(this);
		// The unit id is set here, but ads are requested only when introSpin ends.
		interstitialAd.setAdUnitId(getString(R.string.interstitialAd_id));


		// Preferences
		loadPreferences();
		// Load counter data in the background
		loadCountersBg();
		// Glide options
		glideOptions = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true);
		// Shimmer
		crateShimmer = findViewById(R.id.shimmer_view_crate);
		// Found before any spin can run, because both spin listeners use them.
		circleShimmer = findViewById(R.id.shimmer_circle);


		// Logic
		// Set previous money to see earnings
		previousWallet = walletBalance;
		// The baseline equals the loaded balance, so the first lastWin is the first prize's value
		// alone.
		random = new Random();
		patternRandom = new Random();


		// Music
		if (toggleState == 0) {
			// The service is bound for the pause and resume calls and also started, so it keeps
			// running apart from the binding.
			bindMusicService();
			Intent musicIntent = new Intent();
			musicIntent.setClass(this, MusicService.class);
			startService(musicIntent);
		}


		// UI
		loadImages();
		// Uses walletBalance and bpTotal, which loadPreferences has already set.
		setupTickers();
		// Fonts
		// Styled Font
		Typeface styledFont = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
		// Main Font
		overpassTypeface =
				Typeface.createFromAsset(getAssets(), "fonts/overpassb.ttf");
		// The styled font goes on the balance tickers; overpassTypeface is used for the peek card
		// text.
		bpTicker.setTypeface(styledFont);
		walletTicker.setTypeface(styledFont);

		if (toggleState == 0) {
			// Pause the music on monitor events
			screenMonitor = new ScreenStateMonitor(this);

			// The listener reads musicService each time, so events before the bind completes are
			// ignored.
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

			// Stopped and cleared in destroyListeners under the same toggleState check.
			screenMonitor.startMonitoring();
		}


		// Peek n pop and click listeners
		peekAndPop();
		// Initial spin animation on load
		introSpin();


		// Button
		openButton = findViewById(R.id.btn_open);
		// openButton must be assigned before setupClickTargets and before destroyListeners can
		// run.
		setupClickTargets();

		// A press opens a crate when spinCount is even and collects when it is odd; spinCount
		// changes only in the animation callbacks.
		openButton.setOnClickListener(new View.OnClickListener() {
			// On Button Click
			@Override
			public void onClick(View view) {

				// Even presses open a crate, odd presses collect the prize
				if (spinCount % 2 == 0) {
					// Pick open angle
					if (gameplayFlag == 0) {
						// The angle is chosen before any animation, and the prize is fixed from
						// the stop angle 360 - totalWheel % 360. E.g. 1000 gives 280, wheelR 80
						// and prize 5, snapping to 1080.
						modSpinPattern();
					} else {
						pickRandomAngle();
					}

					// Assign a prize to the wheel stop angle
					assignPrizeIndex(360 - totalWheel % 360);

					// Spin animation
					startMainSpin();

					// Played at the same moment startMainSpin begins the animation.
					openSpinSounds();

					// Switch the button to its collect state
					openButton.setText("GET CRATE");
					// Green for both the opening state and the ready-to-collect state; red appears
					// only when collecting is pressed mid-spin.
					openButton.setBackgroundColor(Color.parseColor("#32da08"));
					openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
					openButton.setIconResource("\uf112");

					// crateIndex moves on with each open, which the peek card uses for the name
					// and price.
					adCounter++;
					crateIndex++;

					if (weaponCounter == 0) {
						// Only raises these counters from 0 to 1, marking that a crate has been
						// opened at least once.
						weaponCounter++;
					}
					if (triumphCounter == 0) {
						triumphCounter++;
					}
				} else {
					// Settle the wheel and grab the prize
					if (prizeShown) {
						// Settles only after the prize is out; prizeShown blocks a second settle
						// while one is already running.
						settleSpin();

						// Re-registers the peek listener at the same time the settle starts.
						peekListener();

						// Save previous wallet balance
						previousWallet = walletBalance;

						// Play spin sound
						spinSounds();
					}

					// Show open crate button again
					if (readyFlag) {
						// readyFlag is true except during the main spin, so once the wheel has
						// stopped the button returns to "OPEN CRATE".
						openButton.setText("OPEN CRATE");
						openButton.setBackgroundColor(Color.parseColor("#32da08"));
						openButton.setFocusBackgroundColor(Color.parseColor("#b2f432"));
						openButton.setIconResource("\uf13e");
					} else {
						// Reached when collect is pressed while the main spin still runs; the
						// button turns red and nothing else happens.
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
		// Listeners are detached before the media is released, so no callback can use a player
		// after it is freed.
		destroyListeners();
		destroyAllMedia();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including the one before onDestroy, so sound positions are saved or
		// finished players freed first.
		pauseAllSounds();
		// Saving here covers prizes and BP won since the last conversion.
		saveCounterBg();
		// Image requests are paused with the activity and resumed in onResume.
		com.obbeno.pubg_crate_simulator.ImageLoader.with((Context) this).pauseRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on first start, when only a pulse of the crate happens, because no players
		// exist yet.
		resumeAllSounds();
		com.obbeno.pubg_crate_simulator.ImageLoader.with((Context) this).resumeRequests();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start Stars only if the setting is on and the OS is compatible
		if (starsFlag == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Started and stopped in step with onStop under the same flag and version checks.
			AnimatedStarsView starsView = findViewById(R.id.stars_white);
			starsView.onStart();
		}
		if (animFlag) {
			// After 150 ms the fire effects start and the crate zooms in; animFlag limits this to
			// the first start.
			Handler handler = new Handler();
			Timer timer = new Timer();

			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					handler.post(new Runnable() {
						@Override
						public void run() {

							// The fire emitters are started here, only once per instance.
							if (fireFlag == 0) {
								fireEffects();
							}

							// Cleared inside the posted runnable, so a stop before the 150 ms
							// passes still lets the next onStart schedule it again.
							animFlag = false;

							com.obbeno.pubg_crate_simulator.ImageLoader.with(Triumph.this)
									.load(Integer.valueOf(R.drawable.triumph_crate))
									.thumbnail(0.5f)
									.apply(glideOptions)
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
		}, 150);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop Stars if it's enabled and the OS supports it
		if (starsFlag == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Matches the check in onStart, so the stars view is stopped only if it was started.
			AnimatedStarsView starsView = findViewById(R.id.stars_white);
			starsView.onStop();
		}

	}
}
