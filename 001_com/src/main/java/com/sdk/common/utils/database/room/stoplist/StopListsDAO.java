/*
 * Queries and updates the stop_lists rows: bulk insert, deletes by type, by hash or of everything,
 * lookups by supplier or by type with an exact or prefix hash, and the newest value of each
 * timestamp. The prefix lookup matches data "ABCDEF" to a row whose HASH is "ABC" through
 * substr(data, 1, 3), and hashes longer than 19 characters never match.
 */
package com.sdk.common.utils.database.room.stoplist;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StopListsDAO {
    @Query("SELECT * FROM stop_lists")
    List<StopListDatabaseObject> getAll();

    @Query("SELECT * FROM stop_lists WHERE SUPPLIER = :supplier")
    List<StopListDatabaseObject> getBySuppler(String supplier);

    /**
     * Neither index is unique, so only a clashing rowid triggers replacement, and objects with
     * rowId 0 get new ids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<StopListDatabaseObject> stopLists);

    @Query("DELETE FROM stop_lists WHERE TYPE = :type")
    void removeByType(String type);

    @Query("DELETE FROM stop_lists WHERE HASH = :hash")
    void removeByHash(String hash);

    @Query("DELETE FROM stop_lists")
    void removeAll();

    /**
     * Returns null when no row matches, and one of the matching rows when several do.
     */
    @Query("SELECT * FROM stop_lists WHERE TYPE = :type AND HASH = :encryptedData")
    StopListDatabaseObject getByTypeAndHash(String type, String encryptedData);

    // Ищет запись, хеш которой совпадает с префиксом data длиной от 1 до 19 символов
    @Query("SELECT * \n" +
            "FROM stop_lists \n" +
            "WHERE TYPE = :type AND (\n" +
            "  HASH = substr(:data, 1, 1) OR \n" +
            "  HASH = substr(:data, 1, 2) OR\n" +
            "  HASH = substr(:data, 1, 3) OR\n" +
            "  HASH = substr(:data, 1, 4) OR\n" +
            "  HASH = substr(:data, 1, 5) OR\n" +
            "  HASH = substr(:data, 1, 6) OR\n" +
            "  HASH = substr(:data, 1, 7) OR\n" +
            "  HASH = substr(:data, 1, 8) OR\n" +
            "  HASH = substr(:data, 1, 9) OR\n" +
            "  HASH = substr(:data, 1, 10) OR\n" +
            "  HASH = substr(:data, 1, 11) OR\n" +
            "  HASH = substr(:data, 1, 12) OR\n" +
            "  HASH = substr(:data, 1, 13) OR\n" +
            "  HASH = substr(:data, 1, 14) OR\n" +
            "  HASH = substr(:data, 1, 15) OR\n" +
            "  HASH = substr(:data, 1, 16) OR\n" +
            "  HASH = substr(:data, 1, 17) OR\n" +
            "  HASH = substr(:data, 1, 18) OR\n" +
            "  HASH = substr(:data, 1, 19)\n" +
            ")")
    StopListDatabaseObject getByTypeAndPrefix(String type, String data);

    /**
     * MAX over an empty table yields SQL NULL, so this returns null before any row exists;
     * otherwise it returns the largest stored long as text.
     */
    @Query("SELECT max(LOCAL_LAST_UPDATE) FROM stop_lists")
    String getMaxLocalUpdate();

    @Query("SELECT max(SERVER_LAST_UPDATE) FROM stop_lists")
    String getMaxServerUpdate();

}
