/*
 * Unchecked exception with no message, thrown when nearest-node lookup precedes the tree build.
 */
package com.galralin.map.exception;

public class KdTreeNotBuildException extends RuntimeException {
}
