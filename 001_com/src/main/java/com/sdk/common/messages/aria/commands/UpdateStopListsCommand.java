/*
 * Synchronises a supplier's stop lists with the server, then reports and prints the result.
 * execute checks that the details carry lists and then calls updateStopLists. For each list type,
 * updateStopLists compares the newest locally stored server timestamp with the server's, downloads
 * a zip when they differ, unpacks it and applies the removed and added hashes through the
 * StopListsDAO. The reply's details are then rebuilt from the database, and a 32-column receipt is
 * printed, or shown on screen in the emulator flavor, before a form is displayed. receiptLine
 * carries text from updateStopLists to getReceipt, so these calls must run in that order.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.common.utils.JSONUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.StopListHashObject;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UpdateStopListsCommandDetails;
import com.sdk.common.messages.aria.entities.StopList;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UpdateStopListsMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.PosCommandsService;
import com.sdk.common.utils.PrintUtils;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateStopListsCommand extends Command<UpdateStopListsCommandDetails> {

    /**
     * This is set inside the per-list loop of updateStopLists, so only the line for the last list
     * processed reaches the receipt; it stays empty if no list was processed.
     */
    private String receiptLine = "";

    enum UpdateStopListsErrors implements ErrorCode {
        STOP_LISTS_IS_NULL(1),
        NETWORK_ERROR(2),
        READ_FILE_EXCEPTION(3),
        UNZIP_EXCEPTION(4);

        private final int code;

        UpdateStopListsErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_UPDATE_STOP_LISTS;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public UpdateStopListsCommand(Command command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        UpdateStopListsMessage message = new UpdateStopListsMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // The code starts as success, and any later failure overwrites it; when several lists
        // fail, the last error set is the one returned.
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        // With no lists, the database is left untouched and no receipt is printed.
        if(this.details.getLists() == null) {
            message.setErrorCode(UpdateStopListsErrors.STOP_LISTS_IS_NULL.code());
        } else {
            StopListsDAO stopListsDAO = DatabaseService.getInstance().getService().stopListsDAO();
            updateStopLists(context, stopListsDAO, message);
            setStopListCommandDetailsToMessage(message, stopListsDAO);
            printCheck(context, stopListsDAO);
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public UpdateStopListsCommand copy() {
        return new UpdateStopListsCommand(this);
    }

    private void updateStopLists(Context context, StopListsDAO stopListsDAO, UpdateStopListsMessage message) {
        List<StopListDatabaseObject> stopListFromServer = new ArrayList<>();
        // These are the local rows for this supplier, loaded once before any change; the
        // timestamps used for every list below come from this snapshot.
        List<StopListDatabaseObject> stopListDatabaseObjectsDB = stopListsDAO.getBySuppler(details.getSupplier());
        // When the supplier has no local rows, removeAll is called; otherwise only types sent by
        // the server but absent locally are passed to removeByType.
        if(stopListDatabaseObjectsDB.isEmpty()) {
            stopListsDAO.removeAll();
        } else {
            removeByType(stopListDatabaseObjectsDB, this.details.getLists(), stopListsDAO);
        }
        // Downloads go to conffiles/stop_list.new under the app files directory and are unpacked
        // into conffiles/unzip.
        String path = "conffiles";
        String outFileName = "stop_list.new";
        String rootPath = context.getFilesDir().getAbsolutePath();
        for(StopList stopList : details.getLists()) {
            Boolean result = null;
            File directory = null;
            // This is the newest server timestamp stored for this type, or 0 when the type has no
            // local rows; 0 also selects the "missing" receipt text.
            long localTimeStamp = getLastUpdate(stopList, stopListDatabaseObjectsDB);
            if(localTimeStamp == 0) {
                receiptLine = Translator.getInstance().get("STOP_LISTS_BEFORE") + "\r\n" + PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), Translator.getInstance().get("IS_MISSING"), 32) + "\r\n";
            } else {
                receiptLine = Translator.getInstance().get("STOP_LISTS_BEFORE") + "\r\n" + PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(localTimeStamp)), 32) + "\r\n";
            }
            // Only download when the server has a newer version than the local one
            if(localTimeStamp != stopList.getLastUpdate()) {
                directory = new File(rootPath, path);
                result = PosCommandsService.INSTANCE.downloadStopListsSync(details.getSupplier(), stopList.getType(), localTimeStamp, directory.getAbsolutePath(), outFileName);
            }
            // null means no download was attempted because the timestamps matched, so this list is
            // skipped without changing the error code.
            if(result == null) {
                continue;
            }
            // A failed download marks a network error, but the remaining lists are still
            // processed.
            if(!result) {
                message.setErrorCode(UpdateStopListsErrors.NETWORK_ERROR.code());
                continue;
            }
            try {
                String tmp = path + "/unzip";
                File inputFile = FilesUtils.getFile(context, path, outFileName);
                FilesUtils.deleteFile(context, path, "unzip");
                boolean res = FilesUtils.unzip(context, inputFile, tmp);
                // directory is non-null here, because result can only be non-null when the
                // download branch that sets it has run.
                File[] files = new File(directory.getAbsolutePath(), "unzip").listFiles();
                if(!res) {
                    message.setErrorCode(UpdateStopListsErrors.UNZIP_EXCEPTION.code());
                    continue;
                }
                for(int i = 0; i < files.length; i++) {
                    BufferedReader br = new BufferedReader(FilesUtils.getFileReader(context, tmp, files[i].getName()));
                    String line;
                    // Lines are joined without separators, so each file must hold one JSON
                    // document that survives losing its line breaks.
                    StringBuilder sb = new StringBuilder();
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        br.close();
                    }
                    StopListHashObject stopListHashObject = JSONUtils.fromJSON(sb.toString(), StopListHashObject.class);
                    if (stopListHashObject != null) {
                        // Removals hit the database immediately, file by file, while additions are
                        // only collected and are written after all lists are processed.
                        if (stopListHashObject.getRemoved() != null) {
                            for (int k = 0; k < stopListHashObject.getRemoved().size(); k++) {
                                stopListsDAO.removeByHash(stopListHashObject.getRemoved().get(k));
                            }
                        }
                        if (stopListHashObject.getAdded() != null) {
                            // Each added row keeps the server's lastUpdate, which getLastUpdate
                            // later compares, plus the current time as its local stamp.
                            localTimeStamp = System.currentTimeMillis();
                            for (int k = 0; k < stopListHashObject.getAdded().size(); k++) {
                                stopListFromServer.add(new StopListDatabaseObject(details.getSupplier(), stopList.getLastUpdate(), localTimeStamp, stopList.getType(), stopListHashObject.getAdded().get(k)));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure stops processing of the current list's files only; the loop moves
                // on to the next list.
                message.setErrorCode(UpdateStopListsErrors.READ_FILE_EXCEPTION.code());
            }
        }
        // Additions from every list go into the database in a single addAll call.
        if(!stopListFromServer.isEmpty()) {
            stopListsDAO.addAll(stopListFromServer);
        }
    }

    private void removeByType(List<StopListDatabaseObject> stopListDatabaseObjectsDB, List<StopList> stopListServer, StopListsDAO stopListsDAO) {
        // Example: the server sends types A and B and local rows exist only for A, so removeByType
        // is called for B and nothing is removed for A.
        for(int i = 0; i < stopListServer.size(); i++) {
            boolean removeObject = true;
            for(int j = 0; j < stopListDatabaseObjectsDB.size(); j++) {
                if(stopListServer.get(i).getType().equals(stopListDatabaseObjectsDB.get(j).getType())) {
                    removeObject = false;
                }
            }
            if(removeObject) {
                stopListsDAO.removeByType(stopListServer.get(i).getType());
            }
        }
    }

    private long getLastUpdate(StopList stopListServer, List<StopListDatabaseObject> stopListDatabaseObjectsDB) {
        long lastUpdate = 0L;
        // Example: local rows of type A with server timestamps 100 and 250 give 250; rows of other
        // types are ignored.
        for (int i = 0; i < stopListDatabaseObjectsDB.size(); i++) {
            if (stopListDatabaseObjectsDB.get(i).getType().equals(stopListServer.getType()) && lastUpdate < stopListDatabaseObjectsDB.get(i).getServerLastUpdate()) {
                lastUpdate = stopListDatabaseObjectsDB.get(i).getServerLastUpdate();
            }
        }
        return lastUpdate;
    }

    private void setStopListCommandDetailsToMessage(UpdateStopListsMessage message, StopListsDAO stopListsDAO) {
        UpdateStopListsCommandDetails stopListsCommandDetails = new UpdateStopListsCommandDetails();
        // This is read after the update, so the reply reflects the stored state; one StopList is
        // added per stored row, so a type with many hashes appears many times.
        List<StopListDatabaseObject> stopListsFromDB = stopListsDAO.getBySuppler(details.getSupplier());
        List<StopList> lists = new ArrayList<>();
        for(int i =0; i < stopListsFromDB.size(); i++) {
            lists.add(new StopList(stopListsFromDB.get(i).getServerLastUpdate(), stopListsFromDB.get(i).getType()));
        }
        stopListsCommandDetails.setSupplier(details.getSupplier());
        stopListsCommandDetails.setLists(lists);
        message.setStopListsCommandDetails(stopListsCommandDetails);
    }

    private String getReceipt(StopListsDAO stopListDatabaseObjectsDB) {
        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();
        StringBuilder builder = new StringBuilder();
        // The emptiness check below uses getAll, which takes no supplier argument, unlike
        // getBySuppler.
        List<StopListDatabaseObject> stopList = stopListDatabaseObjectsDB.getAll();
        builder.append(PrintUtils.fillInEdges(Translator.getInstance().get("SERVICE_RECEIPT"), '=', 32)).append("\r\n").append(PrintUtils.fillInEdges("UPDATE STOP LISTS", '-', 32)).append("\r\n");
        builder.append(PrintUtils.fillInEdges(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())), '-', 32)).append("\r\n");
        builder.append(Translator.getInstance().get("OPERATION_COUNT_AT")).append("\r\n").append(PrintUtils.fillSpace(Translator.getInstance().get("LOG_BEFORE_RECONCILIATION"), String.valueOf(logSaveDataDAO.getTotalsCount()), 32)).append("\r\n");
        builder.append(this.receiptLine);
        if(stopList.isEmpty()) {
            builder.append(Translator.getInstance().get("STOP_LISTS_AFTER")).append("\r\n");
            builder.append(PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), Translator.getInstance().get("IS_MISSING"), 32)).append("\r\n").append("\r\n");
        } else {
            // The newest server timestamp comes back as a string; when it is null or empty, the
            // current time is printed instead.
            String localTimeString = stopListDatabaseObjectsDB.getMaxServerUpdate();
            long localTimeStamp = System.currentTimeMillis();
            if(localTimeString != null  && !localTimeString.isEmpty()) {
                localTimeStamp = Long.parseLong(localTimeString);
            }
            builder.append(Translator.getInstance().get("STOP_LISTS_AFTER")).append("\r\n");
            builder.append(PrintUtils.fillSpace(Translator.getInstance().get("UPDATE"), new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(localTimeStamp)), 32)).append("\r\n").append("\r\n");
        }
        return builder.toString();
    }

    private void printCheck(Context context, StopListsDAO stopListsDAO) {
        try {
            String receipt = getReceipt(stopListsDAO);
            ArrayList<Option> options = new ArrayList<>();
            // The first option always carries the translated "uploaded" notice; the emulator
            // flavor adds the full receipt as a second option with the same control and parameter
            // id.
            options.add(createOptionCheck("check", new Option.Params() {{
                setParamId("CHECK_VALUE");
                setValue(Translator.getInstance().get("STOP_LISTS_WAS_UPLOADED"));
            }}));
            // The emulator has no printer, so the receipt is shown on screen instead
            if (CommonConfig.getFlavor().equals("Emulator")) {
                options.add(createOptionCheck("check", new Option.Params() {{
                    setParamId("CHECK_VALUE");
                    setValue(receipt);
                }}));
            } else {
                // If printing throws PrintException, it is caught below and showForm is skipped,
                // so no form appears.
                AbstractTerminal.getInstance().getPrinter().print(context, receipt);
            }
            // showForm runs after printing in both flavors, using the options built above.
            AbstractLogic.getInstance().showForm(189, options, 30000L);
        } catch (PrintException exc) {
        }
    }

    private Option createOptionCheck(String controlName, Option.Params params){
        Option option = new Option();
        // Control ids take the form "<applicationId>:id/<controlName>", and each option carries a
        // single Params entry.
        option.setControlId(CommonConfig.getApplicationId() + ":id/" + controlName);
        option.setParams(new ArrayList<Option.Params>(){{ add(params); }});
        return option;
    }
}
