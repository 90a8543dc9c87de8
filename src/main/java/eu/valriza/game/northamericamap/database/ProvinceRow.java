/*
 * Holds the code, the name and the mc, pr and co ids of one row returned by
 * SqlDataSource.listProvinceRecords, which delegates to ProvinceCellDao.findAssignments.
 */
package eu.valriza.game.northamericamap.database;

public class ProvinceRow extends BaseEntity {

    private String code;
    private String name;
    private long mcId;
    private long prId;
    private long coId;

    public ProvinceRow() { }

    /**
     * Only name and code have getters here.
     */
    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setName(String id) {
        this.name = id;
    }

    public void setMcId(long id) {
        this.mcId = id;
    }

    public void setPrId(long id) {
        this.prId = id;
    }

    public void setCode(String id) {
        this.code = id;
    }

    public void setCoId(long id) {
        this.coId = id;
    }
}
