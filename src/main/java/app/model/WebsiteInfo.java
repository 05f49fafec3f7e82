package app.model;

/** One website of a contact; label is the shown type text, type the provider's TYPE code. */
public class WebsiteInfo {

    private String url;
    private String label;
    private int type;
    private final String contactId;

    public WebsiteInfo(String url, String label, int type, String contactId) {
        this.url = url;
        this.label = label;
        this.type = type;
        this.contactId = contactId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContactId() {
        return contactId;
    }
}
