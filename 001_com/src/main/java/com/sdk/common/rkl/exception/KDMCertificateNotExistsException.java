/*
 * Checked exception with no fields, code or message of its own.
 */
package com.sdk.common.rkl.exception;

public class KDMCertificateNotExistsException extends Exception {
}
