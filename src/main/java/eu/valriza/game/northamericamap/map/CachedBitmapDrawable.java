package eu.valriza.game.northamericamap.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that knows whether ImageCache holds it.
 */
public class CachedBitmapDrawable extends BitmapDrawable {
    private boolean cached;

    public CachedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setCached(boolean cached) { this.cached = cached; }
}
