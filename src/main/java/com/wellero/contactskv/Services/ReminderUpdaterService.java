/*
 * Re-registers reminder alarms that the system no longer holds. onHandleWork hands the check to a
 * single worker thread that loads the stored reminders. For each one it asks PendingIntent whether
 * a broadcast to ReminderReceiver with the reminder's id as request code already exists, and
 * schedules the reminder again through ReminderScheduler when it does not. The calling thread
 * waits at most four seconds for that thread.
 */
package com.wellero.contactskv.Services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.model.Reminder;

import com.wellero.contactskv.Reminder.ReminderReceiver;

import app.contacts.ReminderDatabase;
import app.scheduling.ReminderScheduler;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class ReminderUpdaterService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ReminderUpdaterService.class, 96400, work);
    }

    private void checkAndUpdateReminders(final Context context) {
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        final ReminderScheduler scheduler = new ReminderScheduler();
        // Submitted with "success" as the result, so a completed get returns that string for the
        // log.
        Future future = executorService.submit(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(40);
                    List<Reminder> reminders = new ReminderDatabase(context).getAllReminders();
                    if (reminders == null || reminders.isEmpty())
                        return;
                    for (Reminder r : reminders) {
                        // A non-numeric id throws here; the outer catch logs it and the remaining
                        // reminders in the list are not checked.
                        final int id = Integer.parseInt(r.getId());
                        //Before emitting update reminders,check whether it is readily exist on the AlarmManager
                        final Intent alarm_intent = new
                                Intent(context, ReminderReceiver.class);
                        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an
                        // intent when none matches, so the check itself registers nothing.
                        boolean alarmExists = (PendingIntent.getBroadcast(context, id,
                                alarm_intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
                        //Whether the reminder registration on the alarmManager is lost, than add it
                        if (!alarmExists) {
                            scheduler.scheduleReminder(context, r.getTitle(), r.getMessage(), Integer.parseInt(r.getId()), Long.parseLong(r.getTime()), r.getType());
                        }
                    }
                } catch (InterruptedException ex) {
                    Timber.e(ex, "ERROR ==> InterruptedException ");
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> checkAndUpdateReminders");
                }
            }
        }, "success");
        // On timeout nothing is logged; shutdown does not interrupt the worker, so it keeps
        // running and may still reschedule after this method returns.
        try {
            String output = (String) future.get(4000, TimeUnit.MILLISECONDS);
            Timber.i("Reminders %s", output);
        /* Ditch this thread if it hasn't completed after 4 seconds */
        } catch (TimeoutException ex) {
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e, "ERROR ==> InterruptedException | ExecutionException ");
        } finally {
            executorService.shutdown();
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {
        checkAndUpdateReminders(this);
    }


}
