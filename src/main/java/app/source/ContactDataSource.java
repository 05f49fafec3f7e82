package app.source;

import android.content.Context;

import java.util.List;

import app.model.AccountInfo;
import app.model.AddressEntry;
import app.model.ContactDetails;
import app.model.ContactMessenger;
import app.model.EmailInfo;
import app.model.EventDate;
import app.model.ImInfo;
import app.model.WebsiteInfo;

/**
 * One contact of the contacts provider, read and changed through the id it was opened with.
 * app.reminder.AndroidContactSource implements it.
 */
public interface ContactDataSource {

    String getPhotoUri();

    String getDisplayName();

    String getGivenName();

    String getMiddleName();

    String getFamilyName();

    String getOrganization();

    String getRawContactId();

    boolean isFavorite();

    List<ContactDetails> getPhoneNumbers();

    List<EmailInfo> getEmails(Context context);

    List<AddressEntry> getAddresses(Context context);

    List<ImInfo> getImAccounts(Context context);

    List<ContactMessenger> getSocialAccounts(Context context);

    List<WebsiteInfo> getWebsites(Context context);

    List<EventDate> getEvents(Context context);

    List<AccountInfo> getAccounts(Context context);

    boolean updateName(String contactId, String rawContactId, String dName, String pName, String gName, String mName, String fName);

    boolean setStarred(String contactId, boolean value);

    boolean deleteContact(Context context, String rawContactId);
}
