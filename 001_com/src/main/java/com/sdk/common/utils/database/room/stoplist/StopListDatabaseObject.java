/*
 * Maps one row of the stop_lists table: a hash tagged with a stop-list type, the supplier it came
 * from, and a server and a local update timestamp. Callers build rows with the constructor and
 * hand them to StopListsDAO, and Room fills in the generated row id.
 */
package com.sdk.common.utils.database.room.stoplist;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The TYPE index matches the filter in removeByType, and the TYPE plus HASH index matches the two
 * lookups that filter on type and then compare HASH.
 */
@Entity(tableName = "stop_lists",
        indices = {@Index(value = "TYPE"),
                @Index(value = {"TYPE", "HASH"})})
public class StopListDatabaseObject {

    // Left at 0 by the constructor; with autoGenerate, Room treats 0 as unset and assigns a fresh
    // id on insert.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "rowid")// ID стоп-листа
    private int rowId;

    @ColumnInfo(name = "SUPPLIER")// Поставщик
    private String supplier;

    @ColumnInfo(name = "SERVER_LAST_UPDATE")// Дата последнего обновления на сервере
    private long serverLastUpdate;

    @ColumnInfo(name = "LOCAL_LAST_UPDATE")// Дата последнего локального обновления
    private long localLastUpdate;

    @ColumnInfo(name = "TYPE")// Тип стоп-листа
    private String type;

    @ColumnInfo(name = "HASH")// Хеш из стоп-листа
    private String hash;

    // Takes every column except rowId, so objects built here count as new rows when inserted.
    public StopListDatabaseObject(String supplier,
                                  long serverLastUpdate,
                                  long localLastUpdate,
                                  String type,
                                  String hash) {
        this.supplier = supplier;
        this.serverLastUpdate = serverLastUpdate;
        this.localLastUpdate = localLastUpdate;
        this.type = type;
        this.hash = hash;
    }

    public int getRowId() {
        return rowId;
    }

    public String getSupplier() {
        return supplier;
    }

    public long getServerLastUpdate() {
        return serverLastUpdate;
    }

    public long getLocalLastUpdate() {
        return localLastUpdate;
    }

    public String getType() {
        return type;
    }

    public String getHash() {
        return hash;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setServerLastUpdate(long serverLastUpdate) {
        this.serverLastUpdate = serverLastUpdate;
    }

    public void setLocalLastUpdate(long localLastUpdate) {
        this.localLastUpdate = localLastUpdate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
