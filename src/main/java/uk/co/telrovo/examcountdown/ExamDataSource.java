/*
 * Wraps the local exam table: construct it, call open() to get a writable database, then insert or
 * read rows, and call close() when done. Every insert and query goes through the database field,
 * which stays null until open(), so calling them first throws NullPointerException. insertExam
 * writes a partial row and returns its row id, create copies every column from an Exam, and
 * findAll reads all rows back into Exam objects.
 */
package uk.co.telrovo.examcountdown;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExamDataSource {
    public static final String LOGTAG = "ExamCountdown";
    private String sDateNow;

    SQLiteOpenHelper dbhelper;
    SQLiteDatabase database;

    /**
     * This is the column list for findAll's query. cursorToList looks each column up by name, so
     * this order is not relied on.
     */
    private static final String[] allColumns = {
            ExamCountdownDBOpenHelper.EXAM_COLUMN_ID,
            ExamCountdownDBOpenHelper.EXAM_COLUMN_NAME,
            ExamCountdownDBOpenHelper.EXAM_COLUMN_SUBJECT,
            ExamCountdownDBOpenHelper.EXAM_COLUMN_DATE,
            ExamCountdownDBOpenHelper.EXAM_COLUMN_COLOUR,
            ExamCountdownDBOpenHelper.EXAM_COLUMN_ICON,
            ExamCountdownDBOpenHelper.EXAM_COLUMN_NOTES
    };

    public ExamDataSource(Context context) {
        dbhelper = new ExamCountdownDBOpenHelper(context);
    }

    public void open() {
        Log.i(LOGTAG, "Database opened");
        database = dbhelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the database from open(), and open() can be called again
     * afterwards.
     */
    public void close() {
        Log.i(LOGTAG, "Database closed");
        dbhelper.close();
    }

    /**
     * Leaves ExamNotes NULL and lets ExamId autoincrement. Returns the new row id, or -1 if SQLite
     * reports an error.
     */
    public long insertExam(String name, String sub, String date, int colour, int icon) {
        ContentValues values = new ContentValues();

        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_NAME, name);
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_SUBJECT, sub);
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_DATE, date);
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_COLOUR, colour);
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_ICON, icon);

        return database.insert(ExamCountdownDBOpenHelper.TABLE_EXAMS, null, values);
    }
    /**
     * Writes the exam's own id into ExamId. A null id lets SQLite assign one, while an id already
     * in the table makes the insert fail. The same exam object is returned unchanged whatever the
     * insert returns.
     */
    public Exam create(Exam exam){
        ContentValues values = new ContentValues();
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_ID, exam.getId());
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_NAME, exam.getName());
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_SUBJECT, exam.getSubject());
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_DATE, exam.getDate());
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_COLOUR, exam.getColour());
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_ICON, exam.getIcon());
        values.put(ExamCountdownDBOpenHelper.EXAM_COLUMN_NOTES, exam.getNotes());
        database.insert(ExamCountdownDBOpenHelper.TABLE_EXAMS, null, values);
        return exam;
    }

    public List<Exam> findAll() {
        // There is no selection or ordering, so all rows come back in SQLite's order. The cursor
        // is closed once the rows are copied.
        Cursor cursor = database.query(ExamCountdownDBOpenHelper.TABLE_EXAMS, allColumns, null, null, null, null, null);
        Log.i(LOGTAG, "Returned " + cursor.getCount() + " rows");
        List<Exam> examlist = cursorToList(cursor);
        cursor.close();
        return examlist;
    }

    private List<Exam> cursorToList(Cursor cursor) {
        List<Exam> examlist = new ArrayList<Exam>();

        // A cursor starts before the first row, so moveToNext alone visits every row. An empty
        // result gives an empty list, never null.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Exam exam = new Exam();
                // getString on the INTEGER id gives its decimal text, so id 5 becomes "5" and fits
                // Exam's string fields.
                exam.setId(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_ID)));
                exam.setName(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_NAME)));
                exam.setSubject(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_SUBJECT)));
                exam.setIcon(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_ICON)));
                exam.setColour(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_COLOUR)));
                exam.setDate(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_DATE)));
                exam.setNotes(cursor.getString(cursor.getColumnIndex(ExamCountdownDBOpenHelper.EXAM_COLUMN_NOTES)));
                examlist.add(exam);
            }
        }
        return examlist;
    }
}
