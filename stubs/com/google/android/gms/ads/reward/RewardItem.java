// Stand-in for Google Mobile Ads (an ad service; no served version fits): the reward of a rewarded
// video ad.
package com.google.android.gms.ads.reward;

/**
 * Empty here, while the real interface has getType and getAmount.
 */
public interface RewardItem {
}
