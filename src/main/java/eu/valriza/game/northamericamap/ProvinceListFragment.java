/*
 * Lists provinces from the database in a searchable, sortable ListView and forwards taps and
 * context-menu choices as numbered messages through postMessage. bindExtraViews finds the views
 * and calls initViews, which restores search text, mode, scroll position and sort order from
 * preferences, attaches listeners and draws the first list; onPaused writes the same state back.
 * Each change to the search text or sort order runs reloadProvinces and then bindAdapter.
 * reloadProvinces filters the cached database rows into provinces and sorts them with
 * ProvinceComparator. bindAdapter puts a fresh ProvinceListAdapter on the list. Scrolling toggles
 * the adapter's skipLoading flag, and once the list settles, flags are requested for the visible
 * rows.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.valriza.game.northamericamap.adapter.ProvinceListAdapter;
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ProvinceListFragment extends BaseFragment {
    /**
     * When set before initViews runs, onRefreshNeeded is called ahead of restoring the saved
     * state.
     */
    boolean needsRefresh = false;
    private TextView titleView = null;
    private ListView provinceList = null;
    private EditText searchInput = null;
    private ImageButton resetButton = null;
    private TextView infoText = null;
    private Button provinceSortButton = null;
    private Button countrySortButton = null;
    private Button searchButton = null;
    /**
     * Held upper-cased in the default locale once typed; an empty string lists every province
     * regardless of searchMode.
     */
    private String searchText = "";
    /**
     * First visible row to scroll to after binding; -1 and 0 leave the list at the top, and
     * restoreState overwrites it with the saved first-visible position.
     */
    private int selectedPosition = -1;
    private int savedIndex = -1;
    private int savedUniqueIndex = -1;
    /**
     * "03" is the only mode reloadProvinces filters on; with any other mode a non-empty search
     * text matches no province.
     */
    private String searchMode = "03";
    /**
     * "01" and "02" sort by province name, descending and ascending; "07" and "08" do the same
     * with the resolved country text; any other value leaves the filtered order as read.
     */
    private String sortOrder = "01";
    private TMApplication app;
    /**
     * Filtered and sorted rows; bindAdapter hands this same list object to each new adapter, and
     * reloadProvinces clears and refills it in place.
     */
    private ArrayList<Province> provinces = new ArrayList<>();
    /**
     * Every database row, read on the first reload and reused for all later filtering.
     */
    private List<Province> allProvinces = null;
    private ProvinceListAdapter adapter = null;
    // Handler whose callback consumes every message
    Handler messageHandler = new Handler(new IgnoreMessageCallback());

    @SuppressLint("ValidFragment")
    public ProvinceListFragment(Context context, Handler handler) {
        super(context, R.layout.fragment_list_provinces, handler);
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, and this one
     * passes nothing to BaseFragment.
     */
    public ProvinceListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list goes with the view; a new view binds a new adapter.
        if (adapter != null) adapter.shutdown();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void bindExtraViews(View v, Bundle bundle) {
        // The context menu is registered only if every view lookup before it succeeds, because any
        // exception skips the rest of this block.
        try {
            app = (TMApplication) getActivity().getApplication();

            titleView = v.findViewById(R.id.ampl_tv_title);
            provinceList = v.findViewById(R.id.ampl_lv_province_list);

            searchInput = v.findViewById(R.id.ampl_et_names_servcice);
            searchButton = v.findViewById(R.id.ampl_btn_search_by_data);
            resetButton = v.findViewById(R.id.ampl_ib_reset);
            infoText = v.findViewById(R.id.ampl_tv_info_data);

            provinceSortButton = v.findViewById(R.id.ampl_btn_province);
            countrySortButton = v.findViewById(R.id.ampl_btn_country);

            initViews();

            registerForContextMenu(provinceList);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onPaused() {
        // Saves the state restoreState reads back; the first visible position is stored under the
        // position key and returns as selectedPosition.
        PreferenceStore store = new PreferenceStore(getActivity().getApplicationContext());

        store.setString(PreferenceStore.KEY_PROVINCES_LIST_FILTERS, searchText);
        store.setString(PreferenceStore.KEY_PROVINCES_LIST_FILTER_TYPE, searchMode);
        store.setInt(PreferenceStore.KEY_PROVINCES_LIST_POSITION, provinceList.getFirstVisiblePosition());
        store.setInt(PreferenceStore.KEY_PROVINCES_LIST_INDEX, savedIndex);
        store.setInt(PreferenceStore.KEY_PROVINCES_LIST_INDEX_UNIQUE, savedUniqueIndex);
        store.setString(PreferenceStore.KEY_PROVINCES_LIST_MAIN_SORT_TYPE, sortOrder);
    }

    protected void initViews() {
        try {
            if (needsRefresh) {
                onRefreshNeeded();
            }

            // Loads the saved filter, mode, position and sort order; it must run before the first
            // reloadProvinces below so that filter and sort apply to the initial list.
            restoreState();

            titleView.setText(getResources().getString(R.string.d_list) + " " + getResources().getString(R.string.s_provinces));

            // Set before the TextWatcher is added, so showing the restored text does not fire
            // afterTextChanged and cause an extra reload.
            searchInput.setText(searchText);

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String t = searchInput.getText().toString();

                        // Typing always switches to mode "03", the only mode reloadProvinces
                        // filters on, and opens the filtered list at the top.
                        searchMode = "03";
                        selectedPosition = -1;
                        Locale locale = Locale.getDefault();

                        searchText = t;

                        // Upper-casing here and on each name in reloadProvinces makes matching
                        // case-insensitive: typing "ont" stores "ONT", which is found in "Ontario"
                        // as "ONTARIO".
                        searchText = searchText.toUpperCase(locale);

                        reloadProvinces(true);
                        bindAdapter();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forces mode "03" so the current text filters even when a restored mode was
                    // different.
                    searchMode = "03";

                    reloadProvinces(true);
                    bindAdapter();
                    onSearchApplied();
                }
            });

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing the text fires afterTextChanged, which empties searchText and
                        // reloads the full list.
                        searchInput.setText("");
                    } catch (Exception e) {
                    }
                }
            });

            provinceSortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new sort order opens the list at the top instead of at the old scroll
                    // position.
                    selectedPosition = -1;

                    // Toggles between "01" and "02"; from any other order it starts at "01".
                    // Example: "07" becomes "01", and a second click gives "02".
                    if (sortOrder.equals("01") || sortOrder.equals("02")) {
                        if (sortOrder.equals("01")) {
                            sortOrder = "02";
                        } else {
                            sortOrder = "01";
                        }
                    } else {
                        sortOrder = "01";
                    }

                    reloadProvinces(true);
                    bindAdapter();
                }
            });

            countrySortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = -1;

                    // Same toggle for "07" and "08"; any other order, such as "02", starts at
                    // "07".
                    if (sortOrder.equals("07") || sortOrder.equals("08")) {
                        if (sortOrder.equals("07")) {
                            sortOrder = "08";
                        } else {
                            sortOrder = "07";
                        }
                    } else {
                        sortOrder = "07";
                    }

                    reloadProvinces(true);
                    bindAdapter();
                }
            });

            // Passing false reuses provinces when it is already filled and filters only when it is
            // empty; sorting runs either way.
            reloadProvinces(false);
            bindAdapter();

            onSearchApplied();
        } catch (Exception e) {
        }
    }

    protected void restoreState() {
        // Missing string keys give "" for mode and sort order, so on a first run no filter mode or
        // sort applies until the user types, searches or picks a sort.
        PreferenceStore store = new PreferenceStore(getActivity().getApplicationContext());

        searchText = store.getString(PreferenceStore.KEY_PROVINCES_LIST_FILTERS, "");
        searchMode = store.getString(PreferenceStore.KEY_PROVINCES_LIST_FILTER_TYPE, "");
        selectedPosition = store.getInt(PreferenceStore.KEY_PROVINCES_LIST_POSITION);
        savedIndex = store.getInt(PreferenceStore.KEY_PROVINCES_LIST_INDEX);
        savedUniqueIndex = store.getInt(PreferenceStore.KEY_PROVINCES_LIST_INDEX_UNIQUE);
        sortOrder = store.getString(PreferenceStore.KEY_PROVINCES_LIST_MAIN_SORT_TYPE, "");
    }

    private void reloadProvinces(boolean reload) {
        try {
            // Re-filters when asked or when the list is empty, so a filter that matched nothing is
            // recomputed on every call.
            if (provinces.size() == 0 || reload) {
                if (allProvinces == null) {
                    // Read once; later reloads reuse these rows rather than querying again.
                    allProvinces = DbUtils.listProvinces(app, 1);
                }

                provinces.clear();

                Locale locale = Locale.getDefault();

                for (int i = 0; i < allProvinces.size(); i++) {
                    try {
                        // A row that throws is skipped, and the loop goes on with the next one.
                        Province record = allProvinces.get(i);

                        // This display name is used both for matching here and for sorting in
                        // ProvinceComparator; pickNonEmpty chooses between the stored and custom
                        // names.
                        String sn = ResourceUtils.pickNonEmpty(record.getName(), record.getCustomName());
                        String su = ResourceUtils.resolveText(getActivity(), record.getCoType(), record.getCoResName(), record.getCoCustomName(), record.getCoCode());
                        boolean ok = false;

                        // Without a search text every province is listed
                        if (searchText.equals("")) {
                            ok = true;
                        } else {
                            if (searchMode.equals("03")) {
                                if (sn.toUpperCase(locale).contains(searchText)) {
                                    ok = true;
                                }
                            }
                        }

                        if (ok) {
                            // Only kept rows get the resolved country text, which the "07" and
                            // "08" sorts compare.
                            record.setCoTag(su);
                            provinces.add(record);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            Locale locale = Locale.getDefault();

            // Runs even when no re-filtering happened, so the current sortOrder always applies to
            // the list.
            Collections.sort(provinces, new ProvinceComparator(locale, sortOrder));
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a position outside provinces, and callers check for it.
     */
    private Province getProvinceAt(int p) {
        Province province = null;

        try {
            province = provinces.get(p);
        } catch (Exception e) {
        }

        return province;
    }

    private void bindAdapter() {
        try {
            // Creates a new adapter on every call, ending the worker of the one it replaces.
            // setListeners then attaches the scroll and click listeners again.
            if (adapter != null) adapter.shutdown();
            adapter = new ProvinceListAdapter(getActivity().getApplicationContext(), getActivity(), R.layout.item_province_list, provinces);

            provinceList.setAdapter(adapter);

            setListeners(provinceList);

            // Shows the number of rows left after filtering.
            infoText.setText("" + AppUtils.intToString(provinces.size()));

            // Scrolls only for a positive position and a non-empty list; 0 and -1 leave the list
            // at the top.
            if (provinces.size() > 0 && selectedPosition > 0) {
                provinceList.setSelection(selectedPosition);
            }

            updateSortLabels();
        } catch (Exception e) {
        }
    }

    private void onProvinceClicked(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The province may be null for an out-of-range position and is sent as is with code
            // 40, the same code the context menu's second item posts.
            postMessage(40, getProvinceAt(position));
        } catch (Exception e) {
        }
    }

    private void onSearchApplied() {

    }

    /**
     * Resets both labels, then appends the arrow string to the one that matches sortOrder. It also
     * saves sortOrder right away through the inherited preferenceStore, and not only in onPaused.
     */
    private void updateSortLabels() {
        provinceSortButton.setText(getResources().getString(R.string.s_province));
        countrySortButton.setText(getResources().getString(R.string.s_country));

        if (sortOrder.equals("01")) {
            provinceSortButton.setText(getResources().getString(R.string.s_province) + getResources().getString(R.string.d_array_down));
        }

        if (sortOrder.equals("02")) {
            provinceSortButton.setText(getResources().getString(R.string.s_province) + getResources().getString(R.string.d_array_up));
        }

        if (sortOrder.equals("07")) {
            countrySortButton.setText(getResources().getString(R.string.s_country) + getResources().getString(R.string.d_array_down));
        }

        if (sortOrder.equals("08")) {
            countrySortButton.setText(getResources().getString(R.string.s_country) + getResources().getString(R.string.d_array_up));
        }

        preferenceStore.setString(PreferenceStore.KEY_PROVINCES_LIST_MAIN_SORT_TYPE, sortOrder);
    }

    public void onRefreshNeeded() {
    }

    public void setListeners(final ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                try {
                    ProvinceListAdapter adapter = (ProvinceListAdapter) listView.getAdapter();

                    // Missing flags are loaded once scrolling has stopped
                    if (i == SCROLL_STATE_IDLE) {
                        // Loading is allowed again once the list is at rest; the else branch turns
                        // it off while the list moves.
                        adapter.skipLoading = false;
                        int first = 0;
                        ProvinceListAdapter.ViewHolder holder = null;
                        Province wc = null;
                        // Counts child views rather than adapter rows, so i3 is an index among the
                        // visible children starting at 0 and is passed to loadImage as such.
                        int lastVisibleItem = first + absListView.getChildCount();

                        ImageView flagView = null;

                        for (int i3 = first; i3 < lastVisibleItem; i3++) {
                            holder = (ProvinceListAdapter.ViewHolder) absListView.getChildAt(i3).getTag();

                            if (holder != null) {
                                flagView = holder.flagView;
                            }

                            wc = holder.item;

                            // A load is requested when either the flag drawable or the custom flag
                            // drawable is missing.
                            if (wc != null && (wc.getFlagDrawable() == null || holder.item.getCustomFlagDrawable() == null)) {
                                adapter.loadImage(i3, flagView, holder.item);
                            }
                        }

                        // Redraws the visible rows after the load requests have been made.
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.skipLoading = true;
                    }
                } catch (Exception e) {
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    onProvinceClicked(parent, view, position, id);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            String type = getResources().getString(R.string.s_province);
            // A long press that maps to no province shows no menu.
            Province province = getProvinceAt(info.position);

            if (province == null) {
                return;
            }

            String title = ResourceUtils.pickNonEmpty(province.getName(), province.getCustomName());

            // Ids 1 and 3 are the ones onContextItemSelected turns into messages 41 and 40.
            menu.add(0, 1, 0, getResources().getString(R.string.d_edit));
            menu.add(0, 3, 0, getResources().getString(R.string.d_show));

            menu.setHeaderTitle(type + " '" + title + "'");
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Province province = getProvinceAt(info.position);

            if (province == null) {
                return false;
            }

            // Id 3 posts 40, the same code as a plain tap; unknown ids fall through to the
            // superclass.
            switch (item.getItemId()) {
                case 1: {
                    postMessage(41, province);
                    return true;
                }

                case 3: {
                    postMessage(40, province);
                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);

                }
            }
        } catch (Exception e) {
        }

        // Reached only after an exception was caught; false reports the item as unhandled.
        return false;
    }

    /**
     * Builds a Collator for the given locale on each comparison, so text orders by that locale's
     * rules rather than by raw character codes. Modes "01" and "07" negate the result to sort
     * descending.
     */
    public class ProvinceComparator implements Comparator<Province> {
        Locale locale = null;
        String sortMode = "01";

        /**
         * Kept between calls. Only the four known modes assign it, and a new comparator is made
         * for each sort, so an unknown mode returns 0 for every pair and the stable sort keeps the
         * filtered order.
         */
        int res = 0;

        public ProvinceComparator(Locale locale, String sortMode) {
            this.locale = locale;
            this.sortMode = sortMode;
        }


        @Override
        public int compare(Province province1, Province province2) {
            Collator collator = Collator.getInstance(locale);


            String l1 = ResourceUtils.pickNonEmpty(province1.getName(), province1.getCustomName());
            String l2 = ResourceUtils.pickNonEmpty(province2.getName(), province2.getCustomName());

            if (sortMode.equals("01")) {
                res = -collator.compare(l1, l2);
            }

            if (sortMode.equals("02")) {
                res = collator.compare(l1, l2);
            }

            if (sortMode.equals("07")) {
                res = -collator.compare(province1.getCoTag(), province2.getCoTag());
            }

            if (sortMode.equals("08")) {
                res = collator.compare(province1.getCoTag(), province2.getCoTag());
            }

            return res;
        }
    }

    /**
     * Returning true marks each message as handled, so the Handler's own handleMessage is never
     * called.
     */
    class IgnoreMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    }
}
