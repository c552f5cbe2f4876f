/*
 * Hides the title bar, inflates the intro2 layout and wires two buttons that each lead away from
 * this screen and finish it. Skip acts at once. Continue starts two view animations, hides both
 * text views, then uses a Handler to open the next screen with a fade after INTRO2_TIME_OUT
 * milliseconds.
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
 * Third intro screen. Continue moves on to IntroThree after the text slides away, and Skip jumps
 * straight to IntroFive.
 */
public class IntroTwo extends Activity {
    Button bnContinueTwo, bnSkipTwo;
    /**
     * With 850, the next screen starts about 0.85 s after the tap, giving the slide-out animations
     * time to play first.
     */
    private static int INTRO2_TIME_OUT = 850;
    TextView tvTextMajor2, tvTextMinor2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro2);
        tvTextMajor2 = (TextView)findViewById(R.id.tvMajor2);
        tvTextMinor2 = (TextView)findViewById(R.id.tvMinor2);

        bnContinueTwo = (Button)findViewById(R.id.bnContinue2);
        bnSkipTwo = (Button) findViewById(R.id.bnSkip2);

        bnSkipTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bnSkipTwo.setEnabled(false);

                Intent i = new Intent(IntroTwo.this, IntroFive.class);
                startActivity(i);

                finish();
            }
        });
        bnContinueTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button on the first tap stops further taps during the wait from
                // posting extra runnables and opening IntroThree more than once.
                bnContinueTwo.setEnabled(false);

                tvTextMajor2.startAnimation(AnimationUtils.loadAnimation(IntroTwo.this, R.anim.slide_right_out));
                tvTextMinor2.startAnimation(AnimationUtils.loadAnimation(IntroTwo.this, R.anim.slide_left_out));

                // Hidden right after the animations start: the running animation is still drawn,
                // and when it ends the text stays gone instead of snapping back.
                tvTextMajor2.setVisibility(View.INVISIBLE);
                tvTextMinor2.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(IntroTwo.this, IntroThree.class);
                        startActivity(i);

                        // Called straight after startActivity so the fade replaces the default
                        // transition.
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        finish();
                    }
                }, INTRO2_TIME_OUT);
            }
        });
    }
}
