/*
 * Holds one pr row together with a copy of a few columns of its country, which ProvinceDao fills
 * from a join with co. ProvinceDao writes only code, coId, mode, name, continent and customName
 * back to pr. The co-prefixed copies, coTag and the drawables are never saved.
 */
package eu.valriza.game.northamericamap.database;

import android.graphics.drawable.Drawable;

public class Province extends BaseEntity{

    private String code;
    /**
     * Must hold the _id of a co row; ProvinceDao's inner join leaves out provinces whose coId
     * matches no country.
     */
    private long coId;
    private int mode;
    private String name;
    private int continent;
    private String customName;

    /**
     * A read-only snapshot taken at query time; changing these does not change the country row.
     */
    private String coCode;
    private String coResName;
    private int coType;
    private int coResFlag;
    private String coCustomName;
    private String coCustomFlag;

    /**
     * Not filled by ProvinceDao.
     */
    private String coTag;

    /**
     * Runtime-only images with no pr or co column behind them.
     */
    private Drawable flagDrawable;
    private Drawable customFlagDrawable;

    public Province() {
    }

    /**
     * The id goes straight to the inherited field, just as in Country's full constructor.
     */
    public Province(long id, String code, long coId, int mode, String name, int continent, String customName, String coCode,
                    String coResName, int coType, int coResFlag, String coCustomName, String coCustomFlag,
                    String coTag, Drawable flagDrawable, Drawable customFlagDrawable) {
        super.id = id;
        this.code = code;
        this.coId = coId;
        this.mode = mode;
        this.name = name;
        this.continent = continent;
        this.customName = customName;
        this.coCode = coCode;
        this.coResName = coResName;
        this.coType = coType;
        this.coResFlag = coResFlag;
        this.coCustomName = coCustomName;
        this.coCustomFlag = coCustomFlag;
        this.coTag = coTag;
        this.flagDrawable = flagDrawable;
        this.customFlagDrawable = customFlagDrawable;
    }

    /**
     * Sets customFlagDrawable despite the parameter name; setFlagDrawable is the one that sets
     * flagDrawable.
     */
    public void setCustomFlagDrawable(Drawable flagDrawable) {
        this.customFlagDrawable = flagDrawable;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContinent(int continent) {
        this.continent = continent;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoCode() {
        return coCode;
    }

    public String getCoCustomFlag() {
        return coCustomFlag;
    }

    public String getCoCustomName() {
        return coCustomName;
    }

    public String getCoTag() {
        return coTag;
    }

    public long getCoId() {
        return coId;
    }

    public int getCoResFlag() {
        return coResFlag;
    }

    public String getCoResName() {
        return coResName;
    }

    public int getCoType() {
        return coType;
    }

    public Drawable getFlagDrawable() {
        return flagDrawable;
    }

    public Drawable getCustomFlagDrawable() {
        return customFlagDrawable;
    }

    public String getCode() {
        return code;
    }

    public int getContinent() {
        return continent;
    }

    public String getCustomName() {
        return customName;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public void setCoCode(String coCode) {
        this.coCode = coCode;
    }

    public void setCoCustomFlag(String coCustomFlag) {
        this.coCustomFlag = coCustomFlag;
    }

    public void setCoCustomName(String coCustomName) {
        this.coCustomName = coCustomName;
    }

    public void setCoTag(String coTag) {
        this.coTag = coTag;
    }

    public void setCoId(long coId) {
        this.coId = coId;
    }

    public void setCoResFlag(int coResFlag) {
        this.coResFlag = coResFlag;
    }

    public void setCoResName(String coResName) {
        this.coResName = coResName;
    }

    public void setCoType(int coType) {
        this.coType = coType;
    }

    public void setFlagDrawable(Drawable flagDrawable) {
        this.flagDrawable = flagDrawable;
    }
}
