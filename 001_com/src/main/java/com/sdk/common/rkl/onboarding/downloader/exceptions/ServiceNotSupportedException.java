/*
 * A checked exception with no message, code or fields of its own.
 */
package com.sdk.common.rkl.onboarding.downloader.exceptions;

public class ServiceNotSupportedException extends Exception {
}
