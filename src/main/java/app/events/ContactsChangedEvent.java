package app.events;

/** The contacts changed outside the lists (a block, a call). */
public final class ContactsChangedEvent extends AppEvent {
    /**
     * Observers added here hear only posts made through this same instance.
     */
    private static final ContactsChangedEvent INSTANCE = new ContactsChangedEvent();

    public static ContactsChangedEvent getInstance() {
        return INSTANCE;
    }
}
