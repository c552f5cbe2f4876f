/*
 * Cancels alarms for notification request codes that are no longer in use, then moves on to the
 * main screen. On creation it reads two counts from the shared preferences. When the new count is
 * below the old one, a background thread walks the request codes between them. For each code it
 * posts a cancel and a progress update to the main thread through a Handler, then pauses 200 ms.
 * When the walk ends, or when there is nothing to cancel, it stores the new count as the old one,
 * writes 1 as the current fragment and starts MainActivity before finishing.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

//--------------------------------------------------------------------------------------------------------------------------------------
// Cancel old notifications
//--------------------------------------------------------------------------------------------------------------------------------------
public class OldIntents extends Activity {
	private int progressStatus = 0;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there and may
	 * update the progress bar and text view.
	 */
	private Handler handler = new Handler();
    Intent notifIntent;
	AlarmManager almManager;
	// declare shared preferences
	public static final String PREFS_NAME = "ExamPreferences";
	private SharedPreferences oldintentshpr;	
	private SharedPreferences.Editor oldintentshpred;
	int iNumOldNotifications;
	int iNumNewNotifications;

	private ProgressBar pbPercent;
	private TextView tvPercent;
	int iPercValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oldintents);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		pbPercent = (ProgressBar) findViewById(R.id.pBar);
		tvPercent = (TextView) findViewById(R.id.tvPercentage);

		// shared preferences
		oldintentshpr = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		oldintentshpred = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		
		// Every pending intent looked up below is built from this one intent, so the request code
		// alone tells them apart.
		notifIntent = new Intent(OldIntents.this.getApplicationContext(), NotificationReceiver.class);

		almManager = (AlarmManager) (OldIntents.this.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
		
		iNumOldNotifications = oldintentshpr.getInt("oldnotificationno", 0);
		iNumNewNotifications = oldintentshpr.getInt("newnotificationno", 0);

		// Set colour for the progress bars.
		pbPercent.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		pbPercent.setScaleY(1f);

		// Both counts are the next unused id, so only request codes from the new count up to the
		// old one need cancelling; with nothing to cancel it goes straight on.
		if (iNumNewNotifications < iNumOldNotifications)
		{
			// Taking the code before adding one visits request codes new through old - 1.
			progressStatus = iNumNewNotifications;

			new Thread(new Runnable() {
				public void run() {
					while (progressStatus < iNumOldNotifications) {
						// Taken now: the posted cancel may run after the loop has moved on.
						final int iRequestCode = progressStatus;
						progressStatus += 1;
						// Share of the range done so far: with new 3 and old 7, the first pass
						// gives 100*(4-3)/(7-3) = 25 and the last gives 100; the divisor cannot be
						// zero because this only runs when new is below old.
						iPercValue = 100*(progressStatus - iNumNewNotifications)/(iNumOldNotifications - iNumNewNotifications);
						// Copied for the posted runnable, since iPercValue keeps changing while
						// the loop goes on.
						final int iPercNow = iPercValue;
					
						handler.post(new Runnable() {
							public void run() {

								// With FLAG_NO_CREATE the lookup returns null when no matching
								// pending intent exists, so only codes still registered are
								// cancelled and none is created just to be cancelled.
								if (PendingIntent.getBroadcast(OldIntents.this.getApplicationContext(), iRequestCode, notifIntent, PendingIntent.FLAG_NO_CREATE) != null)
								{
                                    almManager.cancel(PendingIntent.getBroadcast(OldIntents.this.getApplicationContext(), iRequestCode, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT));
								}
								pbPercent.setProgress(iPercNow);
								tvPercent.setText(iPercNow + " %");
							}
						});
						// Spaces the steps so the bar visibly advances; an interrupt is only
						// logged and the loop carries on.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					//  display fragment
					if(progressStatus == iNumOldNotifications)
					{
						// Saving new as old leaves equal counts for the next run, so the same
						// range is not walked again unless the counts change.
						oldintentshpred.putInt("oldnotificationno", iNumNewNotifications);
						oldintentshpred.putInt("currfrag", 1);
						oldintentshpred.apply();
						
						Intent intent = new Intent(OldIntents.this, MainActivity.class);
						startActivity(intent);
						finish();	
					}
				}
			}).start();
		}
		else
		{
			// The same hand-off as at the end of the walk, done at once when the new count is not
			// below the old one.
			oldintentshpred.putInt("oldnotificationno", iNumNewNotifications);
			oldintentshpred.putInt("currfrag", 1);
			oldintentshpred.apply();

			Intent intent = new Intent(OldIntents.this, MainActivity.class);
			startActivity(intent);
			finish();	
		}
	}
}
