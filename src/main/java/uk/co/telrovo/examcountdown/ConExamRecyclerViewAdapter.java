/*
 * Binds a list of Exam objects to RecyclerView rows, filling each row's display views and a set of
 * text views that keep raw values for the row's click handler. onCreateViewHolder inflates one row
 * layout and gives the holder the same list reference. onBindViewHolder formats the date, splits
 * name and subject, and looks up icon and colour drawables by name at runtime. Per-row values pass
 * through instance fields that are overwritten on every bind, so they only hold the last bound
 * row.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.text.DateFormatSymbols;
import java.util.List;

public class ConExamRecyclerViewAdapter extends RecyclerView.Adapter<ConExamRecyclerViewHolders> implements Filterable {

    int imageResource;
    int colourResource;

    private List<Exam> exams;
    private Context context;

    String strImage;
    String strColour;
    String examImage;
    String examColour;

    String sExamDate;
    String eShowYr;
    String sDoneName;

    int iYears;
    int iDays;
    int iHours;
    int iMinutes;
    int iFuture;

    public static final int SECOND = 1000;
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * 60 * 1000;
    public static final long DAY = 24 * 60 * 60 * 1000;


    public ConExamRecyclerViewAdapter(Context context, List<Exam> exams) {
        this.exams = exams;
        this.context = context;
    }

    @Override
    public ConExamRecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_exam_list_item, parent, false);
        ConExamRecyclerViewHolders rcv = new ConExamRecyclerViewHolders(layoutView, exams);
        return rcv;
    }

    @Override
    public void onBindViewHolder(ConExamRecyclerViewHolders holder, int position) {

        // The "following" string is looked up by name in the app package, so it must exist there:
        // getIdentifier returns 0 for an unknown name, and getString(0) throws.
        int idFollow = context.getResources().getIdentifier("following", "string", "uk.co.telrovo.examcountdown");
        String doneFollow = context.getResources().getString(idFollow);

        sExamDate = this.exams.get(position).getDate();
        eShowYr = this.exams.get(position).getShowYears();

        holder.examId.setText(String.valueOf(this.exams.get(position).getId()));

        // The stored date must hold the year at characters 0-3, the month at 5-6 and the day at
        // 8-9, with an optional time at 11-15. Integer.valueOf drops leading zeros, so "03"
        // becomes 3.
        int examDay = Integer.valueOf(sExamDate.substring(8, 10));
        String examMonth = getDateMonth(Integer.valueOf(sExamDate.substring(5, 7)));
        int examYear = Integer.valueOf(sExamDate.substring(0, 4));

        //Set exam date - only shown when it has a time component
        if (sExamDate.length() >= 16) {
                holder.examDate.setText(Integer.toString(examDay) + " " + examMonth.substring(0, 3) + " " + Integer.toString(examYear) + " " + sExamDate.substring(11, 16));
        } else {
            holder.examDate.setText("");
        }

        String sSubName = this.exams.get(position).getName();
        String sSubject = this.exams.get(position).getSubject();

        // With a subject present, the subject goes in examName and the exam name in examSubject.
        // Otherwise only examSubjectOnly shows the name. The holder's onClick tests examSubject to
        // undo this, so both sides must stay in step.
        if (sSubject.length() > 0) {
            holder.examName.setText(sSubject);
            holder.examSubject.setText(sSubName);
            holder.examSubjectOnly.setText("");
        } else {
            holder.examName.setText("");
            holder.examSubject.setText("");
            holder.examSubjectOnly.setText(sSubName);
        }

        // The holder reads these views back on click, so the full unformatted date is kept here
        // alongside the formatted one.
        holder.examHoldDate.setText(this.exams.get(position).getDate());
        holder.examScore.setText(this.exams.get(position).getScore());
        holder.examNotes.setText(this.exams.get(position).getNotes());
        holder.examPublic.setText(this.exams.get(position).getPublicExam());
        holder.examDynLink.setText(this.exams.get(position).getDynLink());
        holder.examAlert.setText(this.exams.get(position).getAlertString());

        // Only an exact "Y" counts as followed, and any other value clears both views. The HTML
        // entity renders as a check mark.
        if (this.exams.get(position).getFollow().equals("Y")) {
            holder.examFollow.setText(doneFollow);
            holder.examFollowIndicator.setText(Html.fromHtml("&#x2713"));
        } else {
            holder.examFollow.setText("");
            holder.examFollowIndicator.setText("");
        }

        strImage = this.exams.get(position).getIcon();
        strColour = this.exams.get(position).getColour();

        holder.examColour.setText(strColour);
        holder.examIcon.setText(strImage);
        // The drawable name is the icon's first two characters, then "low", then the icon from
        // index 1 on, so the character at index 1 appears twice: "abc" becomes "ab" + "low" + "bc"
        // = "ablowbc". An icon shorter than two characters makes substring throw.
        examImage = strImage.substring(0, 2) + "low" + strImage.substring(1);
        examColour = "col_" + strColour;

        // getIdentifier returns 0 when no drawable has that name; the image and background are
        // then cleared, so a recycled row shows none of the previous exam's.
        imageResource = context.getResources().getIdentifier(examImage, "drawable", context.getPackageName());
        colourResource = context.getResources().getIdentifier(examColour, "drawable", context.getPackageName());

        if (imageResource != 0) {
            holder.ivIcon.setImageResource(imageResource);
        } else {
            holder.ivIcon.setImageDrawable(null);
        }

        if (colourResource != 0) {
            holder.ivCell.setBackgroundResource(colourResource);
        } else {
            holder.ivCell.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        // The count reads the shared list directly, so list changes only reach the screen once the
        // adapter is notified.
        return this.exams.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    //Takes a number and returns a month name (1 returns January, etc.)
    public String getDateMonth(int mnth){
        // mnth must be 1 or more, because 0 indexes -1 and throws. Names come from the default
        // locale, so the three-letter cut in onBindViewHolder follows that locale's spelling.
        return new DateFormatSymbols().getMonths()[mnth-1];
    }
}
