package app.reminder;

import android.content.Context;

/** Made by the dial pad with its context; the dial pad calls none of its members. */
public class ContactLoader {
    private final Context context;

    public ContactLoader(Context context) {
        this.context = context;
    }
}
