/*
 * Shows the exam_add_lottie layout full-screen without a title bar and closes itself once a
 * Handler timer fires.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class AddExamLottie extends Activity {

    /**
     * Delay in milliseconds before closeSplash calls finish(): 2000, two seconds.
     */
    private static int splashDelay = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exam_add_lottie);
        //Close the lottie screen after a few moments
        new Handler().postDelayed(() -> closeSplash(), splashDelay);
    }

    private void closeSplash() {
        finish();
    }

}
