package com.galralin.map.api;

import com.google.common.collect.Lists;
import com.galralin.map.base.Constant;
import com.galralin.map.base.Utils;

import java.util.List;

/**
 * Directed road edge from node sId to node eId (indices in Graph.nodes); figures is its polyline,
 * from the start node to the end node.
 */
public class Edge {
	public int id;
	public int sId;
	public int eId;
	public List<Figure> figures = Lists.newArrayList();

	public static class Figure {
		public double lat;
		public double lon;
	}

	/**
	 * Length of the polyline in degrees, as Utils.dist measures it.
	 */
	public double len() {
		double len = 0;
		for (int i = 0; i < figures.size() - 1; i++) {
			len += Utils.dist(figures.get(i).lat, figures.get(i).lon, figures.get(i + 1).lat, figures.get(i + 1).lon);
		}
		return len;
	}

	/**
	 * Length of the polyline in metres, scaled as Utils.distM scales.
	 */
	public double lenM() {
		return len() * Constant.GEO_SCALE;
	}
}
