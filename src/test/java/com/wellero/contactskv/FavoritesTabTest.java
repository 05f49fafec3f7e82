package com.wellero.contactskv;

import static com.wellero.contactskv.ContactActivityTest.texts;
import static com.wellero.contactskv.ContactActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;


/** The favourites tab of the main screen: the starred contacts of the contacts provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FavoritesTabTest {
    private String annId;
    private ActivityKv activity;
    private RecyclerView list;

    @Before
    public void openFavouritesTab() throws Exception {
        TestSupport.finishSetup();
        TestSupport.providers();
        // Ann's id is kept to read her starred flag back from the provider.
        annId = contact("Ann", "Lee", "+1 650-253-0000", true);
        contact("Bob", "Zorn", "+1 650-253-0001", false);
        contact("Cid", "Abel", "+1 650-253-0002", true);
        activity = ActivityKvTest.launch().get();
        list = activity.findViewById(R.id.rvFavorites);
        // Only the starred contacts are listed.
        shows("Ann Lee\nCid Abel\n");
    }

    @Test
    public void swipeRightCallsTheContactsNumber() throws Exception {
        // Row 0 is Ann, so her number ending 0000 is expected.
        TestSupport.swipe(list, 0, ItemTouchHelper.RIGHT);
        // Calls are confirmed first (the default setting).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 650-253-0000", call.getDataString());
    }

    @Test
    public void removingAFavouriteUnstarsItAndDropsItFromTheList() {
        // The long press is consumed, so no click opens the contact on release.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly, as a tap on the favourite item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_contacts_fav_contact));
        try (Cursor c = activity.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.STARRED},
                Contacts._ID + " = ?", new String[]{annId}, null)) {
            c.moveToFirst();
            // Removing a favourite clears the starred flag in the provider, not only the row.
            assertEquals(0, c.getInt(0));
        }
        shows("Cid Abel\n");
    }

    @Test
    public void aTapOpensTheContactWhoseNewNameComesBackToTheRow() {
        // Row 1 is Cid.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactActivity.class.getName(), open.intent.getComponent().getClassName());
        // contactPos "1" picks the row to rename, and the "Favorites" sender sends the name to
        // this tab.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("contactPos", "1")
                .putExtra("contactName", "Cid Zorn").putExtra("contactEditSender", "Favorites"));
        shows("Ann Lee\nCid Zorn\n");
    }

    private static String contact(String given, String family, String number, boolean starred) throws Exception {
        String id = TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, "2"});
        // The star is written on the contact's raw contacts. The tab and the starred check read it
        // back through Contacts.
        ContentValues star = new ContentValues();
        star.put(RawContacts.STARRED, starred ? 1 : 0);
        TestSupport.app().getContentResolver().update(RawContacts.CONTENT_URI, star, RawContacts.CONTACT_ID + " = ?", new String[]{id});
        return id;
    }

    /** The list's names, top to bottom (each row binds its texts on its own thread). */
    private void shows(String names) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row != null) shown.append(texts(row.itemView.findViewById(R.id.favorite_name_text)));
            }
            // contentEquals compares the string with the builder's current text.
            return names.contentEquals(shown);
        });
    }
}
