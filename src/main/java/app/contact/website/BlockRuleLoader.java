/*
 * Worker-thread half of a blocked-number bind: it reads one row's text from the adapter's list and
 * hands it to the main thread.
 */
package app.contact.website;

import android.os.Handler;
import android.widget.TextView;

class BlockRuleLoader implements Runnable {
    final BlockRuleAdapter adapter;
    final int position;
    final Handler handler;
    final TextView numberView;
    /**
     * Written on the worker before the post and read by BlockRuleUpdater on the main thread.
     */
    String number;

    BlockRuleLoader(BlockRuleAdapter adapter, int position, Handler handler, TextView numberView) {
        this.adapter = adapter;
        this.position = position;
        this.handler = handler;
        this.numberView = numberView;
    }

    @Override
    public void run() {
        // Runs on the worker thread. A row no longer in the list loads nothing.
        if (position >= adapter.items.size()) return;
        number = adapter.items.get(position).getText();
        handler.post(new BlockRuleUpdater(this));
    }
}
