package uk.co.telrovo.examcountdown;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Premium time earned by watching ads. Mode 1 reads the state: 1 for a premium account, 2 for a
 * free user whose premium time is still running, 3 for a free user without it (time that has run
 * out counts as none). Mode 2 grants PREMIUM_DAYS more premium time, from now or from the end of
 * the time still running. Mode 3 records the moment the offer was declined.
 */
public class PremiumChecker {

    private static final int PREMIUM_DAYS = 1;

    private int iPremiumState;
    private String sPremiumDate;
    private String sShowPaywall;
    private String sPremiumLabel;

    public PremiumChecker(String sDate, String sPaywall, String sUserType, int iMode) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date dNow = new Date();
        Date dPremium = null;
        try {
            if (sDate != null && sDate.length() > 0) dPremium = df.parse(sDate);
        } catch (ParseException e) {
            dPremium = null;
        }
        boolean bRunning = dPremium != null && dPremium.after(dNow);

        sPremiumDate = bRunning ? sDate : "";
        sShowPaywall = sPaywall;
        if ("premium".equals(sUserType)) {
            iPremiumState = 1;
        } else if (bRunning) {
            iPremiumState = 2;
        } else {
            iPremiumState = 3;
        }

        if (iMode == 2) {
            Calendar c = Calendar.getInstance();
            c.setTime(bRunning ? dPremium : dNow);
            c.add(Calendar.DATE, PREMIUM_DAYS);
            sPremiumDate = df.format(c.getTime());
            dPremium = c.getTime();
            bRunning = true;
        } else if (iMode == 3) {
            sShowPaywall = df.format(dNow);
        }
        sPremiumLabel = bRunning ? new SimpleDateFormat("d MMM yyyy HH:mm", Locale.UK).format(dPremium) : "";
    }

    public int getPremiumState() {
        return iPremiumState;
    }

    /**
     * The same scale as the state: 3 is a free user with no premium time, who gets the least.
     */
    public int getAccessLevel() {
        return iPremiumState;
    }

    public String getPremiumLabel() {
        return sPremiumLabel;
    }

    public String getPremiumDate() {
        return sPremiumDate;
    }

    public String getShowPaywall() {
        return sShowPaywall;
    }
}
