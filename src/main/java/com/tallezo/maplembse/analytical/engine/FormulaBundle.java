package com.tallezo.maplembse.analytical.engine;

import com.tallezo.maplembse.analytical.engine.exceptions.AEException;
import com.tallezo.maplembse.analytical.engine.exceptions.AESyntaxException;

import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;

/**
 * FormulaBundle is a semantic record which builds the relationship between the formula instance, the formula string and
 * the map of variable objects and their variable names.
 * <p>
 * Note that the FormulaString is an infix notation formula
 * e.g. a = b + c - (c - d); where
 * a, b, and c are atom elements and are defined in the map by an instance object which is used to uniquely identify
 * the variable in the formula
 */
public interface FormulaBundle {

    /**
     * Get the formula instance associated to this FormulaBundle.
     *
     * @return the formulaInstance
     */
    EObject getFormulaInstance();

    /**
     * Return the formula string associated to the formula instance of this FormulaBundle.
     *
     * @return the String infix notation formula of the formula instance
     */
    String getFormulaString();

    /**
     * Get the Map where the key represents and EObject used to identify the instance and the variable name the instance
     * represents in the formula.
     *
     * @return A Map of variables used in the formula
     */
    Map<EObject, String> getVariables();


    /**
     * Internal implementation of formula bundle instance
     * This class cannot be instantiate outside of the static inner class FormulaBuilder
     * See class {@link FormulaBundle.FormulaBuilder}
     */
    class FormulaImpl implements FormulaBundle {
        /**
         * Holds references as given. The variable map is not copied, so removals by a handler are
         * seen by its creator.
         */
        private EObject formulaInstance;
        private String formula;
        private Map<EObject, String> variableMap;

        /**
         * Private, so instances come only from FormulaBuilder.newInstance, which can reach it as a
         * member of the same interface.
         */
        private FormulaImpl(EObject element, String formula, Map<EObject, String> variableMap) {
            this.formulaInstance = element;
            this.formula = formula;
            this.variableMap = variableMap;
        }

        @Override
        public EObject getFormulaInstance() {
            return this.formulaInstance;
        }

        @Override
        public String getFormulaString() {
            return this.formula;
        }

        @Override
        public Map<EObject, String> getVariables() {
            return this.variableMap;
        }
    }

    /**
     * The static factory of FormulaBundle instances
     */
    class FormulaBuilder {
        /**
         * Creates a new instance of FormulaBundle
         *
         * @param element the formula instance
         * @param formula a valid string in infix notation representing the given formula instance e.g "a=b+c-(c-d)"
         * @param map     A map which defines the elements in the formula string,
         *                the key - a formula element (instance, elementCount is equivalent to an atomic variable in a formula)
         *                the value - the String representing the formula element in the formula String
         * @return an instance of FormulaBundle
         * @throws NullPointerException     if any of the given parameters are null
         * @throws AESyntaxException        if the formula is empty or the map has no entries
         */
        public static FormulaBundle newInstance(EObject element, String formula, Map<EObject, String> map) throws AEException {
            // Null arguments fail fast with NullPointerException before any other check.
            Objects.requireNonNull(element);
            Objects.requireNonNull(formula);
            Objects.requireNonNull(map);

            // Only emptiness is checked here. A missing "=" or unknown names are rejected later by
            // DefaultFormulaHandlerImpl.
            if (formula.isEmpty()) {
                throw new AESyntaxException(element + " has not formula.");
            }
            // An empty map is rejected because a formula needs at least its output variable.
            if (map.entrySet().isEmpty()) {
                throw new AESyntaxException(element + " has not variables elements.");
            }
            return new FormulaImpl(element, formula, map);
        }
    }

}
