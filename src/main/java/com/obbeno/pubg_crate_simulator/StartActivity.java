/*
 * Main menu of a crate-opening simulator. onCreate reads the wallet, BP, key count, name and
 * feature toggles from separate SharedPreferences files, shows them in ticker views, and wires
 * seven clickable views to onClick. The open, inventory and options buttons navigate after a
 * one-second fade. Keys come from three places: trading 500 wallet units, trading 100000 BP, or
 * watching a rewarded video whose callbacks change KEYS and keysReady. Music plays through a bound
 * MusicService whose reference stays null until the connection callback runs, so every use is
 * null-checked. onPause saves the keys, the name and the name counter.
 */
package com.obbeno.pubg_crate_simulator;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.custom.toast.styled.StyledToast;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obbeno.pubg_crate_simulator.inventory.Clothes;
import com.obbeno.pubg_crate_simulator.select_crate.SelectCrateActivity;
import com.particle.effect.SparkEmitter;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;
import com.screen.transition.anim.ScreenTransition;
import com.sofakingforever.stars.AnimatedStarsView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import press.effect.PressEffect;

/**
 * Acts as the click listener for every button and as the rewarded-ad listener, so onClick
 * dispatches by view id. The ad callbacks share KEYS, PURCHASE and keysReady with the key button's
 * branch of onClick.
 */
public class StartActivity extends AppCompatActivity implements View.OnClickListener, RewardedVideoAdListener {
    private RewardedVideoAd mRewardedVideoAd;
    private ShimmerFrameLayout mShimmerViewContainerOpen;
    private ShimmerFrameLayout mShimmerViewContainerOpt;
    private ShimmerFrameLayout mShimmerViewContainerInv;
    /**
     * Shown until loadPrefs replaces it with the stored name, which uses this same value as its
     * fallback.
     */
    private String playerName = "GUEST2803";
    /**
     * Formatted BP label, rebuilt from R.string.BP and formatValue whenever BP is first shown or
     * reduced.
     */
    private String bP_TEXT;

    /**
     * Mirrors the "bP" entry of the MybP preferences; each key trade subtracts 100000.
     */
    private int BP = 0;
    /**
     * Mirrors the "wallet" entry of the MyWallet preferences; each key trade subtracts 500.
     */
    private float WALLET = 0.0f;
    /**
     * Two-tap confirmation for the wallet trade: the first tap at 500 or more sets it to 1, and
     * the second tap trades and resets it to 0.
     */
    private int walletPressed = 0;
    /**
     * Same two-tap confirmation as walletPressed, but for the BP trade.
     */
    private int bPPressed = 0;

    private ScreenStateMonitor screenStateMonitor;
    /**
     * Set true by bindService as soon as the bind is requested, not when the connection arrives;
     * onDestroy uses it to decide whether to unbind.
     */
    private boolean mBound = false;
    /**
     * Null before onServiceConnected and after onServiceDisconnected, so every music call checks
     * it first.
     */
    private MusicService musicSrv;

    /**
     * Current key count; it is shown in keyTexttv and saved under "keys" in MyKeys.
     */
    private int KEYS = 0;

    /**
     * While 0, onCreate shows the name dialog. Every outcome of that dialog increments it, and
     * savePrefs stores it so later launches skip the dialog.
     */
    private int NameCounter = 0;

    /**
     * Read from MyPurchase and never written here. When it is nonzero and keys remain, no ad is
     * loaded and the key button refuses to fetch more.
     */
    private int PURCHASE = 0;

    /**
     * Written only by checkNetwork. It keeps its previous value, false at first, when no
     * ConnectivityManager is available.
     */
    private boolean isOnline;

    private TickerView WalletTicker;
    private TickerView nameView;
    private TickerView bpTick;
    private TickerView keyTexttv;

    // Connect to the service
    private final ServiceConnection musicConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds for the binder returned by MusicService in the same process.
            musicSrv = ((MusicService.MusicBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicSrv = null;
        }

    };

    /**
     * When the STARS preference is 0 on API 21 and above, the star animation starts. The fire
     * effect starts 150 ms later, only while FIRE is 0 and only once per activity instance,
     * because initFire is then cleared.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (STARS == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView animatedStarsView = findViewById(R.id.stars_white);
                animatedStarsView.onStart();
            }
        }
        if (FIRE == 0 && initFire) {
            // The Handler is created here on the main thread, so its post runs startFireAnimation
            // on the UI thread rather than on the Timer's background thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the single run ends the Timer's thread once the task has
                    // fired.
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            startFireAnimation();
                            initFire = false;
                        }
                    });
                }
            };
            timer.schedule(task, 150);
        }
    }

    /**
     * Stops the star animation under the same STARS and API conditions that started it in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (STARS == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AnimatedStarsView animatedStarsView = findViewById(R.id.stars_white);
                animatedStarsView.onStop();
            }
        }
    }

    /**
     * Counts back presses. It is not reset in this class, so a second press at any later time
     * exits.
     */
    private int backPressed = 0;
    /**
     * The first press only shows a hint. Any later press sends the home intent and finishes the
     * activity, without calling super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (backPressed >= 1 ) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            ScreenTransition.animate(StartActivity.this);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), R.string.press_again_exit, Toast.LENGTH_LONG).show();
            } else {
                StyledToast.makeText(this, "Press the back button once again to close the application!",
                    Toast.LENGTH_LONG, StyledToast.INFO, false).show();
            }
            backPressed++;
        }

    }

    /**
     * Stays 0 until one of the three navigation buttons is tapped. Afterwards further navigation
     * taps are ignored, because the activity finishes when the timer fires.
     */
    private int transitioning = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // On API 21 and above, finishAndRemoveTask also drops the task from recents. Older
            // versions go home, finish, and pause the music by hand.
            case R.id.exitGame:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    super.finishAndRemoveTask();
                    ScreenTransition.animate(StartActivity.this);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    if (musicSrv != null) {
                        musicSrv.pauseMusic();
                    }
                }
                break;
            case R.id.openButton:
                // Fades in the gear overlay and background for 1000 ms, then navigates when the
                // 1000 ms timer fires, so the screen change starts as the fade ends.
                if (transitioning == 0){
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
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            // Timer tasks run off the main thread, so starting the activity is
                            // posted back through the Handler.
                            handler.post(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(StartActivity.this, SelectCrateActivity.class);
                                    startActivity(intent);
                                    finish();
                                    ScreenTransition.animate(StartActivity.this);
                                }
                            });
                        }
                    };
                    timer.schedule(task, 1000);
                    // Incremented at once rather than when the timer fires, so a second tap during
                    // the fade cannot schedule a second navigation.
                    transitioning++;
                }
                break;
            case R.id.inventoryButton:
                // Same fade-then-navigate sequence as the open button, but it targets Clothes.
                if (transitioning == 0) {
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
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            handler.post(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(StartActivity.this, Clothes.class);
                                    startActivity(intent);
                                    finish();
                                    ScreenTransition.animate(StartActivity.this);
                                }
                            });
                        }
                    };
                    timer.schedule(task, 1000);
                    transitioning++;
                }
                break;
            case R.id.optionsButton:
                // Same fade-then-navigate sequence as the open button, but it targets
                // OptionsActivity.
                if (transitioning == 0){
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
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            handler.post(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(StartActivity.this, OptionsActivity.class);
                                    startActivity(intent);
                                    finish();
                                    ScreenTransition.animate(StartActivity.this);
                                }
                            });
                        }
                    };
                    timer.schedule(task, 1000);
                    transitioning++;
                }
                break;
            case R.id.layout_key:
                // Keys come from the ad only while PURCHASE is 0 or no keys are left. With
                // PURCHASE set and keys in hand, the user must spend them first. onCreate and onRewardedVideoAdClosed
                // use the same condition to decide whether to load an ad.
                if (PURCHASE != 0 && KEYS != 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), "Use all " + KEYS + " keys to load more!", Toast.LENGTH_LONG).show();
                    } else {
                        StyledToast.makeText(this,
                            "Use all " + KEYS + " keys to load more!",
                            Toast.LENGTH_LONG, StyledToast.INFO, false
                        ).show();
                    }
                } else {
                    requestKey();
                }
                break;
            case R.id.wallet_and_text:
                if (WALLET < 500) {
                    // Locale.GERMANY formats with a comma decimal separator. For example, WALLET
                    // 123.4 gives a shortfall of 376.6, which is shown as " 376,60$".
                    String missingWallet = String.format(Locale.GERMANY, " %.2f$", 500 - WALLET);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), "You need" + missingWallet + " more to get a KEY!",
                            Toast.LENGTH_LONG).show();
                    } else {
                        StyledToast.makeText(this, "You need" + missingWallet + " more to get a KEY!",
                            Toast.LENGTH_LONG, StyledToast.ERROR, false
                        ).show();
                    }
                }

                // This is a separate if from the shortfall check above. Below 500 neither branch
                // here runs, so walletPressed only changes when a trade is possible.
                if (walletPressed == 0 && WALLET >= 500) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet,
                            Toast.LENGTH_SHORT).show();
                    } else {
                        StyledToast.makeText(this, "Press again to get a KEY.",
                            Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
                    }
                    walletPressed++;
                } else if (walletPressed >= 1 && WALLET >= 500) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), R.string.wallet_been_reset,
                            Toast.LENGTH_SHORT).show();
                    } else {
                        StyledToast.makeText(this, "You got one KEY!",
                            Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                    }
                    // The new wallet value and key count are written to their preferences right
                    // away, so the trade survives even if onPause never runs.
                    WALLET = WALLET - 500;
                    KEYS++;
                    WalletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", WALLET));
                    keyTexttv.setText(KEYS + "");
                    walletPressed = 0;
                    SharedPreferences walletPrefs = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
                    SharedPreferences.Editor wedit = walletPrefs.edit();
                    wedit.putFloat("wallet", WALLET);
                    wedit.apply();
                    SharedPreferences keyPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
                    SharedPreferences.Editor kedit = keyPrefs.edit();
                    kedit.putInt("keys", KEYS);
                    kedit.apply();
                }
                break;
            case R.id.BP_label:
                if (BP < 100000){
                    // Example: with BP 25000 the shortfall is 75000. formatValue turns it into
                    // "75,000", which is inserted into R.string.neededBP.
                    int missingBP = 100000 - BP;
                    String nBP = String.format(getString(R.string.neededBP), formatValue(missingBP));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), nBP + " BP more to get a KEY!",
                            Toast.LENGTH_LONG).show();
                    } else {
                        StyledToast.makeText(this, nBP + " BP more to get a KEY!",
                            Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                    }
                }
                // Mirrors the wallet logic: the first tap at 100000 or more only warns, and the
                // second tap trades.
                if (bPPressed == 0 && BP >= 100000) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp,
                            Toast.LENGTH_SHORT).show();
                    } else {
                        StyledToast.makeText(this, "Press again to get a KEY.",
                            Toast.LENGTH_SHORT, StyledToast.WARNING, false).show();
                    }
                    bPPressed++;
                } else if (bPPressed >= 1 && BP >= 100000) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), R.string.bp_been_reset,
                            Toast.LENGTH_SHORT).show();
                    } else {
                        StyledToast.makeText(this, "You got one KEY!",
                            Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                    }
                    // Subtracts exactly one key's worth, so any BP above 100000 is kept for the
                    // next trade.
                    BP = BP - 100000;
                    KEYS++;
                    bP_TEXT = String.format(getString(R.string.BP), formatValue(BP));
                    bpTick.setText(bP_TEXT);
                    keyTexttv.setText(KEYS + "");
                    bPPressed = 0;
                    SharedPreferences bal = getSharedPreferences("MybP", Context.MODE_PRIVATE);
                    SharedPreferences.Editor BPpoints = bal.edit();
                    BPpoints.putInt("bP", BP);
                    BPpoints.apply();
                    SharedPreferences keyPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
                    SharedPreferences.Editor kedit = keyPrefs.edit();
                    kedit.putInt("keys", KEYS);
                    kedit.apply();
                }
                break;
        }
    }

    /**
     * Always uses US grouping, whatever the device locale: 1234567 becomes "1,234,567".
     */
    private String formatValue(int value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        return format.format(value);
    }

    // VIDEO ADS
    @Override
    public void onRewardedVideoAdFailedToLoad(int number) {}

    /**
     * True at start, so the first ad load only pulses the key button. requestKey clears it, which
     * makes the next successful load also announce that keys are available.
     */
    private boolean keysReady = true;

    /**
     * Called when an ad finishes loading. The key button is pulsed in both branches, and the toast
     * appears only when keysReady was cleared by a key request.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        PressEffect.apply(findViewById(R.id.layout_key));
        if (keysReady) {
            YoYo.with(Techniques.Pulse)
                .duration(1550)
                .repeat(1)
                .playOn(findViewById(R.id.layout_key));
        } else {
            keysReady = true;
            YoYo.with(Techniques.Pulse)
                .duration(1500)
                .repeat(1)
                .playOn(findViewById(R.id.layout_key));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), R.string.keys_available_now,
                    Toast.LENGTH_SHORT).show();
            } else {
                StyledToast.makeText(this, "Keys are available now!",
                    Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
            }
        }
    }

    /**
     * The ad covers the screen, so the shimmer effects stop and the music pauses. onResume
     * restarts both.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        mShimmerViewContainerOpen.stopShimmer();
        mShimmerViewContainerInv.stopShimmer();
        mShimmerViewContainerOpt.stopShimmer();
        if (musicSrv != null) {
            musicSrv.pauseMusic();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Uses the same condition as onCreate and the key button, so no new ad is fetched while
        // PURCHASE is set and keys remain.
        if (PURCHASE == 0 || KEYS == 0){
            loadRewardedVideoAd();
        }
        PressEffect.apply(findViewById(R.id.layout_key))
            .setPressedScale(1, 1)
            .setReleasedScale(1, 1);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Only the field and the ticker change here; the new count reaches MyKeys when savePrefs
        // runs in onPause or when a trade writes it.
        KEYS = KEYS + 1;
        keyTexttv.setText(KEYS + "");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Setting it true here means the next ad load only pulses the button and shows no "keys
        // available" toast.
        keysReady = true;
    }

    @Override
    public void onRewardedVideoCompleted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(getApplicationContext(), R.string.keys_failed,
                Toast.LENGTH_SHORT).show();
        } else {
            StyledToast.makeText(this, "You failed to earn keys!",
                Toast.LENGTH_SHORT, StyledToast.ERROR, false).show();
        }
    }

    @Override
    public void onRewardedVideoStarted() {}

    /**
     * Binding finishes asynchronously, so on the first resume after onCreate musicSrv may still be
     * null and nothing is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (musicSrv != null) {
            musicSrv.resumeMusic();
        }
        mShimmerViewContainerOpen.startShimmer();
        mShimmerViewContainerInv.startShimmer();
        mShimmerViewContainerOpt.startShimmer();
        // The counterpart of pauseRequests in onPause.
        ImageLoader.with((Context) this).resumeRequests();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves keys, name and name counter first, so they persist even if the process is later
        // killed.
        savePrefs();
        boolean isScreenOn;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off, so the music is paused in that case. When
        // another screen covers this one with the screen on, the music keeps playing.
        isScreenOn = pm != null && pm.isScreenOn();

        if (!isScreenOn) {
            if (musicSrv != null) {
                musicSrv.pauseMusic();
            }
        }
        mShimmerViewContainerOpen.stopShimmer();
        mShimmerViewContainerOpt.stopShimmer();
        mShimmerViewContainerInv.stopShimmer();
        ImageLoader.with((Context) this).pauseRequests();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the screen-state monitor before the activity goes away.
        screenStateMonitor.stopMonitoring();
        // Unbinds, then calls stopService, because a service that was both started and bound keeps
        // running until it is unbound and stopped.
        if (mBound) {
            unbindService(musicConnection);
            mBound = false;
        }
        Intent intent = new Intent();
        intent.setClass(this, MusicService.class);
        stopService(intent);
        mShimmerViewContainerOpen.stopShimmer();
        mShimmerViewContainerInv.stopShimmer();
        mShimmerViewContainerOpt.stopShimmer();
    }

    /**
     * Loaded from MyStars. Only the value 0 enables the star animation in onStart and onStop.
     */
    private int STARS = 0;
    /**
     * Loaded from MyFire. Only the value 0 lets onStart schedule the fire effect.
     */
    private int FIRE = 0;
    /**
     * Cleared after the first fire animation runs, so later onStart calls on the same instance do
     * not start more emitters.
     */
    private boolean initFire = true;
    /**
     * Loaded from the "toggle" entry of MyToggle. Only 0 makes onCreate bind and start the music
     * service.
     */
    private int musicCounter = 0;

    /**
     * When mRewardedVideoAd.isLoaded() is false, an offline user gets the connect prompt and an online
     * user triggers a new load. In both cases the key layout shakes.
     */
    private void requestKey() {
        // Refreshes isOnline before deciding between reloading the ad and showing the connect
        // prompt.
        checkNetwork();
        String s;
        if (!mRewardedVideoAd.isLoaded()) {
            if (isOnline) {
                if (!mRewardedVideoAd.isLoaded()) {
                    loadRewardedVideoAd();
                }
                YoYo.with(Techniques.Shake)
                    .duration(1200)
                    .repeat(0)
                    .playOn(findViewById(R.id.layout_key));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.keys_arent_available_yet, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    s = "Keys aren't available yet!";
                    StyledToast.makeText(this, s, Toast.LENGTH_SHORT, StyledToast.ERROR, false).show();
                }
            } else {
                YoYo.with(Techniques.Shake)
                    .duration(1200)
                    .repeat(0)
                    .playOn(findViewById(R.id.layout_key));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.please_connect_internet, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    s = "Please connect to the internet!";
                    StyledToast.makeText(this, s, Toast.LENGTH_SHORT, StyledToast.ERROR, false).show();
                }
            }
        } else {
            // Shows the loaded ad. The key is granted later in onRewarded, not here.
            mRewardedVideoAd.show();
        }
        // Cleared on every path, including when an ad is shown. onRewardedVideoAdLoaded sets it back to true and then
        // also shows the "keys available" toast. onRewardedVideoAdLeftApplication sets it true without a toast.
        keysReady = false;
    }

    /**
     * Only the mobile and Wi-Fi entries are checked. Either one being CONNECTED sets isOnline to
     * true; otherwise it becomes false.
     */
    private void checkNetwork() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Mobile (0) or Wi-Fi (1); either may be missing on the device
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isOnline = (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
        }
    }

    /**
     * Shows a name prompt limited to 21 characters. OK, Later and cancelling all increment
     * NameCounter. Only OK with non-empty text changes playerName, and that name is stored only
     * when savePrefs runs.
     */
    private void showNameDialogAgain() {
        final EditText input = new EditText(this);
        int maxLength = 21;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setHint("Type your name...");
        AlertDialog.Builder dialog =
            new AlertDialog.Builder(this);
        dialog.setTitle("Select a name:");
        dialog.setView(input);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Editable newName = input.getText();
                // matches("") is true only for the empty string. A name of only spaces such as "
                // " is therefore accepted.
                if (!String.valueOf(newName).matches("")) {
                    playerName = String.valueOf(newName);
                    nameView.setText(playerName);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Toast.makeText(getApplicationContext(), getString(R.string.change_name),
                        Toast.LENGTH_LONG).show();
                    } else {
                        StyledToast.makeText(StartActivity.this, "Change your name from OPTIONS.",
                            Toast.LENGTH_LONG, StyledToast.INFO, false).show();
                    }
                }
                NameCounter++;
            }
        });
        dialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(getApplicationContext(), getString(R.string.change_name),
                        Toast.LENGTH_LONG).show();
                } else {
                    StyledToast.makeText(StartActivity.this, "Change your name from OPTIONS.",
                        Toast.LENGTH_LONG, StyledToast.INFO, false).show();
                }
                NameCounter++;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(getApplicationContext(), getString(R.string.change_name),
                        Toast.LENGTH_LONG).show();
                } else {
                    StyledToast.makeText(StartActivity.this, "Change your name from OPTIONS.",
                        Toast.LENGTH_LONG, StyledToast.INFO, false).show();
                }
                NameCounter++;
            }
        });
        dialog.show();
    }

    /**
     * Builds three particle emitters for the left, centre and right fire anchors. They share the
     * same count, duration, rotation and acceleration arguments. They differ in drawable and angle
     * range, and the left one also uses a smaller scale range and a shorter 900 ms fade.
     */
    private void startFireAnimation(){
        SparkEmitter fireRight = new SparkEmitter(this, 4,
            R.drawable.animated_fire_right, 4000, R.id.fire_hook);
        fireRight.setScaleRange(0.70f, 1.2f);
        fireRight.setSpeedAndAngleRange(0.045f, 0.060f, 130, 270);
        fireRight.setRotationSpeedRange(90f, 180f);
        fireRight.setAcceleration(0.0000004f, 270);
        fireRight.setFadeOut(1000, new AccelerateInterpolator());
        fireRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        SparkEmitter fireCenter = new SparkEmitter(this, 4,
            R.drawable.animated_fire_center, 4000, R.id.fire_hook);
        fireCenter.setScaleRange(0.70f, 1.2f);
        fireCenter.setSpeedAndAngleRange(0.045f, 0.060f, 200, 360);
        fireCenter.setRotationSpeedRange(90f, 180f);
        fireCenter.setAcceleration(0.0000004f, 270);
        fireCenter.setFadeOut(1000, new AccelerateInterpolator());
        fireCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        SparkEmitter fireLeft = new SparkEmitter(this, 4,
            R.drawable.animated_fire_left, 4000, R.id.fire_hook);
        fireLeft.setScaleRange(0.65f, 0.80f);
        fireLeft.setSpeedAndAngleRange(0.045f, 0.060f, 250, 320);
        fireLeft.setRotationSpeedRange(90f, 180f);
        fireLeft.setAcceleration(0.0000004f, 270);
        fireLeft.setFadeOut(900, new AccelerateInterpolator());
        fireLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }

    /**
     * The order matters: loadPrefs must run before the ad decision, the music decision, the ticker
     * texts and the name-dialog check, because all of them read the loaded fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to the inflated
        // layout.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Rewarded video ad used to earn keys
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        // Load saved values
        loadPrefs();

        // With PURCHASE set and keys in hand, no ad is loaded, and the key button only gets the
        // press effect here.
        if (PURCHASE != 0 && KEYS != 0){
            PressEffect.apply(findViewById(R.id.layout_key));
        } else {
            loadRewardedVideoAd();
        }

        showRateDialog();

        // Music starts only when the stored toggle is 0. The service is both bound, for pause and
        // resume calls, and started.
        if (musicCounter == 0){
            doBindService();
            Intent play = new Intent();
            play.setClass(this, MusicService.class);
            startService(play);
        }

        // Disables disk caching and skips the memory cache, so every load below decodes its
        // drawable again.
        RequestOptions requestOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true);

        ImageView wallet_image = findViewById(R.id.wallet_image);
        ImageView open_border = findViewById(R.id.open_border);
        ImageView inventory_border = findViewById(R.id.inventory_border);
        ImageView options_border = findViewById(R.id.options_border);
        ImageView key_image = findViewById(R.id.white_key);
        ImageView plus_image = findViewById(R.id.plus_image);

        ImageLoader.with(this)
                .load(R.drawable.white_wallet)
                .thumbnail(.5f)
                .override(50, 50)
                .apply(requestOptions)
                .into(wallet_image);

        // The three button borders share one rectangle drawable, loaded at a 1×1 size override.
        ImageLoader.with(this)
                .load(R.drawable.start_rectangle)
                .thumbnail(.5f)
                .override(1, 1)
                .apply(requestOptions)
                .into(open_border);

        ImageLoader.with(this)
                .load(R.drawable.start_rectangle)
                .thumbnail(.5f)
                .override(1, 1)
                .apply(requestOptions)
                .into(inventory_border);

        ImageLoader.with(this)
                .load(R.drawable.start_rectangle)
                .thumbnail(.5f)
                .override(1, 1)
                .apply(requestOptions)
                .into(options_border);

        ImageLoader.with(this)
                .load(R.drawable.white_key)
                .thumbnail(.5f)
                .apply(requestOptions)
                .into(key_image);

        ImageLoader.with(this)
                .load(R.drawable.plus)
                .thumbnail(.5f)
                .apply(requestOptions)
                .into(plus_image);

        TickerView welcomeText = findViewById(R.id.text_welcome);
        // setAnimationDuration(00) passes an octal literal whose value is 0, so these three labels
        // change with no animation.
        welcomeText.setCharacterLists(TickerUtils.provideNumberList());
        welcomeText.setAnimationDuration(00);

        nameView = findViewById(R.id.customName);
        nameView.setCharacterLists(TickerUtils.provideNumberList());
        nameView.setAnimationDuration(00);

        TickerView exitText = findViewById(R.id.exitGame);
        exitText.setCharacterLists(TickerUtils.provideNumberList());
        exitText.setAnimationDuration(00);

        keyTexttv = findViewById(R.id.key_text);
        keyTexttv.setCharacterLists(TickerUtils.provideNumberList());
        // Value labels animate over 500 ms, so key, wallet and BP changes roll visibly.
        keyTexttv.setAnimationDuration(500);

        WalletTicker = findViewById(R.id.wallet_label);
        WalletTicker.setCharacterLists(TickerUtils.provideNumberList());
        WalletTicker.setAnimationDuration(500);

        bpTick = findViewById(R.id.BP_label);
        bpTick.setCharacterLists(TickerUtils.provideNumberList());
        bpTick.setAnimationDuration(500);

        welcomeText.setText("Welcome,");
        nameView.setText(playerName);
        exitText.setText("EXIT GAME");
        // Uses the same " : %.2f $" format as the wallet trade, so the label looks the same before
        // and after a trade.
        WalletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", WALLET));
        bP_TEXT = String.format(getString(R.string.BP), formatValue(BP));
        bpTick.setText(bP_TEXT);
        keyTexttv.setText(KEYS + "");

        // The ticker values and the welcome text share one font; the name and exit labels use a
        // second one.
        Typeface battleman =
                Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        WalletTicker.setTypeface(battleman);
        bpTick.setTypeface(battleman);
        keyTexttv.setTypeface(battleman);
        welcomeText.setTypeface(battleman);
        Typeface typeface =
                Typeface.createFromAsset(getAssets(), "fonts/moonshiner_lines.otf");
        exitText.setTypeface(typeface);
        nameView.setTypeface(typeface);

        // Pause the music when the screen state changes
        screenStateMonitor = new ScreenStateMonitor(this);
        // Both screen callbacks pause the music. It is resumed only in onResume.
        screenStateMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenOff() {
                if (musicSrv != null){
                    musicSrv.pauseMusic();
                }
            }

            @Override
            public void onScreenOn() {
                if (musicSrv != null) {
                    musicSrv.pauseMusic();
                }
            }
        });
        // The listener is attached before monitoring starts, so the first screen event is
        // delivered.
        screenStateMonitor.startMonitoring();

        // Shown only while no earlier dialog outcome has been saved through NameCounter.
        if (NameCounter == 0){
            showNameDialogAgain();
        }

        // These three fields are dereferenced in onResume, onPause, onDestroy and
        // onRewardedVideoAdOpened, so they must be assigned here during onCreate.
        mShimmerViewContainerOpen = findViewById(R.id.shimmer_view_open);
        mShimmerViewContainerInv = findViewById(R.id.shimmer_view_inventory);
        mShimmerViewContainerOpt = findViewById(R.id.shimmer_view_options);
        mShimmerViewContainerOpen.startShimmer();
        mShimmerViewContainerInv.startShimmer();
        mShimmerViewContainerOpt.startShimmer();

        // All seven views route to this activity's onClick, which tells them apart by id.
        findViewById(R.id.openButton).setOnClickListener(this);
        findViewById(R.id.inventoryButton).setOnClickListener(this);
        findViewById(R.id.optionsButton).setOnClickListener(this);
        findViewById(R.id.layout_key).setOnClickListener(this);
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
        findViewById(R.id.exitGame).setOnClickListener(this);


        // The key layout is left out here. It gets its press effect in the PURCHASE branch above
        // or in onRewardedVideoAdLoaded.
        PressEffect.apply(findViewById(R.id.openButton));
        PressEffect.apply(findViewById(R.id.inventoryButton));
        PressEffect.apply(findViewById(R.id.optionsButton));
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        PressEffect.apply(findViewById(R.id.exitGame));
    }

    /**
     * Builds and shows the rating dialog on every onCreate. The library's threshold and session
     * settings decide whether it actually appears. Submitting feedback pauses the music.
     */
    private void showRateDialog() {
        new RatingDialog.Builder(this)
                .icon(ContextCompat.getDrawable(this, R.drawable.rate_star))
                .threshold(3f)
                .session(5)
                .title("How was your experience with us?")
                .positiveButtonText("Later")
                .negativeButtonText("Never")
                .negativeButtonTextColor(R.color.grey_500)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        if (musicSrv != null) {
                            musicSrv.pauseMusic();
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * The ad unit id and the test-device id come from string resources. The outcome arrives
     * through this activity's RewardedVideoAdListener callbacks.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.rewardedAd_id),
            new AdRequest.Builder()
                .addTestDevice(getString(R.string.device_id))
                .build());
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running. mBound is set whatever
     * the bind call returns.
     */
    private void bindService(){
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }
    /**
     * Called only from onCreate when the music toggle is 0.
     */
    private void doBindService() {
        bindService();
    }

    /*** All Prefs methods ***/

    private void loadPrefs() {
        // Each value lives in its own preferences file. When nothing is stored, the numbers fall
        // back to 0 and the name falls back to the field's initial value.
        SharedPreferences walletPrefs = getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
        WALLET= walletPrefs.getFloat("wallet", 0.0f);

        SharedPreferences bal = getSharedPreferences("MybP", Context.MODE_PRIVATE);
        BP = bal.getInt("bP", 0);

        SharedPreferences names = getSharedPreferences("MyName", Context.MODE_PRIVATE);
        playerName = names.getString("name", "GUEST2803");

        SharedPreferences nameCounters = getSharedPreferences("MyNameCounter", Context.MODE_PRIVATE);
        NameCounter = nameCounters.getInt("nameCounter", 0);

        SharedPreferences purchase = getSharedPreferences("MyPurchase", Context.MODE_PRIVATE);
        PURCHASE = purchase.getInt("purchase", 0);

        SharedPreferences keyPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
        KEYS = keyPrefs.getInt("keys", 0);

        SharedPreferences toggle = getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
        musicCounter = toggle.getInt("toggle", 0);

        SharedPreferences firePref = getSharedPreferences("MyFire", Context.MODE_PRIVATE);
        FIRE = firePref.getInt("fire", 0);

        SharedPreferences starsPref = getSharedPreferences("MyStars", Context.MODE_PRIVATE);
        STARS = starsPref.getInt("stars", 0);
    }

    /**
     * Writes only keys, name and name counter. Wallet and BP are written at the moment of each
     * trade, while PURCHASE, toggle, fire and stars are only read in this class.
     */
    private void savePrefs() {
        SharedPreferences keyPrefs = getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
        SharedPreferences.Editor kedit = keyPrefs.edit();
        kedit.putInt("keys", KEYS);
        kedit.apply();

        SharedPreferences names = getSharedPreferences("MyName", Context.MODE_PRIVATE);
        SharedPreferences.Editor nedit = names.edit();
        nedit.putString("name", playerName);
        nedit.apply();

        SharedPreferences nameCounter = getSharedPreferences("MyNameCounter", Context.MODE_PRIVATE);
        SharedPreferences.Editor needit = nameCounter.edit();
        needit.putInt("nameCounter", NameCounter);
        needit.apply();
    }
}
