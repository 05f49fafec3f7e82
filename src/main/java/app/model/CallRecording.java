package app.model;

/** A call-recording file: its name, its date as shown, and its path. */
public class CallRecording {

    private final String name;
    /**
     * date is already a formatted display string, so it cannot be sorted by time.
     */
    private final String date;
    private final String path;

    public CallRecording(String name, String date, String path) {
        this.name = name;
        this.date = date;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }
}
