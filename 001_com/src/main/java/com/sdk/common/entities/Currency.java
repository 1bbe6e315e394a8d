/*
 * Plain holder for a currency's title, exponent and code, filled through the full constructor or
 * through the no-argument one plus setters.
 */
package com.sdk.common.entities;

public class Currency {

    private String title;
    private int    exponent;
    private String code;

    public String getTitle() {
        return title;
    }

    public int getExponent() {
        return exponent;
    }

    public String getCode() {
        return code;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setExponent(final int exponent) {
        this.exponent = exponent;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public Currency(final String title, final int exponent, final String code) {
        this.title    = title;
        this.exponent = exponent;
        this.code     = code;
    }

    /**
     * Leaves title and code null and exponent zero until the setters are called.
     */
    public Currency() {
    }
}
