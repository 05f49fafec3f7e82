/*
 * Puts a number on the system clipboard as plain text and returns a "<type> <copied>" message,
 * which is also kept in the public message field. The message is built even when the clipboard
 * service is unavailable.
 */
package app.contacts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.wellero.contactskv.R;

public class ClipboardCopier {

    private Context context;
    public String message;

    public ClipboardCopier(Context context) {
        this.context = context;
    }

    public String copyToClipboard(String type, String number) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The number serves as both the clip label and its text.
        ClipData clip = ClipData.newPlainText(number, number);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }

        message = type + " " + context.getString(R.string.copied);
        return message;
    }

}
