/*
 * Carries one exam's details as strings, both for Firebase Realtime Database and for the local
 * SQLite rows that ExamDataSource builds. Firebase maps it through the no-argument constructor and
 * the get/set pairs, so its property names come from the accessors (date, id, showYears and so on)
 * and not from the field names. @IgnoreExtraProperties lets it skip stored keys that have no
 * matching accessor. toMap builds a separate upload map with its own exam-prefixed keys.
 */
package uk.co.telrovo.examcountdown;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Exam {
    private String name;
    private String examid;
    private String icon;
    private String colour;
    private String subject;
    private String notes;
    private String examdate;
    private String score;
    private String dynlink;
    private String alertstring;
    private String showyears;
    private String publicexam;
    private String follow;

    /**
     * Used by Firebase and by ExamDataSource to create an empty exam that the setters then fill.
     */
    public Exam() {}

    /**
     * The parameters come in a different order from the fields: id, name, icon, date, colour,
     * subject, score, showYears, notes, public, dynamic link, alerts, then the follow value.
     */
    public Exam( String sId, String sName, String sIcon, String sDate, String sColour, String sSub, String sScore, String sShowYears, String sNotes, String sPublic, String sDynLink, String sAlerts, String sRequest ) {
        examid = sId;
        icon = sIcon;
        colour = sColour;
        name = sName;
        examdate = sDate;
        subject = sSub;
        score = sScore;
        showyears = sShowYears;
        notes = sNotes;
        publicexam = sPublic;
        dynlink = sDynLink;
        alertstring = sAlerts;
        follow = sRequest;
    }

    public String getName() {
        return name;
    }

    public void setName(String sName) {
        name = sName;
    }

    public String getDate() {
        return examdate;
    }

    public void setDate(String sDate) {
        examdate = sDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String sSubject) {
        subject = sSubject;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String sColour) {
        colour = sColour;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String sIcon) {
        icon = sIcon;
    }

    public String getId() {
        return examid;
    }
    public void setId(String sId) {
        examid = sId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String sNotes) {
        notes = sNotes;
    }

    public String getScore() { return score;}

    public void setScore( String sScore ) {
        score = sScore;
    }

    public String getShowYears() { return showyears;}

    public void setShowYears( String sShowYears ) {
        showyears = sShowYears;
    }

    public String getPublicExam() { return publicexam;}

    public void setPublicExam( String sPublicExam ) {
        publicexam = sPublicExam;
    }

    public String getDynLink() { return dynlink;}

    public void setDynLink( String sDynLink ) {
        dynlink = sDynLink;
    }

    public String getAlertString() { return alertstring;}

    public void setAlertString( String sAlertsStr ) {
        alertstring = sAlertsStr;
    }

    public String getFollow() { return follow;}

    public void setFollow( String sRequest ) {
        follow = sRequest;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("examtitle", name);
        result.put("examsubtitle", subject);
        result.put("examcolour", colour);
        result.put("examicon", icon);
        result.put("examnotes", notes);
        result.put("examdate", examdate);
        result.put("examscore", score);
        result.put("examdynlink", dynlink);
        result.put("exampublic", publicexam);
        result.put("examalerts", alertstring);
        return result;
    }
}
