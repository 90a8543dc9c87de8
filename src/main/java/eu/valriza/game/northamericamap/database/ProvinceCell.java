package eu.valriza.game.northamericamap.database;

/**
 * One pc row: the owner of one province in one map. mcId is the current owner's mc link, saveMcId
 * the saved (initial) one; prCode and coCode are read from the joined pr and co rows.
 */
public class ProvinceCell extends BaseEntity {
    private long mcId;
    private long prId;
    private long saveMcId;
    private String prCode;
    private String coCode;

    public ProvinceCell() {
    }

    public ProvinceCell(long id, long mcId, long prId, long saveMcId, String prCode, String coCode) {
        this.id = id;
        this.mcId = mcId;
        this.prId = prId;
        this.saveMcId = saveMcId;
        this.prCode = prCode;
        this.coCode = coCode;
    }

    public long getMcId() {
        return mcId;
    }

    public void setMcId(long mcId) {
        this.mcId = mcId;
    }

    public long getPrId() {
        return prId;
    }

    public void setPrId(long prId) {
        this.prId = prId;
    }

    public long getSaveMcId() {
        return saveMcId;
    }

    public void setSaveMcId(long saveMcId) {
        this.saveMcId = saveMcId;
    }

    public String getPrCode() {
        return prCode;
    }

    public void setPrCode(String prCode) {
        this.prCode = prCode;
    }

    public String getCoCode() {
        return coCode;
    }

    public void setCoCode(String coCode) {
        this.coCode = coCode;
    }
}
