/*
 * Holds the long row id that the entity classes extending it share.
 */
package eu.valriza.game.northamericamap.database;

public class BaseEntity {

    protected long id;

    public BaseEntity() { }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
