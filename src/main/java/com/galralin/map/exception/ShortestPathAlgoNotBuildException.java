/*
 * Unchecked exception with no message, thrown when a route query precedes the shortest-path build.
 */
package com.galralin.map.exception;

public class ShortestPathAlgoNotBuildException extends RuntimeException {
}
