package app.events;

/** A contact's details changed; the value is its id, or null for any. */
public final class ContactEvents extends AppEvent {
    /**
     * Observers added here hear only posts made through this same instance.
     */
    private static final ContactEvents INSTANCE = new ContactEvents();

    public static ContactEvents getInstance() {
        return INSTANCE;
    }
}
