/*
 * Lists the request methods that Gson reads and writes under the names given in @SerializedName.
 * Each constant also keeps that same string in value, so Gson and fromStringValue both use one
 * spelling.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum PrivateMethod {

    /**
     * Each constant repeats its wire name twice, once for Gson and once for value, and the two
     * must stay equal or Gson and fromStringValue will accept different strings.
     */
    @SerializedName("PingDevice")
    PING_DEVICE("PingDevice"), //Пинг устройства

    @SerializedName("ServiceMessage")
    SERVICE_MESSAGE("ServiceMessage"), //Сервисная операция

    @SerializedName("Purchase")
    PURCHASE("Purchase"), //Продажа

    @SerializedName("Refund")
    REFUND("Refund"), //Возврат

    @SerializedName("Withdrawal")
    WITHDRAWAL("Withdrawal"),

    @SerializedName("CheckConnection")
    CHECK_CONNECTION("CheckConnection"), //Проверка соединения

    @SerializedName("GetBalance")
    GET_BALANCE("GetBalance"), //Получение баланса

    @SerializedName("Verify")
    VERIFY("Verify"),

    @SerializedName("GetTerminalInfo")
    GET_TERMINAL_INFO("GetTerminalInfo"), //Получение информации о терминале

    @SerializedName("ServiceGeneric")
    SERVICE_GENERIC("ServiceGeneric"), //Сервис для разных операций

    @SerializedName("PrintHTML")
    PRINT_HTML("PrintHTML"), //Вывод на печать

    @SerializedName("VerifyCopy")
    VERIFY_COPY("VerifyCopy"),

    @SerializedName("ReadCardBank")
    READ_CARD_BANK("ReadCardBank"),

    @SerializedName("ReadCardDiscount")
    READ_CARD_DISCOUNT("ReadCardDiscount"),

    @SerializedName("Audit")
    AUDIT("Audit");

    private final String value;

    PrivateMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans every constant in declaration order and compares with a case-sensitive equals. An
     * unknown string returns null, and so does a null argument, since equals(null) is false.
     */
    public static PrivateMethod fromStringValue(String value) {
        for (PrivateMethod my : PrivateMethod.values()) {
            if(my.value.equals(value))
                return my;
        }

        return null;
    }
}
