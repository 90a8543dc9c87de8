/*
 * Feeds a ListView with rows for a caller-owned list of provinces, each row showing the name, the
 * country name and a flag image. getView reuses a row only when its ViewHolder tag holds a
 * province of the same name. It queues a flag load through loadImage unless setScrolling(true) is
 * in effect, in which case it shows a placeholder. Loads run one at a time on a single worker
 * thread, store the resulting drawables in the Province object and post it to an ImageHandler,
 * which sets the image only if the ImageView's position tag still matches. shutdown stops the
 * worker once the queued loads finish.
 */
package eu.valriza.game.northamericamap.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ProvinceAdapter extends BaseAdapter
{
    /**
     * Kept as the row view's tag so a recycled row can be matched to the province it last showed;
     * the province is fixed when the holder is created.
     */
    public class ViewHolder
    {
        private ImageView imageView;
        private TextView  provinceView;
        private TextView  countryView;
        private Province  province;

        private ViewHolder(ImageView iv, TextView pro, TextView cou, Province p)
        {
            imageView = iv;
            provinceView = pro;
            countryView = cou;
            province = p;
        }

        public Province getProvince()
        {
            return province;
        }

        public ImageView getImageView()
        {
            return imageView;
        }

        public TextView getCountryView()
        {
            return countryView;
        }

        public TextView getProvinceView()
        {
            return provinceView;
        }
    }

    private Context                     context                = null; // The context
    private Activity                    activity               = null; // The activity
    /**
     * Held by reference, not copied: changes the caller makes appear after notifyDataSetChanged,
     * and the worker thread reads this same list.
     */
    private ArrayList<Province>         provinces              = null; // ArrayList with provinces (list which should be displayed)
    private LayoutInflater              inflater               = null; // The inflater (we need it to inflate a new view)
    private int                         itemLayout             = 0;    // The item layout, which is used to inflate the view
    /**
     * True while the list is moving; getView then shows the placeholder instead of queueing loads.
     */
    private boolean                     scrolling              = false;
    /**
     * Empty flag at thumb size, or null if building it failed.
     */
    private Drawable                    placeholderDrawable    = null;

    /**
     * Pixel sizes of the thumb (small) and large flag, read from dimension resources and divided
     * by density before each load.
     */
    private int                         smallWidth             = 0;
    private int                         smallHeight            = 0;
    private int                         bigWidth               = 0;
    private int                         bigHeight              = 0;

    private TMApplication               app                    = null;
    /**
     * Created with one thread, so loads run strictly one after another in the order they were
     * queued.
     */
    private ThreadPoolExecutor          executor               = null;

    public ProvinceAdapter(Context context, Activity activity, int layout, ArrayList<Province> provinces)
    {
        this.context = context;
        this.activity = activity;
        this.provinces  = provinces;
        this.itemLayout = layout;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cast requires the activity's Application to be a TMApplication; it is passed to
        // DbUtils when loading stored flags.
        app = (TMApplication)activity.getApplication();

        smallWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_width);
        smallHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_height);
        bigWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_width);
        bigHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_height);

        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);

        // Needs smallWidth and smallHeight, so it must run after they are read.
        placeholderDrawable = createPlaceholder();
    }

    /**
     * Builds the placeholder at thumb size from the empty flag resource. Any Exception or
     * OutOfMemoryError, including one caused by a null result from loadIndexedBitmap when .image
     * is read, yields null.
     */
    private Drawable createPlaceholder()
    {
        Drawable result = null;

        try
        {
            IndexedBitmap ib = null;
            Bitmap bitmap = null;

            int dw = smallWidth;
            int dh = smallHeight;

            DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
            // The dimension is in pixels. Dividing by density gives the size passed to
            // AppUtils.loadIndexedBitmap, e.g. 96 px at density 2.0 becomes 48.
            dw = (int)(((float)dw / displayMetrics.density));
            dh = (int)(((float)dh / displayMetrics.density));

            ib = AppUtils.loadIndexedBitmap(this.context.getResources(), R.drawable.empty_flag400, 1, dw, dh, "", true);
            bitmap = ib.image;

            result = new BitmapDrawable(this.context.getResources(), bitmap);
        }
        catch (OutOfMemoryError e)
        {
            result = null;
        }
        catch (Exception e)
        {
            result = null;
        }

        return result;
    }

    @Override
    public int getCount()
    {
        // Follows the shared list's current size, so the caller must call notifyDataSetChanged
        // after changing the list.
        return provinces.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        ImageView imageView = null;
        TextView provinceView = null;
        TextView countryView = null;
        View v = null;
        Province province = null;
        boolean create_new = false;

        try
        {
            if (convertView != null)
            {
                holder = (ViewHolder)convertView.getTag();
            }

            province = provinces.get(position);

            // A recycled row is kept only if it last showed a province with the same name;
            // otherwise a fresh row is inflated. For example, a row that showed Ontario is not
            // reused for Quebec, so Ontario's old flag never appears there.
            create_new = (holder == null) || !province.getName().equals(holder.getProvince().getName());

            if (create_new)
            {
                // Inflated without a parent, so the row is not attached here; the ListView adds
                // the returned view itself.
                v = inflater.inflate(itemLayout, null);
                convertView = v;

                imageView = (ImageView)convertView.findViewById(R.id.dpli_iv_image_item);
                provinceView = (TextView)convertView.findViewById(R.id.dpli_tv_province_name_item);
                countryView = (TextView)convertView.findViewById(R.id.dpli_tv_country_name_item);

                // Now store the view information in the tag
                convertView.setTag(new ViewHolder(imageView, provinceView, countryView, province));
            }
            else
            {
                // The name matched, so the holder's province still fits this row and its views can
                // be reused as they are.
                imageView = holder.getImageView();
                provinceView = holder.getProvinceView();
                countryView = holder.getCountryView();
            }

            if (province != null)
            {
                // Now display the name
                provinceView.setText(province.getName());
                provinceView.setTag(new Integer(position));

                // Now display the country name
                countryView.setText(province.getCountryName());
                countryView.setTag(new Integer(position));

                // The image is set right away only when both sizes are cached; in that case the
                // thumb, assigned last, is the one shown, and the placeholder is not.
                if ((province.getThumbDrawable() != null) && (province.getFullDrawable() != null))
                {

                    Drawable img = null;
                    img = placeholderDrawable;

                    if (province.getFullDrawable() != null)
                        img = province.getFullDrawable();

                    if (province.getThumbDrawable() != null)
                        img = province.getThumbDrawable();

                    imageView.setImageDrawable(img);
                }
                else
                {
                    // When either size is missing a load is queued, unless the list is scrolling.
                    // A load that throws, such as one queued after shutdown, is swallowed and the
                    // row keeps its current image.
                    try
                    {
                        // Load flag image in a background thread
                        if (scrolling == false)
                        {
                            // The ImageHandler created in loadImage is bound to this thread's
                            // looper, so its message is handled only after getView returns. By
                            // then the image view's position tag set below is in place.
                            loadImage(position, imageView, province);
                        }
                        else
                        {
                            // This placeholder is replaced only by a load queued later for this
                            // row.
                            imageView.setImageDrawable(placeholderDrawable);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Set the position as tag in order to identify the image
                imageView.setTag(new Integer(position));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    // Handler which shows a loaded image, if the image view still belongs to the same position
    public static class ImageHandler extends Handler
    {
        /**
         * Position the load was queued for; it is compared with the image view's tag when the
         * result arrives.
         */
        private int       position  = 0;
        private ImageView imageView = null;

        public ImageHandler(int position, ImageView image)
        {
            this.position = position;
            imageView = image;
        }

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                // A null tag makes the unboxing throw, and the catch below then drops the result.
                int tag = (Integer)imageView.getTag();

                // Make sure that the requested image is still required
                if (tag != position) return;

                if (msg.obj != null)
                {
                    // Set new image
                    Province province = (Province)msg.obj;

                    // Prefers the large flag here, whereas getView shows the thumb when both are
                    // cached.
                    if (province.getFullDrawable() != null)
                    {
                        imageView.setImageDrawable(province.getFullDrawable());
                    }
                    else
                    if (province.getThumbDrawable() != null)
                    {
                        imageView.setImageDrawable(province.getThumbDrawable());
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void loadImage(int position, final ImageView uiImageView, final Province province)
    {
        // Created on the calling thread, so that thread needs a looper; the result message is
        // handled there, normally on the UI thread.
        final Handler handler = new ImageHandler(position, uiImageView);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                FlagRenderer renderer;
                Bitmap bitmap = null;
                Bitmap largeBitmap = null;
                BitmapDrawable thumbDrawable = null;
                BitmapDrawable largeBitmapDrawable = null;
                IndexedBitmap indexedBitmap = null;

                try
                {
                    // Same pixel-to-density conversion as in createPlaceholder, applied to both
                    // sizes.
                    int dw = smallWidth;
                    int dh = smallHeight;
                    int ldw = bigWidth;
                    int ldh = bigHeight;

                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    dw = (int)(((float)dw / displayMetrics.density));
                    dh = (int)(((float)dh / displayMetrics.density));
                    ldw = (int)(((float)ldw / displayMetrics.density));
                    ldh = (int)(((float)ldh / displayMetrics.density));

                    // Read once for the whole load; the loop below also rechecks it on each step
                    // and stops early once it has turned off.
                    boolean memorySaving = AppUtils.isMemorySaving();

                    // Image source 0: the flag is taken from the resources
                    if (province.getImageSource() == 0)
                    {
                        // Both sizes come from the same drawable resource, loaded twice at
                        // different sizes; a null result leaves that size null.
                        indexedBitmap = AppUtils.loadIndexedBitmap(context.getResources(), province.getResourceId(), 1, dw, dh, "", true);
                        if (indexedBitmap != null)
                        {
                            bitmap = indexedBitmap.image;
                        }
                        else
                        {
                            bitmap = null;
                        }

                        indexedBitmap = AppUtils.loadIndexedBitmap(context.getResources(), province.getResourceId(), 1, ldw, ldh, "", true);
                        if (indexedBitmap != null)
                            largeBitmap = indexedBitmap.image;
                        else
                            largeBitmap = null;

                    }
                    else
                    {
                        renderer = new FlagRenderer(context);


                        // Firstly we try to load the stored thumb bitmap,
                        // if it is not available, we build it
                        bitmap = DbUtils.loadBitmap(app, province.getCountryId(), dw, dh, true);

                        if (bitmap == null)
                        {
                            // Now build the flag bitmap
                            bitmap = renderer.render(province.getImageUrl(), null, null, dw, dh);
                        }

                        // Now the large bitmap is loaded the same way
                        // (if it is not stored, we create it on the fly)
                        largeBitmap = DbUtils.loadBitmap(app, province.getCountryId(), ldw, ldh, true);

                        if (largeBitmap == null)
                        {
                            largeBitmap = renderer.render(province.getImageUrl(), null, null, ldw, ldh);
                        }
                    }

                    // firstly we delete the large flags of all other provinces
                    if (memorySaving)
                    {
                        // For example, with A, B and C all cached and this load for C, A and B
                        // lose their full drawable, so getView queues them again the next time
                        // they are shown. Identity (==), not the name, decides which province
                        // keeps its large flag.
                        for (int i = 0; i < provinces.size(); i++)
                        {
                            if (AppUtils.isMemorySaving() == false) break;

                            Province p = provinces.get(i);

                            // Check if the current province object is the province object
                            // for which we want to create the flag.
                            if (p == province) continue;

                            // If the current province bitmap is available,
                            // we delete it (only one large flag is kept at a time)
                            if (p.getFullDrawable() != null)
                            {
                                p.setFullDrawable(null);
                            }
                        }
                    }

                    // Now store the flags for the current province
                    // into the province object (null for a size that failed, so it is loaded again)
                    thumbDrawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
                    // These writes happen on the worker thread while getView reads the same fields
                    // on the UI thread.
                    province.setThumbDrawable(thumbDrawable);

                    largeBitmapDrawable = largeBitmap != null ? new BitmapDrawable(context.getResources(), largeBitmap) : null;
                    province.setFullDrawable(largeBitmapDrawable);
                }
                catch (OutOfMemoryError e)
                {
                }
                catch (Exception e)
                {
                }

                // Checks the local bitmaps, not the stored drawables, so the message can still be
                // sent after an OutOfMemoryError while wrapping them; the handler then shows
                // whatever the province already holds.
                if ((bitmap != null) || (largeBitmap != null))
                {
                    try
                    {
                        // Tell the handler that the images of the province are available
                        Message msg = new Message();
                        msg.obj = province;

                        // handleMessage takes the drawables from the Province object itself, not
                        // from the message.
                        handler.sendMessage(msg);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        };

        // Queued behind earlier loads; after shutdown this throws RejectedExecutionException under
        // the executor's default policy.
        executor.execute(runnable);
    }

    public void setScrolling(boolean scrolling)
    {
        // Affects only later getView calls; loads already queued still run.
        this.scrolling = scrolling;
    }

    /**
     * Ends the worker thread once the loads already queued have run. The dialog calls this when
     * it is dismissed; no load can be queued after it.
     */
    public void shutdown()
    {
        executor.shutdown();
    }
}
