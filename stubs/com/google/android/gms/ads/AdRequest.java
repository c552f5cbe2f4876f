/* Stand-in for com.google.android.gms.ads.AdRequest of the ads stand-in. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
