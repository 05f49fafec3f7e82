package app.data;

import java.util.List;

import app.model.AccountInfo2;
import app.model.ContactPhone;
import app.model.SizedValue;

/**
 * List-level queries on the contacts provider (implemented by app.reminder.ContactDataSource). The
 * contact rows carry the contact id as title, the display name as subtitle and the last-updated
 * timestamp as url.
 */
public interface ContactSource {

    List<SizedValue> loadGroups();

    List<AccountInfo2> loadFormattedContacts(int sorting, String item);

    List<AccountInfo2> loadStarredContacts();

    List<AccountInfo2> loadContactsByGroup(String group);

    List<ContactPhone> loadPhoneNumbers();

    List<AccountInfo2> searchByKeyword(String keyWord);

    List<AccountInfo2> searchContacts(String query);

    String loadPhotoUri(String contactId);

    String getPhotoUri(String contactId);

    String loadOrganization(String contactId);

    String getOrganization(String contactId);

    String loadLastUpdated(String contactId);

    String getLastUpdated(String contactId);

    // The same members under the names the callers use.
    default List<SizedValue> getFilterItems() { return loadGroups(); }

    default List<AccountInfo2> getContactsSorted(int sorting, String group) { return loadFormattedContacts(sorting, group); }

    default List<AccountInfo2> getFavorites() { return loadStarredContacts(); }

    default List<AccountInfo2> getContacts(String group) { return loadContactsByGroup(group); }

    default List<ContactPhone> getContacts() { return loadPhoneNumbers(); }
}
