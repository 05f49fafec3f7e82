package com.wellero.contactskv;

import static com.wellero.contactskv.ContactActivityTest.texts;
import static com.wellero.contactskv.ContactActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;


/** The contacts tab of the main screen, on contacts held by the contacts provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ContactsTabTest {
    private String bobId;
    private ActivityController<ActivityKv> controller;
    private ActivityKv activity;
    private RecyclerView list;

    @Before
    public void openContactsTab() throws Exception {
        TestSupport.finishSetup();
        TestSupport.providers();
        // Added out of order, so the list's own sort is what puts them in given-name order.
        contact("Cid", "Abel", "+1 650-253-0002");
        bobId = contact("Bob", "Zorn", "+1 650-253-0001");
        contact("Ann", "Lee", "+1 650-253-0000");
        controller = ActivityKvTest.launch();
        activity = controller.get();
        // The contacts tab loads its list once it is the tab shown.
        TabLayout tabs = activity.findViewById(R.id.tablayoutMain);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (activity.getString(R.string.tab_contacts).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        list = activity.findViewById(R.id.rvContacts);
        // Ann, Bob, Cid: sorted by given name.
        shows("Ann Lee\nBob Zorn\nCid Abel\n");
    }

    @Test
    public void searchLeavesTheMatchWhichOpensItsContactScreen() {
        MenuItem search = search("Bob");
        shows("Bob Zorn\n");

        // After the search Bob is the only row, at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(bobId, open.intent.getStringExtra("Contact_ID"));
        // The name changed there comes back to the row.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("contactPos", "0")
                .putExtra("contactName", "Robert Zorn").putExtra("contactEditSender", "Contacts"));
        shows("Robert Zorn\n");

        // Only the shown row took the new name; the provider still holds "Bob Zorn". So the full
        // list comes back with the old name.
        search.collapseActionView();
        shows("Ann Lee\nBob Zorn\nCid Abel\n");
    }

    @Test
    public void searchReachesTheTabRestoredAfterARecreation() {
        // Recreation gives a new activity, so the list is looked up again from it.
        activity = controller.recreate().get();
        list = activity.findViewById(R.id.rvContacts);
        search("Ann");
        shows("Ann Lee\n");
    }

    @Test
    public void sortDialogSortsByFamilyName() {
        activity.findViewById(R.id.fabContactsSort).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 1 picks family-name order: Abel, Lee, Zorn.
        dialog.getListView().performItemClick(null, 1, 1);
        shows("Cid Abel\nAnn Lee\nBob Zorn\n");
    }

    @Test
    public void swipeRightCallsAndSwipeLeftTextsTheContact() throws Exception {
        // Row 1 is Bob, so his number ending 0001 is expected.
        TestSupport.swipe(list, 1, ItemTouchHelper.RIGHT);
        // Calls are confirmed first (the default setting).
        confirm();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 650-253-0001", call.getDataString());

        TestSupport.swipe(list, 1, ItemTouchHelper.LEFT);
        // The started intent carries the SMS intent in EXTRA_INTENT. No confirmation comes before
        // it.
        Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 650-253-0001", sms.getDataString());
    }

    @Test
    public void deleteRemovesTheContactFromProviderAndList() {
        // The long press is consumed, so no click opens the contact on release.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly, as a tap on the delete item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_contacts_delete_contact));
        confirm();
        try (Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = ?", new String[]{bobId}, null)) {
            // No provider row is left under Bob's id.
            assertEquals(0, c.getCount());
        }
        shows("Ann Lee\nCid Abel\n");
    }

    @Test
    public void aContactSavedInTheAddScreenShowsOnReturn() throws Exception {
        activity.findViewById(R.id.fabContactsAdd).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        // The add button starts an intent that wraps the ACTION_INSERT one in EXTRA_INTENT.
        Intent insert = add.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The contacts app comes to the front, saves the contact and returns.
        controller.pause().stop();
        // Added while the screen is stopped, so only a reload on return can show it.
        contact("Dan", "Moe", "+1 650-253-0003");
        // No result data comes back, so the list cannot rely on the result for the new contact.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        // The return to the front is what must bring Dan into the list.
        controller.restart().resume();
        shows("Ann Lee\nBob Zorn\nCid Abel\nDan Moe\n");
    }

    /** Types the query into the toolbar search. */
    private MenuItem search(String query) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbarMain)).getMenu().findItem(R.id.main_menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
        return search;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, so the started activity can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the provider's contact id. Phone type 2 is mobile.
     */
    private static String contact(String given, String family, String number) throws Exception {
        return TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, "2"});
    }

    /** The list's names, top to bottom (each row binds its texts on its own thread). */
    private void shows(String names) {
        waitFor(() -> names.equals(names()));
    }

    private String names() {
        // Lets rows post their bound texts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A row that is not laid out gives null and is skipped, so every expected row must fit
            // on screen.
            if (row != null) names.append(texts(row.itemView.findViewById(R.id.contact_name_text)));
        }
        return names.toString();
    }
}
