package eu.valriza.game.northamericamap.map;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * A country ("map") on the map: its identity, mode (co_mode), colour, flag, neighbouring countries
 * and central province. The mode is both its kind (GameState.TYPE_OPEN...) and its type
 * (GameState.TYPE_LAND...), the two value sets sharing one number space.
 */
public class MapCountry {
    private Province province;
    private int mode;
    private String customColor;
    private int flagResId;
    private String neighbours;
    private String provinceCentral;
    private ArrayList<MapPlaceEntry> neighbourEntries = new ArrayList<>();

    public MapCountry(Province province, int mode, String customColor, int flagResId, String neighbours,
            String provinceCentral) {
        this.province = province;
        this.mode = mode;
        this.customColor = customColor;
        this.flagResId = flagResId;
        this.neighbours = neighbours;
        this.provinceCentral = provinceCentral;
    }

    public Province getProvince() { return province; }
    public Province getInfo() { return province; }
    public int getKind() { return mode; }
    public int getType() { return mode; }
    public int getFlagResId() { return flagResId; }
    public String getNeighbours() { return neighbours; }
    public String getProvinceCode() { return provinceCentral; }
    public String getCentralPlace() { return provinceCentral; }
    public ArrayList<MapPlaceEntry> getNeighbourEntries() { return neighbourEntries; }

    /**
     * The custom colour "#RRGGBB"; 0 when there is none.
     */
    public int getColor() {
        try {
            return Color.parseColor(customColor);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return province.getName();
    }
}
