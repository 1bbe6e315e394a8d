/*
 * Checked exception with no message, code or fields of its own.
 */
package com.torrovik.cardterminal.hal.exception.rkl;

public class EncryptException extends Exception {
}
