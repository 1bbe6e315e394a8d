/*
 * Network error codes, each with a fixed number from 1 to 18, all reported under the network
 * module. Every constant turns into a string code through code().
 */
package com.torrovik.common.exceptions;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum NetworkErrors implements ErrorCode {
	
	SOCKET_TIMEOUT(1),
	CONNECTION(2),
	SOCKET(3),
	CONNECTION_SHUTDOWN(4),
	EMPTY_RESPONSE(5),
	UNKNOWN_HOST(6),
	SSL_PEER_UNVERIFIED(7),
	SSL_HANDSHAKE(8),
	SSL_PROTOCOL(9),
	SSL(10),
	ROUTE(11),
	UNKNOWN_SERVICE(12),
	RUNTIME(13),
	NETWORK(14),
	NOT_INITIALIZED(15),
	HTTP_ERROR(16),
	JSON_SYNTAX(17),
	ARIA_INCORRECT_MAC(18)
	;
	
	private final int code;
	
	private NetworkErrors(int code){
		this.code = code;
	}

	@Override
	public ErrorModules getModuleCode() {
		return ErrorModules.MODULE_NETWORK;
	}

	@Override
	public int getValue() {
		return this.code;
	}
	
	@Override
	public String code() {
		// Module value times 1000 plus the constant's own number; for example, with a module value
		// of 3, SSL (10) gives "3010".
		return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
	}
	
	/** Get logical element of enum by name, if exists
	 * @param stringCode - incoming code
	 * @return found item of enum
	 */
	public static NetworkErrors loookup(String stringCode) {
		// Matches the constant name exactly and case-sensitively, not the numeric code; no match
		// returns null.
		for (NetworkErrors key : NetworkErrors.values()) {
			if (key.name().equals(stringCode)) {
				return key;
			}
		}
		return null;
	}

}
