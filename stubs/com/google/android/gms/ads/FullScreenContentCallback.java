/* Stand-in for com.google.android.gms.ads.FullScreenContentCallback, told by the ads stand-in's RewardedAd. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
