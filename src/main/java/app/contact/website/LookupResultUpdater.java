package app.contact.website;

class LookupResultUpdater implements Runnable {
    final NumberLookupTask task;

    LookupResultUpdater(NumberLookupTask numberLookupTask) {
        this.task = numberLookupTask;
    }

    /**
     * Runs on the main thread; the name row is set only when the lookup returned something other
     * than the number itself, so an unmatched number is not shown twice.
     */
    @Override
    public void run() {
        // A row recycled for another number since the lookup keeps that number's values.
        if (task.holder.getAdapterPosition() != task.position) return;
        task.numberView.setText(task.number);
        // The number is assumed non-null here; a null formatted number would throw.
        if (!task.number.equals(task.contactName)) {
            task.nameView.setText(task.contactName);
        }
    }
}
