/*
 * SqlQuery that holds SQL text and an optional argument array; bindTo binds the arguments in order
 * through bindArgs.
 */
package app.db;

public final class SqlStatement implements SqlQuery {
  private final String sql;
  private final Object[] args;

  public SqlStatement(final String sql) {
    this(sql, null);
  }

  public SqlStatement(String sql, Object[] args) {
    this.sql = sql;
    this.args = args;
  }

  /**
   * Maps a Java value to the binder call for its type. Null goes to bindNull and byte[] to
   * bindBlob. Float and Double are widened to bindDouble, the integral boxes go to bindLong, and
   * Boolean becomes 1 or 0 through bindLong. Any other type, such as Character, throws
   * IllegalArgumentException.
   */
  private static void bindArgument(StatementBinder statement, int index, Object arg) {
    if (arg == null) {
      statement.bindNull(index);
    } else if (arg instanceof byte[]) {
      statement.bindBlob(index, (byte[]) arg);
    } else if (arg instanceof Float) {
      statement.bindDouble(index, (Float) arg);
    } else if (arg instanceof Double) {
      statement.bindDouble(index, (Double) arg);
    } else if (arg instanceof Long) {
      statement.bindLong(index, (Long) arg);
    } else if (arg instanceof Integer) {
      statement.bindLong(index, (Integer) arg);
    } else if (arg instanceof Short) {
      statement.bindLong(index, (Short) arg);
    } else if (arg instanceof Byte) {
      statement.bindLong(index, (Byte) arg);
    } else if (arg instanceof String) {
      statement.bindString(index, (String) arg);
    } else if (arg instanceof Boolean) {
      boolean bool = (Boolean) arg;
      statement.bindLong(index, bool ? 1 : 0);
    } else {
      throw new IllegalArgumentException(
          "Cannot bind "
              + arg
              + " at index "
              + index
              + " "
              + "Supported types: null, byte[], float, double, long, int, short, byte, string");
    }
  }

  public static void bindArgs(StatementBinder statement, Object[] args) {
    if (args == null) return;
    int i = 0;
    // Pre-increment makes indices one-based: {"a", 5} calls bindString(1, "a") then bindLong(2,
    // 5), and a null array binds nothing.
    for (Object arg : args) bindArgument(statement, ++i, arg);
  }

  @Override
  public String getSql() {
    return sql;
  }

  @Override
  public void bindTo(final StatementBinder binder) {
    bindArgs(binder, args);
  }
}
