package app.events;

/** A contact was deleted; the value is the deleted contact. */
public final class ContactDeletedEvent extends AppEvent {
    /**
     * Observers added here hear only posts made through this same instance.
     */
    private static final ContactDeletedEvent INSTANCE = new ContactDeletedEvent();

    public static ContactDeletedEvent getInstance() {
        return INSTANCE;
    }
}
