package uk.co.telrovo.examcountdown;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A followed public exam, stored under the follower's userexams node. Only the owner's id
 * ("puid") is kept; the exam itself is read from the owner's node.
 */
@IgnoreExtraProperties
public class ExamMinor {
    private String follow;
    private String puid;

    public ExamMinor(String sFollow, String sPuid) {
        follow = sFollow;
        puid = sPuid;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("examfollow", follow);
        result.put("puid", puid);
        return result;
    }
}
