/*
 * Exercises the engine the way a host drives it, through the OSGi registry, against a fresh
 * worksheet for every test. One Felix framework is started for the whole class, and its context is
 * used to register extra factories under other targets. Helpers create one model element per name,
 * build formula handlers from a formula string and variable names, and feed named inputs in the
 * order the handler asks for them. The tests cover engine lookup, worksheet row numbering, formula
 * bundle and handler refusals, evaluation, variable queries, chaining of handlers and cycle
 * detection.
 */
package com.tallezo.maplembse.analytical.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.trinity.spreadsheet.excel.Worksheet;
import com.tallezo.maplembse.analytical.engine.exceptions.AEArithmeticException;
import com.tallezo.maplembse.analytical.engine.exceptions.AECircularDependencyException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEFormulaVariableException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEIllegalStateException;
import com.tallezo.maplembse.analytical.engine.exceptions.AESyntaxException;

import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The jobs of the engine, run as the host runs them: Felix starts the Activator once for all tests,
 * since the registry's lists are static.
 */
public class AnalyticalEngineTest {

    /**
     * Shared by all tests and set once in startFramework; the context is also the one that
     * register uses.
     */
    private static Framework framework;
    private static BundleContext context;

    /**
     * Per-test state: JUnit makes a new instance for each test, so elements starts empty every
     * time.
     */
    private AnalyticalEngine engine;
    private Worksheet worksheet;
    private final Map<String, EObject> elements = new HashMap<>();

    @BeforeClass
    public static void startFramework() throws Exception {
        framework = Example.startFramework();
        context = framework.getBundleContext();
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(0);
    }

    @Before
    public void newWorksheet() throws AEException {
        // A null target gives the default engine, and engineLookup shows it is one instance across
        // calls, so giving it a new worksheet here is what restarts handler ids at 2.
        engine = AnalyticalRegistry.getEngine(null);
        worksheet = new Worksheet();
        engine.setMetadata(worksheet);
    }

    /** The model element of that name, the same one for every formula of a test. */
    private EObject element(String name) {
        // The formula string itself is used as the name of the formula's instance element, so a
        // test can fetch it again with element(formula).
        return elements.computeIfAbsent(name, n -> EcoreFactory.eINSTANCE.createEObject());
    }

    private FormulaHandler handler(String formula, String... names) throws AEException {
        Map<EObject, String> variables = new HashMap<>();
        for (String name : names) {
            variables.put(element(name), name);
        }
        // The map passed in is mutable because the handler may drop entries for names the formula
        // never uses, as handlerWritesItsOwnRow checks.
        return engine.getFormulaHandler(FormulaBundle.FormulaBuilder.newInstance(element(formula), formula, variables));
    }

    /** The result for the named inputs, given in getOrderedRequiredInputVariables order. */
    private Object result(FormulaHandler handler, Map<String, Object> inputs) throws AEException {
        // Each ordered variable is turned back into its name through the bundle's map, then into
        // that name's input; a name missing from inputs becomes null.
        return handler.getResult(handler.getOrderedRequiredInputVariables().stream()
                .map(v -> inputs.get(handler.getFormulaBundle().getVariables().get(v))).toArray());
    }

    /** A factory for another target, registered as a second bundle would. */
    private static ServiceRegistration<AnalyticalFactory> register(String target) {
        // An anonymous subclass that only changes getTarget, so the registry files it under
        // another target.
        return context.registerService(AnalyticalFactory.class, new DefaultAnalyticalFactory() {
            @Override
            public String getTarget() {
                return target;
            }
        }, null);
    }

    @Test
    public void startRegistersDefaultFactoryAndRegistry() throws Exception {
        List<Object> factories = context.getServiceReferences(AnalyticalFactory.class, null).stream()
                .map(context::getService).collect(Collectors.toList());
        // An exact class check rather than instanceof, so only the Activator's plain factory
        // counts and not the subclasses made by register.
        assertTrue(factories.stream().anyMatch(f -> f.getClass() == DefaultAnalyticalFactory.class));
        assertTrue(AnalyticalRegistry.getEngine(null) instanceof DefaultAnalyticalEngineImpl);
    }

    @Test
    public void engineLookup() {
        assertSame(AnalyticalRegistry.getEngine(null), AnalyticalRegistry.getEngine(null));
        ServiceRegistration<AnalyticalFactory> registration = register("other");
        AnalyticalEngine other = AnalyticalRegistry.getEngine("other");
        assertTrue(other instanceof DefaultAnalyticalEngineImpl);
        // Each target gets its own engine, not a shared one.
        assertFalse(other == AnalyticalRegistry.getEngine(null));
        registration.unregister();
    }

    @Test
    public void engineLookupMisses() {
        // Registered and withdrawn at once, so "gone" is a target that existed and no longer does.
        register("gone").unregister();
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures the registry's log output, so the test can check what a miss writes.
        AnalyticalRegistry.LOGGER.addAppender(appender);
        assertNull(AnalyticalRegistry.getEngine("gone"));
        assertNull(AnalyticalRegistry.getEngine("unknown"));
        AnalyticalRegistry.LOGGER.removeAppender(appender);
        // Only the never-registered target's message is checked.
        assertTrue(log.toString().contains("Unsupported engine unknown"));
    }

    @Test
    public void worksheetRestartsRows() throws AEException {
        // The first handler on a worksheet gets id 2 and the next one gets 3.
        assertEquals(2, handler("a = b", "a", "b").getId());
        assertEquals(3, handler("c = b", "c", "b").getId());
        engine.setMetadata(new Worksheet());
        assertEquals(2, handler("a = b", "a", "b").getId());
        assertTrue(engine.checkLicense());
    }

    @Test
    public void worksheetRefusals() {
        ServiceRegistration<AnalyticalFactory> registration = register("fresh");
        AnalyticalEngine fresh = AnalyticalRegistry.getEngine("fresh");
        registration.unregister();
        // The engine was taken before its factory was withdrawn, and it refuses both a String as
        // metadata and a handler request, each with AEIllegalStateException.
        assertThrows(AEIllegalStateException.class, () -> fresh.setMetadata("a worksheet"));
        assertThrows(AEIllegalStateException.class, () -> fresh.getFormulaHandler(null));
    }

    @Test
    public void formulaBundleKeepsItsParts() throws AEException {
        // A mutable copy, so assertSame can check that the bundle keeps this very map object.
        Map<EObject, String> variables = new HashMap<>(Map.of(element("a"), "a"));
        FormulaBundle bundle = FormulaBundle.FormulaBuilder.newInstance(element("f"), "a = 1", variables);
        assertSame(element("f"), bundle.getFormulaInstance());
        assertEquals("a = 1", bundle.getFormulaString());
        assertSame(variables, bundle.getVariables());
    }

    @Test
    public void formulaBundleRefusals() {
        Map<EObject, String> variables = Map.of(element("a"), "a");
        // An empty formula and an empty variable map are syntax errors, while a null formula fails
        // with NullPointerException.
        assertThrows(AESyntaxException.class, () -> FormulaBundle.FormulaBuilder.newInstance(element("f"), "", variables));
        assertThrows(AESyntaxException.class, () -> FormulaBundle.FormulaBuilder.newInstance(element("f"), "a = 1", Map.of()));
        assertThrows(NullPointerException.class, () -> FormulaBundle.FormulaBuilder.newInstance(element("f"), null, variables));
    }

    @Test
    public void handlerWritesItsOwnRow() throws AEException {
        // Takes row 2, so the handler under test gets row 3.
        handler("a = b", "a", "b");
        FormulaHandler handler = handler("x = max{b, [c]} * 2", "x", "b", "c", "unused");
        assertEquals(3, handler.getId());
        // "unused" is not in the formula, so its entry has been removed from the bundle's
        // variables.
        assertFalse(handler.getFormulaBundle().getVariables().containsValue("unused"));
        // Column 11 of the handler's row holds the text right of "=", kept verbatim with its
        // leading space.
        assertEquals(" max{b, [c]} * 2", worksheet.getCells(3, 11).getValue());
        // With b = 1 and c = 3, max(1, 3) * 2 gives 6.0, and column 12 holds that same result.
        assertEquals(6.0, result(handler, Map.of("b", 1.0, "c", 3.0)));
        assertEquals(6.0, worksheet.getCells(3, 12).getValue());
    }

    @Test
    public void handlerRefusals() {
        // A formula with no "=" fails, as do an output name not in the map and a formula name
        // missing from it.
        assertThrows(AESyntaxException.class, () -> handler("a + b", "a", "b"));
        assertThrows(AEFormulaVariableException.class, () -> handler("x = b", "a", "b"));
        assertThrows(AEFormulaVariableException.class, () -> handler("a = b + c", "a", "b"));
        // An unknown function and a malformed operator fail alike, with the MSG2 text.
        for (String formula : List.of("a = nosuchfunction(b)", "a = b +* 2")) {
            AEException e = assertThrows(AEIllegalStateException.class, () -> handler(formula, "a", "b"));
            assertEquals(AnalyticalEngineMessages.MSG2.toString(), e.getMessage());
        }
    }

    @Test
    public void evaluation() throws AEException {
        FormulaHandler handler = handler("a = b - c", "a", "b", "c");
        // 2 - 3 gives -1.0, and the no-argument getResult then returns the last result.
        assertEquals(-1.0, result(handler, Map.of("b", 2.0, "c", 3.0)));
        assertEquals(-1.0, handler.getResult());
    }

    @Test
    public void evaluationRefusals() throws AEException {
        FormulaHandler handler = handler("a = b / c", "a", "b", "c");
        // Before any evaluation, the no-argument form has nothing to return.
        assertThrows(AEIllegalStateException.class, () -> handler.getResult());
        // One value for two inputs, and a null array, are both variable errors; c = 0 is an
        // arithmetic error.
        assertThrows(AEFormulaVariableException.class, () -> handler.getResult(1.0));
        assertThrows(AEFormulaVariableException.class, () -> handler.getResult((Object[]) null));
        assertThrows(AEArithmeticException.class, () -> result(handler, Map.of("b", 1.0, "c", 0.0)));
    }

    @Test
    public void variables() throws AEException {
        FormulaHandler sum = handler("a = b + c + f + g", "a", "b", "c", "f", "g");
        FormulaHandler twice = handler("d = a * e", "d", "a", "e");
        twice.setInputFormulaHandler(element("a"), sum);
        assertSame(element("a"), sum.getOutputVariable());
        List<EObject> inputs = List.of(element("b"), element("c"), element("f"), element("g"));
        // Compared as sets, since getInputVariables promises no order.
        assertEquals(Set.copyOf(inputs), Set.copyOf(sum.getInputVariables()));
        // The required inputs come ordered by each element's toString.
        assertEquals(inputs.stream().sorted(Comparator.comparing(EObject::toString)).collect(Collectors.toList()),
                sum.getOrderedRequiredInputVariables());
        // a is linked to sum, so it drops out of twice's required inputs and only e is left.
        assertEquals(List.of(element("e")), twice.getOrderedRequiredInputVariables());
        assertEquals(List.of(element("a")), twice.getLinkedVariables());
        assertSame(sum, twice.getInputFormulaHandler(element("a")));
        assertTrue(twice.hasFormulaHandler(element("a")));
        assertFalse(twice.hasFormulaHandler(element("e")));
        assertSame(element("d = a * e"), twice.getFormulaInstance());
        // twice is the second handler built, so it has id 3.
        assertEquals(3, twice.getId());
        assertEquals(Double.class, twice.getTypeReturn());
    }

    @Test
    public void chaining() throws AEException {
        FormulaHandler sum = handler("a = b + c", "a", "b", "c");
        FormulaHandler twice = handler("d = max{a, 4} * 2", "d", "a");
        twice.setInputFormulaHandler(element("a"), sum);
        // a is the only input and it is linked, so nothing has to be passed in.
        assertTrue(twice.getOrderedRequiredInputVariables().isEmpty());
        assertEquals(5.0, result(sum, Map.of("b", 2.0, "c", 3.0)));
        // max(5, 4) * 2 gives 10.0, read from sum's last result.
        assertEquals(10.0, twice.getResult(new Object[0]));
        result(sum, Map.of("b", 10.0, "c", 3.0));
        // sum now gives 10 + 3 = 13, and twice picks it up: max(13, 4) * 2 gives 26.0.
        assertEquals(26.0, twice.getResult(new Object[0]));
    }

    @Test
    public void circularDependency() throws AEException {
        FormulaHandler first = handler("a = b + 1", "a", "b");
        FormulaHandler second = handler("b = a * 2", "b", "a");
        second.setInputFormulaHandler(element("a"), first);
        // A link in one direction only is not a cycle; once the loop is closed the check throws
        // rather than returning true.
        assertFalse(second.isThereCircularDependency());
        first.setInputFormulaHandler(element("b"), second);
        assertThrows(AECircularDependencyException.class, () -> first.isThereCircularDependency());
    }

    @Test
    public void tokenizerSkipsFunctionNames() {
        // The function name SUM is skipped, and a dotted name stays one token.
        assertEquals(Set.of("b", "c.d"), DefaultFormulaHandlerImpl.tokenizer("SUM(b, c.d)"));
    }

    @Test
    public void messages() {
        // format fills in the {0} placeholder, while toString keeps the raw pattern.
        assertTrue(AnalyticalEngineMessages.SKIP1.format("X").contains("specifications X were"));
        assertTrue(AnalyticalEngineMessages.SKIP1.toString().contains("{0}"));
    }
}
