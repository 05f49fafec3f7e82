/*
 * Handles two kinds of broadcast. On boot it reads every stored reminder back from
 * ReminderDatabase and hands each to ReminderScheduler. For any other intent it takes the contact
 * name, number and note from the extras and posts an ongoing high-priority notification with call
 * and SMS actions. onReceive fills the shared fields (context, notification manager, store,
 * settings, photo loader) before either path runs, so the show and schedule methods rely on it
 * running first. When the voice setting is on, the contact name is queued to ReminderSpeechService
 * and the notification goes to a silent channel; otherwise the channel keeps its default sound.
 */
package com.wellero.contactskv.Reminder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.contacts.AppSettings;
import app.contacts.ContactPhotoLoader;
import app.contacts.ReminderDatabase;
import app.model.Reminder;

import com.wellero.contactskv.R;
import com.wellero.contactskv.Services.ReminderSpeechService;

import app.scheduling.ReminderScheduler;

import java.util.List;

import timber.log.Timber;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Copied from the alarm intent's extras in onReceive; they stay null when the intent carries
     * no extras.
     */
    String value;
    String when;
    String number;
    String contactName;
    String note;
    /**
     * Set at the start of each onReceive; every other method reads it, so they can only run after
     * that point.
     */
    Context context;
    private NotificationCompat.Builder builder;
    NotificationManagerCompat notificationManager;
    ReminderDatabase reminderStore;
    private AppSettings settings;
    /**
     * Read from AppSettings on every broadcast; it chooses between the voice and the plain
     * notification.
     */
    private boolean ttsEnabled = false;
    private AudioManager audioManager;
    private ContactPhotoLoader avatarLoader;
    /**
     * Contact picture for the reminder's number, loaded in onReceive before either show method
     * puts it into both layouts.
     */
    private Bitmap photo = null;

    private void showReminder() {
        CharSequence name = context.getString(R.string.reminder_channel_name);
        // Notification channels exist only from Android 8.0 (API 26). Below that, the builder's
        // own priority, lights and sound settings apply. Creating a channel whose id already
        // exists does not change its importance or sound, so these settings take effect only the
        // first time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("contactsKvScheduleReminder", name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 500.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 500});
            // Any exception from setBypassDnd is only logged, and the channel is still created and
            // used.
            try {
                notificationChannel.setBypassDnd(true);
            } catch (Exception e) {
                Timber.e(e, "ERROR @ channel.setBypassDnd");
            }
            notificationChannel.setDescription(context.getString(R.string.reminder_channel_exp));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Collapsed and expanded layouts get the same photo, title and note, so the notification
        // reads the same in both states.
        RemoteViews collapsed = new RemoteViews(context.getPackageName(), R.layout.notification_reminder_collapsed);
        RemoteViews final_exp = new RemoteViews(context.getPackageName(), R.layout.not_incoming_exp);
        collapsed.setImageViewBitmap(R.id.notification_collapsed_img_reminder, photo);
        final_exp.setImageViewBitmap(R.id.not_incoming_exp_img, photo);


        // ACTION_CALL places the call directly instead of opening the dialer. The annotation only
        // silences the lint check; the CALL_PHONE permission still applies at run time.
        @SuppressLint("MissingPermission")
        final Intent callsIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        // Uri.fromParts encodes the number as the scheme-specific part, so characters such as #
        // stay part of the number instead of being read as a fragment.
        final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));

        collapsed.setTextViewText(R.id.notification_collapsed_title_reminder, context.getString(R.string.reminder) + " > " + contactName);
        collapsed.setTextViewText(R.id.notification_collapsed_text_reminder, note);
        final_exp.setTextViewText(R.id.not_incoming_exp_contact_name, context.getString(R.string.reminder) + " > " + contactName);
        final_exp.setTextViewText(R.id.not_incoming_exp_state, note);
        final_exp.setTextViewText(R.id.not_incoming_exp_geo, "");
        // The geo field is cleared. The time field shows the moment of posting, not the scheduled
        // time, formatted with the device's 12/24-hour setting.
        final_exp.setTextViewText(R.id.not_incoming_exp_time, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        // Both PendingIntents use request code 1 but stay distinct because their intents differ in
        // action and data. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 1, callsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent smsPendingIntent = PendingIntent.getActivity(context, 1, smsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing(true) with setAutoCancel(false) keeps the notification in place after a tap
        // or an action until it is cancelled by id.
        builder = new NotificationCompat.Builder(context, "contactsKvScheduleReminder")
                .setSmallIcon(R.drawable.exclamation)
                .setContentTitle(context.getString(R.string.reminder) + " > " + contactName)
                .setContentText(note)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.YELLOW, 1000, 1000)
                .setAutoCancel(false)
                .setOngoing(true)
                .setShowWhen(false)
                .setColor(32768)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCustomContentView(collapsed)
                .setCustomBigContentView(final_exp)
                .setNumber(1)
                .addAction(R.drawable.ic_call, context.getString(R.string.call), answerPendingIntent)
                .addAction(R.drawable.ic_message, context.getString(R.string.sms), smsPendingIntent)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        Notification notification = builder.build();
        // Fixed id 73, so a new reminder replaces the one still shown instead of stacking. The
        // voice variant uses id 84, so one of each kind can be visible.
        notificationManager.notify(73, notification);
        // Runs after the notification is posted, once per shown reminder.
        reminderStore.deleteExpired();

    }
    /**
     * Same notification as showReminder, but on its own channel with sound switched off, because
     * the contact name is spoken by ReminderSpeechService instead. This channel sets no vibration
     * pattern.
     */
    private void showVoiceReminder() {
        CharSequence name = context.getString(R.string.reminder_channel_name_voice);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("contactsKvScheduleReminderVoice", name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            // A channel's sound cannot be changed after creation, so the silent setting needs a
            // separate channel id rather than reusing the plain one.
            notificationChannel.setSound(null, null);
            try {
                notificationChannel.setBypassDnd(true);
            } catch (Exception e) {
                Timber.e(e, "ERROR @ channel.setBypassDnd");
            }
            notificationChannel.setDescription(context.getString(R.string.reminder_channel_voice_exp));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        RemoteViews collapsed = new RemoteViews(context.getPackageName(), R.layout.notification_reminder_collapsed);
        RemoteViews final_exp = new RemoteViews(context.getPackageName(), R.layout.not_incoming_exp);
        collapsed.setImageViewBitmap(R.id.notification_collapsed_img_reminder, photo);
        final_exp.setImageViewBitmap(R.id.not_incoming_exp_img, photo);

        @SuppressLint("MissingPermission")
        final Intent callsIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));

        collapsed.setTextViewText(R.id.notification_collapsed_title_reminder, context.getString(R.string.reminder) + " > " + contactName);
        collapsed.setTextViewText(R.id.notification_collapsed_text_reminder, note);
        final_exp.setTextViewText(R.id.not_incoming_exp_contact_name, context.getString(R.string.reminder) + " > " + contactName);
        final_exp.setTextViewText(R.id.not_incoming_exp_state, note);
        final_exp.setTextViewText(R.id.not_incoming_exp_geo, "");
        final_exp.setTextViewText(R.id.not_incoming_exp_time, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 1, callsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent smsPendingIntent = PendingIntent.getActivity(context, 1, smsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setSound(null) on the builder covers devices below Android 8.0, where the channel's
        // silent setting does not exist.
        builder = new NotificationCompat.Builder(context, "contactsKvScheduleReminderVoice")
                .setSmallIcon(R.drawable.exclamation)
                .setContentTitle(context.getString(R.string.reminder) + " > " + contactName)
                .setContentText(note)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.YELLOW, 1000, 1000)
                .setAutoCancel(false)
                .setOngoing(true)
                .setShowWhen(false)
                .setColor(32768)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCustomContentView(collapsed)
                .setCustomBigContentView(final_exp)
                .setNumber(1)
                .setSound(null)
                .addAction(R.drawable.ic_call, context.getString(R.string.call), answerPendingIntent)
                .addAction(R.drawable.ic_message, context.getString(R.string.sms), smsPendingIntent)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        Notification notification = builder.build();
        notificationManager.notify(84, notification);
        reminderStore.deleteExpired();
    }
    /**
     * A null or empty list does nothing. Request code and time are stored as strings and parsed
     * here, so a non-numeric value throws NumberFormatException and the reminders after it are not
     * scheduled.
     */
    private void scheduleReminders() {
        ReminderScheduler scheduler = null;
        List<Reminder> reminders = reminderStore.getAllReminders();
        if (reminders!=null && !reminders.isEmpty()) {
            for (Reminder reminder : reminders) {
                scheduler = new ReminderScheduler();
                scheduler.schedule(
                        context,
                        reminder.getContactName(),
                        reminder.getNumber(),
                        Integer.parseInt(reminder.getRequestCode()),
                        Long.parseLong(reminder.getTimeMillis()),
                        reminder.getNote()
                );
            }
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every shared field is set again on each broadcast before anything reads it.
        this.context = context;
        notificationManager = NotificationManagerCompat.from(this.context);
        reminderStore = new ReminderDatabase(context);
        settings = new AppSettings(context);
        ttsEnabled = settings.isReminderIsVoice(context);
        avatarLoader = new ContactPhotoLoader(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // after a reboot the alarms are gone, so all stored reminders are scheduled again
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            scheduleReminders();
        } else {
            // Without an extras bundle, the fields are not assigned, but the photo lookup and the
            // notification still run.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                contactName = extras.getString("to");
                when = extras.getString("when");
                number = extras.getString("number");
                value = extras.getString("valval");
                note = extras.getString("note");
            }
            // The photo must be loaded before either show method, because both put it into their
            // views.
            photo = avatarLoader.loadContactPhoto(number, context);
            if (ttsEnabled) {
                // Only the contact name is passed to the speech service, under the extra key
                // MsgReminder.
                Intent msgIntent = new Intent(context, ReminderSpeechService.class);
                msgIntent.putExtra("MsgReminder", contactName);
                ReminderSpeechService.enqueueWork(context, msgIntent);
                showVoiceReminder();
            } else showReminder();
        }


    }

}
