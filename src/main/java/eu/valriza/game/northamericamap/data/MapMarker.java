package eu.valriza.game.northamericamap.data;

import android.graphics.Bitmap;
import eu.valriza.game.northamericamap.tools.AppUtils;

/**
 * A rectangular map area with its images and selection state.
 */
public class MapMarker {
    //--- static common data
    public static int flagG       = 1;
    public static int flagH       = 2;
    public static int flagI       = 4;

    // button ids, sent as the action code to the fragment (0 = no button)
    public static int ID_ZOOM_IN = 1;
    public static int ID_ZOOM_OUT = 2;
    public static int ID_POLITICAL = 3;
    public static int ID_SELECTIVE = 4;
    public static int ID_BUILD = 5;
    public static int ID_SETTINGS_A = 7;
    public static int ID_SETTINGS_B = 8;
    public static int ID_SET_TYPE = 9;
    public static int ID_PREVIOUS = 10;
    public static int ID_NEXT = 11;
    public static int ID_LOCK = 201;
    public static int ID_SET = 202;
    public static int ID_EMPTY = 203;
    public static int ID_CLOSE = 301;

    // button kinds (field type)
    public static int TYPE_COMMON = 1;
    public static int TYPE_CLOSE = 2;
    public static int TYPE_NORMAL_MODE = 3;
    public static int TYPE_DIPLOMACY_MODE = 4;
    public static int TYPE_BUILD_MODE = 5;
    public static int TYPE_ALL_MODES = 10;

    // button visibility (field visibility); a VISIBLE_NORMAL button shows while it is above modeMapShow
    public static int VISIBLE_ON_FINISH = 0;
    public static int VISIBLE_NORMAL = 3;
    public static int VISIBLE_ALWAYS = 4;

    // modeMapShow cycles 1, 2, 3 and modeFlagShow 1, 2, 3, 4; each step hides one more part
    public static int MAP_SHOW_DEFAULT = 1;
    public static int MAP_SHOW_NO_BARS = 2;
    public static int MAP_SHOW_NO_BUTTONS = 3;
    public static int FLAG_SHOW_ALL = 1;
    public static int FLAG_SHOW_NO_FLAGS = 2;
    public static int FLAG_SHOW_NO_RANKING = 3;
    public static int FLAG_SHOW_NO_PROGRESS = 4;

    public static int SUB_MODE_IDLE = 1;
    public static int SUB_MODE_RUNNING = 2;
    public static int SUB_MODE_FINISHED = 3;

    // set type: an owner change moves one province or its whole country
    public static int SET_PROVINCE = 0;
    public static int SET_COUNTRY = 1;

    //--- dynamic data
    public int id;
    public String label;
    public int type;
    public int visibility;
    /**
     * The corners default to zero, but the constructor always sets all four from its arguments.
     */
    public float left = 0.0f;
    public float top = 0.0f;
    public float right = 0.0f;
    public float bottom = 0.0f;
    public Bitmap normalImage = null;
    public Bitmap pressedImage = null;
    public Bitmap disabledImage = null;
    public boolean enabled = false;

    public MapMarker(int id,
                     int type, String label, int visibility,
                     float left, float top, float right, float bottom,
                     Bitmap normalImage, Bitmap pressedImage, Bitmap disabledImage, boolean enabled) {

        this.id = id;
        this.type = type;
        this.label = label;
        this.visibility = visibility;

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        this.normalImage = normalImage;
        this.pressedImage = pressedImage;
        this.disabledImage = disabledImage;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Only the id is shown; label, bounds and images are left out.
        return "idx=" + AppUtils.intToString(id);
    }
}
