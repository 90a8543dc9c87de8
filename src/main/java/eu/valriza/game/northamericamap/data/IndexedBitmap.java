package eu.valriza.game.northamericamap.data;

import android.graphics.Bitmap;

/**
 * The class for the indexed bitmap.
 */
public class IndexedBitmap {
    /**
     * Pairs a bitmap with its int index; both fields can be reassigned.
     */
    public int   index;
    public Bitmap image;

    public IndexedBitmap(int index, Bitmap image) {
        this.index = index;
        this.image = image;
    }
}
