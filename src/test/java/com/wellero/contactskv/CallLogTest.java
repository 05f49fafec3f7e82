package com.wellero.contactskv;

import static com.wellero.contactskv.ContactActivityTest.texts;
import static com.wellero.contactskv.ContactActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ActivitySettings;
import com.wellero.contactskv.Classes.CallLogHelper;
import com.wellero.contactskv.Services.CallLogGeoService;
import com.wellero.contactskv.Services.CallLogNameService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** The call-log tab of the main screen and the services that fill in the call log's names and locations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CallLogTest {
    /**
     * One hour in milliseconds, used to space the calls in time.
     */
    private static final long HOUR = 3600_000L;
    private final Context context = TestSupport.app();
    private final long now = System.currentTimeMillis();
    private ActivityController<ActivityKv> controller;
    private ActivityKv activity;
    private RecyclerView list;

    /** Bob Zorn is a contact; JobIntentService forgets the JobScheduler of an earlier test's application. */
    @Before
    public void setUp() throws Exception {
        TestSupport.finishSetup();
        TestSupport.providers();
        TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob", StructuredName.FAMILY_NAME, "Zorn"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 650-253-0001", Phone.TYPE, "2"});
        // Cleared so JobIntentService builds new enqueuers for this test's application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @Test
    public void listsTheCallsNewestFirstAndASwipeRightCallsBack() throws Exception {
        // A call with an empty number is shown as a private number.
        TestSupport.addCall("", CallLog.Calls.INCOMING_TYPE, now - 3 * HOUR, 60);
        TestSupport.addCall("+16502530009", CallLog.Calls.OUTGOING_TYPE, now - 2 * HOUR, 30);
        TestSupport.addCall("+16502530001", CallLog.Calls.MISSED_TYPE, now - HOUR, 0);
        open(new Intent());
        // For an unknown caller the number takes the name's place; a private caller has no number.
        shows("Bob Zorn\n+16502530001\n" + "+16502530009\nUnknown caller\n" + "Private number\n\n");

        // Row 0 is the newest call; after confirming, a right swipe starts ACTION_CALL to its
        // number.
        TestSupport.swipe(list, 0, ItemTouchHelper.RIGHT);
        confirm();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+16502530001", call.getDataString());
    }

    @Test
    public void aSwipeLeftDeletesTheCallFromTheCallLog() throws Exception {
        TestSupport.addCall("+16502530009", CallLog.Calls.OUTGOING_TYPE, now - 2 * HOUR, 30);
        TestSupport.addCall("+16502530001", CallLog.Calls.MISSED_TYPE, now - HOUR, 0);
        open(new Intent());
        shows("Bob Zorn\n+16502530001\n" + "+16502530009\nUnknown caller\n");

        // Row 1 is the older outgoing call; after confirming it is gone from the list and from the
        // call-log provider.
        TestSupport.swipe(list, 1, ItemTouchHelper.LEFT);
        confirm();
        shows("Bob Zorn\n+16502530001\n");
        try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+16502530001", c.getString(0));
        }
    }

    @Test
    public void aContactAddedFromAnUnknownCallersRowShowsItsNameOnReturn() throws Exception {
        TestSupport.addCall("+16502530009", CallLog.Calls.OUTGOING_TYPE, now - HOUR, 30);
        open(new Intent());
        shows("+16502530009\nUnknown caller\n");

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_phone_calls_add));
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult below delivers the result for this same request.
        assertEquals(139, add.requestCode);
        // The contacts app comes to the front, saves the contact and returns.
        controller.pause().stop();
        TestSupport.addContact(new String[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Dan", StructuredName.FAMILY_NAME, "Moe"},
                new String[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+16502530009", Phone.TYPE, "2"});
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        // On return the row must show the name of the contact saved while the screen was stopped.
        controller.restart().resume();
        shows("Dan Moe\n+16502530009\n");
    }

    /** The missed-call notification (CallNotifier) counts the missed calls not seen yet; the tab marks them seen. */
    @Test
    public void anUnseenMissedCallCountsUntilTheTabIsSeen() throws Exception {
        // Only this call is both missed and new; the second is already seen, and the third is not
        // missed.
        addNewCall("+16502530001", CallLog.Calls.MISSED_TYPE, 1);
        addNewCall("+16502530009", CallLog.Calls.MISSED_TYPE, 0);
        addNewCall("+16502530009", CallLog.Calls.INCOMING_TYPE, 1);
        assertEquals(1, missedCalls().size());

        open(new Intent());
        // Opening the call-log tab marks the missed calls seen.
        assertEquals(0, missedCalls().size());
    }

    @Test
    public void aMissedCallNotificationOpensTheCallLogTab() {
        open(new Intent().putExtra("fromMissedCall", true));
        TabLayout tabs = activity.findViewById(R.id.tablayoutMain);
        assertEquals("Call history", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());

        // Another tab is selected first, so the check shows the new intent switches back rather
        // than the tab just staying.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        controller.newIntent(new Intent(context, ActivityKv.class).putExtra("fromMissedCall", true));
        assertEquals("Call history", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @Test
    public void theNameServiceWritesTheContactsNameIntoTheCallLog() throws Exception {
        TestSupport.addCall("+16502530001", CallLog.Calls.INCOMING_TYPE, now - HOUR, 60);
        TestSupport.addCall("+16502530009", CallLog.Calls.INCOMING_TYPE, now, 60);
        runWork(CallLogNameService.class);
        assertEquals("Bob Zorn", column(CallLog.Calls.CACHED_NAME, "+16502530001"));
        // A number with no contact gets no cached name.
        assertNull(column(CallLog.Calls.CACHED_NAME, "+16502530009"));
    }

    /** Switched on in the settings screen, the location service runs at the next start and the rows show its locations. */
    @Test
    public void theLocationServiceWritesWhereANumberIsFrom() throws Exception {
        TestSupport.addCall("+442079460000", CallLog.Calls.INCOMING_TYPE, now, 60);
        TestSupport.addCall("+12", CallLog.Calls.INCOMING_TYPE, now - HOUR, 60);
        ActivitySettings settings = SettingsAndBuyTest.openFromMenu(R.id.main_menu_settings, ActivitySettings.class);
        Fragment screen = settings.getSupportFragmentManager().getFragments().get(0);
        ((PreferenceFragmentCompat) screen).findPreference("key_geo_fix").performClick();

        open(new Intent());
        // Starting the screen only schedules the job; runWork below does its work.
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(96498));
        runWork(CallLogGeoService.class);
        assertTrue(column(CallLog.Calls.GEOCODED_LOCATION, "+442079460000").contains("London"));
        // A number that cannot be read gets no location, not the one before it.
        assertNull(column(CallLog.Calls.GEOCODED_LOCATION, "+12"));
        open(new Intent());
        // Rows bind on their own threads, so the test waits for the location to appear.
        waitFor(() -> location().contains("London"));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.caller_type_text).getVisibility());
    }

    private void open(Intent extras) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
        controller = Robolectric.buildActivity(ActivityKv.class, launcher).setup();
        activity = controller.get();
        // The call-log tab loads its list once it is the tab shown.
        TabLayout tabs = activity.findViewById(R.id.tablayoutMain);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is found by its title, not its position.
            if (activity.getString(R.string.call_history).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // Lets the selected tab load its list before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.rvCalls);
    }

    private void addNewCall(String number, int type, int isNew) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, now);
        call.put(CallLog.Calls.NEW, isNew);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** CallLogHelper.getMissedCalls, as CallNotifier in its package calls it. */
    private List<?> missedCalls() throws Exception {
        Method missed = CallLogHelper.class.getDeclaredMethod("getMissedCalls");
        missed.setAccessible(true);
        return (List<?>) missed.invoke(new CallLogHelper(context));
    }

    private String column(String column, String number) {
        try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{column},
                CallLog.Calls.NUMBER + " = ?", new String[]{number}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** JobScheduler only records a JobIntentService's job; its work is run here as the job would. */
    private static void runWork(Class<? extends JobIntentService> service) throws Exception {
        // A new service instance per run, created before its work is handed in.
        JobIntentService instance = Robolectric.buildService(service).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(instance, new Intent());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the confirmed action before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row's name and number, top to bottom (each row binds its texts on its own thread). */
    private void shows(String rows) {
        waitFor(() -> rows.equals(rows()));
    }

    private String location() {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // An empty string while row 0 is not laid out, so waitFor keeps polling.
        return row == null ? "" : texts(row.itemView.findViewById(R.id.caller_type_text));
    }

    private String rows() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows not laid out have no view holder and are skipped.
            if (row != null) rows.append(texts(row.itemView.findViewById(R.id.caller_name_text)))
                    .append(texts(row.itemView.findViewById(R.id.caller_number_text)));
        }
        return rows.toString();
    }
}
