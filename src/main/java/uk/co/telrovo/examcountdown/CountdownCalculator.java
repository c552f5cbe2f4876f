package uk.co.telrovo.examcountdown;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Splits the time from now to an exam ("yyyy-MM-dd HH:mm:ss"), or since it once it has passed,
 * into whole calendar units: years, months and weeks when their setting is "Y", then days and
 * hours. The primary value is the largest unit above 0 (days when under a day); the secondary one
 * is the next unit shown below it.
 */
public class CountdownCalculator {

    private static final String[] UNITS = {"year", "month", "week", "day", "hour"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DATE, Calendar.HOUR_OF_DAY};

    int primaryValue, secondaryValue;
    String primaryUnit, secondaryUnit;
    private String sDate;
    private boolean[] bShow;
    private Context context;

    /**
     * iMode is where the countdown shows; the widget's, 2, is the only one.
     */
    public CountdownCalculator(String sDate, String sShowYears, String sShowMonths, String sShowWeeks, Context context, int iMode) {
        this.sDate = sDate;
        this.context = context;
        bShow = new boolean[] {"Y".equals(sShowYears), "Y".equals(sShowMonths), "Y".equals(sShowWeeks), true, true};
    }

    public void calculate() {
        Calendar cFrom = Calendar.getInstance();
        Calendar cTo = Calendar.getInstance();
        try {
            cTo.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(sDate));
        } catch (ParseException e) {
            return;
        }
        if (cTo.before(cFrom)) {
            Calendar cPast = cTo;
            cTo = cFrom;
            cFrom = cPast;
        }
        int[] iCounts = new int[UNITS.length];
        for (int u = 0; u < UNITS.length; u++) {
            if (!bShow[u]) continue;
            while (true) {
                Calendar cNext = (Calendar) cFrom.clone();
                cNext.add(FIELDS[u], iCounts[u] + 1);
                if (cNext.after(cTo)) break;
                iCounts[u]++;
            }
            cFrom.add(FIELDS[u], iCounts[u]);
        }
        int iPrimary = 3;
        for (int u = 0; u < 3; u++) {
            if (bShow[u] && iCounts[u] > 0) {
                iPrimary = u;
                break;
            }
        }
        int iSecondary = iPrimary + 1;
        while (!bShow[iSecondary]) iSecondary++;
        primaryValue = iCounts[iPrimary];
        primaryUnit = unitName(iPrimary, primaryValue);
        secondaryValue = iCounts[iSecondary];
        secondaryUnit = unitName(iSecondary, secondaryValue);
    }

    private String unitName(int iUnit, int iCount) {
        int iName = context.getResources().getIdentifier(UNITS[iUnit] + (iCount == 1 ? "" : "s"), "string", "uk.co.telrovo.examcountdown");
        return context.getResources().getString(iName);
    }
}
