/* Stand-in for com.google.android.gms.ads.AdError of the ads stand-in. */
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
