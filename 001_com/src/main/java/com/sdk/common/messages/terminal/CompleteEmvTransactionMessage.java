/*
 * Holds the EMV values returned when a transaction completes, as six Gson-mapped string fields
 * with Lombok accessors, and copies itself field by field through its copy constructor.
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
public class CompleteEmvTransactionMessage extends Message {
	
	@Expose
	@SerializedName("CID2")
	@Getter
	@Setter
    private String CID2;
	@Expose
	@SerializedName("AC2")
	@Getter
	@Setter
    private String AC2;
	@Expose
	@SerializedName("TVR")
	@Getter	
	@Setter
    private String TVR;
	@Expose
	@SerializedName("TSI")
	@Getter
	@Setter
    private String TSI;
	@Expose
	@SerializedName("SCRRES")
	@Getter
	@Setter
    private String scriptRes;
	@Expose
	@SerializedName("IAPPD")
	@Getter
	@Setter
    private String iappData;
	
	
	/**
	 * Returns a new instance rather than this, so changes made through the copy's setters leave
	 * the original unchanged.
	 */
	@Override
	public Message copy() {
		return new CompleteEmvTransactionMessage(this);
	}
	
	
	public CompleteEmvTransactionMessage(String CID2, String AC2, String TVR,
			String TSI, String scriptRes, String iappData) {
		super();
		this.CID2 = CID2;
		this.AC2 = AC2;
		this.TVR = TVR;
		this.TSI = TSI;
		this.scriptRes = scriptRes;
		this.iappData = iappData;
	}
	
	/**
	 * The base constructor is called with the source even when it is null; in that case all six
	 * fields stay null.
	 */
	public CompleteEmvTransactionMessage(CompleteEmvTransactionMessage message) {
		super(message);
		if(message == null)
			return;
		
		CID2 = message.CID2;
		AC2 = message.AC2;
		TVR = message.TVR;
		TSI = message.TSI;
		scriptRes = message.scriptRes;
		iappData = message.iappData;
	}
	
}
