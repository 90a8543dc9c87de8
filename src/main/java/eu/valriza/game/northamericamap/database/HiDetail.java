/*
 * Carries one hi row as returned by HiDao.queryDetails: the hi id, the pr id and code, and the ids
 * and codes of the co rows reached through its new and old mc ids.
 */
package eu.valriza.game.northamericamap.database;

public class HiDetail extends BaseEntity {

    private long hiId;
    private long prId;
    private String prCode;
    /**
     * The conew fields come from conew_id and conew_code, and the cold fields from coold_id and
     * coold_code.
     */
    private long conewId;
    private String conewCode;
    private long coldId;
    private String coldCode;

    public HiDetail() { }

    public String getConewCode() {
        return conewCode;
    }

    public String getColdCode() {
        return coldCode;
    }

    public String getPrCode() {
        return prCode;
    }

    public void setConewCode(String id) {
        this.conewCode = id;
    }

    public void setConewId(long id) {
        this.conewId = id;
    }

    public void setColdCode(String id) {
        this.coldCode = id;
    }

    public void setColdId(long id) {
        this.coldId = id;
    }

    public void setHiId(long id) {
        this.hiId = id;
    }

    public void setPrCode(String id) {
        this.prCode = id;
    }

    public void setPrId(long id) {
        this.prId = id;
    }

}
