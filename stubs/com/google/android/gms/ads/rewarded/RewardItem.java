/* Stand-in for com.google.android.gms.ads.rewarded.RewardItem: the reward of one watched ad. */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
