/*
 * Lets the user pick a date for an entry and hands it back, joined with the entry's time, to the
 * application object. It takes the stored date, time and repeat values from the launching intent's
 * extras and seeds the date picker from the stored date. getDate rebuilds the date strings each
 * time the picker changes. Submit passes the stored date followed by the unchanged time to
 * setDate; Cancel closes without saving.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

//-------------------------------------------------------------------------------------------------
// Select date
//-------------------------------------------------------------------------------------------------
public class SelectDate extends Activity {
	
	DatePicker dpDt;
	// Date details
	int year;
	int month;
	int day;

	Button bnCancel;
	Button bnSubmit;
	
	String sDate;
	String sStoredDate;
	String sTime;
	String sRepeat;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_date); 
		
		// Get passed values
		Bundle extras = getIntent().getExtras();
		// Date, time and repeat are copied only when a date was passed.
		if (extras.getString("datevalue") != null) {
			sStoredDate = extras.getString("datevalue");
			sTime = extras.getString("timevalue");
			sRepeat = extras.getString("repeatevent");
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
		
		// Date picker
		dpDt = (DatePicker) findViewById(R.id.dtDate);
		// The stored date is read as year, month and day at fixed positions 0-4, 5-7 and 8-10, as
		// in a YYYY-MM-DD string.
		getDate(Integer.valueOf(sStoredDate.substring(0, 4)),
				Integer.valueOf(sStoredDate.substring(5, 7)),
				Integer.valueOf(sStoredDate.substring(8, 10)));
		
		// DatePicker counts months from 0, so month 6 goes in as 5, and the listener adds 1 back
		// before getDate stores it.
		dpDt.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {
    		
    		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    			getDate(year, monthOfYear+1, dayOfMonth);
    		}

    	});
		
	}

	// Store date and build date strings
	private void getDate(int iYear, int iMonth, int iDay) {
		
		// Get date
		year = iYear;
		month = iMonth;
		day = iDay;
		
		// Build date for data
		sStoredDate = year + "-";
		// Days and months below 10 get a leading zero: day 9 of month 6 gives a stored part of
		// -06-09 and a display string starting 09/06/, each ending in a space.
		if (day > 9)
			sDate = day + "";
		else
			sDate = "0" + day;
			
		if (month > 9) {
			sStoredDate += month + "-" + sDate + " " ;
			sDate += "/" + month + "/" + year + " ";
		}
		else {
			sStoredDate += "0" + month + "-" + sDate + " ";
			sDate += "/0" + month + "/" + year + " ";
		}
	}

}
