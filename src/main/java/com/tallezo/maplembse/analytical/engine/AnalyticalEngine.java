package com.tallezo.maplembse.analytical.engine;

import com.tallezo.maplembse.analytical.engine.exceptions.AEException;

/**
 * The interface to be implemented by an Analytical Engine
 */
public interface AnalyticalEngine {

    /**
     * Gets the {@link FormulaHandler} associated to a {@link FormulaBundle}
     *
     * @param formulaBundle the {@link FormulaBundle} associated to the {@link FormulaHandler}
     * @return not null {@link FormulaHandler}
     * @throws AEException in case of error on retrieving the formula handler instance
     */
    FormulaHandler getFormulaHandler(FormulaBundle formulaBundle) throws AEException;

    /**
     * DefaultAnalyticalEngineImpl accepts only a Worksheet here and throws AEIllegalStateException
     * for anything else. It must be called before getFormulaHandler.
     */
    void setMetadata(Object metadata) throws AEException;

    /**
     * DefaultAnalyticalEngineImpl always returns true.
     */
    boolean checkLicense() throws AEException;

}
