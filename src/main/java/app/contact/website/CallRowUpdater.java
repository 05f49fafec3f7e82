/*
 * Applies one CallRowLoader's results to the row's views on the main thread. It first drops the
 * update if the holder's position has changed since the load. It then sets texts, name color,
 * call-type icon and duration label, the SIM icon and the timer icon, and last starts the Glide
 * photo load unless the Activity is finishing. All its input comes from the loader's fields. It
 * also writes a record's status in the adapter's list and the adapter's callIconRes.
 */
package app.contact.website;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.reminder.ReminderException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.wellero.contactskv.Third.GlideApp;
import timber.log.Timber;

import com.wellero.contactskv.R;

class CallRowUpdater implements Runnable {
    final CallRowLoader loader;

    CallRowUpdater(CallRowLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // A row recycled for another call since the load keeps that call's values.
        if (loader.viewHolder.getAdapterPosition() != loader.position) return;
        // ### MANAGE VISUAL COMPONENTS ###
        loader.nameView.setText(loader.displayName);
        loader.numberView.setText(loader.number);
        loader.durationView.setText(loader.duration);
        loader.typeView.setText(loader.timeText);
        loader.idView.setText(loader.dateText);
        loader.dateView.setText(loader.relativeDate);
        loader.timeView.setText(loader.timeLabel);

        // ### MANAGE CALL TYPES ###
        // check the call status
        switch (loader.typeCode) {
            // Status "0" gets the normal color. Status "1" colors call types 4, 5 and 6 red with a
            // blink and any other type normal. Other status values leave the color the recycled
            // view already had.
            case "0":
                loader.nameView.setTextColor(loader.adapter.primaryTextColor);
                break;

            case "1":
                if (loader.callType.equals("4") || loader.callType.equals("5") || loader.callType.equals("6")) {
                    loader.nameView.setTextColor(Color.RED);
                    // Animate text
                    Animation txtAnimation = AnimationUtils.loadAnimation(loader.adapter.context, R.anim.blink);
                    loader.nameView.startAnimation(txtAnimation);
                    // Resetting the status in the list makes the blink one-time, because the next
                    // bind of this record takes the "0" case. Example: a new call with status "1"
                    // and type "5" blinks red once, and is then stored as "0".
                    loader.adapter.calls.get(loader.position).setStatus("0");
                } else {
                    loader.nameView.setTextColor(loader.adapter.primaryTextColor);
                }
                break;
        }

        // check the call type
        switch (loader.callType) {
            // Types 1, 3 and 9 keep the duration text and only color it, while the other listed
            // types replace it with a label. An unlisted type is logged and leaves the previous
            // icon and colors in place.
            case "1":
                loader.adapter.callIconRes = R.drawable.ic_call_received;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setTextColor(Color.argb(255, 56, 142, 60));
                break;

            case "3":
            case "9":
                loader.adapter.callIconRes = R.drawable.ic_call_made;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setTextColor(Color.argb(255, 26, 119, 211));
                break;

            case "4":
                loader.adapter.callIconRes = R.drawable.ic_call_rejected;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setText(loader.adapter.context.getString(R.string.rejected_call));
                loader.durationView.setTextColor(Color.argb(255, 200, 0, 0));
                break;

            case "5":
                loader.adapter.callIconRes = R.drawable.ic_call_missed;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setText(loader.adapter.context.getString(R.string.missed_incoming));
                loader.durationView.setTextColor(Color.argb(255, 240, 0, 0));
                break;

            case "6":
                // Type 6 uses the missed icon but shows the rejected label.
                loader.adapter.callIconRes = R.drawable.ic_call_missed;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setText(loader.adapter.context.getString(R.string.rejected_call));
                loader.durationView.setTextColor(Color.argb(255, 240, 0, 0));
                break;

            case "7":
                loader.adapter.callIconRes = R.drawable.ic_blocked_call;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setText(loader.adapter.context.getString(R.string.blocked_call));
                loader.durationView.setTextColor(Color.argb(255, 255, 0, 0));
                break;

            case "2":
                loader.adapter.callIconRes = R.drawable.ic_call_missed_outgoing;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setTextColor(Color.argb(255, 255, 100, 0));
                loader.durationView.setText(loader.adapter.context.getString(R.string.missed_outgoing));
                break;

            case "8":
                loader.adapter.callIconRes = R.drawable.ic_voice_sms;
                loader.typeSymbolView.setImageResource(loader.adapter.callIconRes);
                loader.durationView.setText(loader.adapter.context.getString(R.string.voice_mail));
                loader.durationView.setTextColor(Color.argb(255, 51, 153, 204));
                break;

            default: {
                Timber.w(new ReminderException(String.format(" Call type :: %s", loader.callType)), "(IGNORED) ERROR ==> Invalid call type");
            }
        }

        // check and display the appropriate SIM image
        if (loader.simIndex != -1) {
            // Index 0 and index 1 get numbered SIM icons, and any other index gets the default
            // icon.
            switch (loader.simIndex) {
                case 0:
                    loader.simImgView.setImageResource(R.drawable.ic_sim_1);
                    break;
                case 1:
                    loader.simImgView.setImageResource(R.drawable.ic_sim_2);
                    break;
                default:
                    loader.simImgView.setImageResource(R.drawable.ic_sim_default);
                    break;
            }
        } else {
            // -1 also gets the default icon. The timer icon after this is shown only for a
            // non-empty loaded duration, judged on the loaded value even where a label replaced
            // the text.
            loader.simImgView.setImageResource(R.drawable.ic_sim_default);
        }

        // ### ACTIVATE ICON DEPENDING ON THE AVAILABILITY OF DURATION
        loader.timerSymbolView.setVisibility(!loader.duration.equals("") && !loader.duration.isEmpty()
                ? View.VISIBLE
                : View.GONE);

        // ### MANAGE IMAGE MANIPULATIONS ###

        if(((Activity) loader.adapter.context).isFinishing()) {
            // Skips the image load while the Activity is finishing, though the text and icon
            // changes above have already been applied.
            return; // return if we have finished
        }

        // display the contact image
        if (loader.photoUri.contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_blank) && loader.adapter.photoMode != 0) {
            // Generated-avatar path, chosen by the same test as in CallRowLoader. The bitmap is
            // circle-cropped and the blank drawable shows meanwhile. The timestamp signature gives
            // a new cache key for each distinct timestamp, so a changed last-updated time, or a
            // fresh load time for other rows, does not reuse an old image.
            GlideApp.with(loader.adapter.context)
                    .load(loader.avatar)
                    .apply(RequestOptions.circleCropTransform())
                    .thumbnail(GlideApp.with(loader.contactPicView).load(R.drawable.ic_blank))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(new ObjectKey(loader.timestamp))
                    .dontAnimate()
                    .into(loader.contactPicView);

        } else {
            // Photo URI path, used for contact photos, and for the blank or voice resources when
            // no avatar is generated. It uses the same crop, placeholder and signature, with
            // Glide's default disk caching.
            GlideApp.with(loader.adapter.context)
                    .load(loader.photoUri)
                    .apply(RequestOptions.circleCropTransform())
                    .thumbnail(GlideApp.with(loader.contactPicView).load(R.drawable.ic_blank))
                    .signature(new ObjectKey(loader.timestamp))
                    .dontAnimate()
                    .into(loader.contactPicView);

        }
    }
}
