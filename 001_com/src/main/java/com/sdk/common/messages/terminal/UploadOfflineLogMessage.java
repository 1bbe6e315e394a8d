/*
 * Builds the offline-log upload message from stored data. getCollectLogMessageFromDB reads the
 * batch id and totals from the log table through its DAO, and asks the terminal's crypto device
 * for the log KCV. The three values go to JSON under BATCH_ID, LK_KCV and TOTALS next to the base
 * fields. The copy constructor shares the totals list with its source.
 */
package com.sdk.common.messages.terminal;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.List;

public class UploadOfflineLogMessage extends Message {
    @SerializedName("BATCH_ID") @Expose private String batchId;
    @SerializedName("LK_KCV") @Expose private String lkKcv;
    @SerializedName("TOTALS") @Expose private List<Totals> totals;

    public UploadOfflineLogMessage(UploadOfflineLogMessage message) {
        super(message);
        if(message == null)
            return;
        this.batchId = message.batchId;
        this.lkKcv = message.lkKcv;
        this.totals = message.totals;
    }

    /**
     * Fills a new message in three steps. A missing BATCH_ID row leaves batchId null, and totals
     * is whatever list the DAO returns.
     */
    public static UploadOfflineLogMessage getCollectLogMessageFromDB() throws CryptoDeviceException {
        UploadOfflineLogMessage m = new UploadOfflineLogMessage();
        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();
        m.batchId = getValueByName(logSaveDataDAO,"BATCH_ID");
        // Any exception from the terminal or crypto device, not just CryptoDeviceException, is
        // caught and replaced by the fixed string "000000", so the message is still built when the
        // KCV cannot be read.
        try {
            m.lkKcv = AbstractTerminal.getInstance().getCryptoDevice().getLogKcvStr();
        } catch (Exception e) {
            m.lkKcv = "000000";
        }
        m.totals = logSaveDataDAO.getTotals();
        return m;
    }

    /**
     * Looks up one row by name and returns its field value, or null when no row matches.
     */
    private static String getValueByName(LogSaveDataDAO logSaveDataDAO,String nameKey) {
        LogSaveData logSaveData = logSaveDataDAO.getDataByName(nameKey);
        if(logSaveData != null){
            return logSaveData.getFieldValue();
        }
        return null;
    }

    public Message copy(){
        return new UploadOfflineLogMessage(this);
    }

    public String getBatchId() {
        return this.batchId;
    }

    public String getLkKcv() {
        return this.lkKcv;
    }

    public List<Totals> getTotals() {
        return this.totals;
    }

    public void setBatchId(final String batchId) {
        this.batchId = batchId;
    }

    public void setLkKcv(final String lkKcv) {
        this.lkKcv = lkKcv;
    }

    public void setTotals(final List<Totals> totals) {
        this.totals = totals;
    }

    public String toString() {
        return "UploadOfflineLogMessage(batchId=" + this.getBatchId() + ", lkKcv=" + this.getLkKcv() + ", totals=" + this.getTotals() + ")";
    }

    public UploadOfflineLogMessage() {
    }
}
