package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Base64;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ScanCodeCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ScanCodeMessage;
import com.sdk.common.ui.FormResult;

import java.util.ArrayList;

/**
 * Команда сканировния кода.*
 * @see ScanCodeCommandDetails
 * @see ScanCodeMessage
 */
public class ScanCodeCommand extends Command<ScanCodeCommandDetails> {

    /**
     * Конструктор на копирование.
     * Используется из copy().
     * Полностью копирует в себя параметры, обёрнутые в обёртку команд.
     * @param command ссылка на другой объект.
     */
    public ScanCodeCommand(Command command) {
        super(command);
    }

    /**
     * Шаблонная функция.
     * Определяет действие, выполняемое по команде.
     *
     * Конкретно для данной команды - сканируеет код.
     *
     * @param context контекст.
     * @return Сообщение с параметрами, либо сообщение с ошибкой, суммируемые протоколом ARIA, если процесс выполнения
     *         завершится неудачно.
     */
    @Override
    public Message execute(Context context) {
        ScanCodeMessage message = new ScanCodeMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        ArrayList<Option> options = new ArrayList<>();

        if (details.getMessage() != null) {
            options.add(createOption("2", new Option.Params() {{
                setParamId("2");
                setValue(details.getMessage());
            }}));
        }

        FormResult formResult = AbstractLogic.getInstance().showForm(180, options, 1000L * 60);

        if (formResult == null || formResult.getValue() == null || formResult.getValue().isEmpty()) {
            message.setErrorCode(ScanCodeErrors.SCAN_CODE_ERROR.code());
        } else {
            message.setData(Base64.encodeToString(formResult.getValue().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            message.setErrorCode(formResult.getErrorCode());
        }

        message.setSecure(details.getSecure());
        AbstractLogic.getInstance().setECRCommand(null);
        return message;
    }


    /**
     * Возвращает копию команды.
     * Создаёт новый объект класса этой команды и копирует в него данные.
     * @return копия объекта класса команды.
     */
    @Override
    public ScanCodeCommand copy() {
        return new ScanCodeCommand(this);
    }

    /**
     * Время на выполнение команды по умолчанию.
     * @return таймаут по умолчанию в миллисекундах.
     */
    @Override
    public long getDefaultTimeout() {
        return (1000 * 60 * 5);
    }

    enum ScanCodeErrors implements ErrorCode {
        SCAN_CODE_ERROR(1);

        private final int code;

        ScanCodeErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_SCAN_CODE;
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

    public boolean checkMAC() {
        return true;
    }

    private static Option createOption(String identifier, Option.Params param) {
        Option option = new Option();
        ArrayList<Option.Params> params = new ArrayList<Option.Params>() {
            {
                add(param);
            }
        };
        option.setControlId(identifier);
        option.setParams(params);
        return option;
    }
}
