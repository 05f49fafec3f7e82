package app.queue;

import io.reactivex.rxjava3.core.FlowableSubscriber;

/**
 * A FlowableSubscriber that also offers a per-item predicate through test.
 */
public interface Filter<T> extends FlowableSubscriber<T> {
    boolean test(T t);
}
