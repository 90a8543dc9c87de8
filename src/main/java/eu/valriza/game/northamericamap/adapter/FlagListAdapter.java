/*
 * Binds a list of Country rows into inflated item views, filling a name, an alias, a region name
 * and a color swatch, and loads each row's flag images off the UI thread. When a Country lacks
 * either cached drawable, getView shows a placeholder and queues loadFlag on a single-thread
 * executor. That task decodes a resource bitmap, or reads a stored one and renders it when absent,
 * at a small and a big size, and stores both on the Country. It then posts the Country to a
 * FlagImageHandler tied to the row's ImageView. The Country objects are the cache shared between
 * binds on the UI thread and the worker.
 */
package eu.valriza.game.northamericamap.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.data.FlagRenderer;
import eu.valriza.game.northamericamap.data.IndexedBitmap;
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class FlagListAdapter extends BaseAdapter {

    private Context context;
    /**
     * One worker thread, so flag loads run one at a time in the order they were queued.
     */
    private ThreadPoolExecutor executor;
    private LayoutInflater inflater;
    private ArrayList<Country> items = null;
    private int itemLayoutId;
    /**
     * Read on each bind; while true, getView shows the placeholder and queues no load.
     */
    public boolean loadingDisabled = false;
    /**
     * Shown while a flag loads or when loading is off; it is null if building it failed.
     */
    private Drawable placeholder = null;

    /**
     * Pixel sizes from dimension resources; the load code divides them by display density before
     * decoding.
     */
    private int smallWidth = 0;
    private int smallHeight = 0;

    private int bigWidth = 0;
    private int bigHeight = 0;

    /**
     * Passed to DbUtils.loadBitmap when a stored flag is read for a custom country.
     */
    private TMApplication app;

    /**
     * Delivers a finished load to one row. It runs on the looper of the thread that built it, and
     * it drops the result when the ImageView has since been rebound to another position.
     */
    public static class FlagImageHandler extends Handler {

        private int position;
        private ImageView view;

        public FlagImageHandler(int position, ImageView view) {
            this.position = position;
            this.view = view;
        }

        public void handleMessage(Message msg) {
            try {
                // getView sets the view's tag to its current position, so a recycled view showing
                // another row fails this check. A missing tag throws, and the exception is
                // swallowed.
                if (((Integer) this.view.getTag()).intValue() == this.position && msg.obj != null) {
                    Country item = (Country) msg.obj;
                    // Prefers the big drawable and falls back to the small one.
                    if (item.getDrawFlagDrawable() != null) {
                        this.view.setImageDrawable(item.getDrawFlagDrawable());
                    } else if (item.getFlagDrawable() != null) {
                        this.view.setImageDrawable(item.getFlagDrawable());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public FlagListAdapter(Context context, Activity activity, int resource, ArrayList<Country> items) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = resource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The four sizes are read before createPlaceholder runs, because it decodes at bigWidth
        // and bigHeight.
        this.smallWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_width);
        this.smallHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_height);
        this.bigWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_width);
        this.bigHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_height);
        // The activity's application must be a TMApplication, or this cast throws.
        this.app = (TMApplication) activity.getApplication();
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        this.placeholder = createPlaceholder();
    }

    /**
     * Decodes the empty flag resource at the big size converted to density-independent units; for
     * example, 300 px at density 1.5 gives 200. Any error, including running out of memory, leaves
     * the result null.
     */
    private Drawable createPlaceholder() {
        Bitmap placeholder = null;
        Drawable image = null;
        try {
            DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
            placeholder = AppUtils.loadIndexedBitmap(this.context.getResources(), R.drawable.empty_flag400, 1, (int) (((float) this.bigWidth) / displayMetrics.density), (int) (((float) this.bigHeight) / displayMetrics.density), "", true).image;
            image = new BitmapDrawable(this.context.getResources(), placeholder);
        } catch (OutOfMemoryError e) {
        } catch (Exception e2) {
        }
        return image;
    }

    /**
     * items must not be null, since every count and bind reads it directly.
     */
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0, so callers cannot find a row's
     * Country through these.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Fills one row from items at position. Any exception is printed, and the row is returned as
     * far as it was filled.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        FlagViewHolder holder = null;
        ImageView flagView = null;
        TextView countryView = null;
        TextView provinceView = null;
        TextView continentView = null;
        ImageView colorView = null;
        Country item = null;
        try {
            if (convertView != null) {
                holder = (FlagViewHolder) convertView.getTag();
            }
            item = this.items.get(position);
            // A new row is inflated when there is no holder or it holds the same country; otherwise its views are reused.
            if (holder == null || item.getCode().equals(holder.item.getCode())) {
                convertView = this.inflater.inflate(this.itemLayoutId, null);
                flagView = (ImageView) convertView.findViewById(R.id.icl_iv_Flag);
                countryView = (TextView) convertView.findViewById(R.id.icl_tv_Country);
                provinceView = (TextView) convertView.findViewById(R.id.icl_tv_Province);
                continentView = (TextView) convertView.findViewById(R.id.icl_tv_Continent);
                colorView = (ImageView) convertView.findViewById(R.id.icl_iv_Color);
                convertView.setTag(new FlagViewHolder(flagView, countryView, provinceView, continentView, colorView, item));
            } else {
                flagView = holder.flagView;
                countryView = holder.countryView;
                provinceView = holder.provinceView;
                continentView = holder.continentView;
                colorView = holder.colorView;
            }
            if (item != null) {
                countryView.setText(item.getFlagName());
                // An empty flag name falls back to the country code.
                if (item.getFlagName().equals("")) {
                    countryView.setText(item.getCode());
                }
                countryView.setTag(Integer.valueOf(position));
                if (item.getAlias().equals("")) {
                    provinceView.setText("");
                } else {
                    provinceView.setText(item.getAlias());
                }
                provinceView.setTag(Integer.valueOf(position));
                // Only a positive continent value is turned into a region name; zero or below
                // clears the field.
                if (item.getContinent() > 0) {
                    continentView.setText(ResourceUtils.regionName(this.context, item.getContinent()));
                } else {
                    continentView.setText("");
                }
                provinceView.setTag(Integer.valueOf(position));
                Drawable drawable;
                // A load starts when either drawable is missing, and the task rebuilds both. The
                // placeholder stays until the handler swaps in the result, so a recycled row does
                // not keep the previous country's flag.
                if (item.getFlagDrawable() == null || item.getDrawFlagDrawable() == null) {
                    try {
                        // The placeholder is set before the load is queued, so the row shows it
                        // until the handler swaps in the result.
                        flagView.setImageDrawable(this.placeholder);
                        if (!this.loadingDisabled) {
                            // A rejected task, thrown once shutdown has been called, is swallowed
                            // by the catch below.
                            loadFlag(position, flagView, item);
                        } else {
                            flagView.setImageDrawable(this.placeholder);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // On this path both drawables are present, so the big one is shown.
                    if (item.getDrawFlagDrawable() != null) {
                        drawable = item.getDrawFlagDrawable();
                    } else if (item.getFlagDrawable() != null) {
                        drawable = item.getFlagDrawable();
                    } else {
                        drawable = this.placeholder;
                    }
                    flagView.setImageDrawable(drawable);
                }
                // FlagImageHandler compares against this tag. The handler runs later on the same
                // looper, so the tag already holds the current position when it checks.
                flagView.setTag(Integer.valueOf(position));
                int color;
                // An empty custom color gives 0, which is fully transparent. Otherwise
                // Color.parseColor reads a string such as "#FF0000" and throws on a malformed one,
                // which the outer catch handles.
                if (item.getCustomColor().equals("")) {
                    color = 0;
                } else {
                    color = Color.parseColor(item.getCustomColor());
                }
                colorView.setBackgroundColor(color);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return convertView;
    }

    /**
     * Queues one decode task for the country. The handler is created here, so it is tied to the
     * looper of the calling thread.
     */
    public void loadFlag(int position, ImageView view, final Country country) {
        final Handler flagImageHandler = new FlagImageHandler(position, view);
        Runnable task = new Runnable() {
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            public void run() {
                Bitmap flagSmall = null;
                Bitmap flagBig = null;
                IndexedBitmap indexedBitmap = null;
                FlagRenderer renderer = null;
                Message msg = null;
                try {
                    DisplayMetrics displayMetrics = FlagListAdapter.this.context.getResources().getDisplayMetrics();
                    // Converts pixel sizes to density-independent units; for example, 120 px at
                    // density 2.0 gives 60.
                    int smallW = (int) (((float) FlagListAdapter.this.smallWidth) / displayMetrics.density);
                    int smallH = (int) (((float) FlagListAdapter.this.smallHeight) / displayMetrics.density);
                    int bigW = (int) (((float) FlagListAdapter.this.bigWidth) / displayMetrics.density);
                    int bigH = (int) (((float) FlagListAdapter.this.bigHeight) / displayMetrics.density);
                    // Memory-saving mode is read once before decoding, and the loop below checks
                    // it again on each step.
                    boolean singleMode = AppUtils.isMemorySaving();
                    // Type 0 decodes a bundled drawable at both sizes. Any other type reads a
                    // stored bitmap by id and renders the custom flag when the stored one is
                    // missing.
                    if (country.getType() == 0) {
                        int flagResId = AppUtils.getDrawableId(FlagListAdapter.this.context, country.getResDrawFlagName());
                        indexedBitmap = AppUtils.loadIndexedBitmap(FlagListAdapter.this.context.getResources(), flagResId, 1, smallW, smallH, "", true);
                        flagSmall = indexedBitmap != null ? indexedBitmap.image : null;
                        indexedBitmap = AppUtils.loadIndexedBitmap(FlagListAdapter.this.context.getResources(), flagResId, 1, bigW, bigH, "", true);
                        flagBig = indexedBitmap != null ? indexedBitmap.image : null;
                    } else {
                        renderer = new FlagRenderer(FlagListAdapter.this.context);
                        flagSmall = DbUtils.loadBitmap(FlagListAdapter.this.app, country.getId(), smallW, smallH, true);
                        if (flagSmall == null) {
                            flagSmall = renderer.render(country.getCustomFlag(), null, null, smallW, smallH);
                        }
                        flagBig = DbUtils.loadBitmap(FlagListAdapter.this.app, country.getId(), bigW, bigH, true);
                        if (flagBig == null) {
                            flagBig = renderer.render(country.getCustomFlag(), null, null, bigW, bigH);
                        }
                    }
                    // In memory-saving mode, this clears the big drawable of every other Country
                    // so that only this one holds a big flag. The loop stops early if the mode
                    // turns off partway through. It runs on the worker thread against the list
                    // that the UI thread binds from.
                    if (singleMode) {
                        int i = 0;
                        while (i < FlagListAdapter.this.items.size()) {
                            if (!AppUtils.isMemorySaving()) {
                                break;
                            }
                            Country item = FlagListAdapter.this.items.get(i);
                            // Skips the country being loaded and those already cleared.
                            if (!(item == country || item.getDrawFlagDrawable() == null)) {
                                item.setDrawFlagDrawable(null);
                            }
                            i++;
                        }
                    }
                    // A failed size stores null in place of what the Country held before, so a
                    // later bind loads it again.
                    BitmapDrawable smallFlagImage = flagSmall != null ? new BitmapDrawable(FlagListAdapter.this.context.getResources(), flagSmall) : null;
                    country.setFlagDrawable(smallFlagImage);
                    BitmapDrawable bigFlagImage = flagBig != null ? new BitmapDrawable(FlagListAdapter.this.context.getResources(), flagBig) : null;
                    country.setDrawFlagDrawable(bigFlagImage);
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                }
                try {
                    // A message is sent when either size decoded, even if the other one failed.
                    if ((flagSmall != null || flagBig != null) && country != null) {
                        msg = new Message();
                        msg.obj = country;
                        flagImageHandler.sendMessage(msg);
                    }
                } catch (Exception e3) {
                }
            }
        };
        // After shutdown, the executor rejects the task with an exception that propagates to the
        // caller.
        this.executor.execute(task);
    }

    /**
     * Ends the worker thread once the loads already queued have run. The screen calls this when
     * the adapter is replaced or the screen's view goes; no load can be queued after it.
     */
    public void shutdown() {
        this.executor.shutdown();
    }

    /**
     * Kept as the row view's tag. item is the Country the row was inflated for, and getView
     * compares it by code.
     */
    public class FlagViewHolder {
        public ImageView colorView = null;
        public TextView continentView = null;
        public TextView countryView = null;
        public ImageView flagView = null;
        public Country item;
        public TextView provinceView = null;

        private FlagViewHolder(ImageView flagView, TextView countryView,
                               TextView provinceView, TextView continentView, ImageView colorView,
                               Country item) {
            this.flagView = flagView;
            this.countryView = countryView;
            this.provinceView = provinceView;
            this.continentView = continentView;
            this.colorView = colorView;
            this.item = item;
        }
    }
}
