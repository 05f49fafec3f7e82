package app.queue;

import org.reactivestreams.Subscription;

/**
 * A Sequence that can also be handled as a Subscription.
 */
public interface ReadableQueue<T> extends Sequence<T>, Subscription {
}
