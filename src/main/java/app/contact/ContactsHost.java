package app.contact;

/** The activity that hosts the contacts list (ActivityKv). */
public interface ContactsHost {

    /** Opens the system's new-contact screen. */
    void openAddContact();

    /** The contacts list on screen, or null before it is made. */
    ContactsCallbacks getContactsTab();
}
