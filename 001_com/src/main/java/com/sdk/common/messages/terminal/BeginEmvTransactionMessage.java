/*
 * Carries one set of terminal EMV values as Gson-annotated string fields, each mapped to the JSON
 * key in its @SerializedName and read or written through Lombok-generated getters and setters.
 * Instances are built empty for deserialization, from nineteen values at once, or as a
 * field-by-field copy of another message, which copy() uses to meet the Message contract. Lombok's
 * @ToString lists only this class's fields, since callSuper defaults to false.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class BeginEmvTransactionMessage extends Message {
	@Expose
	@SerializedName("AC1")
	@Getter
	@Setter
    private String AC1;
	@Expose
	@SerializedName("ATC")
	@Getter
	@Setter
    private String ATC;
	@Expose
	@SerializedName("CID1")
	@Getter
	@Setter
    private String CID1;
	@Expose
	@SerializedName("CVM_RES")
	@Getter
	@Setter
    private String CVMRes;
	@Expose
	@SerializedName("IAPPD")
	@Getter
	@Setter
    private String issuerAppData;
	@Expose
	@SerializedName("RND")
	@Getter
	@Setter
    private String RND;
	@Expose
	@SerializedName("TERM_CAPS")
	@Getter
	@Setter
    private String termCaps;
	@Expose
	@SerializedName("TERM_TYPE")
	@Getter
	@Setter
    private String termType;
	@Expose
	@SerializedName("TRX_DATE")
	@Getter
	@Setter
    private String trxDate;
	@Expose
	@SerializedName("TRX_TIME")
	@Getter
	@Setter
    private String trxTime;
	@Expose
	@SerializedName("TSI")
	@Getter
	@Setter
    private String TSI;
	@Expose
	@SerializedName("TVR")
	@Getter
	@Setter
    private String TVR;
	@Expose
	@SerializedName("T_CNTRY")
	@Getter
	@Setter
    private String termCountry;
	@Expose
	@SerializedName("PINBLOCK")
	@Getter
	@Setter
    private String pinBlock;
	@Expose
	@SerializedName("KSN")
	@Getter
	@Setter
    private String KSN;
	@Expose
	@SerializedName("KVR")
	@Getter
	@Setter
    private String KVR;
	@Expose
	@SerializedName("CDAR")
	@Getter
	@Setter
    private String CDAR;
	@Expose
	@SerializedName("AMT_OTHER")
	@Getter
	@Setter
    private String amountOther;
	@Expose
	@SerializedName("RC")
	@Getter
	@Setter
    private String respCode;
	
	/**
	 * Parameter order does not follow field order: trxTime comes after termCountry rather than
	 * after trxDate, so positional callers must match this list, not the declarations. Every field
	 * is assigned here, so a field is null only if a null argument is passed for it.
	 */
	public BeginEmvTransactionMessage(String AC1, String ATC, String CID1, String CVMRes,
			String issuerAppData, String RND, String termCaps, String termType,
			String trxDate, String TSI, String TVR, String termCountry,
			String trxTime, String pinBlock, String KSN, String KVR, String CDAR, 
			String amountOther, String respCode) {
		
		super();
		this.AC1 = AC1;
		this.ATC = ATC;
		this.CID1 = CID1;
		this.CVMRes = CVMRes;
		this.issuerAppData = issuerAppData;
		this.RND = RND;
		this.termCaps = termCaps;
		this.termType = termType;
		this.trxDate = trxDate;
		this.TSI = TSI;
		this.TVR = TVR;
		this.termCountry = termCountry;
		this.trxTime = trxTime;
		this.pinBlock = pinBlock;
		this.KSN = KSN;
		this.KVR = KVR;
		this.CDAR = CDAR;		
		this.amountOther = amountOther;
		this.respCode = respCode;
	}
	
	/**
	 * super(message) runs before the null check, so the base constructor also receives null, and
	 * for a null source every field here stays null. Strings are immutable, so copying references
	 * yields a copy whose later setter calls do not affect the source.
	 */
	public BeginEmvTransactionMessage(BeginEmvTransactionMessage message) {
		super(message);
		if(message == null)
			return;
		
		AC1 = message.AC1;
		ATC = message.ATC;
		CID1 = message.CID1;
		CVMRes = message.CVMRes;
		issuerAppData = message.issuerAppData;
		RND = message.RND;
		termCaps = message.termCaps;
		termType = message.termType;
		trxDate = message.trxDate;
		TSI = message.TSI;
		TVR = message.TVR;
		termCountry = message.termCountry;
		trxTime = message.trxTime;
		pinBlock = message.pinBlock;
		KSN = message.KSN;
		KVR = message.KVR;
		CDAR = message.CDAR;
		amountOther = message.amountOther;
		respCode = message.respCode;
	}
	
	@Override
	public Message copy() {
		return new BeginEmvTransactionMessage(this);
	}
}
