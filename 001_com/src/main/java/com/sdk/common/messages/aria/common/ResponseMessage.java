/*
 * Holds a server reply: a success flag, a body list of Command objects, and a needReset flag that
 * has no @Expose. messageToJson serializes only the exposed fields, then round-trips the result
 * through a TreeMap so the top-level keys come out sorted.
 */
package com.sdk.common.messages.aria.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.TreeMap;

public class ResponseMessage {

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("body")
    private List<Command> commandsList;

    private boolean needReset = false;

    public boolean isSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Command> getCommandsList() {
        return commandsList;
    }
    public void setCommandsList(List<Command> commandsList) {
        this.commandsList = commandsList;
    }

    public boolean isNeedReset() {
        return needReset;
    }

    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    public String messageToJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();

        String messageJson = gson.toJson(this, this.getClass());

        // Parsing into a TreeMap sorts the top-level keys, so "body" is written before "success".
        // Nested objects come back as LinkedTreeMap values, which the registered
        // CustomSortSerializer then writes.
        Type collectionType = new TypeToken<TreeMap<String, Object>>() { }.getType();
        TreeMap<String, Object> map = gson.fromJson(messageJson, collectionType);

        messageJson = gson.toJson(map);

        return messageJson;
    }

    @Override
    public String toString() {
        return "ResponseMessage(" +
                "success=" + this.isSuccess() +
                ", commandsList=" + this.getCommandsList() +
                ", needReset=" + this.isNeedReset() +
                ")";
    }
}
