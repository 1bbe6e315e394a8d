/*
 * Stores and reads rows of the stop_lists table through a Room database, implementing
 * StopListsDAO. The constructor prepares one insert adapter and three reusable delete statements,
 * all tied to the same database. Each write runs in a transaction that is marked successful only
 * after its statement finishes, so an exception rolls it back. Each read binds its arguments, runs
 * the query through DBUtil and maps cursor rows into StopListDatabaseObject instances, closing the
 * cursor and releasing the query in a finally block. Every data method first calls
 * assertNotSuspendingTransaction, so it throws if called inside a suspending Room transaction.
 */
package com.sdk.common.utils.database.room.stoplist;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StopListsDAO_Impl implements StopListsDAO {
  /**
   * Database that every statement and query here runs on; it also owns the transactions that begin
   * and end around each write.
   */
  private final RoomDatabase __db;

  /**
   * Turns one StopListDatabaseObject into one INSERT OR REPLACE row, so a row that conflicts with
   * an existing one replaces it instead of failing the insert.
   */
  private final EntityInsertionAdapter<StopListDatabaseObject> __insertionAdapterOfStopListDatabaseObject;

  /**
   * Compiled once and reused; acquire() and release() must always be paired, as the remove methods
   * do in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveByType;

  private final SharedSQLiteStatement __preparedStmtOfRemoveByHash;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public StopListsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStopListDatabaseObject = new EntityInsertionAdapter<StopListDatabaseObject>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowid of 0 into NULL, so SQLite assigns a fresh rowid; for example
        // rowId 0 adds a new row, while rowId 5 replaces the row whose rowid is 5.
        return "INSERT OR REPLACE INTO `stop_lists` (`rowid`,`SUPPLIER`,`SERVER_LAST_UPDATE`,`LOCAL_LAST_UPDATE`,`TYPE`,`HASH`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StopListDatabaseObject value) {
        // Parameter indexes 1 to 6 follow the column list in the query above, so the bind order
        // must change together with it.
        stmt.bindLong(1, value.getRowId());
        // Text columns may be null, so each one goes through bindNull instead of bindString when
        // the getter returns null.
        if (value.getSupplier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSupplier());
        }
        // The two update times are primitive longs and cannot be null, so they are bound directly
        // with no null branch.
        stmt.bindLong(3, value.getServerLastUpdate());
        stmt.bindLong(4, value.getLocalLastUpdate());
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getHash() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHash());
        }
      }
    };
    this.__preparedStmtOfRemoveByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists WHERE TYPE = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveByHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists WHERE HASH = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists";
        return _query;
      }
    };
  }

  @Override
  public void addAll(final List<StopListDatabaseObject> stopLists) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction: if any row fails, none of them is kept;
      // an empty list inserts nothing and still commits.
      __insertionAdapterOfStopListDatabaseObject.insert(stopLists);
      // Without this call endTransaction would roll back, so it must come after the insert and
      // before the finally block.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeByType(final String type) {
    __db.assertNotSuspendingTransaction();
    // acquire() hands out the shared compiled statement, which is why it is given back in the
    // finally block even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByType.acquire();
    int _argIndex = 1;
    // A null type binds SQL NULL, and TYPE = NULL is never true in SQL, so a null argument deletes
    // no rows.
    if (type == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, type);
    }
    __db.beginTransaction();
    try {
      // The number of deleted rows is returned by executeUpdateDelete but discarded here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after endTransaction, so it stays bound until the
      // transaction is closed.
      __preparedStmtOfRemoveByType.release(_stmt);
    }
  }

  @Override
  public void removeByHash(final String hash) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByHash.acquire();
    int _argIndex = 1;
    // As in removeByType, a null hash binds NULL and matches no row, so nothing is deleted.
    if (hash == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, hash);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveByHash.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // With no WHERE clause every row of stop_lists is deleted in one transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<StopListDatabaseObject> getAll() {
    final String _sql = "SELECT * FROM stop_lists";
    // Pooled query with zero bound arguments; release() in the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name once before the loop; getColumnIndexOrThrow throws if a column
      // is missing, so a schema rename fails here rather than mid-row.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      // The list is sized to the cursor's row count, and an empty table yields an empty list,
      // never null.
      final List<StopListDatabaseObject> _result = new ArrayList<StopListDatabaseObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StopListDatabaseObject _item;
        final String _tmpSupplier;
        // isNull is checked first so a NULL column stays null in the object instead of being read
        // as text.
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        // The constructor takes the five data columns only, so the rowid is read separately and
        // applied with setRowId afterwards.
        _item = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        // The rowid is read with getInt and stored back on the item, so a later addAll of the same
        // object replaces this row instead of adding a new one.
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StopListDatabaseObject> getBySuppler(final String supplier) {
    // A null supplier binds NULL, and SUPPLIER = NULL matches nothing, so the result is then an
    // empty list.
    final String _sql = "SELECT * FROM stop_lists WHERE SUPPLIER = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (supplier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, supplier);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      final List<StopListDatabaseObject> _result = new ArrayList<StopListDatabaseObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StopListDatabaseObject _item;
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _item = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StopListDatabaseObject getByTypeAndHash(final String type, final String encryptedData) {
    // Both TYPE and HASH must match exactly; a null for either argument binds NULL and returns no
    // row.
    final String _sql = "SELECT * FROM stop_lists WHERE TYPE = ? AND HASH = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 2;
    if (encryptedData == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, encryptedData);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      final StopListDatabaseObject _result;
      // Only the first matching row is read; with no match moveToFirst is false and the method
      // returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _result = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StopListDatabaseObject getByTypeAndPrefix(final String type, final String data) {
    // substr(?, 1, n) takes the first n characters of data, so a row matches when its HASH equals
    // any leading slice of 1 to 19 characters. For data "abcdef", HASH is compared with "a", "ab"
    // up to "abcdef", and every n above 6 yields "abcdef" again; a stored HASH of "abc" with the
    // same TYPE matches. A stored HASH longer than 19 characters can never match, and an empty
    // HASH never matches because every slice has at least one character.
    final String _sql = "SELECT * \n"
            + "FROM stop_lists \n"
            + "WHERE TYPE = ? AND (\n"
            + "  HASH = substr(?, 1, 1) OR \n"
            + "  HASH = substr(?, 1, 2) OR\n"
            + "  HASH = substr(?, 1, 3) OR\n"
            + "  HASH = substr(?, 1, 4) OR\n"
            + "  HASH = substr(?, 1, 5) OR\n"
            + "  HASH = substr(?, 1, 6) OR\n"
            + "  HASH = substr(?, 1, 7) OR\n"
            + "  HASH = substr(?, 1, 8) OR\n"
            + "  HASH = substr(?, 1, 9) OR\n"
            + "  HASH = substr(?, 1, 10) OR\n"
            + "  HASH = substr(?, 1, 11) OR\n"
            + "  HASH = substr(?, 1, 12) OR\n"
            + "  HASH = substr(?, 1, 13) OR\n"
            + "  HASH = substr(?, 1, 14) OR\n"
            + "  HASH = substr(?, 1, 15) OR\n"
            + "  HASH = substr(?, 1, 16) OR\n"
            + "  HASH = substr(?, 1, 17) OR\n"
            + "  HASH = substr(?, 1, 18) OR\n"
            + "  HASH = substr(?, 1, 19)\n"
            + ")";
    // Twenty arguments: index 1 for the type and indexes 2 to 20 for the nineteen substr
    // placeholders, so this count must stay equal to the number of ? marks.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 20);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // Each of indexes 2 through 20 gets the same data value, one per substr placeholder; a null
    // data makes every slice NULL and no row can match.
    _argIndex = 2;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 3;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 4;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 5;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 6;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 7;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 8;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 9;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 10;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 11;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 12;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 13;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 14;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 15;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 16;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 17;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 18;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 19;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    _argIndex = 20;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
      final int _cursorIndexOfSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "HASH");
      final StopListDatabaseObject _result;
      // There is no ORDER BY, so when several prefixes match, which row comes first is not fixed
      // by this query; only that row is returned, or null when none match.
      if(_cursor.moveToFirst()) {
        final String _tmpSupplier;
        if (_cursor.isNull(_cursorIndexOfSupplier)) {
          _tmpSupplier = null;
        } else {
          _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        }
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _result = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        final int _tmpRowId;
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getMaxLocalUpdate() {
    // max() over LOCAL_LAST_UPDATE yields one row; on an empty table that row holds NULL, so the
    // method returns null.
    final String _sql = "SELECT max(LOCAL_LAST_UPDATE) FROM stop_lists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // The aggregate always produces a row, so the result depends on the NULL check below rather
      // than on moveToFirst.
      if(_cursor.moveToFirst()) {
        final String _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          // The stored number is read as text, so SQLite converts it to its decimal form, for
          // example 42 becomes "42"; callers must parse it to compare times.
          _tmp = _cursor.getString(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getMaxServerUpdate() {
    // Same as getMaxLocalUpdate but over SERVER_LAST_UPDATE: null for an empty table, otherwise
    // the largest value as decimal text.
    final String _sql = "SELECT max(SERVER_LAST_UPDATE) FROM stop_lists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        final String _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, since every column maps to a String, long or int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
