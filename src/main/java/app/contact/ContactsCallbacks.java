package app.contact;

/**
 * What the host's search does to the contacts list (implemented by app.calls.ContactsFragment):
 * backupList keeps the loaded list aside, searchContacts shows the matches, resetList empties
 * what is shown and restoreList puts the kept list back.
 */
public interface ContactsCallbacks {

    boolean resetList();

    /**
     * Has to run before searchContacts so that restoreList has a list to put back.
     */
    void backupList();

    void restoreList();

    void markForReload();

    void searchContacts(String query);
}
