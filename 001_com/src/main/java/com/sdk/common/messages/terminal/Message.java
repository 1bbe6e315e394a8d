/*
 * Base for terminal command messages: it holds the command id, error code, MAC and terminal serial
 * that every subclass shares, and turns any subclass into JSON with sorted keys. Each subclass
 * supplies copy() through its own copy constructor, and that constructor first calls the copying
 * constructor here. messageToJson relies on that copy so it can overwrite the MAC without touching
 * the caller's object. Only fields marked with Expose reach the JSON, under their SerializedName
 * keys.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.lang.reflect.Type;
import java.util.TreeMap;

public abstract class Message {
    @SerializedName("CMD_ID") @Expose protected String commandId;
    @SerializedName("ERR_CODE") @Expose protected String errorCode;
    @SerializedName("MAC") @Expose protected String MAC;
    @SerializedName("SN") @Expose protected String terminalSN;

    /**
     * Copies the four base fields; a null source leaves them all null, which lets subclass copy
     * constructors pass a null source through without failing.
     */
    public Message(Message message) {
        if(message == null)
            return;
        this.commandId = message.commandId;
        this.errorCode = message.errorCode;
        this.MAC = message.MAC;
        this.terminalSN = message.terminalSN;
    }

    public Message() {
    }

    public abstract Message copy();

    public boolean hasError() {
        // A null code counts as an error, and so does any code other than the exact string "0";
        // "00" or " 0" also report an error.
        return errorCode == null || !errorCode.equals("0");
    }

    public String messageToJson(){
        // Works on a copy so the fixed MAC written next does not replace this object's own MAC.
        Message messageCopy = this.copy();
        messageCopy.setMAC("0000000000000000");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
        // Passing the runtime class rather than Message makes Gson include the subclass's exposed
        // fields as well as the base four.
        String messageJson
                = gson.toJson(messageCopy, this.getClass());

        // Round-trip through a TreeMap so the keys come out sorted
        Type collectionType = new TypeToken<TreeMap<String, Object>>(){}.getType();
        // Parsing back as a TreeMap orders the top-level keys. Nested objects come back as Gson's
        // LinkedTreeMap, so the second toJson sends them through the registered
        // CustomSortSerializer.
        TreeMap<String,Object> map = gson.fromJson(messageJson, collectionType);

        return gson.toJson(map);
    }

    public String getCommandId() {
        return this.commandId;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getMAC() {
        return this.MAC;
    }

    public String getTerminalSN() {
        return this.terminalSN;
    }

    public void setCommandId(final String commandId) {
        this.commandId = commandId;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMAC(final String MAC) {
        this.MAC = MAC;
    }

    public void setTerminalSN(final String terminalSN) {
        this.terminalSN = terminalSN;
    }

    /**
     * Compares only the four base fields, treating two nulls as equal, after canEqual lets the
     * other side refuse; subclass fields such as setVars play no part.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Message)) return false;
        final Message other = (Message)o;
        if (!other.canEqual(this)) return false;
        final Object this$commandId = this.getCommandId();
        final Object other$commandId = other.getCommandId();
        if (this$commandId == null ? other$commandId != null : !this$commandId.equals(other$commandId)) return false;
        final Object this$errorCode = this.getErrorCode();
        final Object other$errorCode = other.getErrorCode();
        if (this$errorCode == null ? other$errorCode != null : !this$errorCode.equals(other$errorCode)) return false;
        final Object this$MAC = this.getMAC();
        final Object other$MAC = other.getMAC();
        if (this$MAC == null ? other$MAC != null : !this$MAC.equals(other$MAC)) return false;
        final Object this$terminalSN = this.getTerminalSN();
        final Object other$terminalSN = other.getTerminalSN();
        if (this$terminalSN == null ? other$terminalSN != null : !this$terminalSN.equals(other$terminalSN)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Message;
    }

    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 for null; four null fields give
        // ((((1*59+43)*59+43)*59+43)*59+43) = 21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $commandId = this.getCommandId();
        result = result * PRIME + ($commandId == null ? 43 : $commandId.hashCode());
        final Object $errorCode = this.getErrorCode();
        result = result * PRIME + ($errorCode == null ? 43 : $errorCode.hashCode());
        final Object $MAC = this.getMAC();
        result = result * PRIME + ($MAC == null ? 43 : $MAC.hashCode());
        final Object $terminalSN = this.getTerminalSN();
        result = result * PRIME + ($terminalSN == null ? 43 : $terminalSN.hashCode());
        return result;
    }

    /**
     * Prints only the base fields; subclasses replace this with output of their own fields.
     */
    public String toString() {
        return "Message(commandId=" + this.getCommandId() + ", errorCode=" + this.getErrorCode() + ", MAC=" + this.getMAC() + ", terminalSN=" + this.getTerminalSN() + ")";
    }
}
