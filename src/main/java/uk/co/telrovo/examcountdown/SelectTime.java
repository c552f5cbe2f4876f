/*
 * Lets the user pick a time for an entry and hands it back, after the entry's date, to the
 * application object. The incoming time extra is read as two-digit hours and minutes and seeds
 * getTime. getTime builds a 24-hour HH:MM string and moves the picker to match, and the picker's
 * change listener sends later changes through getTime too. Submit passes the stored date followed
 * by that string to setDate; Cancel closes without saving.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

//-------------------------------------------------------------------------------------------------
//Select time
//-------------------------------------------------------------------------------------------------
public class SelectTime extends Activity {
	
	TimePicker tpTm;

	// Time details
	int hrs;
	int mins;
	int iAMPM;

	String sTime;
	/**
	 * Cleared while getTime moves the picker itself, so the change listener ignores those updates
	 * instead of calling getTime again.
	 */
	Boolean bUpdate = true;
	
	Button bnCancel;
	Button bnSubmit;
	
	String sStoredDate;
	String sRepeat;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_time);
		
		tpTm = (TimePicker) findViewById(R.id.tpTime);
		// The picker shows a 12-hour clock, but it still reports hours from 0 to 23 and is set
		// with them below.
		tpTm.setIs24HourView(false);
		 
		tpTm.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		   {
		        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		        {
		        	if(bUpdate)
		        		getTime(hourOfDay, minute);
		        }
		    });
		
		// Get passed values
		Bundle extras = getIntent().getExtras();
		if (extras.getString("timevalue") != null) {
			sStoredDate = extras.getString("datevalue");
			sTime = extras.getString("timevalue");
			sRepeat = extras.getString("repeatevent");		
			// Positions 0-2 and 3-5 assume an HH:MM time.
			getTime(Integer.valueOf(sTime.substring(0, 2)),
					Integer.valueOf(sTime.substring(3, 5)));
		}
		
		bnCancel = (Button) findViewById(R.id.bnCancel);
		bnCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
				finish();
			}
		});

		bnSubmit = (Button) findViewById(R.id.bnSubmit);
		bnSubmit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
				// Save
				((ExamCountdown) getApplication()).setDate(sStoredDate + sTime); 
				finish();
			}
		});
		
	}

	// Store time and build time string
	private void getTime(int iHrs, int iMins) {
		// Get time
		hrs = iHrs;
		mins = iMins;
		
		// Hours from 12 up are written as they are and hours below 10 get a leading zero, so the
		// string stays 24-hour: 13 and 5 give 13:05, 9 and 30 give 09:30, and 0 and 7 give 00:07.
		if(hrs>=12)
			iAMPM=1;
		else
			iAMPM=0;
	
		if (iAMPM == 1){
			if(hrs<12)
				hrs+=12;
				sTime = hrs + ":";
		}
		else {
			if (hrs == 0) {
				sTime = "00:";
			} 
			else {
				if (hrs < 10)
					sTime = "0" + hrs + ":";
				else
					sTime = hrs + ":";
			}
		}
		if (mins > 9)
			sTime += mins;
		else
			sTime += "0" + mins;

		// Update picker without reacting to its change listener
		bUpdate = false;
		
		tpTm.setCurrentHour(hrs);
		tpTm.setCurrentMinute(mins);

		bUpdate = true;

	}

}
