package app.data;

import java.util.List;

import app.model.ContactEntry;
import app.model.ContactPhone;
import app.model.SizedValue;

/**
 * List-level queries on the contacts provider (implemented by app.reminder.ContactDataSource). The
 * contact rows carry the contact id as title, the display name as subtitle and the last-updated
 * timestamp as url.
 */
public interface ContactSource {

    List<SizedValue> loadGroups();

    /**
     * sorting and item are passed through unchanged; getContactsSorted calls item the group.
     */
    List<ContactEntry> loadFormattedContacts(int sorting, String item);

    List<ContactEntry> loadStarredContacts();

    List<ContactEntry> loadContactsByGroup(String group);

    List<ContactPhone> loadPhoneNumbers();

    List<ContactEntry> searchByKeyword(String keyWord);

    /**
     * searchByKeyword and searchContacts are separate members, and neither delegates to the other
     * here.
     */
    List<ContactEntry> searchContacts(String query);

    String loadPhotoUri(String contactId);

    String getPhotoUri(String contactId);

    String loadOrganization(String contactId);

    String getOrganization(String contactId);

    String loadLastUpdated(String contactId);

    String getLastUpdated(String contactId);

    // The same members under the names the callers use.
    default List<SizedValue> getFilterItems() { return loadGroups(); }

    default List<ContactEntry> getContactsSorted(int sorting, String group) { return loadFormattedContacts(sorting, group); }

    default List<ContactEntry> getFavorites() { return loadStarredContacts(); }

    default List<ContactEntry> getContacts(String group) { return loadContactsByGroup(group); }

    /**
     * Same name as getContacts(String) but returns phone rows, not contact rows.
     */
    default List<ContactPhone> getContacts() { return loadPhoneNumbers(); }
}
