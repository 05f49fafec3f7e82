package app.flow;

import app.base.FlowBase;
import app.collector.ResultCollector;
import app.consumer.Consumer;
import app.result.FlowResult;

/** Flow whose result is read by emitting into a {@link ResultCollector}. */
public abstract class ResultFlow<T> extends FlowBase<T> {
  /**
   * toFlowResult reads the collector right after this returns, so the result must be pushed before
   * returning.
   */
  public abstract void emitTo(Consumer<? super FlowResult> collector);

  /**
   * Emits into a new collector and returns what it collected.
   *
   * @return the collected result.
   */
  public final FlowResult toFlowResult() {
    ResultCollector collector = new ResultCollector();
    // Each call emits again into a new collector, and nothing is cached between calls.
    emitTo(collector);
    return collector.result;
  }
}
