package eu.valriza.game.northamericamap.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.data.FlagRenderer;
import eu.valriza.game.northamericamap.data.IndexedBitmap;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

////////////////////////////////////////////////////////////////////////////////////////
//                                                                                    //
// CLASS:       FlagListAdapter                                                       //
// Description: Load country flag or it preview into country list                     //
//                                                                                    //
////////////////////////////////////////////////////////////////////////////////////////

public class FlagListAdapter extends BaseAdapter {

    //  CLASS FIELDS
    private Context context = null;                                      // assigned context
    private Activity activity = null;                                    // assigned activity
    private ArrayList<Country> items = null;                             // assigned items
    private LayoutInflater inflater = null;                              //
    private ThreadPoolExecutor executor = null;                          //
    private TMApplication app = null;                                    //
    private int itemLayoutId = 0;                                        //
    private boolean scrolling = false;                                   //
    private Drawable placeholderDrawable = null;                         //
    private int smallWidth = 0;                                          //
    private int smallHeight = 0;                                         //
    private int bigWidth = 0;                                            //
    private int bigHeight = 0;                                           //

    /**
     * Constructor
     * @param context (context)
     * @param activity (activity)
     * @param itemList (country list data)
     */
    @SuppressWarnings("unused")
    public FlagListAdapter(
            Context context,
            Activity activity,
            int itemLayoutId,
            ArrayList<Country> itemList) {

        super();
        this.context = context;
        this.activity = activity;
        this.items = itemList;
        this.itemLayoutId = itemLayoutId;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = (TMApplication) activity.getApplication();
        this.smallWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_width);
        this.smallHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_height);
        this.bigWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_width);
        this.bigHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_height);
        // With one worker thread, loads run one at a time in the order they were submitted. The
        // memory-saving loop below changes other items' thumbnails from this worker thread.
        this.executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);

        // create default placeholder (empty flag)
        try {
            float density = this.context.getResources().getDisplayMetrics().density;
            // The dimensions are read in pixels and divided by density before being passed to the
            // loader. For example, 96 px at density 2.0 gives 48. If this fails, the placeholder
            // stays null and placeholder rows show no image.
            Bitmap empty = AppUtils.loadIndexedBitmap(this.context.getResources(), R.drawable.empty_flag400, 1, (int) (this.smallWidth / density), (int) (this.smallHeight / density), "", true).image;
            this.placeholderDrawable = new BitmapDrawable(this.context.getResources(), empty);
        }
        catch (OutOfMemoryError|Exception e) {
            this.placeholderDrawable = null;
        }

    }

    /**
     * Get items count
     * @return (items count)
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Get item at current position
     * @param position (current position)
     * @return (item - actually not implemented)
     */
    @Override
    public Object getItem(int position) {
        // not implemented
        return null;
    }

    /**
     * Get item ID at current position
     * @param position (current position)
     * @return (item ID - actually not implemented)
     */
    @Override
    public long getItemId(int position) {
        // not implemented
        return 0;
    }

    /**
     * Get view
     * @param position (current position)
     * @param convertView (convert view)
     * @param parent (parent)
     * @return (final view item)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            // HOLDER 1 : gain holder
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            }

            // data assignment
            Country country = items.get(position);

            // HOLDER 2 : gain holder
            TextView name = null;
            ImageView image = null;
            // A recycled row is reused only if its holder was created for a country with the same
            // name. Otherwise a new row is inflated, so a row is never repainted with another
            // country's views or pending image.
            if ((holder == null) || !(country.getName().equals(holder.getCountry().getName()))) {
                convertView = inflater.inflate(itemLayoutId, null);
                image = (ImageView)convertView.findViewById(R.id.dli_iv_image_item);
                name = (TextView)convertView.findViewById(R.id.dli_tv_name_item);
                convertView.setTag(new ViewHolder(image, name, country));
            }
            else {
                image = holder.getImageView();
                name = holder.getNameView();
            }

            if (country != null) {
                // country name
                name.setText(country.getName());
                // The position tag on the name and image views lets FlagImageHandler tell whether
                // this row has since been rebound to another position.
                name.setTag(position);

                // country flag
                if ((country.getFlag() != null) && (country.getThumbnail() != null)) {
                    // use already loaded flag
                    image.setImageDrawable(
                            country.getFlag() != null ? country.getFlag() :
                                country.getThumbnail() != null ? country.getThumbnail() :
                                    placeholderDrawable
                    );
                }
                else {
                    try {
                        // only load flag if not scrolling
                        if (!scrolling) {
                            this.loadFlag(position, image, country);
                        }
                        else {
                            image.setImageDrawable(placeholderDrawable);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                // FlagImageHandler compares this tag with the position it was created for. A
                // result that arrives after the row has scrolled to another item is dropped.
                image.setTag(position);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;

    }

    /**
     * Load flag of current country and assign it into current image view
     * @param position (current position)
     * @param image (image where flag will be assigned to)
     * @param country (current country)
     */
    public void loadFlag(final int position, final ImageView image, final Country country) {

        // runnable prepare
        final Handler handler = new FlagImageHandler(position, image);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Bitmap flag = null;
                Bitmap thumb = null;
                try {
                    float density = context.getResources().getDisplayMetrics().density;
                    // These locals shadow the pixel fields with the density-divided sizes,
                    // computed the same way as for the placeholder.
                    int smallWidth = (int) (FlagListAdapter.this.smallWidth / density);
                    int smallHeight = (int) (FlagListAdapter.this.smallHeight / density);
                    int bigWidth = (int) (FlagListAdapter.this.bigWidth / density);
                    int bigHeight = (int) (FlagListAdapter.this.bigHeight / density);
                    boolean isMemorySaving = AppUtils.isMemorySaving();
                    // For type 0, rank is passed in the same argument slot where the constructor
                    // passes the placeholder's drawable resource.
                    if (country.getType() == 0) {
                        // system country
                        IndexedBitmap iBitmapSmall = AppUtils.loadIndexedBitmap(context.getResources(), country.getRank(), 1, smallWidth, smallHeight, "", true);
                        flag = iBitmapSmall != null ? iBitmapSmall.image : null;
                        IndexedBitmap iBitmapBig = AppUtils.loadIndexedBitmap(context.getResources(), country.getRank(), 1, bigWidth, bigHeight, "", true);
                        thumb = iBitmapBig != null ? iBitmapBig.image : null;
                    }
                    else {
                        // user country
                        FlagRenderer flagRenderer = new FlagRenderer(context);
                        // A user country takes its stored bitmap first, and renders one from its
                        // note only when nothing is stored.
                        flag = DbUtils.loadBitmap(app, country.getId(), smallWidth, smallHeight, true);
                        if (flag == null) {
                            flag = flagRenderer.render(country.getNote(), null, null, smallWidth, smallHeight);
                        }
                        thumb = DbUtils.loadBitmap(app, country.getId(), bigWidth, bigHeight, true);
                        if (thumb == null) {
                            thumb = flagRenderer.render(country.getNote(), null, null, bigWidth, bigHeight);
                        }
                    }
                    // a failure here still lets the loaded bitmaps be reported
                    try {
                        // In memory-saving mode, every other country's thumbnail is dropped, so
                        // only the current one keeps a big flag. The mode is checked again on each
                        // pass, so turning it off stops the loop early.
                        if (isMemorySaving) {
                            // release big flags of other countries from memory
                            for (int i=0; i<items.size(); i++) {
                                if (AppUtils.isMemorySaving()) {
                                    Country item = items.get(i);
                                    if ((item != country) && (item.getThumbnail() != null)) {
                                        item.setThumbnail(null);
                                    }
                                }
                                else {
                                    break;
                                }
                            }
                        }
                        // a size that failed is stored as null, so a later bind loads it again
                        country.setFlag(flag != null ? new BitmapDrawable(context.getResources(), flag) : null);
                        country.setThumbnail(thumb != null ? new BitmapDrawable(context.getResources(), thumb) : null);
                    }
                    catch (OutOfMemoryError|Exception e) {
                    }
                }
                catch (OutOfMemoryError|Exception e) {
                    thumb = null;
                }
                // The message is sent only if at least one bitmap was produced.
                if ((flag != null) || (thumb != null)) {
                    try {
                        Message message = new Message();
                        message.obj = country;
                        handler.sendMessage(message);
                    }
                    catch (Exception e) {
                    }
                }
            }

        };

        // run on executor
        executor.execute(runnable);

    }

    /**
     * Set scrolling for list (based on this is optimized flags load in one time; after scroll stop)
     * @param scrolling (true = user is scrolling; false = scroll on finish)
     */
    public void setScrolling(boolean scrolling) {
        // This affects only later getView calls. Rows already bound keep whatever image they have.
        this.scrolling = scrolling;
    }

    /**
     * Ends the worker thread once the loads already queued have run. The dialog calls this when
     * it is dismissed; no load can be queued after it.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /////////////////////////////
    //                         //
    // INNER CLASS ViewHolder  //
    // Items for ViewHolder    //
    //                         //
    /////////////////////////////
    public class ViewHolder {

        //
        // VIEW HOLDER VARIABLES
        //
        private ImageView imageView = null;    // flag image view
        private TextView nameView = null;	   // country name view
        /**
         * Holds the country the row was inflated for. getView compares it by name to decide
         * whether the row can be reused.
         */
        private Country country = null;        // country assigned with current view holder

        /**
         * ViewHolder constructor
         * @param imageView (flag image view)
         * @param nameView (country name view)
         * @param country (country assigned with current ViewHolder)
         */
        private ViewHolder(ImageView imageView, TextView nameView, Country country) {
            this.imageView = imageView;
            this.nameView = nameView;
            this.country = country;
        }

        /**
         * Get ImageView from actual ViewHolder
         * @return (ImageView)
         */
        public ImageView getImageView() {
            return imageView;
        }

        /**
         * Get TextView from actual ViewHolder
         * @return (TextView)
         */
        public TextView getNameView() {
            return nameView;
        }

        /**
         * Get Country from actual ViewHolder
         * @return (Country)
         */
        public Country getCountry() {
            return country;
        }

    }

    ////////////////////////////////////////////////////////////////////
    //                                                                //
    // INNER CLASS FlagImageHandler                                   //
    //                                                                //
    ////////////////////////////////////////////////////////////////////
    public static class FlagImageHandler extends Handler {

        private int position = 0;
        private ImageView imageView = null;

        public FlagImageHandler(int position, ImageView imageView) {
            super();
            this.position = position;
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // A missing tag fails the unboxing and is caught below. A different tag means the
                // view now shows another row, so the result is ignored.
                if ((Integer)imageView.getTag() != position) return;
                Object inputObj = message.obj;
                if (inputObj != null) {
                    Country item = (Country)inputObj;
                    // assign flag into image view
                    if (item.getThumbnail() != null) {
                        imageView.setImageDrawable(item.getThumbnail());
                    }
                    else if (item.getFlag() != null) {
                        imageView.setImageDrawable(item.getFlag());
                    }
                }
            }
            catch (Exception e) {
            }
        }

    }

}
