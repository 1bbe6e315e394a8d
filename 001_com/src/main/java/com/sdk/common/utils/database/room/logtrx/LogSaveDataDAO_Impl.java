/*
 * Room data access for the log_save_data table, which holds one field name and value per row,
 * tagged with a transaction id. Writes each run in their own transaction, and deletes reuse shared
 * compiled statements. Lookups filter by field name, transaction id or value and fill LogSaveData
 * through its setters. Two aggregate queries pair each transaction's currency row with its amount
 * row to give totals and counts per currency. Every read closes its cursor and releases its query
 * in finally.
 */
package com.sdk.common.utils.database.room.logtrx;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogSaveDataDAO_Impl implements LogSaveDataDAO {
  private final RoomDatabase __db;

  /**
   * Compiled once; insert(...) binds each LogSaveData through bind() and executes the statement.
   */
  private final EntityInsertionAdapter<LogSaveData> __insertionAdapterOfLogSaveData;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  /**
   * Deletes by field name and transaction id together; it is acquired and released around each
   * remove call.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  public LogSaveDataDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogSaveData = new EntityInsertionAdapter<LogSaveData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL, so the table assigns the key. Any other rowId
        // is written as given, and OR REPLACE then overwrites any row it conflicts with. For
        // example, an entity with rowId 0 is added as a fresh row.
        return "INSERT OR REPLACE INTO `log_save_data` (`rowId`,`trx_id`,`field_name`,`field_value`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogSaveData value) {
        // Bound without a null check; the case of 0 is handled in the SQL, not here.
        stmt.bindLong(1, value.getRowId());
        // The remaining parameters follow the column list trx_id, field_name, field_value, and a
        // null is bound as SQL NULL.
        if (value.getTrxId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTrxId());
        }
        if (value.getFieldName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFieldName());
        }
        if (value.getFieldValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFieldValue());
        }
      }
    };
    // A DELETE with no WHERE empties the whole table; the statement is compiled once and reused.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log_save_data";
        return _query;
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log_save_data WHERE field_name = ? AND trx_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(final LogSaveData item) {
    // Room's guard that this blocking call does not run inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The insert and the commit share one transaction; without setTransactionSuccessful,
    // endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogSaveData.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(final List<LogSaveData> itemList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list commits or rolls back together, so a failure on one item leaves none of
      // them saved.
      __insertionAdapterOfLogSaveData.insert(itemList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it in finally, so the shared statement is
    // handed back even if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void remove(final String name, final String trxId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    int _argIndex = 1;
    // Both parameters must match. A null name or trxId binds NULL, and = NULL matches nothing in
    // SQL, so that call deletes no rows.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (trxId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trxId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public List<LogSaveData> getAll() {
    // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM log_save_data";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied first; null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      // Sized to the row count; an empty table gives an empty list, not null.
      final List<LogSaveData> _result = new ArrayList<LogSaveData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogSaveData _item;
        // Each object is filled through its setters, one column at a time, as the row is read.
        _item = new LogSaveData();
        final long _tmpRowId;
        // The key column is read as a long without a null check.
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _item.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _item.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _item.setFieldValue(_tmpFieldValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogSaveData getDataByName(final String name) {
    // Same query as getDataListByName, but only the first matching row is kept. Several rows can
    // share a name across transactions, and SQLite decides which one comes first.
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, which field_name = NULL never matches, so the result is null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final LogSaveData _result;
      // No matching row gives null.
      if(_cursor.moveToFirst()) {
        _result = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _result.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _result.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _result.setFieldValue(_tmpFieldValue);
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
  public List<LogSaveData> getDataListByName(final String name) {
    // Returns every row with this field name across all transactions, or an empty list when none
    // match.
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final List<LogSaveData> _result = new ArrayList<LogSaveData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogSaveData _item;
        _item = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _item.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _item.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _item.setFieldValue(_tmpFieldValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogSaveData getDataByNameAndTrxId(final String name, final String trxId) {
    // Both conditions must hold; if the pair was saved more than once, only the first row found is
    // returned.
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ? AND trx_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (trxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trxId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final LogSaveData _result;
      if(_cursor.moveToFirst()) {
        _result = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _result.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _result.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _result.setFieldValue(_tmpFieldValue);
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
  public LogSaveData getDataByNameAndValue(final String name, final String value) {
    // The value is compared as the bound text, so it must be spelled exactly as it was saved; a
    // null for either argument matches nothing.
    final String _sql = "SELECT * FROM log_save_data WHERE field_name = ? AND field_value = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (value == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, value);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final LogSaveData _result;
      if(_cursor.moveToFirst()) {
        _result = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _result.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _result.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _result.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _result.setFieldValue(_tmpFieldValue);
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
  public List<LogSaveData> getDataByTrxId(final String trxId) {
    // Returns all fields saved for one transaction, or an empty list.
    final String _sql = "SELECT * FROM log_save_data WHERE trx_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (trxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trxId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "trx_id");
      final int _cursorIndexOfFieldName = CursorUtil.getColumnIndexOrThrow(_cursor, "field_name");
      final int _cursorIndexOfFieldValue = CursorUtil.getColumnIndexOrThrow(_cursor, "field_value");
      final List<LogSaveData> _result = new ArrayList<LogSaveData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogSaveData _item;
        _item = new LogSaveData();
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpTrxId;
        if (_cursor.isNull(_cursorIndexOfTrxId)) {
          _tmpTrxId = null;
        } else {
          _tmpTrxId = _cursor.getString(_cursorIndexOfTrxId);
        }
        _item.setTrxId(_tmpTrxId);
        final String _tmpFieldName;
        if (_cursor.isNull(_cursorIndexOfFieldName)) {
          _tmpFieldName = null;
        } else {
          _tmpFieldName = _cursor.getString(_cursorIndexOfFieldName);
        }
        _item.setFieldName(_tmpFieldName);
        final String _tmpFieldValue;
        if (_cursor.isNull(_cursorIndexOfFieldValue)) {
          _tmpFieldValue = null;
        } else {
          _tmpFieldValue = _cursor.getString(_cursorIndexOfFieldValue);
        }
        _item.setFieldValue(_tmpFieldValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Totals> getTotals() {
    // Pairs each transaction's currency row with its amount row by trx_id, then groups by currency
    // value. With EUR/10 for A, EUR/5 for B and USD/7 for C, the rows are (EUR, 15, 2) and (USD,
    // 7, 1). A transaction with two currency rows joins twice and is counted twice, and one that
    // has a currency but no amount row is left out.
    final String _sql = "SELECT lsd1.field_value CURR, sum(lsd2.field_value) AMOUNT, COUNT(*) COUNT FROM (SELECT * FROM  log_save_data lsd WHERE lsd.field_name='currency') lsd1 JOIN(SELECT * FROM  log_save_data lsd WHERE lsd.field_name='amount') lsd2 ON lsd1.trx_id = lsd2.trx_id GROUP BY lsd1.field_value";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are fixed by the SELECT order CURR, AMOUNT, COUNT and are not looked up
      // by name.
      final int _cursorIndexOfCurr = 0;
      final int _cursorIndexOfAmount = 1;
      final int _cursorIndexOfCount = 2;
      // One Totals per currency group; with no paired rows the list is empty.
      final List<Totals> _result = new ArrayList<Totals>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Totals _item;
        final String _tmpCurr;
        if (_cursor.isNull(_cursorIndexOfCurr)) {
          _tmpCurr = null;
        } else {
          _tmpCurr = _cursor.getString(_cursorIndexOfCurr);
        }
        final String _tmpAmount;
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _tmpAmount = null;
        } else {
          // The sum is read back as text, in whatever form SQLite gives it.
          _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        }
        final String _tmpCount;
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _tmpCount = null;
        } else {
          _tmpCount = _cursor.getString(_cursorIndexOfCount);
        }
        // The constructor takes currency, count, amount, an order unlike the SELECT's; swapping
        // these two would mix up totals and counts.
        _item = new Totals(_tmpCurr,_tmpCount,_tmpAmount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getTotalsCount() {
    // Adds up the per-currency counts from getTotals, giving the number of currency and amount
    // pairs overall; for the example there, 2 + 1 gives 3.
    final String _sql = "SELECT sum(lsd3.COUNT) FROM (SELECT count(*) COUNT from (select * from  log_save_data lsd where lsd.field_name='currency') lsd1 join  (select * from  log_save_data lsd where lsd.field_name='amount') lsd2 on lsd1.trx_id = lsd2.trx_id group by lsd1.field_value) lsd3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The outer aggregate has no GROUP BY, so SQL returns exactly one row; the else branch
      // covers a cursor that has none.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
