package eu.valriza.game.northamericamap.data;

/**
 * The class for the two-strings pair.
 */
public class Pair {
    /**
     * the first string field
     */
    public String first;
    public String second;

    /**
     * Stores both strings exactly as given, without any checks.
     */
    public Pair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
