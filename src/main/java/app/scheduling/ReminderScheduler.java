package app.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.contacts.ReminderDatabase;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Reminder.ReminderReceiver;

/**
 * Stores call reminders and sets, re-arms and cancels their alarms. An alarm is a broadcast to
 * ReminderReceiver whose request code is the reminder's key, so ReminderUpdaterService finds it
 * again by key.
 */
public class ReminderScheduler {

    /**
     * Stores a new reminder and sets its alarm. Returns 1 when a reminder exists for this time, 2
     * when it could not be stored, 3 when set, and 4 while the purchase state is not 1001 (paid).
     */
    public int schedule(Context context, long timeMillis, String name, String number, String note) {
        if (ActivityKv.statusSubject.getValue() != 1001) {
            return 4;
        }
        ReminderDatabase db = new ReminderDatabase(context);
        String time = String.valueOf(timeMillis);
        if (db.reminderExists(time)) {
            return 1;
        }
        // Whole minutes since the epoch: unique among stored reminders, since no two share a time,
        // and it fits an int.
        int key = (int) (timeMillis / 60000);
        if (!db.insertReminder(String.valueOf(key), name, number, time, note)) {
            return 2;
        }
        schedule(context, name, number, key, timeMillis, note);
        return 3;
    }

    /**
     * Sets the alarm of a stored reminder, replacing any alarm with the same request code.
     */
    public void schedule(Context context, String contactName, String number, int requestCode, long timeMillis, String note) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("to", contactName);
        intent.putExtra("when", String.valueOf(timeMillis));
        intent.putExtra("number", number);
        intent.putExtra("valval", String.valueOf(requestCode));
        intent.putExtra("note", note);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 an exact alarm needs the user's permission; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
        }
    }

    /** The same as schedule with these arguments. */
    public void scheduleReminder(Context context, String contactName, String number, int requestCode, long timeMillis, String note) {
        schedule(context, contactName, number, requestCode, timeMillis, note);
    }

    /**
     * Cancels the alarm of the reminder with this key, once its row is deleted.
     */
    public void cancel(Context context, String key) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(key),
                new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
