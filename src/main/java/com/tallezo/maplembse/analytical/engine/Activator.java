package com.tallezo.maplembse.analytical.engine;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the bundle: registers the {@link DefaultAnalyticalFactory} as an {@link AnalyticalFactory}
 * service and creates the {@link AnalyticalRegistry} that hands out the engines.
 */
public class Activator implements BundleActivator {

    private AnalyticalRegistry registry;

    @Override
    public void start(BundleContext context) throws Exception {
        context.registerService(AnalyticalFactory.class, new DefaultAnalyticalFactory(), null);
        registry = AnalyticalRegistry.newInstance(context);
    }

    /**
     * Removes the registry's service listener, which must not outlive the bundle's context.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        context.removeServiceListener(registry);
    }

}
