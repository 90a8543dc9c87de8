/*
 * Shows the stored maps in a list with a header row, filtered by a case-insensitive name search
 * and sorted by name or date through LocaleComparator. bindExtraViews finds the views and calls
 * bindListeners. bindListeners first restores the saved search text, mode, scroll position and
 * sort key, then loads and shows the list; onPaused writes the same four values back. Each search
 * or sort change runs loadMaps to rebuild and number mapList, then updateAdapter to bind a new
 * adapter. Taps and context menu choices look up the record with getMapAt and pass a numeric code
 * and the record to postMessage.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.valriza.game.northamericamap.adapter.RecordAdapter;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MapListFragment extends BaseFragment {
	
	private TMApplication app;
	/**
	 * Records currently shown, already filtered, sorted and numbered from 1; a record's index here
	 * is its row position minus one because of the header.
	 */
	private ArrayList<MapCountry>	mapList		= new ArrayList<MapCountry>();

	/**
	 * Search text kept in upper case for the default locale, so it matches the upper-cased names
	 * in loadMaps; an empty string means no filter.
	 */
	private String					searchText	= "";
	/**
	 * First visible row, restored from preferences; the sort buttons set it to -1 so that a
	 * re-sorted list opens at the top.
	 */
	private int						scrollPosition	= -1;
	/**
	 * Set while bindListeners fills the search field, so that setText does not start a reload
	 * before the list is ready.
	 */
	private boolean					ignoreTextChanges	= false;

	/**
	 * Only the value "02" compares the search text against the record name.
	 */
	private String searchMode = "02";
	/**
	 * Sort code read by LocaleComparator; the name button switches it between "01" and "02", the
	 * date button between "07" and "08".
	 */
	private String sortKey = "01";

    private ListView listView = null;
    private EditText searchEdit = null;
	private ImageButton resetButton = null;
    private TextView infoText = null;
	private Button searchButton = null;
	private FloatingActionButton addFab = null;
	private Button sortNameButton = null;
	private Button sortDateButton = null;

	private RecordAdapter adapter = null;
	PreferenceStore settings = null;
	/**
	 * Handler whose callback consumes every message without acting on it.
	 */
	Handler callbackHandler = new Handler(new IgnoreCallback());

	/**
	 * Public no-argument constructor, used when the system re-creates the fragment.
	 */
	public MapListFragment()
	{
		super();
	}
	
    /**
     * Passes the list layout and the callback handler on to BaseFragment.
     */
    @SuppressLint("ValidFragment")
	public MapListFragment(Context context, Handler callback)
    {
    	super(context, R.layout.fragment_list_maps, callback);
	}

	/**
	 * Fetches all maps. When mapList is empty or forceReload is set, it rebuilds mapList from the
	 * records that pass the search filter; otherwise it only re-sorts the current entries. After
	 * sorting, each entry gets its 1-based row number. A null listing leaves mapList unchanged,
	 * and any failure is swallowed.
	 */
	private void loadMaps(boolean forceReload)
	{
		try {
			List<MapCountry> list = DbUtils.listMaps(app);
			
			if (list == null) {
				return;
			}

			if (mapList.size() == 0 || forceReload) {
				mapList.clear();
				String text = "";
				Locale locale = Locale.getDefault();
				
				for (int i = 0; i < list.size(); i++) {
					// A record that throws is skipped and the loop goes on.
					try {
						MapCountry rec = list.get(i);
						boolean incl = true;
						
						// Case-insensitive substring match: with searchText "MEX", the name
						// "Mexico" becomes "MEXICO" and is kept.
						if (!searchText.equals("")) {

							if (searchMode.equals("02")) {
								text = rec.getName();
							} else {
								text = "";
							}
							incl = text.toUpperCase(locale).contains(searchText);
						}
						// Each kept record is copied into a new MapCountry, so setNumber below
						// changes only the copy held in mapList.
						if (incl) {
							mapList.add(new MapCountry(rec.getId(), rec.getName(), rec.getType(), rec.getDate(),
									rec.getOrder(), rec.getMode(), 0, 0));
						}
					} catch (Exception e) {
					}
				}
			}
			Locale locale = Locale.getDefault();
			// Sorting also runs when no reload happened, so a changed sortKey still applies to the
			// existing list.
			Collections.sort(mapList, new LocaleComparator(locale, sortKey));
			// Numbers follow the sorted order; for example, three records get 1, 2 and 3 from top
			// to bottom.
			for (int i = 0; i < mapList.size(); i++) {
				MapCountry map = mapList.get(i);
				map.setNumber(i + 1);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Lists the maps once more before posting the code and record. It is used for code 13 from the
	 * floating button and code 18 from the sixth context item.
	 */
	private void dispatchAction(int action, MapCountry map) {

		DbUtils.listMaps(app);
		postMessage(action, map);
	}

	private void onSearchReset() {
	}

	private void onDataUpdated() {
	}

	/**
	 * Binds a new RecordAdapter over mapList on each call and re-attaches the list listeners. The
	 * info text shows the number of records, not counting the header.
	 */
	private void updateAdapter() {

		try {
			adapter = new RecordAdapter(this.getActivity().getApplicationContext(), R.layout.item_maps_list, mapList);
			listView.setAdapter(adapter);
			setListeners(listView);

			infoText.setText(AppUtils.intToString(mapList.size()));

			if (mapList.size() > 0) {
				// scrollPosition is the saved first visible position; 0 or -1 leaves the list at
				// the top.
				if (scrollPosition > 0) {
					listView.setSelection(scrollPosition);
				}
			}
			onDataUpdated();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Hides the floating button while the list scrolls and shows it again once scrolling stops;
	 * row taps go to onItemClicked, and any exception there is swallowed.
	 */
	private void setListeners(ListView lw)
	{
		lw.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				FloatingActionButton fab = addFab;
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						fab.show();
						break;
					default:
						if (fab.isShown())
							fab.hide();
						break;
				}
			}
		});

		lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					onItemClicked(parent, view, position, id);
				} catch (Exception e) {
				}
			}
		});
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;

    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// Saves the list state through onPaused after the base class has paused.
    	onPaused();
    }
    
	@Override
	protected void bindExtraViews(View rootView, Bundle savedInstanceState)
	{
		try {
			// app is needed later by loadMaps for the database listing.
			app = (TMApplication) this.getActivity().getApplication();
			settings = new PreferenceStore(this.getActivity().getApplicationContext());

		    listView = (ListView) rootView.findViewById(R.id.amfm_lv_maps_list);
			searchEdit = (EditText) rootView.findViewById(R.id.amfm_et_names_servcice);
			infoText = (TextView) rootView.findViewById(R.id.amfm_tv_info_data);
			searchButton = (Button) rootView.findViewById(R.id.amfm_btn_search_by_data);

			View headerView = View.inflate(this.getActivity(), R.layout.item_maps_list_header, null);
			// The header is added as not selectable, so record rows start at position 1; getMapAt
			// relies on this.
			listView.addHeaderView(headerView, null, false);
			
			resetButton = (ImageButton) rootView.findViewById(R.id.amfm_ib_reset);
			 
			sortNameButton = (Button) rootView.findViewById(R.id.imlh_btn_Name);
			sortDateButton = (Button) rootView.findViewById(R.id.imlh_btn_Date);
			addFab = (FloatingActionButton) rootView.findViewById(R.id.amfm_fab_button);

			// bindListeners runs only after all views are found, because it uses each of them.
			bindListeners();
			
			registerForContextMenu(listView);
		    
		} catch (Exception e) {
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);	
	}

	@Override
	protected void onPaused()
	{
    	// Writes the values that restoreState reads back; the saved position is the first visible
    	// row, where 0 is the header.
    	PreferenceStore settings = new PreferenceStore(this.getActivity().getApplicationContext());
    	settings.setString(PreferenceStore.KEY_MAPS_LIST_FILTERS, searchText);
    	settings.setString(PreferenceStore.KEY_MAPS_LIST_FILTER_TYPE, searchMode);
    	settings.setInt(PreferenceStore.KEY_MAPS_LIST_POSITION, listView.getFirstVisiblePosition());
    	settings.setString(PreferenceStore.KEY_MAPS_LIST_MAIN_SORT_TYPE, sortKey);
		
	}

	protected void bindListeners()
	{
		try {
			// State must be restored before the search field is filled and the list is loaded.
			restoreState();
			
			ignoreTextChanges = true;
			searchEdit.setText(searchText);
			searchEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					try {
						String text;
						Locale locale;
						if (ignoreTextChanges)
							return;

						text = searchEdit.getText().toString();
						// Typing always switches to name search; the text is upper-cased once here
						// so that loadMaps can compare it directly.
						searchMode = "02";
						locale = Locale.getDefault();
						searchText = text;
						searchText = searchText.toUpperCase(locale);
						loadMaps(true);
						updateAdapter();
						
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
					searchMode = "02";
					loadMaps(true);

					updateAdapter();
					onSearchReset();
				}
			});

			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the field fires afterTextChanged, which clears the filter and
					// reloads the list.
					searchEdit.setText("");
				}
			});

			sortNameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollPosition = -1;
					// Toggles between "01" (Z to A) and "02" (A to Z); from any other key it starts at "01".
					sortKey = sortKey.equals("01") ? "02" : "01";
					loadMaps(true);

					updateAdapter();
				}
			});

			sortDateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					scrollPosition = -1;
					// Toggles between "07" (newest first) and "08" (oldest first); from any other key it
					// starts at "07".
					sortKey = sortKey.equals("07") ? "08" : "07";
					loadMaps(true);

					updateAdapter();
				}
			});

			addFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchAction(13, null);
				}
			});

			setListeners(listView);

			// Initial load without force keeps an already filled mapList and only re-sorts it.
			loadMaps(false);

			updateAdapter();
			onSearchReset();

			// From here on, edits in the search field filter the list.
			ignoreTextChanges = false;
		} catch (Exception e) {
		}
	}
	
	private void onItemClicked(AdapterView<?> parent, View item, int position, long id)
	{
		try {

			// A position with no record gives null, which is still posted with code 10.
			MapCountry rec = getMapAt(position);
			postMessage(10, rec);
		} catch (Exception e) {
		}
	}
	
	public MapCountry getMapAt(int position) {

		// Stays null when position - 1 falls outside mapList, for example -1 for the header.
		MapCountry result = null;
		try {
			// position 0 is the list header
			result = mapList.get(position - 1);
		} catch (Exception e) {
		}
		
		return result;
	}
	
    /**
     * READ PREFERENCES FROM STORE
     */
	protected void restoreState()
	{
		// Missing values fall back to "" for text, mode and sort key; with an empty sort key,
		// LocaleComparator leaves the order from the database.
		PreferenceStore settings = new PreferenceStore(this.getActivity().getApplicationContext());
		searchText = settings.getString(PreferenceStore.KEY_MAPS_LIST_FILTERS, "");
		searchMode = settings.getString(PreferenceStore.KEY_MAPS_LIST_FILTER_TYPE, "");
		scrollPosition = settings.getInt(PreferenceStore.KEY_MAPS_LIST_POSITION);
		sortKey = settings.getString(PreferenceStore.KEY_MAPS_LIST_MAIN_SORT_TYPE, "");
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,  v,  menuInfo);

		try {
			// If no record is found at the position, the name lookup throws and the menu gets no
			// items.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			MapCountry map = getMapAt(info.position);
			String stype = this.getResources().getString(R.string.s_map);
			String title = stype + " '" + map.getName() + "'";

			// Item ids 1 to 6 are translated into message codes in onContextItemSelected.
			menu.add(Menu.NONE, 1, 0, this.getResources().getString(R.string.d_edit));
			menu.add(Menu.NONE, 2, 0, this.getResources().getString(R.string.d_delete));
			menu.add(Menu.NONE, 3, 0, this.getResources().getString(R.string.d_show));
			menu.add(Menu.NONE, 4, 0, this.getResources().getString(R.string.d_export));
			menu.add(Menu.NONE, 5, 0, this.getResources().getString(R.string.b_reset));
			menu.add(Menu.NONE, 6, 0, this.getResources().getString(R.string.d_copy));
			menu.setHeaderTitle(title);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			MapCountry map = getMapAt(info.position);
			
			// Ids map to message codes: 1 to 11, 2 to 12, 3 to 10 (the same as a row tap), 4 to
			// 16, 5 to 17, and 6 to 18 through dispatchAction.
			switch (item.getItemId()) {
			case 1:
				postMessage(11, map);
				break;
			case 2:
				postMessage(12, map);
				break;
			case 3:
				postMessage(10, map);
				break;
			case 4:
				postMessage(16, map);
				break;
			case 5:
				postMessage(17, map);
				break;
			case 6:
				dispatchAction(18, map);
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} catch (Exception e) {
			// A failed lookup or post reports the item as not handled.
			result = false;
		}
		
		return result;
	}	

	class IgnoreCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			return true;
		}
	}
	
	/**
	 * Orders records by the sort code given at construction; name comparisons use a Collator for
	 * the given locale.
	 */
	public class LocaleComparator implements Comparator<MapCountry>
	{
		
		Locale				locale			= null;
		String sortKey = "01";
		/**
		 * Last result, returned unchanged when the sort code matches none of the four cases; it
		 * starts at 0.
		 */
		int					order			= 0;
		Collator			collator;

		
		public LocaleComparator(Locale loc, String sortKey2)
		{
			locale = loc;
			sortKey = sortKey2;
			collator = Collator.getInstance(locale);
			
		}
		
		@Override
		public int compare(MapCountry rec1, MapCountry rec2)
		{
			// "01"/"02" order by name with the locale's collation, Z to A and A to Z; "07"/"08" order
			// by date, newest and oldest first. Any other key, such as "", keeps the database order.
			if (sortKey.equals("01")) order = -collator.compare(rec1.getName(), rec2.getName());
			if (sortKey.equals("02")) order = collator.compare(rec1.getName(), rec2.getName());
			if (sortKey.equals("07")) order = -Long.compare(rec1.getDate(), rec2.getDate());
			if (sortKey.equals("08")) order = Long.compare(rec1.getDate(), rec2.getDate());
			return order;
		}

	};
	
}
