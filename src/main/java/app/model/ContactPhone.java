package app.model;

/** One phone number of a contact, as the dial pad searches them: contact id, display name, number. */
public class ContactPhone {

    /**
     * All fields are final and there are no setters, so an instance never changes after
     * construction.
     */
    private final String contactId;
    private final String name;
    private final String number;

    /** extra is not kept (the one caller passes ""). */
    public ContactPhone(String contactId, String name, String number, String extra) {
        this.contactId = contactId;
        this.name = name;
        this.number = number;
    }

    public String getContactId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
