/*
 * Writes a Command to a JSON tree using the fields of the concrete class that its own getCommand()
 * value names. A static table pairs each command string with a class, matching the deserializer's
 * table key for key. serialize looks up src.getCommand(), then has a plain Gson serialize src as
 * that class. Unlike the deserializer, an unknown command string raises an exception instead of
 * yielding null.
 */
package com.sdk.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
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
 * Custom serializer for Command objects
 */

public class CustomCommandSerializer implements JsonSerializer<Command> {

    /**
     * Command-string-to-class table, built once at class load and only read afterwards, with
     * exact, case-sensitive lookups. It must stay in step with the deserializer's table: a string
     * missing here makes serialize throw, and one missing there makes deserialize return null.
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
        // The key is matched against getCommand(), not derived from the class name, so
        // "UPGRADE_SW" selects UpdateSWCommand.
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


    public JsonElement serialize(Command src, Type typeOfSrc, JsonSerializationContext context) {

        // A null command gives a null element instead of a failure.
        if (src == null)
            return null;

        // The class comes from the command string the object carries, not from src.getClass(): an
        // object whose getCommand() returns "IDLE" is written as IdleCommand. A null command
        // string makes this naturally ordered TreeMap throw NullPointerException.
        Class aClass = map.get(src.getCommand());

        // Any string absent from the table, such as "FOO", stops serialization with this
        // exception.
        if (aClass == null)
            throw new RuntimeException("Unknown class: " + src.getCommand());

        // A plain Gson carries none of the custom adapters, so this call does not re-enter
        // serialize for src itself.
        Gson gson = new Gson();

        // Passing aClass rather than Command makes Gson write the subclass's declared fields,
        // including those not defined on Command.
        return gson.toJsonTree(src, aClass);
    }
}
