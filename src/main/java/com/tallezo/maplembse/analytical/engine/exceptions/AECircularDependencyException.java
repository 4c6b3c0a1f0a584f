/*
 * Checked AEException subtype for circular dependencies, carrying a message and, optionally, the
 * throwable that triggered it.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public class AECircularDependencyException extends AEException {
	private static final long serialVersionUID = -8413475873930656912L;

	public AECircularDependencyException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AECircularDependencyException(String msg) {
		super(msg);
	}

}
