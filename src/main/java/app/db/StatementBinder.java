package app.db;

import java.io.Closeable;

/**
 * An interface for binding query parameters by index.
 */
public interface StatementBinder extends Closeable {

  /**
   * Indexes are 1-based, as SqlStatement.bindArgs passes them.
   */
  void bindLong(int index, long value);

  void bindString(int index, String value);

  void bindBlob(int index, byte[] value);

  void bindDouble(int index, double value);

  void bindNull(int index);
}
