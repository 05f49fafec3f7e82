/*
 * Applies one loaded call record to its row on the main thread, as the second half of the
 * HistoryLoader hand-off. It drops the update when the holder now sits at a different adapter
 * position than the one the loader read. Otherwise it copies the loader's number, duration, type
 * code, date and time into the views. The type code then picks an icon and a duration colour, and
 * codes 2 and 4 to 8 also replace the duration text with a status message. An empty duration
 * switches the timer icon to its no-timer variant.
 */
package app.contact.website;

import android.app.Activity;
import android.graphics.Color;

import com.wellero.contactskv.R;

//*****************************************************************************
//* Update interface
//*****************************************************************************
class HistoryUiUpdater implements Runnable{

    final HistoryLoader loader;

    final String timeString;

    final String dateString;

    /**
     * The argument order is date text first, then time text, which is the order HistoryLoader
     * passes them in.
     */
    HistoryUiUpdater(HistoryLoader loader, String dateString, String timeString) {
        this.loader = loader;
        this.dateString = dateString;
        this.timeString = timeString;
    }

    @Override
    public void run(){
        // A row recycled for another call since the load keeps that call's values.
        if (loader.holder.getAdapterPosition() != loader.position) return;
        // takes values from thread
        loader.numberText.setText(loader.number); loader.durationText.setText(loader.duration);
        loader.typeText.setText(loader.typeCode);
        loader.dateText.setText(dateString);
        loader.timeText.setText(timeString);

        // icon and colour depend on the call type code
        switch (loader.typeCode) {
            case "1":
                // Codes 1 and 3 keep the call's duration text and change only the icon and colour.
                loader.adapter.iconResId = R.drawable.ic_history_incoming;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setTextColor(Color.argb(255, 56, 142, 60 ));
                break;
            case "2":       // missed outgoing
                loader.adapter.iconResId = R.drawable.ic_history_missed_outgoing;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setTextColor(Color.argb(255, 255, 100, 0 ));
                // From here on, each status string overwrites the duration written above.
                loader.durationText.setText(loader.adapter.context.getString(R.string.missed_outgoing));
                break;
            case "3":
                loader.adapter.iconResId = R.drawable.ic_history_outgoing;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setTextColor(Color.argb(255, 26, 119, 211 ));
                break;
            case "4":       // rejected
                loader.adapter.iconResId = R.drawable.ic_history_rejected;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setText(loader.adapter.context.getString(R.string.rejected_call));
                loader.durationText.setTextColor(Color.argb(255, 200, 0, 0 ));
                break;
            case "5":       // missed incoming
                loader.adapter.iconResId = R.drawable.ic_history_missed;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setText(loader.adapter.context.getString(R.string.missed_incoming));
                loader.durationText.setTextColor(Color.argb(255, 240, 0, 0 ));
                break;
            case "6":       // rejected
                // Shares the missed-call icon with code 5 but shows the rejected-call text.
                loader.adapter.iconResId = R.drawable.ic_history_missed;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setText(loader.adapter.context.getString(R.string.rejected_call));
                loader.durationText.setTextColor(Color.argb(255, 240, 0, 0 ));
                break;
            case "7":       // blocked
                loader.adapter.iconResId = R.drawable.ic_history_blocked;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setText(loader.adapter.context.getString(R.string.blocked_call));
                loader.durationText.setTextColor(Color.argb(255, 255, 0, 0 ));
                break;
            case "8":       // voicemail
                loader.adapter.iconResId = R.drawable.ic_history_voicemail;
                loader.typeSymbol.setImageResource(loader.adapter.iconResId);
                loader.durationText.setText(loader.adapter.context.getString(R.string.voice_mail));
                loader.durationText.setTextColor(Color.argb(255, 51, 153, 204 ));
                break;
        }

        // Decided from the raw duration string, so a row whose text was replaced by a status still
        // gets the timer icon when its duration is not empty.
        if (loader.duration.equals("") || loader.duration.isEmpty()) {
            loader.timerSymbol.setImageResource(R.drawable.ic_history_timer_none);}
        else loader.timerSymbol.setImageResource(R.drawable.ic_history_timer);

        if(((Activity) loader.adapter.context).isFinishing()) { return;}
    }
}
