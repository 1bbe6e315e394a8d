/*
 * Room data access for the flow table: each write runs in its own database transaction, and each
 * read runs one SELECT and maps rows to FlowDetailsObjectToDatabase. Inserts go through an
 * insertion adapter built once in the constructor, while the two deletes reuse
 * SharedSQLiteStatement objects that are acquired, run and released on each call. Reads build a
 * fresh RoomSQLiteQuery each time and close the cursor and release the query in finally, so a
 * failure while mapping leaks neither.
 */
package com.sdk.common.utils.database.room.flow;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlowDetailsDAO_Impl implements FlowDetailsDAO {
  /**
   * The adapter and both shared statements below are bound to this same database.
   */
  private final RoomDatabase __db;

  /**
   * Compiled once; insert(...) binds each entity through bind() and executes the statement.
   */
  private final EntityInsertionAdapter<FlowDetailsObjectToDatabase> __insertionAdapterOfFlowDetailsObjectToDatabase;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  /**
   * A shared statement hands out one reused compiled statement per acquire, and every acquire must
   * be matched by a release, which the finally blocks do.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveFlowById;

  public FlowDetailsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFlowDetailsObjectToDatabase = new EntityInsertionAdapter<FlowDetailsObjectToDatabase>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a row with the same id and hash, the table's composite primary key, is
        // overwritten rather than rejected.
        return "INSERT OR REPLACE INTO `flow` (`id`,`hash`,`isMain`,`flowJson`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FlowDetailsObjectToDatabase value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHash());
        }
        // The boolean is stored as INTEGER 1 or 0, the form that the isMain = 1 test in
        // getMainFlow reads.
        final int _tmp = value.isMain() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getFlowJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFlowJson());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM flow";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveFlowById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM flow WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(final FlowDetailsObjectToDatabase flow) {
    // Room's guard that this blocking call is not made inside a suspending transaction; it runs
    // before any work starts.
    __db.assertNotSuspendingTransaction();
    // Without setTransactionSuccessful, endTransaction rolls back, so an insert that throws leaves
    // the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFlowDetailsObjectToDatabase.insert(flow);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(final List<FlowDetailsObjectToDatabase> flows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction: a failure on any row rolls back all of them.
      __insertionAdapterOfFlowDetailsObjectToDatabase.insert(flows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it in finally, so the shared statement is
    // handed back even when the delete throws.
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
  public void removeFlowById(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFlowById.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and id = NULL matches no row in SQL, so nothing is deleted; otherwise
    // every row with that id is removed, whatever its hash.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveFlowById.release(_stmt);
    }
  }

  @Override
  public FlowDetailsObjectToDatabase getMainFlow() {
    // There is no ORDER BY, so if several rows have isMain = 1, SQLite decides which one comes
    // first and is returned.
    final String _sql = "SELECT * FROM flow WHERE isMain = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied first; null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so their order in the table does not matter; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfIsMain = CursorUtil.getColumnIndexOrThrow(_cursor, "isMain");
      final int _cursorIndexOfFlowJson = CursorUtil.getColumnIndexOrThrow(_cursor, "flowJson");
      final FlowDetailsObjectToDatabase _result;
      // An empty result gives null, not an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        // Any non-zero stored value reads as true.
        _tmpIsMain = _tmp != 0;
        final String _tmpFlowJson;
        if (_cursor.isNull(_cursorIndexOfFlowJson)) {
          _tmpFlowJson = null;
        } else {
          _tmpFlowJson = _cursor.getString(_cursorIndexOfFlowJson);
        }
        _result = new FlowDetailsObjectToDatabase(_tmpId,_tmpHash,_tmpIsMain,_tmpFlowJson);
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
  public List<FlowDetailsObjectToDatabase> getAll() {
    final String _sql = "SELECT * FROM flow";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfIsMain = CursorUtil.getColumnIndexOrThrow(_cursor, "isMain");
      final int _cursorIndexOfFlowJson = CursorUtil.getColumnIndexOrThrow(_cursor, "flowJson");
      // Sized to the row count up front; an empty table gives an empty list, not null.
      final List<FlowDetailsObjectToDatabase> _result = new ArrayList<FlowDetailsObjectToDatabase>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FlowDetailsObjectToDatabase _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        _tmpIsMain = _tmp != 0;
        final String _tmpFlowJson;
        if (_cursor.isNull(_cursorIndexOfFlowJson)) {
          _tmpFlowJson = null;
        } else {
          _tmpFlowJson = _cursor.getString(_cursorIndexOfFlowJson);
        }
        _item = new FlowDetailsObjectToDatabase(_tmpId,_tmpHash,_tmpIsMain,_tmpFlowJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FlowDetailsObjectToDatabase getLocalFlow() {
    // The id is fixed in the SQL, so this returns the first row whose id is the literal LOCAL, of
    // any hash, or null when there is none.
    final String _sql = "SELECT * FROM flow WHERE id = 'LOCAL'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfIsMain = CursorUtil.getColumnIndexOrThrow(_cursor, "isMain");
      final int _cursorIndexOfFlowJson = CursorUtil.getColumnIndexOrThrow(_cursor, "flowJson");
      final FlowDetailsObjectToDatabase _result;
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        _tmpIsMain = _tmp != 0;
        final String _tmpFlowJson;
        if (_cursor.isNull(_cursorIndexOfFlowJson)) {
          _tmpFlowJson = null;
        } else {
          _tmpFlowJson = _cursor.getString(_cursorIndexOfFlowJson);
        }
        _result = new FlowDetailsObjectToDatabase(_tmpId,_tmpHash,_tmpIsMain,_tmpFlowJson);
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
   * This DAO needs no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
