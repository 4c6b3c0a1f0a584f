package com.tallezo.maplembse.analytical.engine;

import com.tallezo.maplembse.analytical.engine.exceptions.AEException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;

/**
 * One formula's view in an engine. It exposes the output, the required inputs, and links from
 * inputs to other handlers' outputs.
 */
public interface FormulaHandler {

    /**
     * The unique Id of the formulaHandler instance correspond to the formula row in the worksheet
     *
     * @return the unique Id of the formulaHandler
     */
    int getId();

    /**
     * Get the formulaBundle associated to this {@link FormulaHandler}
     * @return the formulaBundle {@link FormulaBundle} associated to this {@link FormulaHandler}
     */
    FormulaBundle getFormulaBundle();

    /**
     * Get the formula instance associated to this {@link FormulaBundle} and therefore to this {@link FormulaHandler}
     * @return the formula instance associated
     */
    default EObject getFormulaInstance() { 
        return getFormulaBundle().getFormulaInstance();
    }

    /**
     * Get the calculated formula result value for the given inputs in orders where the inputs order is represented by the
     * return of the method getOrderedRequiredInputVariables
     *
     * @return the result of the calculation of the inputs
     */
    Object getResult(Object... inputs) throws AEException;

    /**
     * Get the calculated formula result value using the current values available or inputs/linked variables.
     * @return the result of the calculation (as Object)
     */
    Object getResult() throws AEException;

    /**
     * Retrieves the only input variables that are required as input for the formula.
     *
     * @return list of ordered inputs variables required to evaluate the formula except the linked variables 
     */
    List<EObject> getOrderedRequiredInputVariables() throws AEException;

    /**
     * Retrieves input variables for the formula.
     * @return list of inputs variables of the formula
     */
    default List<EObject> getInputVariables() throws AEException {
        EObject output = getOutputVariable();
        // Uses equals against the output, so every other key of the bundle's map counts as an
        // input, linked or not.
        return getFormulaBundle().getVariables().keySet()
        .stream()
        .filter(variable -> !output.equals(variable))
        .collect(Collectors.toList());
    }

    /**
     * Retrieves input variables that must correspond to other calculations 
     * (correspond to formula instance)
     * @return list of all the linked variables required to evaluate the formula except output
     */
    default List<EObject> getLinkedVariables() throws AEException {
        // Linked variables are the inputs that getOrderedRequiredInputVariables leaves out, i.e.
        // those with an input handler set.
        List<EObject> result = new ArrayList<>(getInputVariables());
        result.removeAll(getOrderedRequiredInputVariables());
        return result;
    }

    /**
     * Gets the element that is affected by the formula, it is in other words the output variable of the formula to be
     * calculated.
     *
     * @return the variable Object affected by the formula
     * @throws AEException if the formula has no output variable
     */
    EObject getOutputVariable() throws AEException;

    /**
     * Retrieves the given input formula handler for the given formula variable
     *
     * @return {@link FormulaHandler}
     */
    FormulaHandler getInputFormulaHandler(EObject variable);

    /**
     * Sets the input formula handler for the given formula variable
     *
     * @param formulaHandler the formula handler providing the value of the variable
     */
    void setInputFormulaHandler(EObject variable, FormulaHandler formulaHandler);

    /**
     * Check if the given variable has an associated formulaHandler.
     * Same than calling getInputFormulaHandler(variable) != null
     * @param variable The variable input to check for associated formula handler
     * @return true if a formulaHandler has already been associate to the given variable (linked)
     */
    default boolean hasFormulaHandler(EObject variable) {
        return getInputFormulaHandler(variable) != null;
    }

    default Class<?> getTypeReturn() {
        // The default claims every result is a Double.
        return Double.class;        
    }

    /**
     * Check if there are circular dependencies
     * @return false if there is no circular dependency
     * @throws AEException if a circular dependency is found
     */
    boolean isThereCircularDependency() throws AEException;

}
