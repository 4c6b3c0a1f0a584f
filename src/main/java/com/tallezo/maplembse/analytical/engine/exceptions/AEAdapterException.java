/*
 * Checked AEException subtype for adapter errors, built from a message alone or with a wrapped
 * cause.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public class AEAdapterException extends AEException {
	private static final long serialVersionUID = -1577463292108308848L;

	public AEAdapterException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AEAdapterException(String msg) {
		super(msg);
	}

}
