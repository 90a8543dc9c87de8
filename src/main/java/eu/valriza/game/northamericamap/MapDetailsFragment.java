/*
 * A form for creating or editing one map record: its name, a type, and for type 3 also a mode and
 * a set of checked countries. onCreateView binds the views, then initState either clears the draft
 * or restores it from PreferenceStore, and runs loadExistingMap, loadCountries and populateViews
 * in that order. The draft fields are shared by the text watcher, spinner listeners, dialog and
 * preference code, and onPause writes them back. The save button runs validateSelection,
 * loadExistingMap and validateName, then saveMap writes the map, its country links and cells
 * through DbUtils and posts message 14 to the host handler.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.data.Ticket;
import eu.valriza.game.northamericamap.database.BaseEntity;
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.database.MapCountryLink;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ItemSpinner;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MapDetailsFragment extends Fragment {
    private EditText nameField;
    private Spinner typeSpinner;
    private TextView typeLabel;
    private Spinner modeSpinner;
    private TextView modeLabel;
    private ItemSpinner typeAdapter;
    private ItemSpinner modeAdapter;
    TextView countriesTitle;
    TextView countriesList;
    Button addCountriesButton;
    private TMApplication app;
    /**
     * Counts selection events from both spinner listeners together, so only the very first event
     * across the two spinners is dropped.
     */
    private long selectionCount = 0;
    private Button saveButton;
    public TextView titleView;
    /**
     * Zero means a new map and anything above zero means edit mode; after a successful save it
     * holds the row id that saveMap got back.
     */
    public long mapId = 0;
    public Handler handler;
    private String mapName = "";
    private int mapType = 0;
    private int mapMode = 0;
    /**
     * Comma-separated country ids with a trailing comma, such as "4,7,", built by savePreferences
     * or loadExistingMap and parsed by loadCountries.
     */
    private String countryIds = "";
    public boolean isReset;
    /**
     * Null while creating a new map; loadExistingMap reloads it from mapId, and saveMap replaces
     * it with a new MapCountry when the map is new.
     */
    private MapCountry existingMap = null;
    /**
     * Built once by loadCountries; the checked flag of each Ticket is the live country selection
     * that the dialog, text, validation and save all read.
     */
    List<Ticket> countries = null;

    /**
     * When the fragment is built through this constructor, handler stays null, mapId is 0 and
     * isReset is false, so initState takes the draft from preferences.
     */
    public MapDetailsFragment() { }

    /**
     * The handler, reset flag and id are kept only in fields, not in an arguments Bundle.
     */
    @SuppressLint("ValidFragment")
    public MapDetailsFragment(Handler newHandler, boolean isReset, long idMap)
    {
        this.isReset = isReset;
        this.mapId = idMap;
        handler = newHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_map_details, container, false);

        // app must be set before initState, because every DbUtils call below receives it.
        app = (TMApplication) getActivity().getApplication();
        bindViews (rootView);
        // Runs after bindViews because populateViews writes into the bound views and spinners.
        initState (mapId, isReset);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Writing the draft here lets a later non-reset opening restore the name, type, mode and
        // checked countries.
        savePreferences();
    }

    //bind all necessary ui views to these variable for quick access later on
    protected void bindViews (View rootView)
    {
        try
        {
            titleView = (TextView) rootView.findViewById (R.id.fmd_tv_title);
            // The title is the details text followed by the map label in parentheses, with no
            // space between them.
            String dt = getResources().getString(R.string.d_details);
            dt += "(" + getResources().getString(R.string.s_map) + ")";
            titleView.setText(dt);

            nameField = (EditText) rootView.findViewById (R.id.fmd_et_name);
            // Limits the map name to 50 characters.
            nameField.setFilters (new InputFilter[]{ new InputFilter.LengthFilter(50) });
            nameField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged (Editable editable)
                {
                    // Keeps mapName equal to the field after every edit, so savePreferences and
                    // saveMap read the current text from the field variable.
                    mapName = nameField.getText().toString();
                }

                @Override
                public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged (CharSequence s, int start, int before, int count) { }
            });

            typeSpinner = (Spinner) rootView.findViewById(R.id.fmd_sp_type);
            typeLabel = (TextView) rootView.findViewById (R.id.fmd_tv_type);
            modeSpinner = (Spinner) rootView.findViewById(R.id.fmd_sp_mode);
            modeLabel = (TextView) rootView.findViewById (R.id.fmd_tv_mode);
            countriesTitle = (TextView) rootView.findViewById (R.id.fmd_tv_countries_title);
            countriesList = (TextView) rootView.findViewById (R.id.fmd_tv_countries_list);
            countriesList.setText("");

            addCountriesButton = rootView.findViewById(R.id.fmd_btn_add_countries);
            addCountriesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    AppUtils.hideKeyboard(getActivity());
                    // The dialog reads countries, which loadCountries has already built during
                    // initState.
                    showCountryDialog();
                }
            });

            saveButton = (Button) rootView.findViewById (R.id.fmd_btn_save);
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    AppUtils.hideKeyboard(getActivity());
                    // The return value is not used here; the host learns of the save only through
                    // the handler message that saveMap sends.
                    saveMap(mapId);
                }
            });
        }
        catch(Exception ex) { }
    }

    /**
     * Turns the country table into Tickets for the selection dialog, marking those whose ids
     * appear in countryIds.
     */
    private void loadCountries()
    {
        // Built only once, so later calls keep the checkmarks the user has already set.
        if (countries == null)
        {
            countries = new ArrayList<>();
            List<Country> rawCountries = DbUtils.listCountriesByMode(app, 3);

            for (int i = 0; i < rawCountries.size(); i++)
            {
                Country coun = rawCountries.get(i);

                // Type 0 rows take their display name from the string resource named by resName,
                // or the plain code when resName is empty; other rows use their custom name.
                if (coun.getType() == 0)
                {
                    if (!(coun.getResName().equals("")))
                        coun.setFlagName(AppUtils.resolveString(getActivity(), coun.getResName()));
                    else
                        coun.setFlagName(coun.getCode());
                }
                else
                    coun.setFlagName(coun.getCustomName());
            }

            Locale polishLocale = new Locale("pl", "PL");
            // Sort mode 2 is ascending by display name. The locale only affects lowercasing;
            // compareTo then orders by UTF-16 code units, so a name starting with "ł" sorts after
            // one starting with "z".
            Collections.sort(rawCountries, new CountryComparator(polishLocale, 2));

            List<Long> selA = new ArrayList<>();
            boolean selChecked = false;
            String[] selCountryIds = new String[0];
            int result = 0;

            // With countryIds "4,7," split gives ["4","7"], because Java's split drops trailing
            // empty strings.
            if (!(countryIds.equals("")))
                selCountryIds = countryIds.split(",");

            if (selCountryIds.length > 0)
            {
                for (int i = 0; i < selCountryIds.length; i++)
                    selA.add(AppUtils.parseLong(selCountryIds[i]));
            }

            // Skips continent, region, water and city rows, and keeps a country only if its
            // central province can be found.
            for (int i=0; i<rawCountries.size(); i++)
            {
                Country ctr = rawCountries.get(i);
                String code;

                if ((ctr != null) &&
                    (ctr.getMode() != GameState.MODE_CONTINENT) &&
                    (ctr.getMode() != GameState.MODE_REGION) &&
                    (ctr.getMode() != GameState.MODE_WATER) &&
                    (ctr.getMode() != GameState.MODE_CITY))
                {
                    // With no central province named, the code gets "01" appended, so code "ABC"
                    // looks up province "ABC01".
                    if (ctr.getProvinceCentral().equals(""))
                        code = ctr.getCode() + "01";
                    else
                        code = ctr.getProvinceCentral();

                    if (DbUtils.findProvinceByName(app, code) != null)
                    {
                        // With no stored ids every ticket starts unchecked; otherwise a ticket is
                        // checked exactly when its id is in the stored list.
                        if (selA.size() > 0)
                        {
                            result = selA.indexOf(Long.valueOf(ctr.getId()));
                            selChecked = (result != -1);
                        }
                        Ticket ticket = new Ticket(ctr.getId(), ctr.getCode(), ctr.getFlagName(), selChecked, false);
                        countries.add(ticket);
                    }
                }
            }
        }
    }

    private void showCountryDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.d_show) + " " +
                         getResources().getString(R.string.s_countries));

        // With no tickets the dialog shows only its title and the Cancel button.
        if (countries.size() > 0)
        {
            CharSequence countryNames[] = new CharSequence[countries.size()];
            boolean countrySelections[] = new boolean[countries.size()];

            for (int i=0; i<countries.size(); i++)
            {
                Ticket t = countries.get(i);
                countryNames[i] = t.getName();
                countrySelections[i] = t.isChecked();
            }

            builder.setMultiChoiceItems(countryNames, countrySelections, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
                {
                    Ticket checkedCountry = countries.get(whichButton);

                    // Checkmarks are written into the tickets as they are clicked, so Cancel does
                    // not undo them; OK only refreshes the visible list.
                    checkedCountry.setChecked(isChecked);
                    checkedCountry.setEnabled(true);
                }
            });

            builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    updateCountriesText();
                }
            });
        }

        builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setupSpinners()
    {
        int[][] listTypeMaps;
        int itemCount = 0;
        int firstIndex = 0;

        // In edit mode this reloads mapType and mapMode from the database before the spinners
        // select their items.
        loadExistingMap();

        // Each pair holds a code and a string resource id; the code becomes the item id and the
        // string its label.
        listTypeMaps = ResourceUtils.loadIntPairs(getActivity(), R.array.db_array_type_map);
        itemCount = listTypeMaps.length;
        // A new map gets an extra placeholder item with code "0" at index 0, which moves every
        // pair down by one: 3 pairs become 4 items, with the pairs at positions 1 to 3.
        if (mapId == 0)
            itemCount++;

        firstIndex=0;
        typeAdapter = new ItemSpinner(getActivity(), typeSpinner, itemCount);

        if (mapId == 0)
        {
            typeAdapter.setItem(0, "0", getResources().getString(R.string.d_select_from_the_list));
            firstIndex = 1;
        }
        for (int i=0; i<listTypeMaps.length; i++)
        {
            String s = getResources().getString(listTypeMaps[i][1]);
            typeAdapter.setItem(firstIndex+i, AppUtils.intToString(listTypeMaps[i][0]), s);
        }
        // Items are selected by code, so a new map with mapType 0 starts on the placeholder.
        if (mapId == 0)
            typeAdapter.selectById(mapType);
        else
        {
            if (mapType > 0)
                typeAdapter.selectById(mapType);
            else
                typeAdapter.selectById(0);
        }
        // The listener gets the adapter's item array so that a spinner position can be mapped back
        // to its code.
        typeSpinner.setOnItemSelectedListener(new ItemSelectedListener(typeAdapter.getItems()));

        itemCount = 0;
        firstIndex = 0;

        listTypeMaps = ResourceUtils.loadIntPairs(getActivity(), R.array.db_array_mode_map);
        itemCount = listTypeMaps.length;
        if (mapId == 0)
            itemCount++;

        firstIndex=0;
        modeAdapter = new ItemSpinner(getActivity(), modeSpinner, itemCount);

        if (mapId == 0)
        {
            modeAdapter.setItem(0, "0", getResources().getString(R.string.d_select_from_the_list));
            firstIndex = 1;
        }

        for (int i=0; i<listTypeMaps.length; i++)
        {
            String s = getResources().getString(listTypeMaps[i][1]);
            modeAdapter.setItem(firstIndex+i, AppUtils.intToString(listTypeMaps[i][0]), s);
        }

        if (mapId == 0)
            modeAdapter.selectById(mapMode);
        else
        {
            if (mapMode > 0)
                modeAdapter.selectById(mapMode);
            else
                modeAdapter.selectById(0);
        }

        modeSpinner.setOnItemSelectedListener(new ItemSelectedListener(modeAdapter.getItems()));
    }

    private void updateCountriesText()
    {
        // Joins the names of checked tickets with ", ", so two checked countries A and B show "A,
        // B", and none shows an empty line.
        String country = "";

        for (int i=0; i < countries.size(); i++)
        {
            Ticket t = countries.get(i);

            if (t.isChecked())
            {
                if (!country.equals(""))
                    country += ", ";

                country += t.getName();
            }
        }

        countriesList.setText(country);
    }

    /**
     * index is a map type code: types 0 to 2 hide the country and mode controls, type 3 shows the
     * country list, and other values change only whether the type spinner is enabled.
     */
    private void updateVisibility (int index)
    {
        // The type of a saved map cannot be changed, so the type spinner is enabled only for new
        // maps.
        if (mapId == 0)
            typeSpinner.setEnabled(true);
        else
            typeSpinner.setEnabled(false);

        if ((index == 0) || (index == 1) || (index == 2))
        {
            countriesTitle.setVisibility(View.GONE);
            countriesList.setVisibility(View.GONE);
            addCountriesButton.setVisibility(View.GONE);
            modeSpinner.setVisibility(View.GONE);
            modeLabel.setVisibility(View.GONE);
        }

        if (index == 3)
        {
            countriesList.setVisibility(View.VISIBLE);
            countriesTitle.setVisibility(View.VISIBLE);

            // Only a new map may pick countries and a mode; in edit mode the mode spinner and
            // label are disabled and the add button is hidden.
            if (mapId == 0)
            {
                addCountriesButton.setVisibility(View.VISIBLE);
                modeSpinner.setVisibility(View.VISIBLE);
                modeLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                modeSpinner.setEnabled(false);
                modeLabel.setEnabled(false);
                addCountriesButton.setVisibility(View.GONE);
            }
        }
    }

    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
        ItemSpinner.SpinnerItem[] items;   //parallel to the items list

        public ItemSelectedListener(ItemSpinner.SpinnerItem[] it)
        {
            items = it;
        }

        @Override
        public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id)
        {
            long index = 0;

            selectionCount++;

            // the first selection event is ignored
            if (selectionCount < 2)
                return;

            if (parentView == typeSpinner)
            {
                // position indexes the items array given to the constructor, and the item's code
                // parsed as an int is the map type; visibility is updated before mapType is
                // stored.
                index = AppUtils.parseInt(items[position].getCode());
                updateVisibility((int) index);
                mapType = (int) index;
            }

            if (parentView == modeSpinner)
            {
                index = AppUtils.parseInt(items[position].getCode());
                mapMode = (int) index;
            }
        }

        @Override
        public void onNothingSelected (AdapterView<?> parentView)
        {
            return;
        }
    }

    /**
     * Checks the name first, then the type for new maps only, then for type 3 at least one checked
     * country and a non-zero mode; only the last failure found is reported, through showWarning
     * code 1 with that field's label.
     */
    public boolean validateSelection()
    {
        boolean valid = true;
        String itemName = "";
        String itemValue = "";
        boolean selected = false;

        if (nameField.getText().toString().equals(""))
        {
            valid = false;
            itemName = getResources().getString(R.string.s_name);
            itemValue = nameField.getText().toString();
        }
        else if ((existingMap == null) && ((AppUtils.parseLong(typeAdapter.getSelectedCode()) == 0) || (mapType == 0)))
        {
            valid = false;
            itemName = getResources().getString(R.string.s_type);
            itemValue = typeAdapter.getSelectedCode();
        }

        if ((valid) && (mapType == 3))
        {
            if (countries != null)
            {
                for (int i = 0; i < countries.size(); i++)
                {
                    if (countries.get(i).isChecked())
                    {
                        selected = true;
                        break;
                    }
                }
            }

            if (!selected)
            {
                valid = false;
                itemName = getResources().getString(R.string.s_countries);
                itemValue = "";
            }
            else if ((AppUtils.parseLong(modeAdapter.getSelectedCode()) == 0) || (mapMode == 0))
            {
                valid = false;
                itemName = getResources().getString(R.string.s_mode);
                itemValue = modeAdapter.getSelectedCode();
            }
        }

        if (!valid)
            showWarning(1, itemName, itemValue);

        return valid;
    }

    /**
     * The name fails if another map already has it, but an edited map may keep its own name:
     * renaming "Alpha" to "ALPHA" passes, while renaming it to an existing "Beta" shows warning
     * code 2.
     */
    public boolean validateName ()
    {
        boolean valid = true;
        Locale locale = Locale.getDefault();
        MapCountry m = DbUtils.findMapByName(app, nameField.getText().toString());

        if (((m != null) && (existingMap == null)) ||
            ((m != null) && (existingMap != null) &&
            (!(nameField.getText().toString().toUpperCase(locale).equals(existingMap.getName().toUpperCase(locale))))))
        {
            valid = false;
            showWarning (2,
                         getResources().getString(R.string.d_the_specified_name_already_exists),
                         nameField.getText().toString());
        }

        return valid;
    }

    public class CountryComparator implements Comparator<Country>
    {
        Locale locale = null;
        /**
         * compare reads this mode; mode 1 negates the ascending comparison to reverse the order.
         */
        int sortMode = 1;  //1-name descending 2-name ascending
        int result = 0;

        public CountryComparator(Locale currentLocale, int currentSortingMode)
        {
            locale = currentLocale;
            sortMode = currentSortingMode;
        }

        @Override
        public int compare(Country country1, Country country2)
        {

            if (sortMode == 1)
                result = (-1) * (country1.getFlagName().toLowerCase(locale).compareTo(country2.getFlagName().toLowerCase(locale)));

            if (sortMode == 2)
                result = (country1.getFlagName().toLowerCase(locale).compareTo(country2.getFlagName().toLowerCase(locale)));

            return (result);
        }
    }

    protected void loadPreferences ()
    {
        PreferenceStore prefs = new PreferenceStore(getActivity().getApplicationContext());
        // This replaces the id that initState was given with the stored draft id.
        mapId = prefs.getLong(PreferenceStore.KEY_MAP_DETAIL_ID);
        mapName = prefs.getString (PreferenceStore.KEY_MAP_DETAIL_NAME, "");
        mapType = prefs.getInt (PreferenceStore.KEY_MAP_DETAIL_TYPE);
        countryIds = prefs.getString (PreferenceStore.KEY_MAP_DETAIL_MULTI, "");
        mapMode = prefs.getInt(PreferenceStore.KEY_MAP_DETAIL_MODE);
    }

    protected void populateViews ()
    {
        try
        {
            int index = 0;

            setupSpinners();

            //populate edit texts
            if (existingMap != null)
            {
                // A stored draft name that differs from the saved name is shown in its place;
                // otherwise the saved name is shown and copied into mapName.
                if ((!(mapName.equals(""))) && (!(mapName.equals(existingMap.getName()))))
                    nameField.setText(mapName);
                else
                {
                    nameField.setText(existingMap.getName());
                    mapName = existingMap.getName();
                }

                // In edit mode, the visibility rules follow the type stored in the database and
                // not the draft.
                index = existingMap.getType();
            }
            else
            {
                nameField.setText(mapName);
                typeSpinner.setVisibility(View.VISIBLE);
                typeLabel.setVisibility(View.VISIBLE);

                index = mapType;
            }

            updateVisibility(index);
            updateCountriesText();
        }
        catch (Exception e) { e.getMessage(); }
    }

    public void sendMessage (int messageID)
    {
        try
        {
            // Posts a message with what set to messageID and with zeroed arguments; with no
            // handler the resulting exception is caught and nothing is sent.
            Message msg = handler.obtainMessage();
            msg.what = messageID;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = null;
            handler.sendMessage(msg);
        }
        catch(Exception ex)  { }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle outState)
    {
        super.onActivityCreated(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void loadExistingMap ()
    {
        try
        {
            existingMap = null;

            if (mapId > 0)
            {
                existingMap = DbUtils.findMapById(app, mapId);

                if (existingMap != null)
                {
                    mapType = existingMap.getType();
                    mapMode = existingMap.getMode();

                    // Saved links fill countryIds only when no draft ids exist, adding "id," for
                    // each link, which is the same format that savePreferences writes.
                    if ((existingMap.getType() == 3) && (countryIds.equals("")))
                    {
                        List<MapCountryLink> countries2 = DbUtils.listLinksByMap(app, mapId);

                        for (int i=0; i<countries2.size(); i++)
                        {
                            MapCountryLink mt = countries2.get(i);
                            countryIds += mt.getCountryId() + ",";
                        }
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    public long saveMap (long parametr)
    {
        long result = 0;
        int changeMode = 0;
        long order = 0;
        String oldResAreaName = "";

        // Validation failure returns -1 before anything is written and without the handler
        // message.
        if (!(validateSelection()))
            return (-1);

        // Reloading here means that in edit mode mapType and mapMode come from the database row,
        // and validateName can compare against the saved name.
        loadExistingMap();

        if (!(validateName()))
            return (-1);

        // In edit mode the database writes below run only when the name has changed; otherwise
        // result stays 0.
        if (existingMap != null)  //jesli editMode
        {
            if (!(mapName.equals(existingMap.getName())))
            {
                existingMap.setName(mapName);
                changeMode = 1;
            }
        }
        else
        {
            changeMode = 1;
            long date = DateUtils.currentTimeMillis();
            // The new map's order is one above the order of the map that findFirstMap returns, for
            // example 5 becomes 6, or 1 when no map exists.
            MapCountry lastElement = DbUtils.findFirstMap(app);

            if (lastElement != null)
                order = lastElement.getOrder() + 1;
            else
                order = 1;

            existingMap = new MapCountry(0, mapName, mapType, date, order, mapMode, 0, 0);
        }

        if (changeMode == 1)
        {
            // A positive result is the row id of the saved map, and it becomes mapId for all of
            // the link and cell work that follows.
            result = app.getDatabase().saveMapCountry(existingMap);

            if (result > 0)
            {
                mapId = result;
                long idMapA = 0;

                if ((mapType == 1) || (mapType == 2))
                {
                    // Types 1 and 2 link every country to the map; the returned string decides
                    // below whether cells are created.
                    oldResAreaName = DbUtils.linkAllCountries(app, result);
                }
                else if (mapType == 3)
                {
                    // For type 3, makes sure a link to the country with code "L_LX" exists, and
                    // keeps its id for addMissingCells.
                    BaseEntity g = DbUtils.findCountryByCode(app, "L_LX");

                    if (g != null)
                    {
                        BaseEntity mc = DbUtils.findLinkByPair(app, mapId, g.getId());

                        if (mc == null)
                        {
                            MapCountryLink mapCountry = new MapCountryLink();
                            mapCountry.setMapId(mapId);
                            mapCountry.setCountryId(g.getId());

                            idMapA = DbUtils.insertLink(app, mapCountry);
                        }
                        else
                            idMapA = mc.getId();
                    }

                    // Brings the links in line with the checkmarks: checked countries without a
                    // link get one, and unchecked countries with a link lose it.
                    for (int i = 0; i < countries.size(); i++)
                    {
                        Ticket t = countries.get(i);
                        MapCountryLink coun = DbUtils.findLinkByPair(app, mapId, t.getId());

                        if (t.isChecked())
                        {
                            if (coun == null)
                            {
                                MapCountryLink newMapCountry = new MapCountryLink();
                                newMapCountry.setMapId (mapId);
                                newMapCountry.setCountryId (t.getId());

                                DbUtils.insertLink(app, newMapCountry);
                            }
                        }
                        else
                        {
                            if (coun != null)
                                DbUtils.removeLink(app, coun);
                        }
                    }

                    DbUtils.addMissingCells(app, mapId, idMapA);
                }

                if ((mapType == 1) || (mapType == 2))
                {
                    // Cells are created only when linkAllCountries returned an empty string; for
                    // type 2, when createCells also returns an empty string, the cells are moved
                    // onto the "L_LX" link.
                    if (oldResAreaName.equals(""))
                    {
                        String oldAreaNameData = DbUtils.createCells(app, mapId);

                        if ((mapType == 2) && (oldAreaNameData.equals("")))
                        {
                            BaseEntity g = DbUtils.findCountryByCode(app, "L_LX");

                            if (g != null)
                            {
                                BaseEntity mc = DbUtils.findLinkByPair(app, mapId, g.getId());

                                if (mc != null)
                                    DbUtils.moveCellsToLink(app, mapId, mc.getId());
                            }
                        }
                    }
                }
                else if (mapType == 3)
                    {
                    // For every link of a type 3 map, the map cell of an open country's central
                    // province is pointed at that link's id.
                    List<MapCountryLink> mcList = DbUtils.listLinksByMap(app, mapId);

                    for (int i=0; i<mcList.size(); i++)
                    {
                        MapCountryLink mc = mcList.get(i);

                        if (mc != null)
                        {
                            Country country = DbUtils.findCountryById(app, mc.getCountryId());

                            // Only open countries get their province's detail pointed at this
                            // map link.
                            if (country.getMode() == GameState.TYPE_OPEN)
                            {
                                // As in loadCountries, no central province means code + "01".
                                String code = country.getProvinceCentral();
                                if (code.equals(""))
                                    code = country.getCode() + "01";
                                BaseEntity g = DbUtils.findProvinceByName(app, code);

                                if (g != null)
                                {
                                    ProvinceCell detail = DbUtils.findCellByIds(app, g.getId(), mapId);

                                    if (detail != null)
                                    {
                                        detail.setMcId(mc.getId());
                                        detail.setSaveMcId(mc.getId());

                                        DbUtils.saveCell(app, detail);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Clearing type and mode and then saving the draft stores the new mapId and stops the
            // next non-reset opening from restoring this form's choices.
            resetState();
            savePreferences ();
        }

        // Sent after every save that passed validation, even when nothing was written.
        sendMessage (14);

        return (result);
    }

    protected void resetState ()
    {
        // The name falls back to the saved map's name, or to an empty string when there is no map.
        mapName = (existingMap != null) ? existingMap.getName() : "";
        mapType = 0;
        mapMode = 0;
    }

    protected void savePreferences ()
    {
        PreferenceStore prefs = new PreferenceStore(getActivity().getApplicationContext());
        prefs.setLong(PreferenceStore.KEY_MAP_DETAIL_ID, mapId);
        prefs.setString(PreferenceStore.KEY_MAP_DETAIL_NAME, mapName);
        prefs.setInt(PreferenceStore.KEY_MAP_DETAIL_TYPE, mapType);

        // countryIds is rebuilt only when tickets exist; checked ids 4 and 7 give "4,7,". Without
        // tickets the stored country ids are left as they were.
        if (countries != null)
        {
            countryIds = "";
            for (int i = 0; i < countries.size(); i++)
            {
                Ticket t = countries.get(i);

                if (t.isChecked())
                    countryIds += AppUtils.longToString(t.getId()) + ",";
            }

            prefs.setString(PreferenceStore.KEY_MAP_DETAIL_MULTI, countryIds);
        }

        prefs.setInt (PreferenceStore.KEY_MAP_DETAIL_MODE, mapMode);
    }

    /**
     * Builds the text from the message for the code, then ". ", then the field label; code 3 also
     * adds codeValue. Code 1 with the name label gives the incomplete-data text followed by ". "
     * and the label.
     */
    public void showWarning (int code, String elementName, String codeValue)
    {
        String complexMessage = "";

        if (code == 1)
            complexMessage += getResources().getString(R.string.d_incomplete_data);

        if (code == 2)
            complexMessage += getResources().getString(R.string.d_you_can_not_edit);

        if (code == 3)
            complexMessage += getResources().getString(R.string.d_invalid_data) + " " + codeValue;

        complexMessage += ". ";

        if (!(elementName.equals("")))
            complexMessage += elementName;

        AppUtils.showMessage(getActivity(), getResources().getString(R.string.d_warning), complexMessage);
    }

    protected void initState(long idMap, boolean isResetState)
    {
        try
        {
            mapId = idMap;
            isReset = isResetState;

            // existingMap is still null here, so resetState clears the name; countryIds stays
            // empty in memory, so loadExistingMap can fill it from the saved links.
            if (isResetState)
            {
                resetState();
                savePreferences ();
            }
            else
                loadPreferences();

            // Must run before loadCountries, because it fills countryIds, which decides the first
            // checkmarks; populateViews then reloads the map again through setupSpinners.
            loadExistingMap();
            loadCountries();
            populateViews();
        }
        catch(Exception ex) { }
    }
}
