/*
 * A road node's latitude and longitude; the constructor leaves id at 0.
 */
package com.galralin.map.api;

public class Node {
    public int id;
    public double lat;
    public double lon;
    public Node(double lat, double lon) {
        this.lat = lat; this.lon = lon;
    }
}
