/*
 * Holds name, code, note, rank and map id for one entry listed by SqlDataSource.listProvinceInfos,
 * which gets its list from ProvinceCellDao.countByCountry.
 */
package eu.valriza.game.northamericamap.database;

public class ProvinceInfo extends BaseEntity {

    private String name;
    private String code;
    private String note;
    /**
     * Each setter's parameter is named id, whatever field it sets.
     */
    private int rank;
    private long mapId;

    public ProvinceInfo() { }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getNote() {
        return note;
    }

    public int getRank() {
        return rank;
    }

    public void setName(String id) {
        this.name = id;
    }

    public void setCode(String id) {
        this.code = id;
    }

    public void setMapId(long id) {
        this.mapId = id;
    }

    public void setNote(String id) {
        this.note = id;
    }

    public void setRank(int id) {
        this.rank = id;
    }

}
