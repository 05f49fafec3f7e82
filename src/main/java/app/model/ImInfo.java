package app.model;

/**
 * One instant-messenger handle of a contact. The shown type text is one field: getType reads it
 * and setLabel writes it; the type code is the provider's PROTOCOL.
 */
public class ImInfo {

    private String value;
    private String label;
    private int typeCode;
    private final String contactId;

    public ImInfo(String value, String label, int typeCode, String contactId) {
        this.value = value;
        this.label = label;
        this.typeCode = typeCode;
        this.contactId = contactId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public String getContactId() {
        return contactId;
    }
}
