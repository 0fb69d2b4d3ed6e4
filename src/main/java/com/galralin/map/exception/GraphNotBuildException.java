/*
 * Unchecked exception with no message, thrown when a build runs before the graph.
 */
package com.galralin.map.exception;

public class GraphNotBuildException extends RuntimeException {
}
