/*
 * Checked exception with no message, code or fields of its own.
 */
package com.torrovik.cardterminal.hal.exception;

public class SaveKLKException extends Exception {
}
