/*
 * Hosts the interactive map of one game in a MapSurfaceView and keeps its viewport and selection
 * across restarts through PreferenceStore. onCreateView loads the stored values with
 * loadPreferences, builds the country list for the choice dialog and creates the view;
 * savePreferences writes the view's live state back on pause or on request. Map events come back
 * through onMapAction into handleMenuAction, which switches display modes, steps through history
 * rounds, moves provinces or whole countries between owners in database transactions, or starts a
 * turn on a background PlayTurnTask. Score updates from that turn arrive in onScoreChanged, and
 * failures are passed to the owning handler by postMessage. The fields app, gameMap and items are
 * filled in onCreateView, so actions only work once the view has been created.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.data.MapMarker;
import eu.valriza.game.northamericamap.data.Pair;
import eu.valriza.game.northamericamap.database.BaseEntity;
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.database.HiDetail;
import eu.valriza.game.northamericamap.database.HiRoundInfo;
import eu.valriza.game.northamericamap.database.MapCountryLink;
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.database.ProvinceInfo;
import eu.valriza.game.northamericamap.dialogs.CountryFilterDialog;
import eu.valriza.game.northamericamap.map.DiplomaticStatus;
import eu.valriza.game.northamericamap.map.MapCountry;
import eu.valriza.game.northamericamap.map.MapRegion;
import eu.valriza.game.northamericamap.map.MapSurfaceView;
import eu.valriza.game.northamericamap.map.Nation;
import eu.valriza.game.northamericamap.map.MapActionListener;
import eu.valriza.game.northamericamap.map.Place;
import eu.valriza.game.northamericamap.map.ProgressStat;
import eu.valriza.game.northamericamap.map.ScoreListener;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.stats.MapStats;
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
 * Acts as the map view's click listener, registered in createMapView, and as the game state's
 * score listener, registered just before a turn runs, so map events reach onMapAction and turn
 * progress reaches onScoreChanged.
 */
public class MapFragment extends Fragment implements MapActionListener, ScoreListener {

	/**
	 * Set in onCreateView from the activity's application and used for all DbUtils and MapStats
	 * access, so it is null until that method has run.
	 */
	public TMApplication app;
	
	/**
	 * Mode 0 makes onCreateView reset the stored selection and view; mode 2 makes createMapView
	 * give every open place to the country of a fixed map code.
	 */
	private int mode = 0;
	
	/**
	 * Comes from the constructor or from the "game_state" entry in onActivityCreated; while it is
	 * null onCreateView returns no view.
	 */
	private GameState gameState = null;
	
	private MapSurfaceView gameMap = null;
	private LinearLayout mapContainer = null;
	
	/**
	 * Loaded from KEY_MAP_START_MODE; -1 makes createMapView fit the scale to the screen, and it
	 * is then set to 1 in both the field and the store.
	 */
	private int mapInitialized = -1;
	/**
	 * Id of the map shown last time; onCreateView compares it with the current game to decide
	 * whether the stored selection still applies.
	 */
	private long shownMapId = -1L;
	/**
	 * The country and province ids pick the place the map centres on; a country id above zero
	 * takes precedence over a province id.
	 */
	private long selectedCountryId = -1L;
	private long selectedProvinceId = -1L;
	/**
	 * -1 means no stored player, in which case createMapView uses the game's active player.
	 */
	private int shownPlayerId = -1;
	private int lockStatus = 0;
	private int mapSetType = 0;
	private int turnMode = 0;
	private String selectedCode = "";
	private int selectedStatus = 0;

	/**
	 * Viewport values restored from the store and passed to the view's constructor and centerOn;
	 * resetState puts them back to no pan and scale 1.
	 */
	private float panX = 0;
	private float panY = 0;
	private float scale = 1;
	private float focusX = 0;
	private float focusY = 0;
	
	/**
	 * Number of history entries to keep, read from KEY_MAX_SAVED_HISTORY and handed to every
	 * MapStats instance.
	 */
	private int historyRange = 0;
	
	/**
	 * Both display modes fall back to these defaults when the store holds -1.
	 */
	private int mapMode = MapMarker.MAP_SHOW_DEFAULT;
	private int flagMode = MapMarker.FLAG_SHOW_ALL;
	
	/**
	 * Receives error messages from postMessage and is handed to the country choice dialog.
	 */
	private Handler handler;
	
	/**
	 * Countries offered by the choice dialog, filled and sorted by title in onCreateView; hidden,
	 * blocked, open-hidden and reserved kinds are left out.
	 */
	private ArrayList<eu.valriza.game.northamericamap.dialogs.Country> items = new ArrayList<eu.valriza.game.northamericamap.dialogs.Country>();

	/**
	 * A fragment recreated through this constructor has no game state and no handler, so
	 * onCreateView returns no view.
	 */
	public MapFragment() {}

	@SuppressLint("ValidFragment")
	public MapFragment(int _mode, Handler _handler, GameState _gameState, long _country_id, long _province_id) {
		// The given country and province ids are stored in onCreateView before the preferences are
		// loaded, so they become the selection unless mode 0 resets them.
		mode = _mode;
		handler = _handler;
		gameState = _gameState;
		selectedCountryId = _country_id;
		selectedProvinceId = _province_id;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Nothing is added to the bundle; the view state lives in PreferenceStore through
		// savePreferences instead.
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = null;
		try {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
			
			if (gameState == null) {
				// Returns null rather than the inflated layout, so no view is shown when there is
				// no game.
				return null;
			}
			
			// loadPreferences overwrites selectedCountryId and selectedProvinceId from the store.
			// Writing the constructor values first makes them survive that reload.
			PreferenceStore prefsWriter = new PreferenceStore(getActivity());
			prefsWriter.setLong(PreferenceStore.KEY_MAP_COUNTRY_ACTUAL, selectedCountryId);
			prefsWriter.setLong(PreferenceStore.KEY_MAP_PROVINCE_ACTUAL, selectedProvinceId);
			
			loadPreferences();
			
			// Mode 0 drops the saved selection and view. mapInitialized, shownMapId, mapMode,
			// flagMode and historyRange keep their stored values.
			if (mode == 0) {
				resetState();
			};
			
			// a different game was shown last time, so its selection no longer applies
			if (shownMapId > 0L) {
				if (shownMapId != gameState.getMapId()) {
					lockStatus = 0;
					mapSetType = 0;
					selectedStatus = 0;
					selectedCode = "";
				};
			};
			// Set only after the comparison above, so the next save records the game now shown.
			shownMapId = gameState.getMapId();
			
			// A missing setting parses from "0".
			historyRange = AppUtils.parseInt(prefsWriter.getString(PreferenceStore.KEY_MAX_SAVED_HISTORY, "0"));
			
	        app = (TMApplication)getActivity().getApplication();
	        
			// Each link of this map gets a display title resolved from its country's type,
			// resource name, custom name and code; the titles are what the sort and the dialog
			// use.
			List<MapCountryLink> pc = DbUtils.listLinksByMap(app, gameState.getMapId());
			for (int i = 0; i < pc.size(); i++) {
				MapCountryLink pci = pc.get(i);
				Country psi = DbUtils.findCountryById(app, pci.getCountryId());
				pci.setTitle(ResourceUtils.resolveText(getActivity(), psi.getType(), psi.getResName(), psi.getCustomName(), psi.getCode()));
			};

			Locale locNew = new Locale("pl", "PL");
			// Sorted ascending by title with Polish collation rules, so accented letters sort next
			// to their base letters rather than after all plain ones.
			Collections.sort(pc, new CountryComparator(locNew, 2));			
			
			for (int i = 0; i < pc.size(); i++) {
                MapCountryLink pci = pc.get(i);
				if (pci.getKind() != GameState.TYPE_HIDDEN && pci.getKind() != GameState.TYPE_BLOCKED && pci.getKind() != GameState.TYPE_OPEN_HIDDEN && pci.getKind() != GameState.TYPE_RESERVED) {
					// The map id is narrowed to int for the dialog entry.
					items.add(new eu.valriza.game.northamericamap.dialogs.Country(pci.getCountryId(), pci.getCode(), pci.getTitle(), pci.getColor(), pci.getFlag(), pci.getOwner(), (int) pci.getMapId()));
				};
			};
			
			// The last argument is the view's mode, which shadows the field of the same name
			// inside createMapView.
			gameMap = createMapView(getActivity(), savedInstanceState, false, 1);
			mapContainer = (LinearLayout)rootView.findViewById(R.id.amfm_ll_map);
			// The container is emptied first so the new view is its only child.
			mapContainer.removeAllViews();
			
		} catch (Exception e) {
			// Any failure up to here is sent to the handler as message 102 with the location and
			// text, and the layout is returned without a map.
			postMessage(102, new Pair("FragmentMap.onCreateView", e.getMessage()));
			return rootView;
		};
		
		
		try {
			// When createMapView returned null, addView throws and the exception is ignored here,
			// leaving the container empty.
			mapContainer.addView(gameMap);	
        } catch (Exception ei) {
        };
		
		return rootView;
	};
	
	private MapSurfaceView createMapView(Context context, Bundle savedInstanceState, boolean isNew, int mode) {
        // Builds the view, applies the stored configuration and centres it; it returns null when
        // the map row is missing or when any step throws, the latter also reported through
        // postMessage.
        MapSurfaceView mapView = null;

        try {
        	// Stays -1 when no place is found for the stored selection and is passed on that way
        	// to centerOn.
        	long placeId = -1;
        	
        	if (mapInitialized == -1) {
        		// first start: fit the map width to the screen
        		MapRegion startRegion = gameState.findRegion("L_US02");
        		MapRegion endRegion = gameState.findRegion("L_US04");
				Place pl = gameState.findPlace("L_US05");
				placeId = pl.getDetail().getId();
				// Example: a span of 540 map units on a 1080-pixel-wide screen gives (1080 / 540)
				// / 2 = 1.0.
				float x = this.computeSpan(startRegion, endRegion);
				scale = ((getActivity().getResources().getDisplayMetrics().widthPixels / x) / 2);
				PreferenceStore pw = new PreferenceStore(getActivity());
				// During the first onCreateView gameMap is still null, so savePreferences writes
				// nothing and only this scale key is stored here.
				pw.setFloat(PreferenceStore.KEY_MAP_SCALE, scale);
				savePreferences();
        	} else {
        		if (selectedCountryId > 0L) {
					Country d = DbUtils.findCountryById(app, selectedCountryId);
					// An unknown country id falls back to the country with a fixed code.
					if (d == null) {
						d = DbUtils.findCountryByCode(app, "L_MX");
					};
					Place pl = null;
					// An empty central province means the place is looked up by the country code;
					// otherwise the named province is used.
					if (d.getProvinceCentral().equals("")) {
						pl = gameState.findPlaceByCountry(d.getCode());
					} else {
						pl = gameState.findPlace(d.getProvinceCentral());
					};
					// Without a place, the map country's central place is tried, or its code
					// followed by "01"; for a code "AB" that is "AB01".
					if (pl == null) {
						MapCountry map = gameState.findMapByCode(d.getCode());
						if (map != null) {
							String placeName = "";
							if (map.getCentralPlace().equals("")) {
								placeName = map.getInfo().getCode() + "01";
							} else {
								placeName = map.getCentralPlace();
							};
							pl = gameState.findPlace(placeName);
						};
					};
					if (pl != null) {
						Nation nd = pl.getDetail();
						placeId = nd.getId();
					};
        		} else if (selectedProvinceId > 0L) {
					Province c = DbUtils.findProvinceById(app, selectedProvinceId);
					// An unknown province id falls back to a province with a fixed name; if that
					// is missing too, no place is found and placeId stays -1.
					if (c == null) {
						c = DbUtils.findProvinceByName(app, "L_MX01");
					};
					Place pl = null;
					if (c != null) {
						pl = gameState.findPlace(c.getCode());
					};
					if (pl != null) {
						Nation nd = pl.getDetail();
						placeId = nd.getId();
					};
				};
        	};

			// Only needed in mode 2 below; a missing code there would throw and end in the catch.
			MapCountry mapco = gameState.findMapByCode("L_LX");
        	
			for (int i = 0; i < gameState.getPlaces().size(); i++) {
        		Place pl = gameState.getPlaces().get(i);
        		MapRegion mcr = gameState.findRegion(pl.getDetail().getCode());
        		if (mcr.getKind() == GameState.TYPE_OPEN || mcr.getKind() == GameState.TYPE_OPEN_HIDDEN) {        		
        			// this.mode is the fragment's field, not the method's parameter.
        			if (this.mode == 2) {
        				pl.setOwnerId(mapco.getInfo().getId());
        			};
        		};
        	};
        	

            eu.valriza.game.northamericamap.database.MapCountry map = DbUtils.findMapById(app, gameState.getMapId());       
            // Returns before the stats sync and view creation, so the caller gets a null view.
            if (map == null) {
            	return mapView;
            };
		
	        // Passing false keeps each known stat's total and recomputes only current values.
	        syncProgressStats(false);
        	
        	MapStats stats = new MapStats(app, shownMapId, historyRange);
            
        	HiRoundInfo hi1 = stats.loadRounds();
        	HiRoundInfo hi2 = stats.loadFirstRound();
        	HiRoundInfo hi3 = stats.loadLastRound();

        	// Round numbers default to 0 when the history has no rows; the first counts the
        	// history entries, the other two are the first and last recorded rounds.
        	int hi1_round = 0;
        	if (hi1 != null) {
        		hi1_round = hi1.children.size();
        	};
        	
        	int hi2_round = 0;
        	if (hi2 != null) {
        		hi2_round = hi2.round;
        	};
        	
        	int hi3_round = 0;
        	if (hi3 != null) {
        		hi3_round = hi3.round;
        	};
        	
            // The view starts from the restored scale and pan and receives the history numbers for
            // its round display.
            mapView = new MapSurfaceView(getActivity(), getActivity(), gameState, "s", scale, panX, panY, isNew, mode, 0.0f, 0.0f, map.getName(), 1, mapMode, flagMode, hi1_round, map.getRound(), hi2_round, hi3_round);

            // Marks the first start as done so later starts take the restoring branch instead of
            // refitting the scale.
            if (mapInitialized == -1) {
            	PreferenceStore prefsWriter = new PreferenceStore(getActivity().getApplicationContext());
            	mapInitialized = 1;
            	prefsWriter.setInt(PreferenceStore.KEY_MAP_START_MODE, 1);
            };
 
            mapView.setOnItemClickListener(this);

            mapView.setMapDetail(1);

            mapView.setMapDetail(2);
            
            // A stored player id wins; the active player is used only when none was stored.
            if (shownPlayerId == -1) {
            	shownPlayerId = (int) gameState.getActivePlayer().getId();
            };

            // Map type 3 runs in turn mode 1, any other type in turn mode 0.
            if (map.getType() == 3) {
            	turnMode = 1;
            } else {
            	turnMode = 0;
            };
            
            mapView.configure(MapSurfaceView.MODE_NORMAL, MapSurfaceView.ACTION_SELECT, shownPlayerId, lockStatus, false, turnMode, mapSetType);

            // Restores the highlighted country and its selection status.
            mapView.setPolygonCountryCode(selectedCode, selectedStatus, false, false);
            
            // Uses the stored pan, scale and focus along with the place found above.
            mapView.centerOn(panX, panY, scale, focusX, focusY, placeId, true);

            
        } catch (Exception ei) {
        	postMessage(102, new Pair("FragmentMap.createMapView", ei.getMessage()));
        };

        return mapView;

    };
    
	private ProgressStat findProgressStat(String key) {
    	
    	// Linear search over the game's stats; returns the first with an equal key, or null when
    	// none matches.
    	ProgressStat pr = null;
    	
    	for (int i = 0; i < gameState.getProgressStats().size(); i++) {
    		ProgressStat prs = gameState.getProgressStats().get(i);
    		if (prs.getKey().equals(key)) {
    			pr = prs;
    			break;
    		};
    	};

    	return pr;
    };

	private void showChoiceDialog() {
    	// The chosen country is reported through the handler, not returned here.
    	CountryFilterDialog.show(getActivity(), items, handler, 0L);
	};
	
	private void syncProgressStats(boolean is_recalc) {
     
		if (gameState == null) {
			return;
		};
		
		// When the query gives null, the loop is skipped and the game ends up with an empty stats
		// list.
		List<ProvinceInfo> pr = DbUtils.countCellsByCountry(app, gameState.getMapId());
		
		ArrayList<ProgressStat> pd = new ArrayList<ProgressStat>();
		
		if (pr != null) {
		
		for (int i = 0; i < pr.size(); i++) {
			ProvinceInfo pi = pr.get(i);
			ProgressStat ps = new ProgressStat(pi.getName(), pi.getCode(), pi.getNote(), pi.getRank());
    		// findProgressStat searches the stats list still held by gameState, so every lookup sees
    		// the previous pass. The new list replaces it only at the end.
    		ProgressStat ps1 = findProgressStat(ps.getKey());
    		if (ps1 != null) {
    			if (is_recalc) {
    				ps.setTotal(ps.getCurrent() - ps1.getCurrent());
    				// This path needs a map view, since gameMap is used without a null check.
    				gameMap.setScorePoints(ps.getKey(), ps.getCurrent() - ps1.getCurrent());
    			} else {
    				ps.setTotal(ps1.getTotal());
    			};
    		};
			pd.add(ps);
		};
		
		};

		gameState.setProgressStats(pd);
	};

	public float computeSpan(MapRegion src1, MapRegion src2) {  
		// Returns the horizontal distance from the left edge of the first region to the right edge
		// of the second, for example maxX 640 minus minX 100 gives 540; any exception, such as a
		// missing region, yields 0.
		float result = 0;
		
		try {
			result = src2.getBounds().getMaxX() - src1.getBounds().getMinX();
		} catch (Exception e) {
		};

		return result;
    };
    
    protected void loadPreferences() {
    	// Fills every view field from the store, including shownMapId, so onCreateView must
    	// compare map ids only after this call.
    	PreferenceStore prefs = new PreferenceStore(getActivity().getApplicationContext());
    	mapInitialized = prefs.getInt(PreferenceStore.KEY_MAP_START_MODE);
    	selectedCountryId = prefs.getLong(PreferenceStore.KEY_MAP_COUNTRY_ACTUAL);
    	selectedProvinceId = prefs.getLong(PreferenceStore.KEY_MAP_PROVINCE_ACTUAL);
        shownPlayerId = prefs.getInt(PreferenceStore.KEY_MAP_ID_USER_ACTUAL);
        lockStatus = prefs.getInt(PreferenceStore.KEY_MAP_STATUS_MAP_ACTUAL);
        mapSetType = prefs.getInt(PreferenceStore.KEY_MAP_CONFIGURE_MAP_SET_TYPE_ACTUAL);
        selectedCode = prefs.getString(PreferenceStore.KEY_MAP_COUNTRY_CODE, "");
        selectedStatus = prefs.getInt(PreferenceStore.KEY_MAP_POLYGON_SELECTED_STATUS);
        panX = prefs.getFloat(PreferenceStore.KEY_MAP_TOTAL_X);
        panY = prefs.getFloat(PreferenceStore.KEY_MAP_TOTAL_Y);
        scale = prefs.getFloat(PreferenceStore.KEY_MAP_SCALE);
        // focusX and focusY are read from the mapCenterX and mapCenterY keys. savePreferences
        // writes the map focus to those same keys, so the two methods must stay paired.
        focusX = prefs.getFloat(PreferenceStore.KEY_MAP_CENTER_X);
        focusY = prefs.getFloat(PreferenceStore.KEY_MAP_CENTER_Y);
        shownMapId = prefs.getLong(PreferenceStore.KEY_MAP_ID_MAP);
        mapMode = prefs.getInt(PreferenceStore.KEY_MAP_MODE_MAP_SHOW);
        flagMode = prefs.getInt(PreferenceStore.KEY_MAP_MODE_FLAG_SHOW);
        
        // -1 in the store is treated as unset and replaced by a default.
        if (mapMode == -1) {
        	mapMode = MapMarker.MAP_SHOW_DEFAULT;
        };

        if (flagMode == -1) {
        	flagMode = MapMarker.FLAG_SHOW_ALL;
        };
        
        if (mapSetType == -1) {
        	mapSetType = MapMarker.SET_PROVINCE;
        };

    };
    
    public void updateMapDisplay(boolean restore, boolean refreshOnly) {
		// Does nothing while there is no view; a full refresh when only refreshing, otherwise a
		// zoom with no explicit scale.
		if (gameMap != null) {
			if (!refreshOnly) {
				gameMap.zoom(restore, false, 0.0f);
			} else {
				gameMap.refresh(true);
			};
		};
    };
    
    protected void resetState() {
    	// Called only from onCreateView after loadPreferences, so the cleared values reach the
    	// store on the next save.
    	selectedCountryId = -1;
    	selectedProvinceId = -1;
        shownPlayerId = -1;
        panX = 0;
        panY = 0;
        scale = 1;
        focusX = 0;
        focusY = 0;
        lockStatus = 0;
        mapSetType = 0;
        selectedStatus = 0;
        selectedCode = "";
    };
    
    protected void savePreferences() {
    	// Most values are read live from the view rather than from this fragment's fields; only
    	// the country id and player id come from the fields.
    	PreferenceStore prefs = new PreferenceStore(getActivity().getApplicationContext());
        // Nothing is written while no map view exists, for example after onDestroyView.
        if (gameMap != null) {

            prefs.setLong(PreferenceStore.KEY_MAP_COUNTRY_ACTUAL, selectedCountryId);
            
            // The province is taken from the map's selected polygon, not from selectedProvinceId.
            prefs.setLong(PreferenceStore.KEY_MAP_PROVINCE_ACTUAL, gameMap.getSelectedPolygon());
            
            prefs.setInt(PreferenceStore.KEY_MAP_ID_USER_ACTUAL, shownPlayerId);
            
            prefs.setInt(PreferenceStore.KEY_MAP_POLYGON_SELECTED_STATUS, gameMap.getPolygonSelectedStatusMap());
            
            prefs.setString(PreferenceStore.KEY_MAP_COUNTRY_CODE, gameMap.getPolygonCountryCodeSetMap());
            
            prefs.setInt(PreferenceStore.KEY_MAP_STATUS_MAP_ACTUAL, gameMap.getStatusMap());
            
            prefs.setInt(PreferenceStore.KEY_MAP_CONFIGURE_MAP_SET_TYPE_ACTUAL, gameMap.getConfigureMapSetType());
            
            prefs.setFloat(PreferenceStore.KEY_MAP_TOTAL_X, gameMap.offsetX);
            
            prefs.setFloat(PreferenceStore.KEY_MAP_TOTAL_Y, gameMap.offsetY);
            
            prefs.setFloat(PreferenceStore.KEY_MAP_SCALE, gameMap.getScale());
            
            prefs.setFloat(PreferenceStore.KEY_MAP_CENTER_X, gameMap.focusX);

            prefs.setFloat(PreferenceStore.KEY_MAP_CENTER_Y, gameMap.focusY);
            
            long v_game = 0L;
            // Stores 0 as the map id when there is no game.
            if (gameState != null) {
            	v_game = gameState.getMapId();
            };
            prefs.setLong(PreferenceStore.KEY_MAP_ID_MAP, v_game);
            
            prefs.setInt(PreferenceStore.KEY_MAP_MODE_MAP_SHOW, gameMap.getModeMapShow());
            
            prefs.setInt(PreferenceStore.KEY_MAP_MODE_FLAG_SHOW, gameMap.getModeFlagShow());            
                        
        };
    };
    
	/**
	 * The parameters scale, lockStatus and mapSetType shadow the fields of the same names. Every use
	 * of them in this method, including the checks in the ID_SET branch, reads the value passed in,
	 * not the fragment's fields.
	 */
	public void handleMenuAction(int menuAction, float scale, int lockStatus, long id, int selectionStatus, String code, String title, int configMode, int mapSetType) {
        // A positive menuAction is a menu command that needs a view; otherwise selection status 1
        // edits ownership. status_show_map stays 0 unless a display mode is chosen.
        int status_show_map = 0;
        int status_map = 0;
        int flag = 0;
        if (menuAction > 0) {
        	if (gameMap != null) {
        		if (menuAction == MapMarker.ID_ZOOM_IN) {
       
        		    // Both zoom directions use the scale passed in with the action.
        		    gameMap.zoom(true, false, scale);

        		} else if (menuAction == MapMarker.ID_ZOOM_OUT) {
  
        		    gameMap.zoom(false, false, scale);
        		   
        			
        		} else if (menuAction == MapMarker.ID_POLITICAL) {
        			
        			status_show_map = MapSurfaceView.MODE_NORMAL;
        			
        			status_map = MapSurfaceView.ACTION_SELECT;
        		
        		} else if (menuAction == MapMarker.ID_SELECTIVE) {
        			
        			status_show_map = MapSurfaceView.MODE_DIPLOMACY;
        			
        		    status_map = DiplomaticStatus.dsAlliance.getValue();
        			
        		} else if (menuAction == MapMarker.ID_BUILD) {
        				
        			status_show_map = MapSurfaceView.MODE_BUILD;
        		
        			status_map = 1;
        			
        		} else if (menuAction == MapMarker.ID_LOCK) {

        			// In config mode 0 the lock is toggled; in any other config mode a turn is
        			// run.
        			if (configMode == 0) {
        			
        				flag = 0;
        				// The lock status is switched between 0 and 1.
        				if (lockStatus == 0) {
        					flag = 1;
        				};
        				
        				gameMap.setStatusMap(flag, true);
        				
        			} else {
        				
        				// Registered before the task starts so progress from the turn reaches
        				// onScoreChanged.
        				gameState.setScoreListener(this);
        				
        		        gameMap.clearScores();

        				(new PlayTurnTask(getActivity(), gameState)).execute();	

        		        gameMap.setSubMode(MapMarker.SUB_MODE_RUNNING, true);
        				
        			};

        		} else if (menuAction == MapMarker.ID_SETTINGS_A) {
        			
        			int mapConfig = gameMap.getModeMapShow();

    			    // Cycles 1, 2, 3 and back to 1. Any other value is passed on unchanged.
    			    if (mapConfig == MapMarker.MAP_SHOW_DEFAULT) {
    			    	mapConfig = MapMarker.MAP_SHOW_NO_BARS;
    			    } else if (mapConfig == MapMarker.MAP_SHOW_NO_BARS) {
    			    	mapConfig = MapMarker.MAP_SHOW_NO_BUTTONS;
    			    } else if (mapConfig == MapMarker.MAP_SHOW_NO_BUTTONS) {
    			    	mapConfig = MapMarker.MAP_SHOW_DEFAULT;
    			    };
    			    
    			    gameMap.setModeMapShow(mapConfig, true);

        		} else if (menuAction == MapMarker.ID_SETTINGS_B) {
        			
        			int mapConfig = gameMap.getModeFlagShow();

    			    // Cycles 1, 2, 3, 4 and back to 1. Any other value is passed on unchanged.
    			    if (mapConfig == MapMarker.FLAG_SHOW_ALL) {
    			    	mapConfig = MapMarker.FLAG_SHOW_NO_FLAGS;
    			    } else if (mapConfig == MapMarker.FLAG_SHOW_NO_FLAGS) {
    			    	mapConfig = MapMarker.FLAG_SHOW_NO_RANKING;
    			    } else if (mapConfig == MapMarker.FLAG_SHOW_NO_RANKING) {
    			    	mapConfig = MapMarker.FLAG_SHOW_NO_PROGRESS;    			    
    			    } else if (mapConfig == MapMarker.FLAG_SHOW_NO_PROGRESS) {
    			    	mapConfig = MapMarker.FLAG_SHOW_ALL;
    			    };
    			    
    			    gameMap.setModeFlagShow(mapConfig, true);
        			
        		} else if (menuAction == MapMarker.ID_SET) {

					// Only config mode 0 handles this action; other modes just fall through to the
					// refresh.
					if (configMode == 0) {

						int num = 0;
						String code1 = "";
						// Only lock status 1 may change the selection. Others get a read-only notice.
						if (lockStatus == 1) {

							// The title is looked up as a map code; an unknown code skips the kind
							// check.
							MapCountry mapco = gameState.findMapByCode(title);

							if (mapco != null) {
								// Hidden, blocked or reserved countries cannot be selected, so the
								// title is cleared. In selection status 0 the dialog then opens through the
								// empty-title branch below.
								if (mapco.getKind() == GameState.TYPE_HIDDEN || mapco.getKind() == GameState.TYPE_BLOCKED || mapco.getKind() == GameState.TYPE_RESERVED) {
									if (selectionStatus != 0) {
										showChoiceDialog();
									};
									title = "";
								};
							};

							if (selectionStatus == 0) {

								if (!title.equals("")) {
									code1 = title;
									num = 1;
								} else {
									showChoiceDialog();
								};

							};

							// code1 is empty and num 0 unless status 0 came with a usable title,
							// so the call either sets that code with status 1 or clears the
							// selection.
							gameMap.setPolygonCountryCode(code1, num, true, true);

						} else {

							AppUtils.showToast(getActivity().getApplicationContext(), 0, "Mapa jest w trybie do przeglądania tylko");

						};

					};

        		} else if (menuAction == MapMarker.ID_SET_TYPE) {
        			
        			// SET_COUNTRY is only the initial value; the branch below always picks the
        			// result.
        			int mapConfig = MapMarker.SET_COUNTRY;
        			
        			// Toggles between SET_PROVINCE and SET_COUNTRY.
        			if (gameMap.getConfigureMapSetType() == MapMarker.SET_PROVINCE) {
        				mapConfig = MapMarker.SET_COUNTRY;
        			} else {
        				mapConfig = MapMarker.SET_PROVINCE;
        			};
        			
        			gameMap.setConfigureMapSetType(mapConfig, true);

        		} else if (menuAction == MapMarker.ID_PREVIOUS) {

        			// Steps back one round: the current round is undone and the round counter
        			// lowered in one transaction, so a failure leaves both unchanged. Round 0
        			// cannot be undone.
        			long idMap = shownMapId;
        			
        			int currRound = DbUtils.findMapById(app, shownMapId).getRound();
        			if (currRound > 0) {
        				
        				MapStats stats = new MapStats(app, shownMapId, historyRange);

                		app.getDatabase().getDatabase().beginTransaction();
                		
                		try {
                		    stats.undoRound(shownMapId, currRound);
                		    stats.decrementRound(currRound - 1);
                			app.getDatabase().getDatabase().setTransactionSuccessful();
                		}finally{
                			app.getDatabase().getDatabase().endTransaction();
                		};

                		HiRoundInfo hi1 = stats.loadRounds();
                		HiRoundInfo hi2 = stats.loadFirstRound();
                		HiRoundInfo hi3 = stats.loadLastRound();

                		// Moves are loaded for the round just undone and applied with the flag set
                		// to true.
                		List<HiDetail> lh = stats.loadMoves(idMap, currRound);

                		int hi1_round = hi1.children.size();
                		int hi2_round = hi2.round;
                		int hi3_round = hi3.round;
                		
                		int roundHi = stats.getRound();
                		
                		gameMap.applyDetails(lh, hi1_round, roundHi, hi2_round, hi3_round, true);
                		
        			};

        		} else if (menuAction == MapMarker.ID_NEXT) {

        			long idMap = shownMapId;
        			
        			int currRound = DbUtils.findMapById(app, shownMapId).getRound();
        			// Example: at round 2 with a last recorded round 3, round 3 is redone and
        			// becomes current; at round 3 the step would go to 4, which is above 3, so
        			// nothing happens.
        			++currRound;
        			
        			MapStats stats = new MapStats(app, shownMapId, historyRange);
        			
            		HiRoundInfo hi1 = stats.loadRounds();
            		HiRoundInfo hi3 = stats.loadLastRound();

            		// Without any history entries there is nothing to redo.
            		if (hi1.children.size() > 0) {

            			// the round before the step must still be below the last recorded one
            			if (currRound <= hi3.round) {
            			
                    		app.getDatabase().getDatabase().beginTransaction();
                    		
                    		try {
                    		    stats.redoRound(shownMapId, currRound);
                    		    stats.setRound(currRound);
                    			app.getDatabase().getDatabase().setTransactionSuccessful();
                    		}finally{
                    			app.getDatabase().getDatabase().endTransaction();
                    		};

            				hi1 = stats.loadRounds();

            				HiRoundInfo hi2 = stats.loadFirstRound();
            				hi3 = stats.loadLastRound();
            				
                    		List<HiDetail> lh = stats.loadMoves(idMap, currRound);
                    		
                    		int hi1_round = hi1.children.size();
                    		int hi2_round = hi2.round;
                    		int hi3_round = hi3.round;
                    		
                    		// The step forward is applied with the flag set to false, the opposite
                    		// of the step back.
                    		gameMap.applyDetails(lh, hi1_round, currRound, hi2_round, hi3_round, false);

            			};
            			
            		};

        		} else if (menuAction == MapMarker.ID_CLOSE) {
        			
            		gameMap.setSubMode(MapMarker.SUB_MODE_IDLE, true);

        		};

        		// Only the mode branches above set status_show_map, so only they switch the
        		// display mode. The lock status is kept.
        		if (status_show_map > 0) {
        			// Switches the display mode while keeping the view's current lock status and
        			// set type.
        			gameMap.configure(status_show_map, status_map, shownPlayerId, gameMap.getStatusMap(), true, configMode, gameMap.getConfigureMapSetType());
        		};
        		
        		// Runs after every menu command, zooms included.
        		gameMap.refresh(false);
        		
        	};
        	
        } else if (selectionStatus == 1) {

        	// Here code is a province code and title a country code; both must be non-empty and
        	// the id positive.
        	if (id > 0 && !code.equals("") && !title.equals("")) {

            	try {

            		BaseEntity map = DbUtils.findMapById(app, gameState.getMapId());

            		MapRegion mcr = gameState.findRegion(code);
            		// Only open regions may change owner; for other kinds the database is left
            		// alone but the view is still updated below.
            		if (mcr.getKind() == GameState.TYPE_OPEN || mcr.getKind() == GameState.TYPE_OPEN_HIDDEN) {
            		
            			BaseEntity cp = DbUtils.findProvinceByName(app, code);
                		BaseEntity cs = DbUtils.findCountryByCode(app, title);

                		if (map != null && cs != null) {
                			
                			// The target country must be linked to this map, otherwise nothing is
                			// written.
                			MapCountryLink lc = DbUtils.findLinkByPair(app, map.getId(), cs.getId());
                			if (lc != null) {

                				// ls is the province's cell in this map and le the link that owns
                				// it now.
                				ProvinceCell ls = DbUtils.findCellByIds(app, cp.getId(), map.getId());
                				
                				MapCountryLink le = DbUtils.findLinkById(app, ls.getMcId());

                				// A province already owned by the target country is left as it is.
                				if (lc.getCountryId() != le.getCountryId()) {                   

                                    // SET_PROVINCE moves one province. History is truncated and a
                                    // snapshot taken before the change is recorded, all in one
                                    // transaction.
                                    if (mapSetType == MapMarker.SET_PROVINCE) {

                        				// The new owner is set on the cell object here, but it
                        				// reaches the database only through saveCell inside the
                        				// transaction.
                        				ls.setMcId(lc.getId());
                                    	
                        	    		app.getDatabase().getDatabase().beginTransaction();
                        	    		
                        	    		try {
                        		    		MapStats stats = new MapStats(app, shownMapId, historyRange);            
                        					stats.loadLastRound();
               					    
                        		    		stats.dropRoundsAfterCurrent();
                        		    		stats.trimHistory();
 
                            				stats.loadLastRound();

                                			// Records the cell with its old and new owner links.
                                			stats.logCellMove(ls.getId(), le.getId(), lc.getId());
                            				
                        		    		DbUtils.saveCell(app, ls);

                        	    			app.getDatabase().getDatabase().setTransactionSuccessful();
                        	    		}finally{
                        	    			app.getDatabase().getDatabase().endTransaction();
                        	    		};
                        	    		
                    				} else if (mapSetType == MapMarker.SET_COUNTRY) {
                    					
                        	    		app.getDatabase().getDatabase().beginTransaction();
                        	    		
                        	    		try {
                        	    			
                            				MapStats stats = new MapStats(app, shownMapId, historyRange);

                        					stats.dropRoundsAfterCurrent();
                        					
               					    
                        		    		stats.trimHistory();
                        		    		
                        		    		// Country mode moves every cell of the current owner's
                        		    		// link to the target link, after logging those moves,
                        		    		// so the whole territory changes hands at once.
                        		    		stats.logLinkMoves(le.getId(), lc.getId(), map.getId());

                        		    		DbUtils.moveCells(app, le.getId(), lc.getId());

                        	    			app.getDatabase().getDatabase().setTransactionSuccessful();
                        	    		}finally{
                        	    			app.getDatabase().getDatabase().endTransaction();
                        	    		};
                        	    		
                    				};

        	                		MapStats stats = new MapStats(app, shownMapId, historyRange);

        	                		// After either kind of edit, the current round is set to the
        	                		// highest round.
        	                		stats.setRound(stats.getHighestRound());

                				};

                			};

                		};

            		};
            		
            		// History is reloaded even when nothing changed, so the view always gets
            		// current round numbers.
            		MapStats stats = new MapStats(app, shownMapId, historyRange);
            
            		HiRoundInfo hi1 = stats.loadRounds();
            		HiRoundInfo hi2 = stats.loadFirstRound();
            		HiRoundInfo hi3 = stats.loadLastRound();

            		int roundHi = stats.getRound();

            		gameMap.applyChange(code, title, mapSetType, hi1.children.size(), roundHi, hi2.round, hi3.round, true);
            		
            	} catch (SQLiteException e) {
            		// Database errors show as Error[1] and all other errors as Error[2].
            		AppUtils.showMessage(getActivity(), "Error[1]", e.getMessage());
            	} catch (Exception e) {
            		AppUtils.showMessage(getActivity(), "Error[2]", e.getMessage());
            	};

        	};

        };
    };
    
	@Override
	public void onMapAction(MapRegion region, int menuAction, boolean fromPinch, boolean fromButton, float scale, int lockStatus, long id, int selectionStatus, String code, String title, int configMode, int mapSetType) {
		// Dispatches map events from the view; any other action is handled by handleMenuAction.
		try {
			// this action only asks for the current view to be stored
			if (menuAction == 1000000) {
				savePreferences();				
			} else {
				handleMenuAction(menuAction, scale, lockStatus, id, selectionStatus, code, title, configMode, mapSetType);
				// Item sync runs only in config mode 0. Any exception from an action is
				// dropped.
				if (configMode == 0) {
					syncProgressStats(false);
				};
			};
		} catch (Exception e) {
		};
    };
    
    public void highlightCountry(String code) {
    	// Highlights the country with selection status 1; does nothing without a view.
    	if (gameMap != null) {
    		gameMap.setPolygonCountryCode(code, 1, true, false);    		
    	};
    	return;
    };
	
	@Override
	public void onScoreChanged(MapCountry mapCountry, int type, int value, int progress1, int extra, int progress2) {
		// Type 1 adds the value to a country's score and type 2 sets its points by code; the
		// second progress value is always set and the view refreshed. Exceptions are dropped.
		try {
			if (gameMap != null) {
				if (type == 1) {
					if (mapCountry != null) {
						gameMap.addScore(mapCountry, value);
					};
				} else if (type == 2 && mapCountry != null) {
					gameMap.setScorePoints(mapCountry.getInfo().getCode(), value);
				};
				// -9999 leaves the first progress value unchanged
				if (progress1 != -9999) {
					gameMap.setProgress1(progress1);
				};
				gameMap.setProgress2(progress2);
				gameMap.refresh(false);
			};
		} catch (Exception e) {
		};
	};
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// The view state is stored on every pause; failures are ignored.
			savePreferences();
			AppUtils.log(1, "onPause");
		} catch (Exception e) {
		};
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so savePreferences and the other view calls skip their work once the view is
		// gone.
		gameMap = null;
	};
	
	public void postMessage(int id, Object pers){
		// The id goes into what and the payload into obj; any failure is swallowed, such as when
		// there is no handler.
		try {
			AppUtils.prepareActivity(getActivity());
			
			Message msg = handler.obtainMessage();
			
			msg.what = id;
			msg.arg1 = 0;
			msg.arg2 = 0;
			msg.obj = pers;
			handler.sendMessage(msg);
			
		} catch (Exception e) {

		};
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restores the game from the bundle only when it has a "game_state" entry.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("game_state")) {
				gameState = savedInstanceState.getParcelable("game_state");				
			};				
		};
	};
	
	/**
	 * Orders map links by title with a Collator for the given locale. Any mode other than 1 or 2
	 * returns 0, since order keeps its initial value, leaving the list order unchanged.
	 */
	public class CountryComparator implements Comparator<MapCountryLink> {
		Locale locale = null; 
		int sortMode = 1;
		int order = 0;
		
		public CountryComparator(Locale locale, int sortMode) {
			this.locale = locale; 
			this.sortMode = sortMode; 
		};

		@Override
		public int compare(MapCountryLink a, MapCountryLink b) {
			
			Collator collator = Collator.getInstance(locale);
			
			// Mode 1 sorts descending and mode 2 ascending. A new Collator is created for every
			// comparison.
			if (sortMode == 1) {
				order = -(collator.compare(a.getTitle(), b.getTitle()));
			};
			
			if (sortMode == 2) {
				order = (collator.compare(a.getTitle(), b.getTitle()));
			};
			
			return order;
		};
	};
	
	/**
	 * Runs one turn off the main thread behind a modal spinner, then updates the stats and the
	 * view's sub mode on the main thread. The background work uses the fragment's game state, not
	 * the field of the same name here.
	 */
	public class PlayTurnTask extends AsyncTask<Void, String, Void> {
		
		private Context context;
		private GameState gameState;
		private ProgressDialog progressDialog = null;
        private TaskHolder holder;
		private Exception error = null;
		
		public PlayTurnTask(Context context, GameState gameState) {
			this.context = context;
			this.gameState = gameState;
	        // The holder keeps a reference to this task and is handed to executeTurn.
	        holder = new TaskHolder(this);
		};
		
		@Override
		protected void onPreExecute() {
			try {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Please wait");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the user cannot dismiss it while the turn runs.
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {}
		};
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The turn is begun, executed and saved in that order; the first exception stops
				// the rest and is kept for onPostExecute.
				MapFragment.this.gameState.beginTurn();
                
		        AppUtils.logDebug("VON54", "AA=");

		        MapFragment.this.gameState.executeTurn(1, holder);

		        AppUtils.logDebug("VON54", "AB=");

		        MapFragment.this.gameState.saveState(MapFragment.this.app);

		        AppUtils.logDebug("VON54", "AC=");
        	} catch (Exception e) {
        		error = e;
        	};
        	
			return null;
		};

		@Override
        protected void onPostExecute(Void unused) {
            try {
            	// The spinner is closed first, whatever the outcome.
            	if (progressDialog.isShowing()) {
                	progressDialog.dismiss();	
                };
                
                if (isCancelled()) {
                	return;
                };

                // A failed turn is reported, and the map leaves the running state without the
                // finish animation.
                if (error != null) {
                	postMessage(102, new Pair("FragmentMap.LoadGameTask", error.getMessage()));
                	gameMap.setSubMode(MapMarker.SUB_MODE_IDLE, true);
                	return;
                };
                
				// Passing true turns each total into the turn's gain and shows it on the map.
				syncProgressStats(true);

				gameMap.setSubMode(MapMarker.SUB_MODE_FINISHED, true);
		        
            } catch (Exception e) {
            };
            
		};
		
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            try {
            	// progress[0] is a percentage as text and progress[1] the message; for example
            	// "130" is clamped to 100 and shown as "100% message ...".
            	Integer progress_value = AppUtils.parseInt(progress[0]);
                String msg = progress[1]; 
            	if (progress_value < 0) {
            		progress_value = 0;
            	};
                if (progress_value > 100) {
                	progress_value = 100;
            	};
                progressDialog.setMessage(AppUtils.intToString(progress_value) + "% " + msg + " ...");
                progressDialog.setProgress(progress_value);
            } catch (Exception e) {
            };
        };

        public class TaskHolder {
        	/**
        	 * Keeps a reference to the task it was built for.
        	 */
        	private PlayTurnTask task;
        	
        	public TaskHolder(PlayTurnTask task) {
        		this.task = task;
        	};
        };
	};
	
}
