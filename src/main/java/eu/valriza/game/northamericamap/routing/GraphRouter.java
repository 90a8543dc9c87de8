/*
 * Builds a directed weighted graph from named edges, gives each new name the next dense index, and
 * solves all-pairs shortest paths with Floyd-Warshall. addEdge must be called for every edge
 * first, then computeShortestPaths to fill the distances and nextHop matrices, and only then
 * findRoute, which walks nextHop to rebuild a path. Edges added after computing are not reflected
 * until computeShortestPaths runs again.
 */
package eu.valriza.game.northamericamap.routing;

import eu.valriza.game.northamericamap.map.RouteResult;
import eu.valriza.game.northamericamap.map.ScoreListener;

import java.util.ArrayList;
import java.util.Arrays;

public class GraphRouter {

    private ArrayList<Edge> edges = new ArrayList<Edge>();
    /**
     * Maps each name to its Integer index, and nameByIndex maps back; between them they keep the
     * two directions of the same numbering.
     */
    private java.util.TreeMap indexByName = new java.util.TreeMap();
    private java.util.TreeMap nameByIndex = new java.util.TreeMap();

    /**
     * distances[i][j] is the shortest known weight from i to j, and nextHop[i][j] is the first
     * node after i on that path; both are null until computeShortestPaths runs.
     */
    private double[][] distances;
    private int[][] nextHop;

    /**
     * The new index is the map's size before insertion, so names are numbered 0, 1, 2 in the order
     * they first appear.
     */
    private int addName(String name) {
        int result = indexByName.size()!=0?indexByName.size():0;
        indexByName.put(name,new Integer(result));
        return result;
    }

    private int putIndexedName(int key, String name) {
        int result = nameByIndex.size()!=0?nameByIndex.size():0;
        nameByIndex.put(key,name);
        return result;
    }

    private int indexOf(String name) {
        int result=-1;
        Object obj = indexByName.get(name);
        if (obj!=null) {
            result = ((Integer)obj).intValue();
        }
        return result;
    }

    private String nameOf(int index) {
        String result="";
        Object obj = nameByIndex.get(index);
        if (obj!=null) {
            result = (String)obj;
        }
        return result;
    }

    /**
     * For example, adding A to B with weight 2 and then B to C with weight 3 numbers A as 0, B as
     * 1 and C as 2. A repeated name reuses its existing index.
     */
    public void addEdge(String from, String to, double weight) {

        int fromPosition = this.indexOf(from);
        if (fromPosition==-1) {
            fromPosition = addName(from);
            putIndexedName(fromPosition,from);
        }
        int toPosition = this.indexOf(to);
        if (toPosition==-1) {
            toPosition = addName(to);
            putIndexedName(toPosition,to);
        }
        Edge edge = new Edge(fromPosition,from,toPosition,to,weight);
        edges.add(edge);

    }

    public void computeShortestPaths(ScoreListener sl) {

        try {

            // Every pair starts as unreachable; the diagonal stays infinite unless a self-loop
            // edge sets it.
            distances = new double[indexByName.size()][indexByName.size()];
            for (double[] row : distances) {
                Arrays.fill(row, Double.POSITIVE_INFINITY);
            }
            for (int i = 0; i < edges.size(); i++) {
                Edge edge = edges.get(i);
                // When the same pair is added more than once, the edge added last decides the
                // starting weight.
                distances[edge.getFromIndex()][edge.getToIndex()] = edge.getWeight();
            }

            // The direct next hop from i to j is j itself; entries for pairs without an edge are
            // only read when their distance becomes finite.
            nextHop = new int[indexByName.size()][indexByName.size()];
            for (int i = 0; i < nextHop.length; i++) {
                for (int j = 0; j < nextHop.length; j++) {
                    if (i != j) {
                        nextHop[i][j] = j;
                    }
                }
            }

            // Floyd-Warshall relaxation; progress is reported after each intermediate node
            for (int k = 0; k < indexByName.size(); k++) {
                for (int i = 0; i < indexByName.size(); i++) {
                    for (int j = 0; j < indexByName.size(); j++) {
                        // An infinite leg makes the sum infinite, so unreachable routes never
                        // replace a shorter one.
                        if (distances[i][k] + distances[k][j] < distances[i][j]) {
                            distances[i][j] = distances[i][k] + distances[k][j];
                            // The path to j now goes through k, so it starts with the same first
                            // hop as the path to k.
                            nextHop[i][j] = nextHop[i][k];
                        }
                    }
                }
                if (sl!=null) {
                    // Integer percentage of intermediate nodes done. With 4 nodes the calls report
                    // 25, 50, 75 and 100.
                    int totalPercPos = ((k+1)*100)/(indexByName.size());
                    sl.onScoreChanged(null,3,-9999,-9999,edges.size(),totalPercPos);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the live list, so any change a caller makes to it affects later calls to
     * computeShortestPaths.
     */
    public ArrayList<Edge> getEdges() {
        return edges;
    }

    /**
     * For an unknown name, the result keeps length -1 and no path is set. For an unreachable
     * target, the path is just the start name and the length is -1. For the example graph, A to C
     * gives the path A, B, C with length 5.
     */
    public RouteResult findRoute(String from, String to) {
        RouteResult resultObj = new RouteResult(from, to, -1.0);
        ArrayList<String> resultList = new ArrayList<String>();
        double length = -1;
        String endName;
        int current;
        int end;
        current = indexOf(from);
        if (current==-1) {
            return resultObj;
        }
        end = indexOf(to);
        if (end==-1) {
            return resultObj;
        }
        // The path always starts with the start name, so a route from a node to itself returns one
        // entry with length 0.
        endName = nameOf(current);
        resultList.add(endName);
        if (from.equals(to) == true) {
            resultObj.setPath(resultList);
            resultObj.setLength(0);
            return resultObj;
        }
        if (distances[current][end] != Double.POSITIVE_INFINITY) {
            length = distances[current][end];
            // Follows the first hop toward the end repeatedly: from A, nextHop[0][2] is 1, which
            // is B, and nextHop[1][2] is 2, which is C, where the loop stops.
            do {
                current = nextHop[current][end];
                endName = nameOf(current);
                resultList.add(endName);
            }
            while (current != end);
        }
        resultObj.setPath(resultList);
        resultObj.setLength(length);
        return resultObj;
    }

}
