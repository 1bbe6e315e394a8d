/*
 * Holds a paper state and a list of per-field results, each Result carrying an id, a value and a
 * secure entry under its own JSON keys. Copying is deep: the list and every Result are rebuilt, so
 * the copy can be changed without touching the source.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@NoArgsConstructor
public class ExecFormMessage extends Message{
	
	@Getter
	@Setter
	@Expose
	@SerializedName("PAPER_STATE")
    private String paperState;
	
	@Getter
	@Setter
	@Expose
	@SerializedName("RESULTS")
	private List<Result> resultsList;
	
	public static @Data class Result
	{
		public Result() {}
		
		/**
		 * Expects a non-null source: a null r throws NullPointerException, which also applies to
		 * null elements in a list being copied.
		 */
		public Result(Result r) 
		{
			resultId = r.resultId;
			resultValue = r.resultValue;
			resultSecure = r.resultSecure;
		}
		
		@Expose
		@SerializedName("RESULT_ID")
		private String resultId;
		
		@Expose
		@SerializedName("RESULT_VALUE")
		private String resultValue;
		
		@Expose
		@SerializedName("RESULT_SECURE")
		private String resultSecure;
	}
	
	public ExecFormMessage(ExecFormMessage execFormMessage) {
		super(execFormMessage);
		if(execFormMessage == null)
			return;
		
		paperState = execFormMessage.paperState;

		if(execFormMessage.resultsList != null)
		{
			resultsList = new ArrayList<Result>();
			
			for(Result r:execFormMessage.resultsList)
				resultsList.add(new Result(r));
		}
	}

	@Override
	public Message copy() {
		return new ExecFormMessage(this);
	}

}
