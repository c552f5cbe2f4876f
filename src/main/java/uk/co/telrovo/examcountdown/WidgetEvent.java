package uk.co.telrovo.examcountdown;

/**
 * The exam a home-screen widget counts down to, kept as a Gson list in the "widgetEvents"
 * preference. Both ids are strings.
 */
public class WidgetEvent {
    private String widgetId;
    private String eventId;

    public WidgetEvent(String sWidgetId, String sEventId) {
        widgetId = sWidgetId;
        eventId = sEventId;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void setEventId(String sEventId) {
        eventId = sEventId;
    }
}
