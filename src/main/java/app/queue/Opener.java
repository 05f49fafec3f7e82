package app.queue;

import org.reactivestreams.Publisher;

/**
 * Produces a Publisher through open.
 */
public interface Opener<T> {
    Publisher<T> open();
}
