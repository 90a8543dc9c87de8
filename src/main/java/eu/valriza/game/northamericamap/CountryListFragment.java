/*
 * Lists countries with their resolved names, capital and central province, and lets the user
 * filter by name and flip the name order. bindExtraViews finds the views and calls initViews.
 * initViews restores the saved filter, sort and scroll state from PreferenceStore, wires the
 * listeners and builds the first list. Each change runs reloadCountries, which filters and sorts
 * visibleCountries, and then refreshList, which wraps that list in a fresh FlagListAdapter.
 * onPause writes the state back, and user choices leave the fragment only through postMessage.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.valriza.game.northamericamap.adapter.FlagListAdapter;
import eu.valriza.game.northamericamap.database.Country;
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

/**
 * Shows the countries from DbUtils.listCountriesByMode(app, 3), filtered by a case-insensitive
 * name search and ordered with a locale Collator. A tap or "show" posts message 20 with the
 * Country, "edit" posts 21, "delete" posts 22 and the floating button posts 23 with null.
 */
public class CountryListFragment extends BaseFragment {

    private TMApplication app;
    boolean settingsReady= false;

    private TextView titleView = null;
    private ListView listView = null;
    private EditText searchInput = null;
    private ImageButton clearButton = null;
    private TextView countInfoView = null;
    private Button sortButton = null;
    private Button searchButton = null;

    /**
     * Stays empty to show every country; once typed, it holds the text upper-cased with the
     * default locale so it can be matched against upper-cased names.
     */
    private String searchText = "";
    /**
     * A value of -1 or 0 means no scroll position is restored; loadSettings fills it from the
     * position saved in onPaused.
     */
    private int firstVisiblePos = -1;

    /**
     * Both saved indexes are only read in loadSettings and written back in onPaused, so their
     * values carry over between sessions unchanged.
     */
    private int savedIndex = -1;
    private int savedUniqueIndex = -1;

    /**
     * A non-empty search admits a country only while this equals "03", because reloadCountries has
     * no other matching branch.
     */
    private String searchMode = "03";
    private String sortOrder = "01";

    /**
     * Holds the filtered and sorted rows; the adapter, getCountry and the context menu all index
     * into this same list.
     */
    private ArrayList<Country> visibleCountries = new ArrayList<>();
    /**
     * Read from the database once and then cached, so later reloads re-filter the same Country
     * objects without querying again.
     */
    private List<Country> allCountries = null;

    private FlagListAdapter adapter= null;

    private FloatingActionButton fab = null;

    Handler handler2 = new Handler(new NoOpCallback());

    /**
     * Android re-creates fragments through a public no-argument constructor; this one passes
     * nothing to the base class.
     */
    public CountryListFragment(){

    }

    @SuppressLint("ValidFragment")
    public CountryListFragment(Context mContext, Handler handler) {
        // The base class receives the layout to inflate and the handler.
        super(mContext, R.layout.fragment_list_countries, handler);
    }

    /**
     * Rebuilds visibleCountries only when it is empty or reload is true, and sorts it on every
     * call. With reload false on the first call, the empty list still forces a build.
     */
    private void reloadCountries(boolean reload) {
        try {
            if (visibleCountries.size() == 0 || reload) {
                if (allCountries == null) allCountries = DbUtils.listCountriesByMode(app, 3);
                visibleCountries.clear();
                Locale currentLocale = Locale.getDefault();

                for (int i = 0; i < allCountries.size(); i++) {
                    try{
                        Country c = allCountries.get(i);
                        // The resolved display name is what both the filter and the comparator
                        // work on.
                        String countryName = ResourceUtils.resolveText(getActivity(), c.getType(),
                                c.getResName(), c.getCustomName(), c.getCode());

                        Province capital;
                        // When no capital is stored, the lookup falls back to the country code
                        // plus "01", so code "CA" searches for "CA01"; if no province is found,
                        // the stored capital name is shown.
                        if (!c.getCapital().equals("")) {
                            capital = DbUtils.findProvinceByName(app, c.getCapital());
                        } else {
                            capital = DbUtils.findProvinceByName(app, c.getCode() + "01");
                        }
                        String capitalName = capital != null
                                ? ResourceUtils.pickNonEmpty(capital.getName(), capital.getCustomName())
                                : c.getNameCapital();

                        Province central = DbUtils.findProvinceByName(app, c.getProvinceCentral());
                        String centralName = central != null
                                ? ResourceUtils.pickNonEmpty(central.getName(), central.getCustomName())
                                : c.getProvinceCentral();

                        // An empty search admits every country; otherwise, with mode "03",
                        // searchText "CAN" admits "Canada" because "CANADA" contains it.
                        boolean addCountry = searchText.equals("");
                        if (!addCountry && searchMode.equals("03")) {
                            addCountry = countryName.toUpperCase(currentLocale).contains(searchText);
                        }
                        if (addCountry) {
                            // The display strings are stored back on the Country itself, so the
                            // name lands in flagName, which the comparator and the context menu
                            // header read.
                            c.setFlagName(countryName);
                            c.setAlias(capitalName);
                            c.setSortKey(centralName);
                            visibleCountries.add(c);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            Locale currentLocale = Locale.getDefault();
            Collections.sort(visibleCountries, new CountryComparator(currentLocale, sortOrder));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for an out-of-range position instead of throwing, and both menu callbacks check
     * for that null.
     */
    private Country getCountry(int position) {
        Country c = null;
        try {
            c = visibleCountries.get(position);
        } catch (Exception ignored) {
        }
        return c;
    }

    private void refreshList() {
        try {
            // A new adapter is built on each refresh, and that resets the scroll position. The
            // replaced adapter's worker is ended.
            if (adapter != null) adapter.shutdown();
            adapter= new FlagListAdapter(getActivity().getApplicationContext(), getActivity(), R.layout.item_country_list, visibleCountries);
            listView.setAdapter(adapter);
            setListListeners(listView);

            // Shows how many countries passed the filter.
            countInfoView.setText("" + AppUtils.intToString(visibleCountries.size()));

            // Restores the saved position only when it is above 0. The sort button and typing set
            // it to -1, so a re-sorted or re-filtered list starts at the top.
            if (visibleCountries.size() > 0 && firstVisiblePos > 0 ) {
                listView.setSelection(firstVisiblePos);
            }

            updateSortLabel();
        } catch (Exception ignored) {
        }
    }

    private void onCountryClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            postMessage(20, getCountry(position));
        } catch (Exception ignored) {
        }
    }


    /**
     * Called after list rebuilds but has no body here.
     */
    private void onListUpdated() {

    }

    /**
     * Sets the plain label first, then appends the arrow for "01" or "02"; any other value keeps
     * the plain label. It also saves the order, so each refresh stores it.
     */
    private void updateSortLabel() {
        sortButton.setText(getResources().getString(R.string.s_country));
        if (sortOrder.equals("01"))
            sortButton.setText(getResources().getString(R.string.s_country) + getResources().getString(R.string.d_array_down));
        if (sortOrder.equals("02"))
            sortButton.setText(getResources().getString(R.string.s_country) + getResources().getString(R.string.d_array_up));
        preferenceStore.setString(PreferenceStore.KEY_LIST_MAIN_SORT_TYPE, sortOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        onPaused();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list goes with the view; a new view builds a new adapter.
        if (adapter != null) adapter.shutdown();
    }

    @Override
    protected void bindExtraViews(View v, Bundle savedInstanceState) {

        try {
            // Must be set before initViews, since reloadCountries passes app to every database
            // lookup.
            app= (TMApplication) getActivity().getApplication();

            titleView= v.findViewById(R.id.amfl_tv_title);
            listView = v.findViewById(R.id.amfl_lv_country_list);
            searchInput = v.findViewById(R.id.amfl_et_names_servcice);
            searchButton = v.findViewById(R.id.amfl_btn_search_by_data);
            clearButton = v.findViewById(R.id.amfl_ib_reset);
            countInfoView = v.findViewById(R.id.amfl_tv_info_data);
            sortButton = v.findViewById(R.id.amfl_btn_Country);
            fab= v.findViewById(R.id.amfl_fab_button);

            initViews();

            registerForContextMenu(listView);
        } catch (Exception ignored) {}
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stores the filter, mode, first visible row, both indexes and sort order, which loadSettings
     * reads back on the next initViews.
     */
    @Override
    protected void onPaused() {
        PreferenceStore ps = new PreferenceStore(getActivity().getApplicationContext());
        ps.setString(PreferenceStore.KEY_LIST_FILTERS,searchText);
        ps.setString(PreferenceStore.KEY_LIST_FILTER_TYPE,searchMode);
        ps.setInt(PreferenceStore.KEY_LIST_POSITION, listView.getFirstVisiblePosition());
        ps.setInt(PreferenceStore.KEY_LIST_INDEX, savedIndex);
        ps.setInt(PreferenceStore.KEY_LIST_INDEX_UNIQUE, savedUniqueIndex);
        ps.setString(PreferenceStore.KEY_LIST_MAIN_SORT_TYPE, sortOrder);
    }

    /**
     * loadSettings has to run before the text is set and before the first reload, so that the
     * restored filter, mode and sort order shape the first list.
     */
    protected void initViews() {
        try {
            if(settingsReady) onSettingsLoaded();
            loadSettings();   // load settings for searching process

            titleView.setText(getResources().getString(R.string.d_list) + " " + getResources().getString(R.string.s_countries));

            // The text is set before the watcher is attached. Otherwise restoring it would fire
            // afterTextChanged, which sets firstVisiblePos to -1 and loses the restored scroll
            // position.
            searchInput.setText(searchText);
            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    try {
                        String typed = searchInput.getText().toString();
                        searchMode = "03";
                        firstVisiblePos = -1;
                        Locale currentLocale = Locale.getDefault();
                        searchText = typed;
                        searchText = searchText.toUpperCase(currentLocale);
                        reloadCountries(true);
                        refreshList();
                    } catch (Exception ignored) {
                    }
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike typing, this keeps firstVisiblePos, so the list returns to the stored
                    // position when it is above 0.
                    searchMode = "03";
                    reloadCountries(true);
                    refreshList();
                    onListUpdated();
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Setting empty text fires afterTextChanged, which does the actual reset
                        // and reload.
                        searchInput.setText("");
                    } catch (Exception ignored) {
                    }
                }
            });

            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstVisiblePos = -1;
                    // Flips between "01" and "02"; a restored value that is neither one becomes
                    // "01", so "" goes to "01" and "01" goes to "02".
                    if (!sortOrder.equals("01") && !sortOrder.equals("02")) {
                        sortOrder = "01";
                    } else {
                        if (sortOrder.equals("01")) {
                            sortOrder = "02";
                        } else {
                            sortOrder = "01";
                        }
                    }
                    reloadCountries(true);
                    refreshList();
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postMessage(23, null);
                }
            });

            // Reload is false here, so a list that already holds countries is only re-sorted and
            // not re-filtered.
            reloadCountries(false);
            refreshList();
            onListUpdated();

        } catch (Exception ignored) {
        }
    }

    /**
     * Empty strings are the defaults for the text values, so a first run starts with no filter,
     * mode "" and sort "".
     */
    protected void loadSettings() {
        PreferenceStore ps = new PreferenceStore(getActivity().getApplicationContext());
        searchText = ps.getString(PreferenceStore.KEY_LIST_FILTERS,"");
        searchMode = ps.getString(PreferenceStore.KEY_LIST_FILTER_TYPE,"");
        firstVisiblePos = ps.getInt(PreferenceStore.KEY_LIST_POSITION);
        savedIndex = ps.getInt(PreferenceStore.KEY_LIST_INDEX);
        savedUniqueIndex = ps.getInt(PreferenceStore.KEY_LIST_INDEX_UNIQUE);
        sortOrder= ps.getString(PreferenceStore.KEY_LIST_MAIN_SORT_TYPE,"");
    }

    public void onSettingsLoaded() {

    }

    /**
     * A new adapter is built on every refresh, so the listeners are attached again each time and
     * reach the current adapter through list.getAdapter().
     */
    public void setListListeners(ListView list) {

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                try{
                    FlagListAdapter fadapter= (FlagListAdapter) list.getAdapter();

                    // While the list moves, the floating button is hidden and the adapter's
                    // loading flag is set. When scrolling stops, the flag is cleared and flag
                    // loading is run for the rows now on screen.
                    if (i != SCROLL_STATE_IDLE) {
                        if (fab.isShown()) fab.hide();
                        fadapter.loadingDisabled= true;
                    }
                    else {
                        fab.show();
                        fadapter.loadingDisabled= false;
                        ImageView img= null;

                        int listSize = absListView.getChildCount();
                        // Walks only the child views currently attached, and passes the child
                        // index j rather than the adapter position to loadFlag.
                        for (int j = 0; j < listSize; j++) {

                            FlagListAdapter.FlagViewHolder holder= (FlagListAdapter.FlagViewHolder) absListView.getChildAt(j).getTag();

                            if(holder!= null) img= holder.flagView;

                            Country c= holder.item;
                            // Load flag images that are still missing
                            if(c != null) {
                                if(c.getFlagDrawable()==null || c.getDrawFlagDrawable()==null) fadapter.loadFlag(j, img, c);
                            }
                        }
                        // Redraws the rows so that flags loaded above appear without another
                        // scroll.
                        fadapter.notifyDataSetChanged();
                    }
                }
                catch(Exception e){}
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    onCountryClick(parent, view, position, id);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // info.position is the adapter position, which matches the index in visibleCountries
            // because the adapter is built on that list.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            String headerText = getResources().getString(R.string.s_country);
            Country f = getCountry(info.position);
            if (f == null) return;
            String flagName= f.getFlagName();

            menu.add(0, 1, 0, getResources().getString(R.string.d_edit));
            // Delete is offered only for countries of type 1; edit and show appear for every
            // country.
            if (f.getType() == 1)
                menu.add(0, 2, 0, getResources().getString(R.string.d_delete));

            menu.add(0, 3, 0, getResources().getString(R.string.d_show));
            menu.setHeaderTitle(headerText + " '" + flagName + "'");
        } catch (Exception ex) {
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
            Country c = getCountry(info.position);
            if (c == null) return false;

            // Menu ids 1, 2 and 3 are the ones added in onCreateContextMenu; other ids go to the
            // base class.
            switch (item.getItemId()) {
                case 1:
                    postMessage(21, c);
                    return true;

                case 2:
                    postMessage(22, c);
                    return true;

                case 3:
                    postMessage(20, c);
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Compares by flagName, which reloadCountries fills with the resolved country name, using a
     * Collator for the current locale.
     */
    public class CountryComparator implements Comparator<Country> {

        Locale locale = null;
        String sortOrder = "01";

        public CountryComparator(Locale locale, String sortOrder) {
            this.locale = locale;
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(Country o1, Country o2) {
            Collator col = Collator.getInstance(locale);
            // For "01" the collator result is negated, so the names run in reverse collation
            // order; "02" keeps collation order.
            if (sortOrder.equals("01")) lastResult = -col.compare(o1.getFlagName() , o2.getFlagName());
            if (sortOrder.equals("02")) lastResult = col.compare(o1.getFlagName(), o2.getFlagName());
            return lastResult;
        }
        /**
         * Kept between calls, so a sortOrder other than "01" or "02" returns whatever the previous
         * comparison left here, starting from 0.
         */
        int lastResult = 0;
    }

    /**
     * Returning true marks each message as handled, so the Handler's own handleMessage is not
     * called for it.
     */
    class NoOpCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Messages are consumed without handling
            return true;
        }

    }
}
