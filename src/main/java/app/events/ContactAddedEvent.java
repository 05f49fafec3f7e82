package app.events;

/** A contact was added. */
public final class ContactAddedEvent extends AppEvent {
    /**
     * Observers added here hear only posts made through this same instance.
     */
    private static final ContactAddedEvent INSTANCE = new ContactAddedEvent();

    public static ContactAddedEvent getInstance() {
        return INSTANCE;
    }
}
