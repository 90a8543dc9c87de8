/*
 * Holds the values of one map row for MapCountryDao, which builds it from a cursor with number 0
 * and writes name, type, date, order, mode and round back through toValues. Only name, round and
 * number have setters, so the other values are fixed once built.
 */
package eu.valriza.game.northamericamap.database;

/**
 * One ma row: a map (game). number is the display position in the map list and has no column.
 */
public class MapCountry extends BaseEntity {
    private String name;
    private int type;
    private long date;
    /**
     * Stored in column ma_identyf, which the DAO's 06 ordering sorts by, descending.
     */
    private long order;
    private int mode;
    private int round;
    private int number;

    public MapCountry(long id, String name, int type, long date, long order, int mode, int round, int number) {
        // Kept in the inherited id so update and delete can address the row by _id.
        this.id = id;
        this.name = name;
        this.type = type;
        this.date = date;
        this.order = order;
        this.mode = mode;
        this.round = round;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public long getOrder() {
        return order;
    }

    public int getMode() {
        return mode;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
