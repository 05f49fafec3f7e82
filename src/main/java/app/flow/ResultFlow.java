package app.flow;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.internal.util.ConnectConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.disposables.Disposable;

/** Flow whose result is read by emitting into a {@link ConnectConsumer}. */
public abstract class ResultFlow<T> extends Flowable<T> {
  /**
   * toFlowResult reads the collector right after this returns, so the result must be pushed before
   * returning.
   */
  public abstract void emitTo(Consumer<? super Disposable> collector);

  /**
   * Emits into a new collector and returns what it collected.
   *
   * @return the collected result.
   */
  public final Disposable toFlowResult() {
    ConnectConsumer collector = new ConnectConsumer();
    // Each call emits again into a new collector, and nothing is cached between calls.
    emitTo(collector);
    return collector.disposable;
  }
}
