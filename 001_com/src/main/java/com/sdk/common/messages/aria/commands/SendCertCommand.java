package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.SendCertCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.SendCertMessage;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateSaveException;
import com.sdk.common.rkl.exception.KDMCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.utils.RandomGenerator;

import org.bouncycastle.util.encoders.Base64;

/**
 * Команда получения сертификата. *
 * Сохраняет сертификат KDM после проверки его подписи и возвращает сертификаты CAD и терминала,
 * а также случайную соль.
 * @see SendCertCommandDetails
 * @see SendCertMessage
 */

public class SendCertCommand extends Command<SendCertCommandDetails> {

    /**
     * Конструктор на копирование.
     * Используется из copy().
     * Полностью копирует в себя параметры, обёрнутые в обёртку команд.
     * @param other ссылка на другой объект.
     */
    public SendCertCommand(SendCertCommand other) {
        super(other);
    }

    /**
     * Шаблонная функция.
     * Определяет действие, выполняемое по команде.
     *
     * Получает сертификат KDM,
     * проверяет его подпись и сохраняет,
     * загружает сертификаты CAD и терминала
     * и генерирует случайную соль (16 байт) в Base64.
     *
     * @param context контекст.
     * @return Сообщение с параметрами, либо сообщение с ошибкой, суммируемые протоколом ARIA, если процесс выполнения
     *         завершится неудачно.
     */
    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), true);
        SendCertMessage message = new SendCertMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        if (details.getCertificate() == null || details.getCertificate().isEmpty()) {
            message.setErrorCode(SendCertErrors.VERIFY_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;
        }
        try {
            RKLUtils.saveKDMCertificate(context, details.getCertificate());
        } catch (KDMCertificateSignatureException | KDMCertificateNotExistsException | RootCertificateNotExistsException e) {
            Logger.instance().e(TAG, "KDM Signature error " +  Log.getStackTraceString(e));
            message.setErrorCode(SendCertErrors.VERIFY_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;

        } catch (KDMCertificateSaveException e) {
            Logger.instance().e(TAG, "Save KDM Cert error " +  Log.getStackTraceString(e));
            message.setErrorCode(SendCertErrors.SAVE_KDM_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;

        }

        try {
            message.setCadCert(RKLUtils.getCADCert(context));
        } catch (CADCertificateNotExistsException e) {
            Logger.instance().e(TAG, "Load CAD Cert error " +  Log.getStackTraceString(e));
            message.setErrorCode(SendCertErrors.LOAD_CAD_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;
        }

        try {
            message.setDeviceCert(RKLUtils.getTerminalCert(context));
        } catch (TerminalCertificateNotExistsException e) {
            Logger.instance().e(TAG, "Load TERM Cert error " +  Log.getStackTraceString(e));
            message.setErrorCode(SendCertErrors.LOAD_TERM_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;
        }

        byte[] random = RandomGenerator.generateRandom(16);
        try {
            byte[] b64Random = Base64.encode(random);
            String randomStr = new String(b64Random);
            message.setSalt(randomStr);

        } catch (Exception e) {
            Logger.instance().e(TAG, "Base64 encode error " +  Log.getStackTraceString(e));
            message.setErrorCode(SendCertErrors.GEN_RAND_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;
        }

        message.setErrorCode("0");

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
        return new SendCertCommand(this);
    }

    /**
     * Время на выполнение команды по умолчанию.
     * @return таймаут по умолчанию в миллисекундах.
     */
    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    enum SendCertErrors implements ErrorCode {
        VERIFY_CERT_ERROR(1), LOAD_TERM_CERT_ERROR(2), LOAD_CAD_CERT_ERROR(3), GEN_RAND_ERROR(4), SAVE_KDM_CERT_ERROR(5);

        private final int code;

        SendCertErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_SEND_CERT;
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
}
