package com.wellero.contactskv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.ActivitySchedule;
import com.wellero.contactskv.Reminder.ReminderReceiver;
import com.wellero.contactskv.Services.ReminderSpeechService;
import com.wellero.contactskv.Services.ReminderUpdaterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import app.contacts.ReminderDatabase;
import app.reminder.DateTimePickerDialog;
import app.scheduling.ReminderScheduler;

/**
 * Reminders: picking a time, storing it, arming its alarm, showing and speaking it when it fires,
 * and arming it again later.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Context context = TestSupport.app();
    /** How often the picker told its caller that a time was set. */
    private static int timesSet;

    /** JobIntentService keeps, across tests, the JobScheduler of the first test's application. */
    @Before
    public void forgetEarlierJobSchedulers() throws Exception {
        // Found by name. If JobIntentService has no such field, every test fails here with
        // NoSuchFieldException.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private static Calendar tomorrowAt(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // One day ahead, so the time is always in the future.
        time.add(Calendar.DATE, 1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed because the picker sets only hour and minute.
        // Otherwise triggerAtTime would differ from this time.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** ActivityKv after setup, paid or not; it publishes the purchase state. */
    private static ActivityKv startMain(boolean paid) throws Exception {
        TestSupport.finishSetup();
        // Purchase state is set before launch, since the main screen publishes it.
        TestSupport.setPurchased(paid);
        return ActivityKvTest.launch().get();
    }

    /** The picker as a contact's menu opens it: picks the time, writes the note and presses Set. */
    private static Dialog pickAndSet(Context host, Calendar time) {
        Bundle contact = new Bundle();
        // The keys the dialog reads for the number and the name the reminder is for.
        contact.putString("KEY_PHONE_NUMBER", "+15551234567");
        contact.putString("KEY_NAME", "Ann");
        new DateTimePickerDialog(host, new DateTimePickerDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendarSelected, java.util.Date dateSelected, int year,
                                      String monthFullName, String monthShortName, int monthNumber, int date,
                                      String weekDayFullName, String weekDayShortName, int hour24, int hour12,
                                      int min, int sec, String AM_PM) {
                timesSet++;
            }
        }).show(contact);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(time.get(Calendar.YEAR),
                time.get(Calendar.MONTH), time.get(Calendar.DATE));
        TimePicker timePicker = dialog.findViewById(R.id.time_picker);
        timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(time.get(Calendar.MINUTE));
        ((EditText) dialog.findViewById(R.id.reminderNote)).setText("about the offer");
        dialog.findViewById(R.id.btn_set).performClick();
        return dialog;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private void assertArmed(Calendar time) {
        // Exactly one alarm; a refused pick must not add another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(time.getTimeInMillis(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Ann", fired.getStringExtra("to"));
        assertEquals("+15551234567", fired.getStringExtra("number"));
        assertEquals("about the offer", fired.getStringExtra("note"));
        // "when" carries the trigger time in milliseconds as a string.
        assertEquals(String.valueOf(time.getTimeInMillis()), fired.getStringExtra("when"));
        // "valval" carries the stored reminder's key, which ties the alarm to its database row.
        assertEquals(new ReminderDatabase(context).getAllReminders().get(0).getKey(), fired.getStringExtra("valval"));
    }

    /** JobScheduler only records a JobIntentService's job; its work is run here as the job would. */
    private void runWork(Class<? extends JobIntentService> service, Intent work) throws Exception {
        JobIntentService instance = Robolectric.buildService(service).create().get();
        // Looked up on JobIntentService, where it is declared. invoke still runs the subclass's
        // override.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(instance, work);
    }

    private boolean jobPending(int jobId) {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId) != null;
    }

    @Test
    public void unpaidSchedulingIsRefusedAndStoresNothing() throws Exception {
        ActivityKv main = startMain(false);
        pickAndSet(main, tomorrowAt(10, 30));
        assertEquals(context.getString(R.string.pro_only_feature), ShadowToast.getTextOfLatestToast());
        assertTrue(new ReminderDatabase(context).getAllReminders().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void paidSchedulingStoresAndArmsAndRefusesPastTimeAndDuplicate() throws Exception {
        ActivityKv main = startMain(true);
        Calendar time = tomorrowAt(10, 30);
        // The counter is static, so a count left by an earlier test would skew the check.
        timesSet = 0;
        Dialog dialog = pickAndSet(main, time);
        assertEquals(context.getString(R.string.reminder_scheduled), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", new ReminderDatabase(context).getAllReminders().get(0).getName());
        assertArmed(time);

        // The same time again is a duplicate: a warning shows and the dialog stays open.
        dialog = pickAndSet(main, time);
        assertEquals(context.getString(R.string.reminder_exist_warn), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        Calendar past = Calendar.getInstance();
        // An hour ago is in the past.
        past.add(Calendar.HOUR_OF_DAY, -1);
        pickAndSet(main, past);
        assertEquals(context.getString(R.string.reminder_past_warn), ShadowToast.getTextOfLatestToast());
        // Neither refused pick stored a reminder or armed an alarm.
        assertEquals(1, new ReminderDatabase(context).getAllReminders().size());
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Only the time that was scheduled reached the caller.
        assertEquals(1, timesSet);
    }

    @Test
    public void scheduleScreenFromMenuListsTheReminderAndDeletingRemovesItAndItsAlarm() throws Exception {
        pickAndSet(startMain(true), tomorrowAt(10, 30));
        String key = new ReminderDatabase(context).getAllReminders().get(0).getKey();

        ActivitySchedule schedule = SettingsAndBuyTest.openFromMenu(R.id.main_menu_schedule, ActivitySchedule.class);
        ((TabLayout) schedule.findViewById(R.id.tablayoutschedule)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = schedule.findViewById(R.id.rvScheduleList);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        TextView name = row.itemView.findViewById(R.id.reminderlist_number_name);
        // each row is filled from a worker thread that posts back to the main thread
        for (int i = 0; i < 100 && name.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ann", name.getText().toString());

        row.itemView.findViewById(R.id.reminderlist_number_delete).performClick();
        assertTrue(new ReminderDatabase(context).getAllReminders().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // With FLAG_NO_CREATE a null means no pending intent is left for the key's request code.
        // The key is parsed as an int.
        assertNull(PendingIntent.getBroadcast(context, Integer.parseInt(key), new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Each volume change speaks a test message on a new engine; the one before is shut down. */
    @Test
    public void reminderVolumeChangeShutsTheEarlierTestEngineDown() throws Exception {
        startMain(true);
        ActivitySchedule schedule = SettingsAndBuyTest.openFromMenu(R.id.main_menu_schedule, ActivitySchedule.class);
        SeekBarPreference volume = ((PreferenceFragmentCompat) schedule.getSupportFragmentManager().getFragments().get(0)).findPreference("key_reminder_vol");
        // The first change makes an engine; the second must shut it down before making its own.
        volume.setValue(5);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        volume.setValue(6);
        assertTrue(shadowOf(first).isShutdown());
    }

    @Test
    public void firedAlarmShowsTheReminderNotificationAndSpeaksIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_reminder_is_voice", true).putBoolean("key_reminder_announce_name", true).commit();
        pickAndSet(startMain(true), tomorrowAt(10, 30));

        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(84);
        assertNotNull(shown);
        assertEquals("Reminder > Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        // The fired alarm enqueues the speech job with id 123. Its work is run by hand below.
        assertTrue(jobPending(123));

        // The default locale is made available to the shadow engine before the service speaks in
        // it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        runWork(ReminderSpeechService.class, new Intent().putExtra("MsgReminder", "Ann"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not start itself, so initialisation is reported by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The name is spoken because the announce-name setting is on.
        assertEquals("Reminder, Ann, ", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void storedRemindersAreArmedAgainAfterBootAndAtAppStart() throws Exception {
        Calendar time = tomorrowAt(10, 30);
        // The key is the trigger time in whole minutes, for example 1,700,000,040,000 ms / 60000 =
        // 28,333,334. It fits an int, which the request code needs.
        String key = String.valueOf(time.getTimeInMillis() / 60000);
        new ReminderDatabase(context).insertReminder(key, "Ann", "+15551234567",
                String.valueOf(time.getTimeInMillis()), "about the offer");

        // Boot completion arms every stored reminder again.
        new ReminderReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertArmed(time);

        // Cancelling the alarm leaves the database row, so the alarm seen next can only come from
        // the app-start job.
        new ReminderScheduler().cancel(context, key);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Even unpaid, the app start enqueues the updater job with id 96400.
        startMain(false);
        assertTrue(jobPending(96400));
        runWork(ReminderUpdaterService.class, new Intent());
        assertArmed(time);
    }
}
