package com.tallezo.maplembse.analytical.engine;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Tracks AnalyticalFactory services through OSGi and hands out one cached engine per target name.
 * The factory list and engine cache are static, so every registry instance shares them.
 */
public class AnalyticalRegistry implements ServiceListener {
    
    public static final Logger LOGGER = Logger.getLogger(AnalyticalRegistry.class);

    private final BundleContext context;

    // A singleton list of Analytical Factories
    private static List<AnalyticalFactory> analyticalFactories = new CopyOnWriteArrayList<>();

    /**
     * Limits serviceChanged to events for services published under the AnalyticalFactory interface
     * name.
     */
    private static final String SERVICE_LISTENER_FILTER = "(objectClass=" + AnalyticalFactory.class.getName() + ")";

    /**
     * Private constructor used by the newInstance() method
     *
     * @param context The OSGi bundle context
     */
    private AnalyticalRegistry(BundleContext context) {
        this.context = context;
    }

    /**
     * Private method used at the creation of an instance of {@link AnalyticalRegistry} to publish an already registered
     * {@link AnalyticalFactory} and also start a service listener so that new services are processed by the listener.
     */
    private void publishService() {
        try {
            // Snapshots factories registered before this registry existed. The listener added
            // below only sees later changes.
            Collection<ServiceReference<AnalyticalFactory>> srs = context.getServiceReferences(AnalyticalFactory.class, null);
            
            for (ServiceReference<AnalyticalFactory> sr : srs) {
                AnalyticalFactory factory = context.getService(sr);
                analyticalFactories.add(factory);
            }
        } catch (InvalidSyntaxException e) {
            LOGGER.error(e);
        }

        // A failure here is only logged. The registry then keeps the snapshot and never sees later
        // registrations or removals.
        try {
            context.addServiceListener(this, SERVICE_LISTENER_FILTER);
        } catch (InvalidSyntaxException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Create a new instance of {@link AnalyticalRegistry}
     *
     * @param context The OSGi bundle context
     * @return A new instance of {@link AnalyticalRegistry}
     */
    public static AnalyticalRegistry newInstance(BundleContext context) {
        AnalyticalRegistry registry = new AnalyticalRegistry(context);
        registry.publishService();
        return registry;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.ServiceListener#serviceChanged(org. osgi.framework.ServiceEvent)
     */
    @Override
    public void serviceChanged(ServiceEvent event) {
        ServiceReference<?> sr = event.getServiceReference();
        // Services not implementing AnalyticalFactory are ignored. MODIFIED events fall through
        // the switch without effect.
        Object service = context.getService(sr);

        if (!(service instanceof AnalyticalFactory)) {
            return;
        }

        AnalyticalFactory factory = (AnalyticalFactory) service;
        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                analyticalFactories.add(factory);
                break;
            case ServiceEvent.UNREGISTERING:
                analyticalFactories.remove(factory);
                // The engine cached for its target must not outlive the factory.
                synchronized (AnalyticalRegistry.class) {
                    engines.remove(factory.getTarget());
                }
                break;
        }
        // Only a registration keeps the service in use; other events release the get above.
        if (event.getType() != ServiceEvent.REGISTERED) {
            context.ungetService(sr);
        }
    }

    /**
     * Caches engines by target name. A HashMap allows the null key, so the default engine is
     * cached under null like any other.
     */
    private static Map<String, AnalyticalEngine> engines = new HashMap<>();

    public static synchronized AnalyticalEngine getEngine(String name) {
        
        // A cached engine is returned as is, so every caller asking for the same name shares one
        // engine and its worksheet state.
        if (engines.containsKey(name)) {
            return engines.get(name);
        }
        for (AnalyticalFactory af : analyticalFactories) {
            
            // Objects.equals lets a null name match a factory whose target is null, such as
            // DefaultAnalyticalFactory.
            if (Objects.equals(af.getTarget(), name)) {
                AnalyticalEngine engine = af.create();
                // A null name is expected to resolve only to the default implementation.
                assert name != null || engine instanceof DefaultAnalyticalEngineImpl;
                engines.put(name, engine);
                return engine;
            }
        }
        // A miss is not cached, so later calls search the factory list again.
        LOGGER.info("Unsupported engine " + name);
        return null;
    }
}
