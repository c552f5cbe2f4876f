/*
 * Keeps per-process state shared by every screen. As the Application subclass it exists once per
 * process, so any component can reach the same instance and read values another activity set. It
 * holds a set of exam fields, the user's id, email and login type, and two int settings. Nothing
 * here is saved, so everything resets when the process restarts: strings start as null and ints as
 * 0.
 */
package uk.co.telrovo.examcountdown;

import android.app.Application;

public class ExamCountdown extends Application {

    private int choosetype;
    private int colour;
    private int numicons;
    private String examname;
    private String examsubname;
    private String emailaddr;
    private String icon;
    private String examnote;
    private String examid;
    private String examdynlink;
    private String exampublic;
    private String examlogintype;
    private String userid;
    private String storeddate;
    private String examscore;
    private String examalerts;

    /**
     * The framework creates this instance, and there is nothing to set up.
     */
    public ExamCountdown() {
    }

    public String getExamScore() {
        return examscore;
    }
    public void setExamScore(String sScore) {
        examscore = sScore;
    }

    public String getName() {
        return examname;
    }
    public void setName(String sName) {
        examname = sName;
    }

    public String getEmail() { return emailaddr; }

    public void setEmail(String sEmail) { emailaddr = sEmail; }

    public String getSubName() {
        return examsubname;
    }
    public void setSubName(String sName) {
        examsubname = sName;
    }

    public String getLoginType() {
        return examlogintype;
    }
    public void setLoginType(String sLogin) {
        examlogintype = sLogin;
    }

    /**
     * The colour is an int here, unlike the string colour on Exam.
     */
    public int getColour() {
        return colour;
    }

    public void setColour(int iColour) {
        colour = iColour;
    }

    public String getAlerts() {
        return examalerts;
    }

    public void setAlerts(String sAlert) {
        examalerts = sAlert;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String sIcon) {
        icon = sIcon;
    }

    public String getNote() {
        return examnote;
    }

    public void setNote(String sNote) {
        examnote = sNote;
    }

    public int getNumIcons() {
        return numicons;
    }

    public void setNumIcons(int iNum) {
        numicons = iNum;
    }

    public int getChooseType() {
        return choosetype;
    }

    public void setChooseType(int iChoose) {
        choosetype = iChoose;
    }

    public String getExamId() {
        return examid;
    }

    public void setExamId(String sId) {
        examid = sId;
    }

    // Not getUserId, which Context already declares with another return type.
    public String getCurrentUserId() {
        return userid;
    }

    public void setUserId(String sId) {
        userid = sId;
    }

    /**
     * The date is held as a plain string, and nothing here checks its format.
     */
    public String getDate() {
        return storeddate;
    }

    public void setDate(String sDate) {
        storeddate = sDate;
    }

    public String getExamDynLink(){
        return examdynlink;
    }
    public void setExamDynLink(String sLink){
        examdynlink = sLink;
    }
    public String getExamPublic(){
        return exampublic;
    }
    public void setExamPublic(String sPublic) { exampublic = sPublic;
    }
}
