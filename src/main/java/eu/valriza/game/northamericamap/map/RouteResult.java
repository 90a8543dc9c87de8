package eu.valriza.game.northamericamap.map;

import java.util.ArrayList;

/**
 * A route between two named nodes: the names along it and its length (-1 = no route).
 */
public class RouteResult {
    private String from;
    private String to;
    private double length;
    private ArrayList<String> path = new ArrayList<>();

    public RouteResult(String from, String to, double length) {
        this.from = from;
        this.to = to;
        this.length = length;
    }

    public void setPath(ArrayList<String> path) { this.path = path; }
    public void setLength(double length) { this.length = length; }
    public ArrayList<String> getPath() { return path; }
    public double getLength() { return length; }
}
