package com.galralin.map.api;

import com.galralin.map.algo.AStar;
import com.galralin.map.algo.CachedAstar;
import com.galralin.map.algo.GridIndex;
import com.galralin.map.algo.KdTree;
import com.galralin.map.algo.MapMatching;
import com.galralin.map.exception.GraphNotBuildException;
import com.galralin.map.exception.GridNotBuildedException;
import com.galralin.map.exception.KdTreeNotBuildException;
import com.galralin.map.exception.MapMatchingNotBuildException;
import com.galralin.map.exception.ShortestPathAlgoNotBuildException;

import java.io.InputStream;
import java.util.List;

/**
 * Each query method throws its module's not-built exception until the matching build method has
 * run. Every builder except buildGraph throws GraphNotBuildException until buildGraph has finished
 * at least once.
 */
public class Facade {
	/**
	 * Module Graph: provide map query and traversal
	 */
	boolean isGraphBuilded = false;
	public Graph graph;
	public void buildGraph(InputStream nodeIS, InputStream edgeIS) {
		graph = new Graph();
		graph.loadNode(nodeIS);
		graph.loadEdge(edgeIS);
		// The flag is set only after both streams have loaded, so on a first build a load that
		// throws leaves every other builder refusing to run.
		isGraphBuilded = true;
	}
	
	/**
	 * Module KdTree: provide nearest which query the nearest node to given location
	 */
	boolean isKdTreebuilded = false;
	public KdTree kdTree;
	public void buildKdTree() {
		if (!isGraphBuilded) {
			throw new GraphNotBuildException();
		}
		kdTree = new KdTree(graph);
		isKdTreebuilded = true;
	}
	public KdTree.Point nearest(double lat, double lon) {
		if (!isKdTreebuilded) {
			throw new KdTreeNotBuildException();
		}
		return kdTree.nearest(lat, lon);
	}

	/**
	 * Module AStar: provide `query` which return the shortest path given two location 
	 */
	boolean isShortestPathAlgoBuilded;
	public AStar shortestPathAlgo;
	public void buildShortestPathAlgo() {
		if (!isGraphBuilded) {
			throw new GraphNotBuildException();
		}
		// A CachedAstar is stored under the AStar type, and query goes through it.
		shortestPathAlgo = new CachedAstar(graph);
		isShortestPathAlgoBuilded = true;
	}
	/**
	 *  query the shortest path 
	 * @return a list of nodes, which is shortest path given two locations
	 */
	public Node[] query(int s, int t) {
		if (!isShortestPathAlgoBuilded) {
			throw new ShortestPathAlgoNotBuildException();
		}
		return shortestPathAlgo.findPath(s, t);
	}
	
	/**
	 * Module GridIndex: provide gridIndex in order to query nearby edges given location 
	 */
	boolean isGridIndexBuilded;
	public GridIndex gridIndex;
	public void buildGridIndex(int gridPartition) {
		if (!isGraphBuilded) {
			throw new GraphNotBuildException();
		}
		// gridPartition is passed straight to GridIndex and sets the grid resolution used by
		// getNearEdges.
		gridIndex = new GridIndex(graph, gridPartition);		
		isGridIndexBuilded = true;
	}
	public List<Edge> getNearEdges(double lat, double lon, int k) {
		if (!isGridIndexBuilded) {
			throw new GridNotBuildedException();
		}
		return gridIndex.getNearEdges(lat, lon, k);
	}
	
	/**
	 * Module MapMatching: map matching a trajectory to the path 
	 */
	boolean isMapMatchingBuilded;
	public MapMatching mapMatching;
	public void buildMapMatching (int gridPartition) {
		if (!isGraphBuilded) {
			throw new GraphNotBuildException();
		}
		// MapMatching receives its own gridPartition and the graph. It does not depend on
		// buildGridIndex having run.
		mapMatching = new MapMatching(graph, gridPartition);		
		isMapMatchingBuilded = true;
	}
	public List<Edge> nearestMatching (List<GeoPoint> trajectory) {
		if (!isMapMatchingBuilded) {
			throw new MapMatchingNotBuildException();
		}
		return mapMatching.nearestMatching(trajectory);		
	}
	public List<Edge> hmmMatching (List<GeoPoint> trajectory, int k) {
		if (!isMapMatchingBuilded) {
			throw new MapMatchingNotBuildException();
		}
		return mapMatching.hmmMatching(trajectory, k);		
	}
}
