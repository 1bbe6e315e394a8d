/*
 * Enum of desktop error codes, holding one constant for a font not found.
 */
package com.sdk.common.error.code;

public enum DesktopErrorCode {
    ERROR_FONT_NOT_FOUND
}
