// Stand-in for Google Mobile Ads (not served by any registry): interstitial ad callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Loaded. */
    public void a() {
    }

    /** Opened. */
    public void b() {
    }

    /** Closed. */
    public void c() {
    }

    /** Left the application. */
    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
