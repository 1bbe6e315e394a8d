package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torrovik.asap.exception.TimeoutException;

/**
 * Интерфейс для транспорта данных между клиентом и сервером
 */

public interface ASAPTransport {

    enum Type {
        TWO_POINT,
        INTENT,
        TCP,
        USB
    }

    Type getType();

    /**
     * Устанавливает связь с приложением сервера
     * @param context контекст вызова
     * @param data данные, которые необходимо передать
     * @param timeout переданное в {@link ASAPConfig} время, в течение которого клиент ждет ответ от сервера
     */
    @Nullable byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException;

    interface OnReceived {
        void received(byte[] data);
    }

    /**
     * Отправляет данные приложению сервера
     * @param context контекст вызова
     * @param data данные, которые необходимо передать
     */
    void send(Context context, byte[] data);

    /**
     * Прием сообщения от клиента
     * @param context контекст вызова
     * @param received рекаллка на события, который возникают при чтении из потока сокета
     */
    byte[] receive(Context context, OnReceived received);

    /**
     * Метод должен быть вызван для обоих транспортов, когда останавливается сервер/клиент
     */
    void stop();

}
