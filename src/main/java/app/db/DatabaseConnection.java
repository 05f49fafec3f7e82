package app.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * Being Closeable, a connection can be released with try-with-resources.
 */
public interface DatabaseConnection extends Closeable {
  String getPath();

  boolean isOpen();

  boolean isReadOnly();

  void beginTransaction();

  void setTransactionSuccessful();

  void endTransaction();

  List<Pair<String, String>> getAttachedDbs();

  void execSQL(String sql, Object[] bindArgs);

  Cursor query(SqlQuery query);

  Cursor rawQuery(String sql);

  Cursor queryWithCancel(SqlQuery query, CancellationSignal signal);

  void execPragma(String statement);

  /**
   * The result is also a StatementBinder, so SqlStatement.bindArgs can fill its placeholders.
   */
  CompiledStatement compileStatement(String sql);
}
