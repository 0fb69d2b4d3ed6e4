/*
 * Unchecked exception with no message, thrown when near-edge lookup precedes the grid build.
 */
package com.galralin.map.exception;

public class GridNotBuildedException extends RuntimeException {
}
