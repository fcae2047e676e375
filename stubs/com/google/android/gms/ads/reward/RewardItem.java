// Stand-in for Google Mobile Ads (not served by any registry): the reward of a rewarded video ad.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
