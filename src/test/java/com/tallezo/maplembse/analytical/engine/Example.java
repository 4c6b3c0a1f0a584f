/*
 * Starts Felix with the bundle's Activator and runs two chained formulas on the default engine.
 * startFramework is shared with the tests. main gives the engine a worksheet, builds a handler for
 * each formula, links the second formula's a to the first handler, and prints each result. The
 * handlers run in list order, because the second one reads the first one's latest result.
 */
package com.tallezo.maplembse.analytical.engine;

import com.ibm.trinity.spreadsheet.excel.Worksheet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The host's part, and no more: starts Felix with the bundle's Activator, takes the default engine,
 * hands it a worksheet and evaluates "a = b + c" and "d = max{a, 4} * 2", with d's a taken from the
 * first formula.
 */
public class Example {

    /**
     * Starts Felix in-process, with the bundle's Activator started by the framework's own context.
     */
    public static Framework startFramework() throws BundleException {
        Map<String, Object> config = new HashMap<>();
        // Cache kept under target, and cleared the first time the framework is initialised.
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The Activator runs with the system bundle's context, so no bundle jar needs installing.
        config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, List.of(new Activator()));
        Framework framework = new Felix(config);
        framework.start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        Framework framework = startFramework();
        try {
            AnalyticalEngine engine = AnalyticalRegistry.getEngine(null);
            // The engine needs a worksheet before it will hand out handlers.
            engine.setMetadata(new Worksheet());

            EcoreFactory ecore = EcoreFactory.eINSTANCE;
            EObject a = ecore.createEObject(), b = ecore.createEObject(), c = ecore.createEObject();
            EObject d = ecore.createEObject();
            FormulaHandler sum = engine.getFormulaHandler(FormulaBundle.FormulaBuilder.newInstance(
                    ecore.createEObject(), "a = b + c", new HashMap<>(Map.of(a, "a", b, "b", c, "c"))));
            FormulaHandler twice = engine.getFormulaHandler(FormulaBundle.FormulaBuilder.newInstance(
                    ecore.createEObject(), "d = max{a, 4} * 2", new HashMap<>(Map.of(d, "d", a, "a"))));
            twice.setInputFormulaHandler(a, sum);

            Map<EObject, Object> inputs = Map.of(b, 2.0, c, 3.0);
            for (FormulaHandler handler : List.of(sum, twice)) {
                // b and c are given for sum; twice has no required inputs once a is linked, so it
                // gets an empty array. This prints 5.0, then max(5, 4) * 2 = 10.0.
                Object[] ordered = handler.getOrderedRequiredInputVariables().stream().map(inputs::get).toArray();
                System.out.println(handler.getFormulaBundle().getFormulaString() + " gives " + handler.getResult(ordered));
            }
        } finally {
            // Stops the framework even when a formula fails; a timeout of 0 waits until the stop
            // is complete.
            framework.stop();
            framework.waitForStop(0);
        }
    }
}
