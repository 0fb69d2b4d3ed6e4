/*
 * Holds a road network read from text streams and answers the two queries that map matching needs:
 * the edges nearest a point, and the shortest-path length between two node ids. Nearest-edge
 * search uses a partition-by-partition grid over the bounding box of all edge shape points. Each
 * cell holds the edges that have a shape point in it or a segment crossing it. The search scans
 * square rings of cells outward and ranks what it finds by distance. Path lengths come from an
 * AStar built over this graph and are cached per ordered node pair. loadEdge must run before
 * buildGridIndex, buildGridIndex before getNearEdges, and buildShortestPathAlgorithm before any
 * uncached shortestPathLength.
 */
package com.galralin.map.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.galralin.map.algo.AStar;
import com.galralin.map.base.Constant;
import com.galralin.map.base.Pair;
import com.galralin.map.base.Utils;

import edu.princeton.cs.algorithms.Point2D;
import edu.princeton.cs.algorithms.Stopwatch;

import java.io.InputStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Scanner;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Graph {

    Logger LOG = LoggerFactory.getLogger(Graph.class);

    boolean isNodeLoaded;
    public List<Node> nodes;

    boolean isEdgeLoaded;
    public List<Edge> edges;

    boolean isGridIndexBuilded = false;

    Area area;
    /**
     * One set per cell, indexed row * partition + column, with the row taken from latitude and the
     * column from longitude; an edge can sit in many cells.
     */
    Set<Edge>[] grid;

    AStar shortestPathAlgo;

    /**
     * 从文件流中读取节点
     */
    public void loadNode(InputStream nodeFile) {
        LOG.info("Start Loading Node File");
        Stopwatch stopwatch = new Stopwatch();
        Scanner in = new Scanner(nodeFile);
        nodes = Lists.newArrayList();
        // Each record is an id, a latitude and a longitude. The id is read and dropped, so a
        // node's index in nodes is its position in the stream and Node.id stays 0.
        while(in.hasNext()) {
            // skip id, since it's id equal to it's index
            in.nextInt();
            double lat = in.nextDouble();
            double lon = in.nextDouble();
            nodes.add(new Node(lat, lon));
        }
        in.close();
        isNodeLoaded = true;
        LOG.info("Loaded Node File {} sec", stopwatch.elapsedTime());
    }

    /**
     * 从文件流中读取路网边集
     */
    public void loadEdge(InputStream edgeFile) {
        LOG.info("Start Loading Edge file");
        Stopwatch stopwatch = new Stopwatch();
        Scanner in = new Scanner(edgeFile);
        edges = Lists.newArrayList();
        // Each record is an id, a start node id, an end node id and a count, followed by that many
        // latitude/longitude pairs forming the polyline. A malformed token makes the Scanner
        // throw.
        while(in.hasNext()) {
            Edge edge = new Edge();
            edge.id = in.nextInt();
            edge.sId = in.nextInt();
            edge.eId = in.nextInt();
            int num = in.nextInt();
            for(int i = 0; i < num; ++i) {
                Edge.Figure figure = new Edge.Figure();
                figure.lat = in.nextDouble();
                figure.lon = in.nextDouble();
                edge.figures.add(figure);
            }
            edges.add(edge);
        }
        isEdgeLoaded = true;
        LOG.info("Loaded Edge file {} sec", stopwatch.elapsedTime());
    }

    /**
     * Build of Shortest Path Algorithm
     */
    public void buildShortestPathAlgorithm() {
        LOG.debug("Start Build Shortest Path Algorithm");
        Stopwatch stopwatch = new Stopwatch();
        shortestPathAlgo = new AStar(this);
        LOG.debug("Build Shortest Path, Used Time {} sec", stopwatch.elapsedTime());
    }

    void buildArea(int partition) {
        // The bounds start at the long extremes converted to double; with no shape points at all
        // they stay there.
        double minlat = Long.MAX_VALUE, minlon = Long.MAX_VALUE, maxlat = Long.MIN_VALUE, maxlon = Long.MIN_VALUE;
        for(Edge edge : edges) for(Edge.Figure e : edge.figures) {
            minlat = Math.min(e.lat, minlat);
            maxlat = Math.max(e.lat, maxlat);
            minlon = Math.min(e.lon, minlon);
            maxlon = Math.max(e.lon, maxlon);
        }
        area = new Area();
        area.minlat = minlat;
        area.maxlat = maxlat;
        area.minlon = minlon;
        area.maxlon = maxlon;
        area.partition = partition;
        // Must run after the bounds and partition are set, since it pads the box and derives the
        // cell sizes.
        area.refinement();
        LOG.trace("Bound Calced : minlat = {}, minlon = {}, maxlat = {}, maxlon = {}",
                minlat, minlon, maxlat, maxlon);
    }

    public int gridId(Edge.Figure figure, int size) {
        return 0;
    }


    /**
     * 将路网按经纬度建立索引(分区)到grid中
     * 网格划分区域范围通过buildGridIndex(int partition)传入
     * For Lat X-axle, for Lon Y-axle
     * @param partition 将区域分为partition*partition个网格
     */
    public void buildGridIndex(int partition) {
        Stopwatch stopwatch = new Stopwatch();
        LOG.info("Start buildGridIndex partition = {}", partition);
        buildArea(partition);

        grid = new HashSet[partition * partition];
        for(int i = 0; i < partition * partition; i ++) {
            grid[i] = new HashSet<>();
        }

        for(Edge edge : edges) {
            // for point, calc the grid it belongs
            for(int i = 0; i < edge.figures.size(); i ++) {
                // Each cell holding a shape point gets the edge; the set ignores repeats.
                Edge.Figure fig1 = edge.figures.get(i);
                int partId = area.getPartId(fig1.lat, fig1.lon);
                grid[partId].add(edge);
            }

            // for line, calc the grid it all trough
            for(int i = 0; i < edge.figures.size() - 1; ++ i) {
                Edge.Figure fig1 = edge.figures.get(i);
                Edge.Figure fig2 = edge.figures.get(i + 1);
                // [lx, rx, lonY, latY]
                int xBound1 = area.getPartId(fig1.lat, fig1.lon) / area.partition;
                int xBound2 = area.getPartId(fig2.lat, fig2.lon) / area.partition;
                int yBound1 = area.getPartId(fig1.lat, fig1.lon) % area.partition;
                int yBound2 = area.getPartId(fig2.lat, fig2.lon) % area.partition;
                if(xBound2 < xBound1) {
                    int t = xBound2; xBound2 = xBound1; xBound1 = t;
                }
                if(yBound1 > yBound2) {
                    int t = yBound1; yBound1 = yBound2; yBound2 = t;
                }

                // Steps along the axis the segment spans more of, so each step finds a range on
                // the other axis within a single strip.
                if(Math.abs(fig2.lon - fig1.lon) > Math.abs(fig2.lat - fig1.lat)) {
                    // rotate
                    // 搜索和y轴平行的边和哪个格子有交点, 使用他们在y轴垂线(x轴坐标额外加-+100)确定所在位置所在网格
                    // [ly, ry, lonX, latX]
                    int l = area.getPartId(fig1.lat, fig1.lon) % area.partition;
                    int r = area.getPartId(fig2.lat, fig2.lon) % area.partition;
                    if(r < l) { int t = l; l = r; r = t; }

                    for(int cur = l; cur <= r; cur ++) {
                        double y1 = cur * area.lonStep + area.minlon;
                        Point2D lPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(area.minlat - 100, y1), new Point2D(area.maxlat + 100, y1));
                        double y2 = (cur + 1) * area.lonStep + area.minlon;
                        Point2D rPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(area.minlat - 100, y2), new Point2D(area.maxlat + 100, y2));

                        int gridX1 = area.getPartId(lPoint.x(), lPoint.y()) / area.partition;
                        int gridX2 = area.getPartId(rPoint.x(), rPoint.y()) / area.partition;
                        gridX1 = checkAndRefine(xBound1, xBound2, gridX1);
                        gridX2 = checkAndRefine(xBound1, xBound2, gridX2);
                        if(gridX1 > gridX2) {
                            int t = gridX1; gridX1 = gridX2; gridX2 = t;
                        }

                        for(int k = gridX1; k <= gridX2; k ++) {
                            grid[k * area.partition + cur].add(edge);
                        }
                    }

                } else {
                    // normal
                    // 搜索和x轴垂直的边和哪个格子有交点, 使用他们在x轴垂线(y轴坐标额外加-+100)确定所在位置所在网格
                    // [lx, rx, lonY, latY]
                    int l = area.getPartId(fig1.lat, fig1.lon) / area.partition;
                    int r = area.getPartId(fig2.lat, fig2.lon) / area.partition;
                    if(r < l) { int t = l; l = r; r = t; }

                    for(int cur = l; cur <= r; cur ++) {
                        double x1 = cur * area.latStep + area.minlat;
                        Point2D lPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(x1, area.minlon - 100), new Point2D(x1, area.minlon + 100));
                        double x2 = (cur + 1) * area.latStep + area.minlat;
                        Point2D rPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(x2, area.minlat - 100), new Point2D(x2, area.maxlat + 100));

                        int gridY1 = area.getPartId(lPoint.x(), lPoint.y()) % area.partition;
                        int gridY2 = area.getPartId(rPoint.x(), rPoint.y()) % area.partition;
                        gridY1 = checkAndRefine(yBound1, yBound2, gridY1);
                        gridY2 = checkAndRefine(yBound1, yBound2, gridY2);
                        if(gridY2 < gridY1) {
                            int t = gridY1; gridY1 = gridY2; gridY2 = t;
                        }

                        for(int k = gridY1; k <= gridY2; k ++) {
                            grid[cur * area.partition + k].add(edge);
                        }
                    }
                }


            }
        }

        isGridIndexBuilded = true;
        LOG.info("Grid Index Builded in {} sec", stopwatch.elapsedTime());
    }

    /**
     * Clamps v into [b1, b2]; callers sort the bounds first.
     */
    private int checkAndRefine(int b1, int b2, int v) {
        if(v < b1) { v = b1; }
        if(v > b2) { v = b2; }
        return v;
    }

    /**
     * shorestPairCache
     * Key  : <SourceId, TargetId>
     * Value: Distance
     */
    public Map<Pair<Integer, Integer>, Double> shorestPairCache = Maps.newHashMap();

    /**
     * Cached by the ordered pair, so (a, b) and (b, a) are computed and stored separately; each
     * miss runs the AStar query and logs it.
     */
    public double shortestPathLength(int sId, int tId) {
        Double dist = shorestPairCache.get(new Pair<>(sId, tId));
        if(dist != null) {
            return dist;
        }
        dist = shortestPathAlgo.query(sId, tId);
        shorestPairCache.put(new Pair<>(sId, tId), dist);
        LOG.info("Query shortestPath bewteen {} to {}, length = {}", sId, tId, dist);
        return dist;
    }

    private static double sqr(double x) { return x * x; }

    /**
     * 给定点到附近numOfCandidateEdges条边限制搜索范围
     * 比较器使用点到边的欧式距离进行比较
     * @param lat 纬度
     * @param lon 经度
     * @param numOfCandidateEdges 最近边的数量
     */
    public List<Edge> getNearEdges(double lat, double lon, int numOfCandidateEdges) {
        // Ordered by Utils.distM from the query point, recomputed on every comparison; distances
        // within EPS compare equal. PriorityQueue rejects an initial capacity below 1, so
        // numOfCandidateEdges must be at least 1.
        PriorityQueue<Edge> heap = new PriorityQueue<>(numOfCandidateEdges * 2, new Comparator<Edge>() {
            @Override
            public int compare(Edge o1, Edge o2) {
                double dist1 = Utils.distM(lat, lon, o1);
                double dist2 = Utils.distM(lat, lon, o2);
                return dist1 < dist2 - Constant.EPS ? -1 : dist1 - Constant.EPS > dist2 ? 1 : 0;
            }
        });

        Set<Edge> hasAdded = new HashSet<>();

        int curGridId = area.getPartId(lat, lon); // 当前点所在的网格
        // The column is taken apart from the id, which cannot be split once it leaves the grid.
        int gy = (int) ((lon - area.minlon - Constant.EPS) / area.lonStep); // 纵坐标
        // Example: partition 4, row 2 and column 1 give id 9, so gy is 1 and gx is (9 - 1) / 4 =
        // 2.
        int gx = (curGridId - gy) / area.partition; // 横坐标

        int step = 0; // 遍历的边界
        do {
            // 传入的grid上(横纵坐标为x,y上第step层的边集合添加到heap中)
            Set<Edge> edgeToAdd = new HashSet<>();
            // Step s scans the border of the square of side 2s + 1 around (gx, gy). The first loop
            // takes the full columns gy - s and gy + s, and the second takes rows gx - s and gx +
            // s without their corners. Cells outside the grid are skipped.
            if(step >= area.partition) break;

            for(int i = -step; i <= step; i ++) {
                if(area.isLegal(i + gx) && area.isLegal(gy - step)) edgeToAdd.addAll(grid[area.index(i + gx, gy - step)]);
                if(area.isLegal(i + gx) && area.isLegal(gy + step)) edgeToAdd.addAll(grid[area.index(i + gx, gy + step)]);
            }

            for(int i = -step + 1; i <= step - 1; i ++) {
                if(area.isLegal(gx - step) && area.isLegal(i + gy)) edgeToAdd.addAll(grid[area.index(gx - step, i + gy)]);
                if(area.isLegal(gx + step) && area.isLegal(i + gy)) edgeToAdd.addAll(grid[area.index(gx + step, i + gy)]);
            }

            for(Edge e : edgeToAdd) {
                // hasAdded keeps an edge already found in an inner ring from entering the heap
                // twice.
                if(!hasAdded.contains(e)) {
                    heap.add(e);
                    hasAdded.add(e);
                }
            }
            step ++;
            // until priorityqueue size is not enough or step is equal the boundary of the area
        } while(step == 1 || (heap.size() < numOfCandidateEdges && step < area.partition));

        if(heap.size() < numOfCandidateEdges) {
            LOG.warn("candidate too few! expected = {}, got {}", numOfCandidateEdges, heap.size());
        }

        List<Edge> resEdge = Lists.newArrayList();
        int cnt = 0;
        // Returns up to numOfCandidateEdges edges, nearest first.
        while(!heap.isEmpty() && cnt < numOfCandidateEdges) {
            cnt ++;
            resEdge.add(heap.poll());
        }
        return resEdge;
    }

    static class Area {
        static Logger LOG = LoggerFactory.getLogger(Area.class);
        public double minlon, maxlon;
        public double minlat, maxlat;
        public int partition;
        // 每个网格在纬度/经度方向上的边长
        public double latStep;
        public double lonStep;

        /**
         * Widens the box by EPS on each side before dividing it. Together with the EPS subtracted
         * in getPartId, this puts every shape point in rows and columns 0 to partition - 1.
         */
        public void refinement() {
            minlat -= Constant.EPS;
            maxlat += Constant.EPS;
            minlon -= Constant.EPS;
            maxlon += Constant.EPS;
            latStep = (maxlat - minlat) / partition;
            lonStep = (maxlon - minlon) / partition;
            LOG.trace("Area has been refined");
        }

        /**
         * Example: minlat and minlon 0, steps 0.5, partition 4, point (1.2, 0.7) gives row 2,
         * column 1, id 9. The cast truncates toward zero, so a point just below the minimum still
         * gets 0.
         */
        public int getPartId(double lat, double lon) {
            // floor
            return (int) ((lat - minlat - Constant.EPS) / latStep) * partition + (int) ((lon - minlon - Constant.EPS) / lonStep);
        }

        boolean isLegal(int x) {
            if(x < 0 || x >= partition) return false;
            else return true;
        }

        /**
         * Same layout as getPartId: x is the latitude row and y the longitude column.
         */
        int index(int x, int y) {
            return x * partition + y;
        }
    }

    /**
     * Logs each cell's edge set at debug level, or logs an error if buildGridIndex has not run.
     */
    public void inspectGrid() {
        if(isGridIndexBuilded) {
            for(int i = 0; i < grid.length; i ++) {
                LOG.debug(i + " " + grid[i].toString());
            }
        } else {
            LOG.error("Gird Index Haven't build");
        }
    }
}
