package app.model;

/** One e-mail of a contact; label is the shown type text, the type code the provider's TYPE. */
public class EmailInfo {

    private String email;
    private String label;
    private int type;
    private final String contactId;

    public EmailInfo(String email, String label, int type, String contactId) {
        this.email = email;
        this.label = label;
        this.type = type;
        this.contactId = contactId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTypeCode() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContactId() {
        return contactId;
    }
}
