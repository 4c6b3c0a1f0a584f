package com.tallezo.maplembse.analytical.engine;

/**
 * The Default Factory for the implementation of {@link AnalyticalEngine} {@link DefaultAnalyticalEngineImpl}
 */
public class DefaultAnalyticalFactory implements AnalyticalFactory {

    @Override
    public String getTarget() {
        // A null target is what getEngine(null) matches to select this default engine.
        return null;
    }

    @Override
    public AnalyticalEngine create() {
        return new DefaultAnalyticalEngineImpl();
    }

}
