package com.wellero.contactskv;

import static com.wellero.contactskv.ContactActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.DialerPadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The dial pad: T9 search over the contacts provider and calls placed through CallLauncher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DialerPadTest {
    private DialerPadActivity dialer;

    @Before
    public void contacts() throws Exception {
        TestSupport.finishSetup();
        TestSupport.providers();
        // No family name: the name is given name alone.
        contact("Anna", null, "+1 650-253-0001");
        contact("Bob", "Conn", "+1 650-253-0002");
        contact("Amy", "Stone", "+1 650-253-0003");
        contact("Αννα", null, "+1 650-253-0004");
    }

    @Test
    public void opensFromMainScreenFindsContactsByT9AndCallsTheTappedOne() {
        // A Greek network: its letters are on the keys too.
        shadowOf(TestSupport.app().getSystemService(TelephonyManager.class)).setNetworkCountryIso("gr");
        ActivityKv main = ActivityKvTest.launch().get();
        main.findViewById(R.id.fabDialPad).performClick();
        dialer = Robolectric.buildActivity(DialerPadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // 2-6-6 matches "Ann", "Con" of Conn and, with Greek letters on the keys, "Ανν". Amy
        // misses because y is not on 6.
        press(R.id.btnTwo, R.id.btnSix, R.id.btnSix);
        RecyclerView list = dialer.findViewById(R.id.rvDeneme);
        // Order as listed: Anna, Bob Conn, then the Greek name.
        waitFor(() -> "Anna\nBob Conn\nΑννα\n".equals(names(list)));

        // Tapping a result puts its number into the dial text.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("+1 650-253-0002", text());
        press(R.id.btnDial);
        // Calls from the dial pad are confirmed first (the default setting).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 650-253-0002", call.getDataString());
        // CallLauncher closes the dial pad a second after the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialer.isFinishing());
    }

    @Test
    public void emptyNumberIsRefusedAndATypedOneIsCalledUnconfirmedWhenSwitchedOff() {
        // Committed synchronously so the dial pad built next reads it.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("key_dialer_callConfirm", false).commit();
        dialer = Robolectric.buildActivity(DialerPadActivity.class).setup().get();
        // With nothing typed, a toast shows and no call starts.
        press(R.id.btnDial);
        assertEquals(dialer.getString(R.string.dialer_short_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dialer).getNextStartedActivity());

        press(R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnHash, R.id.btnDial);
        // A '#' would start the URI's fragment: it goes escaped.
        assertEquals("tel:123%23", shadowOf(dialer).getNextStartedActivity().getDataString());
    }

    @Test
    public void dialIntentShowsItsTelNumber() {
        // An ACTION_DIAL intent with a tel: URI opens with the number typed in.
        dialer = Robolectric.buildActivity(DialerPadActivity.class, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+16502530009"))).setup().get();
        assertEquals("+16502530009", text());
    }

    @Test
    public void findsUkrainianLettersAndEveryShortNumber() throws Exception {
        // Ukrainian network, so Ukrainian letters are on the keys.
        shadowOf(TestSupport.app().getSystemService(TelephonyManager.class)).setNetworkCountryIso("ua");
        contact("Євген", null, "+380445550000");
        contact("Jude", null, "112");
        contact("Luke", null, "110");
        dialer = Robolectric.buildActivity(DialerPadActivity.class).setup().get();
        RecyclerView list = dialer.findViewById(R.id.rvDeneme);
        press(R.id.btnThree, R.id.btnTwo, R.id.btnTwo, R.id.btnThree, R.id.btnFive);
        // 3-2-2-3-5 must find Євген alone.
        waitFor(() -> "Євген\n".equals(names(list)));

        // A fresh dial pad, so the earlier digits are not still typed.
        dialer = Robolectric.buildActivity(DialerPadActivity.class).setup().get();
        RecyclerView other = dialer.findViewById(R.id.rvDeneme);
        // J and L are both on 5 and u on 8. Both contacts hold short numbers, and each must be
        // listed, not just one.
        press(R.id.btnFive, R.id.btnEight);
        waitFor(() -> "Jude\nLuke\n".equals(names(other)));
    }

    private void press(int... keys) {
        for (int key : keys) dialer.findViewById(key).performClick();
    }

    private String text() {
        return ((TextView) dialer.findViewById(R.id.dialerText)).getText().toString();
    }

    private static String names(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows not laid out give null and are skipped.
            if (row != null) names.append(((TextView) row.itemView.findViewById(R.id.quick_contact_name_text)).getText()).append("\n");
        }
        return names.toString();
    }

    /**
     * family may be null for a contact with a given name only.
     */
    private static void contact(String given, String family, String number) throws Exception {
        TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, "2"});
    }
}
