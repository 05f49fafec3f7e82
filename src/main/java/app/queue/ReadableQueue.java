package app.queue;

import results.FlowResult;

/**
 * A Sequence that can also be handled as a FlowResult.
 */
public interface ReadableQueue<T> extends Sequence<T>, FlowResult {
}
