/*
 * Binds a list of exams to rows that show either a countdown or a completed mark, plus each exam's
 * other fields as text that the row holder later passes on. For each row, onBindViewHolder stores
 * the exam's date and show-years flag in fields and calls getTimeDiff. getTimeDiff parses the
 * date, picks the target date and calls daysBetweenDates, which leaves signed year, day, hour and
 * minute counts in further fields. onBindViewHolder then reads those fields to choose the number
 * and unit label. These shared fields therefore hold only the row most recently bound.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ExamRecyclerViewAdapter extends RecyclerView.Adapter<ExamRecyclerViewHolders> {
    private List<Exam> exams;
    private Context context;
    /**
     * These are the millisecond lengths of each unit: MINUTE is 60000, HOUR 3600000 and DAY
     * 86400000.
     */
    public static final int SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    /**
     * Filled for the row being bound: iYears by getTimeDiff, the rest by daysBetweenDates;
     * negative values mean the target time has passed.
     */
    int iYears;
    int iDays;
    int iHours;
    int iMinutes;
    /**
     * Set by getTimeDiff: 0 when the exam date is now or later, 1 when it has passed.
     */
    int iFuture;
    String sDoneName;
    String sExamDate;
    String eShowYr;
    String strImage;
    String strColour;
    /**
     * Date parts parsed from sExamDate by getTimeDiff, with the month counted from 1.
     */
    int day;
    int month;
    int year;
    int hour;
    int minute;
    String examImage;
    String examColour;
    int imageResource;
    int colourResource;
    String examTitle;
    String examSubject;

    public ExamRecyclerViewAdapter(Context context, List<Exam> exams) {
        this.exams = exams;
        this.context = context;
    }

    @Override
    public ExamRecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.exam_list_item, parent, false);
        ExamRecyclerViewHolders rcv = new ExamRecyclerViewHolders(layoutView, exams);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final ExamRecyclerViewHolders holder, int position) {

        // These two fields must be set before getTimeDiff, which reads them and fills the count
        // fields used below.
        sExamDate = exams.get(position).getDate();
        eShowYr = exams.get(position).getShowYears();
        getTimeDiff();

        holder.examId.setText(String.valueOf(exams.get(position).getId()));
        String sEName = exams.get(position).getName();
        String sESub = exams.get(position).getSubject();
        // With a subject, the subject goes in examName and the name in examSubject, leaving
        // examSubjectOnly empty. Without one, only examSubjectOnly gets the name. The holder's
        // click handler tells the two cases apart by whether examSubject is empty.
        if (sESub.length() > 0) {
            holder.examName.setText(sESub);
            holder.examSubject.setText(sEName);
            holder.examSubjectOnly.setText("");
        }
        else {
            holder.examName.setText("");
            holder.examSubject.setText("");
            holder.examSubjectOnly.setText(sEName);
        }
        holder.examHoldDate.setText(exams.get(position).getDate());
        holder.examScore.setText(exams.get(position).getScore());
        holder.examNotes.setText(exams.get(position).getNotes());
        holder.examPublic.setText(exams.get(position).getPublicExam());
        holder.examDynLink.setText(exams.get(position).getDynLink());
        holder.examAlert.setText(exams.get(position).getAlertString());

        strImage = exams.get(position).getIcon();
        strColour = exams.get(position).getColour();
        holder.examColour.setText(strColour);
        holder.examIcon.setText(strImage);

        examImage =  strImage.substring(0,2)+"low"+strImage.substring(1);
        // A colour of "blue" looks up the drawable col_blue.
        examColour = "col_"+strColour; // Prefix colour
        imageResource = context.getResources().getIdentifier(examImage , "drawable",context.getPackageName()); // needs the package context.getPackageName()
        colourResource = context.getResources().getIdentifier(examColour, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has the name, and the view is then left
        // unchanged.
        if (imageResource !=0){
            holder.ivIcon.setImageResource(imageResource);
        }
        if(colourResource !=0) {
            holder.ivCell.setBackgroundResource(colourResource);
        }
        int i_done = 0;

        // Labels are resolved by name from the app's own package, so they follow the device
        // language.
        i_done = context.getResources().getIdentifier("done", "string", "uk.co.telrovo.examcountdown");
        sDoneName = context.getResources().getString(i_done);
        String sYears, sUntil, sComp;
        int i_years = context.getResources().getIdentifier("years", "string", "uk.co.telrovo.examcountdown");
        sYears = context.getResources().getString(i_years);
        int i_year = context.getResources().getIdentifier("year", "string", "uk.co.telrovo.examcountdown");
        String sYear = context.getResources().getString(i_year);
        int i_days = context.getResources().getIdentifier("days", "string", "uk.co.telrovo.examcountdown");
        String sDays = context.getResources().getString(i_days);
        int i_day = context.getResources().getIdentifier("day", "string", "uk.co.telrovo.examcountdown");
        String sDay = context.getResources().getString(i_day);
        int i_hours = context.getResources().getIdentifier("hours", "string", "uk.co.telrovo.examcountdown");
        String sHours = context.getResources().getString(i_hours);
        int i_hour = context.getResources().getIdentifier("hour", "string", "uk.co.telrovo.examcountdown");
        String sHour = context.getResources().getString(i_hour);
        int i_minutes = context.getResources().getIdentifier("minutes", "string", "uk.co.telrovo.examcountdown");
        String sMins = context.getResources().getString(i_minutes);
        int i_minute = context.getResources().getIdentifier("minute", "string", "uk.co.telrovo.examcountdown");
        String sMinute = context.getResources().getString(i_minute);
        int i_since = context.getResources().getIdentifier("since", "string", "uk.co.telrovo.examcountdown");
        context.getResources().getString(i_since);
        int i_until = context.getResources().getIdentifier("until", "string", "uk.co.telrovo.examcountdown");
        sUntil = context.getResources().getString(i_until);
        int i_completed = context.getResources().getIdentifier("completed", "string", "uk.co.telrovo.examcountdown");
        sComp = context.getResources().getString(i_completed);

        // Unit label shown next to the time value
        String sTimeType = sMins;
        // Branches run from the largest unit to the smallest, first for time ahead and then, with
        // absolute values, for time passed, so the first nonzero unit wins. For example, iYears 0,
        // iDays 0 and iHours 5 shows 5 with the hours label, and iYears 0 with iDays -3 shows 3
        // with the days label.
        if (iYears > 1) {
            holder.examTime.setText(Integer.toString(iYears));
            sTimeType = sYears;
        }
        else if (iYears == 1)  {
            holder.examTime.setText("1");
            sTimeType = sYear;
        }
        else if (iDays > 1 && iYears == 0) {
            holder.examTime.setText(Integer.toString(iDays));
            sTimeType = sDays;
        }
        else if (iDays == 1 && iYears == 0) {
            holder.examTime.setText("1");
            sTimeType = sDay;
        }
        else if (iHours > 1 && iYears == 0) {
            holder.examTime.setText(Integer.toString(iHours));
            sTimeType = sHours;
        }
        else if (iHours == 1 && iYears == 0)  {
            holder.examTime.setText("1");
            sTimeType = sHour;
        }
        else if (iMinutes > 1 && iYears == 0 ) {
            holder.examTime.setText(Integer.toString(iMinutes));
        }
        else if (iMinutes > 0 && iYears == 0) {
            holder.examTime.setText(Integer.toString(iMinutes));
            sTimeType = sMinute;
        }
        else if (iYears < -1) {
            holder.examTime.setText(Integer.toString(Math.abs(iYears)));
            sTimeType = sYears;
        }
        else if (iYears == -1)  {
            holder.examTime.setText("1");
            sTimeType = sYear;
        }
        else if (iDays < -1) {
            holder.examTime.setText(Integer.toString(Math.abs(iDays)));
            sTimeType = sDays;
        }
        else if (iDays == -1) {
            holder.examTime.setText("1");
            sTimeType = sDay;
        }
        else if (iHours < -1) {
            holder.examTime.setText(Integer.toString(Math.abs(iHours)));
            sTimeType = sHours;
        }
        else if (iHours == -1) {
            holder.examTime.setText("1");
            sTimeType = sHour;
        }
        else if (iMinutes < -1) {
            holder.examTime.setText(Integer.toString(Math.abs(iMinutes)));
        }
        else {
            holder.examTime.setText(Integer.toString(Math.abs(iMinutes)));
            sTimeType = sMinute;
        }

        // A passed exam shows its score, or a check mark when the score is null or empty, labelled
        // as completed. Otherwise the label reads the unit followed by the until text.
        if (iFuture == 1) {
            String sRes = exams.get(position).getScore();

            if (sRes != null) {
                if (sRes.length() > 0) {
                    holder.examTime.setText(sRes);
                }
                else {
                    holder.examTime.setText(Html.fromHtml("&#x2713"));
                }
            }
            else {
                holder.examTime.setText(Html.fromHtml("&#x2713"));
            }
            holder.examTimeType.setText(sComp);
        }
        else {
            holder.examTimeType.setText(sTimeType + " " + sUntil);
        }

        if (sExamDate.length() >= 16) {
            // For a string of the form yyyy-MM-dd HH:mm, the month becomes the first three letters
            // of its full name in the device locale (Jun in English for 06), and the time is
            // copied from positions 11 to 16.
            holder.examDate.setText(Integer.toString(day) + " " + getMonth(month).substring(0, 3) + " " + Integer.toString(year) + " " + sExamDate.substring(11, 16));
        }
    }

    @Override
    public int getItemCount() {
        return this.exams.size();
    }

    /**
     * Reads sExamDate as yyyy-MM-dd HH:mm by fixed positions, so it needs at least 16 characters
     * with digits in those places, or substring or valueOf throws.
     */
    public void getTimeDiff() {
        sExamDate.substring(5, 7);
        day = Integer.valueOf(sExamDate.substring(8, 10));
        month = Integer.valueOf(sExamDate.substring(5, 7));
        year = Integer.valueOf(sExamDate.substring(0, 4));
        hour = Integer.valueOf(sExamDate.substring(11, 13));
        minute = Integer.valueOf(sExamDate.substring(14, 16));

        //Build the now date
        Calendar c = Calendar.getInstance();
        int iNowYear = c.get(Calendar.YEAR);
        int iNowMon = c.get(Calendar.MONTH) + 1;
        int iNowDay = c.get(Calendar.DAY_OF_MONTH);
        int iNowHour = c.get(Calendar.HOUR);
        int iNowMin = c.get(Calendar.MINUTE);
        int iAmPm = c.get(Calendar.AM_PM);
        // Calendar.HOUR runs from 0 to 11, so adding 12 for PM gives the 24-hour value that the
        // exam time uses.
        if (iAmPm == 1) {
            iNowHour = iNowHour + 12;
        }

        GregorianCalendar dateExam = new GregorianCalendar(year, month - 1, day, hour, minute, 0);
        GregorianCalendar nowDate = new GregorianCalendar(iNowYear, iNowMon - 1, iNowDay, iNowHour, iNowMin, 0);

        int iCalc;
        GregorianCalendar dateExam1;

        int i_years = iNowYear - year;
        // Dates are packed into numbers that compare in order: year and month as YYYYMM, and day,
        // hour and minute as DDHHMM, so day 15 at 09:30 is 150930. The exam counts as upcoming
        // when its YYYYMM is later, or when the YYYYMM matches and its DDHHMM is equal or later.
        long lYYYMM = (year * 100) + (month * 1);
        long lDDHHMM = (day * 10000) + (hour * 100) + (minute);
        long lYYYMMNow = (iNowYear * 100) + (iNowMon * 1);
        long lDDHHMMNow = (iNowDay * 10000) + (iNowHour * 100) + (iNowMin);

        if (lYYYMM > lYYYMMNow || (lYYYMM == lYYYMMNow && lDDHHMM >= lDDHHMMNow)) {
            iFuture=0;
            // Compares only month, day, hour and minute against now, packed the same way. An
            // anniversary still ahead this year becomes the target in the current year; otherwise
            // the target moves to next year and the year count rises by one.
            if (month*1000000+day*10000+hour*100+minute > iNowMon*1000000+iNowDay*10000+iNowHour*100+iNowMin) {
                dateExam1 = new GregorianCalendar(iNowYear, month - 1, day, hour, minute, 0);
            } else {
                i_years = i_years + 1;
                iCalc = iNowYear + 1;
                dateExam1 = new GregorianCalendar(iCalc, month - 1, day, hour, minute, 0);
            }
        }
        else {
            iFuture=1;
            // For a passed exam, an anniversary still ahead this year is dated last year with the
            // year count cut by one; otherwise it is dated next year with the count raised by one.
            if (month*1000000+day*10000+hour*100+minute > iNowMon*1000000+iNowDay*10000+iNowHour*100+iNowMin) {
                i_years = i_years - 1;
                iCalc = iNowYear - 1;
                dateExam1 = new GregorianCalendar(iCalc, month - 1, day, hour, minute, 0);
            } else {
                i_years = i_years + 1;
                iCalc = iNowYear + 1;
                dateExam1 = new GregorianCalendar(iCalc, month - 1, day, hour, minute, 0);
            }
        }
        // When the show-years flag is "N", the real exam date becomes the target and the year
        // count is zero, so the display counts straight to or from that date.
        if (eShowYr.equals("N")) {
            dateExam1 = new GregorianCalendar(year, month - 1, day, hour, minute, 0);
            i_years = 0;
        }
        // The target minus now is positive when the target lies ahead.
        daysBetweenDates(dateExam1, nowDate, i_years);
    }

    public void daysBetweenDates(GregorianCalendar greg_one, GregorianCalendar greg_two, int i_years) {
        Date eDate = greg_one.getTime();
        Date sDate = greg_two.getTime();

        // Integer division truncates toward zero, so for a past target every part is zero or
        // negative. For example, 98,400,000 ms gives 1 day, then 27 - 24 = 3 hours, then 1640 -
        // 1620 = 20 minutes. iYears comes from the caller, not from this difference.
        long lDiffS = eDate.getTime() - sDate.getTime();
        long seconds = lDiffS / SECOND;

        iYears = i_years;
        iDays = (int) (lDiffS / DAY);
        iHours = (int) (lDiffS / HOUR) - (iDays * 24);
        iMinutes = (int) (lDiffS / MINUTE) - ((iDays * 24) + iHours) * 60;
    }

    public String getMonth(int month) {
        // month is counted from 1 here, so 1 gives the first entry; names follow the default
        // locale.
        return new DateFormatSymbols().getMonths()[month - 1];
    }
}
