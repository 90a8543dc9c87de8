/*
 * Holds one cf row in memory: a name, insert and update times as long values, and a text value,
 * with the row id kept by BaseEntity. ConfigurationDao fills it from query columns and reads it
 * back through the getters when inserting or updating.
 */
package eu.valriza.game.northamericamap.database;

public class Configuration extends BaseEntity {
    private String name;
    private long dateInserted;
    private long dateUpdated;
    private String value;

    public Configuration() {
    }

    public Configuration(String name, long dateInserted, long dateUpdated, String value) {
        this.name = name;
        this.dateInserted = dateInserted;
        this.dateUpdated = dateUpdated;
        this.value = value;
    }

    public long getDateInserted() {
        return dateInserted;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setDateInserted(long dateInserted) {
        this.dateInserted = dateInserted;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Prints only the name and value; the id and both times are left out.
     */
    @Override
    public String toString() {
        return  "DB_07cf_b_Configuration{" +
                "cf_name" + "='" + this.name + '\'' +
                ", " + "cf_value" + "=" + this.value +
                '}';
    }
}
