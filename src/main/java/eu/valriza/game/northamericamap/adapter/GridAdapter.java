/*
 * Binds PromoApp entries into grid cells that show a title and an icon, and decodes missing icons
 * on a single worker thread. getView queues loadImage when an entry has no icon and scrolling is
 * false. The task decodes a downsampled resource bitmap through decodeSampled, decodeBitmap and
 * calculateSampleSize, stores it on the entry, and posts it to a BitmapHandler. That handler sets
 * the bitmap only if the ImageView still shows that position. Each icon gets an ItemTouchListener
 * that plays a press animation and reports a short, nearly still touch through notifyHandler.
 */
package eu.valriza.game.northamericamap.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.data.IndexedBitmap;
import eu.valriza.game.northamericamap.data.PromoApp;
import eu.valriza.game.northamericamap.tools.DateUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Grid of map pins with icons decoded on one background thread. A tap is sent to the handler with
 * what 1, arg1 set to the position, and obj set to the app.
 */
public class GridAdapter extends BaseAdapter {

    /**
     * A touch counts as a tap only if it moves less than 10 px on each axis and lasts under 400 ms
     * from down to up.
     */
    private final int clickSlop = 10;
    private final int clickTimeout = 400;
    private Context context;
    private ThreadPoolExecutor executor;
    private Handler handler = null;
    private LayoutInflater inflater;
    private ArrayList<PromoApp> items;
    private int itemLayoutId;
    /**
     * While true, getView starts no decodes, and cells bound during a scroll stay without an icon
     * until they are bound again.
     */
    public boolean scrolling = false;
    /**
     * Shared by every cell's listener, so touchPoint and touchDownTime hold the most recent down
     * on any cell.
     */
    PointF touchPoint = new PointF();
    private long touchDownTime;
    private Resources resources;

    public class ItemTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            try {
                PointF p = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {
                    // Restarts the press animation from the beginning by clearing any running one
                    // first.
                    case MotionEvent.ACTION_DOWN:
                        GridAdapter.this.touchDownTime = DateUtils.currentTimeMillis();
                        GridAdapter.this.touchPoint.set(p);
                        Animation animation = AnimationUtils.loadAnimation(GridAdapter.this.context, R.anim.anim_item_grid_down);
                        if (v != null) {
                            try {
                                v.clearAnimation();
                            } catch (Exception e) {
                            }
                        }
                        v.startAnimation(animation);
                        break;
                    case MotionEvent.ACTION_UP:
                        // For example, a down at (100,200) and an up at (105,208) after 250 ms
                        // gives dx 5 and dy 8, both under 10, and 250 ms is under 400, so this is
                        // a tap.
                        long timeElapsed = DateUtils.currentTimeMillis() - GridAdapter.this.touchDownTime;
                        int pixelsX = (int) Math.abs(p.x - GridAdapter.this.touchPoint.x);
                        int pixelsY = (int) Math.abs(p.y - GridAdapter.this.touchPoint.y);
                        if (v != null) {
                            try {
                                v.clearAnimation();
                            } catch (Exception e2) {
                            }
                        }
                        // A short touch that barely moved counts as a click.
                        if (timeElapsed < GridAdapter.this.clickTimeout && pixelsX < GridAdapter.this.clickSlop && pixelsY < GridAdapter.this.clickSlop) {
                            v.performClick();
                            // The position comes from the tag that getView wrote on the icon at
                            // its last bind.
                            int position = ((Integer) v.getTag()).intValue();
                            PromoApp promoApp = GridAdapter.this.items.get(position);
                            notifyHandler(1, position, 0, promoApp);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (v != null) {
                            v.clearAnimation();
                            break;
                        }
                        break;
                }
            } catch (Exception e3) {
            }
            // Returning false lets the view's own touch handling run as well.
            return false;
        }
    }

    /**
     * Delivers a decoded icon to one cell, and drops it if the ImageView's tag now names a
     * different position.
     */
    public static class BitmapHandler extends Handler {

        private int position;
        private ImageView view;

        public BitmapHandler(int position, ImageView view) {
            this.position = position;
            this.view = view;
        }

        public void handleMessage(Message msg) {
            try {
                if (((Integer) this.view.getTag()).intValue() == this.position && msg.obj != null) {
                    Bitmap bm = (Bitmap) msg.obj;
                    this.view.setImageBitmap(bm);
                }
            } catch (Exception e) {
            }
        }
    }

    public class GridViewHolder {
        public ImageView icon;
        public PromoApp item;
        public TextView title;

        public GridViewHolder(ImageView icon, TextView title, Boolean fltr, PromoApp item) {
            this.icon = icon;
            this.title = title;
            this.item = item;
        }
    }

    /**
     * obj carries the entry only for message id 1, and arg2 carries offsetY. The handler given to
     * the constructor must not be null.
     */
    private void notifyHandler(int msgId, int position, int offsetY, PromoApp data) {
        Message msg = this.handler.obtainMessage();
        msg.what = msgId;
        msg.arg1 = position;
        msg.arg2 = offsetY;
        if (msgId == 1) {
            msg.obj = data;
        }
        this.handler.sendMessage(msg);
    }

    public GridAdapter(Context context, int resource, ArrayList<PromoApp> items, Handler handler) {
        this.context = context;
        this.itemLayoutId = resource;
        this.items = items;
        this.resources = context.getResources();
        this.handler = handler;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One worker thread, so icon decodes run one at a time in the order they were queued.
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            GridViewHolder holder = null;
            if (convertView != null) {
                holder = (GridViewHolder) convertView.getTag();
            }
            PromoApp item = this.items.get(position);
            if (holder == null) {
                convertView = this.inflater.inflate(this.itemLayoutId, null);
                ImageView icon = (ImageView) convertView.findViewById(R.id.i_igv_iv_imageview);
                icon.setTag(Integer.valueOf(position));
                TextView title = (TextView) convertView.findViewById(R.id.i_igv_tv_name);
                title.setTag(Integer.valueOf(position));
                holder = new GridViewHolder(icon, title, Boolean.valueOf(false), item);
                convertView.setTag(holder);
            }
            // A decode is queued only when the entry has no icon and the grid is not scrolling.
            if (!(item.icon != null || this.scrolling)) {
                try {
                    loadImage(position, holder.icon, item);
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                }
            }
            // The tag is rewritten to the current position so that a pending BitmapHandler for an
            // earlier position ignores this cell. Setting item.icon, even when it is null, clears
            // whatever a recycled cell showed.
            holder.icon.setTag(Integer.valueOf(position));
            holder.icon.setImageDrawable(item.icon);
            // A new listener is attached on every bind.
            holder.icon.setOnTouchListener(new ItemTouchListener());
            holder.title.setTag(Integer.valueOf(position));
            holder.title.setText(context.getResources().getString(item.titleResId));
        } catch (OutOfMemoryError e3) {
            e3.printStackTrace();
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        return convertView;
    }

    /**
     * Halves repeatedly while both half dimensions divided by the factor stay above the request.
     * For example, an 800x600 source with a 100x100 request gives halves of 400x300: factor 2
     * passes (200>100, 150>100), and factor 4 stops the loop (100 is not above 100). The result is
     * 4, which decodes at 200x150.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    // Retries with a larger divisor after running out of memory, up to four attempts.
    public IndexedBitmap decodeSampled(Resources resources, int resId, int sampleSize,
                                       int reqWidth, int reqHeight, String assetsDir) {
        // With sampleSize 1, the divisors tried are 1, 2, 4 and 6, since each retry sets the
        // divisor to sampleSize*2*retries. Each attempt asks for the requested size divided by the
        // divisor.
        int attempts = 4;
        int divisor = sampleSize;
        int retries = 0;
        // index starts at 1 and image at null. If every attempt runs out of memory, or another
        // exception occurs, the image stays null.
        IndexedBitmap retVal = new IndexedBitmap(1, null);
        while (attempts > 0) {
            try {
                if (retVal.image == null) {
                    retVal.image = decodeBitmap(resources, resId, reqWidth / divisor, reqHeight / divisor, false);
                }
                // index records the divisor that succeeded.
                retVal.index = divisor;
                attempts = 0;
            } catch (OutOfMemoryError ex) {
                attempts--;
                retries++;
                divisor = sampleSize * 2 * retries;
                if (retVal.image != null) {
                    retVal.image.recycle();
                    retVal.image = null;
                }
            } catch (Exception e) {
                attempts = 0;
            }
        }
        return retVal;
    }

    /**
     * Queues one icon decode. The handler is created here, so it is tied to the looper of the
     * calling thread.
     */
    public void loadImage(int position, ImageView view, final PromoApp promoApp) {
        final Handler bitmapHandler = new BitmapHandler(position, view);
        Runnable task = new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    DisplayMetrics displayMetrics = GridAdapter.this.resources.getDisplayMetrics();
                    // The small bitmap size in pixels is converted to density-independent units,
                    // as in FlagListAdapter.
                    int width = GridAdapter.this.resources.getDimensionPixelSize(R.dimen.bitmap_density_small_width);
                    int height = GridAdapter.this.resources.getDimensionPixelSize(R.dimen.bitmap_density_small_height);
                    bitmap = decodeSampled(GridAdapter.this.resources,
                            promoApp.iconResId,
                            1,
                            (int) (((float) width) / displayMetrics.density),
                            (int) (((float) height) / displayMetrics.density), "").image;
                    // The icon is kept on the pin so that later binds show it without decoding
                    // again. A failed decode leaves it null, so a later bind tries again.
                    promoApp.icon = bitmap != null ? new BitmapDrawable(GridAdapter.this.resources, bitmap) : null;
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                }
                try {
                    if (bitmap != null) {
                        Message msg = new Message();
                        msg.obj = bitmap;
                        // The bitmap is posted only when decoding produced one.
                        bitmapHandler.sendMessage(msg);
                    }
                } catch (Exception e3) {
                }
            }
        };
        // After shutdown, the executor rejects the task with an exception, which getView's catch
        // handles.
        this.executor.execute(task);
    }

    /**
     * Ends the worker thread once the loads already queued have run. The screen calls this when
     * its view goes; no load can be queued after it.
     */
    public void shutdown() {
        this.executor.shutdown();
    }

    /**
     * Decodes in two passes. The first pass reads only outWidth and outHeight without allocating
     * pixels. The second decodes at the sample size computed from them. Without resize, the result
     * keeps the subsampled size rather than the exact request.
     */
    public Bitmap decodeBitmap(Resources resources, int resId, int reqWidth, int reqHeight, boolean resize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeResource(resources, resId, options);
        if (image != null && resize) {
            // Scales to the exact requested size without filtering.
            image = Bitmap.createScaledBitmap(image, reqWidth, reqHeight, false);
        }
        return image;
    }
}
