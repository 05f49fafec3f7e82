package app.queue;

import flow.Receiver;

/**
 * A Receiver that also offers a per-item predicate through test.
 */
public interface Filter<T> extends Receiver<T> {
    boolean test(T t);
}
