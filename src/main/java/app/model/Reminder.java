package app.model;

/**
 * One stored call reminder as ReminderDatabase reads it back: key, contact name, number, time
 * (epoch milliseconds) and note, all kept as strings. The key is also the request code of the
 * reminder's alarm. Callers know the fields under several names; each alias says which field it
 * returns.
 */
public class Reminder {

    private final String key;
    private final String name;
    private final String number;
    private final String time;
    private final String note;

    public Reminder(String key, String name, String number, String time, String note) {
        this.key = key;
        this.name = name;
        this.number = number;
        this.time = time;
        this.note = note;
    }

    public String getKey() {
        return key;
    }

    /** The key. */
    public String getId() {
        return key;
    }

    /** The key. */
    public String getRequestCode() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The name. */
    public String getContactName() {
        return name;
    }

    /** The name. */
    public String getTitle() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /** The number. */
    public String getMessage() {
        return number;
    }

    public String getTime() {
        return time;
    }

    /** The time. */
    public String getTimeMillis() {
        return time;
    }

    public String getNote() {
        return note;
    }

    /** The note. */
    public String getType() {
        return note;
    }
}
