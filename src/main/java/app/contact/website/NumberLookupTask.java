package app.contact.website;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

class NumberLookupTask implements Runnable {
    final BlacklistAdapter adapter;
    final BlacklistAdapter.BlacklistHolder holder;
    String number;
    String contactName;
    int position;
    final Handler handler;
    final TextView numberView;
    final TextView nameView;

    NumberLookupTask(BlacklistAdapter adapter, BlacklistAdapter.BlacklistHolder holder, Handler handler, TextView numberText, TextView nameText) {
        this.adapter = adapter;
        this.holder = holder;
        this.handler = handler;
        this.numberView = numberText;
        this.nameView = nameText;
    }

    /**
     * Runs on a worker thread and resolves the number at the holder's position when it runs, which
     * can differ from the bound one if the row was recycled.
     */
    @Override
    public void run() {
        // A looper is prepared and quit before it is entered, so loop() returns and the thread ends.
        Looper.prepare();
        // The row's position is read once; a row no longer in the list loads nothing.
        position = holder.getAdapterPosition();
        if (position < 0 || position >= adapter.numbers.size()) return;
        this.number = adapter.numberFormatter.formatInternational(adapter.numbers.get(position).getNumber());
        // Looks up the contact name for that formatted form.
        this.contactName = adapter.nameResolver.getContactName(this.number, adapter.context);
        handler.post(new LookupResultUpdater(this));
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
