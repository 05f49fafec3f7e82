package app.model;

/**
 * One messenger-app entry of a contact (WhatsApp, Telegram, Skype...). What value, type and
 * detail hold depends on the messenger; AndroidContactSource.loadSocialAccounts fills them.
 */
public class ContactMessenger {

    private final String value;
    private final String type;
    private final String messenger;
    private final String detail;
    private final String mimeType;

    /**
     * Five Strings in a fixed order: value, type, messenger, detail, mimeType. A swapped argument
     * still compiles.
     */
    public ContactMessenger(String value, String type, String messenger, String detail, String mimeType) {
        this.value = value;
        this.type = type;
        this.messenger = messenger;
        this.detail = detail;
        this.mimeType = mimeType;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getMessenger() {
        return messenger;
    }

    public String getDetail() {
        return detail;
    }

    public String getMimeType() {
        return mimeType;
    }
}
