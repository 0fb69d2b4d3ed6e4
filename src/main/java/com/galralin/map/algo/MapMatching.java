/*
 * Assigns road edges to a timed GPS trajectory, either by taking the nearest edge to each point or
 * with a Viterbi-style dynamic programme over candidate edges. Candidates come from the GridIndex,
 * and network distances between candidates come from a cached A* over the same graph. In the
 * dynamic programme every score is a cost where lower is better: each point's column of Scores
 * stores an accumulated cost and a back-pointer to the best previous candidate, and the path is
 * recovered by walking those pointers from the last point.
 */
package com.galralin.map.algo;

import com.google.common.collect.Lists;
import com.galralin.map.api.Edge;
import com.galralin.map.api.GeoPoint;
import com.galralin.map.api.Graph;
import com.galralin.map.base.Constant;
import com.galralin.map.base.Utils;
import com.galralin.map.base.ValueBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Various algorithm for map matching
 * 
 */
public class MapMatching {
    Graph graph;
    AStar aStar;
    GridIndex gridIndex;

    public MapMatching(Graph graph) {
        this(graph, Constant.DEFAULT_GRID_PARITITON);
    }

    public MapMatching(Graph roadNetwork, int gridPartition) {
        this.graph = roadNetwork;
        this.aStar = new CachedAstar(roadNetwork);
        this.gridIndex = new GridIndex(this.graph, gridPartition);
    }

    /**
     * One cell of the score matrix. score is the accumulated cost up to this candidate,
     * preColumnIndex is the chosen candidate in the previous column (-1 when there is none), and
     * distLeft is the projected position along the edge.
     */
    static class Score {
        Edge edge;
        double score;
        int preColumnIndex;
        // distance left to the former point in the corresponed Edge
        double distLeft;

        public Score(Edge edge, double score, int preColumnIndex, double distLeft) {
            this.edge = edge;
            this.score = score;
            this.preColumnIndex = preColumnIndex;
            this.distLeft = distLeft;
        }

        @Override
        public String toString() {
            return String.format("%d %.2f %d %.2f", edge.id, score, preColumnIndex, distLeft);
        }
    }
    
    /**
     * Naive method find the nearest line to every trajectory point
     * @param trajectory
     * @return
     */
    public List<Edge> nearestMatching(List<GeoPoint> trajectory) {
        // Output has one entry per trajectory point, in the same order.
        List<Edge> resEdges = Lists.newArrayList();
        for (GeoPoint trajPoint : trajectory) {
            // A point with no nearby edge gets null.
            List<Edge> edges = gridIndex.getNearEdges(trajPoint.lat, trajPoint.lon, 1);
            assert(edges.size() <= 1);
            resEdges.add(edges.isEmpty() ? null : edges.get(0));
        }
        return resEdges;
    }
    
    // TODO remove from source
    public double MAXSPEED = 50;
    /**
     * Scale factors that weight the emission and transition terms in the accumulated cost.
     */
    public static final double COEFFICIENT_FOR_EMISSIONPROB = 140.23845998229973;
    public static final double COEFFICIENT_FOR_TRANSITIONPROB = 0.31273997011;
    /**
     * Use HMM model.
     * Speed Limitation might be wrong in some case.
     * @param trajectory
     * @param k 
     *        how many location points want to get per trajectory point.
     * @return 
     */
    public List<Edge> hmmMatching(List<GeoPoint> trajectory, int k) {
        // store intermediate matrix
        // 每个轨迹点 每个候选点的路网点(投射过)
        ArrayList<ArrayList<Score>> scoreMatrix = Lists.newArrayList();
        GeoPoint formerTrajPoint = null;
        // True for the first point and after any point with no candidates. While it is set, the
        // next point adds no transition term and starts a new chain with preColumnIndex -1.
        boolean cutFlag = true;
        int currentTrajPointIndex = 0;
        // 扫描每一个轨迹点
        for (GeoPoint point : trajectory) {
            // deltaT is 1 for the first point of each chain. Later it is the time gap, and a
            // repeated timestamp gives 0, which zeroes both the emission term and the speed
            // allowance.
            double deltaT = 1;
            if (formerTrajPoint != null) {
                deltaT = point.time - formerTrajPoint.time;
            }
            double currentMaxProb = Constant.INF;
            ArrayList<Score> scores = new ArrayList<Score>();
            // The number of candidates, k, sets the width of this column. Grid-search failures
            // shrink it, and an empty result cuts the chain.
            List<Edge> candidateEdges = gridIndex.getNearEdges(point.lat, point.lon, k);
            double[] emmissionProbs = new double[candidateEdges.size()];
            // 扫描每一个 candidate edge
            int currentCandidateEdgeIndex = 0;
            for (Edge candidateEdge : candidateEdges) {
                // 记录投影位置
                int preColumnIndex = -1;
                double currentDistLeft = 0; 
                // distance between current TrajectoryPoint to Candidate Edge
                ValueBox<Double> distBetweenTrajPointAndEdge = new ValueBox<Double>();
                ValueBox<Double> distLeft = new ValueBox<Double>();
                // Fills the point-to-edge distance and distLeft, the point's offset along the
                // edge, through the ValueBox holders.
                Utils.project(point, candidateEdge, distBetweenTrajPointAndEdge, distLeft);
                currentDistLeft = distLeft.value;
                // calculate the prob for EmissionProb
                emmissionProbs[currentCandidateEdgeIndex] = deltaT * Math.sqrt(distBetweenTrajPointAndEdge.value);
                // 第一个点忽略
                if (false == cutFlag) {
                    // Minimum over all previous candidates of (previous cost + transition cost);
                    // the index that reaches it becomes the back-pointer.
                    double currentMaxProbTmp = Constant.INF;
                    int formerCandidateEdgeIndex = 0;
                    // 考虑 candidate edge 前驱节点 formerCandidateEdge
                    for (Score formerCandidateEdge : scoreMatrix.get(scoreMatrix.size()-1)) {
                        double formerDistLeft = formerCandidateEdge.distLeft;
                        // formerDistToEnd is what remains of the previous edge after the previous
                        // projection. For example, lenM 100 and distLeft 30 leave 70.
                        double formerDistToEnd = formerCandidateEdge.edge.lenM() - formerDistLeft;
                        // route network distance between TrajectoryPoint
                        double routeNetworkDistBetTrajP = 0;
                        // 距离保护
                        // FIXME 转向代价
                        // 在同一路线上，判断顺逆行
                        if (candidateEdge == formerCandidateEdge.edge) {
                            // On the same edge, the travel is only the gap between the two
                            // projected offsets. The comparison is by reference.
                            routeNetworkDistBetTrajP = Math.abs(currentDistLeft - formerCandidateEdge.distLeft);
                        }
                        // bestDist between points
                        else {
                            // routeNetworkDist between trajectoryPoint 
                            Double res = aStar.query(formerCandidateEdge.edge.eId, candidateEdge.sId) 
                                    * Constant.GEO_SCALE;
                            // The A* query runs from the previous edge's end node to the
                            // candidate's start node. Distances beyond MAXSPEED * deltaT are
                            // multiplied by 100. For example, with res = 200 and deltaT = 5, 200 ≤
                            // 250 and the value is kept; with deltaT = 2, 200 > 100 and it becomes
                            // 20000.
                            if (res <= MAXSPEED * deltaT) {
                                routeNetworkDistBetTrajP = res;
                            } else {
                                routeNetworkDistBetTrajP = res * 100;
                            }
                            // Adds the rest of the previous edge and the part of the current edge
                            // up to the projection. Continuing the example, 200 + 20 + 70 = 290,
                            // which gives a transition cost of about 90.7.
                            routeNetworkDistBetTrajP += currentDistLeft + formerDistToEnd;
                        }
                        double transitionProb = routeNetworkDistBetTrajP * COEFFICIENT_FOR_TRANSITIONPROB;
                        double tmpTotalProbForTrasition = formerCandidateEdge.score + transitionProb;
                        // 记录最优的前驱
                        if (currentMaxProbTmp > tmpTotalProbForTrasition) {
                            currentMaxProbTmp = tmpTotalProbForTrasition;
                            preColumnIndex = formerCandidateEdgeIndex;
                        }
                        formerCandidateEdgeIndex++;
                    }
                    // 获得边匹配得分
                    // 如果生成的得分不为0 加上EmissionProb
                    emmissionProbs[currentCandidateEdgeIndex] += currentMaxProbTmp;
                }
                // Stores the candidate's total cost: emission plus the best transition path, or
                // emission alone at the start of a chain.
                scores.add(new Score(candidateEdge, emmissionProbs[currentCandidateEdgeIndex], preColumnIndex, currentDistLeft));
                // 用于求出current 最大可能匹配得分
                if (currentMaxProb > emmissionProbs[currentCandidateEdgeIndex]) {
                    currentMaxProb = emmissionProbs[currentCandidateEdgeIndex];
                }
                currentCandidateEdgeIndex++;
            }
            // 检索相邻区域时出现错误
            // 切割该轨迹
            formerTrajPoint = point;
            currentTrajPointIndex++;
            scoreMatrix.add(scores);
            // An empty column is still appended so that columns stay aligned with trajectory
            // points, and the next point starts a new chain.
            if (scores.size() == 0) {
                cutFlag = true;
                formerTrajPoint = null;
            } else {
                cutFlag = false;
            }
        }
        for (int i = 0; i < scoreMatrix.size(); i++) {
            for (int j = 0; j < scoreMatrix.get(i).size(); j++) {
                System.out.printf("%d  %d %s\n", i, j, scoreMatrix.get(i).get(j));
            }
        }
        // push the result edge into the list
        int startColumnIndex = getStartColumnIndex(scoreMatrix.get(scoreMatrix.size() - 1));
        // 获取匹配结果
        List<Edge> resEdges = Lists.newArrayList();
        // Backtracks from the cheapest last candidate along preColumnIndex. When a chain's first
        // column is passed, the index becomes -1. The next column back, which is an empty one,
        // gets null, and a new walk starts from the cheapest candidate of the column before it.
        // This needs a non-empty trajectory, since the last column is read first.
        for (int i = scoreMatrix.size() - 1; i >= 0; i--) {
            if (startColumnIndex != -1) {
                resEdges.add(scoreMatrix.get(i).get(startColumnIndex).edge);
                startColumnIndex = scoreMatrix.get(i).get(startColumnIndex).preColumnIndex;
            } else {
                // Empty columns produce null, so the result has exactly one entry per trajectory
                // point.
                resEdges.add(null);
                if (i > 0) {
                    startColumnIndex = getStartColumnIndex(scoreMatrix.get(i - 1));
                }
            }
        }
        // reverse the result edges
        Collections.reverse(resEdges);
        return resEdges;
    }

    /**
     * Returns the index of the lowest score, keeping the first on ties. It returns -1 for an empty
     * list or when no score is below Constant.INF.
     */
    private int getStartColumnIndex(List<Score> scores) {
        int resultIndex = -1;
        double currentMaxProb = Constant.INF;
        int idx = 0;
        for (Score score : scores) {
            if (currentMaxProb > score.score) {
                currentMaxProb = score.score;
                resultIndex = idx;
            }
            idx++;
        }
        return resultIndex;
    }
}
