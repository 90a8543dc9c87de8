/*
 * Ad kinds; toString gives the stored text, so C_SCREEN prints SCREEN.
 */
package eu.valriza.game.northamericamap.ads;

public enum AdType {
    A_ALL("ALL"),
    B_BANER("BANER"),
    C_SCREEN("SCREEN");

    private String value;

    AdType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
