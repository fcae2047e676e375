/*
 * Runs the options screen: it reads each saved setting and balance from its own SharedPreferences
 * file, restores the toggle switches, and attaches listeners that write each change straight back.
 * Most SwitchButton rows act as one-shot actions: turning one on opens a dialog or message, and
 * the switch is flipped back off afterwards. Two of these rows exchange 100,000 BP or 500 wallet
 * for one key. A MusicService that is both bound and started plays music; its connection fills
 * musicService asynchronously, so every use checks for null, and onDestroy unbinds before stopping
 * it. Ad removal goes through billingProcessor, whose callbacks record the purchase, add 99 keys
 * and restart the screen.
 */
package com.obbeno.pubg_crate_simulator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.custom.toast.styled.StyledToast;
import com.google.android.gms.ads.InterstitialAd;
import com.screen.transition.anim.ScreenTransition;
import com.sofakingforever.stars.AnimatedStarsView;
import com.suke.widget.SwitchButton;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callback interface nested in billingProcessor's class; the overrides v_,
 * a(String, ...), a(int, Throwable) and w_ in the billing section serve as its callbacks, and
 * onCreate passes this activity as their receiver.
 */
public class OptionsActivity extends AppCompatActivity
        implements com.a.a.a.a.c_2.b_2 {

    /**
     * Settings are 0/1 ints read from preferences. musicToggle 0 means music plays and stars 0
     * means the star animation runs; muteCrate, gameplay, spark and fire only mirror their
     * toggle's position. bP, keys and wallet are the balances the exchange dialogs convert.
     * purchase becomes 1 once ad removal is recorded, crateNumber is reset to 1, and
     * backPressCount limits the back animation to one run.
     */
    private int musicToggle = 0, gameplay = 0, bP = 0, keys = 0, purchase = 0, muteCrate = 0, spark = 0, fire = 0, stars = 0, crateNumber = 1, backPressCount = 0;
    /**
     * Set true as soon as bindService is requested and false after unbinding; unbindMusicService
     * checks it because unbindService throws IllegalArgumentException for a connection that is not
     * bound.
     */
    private boolean serviceBound = false;
    /**
     * Filled only by onServiceConnected, which runs asynchronously after bindService, so it is
     * null early in the activity's life and every caller checks it before use.
     */
    private MusicService musicService;
    /**
     * Money balance kept as a float; the wallet exchange subtracts 500 from it for each key.
     */
    private float wallet = 0;
    /**
     * Same default as the fallback in loadPreferences, so an unsaved name reads the same either
     * way.
     */
    private String playerName = "GUEST2803";
    private ToggleSwitch musicSwitch, soundSwitch, gameplaySwitch, sparkSwitch, fireSwitch, starsSwitch;
    private SwitchButton bpSwitch, walletSwitch, nameSwitch, crateSwitch, adsSwitch, instagramSwitch, emailSwitch;
    private InterstitialAd interstitialAd;
    private com.a.a.a.a.c_2 billingProcessor;
    /**
     * Created at the end of onCreate; releaseListeners stops it and drops its listener.
     */
    private ScreenStateMonitor screenStateMonitor;

    /**
     * Receives the binder when the connection is made; the cast to MusicService.MusicBinder relies
     * on the service returning that binder type, as a local in-process service does.
     */
    private final ServiceConnection musicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder musicBinder = (MusicService.MusicBinder) service;
            musicService = musicBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService, so
            // musicService is set to null here but not in unbindMusicService.
            musicService = null;
        }
    };

    // Pause music only when the screen is off (or its state cannot be read)
    private void pauseMusicOnScreenOff() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm != null && pm.isScreenOn();

        if (!isScreenOn && musicService != null) {
            musicService.pauseMusic();
        }
    }

    private void resumeMusic() {
        if (musicService != null) {
            musicService.resumeMusic();
        }
    }

    /**
     * Unbinds before calling stopService. A service that was both started and bound is destroyed
     * only once it is stopped and no client remains bound, so this order lets the stop take effect
     * at once.
     */
    private void stopMusicService() {
        unbindMusicService();
        Intent musicServiceIntent = new Intent();
        musicServiceIntent.setClass(this, MusicService.class);
        stopService(musicServiceIntent);
    }

    /**
     * Detaches the change listeners from the six toggle switches and from bpSwitch, walletSwitch
     * and crateSwitch, then stops screenStateMonitor, so these callbacks no longer reach the
     * activity after onDestroy.
     */
    private void releaseListeners() {
        musicSwitch.setOnToggleSwitchChangeListener(null);
        soundSwitch.setOnToggleSwitchChangeListener(null);
        gameplaySwitch.setOnToggleSwitchChangeListener(null);
        sparkSwitch.setOnToggleSwitchChangeListener(null);
        fireSwitch.setOnToggleSwitchChangeListener(null);
        starsSwitch.setOnToggleSwitchChangeListener(null);
        bpSwitch.setOnCheckedChangeListener(null);
        walletSwitch.setOnCheckedChangeListener(null);
        crateSwitch.setOnCheckedChangeListener(null);
        screenStateMonitor.stopMonitoring();
        screenStateMonitor.setListener(null);
    }

    /**
     * Each value lives in its own preference file under a single key and is read with a fallback
     * when absent: 0 for balances and flags, 1 for crateNumber and GUEST2803 for the name.
     * onCreate calls this before the purchase checks and every setup method, because those read
     * the fields it fills.
     */
    private void loadPreferences() {
        SharedPreferences myWallet = this.getSharedPreferences("MyWallet", Context.MODE_PRIVATE);
        wallet = myWallet.getFloat("wallet", 0);
        SharedPreferences mybP = this.getSharedPreferences("MybP", Context.MODE_PRIVATE);
        bP = mybP.getInt("bP", 0);
        SharedPreferences myKeys = this.getSharedPreferences("MyKeys", Context.MODE_PRIVATE);
        keys = myKeys.getInt("keys", 0);
        SharedPreferences myPurchase = this.getSharedPreferences("MyPurchase", Context.MODE_PRIVATE);
        purchase = myPurchase.getInt("purchase", 0);
        SharedPreferences myName = this.getSharedPreferences("MyName", Context.MODE_PRIVATE);
        playerName = myName.getString("name", "GUEST2803");
        SharedPreferences myCrateNumber = this.getSharedPreferences("MyCrateNumber", Context.MODE_PRIVATE);
        crateNumber = myCrateNumber.getInt("crateNumber", 1);
        SharedPreferences myToggle = this.getSharedPreferences("MyToggle", Context.MODE_PRIVATE);
        musicToggle = myToggle.getInt("toggle", 0);
        SharedPreferences myMuteCrate = this.getSharedPreferences("MyMuteCrate", Context.MODE_PRIVATE);
        muteCrate = myMuteCrate.getInt("MuteCrate", 0);
        SharedPreferences myGameplay = this.getSharedPreferences("MyGameplay", Context.MODE_PRIVATE);
        gameplay = myGameplay.getInt("gameplay", 0);
        SharedPreferences myFire = this.getSharedPreferences("MyFire", Context.MODE_PRIVATE);
        fire = myFire.getInt("fire", 0);
        SharedPreferences mySpark = this.getSharedPreferences("MySpark", Context.MODE_PRIVATE);
        spark = mySpark.getInt("spark", 0);
        SharedPreferences myStars = this.getSharedPreferences("MyStars", Context.MODE_PRIVATE);
        stars = myStars.getInt("stars", 0);
    }

    /**
     * Groups digits by the US locale whatever the device locale is; for example, 12345 becomes
     * "12,345". A new NumberFormat is built on each call.
     */
    private String formatNumber(int number) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(java.util.Locale.US);
        return numberFormat.format(number);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set right away,
     * although musicService is filled only later, when onServiceConnected runs.
     */
    private void bindMusicService() {
        Intent bind_service = new Intent(this, MusicService.class);
        bindService(bind_service, musicServiceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindMusicService() {
        if (serviceBound) {
            unbindService(musicServiceConnection);
            serviceBound = false;
        }
    }

    /**
     * Called from onCreate only while purchase is 0, so after ad removal no interstitial is loaded
     * and the isLoaded check in setupNameSwitch stays false. The request registers the device id
     * from resources as a test device.
     */
    private void loadAds() {
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice(getString(R.string.device_id))
                .build());
        // Only onAdOpened is handled: the music pauses when the full-screen ad opens.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdOpened() {
                if (musicService != null) {
                    musicService.pauseMusic();
                }
            }
        });
    }

    /**
     * Turning the switch on asks whether to buy ad removal. Continue passes the
     * remove_ads_purchase product to billingProcessor.a and leaves the switch on; the outcome
     * arrives through the billing callbacks, where a failure unchecks the switch and a success
     * restarts the screen. Later, or cancelling the dialog, flips the switch off and shows a short
     * message.
     */
    private void setupAdsSwitch() {
        adsSwitch = findViewById(R.id.switch_ads);
        adsSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionsActivity.this);
                    alertDialog.setMessage("By upgrading to PRO, ads will be removed and you will receive \"99 keys\" for premium crates!\n\nWould you like to continue?");
                    alertDialog.setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The switch stays on here; a(int, Throwable) unchecks it on
                                    // failure, and a successful purchase rebuilds the whole
                                    // screen.
                                    billingProcessor.a(OptionsActivity.this, "remove_ads_purchase");
                                }
                            });
                    alertDialog.setNegativeButton("Later",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    adsSwitch.toggle();
                                    // StyledToast is used from KitKat (API 19) up, and a plain
                                    // Toast below that. The same version split appears for each
                                    // message in this class.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        StyledToast.makeText(OptionsActivity.this, "Come back when you are ready.", Toast.LENGTH_SHORT, StyledToast.INFO, false).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.come_back_ready), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    // Cancelling with the back key or a tap outside calls neither button's
                    // handler, so it needs its own listener; without it the switch would stay on.
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    adsSwitch.toggle();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        StyledToast.makeText(OptionsActivity.this, "Come back when you are ready.", Toast.LENGTH_SHORT, StyledToast.INFO, false).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.come_back_ready), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Toggle position 0 means music on (musicToggle 0) and 1 means off. The saved position is
     * applied before the listener is attached, so restoring it cannot run the start or stop code.
     */
    private void setupMusicSwitch() {
        musicSwitch = findViewById(R.id.switch_music);
        if (musicToggle == 0) {
            musicSwitch.setCheckedTogglePosition(0);
        } else {
            musicSwitch.setCheckedTogglePosition(1);
        }
        musicSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The musicToggle guard runs this branch only on a real change from off to on, for
                // example musicToggle 1 with position 0. It binds and starts the service again,
                // because onCreate does neither while music is off.
                if (position == 0 && musicToggle > 0) {
                    bindMusicService();
                    Intent musicServiceIntent = new Intent();
                    musicServiceIntent.setClass(OptionsActivity.this, MusicService.class);
                    startService(musicServiceIntent);
                    musicToggle = 0;
                    // onServiceConnected runs later, so on the first switch-on after a start with
                    // music off, musicService is still null and startMusic is skipped.
                    if (musicService != null)
                        musicService.startMusic();

                } else if (position == 1 && musicToggle < 1) {
                    musicToggle = 1;
                    if (musicService != null) {
                        musicService.stopMusic();
                    }
                }
                // The value is written on every callback, even when nothing changed.
                SharedPreferences.Editor musicToggleEditor = getSharedPreferences("MyToggle", Context.MODE_PRIVATE).edit();
                musicToggleEditor.putInt("toggle", musicToggle);
                musicToggleEditor.apply();
            }
        });
    }

    /**
     * Same pattern as the music switch but without the service: position 0 saves muteCrate 0,
     * position 1 saves 1, and the listener is attached after the restored position is set.
     */
    private void setupSoundSwitch() {
        soundSwitch = findViewById(R.id.switch_sound);
        if (muteCrate == 0) {
            soundSwitch.setCheckedTogglePosition(0);
        } else {
            soundSwitch.setCheckedTogglePosition(1);
        }
        soundSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                if (position == 0) {
                    muteCrate = 0;
                } else if (position == 1) {
                    muteCrate = 1;
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already see the new value.
                SharedPreferences.Editor muteCrateEditor = getSharedPreferences("MyMuteCrate", Context.MODE_PRIVATE).edit();
                muteCrateEditor.putInt("MuteCrate", muteCrate);
                muteCrateEditor.apply();
            }
        });
    }

    /**
     * Maps position 0 or 1 straight to gameplay and saves it under MyGameplay; a callback for an
     * unchanged position just rewrites the same value.
     */
    private void setupGameplaySwitch() {
        gameplaySwitch = findViewById(R.id.switch_gameplay);
        if (gameplay == 0) {
            gameplaySwitch.setCheckedTogglePosition(0);
        } else {
            gameplaySwitch.setCheckedTogglePosition(1);
        }
        gameplaySwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                if (position == 0) {
                   gameplay = 0;
                } else if (position == 1) {
                    gameplay= 1;
                }
                SharedPreferences.Editor gameplayEditor = getSharedPreferences("MyGameplay", Context.MODE_PRIVATE).edit();
                gameplayEditor.putInt("gameplay", gameplay);
                gameplayEditor.apply();
            }
        });
    }

    /**
     * Spark flag, saved under MySpark with the same position-to-value mapping as gameplay.
     */
    private void setupSparkSwitch() {
        sparkSwitch = findViewById(R.id.switch_spark);
        if (spark == 0) {
            sparkSwitch.setCheckedTogglePosition(0);
        } else {
            sparkSwitch.setCheckedTogglePosition(1);
        }
        sparkSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                if (position == 0) {
                   spark = 0;
                } else if (position == 1) {
                    spark = 1;
                }
                SharedPreferences.Editor sparkEditor = getSharedPreferences("MySpark", Context.MODE_PRIVATE).edit();
                sparkEditor.putInt("spark", spark);
                sparkEditor.apply();
            }
        });
    }

    /**
     * Fire flag, saved under MyFire: position 1 stores 1 and position 0 stores 0.
     */
    private void setupFireSwitch() {
        fireSwitch = findViewById(R.id.switch_fire);
        if (fire == 0) {
            fireSwitch.setCheckedTogglePosition(0);
        } else {
            fireSwitch.setCheckedTogglePosition(1);
        }
        fireSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                if (position == 0) {
                   fire = 0;
                } else if (position == 1) {
                    fire = 1;
                }
                SharedPreferences.Editor fireEditor = getSharedPreferences("MyFire", Context.MODE_PRIVATE).edit();
                fireEditor.putInt("fire", fire);
                fireEditor.apply();
            }
        });
    }

    /**
     * Position 0 shows the star animation (stars 0) and position 1 hides it. Besides saving the
     * flag, the listener fades stars_white in or out and starts or stops its animation, matching
     * what onStart and onStop do for the same flag.
     */
    private void setupStarsSwitch() {
        starsSwitch = findViewById(R.id.switch_stars);
        if (stars == 0) {
            starsSwitch.setCheckedTogglePosition(0);
        } else {
            starsSwitch.setCheckedTogglePosition(1);
        }
        starsSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The stars guard limits the animation work to real changes, such as stars 1 with
                // position 0; a repeated callback at the same position only rewrites the saved
                // value.
                if (position == 0 && stars > 0) {
                    stars = 0;
                    // The star view is driven only on Lollipop (API 21) and up; below that only
                    // the flag changes, as with the same check in onStart and onStop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        YoYo.with(Techniques.FadeIn)
                                .duration(500)
                                .repeat(0)
                                .playOn(findViewById(R.id.stars_white));
                        AnimatedStarsView animatedStarsViewToStart = findViewById(R.id.stars_white);
                        animatedStarsViewToStart.onStart();
                    }
                } else if (position == 1 && stars < 1) {
                    stars = 1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        YoYo.with(Techniques.FadeOut)
                                .duration(500)
                                .repeat(0)
                                .playOn(findViewById(R.id.stars_white));
                        AnimatedStarsView animatedStarsViewToStop = findViewById(R.id.stars_white);
                        animatedStarsViewToStop.onStop();
                    }
                }
                SharedPreferences.Editor starsEditor = getSharedPreferences("MyStars", Context.MODE_PRIVATE).edit();
                starsEditor.putInt("stars", stars);
                starsEditor.apply();
            }
        });
    }

    /**
     * Exchanges 100,000 BP for one key per confirmation. The switch is only a trigger: each dialog
     * outcome flips it back off, and the isChecked guard makes the callback for that flip do
     * nothing.
     */
    private void setupBpSwitch() {
        bpSwitch = findViewById(R.id.switch_BP);
        bpSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionsActivity.this);
                    alertDialog.setMessage("Are you sure you want to exchange your BP into keys?");
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Flipped back first, so the switch resets whether or not the
                                    // exchange succeeds.
                                    bpSwitch.toggle();
                                    // With too little BP the gap is reported and nothing is saved.
                                    // For example, bP 87,655 gives needBP 12,345, shown as
                                    // "12,345" through formatNumber and the neededBP format
                                    // string.
                                    if(bP < 100000) {
                                        int needBP = 100000 - bP;
                                        String s = String.format(getString(R.string.neededBP), formatNumber(needBP));
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            StyledToast.makeText(OptionsActivity.this, s + " BP more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), s + " BP more to get a KEY!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // This is not an else, but bP is unchanged since the first
                                    // check, so exactly one branch runs. For example, bP 250,000
                                    // becomes 150,000 and keys rises by one; a second key needs
                                    // another confirmation.
                                    if (bP >= 100000) {
                                        // Below KitKat the success message comes from the
                                        // bp_been_reset resource instead of the styled text.
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            Toast.makeText(getApplicationContext(), R.string.bp_been_reset, Toast.LENGTH_SHORT).show();
                                        } else {
                                            StyledToast.makeText(OptionsActivity.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                                        }
                                        bP = bP - 100000;
                                        keys = keys + 1;
                                        // Both balances are written to their own files right after
                                        // the in-memory change, so the exchange persists even if
                                        // the activity is destroyed next.
                                        SharedPreferences.Editor EditorBP = getSharedPreferences("MybP", Context.MODE_PRIVATE).edit();
                                        EditorBP.putInt("bP", bP);
                                        EditorBP.apply();
                                        SharedPreferences.Editor EditorKey = getSharedPreferences("MyKeys", Context.MODE_PRIVATE).edit();
                                        EditorKey.putInt("keys", keys);
                                        EditorKey.apply();
                                    }
                                }
                            });
                    // "No" only flips the switch back; balances are untouched.
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    bpSwitch.toggle();
                                }
                            });
                    // Cancelling calls neither button, so this listener flips the switch back on
                    // its own.
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    bpSwitch.toggle();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Same flow as the BP exchange, applied to the wallet: 500 per key, one key per confirmation,
     * and the switch flipped back on every outcome.
     */
    private void setupWalletSwitch() {
        walletSwitch = findViewById(R.id.switch_wallet);
        walletSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionsActivity.this);
                    alertDialog.setMessage("Are you sure you want to exchange your Wallet into keys?");
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    walletSwitch.toggle();
                                    // For example, wallet 123.4 gives needWallet 376.6, which
                                    // Locale.GERMANY formats with a comma as " 376,60$"; the
                                    // leading space joins it to "You need".
                                    if(wallet < 500) {
                                        float needWallet = 500.0f - wallet;
                                        String s = String.format(Locale.GERMANY, " %.2f$", needWallet);
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            StyledToast.makeText(OptionsActivity.this, "You need" + s + " more to get a KEY!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "You need" + s + " more to get a KEY!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // For example, wallet 520.75 becomes 20.75 and keys rises by
                                    // one; both values are then saved to their own files.
                                    if (wallet >= 500) {
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            // Below KitKat the success message comes from the
                                            // wallet_been_reset resource.
                                            Toast.makeText(getApplicationContext(), R.string.wallet_been_reset, Toast.LENGTH_SHORT).show();
                                        } else {
                                            StyledToast.makeText(OptionsActivity.this, "You got one KEY!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                                        }
                                        wallet -= 500.0f;
                                        keys = keys + 1;
                                        SharedPreferences.Editor EditorWallet = getSharedPreferences("MyWallet", Context.MODE_PRIVATE).edit();
                                        EditorWallet.putFloat("wallet", wallet);
                                        EditorWallet.apply();
                                        SharedPreferences.Editor EditorKey = getSharedPreferences("MyKeys", Context.MODE_PRIVATE).edit();
                                        EditorKey.putInt("keys", keys);
                                        EditorKey.apply();
                                    }
                                }
                            });
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    walletSwitch.toggle();
                                }
                            });
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    walletSwitch.toggle();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Lets the player set a name. An interstitial is shown first if one has loaded, which can only
     * happen while purchase is 0. OK stores any non-empty text under MyName, while Later and
     * cancel only flip the switch back.
     */
    private void setupNameSwitch() {
        nameSwitch = findViewById(R.id.switch_name);
        nameSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    // A new EditText is made for each dialog and captured as final so the OK
                    // handler can read it; the LengthFilter caps input at 21 characters.
                    final EditText edittext = new EditText(OptionsActivity.this);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(21);
                    edittext.setFilters(filterArray);
                    edittext.setHint("Type your name...");
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(OptionsActivity.this);
                    alertDialogBuilder.setTitle("Select a name:");
                    alertDialogBuilder.setView(edittext);
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Flipped back before validating, so the switch resets even when the
                            // name is rejected.
                            nameSwitch.toggle();
                            Editable YouEditTextValue = edittext.getText();
                            String stringName = String.valueOf(YouEditTextValue);
                            // matches("") is true only for the empty string; any other text,
                            // including spaces alone, is taken as the name and saved.
                            if (stringName.matches("")) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    StyledToast.makeText(OptionsActivity.this, "Please enter a valid name!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please enter a valid name!", Toast.LENGTH_LONG).show();
                                }
                            } else{
                                playerName = String.valueOf(YouEditTextValue);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    StyledToast.makeText(OptionsActivity.this, "Your name has been changed to: " + playerName, Toast.LENGTH_LONG, StyledToast.SUCCESS, false).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Your name has been changed to:" + playerName, Toast.LENGTH_LONG).show();
                                }
                                SharedPreferences.Editor editor = getSharedPreferences("MyName", Context.MODE_PRIVATE).edit();
                                editor.putString("name", playerName);
                                editor.apply();
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Later",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nameSwitch.toggle();
                        }
                    });
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            nameSwitch.toggle();
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
        });
    }

    /**
     * Resets the saved crate counter to 1 after confirmation. A reset is offered only once
     * crateNumber is at least 2; at the default 1 a message is shown instead and the switch turns
     * itself off.
     */
    private void setupCrateSwitch() {
        crateSwitch = findViewById(R.id.switch_crate);
        crateSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (crateNumber >= 2) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionsActivity.this);
                        alertDialog.setMessage("Are you sure you want to reset Random Crate #" + crateNumber + " ?");
                        alertDialog.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The message reads crateNumber before it is set to 1, so
                                        // it names the crate being reset, for example #7.
                                        crateSwitch.toggle();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            StyledToast.makeText(OptionsActivity.this, "Crate number #" + crateNumber + " has been reset!", Toast.LENGTH_SHORT, StyledToast.SUCCESS, false).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Crate number #" + crateNumber + getString(R.string.random_been_reset), Toast.LENGTH_SHORT).show();
                                        }
                                        crateNumber = 1;
                                        SharedPreferences.Editor editor = getSharedPreferences("MyCrateNumber", Context.MODE_PRIVATE).edit();
                                        editor.putInt("crateNumber", crateNumber);
                                        editor.apply();
                                    }
                                });
                        alertDialog.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        crateSwitch.toggle();
                                    }
                                });
                        alertDialog.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        crateSwitch.toggle();
                                    }
                                });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            StyledToast.makeText(OptionsActivity.this, "First you have to open a random crate in order to reset it's number!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "First you have to open a random crate in order to reset it's number!", Toast.LENGTH_LONG).show();                        }
                        // The flip back is delayed 150 ms, so the on state shows briefly. Timer
                        // runs its task on a background thread, so the Handler, created here on
                        // the main thread, posts the toggle back to it; timer.cancel ends the
                        // timer thread after this single run.
                        final Handler handler = new Handler();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        crateSwitch.toggle();
                                    }
                                });
                            }
                        }, 150);
                    }
                }
            }
        });
    }

    /**
     * After confirmation, opens a profile page in the app whose package name is given. The switch
     * is flipped back on every outcome.
     */
    private void setupInstagramSwitch() {
        instagramSwitch = findViewById(R.id.switch_instagram);
        instagramSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionsActivity.this);
                    alertDialog.setMessage("You will be redirected on my Instagram profile.\n\nFeel free to ask me anything and send me pictures related to the app and maybe I will post them!\n\nWould you like to continue?");
                    alertDialog.setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    instagramSwitch.toggle();
                                    String instagramUrl = "https://www.instagram.com/_u/example_profile";
                                    // getLaunchIntentForPackage returns null when that package is
                                    // not installed or has no launcher entry; otherwise the
                                    // profile address is set as the intent's data.
                                    Intent instagramIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                                    if (instagramIntent != null) {
                                        instagramIntent.setData(Uri.parse(instagramUrl));
                                    }
                                    try {
                                        // No launch intent means the app is not installed
                                        if (instagramIntent == null) {
                                            // Throwing here sends the missing-app case through the
                                            // same catch as a failed startActivity, so both show
                                            // the same message.
                                            throw new ActivityNotFoundException();
                                        }
                                        startActivity(instagramIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            StyledToast.makeText(OptionsActivity.this, "Instagram is not installed on this phone.", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Instagram is not installed on this phone.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                    alertDialog.setNegativeButton("Later",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    instagramSwitch.toggle();

                                }
                            });
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    instagramSwitch.toggle();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * After confirmation, starts a feedback email with the subject prefilled; the switch is
     * flipped back on every outcome.
     */
    private void setupEmailSwitch() {
        emailSwitch = findViewById(R.id.switch_email);
        emailSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OptionsActivity.this);
                    alertDialog.setMessage("Send me an email and tell me how I can make this app even better!\n\nWould you like to continue?");
                    alertDialog.setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    emailSwitch.toggle();
                                    Uri uri = Uri.parse("mailto:feedback@mail.example");
                                    // ACTION_SENDTO with a mailto URI is matched only by apps that
                                    // handle that scheme. When none is installed, startActivity
                                    // throws ActivityNotFoundException, which the catch turns into
                                    // a message.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sent from Crate Simulator for PUBG - Example Studio");
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            StyledToast.makeText(OptionsActivity.this, "No Email app is installed on this phone.", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "No Email app is installed on this phone.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                    alertDialog.setNegativeButton("Later",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    emailSwitch.toggle();
                                }
                            });
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    emailSwitch.toggle();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
    }

    // ---------- Billing callbacks ----------
    @Override
    public void v_() {
        // Restore a previous ad-removal purchase
        if (purchase == 0 && billingProcessor.g()) {
            // Reached only while purchase is still 0 and billingProcessor.g() returns true, so
            // once a restore is saved, later calls skip it. The loop compares each string from
            // billingProcessor.f() with remove_ads_purchase, ignoring case. break stops after the
            // first match, so the 99 keys are added once; for example, keys 5 becomes 104.
            for (String sku : billingProcessor.f()) {
                if (sku.equalsIgnoreCase("remove_ads_purchase")) {
                    // Fades the ads row out now; the restart below rebuilds the screen, where
                    // onCreate hides relative_ads because purchase is then 1.
                    YoYo.with(Techniques.FadeOutUp)
                            .duration(500)
                            .repeat(0)
                            .playOn(findViewById(R.id.relative_ads));
                    purchase = 1;
                    keys += 99;

                    SharedPreferences.Editor purchaseEditor = getSharedPreferences("MyPurchase", Context.MODE_PRIVATE).edit();
                    purchaseEditor.putInt("purchase", purchase);
                    purchaseEditor.apply();

                    SharedPreferences.Editor keysEditor = getSharedPreferences("MyKeys", Context.MODE_PRIVATE).edit();
                    keysEditor.putInt("keys", keys);
                    keysEditor.apply();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        StyledToast.makeText(this, "Done! Purchase restored!", Toast.LENGTH_LONG, StyledToast.SUCCESS, false).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Done! Purchase restored!", Toast.LENGTH_LONG).show();
                    }

                    // Starting a new OptionsActivity and finishing this one reloads every field
                    // from the preferences just written.
                    Intent optionsActivity = new Intent(OptionsActivity.this, OptionsActivity.class);
                    startActivity(optionsActivity);
                    finish();
                    ScreenTransition.animate(OptionsActivity.this);
                    break;
                }
            }
        }
    }

    /**
     * Returns at once for a null id or any product other than remove_ads_purchase (matched
     * ignoring case). For that product it records purchase 1, adds 99 keys (keys 3 becomes 102),
     * saves both, and restarts the screen the same way as the restore path. It does not check
     * purchase first, so each call adds 99 keys.
     */
    @Override
    public void a(String productId, com.a.a.a.a.h details) {
        // purchase made
        if (productId == null || !productId.equalsIgnoreCase("remove_ads_purchase")) {
            return;
        }
        YoYo.with(Techniques.FadeOutUp)
                .duration(500)
                .repeat(0)
                .playOn(findViewById(R.id.relative_ads));
        purchase = 1;
        keys += 99;

        SharedPreferences.Editor purchaseEditor = getSharedPreferences("MyPurchase", Context.MODE_PRIVATE).edit();
        purchaseEditor.putInt("purchase", purchase);
        purchaseEditor.apply();

        SharedPreferences.Editor keysEditor = getSharedPreferences("MyKeys", Context.MODE_PRIVATE).edit();
        keysEditor.putInt("keys", keys);
        keysEditor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StyledToast.makeText(this, "Done! Thanks for your purchase!", Toast.LENGTH_LONG, StyledToast.SUCCESS, false).show();
        } else {
            Toast.makeText(getApplicationContext(), "Done! Thanks for your purchase!", Toast.LENGTH_LONG).show();
        }

        Intent optionsActivity = new Intent(OptionsActivity.this, OptionsActivity.class);
        startActivity(optionsActivity);
        finish();
        ScreenTransition.animate(OptionsActivity.this);
    }

    /**
     * Unchecks adsSwitch first, so any failure returns the switch to off; the isChecked guard in
     * its listener keeps this from reopening the dialog. errorCode 1 shows the cancelled message,
     * 2 or 3 the unavailable message, and any other value a generic one.
     */
    @Override
    public void a(int errorCode, Throwable error) {
        adsSwitch.setChecked(false);
        if (errorCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(OptionsActivity.this, "Transaction cancelled by user!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "Transaction cancelled by user!", Toast.LENGTH_LONG).show();
            }
        } else if (errorCode == 2 || errorCode == 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(OptionsActivity.this, "Service/Billing unavailable at the moment!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "Service/Billing unavailable at the moment!", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StyledToast.makeText(OptionsActivity.this, "Something happened, transaction cancelled!", Toast.LENGTH_LONG, StyledToast.ERROR, false).show();
            } else {
                Toast.makeText(getApplicationContext(), "Something happened, transaction cancelled!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Left empty, so this callback has no effect here.
     */
    @Override
    public void w_() {
    }

    /**
     * Hands the result to billingProcessor.a first; the default activity handling runs only when
     * that returns false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProcessor.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    // ---------- end billing callbacks ----------

    @Override
    public void onBackPressed() {
        // Back does not call super. The first press fades in the gear animation and the background
        // over 1000 ms, then after 1000 ms opens StartActivity and finishes. backPressCount
        // becomes 1 right away, so later presses during the wait do nothing and cannot schedule a
        // second transition.
        if(backPressCount == 0 ) {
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
            // Timer runs off the main thread; the Handler made here posts the activity switch back
            // onto it, and timer.cancel ends the timer thread after its one run.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            Intent StartActivity = new Intent(OptionsActivity.this, StartActivity.class);
                            startActivity(StartActivity);
                            finish();
                            ScreenTransition.animate(OptionsActivity.this);
                        }
                    });
                }
            }, 1000);
            backPressCount++;
        }
    }

    /**
     * Order matters here. The interstitial and billingProcessor exist before loadPreferences.
     * loadPreferences fills the fields that the ad decision, the ads row and every setup method
     * read. The music service and screen monitor start last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.Options_interstitialAd_id));

        // This activity is passed both as the context and as the callback receiver, so billing
        // results arrive in the overrides above.
        billingProcessor = new com.a.a.a.a.c_2(this, getString(R.string.license_key), this);
        billingProcessor.c();

        loadPreferences();

        // Ads load only while no ad-removal purchase is recorded.
        if(purchase == 0){
            loadAds();
        }

        setupAdsSwitch();

        // With a recorded purchase, the ads row is hidden.
        if(purchase >= 1) {
            findViewById(R.id.relative_ads).setVisibility(View.GONE);
        }

        setupMusicSwitch();

        setupSoundSwitch();

        setupGameplaySwitch();

        setupSparkSwitch();

        setupFireSwitch();

        setupStarsSwitch();

        setupBpSwitch();

        setupWalletSwitch();

        setupNameSwitch();

        setupCrateSwitch();

        setupInstagramSwitch();

        setupEmailSwitch();

        //Start Service
        if (musicToggle == 0) {
            // Music starts only when musicToggle is 0. The service is bound so it can be
            // controlled through musicService, and also started, so it keeps running apart from
            // the binding until stopMusicService stops it.
            bindMusicService();
            Intent musicServiceIntent = new Intent();
            musicServiceIntent.setClass(this, MusicService.class);
            startService(musicServiceIntent);
        }

        // Both screen events pause the music; only onResume resumes it.
        screenStateMonitor = new ScreenStateMonitor(this);
        screenStateMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                if (musicService != null) {
                    musicService.pauseMusic();
                }
            }

            @Override
            public void onScreenOff() {
                if (musicService != null) {
                    musicService.pauseMusic();
                }
            }
        });
        screenStateMonitor.startMonitoring();

    }

    @Override
    public void onDestroy() {
        // releaseListeners() assumes onCreate() has set every switch and screenStateMonitor. If any
        // of them is still null, it throws.
        super.onDestroy();
        // The null check skips d() when billingProcessor was never created.
        if (billingProcessor != null) {
            billingProcessor.d();
        }
        // The screenStateMonitor is stopped before its listener is cleared, so screen callbacks end
        // with the activity.
        releaseListeners();

        // Runs after releaseListeners; it unbinds and then stops the service.
        stopMusicService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for another screen with the display on keeps the music playing;
        // pauseMusicOnScreenOff pauses only when the display is off.
        pauseMusicOnScreenOff();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while musicService is null, as it is before the first connection arrives.
        resumeMusic();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With stars 0 on Lollipop and up, the star animation runs only while the activity is
        // visible: it is started here and stopped in onStop, the same calls the stars switch
        // makes.
        if(stars== 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatedStarsView animatedStarsViewToStart = findViewById(R.id.stars_white);
            animatedStarsViewToStart.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart under the same condition, so each start of the star view is paired with
        // a stop.
        if(stars== 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatedStarsView animatedStarsViewToStop = findViewById(R.id.stars_white);
            animatedStarsViewToStop.onStop();
        }
    }
}
