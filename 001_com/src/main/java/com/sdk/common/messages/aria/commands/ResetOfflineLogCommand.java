/*
 * Resets the offline transaction log. execute can store a new log key from the details in the
 * crypto device and report its KCV. It builds a report while the old log still exists, then clears
 * the log table and seeds it with one BATCH_ID row holding a new random id. Receipt numbering
 * restarts at "1", and stop-list information is shown or printed depending on the build flavor and
 * on whether any stop lists exist. A failure to store the key returns before anything is cleared.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ResetOfflineLogCommandDetails;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ResetOfflineLogMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.PrintUtils;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Команда для сброса оффлайн ЖТ. *
 * В ходе исполнения команды удаляются все накопленные записи журнала оффлайн транзакций,
 * создаётся новый идентификатор пакета, сбрасывается номер чека и печатается отчёт о стоп-листах.
 * @see ResetOfflineLogCommandDetails
 * @see ResetOfflineLogMessage
 */
public class ResetOfflineLogCommand extends Command<ResetOfflineLogCommandDetails> {

    /**
     * Конструктор на копирование.
     * Используется из copy().
     * Полностью копирует в себя параметры, обёрнутые в обёртку команд.
     * @param command ссылка на другой объект.
     */
    public ResetOfflineLogCommand(Command command) {
        super(command);
    }

    /**
     * Шаблонная функция.
     * Определяет действие, выполняемое по команде.
     *
     * Конкретно для данной команды - сохраняет переданный ключ журнала, стирает все накопленные данные
     * об оффлайн транзакциях, сбрасывает номер чека и печатает (или показывает) отчёт о стоп-листах.
     *
     * @param context контекст.
     * @return Сообщение с параметрами, либо сообщение с ошибкой, суммируемые протоколом ARIA, если процесс выполнения
     *         завершится неудачно.
     */
    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), true);
        ResetOfflineLogMessage message = new ResetOfflineLogMessage();
        // The reply starts as success, and only a key-storage failure below changes its error
        // code.
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // A new log key is taken only when the details hold a non-empty Lc hex string; otherwise
        // the KCV field is "000000".
        if (getDetails() != null && getDetails().getLc() != null && !getDetails().getLc().isEmpty()) {
            try {
                AbstractTerminal.getInstance().getCryptoDevice().saveLog(ByteUtils.hexStringToByteArray(getDetails().getLc()));
                // The KCV is read after the save, so it describes the key just stored.
                message.setKcv(AbstractTerminal.getInstance().getCryptoDevice().getLogKcvStr());
            } catch (CryptoDeviceException e) {
                message.setKcv("000000");
                message.setErrorCode(e.getErrorCode().code());
                new ErrorForm(e, 5000).show();
                // The log and the receipt number are kept when the new log key is not saved.
                AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
                return message;
            }
        } else {
            message.setKcv("000000");
        }

        // A random UUID with its dashes removed, giving 32 hex characters, identifies the new
        // batch.
        String batchId = UUID.randomUUID().toString().replaceAll("-", "");
        // The batch row has a null trxId, so PrintOfflineLogCommand prints it without opening a
        // new separator block.
        LogSaveData batch = new LogSaveData(null, "BATCH_ID", batchId);

        // The report is built before clearAll because its operation count is read from the log
        // that is about to be erased.
        String resetReceipt = this.getReceipt(DatabaseService.getInstance().getService().stopListsDAO());

        // Clearing first and then adding leaves the BATCH_ID row as the only entry in the log.
        DatabaseService.getInstance().getService().logSaveDataDAO().clearAll();
        DatabaseService.getInstance().getService().logSaveDataDAO().add(batch);

        ReceiptNumberDatabase.getInstance().setRcptNo(context, "1");

        try {
            StopListsDAO stopListsDAO = DatabaseService.getInstance().getService().stopListsDAO();
            // The translated label and value are padded into one 32-column line.
            String stoplistLIsMissing = PrintUtils.fillSpace(Translator.getInstance().get("STOP_LISTS"),
                    Translator.getInstance().get("IS_MISSING"),
                    32) + "\r\n";

            String stopListsIsEmpty = "================================" + "\r\n"
                    + stoplistLIsMissing
                    + "================================" + "\r\n";

            // Holds the full reset report, which is shown or printed only when at least one stop
            // list exists.
            String stopListsLastUpdate = resetReceipt;
            List<StopListDatabaseObject> stopListDatabaseObjects = stopListsDAO.getAll();

            // The Emulator flavor only displays text on the form and never prints. Other flavors
            // print, and when there are no stop lists they also show the missing-list line on the
            // form.
            if(CommonConfig.getFlavor().equals("Emulator")){
                if (stopListDatabaseObjects == null || stopListDatabaseObjects.isEmpty()) {
                    showForm(stoplistLIsMissing);
                } else {
                    showForm(stopListsLastUpdate);
                }
            }else {
                if (stopListDatabaseObjects == null || stopListDatabaseObjects.isEmpty()) {
                    showForm(stoplistLIsMissing);
                    AbstractTerminal.getInstance().getPrinter().print(context, stopListsIsEmpty);
                } else {
                    AbstractTerminal.getInstance().getPrinter().print(context, stopListsLastUpdate);
                }
            }



        } catch (PrintException e) {
        }
        // The running flag is cleared on every path that reaches here, including after a
        // PrintException.
        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
        return message;
    }

    /**
     * Возвращает копию команды.
     * Создаёт новый объект класса этой команды и копирует в него данные.
     * @return копия объекта класса команды.
     */
    @Override
    public ResetOfflineLogCommand copy() {
        return new ResetOfflineLogCommand(this);
    }

    /**
     * Время на выполнение команды по умолчанию.
     * @return таймаут по умолчанию в миллисекундах.
     */
    @Override
    public long getDefaultTimeout() {
        // 300000 ms, that is five minutes.
        return (1000 * 60 * 5);
    }

    /**
     * Builds a 32-column report. It starts with a "RESET OFFLINE LOG" header and the current local
     * time, each filled out with '-'. Then come the operation count or an all-uploaded notice, the
     * latest stop-list update time, and a closing rule of '='.
     */
    private String getReceipt(StopListsDAO stopListsDAO) {
        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();
        StringBuilder printBuffer = new StringBuilder();

        String stopListsLastUpdate = stopListsDAO.getMaxServerUpdate();

        // The count is read from the log table, so this method must run before the log is cleared.
        int transactionCount = logSaveDataDAO.getTotalsCount();

        printBuffer.append(PrintUtils.fillInEdges("RESET OFFLINE LOG", '-', 32)).append("\r\n")
                .append(
                        PrintUtils.fillInEdges(
                                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())),
                                '-',
                                32
                        )
                ).append("\r\n");

        // With zero operations, two translated lines are printed instead of a count line.
        if (transactionCount > 0) {
            printBuffer
                    .append(PrintUtils.fillSpace(
                            Translator.getInstance().get("OPERATION_COUNT"),
                            String.valueOf(transactionCount),
                            32)
                    ).append("\r\n");
        } else {
            printBuffer
                    .append(Translator.getInstance().get("ALL_OPERATION_ARE_UPLOADED")).append("\r\n")
                    .append(Translator.getInstance().get("LOG_IS_EMPTY"))
                    .append("\r\n");
        }

        // A null from getMaxServerUpdate prints the missing line. Any other value is parsed as
        // epoch milliseconds, and a non-numeric one makes Long.parseLong throw
        // NumberFormatException.
        if (stopListsLastUpdate == null) {
            printBuffer
                    .append(PrintUtils.fillSpace(Translator.getInstance().get("STOP_LISTS"),
                            Translator.getInstance().get("IS_MISSING"),
                            32)
                    ).append("\r\n");
        } else {
            printBuffer
                    .append(PrintUtils.fillSpace(Translator.getInstance().get("STOP_LISTS"),
                            new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(stopListsLastUpdate))),
                            32)
                    ).append("\r\n");
        }

        printBuffer.append("================================").append("\r\n");

        return printBuffer.toString();
    }

    private Option createOption(String identifier, Option.Params param) {
        Option option = new Option();
        // Double-brace initialisation creates an anonymous ArrayList subclass holding just the one
        // param.
        List<Option.Params> params = new ArrayList<Option.Params>() {{add(param);}};
        // The control id takes the Android resource form "<application id>:id/<identifier>".
        option.setControlId(CommonConfig.getApplicationId() + ":id/" + identifier);
        option.setParams(params);
        return option;
    }

    private void showForm(final String receiptText) {
        ArrayList<Option> options = new ArrayList<>();
        options.add(createOption("check", new Option.Params() {{
            setParamId("CHECK_VALUE");
            setValue(receiptText);
        }}));
        // Shows form 189 for up to 30000 ms, with the text in the CHECK_VALUE param of the "check"
        // control.
        AbstractLogic.getInstance().showForm(189, options, 30 * 1000L);
    }
}
