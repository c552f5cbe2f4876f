/*
 * Holds one follower's id, name and colour as strings for Firebase Realtime Database mapping. The
 * empty constructor and get/set pairs let it be filled by the property names name, colour and id,
 * and @IgnoreExtraProperties skips any other stored keys.
 */
package uk.co.telrovo.examcountdown;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ExamFollower {
    private String followername;
    private String followerid;
    private String followercolour;

    public ExamFollower() {}

    public ExamFollower( String sId, String sFollower, String sColour ) {
        followerid = sId;
        followercolour = sColour;
        followername = sFollower;
    }

    public String getName() {
        return followername;
    }

    public void setName(String sFollower) {
        followername = sFollower;
    }

    public String getColour() {
        return followercolour;
    }

    public void setColour(String sColour) {
        followercolour = sColour;
    }

    public String getId() {
        return followerid;
    }

    public void setId(String sId) {
        followerid = sId;
    }
}
