/*
 * Carries one result record between JSON and Java. Each @Expose field maps to the key in its
 * @SerializedName, and the five unannotated fields hold local state such as the receipt text and
 * the success flag. Three fields get their accessors from Lombok at compile time; the rest have
 * hand-written ones. The copy constructor and toString both cover every field, so a new field
 * needs adding to both to be copied and printed.
 */
package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class EcrData {

    @Expose
    @SerializedName(value = "CUR")
    private String currency;

    @Expose
    @SerializedName(value = "RC")
    private String respCode;

    @Expose
    @SerializedName(value = "RC_DESC")
    private String respCodeDesc;

    @Expose
    @SerializedName(value = "PAN_MASKED")
    private String panMasked;

    @Expose
    @SerializedName(value = "TRX_CODE")
    private String trxCode;

    @Expose
    @SerializedName(value = "ENTRY_MODE")
    private String entryMode;

    /**
     * Kept as text; nothing in this class parses or checks it, so whatever format the JSON carries
     * passes through unchanged.
     */
    @Expose
    @SerializedName(value = "AMT")
    private String amount;

    @Expose
    @SerializedName(value = "MID")
    private String mid;

    @Expose
    @SerializedName(value = "H_TIME")
    private String hostTime;

    @Expose
    @SerializedName(value = "INVOICE")
    private String invoice;

    @Expose
    @SerializedName(value = "TID")
    private String tid;

    @Expose
    @SerializedName(value = "RRN")
    private String rrn;

    @Expose
    @SerializedName(value = "UUID")
    private String uuid;

    /**
     * Null when the key is absent from the JSON; otherwise a list of IdValueData that the copy
     * constructor shares rather than duplicates.
     */
    @Expose
    @SerializedName(value = "LIST_DATA")
    private List<IdValueData> listData;

    @Expose
    @SerializedName(value = "EXP_DATE")
    private String expDate;

    @Expose
    @SerializedName(value = "APPROVAL_CODE")
    private String approvalCode;

    @Expose
    @SerializedName(value = "CH_NAME")
    private String cardHolderName;

    @Expose
    @SerializedName(value = "SIGN_VERIF")
    private String signVerify;

    @Expose
    @SerializedName(value = "PAYMENT_SYSTEM")
    private String paymentSystem;

    /**
     * Unlike the other keys these are lower case, and Gson matches key names exactly, so "TRACK1"
     * in the JSON would leave this field null.
     */
    @Expose
    @SerializedName(value = "track1")
    private String track1;

    @Expose
    @SerializedName(value = "track2")
    private String track2;

    @Expose
    @SerializedName(value = "track3")
    private String track3;

    /**
     * Lombok generates getIssuerName and setIssuerName at compile time, which is why no
     * hand-written accessors for it appear below and the copy constructor calls the getter.
     */
    @Expose
    @SerializedName(value = "ISSUER_NAME")
    @Getter
    @Setter
    private String issuerName;

    /**
     * The key ECR_PARAM differs from the Java name; accessors come from Lombok as above.
     */
    @Expose
    @SerializedName(value = "ECR_PARAM")
    @Getter
    @Setter
    private String commandMode;

    /**
     * Only a getter is generated, so in this class the value is set only by Gson's reflective
     * deserialization or by the copy constructor.
     */
    @Expose
    @SerializedName(value = "ACQUIRER_NAME")
    @Getter
    private String acquiringBank;

    private String receipt;
    /**
     * Defaults to false, so isSuccess returns false for a record built by Gson or the no-argument
     * constructor until setSuccess(true) is called.
     */
    private boolean success;
    private String ariaErrCode;
    private String ariaErrMessage;
    private String hash;

    public String getCurrency() {
        return currency;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getRespCodeDesc() {
        return respCodeDesc;
    }

    public String getPanMasked() {
        return panMasked;
    }

    public String getTrxCode() {
        return trxCode;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getAmount() {
        return amount;
    }

    public String getMid() {
        return mid;
    }

    public String getHostTime() {
        return hostTime;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getTid() {
        return tid;
    }

    public String getReceipt() {
        return receipt;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAriaErrCode() {
        return ariaErrCode;
    }

    public String getAriaErrMessage() {
        return ariaErrMessage;
    }

    public String getHash() {
        return hash;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setRespCodeDesc(String respCodeDesc) {
        this.respCodeDesc = respCodeDesc;
    }

    public void setPanMasked(String panMasked) {
        this.panMasked = panMasked;
    }

    public void setTrxCode(String trxCode) {
        this.trxCode = trxCode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setHostTime(String hostTime) {
        this.hostTime = hostTime;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setAriaErrCode(String ariaErrCode) {
        this.ariaErrCode = ariaErrCode;
    }

    public void setAriaErrMessage(String ariaErrMessage) {
        this.ariaErrMessage = ariaErrMessage;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    /**
     * Named getUUID rather than getUuid; tools that derive property names from getters see a
     * property called UUID, not uuid.
     */
    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public List<IdValueData> getListData() {
        return listData;
    }

    public void setListData(List<IdValueData> listData) {
        this.listData = listData;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getSignVerify() {
        return signVerify;
    }

    public void setSignVerify(String signVerify) {
        this.signVerify = signVerify;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    /**
     * A null argument leaves every field at its default, the same as the no-argument constructor.
     * Otherwise each field is assigned from the source, so strings and the list are shared, not
     * duplicated.
     */
    public EcrData(EcrData ecrData) {
        if (ecrData == null)
            return;

        currency = ecrData.currency;
        respCode = ecrData.respCode;
        respCodeDesc = ecrData.respCodeDesc;
        panMasked = ecrData.panMasked;
        trxCode = ecrData.trxCode;
        entryMode = ecrData.entryMode;
        amount = ecrData.amount;
        mid = ecrData.mid;
        hostTime = ecrData.hostTime;
        invoice = ecrData.invoice;
        tid = ecrData.tid;
        receipt = ecrData.receipt;
        success = ecrData.success;
        ariaErrCode = ecrData.ariaErrCode;
        rrn = ecrData.rrn;
        uuid = ecrData.uuid;
        ariaErrMessage = ecrData.ariaErrMessage;
        expDate = ecrData.expDate;
        // Both objects refer to the same list afterwards, so adding or removing an element through
        // one is seen by the other.
        listData = ecrData.listData;
        approvalCode = ecrData.approvalCode;
        cardHolderName = ecrData.cardHolderName;
        signVerify = ecrData.signVerify;
        paymentSystem = ecrData.paymentSystem;
        hash = ecrData.hash;
        track1 = ecrData.track1;
        track2 = ecrData.track2;
        track3 = ecrData.track3;
        issuerName = ecrData.getIssuerName();
        commandMode = ecrData.getCommandMode();
        acquiringBank = ecrData.getAcquiringBank();

    }

    /**
     * Declaring the copy constructor removes Java's implicit default constructor, so this one is
     * what keeps new EcrData() compiling.
     */
    public EcrData() {
    }


    /**
     * Prints every field, annotated or not, by calling the getters, so listData appears through
     * List.toString and the toString of each IdValueData.
     */
    @Override
    public String toString() {
        return "EcrData(currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", respCodeDesc=" + this.getRespCodeDesc() + ", panMasked=" + this.getPanMasked() + ", trxCode=" + this.getTrxCode() + ", entryMode=" + this.getEntryMode() + ", amount=" + this.getAmount() + ", mid=" + this.getMid() + ", hostTime=" + this.getHostTime() + ", invoice=" + this.getInvoice() + ", tid=" + this.getTid() + ", rrn=" + this.getRrn() + ", uuid=" + this.getUUID() + ", listData=" + this.getListData() + ", expDate=" + this.getExpDate() + ", approvalCode=" + this.getApprovalCode() + ", cardHolderName=" + this.getCardHolderName() + ", signVerify=" + this.getSignVerify() + ", paymentSystem=" + this.getPaymentSystem() + ", track1=" + this.getTrack1() + ", track2=" + this.getTrack2() + ", track3=" + this.getTrack3() + ", issuerName=" + this.getIssuerName() + ", commandMode=" + this.getCommandMode() + ", acquiringBank=" + this.getAcquiringBank() + ", receipt=" + this.getReceipt() + ", success=" + this.isSuccess() + ", ariaErrCode=" + this.getAriaErrCode() + ", ariaErrMessage=" + this.getAriaErrMessage() + ", hash=" + this.getHash() + ")";
    }
}
