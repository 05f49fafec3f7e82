package app.events;

/** A contact was edited; the value is its id. */
public final class ContactUpdatedEvent extends AppEvent {
    /**
     * Observers added here hear only posts made through this same instance.
     */
    private static final ContactUpdatedEvent INSTANCE = new ContactUpdatedEvent();

    public static ContactUpdatedEvent getInstance() {
        return INSTANCE;
    }
}
