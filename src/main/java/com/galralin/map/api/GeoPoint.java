package com.galralin.map.api;

/**
 * Trajectory point; time is in seconds.
 */
public class GeoPoint {
	public double lat;
	public double lon;
	public long time;

	public GeoPoint(double lat, double lon, long time) {
		this.lat = lat; this.lon = lon; this.time = time;
	}
}
