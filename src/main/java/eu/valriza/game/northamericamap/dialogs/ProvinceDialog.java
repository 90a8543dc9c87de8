package eu.valriza.game.northamericamap.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds and shows the province picker. Results go back through the caller's handler: a Province
 * (or null) for a picked row, or the country id when the user asks to pick a country.
 */
public class ProvinceDialog
{
    public static void show(final Activity activity,
                            final ArrayList<Province> provinces,
                            final Handler handler,
                            final long selectedProvinceId,
                            final long selectedCountryId)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customView = activity.getLayoutInflater().inflate(R.layout.dialog_provinces_layout, null);
        final AlertDialog dialog;

        // Adds the cancel button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int index)
            {
            }
        });

        // The filtered list of provinces, which is shown in the list view
        final ArrayList<Province> prov = new ArrayList<Province>();
        builder.setView(customView);

        // Declares and initializes GUI elements
        final ListView list = (ListView)customView.findViewById(R.id.dpl_lv_list);
        final EditText search = (EditText)customView.findViewById(R.id.dpl_et_search);
        final Button filtersButton = (Button)customView.findViewById(R.id.dpl_btn_configure_filters);
        final LinearLayout filters = (LinearLayout)customView.findViewById(R.id.dpl_ll_filters);
        // The adapter is given prov, the same list applyFilters clears and refills, so it always
        // shows the current filter result.
        final ProvinceAdapter adapter = new ProvinceAdapter(activity.getApplicationContext(), activity, R.layout.dialog_provinces_list_item, prov);
        final RadioGroup group = (RadioGroup)customView.findViewById(R.id.dpl_rg_radio_group_continent);
        final RadioButton allContinents = (RadioButton)customView.findViewById(R.id.dpl_rb_c_all);
        final Button selectCountry = (Button)customView.findViewById(R.id.dpl_btn_select_country);
        final Button resetCountry = (Button)customView.findViewById(R.id.dpl_btn_reset_country);

        // Filter state lives in view tags. The country button holds a Long id (0 or less means any
        // country), the radio group an Integer continent value, and the filters button 0 or 1.
        // applyFilters casts them to exactly these types.
        selectCountry.setTag(new Long(selectedCountryId));

        TMApplication app = (TMApplication)activity.getApplication();

        // Only positive ids are looked up. If no country is found, the button keeps its layout
        // text.
        if (selectedCountryId > 0)
        {
            Country country = DbUtils.findCountryById(app, selectedCountryId);

            if (country != null)
            {
                selectCountry.setText(ResourceUtils.resolveText(activity,
                                                                country.getType(),
                                                                country.getResName(),
                                                                country.getCustomName(),
                                                                country.getCode()));
            }
        }

        // Listen for text-changed events in order to filter the list
        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Apply all filters
                try
                {
                    applyFilters(list, adapter, provinces, prov, search.getText().toString(), group.getTag(), selectCountry.getTag(), selectedProvinceId);
                }
                catch (Exception e)
                {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int continent = 0;

                // Each continent is a single bit and 0 means all. An unknown id leaves 0.
                switch (checkedId)
                {
                    case R.id.dpl_rb_c_all:
                    {
                        continent = 0;
                        break;
                    }

                    case R.id.dpl_rb_c_africa:
                    {
                        continent = 2;
                        break;
                    }

                    case R.id.dpl_rb_c_asia:
                    {
                        continent = 8;
                        break;
                    }

                    case R.id.dpl_rb_c_australia_and_oceania:
                    {
                        continent = 32;
                        break;
                    }

                    case R.id.dpl_rb_c_europe:
                    {
                        continent = 1;
                        break;
                    }

                    case R.id.dpl_rb_c_north_america:
                    {
                        continent = 4;
                        break;
                    }

                    case R.id.dpl_rb_c_south_america:
                    {
                        continent = 16;
                        break;
                    }
                }

                group.setTag(new Integer(continent));

                // Apply all filters
                applyFilters(list, adapter, provinces, prov, search.getText().toString(), group.getTag(), selectCountry.getTag(), selectedProvinceId);
            }
        });

        filtersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Integer state = (Integer)filtersButton.getTag();

                // Toggles between 0 and 1. Unboxing throws on a null tag. The new state is drawn
                // before it is stored back into the tag.
                switch (state)
                {
                    case 0:
                        state = 1;
                        break;

                    case 1:
                        state = 0;
                        break;
                }

                updateFilterButton(activity, state, filters, filtersButton);
                filtersButton.setTag(state);
            }
        });

        // Initializes the continent filter
        allContinents.setChecked(true);
        // Set explicitly so applyFilters never sees a null continent, even if setChecked above did
        // not fire the group listener.
        group.setTag(new Integer(0));

        // Initializes the filter button
        Integer state = new Integer(0);
        // Starts at 0, with the filter panel collapsed.
        filtersButton.setTag(state);
        updateFilterButton(activity, state, filters, filtersButton);

        dialog = builder.create();
        dialog.setTitle(activity.getResources().getString(R.string.s_province));

        // The adapter's worker thread ends with the dialog
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                adapter.shutdown();
            }
        });

        selectCountry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ask the handler to let the user select a country
                postResult(handler, 27, selectedCountryId);
                dialog.cancel();
            }
        });

        resetCountry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 0 clears the country filter.
                selectCountry.setTag(new Long(0));
                selectCountry.setText(activity.getResources().getString(R.string.d_select_from_the_list));

                // Apply all filters
                applyFilters(list, adapter, provinces, prov, search.getText().toString(), group.getTag(), selectCountry.getTag(), selectedProvinceId);
            }
        });

        // Prepares the listener for list item selection
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Province province = null;

                try
                {
                    // An out-of-range position leaves province null, and null is still posted.
                    province = prov.get(position);
                }
                catch (Exception e)
                {
                }

                // Pass the selected province to the handler
                postResult(handler, 26, province);
                dialog.cancel();
            }
        };

        // Installs the listener for list item selections
        list.setOnItemClickListener(listener);

        // Scroll Listener (Is called, when the scroll state changes)
        list.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Nothing to do
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                try
                {
                    ProvinceAdapter adapter = (ProvinceAdapter)list.getAdapter();

                    // While scrolling, getView shows placeholders. Once idle, rows still missing
                    // either drawable get a load queued, then all rows rebind.
                    if (scrollState == SCROLL_STATE_IDLE)
                    {
                        adapter.setScrolling(false);

                        // When list is idle, the images of the list items
                        // which are currently visible are loaded
                        int nCount = view.getChildCount();

                        // Scan all currently visible list items
                        for (int n = 0; n < nCount; n++)
                        {
                            ImageView image = null;

                            // Now get the tag which stores the view holder
                            Object tag = view.getChildAt(n).getTag();
                            ProvinceAdapter.ViewHolder holder = (ProvinceAdapter.ViewHolder)tag;

                            if (holder != null)
                            {
                                image = holder.getImageView();
                            }

                            if (holder.getProvince() == null)
                            {
                                continue;
                            }

                            // Start loading the images
                            // But first of all, we have to check if the
                            // bitmap is already loaded or not
                            // (no need to reload if we already have the thumb and the large bitmap)
                            if ((holder.getProvince().getThumbDrawable() == null) ||
                                (holder.getProvince().getFullDrawable() == null))
                            {
                                adapter.loadImage(n, image, holder.getProvince());
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        adapter.setScrolling(true);
                    }
                }
                catch (Exception e)
                {
                }
            }
        });

        dialog.show();
    }

    private static void postResult(Handler handler, final int action, Object obj)
    {
        // obtainMessage returns a pooled Message targeted at this handler. arg1 and arg2 are
        // always 0, and the payload is only in obj.
        Message msg = handler.obtainMessage();

        msg.what = action;
        msg.arg1 = 0;
        msg.arg2 = 0;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    private static void updateFilterButton(final Activity activity, final int filter, final LinearLayout filters, final Button filterButton)
    {
        // 0 hides the filter panel with a down arrow and 1 shows it with an up arrow. Other values
        // change nothing.
        switch (filter)
        {
            case 0:
                filters.setVisibility(View.GONE);
                filterButton.setText(activity.getApplicationContext().getResources().getString(R.string.count_active_filters) +
                                     activity.getApplicationContext().getResources().getString(R.string.d_array_down));
                break;

            case 1:
                filters.setVisibility(View.VISIBLE);
                filterButton.setText(activity.getApplicationContext().getResources().getString(R.string.count_active_filters) +
                                     activity.getApplicationContext().getResources().getString(R.string.d_array_up));
                break;
        }
    }

    private static void applyFilters(final ListView list,
                                     final ProvinceAdapter adapter,
                                     final ArrayList<Province> provinces,
                                     final ArrayList<Province> prov,
                                     final String condition,
                                     final Object continentObject,
                                     final Object countryObject,
                                     final long selectedProvinceId)
    {
        // Returns without touching the list while the continent tag is unset. countryObject must
        // be a Long.
        if (continentObject == null) return;

        final int continent = ((Integer)continentObject).intValue();
        final long countryId = ((Long)countryObject).longValue();
        int nSelectedIndex = 0;

        boolean valid;
        boolean valid_text;
        boolean valid_continent;
        boolean valid_country;
        String text;
        String name;
        Province province;

        // Convert the condition to upper-case
        text = condition.toUpperCase(Locale.getDefault());

        // Now clear the filtered province list
        // (we will reload it now)
        prov.clear();

        for (int index = 0; index < provinces.size(); index++)
        {
            province = provinces.get(index);
            valid = true;

            // Firstly we check the text condition
            valid_text = true;

            // If the entered condition is empty, every province matches
            if (text.equals("") == false)
            {
                name = province.getName();
                name = name.toUpperCase(Locale.getDefault());
                valid_text = name.contains(text);
            }

            // Now we check if the current province should be inserted
            // based on the selected continent
            valid_continent = false;

            // This is exact equality with the mask, not a bit test. A province whose mask has
            // several bits set appears only under all (0).
            if ((continent <= 0) ||
                (continent == province.getContinentMask()))
            {
                // Yes, the result contains the current province slot
                valid_continent = true;
            }

            // Now we check if the current province should be inserted
            // based on the selected country
            valid_country = false;

            if ((countryId <= 0) ||
                (countryId == province.getCountryId()))
            {
                // Yes, the result contains the current province slot
                valid_country = true;
            }

            // The current province matches only to the result, if all conditions match
            valid = valid_text && valid_continent && valid_country;

            // A province is only valid, if all conditions match
            if (valid == true)
            {
                prov.add(province);
            }
        }

        // Now we have to update the list of the list view
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Check if we have to scroll to the initially selected province
        if ((prov.size() > 0) &&
            (selectedProvinceId > 0))
        {
            // If the selected id is not in the filtered list, the index stays 0 and the list
            // scrolls to the top.
            for (int index = 0; index < prov.size(); index++)
            {
                // Now check if a selected province is available
                province = prov.get(index);

                if (province.getId() == selectedProvinceId)
                {
                    nSelectedIndex = index;
                    break;
                }
            }

            // We only can (and may) manipulate the list, when it contains at least one item
            list.setSelection(nSelectedIndex);
        }
    }
}
