package com.tallezo.maplembse.analytical.engine;

import com.ibm.trinity.spreadsheet.excel.Worksheet;
import com.tallezo.maplembse.analytical.engine.exceptions.AEException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEIllegalStateException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default implementation of {@link AnalyticalEngine}, build for Excel 
 * in worksheet will be used to perform the calculations and
 * retrieve the result for each formula handler. This implementation
 * is the one that will be used by default if no other registered implementation.
 * <p>
 */
public class DefaultAnalyticalEngineImpl implements AnalyticalEngine {

    private Worksheet worksheet;
    private AtomicInteger idGenerator;

    @Override
    public FormulaHandler getFormulaHandler(FormulaBundle formulaBundle) throws AEException {
        // setMetadata must have supplied a worksheet first.
        if (worksheet == null) {
            throw new AEIllegalStateException("Worksheet not found.");
        }
        return new DefaultFormulaHandlerImpl(getId(), formulaBundle, worksheet);
    }

    @Override
    public void setMetadata(Object metadata) throws AEException {
        if (!(metadata instanceof Worksheet)) {
            throw new AEIllegalStateException("Worksheet not found.");
        }
        // Each new worksheet restarts the counter, so handler rows begin again at 2.
        worksheet = (Worksheet) metadata;
        idGenerator = new AtomicInteger(1); // first generated id is 2
    }

    @Override
    public boolean checkLicense() throws AEException {
        return true;
    }

    /**
     * Each call yields the next row, 2, 3, 4 and so on, one worksheet row per formula handler.
     */
    private int getId() {
        assert idGenerator != null;
        return idGenerator.incrementAndGet();
    }

}
