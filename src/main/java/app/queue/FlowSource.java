package app.queue;

import flow.FlowBase;

/**
 * Supplies a FlowBase each time get is called.
 */
public interface FlowSource<T> {
    FlowBase<T> get();
}
