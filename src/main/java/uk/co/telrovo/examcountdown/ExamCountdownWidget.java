package uk.co.telrovo.examcountdown;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class ExamCountdownWidget extends AppWidgetProvider {
    
    /**
     * Redraws one widget from the exam id saved for it. When no id is saved, nothing is drawn or
     * stored for this widget.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The title and the exam id sit under different keys: "appwidget" and "appwidgetid", each
        // followed by the widget number.
        String widgetText = ExamCountdownWidgetConfigureActivity.getWidgetEventName(context, appWidgetId);
        CharSequence widgetExamId = ExamCountdownWidgetConfigureActivity.getWidgetEventId(context, appWidgetId);
        //Preferences
        SharedPreferences prefs = context.getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        //Retrieve exams
        String currentEvents = prefs.getString("dataEvents", "[]");
        Type type = new TypeToken<ArrayList<ExamEvent>>(){}.getType();
        ArrayList<ExamEvent> currentEventList = gson.fromJson(currentEvents, type);
        String userShowYears = prefs.getString("showyears", "");
        String userShowMonths = prefs.getString("showmonths", "");
        String userShowWeeks = prefs.getString("showweeks", "");
        int eventIdLength = widgetExamId.length();
        CountdownCalculator calculator;
        // Construct widget layout
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.exam_widget);
        // Add text from configure activity
        views.setTextViewText(R.id.exam_name, widgetText);
        // Widget ids are kept as strings in WidgetEvent, so the number is compared as text.
        String widgetNumberSaved = String.valueOf(appWidgetId);
        if (eventIdLength > 0) {
            //Check if there is already an event stored for this widget
            String thisId = widgetExamId.toString();
            String widgetIds = prefs.getString("widgetEvents", "");
            ArrayList<WidgetEvent> savedWidgetList;
            if (widgetIds.length() == 0) {
                savedWidgetList = new ArrayList<>();
            } else {
                Type widgetType = new TypeToken<ArrayList<WidgetEvent>>(){}.getType();
                savedWidgetList = gson.fromJson(widgetIds, widgetType);
            }
            int widgetCount;
            if (savedWidgetList == null) {
                widgetCount = 0;
            } else {
                widgetCount = savedWidgetList.size();
            }
            boolean widgetFound = false;
            if (widgetCount > 0) {
                String thisRowWId;
                //Check if this widget already exists
                int s;
                // There is no break, so every entry with this widget id gets the new exam id.
                for (s = 0; s < widgetCount; s++) {
                    //Get the widget id
                    thisRowWId = savedWidgetList.get(s).getWidgetId();
                    //Found a match, so update the stored event id for the widget
                    if (thisRowWId.equals(widgetNumberSaved)) {
                        savedWidgetList.get(s).setEventId(thisId);
                        widgetFound = true;
                    }
                }
            }
            //Add this widget if it isn't stored yet
            if (!widgetFound) {
                savedWidgetList.add(new WidgetEvent(widgetNumberSaved, thisId));
            }
            //Save changes to preferences
            prefsEditor.putString("widgetEvents", gson.toJson(savedWidgetList));
            prefsEditor.apply();
            //Find the corresponding exam, in order to update the widget
            for (int x = 0; x < currentEventList.size(); x++) {
                //Found a matching exam id, so retrieve info to display in the widget
                if (currentEventList.get(x).getId().equals(thisId)) {
                    //Colour
                    String eventCol = currentEventList.get(x).getColour();
                    //Date
                    String eventDate = currentEventList.get(x).getDate();
                    //Get image ref for widget
                    String iconToShow = currentEventList.get(x).getIcon();
                    // "_low" goes after the first character, so icon "a12" gives drawable
                    // "a_low12". The icon must not be empty.
                    iconToShow = iconToShow.substring(0, 1) + "_low" + iconToShow.substring(1);
                    //Update image for widget
                    int imageId = context.getResources().getIdentifier(iconToShow, "drawable", context.getPackageName());
                    views.setImageViewResource(R.id.exam_icon, imageId);
                    //Update title
                    views.setTextViewText(R.id.exam_name, currentEventList.get(x).getTitle());
                    // Colour resources are named "c" plus the exam colour, so colour "3" uses
                    // color resource "c3".
                    int colId = context.getResources().getIdentifier("c" + eventCol, "color", context.getPackageName());
                    //Update colour
                    views.setInt(R.id.countdown_view, "setBackgroundColor", context.getResources().getColor(colId));
                    //Update countdown
                    calculator = new CountdownCalculator(eventDate, userShowYears, userShowMonths, userShowWeeks, context , 2);
                    calculator.calculate();
                    views.setTextViewText(R.id.widget_days, calculator.primaryValue + " " + calculator.primaryUnit);
                    views.setTextViewText(R.id.countdown_label, calculator.secondaryValue + " " + calculator.secondaryUnit);
                }
            }
            // Create an Intent to launch app to see details
            Intent launchAppIntent = new Intent(context, Splashscreen.class);
            // All widgets use request code 0 and the same intent, so they share one PendingIntent.
            // FLAG_IMMUTABLE is required on Android 12 and later.
            PendingIntent pendingLaunchAppIntent = PendingIntent.getActivity(context, 0, launchAppIntent, PendingIntent.FLAG_IMMUTABLE);
            // Launch app on widget tap
            views.setOnClickPendingIntent(R.id.widget_layout, pendingLaunchAppIntent);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        //Remove the saved details for each deleted widget
        for (int appWidgetId : appWidgetIds) {
            // The exam id saved under "appwidgetid" plus the widget number is removed here.
            ExamCountdownWidgetConfigureActivity.removeWidgetSetting(context, appWidgetId);
        }
    }

}
