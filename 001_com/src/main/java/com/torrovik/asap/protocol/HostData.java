/*
 * Holds an address, method, header, byte payload and integer error code for one host exchange. The
 * constructors take the payload either as a string, encoded as UTF-8, or as bytes, which are
 * copied. The getters expose the payload raw, as a UTF-8 string or as Base64.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class HostData {
    /**
     * Public, static and not final, so any code can reassign them; the constructors without an
     * error argument set the error to 0 rather than to either of these.
     */
    public static int ERROR_EXCHANGE_DATA_NULL = 9;
    public static int ERROR_EXCHANGE_TIMEOUT = 10;

    private String address;
    private String method;
    private String header;
    private byte[] data;
    private int error;

    public HostData(String address, String method, String header, String data) {
        this.address = address;
        this.method = method;
        this.header = header;
        // Encodes with UTF-8, so each character may take several bytes; for example "é" becomes
        // two bytes. A null string throws NullPointerException here.
        this.data = data.getBytes(StandardCharsets.UTF_8);
        this.error = 0;
    }

    public HostData(String address, String method, String header, String data, int error) {
        this.address = address;
        this.method = method;
        this.header = header;
        this.data = data.getBytes(StandardCharsets.UTF_8);
        this.error = error;
    }

    public HostData(String address, String method, String header, byte[] data) {
        this.address = address;
        this.method = method;
        this.header = header;
        if (data != null) {
            // Copied so later changes to the caller's array do not reach this object; a null array
            // becomes a zero-length payload.
            this.data = data.clone();
        } else {
            this.data = "".getBytes(StandardCharsets.UTF_8);
        }
        this.error = 0;
    }

    public HostData(String address, String method, String header, byte[] data, int error) {
        this.address = address;
        this.method = method;
        this.header = header;
        if (data != null) {
            this.data = data.clone();
        } else {
            this.data = "".getBytes(StandardCharsets.UTF_8);
        }
        this.error = error;
    }

    public String getAddress() {
        return address;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader() {
        return header;
    }

    /**
     * Returns the internal array itself, so a caller that modifies it changes this object's
     * payload.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Decodes as UTF-8, matching the encoding used by the string constructors; bytes that are not
     * valid UTF-8 become replacement characters.
     */
    public String getDataAsString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public String getDataAsBase64() {
        // Base64.DEFAULT breaks lines every 76 output characters and ends with a newline, so the
        // result can span several lines.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public int getError() {
        return error;
    }

    /**
     * The payload is printed as Base64, so binary data stays printable, though the line breaks
     * from DEFAULT appear inside the output.
     */
    @Override
    public String toString() {
        return "{" +
                "address = " + address + "; " +
                "method = " + method + "; " +
                "header = " + header + "; " +
                "data = " + getDataAsBase64() + "; " +
                "error = " + error+ "}";
    }
}
