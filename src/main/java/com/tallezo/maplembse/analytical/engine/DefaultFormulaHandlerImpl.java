package com.tallezo.maplembse.analytical.engine;

import com.ibm.trinity.spreadsheet.excel.Range;
import com.ibm.trinity.spreadsheet.excel.Worksheet;
import com.tallezo.maplembse.analytical.engine.exceptions.AEArithmeticException;
import com.tallezo.maplembse.analytical.engine.exceptions.AECircularDependencyException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEFormulaVariableException;
import com.tallezo.maplembse.analytical.engine.exceptions.AEIllegalStateException;
import com.tallezo.maplembse.analytical.engine.exceptions.AESyntaxException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

/**
 * Implementation of {@link FormulaHandler}
 * in worksheet will be used to perform the calculations
 * <p>
 */
public class DefaultFormulaHandlerImpl implements FormulaHandler {

    public static final Logger LOGGER = Logger.getLogger(DefaultFormulaHandlerImpl.class);

    /**
     * Columns are REFERENCE_COL plus an offset, e.g. output is 10 + 2 = 12 and the first input is
     * 10 + 3 = 13.
     */
    private static final int REFERENCE_COL = 10;
    private static final int OFFSET_ERROR_FLAGS = 0;
    private static final int OFFSET_FORMULA = 1;
    private static final int OFFSET_OUTPUT = 2;
    private static final int OFFSET_INPUT = 3;

    private static final int HEADER_ROW = 1;
    private static final int OUTPUT_SPLIT_INDEX = 0;
    private static final int FORMULA_SPLIT_INDEX = 1;
    private static final int MAX_FORMULA_SPLITS = 2;
    private static final String DELIMITER = "=";

    private int id;
    private FormulaBundle formulaBundle;
    private Worksheet worksheet;
    private LinkedHashMap<EObject, FormulaHandler> inputFormulaHandlers;
    private Object result;
    private String outputVariableName;
    private Range outputCell;

    /**
     * Constructor of {@link DefaultFormulaHandlerImpl}
     *
     * @param id           the id of the formula
     * @param formulaBundle the {@link FormulaBundle} associated to this {@link FormulaHandler}
     * @param worksheet    the current worksheet, excel worksheet used to perform calculations
     * @throws AEException if the formula cannot be set up in the worksheet
     */
    public DefaultFormulaHandlerImpl(int id, FormulaBundle formulaBundle, Worksheet worksheet) throws AEException {
        // Rows 1 and below are rejected. The engine's counter starts at 2, which matches this
        // lower bound.
        if (id <= HEADER_ROW) {
            throw new IllegalArgumentException();
        }
        Objects.requireNonNull(formulaBundle);
        Objects.requireNonNull(worksheet);
        this.id = id;
        this.worksheet = worksheet;
        // outputCell and formulaBundle must be set before initFormulaInWorkSheet, which uses both.
        this.outputCell = worksheet.getCells(id, REFERENCE_COL + OFFSET_OUTPUT);
        this.formulaBundle = formulaBundle;
        this.inputFormulaHandlers = new LinkedHashMap<>();
        initFormulaInWorkSheet();
    }

    /**
     * The unique Id of the formula which match the rowWithFormula at runtime in the worksheet
     */
    @Override
    public int getId() {
        return this.id;
    }

    /**
     * Get the formulaBundle associated to this {@link FormulaHandler}
     *
     * @return the formulaBundle associated to this {@link FormulaHandler}
     */
    @Override
    public FormulaBundle getFormulaBundle() {
        return this.formulaBundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EObject getOutputVariable() throws AEException {
        if (this.outputVariableName == null || this.outputVariableName.isEmpty()) {
            throw new AEFormulaVariableException(this + " does not have an output yet");
        }
        // init has already checked that outputVariableName is a map value, and
        // removeUnusedVariables keeps it. If the map lost it later, get() would throw
        // NoSuchElementException.
        Optional<Map.Entry<EObject, String>> match = this.formulaBundle.getVariables().entrySet()
                .stream().filter(entry -> entry.getValue().equals(this.outputVariableName))
                .findFirst();

        return match.get().getKey();
    }

    @Override
    public List<EObject> getOrderedRequiredInputVariables() throws AEException {
        EObject output = getOutputVariable();
        // Required inputs are the non-output variables with no linked input handler. Linked ones
        // take their value from another handler's output cell.
        List<EObject> requiredInputs = getFormulaBundle().getVariables().keySet()
                .stream()
                .filter(v -> (v != output))
                .filter(v -> getInputFormulaHandler(v) == null)
                .collect(Collectors.toList());
        // Sorting by toString fixes the order callers must use for getResult(inputs). This order
        // is independent of the input column order in getCellMap.
        requiredInputs.sort(Comparator.comparing(Object::toString));
        return requiredInputs;
    }

    /**
     * Get the calculated formula result value for the given inputs in orders where the inputs order is represented by the
     * return of the method getOrderedRequiredInputVariables
     *
     * @return the result of the calculation of the inputs
     */
    @Override
    public Object getResult(Object... inputs) throws AEException {
        // The inputs array must match the required variables one to one. A null array or wrong
        // count is rejected before any cell is written.
        if (inputs == null || getOrderedRequiredInputVariables().size() != inputs.length) {
            throw new AEFormulaVariableException(
                    "The inputs do not match what is expexted for " + getFormulaBundle().getFormulaString());
        }

        List<EObject> variables = getOrderedRequiredInputVariables();
        for (EObject variable : variables) {
            int index = variables.indexOf(variable);
            // Inputs are written by variable lookup, so array order (sorted) and column order (map
            // order) need not agree.
            getCellMap().get(variable).setValue(inputs[index]);
        }

        // Tolerating 0 lets no real error type pass. A non-numeric ERROR.TYPE result also maps
        // to 0 and passes.
        checkErrors(outputCell, 0);
        this.result = outputCell.getValue();
        return this.result;
    }

    /**
     * Get the calculated formula result value based on the cell values available in the worksheet.
     *
     * @return the result of the calculation of the for the known cell values in the worksheet
     */
    @Override
    public Object getResult() throws AEException {
        // Stays null until getResult(inputs) has stored a value. A cell that evaluates to null
        // also ends up here.
        if (this.result == null) {
            throw new AEIllegalStateException("Result is null or the getResult with inputs has not being called before this one.");
        }
        return this.result;
    }

    /**
     * Init the formula handled by the current handler in the worksheet
     *
     * @throws AEException if the formulaString associated to the formula bundle is not a valid formula
     *                     or cannot be written to the worksheet
     */
    private void initFormulaInWorkSheet() throws AEException {
        String formulaString = getFormulaBundle().getFormulaString();

        // Text without "=" has no left-hand side, so no output variable can be named.
        if (!formulaString.contains(DELIMITER)) {
            throw new AESyntaxException(AnalyticalEngineMessages.SYNTAX1.toString());
        }

        // The split limit of 2 keeps any later "=" in the right-hand side, e.g. "a=b=c" gives "a"
        // and "b=c".
        String[] splits = formulaString.split(DELIMITER, MAX_FORMULA_SPLITS);
        this.outputVariableName = splits[OUTPUT_SPLIT_INDEX].trim();

        if (this.outputVariableName == null || this.outputVariableName.isEmpty()
                || !getFormulaBundle().getVariables().values().contains(this.outputVariableName)) { //output variable needs to be an var
            LOGGER.info("Unable to find the output variable for the formula " + getFormulaBundle().getFormulaString());
            throw new AEFormulaVariableException(AnalyticalEngineMessages.SYNTAX1.toString());
        }

        // The expression is normalized and prefixed with "=" before tokenizing, so bracketed calls
        // are all seen as "(".
        formulaString = prepareFormulaString(splits[FORMULA_SPLIT_INDEX]);
        Set<String> variableNames = tokenizer(formulaString);

        if (!getFormulaBundle().getVariables().values().containsAll(variableNames)) {
            LOGGER.info("Unable to find some of the input variable for the " + getFormulaBundle().getFormulaString());
            throw new AEFormulaVariableException(AnalyticalEngineMessages.SYNTAX1.toString());
        }

        // This must run before getInputVariables and getCellMap. The cell map is built once, and
        // dropped variables must not get a column.
        removeUnusedVariables(variableNames);

        for (EObject variable : getInputVariables()) {
            String variableName = this.getFormulaBundle().getVariables().get(variable);
            // The name is matched literally, and only where no letter, digit, "_" or "." touches it,
            // so "b" matches neither inside "bc" nor inside "a.b". Stripping "$" turns an
            // absolute address such as "$M$2" into "M2".
            formulaString = formulaString.replaceAll("(?<![\\w.])" + Pattern.quote(variableName) + "(?![\\w.])",
                    getCellMap().get(variable).getAddress().replaceAll("\\$", ""));
        }

        // Column 11 keeps the unprepared right-hand side as text. Only the output cell holds the
        // evaluated formula.
        this.worksheet.getCells(this.id, REFERENCE_COL + OFFSET_FORMULA).setValue(splits[FORMULA_SPLIT_INDEX]);

        try {
            this.outputCell.setValue(formulaString);
            // Error type 2 is tolerated while the inputs are still empty. Any failure here
            // is rethrown as MSG2.
            checkErrors(this.outputCell, 2);
        } catch (Exception e) {
            throw new AEIllegalStateException(AnalyticalEngineMessages.MSG2.toString(), e);
        }
    }

    /**
     * This method checks the minimum info necessary to consider that we can execute the associated formula.
     * 
     * @throws AEException if the cell holds an error other than the tolerated one
     */
    private void checkErrors(Range cell, double toleratedErrorType) throws AEException {

        // Rows 2 to 4 of column 10 are scratch cells shared by every handler on this worksheet and
        // overwritten on each check.
        Range ref = worksheet.getCells(2, REFERENCE_COL + OFFSET_ERROR_FLAGS);
        ref.setValue("=" + cell.getAddress());

        Range isErrorCell = worksheet.getCells(3, REFERENCE_COL + OFFSET_ERROR_FLAGS);
        isErrorCell.setValue("=ISERROR(" + ref.getAddress() + ")");

        Range errorTypeCell = worksheet.getCells(4, REFERENCE_COL + OFFSET_ERROR_FLAGS);
        errorTypeCell.setValue("=ERROR.TYPE(" + ref.getAddress() + ")");
        
        Object errorType = errorTypeCell.getValue();

        boolean hasError = (boolean) isErrorCell.getValue();
        if (hasError) {
            // A non-Double error type is treated as 0.
            double error = errorType instanceof Double ? (double) errorType : 0D;
            if (Double.compare(error, toleratedErrorType) == 0) {
                // tolerated error type
            } else if (Double.compare(error, 2) == 0) { // Wrong type of operand
                throw new AEArithmeticException("Arithmetic error happened in " + getFormulaBundle().getFormulaInstance());
            } else {
                throw new AEIllegalStateException(AnalyticalEngineMessages.MSG2.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThereCircularDependency() throws AEException {
        // This never returns true. A detected circular reference is reported only by the
        // exception.
        if (this.worksheet.getCircularReference() != null) {
            throw new AECircularDependencyException(AnalyticalEngineMessages.MSG2.toString());
        }
        return false;
    }

    /**
     * Prepare the formula string by substituting the parentheses: "[", "]", "{", "}" with "(" and ")"
     * and prefixing it with "="
     *
     * @param formula the right-hand side of the formula
     * @return the formula ready to be set in a cell
     */
    private static final String prepareFormulaString(String formula) {
        // Example: " max{b, c[1]}" becomes "= max(b, c(1))".
        String result = formula.replaceAll("\\[", "(").replaceAll("\\{", "(").replaceAll("\\]", ")")
                .replaceAll("\\}", ")");
        return "=" + result;
    }


    private final Map<EObject, Range> cellMap = new HashMap<>();

    private Map<EObject, Range> getCellMap() throws AEException {
        // The map is built once on first use. With no inputs it stays empty and is rebuilt, still
        // empty, each call.
        if (!cellMap.isEmpty()) {
            return cellMap;
        }

        // Inputs get consecutive columns from 13 in getInputVariables order, e.g. two inputs take
        // 13 and 14.
        int col = REFERENCE_COL + OFFSET_INPUT;
        try {
            for (EObject variable : getInputVariables()) {
                Range cell = worksheet.getCells(id, col);
                cellMap.put(variable, cell);
                col++;
            }
        } catch (Exception e) {
            throw new AEIllegalStateException(AnalyticalEngineMessages.MSG2.toString(), e);
        }

        return cellMap;
    }

    /**
     * Retrieves the input formula handler from input variable
     */
    @Override
    public FormulaHandler getInputFormulaHandler(EObject variable) {
        return this.inputFormulaHandlers.get(variable);
    }

    /**
     * setInputFormulaHandler, add the inputFormulaHandler for the given variable, this maps to a formula handler which
     * provides the result of the defined formula of the variable a link in the chain of evaluation
     */
    @Override
    public void setInputFormulaHandler(EObject variable, FormulaHandler formulaHandler) {
        // The handler is stored before the cell is written, so the variable counts as linked even
        // if writing fails. That failure is only logged.
        this.inputFormulaHandlers.put(variable, formulaHandler);
        try {
            this.getCellMap().get(variable)
                    .setValue("=" + this.worksheet.getCells(formulaHandler.getId(), REFERENCE_COL + OFFSET_OUTPUT).getAddress());
        } catch (Exception e) {
            LOGGER.info(AnalyticalEngineMessages.MSG2.toString(), e);
        }
    }

    /**
     * Matches an identifier starting with a letter, optionally followed by an opening bracket that
     * marks a function call.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_.]*[\\(\\{\\[]?");

    /**
     * A Tokenizer for the given formula string to extract the inputs variables of the formula taking care of the fact that
     * there may be static functions included in the formula
     *
     * @param str the formula string
     * @return A Set list containing the variable names in the formula
     */
    public static Set<String> tokenizer(String str) {
        Set<String> variables = new HashSet<>();
        Matcher matcher = IDENTIFIER_PATTERN.matcher(str);

        while (matcher.find()) {
            // Tokens ending in a bracket are function names and are skipped, e.g. "SUM(b, c.d)"
            // yields {"b", "c.d"}.
            if (!(matcher.group().contains("(") || matcher.group().contains("{") || matcher.group().contains("["))) {
                variables.add(matcher.group());
            }
        }

        return variables;
    }

    /**
     * Iterates over a copy of the key set so entries can be removed from the live map.
     */
    private void removeUnusedVariables(Set<String> variableNames) {
        Set<EObject> variables = new HashSet<>(this.getFormulaBundle().getVariables().keySet());
        for (EObject var : variables) {
            String name = this.getFormulaBundle().getVariables().get(var);
            if (variableNames.contains(name)) {
                continue;
            }
            if (name.equals(outputVariableName)) { // is one of the outputs
                continue;
            }
            // This mutates the bundle's own map, which is the same map object passed to
            // FormulaBuilder.newInstance.
            this.getFormulaBundle().getVariables().remove(var);
        }
    }
}
