package com.galralin.map.algo;

import com.galralin.map.api.Graph;
import com.galralin.map.api.Node;
import com.galralin.map.base.Utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 2-d tree over the graph's nodes, split on lat and lon in turn. The tree is kept implicitly in one
 * array: the range [lo, hi) has its splitting point at the middle, the lower half on its left and
 * the upper half on its right.
 */
public class KdTree {

    public static class Point {
        // index in graph.nodes
        public int id;
        public double lat;
        public double lon;
    }

    private static final Comparator<Point> BY_LAT = Comparator.comparingDouble(p -> p.lat);
    private static final Comparator<Point> BY_LON = Comparator.comparingDouble(p -> p.lon);

    private final Point[] points;

    public KdTree(Graph graph) {
        points = new Point[graph.nodes.size()];
        for (int i = 0; i < points.length; i++) {
            Node node = graph.nodes.get(i);
            points[i] = new Point();
            points[i].id = i;
            points[i].lat = node.lat;
            points[i].lon = node.lon;
        }
        build(0, points.length, true);
    }

    private void build(int lo, int hi, boolean byLat) {
        if (hi - lo <= 1)
            return;
        Arrays.sort(points, lo, hi, byLat ? BY_LAT : BY_LON);
        int mid = (lo + hi) >>> 1;
        build(lo, mid, !byLat);
        build(mid + 1, hi, !byLat);
    }

    /**
     * The node nearest to (lat, lon) by Utils.dist, or null when the graph has no nodes.
     */
    public Point nearest(double lat, double lon) {
        return nearest(0, points.length, true, lat, lon, null);
    }

    private Point nearest(int lo, int hi, boolean byLat, double lat, double lon, Point best) {
        if (lo >= hi)
            return best;
        int mid = (lo + hi) >>> 1;
        Point p = points[mid];
        if (best == null || Utils.dist(lat, lon, p.lat, p.lon) < Utils.dist(lat, lon, best.lat, best.lon))
            best = p;
        double diff = byLat ? lat - p.lat : lon - p.lon;
        // The half on the query's side first; the other half only if the splitting line is nearer
        // than the best point so far.
        boolean lowFirst = diff < 0;
        best = lowFirst ? nearest(lo, mid, !byLat, lat, lon, best) : nearest(mid + 1, hi, !byLat, lat, lon, best);
        if (Math.abs(diff) < Utils.dist(lat, lon, best.lat, best.lon))
            best = lowFirst ? nearest(mid + 1, hi, !byLat, lat, lon, best) : nearest(lo, mid, !byLat, lat, lon, best);
        return best;
    }
}
