package eu.valriza.game.northamericamap.database;

/**
 * One mc row: a country taking part in a map. code, color (co_type), flag (co_res_flag), owner
 * (co_custom_flag) and kind (co_mode) are read from the linked co row; title is set in memory.
 */
public class MapCountryLink extends BaseEntity {
    private long mapId;
    private long countryId;
    private String title;
    private String code;
    private String owner;
    private int color;
    private int flag;
    private int kind;

    public MapCountryLink() {
    }

    public MapCountryLink(long id, long mapId, long countryId, String title, String code, String owner,
                       int color, int flag, String unused1, int kind, int unused2, String unused3) {
        this.id = id;
        this.mapId = mapId;
        this.countryId = countryId;
        this.title = title;
        this.code = code;
        this.owner = owner;
        this.color = color;
        this.flag = flag;
        this.kind = kind;
    }

    public long getMapId() {
        return mapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public String getOwner() {
        return owner;
    }

    public int getColor() {
        return color;
    }

    public int getFlag() {
        return flag;
    }

    public int getKind() {
        return kind;
    }
}
