package app.contact.website;

class BlacklistNameUpdater implements Runnable {
    final BlacklistNameLoader loader;

    BlacklistNameUpdater(BlacklistNameLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Runs on the main looper, where writing to the TextView is allowed.
        loader.numberView.setText(loader.number);
    }
}
