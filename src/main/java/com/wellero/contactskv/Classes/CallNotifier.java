/*
 * Builds and posts the app's call notifications for blocked, ongoing, incoming and missed calls,
 * each reached through a public notify method that only forwards to its private builder. Every
 * builder first registers its channel on API 26 and up, then fills custom RemoteViews with the
 * caller's caption, avatar and time. It wires PendingIntents to CallActivity, ActivityKv or the
 * QuickActions broadcast and posts under a fixed id, so a later call of the same kind replaces the
 * earlier notification. The builder field is shared and rebuilt on each call, and the missed-call
 * path first reads unread missed calls through CallLogHelper to fill its summary.
 */
package com.wellero.contactskv.Classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.Activity.CallActivity;
import com.wellero.contactskv.R;
import com.wellero.contactskv.Services.CallAnnouncerService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.contacts.AppSettings;
import app.contacts.ContactPhotoLoader;
import app.contacts.PermissionChecker;
import app.model.RelativeDateLabel;
import timber.log.Timber;

public class CallNotifier {

    private NotificationManagerCompat notificationManager;
    private Context context;
    /**
     * Captured once in the constructor, so a permission granted later is not seen by this
     * instance.
     */
    private boolean hasCallLogPermission;
    private CallLogHelper callLogHelper;
    /**
     * Overwritten by every show method; it only ever holds the most recently built notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Refreshed from the call log on each missed-call notification and read right after to build
     * the summary lines and count.
     */
    private List<RelativeDateLabel> missedCalls;
    private ContactPhotoLoader avatarProcessor;
    private AppSettings preferences;
    /**
     * Read from settings once at construction; incoming-call announcements follow this snapshot,
     * not later setting changes.
     */
    private boolean announceEnabled = false;
    private boolean isPending = false;
    /**
     * Rebuilt for each announced incoming call before it is handed to the announcer service.
     */
    private String announcement;

    /**
     * Package-private, so only classes in this package create it. Because the permission and the
     * announce setting are read here, one instance keeps those values for its whole lifetime.
     */
    CallNotifier(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(this.context);
        this.hasCallLogPermission = PermissionChecker.hasCallLogPermission(context);
        this.callLogHelper = new CallLogHelper(context);
        this.avatarProcessor = new ContactPhotoLoader(this.context);
        this.preferences = new AppSettings(context);
        announceEnabled = preferences.isCallAnnounceOn(context);
    }

    /**
     * Posts a single blocked-call entry under id 251. Without call-log permission it returns
     * before doing anything, and any exception inside is logged rather than thrown.
     */
    private void showBlockedCall(String number, String caption, String text) {
        try {
            if (!hasCallLogPermission) {
                Timber.d("ERROR ==> No CallLog Permission");
                return;
            }
            String CHANNEL_NAME = context.getString(R.string.blocked_call);
            String CHANNEL_DESCRIPTION = context.getString(R.string.notification_calls_mis);

            // Channels exist only from API 26. Calling this for a channel id that is already
            // registered does not reset settings the system or the user already holds for it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("contactsKvBlocked_", CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                try {
                    // setBypassDnd has its own try, so a failure there still lets the description
                    // be set and the channel be created.
                    channel.setBypassDnd(true);
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> channel.setBypassDnd ERROR");
                }
                channel.setDescription(CHANNEL_DESCRIPTION);
                channel.setSound(null, null);
                channel.setShowBadge(true);
                channel.enableLights(false);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_missed_call_collapsed);
            remoteViews.setImageViewResource(R.id.notification_collapsed_img_missed, R.drawable.recall_img);

            Intent intent = new Intent(context, ActivityKv.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The number is set as the intent data, which also keeps intents for different numbers
            // distinct when PendingIntents are matched.
            intent.setData(Uri.parse(number));
            intent.putExtra("fromMissedCall", true);

            String currentDateTime = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
            // The title, the caption followed by the current clock time, is used both as the
            // content text and as the single inbox line.
            String title = caption + "       " + currentDateTime;

            remoteViews.setTextViewText(R.id.notification_collapsed_title_missed, title);
            remoteViews.setTextViewText(R.id.notification_collapsed_text_missed_line2, context.getString(R.string.missed_incoming));
            remoteViews.setTextViewText(R.id.not_incoming_exp_time, currentDateTime);

            int blockedId = 251;
            // With FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal intent and request
            // code 0 keeps its identity but has its extras replaced.
            PendingIntent callPi = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.notificationMissedCall, callPi);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            notificationBuilder = new NotificationCompat.Builder(this.context, "contactsKvBlocked_");
            notificationBuilder.setSmallIcon(R.drawable.ic_call_missed);
            notificationBuilder.setContentText(title);
            notificationBuilder.setCategory(Notification.CATEGORY_CALL);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

            notificationBuilder.setColorized(true);
            notificationBuilder.setColor(Color.RED);
            notificationBuilder.setSound(null);
            notificationBuilder.setContentIntent(callPi);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setLargeIcon(null);
            notificationBuilder.setGroupSummary(false);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // The action reuses the content PendingIntent, so tapping the body and tapping the
            // action open the same screen.
            notificationBuilder.addAction(R.drawable.ic_call_missed, context.getString(R.string.call_history), callPi);
            notificationBuilder.setGroup("Block_Group");
            inboxStyle.addLine(title);
            notificationBuilder.setContentTitle(context.getString(R.string.blocked_call));
            inboxStyle.setBigContentTitle(context.getString(R.string.blocked_call));
            notificationBuilder.setStyle(inboxStyle);
            // Because the id is fixed at 251, a newer blocked call replaces the previous entry
            // instead of stacking beside it.
            notificationManager.notify(blockedId, notificationBuilder.build());
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }
    }

    /**
     * Shows the in-call notification under id 69, then also starts CallActivity directly, so the
     * call screen opens as well as the notification.
     */
    private void showOngoingCall(String number, String caption, String text, String photo, String lastStateString) {
        String CHANNEL_NAME = context.getString(R.string.channel_phone_calls);
        String CHANNEL_DESCRIPTION = context.getString(R.string.notification_calls_sum);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("contactsKvCalls_", CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            try {
                channel.setBypassDnd(true);
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> channel.setBypassDnd");
            }
            channel.setDescription(CHANNEL_DESCRIPTION);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        RemoteViews remoteViewsCol = new RemoteViews(context.getPackageName(), R.layout.notification_ongoing_collapsed);
        RemoteViews remoteViewsExp = new RemoteViews(context.getPackageName(), R.layout.not_incoming_exp);
        try {
            // The photo string is parsed as a content URI. When it cannot be opened, the
            // FileNotFoundException branch falls back to a photo looked up by the number.
            InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(photo));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The decoded bitmap is cropped to a circle, and that one avatar goes into both the
            // collapsed and the expanded views.
            Bitmap bitmapAvatar = avatarProcessor.circleCrop(bitmap);

            remoteViewsCol.setImageViewBitmap(R.id.notification_collapsed_img_call, bitmapAvatar);
            remoteViewsExp.setImageViewBitmap(R.id.not_incoming_exp_img, bitmapAvatar);

            // The stream is closed only once decoding and cropping have finished; a failure to
            // close is just logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exc) {
                    Timber.e(exc, "ERROR ==> InCall Notification contact img inputStream was null");
                }
            }

        } catch (FileNotFoundException e) {
            Timber.e(e, "ERROR ==> InCall Notification  contact img not found");
            Bitmap bitmap = new ContactPhotoLoader(context).loadContactPhoto(number, context);
            remoteViewsCol.setImageViewBitmap(R.id.notification_collapsed_img_call, bitmap);
            remoteViewsExp.setImageViewBitmap(R.id.not_incoming_exp_img, bitmap);
        }

        Intent intentIn = new Intent();
        intentIn.setClass(context, CallActivity.class);
        intentIn.setAction(CallActivity.class.getName());
        intentIn.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Context that may
        // not be an Activity, both through the PendingIntent and through startActivity below.
        intentIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentIn.putExtra("lastState", lastStateString);
        intentIn.setData(Uri.parse(number));

        Intent intentFinish = new Intent(context, QuickActions.class);
        intentFinish.putExtra("action", "reject");
        // Request code 2 matches the reject intent built for incoming calls, so both notifications
        // share one broadcast PendingIntent whose extras are refreshed on each build.
        PendingIntent pIntentFinish = PendingIntent.getBroadcast(context, 2, intentFinish, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        remoteViewsCol.setTextViewText(R.id.notification_collapsed_title_call, caption);
        remoteViewsCol.setTextViewText(R.id.notification_collapsed_text, context.getString(R.string.ongoingCall));
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_contact_name, caption);
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_state, context.getString(R.string.ongoingCall));
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_geo, text);
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_time, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        int onGoingId = 69;
        PendingIntent callPi = PendingIntent.getActivity(context, 1, intentIn, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViewsCol.setOnClickPendingIntent(R.id.notificationOnGoing, callPi);

        notificationBuilder = new NotificationCompat.Builder(this.context, "contactsKvCalls_");
        notificationBuilder.setSmallIcon(R.drawable.ic_call);
        notificationBuilder.setContentTitle(caption);
        notificationBuilder.setContentText(context.getString(R.string.ongoingCall));
        notificationBuilder.setCategory(Notification.CATEGORY_CALL);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setCustomHeadsUpContentView(null);
        // With the chronometer on, the notification shows the time elapsed since it was posted,
        // which serves as the call timer.
        notificationBuilder.setUsesChronometer(true);
        notificationBuilder.setOnlyAlertOnce(false);
        notificationBuilder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; it stays until id 69
        // is cancelled or replaced.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setColor(32768);
        notificationBuilder.setSound(null);
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        notificationBuilder.addAction(R.drawable.ic_notification_incall_back, context.getString(R.string.caller_backToCall), callPi);
        notificationBuilder.addAction(R.drawable.ic_notification_incall_hangout, context.getString(R.string.finishcall), pIntentFinish);
        notificationBuilder.setCustomContentView(remoteViewsCol);
        notificationBuilder.setCustomBigContentView(remoteViewsExp);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // DecoratedCustomViewStyle keeps the system header and action buttons around the custom
        // collapsed and expanded layouts.
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        notificationManager.notify(onGoingId, notificationBuilder.build());
        // Every call to this method brings CallActivity forward as well, carrying the same number
        // and lastState as the notification's tap target.
        context.startActivity(intentIn);
    }

    /**
     * Optionally speaks an announcement, then posts the ringing notification under id 71 with
     * answer and reject buttons and a full-screen intent.
     */
    private void showIncomingCall(String number, String caption, String text, String photo) {
        if (announceEnabled) {
            // With name announcing off, only the generic incoming-call phrase is used. Otherwise
            // the number is first compared with the private-number string. A missing caption, or
            // one equal to the number, then counts as unknown, and only a real name is read out.
            if (!preferences.isCallAnnounceName(context)) {
                announcement = context.getString(R.string.incoming_call) + "";
            } else {
                if (number.equals(context.getString(R.string.private_number))) {
                    announcement = context.getString(R.string.incoming_call) + ", " + context.getString(R.string.private_number) + "" + context.getString(R.string.is_calling) + "";
                } else if (caption == null || caption.equals(number)) {
                    announcement = context.getString(R.string.incoming_call) + ", " + context.getString(R.string.unknown_caller) + "" + context.getString(R.string.is_calling) + "";
                } else {
                    announcement = context.getString(R.string.incoming_call) + ", " + caption + "" + context.getString(R.string.is_calling) + "";
                }
            }
            // A failure to start the announcer service is logged, so the notification below is
            // still posted.
            try {
                Intent intent = new Intent(context, CallAnnouncerService.class);
                intent.putExtra("Msg", announcement);
                CallAnnouncerService.start(context, intent);
            } catch (Exception e) {
                Timber.e(e, "Error ==> callAnnounce");
            }
        }
        String CHANNEL_NAME = context.getString(R.string.channel_phone_callsin);
        String CHANNEL_DESCRIPTION = context.getString(R.string.notification_callsin_sum);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // High importance lets the notification appear as a heads-up, and the channel's sound
            // is set to none.
            NotificationChannel channel = new NotificationChannel("contactsKvCallsIncoming", CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.setDescription(CHANNEL_DESCRIPTION);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        RemoteViews remoteViewsCol = new RemoteViews(context.getPackageName(), R.layout.not_incoming_col);
        RemoteViews remoteViewsExp = new RemoteViews(context.getPackageName(), R.layout.not_incoming_exp);
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(photo));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Bitmap bitmapAvatar = avatarProcessor.circleCrop(bitmap);
            remoteViewsCol.setImageViewBitmap(R.id.not_incoming_col_img, bitmapAvatar);
            remoteViewsExp.setImageViewBitmap(R.id.not_incoming_exp_img, bitmapAvatar);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exc) {
                    Timber.e(exc, "ERROR ==> InCall Notification contact img inputStream was null");
                }
            }
        } catch (FileNotFoundException e) {
            Timber.e(e, "ERROR ==> InCall Notification  contact img not found");
            Bitmap bitmap = new ContactPhotoLoader(context).loadContactPhoto(number, context);
            remoteViewsCol.setImageViewBitmap(R.id.not_incoming_col_img, bitmap);
            remoteViewsExp.setImageViewBitmap(R.id.not_incoming_exp_img, bitmap);
        }

        remoteViewsCol.setTextViewText(R.id.not_incoming_col_contact_name, caption);
        remoteViewsCol.setTextViewText(R.id.not_incoming_col_state, context.getString(R.string.incoming_call));
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_contact_name, caption);
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_state, context.getString(R.string.incoming_call));
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_geo, text);
        remoteViewsExp.setTextViewText(R.id.not_incoming_exp_time, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        Intent intent = new Intent(context, CallActivity.class);
        // Used only as the full-screen intent, which the system may launch straight to the call
        // screen instead of showing a heads-up, for example on a locked device.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentAccept = new Intent(context, QuickActions.class);
        intentAccept.putExtra("action", "answer");
        // Answer and reject both target QuickActions and differ only in the action extra, so the
        // distinct request codes 1 and 2 are what keep them as two PendingIntents. With the same
        // code, FLAG_UPDATE_CURRENT would merge them into one carrying whichever extra came last.
        PendingIntent pIntentAccept = PendingIntent.getBroadcast(context, 1, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentDecline = new Intent(context, QuickActions.class);
        intentDecline.putExtra("action", "reject");
        PendingIntent pIntentDecline = PendingIntent.getBroadcast(context, 2, intentDecline, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int incomingId = 71;

        notificationBuilder = new NotificationCompat.Builder(this.context, "contactsKvCallsIncoming");
        notificationBuilder.setSmallIcon(R.drawable.ic_call);
        notificationBuilder.setContentTitle(caption);
        notificationBuilder.setContentText(context.getString(R.string.caller_ringing));
        notificationBuilder.setCategory(Notification.CATEGORY_CALL);
        // PRIORITY_MAX governs ranking on devices below API 26, where channels do not apply.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setOnlyAlertOnce(false);
        notificationBuilder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so it stays in the shade until id 71 is cancelled or
        // replaced.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setColor(32768);
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setCustomContentView(remoteViewsCol);
        notificationBuilder.setCustomBigContentView(remoteViewsExp);
        notificationBuilder.setSound(null);
        notificationBuilder.addAction(R.drawable.ic_notification_incall_back, context.getString(R.string.answer), pIntentAccept);
        notificationBuilder.addAction(R.drawable.ic_notification_incall_hangout, context.getString(R.string.reject), pIntentDecline);
        notificationBuilder.setFullScreenIntent(pIntent, true);
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        notificationManager.notify(incomingId, notificationBuilder.build());
    }

    /**
     * Posts one grouped summary under id 201 that lists the caller passed in plus every unread
     * missed call in the log. Without call-log permission nothing is posted.
     */
    private void showMissedCall(String number, String caption, String photo) {
        if (!hasCallLogPermission) {
            Timber.d("ERROR ==> No CallLog Permission");
            return;
        }
        if (hasCallLogPermission) {
            // The log is read before anything is built, so the summary reflects the rows present
            // at this moment.
            missedCalls = callLogHelper.getMissedCalls();
        }

        String CHANNEL_NAME = context.getString(R.string.channel_phone_missed);
        String CHANNEL_DESCRIPTION = context.getString(R.string.notification_calls_mis);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("contactsKvMissedCalls_", CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            try {
                channel.setBypassDnd(true);
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> channel.setBypassDnd ERROR");
            }
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.setSound(null, null);
            channel.setShowBadge(true);
            // Unlike the blocked channel, this one enables a red light, matching the
            // one-second-on, two-second-off pattern set on the builder.
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_missed_call_collapsed);
        // photoBitmap stays null when the photo cannot be opened. The large icon is then left
        // empty, while the collapsed view still gets the fallback photo.
        Bitmap photoBitmap = null;
        InputStream inputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(Uri.parse(photo));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            photoBitmap = avatarProcessor.circleCrop(bitmap);
            remoteViews.setImageViewBitmap(R.id.notification_collapsed_img_missed, photoBitmap);
        } catch (FileNotFoundException e) {
            Timber.e(e, "ERROR ==> MissedCall Notification contact bitmap not found");
            Bitmap tmpBmp = new ContactPhotoLoader(context).loadContactPhoto(number, context);
            remoteViews.setImageViewBitmap(R.id.notification_collapsed_img_missed, tmpBmp);
        }

        // Closing here, outside the try, covers the success path; on FileNotFoundException the
        // stream was never assigned and stays null.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException exc) {
                Timber.e(exc, "ERROR ==> MissedCall Notification contact img inputStream was null");
            }
        }

        Intent intent = new Intent(context, ActivityKv.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setData(Uri.parse(number));
        intent.putExtra("fromMissedCall", true);
        // The SMS reply and call-back intents are built from the raw number using the smsto: and
        // tel: schemes.
        Intent sendIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + number));
        Intent returnCallIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
        String currentDateTime = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

        remoteViews.setTextViewText(R.id.notification_collapsed_title_missed, caption);
        remoteViews.setTextViewText(R.id.notification_collapsed_text_missed_line2, context.getString(R.string.missed_incoming));
        remoteViews.setTextViewText(R.id.not_incoming_exp_time, currentDateTime);

        int missedId;
        int ledOnMS = 1000;
        int ledOffMS = 2000;
        int backColor = Color.RED;

        missedId = 201;
        PendingIntent callPi = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Call-back and SMS use FLAG_CANCEL_CURRENT, so an earlier matching PendingIntent is
        // cancelled and replaced by a fresh one for this number.
        PendingIntent returnCallPi = PendingIntent.getActivity(context.getApplicationContext(), 0, returnCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent sendPi = PendingIntent.getActivity(context.getApplicationContext(), 0, sendIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notificationMissedCall, callPi);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        notificationBuilder = new NotificationCompat.Builder(this.context, "contactsKvMissedCalls_");
        notificationBuilder.setSmallIcon(R.drawable.ic_call_missed);
        notificationBuilder.setContentText(caption);
        notificationBuilder.setCategory(Notification.CATEGORY_CALL);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        notificationBuilder.setColorized(true);
        notificationBuilder.setColor(backColor);
        notificationBuilder.setLights(Color.RED, ledOnMS, ledOffMS);
        notificationBuilder.setSound(null);
        notificationBuilder.setContentIntent(callPi);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setLargeIcon(photoBitmap);
        // This notification is posted as the summary of Call_Group.
        notificationBuilder.setGroupSummary(true);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setGroup("Call_Group");
        inboxStyle.addLine(caption);
        // The count is the number of log rows plus one for the caller passed in. For example, two
        // unread rows give 3, three inbox lines (the caption, then each row's caption and text)
        // and a call-history action labelled +3.
        int missedCount = missedCalls.size() + 1;
        for (int i = 0; i < missedCalls.size(); i++) {
            inboxStyle.addLine(missedCalls.get(i).getCaption() + "       " + missedCalls.get(i).getText());
        }
        // When there are no other unread missed calls, direct call-back and SMS actions are
        // offered instead of the history action.
        if (missedCalls.size() < 1) {
            notificationBuilder.addAction(R.drawable.ic_notification_call_back, context.getString(R.string.call_back), returnCallPi);
            notificationBuilder.addAction(R.drawable.ic_notification_sms, context.getString(R.string.sms), sendPi);
        } else {
            notificationBuilder.addAction(R.drawable.ic_call_missed, context.getString(R.string.call_history) + " +" + missedCount, callPi);
        }
        notificationBuilder.setContentTitle(missedCount + " " + context.getString(R.string.missed_incoming));
        inboxStyle.setBigContentTitle(missedCount + " " + context.getString(R.string.missed_incoming));
        // setNumber passes the same count to the launcher badge.
        notificationBuilder.setNumber(missedCount);
        notificationBuilder.setStyle(inboxStyle);
        // Because the id is fixed at 201, each new missed call replaces the summary instead of
        // adding another notification.
        notificationManager.notify(missedId, notificationBuilder.build());
    }

    /**
     * The public notify methods only forward to the private builders, so every permission check
     * and side effect lives in those builders.
     */
    public void notifyBlockedCall(String number, String caption, String text) {
        showBlockedCall(number, caption, text);
    }

    public void notifyOngoingCall(String number, String caption, String text, String photo, String lastStateString) {
        showOngoingCall(number, caption, text, photo, lastStateString);
    }

    public void notifyIncomingCall(String number, String caption, String text, String photo) {
        showIncomingCall(number, caption, text, photo);
    }

    public void notifyMissedCall(String number, String caption, String photo) {
        showMissedCall(number, caption, photo);
    }

}
