/*
 * Runs one step of the intro sequence: each of its two buttons first disables itself, then opens
 * the next screen and finishes this one, so the back button never returns here. Skip leaves at
 * once, while Continue first animates and hides the two texts and only after the delay starts
 * IntroTwo with a fade.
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
 * Second intro screen. Continue moves on to IntroTwo after the text slides away, and Skip jumps
 * straight to IntroFive.
 */
public class IntroOne extends Activity {
    Button bnContinueOne, bnSkipOne;
    /**
     * Delay in milliseconds before IntroTwo opens, so the slide-out animations can run first.
     */
    private static int INTRO1_TIME_OUT = 850;
    TextView tvTextMajor1, tvTextMinor1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses a window feature requested
        // after the content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro1);
        tvTextMajor1 = (TextView)findViewById(R.id.tvMajor1);
        tvTextMinor1 = (TextView)findViewById(R.id.tvMinor1);

        bnContinueOne = (Button)findViewById(R.id.bnContinue1);
        bnSkipOne = (Button) findViewById(R.id.bnSkip1);

        bnSkipOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a second tap from starting IntroFive again before this screen has
                // finished.
                bnSkipOne.setEnabled(false);

                Intent i = new Intent(IntroOne.this, IntroFive.class);
                startActivity(i);

                finish();
            }
        });
        bnContinueOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button stops repeated taps from queuing several delayed launches
                // of IntroTwo.
                bnContinueOne.setEnabled(false);

                tvTextMajor1.startAnimation(AnimationUtils.loadAnimation(IntroOne.this, R.anim.slide_right_out));
                tvTextMinor1.startAnimation(AnimationUtils.loadAnimation(IntroOne.this, R.anim.slide_left_out));

                // The running animations still draw the texts while they play, and hiding them now
                // keeps them from reappearing once the animations end.
                tvTextMajor1.setVisibility(View.INVISIBLE);
                tvTextMinor1.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(IntroOne.this, IntroTwo.class);
                        startActivity(i);

                        // Replaces the default transition for the launch just started with a fade.
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        finish();
                    }
                }, INTRO1_TIME_OUT);
            }
        });
    }
}
