/*
 * Runs the crate selection screen. On creation it loads the wallet, BP points, keys, crate number
 * and last picker position from SharedPreferences. It sets up a horizontal infinite picker of
 * crates, tickers and images, and starts ads and the bound music service. Taps can turn wallet
 * money or BP into keys, reset the crate counter, or open the selected or a random crate or its
 * inventory after a one-second gear fade-in. Crate ids 2, 5, 6, 8, 11 and 12 cost one key.
 * openLocked lets only one navigation start per screen, and clickCount stops a late interstitial
 * from showing. onCreate must load preferences before building the picker and tickers, because
 * both read the loaded fields.
 */
package com.obbeno.pubg_crate_simulator.select_crate;

import android.content.ComponentName;
import android.content.Context;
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
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.obbeno.pubg_crate_simulator.ImageLoader;
import com.obbeno.pubg_crate_simulator.MusicService;
import com.obbeno.pubg_crate_simulator.R;
import com.obbeno.pubg_crate_simulator.ScreenStateMonitor;
import com.obbeno.pubg_crate_simulator.StartActivity;
import com.obbeno.pubg_crate_simulator.crates.Aviator;
import com.obbeno.pubg_crate_simulator.crates.Biker;
import com.obbeno.pubg_crate_simulator.crates.Desperado;
import com.obbeno.pubg_crate_simulator.crates.Equinox;
import com.obbeno.pubg_crate_simulator.crates.Fall2018;
import com.obbeno.pubg_crate_simulator.crates.Fever;
import com.obbeno.pubg_crate_simulator.crates.Gamescom;
import com.obbeno.pubg_crate_simulator.crates.Militia;
import com.obbeno.pubg_crate_simulator.crates.Raider;
import com.obbeno.pubg_crate_simulator.crates.Survivor;
import com.obbeno.pubg_crate_simulator.crates.Triumph;
import com.obbeno.pubg_crate_simulator.crates.Wanderer;
import com.obbeno.pubg_crate_simulator.items.AviatorItems;
import com.obbeno.pubg_crate_simulator.items.BikerItems;
import com.obbeno.pubg_crate_simulator.items.DesperadoItems;
import com.obbeno.pubg_crate_simulator.items.EquinoxItems;
import com.obbeno.pubg_crate_simulator.items.Fall2018Items;
import com.obbeno.pubg_crate_simulator.items.FeverItems;
import com.obbeno.pubg_crate_simulator.items.GamescomItems;
import com.obbeno.pubg_crate_simulator.items.MilitiaItems;
import com.obbeno.pubg_crate_simulator.items.RaiderItems;
import com.obbeno.pubg_crate_simulator.items.SurvivorItems;
import com.obbeno.pubg_crate_simulator.items.TriumphItems;
import com.obbeno.pubg_crate_simulator.items.WandererItems;
import com.custom.toast.styled.StyledToast;
import com.particle.effect.SparkEmitter;
import com.screen.transition.anim.ScreenTransition;
import com.robinhood.ticker.TickerView;
import com.robinhood.ticker.TickerUtils;
import com.sofakingforever.stars.AnimatedStarsView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import press.effect.PressEffect;

public class SelectCrateActivity extends AppCompatActivity implements View.OnClickListener, com.google.android.gms.ads.reward.RewardedVideoAdListener, DiscreteScrollView.OnItemChangedListener, DiscreteScrollView.ScrollListener<CrateAdapter.CrateViewHolder> {

    /**
     * openLocked is 0 while navigation is allowed; each tap on random, open or inventory and each
     * back press adds one, so only the first of them navigates. clickCount only needs to be
     * nonzero to keep onAdLoaded from showing the interstitial. The three tap counters hold the
     * first-tap state of the press-twice confirmations.
     */
    private int bpPoints = 0, purchaseDone = 0, musicOff = 0, fireOff = 0, starsOff = 0, openLocked = 0, clickCount = 0, walletTapCount = 0, crateNumberTapCount = 0, bpTapCount = 0;
    /**
     * Stored as a float under "MyWallet" and shown with two decimals in German number format, so
     * 1234.5 reads "1234,50".
     */
    private float walletBalance = 0;
    /**
     * selectedCrate is the id of the crate in the picker's centre and stays 0 until showCrate
     * runs; oldPosition is that id minus one and is saved so the picker can return to it.
     * randomCrateId keeps the 1..12 draw from the last random-crate tap.
     */
    private int selectedCrate = 0, oldPosition = 0, keyCount = 0, crateNumber = 1, randomCrateId = 0;
    private DiscreteScrollView cratePicker;
    private ShimmerFrameLayout shimmerView;
    /**
     * Wraps CrateAdapter so the picker scrolls endlessly; its positions must be mapped back with
     * getRealPosition before they index into crates.
     */
    private com.yarolegovich.discretescrollview.InfiniteScrollAdapter crateAdapter;
    /**
     * keysReady is false from a keys tap until onRewardedVideoAdLoaded or
     * onRewardedVideoAdLeftApplication sets it back. firstStart lets the fire
     * animation start at most once per activity instance.
     */
    private boolean firstStart = true, keysReady = true, serviceBound = false, isStarted, online = false;
    /**
     * Filled by setupCratePicker; showCrate, setupTickers and onCurrentItemChanged index into it,
     * so it must not be empty.
     */
    private List<Crate> crates;
    private String bpLabel;
    /**
     * Built in onCreate with disk and memory caching turned off, and shared by every image request
     * in loadCrateImages.
     */
    private com.bumptech.glide.request.RequestOptions glideOptions;
    private TickerView walletTicker, bpTicker, crateNumberTicker, keyTicker;
    private TextView crateNameText;
    private TextView cratePriceText;
    private MusicService musicService;
    private ScreenStateMonitor screenStateMonitor;
    private InterstitialAd interstitialAd;
    /**
     * Receives pause, resume and destroy from the activity lifecycle methods, and sends its events
     * to this activity as listener.
     */
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;


    //connect to the service
    private final ServiceConnection musicConnection = new ServiceConnection() {

        // The binder returned by MusicService is cast to its MusicBinder to reach the service
        // object. Until this runs, and after a disconnect, musicService is null, which is why
        // every caller checks it first.
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };


    /**
     * Unbinds before stopping, so the service is neither bound nor started afterwards. onDestroy
     * calls this even when music was switched off; unbindMusicService then skips the unbind
     * because serviceBound is false.
     */
    private void stopMusicService() {
        unbindMusicService();
        Intent music = new Intent();
        music.setClass(this, MusicService.class);
        stopService(music);
    }

    /**
     * Each value lives in its own preferences file. The file names and keys here must match the
     * writers in savePreferences, resetCrateNumber and the two buy methods, or values load as
     * defaults. crateNumber defaults to 1; everything else defaults to 0. purchaseDone, musicOff,
     * fireOff and starsOff are only read in this class.
     */
    private void loadPreferences() {
        walletBalance = getSharedPreferences("MyWallet", MODE_PRIVATE).getFloat("wallet", 0);
        bpPoints = getSharedPreferences("MybP", MODE_PRIVATE).getInt("bP", 0);
        purchaseDone = getSharedPreferences("MyPurchase", MODE_PRIVATE).getInt("purchase", 0);
        keyCount = getSharedPreferences("MyKeys", MODE_PRIVATE).getInt("keys", 0);
        crateNumber = getSharedPreferences("MyCrateNumber", MODE_PRIVATE).getInt("crateNumber", 1);
        oldPosition = getSharedPreferences("MyOldPosition", MODE_PRIVATE).getInt("OldPosition", 0);
        musicOff = getSharedPreferences("MyToggle", MODE_PRIVATE).getInt("toggle", 0);
        fireOff = getSharedPreferences("MyFire", MODE_PRIVATE).getInt("fire", 0);
        starsOff = getSharedPreferences("MyStars", MODE_PRIVATE).getInt("stars", 0);
    }


    /**
     * Saves only keys, picker position and crate number, the three values that change without
     * being written at once: rewards, key spending, scrolling and random opens. Wallet and BP are
     * written inside the buy methods. Each apply() writes asynchronously, so the call from onPause
     * does not block the UI thread.
     */
    private void savePreferences() {

        //KEYS
        SharedPreferences keyPref = getSharedPreferences("MyKeys", MODE_PRIVATE);
        SharedPreferences.Editor keyEditor = keyPref.edit();
        keyEditor.putInt("keys", keyCount);
        keyEditor.apply();

        //OLDPOSITION
        SharedPreferences oldPositionPref = getSharedPreferences("MyOldPosition", MODE_PRIVATE);
        SharedPreferences.Editor positionEditor = oldPositionPref.edit();
        positionEditor.putInt("OldPosition", oldPosition);
        positionEditor.apply();

        //CRATENUMBER
        SharedPreferences cratePref = getSharedPreferences("MyCrateNumber", MODE_PRIVATE);
        SharedPreferences.Editor crateEditor = cratePref.edit();
        crateEditor.putInt("crateNumber", crateNumber);
        crateEditor.apply();

    }


    /**
     * Works as a press-twice confirmation. The first tap only warns and sets crateNumberTapCount
     * to 1. The next tap, however much later, resets the counter to 1, refreshes the ticker and
     * saves the value. Example: with crateNumber 17 the first tap warns about #17, and the second
     * shows "#17 has been reset" and stores 1.
     */
    private void resetCrateNumber() {
        //RESET CRATE NUMBER
        if (crateNumberTapCount == 0) {
            Toast toast;
            String msg = getString(R.string.press_1_more_time_random) + crateNumber;
            // StyledToast is used from API 19 on; older devices get a plain Toast built from
            // string resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "Press again to reset number #" + crateNumber, Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
            toast.show();
            crateNumberTapCount++;

        } else if (crateNumberTapCount >= 1) {

            Toast toast = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "Crate number #" + crateNumber + " has been reset!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), "Crate number #" + crateNumber + getString(R.string.random_been_reset), Toast.LENGTH_SHORT);
            }
            toast.show();
            // The success toast above is built before this line, so it still names the old number.
            crateNumber = 1;
            crateNumberTicker.setText(getString(R.string.random_crate) + crateNumber);
            crateNumberTapCount = 0;

            //save preferences
            SharedPreferences crateNumberPref = getSharedPreferences("MyCrateNumber", MODE_PRIVATE);
            SharedPreferences.Editor crateNumberEditor = crateNumberPref.edit();
            crateNumberEditor.putInt("crateNumber", crateNumber);
            crateNumberEditor.apply();
        }
    }


    /**
     * One key costs 500 in wallet money. If the balance is too low, only the shortfall toast runs,
     * since both later branches need at least 500. With enough money, the first tap asks for
     * confirmation and the second takes 500, adds one key, updates both tickers and saves wallet
     * and keys at once.
     */
    private void buyKeyWithWallet() {
        //BUY KEY WITH WALLET
        if (walletBalance < 500) {
            // Example: a balance of 320 leaves 180, shown as " 180,00$" because of the German
            // locale.
            float walletCroneNeed = (500 - walletBalance);
            String walletNeed = String.format(Locale.GERMANY, " %.2f$", walletCroneNeed);

            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "You need" + walletNeed + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), "You need" + walletNeed + " more to get a KEY!", Toast.LENGTH_LONG);
            }
            toast.show();
        }

        // walletTapCount stays at 1 after the first tap until a confirming tap succeeds; there is
        // no timeout.
        if (walletTapCount == 0 && walletBalance >= 500) {
            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), R.string.press_1_more_time_wallet, Toast.LENGTH_SHORT);
            }
            toast.show();
            walletTapCount++;
        } else if (walletTapCount >= 1 && walletBalance >= 500) {

            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT);
            }
            toast.show();
            // Balance 750 becomes 250 and keyCount goes up by one before both values are written
            // to their own preference files.
            walletBalance = walletBalance - 500;
            keyCount = keyCount + 1;

            walletTicker.setText(String.format(Locale.GERMANY, " : %.2f $", walletBalance));
            keyTicker.setText(keyCount + "");
            walletTapCount = 0;

            //save preferences
            SharedPreferences walletPref = getSharedPreferences("MyWallet", MODE_PRIVATE);
            SharedPreferences.Editor walletEditor = walletPref.edit();
            walletEditor.putFloat("wallet", walletBalance);
            walletEditor.apply();

            //save keys (+1)
            SharedPreferences keyPref = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor keyEditor = keyPref.edit();
            keyEditor.putInt("keys", keyCount);
            keyEditor.apply();
        }

    }


    /**
     * Same press-twice pattern as buyKeyWithWallet, with a price of 100000 BP per key and its own
     * bpTapCount. When BP is short, only the shortfall toast appears.
     */
    private void buyKeyWithBp() {
        //BUY KEY WITH BP
        if (bpPoints < 100000) {

            // Example: 62500 BP leaves 37500, formatted with US grouping as "37,500" and inserted
            // into the neededBP string.
            int bPneed = 100000 - bpPoints;
            String bPfor_toast = String.format(getString(R.string.neededBP), formatNumber(bPneed));

            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, bPfor_toast + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), bPfor_toast + " BP more to get a KEY!", Toast.LENGTH_LONG);
            }
            toast.show();
        }

        // Both branches need at least 100000 BP, so a short balance never changes bpTapCount.
        if (bpTapCount == 0 && bpPoints >= 100000) {
            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "Press again to get a KEY.", Toast.LENGTH_SHORT, StyledToast.WARNING, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), R.string.press_1_more_time_bp, Toast.LENGTH_SHORT);
            }
            toast.show();
            bpTapCount++;
        } else if (bpTapCount >= 1 && bpPoints >= 100000) {

            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT);
            }
            toast.show();
            // 250000 BP becomes 150000, and bpLabel is rebuilt through the BP string format so the
            // ticker shows the grouped number.
            bpPoints = bpPoints - 100000;
            keyCount = keyCount + 1;

            bpLabel = String.format(getString(R.string.BP), formatNumber(bpPoints));
            bpTicker.setText(bpLabel);
            keyTicker.setText(keyCount + "");
            bpTapCount = 0;

            //save preferences
            SharedPreferences bpPref = getSharedPreferences("MybP", MODE_PRIVATE);
            SharedPreferences.Editor editor = bpPref.edit();
            editor.putInt("bP", bpPoints);
            editor.apply();

            //save keys (+1)
            SharedPreferences keyPref = getSharedPreferences("MyKeys", MODE_PRIVATE);
            SharedPreferences.Editor keyEditor = keyPref.edit();
            keyEditor.putInt("keys", keyCount);
            keyEditor.apply();
        }

    }


    /**
     * The ids here must match those cleared in clearClickListeners; onClick dispatches on the same
     * ids.
     */
    private void setClickListeners() {
        //CLICK LISTENERS
        findViewById(R.id.random_crate).setOnClickListener(this);
        findViewById(R.id.random_crate_text).setOnClickListener(this);
        findViewById(R.id.wallet_and_text).setOnClickListener(this);
        findViewById(R.id.BP_label).setOnClickListener(this);
        findViewById(R.id.layout_key).setOnClickListener(this);
        findViewById(R.id.btn_inventory).setOnClickListener(this);
        findViewById(R.id.btn_open_crate).setOnClickListener(this);
        findViewById(R.id.btn_choose).setOnClickListener(this);
    }


    /**
     * screenStateMonitor is created only when musicOff == 0. This check must stay the same as the
     * one in onCreate, or the field is still null here.
     */
    private void clearClickListeners() {

        // The picker's item and scroll listeners were added in setupCratePicker and are removed
        // together with the click listeners.
        cratePicker.removeItemChangedListener(this);
        cratePicker.removeScrollListener(this);

        findViewById(R.id.random_crate).setOnClickListener(null);
        findViewById(R.id.random_crate_text).setOnClickListener(null);
        findViewById(R.id.wallet_and_text).setOnClickListener(null);
        findViewById(R.id.BP_label).setOnClickListener(null);
        findViewById(R.id.layout_key).setOnClickListener(null);
        findViewById(R.id.btn_inventory).setOnClickListener(null);
        findViewById(R.id.btn_open_crate).setOnClickListener(null);
        findViewById(R.id.btn_choose).setOnClickListener(null);

        if (musicOff == 0) {
            // ALWAYS STOP LISTENER
            screenStateMonitor.stopMonitoring();
            screenStateMonitor.setListener(null);
        }
    }


    /**
     * Adds the press animation to seven views. layout_key is left out here; onCreate and
     * onRewardedVideoAdLoaded add it depending on key and ad state.
     */
    private void animateButtons() {
        //ANIMATE ALL BUTTONS
        PressEffect.apply(findViewById(R.id.btn_inventory));
        PressEffect.apply(findViewById(R.id.btn_open_crate));
        PressEffect.apply(findViewById(R.id.btn_choose));
        PressEffect.apply(findViewById(R.id.random_crate_text));
        PressEffect.apply(findViewById(R.id.BP_label));
        PressEffect.apply(findViewById(R.id.wallet_and_text));
        PressEffect.apply(findViewById(R.id.random_crate));
    }


    //SHOW SNACKBARS
    private void showNeedKeySnack() {
        // Anchored to the picker, so the snackbar finds its parent layout from that view. The Tada
        // animation on the key layout points the user to where keys come from.
        Snackbar.make(cratePicker, R.string.you_need_key, Snackbar.LENGTH_SHORT).show();

        YoYo.with(Techniques.Tada)
                .duration(1000)
                .repeat(0)
                .playOn(findViewById(R.id.layout_key));
    }

    /**
     * Used for a random draw that needs a key, so it stays up longer than the one for the selected
     * crate.
     */
    private void showSelectedNeedKeySnack() {
        Snackbar.make(cratePicker, R.string.selected_crate_need_key, Snackbar.LENGTH_LONG).show();

        YoYo.with(Techniques.Tada)
                .duration(1000)
                .repeat(0)
                .playOn(findViewById(R.id.layout_key));
    }


    /**
     * Called for the first crate in setupTickers and again whenever the picker settles on a new
     * item. It re-enables the open and inventory buttons that onScroll disables, so they only work
     * once selectedCrate matches the visible crate.
     */
    private void showCrate(Crate crate) {

        crateNameText.setText(crate.getName());
        cratePriceText.setText(crate.getPrice());
        selectedCrate = crate.getId();
        // The restore in onCreate passes this value to getClosestPosition as a list index, which
        // matches only while crate ids equal list index plus one.
        oldPosition = selectedCrate - 1;

        findViewById(R.id.btn_inventory).setEnabled(true);
        findViewById(R.id.btn_open_crate).setEnabled(true);
    }


    //add commas or dots
    private String formatNumber(int points) {
        // A fixed US locale gives comma thousands separators on every device, so 100000 becomes
        // "100,000".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        return numberFormat.format(points);
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed. serviceBound is set straight away, not in
     * onServiceConnected, so unbinding works even if the connection callback has not fired yet.
     */
    private void bindMusicService() {

        Intent connectMMusicService = new Intent(this, MusicService.class);
        bindService(connectMMusicService, musicConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }


    /**
     * The flag keeps unbindService from being called when the service was never bound, which
     * Android rejects with an exception.
     */
    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(musicConnection);
            serviceBound = false;
        }
    }


    //KEYS: show a loaded rewarded ad, otherwise tell the user why keys can't be earned
    private void onKeysClicked() {

        // Refreshes online before the branches below read it.
        checkNetwork();

        // A loaded ad is shown right away; the reward then arrives through onRewarded.
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        } else {
            // Online without a loaded ad, the code asks for a new load and tells the user to wait.
            // Offline, it only shows the connection message. Both paths shake the key layout.
            if (online) {

                if (!rewardedAd.isLoaded()) {
                    loadRewardedAd();
                }

                YoYo.with(Techniques.Shake)
                        .duration(1200)
                        .repeat(0)
                        .playOn(findViewById(R.id.layout_key));

                Toast toast;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    toast = StyledToast.makeText(this, "Keys aren't available yet!", Toast.LENGTH_SHORT, StyledToast.ERROR, false);
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.keys_arent_available_yet, Toast.LENGTH_SHORT);
                }
                toast.show();

            }

            if (!online) {

                YoYo.with(Techniques.Shake)
                        .duration(1200)
                        .repeat(0)
                        .playOn(findViewById(R.id.layout_key));

                Toast toast;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    toast = StyledToast.makeText(this, "Please connect to the internet!", Toast.LENGTH_SHORT, StyledToast.ERROR, false);
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.please_connect_internet, Toast.LENGTH_SHORT);
                }
                toast.show();

            }
        }
        // Cleared on every path, so the next onRewardedVideoAdLoaded callback also shows the "Keys are available now!"
        // toast.
        keysReady = false;
    }


    /**
     * The request adds the test device id from resources. The result comes back through
     * onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(getString(R.string.rewardedAd_id),
                new com.google.android.gms.ads.AdRequest.Builder()
                        .addTestDevice(getString(R.string.device_id))
                        .build());
    }


    /**
     * Only called from onCreate, when no purchase has been recorded. The listener attached after
     * the request decides whether the ad is shown once it loads.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice(getString(R.string.device_id))
                .build());

        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            // Shows the ad only while the activity is started and before any navigation tap, back
            // press, screen change or app exit has raised clickCount.
            public void onAdLoaded() {
                if (isStarted && clickCount == 0 && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            // Removing the listener and bumping clickCount stops any later onAdLoaded on this
            // object from showing the ad again.
            public void onAdLeftApplication() {
                if (interstitialAd != null) {
                    interstitialAd.setAdListener((com.google.android.gms.ads.AdListener) null);
                }
                clickCount++;
            }

            // Pauses the background music while the interstitial is on screen; musicService may
            // still be null if the service has not connected.
            public void onAdOpened() {
                if (musicService != null) {
                    musicService.pauseMusic();
                }
            }
        });
    }


    /**
     * Every request uses glideOptions, so onCreate must build those options before calling this
     * method. Each image first loads a half-size thumbnail; only the wallet icon is also sized to
     * 50 by 50.
     */
    private void loadCrateImages() {

        //Images
        ImageView walletImage = findViewById(R.id.wallet_image);
        ImageView keyImage = findViewById(R.id.white_key);
        ImageView plusImage = findViewById(R.id.plus_image);
        ImageView rndCrateMiddle = findViewById(R.id.transp_rectangle);
        ImageView randomCrateBtn = findViewById(R.id.random_crate);
        ImageView btnChoose = findViewById(R.id.btn_choose);
        ImageView btnOpen = findViewById(R.id.btn_open_crate);
        ImageView btnInventory = findViewById(R.id.btn_inventory);


        ImageLoader.with(this)
                .load(R.drawable.random_crate)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(randomCrateBtn);

        ImageLoader.with(this)
                .load(R.drawable.random_crate_rectangle)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(rndCrateMiddle);

        ImageLoader.with(this)
                .load(R.drawable.open_lock)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(btnOpen);

        ImageLoader.with(this)
                .load(R.drawable.choose_item)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(btnChoose);

        ImageLoader.with(this)
                .load(R.drawable.inventory_item)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(btnInventory);

        ImageLoader.with(this)
                .load(R.drawable.white_wallet)
                .thumbnail(0.5f)
                .override(50, 50)
                .apply(glideOptions)
                .into(walletImage);

        ImageLoader.with(this)
                .load(R.drawable.white_key)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(keyImage);

        ImageLoader.with(this)
                .load(R.drawable.plus)
                .thumbnail(0.5f)
                .apply(glideOptions)
                .into(plusImage);
    }


    /**
     * Must run after setupCratePicker, since it reads crates, and after loadPreferences, since it
     * shows the loaded values. The onCreate steps that set typefaces depend on the ticker fields
     * assigned here.
     */
    private void setupTickers() {
        //TICKERS
        crateNameText = findViewById(R.id.crate_name);
        cratePriceText = findViewById(R.id.crate_price);

        //WALLET
        walletTicker = findViewById(R.id.wallet_label);
        // The number character list lets the ticker animate digit changes; the 500 ms duration is
        // set the same way for all four tickers.
        walletTicker.setCharacterLists(TickerUtils.provideNumberList());
        walletTicker.setAnimationDuration(500);

        //BP
        bpTicker = findViewById(R.id.BP_label);
        bpTicker.setCharacterLists(TickerUtils.provideNumberList());
        bpTicker.setAnimationDuration(500);

        //RANDOM CRATE
        crateNumberTicker = findViewById(R.id.random_crate_text);
        crateNumberTicker.setCharacterLists(TickerUtils.provideNumberList());
        crateNumberTicker.setAnimationDuration(500);

        //KEYS
        keyTicker = findViewById(R.id.key_text);
        keyTicker.setCharacterLists(TickerUtils.provideNumberList());
        keyTicker.setAnimationDuration(500);


        //SET TICKERS
        String wallet = String.format(Locale.GERMANY, " : %.2f $", walletBalance);
        walletTicker.setText(wallet);
        crateNumberTicker.setText(getString(R.string.random_crate) + crateNumber);
        bpLabel = String.format(getString(R.string.BP), formatNumber(bpPoints));
        bpTicker.setText(bpLabel);
        keyTicker.setText(keyCount + "");
        // Fills the labels with the first crate straight away. onCurrentItemChanged replaces them
        // when the picker reports its current item.
        showCrate(crates.get(0));

    }


    /**
     * Sends the user to the crate activity for the id drawn in onClick. The ids use the same
     * mapping as openCrate.
     */
    private void openRandomCrate() {
        Intent randomCrate = null;

        switch (randomCrateId) {

            case 1:
                randomCrate = new Intent(SelectCrateActivity.this, Fall2018.class);
                break;
            case 2:
                randomCrate = new Intent(SelectCrateActivity.this, Aviator.class);
                break;
            case 3:
                randomCrate = new Intent(SelectCrateActivity.this, Biker.class);
                break;
            case 4:
                randomCrate = new Intent(SelectCrateActivity.this, Militia.class);
                break;
            case 5:
                randomCrate = new Intent(SelectCrateActivity.this, Fever.class);
                break;
            case 6:
                randomCrate = new Intent(SelectCrateActivity.this, Triumph.class);
                break;
            case 7:
                randomCrate = new Intent(SelectCrateActivity.this, Raider.class);
                break;
            case 8:
                randomCrate = new Intent(SelectCrateActivity.this, Equinox.class);
                break;
            case 9:
                randomCrate = new Intent(SelectCrateActivity.this, Survivor.class);
                break;
            case 10:
                randomCrate = new Intent(SelectCrateActivity.this, Wanderer.class);
                break;
            case 11:
                randomCrate = new Intent(SelectCrateActivity.this, Gamescom.class);
                break;
            case 12:
                randomCrate = new Intent(SelectCrateActivity.this, Desperado.class);
                break;
            // An id outside 1..12 returns without starting anything or finishing.
            default:
                return;
        }
        // finish() removes this screen from the back stack, and its onPause then saves the
        // crateNumber that was just incremented.
        startActivity(randomCrate);
        finish();
        ScreenTransition.animate(SelectCrateActivity.this);

    }


    /**
     * Called from the delayed runnable after a gear fade-in. selectedCrate comes from showCrate,
     * and any key needed was already taken in onClick.
     */
    private void openCrate() {
        Intent openingCrate = null;

        switch (selectedCrate) {

            case 1:
                openingCrate = new Intent(SelectCrateActivity.this, Fall2018.class);
                break;
            case 2:
                openingCrate = new Intent(SelectCrateActivity.this, Aviator.class);
                break;
            case 3:
                openingCrate = new Intent(SelectCrateActivity.this, Biker.class);
                break;
            case 4:
                openingCrate = new Intent(SelectCrateActivity.this, Militia.class);
                break;
            case 5:
                openingCrate = new Intent(SelectCrateActivity.this, Fever.class);
                break;
            case 6:
                openingCrate = new Intent(SelectCrateActivity.this, Triumph.class);
                break;
            case 7:
                openingCrate = new Intent(SelectCrateActivity.this, Raider.class);
                break;
            case 8:
                openingCrate = new Intent(SelectCrateActivity.this, Equinox.class);
                break;
            case 9:
                openingCrate = new Intent(SelectCrateActivity.this, Survivor.class);
                break;
            case 10:
                openingCrate = new Intent(SelectCrateActivity.this, Wanderer.class);
                break;
            case 11:
                openingCrate = new Intent(SelectCrateActivity.this, Gamescom.class);
                break;
            case 12:
                openingCrate = new Intent(SelectCrateActivity.this, Desperado.class);
                break;
            default:
                return;

        }
        startActivity(openingCrate);
        finish();

        ScreenTransition.animate(SelectCrateActivity.this);
    }


    /**
     * Uses the same id order as openCrate but opens the item list screen for each crate. No key is
     * needed.
     */
    private void openInventory() {

        Intent inventory = null;

        switch (selectedCrate) {

            case 1:
                inventory = new Intent(SelectCrateActivity.this, Fall2018Items.class);
                break;
            case 2:
                inventory = new Intent(SelectCrateActivity.this, AviatorItems.class);
                break;
            case 3:
                inventory = new Intent(SelectCrateActivity.this, BikerItems.class);
                break;
            case 4:
                inventory = new Intent(SelectCrateActivity.this, MilitiaItems.class);
                break;
            case 5:
                inventory = new Intent(SelectCrateActivity.this, FeverItems.class);
                break;
            case 6:
                inventory = new Intent(SelectCrateActivity.this, TriumphItems.class);
                break;
            case 7:
                inventory = new Intent(SelectCrateActivity.this, RaiderItems.class);
                break;
            case 8:
                inventory = new Intent(SelectCrateActivity.this, EquinoxItems.class);
                break;
            case 9:
                inventory = new Intent(SelectCrateActivity.this, SurvivorItems.class);
                break;
            case 10:
                inventory = new Intent(SelectCrateActivity.this, WandererItems.class);
                break;
            case 11:
                inventory = new Intent(SelectCrateActivity.this, GamescomItems.class);
                break;
            case 12:
                inventory = new Intent(SelectCrateActivity.this, DesperadoItems.class);
                break;
            default:
                return;
        }
        startActivity(inventory);
        finish();

        ScreenTransition.animate(SelectCrateActivity.this);
    }


    private void setupCratePicker() {

        //get crates from helper class
        crates = CrateProvider.create()
                .getCrates();

        //setup discrete picker
        cratePicker = findViewById(R.id.crate_picker);
        // The picker reports to this activity through onCurrentItemChanged and onScroll, as
        // registered next.
        cratePicker.setOrientation(com.yarolegovich.discretescrollview.DSVOrientation.HORIZONTAL);
        cratePicker.addOnItemChangedListener(this);
        cratePicker.addScrollListener(this);

        //set adapter
        crateAdapter = com.yarolegovich.discretescrollview.InfiniteScrollAdapter.wrap(new CrateAdapter(crates));
        // The wrapped adapter makes positions virtual, which is why onCreate passes the saved
        // position through getClosestPosition.
        cratePicker.setAdapter(crateAdapter);

        //set scaling
        cratePicker.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build());

    }


    /**
     * Only mobile and Wi-Fi networks count as online. If ConnectivityManager is missing, online
     * keeps its last value, which starts as false.
     */
    private void checkNetwork() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A network that exists but is not in the CONNECTED state, such as one still
            // connecting, counts as offline.
            online = ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED));
        }
    }


    /**
     * Starts three emitters that share one hook view, each with its own drawable, angle range and
     * fade. onStart calls it once per activity instance, after a short delay.
     */
    private void startFireAnimations() {
        //FIRE ANIMATIONS

        //right
        SparkEmitter firePartRight = new SparkEmitter(SelectCrateActivity.this, 5, R.drawable.animated_fire_right, 6500L, R.id.fire_hook);
        // These settings control each particle's size range, speed and direction range in degrees,
        // spin rate, drift and fade-out; only the angles and the left emitter's scale and fade
        // differ between the three.
        firePartRight.setScaleRange(0.7f, 1.2f);
        firePartRight.setSpeedAndAngleRange(0.045f, 0.06f, 130, 270);
        firePartRight.setRotationSpeedRange(90f, 180f);
        firePartRight.setAcceleration(0.0000004f, 270);
        firePartRight.setFadeOut(1000L, new AccelerateInterpolator());
        // Each emitter is anchored at its own spark view.
        firePartRight.emit(findViewById(R.id.fire_spark_right), 48, 1);

        //center
        SparkEmitter firePartCenter = new SparkEmitter(SelectCrateActivity.this, 5, R.drawable.animated_fire_center, 6500L, R.id.fire_hook);
        firePartCenter.setScaleRange(0.7f, 1.2f);
        firePartCenter.setSpeedAndAngleRange(0.045f, 0.06f, 200, 360);
        firePartCenter.setRotationSpeedRange(90f, 180f);
        firePartCenter.setAcceleration(0.0000004f, 270);
        firePartCenter.setFadeOut(1000L, new AccelerateInterpolator());
        firePartCenter.emit(findViewById(R.id.fire_spark_center), 48, 1);

        //left
        SparkEmitter firePartLeft = new SparkEmitter(SelectCrateActivity.this, 5, R.drawable.animated_fire_left, 6500L, R.id.fire_hook);
        firePartLeft.setScaleRange(0.65f, 0.8f);
        firePartLeft.setSpeedAndAngleRange(0.045f, 0.06f, 250, 320);
        firePartLeft.setRotationSpeedRange(90f, 180f);
        firePartLeft.setAcceleration(0.0000004f, 270);
        firePartLeft.setFadeOut(900L, new AccelerateInterpolator());
        firePartLeft.emit(findViewById(R.id.fire_spark_left), 48, 1);
    }


    /**
     * Shows the gear animation and the background view, then fades both in over one second. This
     * matches the delay before each timer task navigates away.
     */
    private void showGears() {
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
    }


    /**
     * Music is paused only when the screen is off. When the user just leaves the activity with the
     * screen on, playback is left running. The PowerManager null check treats a missing service as
     * screen off.
     */
    private void pauseMusicIfScreenOff() {

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager != null && powerManager.isScreenOn();
        if (!isScreenOn && musicService != null) {
            musicService.pauseMusic();
        }
    }


    /**
     * The music service may be unbound (musicOff set) or not yet connected, in which case nothing
     * happens.
     */
    private void resumeMusic() {
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }


    /**
     * The count is not written here; savePreferences in onPause stores it.
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {

        // Reward the user.
        keyCount = keyCount + 1;
        keyTicker.setText(keyCount + "");
    }


    @Override
    public void onRewardedVideoCompleted() {
        Toast toast;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toast = StyledToast.makeText(this, "You failed to earn keys!", Toast.LENGTH_SHORT, StyledToast.ERROR, false);
        } else {
            toast = Toast.makeText(getApplicationContext(), R.string.keys_failed, Toast.LENGTH_SHORT);
        }
        toast.show();
    }


    /**
     * Stops the shimmer and pauses music while the rewarded ad plays. onResume restarts both.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        shimmerView.stopShimmer();
        if (musicService != null) {
            musicService.pauseMusic();
        }
    }


    /**
     * Loads a new ad under the same condition as onCreate, the negation of the layout_key check in
     * onClick, so an ad is ready for the next keys tap. Scales of 1.0 make the key layout keep its
     * size when pressed and released.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        if (purchaseDone == 0 || keyCount == 0) {
            loadRewardedAd();
        }

        PressEffect.apply(findViewById(R.id.layout_key)).setPressedScale(1.0f, 1.0f).setReleasedScale(1.0f, 1.0f);

    }


    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }


    @Override
    public void onRewardedVideoStarted() {

    }


    /**
     * With keysReady true, the next onRewardedVideoAdLoaded call plays only the pulse, without the toast.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        keysReady = true;
    }


    /**
     * onRewardedVideoAdLeftApplication runs as the user leaves for the ad's link. The loaded
     * callback that follows then pulses without the "available" toast.
     */
    @Override
    public void onBackPressed() {
        // Repeated back presses, and any later open or inventory tap, are ignored once openLocked
        // is nonzero.
        if (openLocked == 0) {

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

            // The Handler is created on the main thread. The timer task, which runs on the Timer's
            // own thread, posts through it so startActivity and finish run on the UI thread.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the single run ends the timer's background thread.
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Intent backToStart = new Intent(SelectCrateActivity.this, StartActivity.class);
                            startActivity(backToStart);
                            finish();
                            ScreenTransition.animate(SelectCrateActivity.this);
                        }
                    });
                }
            };
            // The one-second delay matches the fade-in above, so the gears are fully visible
            // before the screen changes.
            timer.schedule(task, 1000);

            // Raising clickCount also keeps a late interstitial from showing during the exit.
            openLocked++;
            clickCount++;
        }
    }


    /**
     * Open and inventory stay disabled while the picker moves, because selectedCrate still holds
     * the crate from before the scroll. showCrate turns them back on.
     */
    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, CrateAdapter.CrateViewHolder currentHolder, CrateAdapter.CrateViewHolder newHolder) {
        findViewById(R.id.btn_inventory).setEnabled(false);
        findViewById(R.id.btn_open_crate).setEnabled(false);
    }


    @Override
    public void onCurrentItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        // The infinite adapter reports virtual positions; getRealPosition maps them back to an
        // index in crates.
        int position = crateAdapter.getRealPosition(adapterPosition);
        showCrate(crates.get(position));

    }


    /**
     * The random, open and inventory cases all raise openLocked and clickCount after their guard,
     * so only the first such tap is acted on. The key-needed path without keys lowers openLocked
     * first so that it ends back at 0.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            //WALLET
            case R.id.wallet_and_text:
                buyKeyWithWallet();
                break;

//----------------------------------------------------------------------------------------

            //BP
            case R.id.BP_label:
                buyKeyWithBp();
                break;

//----------------------------------------------------------------------------------------

            //RANDOM CRATE
            case R.id.random_crate_text:
                resetCrateNumber();
                break;

            case R.id.random_crate:

                if (openLocked == 0) {
                    // nextInt(12) + 1 draws an id from 1 to 12 with equal chance, the same ids
                    // openRandomCrate maps to crate screens.
                    randomCrateId = new Random().nextInt(12) + 1;


                    // These six ids open without a key. crateNumber goes up only when the delayed
                    // runnable actually navigates.
                    if (randomCrateId == 1 || randomCrateId == 3 || randomCrateId == 4 || randomCrateId == 7 || randomCrateId == 9 || randomCrateId == 10) {
                        showGears();
                        final Handler handler = new Handler();
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        crateNumber = crateNumber + 1;
                                        openRandomCrate();
                                    }
                                });
                            }
                        };
                        timer.schedule(task, 1000);

                    }

                    // The other six ids need a key. The key is taken at the tap, before the delay,
                    // and saved by onPause after finish().
                    if (randomCrateId == 2 || randomCrateId == 5 || randomCrateId == 6 || randomCrateId == 8 || randomCrateId == 11 || randomCrateId == 12) {
                        if (keyCount >= 1) {
                            keyCount = keyCount - 1;
                            showGears();
                            final Handler handler = new Handler();
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            crateNumber = crateNumber + 1;
                                            openRandomCrate();
                                        }
                                    });
                                }
                            };
                            timer.schedule(task, 1000);

                        } else {
                            showSelectedNeedKeySnack();
                            // Example: openLocked 0, no keys. It drops to -1 here and comes back
                            // to 0 at the increment below, so the user can tap again.
                            openLocked--;
                        }

                    }
                }
                // The increment also runs when openLocked was already nonzero, so it keeps growing
                // and stays locked.
                openLocked++;
                clickCount++;
                break;

//----------------------------------------------------------------------------------------

            //OPEN
            case R.id.btn_open_crate:
                // Same key rules as the random case, but for selectedCrate, which showCrate sets
                // from the visible crate.
                if (openLocked == 0) {
                    if (selectedCrate == 1 || selectedCrate == 3 || selectedCrate == 4 || selectedCrate == 7 || selectedCrate == 9 || selectedCrate == 10) {
                        showGears();
                        final Handler handler = new Handler();
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openCrate();
                                    }
                                });
                            }
                        };
                        timer.schedule(task, 1000);

                    }

                    // With keys, one is taken now and the crate opens after the one-second gear
                    // fade. Without keys, openLocked is lowered so the increment below leaves it
                    // at 0.
                    if (selectedCrate == 2 || selectedCrate == 5 || selectedCrate == 6 || selectedCrate == 8 || selectedCrate == 11 || selectedCrate == 12) {
                        if (keyCount >= 1) {
                            keyCount = keyCount - 1;
                            showGears();
                            final Handler handler = new Handler();
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openCrate();
                                        }
                                    });
                                }
                            };
                            timer.schedule(task, 1000);

                        } else {
                            showNeedKeySnack();
                            openLocked--;
                        }

                    }
                }
                // The lock and click count are raised even when no navigation started, except on
                // the no-key path, which undid the lock beforehand.
                openLocked++;
                clickCount++;
                break;

//----------------------------------------------------------------------------------------


            //INVENTORY
            case R.id.btn_inventory:

                // The inventory needs no key, so any tap with openLocked 0 starts the gear fade
                // and the delayed openInventory.
                if (openLocked == 0) {
                    showGears();
                    final Handler handler = new Handler();
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openInventory();
                                }
                            });
                        }
                    };
                    timer.schedule(task, 1000);
                }
                openLocked++;
                clickCount++;
                break;

//----------------------------------------------------------------------------------------


            //CHOOSE
            case R.id.btn_choose:

                // The picker is passed so the dialog can act on it directly; this case neither
                // locks nor counts as a click.
                CrateSelectDialog.show(cratePicker);
                break;

//----------------------------------------------------------------------------------------

            //KEYS
            case R.id.layout_key:
                // When a purchase is recorded and keys remain, more keys are refused until all are
                // used. Example: 3 keys gives "Use all 3 keys to load more!". Otherwise the
                // rewarded-ad flow runs.
                if (purchaseDone != 0 && keyCount != 0) {

                    Toast toast;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        toast = StyledToast.makeText(this, "Use all " + keyCount + " keys to load more!", Toast.LENGTH_LONG, StyledToast.INFO, false);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), "Use all " + keyCount + " keys to load more!", Toast.LENGTH_LONG);
                    }
                    toast.show();

                } else {
                    onKeysClicked();
                }
                break;
        }
    }


    /**
     * The order matters. Preferences load first because the ad choice, the picker position, the
     * tickers and the music and screen monitor switches read them. The picker is built before the
     * tickers, and the image options before the image loads. Listeners are attached last, once
     * every view field is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_crate);

        //ADS
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.SelectCrate_interstitialAd_id));

        // This activity receives the rewarded-ad callbacks (onRewardedVideoAdOpened, onRewarded, ...).
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is set before any loadAd call below, so no rewarded-ad callback is missed.
        rewardedAd.setRewardedVideoAdListener(this);


//----------------------------------------------------------------------------------------


        //load wallet, bp etc. from shared preferences
        loadPreferences();

        //animate the key button if keys were bought and are left, otherwise load a rewarded ad
        if (purchaseDone != 0 && keyCount != 0) {
            // Keys are left from a purchase, so no rewarded ad is loaded and the key layout only
            // gets its press effect.
            PressEffect.apply(findViewById(R.id.layout_key));
        } else {
            loadRewardedAd();
        }

        //load interstitial if nothing was purchased
        if (purchaseDone == 0) {
            loadInterstitialAd();
        }


        //setup discrete picker on start
        setupCratePicker();

        //scroll to previous position in the discrete picker
        cratePicker.scrollToPosition(crateAdapter.getClosestPosition(oldPosition));


//----------------------------------------------------------------------------------------


        // image options
        glideOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true);


//----------------------------------------------------------------------------------------


        //START SHIMMER
        shimmerView = findViewById(R.id.shimmer_view_rectangle);
        // Runs until a rewarded ad opens or the activity pauses; onResume restarts it.
        shimmerView.startShimmer();


//----------------------------------------------------------------------------------------


        //MUSIC
        if (musicOff == 0) {
            //SERVICE CONNECTION
            bindMusicService();
            //START PLAYING MUSIC (JUMP TO SERVICE CLASS)
            Intent music = new Intent();
            // The service is started as well as bound, so playback is not tied only to the
            // binding; stopMusicService undoes both.
            music.setClass(this, MusicService.class);
            startService(music);
        }


//----------------------------------------------------------------------------------------

        //FILL ALL IMAGES
        loadCrateImages();


//----------------------------------------------------------------------------------------


        //SETUP ALL TICKERS
        setupTickers();


//----------------------------------------------------------------------------------------


        //TYPEFACE FOR CRATE NAME AND TICKERS
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/bombardier.ttf");
        // The typeface is set after setupTickers has assigned the ticker and name fields, which
        // would otherwise still be null.
        crateNumberTicker.setTypeface(typeface);
        crateNameText.setTypeface(typeface);
        bpTicker.setTypeface(typeface);
        walletTicker.setTypeface(typeface);
        keyTicker.setTypeface(typeface);


//----------------------------------------------------------------------------------------


        if (musicOff == 0) {
            // Only created when music is on, which is the same musicOff check clearClickListeners
            // uses before touching this field.
            screenStateMonitor = new ScreenStateMonitor(this);
            screenStateMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {

                // Both screen callbacks pause music and raise clickCount, so after any screen
                // change a later interstitial load does not show.
                public void onScreenOff() {
                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                    clickCount++;
                }

                public void onScreenOn() {
                    if (musicService != null) {
                        musicService.pauseMusic();
                    }
                    clickCount++;
                }
            });
            // Monitoring runs until clearClickListeners stops it in onDestroy.
            screenStateMonitor.startMonitoring();
        }

        // Click handlers are attached only after the tickers, picker and fields they use are
        // ready.
        setClickListeners();

        animateButtons();
    }


    //ON DESTROY ----------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Tears down listeners, the music service and the rewarded ad, in the reverse of the setup
        // done in onCreate.
        super.onDestroy();
        // This also stops the screen monitor when music was on.
        clearClickListeners();
        stopMusicService();
        rewardedAd.destroy(this);
        shimmerView.clearAnimation();
    }


    //ON PAUSE ------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Saving here catches every way of leaving the screen, including finish() after
        // navigation, so keys spent or earned and the raised crate number persist.
        super.onPause();

        //save keys, crate position and crate number
        savePreferences();

        pauseMusicIfScreenOff();

        // Clearing isStarted here keeps the interstitial listener from showing an ad while the
        // activity is paused.
        isStarted = false;

        //pause ad
        rewardedAd.pause(this);

        // Stops the shimmer and pauses image requests while the screen is hidden; onResume
        // restarts both.
        shimmerView.stopShimmer();
        ImageLoader.with((Context) this).pauseRequests();
    }


    //ON RESUME -----------------------------------------------------------------------------------
    @Override
    public void onResume() {
        // Music is resumed on every resume, also after pauseMusicIfScreenOff left it running.
        super.onResume();

        resumeMusic();

        //resume ad
        rewardedAd.resume(this);

        shimmerView.startShimmer();
        ImageLoader.with((Context) this).resumeRequests();
    }


    //ON START ------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();

        // Set on every start and read by the interstitial's onAdLoaded.
        isStarted = true;

        //START ANIMATED STARS
        if (starsOff == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The star animation only runs on API 21 and up with stars enabled; onStop checks the
            // same condition before stopping it.
            AnimatedStarsView starsWhite = findViewById(R.id.stars_white);
            starsWhite.onStart();
        }


        //START FIRE ANIMATIONS
        if (fireOff == 0 && firstStart) {
            // firstStart is cleared only inside the posted runnable, so a later onStart, such as a
            // return from the background, does not start a second set of emitters.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // The single-shot timer ends its thread, then hands the work to the
                    // main-thread Handler because the emitters touch views.
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            startFireAnimations();
                            firstStart = false;
                        }
                    });
                }
            };
            // The 150 ms delay lets the layout finish before the emitters look up their anchor
            // views.
            timer.schedule(task, 150);
        }

    }


    //ON STOP -------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors the start condition in onStart so stop is only called on a star view that was
        // started.
        if (starsOff == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AnimatedStarsView starsWhite = findViewById(R.id.stars_white);
            starsWhite.onStop();
        }
    }


    /**
     * Runs after every successful rewarded-ad load, whether started from onCreate,
     * onRewardedVideoAdClosed or a keys tap.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

        // The press effect goes on here because the key layout only got it in onCreate when keys
        // from a purchase were left.
        PressEffect.apply(findViewById(R.id.layout_key));
        // keysReady true means no keys tap is waiting, so a quiet pulse is enough. False means a
        // keys tap asked for an ad, so the user also gets a toast.
        if (keysReady) {
            YoYo.with(Techniques.Pulse)
                    .duration(1550)
                    .repeat(1)
                    .playOn(findViewById(R.id.layout_key));

        } else {
            // Set back before the toast so later loads pulse quietly until the next keys tap
            // clears it.
            keysReady = true;

            YoYo.with(Techniques.Pulse)
                    .duration(1500)
                    .repeat(1)
                    .playOn(findViewById(R.id.layout_key));

            Toast toast;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                toast = StyledToast.makeText(this, "Keys are available now!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false);
            } else {
                toast = Toast.makeText(getApplicationContext(), R.string.keys_available_now, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }
}
