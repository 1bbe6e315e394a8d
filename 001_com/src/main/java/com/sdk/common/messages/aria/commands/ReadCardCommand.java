/*
 * Reads a card through a native library and returns the result as a ReadCardMessage. execute flags
 * the command as running and gathers the timeout, form id, amounts, currency, key and the four
 * allowed read methods from the details. It stores any DK key in the crypto device first, then
 * hands everything to the native ReadCard and stamps the returned message with the command id and
 * terminal serial. When the command has its own set-variable list, variables from the native
 * result are appended to it. createOptions separately builds the on-screen amount and currency
 * controls for a form.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.TLVParser;
import com.sdk.common.entities.Currency;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ReadCardCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.utils.ErrorForm;

import java.util.ArrayList;
import java.util.List;

/**
 * Команда для чтения карты (с помощью магнитной полосы или чипа). *
 * @see ReadCardCommandDetails
 * @see ReadCardMessage
 */
public class ReadCardCommand extends Command<ReadCardCommandDetails> {

    static {
            // This runs when the class is initialised, and the native ReadCard below cannot be
            // bound without it; a missing library makes class loading fail with
            // UnsatisfiedLinkError.
            System.loadLibrary("ReadCard");
    }

    /** Значение флага, при котором способ чтения карты включён. */
    private static final String READ_TYPE_SUPPORTED = "1";

    /**
     * Конструктор на копирование.
     * Используется из copy().
     * Полностью копирует в себя параметры, обёрнутые в обёртку команд.
     * @param other ссылка на другой объект.
     */
    public ReadCardCommand(ReadCardCommand other) {
        super(other);
    }

    /**
     * Конструктор по умолчанию.
     * Можно использовать как обычный конструктор.
     */
    public ReadCardCommand() {

    }

    /**
     * Шаблонная функция.
     * Определяет действие, выполняемое по команде.
     *
     * Конкретно для данной команды - при наличии ключа DK сохраняет его в криптомодуле и запускает нативное
     * чтение карты с разрешёнными способами чтения (чип, магнитная полоса, бесконтактно, ручной ввод).
     * @param context контекст.
     * @return Сообщение с параметрами, либо сообщение с ошибкой, суммируемые протоколом ARIA, если процесс выполнения
     *         завершится неудачно.
     */
    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), true);
        long timeOut = this.getTimeout();
        String terminalSN = AbstractTerminal.getInstance().getSN();
        int formId = this.getFormId();
        String readCardTagData = this.details.getEmvTrxType();
        String amount = this.details.getAmount();
        String amountOther = this.details.getAmountOther();
        String currency = this.details.getCurrency();

        String DK = this.details.getDK();

        // Each read method is enabled only by the exact string "1"; null or any other value
        // disables it.
        boolean ICC = READ_TYPE_SUPPORTED.equals(this.details.getICC());
        boolean magstripe = READ_TYPE_SUPPORTED.equals(this.details.getMagstripe());
        boolean CTLS = READ_TYPE_SUPPORTED.equals(this.details.getCTLS());
        boolean manualEntry = READ_TYPE_SUPPORTED.equals(this.details.getManualEntry());
        boolean isFlow = this.isFlow();
        boolean isIgnore = this.details.isIgnorMagstripeError();

        // The array stays null when the details carry no option list, so the native call then
        // receives null rather than an empty array.
        Option[] options = null;
        if(((ReadCardCommandDetails)this.details).getOptions() != null) {
            options = new Option[((ReadCardCommandDetails)this.details).getOptions().size()];
            ((ReadCardCommandDetails)this.details).getOptions().toArray(options);
        }

        ReadCardMessage message = new ReadCardMessage();

        try {
            // The DK hex string is stored before the native read starts; a null DK skips this step
            // and is still passed on as null.
            if (DK != null)
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(ByteUtils.hexStringToByteArray(DK));
        } catch (CryptoDeviceException e) {
            // On a crypto failure the error form shows for 5000 ms and the running flag is
            // cleared. The message then returns carrying only the error code, without command id
            // or serial.
            message.setErrorCode(e.getErrorCode().code());
            new ErrorForm(e, 5000).show();
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;
        }

        // The native result replaces the placeholder message; formId is -1 when the details hold
        // no parseable number.
        message = this.ReadCard(context, formId, timeOut, readCardTagData,
                amount, amountOther, currency, ICC, magstripe, CTLS, manualEntry, DK, isFlow, isIgnore, options);
        message.setCommandId(this.details.getCommandId());
        message.setTerminalSN(terminalSN);

        // The list from getSetVars is extended in place with the native result's variables and
        // then stored back. When the command has no list, the result's variables are not merged.
        if(this.getSetVars() != null) {
            List<CommandAction.SetVar> setVars = this.getSetVars();

            List<CommandAction.SetVar> commandVars = message.getSetVars();
            if(commandVars != null && !commandVars.isEmpty()){
                setVars.addAll(commandVars);
            }

            this.setSetVars(setVars);
        }
        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
        return message;
    }

    /**
     * Возвращает копию команды.
     * Создаёт новый объект класса этой команды и копирует в него данные.
     * @return копия объекта класса команды.
     */
    @Override
    public Command copy() {
        return new ReadCardCommand(this);
    }

    /**
     * Error codes reported by the read-card module.
     */
    public enum ReadCardErrorCommand implements ErrorCode {
        CAMERA_IN_USE(10);

        private int code;
        ReadCardErrorCommand(int code) {this.code = code;}

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_READ_CARD;
        }

        @Override
        public int getValue() {return code;}

        /**
         * The code string is the module value times 1000 plus the code, so a module value of 7
         * would give "7010" for CAMERA_IN_USE.
         */
        @Override
        public String code() {return String.valueOf(getModuleCode().getValue() * 1000 + getValue());}

    }

    /**
     * Время на выполнение команды по умолчанию.
     * @return таймаут по умолчанию в миллисекундах.
     */
    @Override
    public long getDefaultTimeout() {
        // 45000 ms, that is 45 seconds.
        return (1000 * 45);
    }

    /**
     * Получить параметры команды.
     * @param context контекст.
     * @return список параметров команды.
     */
    public List<Option> createOptions(Context context) {
        List<Option> options = new ArrayList<>();

        String cur = getDetails().getCurrency();
        String amount = getDetails().getAmount();


        // A null currency or amount becomes an empty string, so the currency lookup and the
        // padding below always work on non-null strings.
        if(cur == null) {
            cur = "";
        }

        if(amount == null) {
            amount = "";
        }

        Currency currency = TLVParser.getCurrencyFromTLV(context, cur);
        // Left-pads with zeros until there are at least as many digits as the currency exponent,
        // which keeps the substring indexes below non-negative.
        while (amount.length() < currency.getExponent()) {
            amount = "0" + amount;
        }
        // Options already present in the details come first, and the two generated controls are
        // appended after them.
        if(((ReadCardCommandDetails)this.getDetails()).getOptions() != null) {
            options.addAll(((ReadCardCommandDetails)this.getDetails()).getOptions());
        }

        Option optionSum = new Option();
        Option optionCur = new Option();

        List<Option.Params> amountParams = new ArrayList<>();
        List<Option.Params> currencyParams = new ArrayList<>();

        Option.Params param1 = new Option.Params();
        Option.Params param2 = new Option.Params();
        Option.Params param3 = new Option.Params();

        param1.setParamId("1");
        // Splits minor units at the exponent: amount "12345" with exponent 2 becomes "123.45".
        param1.setValue(amount.substring(0, amount.length() - currency.getExponent()) + "." + amount.substring(amount.length() - currency.getExponent()));

        param2.setParamId("2");
        param2.setValue(currency.getTitle());

        // Id "1" here lives in the currency control's own parameter list, so it does not clash
        // with param1 in the amount list.
        param3.setParamId("1");
        param3.setValue(currency.getTitle());

        amountParams.add(param1);
        amountParams.add(param2);

        currencyParams.add(param3);

        // Control 3 shows the amount (param 1) and the currency title (param 2); control 1 shows
        // the title alone.
        optionSum.setControlId(3);
        optionSum.setControlType("STATIC");
        optionSum.setParams(amountParams);

        optionCur.setControlId(1); //cur_identifier
        optionCur.setControlType("STATIC");
        optionCur.setParams(currencyParams);

        options.add(optionSum);
        options.add(optionCur);

        return options;
    }

    private int getFormId() {
        int formId;
            try {
                // Any failure, such as a null, empty or non-numeric form id, yields -1; "12"
                // yields 12.
                formId = Integer.parseInt(details.getFormId());
            } catch (Exception ex) {
                formId = -1;
            }
        return formId;
    }

    /**
     * Implemented in the ReadCard library loaded above. The returned message must be non-null,
     * because execute sets fields on it straight away.
     */
    private native ReadCardMessage ReadCard(Context context, long formId, long timeOut, String readCardTagData,
                                            String amount, String amountOther, String currency,
                                            boolean ICC, boolean magstripe, boolean CTLS, boolean manualEntry,
                                            String DK, boolean isFlow, boolean isIgnore, Option[] options);


}
