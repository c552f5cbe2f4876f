/*
 * Offers premium time in return for watching rewarded ads, with the watched count kept under
 * "premadno" in "ExamPreferences". onCreate reads the stored account details, asks PremiumChecker
 * for a state, and then either offers ads, shows the current premium text, or closes. A tap shows
 * the loaded ad. Each dismissal that happens while AdManager allows requests raises the count and
 * starts the next load. When the count reaches 5, new premium details from PremiumChecker are
 * saved and the count goes back to 1. Declining saves a new "showpaywall" value and closes the
 * screen.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class PremiumReward extends Activity {

    ImageView backgroundView;
    ImageView iconView;
    Button noThanksButton;
    Button watchAdsButton;
    TextView wantMoreText;
    TextView helloText;
    TextView accessText;
    Resources resources;
    int premiumState;
    String premiumLabel;
    String premiumDate;
    PremiumChecker paywallState;
    String paywallValue;
    String userType;
    /**
     * Count written into the watch-ads button text; this screen saves 2, 3 or 4 while counting and
     * 1 after a reward.
     */
    int premiumAdditionalNo;
    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mSharedEditPref;
    private AdManager adManager;
    LottieAnimationView animationView;
    String messageKey;
    /**
     * True from the start of a load until it loads or fails; taps during that time get an alert
     * instead of an ad.
     */
    boolean adLoading;

    /**
     * Loaded ad ready to show, or null when none is held or the last one was shown or failed to
     * show; loadRewardedAd only loads while this is null.
     */
    private RewardedAd rewardedAd;
    private final String TAG = "PremiumReward";
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Resets the texts from string resources. The button first gets the plain "watch_ads" text,
     * and if the count isn't 1, every "1" in it becomes the count; a count of 3 turns each "1"
     * into "3". The access line is empty without a premium label, otherwise the "premium_access"
     * text, a space and the label.
     */
    private void updateTexts() {
        backgroundView.setBackgroundResource(R.drawable.fw1c);
        int watchPremiumVideoID = resources.getIdentifier("hello_premium","string",getPackageName());
        String watchPremiumVideoText = resources.getString(watchPremiumVideoID);
        helloText.setText(watchPremiumVideoText);

        int noThanksID = resources.getIdentifier("nothanks","string",getPackageName());
        String noThanksText = resources.getString(noThanksID);
        noThanksButton.setText(noThanksText);

        int watchAdsID = resources.getIdentifier("watch_ads","string",getPackageName());
        String watchAdsTextFull = resources.getString(watchAdsID);
        watchAdsButton.setText(watchAdsTextFull);

        if (premiumAdditionalNo != 1) {
            String newText = watchAdsButton.getText().toString().replace("1",String.valueOf(premiumAdditionalNo));
            watchAdsButton.setText(newText);
        }

        messageKey = "want_more";

        int wantMoreID = resources.getIdentifier(messageKey,"string",getPackageName());
        String wantMoreText = resources.getString(wantMoreID);

        this.wantMoreText.setText(wantMoreText);

        int premiumAccessID = resources.getIdentifier("premium_access","string",getPackageName());
        String premiumMessage = resources.getString(premiumAccessID);

        String premiumLabelMessage = "";
        if (premiumLabel.length()==0) {
            premiumLabelMessage = "";
        } else {
            premiumLabelMessage = premiumMessage + " " + premiumLabel;
        }

        accessText.setText(premiumLabelMessage);
        iconView.setColorFilter(resources.getColor(R.color.midGreyC), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * A tap during a load shows the "ad_unavailable"/"ad_wait" alert. Otherwise showRewardedAd
     * runs, which only logs when nothing was loaded, as after a failed load or when ads couldn't
     * be requested.
     */
    private void onWatchAdClick(View view) {
        if (!adLoading) {
            showRewardedAd();
        } else {
            int alertTitleID = resources.getIdentifier("ad_unavailable", "string", getPackageName());
            final String adAlertTitle = resources.getString(alertTitleID);

            int alertMessageID = resources.getIdentifier("ad_wait", "string", getPackageName());
            final String adAlertMessage = resources.getString(alertMessageID);

            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showAlert(this,adAlertTitle,adAlertMessage);
        }
    }

    /**
     * Disabled first so a second tap can't repeat this before finish takes effect.
     */
    private void onNoThanksClick(View view) {
        noThanksButton.setEnabled(false);
        // PremiumChecker gets mode 3 here; its showpaywall value is saved together with "prempage"
        // set to 2 before the screen closes.
        paywallState = new PremiumChecker(premiumDate,paywallValue, userType, 3);
        String showPaywall = paywallState.getShowPaywall();

        mSharedEditPref.putString("showpaywall",showPaywall);
        mSharedEditPref.putInt("prempage",2);
        mSharedEditPref.apply();

        finish();
    }

    /**
     * Does nothing while an ad is already held; the callbacks run later, so adLoading stays true
     * until one of them clears it.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            adLoading = true;
            RewardedAd.load(
                    this,
                    "YOUR_AD_UNIT_ID",
                    new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            Log.d(TAG, "onAdLoaded");
                            adLoading = false;
                        }

                        // A failed load leaves rewardedAd null, so later taps only log;
                        // updateTexts redraws the texts with the current count.
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Log.d(TAG, adError.getMessage());
                            rewardedAd = null;
                            adLoading = false;
                            updateTexts();
                        }
                    });
        }
    }

    /**
     * The callbacks are attached before show so that the dismissal can be counted.
     */
    private void showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Cleared first because a shown ad can't be shown again, and
                            // loadRewardedAd below only loads while this is null.
                            rewardedAd = null;
                            Log.d(TAG, "onAdDismissedFullScreenContent");

                            // Dismissals while ads can't be requested aren't counted and load no
                            // replacement.
                            if (adManager.canRequestAds()) {

                                watchAdsButton.setEnabled(true);
                                loadRewardedAd();
                                // Each counted dismissal adds one, e.g. 1 becomes 2; the new count
                                // is saved under "premadno", so leaving and coming back resumes
                                // it.
                                premiumAdditionalNo+=1;

                                if (premiumAdditionalNo!=5) {

                                    String newText;

                                    // Only the previous digit in the current button text is
                                    // swapped, so the text must already show the old count, as
                                    // updateTexts or onCreate left it.
                                    if (premiumAdditionalNo == 4) {
                                        newText = watchAdsButton.getText().toString().replace("3", "4");
                                        mSharedEditPref.putInt("premadno", 4);
                                        mSharedEditPref.apply();
                                        watchAdsButton.setText(newText);
                                    } else if (premiumAdditionalNo == 3) {
                                        newText = watchAdsButton.getText().toString().replace("2", "3");
                                        mSharedEditPref.putInt("premadno", 3);
                                        mSharedEditPref.apply();
                                        watchAdsButton.setText(newText);
                                    } else {
                                        newText = watchAdsButton.getText().toString().replace("1", "2");
                                        mSharedEditPref.putInt("premadno", 2);
                                        mSharedEditPref.apply();
                                        watchAdsButton.setText(newText);
                                    }
                                    wantMoreText.setVisibility(View.VISIBLE);

                                } else {
                                    // Reaching 5, after four counted dismissals starting from 1,
                                    // grants the reward: the count returns to 1 and the new
                                    // premium details are saved.
                                    wantMoreText.setText("");
                                    updateTexts();
                                    animationView.playAnimation();

                                    premiumAdditionalNo = 1;

                                    // With mode 2, the returned label and date replace the fields
                                    // before the second updateTexts call, which shows the new
                                    // label.
                                    paywallState = new PremiumChecker(premiumDate,paywallValue,userType,2);
                                    premiumLabel = paywallState.getPremiumLabel();
                                    premiumDate = paywallState.getPremiumDate();

                                    // The new premium date is written to both "premiumdate" and
                                    // "showpaywall", and the reset count of 1 is saved in the same
                                    // apply.
                                    mSharedEditPref.putString("premiumdate",premiumDate);
                                    mSharedEditPref.putString("showpaywall",premiumDate);
                                    mSharedEditPref.putInt("premadno",1);
                                    mSharedEditPref.apply();

                                    accessText.setText("");
                                    updateTexts();
                                    wantMoreText.setVisibility(View.VISIBLE);
                                }


                            }

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d(TAG, "onAdFailedToShowFullScreenContent");
                            // Don't forget to set the ad reference to null so you
                            // don't show the ad a second time.
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(TAG, "onAdShowedFullScreenContent");
                        }
                    });

            // The earned-reward callback only logs; counting and granting happen in
            // onAdDismissedFullScreenContent.
            rewardedAd.show(
                    PremiumReward.this,
                    new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            Log.d("TAG", "The user earned the reward.");
                        }
                    });

        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.premium_reward);

        // The first load starts only when AdManager allows ad requests. Later loads come only from
        // dismissals, so without this first load no ad is loaded during this visit.
        adManager = AdManager.getInstance(getApplicationContext());
        if (adManager.canRequestAds()) loadRewardedAd();

            noThanksButton = findViewById(R.id.btnNoThanks);
            watchAdsButton = findViewById(R.id.btnWatchAds);
            backgroundView = findViewById(R.id.bgPremium);
            iconView = findViewById(R.id.imgDriveIcon);
            wantMoreText = findViewById(R.id.txtWantMore);
            helloText = findViewById(R.id.txtHelloPremium);
            accessText = findViewById(R.id.txtPremiumTime);
            animationView = findViewById(R.id.lottie_view);

            messageKey = "watch_videos";

            resources = getResources();
            mSharedEditPref = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE).edit();
            mSharedPref = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);

            // Defaults are the "free" user type and an empty premium date and paywall value when
            // nothing is stored.
            userType = mSharedPref.getString("usertype", "free");
            premiumDate  = mSharedPref.getString("premiumdate","");
            paywallValue = mSharedPref.getString("showpaywall","");

            // Mode 1 yields the state that selects the branch below.
            paywallState = new PremiumChecker(premiumDate,paywallValue, userType, 1);
            premiumState = paywallState.getPremiumState();

            // Count towards the next reward, 1 when nothing is stored.
            premiumAdditionalNo = mSharedPref.getInt("premadno", 1);

            // State 3 offers ads using the layout texts with the count written in, and state 2
            // shows the current premium details through updateTexts. Any other state closes the
            // screen.
            switch (premiumState) {
                case 3: premiumLabel = "";
                    paywallValue = "";
                    premiumDate = "";
                    //set free account handling here
                    String newText = watchAdsButton.getText().toString().replace("1",String.valueOf(premiumAdditionalNo));
                    // Only the button's layout text changes here; a stored count of 2 turns each
                    // "1" in it into "2", and updateTexts isn't called in this branch.
                    watchAdsButton.setText(newText);
                    break;
                case 2: premiumLabel = paywallState.getPremiumLabel();
                    paywallValue = paywallState.getShowPaywall();
                    premiumDate = paywallState.getPremiumDate();
                    updateTexts();
                    wantMoreText.setVisibility(View.VISIBLE);
                    break;
                // finish doesn't end onCreate, so the listeners below are still attached before
                // the screen closes.
                default: finish();
            }

        // Log the Mobile Ads SDK version.
        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersionString());
        watchAdsButton.setOnClickListener(this::onWatchAdClick);

        noThanksButton.setOnClickListener(this::onNoThanksClick);
        }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
