// Stand-in for Google Mobile Ads (not served by any registry): rewarded video ad callbacks, under the
// names the callers override.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** Failed to load, with the error code. */
    void a_(int errorCode);

    /** Loaded. */
    void x_();

    /** Opened. */
    void y_();

    /** Closed. */
    void A_();

    /** Rewarded. */
    void a(RewardItem reward);

    void B_();

    void e();

    void z_();
}
