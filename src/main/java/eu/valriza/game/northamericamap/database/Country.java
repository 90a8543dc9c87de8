/*
 * Holds one row of the co table together with display-only fields (alias, flagName, sortKey and
 * the two drawables) that CountryDao neither reads nor writes. CountryDao builds a Country with
 * the no-argument constructor and fills it one setter at a time from a cursor row. For insert and
 * update it reads the persisted fields back through the getters. The row id lives in BaseEntity
 * and is set through setId or directly as super.id.
 */
package eu.valriza.game.northamericamap.database;

import android.graphics.drawable.Drawable;

public class Country extends BaseEntity {

    private String code;
    /**
     * CountryDao filters "07" and "08" keep only rows where this column is 3 and type is 0.
     */
    private int mode;
    private String resName;
    private int type;
    private int resFlag;
    private String customName;
    private String customFlag;
    private String customColor;
    private String customCode;
    /**
     * Read from and written to co_neighbors as a single string; nothing in the DAO splits it.
     */
    private String neighbors;
    private String provinceCentral;
    private int continent;
    /**
     * Image bytes from co_flag_file; CountryDao.loadFlagBitmap decodes them, and null means the
     * row has no stored flag.
     */
    private byte[] flagFile;

    private String capital;
    private String nameCapital;

    /**
     * Not part of any co column, so it is lost when a Country is reloaded from the database.
     */
    private String alias;
    /**
     * Runtime-only drawables; neither is set from or saved to the database by CountryDao.
     */
    private Drawable flagDrawable;

    private String flagName;

    private Drawable drawFlagDrawable;
    /**
     * Has a setter but is not persisted by CountryDao.
     */
    private String sortKey;
    private String resDrawFlagName;

    public Country() {
    }

    /**
     * The parameter order differs from the co column order: resDrawFlagName comes last here but
     * before capital in the table. Positional callers must follow this list, not the SQL. Alias is
     * not a parameter and stays null.
     */
    public Country(long id, String code, int mode, String resName, int type, int resFlag, String customName,
                   String customFlag, String customColor, String customCode, String neighbors, String provinceCentral,
                   int continent, byte[] flagFile, String capital, String nameCapital, String flagName,
                   Drawable flagDrawable, Drawable drawFlagDrawable, String sortKey, String resDrawFlagName) {
        // Writes the inherited field directly instead of going through setId.
        super.id = id;
        this.code = code;
        this.mode = mode;
        this.resName = resName;
        this.type = type;
        this.resFlag = resFlag;
        this.customName = customName;
        this.customFlag = customFlag;
        this.customColor = customColor;
        this.customCode = customCode;
        this.neighbors = neighbors;
        this.provinceCentral = provinceCentral;
        this.continent = continent;
        this.flagFile = flagFile;
        this.capital = capital;
        this.nameCapital = nameCapital;
        this.flagName = flagName;
        this.flagDrawable = flagDrawable;
        this.drawFlagDrawable = drawFlagDrawable;
        this.sortKey = sortKey;
        this.resDrawFlagName = resDrawFlagName;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public void setCustomColor(String customColor) {
        this.customColor = customColor;
    }

    public void setCustomFlag(String customFlag) {
        this.customFlag = customFlag;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through this object and
     * into the next insert or update.
     */
    public void setFlagFile(byte[] flagFile) {
        this.flagFile = flagFile;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setNeighbors(String neighbors) {
        this.neighbors = neighbors;
    }

    public void setProvinceCentral(String provinceCentral) {
        this.provinceCentral = provinceCentral;
    }

    public void setResDrawFlagName(String resDrawFlagName) {
        this.resDrawFlagName = resDrawFlagName;
    }

    public void setResFlag(int resFlag) {
        this.resFlag = resFlag;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setFlagDrawable(Drawable flagDrawable) {
        this.flagDrawable = flagDrawable;
    }

    public void setDrawFlagDrawable(Drawable drawFlagDrawable) {
        this.drawFlagDrawable = drawFlagDrawable;
    }

    public void setFlagName(String flagName) {
        this.flagName = flagName;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getCapital() {
        return capital;
    }

    public String getNameCapital() {
        return nameCapital;
    }

    public String getCode() {
        return code;
    }

    public int getContinent() {
        return continent;
    }

    public String getCustomCode() {
        return customCode;
    }

    public String getCustomColor() {
        return customColor;
    }

    public String getCustomFlag() {
        return customFlag;
    }

    public String getCustomName() {
        return customName;
    }

    public byte[] getFlagFile() {
        return flagFile;
    }

    public int getMode() {
        return mode;
    }

    public String getNeighbors() {
        return neighbors;
    }

    public String getProvinceCentral() {
        return provinceCentral;
    }

    public String getResDrawFlagName() {
        return resDrawFlagName;
    }

    public int getResFlag() {
        return resFlag;
    }

    public String getResName() {
        return resName;
    }

    public int getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public Drawable getFlagDrawable() {
        return flagDrawable;
    }

    /**
     * Lists and string concatenation show the code, or "null" when no code has been set.
     */
    @Override
    public String toString() {
        return code;
    }

    public Drawable getDrawFlagDrawable() {
        // Unlike flagDrawable, this has no database column behind it either.
        return drawFlagDrawable;
    }

    public String getFlagName() {
        return flagName;
    }

    public void setCapital(String capital) {
        this.capital = capital;
    }

    public void setNameCapital(String nameCapital) {
        this.nameCapital = nameCapital;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContinent(int continent) {
        this.continent = continent;
    }

}
