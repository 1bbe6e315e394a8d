/*
 * Holds the values that start an offline transaction, each mapped to a BOT_-prefixed JSON key, and
 * turns them into a list of CommandAction.SetVar entries through getSetVars. Because of the
 * prefix, AC1 serializes as BOT_AC1 here but as AC1 in BeginEmvTransactionMessage. Besides the
 * empty and field constructors, a copy constructor backs copy().
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@NoArgsConstructor
public class BeginOfflineTrxMessage extends Message{

	@Expose
	@SerializedName("BOT_AC1")
	@Getter
	@Setter
	private String AC1;
	@Expose
	@SerializedName("BOT_ATC")
	@Getter
	@Setter
	private String ATC; 
	@Expose 
	@SerializedName("BOT_CID1")
	@Getter
	@Setter
	private String CID1;
	@Expose 
	@SerializedName("BOT_CVM_RES")
	@Getter
	@Setter
	private String CVMRes;
	@Expose
	@SerializedName("BOT_IAPPD")
	@Getter
	@Setter
	private String issuerAppData;
	@Expose 
	@SerializedName("BOT_RND")
	@Getter
	@Setter
	private String RND;
	@Expose
	@SerializedName("BOT_TR_ID")
	@Getter
	@Setter
	private String transactionId;
	@Expose
	@SerializedName("BOT_RCPT_NO")
	@Getter
	@Setter
	private String rcptNo;
	@Expose
	@SerializedName("BOT_TRX_DATE")
	@Getter
	@Setter
	private String trxDate;
	@Expose
	@SerializedName("BOT_TSI")
	@Getter
	@Setter
	private String TSI;
	@Expose
	@SerializedName("BOT_TVR")
	@Getter
	@Setter
	private String TVR; 
	@Expose
	@SerializedName("BOT_AMT_OTHER")
	@Getter
	@Setter
	private String amountOther; 
	@Expose
	@SerializedName("BOT_RC")
	@Getter
	@Setter
	private String RC;
	
	/**
	 * Assigns eleven of the thirteen fields and leaves transactionId and rcptNo null; unless they
	 * are set afterwards, they are absent from getSetVars.
	 */
	public BeginOfflineTrxMessage(String aC1, String aTC, String cID1,
			String cVMRes, String issuerAppData, String rND, String trxDate,
			String tSI, String tVR, String amountOther, String rC) {
		super();
		this.AC1 = aC1;
		this.ATC = aTC;
		this.CID1 = cID1;
		this.CVMRes = cVMRes;
		this.issuerAppData = issuerAppData;
		RND = rND;
		this.trxDate = trxDate;
		this.TSI = tSI;
		this.TVR = tVR;
		this.amountOther = amountOther;
		this.RC = rC;
	}
	
	/**
	 * Unlike the field constructor, this copies all thirteen fields, including transactionId and
	 * rcptNo. With a null source, the base constructor is still called with null and nothing here
	 * is set.
	 */
	public BeginOfflineTrxMessage(BeginOfflineTrxMessage message) {
		super(message);
		if(message == null) return;
		
		this.AC1 = message.AC1;
		this.ATC = message.ATC;
		this.CID1 = message.CID1;
		this.CVMRes = message.CVMRes;
		this.issuerAppData = message.issuerAppData;
		this.RND = message.RND;
		this.transactionId = message.transactionId;
		this.rcptNo = message.rcptNo;
		this.trxDate = message.trxDate;
		this.TSI = message.TSI;
		this.TVR = message.TVR;
		this.amountOther = message.amountOther;
		this.RC = message.RC;
	}

	@Override
	public Message copy() {
		return new BeginOfflineTrxMessage(this);
	}
	
	// One SetVar per non-null field, keyed by its serialized name
	public List<CommandAction.SetVar> getSetVars(){
		// Entries are appended in a fixed order that differs from the declaration order, with
		// BOT_AMT_OTHER second and BOT_TR_ID, BOT_RCPT_NO and BOT_RC last. A message with only AC1
		// and RC set yields [BOT_AC1, BOT_RC], and one with no fields set yields an empty list,
		// never null. The keys are literals here, so renaming a @SerializedName does not change
		// them.
		List<CommandAction.SetVar> setVars = new ArrayList<CommandAction.SetVar>();
		if(getAC1() != null)
			setVars.add(new CommandAction.SetVar("BOT_AC1", getAC1()));
		if(getAmountOther() != null)
			setVars.add(new CommandAction.SetVar("BOT_AMT_OTHER", getAmountOther()));
		if(getATC() != null)
			setVars.add(new CommandAction.SetVar("BOT_ATC", getATC()));
		if(getCID1() != null)
			setVars.add(new CommandAction.SetVar("BOT_CID1", getCID1()));
		if(getCVMRes() != null)
			setVars.add(new CommandAction.SetVar("BOT_CVM_RES", getCVMRes()));
		if(getIssuerAppData() != null)
			setVars.add(new CommandAction.SetVar("BOT_IAPPD", getIssuerAppData()));
		if(getRND() != null)
			setVars.add(new CommandAction.SetVar("BOT_RND", getRND()));
		if(getTrxDate() != null)
			setVars.add(new CommandAction.SetVar("BOT_TRX_DATE", getTrxDate()));
		if(getTSI() != null)
			setVars.add(new CommandAction.SetVar("BOT_TSI", getTSI()));
		if(getTVR() != null)
			setVars.add(new CommandAction.SetVar("BOT_TVR", getTVR()));
		if(getTransactionId() != null)
			setVars.add(new CommandAction.SetVar("BOT_TR_ID", getTransactionId()));
		if(getRcptNo() != null)
			setVars.add(new CommandAction.SetVar("BOT_RCPT_NO", getRcptNo()));
		if(getRC() != null)
			setVars.add(new CommandAction.SetVar("BOT_RC", getRC()));
		return setVars;
	}


	
	
}
