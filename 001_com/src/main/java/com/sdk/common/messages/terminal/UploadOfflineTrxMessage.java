/*
 * Builds a message of offline transactions read from the local log database, up to eight per
 * message. collectMessageFromDB reads the stored transaction-id rows from a start index, fetches
 * each transaction's field rows and flattens them into a field-name-to-value map. The copy
 * constructor and copy() share the source's transactions list.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class UploadOfflineTrxMessage extends Message {

    @Expose
    @SerializedName("TRANSACTIONS")
    private List<Map<String, String>> transactions;
    @Expose
    @SerializedName("FROM")
    private String from;

    /**
     * Clones entities from the specified one
     * @param message an entity to clone it
     */
    public UploadOfflineTrxMessage(UploadOfflineTrxMessage message){
        super(message);
        // A null source leaves both fields null.
        if (message == null) return;
        // Assigns the same list reference, so changes to the list show in both messages.
        this.transactions = message.transactions;
        this.from = message.from;
    }

    @Override
    public Message copy() {
        return new UploadOfflineTrxMessage(this);
    }

    public static UploadOfflineTrxMessage collectMessageFromDB(String from) {
        UploadOfflineTrxMessage message = new UploadOfflineTrxMessage();
        LogSaveDataDAO dao = DatabaseService.getInstance().getService().logSaveDataDAO();
        List<LogSaveData> trxIdsData = dao.getDataListByName("TR_ID");
        List<Map<String, String>> resultList = new ArrayList<>();
        // Maximum number of transactions collected per message
        int step = 8;
        int fromInt = 0;
        if (from != null) {
            // A null start means index 0; a non-numeric string makes parseInt throw
            // NumberFormatException.
            fromInt = Integer.parseInt(from);
        }
        // With start "8" and 20 id rows, indices 8 to 15 are read; with 10 rows, only 8 and 9.
        for (int i = fromInt; i < trxIdsData.size() && resultList.size() != step; i++) {
            String trxId = trxIdsData.get(i).getTrxId();
            List<LogSaveData> dataList = dao.getDataByTrxId(trxId);
            Map<String, String> dataMap = logSaveDataListToMap(dataList);
            resultList.add(dataMap);
        }
        message.setTransactions(resultList);
        return message;
    }

    private static Map<String, String> logSaveDataListToMap(List<LogSaveData> dataList) {
        Map<String, String> map = new HashMap<>();
        for (LogSaveData data : dataList) {
            // If two rows share a field name, the later row's value replaces the earlier one.
            map.put(data.getFieldName(), data.getFieldValue());
        }
        return map;
    }
}
