package com.torrovik.asap;

import com.torrovik.asap.exception.UsbPortException;

/*
 Интерфейс для работы с USB
 */
public interface IUsbPort {

    /*
     Получить значение для использования клиентом
     */
    IUsbPort getClient();

    /*
     Получить значение для использования сервером
     */
    IUsbPort getServer();

    /*
     Открыть новое соединение с USB
     */
    void open() throws UsbPortException;

    /*
     Закрыть соединение
     */
    void close() throws UsbPortException;

    /*
     Выполнить чтение за одно действие
     */
    byte[] read(int expectedSize, int timeout) throws UsbPortException;

    /*
     Выполнить запись за одно действие
     */
    void write(byte[] buffer) throws UsbPortException;

    /*
     Определить состояние соединения
     */
    boolean isOpen();

}
