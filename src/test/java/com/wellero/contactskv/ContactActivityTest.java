package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import app.contacts.StorageDirs;
import com.wellero.contactskv.Activity.ContactActivity;
import com.wellero.contactskv.Activity.ContactImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The contact screen, opened as the contact lists open it, on a contact held by the contacts provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ContactActivityTest {
    /**
     * The provider's id for the contact, passed to the screen as "Contact_ID".
     */
    private String contactId;
    private ActivityController<ContactActivity> controller;
    private ContactActivity activity;

    @Before
    public void openContact() throws Exception {
        TestSupport.finishSetup();
        TestSupport.providers();
        // Phone types 2 and 1 are mobile and home, email type 2 is work, and event type 3 is
        // birthday. The second address has no type.
        contactId = TestSupport.addContact(
                new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 650-253-0000", Phone.TYPE, "2"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+44 20 7946 0958", Phone.TYPE, "1"},
                new String[]{Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org", Email.TYPE, "2"},
                new String[]{StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "Springfield", StructuredPostal.TYPE, "2"},
                new String[]{StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "9 Side St"},
                new String[]{Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1990-05-04", Event.TYPE, "3"},
                new String[]{Im.CONTENT_ITEM_TYPE, Im.DATA, "ann.lee", Im.PROTOCOL, "3"},
                new String[]{Website.CONTENT_ITEM_TYPE, Website.URL, "https://facebook.com/ann.lee", Website.TYPE, "5"},
                new String[]{Website.CONTENT_ITEM_TYPE, Website.URL, "https://ann.example.org", Website.TYPE, "3"});
        // The first two calls match her numbers once formatting is dropped; the third is another
        // person's. Times are in milliseconds, 100 s apart; durations are in seconds.
        TestSupport.addCall("+16502530000", CallLog.Calls.INCOMING_TYPE, 1_700_000_000_000L, 75);
        TestSupport.addCall("+442079460958", CallLog.Calls.MISSED_TYPE, 1_700_000_100_000L, 0);
        TestSupport.addCall("+16505550199", CallLog.Calls.OUTGOING_TYPE, 1_700_000_200_000L, 30);
        // What the call recorder left: one recording of a call with her first number, one of someone else's.
        recording("Ann Lee +16502530000/Ann_Lee__+16502530000___14_11_2023_22_13_20.mp4");
        // Recordings are matched by the number in the folder name, so Bob's must not show on her
        // screen.
        recording("Bob +16505550199/Bob__+16505550199___14_11_2023_22_16_40.mp4");
        // These extras are the ones the contact lists send when opening a contact.
        Intent intent = new Intent(TestSupport.app(), ContactActivity.class)
                .putExtra("Contact_ID", contactId).putExtra("contactPos", "0").putExtra("contactEditSender", "contacts");
        controller = Robolectric.buildActivity(ContactActivity.class, intent).setup();
        activity = controller.get();
        // The contact loads off the main thread; the name appearing marks the screen as filled.
        waitFor(() -> "Ann Lee".contentEquals(((TextView) activity.findViewById(R.id.contact_detail_name)).getText()));
    }

    @After
    public void closeContact() {
        // The screen runs through its whole lifecycle after each test, so its work does not run on
        // into the next one.
        controller.pause().stop().destroy();
    }

    @Test
    public void infoTabShowsTheContactsDetails() {
        // From the root view, so the text of every tab's list is collected.
        String info = texts(activity.findViewById(R.id.rvContactPhones).getRootView());
        assertTrue(info, info.contains("+1 650-253-0000") && info.contains("+44 20 7946 0958"));
        assertTrue(info, info.contains("ann@example.org") && info.contains("1 Main St") && info.contains("Springfield"));
        // Event type 3 is a birthday, shown with the birthday label.
        assertTrue(info, info.contains("1990") && info.contains(activity.getString(R.string.birthday)));
    }

    @Test
    public void historyTabShowsOnlyThisContactsCalls() {
        ((TabLayout) activity.findViewById(R.id.contact_tablayout)).getTabAt(1).select();
        View history = activity.findViewById(R.id.rvContactHistory);
        // History loads asynchronously; the numbers show as stored in the call log, without
        // formatting.
        waitFor(() -> texts(history).contains("+442079460958"));
        assertTrue(texts(history).contains("+16502530000"));
        assertFalse(texts(history).contains("+16505550199"));
        assertTrue(texts(history).contains(activity.getString(R.string.missed_incoming)));
    }

    @Test
    public void recordingsTabListsThisContactsRecordingsAndATapPlaysOne() throws Exception {
        // Only the recording whose folder holds her number is listed.
        String records = texts(activity.findViewById(R.id.rvContactRecords));
        assertTrue(records, records.contains("Ann_Lee__+16502530000___14_11_2023_22_13_20.mp4"));
        assertFalse(records, records.contains("Bob"));
        // On a device the public Documents folder lies in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(StorageDirs.documentsDir.getParentFile().toPath());
        row(R.id.rvContactRecords, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The play intent may be wrapped in a chooser; the inner intent is what is checked.
        if (Intent.ACTION_CHOOSER.equals(play.getAction())) play = play.getParcelableExtra(Intent.EXTRA_INTENT);
        // A content URI with a read grant lets the player open the file. Opening the stream shows
        // the provider serves it.
        assertEquals("content", play.getData().getScheme());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        activity.getContentResolver().openInputStream(play.getData()).close();
    }

    @Test
    public void accountsTabShowsTheAccountHoldingIt() {
        ((TabLayout) activity.findViewById(R.id.contact_tablayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        String accounts = texts(activity.findViewById(R.id.rvContactAccount));
        assertTrue(accounts, accounts.contains("Google") && accounts.contains("owner@gmail.com"));
    }

    @Test
    public void photoOpensTheImageScreen() {
        activity.findViewById(R.id.contactPic).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactImageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("contactPhotoId"));
    }

    @Test
    public void copyingANumberPutsItOnTheClipboard() {
        row(R.id.rvContactPhones, 0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the copy item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_phone_copy));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("+1 650-253-0000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void favouriteStarSetsAndClearsStarred() {
        activity.findViewById(R.id.contactFav).performClick();
        // STARRED is read back from the provider as "1" or "0".
        assertEquals("1", contactColumn(ContactsContract.Contacts.STARRED));
        activity.findViewById(R.id.contactFav).performClick();
        assertEquals("0", contactColumn(ContactsContract.Contacts.STARRED));
    }

    @Test
    public void editingAnEmailChangesItsRow() {
        row(R.id.rvContactEmails, 0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_email_edit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_easy_edit_first)).setText("ann@work.example.org");
        // The type list is left as it opens: on the row's type, Work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = activity.getContentResolver().query(Email.CONTENT_URI, new String[]{Email.ADDRESS, Email.TYPE},
                Email.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ann@work.example.org", c.getString(0));
            // TYPE_WORK is the type the row had, kept because the type list was left as it opened.
            assertEquals(Email.TYPE_WORK, c.getInt(1));
        }
        assertTrue(texts(activity.findViewById(R.id.rvContactEmails)).contains("ann@work.example.org"));
    }

    /** Each edit dialog opens on the row's type (and date), so changing only the value keeps them. */
    @Test
    public void editDialogsKeepTheRowsTypeAndDate() {
        // The phone at position 1 is the one of type 1, which must stay 1.
        edit(R.id.rvContactPhones, 1, R.id.menu_phone_edit, R.id.dialog_easy_edit_first, "+44 20 7946 0959");
        edit(R.id.rvContactAddresses, 0, R.id.menu_adress_edit, R.id.dialog_easy_edit_address_first, "2 Main St");
        // an address without a type is shown as other and matched without its type
        edit(R.id.rvContactAddresses, 1, R.id.menu_adress_edit, R.id.dialog_easy_edit_address_first, "8 Side St");
        edit(R.id.rvContactIms, 0, R.id.menu_im_edit, R.id.dialog_easy_edit_first, "ann.lee2");
        edit(R.id.rvContactWebsites, 1, R.id.menu_website_edit, R.id.dialog_easy_edit_first, "https://ann2.example.org");
        // The event dialog is saved without changes; its date and type must come back unchanged.
        edit(R.id.rvContactEvents, 0, R.id.menu_event_edit, 0, null);
        // Rows come back in _id order, so the untouched first phone comes first.
        assertEquals("+1 650-253-0000 2\n+44 20 7946 0959 1\n", stored(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
        // The typeless address is saved with type 3, other.
        assertEquals("2 Main St 2\n8 Side St 3\n", stored(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, StructuredPostal.TYPE));
        assertEquals("ann.lee2 3\n", stored(Im.CONTENT_ITEM_TYPE, Im.DATA, Im.PROTOCOL));
        // Only the second site is edited; the first keeps type 5.
        assertEquals("https://facebook.com/ann.lee 5\nhttps://ann2.example.org 3\n", stored(Website.CONTENT_ITEM_TYPE, Website.URL, Website.TYPE));
        assertEquals("1990-05-04 3\n", stored(Event.CONTENT_ITEM_TYPE, Event.START_DATE, Event.TYPE));
    }

    /** A row that showed a site's icon and is bound again for a plain site shows none. */
    @Test
    public void plainWebsiteRowShowsNoSiteIcon() {
        RecyclerView list = activity.findViewById(R.id.rvContactWebsites);
        RecyclerView.ViewHolder facebook = list.findViewHolderForAdapterPosition(0);
        assertTrue(((ImageView) facebook.itemView.findViewById(R.id.contact_web_box)).getDrawable() != null);
        // Rebinding the same holder to the plain site must clear the icon left by the earlier
        // bind.
        list.getAdapter().bindViewHolder(facebook, 1);
        assertNull(((ImageView) facebook.itemView.findViewById(R.id.contact_web_box)).getDrawable());
    }

    private void edit(int listId, int position, int menuItemId, int fieldId, String value) {
        row(listId, position).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItemId));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null value leaves the dialog's fields as they opened.
        if (value != null) ((EditText) dialog.findViewById(fieldId)).setText(value);
        // 100 ms of looper time lets the dialog set its fields from the row before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String mimeType, String valueColumn, String typeColumn) {
        StringBuilder rows = new StringBuilder();
        // Ordered by _id so rows read in insertion order.
        try (Cursor c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{valueColumn, typeColumn},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{contactId, mimeType}, "_id")) {
            while (c.moveToNext()) rows.append(c.getString(0)).append(' ').append(c.getString(1)).append('\n');
        }
        return rows.toString();
    }

    private static void recording(String path) throws Exception {
        // Recordings sit in a folder named after the contact and number, with the number also in
        // the file name.
        File file = new File(StorageDirs.documentsDir, "ContactsKvCallRecords/" + path);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    private View row(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for rows not laid out; the tall configured
        // screen keeps the rows these tests reach laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String contactColumn(String column) {
        try (Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{column},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null)) {
            // The contact is expected to exist; an empty cursor would fail in getString.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The screen's own threads post their results to the main looper: run it until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of idle plus 10 ms sleep, about two seconds. The final assert fails if
        // the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth first, one line per TextView. Views that are neither TextView nor ViewGroup add
     * nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
