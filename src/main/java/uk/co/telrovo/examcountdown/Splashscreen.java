/*
 * Launch screen. It sets up the shared database helper and mobile ads, and fills in a missing
 * stored user id from the application object. After a fixed three-second delay it opens Login and
 * closes itself. Back presses are ignored, so the delay cannot be skipped that way.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.FirebaseDatabase;

public class Splashscreen extends Activity {

    public static final String PREFS_NAME = "ExamPreferences";
    private static int SPLASH_TIME_OUT=3000;//This is 3 seconds

    private SharedPreferences splashsp;
    private SharedPreferences.Editor splashsped;

    private FirebaseDatabase fdatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fdatabase = DatabaseUtil.getDatabase();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splashscreen);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        splashsp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Copies the id only when preferences have none and the application object reports one; an
        // existing stored id is never overwritten.
        if(splashsp.getString("userid","").equals("") && (((ExamCountdown) getApplication()).getCurrentUserId()!=null)) {

            splashsped = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            splashsped.putString("userid", ((ExamCountdown) getApplication()).getCurrentUserId());
            splashsped.apply();

        }

        // The Handler belongs to the main thread's looper, so the Runnable runs on the UI thread
        // after 3000 ms, even if the activity has gone to the background by then.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                //This method will be executed once the timer is over
                Intent i = new Intent(Splashscreen.this,Login.class);
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The empty body swallows the back key, so the user cannot leave during the delay.
     */
    @Override
    public void onBackPressed() {

    }
}
