/*
 * Checked AEException subtype for formula-variable errors, built from a message and, when there is
 * one, the underlying cause.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public class AEFormulaVariableException extends AEException {
	private static final long serialVersionUID = 4154641607750394090L;

	public AEFormulaVariableException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AEFormulaVariableException(String msg) {
		super(msg);
	}

}
