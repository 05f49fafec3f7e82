package app.queue;

import flow.FlowOutput;

/**
 * Produces a FlowOutput through open.
 */
public interface Opener<T> {
    FlowOutput<T> open();
}
