/*
 * Checked exception with no state of its own, extending Exception directly.
 */
package com.torrovik.common.exceptions;

public class IncorrectAddressException extends Exception {
}
