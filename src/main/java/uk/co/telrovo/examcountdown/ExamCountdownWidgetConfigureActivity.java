package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Lets the user pick which exam a new widget counts down to. The widget is only placed when an
 * exam is picked.
 */
public class ExamCountdownWidgetConfigureActivity extends Activity {

    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.exam_widget_config);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        ListView listview = (ListView) findViewById(R.id.widget_list);
        SharedPreferences prefs = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
        String userType = prefs.getString("usertype", "free");
        String premiumDate = prefs.getString("premiumdate", "");
        String showPaywall = prefs.getString("showpaywall", "");
        PremiumChecker accessChecker = new PremiumChecker(premiumDate, showPaywall, userType, 1);
        int allowedCount = accessChecker.getAccessLevel();
        int idhan = getResources().getIdentifier("premium_required", "string", getPackageName());
        String premiumRequired = getResources().getString(idhan);
        int idhm = getResources().getIdentifier("next_event", "string", getPackageName());
        String nextEventName = getResources().getString(idhm);
        ArrayList<ExamEvent> listEvents = loadEvents(getApplicationContext());
        String[] eventsIds, eventsNames;
        // Free users at the limit see one row with id "0". Picking it closes without saving, so
        // the widget is not placed.
        if (userType.equals("free") && allowedCount >= 3) {
            eventsIds = new String[] {"0"};
            eventsNames = new String[] {premiumRequired};
        } else {
            // Row 0 is the "next event" entry and the rest follow the stored events in order, so
            // eventsIds[i] always matches eventsNames[i].
            eventsIds = new String[listEvents.size() + 1];
            eventsNames = new String[listEvents.size() + 1];
            if (listEvents.size() == 0) {
                // With no events, the "next event" row gets the id "1".
                eventsIds[0] = "1";
            } else {
                eventsIds[0] = listEvents.get(0).getId();
            }
            eventsNames[0] = nextEventName;
            for (int e = 1; e <= listEvents.size(); e++) {
                eventsIds[e] = listEvents.get(e - 1).getId();
                eventsNames[e] = listEvents.get(e - 1).getTitle();
            }
        }
        // First we define the array adapter
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, eventsNames);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, list_item, position, id) -> onItemChosen(eventsIds, parent, list_item, position, id));
        //Get the id of the widget being configured
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid widget id there is nothing to configure, and the result stays cancelled.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    private void saveAndFinish(Context context, String eventIdForWidget) {
        // The id must be saved before updateWidget, which reads it back from preferences.
        ExamCountdownWidgetConfigureActivity.saveWidgetEventId(context, widgetId, eventIdForWidget);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ExamCountdownWidget.updateWidget(context, appWidgetManager, widgetId);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
    // Write the event ID to the SharedPreferences object for this widget
    static void saveWidgetEventId(Context context, int appWidgetId, String widgetEventId) {
        // Mode 0 is MODE_PRIVATE, so this is the same "ExamPreferences" file used elsewhere.
        SharedPreferences.Editor prefs = context.getSharedPreferences("ExamPreferences", 0).edit();
        prefs.putString("appwidgetid" + appWidgetId, widgetEventId);
        prefs.apply();
    }

    // Read the event ID from the SharedPreferences object for this widget
    // If there is no preference saved, return an empty string
    static String getWidgetEventId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ExamPreferences", 0);
        // The null default tells a missing entry apart from a stored one.
        String widgetEventId = prefs.getString("appwidgetid" + appWidgetId, null);
        if (widgetEventId != null) {
            return widgetEventId;
        } else {
            return "";
        }
    }

    // Read the exam name from the SharedPreferences object for this widget
    // If there is no preference saved, get the default from a resource
    static String getWidgetEventName(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ExamPreferences", 0);
        // Titles are read from "appwidget" plus the widget number. saveWidgetEventId writes the exam
        // id under "appwidgetid" instead.
        String widgetText = prefs.getString("appwidget" + appWidgetId, null);
        if (widgetText != null) {
            return widgetText;
        } else {
            return context.getString(R.string.appwidget_text);
        }
    }

    // Delete the exam id preference associated with widget
    static void removeWidgetSetting(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("ExamPreferences", 0).edit();
        prefs.remove("appwidgetid" + appWidgetId);
        prefs.apply();
    }

    /**
     * Reads the same "dataEvents" preference that the widget uses for its countdown.
     */
    static ArrayList loadEvents(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String currentEvents = prefs.getString("dataEvents", "[]");
        Type type = new TypeToken<ArrayList<ExamEvent>>(){}.getType();
        ArrayList<ExamEvent> currentEventList = gson.fromJson(currentEvents, type);
        return currentEventList;
    }
    // React to listview click
    private void onItemChosen(String[] eventsIds, AdapterView parent, View list_item, int position, long id) {
        String eventIdForWidget = eventsIds[position];
        // "0" marks the premium-required row. Leaving without a result keeps RESULT_CANCELED.
        if (!eventIdForWidget.equals("0")) {
            saveAndFinish(getApplicationContext(), eventIdForWidget);
        } else {
            finish();
        }
    }

}
