/*
 * A Callable whose call drops the checked Exception clause, so callers need no catch.
 */
package app.queue;

import java.util.concurrent.Callable;

public interface Task<T> extends Callable<T> {
    T call();
}
