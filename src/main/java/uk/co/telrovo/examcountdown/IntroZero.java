/*
 * Shows the intro0 screen without a title bar. Skip opens IntroFive and finishes at once. Continue
 * slides both text views out, waits INTRO0_TIME_OUT milliseconds, then opens IntroOne with a fade
 * and finishes.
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

public class IntroZero extends Activity {
    Button bnContinueZero, bnSkipZero;
    private static int INTRO0_TIME_OUT = 850;
    TextView tvTextMajor, tvTextMinor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro0);
        tvTextMajor = (TextView)findViewById(R.id.tvMajor);
        tvTextMinor = (TextView)findViewById(R.id.tvMinor);

        bnContinueZero = (Button)findViewById(R.id.bnContinue0);
        bnSkipZero = (Button) findViewById(R.id.bnSkip0);

        bnSkipZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first means a repeated tap before finish takes effect cannot start
                // IntroFive a second time.
                bnSkipZero.setEnabled(false);

                Intent i = new Intent(IntroZero.this, IntroFive.class);
                startActivity(i);

                finish();
            }
        });
        bnContinueZero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled on the first tap, otherwise each tap during the 850 ms wait would post
                // another runnable and start IntroOne again.
                bnContinueZero.setEnabled(false);

                tvTextMajor.startAnimation(AnimationUtils.loadAnimation(IntroZero.this, R.anim.slide_right_out));
                tvTextMinor.startAnimation(AnimationUtils.loadAnimation(IntroZero.this, R.anim.slide_left_out));

                tvTextMajor.setVisibility(View.INVISIBLE);
                tvTextMinor.setVisibility(View.INVISIBLE);

                // new Handler() binds to the calling thread's looper, here the UI thread, so run()
                // executes there after the delay.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(IntroZero.this, IntroOne.class);
                        startActivity(i);

                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        // Finishing removes this screen from the task, so Back from IntroOne does
                        // not return here.
                        finish();
                    }
                }, INTRO0_TIME_OUT);
            }
        });
    }
}
