/*
 * Wraps a single PIN block string, sent under the JSON key PINBLOCK, with a copy constructor that
 * copy() relies on.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@NoArgsConstructor
public class EnterPinMessage extends Message {
	
	@Expose
	@SerializedName("PINBLOCK")
	@Getter
	@Setter
    private String pinblock;
	
	public EnterPinMessage(String pinblock) 
	{
		super();
		this.pinblock = pinblock;
	}
	
	/**
	 * A null source leaves pinblock null after the base constructor has been given null.
	 */
	public EnterPinMessage(EnterPinMessage enterPinMessage) {
		super(enterPinMessage);
		if(enterPinMessage == null)
			return;
		
		pinblock = enterPinMessage.pinblock;
	}
	
	@Override
	public Message copy() {
		return new EnterPinMessage(this);
	}
		
}
