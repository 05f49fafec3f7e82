/*
 * Main-thread step that copies the number loaded by a BlockRuleLoader into its view.
 */
package app.contact.website;

class BlockRuleUpdater implements Runnable {
    final BlockRuleLoader loader;

    BlockRuleUpdater(BlockRuleLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.numberView.setText(loader.number);
    }
}
