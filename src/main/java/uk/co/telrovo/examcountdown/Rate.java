/*
 * Shows a prompt asking the user to rate the app, with a choice to open its store listing or to
 * close. Choosing to rate stores a rated flag of 1 in the shared preferences before opening the
 * listing. onResume closes the screen whenever that flag is already 1.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

// Asks the user to rate the app

public class Rate extends Activity {
	public static final String PREFS_NAME = "ExamPreferences";

	private SharedPreferences rateshpr;	
	private SharedPreferences.Editor rateshpred;

	int iRated;
	TextView tvTextMajorRate;
	TextView tvTextMinorRate;
	Button btnRate;
	Button btnNoThanks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rate);
		
		tvTextMajorRate = (TextView) findViewById(R.id.tvMajor1);
		tvTextMinorRate = (TextView) findViewById(R.id.tvMinor1);

		btnRate = (Button) findViewById(R.id.bnRate);
		btnNoThanks = (Button) findViewById(R.id.bnNoThanks);

		// shared preferences
		rateshpr = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
		rateshpred = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		iRated = rateshpr.getInt("rated", 0);

		btnNoThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Disabling stops a second tap while the screen closes; declining leaves the rated
				// flag unchanged.
				btnNoThanks.setEnabled(false);
				finish();
			}
		});

		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				btnRate.setEnabled(false);
				// set rated shared preference
				rateshpred.putInt("rated", 1);
				rateshpred.apply();

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=uk.co.telrovo.examcountdown"));
				// NO_HISTORY keeps the store page out of the back stack once the user leaves it,
				// and NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

  	 		// Re-read on each resume, so a flag set while this screen was in the background also
  	 		// closes it.
  	 		iRated = rateshpr.getInt("rated", 0);

  	 		if(iRated == 1)
  	 			finish();
	}
}
