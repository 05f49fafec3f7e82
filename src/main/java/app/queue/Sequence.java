/*
 * A ValueQueue that adds take, which receives and returns an int count.
 */
package app.queue;

public interface Sequence<T> extends ValueQueue<T> {
    int take(int count);
}
