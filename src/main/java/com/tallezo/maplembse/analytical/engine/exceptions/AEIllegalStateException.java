/*
 * Checked AEException subtype for illegal-state errors; the two-argument constructor keeps the
 * original throwable as its cause.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public class AEIllegalStateException extends AEException {
	private static final long serialVersionUID = -4654383151982958987L;

	public AEIllegalStateException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AEIllegalStateException(String msg) {
		super(msg);
	}

}
