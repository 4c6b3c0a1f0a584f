/*
 * Checked AEException subtype for arithmetic errors; one constructor takes a message, the other a
 * message, an EMF EObject and a cause.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

import org.eclipse.emf.ecore.EObject;

public class AEArithmeticException extends AEException {
	private static final long serialVersionUID = -2087234916873735169L;

	public AEArithmeticException(final String msg,
								 final EObject formulaInstance,
								 final Throwable cause) {
		super(msg, cause);
	}
	
	public AEArithmeticException(final String msg) {
		super(msg);
	}

}
