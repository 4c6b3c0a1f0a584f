/*
 * Abstract checked base exception; every AE-prefixed exception extends it, so one catch clause
 * handles them all.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public abstract class AEException extends Exception {
	private static final long serialVersionUID = -3332941834962402528L;

	public AEException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AEException(String msg) {
		super(msg);
	}

}
