/*
 * Shows a country picker dialog that narrows a list by search text, continent and country type,
 * and reports the chosen row to a Handler. Each input change calls filterList, which refills one
 * shared filteredList from countryList and rebinds the FlagListAdapter that wraps that same list.
 * The current continent and type filters live in the radio groups' tags, and the expand state of
 * the filter panel lives in the button's tag. Tapping a row posts message 30 with the Country and
 * closes the dialog; dismissing it shuts down the adapter's loader thread. A scroll listener stops
 * flag loading while the list moves and queues loads for visible rows when it stops.
 */
package eu.valriza.game.northamericamap.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import eu.valriza.game.northamericamap.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

////////////////////////////////////////////////////////////////////////////////
//                                                                            //
// CLASS CountryFilterDialog                                                  //
//                                                                            //
////////////////////////////////////////////////////////////////////////////////

public class CountryFilterDialog {

	/**
	 * Every listener captures these final locals, so filteredList, the adapter and the view tags
	 * are the dialog's shared state for as long as it lives. Only a currentCountryId above zero
	 * makes filterList scroll to that country's row after each pass.
	 */
	public static void show(final Activity activity, final ArrayList<Country> countryList, final Handler handler,
                            final long currentCountryId) {

        // build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_layout, null);

        // negative button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        // populate view
        final ArrayList<Country> filteredList = new ArrayList<Country>();
        builder.setView(view);
        final ListView listView = (ListView) view.findViewById(R.id.dl_lv_list);
        final EditText searchEditText = (EditText) view.findViewById(R.id.dl_et_search);
        final Button configureFiltersButton = view.findViewById(R.id.dl_btn_configure_filters);
        final LinearLayout filtersLayout = view.findViewById(R.id.dl_ll_filters);
        // The adapter is given filteredList, not countryList, so it always shows what the last
        // filterList pass left in that list, which is cleared and refilled in place.
        final FlagListAdapter flagListAdapter = new FlagListAdapter(activity.getApplicationContext(), activity, R.layout.dialog_list_item, filteredList);
        final RadioGroup rgContinent = view.findViewById(R.id.dl_rg_radio_group_continent);
        final RadioButton rbContinentAll = view.findViewById(R.id.dl_rb_c_all);
        final RadioGroup rgType = view.findViewById(R.id.dl_rg_radio_group_type);
        final RadioButton rbTypeAll = view.findViewById(R.id.dl_rb_t_all);

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Re-filters after every edit using the filters held in the radio group tags; any
                // exception is dropped and the list keeps its previous contents.
                try {
                    filterList(listView, flagListAdapter, countryList, filteredList,
                            searchEditText.getText().toString(),
                            rgContinent.getTag(),
                            rgType.getTag(),
                            currentCountryId);
                }
                catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // add listener for continent radio buttons
        RadioGroup.OnCheckedChangeListener listenerContinent = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a continent code; param starts at 0, so the "all"
                // button, a cleared group (-1) or an unknown id all give 0, which filterList
                // treats as no continent filter.
                Integer param = new Integer(0);
                switch (checkedId) {
                    case R.id.dl_rb_c_all:					param = 0; break;
                    case R.id.dl_rb_c_europe:				param = 1; break;
                    case R.id.dl_rb_c_africa:				param = 2; break;
                    case R.id.dl_rb_c_north_america:		param = 4; break;
                    case R.id.dl_rb_c_asia:					param = 8; break;
                    case R.id.dl_rb_c_south_america:		param = 16; break;
                    case R.id.dl_rb_c_australia_and_oceania:	param = 32; break;
                }
                rgContinent.setTag(param);
                filterList(listView, flagListAdapter, countryList, filteredList,
                        searchEditText.getText().toString(),
                        rgContinent.getTag(),
                        rgType.getTag(),
                        currentCountryId);
            }

        };
        rgContinent.setOnCheckedChangeListener(listenerContinent);

        // add listener for type radio buttons
        RadioGroup.OnCheckedChangeListener listenerType = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The type tag is set before the "all" type button is checked during setup, so
                // that check gets past this guard and runs a filter pass; earlier changes are
                // ignored.
                if (rgType.getTag() == null) return; // skip until type filter is initialized
                Integer param = new Integer(0);
                switch (checkedId) {
                    // 9 means every type because filterList lets all countries pass for type 9; 1
                    // and 0 are matched exactly against Country.getType().
                    case R.id.dl_rb_t_all:		param = 9; break;
                    case R.id.dl_rb_t_self:		param = 1; break;
                    case R.id.dl_rb_t_system:	param = 0; break;
                }
                rgType.setTag(param);
                filterList(listView, flagListAdapter, countryList, filteredList,
                        searchEditText.getText().toString(),
                        rgContinent.getTag(),
                        rgType.getTag(),
                        currentCountryId);
            }

        };
        rgType.setOnCheckedChangeListener(listenerType);

        // add listener for configure filters button
        configureFiltersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag toggles between 0 (panel hidden) and 1 (panel shown); it is set to 0
                // during setup, before the button can be clicked, so the unboxing here has a
                // value.
                Integer flag = (Integer)configureFiltersButton.getTag();
                switch (flag) {
                    case 0:
                        flag = 1;
                        break;
                    case 1:
                        flag = 0;
                        break;
                }
                updateFilterButton(activity, flag, filtersLayout, configureFiltersButton);
                configureFiltersButton.setTag(flag);
            }
        });

        // initialize filter configuration button
        rbContinentAll.setChecked(true);
        // The continent tag is set after "all" is checked, so a pass fired by that check sees a
        // null type tag and leaves the list alone.
        rgContinent.setTag(new Integer(0));
        // 0 here would mean system countries only; it is replaced by 9 when checking the "all"
        // type button goes through the type listener, if that check changes the group's state.
        rgType.setTag(new Integer(0));
        rbTypeAll.setChecked(true);
        Integer flag = new Integer(0);
        configureFiltersButton.setTag(flag);
        updateFilterButton(activity, flag, filtersLayout, configureFiltersButton);

        // create and show the alert dialog
        final AlertDialog dialog = builder.create();
        dialog.setTitle(activity.getResources().getString(R.string.s_country));
        // The adapter's worker thread ends with the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                flagListAdapter.shutdown();
            }
        });
        listView.setOnItemClickListener(new AbsListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes filteredList, which holds the adapter's rows; if the
                // lookup fails, country stays null and a message with a null obj is still posted
                // before the dialog closes.
                Country country = null;
                try {
                    country = filteredList.get(i);
                }
                catch (Exception e) {
                }
                postMessage(handler, 30, country);
                dialog.cancel();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    FlagListAdapter adapter = (FlagListAdapter)listView.getAdapter();
                    // While the list moves, getView shows the placeholder instead of loading. Once
                    // idle, each visible child whose country lacks either flag size gets a load
                    // queued, then the list is rebound.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        adapter.setScrolling(true);
                    }
                    else {
                        adapter.setScrolling(false);
                        ImageView image = null;
                        for (int i=0; i<view.getChildCount(); i++) {
                            FlagListAdapter.ViewHolder holder = (FlagListAdapter.ViewHolder)view.getChildAt(i).getTag();
                            if (holder != null) {
                                image = holder.getImageView();
                            }
                            if ((holder.getCountry() != null) && ((holder.getCountry().getFlag() == null) || (holder.getCountry().getThumbnail() == null))) {
                                adapter.loadFlag(i, image, holder.getCountry());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e) {
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        dialog.show();

	}

    //
    // sends chosen value to the handler
    //
    private static void postMessage(Handler handler, int tag, Object clickedValue) {
        // obtainMessage takes a Message from the handler's pool; what carries the tag (30 for a
        // chosen country) and obj the value, which may be null.
        Message message = handler.obtainMessage();
        message.what = tag;
        message.arg1 = 0;
        message.arg2 = 0;
        message.obj = clickedValue;
        handler.sendMessage(message);
    }

	//
	// updates header button based on current selection
	//
	private static void updateFilterButton(Activity activity, int flag, LinearLayout filtersLayout, Button configureFiltersButton) {
		// Flag 0 hides the filters panel and appends the down-arrow string to the label; 1 shows
		// it with the up-arrow string; any other value changes nothing.
		switch (flag) {
		case 0:
			filtersLayout.setVisibility(View.GONE);
			configureFiltersButton.setText(activity.getApplicationContext().getResources().getString(R.string.count_active_filters) + activity.getApplicationContext().getResources().getString(R.string.d_array_down));
			break;
		case 1:
			filtersLayout.setVisibility(View.VISIBLE);
			configureFiltersButton.setText(activity.getApplicationContext().getResources().getString(R.string.count_active_filters) + activity.getApplicationContext().getResources().getString(R.string.d_array_up));
			break;
		}
	}

    //
    // filters list
    //
    private static void filterList(ListView listView, FlagListAdapter flagListAdapter,
                                   ArrayList<Country> countryList, ArrayList<Country> filteredList,
                                   String sFilterText, Object continentParam, Object typeParam, long currentCountryId) {

        // If either tag is still null the list is left as is; this is how passes fired during
        // setup before both tags exist are skipped.
        if ((continentParam != null) && (typeParam != null)) {

            int continent = (Integer)continentParam;
            int type = (Integer)typeParam;
            Locale locale = Locale.getDefault();
            // Both the query and each name are upper-cased with the default locale, so matching
            // ignores case: "can" becomes "CAN" and matches "Canada". An empty query keeps every
            // name.
            sFilterText = sFilterText.toUpperCase(locale);

            // now go if required
            filteredList.clear();
            boolean bFilterText = false, bContinent = false, bType = false;
            for (int i=0; i<countryList.size(); i++) {
                Country country = countryList.get(i);

                // filter
                bFilterText = (sFilterText.equals("")) || (country.getName().toUpperCase(locale).contains(sFilterText));
                // A continent of 0 or below keeps all countries; otherwise only an exact match
                // passes, e.g. 4 keeps only countries whose getContinent() is 4.
                bContinent = (continent <= 0) || (continent == country.getContinent());
                bType = (type == 9) || (type == country.getType());

                // assign values included into filter
                if (bFilterText && bContinent && bType) {
                    filteredList.add(country);
                }

            }
            // Sorting happens after filtering, so rows appear in name order whatever the order of
            // countryList.
            Collections.sort(filteredList, new NameComparator());
            // The adapter is set again on every pass, which resets the list's scroll position; the
            // selection step below then moves it to the current country.
            listView.setAdapter(flagListAdapter);
            flagListAdapter.notifyDataSetChanged();

            // set selected item from list (if found)
            if ((filteredList.size() > 0) && (currentCountryId > 0)) {
                // If the current country was filtered out, position 0 stays, so the list shows its
                // first row.
                int selectedPosition = 0;
                filterLoop:
                for (int i=0; i<filteredList.size(); i++) {
                    if (filteredList.get(i).getId() == currentCountryId) {
                        selectedPosition = i;
                        break filterLoop;
                    }
                }
                listView.setSelection(selectedPosition);
            }

        }

    }

    ////////////////////////////////////////////////////////////////////
    //                                                                //
    // INNER CLASS NameComparator                                     //
    //                                                                //
    ////////////////////////////////////////////////////////////////////
    private static class NameComparator implements Comparator<Country> {

        Locale locale = null;
        /**
         * "01" sorts names ascending and "02" descending; no shown code changes the mode from
         * "01".
         */
        String sSortMode = "01";
        int iComparator = 0;

        public NameComparator() {
            super();
            this.locale = Locale.getDefault();
        }

        @Override
        public int compare(Country o1, Country o2) {
            // Collator compares by the default locale's rules rather than by char codes, so
            // accented names sort near their base letters; an instance is fetched on each
            // comparison.
            Collator clr = Collator.getInstance(locale);
            if (sSortMode.equals("01")) {
                iComparator = clr.compare(o1.getName(), o2.getName());
            }
            if (sSortMode.equals("02")) {
                iComparator = -clr.compare(o1.getName(), o2.getName());
            }
            return iComparator;
        }

    }

}
