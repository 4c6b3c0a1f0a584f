/*
 * Holds the fixed user-facing messages for worksheet evaluation; toString gives the raw text,
 * while format fills {0} placeholders through MessageFormat.
 */
package com.tallezo.maplembse.analytical.engine;

import java.text.MessageFormat;
import java.util.Objects;

public enum AnalyticalEngineMessages {
    UNEVALUATED("Unable to evaluate the current worksheet. Please check the log file."), 
    /**
     * SKIP1 and SYNTAX1 hold a {0} placeholder, so toString leaves it unfilled and format is
     * needed.
     */
    SKIP1("In the current worksheet the following  instance specifications {0} were not evaluated "), 
    SUCCESSFULL("The current worksheet was successfully evaluated."),
    MSG1("Please make sure that your current worksheet is an Instance Matrix"),
    MSG2("An unknown error occurred. Check log file for details."),
    SYNTAX1("There were problems with the formula element {0}. Check the log file for details");

    private final String message;

    AnalyticalEngineMessages(String message) {
        Objects.requireNonNull(message, "exception message required");
        this.message = message;
    }

    @Override
    public String toString() {
        return this.message;
    }

    public String format(Object... arg) {
        // For example, SYNTAX1.format("x") gives "There were problems with the formula element x.
        // Check the log file for details".
        return MessageFormat.format(this.message, arg);
    }

}
