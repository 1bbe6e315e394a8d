/*
 * Keeps a running transaction count and amount as a Room table row keyed by CURR, also readable
 * from JSON. The constructor taking an amount and a Totals builds the next row after one more
 * transaction.
 */
package com.sdk.common.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Entity
public class Totals {

    /**
     * Primary key, so Room stores at most one row per currency string, and it must not be null.
     */
    @Expose
    @SerializedName(value = "CURR")
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "CURR")
    private String curr;

    @Expose
    @SerializedName(value = "COUNT")
    @ColumnInfo(name = "COUNT")
    private String count;

    @Expose
    @SerializedName(value = "AMOUNT")
    @ColumnInfo(name = "AMOUNT")
    private String amount;

    public Totals(String curr, String count, String amount) {
        this.curr = curr;
        this.count = count;
        this.amount = amount;
    }

    public Totals(final Totals totals) {
        this.curr = totals.curr;
        this.count = totals.count;
        this.amount = totals.amount;
    }

    // Adds one transaction of the given amount to the existing totals
    public Totals(final String amount, final Totals totals) {
        // Both values are stored as text and parsed here, count as int and amount as long. For
        // count "4", amount "1500" and a new amount "250", the result has count "5" and amount
        // "1750". Null or text that is not a whole number throws NumberFormatException.
        int currentCount = Integer.parseInt(totals.getCount());
        ++currentCount;

        long currentAmount = Long.parseLong(totals.getAmount());
        currentAmount += Long.parseLong(amount);

        this.curr = totals.getCurr();
        this.count = String.valueOf(currentCount);
        this.amount = String.valueOf(currentAmount);
    }

    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

}
