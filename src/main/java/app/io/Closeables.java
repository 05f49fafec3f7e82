package app.io;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

/**
 * Helpers for {@link Closeable}.
 */

public final class Closeables {

    /**
     * Closes the given {@link Closeable} if it is not null.
     * If an error is already pending, a failure while closing is attached to that error
     * instead of being thrown.
     *
     * @param closeable target to be closed.
     * @param error the pending error, or null.
     * @throws IOException if closing fails and no error is pending.
     */
    public static final void closeWithError(Closeable closeable,
                                            Throwable error) throws IOException {
        if (closeable != null) {
            if (error == null) {
                closeable.close();
            } else {
                try {
                    closeable.close();
                } catch (Throwable tempException) {
                    // Attaching the close failure keeps the pending error as the one the caller
                    // sees.
                    ExceptionsKt.addSuppressed(error, tempException);
                }
            }
        }
    }

}
