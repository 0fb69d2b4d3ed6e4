/*
 * Unchecked exception with no message, thrown when either matcher runs before its build.
 */
package com.galralin.map.exception;

public class MapMatchingNotBuildException extends RuntimeException {
}
