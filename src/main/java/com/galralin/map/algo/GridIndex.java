/*
 * Spatially indexes road edges so that the edges near a coordinate can be found without scanning
 * the whole graph. Construction first takes the bounding box of all edge shape points, cuts it
 * into partition × partition cells by latitude row and longitude column, and then records in each
 * cell every edge whose polyline touches it. getNearEdges searches outward from the query point's
 * cell ring by ring and merges the edges found into a distance-ordered heap to pick the closest
 * ones. The grid and area fields are filled once in the constructor and are only read afterwards.
 */
package com.galralin.map.algo;

import com.google.common.collect.Lists;
import com.galralin.map.api.Edge;
import com.galralin.map.api.Graph;
import com.galralin.map.api.Node;
import com.galralin.map.base.Constant;
import com.galralin.map.base.Utils;

import edu.princeton.cs.algorithms.Point2D;
import edu.princeton.cs.algorithms.Stopwatch;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast way to query edges near trajectoryPoint internal Grid to hold temporal
 * data
 * 
 */
public class GridIndex {
    final static Logger LOG = LoggerFactory.getLogger(GridIndex.class);

    private Graph graph;
    private List<Node> nodes;
    private List<Edge> edges;

    public GridIndex(Graph graph) {
        this(graph, Constant.DEFAULT_GRID_PARITITON);
    }

    // partition 为x y 上的划分个数
    public GridIndex(Graph graph, int partition) {
        // Builds the index immediately, so the object can be queried as soon as it is constructed.
        this.graph = graph;
        this.nodes = graph.nodes;
        this.edges = graph.edges;
        buildGridIndex(partition);
    }

    /**
     * Becomes true only after buildGridIndex has filled every cell; inspectGrid checks it before
     * reading grid.
     */
    boolean isGridIndexBuilded = false;
    Area area;
    /**
     * Cell id = row * partition + column, where the row comes from latitude and the column from
     * longitude; each set holds the edges touching that cell.
     */
    Set<Edge>[] grid;

    private void buildArea(int partition) {
        // Starts from extreme values so that the first figure point sets every bound. The bounds
        // come from edge figures only, not from graph.nodes.
        double minlat = Long.MAX_VALUE;
        double minlon = Long.MAX_VALUE;
        double maxlat = -Long.MAX_VALUE;
        double maxlon = -Long.MAX_VALUE;
        for (Edge edge : edges) {
            for (Edge.Figure figure : edge.figures) {
                minlat = Math.min(figure.lat, minlat);
                maxlat = Math.max(figure.lat, maxlat);
                minlon = Math.min(figure.lon, minlon);
                maxlon = Math.max(figure.lon, maxlon);
            }
        }
        area = new Area();
        area.minlat = minlat;
        area.maxlat = maxlat;
        area.minlon = minlon;
        area.maxlon = maxlon;
        area.partition = partition;
        // Must run before getPartId is used, because it widens the bounds and computes the
        // per-cell steps from partition.
        area.refinement();
        LOG.trace("Bound Calced : minlat = {}, minlon = {}, " +
                "maxlat = {}, maxlon = {}", 
                minlat, minlon, 
                maxlat, maxlon);
    }

    /**
     * XXX should used square grid
     * 
     * @param partition
     */
    private void buildGridIndex(int partition) {
        Stopwatch stopwatch = new Stopwatch();
        LOG.info("Start buildGridIndex partition = {}", partition);
        // init area
        buildArea(partition);
        @SuppressWarnings("unchecked")
        Set<Edge>[] grid = new HashSet[partition * partition]; 
        // Stored on the field before any edge is placed, so the local and the field name the same
        // array.
        this.grid = grid;
        for (int i = 0; i < partition * partition; i++) {
            grid[i] = new HashSet<Edge>();
        }
        
        // Each edge is placed in two passes: first into the cell of every shape point, then along
        // each segment between consecutive points so that cells crossed between the points are
        // marked too.
        for (Edge edge : edges) {
            // normal & divide-conquer method
            // 令线整体跨越若干个网格
            // 预期精确程度为高精度 -> 可不考虑边的长度
            for (int i = 0; i < edge.figures.size(); i++) {
                // push every figure point
                Edge.Figure fig1 = edge.figures.get(i);
                // Marks the cell of the shape point itself. A short segment that stays inside one
                // cell is fully covered by this step alone.
                int partId = area.getPartId(fig1.lat, fig1.lon);
                grid[partId].add(edge);
            }
            // Rasterises each segment. It steps along whichever axis the segment spans more of,
            // and for each cell on that axis finds the range of cells crossed on the other axis.
            for (int i = 0; i < edge.figures.size() - 1; i++) {
                Edge.Figure fig1 = edge.figures.get(i), fig2 = edge.figures.get(i + 1);

                // Sorted row (xBound) and column (yBound) ranges of the segment's two endpoint
                // cells. They are used later to clamp boundary intersections so that no marked
                // cell lies outside the segment's own extent.
                int xBound1 = area.getPartId(fig1.lat, fig1.lon) / area.partition;
                int xBound2 = area.getPartId(fig2.lat, fig2.lon) / area.partition;
                int yBound1 = area.getPartId(fig1.lat, fig1.lon) % area.partition;
                int yBound2 = area.getPartId(fig2.lat, fig2.lon) % area.partition;
                if (xBound2 < xBound1) {
                    int t = xBound2;
                    xBound2 = xBound1;
                    xBound1 = t;
                }
                if (yBound1 > yBound2) {
                    int t = yBound1;
                    yBound1 = yBound2;
                    yBound2 = t;
                }

                // y-axis crossed
                if (Math.abs(fig2.lon - fig1.lon) > Math.abs(fig2.lat - fig1.lat)) {
                    // 取y坐标的起止
                    int l = area.getPartId(fig1.lat, fig1.lon) % area.partition;
                    // Longitude-dominant case: l..r are the endpoint columns. For each column, the
                    // segment is cut against the column's left and right boundary lines at
                    // constant longitude.
                    int r = area.getPartId(fig2.lat, fig2.lon) % area.partition;
                    if (r < l) {
                        int t = l;
                        l = r;
                        r = t;
                    }
                    for (int cur = l; cur <= r; cur++) {
                        // 求出处于边界线的两个点
                        double y1 = cur * area.lonStep + area.minlon;
                        // Each boundary line runs from 100 below minlat to 100 above maxlat, so it
                        // spans every latitude in the area.
                        Point2D lPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(area.minlat - 100, y1), new Point2D(area.maxlat + 100, y1));
                        double y2 = (cur + 1) * area.lonStep + area.minlon;
                        Point2D rPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(area.minlat - 100, y2), new Point2D(area.maxlat + 100, y2));

                        // 判断起止点落在哪个 小grid里面
                        int gridX1 = area.getPartId(lPoint.x(), lPoint.y()) / area.partition;
                        // Rows of the two boundary crossings. If an intersection falls past the
                        // segment's ends, its row can lie outside the segment, which is why it is
                        // clamped next.
                        int gridX2 = area.getPartId(rPoint.x(), rPoint.y()) / area.partition;
                        // refine the grid position index
                        gridX1 = checkAndRefine(xBound1, xBound2, gridX1);
                        // Clamps both rows into [xBound1, xBound2]. For example, with endpoint
                        // rows 2 and 4 and a crossing computed in row 6, row 4 is used.
                        gridX2 = checkAndRefine(xBound1, xBound2, gridX2);
                        if (gridX1 > gridX2) {
                            int t = gridX1;
                            gridX1 = gridX2;
                            gridX2 = t;
                        }
                        // mark it
                        for (int k = gridX1; k <= gridX2; k++) {
                            // Marks every row between the two crossings in column cur.
                            grid[k * area.partition + cur].add(edge);
                        }
                    }
                } else {
                    // 根据 x 取方格
                    int l = area.getPartId(fig1.lat, fig1.lon) / area.partition;
                    // Latitude-dominant case, the mirror of the longitude branch: it iterates over
                    // the endpoint rows and finds the column range crossed within each row.
                    int r = area.getPartId(fig2.lat, fig2.lon) / area.partition;
                    if (r < l) {
                        int t = l;
                        l = r;
                        r = t;
                    }
                    for (int cur = l; cur <= r; cur++) {
                        // 求出处于边界线的两个点
                        double x1 = cur * area.latStep + area.minlat;
                        Point2D lPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(x1, area.minlon - 100), new Point2D(x1, area.minlon + 100));
                        double x2 = (cur + 1) * area.latStep + area.minlat;
                        // The upper boundary of row cur is a line of constant latitude x2 that
                        // spans the area's latitude range widened by 100 on each side.
                        Point2D rPoint = Utils.intersectPoint(new Point2D(fig1.lat, fig1.lon), new Point2D(fig2.lat, fig2.lon),
                                new Point2D(x2, area.minlat - 100), new Point2D(x2, area.maxlat + 100));
                        // 判断起止点落在哪个 小grid里面
                        int gridY1 = area.getPartId(lPoint.x(), lPoint.y()) % area.partition;
                        // Columns of the two boundary crossings. They are clamped into the
                        // segment's column range just below.
                        int gridY2 = area.getPartId(rPoint.x(), rPoint.y()) % area.partition;
                        // refine the grid position index
                        gridY1 = checkAndRefine(yBound1, yBound2, gridY1);
                        gridY2 = checkAndRefine(yBound1, yBound2, gridY2);
                        if (gridY2 < gridY1) {
                            int t = gridY1;
                            gridY1 = gridY2;
                            gridY2 = t;
                        }
                        // mark it
                        for (int k = gridY1; k <= gridY2; k++) {
                            // Marks every column between the two crossings in row cur.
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
     * Clamps v into [b1, b2]; the callers sort the bounds first so that b1 ≤ b2.
     */
    private int checkAndRefine(int b1, int b2, int v) {
        if (v < b1)
            return b1;
        if (v > b2)
            return b2;
        return v;
    }

    /**
     * Holds the grid's geographic bounds and the cell size along each axis, and maps coordinates
     * to cell ids.
     */
    static class Area {
        static Logger LOG = LoggerFactory.getLogger(Area.class);
        public double minlon, maxlon;
        public double minlat, maxlat;
        public int partition;
        public double latStep;
        public double lonStep;

        /**
         * Make sure the bound is large enough.
         */
        public void refinement() {
            // avoid some float-point computing precision problem
            minlat -= Constant.EPS;
            // Widens each side by EPS, so that after getPartId subtracts EPS again every original
            // point falls strictly inside the bounds.
            maxlat += Constant.EPS;
            minlon -= Constant.EPS;
            maxlon += Constant.EPS;
            // Each step is one cell's span on that axis. With the widened bounds, a point on the
            // original maximum maps to index partition - 1, not partition.
            latStep = (maxlat - minlat) / partition;
            lonStep = (maxlon - minlon) / partition;
            LOG.trace("Area has been refined");
        }

        /**
         * XXX double 精度问题不准确，应该改成int型 making them stick inside the bound
         * 
         * @param lat
         * @param lon
         * @return
         */
        public int getPartId(double lat, double lon) {
            // Worked example: with partition = 4, a point whose latitude index is 2 and longitude
            // index is 3 gets id 2 * 4 + 3 = 11, and 11 / 4 = 2 and 11 % 4 = 3 recover the row and
            // column. The (int) cast truncates toward zero, so a value just below zero still maps
            // to index 0.
            return ((int) ((lat - minlat - Constant.EPS) / latStep)) * partition + ((int) ((lon - minlon - Constant.EPS) / lonStep));
        }

        /**
         * Checks one axis index against the grid's 0..partition-1 range.
         */
        boolean isLegal(int x) {
            return x >= 0 && x < partition;
        }

        int index(int x, int y) {
            return x * partition + y;
        }
    }

    /**
     * Dumps each cell's edge set at debug level. It only logs an error when called before the grid
     * is built.
     */
    public void inspectGrid() {
        if (isGridIndexBuilded) {
            for (int i = 0; i < grid.length; i++) {
                LOG.debug(i+" "+grid[i].toString());
            }
        } else {
            LOG.error("Gird Index Haven't build");
        }
    }

    /**
     * 离一个点距离最短的 k个边 try get the k nearest edge from GridIndex 
     * 
     * @param lat
     * @param lon
     * @param numOfCandidateEdges
     *            How many edges you want?
     * @return
     */
    public List<Edge> getNearEdges(final double lat, final double lon, int numOfCandidateEdges) {
        // Comparator Object
        // (According to the Edge's distance to the GeoPoint(lat, lon)
        PriorityQueue<Edge> heap = new PriorityQueue<Edge>(numOfCandidateEdges * 2, new Comparator<Edge>() {
            // Orders edges by their distance in metres to the query point. The distance is
            // recomputed on every comparison, and values within EPS of each other count as equal.
            @Override
            public int compare(Edge o1, Edge o2) {
                double dist1 = Utils.distM(lat, lon, o1);
                double dist2 = Utils.distM(lat, lon, o2);
                return dist1 < (dist2 - Constant.EPS) ? -1 : dist1 - Constant.EPS > dist2 ? 1 : 0;
            }
        });
         // record the edge already polled in the heap 
         // for dedeplication
        Set<Edge> hasAdded = new HashSet<Edge>();

        // For points beyond the edge bounds the query cell can fall outside the grid; isLegal
        // guards every lookup below. The column is therefore taken apart from the id, which
        // cannot be split once it leaves the grid.
        int curGridId = area.getPartId(lat, lon);

        // For example, with partition = 10, latitude index 3 and longitude index 12, the id is 42.
        // Here gx = (42 - 12) / 10 = 3, while 42 / 10 = 4 and 42 % 10 = 2 would give the wrong
        // cell.
        int gy = (int) ((lon - area.minlon - Constant.EPS) / area.lonStep), gx = (curGridId - gy) / area.partition;

        // Ring step covers the square border at Chebyshev distance step from (gx, gy). Step 0 is
        // the query cell alone.
        for (int step = 0; step < area.partition; step++) {
            Set<Edge> edgeToAdd = new HashSet<Edge>();
            // 偏离中心原点 step 纵横坐标的矩形的四个边界，BFS逼近
            for (int i = -step; i <= step; i++) {
                // Adds the two border columns gy ± step across rows gx - step..gx + step, which
                // includes the corners.
                if (area.isLegal(i + gx) && area.isLegal(gy - step))
                    edgeToAdd.addAll(grid[area.index(i + gx, gy - step)]);
                if (area.isLegal(i + gx) && area.isLegal(gy + step))
                    edgeToAdd.addAll(grid[area.index(i + gx, gy + step)]);
            }
            // Adds the two border rows gx ± step, excluding the corners already added above.
            for (int i = -step + 1; i <= step - 1; i++) {
                if (area.isLegal(gx - step) && area.isLegal(i + gy))
                    edgeToAdd.addAll(grid[area.index(gx - step, i + gy)]);
                if (area.isLegal(gx + step) && area.isLegal(i + gy))
                    edgeToAdd.addAll(grid[area.index(gx + step, i + gy)]);
            }
            // An edge found again in a later ring is not pushed a second time, so the heap holds
            // each edge at most once.
            for (Edge e : edgeToAdd) {
                if (!hasAdded.contains(e)) {
                    heap.add(e);
                    hasAdded.add(e);
                }
            }

            // at least consider two-level points
            if (step == 0 || heap.size() < numOfCandidateEdges && step + 1 < area.partition) {
                // Always goes on past step 0, so at least the first ring is also searched when
                // partition > 1. For example, with k = 3, one edge at step 0 and four more at step
                // 1 gives a heap of 5, so the loop stops after step 1.
                continue;
            }
            break;
        }
        
        // Fewer than the requested edges are returned when every ring has been searched or the
        // grid is exhausted. That case is only logged.
        if (heap.size() < numOfCandidateEdges) {
            LOG.warn("candidate too few! expected = {}, got {}", numOfCandidateEdges, heap.size());
        }

        List<Edge> resEdge = Lists.newArrayList();
        // Polls up to numOfCandidateEdges edges, so the list is ordered from nearest to farthest.
        for (int cnt = 0; !heap.isEmpty() && cnt < numOfCandidateEdges; cnt++) {
            resEdge.add(heap.poll());
        }

        return resEdge;
    }

}
