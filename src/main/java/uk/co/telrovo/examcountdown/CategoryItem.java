package uk.co.telrovo.examcountdown;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the category list: the category's key under usercats/<userid>, its name (stored as
 * "title") and the number shown beside it.
 */
public class CategoryItem {
    private String id;
    private String name;
    private String number;

    public CategoryItem(String sId, String sName, String sNumber) {
        id = sId;
        name = sName;
        number = sNumber;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("title", name);
        return result;
    }
}
