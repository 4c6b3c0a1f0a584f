/*
 * Empty class with no members that extends only Object.
 */
package com.tallezo.maplembse.analytical.engine.exceptions;

public class AnalyticalEngineException {

}
