/*
 * Holds one contact's id, name and colour as strings. The constructor takes them in id, name,
 * colour order, and the empty constructor lets the setters fill them later.
 */
package uk.co.telrovo.examcountdown;

public class ExamContact {
    private String contactname;
    private String contactid;
    private String contactcolour;

    public ExamContact() {}

    public ExamContact( String sId, String sContact, String sColour ) {
        contactid = sId;
        contactcolour = sColour;
        contactname = sContact;
    }

    public String getContactName() {
        return contactname;
    }

    public void setContactName(String sContact) {
        contactname = sContact;
    }

    public String getContactColour() {
        return contactcolour;
    }

    public void setContactColour(String sColour) {
        contactcolour = sColour;
    }

    public String getContactId() {
        return contactid;
    }

    public void setContactId(String sId) {
        contactid = sId;
    }
}
