/*
 * Turns a JSON object into the concrete Command subclass named by its "CMD" string. A static table
 * maps each accepted CMD value to a class. deserialize looks the value up, then hands the whole
 * element to a fresh Gson that reads it into that class. Unknown CMD values and failures inside
 * that inner parse give null rather than an exception. A missing "CMD" field or a non-object
 * element fails before the try block and so propagates to the caller.
 */
package com.sdk.common.utils.json;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sdk.common.messages.aria.commands.BeginEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.BeginOfflineTrxCommand;
import com.sdk.common.messages.aria.commands.CheckBinRangeCommand;
import com.sdk.common.messages.aria.commands.CheckFilesCommand;
import com.sdk.common.messages.aria.commands.CheckStopListCommand;
import com.sdk.common.messages.aria.commands.CompleteEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.ConfigureCommand;
import com.sdk.common.messages.aria.commands.DecryptCommand;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EncryptCommand;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.EnterPinCommand;
import com.sdk.common.messages.aria.commands.ExecFlowCommand;
import com.sdk.common.messages.aria.commands.ExecFormCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.IdleCommand;
import com.sdk.common.messages.aria.commands.LoadKLKCommand;
import com.sdk.common.messages.aria.commands.LoadKeysCommand;
import com.sdk.common.messages.aria.commands.LocalReadCardCommand;
import com.sdk.common.messages.aria.commands.LogSaveTrxCommand;
import com.sdk.common.messages.aria.commands.LogSearchCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.PrintCommand;
import com.sdk.common.messages.aria.commands.PrintOfflineLogCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.commands.ReinitCommand;
import com.sdk.common.messages.aria.commands.ResetOfflineLogCommand;
import com.sdk.common.messages.aria.commands.ScanCodeCommand;
import com.sdk.common.messages.aria.commands.SendCertCommand;
import com.sdk.common.messages.aria.commands.SetClockCommand;
import com.sdk.common.messages.aria.commands.SetRcptCounterCommand;
import com.sdk.common.messages.aria.commands.UpdateSWCommand;
import com.sdk.common.messages.aria.commands.UpdateStopListsCommand;
import com.sdk.common.messages.aria.commands.UploadOfflineLogCommand;
import com.sdk.common.messages.aria.commands.UploadOfflineTrxCommand;
import com.sdk.common.messages.aria.common.Command;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

/**
 * Custom deserializer for Command objects.
 * It picks the concrete Command class from the "CMD" field and
 * de-serializes the object into that class.
 */

public class CustomCommandDeserializer implements JsonDeserializer<Command> {

    private static final String TAG = CustomCommandDeserializer.class.getName();

    /**
     * Lookup table from CMD value to target class, filled once when the class loads and only read
     * afterwards. Keys are matched exactly and case-sensitively, and a key need not echo its class
     * name: "UPGRADE_SW" yields UpdateSWCommand. It holds the same 35 keys as the serializer's
     * table, so a new command must be added to both to round-trip.
     */
    private static Map<String, Class> map = new TreeMap<String, Class>();
    static{
        map.put("LOAD_KEYS", LoadKeysCommand.class);
        map.put("EXEC_FORM", ExecFormCommand.class);
        map.put("READ_CARD", ReadCardCommand.class);
        map.put("CHECK_FILES", CheckFilesCommand.class);
        map.put("REINIT", ReinitCommand.class);
        map.put("BEGIN_EMV_TRX", BeginEmvTransactionCommand.class);
        map.put("END_TRX", EndTrxCommand.class);
        map.put("PRINT", PrintCommand.class);
        map.put("CONFIGURE", ConfigureCommand.class);
        map.put("COMPLETE_EMV_TRX", CompleteEmvTransactionCommand.class);
        map.put("LOAD_KLK", LoadKLKCommand.class);
        map.put("SEND_CERT", SendCertCommand.class);
        map.put("SET_CLOCK", SetClockCommand.class);
        map.put("ENTER_PIN", EnterPinCommand.class);
        map.put("UPGRADE_SW", UpdateSWCommand.class);
        map.put("IDLE", IdleCommand.class);
        map.put("EXEC_FLOW", ExecFlowCommand.class);
        map.put("CHECK_BIN_RANGE", CheckBinRangeCommand.class);
        map.put("BEGIN_OFFLINE_TRX", BeginOfflineTrxCommand.class);
        map.put("LOG_SAVE_TRX", LogSaveTrxCommand.class);
        map.put("LOG_SEARCH", LogSearchCommand.class);
        map.put("FINISH", FinishCommand.class);
        map.put("UPLOAD_OFFLINE_LOG", UploadOfflineLogCommand.class);
        map.put("UPLOAD_OFFLINE_TRX", UploadOfflineTrxCommand.class);
        map.put("RESET_OFFLINE_LOG", ResetOfflineLogCommand.class);
        map.put("PRINT_OFFLINE_LOG", PrintOfflineLogCommand.class);
        map.put("SET_RCPT_COUNTER", SetRcptCounterCommand.class);
        map.put("ECR_RESULT", EcrResultCommand.class);
        map.put("NO_OP", NoOpCommand.class);
        map.put("ENCRYPT", EncryptCommand.class);
        map.put("DECRYPT", DecryptCommand.class);
        map.put("UPDATE_STOPLISTS", UpdateStopListsCommand.class);
        map.put("CHECK_STOPLIST", CheckStopListCommand.class);
        map.put("LOCAL_READ_CARD", LocalReadCardCommand.class);
        map.put("SCAN_CODE", ScanCodeCommand.class);
    }

    @Override
    public Command deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // get("CMD") returns null when the field is absent, so getAsString then throws, and
        // getAsJsonObject throws for arrays or primitives; neither is caught below.
        String type = json.getAsJsonObject().get("CMD").getAsString();
        Class commandClass = map.get(type);

        // An unrecognised command name is not an error here: the caller simply receives null, so
        // {"CMD":"FOO"} deserializes to null.
        if (commandClass == null)
            return null;

        try {
            // The nested Gson registers this deserializer for Command exactly, so fields declared
            // as Command inside the target class are again dispatched by their own "CMD". Gson
            // matches registered types exactly, so reading into the concrete subclass itself uses
            // its reflective adapter and does not loop back here. A new builder is created on
            // every call.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                    .create();

            // For example, {"CMD":"PRINT",...} resolves to PrintCommand and is read using that
            // class's fields.
            return (Command) gson.fromJson(json, commandClass);

        } catch (Exception e) {
            // Any failure in the inner parse is logged with its full stack trace and then turned
            // into a null result.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
