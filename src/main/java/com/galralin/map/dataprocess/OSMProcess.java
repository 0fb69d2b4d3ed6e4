/*
 * Turns an OpenStreetMap XML resource into two tab-separated text files, one of road nodes and one
 * of road edges. parseFromXML fills nodeMap and ways, keeping only ways tagged highway.
 * spliceAndExtract, which must run after it, cuts each way at its endpoints and at inner nodes
 * shared between ways. It renumbers those nodes from 0 and writes each piece as an edge that
 * carries all its intermediate coordinates. A way that is not one-way also gets a reversed copy of
 * each piece.
 */
package com.galralin.map.dataprocess;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import edu.princeton.cs.algorithms.Stopwatch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSMProcess {
	Logger LOG = LoggerFactory.getLogger(OSMProcess.class);
	/**
	 * Raw node coordinates, stored in nodeMap under their OSM id.
	 */
	class Node {
		double lon;
		double lat;		
	}	
	/**
	 * A highway's node ids in travel order, plus whether the way may only be driven in that order.
	 */
	class Way {
		public List<Long> enode = new ArrayList<Long>();
		public boolean isoneway; 
	}	
	Map<Long, Node> nodeMap = new HashMap<Long, Node>();
	List<Way> ways = new ArrayList<Way>();
	String nodeFile;
	String edgeFile;
	String sourceFile = "mapOSM.xml";
	/**
	 * Maps each inner node id to the index of every way it lies inside. One node repeated within a
	 * single way adds one entry per repeat.
	 */
	ListMultimap<Long, Integer> node2way = 
			ArrayListMultimap.create();	
	/**
	 * Ids that become graph nodes. Their HashSet iteration order decides the new 0-based ids.
	 */
	Set<Long> node2Extract = new HashSet<Long>();
	public OSMProcess() {
		// Both output files are written to the classpath root directory.
		String outputPath = this.getClass().getClassLoader().getResource("").getPath();
		nodeFile = outputPath + "/nodeOSM.txt";
		edgeFile = outputPath + "/edgeOSM.txt";		
	}
	void parseFromXML() throws Exception{
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        LOG.debug(factory.toString());
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(sourceFile);
        Reader reader = new InputStreamReader(is, "UTF-8");
        XMLEventReader r = factory.createXMLEventReader(reader);
        try {
        	// Only node and way start elements are acted on. parseWay consumes events up to its
        	// closing tag, so its nd and tag children never reach this loop.
        	while (r.hasNext()) {
        		XMLEvent e = r.nextEvent();
        		if (e.isStartElement()) {
        			StartElement startElement = e.asStartElement();
        			if (startElement.getName().getLocalPart().equals("node")) {
        				parseNode(startElement, r);
        			}
        			if (startElement.getName().getLocalPart().equals("way")) {
        				parseWay(startElement, r);
        			}
        		}
        	}
        } finally {
        	r.close();
        	reader.close();
        }
	}
	/**
	 * Needs parseFromXML to have run first. It throws a RuntimeException when a way refers to a
	 * node id that was never parsed.
	 */
	void spliceAndExtract () throws Exception{
		// keep way endpoints and record which ways each inner node lies on
		for (int idx=0; idx<ways.size(); idx++) {
			Way way = ways.get(idx);
			if (nodeMap.get(way.enode.get(0)) == null) {
				throw new RuntimeException("Node ID that doesn't exist!");
			}
			node2Extract.add(way.enode.get(0));
			if (nodeMap.get(way.enode.get(way.enode.size()-1)) == null) {
				throw new RuntimeException("Node ID that doesn't exist!");
			}
			node2Extract.add(way.enode.get(way.enode.size()-1));			
			for (int i=1; i<way.enode.size()-1; i++) {
				if (nodeMap.get(way.enode.get(i)) == null) {
					throw new RuntimeException("Node ID that doesn't exist!");
				}
				node2way.put(way.enode.get(i), idx);				
			}
		}
		// An inner node with two or more way entries is a junction and becomes a graph node. The
		// rest remain only shape points inside edges.
		int innerPointCnt = 0;
		for (Long key: node2way.keySet()) {
			if (node2way.get(key).size() >= 2) {
				node2Extract.add(key);
			}else {
				innerPointCnt ++;
			}
		}
		LOG.info("Inner Point Cnt = {}", innerPointCnt);
		Map<Long, Integer> newIdDict = new HashMap<Long, Integer>();
		PrintWriter nodeOutput = new PrintWriter(nodeFile);
		int idCnt = 0;
		for (Long id :node2Extract) {
			Node node = nodeMap.get(id);
			// Each node line holds the new id, the latitude and the longitude, with seven
			// decimals.
			nodeOutput.printf("%d\t%.7f\t%.7f\n", idCnt, node.lat, node.lon);
			newIdDict.put(id, idCnt++);
		}
		LOG.info("Extract Node number = {}", idCnt);
		nodeOutput.close();
		
		PrintWriter edgeOutput = new PrintWriter(edgeFile);
		idCnt =  0;
		// sid marks the last cut on the way, and an edge is written each time j reaches an
		// extracted node. The way's last node is always extracted, so the whole way is covered.
		// For example, way [a,b,c,d] with junction c yields a→c with 3 points, then c→d with 2
		// points.
		for (Way way: ways) {
			int sid = 0;
			for (int j =1; j<way.enode.size(); j++) {
				Long nodeId = way.enode.get(j);
				if (node2Extract.contains(nodeId)) {
					long start = way.enode.get(sid);
					long end = nodeId;
					int num = j-sid+1; // number of points on the edge
					// Each edge line holds the edge id, the new start id, the new end id and the
					// point count, followed by that many lat/lon pairs.
					edgeOutput.printf("%d\t%d\t%d\t%d", 
							idCnt++, newIdDict.get(start), newIdDict.get(end), num);
					for (int k=sid; k<=j; k++) {
						Node node = nodeMap.get(way.enode.get(k));
						edgeOutput.printf("\t%.7f\t%.7f", node.lat, node.lon);						
					}
					edgeOutput.println();
					// A two-way piece also gets the next edge id, with its ends swapped and its
					// points listed in reverse.
					if (!way.isoneway) {
						edgeOutput.printf("%d\t%d\t%d\t%d", 
								idCnt++, newIdDict.get(end), newIdDict.get(start), num);
						for (int k=j; k>=sid; k--) {
							Node node = nodeMap.get(way.enode.get(k));
							edgeOutput.printf("\t%.7f\t%.7f", node.lat, node.lon);						
						}
						edgeOutput.println();						
					}
					sid = j;
				}
			}
		}
		edgeOutput.close();
		LOG.info("Extract Edge number = {} (consider oneway)", idCnt);
	}
	/**
	 * Parses first, then splices, timing and logging each stage.
	 */
	void work() throws Exception {
		Stopwatch stopwatch =  new Stopwatch();
		parseFromXML();
        LOG.info("ParseFromXML time elapsed {} sec", stopwatch.elapsedTime());
        LOG.info("The raw node number = {}", nodeMap.size());
        LOG.info("The raw way number = {} (not consider oneway..)", ways.size());
        stopwatch =  new Stopwatch();
        spliceAndExtract();
        LOG.info("SpliceAndExtract time elapsed {} sec", stopwatch.elapsedTime());
	}
	
	private void parseWay(StartElement startElement, XMLEventReader r) throws Exception{
		// the way id is parsed but not kept
		Integer.parseInt(startElement.getAttributeByName(new QName("id")).getValue());
		boolean isHighWay = false;
		boolean isOneWay = false;
		boolean isReversed = false;
		List<Long> figure = new ArrayList<>();
		// Collects nd refs in document order until the matching closing way tag, and notes the
		// highway and oneway tags along the way.
		while (r.hasNext()) {
			XMLEvent e = r.nextEvent();
        	if (e.isEndElement()) {
        		if (e.asEndElement().getName().getLocalPart().equals("way")) {
        			break;
        		}
        	}
			if (e.isStartElement()) {
				StartElement se = e.asStartElement();
				if (se.getName().getLocalPart().equals("nd")) {
					Long nId = Long.parseLong(se.getAttributeByName(new QName("ref")).getValue());
					figure.add(nId);
				}
				if (se.getName().getLocalPart().equals("tag")) {
					if (se.getAttributeByName(new QName("k")).getValue().equals("highway")) {
						isHighWay = true;
					}
					// oneway=no, false or 0 leaves the way two-way; -1 makes it one-way against
					// the order of its nd elements; any other value, one-way in that order.
					if (se.getAttributeByName(new QName("k")).getValue().equals("oneway")) {
						String v = se.getAttributeByName(new QName("v")).getValue();
						isOneWay = !v.equals("no") && !v.equals("false") && !v.equals("0");
						isReversed = v.equals("-1");
					}
				}
			}	
		}
		// Non-highway ways are dropped. Their nodes stay in nodeMap but are never written unless a
		// highway uses them.
		if (!isHighWay) return;
		// With oneway=-1 the node list is reversed, so the stored order matches the allowed
		// direction of travel.
		if (isReversed) Collections.reverse(figure);
		Way way = new Way();
		way.enode = figure;
		way.isoneway = isOneWay;
		ways.add(way);
	}
	/**
	 * Reads only the id, lat and lon attributes. Any child tags are left to the main loop, which
	 * ignores them.
	 */
	private void parseNode(StartElement startElement, XMLEventReader r) {
		Node node = new Node();
		Long id = Long.parseLong(startElement.getAttributeByName(new QName("id")).getValue());
		node.lat = Double.parseDouble(startElement.getAttributeByName(new QName("lat")).getValue());
		node.lon = Double.parseDouble(startElement.getAttributeByName(new QName("lon")).getValue());
		nodeMap.put(id, node);
	}
	public static void main(String[] args) throws Exception{
		new OSMProcess().work();
	}
}
