/*
 * Checked AEException subtype for syntax errors, carrying a message and optionally the throwable
 * that caused it.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public class AESyntaxException extends AEException {
	private static final long serialVersionUID = -1069137024291097840L;
	
	public AESyntaxException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AESyntaxException(String msg) {
		super(msg);
	}

}
