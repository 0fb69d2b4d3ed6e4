/*
 * Matches a GPS trajectory to road edges of a Graph and returns one edge or null per point, in
 * trajectory order. nearestMatching takes the single nearest edge for each point. hmmMatching
 * builds a row of Score entries for each point, one per candidate edge, each with the lowest cost
 * of reaching that edge and a back-pointer into the previous row. It then walks those
 * back-pointers from the cheapest entry of the last row. The graph's grid index must be built
 * first, and hmmMatching also needs its shortest-path algorithm.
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

public class MapMaptching {

    Graph roadNetwork;

    /**
     * One cell of the cost matrix. score is the accumulated cost, and lower is better.
     * preColumnIndex is the entry of the previous row it came from, or -1 when it starts a
     * segment. distLeft is the offset Utils.project gave on this edge, which the next point reuses
     * for transitions.
     */
    static class Score {
        Edge edge;
        double score;
        int preColumnIndex;
        double distLeft;

        public Score (Edge edge, double score, int preColumnIndex, double disLeft) {
            this.edge = edge;
            this.score = score;
            this.preColumnIndex = preColumnIndex;
            this.distLeft = disLeft;
        }
    }

    public MapMaptching(Graph roadNetwork) {
        this.roadNetwork = roadNetwork;
    }


    /**
     * 将trajectory 轨迹 中的每个点匹配道最近的edge上
     * Implement : trivial , using grid index
     */
    public List<Edge> nearestMatching(List<GeoPoint> trajectory) {
        // The result has one edge per trajectory point, in trajectory order, null where a point has
        // no edge nearby.
        List<Edge> resEdges = Lists.newArrayList();
        for(GeoPoint trajPoint : trajectory) {
            List<Edge> edges = roadNetwork.getNearEdges(trajPoint.lat, trajPoint.lon, 1);
            // candidate edge could be empty due to data deficiency
            assert (edges.size() <= 1);
            resEdges.add(edges.isEmpty() ? null : edges.get(0));
        }
        return resEdges;
    }

    public double MAXSPEED = 50.0;

    public static final double COEFFICIENT_FOR_EMISSIONPROB = 140.23845998229973;
    public static final double COEFFICIENT_FOR_TRANSITIONPROB = 0.31273997011;

    /**
     * k goes to getNearEdges, so it must be at least 1. The trajectory must not be empty, because
     * the backtrack reads the last row.
     */
    public List<Edge> hmmMatching(List<GeoPoint> trajectory, int k) {
        // 第i列j行 -> scoreMatrix[i][j]
        // i : 当前轨迹点
        // j : 当前轨迹点的候选edge点
        // (score_i_j, preScore_i_j) -> 当前轨迹点scoreMatrix[i][j]的代价, 并且该最优解是由前一个轨迹点的scoreMatrix[i-1][preScore_i_j]转移而来
        // 初始会将scoreMatrix 第一行赋值为emmisonProb_i_j, 即当前轨迹点scoreMatrix[i][j]的发散代价
        // 计算时scoreMatrix 第i行 由 前 i-1行的累计总score和转移概率 + 当前行的发散代价决定
        ArrayList<ArrayList<Score>> scoreMatrix = Lists.newArrayList();


        GeoPoint formerTrajPoint = null; // 前一个轨迹点
        boolean cutFlag = true; // 经纬度可能缺失, 同时candidate edge 可能为空
        int currentTrajPointIndex = 0; // 当前的轨迹点(第i行) {i = currentTrajPointIndex}
        for(GeoPoint  point : trajectory) {
            // Also stays 1 for the first point after an empty row, because formerTrajPoint is null
            // then.
            double deltaT = 1; // 当前轨迹点和前一个轨迹点的时间间隔 (假设经纬度完备, 只有第一个轨迹点deltaT会出现得不到前一个轨迹点情况)
            if(formerTrajPoint != null) {
                deltaT = point.time - formerTrajPoint.time;
            }

            double currentMaxProb = Constant.INF; // 当前行(第i行)的最大代价scoreM_i_j (取最小代价)

            ArrayList<Score> scores = new ArrayList<>(); // 当前行 的 scoreMatrix[i][j] 中每个元素列表
            List<Edge> candidateEdges = roadNetwork.getNearEdges(point.lat, point.lon, k); // 当前行跟点的k个最近的候选边集合
            double[] emmissionProbs = new double[candidateEdges.size()]; // 当前轨迹点的候选边集合中每个候选边的发散概率

            int currentCandidateEdgeIndex = 0; // 选中当前的候选边(第n行)

            for(Edge candidateEdge : candidateEdges) {
                int preColumnIndex = -1; // 最优转移来源: 前一个轨迹点的候选边序号
                double currentDistLeft = 0; // 当前候选边上投影点的剩余距离
                // 计算点到线段投起点影的(距离投影点的距离, 投影点到线的终点的距离)
                // distBetweenTrajPointAndEdge为当前点point到candidateEdge线段的垂点的线段长度
                // distLeft为垂点到线段终点的线段长度
                ValueBox<Double> distBetweenTrajPointAndEdge = new ValueBox<>();
                ValueBox<Double> distLeft = new ValueBox<>();
                Utils.project(point, candidateEdge, distBetweenTrajPointAndEdge, distLeft);
                currentDistLeft = distLeft.value;

                // Emission cost: deltaT 2 and distance 16 give 2 * 4 = 8. When cutFlag is set this
                // is the whole score.
                emmissionProbs[currentCandidateEdgeIndex] = deltaT * Math.sqrt(distBetweenTrajPointAndEdge.value);

                // cutFlag: 轨迹的第一个点 或者 前一个轨迹点在scoreMatrix中的候选为空, 此时只有发散代价
                if(!cutFlag) {
                    // The lowest previous score plus transition cost; ties keep the earlier entry
                    // because the test is strict.
                    double currentMaxProbTmp = Constant.INF; // 当前行(第i行)转移的最大代价scoreM_i_j[i] 对于 scoreM_i_j[i-1](取最小代价)
                    int formerCandidateEdgeIndex = 0; // 选中的前一个候选边(第i-1行)
                    // 计算前一个候选边转移到当前点的转移代价
                    for (Score formerCandidateEdge : scoreMatrix.get(scoreMatrix.size() - 1)) {

                        double formerDistLeft = formerCandidateEdge.distLeft; // 前一个候选边转移中的被抛弃的线段长度
                        // Edge length minus the stored offset: lenM 100 and distLeft 30 give 70.
                        double formerDistToEnd = formerCandidateEdge.edge.lenM() - formerDistLeft; // 前一个候选边转移到终点的线段长度

                        double routeNetworkDistBetweenTwoEdges = 0; // 前一个候选边和当前候选边路网最短距离
                        double routeNetworkDistBetweenTwoTrajPoints; // 前后轨迹点的路网最短距离


                        // Edges are compared by reference, which works because every candidate
                        // comes from the graph's one edge list. On the same edge the route is just
                        // the gap between the two offsets.
                        if (candidateEdge == formerCandidateEdge.edge) {
                            routeNetworkDistBetweenTwoTrajPoints = Math.abs(currentDistLeft - formerCandidateEdge.distLeft);
                        } else {
                            // formerCandidateEdge.edge.eId -> candidateEdge.sId : 前一个候选边到当前候选边的路网最短距离
                            Double res = roadNetwork.shortestPathLength(formerCandidateEdge.edge.eId, candidateEdge.sId);
                            // A route comes in degrees and is scaled to metres like the offsets; INF,
                            // no route, is kept as it is.
                            if(res < Constant.INF) res *= Constant.GEO_SCALE;

                            if(res <= MAXSPEED * deltaT) {
                                routeNetworkDistBetweenTwoEdges = res;
                            } else {
                                routeNetworkDistBetweenTwoEdges = res;
                            }
                            // Route from the previous edge's end node to this edge's start node,
                            // plus both offsets: 70 + 200 + 15 = 285, which times the coefficient
                            // gives about 89.13.
                            routeNetworkDistBetweenTwoTrajPoints = routeNetworkDistBetweenTwoEdges
                                    + currentDistLeft + formerDistToEnd; // 前后轨迹点的路网最短距离
                        }
                        double transitionProb = routeNetworkDistBetweenTwoTrajPoints * COEFFICIENT_FOR_TRANSITIONPROB;
                        double tmpTotalProbForTrasition = formerCandidateEdge.score + transitionProb;
                        if(currentMaxProbTmp > tmpTotalProbForTrasition) {
                            currentMaxProbTmp = tmpTotalProbForTrasition;
                            preColumnIndex = formerCandidateEdgeIndex;
                        }
                        formerCandidateEdgeIndex++; // 对应的前一个点的下一个候选点
                    }

                    // emmissionProbs[currentCandidateEdgeIndex] 值为scoreMatrix[currentTrajPointIndex][currentCandidateEdgeIndex]
                    // 当前行的最大代价为之前行最优解转移到该点 + 转移代价 + 该点的发散代价
                    emmissionProbs[currentCandidateEdgeIndex] += currentMaxProbTmp;
                }
                // preColumnIndex is still -1 here when cutFlag was set.
                scores.add(new Score(candidateEdge, emmissionProbs[currentCandidateEdgeIndex], preColumnIndex, currentDistLeft));

                if(currentMaxProb > emmissionProbs[currentCandidateEdgeIndex]) {
                    currentMaxProb = emmissionProbs[currentCandidateEdgeIndex];
                }

                currentCandidateEdgeIndex++; // 准备计算下一个候选边的最大转移代价
            }

            // 准备计算下一个轨迹点(即下一行)
            formerTrajPoint = point;
            currentTrajPointIndex++;
            // Empty rows are stored too, so row i always belongs to point i and the result has one
            // entry per point.
            scoreMatrix.add(scores);

            // An empty row breaks the chain: the next point is scored by emission alone, with
            // deltaT 1.
            if(scores.size() == 0) {
                cutFlag = true;
                formerTrajPoint = null;
            }else {
                cutFlag = false;
            }
        }

        int startColumnIndex = getStartColumnIndex(scoreMatrix.get(scoreMatrix.size() - 1));
        List<Edge> resEdges = Lists.newArrayList();
        // 从最后一行查询最优解
        for(int i = scoreMatrix.size() - 1; i >= 0; i--) {
            // A back-pointer of -1 is reached at the first row of a segment. The row before it is
            // empty and gets null, and the walk restarts from the cheapest entry of the row before
            // that.
            if(startColumnIndex != -1) {
                // 由当前点和点所在列(当前候选点的序号), 可以确定当前边, 添加到结果set里
                resEdges.add(scoreMatrix.get(i).get(startColumnIndex).edge);
                // 将当前点的列号更新为前一个点的列号
                startColumnIndex = scoreMatrix.get(i).get(startColumnIndex).preColumnIndex;
            } else {
                // Also reached when a non-empty row has no score below INF.
                resEdges.add(null);
                if(i > 0) {
                    startColumnIndex = getStartColumnIndex(scoreMatrix.get(i - 1));
                }
            }
        }
        // Entries were collected from the last point to the first.
        Collections.reverse(resEdges);
        return resEdges;
    }

    // 选定列
    private int getStartColumnIndex(List<Score> scores) {
        // Index of the lowest score, the first one on ties; -1 when the list is empty or no score
        // is below INF.
        int resultIndex = -1;
        double currentMaxProb = Constant.INF;
        int idx = 0;
        for(Score score : scores) {
            if(currentMaxProb > score.score) {
                currentMaxProb =  score.score;
                resultIndex = idx;
            }
            idx++;
        }
        return resultIndex;
    }
}
