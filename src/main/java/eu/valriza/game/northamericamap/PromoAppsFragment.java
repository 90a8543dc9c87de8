/*
 * The list of items is filled from the array resource only while it is empty, so it outlives view
 * recreation. Each new view gets a fresh GridAdapter that shares this fragment's handler. Icon
 * loading is tied to scrolling: the scroll listener sets the adapter's scrolling flag and, once
 * scrolling stops, asks the adapter to load icons for visible items that have none. A tap opens
 * the app's store page and records the current time under KEY_AA_LC. onDestroyView shuts the
 * adapter down.
 */
package eu.valriza.game.northamericamap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.adapter.GridAdapter;
import eu.valriza.game.northamericamap.data.PromoApp;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;

import java.util.ArrayList;

/**
 * Shows a two-column grid of promoted apps read from the R.array.array_apps2 resource. Taps on an
 * item reach this fragment as handler message 1 with the PromoApp as obj.
 */
public class PromoAppsFragment extends Fragment {

    private GridView gridView = null;
    private ArrayList<PromoApp> items = new ArrayList();
    private GridAdapter adapter = null;
    /**
     * One row per app, as produced by readAppArray: an int at index 0 and resource ids at 1 to 3.
     */
    private int[][] appData = null;

    Handler handler = new Handler(new MessageHandler());

    private void loadApps(){
        items.clear();
        // Each row's four values go to PromoApp in column order with a null icon, which the scroll
        // listener later treats as not yet loaded.
        appData = readAppArray(requireActivity().getApplicationContext(),R.array.array_apps2);
        for (int i=0;i<appData.length;i++){
            items.add(new PromoApp(appData[i][0],appData[i][1],appData[i][2],appData[i][3],null));
        }
    }

    private void attachScrollListener(GridView gridView) {
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    GridAdapter ga = (GridAdapter) PromoAppsFragment.this.gridView.getAdapter();

                    // Any state other than idle, whether a touch scroll or a fling, sets the flag;
                    // only the idle state triggers the icon pass below.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ga.scrolling = true;
                    } else {
                        ga.scrolling = false;
                        // Scrolling stopped: load icons of the visible items that have none yet
                        for (int i = 0; i < view.getChildCount(); i++) {

                            // Only children tagged with a GridViewHolder are checked. i is the
                            // child index among visible views, not the item position, and it is
                            // what loadImage receives.
                            GridAdapter.GridViewHolder gvh = (GridAdapter.GridViewHolder) view.getChildAt(i).getTag();
                            if (gvh != null) {

                                ImageView iv = gvh.icon;
                                PromoApp at = gvh.item;

                                if (at.icon == null) {
                                    ga.loadImage(i, iv, at);
                                }
                            }
                        }
                        // Refreshes the grid once the flag is cleared and loads have been
                        // requested.
                        ga.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_apps, container, false);
        bindViews(layout,savedInstanceState);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseExtra();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grid goes with the view; a new view sets up a new adapter.
        if (adapter != null) adapter.shutdown();
    }

    protected void setupGridView(){
        try{
            onBeforeSetup();

            adapter = new GridAdapter(requireActivity().getApplicationContext(),R.layout.item_gridview_promoting,items,handler);
            gridView.setAdapter(adapter);

            // 8dp converted to pixels for this screen, for example 16 px at density 2.0. The casts
            // below drop any fraction.
            float grvPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

            gridView.setNumColumns(2);
            gridView.setStretchMode(gridView.STRETCH_COLUMN_WIDTH);
            gridView.setPadding((int) grvPadding, (int) grvPadding, (int) grvPadding, (int) grvPadding);
            gridView.setHorizontalSpacing((int) grvPadding);
            gridView.setVerticalSpacing((int) grvPadding);

            gridView.setSelection(1);
            attachScrollListener(gridView);
        }catch(Exception e){
        }
    }

    protected void bindViews(View layout, Bundle savedInstanceState){
        try{
            gridView = layout.findViewById(R.id.amfa_gv_main);

            // Because items lives with the fragment instance, the resource is read only the first
            // time; later views reuse the list.
            if (items.size() == 0) {
                loadApps();
            }
            setupGridView();
        }catch(Exception e){
        }
    }

    protected void onBeforeSetup(){
    }

    protected void onPauseExtra(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Messages with a null obj are ignored, and true is returned for every
                    // message, so each one counts as handled.
                    if (msg.obj != null){

                        PromoApp app = (PromoApp)msg.obj;

                        // The store URL is a base string followed by the package string named by
                        // the app's packageResId.
                        AppUtils.openUrl(requireActivity().getApplicationContext(),
                                getResources().getString(R.string.tf_www_play_google_com) + getResources().getString(app.packageResId));

                        // Stores the tap time only after the store URL has been opened; an
                        // exception there skips this write.
                        PreferenceStore store = new PreferenceStore(requireActivity().getApplicationContext());
                        store.setLong(PreferenceStore.KEY_AA_LC, DateUtils.currentTimeMillis());
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Each entry of the outer typed array references an inner typed array. From each inner array
     * it takes an int at index 0 and resource ids at indexes 1 to 3, falling back to 0 where one
     * is absent. It returns null for a non-positive resId, and also when the outer array cannot be
     * read. If an exception occurs partway through, the rows filled so far are returned and later
     * rows stay all zero.
     */
    public int[][] readAppArray(Context context, int resId){
        int[][] values = null;
        if (resId <= 0){
            return null;
        }
        try {
            Resources resources = context.getResources();
            TypedArray ar = resources.obtainTypedArray(resId);
            int len = ar.length();
            values = new int[len][4];
            for (int i = 0; i < len; i++) {
                TypedArray subAr = resources.obtainTypedArray(ar.getResourceId(i, 0));
                values[i][0] = subAr.getInt(0, 0);
                values[i][1] = subAr.getResourceId(1, 0);
                values[i][2] = subAr.getResourceId(2, 0);
                values[i][3] = subAr.getResourceId(3, 0);
                // Each inner array is recycled as soon as its four values are copied.
                subAr.recycle();
            }
            ar.recycle();
        } catch (Exception e) {
        }
        return values;
    }
}
