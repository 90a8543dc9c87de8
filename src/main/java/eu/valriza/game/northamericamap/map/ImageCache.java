/*
 * Keeps decoded bitmaps in one process-wide least-recently-used cache, capped by total bitmap
 * bytes. Each drawable is flagged as cached while the cache holds it. getInstance builds the cache
 * on first use.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Build;

import androidx.collection.LruCache;

public class ImageCache {

	private static ImageCache instance;
	private LruCache<String, CachedBitmapDrawable> cache;

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
			instance.initCache();
		}
		return instance;
	}

	private void initCache() {
		// Cache budget in bytes of bitmap data
		int maxSize = 1024 * 1024 *6;

		cache = new LruCache<String, CachedBitmapDrawable>(
				maxSize) {
			@Override
			protected void entryRemoved(
					boolean evicted, String key,
					CachedBitmapDrawable oldValue, CachedBitmapDrawable newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// Runs on eviction, removal and replacement, including for every entry during
				// evictAll, so a dropped drawable loses its flag.
				oldValue.setCached(false);
			}

			@Override
			protected int sizeOf(String key,
					CachedBitmapDrawable value) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					return value.getBitmap().getByteCount();
				}
				// Without getByteCount, the size is row bytes times height, e.g. 400 × 100 =
				// 40,000 bytes for a 100 by 100 ARGB_8888 bitmap.
				return value.getBitmap().getRowBytes()
						* value.getBitmap().getHeight();
			}
		};
	}

	public void put(String key, CachedBitmapDrawable value) {
		try {
			// If the key already has an entry, that entry is kept and the new drawable is neither
			// stored nor flagged.
			if (get(key) == null) {
				value.setCached(true);
				cache.put(key, value);
			}
		} catch (Exception e) {

		}
	}

	public void clear() {
		try {
			cache.evictAll();
		} catch (Exception e) {

		}
	}

	public CachedBitmapDrawable get(String key) {
		return cache.get(key);
	}
}
