package com.wellero.contactskv;

import static com.wellero.contactskv.ContactActivityTest.texts;
import static com.wellero.contactskv.ContactActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.TextView;

import com.wellero.contactskv.Activity.ContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/** The contact screen's info tab on contacts whose dates and numbers come in other forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ContactInfoTabTest {

    @Test
    public void eventDatesWrittenDayFirstShowTheirDate() throws Exception {
        String info = infoTab(new String[]{Event.CONTENT_ITEM_TYPE, Event.START_DATE, "04-05-1990", Event.TYPE, "3"},
                new String[]{Event.CONTENT_ITEM_TYPE, Event.START_DATE, "04-May-1990", Event.TYPE, "1"},
                new String[]{Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1990-05-04", Event.TYPE, "2"});
        // GregorianCalendar months count from 0, so 4 is May. The expected text is 4 May 1990 in
        // the locale's long form, which is how "04-05-1990" must be read: day first.
        String date = DateFormat.getDateInstance(DateFormat.LONG).format(new GregorianCalendar(1990, 4, 4).getTime());
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is how often the
        // date appears. 3 means all three stored forms showed it.
        assertEquals(info, 3, info.split(date, -1).length - 1);
    }

    @Test
    public void everyShortNumberIsListed() throws Exception {
        String info = infoTab(new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "112", Phone.TYPE, "2"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "110", Phone.TYPE, "1"});
        assertTrue(info, info.contains("112") && info.contains("110"));
    }

    private static String infoTab(String[]... rows) throws Exception {
        TestSupport.finishSetup();
        TestSupport.providers();
        String[][] all = new String[rows.length + 1][];
        // The name row is always first, so the screen's name can be waited on before its texts are
        // read.
        all[0] = new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee"};
        System.arraycopy(rows, 0, all, 1, rows.length);
        Intent intent = new Intent(TestSupport.app(), ContactActivity.class).putExtra("Contact_ID", TestSupport.addContact(all))
                .putExtra("contactPos", "0").putExtra("contactEditSender", "contacts");
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        // The details are filled after setup returns. Reading before the name shows would miss
        // rows.
        waitFor(() -> "Ann Lee".contentEquals(((TextView) activity.findViewById(R.id.contact_detail_name)).getText()));
        // Reading from the root view collects the texts of the whole tab, not only the phone list.
        return texts(activity.findViewById(R.id.rvContactPhones).getRootView());
    }
}
