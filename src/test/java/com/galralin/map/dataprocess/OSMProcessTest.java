/*
 * Runs OSMProcess on XML resources, writing into a per-test temporary folder, then checks the node
 * and edge text files it writes. It checks which nodes are kept, how ways split at shared nodes,
 * which roads gain a reverse edge, and that each edge's figures begin and end at its nodes. Facade
 * must load the output, and a way naming an absent node must fail.
 */
package com.galralin.map.dataprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galralin.map.api.Facade;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSMProcessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Points both output files into the temporary folder so separate runs never share them.
     */
    private OSMProcess process(String source) throws Exception {
        OSMProcess p = new OSMProcess();
        p.sourceFile = source;
        p.nodeFile = tmp.getRoot() + "/node.txt";
        p.edgeFile = tmp.getRoot() + "/edge.txt";
        return p;
    }

    /**
     * Formats the lat, lon pair at fields i and i + 1 with no decimals, so nodes compare as short
     * text.
     */
    private static String coord(String[] f, int i) {
        return String.format("%.0f,%.0f", Double.parseDouble(f[i]), Double.parseDouble(f[i + 1]));
    }

    @Test
    public void keepsHighwaysSplitsAtSharedNodesAndReversesTwoWayRoads() throws Exception {
        OSMProcess p = process("osm/roads.xml");
        p.work();

        List<String> nodeLines = Files.readAllLines(new File(p.nodeFile).toPath());
        String[] nodes = new String[nodeLines.size()];
        // Node lines are tab-separated id, lat, lon; the array is indexed by id, so ids must run
        // from 0 to the line count minus one.
        for (String line : nodeLines) {
            String[] f = line.split("\t");
            nodes[Integer.parseInt(f[0])] = coord(f, 1);
        }
        // the shape point 1,2 and the waterway's nodes are left out; oneway=no is two-way, and -1
        // runs from 4,1 to 3,1
        assertEquals(new HashSet<>(Arrays.asList("1,1", "1,3", "1,4", "2,3", "0,3", "3,1", "3,3", "4,1")),
                new HashSet<>(Arrays.asList(nodes)));

        Set<String> edges = new HashSet<>();
        for (String line : Files.readAllLines(new File(p.edgeFile).toPath())) {
            String[] f = line.split("\t");
            String key = nodes[Integer.parseInt(f[1])] + ">" + nodes[Integer.parseInt(f[2])] + " " + f[3];
            // Edge lines hold id, start, end, figure count, then lat lon pairs: the first figure
            // must sit on the start node, the last on the end node, and a line with 8 fields must
            // hold (8 - 4) / 2 = 2 figures.
            assertEquals(key, coord(f, 4) + ">" + coord(f, f.length - 2) + " " + (f.length - 4) / 2);
            edges.add(key);
        }
        // Two-way roads appear in both directions, while 2,3>1,3, 1,3>0,3 and 4,1>3,1 have one
        // direction only; road 1,1 to 1,3 keeps three figures.
        assertEquals(new HashSet<>(Arrays.asList("1,1>1,3 3", "1,3>1,1 3", "1,3>1,4 2", "1,4>1,3 2",
                "2,3>1,3 2", "1,3>0,3 2", "3,1>3,3 2", "3,3>3,1 2", "4,1>3,1 2")), edges);

        Facade facade = new Facade();
        facade.buildGraph(new FileInputStream(p.nodeFile), new FileInputStream(p.edgeFile));
        // Facade loads the same 8 nodes and 9 edges.
        assertEquals(8, facade.graph.nodes.size());
        assertEquals(9, facade.graph.edges.size());
    }

    @Test
    public void wayNamingMissingNodeThrows() throws Exception {
        OSMProcess p = process("osm/missingNode.xml");
        // The failure is a RuntimeException whose message is checked exactly.
        RuntimeException e = assertThrows(RuntimeException.class, p::work);
        assertEquals("Node ID that doesn't exist!", e.getMessage());
    }
}
