package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.content.res.Resources;

/**
 * The text that Invite shares: the user's name, the exam and the app, with the link on its own
 * line, and the invite subject.
 */
public class InviteMessage {

    private String sMessage;
    private String sSubject;

    public InviteMessage(String sUserName, String sLink, String sExamName, Context context) {
        Resources r = context.getResources();
        int iCountdownTo = r.getIdentifier("countdown_to2", "string", "uk.co.telrovo.examcountdown");
        int iWithApp = r.getIdentifier("with_eventcountdown2", "string", "uk.co.telrovo.examcountdown");
        int iSubject = r.getIdentifier("invite_subject", "string", "uk.co.telrovo.examcountdown");
        sMessage = sUserName + " " + r.getString(iCountdownTo) + " " + sExamName + " " + r.getString(iWithApp) + "\n" + sLink;
        sSubject = r.getString(iSubject);
    }

    public String getMessage() {
        return sMessage;
    }

    public String getSubject() {
        return sSubject;
    }
}
