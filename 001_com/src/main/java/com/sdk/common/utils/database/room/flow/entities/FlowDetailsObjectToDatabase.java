/*
 * Room entity of the flow table: one row per pair of flow id and hash, with a main-flow flag and
 * the flow details held as JSON text. The static factory builds a row from ExecFlowCommandDetails
 * by serializing them with Gson, and FlowDetailsDAO_Impl binds these getters in the column order
 * id, hash, isMain, flowJson.
 */
package com.sdk.common.utils.database.room.flow.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

/**
 * One stored flow: its id and hash (together the key), whether it is the main flow, and the flow
 * details as JSON.
 */
@Entity(tableName = "flow", primaryKeys = {"id", "hash"})
public class FlowDetailsObjectToDatabase {

    // Together with hash it forms the primary key, so INSERT OR REPLACE overwrites a row only when
    // both values match.
    @NonNull
    private String id;

    @NonNull
    private String hash;

    // Stored as INTEGER 1 or 0; getMainFlow selects the rows where it is 1.
    private boolean isMain;

    // May be null; the DAO binds a null here as SQL NULL.
    private String flowJson;

    public FlowDetailsObjectToDatabase(@NonNull String id, @NonNull String hash, boolean isMain, String flowJson) {
        this.id = id;
        this.hash = hash;
        this.isMain = isMain;
        this.flowJson = flowJson;
    }

    /**
     * Steps are written through CustomCommandSerializer, so each keeps its own command class's
     * fields and reads back through CustomCommandDeserializer.
     */
    public static FlowDetailsObjectToDatabase getFlowDetailsObjectToDatabase(ExecFlowCommandDetails details, boolean isMain) {
        // Only fields marked @Expose reach the JSON; the builder is created anew on each call.
        String json = new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandSerializer())
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(details, ExecFlowCommandDetails.class);
        // The row key comes from the flow id and hash in the details, so a new hash for the same
        // flow id adds a second row instead of replacing the first.
        return new FlowDetailsObjectToDatabase(details.getFlowId(), details.getFlowHash(), isMain, json);
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getHash() {
        return hash;
    }

    public void setHash(@NonNull String hash) {
        this.hash = hash;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    public String getFlowJson() {
        return flowJson;
    }

    public void setFlowJson(String flowJson) {
        this.flowJson = flowJson;
    }
}
