/*
 * Does the slow part of binding one call-log row off the main thread. run reads the record at the
 * holder's current position, resolves display name, photo, id text and cache timestamp, formats
 * date and time, and finds the SIM index, storing everything in fields. It then posts a
 * CallRowUpdater that reads those fields on the main thread. Each instance serves one bind and
 * runs once on its own thread.
 */
package app.contact.website;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellero.contactskv.R;

import java.util.Date;

class CallRowLoader implements Runnable {
    final TextView nameView, numberView, durationView, typeView, idView, dateView, timeView;
    final ImageView typeSymbolView, simImgView, timerSymbolView, contactPicView;
    final CallLogAdapter.CallViewHolder viewHolder;
    final Handler handler;
    final CallLogAdapter adapter;

    // ### STATE CARRIED BETWEEN PRODUCER AND CONSUMER ###
    Bitmap avatar;
    /**
     * number ends as the text for numberView and displayName as the text for nameView. dateText
     * ends as the text for idView, which onClick reads back as the contact id, and timeText, from
     * getPhotoUrl, is what typeView shows.
     */
    String photoUri, number, duration, timeText, dateText, callType, rawNumber;
    String typeCode, entryKey, displayName, relativeDate, contactTimestamp;
    String timestamp, dateLabel, timeLabel;
    int simIndex, position;
    Date date;

    CallRowLoader(
            CallLogAdapter adapter,
            CallLogAdapter.CallViewHolder holder,
            Handler handler,
            TextView nameView,
            TextView numberView,
            TextView durationView,
            TextView typeView,
            TextView idView,
            TextView dateView,
            TextView timeView,
            ImageView typeSymbolView,
            ImageView simImgView,
            ImageView timerSymbolView,
            ImageView contactPicView
    ) {
        this.adapter = adapter;
        this.viewHolder = holder;
        this.handler = handler;
        this.nameView = nameView;
        this.numberView = numberView;
        this.durationView = durationView;
        this.typeView = typeView;
        this.idView = idView;
        this.dateView = dateView;
        this.timeView = timeView;
        this.typeSymbolView = typeSymbolView;
        this.simImgView = simImgView;
        this.timerSymbolView = timerSymbolView;
        this.contactPicView = contactPicView;
    }

    @Override
    public void run() {
        // Each bind runs on a fresh thread, so prepare is called once on that thread, the only
        // case it allows.
        Looper.prepare();

        // Read call log data; the row's position is read once, and a row no longer in the list
        // loads nothing.
        position = viewHolder.getAdapterPosition();
        if (position < 0 || position >= adapter.calls.size()) return;
        number = adapter.calls.get(position).getPhone();
        date = adapter.calls.get(position).getDate();
        duration = adapter.calls.get(position).formatDuration();
        callType = adapter.calls.get(position).getCompany();
        dateText = adapter.calls.get(position).getCity();
        rawNumber = adapter.calls.get(position).getEmail();
        typeCode = adapter.calls.get(position).getStatus();
        timeText = adapter.calls.get(position).getPhotoUrl();
        entryKey = adapter.calls.get(position).getNotes();
        // Default cache signature. It is replaced below by the contact's last-updated time when
        // one is known, so every other row gets a new signature on each load.
        timestamp = String.valueOf(System.currentTimeMillis());

        // Resolve contact name & photo
        if (!TextUtils.isEmpty(rawNumber)) {
            // Voicemail: the voice mail string as name and the voice icon as photo, while dateText
            // keeps the record's getCity value.
            if (!TextUtils.isEmpty(adapter.ownNumber) && rawNumber.equals(adapter.ownNumber)) {
                displayName = adapter.context.getString(R.string.voice_mail);
                photoUri = "android.resource://com.wellero.contactskv/" + R.drawable.ic_voice;
                number = adapter.ownNumber;
            } else {
                displayName = adapter.contactResolver.lookupDisplayName(adapter.context, rawNumber);
                if (!TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(rawNumber)) {
                        number = rawNumber;
                    }
                    // A match replaces dateText with the contact lookup key, which also keys the
                    // photo and last-updated lookups.
                    dateText = adapter.contactResolver.lookupKey(adapter.context, number);
                    photoUri = adapter.photoResolver.getPhotoUri(dateText);
                    contactTimestamp = adapter.photoResolver.getLastUpdated(dateText);
                    timestamp = TextUtils.isEmpty(contactTimestamp)
                            ? String.valueOf(System.currentTimeMillis())
                            : contactTimestamp;
                } else {
                    // No match. Example: rawNumber 5551234 gives name 5551234, id "*noc*", the
                    // unknown-caller string as number text, and the blank photo, the shape onClick
                    // treats as addable.
                    displayName = rawNumber;
                    dateText = "*noc*";
                    number = adapter.context.getString(R.string.unknown_caller);
                    photoUri = "android.resource://com.wellero.contactskv/" + R.drawable.ic_blank;
                }
            }
        } else {
            // Empty number: private-number name and blank photo, with number and dateText left as
            // read from the record.
            displayName = adapter.context.getString(R.string.private_number);
            photoUri = "android.resource://com.wellero.contactskv/" + R.drawable.ic_blank;
        }

        // Only blank-photo rows get a generated 150 by 150 avatar drawn from displayName, and only
        // when photoMode is not 0. CallRowUpdater repeats this test to choose what to load.
        if (photoUri.contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_blank) && adapter.photoMode != 0) {
            avatar = adapter.avatarGenerator.loadBitmap(150, 150, displayName);
        }

        // Format date/time
        dateLabel = adapter.dateFormatter.formatDate(date);
        timeLabel = adapter.dateFormatter.formatTime(date);
        // Calls from today show relative time; older calls show the formatted date.
        relativeDate = adapter.dateFormatter.isToday(date) ?
                adapter.dateFormatter.formatTimeAgo(date) : dateLabel;

        // Resolve SIM account
        simIndex = adapter.simSubscriptions.findAccountIndex(adapter.phoneAccounts, entryKey);

        // Matching getNotes against phoneAccounts gives the SIM index, and CallRowUpdater treats
        // -1 as no SIM. All view writes happen in the posted CallRowUpdater, on the main thread
        // through the main-looper Handler.
        handler.post(new CallRowUpdater(this));
    }
}
