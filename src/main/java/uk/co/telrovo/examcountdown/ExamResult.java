/*
 * Edits the result of one exam, stored in the examscore child of userexams/<user>/<exam id> in the
 * Firebase database. The user id comes from shared preferences and the exam id from the
 * application object. The screen is held in portrait. onResume first shows the score cached in the
 * application object, then the one-time read fills in the stored value. Submitting writes the text
 * to the database and the cache and closes the screen.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ExamResult extends Activity {
    private FirebaseDatabase resfiredatabase;
    private DatabaseReference resfirebaseReference;
    public static final String PREFS_NAME = "ExamPreferences";
    private SharedPreferences sharedprres;
    private SharedPreferences.Editor sharedpredres;
    String sResult;
    String sResUser;
    String sResExNum;
    Button bResCancel;
    Button btnResSubmit;
    EditText etExamResult;
    private ValueEventListener resultListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_result);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedprres = getSharedPreferences(PREFS_NAME,0);
        sharedpredres = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Unlike the notes screen, the result is always read from and written to the user's own
        // node.
        sResUser = sharedprres.getString("userid", "");
        sResExNum = ((ExamCountdown)getApplication()).getExamId();

        bResCancel = (Button) findViewById(R.id.bnResultCancel);
        bResCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ExamResult.this.finish();
            }
        });

        btnResSubmit = (Button) findViewById(R.id.bnResultSubmit);
        etExamResult = (EditText) findViewById(R.id.etRes);

        // After the process is recreated the application object holds no exam id: with no exam to
        // give a result to, the screen closes.
        if (sResExNum == null) {
            finish();
            return;
        }
        resfiredatabase = DatabaseUtil.getDatabase();
        resfirebaseReference = resfiredatabase.getReference("userexams/"+sResUser).child(sResExNum);
        resultListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                sResult = dataSnapshot.child("examscore").getValue(String.class);
                etExamResult.setText(sResult);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        if (sResUser != null && sResExNum != null) {
            // The result is delivered on the main thread after onResume, so the stored score
            // replaces the cached one.
            resfirebaseReference.addListenerForSingleValueEvent(resultListener);
        }

        btnResSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Any text is saved, including an empty string, and no length limit is checked
                // here.
                sResult = etExamResult.getText().toString();
                resfirebaseReference.child("examscore").setValue(sResult);
                ((ExamCountdown) ExamResult.this.getApplication()).setExamScore(sResult);
                ExamResult.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Stores 1 under currfrag each time the screen comes forward, as the notes screen does.
        sharedpredres.putInt("currfrag",1);
        sharedpredres.apply();
        // This is the score cached by an earlier submit; null leaves the box as it is.
        String sOldResult = ((ExamCountdown)this.getApplication()).getExamScore();
        if (sOldResult != null) {
            etExamResult.setText(sOldResult);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // resultListener stays null when onCreate closed the screen early, and the reference is
        // then null too, so this check guards both.
        if (resultListener != null) {
            resfirebaseReference.removeEventListener(resultListener);
        }
    }
}
