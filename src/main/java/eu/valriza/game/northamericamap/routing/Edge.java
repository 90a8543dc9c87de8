/*
 * Holds one directed, weighted edge of the routing graph: both endpoints by dense index and by
 * name, plus the weight. GraphRouter reads the indices and weight to fill its distance matrix; the
 * names are used only by toString.
 */
package eu.valriza.game.northamericamap.routing;

public class Edge {

    private int fromIndex, toIndex;
    private String fromName, toName;
    private double weight;

    public Edge(int fromIndex, String fromName, int toIndex, String toName, double weight) {
        this.fromIndex = fromIndex;
        this.fromName = fromName;
        this.toIndex = toIndex;
        this.toName = toName;
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public int getToIndex() {
        return toIndex;
    }

    @Override
    public String toString() {
        return fromName+">"+toName+" ("+weight+")";
    }

}
