/*
 * A Sequence that can also be disposed as an RxJava Disposable.
 */
package app.queue;

import io.reactivex.rxjava3.disposables.Disposable;

public interface SizedSequence<T> extends Sequence<T>, Disposable {
}
