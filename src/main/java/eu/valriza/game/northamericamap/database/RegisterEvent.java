/*
 * Holds one re row in memory: a message and a long timestamp set once by the constructor, with the
 * id kept by BaseEntity. RegisterEventWriter reads both through the getters.
 */
package eu.valriza.game.northamericamap.database;

public class RegisterEvent extends BaseEntity {
    private String message;
    private long timestamp;

    public RegisterEvent(String message, long timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Prints the message and timestamp but not the id.
     */
    @Override
    public String toString() {
        return  "DB_06re_b_RegisterEvents{" +
                "re_msg" + "='" + this.message + '\'' +
                ", " + "re_dti" + "=" + this.timestamp +
                '}';
    }
}
