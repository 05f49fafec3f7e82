package app.contact.website;

class ReminderUpdater implements Runnable {
    final ReminderLoader loader;

    ReminderUpdater(ReminderLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Runs on the main looper, the only place the reminder views are written. A row recycled
        // for another reminder since the load keeps that reminder's values.
        if (loader.holder.getAdapterPosition() != loader.position) return;
        loader.nameView.setText(loader.name);
        loader.numberView.setText(loader.number);
        loader.noteView.setText(loader.note);
        loader.timeView.setText(loader.time);
    }
}
