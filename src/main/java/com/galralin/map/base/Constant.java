/*
 * Shared numeric constants for tolerance, sentinel distance, coordinate scaling and grid size.
 */
package com.galralin.map.base;

public class Constant {
	public static final double EPS = 1e-8;
	public static final double INF = 1e20;
	public static final double GEO_SCALE = 111195.00747992701;
	public static final int DEFAULT_GRID_PARITITON = 10;
}
