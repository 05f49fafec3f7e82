package app.queue;

import io.reactivex.rxjava3.core.Flowable;

/**
 * Supplies a Flowable each time get is called.
 */
public interface FlowSource<T> {
    Flowable<T> get();
}
