/*
 * Runs one step of the intro sequence in which both buttons lead to IntroFive. Each button
 * disables itself, starts the next screen and finishes this one, so pressing back never returns
 * here. Skip leaves at once, while Continue first animates and hides the two texts and opens
 * IntroFive with a fade only once INTRO3_TIME_OUT has passed.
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
 * Fourth intro screen. Continue moves on to IntroFive after the text slides away, and Skip jumps
 * straight to IntroFive.
 */
public class IntroThree extends Activity {
    Button bnContinueThree, bnSkipThree;
    /**
     * Delay in milliseconds before IntroFive opens, so the slide-out animations can run first.
     */
    private static int INTRO3_TIME_OUT = 850;
    TextView tvTextMajor3, tvTextMinor3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, since a window feature requested after the content is set
        // is refused with an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro3);
        tvTextMajor3 = (TextView)findViewById(R.id.tvMajor3);
        tvTextMinor3 = (TextView)findViewById(R.id.tvMinor3);

        bnContinueThree = (Button)findViewById(R.id.bnContinue3);
        bnSkipThree = (Button) findViewById(R.id.bnSkip3);

        bnSkipThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps a repeated tap from opening IntroFive twice while this screen is still
                // finishing.
                bnSkipThree.setEnabled(false);

                Intent i = new Intent(IntroThree.this, IntroFive.class);
                startActivity(i);

                finish();
            }
        });
        bnContinueThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button stops repeated taps from queuing several delayed launches
                // of IntroFive.
                bnContinueThree.setEnabled(false);

                tvTextMajor3.startAnimation(AnimationUtils.loadAnimation(IntroThree.this, R.anim.slide_right_out));
                tvTextMinor3.startAnimation(AnimationUtils.loadAnimation(IntroThree.this, R.anim.slide_left_out));

                // The animations still draw the texts while they run, and the texts then stay
                // hidden instead of snapping back when the animations end.
                tvTextMajor3.setVisibility(View.INVISIBLE);
                tvTextMinor3.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(IntroThree.this, IntroFive.class);
                        startActivity(i);

                        // Overrides the default animation for the IntroFive launch just above with
                        // a fade in and out.
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        finish();
                    }
                }, INTRO3_TIME_OUT);
            }
        });
    }
}
