package app.contact.website;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

class NumberLookupTask implements Runnable {
    final BlacklistAdapter adapter;
    final BlacklistAdapter.BlacklistHolder holder;
    String name;
    String label;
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
        // A looper is prepared and entered after posting, so this thread keeps running until its
        // looper is quit.
        Looper.prepare();
        this.name = adapter.numberStore.formatInternational(adapter.numbers.get(holder.getAdapterPosition()).getNumber());
        // Formats the number again and looks up the contact name for that formatted form.
        this.label = adapter.nameResolver.getContactName(adapter.numberStore.formatInternational(adapter.numbers.get(holder.getAdapterPosition()).getNumber()), adapter.context);
        handler.post(new LookupResultUpdater(this));
        Looper.loop();
    }
}
