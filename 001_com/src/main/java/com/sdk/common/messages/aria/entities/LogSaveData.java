/*
 * Room entity for the log_save_data table, with one row per field of a transaction, which Gson can
 * also serialize. getLogSaveDataList turns a map of response parameters into rows that all carry
 * the map's TR_ID value as their transaction id. It skips every entry whose value makes
 * ShieldHelper.havePercents return true.
 */
package com.sdk.common.messages.aria.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Entity(tableName = "log_save_data")
@Getter
@Setter
public class LogSaveData {
    @Expose
    @SerializedName("row_id")
    @PrimaryKey(autoGenerate = true)
    private long rowId;
    @Expose
    @SerializedName("trx_id")
    @ColumnInfo(name = "trx_id")
    private String trxId;
    @Expose
    @SerializedName("field_name")
    @ColumnInfo(name = "field_name")
    private String fieldName;
    @Expose
    @SerializedName("field_value")
    @ColumnInfo(name = "field_value")
    private String fieldValue;

    /**
     * Room builds rows through this no-argument constructor. The other constructors are marked
     * Ignore, so Room does not consider them.
     */
    public LogSaveData() {

    }

    @Ignore
    public LogSaveData(String trxId, String fieldName, String fieldValue) {
        this.trxId = trxId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    @Ignore
    public LogSaveData(LogSaveData logSaveData){
        this.trxId = logSaveData.trxId;
        this.fieldName = logSaveData.fieldName;
        this.fieldValue = logSaveData.fieldValue;
    }

    public static List<LogSaveData> getLogSaveDataList(Map<String, String> responseParams){
        List<LogSaveData> resultList = new ArrayList<>();
        // TR_ID is read once and stamped on every row, including the row for the TR_ID entry
        // itself. A map with no TR_ID gives null on every row, and a null map throws
        // NullPointerException.
        String trxId = responseParams.get("TR_ID");
        for(Map.Entry<String, String> entry: responseParams.entrySet()){
            if(!ShieldHelper.havePercents(entry.getValue()))resultList.add(new LogSaveData(trxId,entry.getKey(), entry.getValue()));
        }
        return resultList;
    }
}
