package uk.co.telrovo.examcountdown;

import android.content.Context;

/**
 * The app's one place that says whether ads may be requested. The ads service here asks for no
 * consent, so they always may.
 */
public class AdManager {

    private static AdManager instance;

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean canRequestAds() {
        return true;
    }
}
