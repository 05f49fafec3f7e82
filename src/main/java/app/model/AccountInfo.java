package app.model;

/** An account that holds one of the contact's raw contacts: its name and its (readable) type. */
public class AccountInfo {

    private final String name;
    private final String type;

    public AccountInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the readable type exactly as it was given to the constructor.
     */
    public String getType() {
        return type;
    }
}
