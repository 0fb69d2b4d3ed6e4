/*
 * Mutable holder that lets a method return extra results through its arguments.
 */
package com.galralin.map.base;

public class ValueBox<T> {
	public T value;
}
