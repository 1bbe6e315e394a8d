/*
 * DETAILS payload for printing: COPIES, RECEIPT, TEMPLATE and a FIELDS map of string keys to
 * string values. receipt is the only field with a setter.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.HashMap;
import java.util.Map;

public class PrintCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("COPIES")
    private final String copies;
    @Expose
    @SerializedName("RECEIPT")
    private String receipt;
    @Expose
    @SerializedName("FIELDS")
    private final Map<String, String> fields;
    @Expose
    @SerializedName("TEMPLATE")
    private final String template;

    public String getCopies() {
        return copies;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * Builds a new HashMap holding only the entries for which both ShieldHelper checks return
     * false. The source map is left unchanged and its order is not kept. Null fields gives null,
     * and an empty map gives an empty map.
     */
    public Map<String, String> getFieldsWithoutShield() {
        if(fields == null) return null;
        Map<String, String> resultMap = new HashMap<>();
        for (Map.Entry<String, String> entry: fields.entrySet()) {
            if (!ShieldHelper.havePercents(entry.getValue()) && !ShieldHelper.haveSharp(entry.getValue())) {
                resultMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resultMap;
    }


    public String getTemplate() {
        return template;
    }

    public PrintCommandDetails(PrintCommandDetails commandDetails){
        super(commandDetails);
        this.copies = commandDetails.copies;
        this.receipt = commandDetails.receipt;
        // The map itself is shared, not duplicated, so a change made through one instance's
        // getFields shows in the other.
        this.fields = commandDetails.fields;
        this.template = commandDetails.template;
    }

    @Override
    public BaseCommandDetails copy() {
        return new PrintCommandDetails(this);
    }
}
