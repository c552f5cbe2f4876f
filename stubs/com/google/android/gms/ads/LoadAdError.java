/* Stand-in for com.google.android.gms.ads.LoadAdError of the ads stand-in. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
