package app.db;

/**
 * A SQL query that binds its parameters on request.
 *
 * <p>{@link SqlStatement} is an implementation that takes its parameters up-front.
 */
public interface SqlQuery {
  /**
   * Placeholders in this SQL are filled by bindTo. SqlStatement binds its arguments in array order
   * starting at index 1.
   */
  String getSql();

  /**
   * Bind parameters to the given {@code statement}.
   *
   * <p>Implementation is expected to call the appropriate bind method(s) against the {@code
   * statement} for its set of bindings.
   *
   * @param statement to bind parameters against.
   */
  void bindTo(StatementBinder statement);
}
