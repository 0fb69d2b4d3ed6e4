/*
 * Finds shortest routes over the graph's directed edges with A*, using the straight-line distance
 * between node coordinates as the heuristic. The constructor groups every edge under its start
 * node once, and each search then works on fresh per-call arrays, so the shared state is read-only
 * after construction. findPath returns the route as the concatenated shape points of its edges,
 * while query returns only the length. Both expect node indices that match the positions in
 * graph.nodes.
 */
package com.galralin.map.algo;

import com.galralin.map.api.Edge;
import com.galralin.map.api.Graph;
import com.galralin.map.api.Node;
import com.galralin.map.base.Constant;
import com.galralin.map.base.Utils;

import edu.princeton.cs.algorithms.Bag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AStar {
    final static Logger LOG = LoggerFactory.getLogger(AStar.class);
    Graph graph;
    /**
     * Adjacency lists: bags[i] holds every edge whose sId is i, so a search only follows edges
     * leaving the node it expands.
     */
    @SuppressWarnings("unchecked")
    Bag<Edge>[] bags;
    List<Node> nodes;
    List<Edge> edges;

    /**
     * Requires every edge's sId to be a valid index into graph.nodes, or filling the bags fails
     * with an index error.
     */
    public AStar(Graph graph) {
        this.graph = graph;
        nodes = graph.nodes;
        edges = graph.edges;

        bags = new Bag[nodes.size()];
        for (int i = 0; i < nodes.size(); i++)
            bags[i] = new Bag<Edge>();
        for (Edge edge : edges) {
            bags[edge.sId].add(edge);
        }
    }

    /**
     * Returns an empty array when t is unreachable, because d[t] stays at Constant.INF and no
     * edges are collected. It also returns an empty array when s equals t, since preE[t] is then
     * null.
     */
    public Node[] findPath(int s, int t) {
        PriorityQueue<HeapNode> pq = new PriorityQueue<HeapNode>();
        int n = bags.length;
        double d[] = new double[n];
        for (int i = 0; i < n; i++)
            d[i] = Constant.INF;
        int from[] = new int[n];
        from[s] = -1;
        Edge preE[] = new Edge[n];
        d[s] = 0.0;
        pq.add(new HeapNode(s, d[s] + estimateDist(s, t)));
        boolean[] isClosed = new boolean[n];
        while (!pq.isEmpty()) {
            HeapNode cur = pq.poll();
            // A node can sit in the heap several times after repeated relaxations, so only the
            // first poll, which carries the lowest key, is expanded and later copies are skipped.
            if (isClosed[cur.idx])
                continue;
            isClosed[cur.idx] = true;
            // Stops as soon as the target is closed instead of draining the heap.
            if (cur.idx == t)
                break;
            for (Edge edge : bags[cur.idx]) {
                // Relaxes the edge when going through cur is shorter, pushes the neighbour again
                // with its new estimate, and records the edge so the path can be rebuilt.
                if (d[edge.eId] > d[cur.idx] + edge.len()) {
                    d[edge.eId] = d[cur.idx] + edge.len();
                    pq.add(new HeapNode(edge.eId, d[edge.eId] + estimateDist(edge.eId, t)));
                    preE[edge.eId] = edge;
                }
            }
        }
        LOG.debug("AStar distance : {}", d[t]);
        ArrayList<Edge> reverseEdge = new ArrayList<Edge>();
        int cur = t;
        // Walks predecessor edges back from t through each edge's sId until it reaches a node with
        // no recorded edge, which is the source. For example, edges 0→3 and 3→7 with t = 7 are
        // collected as [3→7, 0→3] and then reversed.
        if (d[cur] != Constant.INF)
            while (preE[cur] != null) {
                reverseEdge.add(preE[cur]);
                cur = preE[cur].sId;
            }
        Collections.reverse(reverseEdge);
        ArrayList<Node> retArr = new ArrayList<Node>();
        // Each edge adds all of its figure points in order, so the result follows the road
        // geometry rather than listing only the node positions.
        for (Edge edge : reverseEdge) {
            for (Edge.Figure edgeNode : edge.figures) {
                retArr.add(new Node(edgeNode.lat, edgeNode.lon));
            }
        }
        Node[] res = new Node[retArr.size()];
        retArr.toArray(res);
        return res;
    }

    /**
     * Runs the same search as findPath but keeps no predecessors. It returns Constant.INF when t
     * cannot be reached.
     */
    public double query(int s, int t) {
        PriorityQueue<HeapNode> pq = new PriorityQueue<HeapNode>();
        int n = bags.length;
        double d[] = new double[n];
        for (int i = 0; i < n; i++)
            d[i] = Constant.INF;
        d[s] = 0.0;
        pq.add(new HeapNode(s, d[s] + estimateDist(s, t)));
        boolean[] isClosed = new boolean[n];
        while (!pq.isEmpty()) {
            HeapNode cur = pq.poll();
            if (isClosed[cur.idx])
                continue;
            isClosed[cur.idx] = true;
            if (cur.idx == t)
                break;
            for (Edge edge : bags[cur.idx]) {
                if (d[edge.eId] > d[cur.idx] + edge.len()) {
                    d[edge.eId] = d[cur.idx] + edge.len();
                    pq.add(new HeapNode(edge.eId, d[edge.eId] + estimateDist(edge.eId, t)));
                }
            }
        }
        LOG.debug("AStar distance : {}", d[t]);
        return d[t];
    }

    /**
     * @param s t 在nodes中的下标
     */
    private double estimateDist(int s, int t) {
        // s and t index into nodes, so the heuristic uses the coordinates of the same nodes that
        // the edges' sId and eId refer to.
        return Utils.dist(nodes.get(s).lat, nodes.get(s).lon, nodes.get(t).lat, nodes.get(t).lon);
    }

    class HeapNode implements Comparable<HeapNode> {
        int idx;
        double value;

        public HeapNode(int idx, double value) {
            this.idx = idx;
            this.value = value;
        }

        @Override
        public int compareTo(HeapNode o) {
            // Orders by ascending value, so the PriorityQueue polls the node with the smallest g +
            // h first.
            return value == o.value ? 0 : value < o.value ? -1 : 1;
        }
    }
}
