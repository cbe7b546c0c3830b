/*
 * Declares a class with no fields or methods in the helper package.
 */
package com.belvidex.model.helper;

public class GoogleHelper {
}
