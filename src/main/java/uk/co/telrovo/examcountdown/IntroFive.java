/*
 * Shows the final intro screen, which has a single button. A tap disables the button and slides
 * both text views out. After INTRO5_TIME_OUT milliseconds it starts LoadNotifications with a fade
 * and finishes this screen, so back does not return to the intro.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * Last intro screen, where Skip and an upgrading user land. Continue goes on into the app, to
 * LoadNotifications, after the text slides away.
 */
public class IntroFive extends Activity {
    Button bnContinueFive;
    /**
     * Delay in milliseconds before LoadNotifications opens, long enough for the slide-out
     * animations to play.
     */
    private static int INTRO5_TIME_OUT = 850;
    TextView tvTextMajor5, tvTextMinor5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro5);
        tvTextMajor5 = (TextView)findViewById(R.id.tvMajor5);
        tvTextMinor5 = (TextView)findViewById(R.id.tvMinor5);

        bnContinueFive = (Button)findViewById(R.id.bnContinue5);

        bnContinueFive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the button disabled, later taps cannot queue more delayed launches of
                // LoadNotifications.
                bnContinueFive.setEnabled(false);

                tvTextMajor5.startAnimation(AnimationUtils.loadAnimation(IntroFive.this, R.anim.slide_right_out));
                tvTextMinor5.startAnimation(AnimationUtils.loadAnimation(IntroFive.this, R.anim.slide_left_out));
                // The slide still plays while the animation is attached, and INVISIBLE keeps the
                // text hidden afterwards instead of letting it snap back.
                tvTextMajor5.setVisibility(View.INVISIBLE);
                tvTextMinor5.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(IntroFive.this, LoadNotifications.class);
                        startActivity(i);
                        // Called straight after startActivity so the fade replaces the default
                        // transition.
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        finish();
                    }
                }, INTRO5_TIME_OUT);
            }
        });
    }
}
