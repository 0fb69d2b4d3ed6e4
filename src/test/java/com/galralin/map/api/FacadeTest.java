/*
 * Drives Facade end to end on a five-node network read from text. Before every test the graph,
 * shortest-path search, grid index and map matching are rebuilt in that order. The tests then
 * check nearest-node lookup against a brute-force scan, routing and its cache, near-edge ranking,
 * both matchers, and the exceptions for calls made out of order. The last test reaches the same
 * services through Graph and MapMaptching directly.
 */
package com.galralin.map.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galralin.map.algo.CachedAstar;
import com.galralin.map.algo.KdTree;
import com.galralin.map.algo.MapMaptching;
import com.galralin.map.base.Constant;
import com.galralin.map.base.Pair;
import com.galralin.map.base.Utils;
import com.galralin.map.exception.GraphNotBuildException;
import com.galralin.map.exception.GridNotBuildedException;
import com.galralin.map.exception.KdTreeNotBuildException;
import com.galralin.map.exception.MapMatchingNotBuildException;
import com.galralin.map.exception.ShortestPathAlgoNotBuildException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Network (lat lon in degrees): 0 (0, 0) - 1 (0, .002) - 2 (0, .004) along the equator, 3 (.002, .002)
 * north of 1, a long way round from 0 to 2 through (-.003, .002), and a one-way road from 2 to the
 * dead end 4 (.002, .004).
 */
public class FacadeTest {
    /**
     * Each line holds a node's id, lat and lon.
     */
    static final String NODES = "0 0 0\n1 0 0.002\n2 0 0.004\n3 0.002 0.002\n4 0.002 0.004\n";
    /**
     * Each line holds an edge's id, start node, end node, figure count and that many lat lon
     * pairs. Edges 2k and 2k + 1 run both ways along one road; only edge 8 has no reverse.
     */
    static final String EDGES = "0 0 1 2 0 0 0 0.002\n1 1 0 2 0 0.002 0 0\n"
            + "2 1 2 2 0 0.002 0 0.004\n3 2 1 2 0 0.004 0 0.002\n"
            + "4 1 3 2 0 0.002 0.002 0.002\n5 3 1 2 0.002 0.002 0 0.002\n"
            + "6 0 2 3 0 0 -0.003 0.002 0 0.004\n7 2 0 3 0 0.004 -0.003 0.002 0 0\n"
            + "8 2 4 2 0 0.004 0.002 0.004\n";
    // east along 0-1, then north along 1-3
    static final List<GeoPoint> TRAJECTORY = Arrays.asList(new GeoPoint(-0.00004, 0.00128, 0),
            new GeoPoint(-0.00012, 0.00166, 8), new GeoPoint(0.00064, 0.002, 16), new GeoPoint(0.00086, 0.00196, 24));

    Facade facade;

    /**
     * The strings here are plain ASCII, so getBytes yields the same bytes whatever the default
     * charset.
     */
    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Runs before every test, so each test starts with an empty path cache; every build needs the
     * graph first, as the out-of-order test shows.
     */
    @Before
    public void build() {
        facade = new Facade();
        facade.buildGraph(text(NODES), text(EDGES));
        facade.buildShortestPathAlgo();
        facade.buildGridIndex(4);
        facade.buildMapMatching(4);
    }

    /**
     * Flattens a path to lat, lon pairs so a whole route compares in one assertArrayEquals.
     */
    static double[] coords(Node[] path) {
        double[] res = new double[path.length * 2];
        for (int i = 0; i < path.length; i++) {
            res[2 * i] = path[i].lat;
            res[2 * i + 1] = path[i].lon;
        }
        return res;
    }

    /**
     * Edge ids in list order, so rankings and matches compare as integer lists.
     */
    static List<Integer> ids(List<Edge> edges) {
        List<Integer> res = new ArrayList<>();
        for (Edge e : edges) res.add(e.id);
        return res;
    }

    @Test
    public void nearestAgreesWithPlainScan() {
        // The fixed seed keeps the 300 nodes and 100 queries the same on every run.
        Random random = new Random(7);
        StringBuilder nodes = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            nodes.append(i).append(' ').append(random.nextDouble()).append(' ').append(random.nextDouble()).append('\n');
        }
        Facade f = new Facade();
        // No edges are given, since the tree is built from nodes alone.
        f.buildGraph(text(nodes.toString()), text(""));
        f.buildKdTree();
        for (int q = 0; q < 100; q++) {
            // the last queries lie outside the nodes' square
            double lat = q < 90 ? random.nextDouble() : 1 + q / 10.0, lon = q < 90 ? random.nextDouble() : -q / 50.0;
            double best = Double.MAX_VALUE;
            for (Node n : f.graph.nodes) best = Math.min(best, Utils.dist(lat, lon, n.lat, n.lon));
            KdTree.Point p = f.nearest(lat, lon);
            Node n = f.graph.nodes.get(p.id);
            // Compares distances, not ids, with zero tolerance: two nodes at the same distance may
            // both be right, but the tree must find the exact minimum.
            assertEquals(best, Utils.dist(lat, lon, n.lat, n.lon), 0);
        }
    }

    @Test
    public void queryTakesShorterRouteAndOneWayOnlyForward() {
        // The equator road is 0.004 long, while the detour through (-0.003, .002) is two legs of
        // about 0.0036 each, so the route takes the equator; node 1's point appears twice in the
        // result.
        assertArrayEquals(new double[] {0, 0, 0, 0.002, 0, 0.002, 0, 0.004}, coords(facade.query(0, 2)), 0);
        assertArrayEquals(new double[] {0, 0.004, 0.002, 0.004}, coords(facade.query(2, 4)), 0);
        // Edge 8 is one-way, so from the dead end 4 nothing is reachable: the path is empty and
        // the length is Constant.INF.
        assertEquals(0, facade.query(4, 2).length);
        assertEquals(Constant.INF, facade.shortestPathAlgo.query(4, 2), 0);
        // A query from a node to itself also yields an empty path.
        assertEquals(0, facade.query(1, 1).length);
    }

    @Test
    public void repeatedQueryIsAnsweredFromCache() {
        // The cast exposes shorestPairCache.
        CachedAstar astar = (CachedAstar) facade.shortestPathAlgo;
        assertEquals(0.004, astar.query(0, 2), 1e-12);
        // Planting 42 under the same key proves the next query reads the cache instead of
        // searching.
        astar.shorestPairCache.put(new Pair<>(0, 2), 42.0);
        assertEquals(42.0, astar.query(0, 2), 0);
        // Both queries and the put use the key (0, 2), and Pair compares by value, so the cache
        // holds one entry.
        assertEquals(1, astar.shorestPairCache.size());
    }

    @Test
    public void nearEdgesComeNearestFirstAndAllWhenTooManyAsked() {
        // The point lies 0.0001 east of road 1-3, so edges 4 and 5 tie as nearest and only their
        // set is checked.
        List<Edge> near = facade.getNearEdges(0.0015, 0.0021, 3);
        assertEquals(new HashSet<>(Arrays.asList(4, 5)), new HashSet<>(ids(near).subList(0, 2)));
        assertEquals(3, near.size());
        // east of every figure, where the column lies past the grid: edge 8 at lon .004 is nearest
        assertEquals(8, facade.getNearEdges(0.0018, 0.0045, 1).get(0).id);
        // Asking for 100 of the 9 edges returns all of them, still ordered by distance in metres.
        List<Edge> all = facade.getNearEdges(0.0015, 0.0021, 100);
        assertEquals(9, all.size());
        for (int i = 1; i < all.size(); i++) {
            assertTrue(Utils.distM(0.0015, 0.0021, all.get(i - 1)) <= Utils.distM(0.0015, 0.0021, all.get(i)));
        }
    }

    @Test
    public void nearestMatchingTakesEachPointsNearestEdge() {
        // Each match must be as close as the brute-force nearest edge; distances are compared
        // because a road's two directions tie.
        List<Edge> matched = facade.nearestMatching(TRAJECTORY);
        for (int i = 0; i < TRAJECTORY.size(); i++) {
            GeoPoint p = TRAJECTORY.get(i);
            double best = Double.MAX_VALUE;
            for (Edge e : facade.graph.edges) best = Math.min(best, Utils.distM(p.lat, p.lon, e));
            assertEquals(best, Utils.distM(p.lat, p.lon, matched.get(i)), 1e-9);
        }
        // a point with no edge nearby gets null, and the others still match
        assertNull(facade.nearestMatching(Arrays.asList(TRAJECTORY.get(0), new GeoPoint(1, 1, 8))).get(1));
    }

    /**
     * Edges 0 and 4 run 0 to 1 and 1 to 3, the trajectory's direction, while their twins 1 and 5,
     * equally near, run the other way.
     */
    @Test
    public void hmmMatchingFollowsTheRoadsInTravelDirection() {
        // 9: every edge is a candidate
        assertEquals(Arrays.asList(0, 0, 4, 4), ids(facade.hmmMatching(TRAJECTORY, 9)));
    }

    @Test
    public void queriesBeforeTheirBuildAndBuildsBeforeGraphThrow() {
        // Nothing is built yet: each query throws its own exception, and each build throws
        // GraphNotBuildException until buildGraph has run.
        Facade f = new Facade();
        assertThrows(KdTreeNotBuildException.class, () -> f.nearest(0, 0));
        assertThrows(ShortestPathAlgoNotBuildException.class, () -> f.query(0, 1));
        assertThrows(GridNotBuildedException.class, () -> f.getNearEdges(0, 0, 1));
        assertThrows(MapMatchingNotBuildException.class, () -> f.nearestMatching(TRAJECTORY));
        assertThrows(MapMatchingNotBuildException.class, () -> f.hmmMatching(TRAJECTORY, 2));
        assertThrows(GraphNotBuildException.class, f::buildKdTree);
        assertThrows(GraphNotBuildException.class, f::buildShortestPathAlgo);
        assertThrows(GraphNotBuildException.class, () -> f.buildGridIndex(4));
        assertThrows(GraphNotBuildException.class, () -> f.buildMapMatching(4));
    }

    @Test
    public void graphsOwnIndexAndCacheServeMapMaptching() {
        // Builds the grid index and shortest-path search on Graph itself rather than through
        // Facade.
        Graph graph = facade.graph;
        graph.buildGridIndex(4);
        graph.buildShortestPathAlgorithm();
        // The point lies 0.0001 north of road 1-2, so edges 2 and 3 tie as nearest.
        List<Edge> near = graph.getNearEdges(0.0001, 0.0031, 9);
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), new HashSet<>(ids(near).subList(0, 2)));
        assertEquals(8, graph.getNearEdges(0.0018, 0.0045, 1).get(0).id);

        MapMaptching matcher = new MapMaptching(graph);
        List<Edge> nearest = matcher.nearestMatching(TRAJECTORY);
        // edges 2k and 2k + 1 are the two directions of one road
        assertEquals(Arrays.asList(0, 4), Arrays.asList(nearest.get(0).id / 2 * 2, nearest.get(3).id / 2 * 2));
        assertNull(matcher.nearestMatching(Arrays.asList(TRAJECTORY.get(0), new GeoPoint(1, 1, 8))).get(1));
        assertEquals(Arrays.asList(0, 0, 4, 4), ids(matcher.hmmMatching(TRAJECTORY, 9)));
        // north from beside node 1: the route to edge 5's start counts in metres, as the offsets do
        assertEquals(Arrays.asList(4, 4), ids(matcher.hmmMatching(
                Arrays.asList(new GeoPoint(0.0001, 0.0015, 0), new GeoPoint(0.0019, 0.0023, 8)), 9)));

        // Graph.shortestPathLength keeps a cache keyed by Pair as well, so the planted 42 comes
        // back for (0, 2).
        assertEquals(0.004, graph.shortestPathLength(0, 2), 1e-12);
        graph.shorestPairCache.put(new Pair<>(0, 2), 42.0);
        assertEquals(42.0, graph.shortestPathLength(0, 2), 0);
    }
}
