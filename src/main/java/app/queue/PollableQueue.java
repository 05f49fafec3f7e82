/*
 * A ValueQueue whose poll is redeclared here with the same signature.
 */
package app.queue;

public interface PollableQueue<T> extends ValueQueue<T> {
    @Override
    T poll();
}
