/*
 * Checks Utils geometry on hand-built edges: distance from a point to a polyline, projection onto
 * it with the perpendicular distance and the length from the edge's start to the foot, and the
 * crossing of two lines. Expected metres are degree distances scaled by Constant.GEO_SCALE.
 */
package com.galralin.map.base;

import static org.junit.Assert.assertEquals;

import com.galralin.map.api.Edge;
import com.galralin.map.api.GeoPoint;

import edu.princeton.cs.algorithms.Point2D;

import org.junit.Test;

public class UtilsTest {
    static final double G = Constant.GEO_SCALE;

    /**
     * Adds one figure per lat, lon pair in order; the node ids stay at zero.
     */
    static Edge edge(double... latLon) {
        Edge edge = new Edge();
        for (int i = 0; i < latLon.length; i += 2) {
            Edge.Figure figure = new Edge.Figure();
            figure.lat = latLon[i];
            figure.lon = latLon[i + 1];
            edge.figures.add(figure);
        }
        return edge;
    }

    @Test
    public void distMToEdgeIsPerpendicularOnTheSegmentElseToNearestFigure() {
        Edge edge = edge(0, 0, 0, 0.002);
        // The foot of (0.001, 0.0005) lies inside the segment, so the distance is the lat offset
        // 0.001; the other two points lie past an end and measure to that figure, sqrt(2) times
        // 0.001.
        assertEquals(0.001 * G, Utils.distM(0.001, 0.0005, edge), 1e-6);
        assertEquals(Math.sqrt(2) * 0.001 * G, Utils.distM(0.001, 0.003, edge), 1e-6);
        assertEquals(Math.sqrt(2) * 0.001 * G, Utils.distM(-0.001, -0.001, edge), 1e-6);
    }

    @Test
    public void projectGivesFootDistVerticalAndDistLeftAlongTheEdge() {
        Edge edge = edge(0, 0, 0, 0.002, 0.002, 0.002);
        ValueBox<Double> vertical = new ValueBox<>();
        ValueBox<Double> left = new ValueBox<>();

        // foot on the second segment
        Point2D foot = Utils.project(new GeoPoint(0.001, 0.0025, 0), edge, vertical, left);
        assertEquals(0.001, foot.x(), 1e-12);
        assertEquals(0.002, foot.y(), 1e-12);
        // The foot (0.001, 0.002) is 0.0005 from the point, and reaching it takes 0.002 along the
        // first segment plus 0.001 along the second, 0.003 in all.
        assertEquals(0.0005 * G, vertical.value, 1e-6);
        assertEquals(0.003 * G, left.value, 1e-6);

        // beyond the last figure
        foot = Utils.project(new GeoPoint(0.003, 0.003, 0), edge, vertical, left);
        assertEquals(0.002, foot.x(), 1e-12);
        assertEquals(0.002, foot.y(), 1e-12);
        // Past the last figure the foot clamps to it, so vertical is sqrt(2) times 0.001 and the
        // length to the foot is the whole edge, 0.004.
        assertEquals(Math.sqrt(2) * 0.001 * G, vertical.value, 1e-6);
        assertEquals(0.004 * G, left.value, 1e-6);
    }

    @Test
    public void intersectPointOfTwoLines() {
        // The diagonals of the square from (0,0) to (2,2) cross at its centre (1, 1).
        Point2D p = Utils.intersectPoint(new Point2D(0, 0), new Point2D(2, 2), new Point2D(0, 2), new Point2D(2, 0));
        assertEquals(1, p.x(), 1e-12);
        assertEquals(1, p.y(), 1e-12);
        // the crossing lies beyond segment AB and on the extension of CD
        p = Utils.intersectPoint(new Point2D(0, 0), new Point2D(4, 2), new Point2D(6, -1), new Point2D(6, 1));
        // The lines are extended: y = x / 2 meets x = 6 at (6, 3).
        assertEquals(6, p.x(), 1e-12);
        assertEquals(3, p.y(), 1e-12);
    }
}
