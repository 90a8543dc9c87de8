package eu.valriza.game.northamericamap.map;

/**
 * One line of the ranking or of the score log: a country and its points. -9999 means "no points".
 */
public class ScoreEntry {
    private long id;
    private String countryCode;
    private String name;
    private int points;
    private int rank;

    public ScoreEntry(long id, String countryCode, String name, int points) {
        this.id = id;
        this.countryCode = countryCode;
        this.name = name;
        this.points = points;
    }

    public long getId() { return id; }
    public String getCountryCode() { return countryCode; }
    public String getName() { return name; }
    public int getPoints() { return points; }
    public void setPoints(int points) { this.points = points; }
    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
}
