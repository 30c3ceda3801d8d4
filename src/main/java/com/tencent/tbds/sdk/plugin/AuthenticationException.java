/*
 * A checked exception that carries only a message, thrown by authenticate when a token is refused.
 */
package com.tencent.tbds.sdk.plugin;

public class AuthenticationException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public AuthenticationException(String message) {
		super(message);
	}
}
