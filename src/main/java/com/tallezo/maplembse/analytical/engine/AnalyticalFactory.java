package com.tallezo.maplembse.analytical.engine;

/**
 * The Factory service
 */
public interface AnalyticalFactory {

    /**
     * Returns target of the factory
     *
     * @return target
     */
    String getTarget();

    /**
     * Returns a new analyticalEngine,
     *
     * @return {@link AnalyticalEngine}
     */
    AnalyticalEngine create();

}
