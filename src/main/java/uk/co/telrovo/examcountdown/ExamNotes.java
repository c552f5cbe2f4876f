/*
 * Shows one exam's notes from the Firebase database node userexams/<user>/<exam id>/examnotes in a
 * text box, and writes the edited text back there. The exam id comes from the application object
 * and the user id from shared preferences. When the myexam preference is "N", the box is disabled
 * and the contact's node is read instead. onResume first shows the note cached in the application
 * object, and the one-time database read replaces it when it arrives. Saving updates both the
 * database and that cache before the screen closes.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

public class ExamNotes extends Activity {
    private FirebaseDatabase notefiredatabase;
    private DatabaseReference firebaseReference;
    EditText etExamNotes;
    public static final String PREFS_NAME = "ExamPreferences";
    private SharedPreferences shprnotes;
    private SharedPreferences.Editor shprednotes;
    /**
     * One-time read of the exam node, kept so onStop can detach it if it has not fired yet.
     */
    private ValueEventListener notesListener;
    String sUser;
    String sExNum;
    String sMyNotes;
    String sNotes;
    Button btnNotesCancel;
    Button btnNotesUpdate;
    Resources r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exam_notes);
        r = getResources();
        etExamNotes = (EditText) findViewById(R.id.etNotes);
        // Mode 0 is MODE_PRIVATE, so this reader and the editor below use the same preferences
        // file.
        shprnotes = getSharedPreferences(PREFS_NAME, 0);
        shprednotes = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        sUser = shprnotes.getString("userid", "");
        // A missing myexam entry defaults to "N", so the notes open read-only unless the entry
        // holds another value.
        sMyNotes = shprnotes.getString("myexam", "N");
        sExNum = ((ExamCountdown) getApplication()).getExamId();
        etExamNotes = (EditText) findViewById(R.id.etNotes);

        // Read-only notes are a contact's: they are read from the contact's node.
        if (sMyNotes.equals("N")) {
            etExamNotes.setEnabled(false);
            sUser = shprnotes.getString("contactid", "");
        }

        // After the process is recreated the application object holds no exam id: with no exam to
        // hold notes for, the screen closes.
        if (sExNum == null) {
            finish();
            return;
        }
        notefiredatabase = DatabaseUtil.getDatabase();
        // The path is userexams/<user>/<exam id>, and its examnotes child is used by both the read
        // and the save.
        firebaseReference = notefiredatabase.getReference("userexams/"+sUser).child(sExNum);
        notesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null when the node has no examnotes child, and the box then shows
                // empty text; the hint is cleared either way.
                sNotes = dataSnapshot.child("examnotes").getValue(String.class);
                etExamNotes.setHint("");
                etExamNotes.setText(sNotes);
            }

            // Without the stored note nothing may overwrite it, so the screen closes.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                ExamNotes.this.finish();
            }
        };

        if (sUser != null && sExNum != null) {
            // The result is delivered on the main thread after onResume has run, so the stored
            // note replaces the cached one.
            firebaseReference.addListenerForSingleValueEvent(notesListener);
        }

        btnNotesCancel = (Button) findViewById(R.id.bnNotesCancel);
        btnNotesCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ExamNotes.this.finish();
            }
        });

        btnNotesUpdate = (Button) findViewById(R.id.bnNotesSubmit);
        btnNotesUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                sNotes = etExamNotes.getText().toString();
                // The dialog title and message are looked up by resource name at run time.
                int note_id = r.getIdentifier("note", "string", "uk.co.telrovo.examcountdown");
                String note = r.getString(note_id);
                int note_1000_id = r.getIdentifier("note_1000", "string", "uk.co.telrovo.examcountdown");
                String note1000 = r.getString(note_1000_id);
                // The limit is 1000 characters. With 1001, the dialog shows and the screen stays
                // open with the text intact for shortening; exactly 1000 is saved.
                if (sNotes.length() > 1000) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExamNotes.this);
                    builder.setTitle(note);
                    builder.setMessage(note1000);
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
                else {
                    // The write is issued without waiting for its result, and the screen closes
                    // straight after.
                    firebaseReference.child("examnotes").setValue(sNotes);
                    ((ExamCountdown) ExamNotes.this.getApplication()).setNote(sNotes);
                    ExamNotes.this.finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Stores 1 under currfrag each time the screen comes forward; apply writes the preferences
        // in the background.
        shprednotes.putInt("currfrag",1);
        shprednotes.apply();

        // This is the note cached by an earlier save; null means none is cached, and the box is
        // then left as it is.
        String sOldNote = ((ExamCountdown) ExamNotes.this.getApplication()).getNote();
        if (sOldNote != null) {
            etExamNotes.setText(sOldNote);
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
        // notesListener stays null when onCreate closed the screen early, and firebaseReference is
        // then null too, so this check guards both.
        if (notesListener != null) {
            firebaseReference.removeEventListener(notesListener);
        }
    }
}
