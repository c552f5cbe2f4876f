package uk.co.telrovo.examcountdown;

/**
 * One of the user's exams as the widget reads it from the "dataEvents" preference (a Gson list
 * that My exams writes): its key, title, date ("yyyy-MM-dd HH:mm:ss"), colour number and icon.
 */
public class ExamEvent {
    private String id;
    private String title;
    private String date;
    private String colour;
    private String icon;

    public ExamEvent(String sId, String sTitle, String sDate, String sColour, String sIcon) {
        id = sId;
        title = sTitle;
        date = sDate;
        colour = sColour;
        icon = sIcon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getColour() {
        return colour;
    }

    public String getIcon() {
        return icon;
    }
}
