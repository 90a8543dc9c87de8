/*
 * Ad lifecycle states whose toString drops the letter prefix, so A_LOADED prints LOADED.
 */
package eu.valriza.game.northamericamap.ads;

public enum AdState {
    A_LOADED("LOADED"),
    B_NOT_FILLED("NOT_FILLED"),
    C_SHOW_SCREEN("SHOW_SCREEN"),
    D_LOAD("LOAD");

    private String value;

    AdState(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
