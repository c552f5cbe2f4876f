/*
 * Lets the user add a category or rename one, stored under usercats/<userId>/<categoryId> in
 * Firebase. The category to edit arrives through the "examcatid" and "examcatname" keys of
 * ExamPreferences, which CategoryList writes before starting this activity; an empty id means a
 * new category. On save the name is cleaned and validated, then checkDuplicateCategory compares it
 * with the pipe-separated id and name lists that CategoryList caches in the same preferences. A
 * valid name is written with one updateChildren call, and the activity then finishes.
 */
package uk.co.telrovo.examcountdown;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class AddCategory extends Activity {

    private FirebaseDatabase database;
    private DatabaseReference categoriesRef;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    String userId;
    EditText categoryNameField;
    Button discardButton, saveButton;
    TextView titleView;
    String examCatName, categoryName, examCatId, originalCatName;
    Boolean duplicateFound;
    Resources resources;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.category_add);

        resources = getResources();
        categoryNameField = (EditText) findViewById(R.id.edit_category_name);
        titleView = (TextView) findViewById(R.id.add_cat_title);
        prefs = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE);
        prefsEditor = getSharedPreferences("ExamPreferences", Context.MODE_PRIVATE).edit();
        // Empty for a new category. CategoryList stores the chosen row's id when editing and an
        // empty string when adding.
        examCatId = prefs.getString("examcatid", "");
        examCatName = prefs.getString("examcatname", "");
        originalCatName = prefs.getString("examcatname", "");
        // onSaveClick writes to Firebase only when this is non-empty.
        userId = prefs.getString("userid", "");
        //If editing, show it
        if (examCatId.length() > 0) {
            // Only in edit mode is the title replaced; when adding, the layout's own title stays.
            int idhn = resources.getIdentifier("edit_category", "string", getPackageName());
            String captionEditCat = resources.getString(idhn);
            titleView.setText(captionEditCat);
        }
        categoryNameField.setText(examCatName);
        //Discard button
        discardButton = (Button) findViewById(R.id.discard_changes);
        discardButton.setOnClickListener(this::onDiscardClick);
        //Save button
        saveButton = (Button) findViewById(R.id.save_exam);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    private void onDiscardClick(View v) {
        //Check if user really wants to discard changes
        int idhn = resources.getIdentifier("discard_cat_changes", "string", getPackageName());
        String discardCatChanges = resources.getString(idhn);
        discardButton.setEnabled(false);
        new DiscardChangesDialog().show(this, discardCatChanges);
        discardButton.setEnabled(true);
    }

    private void onSaveClick(View v) {
        // Stays disabled through a successful save, which ends in finish(); the blank and
        // duplicate paths each re-enable it.
        saveButton.setEnabled(false);
        categoryName = categoryNameField.getText().toString();
        // Line breaks are dropped, not replaced, so "Maths\nPaper" becomes "MathsPaper".
        categoryName = categoryName.replace("\r", "").replace("\n", "");

        //Check the category name is not blank
        int idhn2 = resources.getIdentifier("enter_category", "string", getPackageName());
        String enterCategory = resources.getString(idhn2);
        //Check the name isn't blank
        if (categoryName.replace(" ", "").length() == 0) {
            categoryName = "";
        }
        //Check category name has something in it
        if (categoryName.replace(" ", "").length() == 0) {
            saveButton.setEnabled(true);
            new AlertHelper().showAlert(this, "Optional", enterCategory);
        } else {
            //Trim trailing spaces, keeping leading ones
            categoryName = ("X" + categoryName).trim().substring(1);

            //Check for a duplicate category name
            checkDuplicateCategory();
            // duplicateFound was just set by checkDuplicateCategory, which reads the already
            // cleaned and trimmed categoryName.
            if (duplicateFound) {
                int idhn3 = resources.getIdentifier("duplicate", "string", getPackageName());
                String duplicate = resources.getString(idhn3);
                saveButton.setEnabled(true);
                new AlertHelper().showAlert(this, "Optional", duplicate);
            } else {
                //Points to our firebase database
                database = DatabaseUtil.getDatabase();
                //Points to the /usercats path
                categoriesRef = database.getReference("usercats");

                if (userId.length() > 0) {

                    //If this is a new category, generate an ID for it
                    String catIdToExport = examCatId;
                    if (catIdToExport.equals("")) {
                        DatabaseReference newEventsRef = categoriesRef.child(userId);
                        // push() makes a new unique key on the client; nothing is written until
                        // updateChildren below.
                        catIdToExport = newEventsRef.push().getKey();
                    }

                    //Update database
                    //Create the data to update
                    CategoryItem updatedCategory = new CategoryItem(catIdToExport, categoryName, "");
                    Map categoryValues = updatedCategory.toMap();

                    //Create a map containing the path and value to update, so it can be written all at once
                    Map<String, Object> eventUpdates = new HashMap<>();
                    // The key is a path relative to usercats, so a new or existing category lands
                    // at usercats/<userId>/<catId> and its value there is replaced by this map.
                    eventUpdates.put(userId + "/" + catIdToExport, categoryValues);
                    //Update the corresponding path in Firebase
                    categoriesRef.updateChildren(eventUpdates);

                    // The write is not awaited; CategoryList reloads its list in onResume.
                    finish();

                }
            }
        }
    }

    /**
     * Sets duplicateFound when categoryName equals a cached name whose id differs from examCatId,
     * so a category may keep its own name. Example: lists "|a|b|" and "|Maths|Bio|", saving "Bio"
     * as new: c = 0 compares "Maths", both lists advance, c = 1 finds "Bio" under id "b", which
     * differs from "", so it is a duplicate. Matching is case-sensitive.
     */
    public void checkDuplicateCategory() {
        duplicateFound = false;
        String catListIds = prefs.getString("catlistids", "");
        String catListNames = prefs.getString("catlistnames", "");
        //Nothing stored yet, so there is nothing to compare against
        if (catListIds.length() == 0 || catListNames.length() == 0) {
            return;
        }
        // Dropping the leading pipe leaves every entry ending in one pipe, so the pipe count
        // equals the entry count.
        catListIds = catListIds.substring(1);
        catListNames = catListNames.substring(1);
        int idCount = catListIds.length() - catListIds.replace("|", "").length();
        int nameCount = catListNames.length() - catListNames.replace("|", "").length();
        // If the two lists differ in length, no comparison is made and duplicateFound stays false.
        if (idCount == nameCount) {
            String thisCatId, thisCatName;
            int thisIdPos, thisNamePos;
            if (idCount > 0) {
                for (int c = 0; c < idCount; c++) {
                    thisIdPos = catListIds.indexOf("|");
                    thisNamePos = catListNames.indexOf("|");
                    thisCatId = catListIds.substring(0, thisIdPos);
                    thisCatName = catListNames.substring(0, thisNamePos);
                    if (categoryName.equals(thisCatName)) {
                        if (!examCatId.equals(thisCatId)) {
                            duplicateFound = true;
                            break;
                        }
                    }
                    if (c < idCount - 1) {
                        catListIds = catListIds.substring(thisIdPos + 1);
                        catListNames = catListNames.substring(thisNamePos + 1);
                    }
                }
            }
        }
    }

}
