/*
 * Binds a list of Province rows to inflated item views, filling the text fields from each province
 * and showing a flag image. Flags the Province does not yet hold are fetched on one worker thread,
 * either from a drawable resource or from the database with FlagRenderer as the fallback. Each
 * fetch is made at a small and a big size, and the results are stored back on the Province as its
 * flag and custom-flag drawables. The worker then posts the Province to an ImageHandler. That
 * handler sets the image only if the ImageView's position tag still matches, because recycled rows
 * get new tags.
 */
package eu.valriza.game.northamericamap.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ProvinceListAdapter extends BaseAdapter {
	private Context context = null;
	private ArrayList<Province> items = null;
	/**
	 * When true, rows lacking a flag keep the placeholder and nothing is queued on the executor.
	 */
	public boolean skipLoading = false;
	private int itemLayoutId = 0;
	private LayoutInflater inflater;
	private ThreadPoolExecutor executor;
	private Drawable placeholder = null;
	private TMApplication app = null;
	/**
	 * The four sizes are pixel values from dimension resources; each is divided by display density
	 * before a bitmap is requested.
	 */
	private int smallWidth = 0;
	private int smallHeight = 0;
	private int bigWidth = 0;
	private int bigHeight = 0;

	public ProvinceListAdapter(Context context, Activity activity, int itemLayout, ArrayList<Province> items) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = itemLayout;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		smallWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_width);
		smallHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_small_height);
		bigWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_width);
		bigHeight = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_bitmap_density_big_height);
		this.app = (TMApplication) activity.getApplication();
		// A single thread runs loads one at a time in queue order, while the UI thread reads the
		// same items and Province drawables.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		placeholder = createPlaceholder();
	}

	/**
	 * Loads the empty-flag drawable at the big size. Any exception or OutOfMemoryError leaves it
	 * null, and rows then show no image until their own load arrives.
	 */
	private Drawable createPlaceholder() {
		Drawable drawable = null;
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example, 200 px at density 2.0 gives 100.
            int w = (int) (bigWidth / metrics.density);
            int h = (int) (bigHeight / metrics.density);
			Bitmap bitmap = AppUtils.loadIndexedBitmap(context.getResources(),
					R.drawable.empty_flag400,
					1, w, h, "", true).image;
			drawable = new BitmapDrawable(context.getResources(), bitmap);
		} catch (OutOfMemoryError | Exception e) {
		}
		return drawable;
	}

	@Override
	public int getCount() {
		// The list is the caller's own reference, so changes to it change the count.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position gives null here and id 0 below; rows are matched through the position
		// tags set in getView instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;
		TextView countryView = null;
		TextView provinceView = null;
		TextView nameView = null;
		TextView continentView = null;
		ImageView flagView = null;
		Province item = null;
		try {
			// A holder exists only on a recycled row, whose tag must be the ViewHolder set below.
			if (convertView != null) {
				holder = (ViewHolder) v.getTag();
			}
			item = items.get(position);

			// a new row is inflated when there is no holder or the holder carries the same code
			if (holder == null || item.getCode().equals(holder.item.getCode())) {
				v = inflater.inflate(itemLayoutId, null);
				flagView = (ImageView) v.findViewById(R.id.ipl_iv_Flag);
				countryView = (TextView) v.findViewById(R.id.ipl_tv_Country);
				provinceView = (TextView) v.findViewById(R.id.ipl_tv_Province);
				nameView = (TextView) v.findViewById(R.id.ipl_tv_Name_System);
				continentView = (TextView) v.findViewById(R.id.ipl_tv_Continent);
				holder = new ViewHolder(flagView, countryView, provinceView, nameView, continentView, item);
				v.setTag(holder);
			} else {
				// The holder's item is not updated here, so it stays the province the row was
				// inflated for.
				flagView = holder.flagView;
				countryView = holder.countryView;
				provinceView = holder.provinceView;
				nameView = holder.nameView;
				continentView = holder.continentView;
			}
			
			if (item == null) {
				return v;
			}
			
			String province = ResourceUtils.pickNonEmpty(item.getName(), item.getCustomName());
			provinceView.setText(province);
			// An empty picked text falls back to the province code, so the cell never stays blank
			// when a code exists.
			if(province.equals("")) {
				provinceView.setText(item.getCode());
			}
			provinceView.setTag(position);

			nameView.setText(item.getName());
			if(item.getName().equals("")) {
				nameView.setText(item.getCode());
			}
			nameView.setTag(position);

			if (!item.getCoTag().equals("")) {
				countryView.setText(item.getCoTag());
			} else {
				countryView.setText("");
			}
			countryView.setTag(position);

			// Continent 0 or below shows an empty cell instead of a region name.
			if (item.getContinent() > 0) {
				continentView.setText(ResourceUtils.regionName(this.context, item.getContinent()));
			} else {
				continentView.setText("");
			}
			continentView.setTag(position);

			// A load is queued when either drawable is missing, so a province holding only one
			// size fetches both again. The placeholder goes in first so a recycled row does not
			// keep the previous flag meanwhile.
			if (item.getFlagDrawable() == null ||
					item.getCustomFlagDrawable() == null) {
                try {
                    flagView.setImageDrawable(placeholder);
                    if (!skipLoading) {
                        loadImage(position, flagView, item);
                    } else {
                        flagView.setImageDrawable(placeholder);
                    }
                } catch (Exception e) {
                }
            } else {
				// Prefers the big drawable, then the small one.
				flagView.setImageDrawable(item.getCustomFlagDrawable() != null ? item.getCustomFlagDrawable() : item.getFlagDrawable() != null ? item.getFlagDrawable() : placeholder);
            }
			// The Handler runs on this same thread only after getView returns, so this tag is
			// already set when the result is checked.
			flagView.setTag(position);
		} catch (Exception e) {
			// The row is returned even if binding stopped partway.
			e.printStackTrace();
		}
		return v;
	}

	public void loadImage(final int position, ImageView flagView, final Province item) {
		// The Handler binds to the calling thread's Looper, so the call must come from a looper
		// thread; handleMessage runs there.
		final Handler handler = new ImageHandler(position, flagView);

		executor.execute(new Runnable() {
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void run() {
				Bitmap bmpFlagSmall = null;
				Bitmap bmpFlagBig = null;

				try {
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					int ws = (int) (smallWidth / metrics.density);
					int hs = (int) (smallHeight / metrics.density);
					int wb = (int) (bigWidth / metrics.density);
					int hb = (int) (bigHeight / metrics.density);

					// The memory-saving flag is read once here, and the clearing loop below
					// rechecks it on each pass.
					boolean clearOthers = AppUtils.isMemorySaving();
					// false when fetching the big flag failed; the drawables are then not stored
					boolean bigLoaded = true;

					// Type 0 loads the flag from a resource id. Other types try the database
					// bitmap and, when that gives null, render from the province's custom flag
					// data.
					if (item.getCoType() == 0) {
						IndexedBitmap flag = AppUtils.loadIndexedBitmap(context.getResources(),
								item.getCoResFlag(),
								1, ws, hs, "", true);
						// A failure on the small load is not caught here; it falls to the outer
						// catch, skipping storage.
						bmpFlagSmall = flag != null ? flag.image : null;

						try {
							flag = AppUtils.loadIndexedBitmap(context.getResources(),
									item.getCoResFlag(),
									1, wb, hb, "", true);
							bmpFlagBig = flag != null ? flag.image : null;
						} catch (OutOfMemoryError | Exception e) {
							bmpFlagBig = null;
							bigLoaded = false;
						}
					} else {
						FlagRenderer flagRenderer = new FlagRenderer(context);
						bmpFlagSmall = DbUtils.loadBitmap(app, item.getCoId(), ws, hs, true);
						if (bmpFlagSmall == null) {
							bmpFlagSmall = flagRenderer
									.render(item.getCoCustomFlag(), null, null, ws, hs);
						}

						try {
							bmpFlagBig = DbUtils.loadBitmap(app, item.getCoId(), wb, hb, true);
						} catch (OutOfMemoryError | Exception e) {
							bmpFlagBig = null;
							bigLoaded = false;
						}
						// Rendering is tried only if the database call did not throw.
						if (bigLoaded && bmpFlagBig == null) {
							bmpFlagBig = flagRenderer
									.render(item.getCoCustomFlag(), null, null, wb, hb);
						}
					}

					if (bigLoaded) {
						try {
							if (clearOthers) {
								// Drops other provinces' big drawables to free memory. The loop
								// stops as soon as memory saving is reported off.
								for (int i = 0; i < ProvinceListAdapter.this.items.size(); i++) {
									if (!AppUtils.isMemorySaving()) {
										break;
									}

									Province other = ProvinceListAdapter.this.items.get(i);
									if (other != item && other.getCustomFlagDrawable() != null) {
										other.setCustomFlagDrawable(null);
									}
								}
							}

							// The small drawable is stored before the big one; the handler reads
							// the big one first.
							// A size that failed is stored as null, so a later bind loads it again.
							BitmapDrawable icon = bmpFlagSmall != null ? new BitmapDrawable(context.getResources(), bmpFlagSmall) : null;
							item.setFlagDrawable(icon);

							icon = bmpFlagBig != null ? new BitmapDrawable(context.getResources(), bmpFlagBig) : null;
							item.setCustomFlagDrawable(icon);
						} catch (OutOfMemoryError | Exception e) {
						}
					}
				} catch (OutOfMemoryError | Exception e) {
				}

				try {
					// A message is sent if either bitmap exists, even when storing was skipped.
					// The handler then shows whatever drawable the Province already holds.
					if (bmpFlagSmall != null || bmpFlagBig != null) {
						if (item != null) {
							Message msg = new Message();
							msg.obj = item;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Ends the worker thread once the loads already queued have run. The screen calls this when
	 * the adapter is replaced or the screen's view goes; no load can be queued after it.
	 */
	public void shutdown() {
		executor.shutdown();
	}

	/**
	 * Static, so it keeps no adapter reference, only the target view and the position it was asked
	 * for.
	 */
	public static class ImageHandler extends Handler {
		private int position;
		private ImageView view;

		public ImageHandler(int tag, ImageView view) {
			this.position = tag;
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// A missing or non-Integer tag throws into the catch below and leaves the image
				// unchanged.
				if (((Integer) view.getTag()).intValue() != position) {
					return;
				}
				Province province = (Province) msg.obj;

				if (province != null &&
						(province.getCustomFlagDrawable() != null ||
								province.getFlagDrawable() != null)) {
					view.setImageDrawable(province.getCustomFlagDrawable() != null ? province.getCustomFlagDrawable() : province.getFlagDrawable());
				}
			} catch (Exception ex) {

			}
		}
	}
	
	/**
	 * Caches the row's views, plus the province the row was built for, which getView compares by
	 * code.
	 */
	public class ViewHolder {
		public ImageView flagView = null;
		public TextView countryView = null;
		public TextView provinceView = null;
		public TextView nameView = null;
		public TextView continentView = null;
		public Province item;
		
		private ViewHolder(ImageView flagView, TextView countryView, TextView provinceView, TextView nameView, TextView continentView, Province item) {
			this.flagView = flagView;
			this.countryView = countryView;
			this.provinceView = provinceView;
			this.nameView = nameView;
			this.continentView = continentView;
			this.item = item;
		}
	}
}
