/*
 * A queue contract of four methods: clear, isEmpty, offer and poll, with no default
 * implementations.
 */
package app.queue;

public interface ValueQueue<T> {
    void clear();
    boolean isEmpty();
    boolean offer(T item);
    T poll();
}
