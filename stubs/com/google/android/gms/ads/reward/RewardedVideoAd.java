// Stand-in for Google Mobile Ads (not served by any registry): plain, no ad ever fills; each load
// reports "no fill" to the listener on the main looper.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a_(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Show: nothing to show. */
    public void b() {
    }

    /** Pause. */
    public void a(Context context) {
    }

    /** Resume. */
    public void b(Context context) {
    }

    /** Destroy. */
    public void c(Context context) {
        listener = null;
    }
}
