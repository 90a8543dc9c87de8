package eu.valriza.game.northamericamap.data;

import android.graphics.Bitmap;
import eu.valriza.game.northamericamap.tools.AppUtils;

/**
 * A rectangular map area with its images and selection state.
 */
public class MapMarker {
    //--- static common data
    public static int unsetLevel  = 0;

    /**
     * Kind codes form two sets that reuse the same numbers (kindAlpha and kindGolf are both 1), so
     * a type value alone cannot show which set it came from.
     */
    public static int kindAlpha   = 1;
    public static int kindBravo   = 2;
    public static int kindCharlie = 3;
    public static int kindDelta   = 4;
    public static int kindEcho    = 5;
    public static int kindFoxtrot = 10;
    public static int kindGolf    = 1;
    public static int kindHotel   = 2;
    public static int kindIndia   = 3;
    public static int kindJuliet  = 4;
    public static int kindKilo    = 5;
    /**
     * The numbering skips 6 here.
     */
    public static int kindLima    = 7;
    public static int kindMike    = 8;
    public static int kindNovember= 9;
    public static int kindOscar   = 10;
    public static int kindPapa    = 11;

    /**
     * Flag values also overlap across groups: flagA, flagE and flagH are all 2.
     */
    public static int flagA       = 2;
    public static int flagB       = 3;
    public static int flagC       = 4;
    public static int flagD       = 1;
    public static int flagE       = 2;
    public static int flagF       = 3;
    public static int flagG       = 1;
    public static int flagH       = 2;
    public static int flagI       = 4;

    public static int eventQ = 201;
    public static int eventR = 202;
    public static int eventS = 203;
    public static int eventT = 301;

    /**
     * stageV, stageW and stageZ share the value 1.
     */
    public static int stageV = 1;
    public static int stageW = 1;
    public static int stageX = 2;
    public static int stageY = 3;
    public static int stageZ = 1;

    //--- dynamic data
    public int index;
    public String label;
    public int group;
    public int type;
    /**
     * The corners default to zero, but the constructor always sets all four from its arguments.
     */
    public float startX = 0.0f;
    public float startY = 0.0f;
    public float endX = 0.0f;
    public float endY = 0.0f;
    public Bitmap normalImage = null;
    public Bitmap pressedImage = null;
    public Bitmap disabledImage = null;
    public boolean selected = false;

    public MapMarker(int index,
                     int group, String label, int type,
                     float startX, float startY, float endX, float endY,
                     Bitmap normalImage, Bitmap pressedImage, Bitmap disabledImage, boolean selected) {

        this.index = index;
        this.group = group;
        this.label = label;
        this.type = type;

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        this.normalImage = normalImage;
        this.pressedImage = pressedImage;
        this.disabledImage = disabledImage;
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Only the index is shown; label, bounds and images are left out.
        return "idx=" + AppUtils.formatNumber(index);
    }
}
