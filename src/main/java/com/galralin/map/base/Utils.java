/*
 * Geometry helpers that treat latitude and longitude as flat x/y coordinates. They measure
 * point-to-point distance, the shortest distance from a point to an edge's polyline of figures,
 * and the point where a trajectory point projects onto that polyline. dist gives the straight
 * coordinate distance, and distM multiplies it by GEO_SCALE. project returns extra results through
 * ValueBox arguments. The two assertion helpers wrap fest checks for use in tests.
 */
package com.galralin.map.base;

import com.galralin.map.api.Edge;
import com.galralin.map.api.Edge.Figure;
import com.galralin.map.api.GeoPoint;

import edu.princeton.cs.algorithms.Point2D;

import org.fest.assertions.api.Assertions;

public class Utils {
	public static double sqr(double x) {
		return x*x;
	}
	public static double distM(double lat1, double lon1, double lat2, double lon2) {
		return Math.sqrt(sqr(lat1-lat2)+sqr(lon1-lon2))*Constant.GEO_SCALE;
	}
	public static double dist(double lat1, double lon1, double lat2, double lon2) {
		return Math.sqrt(sqr(lat1-lat2)+sqr(lon1-lon2));
	}
	/**
	 * The result is the smaller of two values: the distance to the nearest figure, and the
	 * perpendicular distance to any segment whose foot lies inside it. An edge with no figures
	 * returns INF.
	 */
	public static double distM(double lat, double lon, Edge edge) {
		double minDist = Constant.INF;
		for (Figure figure: edge.figures) {
			double tmpDist = Utils.distM(lat, lon, figure.lat, figure.lon);
			if (tmpDist < minDist) minDist = tmpDist;
		}
		for (int i=0; i< edge.figures.size()-1; i++) {
			Figure from = edge.figures.get(i);
			Figure to = edge.figures.get(i+1);
			// Both cosines are at most zero only when the foot of the perpendicular from the point
			// falls between from and to. A zero-length segment gives NaN here, the comparison is
			// false, and the segment is skipped.
			if (Utils.cosAng(lat, lon, from.lat, from.lon, to.lat, to.lon) <= 0
					&& Utils.cosAng(lat, lon, to.lat, to.lon, from.lat, from.lon) <= 0) {
				// corss or not checking
				// vertical from (x0, y0) to (x1, y1) :
				// x1-x0, y1-y0
				double v1x = to.lat - from.lat;
				double v1y = to.lon - from.lon;
				// (x0, y0) to (x2, y2):
				// x2-x0, y2-y0
				double v2x = lat - from.lat;
				double v2y = lon - from.lon;
				// The cross product divided by the segment length gives the perpendicular
				// distance. For example, from (0,0), to (0,2) and point (1,1) give |0*1-1*2|/2 =
				// 1.
				double dist = Math.abs((v1x*v2y - v2x*v1y) / Math.sqrt(v1x*v1x + v1y*v1y));
				dist *= Constant.GEO_SCALE;
				if (dist < minDist) minDist = dist;
			}
		}
		return minDist;
	}
	public static double cosAng(double x0, double y0, double x1, double y1, double x2, double y2) {
		double v1x = x1-x0;
		double v1y = y1-y0;
		double v2x = x2-x1;
		double v2y = y2-y1;
		return (v1x*v2x + v1y*v2y) / Math.sqrt((v1x*v1x + v1y*v1y) * (v2x*v2x + v2y*v2y));
	}
	public static Point2D intersectPoint(Point2D A, Point2D B, Point2D C, Point2D D) {
		// intersection of line AB and line CD, computed from signed areas
		double s_abc = Point2D.area2(B, C, A);
		double s_abd = Point2D.area2(B, D, A);
		double s_cda = Point2D.area2(D, A, C);
		double s_cdb = Point2D.area2(D, B, C);
		double x = (s_cda / (s_cda-s_cdb))*B.x() + (-s_cdb / (s_cda-s_cdb))*A.x();
		double y = (s_abc / (s_abc-s_abd))*D.y() + (-s_abd / (s_abc-s_abd))*C.y();
		return new Point2D(x, y);
	}
	/**
	 * Projects onto the edge and throws away the distance outputs.
	 */
	public static Point2D project(GeoPoint trajPoint, Edge edge) {
		return Utils.project(trajPoint, edge, new ValueBox<Double>(), new ValueBox<Double>());
	}
	/**
	 * The method returns the closest point on the polyline. It sets distVertical to that point's
	 * distance and distLeft to the path length from the first figure to it. With no figures it
	 * returns null, distVertical becomes INF, and distLeft is left untouched.
	 */
	public static Point2D project(GeoPoint trajPoint, Edge edge, ValueBox<Double> distVertical, ValueBox<Double> distLeft) {
		double minDist = Constant.INF;
		double lat = trajPoint.lat;
		double lon = trajPoint.lon;
		Point2D res = null;
		double distSum = 0;
		Figure formerFigure = null;
		for (Figure figure: edge.figures) {
			double tmpDist = Utils.distM(lat, lon, figure.lat, figure.lon);
			if (formerFigure != null) { 
				distSum += Utils.distM(formerFigure.lat, formerFigure.lon, figure.lat, figure.lon);
			}
			if (tmpDist < minDist) {
				minDist = tmpDist;
				res = new Point2D(figure.lat, figure.lon);
				distLeft.value = distSum;
			}
			formerFigure = figure;
		}
		distSum = 0;
		// up is caculate the distance to the node 
		// below is to the edge
		for (int i=0; i< edge.figures.size()-1; i++) {
			Figure from = edge.figures.get(i);
			Figure to = edge.figures.get(i+1);
			if (Utils.cosAng(lat, lon, from.lat, from.lon, to.lat, to.lon) <= 0
					&& Utils.cosAng(lat, lon, to.lat, to.lon, from.lat, from.lon) <= 0) {

				// corss or not checking
				// vertical from (x0, y0) to (x1, y1) :
				// x1-x0, y1-y0
				double v1x = to.lat - from.lat;
				double v1y = to.lon - from.lon;
				// (x0, y0) to (x2, y2):
				// x2-x0, y2-y0
				double v2x = lat - from.lat;
				double v2y = lon - from.lon;
				double dist = Math.abs((v1x*v2y - v2x*v1y) / Math.sqrt(v1x*v1x + v1y*v1y));
				dist *= Constant.GEO_SCALE;		
				if (dist < minDist) {
					minDist = dist;
					// The second line runs through the trajectory point in direction (v1y, -v1x),
					// which is perpendicular to the segment. The crossing is therefore the foot of
					// the perpendicular.
					res = Utils.intersectPoint(	
						new Point2D(from.lat, from.lon), 
						new Point2D(to.lat, to.lon), 
						new Point2D(lat, lon), 
						new Point2D(lat + v1y, lon - v1x));
					distLeft.value = distSum + Utils.distM(from.lat, from.lon, res.x(), res.y());
				}
			}
            // The length is added after the check, so distSum holds the polyline length up to from
            // while that segment is tested.
            distSum += Utils.distM(from.lat, from.lon, to.lat, to.lon);
		}
		distVertical.value = minDist;
		return res;
	}	
	/**
	 * Fails the test unless the two values differ by less than EPS.
	 */
	public static void isDoubleEqual(double actual, double expected) {
		Assertions.assertThat(Math.abs(actual-expected) < Constant.EPS).isTrue();
	}
	public static void isGeoDistEqual(double actual, double expected) {
		Assertions.assertThat(Math.abs(actual-expected) < 1).isTrue();
		// Accuracy is 1m
	}
}
