/*
 * Stores and reads transaction log data as one row per named field (field_name, field_value) tied
 * to a transaction id (trx_id), through Room. Rows can be looked up by name, transaction, or
 * value. Per-currency totals are built by pairing each transaction's currency row with its amount
 * row.
 */
package com.sdk.common.utils.database.room.logtrx;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;

import java.util.List;

@Dao
public interface LogSaveDataDAO {

    String BATCH_ID_SERIALIZED_NAME = "BATCH_ID";
    String KCV_SERIALIZED_NAME = "LK_KCV";
    String TR_ID_SERIALIZED_NAME = "TR_ID";

    /**
     * These two names are spliced into the totals queries below as field_name filters, so changing
     * them changes which rows the totals read.
     */
    String AMOUNT_SERIALIZED_NAME = "amount";
    String CURRENCY_SERIALIZED_NAME = "currency";


    /**
     * On a key conflict, the stored row is replaced by the new one rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(LogSaveData item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<LogSaveData> itemList);

    @Query("SELECT * FROM log_save_data")
    List<LogSaveData> getAll();

    /**
     * Several rows can share a name; this returns only one of them, and getDataListByName returns
     * them all.
     */
    @Query("SELECT * FROM log_save_data WHERE field_name = :name")
    LogSaveData getDataByName(String name);

    @Query("SELECT * FROM log_save_data WHERE field_name = :name")
    List<LogSaveData> getDataListByName(String name);

    @Query("SELECT * FROM log_save_data WHERE field_name = :name AND trx_id = :trxId")
    LogSaveData getDataByNameAndTrxId(String name, String trxId);

    @Query("SELECT * FROM log_save_data WHERE field_name = :name AND field_value = :value")
    LogSaveData getDataByNameAndValue(String name, String value);

    @Query("SELECT * FROM log_save_data WHERE trx_id = :trxId")
    List<LogSaveData> getDataByTrxId(String trxId);

    @Query("DELETE FROM log_save_data")
    void clearAll();

    @Query("DELETE FROM log_save_data WHERE field_name = :name AND trx_id = :trxId")
    void remove(String name, String trxId);

    /**
     * Inner join on trx_id, so a transaction missing either field is left out. For example, EUR 10
     * and EUR 5 in two transactions plus USD 3 in a third give (EUR, 15, 2) and (USD, 3, 1).
     */
    @Query(
            "SELECT lsd1.field_value CURR, sum(lsd2.field_value) AMOUNT, COUNT(*) COUNT " +
                    "FROM (SELECT * FROM  log_save_data lsd WHERE lsd.field_name='" + CURRENCY_SERIALIZED_NAME + "') lsd1 " +
                    "JOIN" +
                    "(SELECT * FROM  log_save_data lsd WHERE lsd.field_name='" + AMOUNT_SERIALIZED_NAME + "') lsd2 " +
                    "ON lsd1.trx_id = lsd2.trx_id " +
                    "GROUP BY lsd1.field_value"
    )
    List<Totals> getTotals();

    /**
     * Adds up the per-currency counts of the same join, which gives the number of matched
     * transactions; the example above gives 3.
     */
    @Query(
            "SELECT sum(lsd3.COUNT) FROM (SELECT count(*) COUNT from (select * from  log_save_data lsd where lsd.field_name='"+CURRENCY_SERIALIZED_NAME+"') lsd1 " +
                    "join " +
                    " (select * from  log_save_data lsd where lsd.field_name='"+AMOUNT_SERIALIZED_NAME+"') lsd2 " +
                    "on lsd1.trx_id = lsd2.trx_id " +
                    "group by lsd1.field_value) lsd3"
    )
    int getTotalsCount();

}
