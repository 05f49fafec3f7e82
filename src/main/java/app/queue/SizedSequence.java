package app.queue;

import lifecycle.Disposable;

/**
 * A Sequence that also has to be disposed through Disposable.
 */
public interface SizedSequence<T> extends Sequence<T>, Disposable {
}
