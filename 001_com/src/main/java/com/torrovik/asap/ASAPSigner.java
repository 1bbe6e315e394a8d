package com.torrovik.asap;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Интерфейс для работы с приватным ключем клиента
 */

public interface ASAPSigner {

    /**
     * Шифруем переданные данные открытым ключем сервера
     * @param data данные, которые шифруем
     * @param serverCertificate открытый сертификат сервера
     * @return возвращаем зашифрованные данные
     * @throws IncorrectKeyException невалидный открытый ключ
     * @throws EncryptException ошибка шифрования данных по алгоритму
     */
    @NonNull byte[] encrypt(byte[] data, Certificate serverCertificate)
            throws IncorrectKeyException, EncryptException;

    /**
     * Дешифруем переданные данные приватным ключем сервера
     * @param data данные, которые необходимо дешифровать
     * @return возвращаем дешифрованные данные
     * @throws IncorrectKeyException невалидный приватный ключ
     * @throws DecryptException ошибка дешифрования данных по алгоритму
     */
    @NonNull byte[] decrypt(byte[] data)
            throws IncorrectKeyException, DecryptException;

    /**
     * Подписываем данные приватным ключем сервера
     * @param data данные, которые нужно подписать
     * @return возвращаем подпись
     * @throws IncorrectKeyException невалидный приватный ключ
     * @throws EncryptException ошибка шифрования данных по алгоритму
     */
    @NonNull byte[] sign(byte[] data)
            throws IncorrectKeyException, EncryptException;

    /**
     * Проверяем подпись переданных данных
     * @param data данные для проверки подписи
     * @param sign подпись для проверки
     * @param serverCertificate открытый сертификат сервера
     * @return true если все ОК и false если нет
     * @throws IncorrectKeyException невалидный открытый ключ
     * @throws DecryptException если подпись не прошла проверку
     */
    @NonNull boolean verify(byte[] data, byte[] sign, Certificate serverCertificate)
            throws IncorrectKeyException, DecryptException;

    /**
     * Считаем md5 хеш
     * @param data данные, которые надо закешировать
     * @param salt хитреньйая, временно синхронизированная контрольная сумма обоих участвующих в обмене сторон
     * @return возвращаем закешированные данные
     */
    @NonNull byte[] md5(String salt, String data);

    /**
     * Верифицируем данные по сигнатуре
     * @param data данные, которые надо проверить
     * @param salt хитреньйая, временно синхронизированная контрольная сумма обоих участвующих в обмене сторон
     * @param MD5 сигнатура для проверки
     * @return если сигнатуры совпадают, то возвращаем true
     */
    @NonNull boolean verifyMD5(String salt, String data, String MD5);

}
