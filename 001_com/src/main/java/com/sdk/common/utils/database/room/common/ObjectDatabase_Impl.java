/*
 * Defines the Room database that backs four tables (log_save_data, flow, stop_lists, Totals) and
 * hands out one DAO object per DAO interface. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops and checks the schema at version 5. On each open, the delegate stores the
 * database handle and starts the invalidation tracker for the four tables. clearAllTables empties
 * the same four tables inside one transaction. The DAO getters build each DAO lazily with this
 * database as its owner, so all DAOs share one open helper and one transaction scope.
 */
package com.sdk.common.utils.database.room.common;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sdk.common.utils.database.room.flow.FlowDetailsDAO;
import com.sdk.common.utils.database.room.flow.FlowDetailsDAO_Impl;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO_Impl;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObjectDatabase_Impl extends ObjectDatabase {
  /**
   * Volatile, so a thread that reads a non-null value without taking the lock also sees a fully
   * constructed DAO under the double-checked locking in the getter below.
   */
  private volatile LogSaveDataDAO _logSaveDataDAO;

  private volatile FlowDetailsDAO _flowDetailsDAO;

  private volatile StopListsDAO _stopListsDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 5 is passed to the delegate, and the two hash strings at the end are handed
    // to RoomOpenHelper, which compares the identity hash against the one stored in
    // room_master_table when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Called only when the database file has no schema yet; IF NOT EXISTS keeps a repeated
        // call harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS `log_save_data` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trx_id` TEXT, `field_name` TEXT, `field_value` TEXT)");
        // Composite key: two rows may share an id as long as their hash differs, and a second
        // insert of the same (id, hash) pair is a conflict.
        db.execSQL("CREATE TABLE IF NOT EXISTS `flow` (`id` TEXT NOT NULL, `hash` TEXT NOT NULL, `isMain` INTEGER NOT NULL, `flowJson` TEXT, PRIMARY KEY(`id`, `hash`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `stop_lists` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `SUPPLIER` TEXT, `SERVER_LAST_UPDATE` INTEGER NOT NULL, `LOCAL_LAST_UPDATE` INTEGER NOT NULL, `TYPE` TEXT, `HASH` TEXT)");
        // Both indexes must match the Index entries that onValidateSchema expects for stop_lists,
        // or validation fails on the next open.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stop_lists_TYPE` ON `stop_lists` (`TYPE`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stop_lists_TYPE_HASH` ON `stop_lists` (`TYPE`, `HASH`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Totals` (`CURR` TEXT NOT NULL, `COUNT` TEXT, `AMOUNT` TEXT, PRIMARY KEY(`CURR`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the same id, so this is the identity hash
        // that later opens read back.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cf373bee1a5a7e526c41986b6966ff63')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Used on a destructive migration; every row in the four tables is lost before the
        // callbacks are told.
        db.execSQL("DROP TABLE IF EXISTS `log_save_data`");
        db.execSQL("DROP TABLE IF EXISTS `flow`");
        db.execSQL("DROP TABLE IF EXISTS `stop_lists`");
        db.execSQL("DROP TABLE IF EXISTS `Totals`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase has to be set before the invalidation tracker is started, because the tracker
        // works through this database handle.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before any migration step so that migrations do not fire full-text sync triggers.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each table is checked the same way: an expected TableInfo is built and compared with
        // what TableInfo.read finds on disk. The third Column argument is the not-null flag and
        // the fourth is the position in the primary key, where 0 means the column is not part of
        // the key.
        final HashMap<String, TableInfo.Column> _columnsLogSaveData = new HashMap<String, TableInfo.Column>(4);
        _columnsLogSaveData.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSaveData.put("trx_id", new TableInfo.Column("trx_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSaveData.put("field_name", new TableInfo.Column("field_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSaveData.put("field_value", new TableInfo.Column("field_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogSaveData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogSaveData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogSaveData = new TableInfo("log_save_data", _columnsLogSaveData, _foreignKeysLogSaveData, _indicesLogSaveData);
        final TableInfo _existingLogSaveData = TableInfo.read(db, "log_save_data");
        if (!_infoLogSaveData.equals(_existingLogSaveData)) {
          // The method returns on the first mismatch, so the error names only one table even if
          // several differ.
          return new RoomOpenHelper.ValidationResult(false, "log_save_data(com.sdk.common.messages.aria.entities.LogSaveData).\n"
                  + " Expected:\n" + _infoLogSaveData + "\n"
                  + " Found:\n" + _existingLogSaveData);
        }
        final HashMap<String, TableInfo.Column> _columnsFlow = new HashMap<String, TableInfo.Column>(4);
        // Positions 1 and 2 follow the order of PRIMARY KEY(`id`, `hash`); swapping them would
        // fail validation.
        _columnsFlow.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlow.put("hash", new TableInfo.Column("hash", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlow.put("isMain", new TableInfo.Column("isMain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlow.put("flowJson", new TableInfo.Column("flowJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFlow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFlow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFlow = new TableInfo("flow", _columnsFlow, _foreignKeysFlow, _indicesFlow);
        final TableInfo _existingFlow = TableInfo.read(db, "flow");
        if (!_infoFlow.equals(_existingFlow)) {
          return new RoomOpenHelper.ValidationResult(false, "flow(com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase).\n"
                  + " Expected:\n" + _infoFlow + "\n"
                  + " Found:\n" + _existingFlow);
        }
        final HashMap<String, TableInfo.Column> _columnsStopLists = new HashMap<String, TableInfo.Column>(6);
        // An INTEGER primary key with AUTOINCREMENT is reported as not null with position 1, which
        // matches the CREATE statement.
        _columnsStopLists.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("SUPPLIER", new TableInfo.Column("SUPPLIER", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("SERVER_LAST_UPDATE", new TableInfo.Column("SERVER_LAST_UPDATE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("LOCAL_LAST_UPDATE", new TableInfo.Column("LOCAL_LAST_UPDATE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("TYPE", new TableInfo.Column("TYPE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStopLists.put("HASH", new TableInfo.Column("HASH", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStopLists = new HashSet<TableInfo.ForeignKey>(0);
        // The index names, columns and ASC orders must equal those created in createAllTables,
        // column for column.
        final HashSet<TableInfo.Index> _indicesStopLists = new HashSet<TableInfo.Index>(2);
        _indicesStopLists.add(new TableInfo.Index("index_stop_lists_TYPE", false, Arrays.asList("TYPE"), Arrays.asList("ASC")));
        _indicesStopLists.add(new TableInfo.Index("index_stop_lists_TYPE_HASH", false, Arrays.asList("TYPE", "HASH"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoStopLists = new TableInfo("stop_lists", _columnsStopLists, _foreignKeysStopLists, _indicesStopLists);
        final TableInfo _existingStopLists = TableInfo.read(db, "stop_lists");
        if (!_infoStopLists.equals(_existingStopLists)) {
          return new RoomOpenHelper.ValidationResult(false, "stop_lists(com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject).\n"
                  + " Expected:\n" + _infoStopLists + "\n"
                  + " Found:\n" + _existingStopLists);
        }
        final HashMap<String, TableInfo.Column> _columnsTotals = new HashMap<String, TableInfo.Column>(3);
        _columnsTotals.put("CURR", new TableInfo.Column("CURR", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTotals.put("COUNT", new TableInfo.Column("COUNT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTotals.put("AMOUNT", new TableInfo.Column("AMOUNT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTotals = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTotals = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTotals = new TableInfo("Totals", _columnsTotals, _foreignKeysTotals, _indicesTotals);
        final TableInfo _existingTotals = TableInfo.read(db, "Totals");
        if (!_infoTotals.equals(_existingTotals)) {
          return new RoomOpenHelper.ValidationResult(false, "Totals(com.sdk.common.entities.Totals).\n"
                  + " Expected:\n" + _infoTotals + "\n"
                  + " Found:\n" + _existingTotals);
        }
        // Reached only when all four tables match their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cf373bee1a5a7e526c41986b6966ff63", "8807549bd32e0894f1fccaa5a59735d9");
    // The database file name and context come from Room's configuration, and the callback built
    // above drives create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so the tracker only watches the four table names
    // listed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log_save_data","flow","stop_lists","Totals");
  }

  @Override
  public void clearAllTables() {
    // Fails fast if called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four DELETEs commit together or not at all; if one throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `log_save_data`");
      _db.execSQL("DELETE FROM `flow`");
      _db.execSQL("DELETE FROM `stop_lists`");
      _db.execSQL("DELETE FROM `Totals`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies the write-ahead log into the main file before VACUUM. It runs in
      // finally, so it also runs after a rollback.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation reports, so Room
    // can check that those converters were supplied when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LogSaveDataDAO.class, LogSaveDataDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(FlowDetailsDAO.class, FlowDetailsDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(StopListsDAO.class, StopListsDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // An empty set, so no AutoMigrationSpec instances must be registered with the builder.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The steps run in version order, 3 to 4 and then 4 to 5, which ends at schema version 5. The
    // spec map is not used because no specs are required.
    return Arrays.asList(new ObjectDatabase_AutoMigration_3_4_Impl(),
            new ObjectDatabase_AutoMigration_4_5_Impl());
  }

  @Override
  public LogSaveDataDAO logSaveDataDAO() {
    // Fast path without the lock once the DAO exists; the null check is repeated inside
    // synchronized so two threads racing here still create only one instance.
    if (_logSaveDataDAO != null) {
      return _logSaveDataDAO;
    } else {
      synchronized(this) {
        if(_logSaveDataDAO == null) {
          _logSaveDataDAO = new LogSaveDataDAO_Impl(this);
        }
        return _logSaveDataDAO;
      }
    }
  }

  @Override
  public FlowDetailsDAO flowDetailsDAO() {
    // Same double-checked pattern as logSaveDataDAO, sharing the lock on this database object.
    if (_flowDetailsDAO != null) {
      return _flowDetailsDAO;
    } else {
      synchronized(this) {
        if(_flowDetailsDAO == null) {
          _flowDetailsDAO = new FlowDetailsDAO_Impl(this);
        }
        return _flowDetailsDAO;
      }
    }
  }

  @Override
  public StopListsDAO stopListsDAO() {
    // Same lazy, single-instance creation; all three getters lock on this object, so the first
    // creation of each DAO runs one at a time.
    if (_stopListsDAO != null) {
      return _stopListsDAO;
    } else {
      synchronized(this) {
        if(_stopListsDAO == null) {
          _stopListsDAO = new StopListsDAO_Impl(this);
        }
        return _stopListsDAO;
      }
    }
  }
}
