/*
 * Defines the local SQLite file examcountdown.db and its single exam table, whose column constants
 * ExamDataSource uses in its queries. SQLiteOpenHelper calls onCreate the first time the file is
 * opened, and calls onUpgrade when DATABASE_VERSION is higher than the stored version. The upgrade
 * drops the table and rebuilds it, so every stored exam is lost.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ExamCountdownDBOpenHelper extends SQLiteOpenHelper {

    private static final String LOGTAG = "ExamCountdown";
    private static final String DATABASE_NAME = "examcountdown.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_EXAMS = "exam";
    public static final String EXAM_COLUMN_ID = "ExamId";
    public static final String EXAM_COLUMN_NAME = "ExamName";
    public static final String EXAM_COLUMN_SUBJECT = "ExamSubject";
    public static final String EXAM_COLUMN_DATE = "ExamDate";
    public static final String EXAM_COLUMN_COLOUR = "ExamColour";
    public static final String EXAM_COLUMN_ICON = "ExamIcon";
    public static final String EXAM_COLUMN_NOTES = "ExamNotes";

    /**
     * ExamId autoincrements, so a row inserted without an id gets the next unused one. Colour and
     * icon are declared INT, and SQLite's integer affinity turns numeric strings into integers and
     * keeps any other text as it is.
     */
    private static final String EXAM_TABLE_CREATE =

                    "CREATE TABLE IF NOT EXISTS " + TABLE_EXAMS + " (" + EXAM_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + EXAM_COLUMN_NAME + " TEXT, " + EXAM_COLUMN_SUBJECT + " TEXT, " + EXAM_COLUMN_DATE + " TEXT, "
                    + EXAM_COLUMN_COLOUR + " INT, " + EXAM_COLUMN_ICON + " INT, " + EXAM_COLUMN_NOTES + " TEXT "
                    + " )";

    public ExamCountdownDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(EXAM_TABLE_CREATE);
        Log.i(LOGTAG, "Tables have been created for Exam Countdown");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXAMS);
        onCreate(db);
        Log.i(LOGTAG, "Upgrade for exam countdown");
    }
}
