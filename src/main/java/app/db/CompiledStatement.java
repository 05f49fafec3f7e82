/*
 * Bindable statement executed either as an insert or as an update.
 */
package app.db;

public interface CompiledStatement extends StatementBinder {
  long executeInsert();

  int executeUpdate();
}
