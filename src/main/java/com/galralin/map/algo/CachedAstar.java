/*
 * Memoises AStar.query results per ordered (source, target) pair in a public map, so repeated
 * distance lookups between the same nodes skip the search. Unreachable results are stored too, as
 * Constant.INF.
 */
package com.galralin.map.algo;

import com.google.common.collect.Maps;
import com.galralin.map.api.Graph;
import com.galralin.map.base.Pair;

import java.util.Map;

/**
 * Add cache machinery to AStar
 * 
 */
public class CachedAstar extends AStar {

    public CachedAstar(Graph graph) {
        super(graph);
    }

    public Map<Pair<Integer, Integer>, Double> shorestPairCache 
        = Maps.newHashMap();

    @Override
    public double query(int sId, int tId) {
        // A cache hit depends on Pair's equals and hashCode, because a new key object is built for
        // every lookup. The order matters, so (a, b) and (b, a) are separate entries.
        Double dist = shorestPairCache.get(new Pair<Integer, Integer>(sId, tId));
        if (dist != null)
            return dist;
        dist = super.query(sId, tId);
        // Nothing in this class removes entries, so the map grows with every distinct pair
        // queried.
        shorestPairCache.put(new Pair<Integer, Integer>(sId, tId), dist);
        LOG.info("Query shortestPath bewteen {} to {}, length = {}", sId, tId, dist);
        return dist;
    }

}
