/*
 * Shows one province's custom name in an editable field and writes changes back to the database.
 * The pending name lives in customName. A watcher keeps it in step with the text field, and it is
 * saved to preferences with the province id on pause and after a save, so an unsaved edit survives
 * the view being rebuilt. onCreateView reads the owning TMApplication and wires the views. Then
 * loadData decides between starting a fresh edit and restoring preferences, loads the province and
 * fills the field. Saving validates the name, reloads the row, stores it only if the name changed,
 * and notifies the host through the handler with message 44.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

public class ProvinceDetailsFragment extends Fragment {
    public Handler handler = null;
    public long provinceId = 0;
    public boolean editing = false;
    public TextView titleView;
    private Button saveButton;
    private EditText nameEdit;

    private String customName = "";
    private Province province = null;

    private TMApplication app;

    public ProvinceDetailsFragment() {
    }

    /**
     * The host passes its handler, the mode and the id directly; with the empty constructor
     * handler stays null, and sendMessage then sends nothing because the exception is swallowed.
     */
    @SuppressLint("ValidFragment")
    public ProvinceDetailsFragment(Handler handler, boolean editing, long provinceId) {
        this.editing = editing;
        this.provinceId = provinceId;
        this.handler = handler;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_provincy_details, container, false);

        // app must be set before loadData, since loadProvince and saveProvince reach the database
        // through it.
        app = ((TMApplication) getActivity().getApplication());

        initViews(v);
        loadData(provinceId, editing);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persisting here keeps an unsaved name so that a later loadData in non-editing mode
        // restores it.
        saveSettings();
    }

    protected void initViews(View v) {
        try {
            titleView = v
                    .findViewById(R.id.fpd_tv_title);
            String str = getResources().getString(R.string.d_details) + "(" + getResources().getString(R.string.s_province) + ")";
            titleView.setText(str);

            nameEdit = v.findViewById(R.id.fpd_et_custom_name);
            // Input is capped at 50 characters, and every change is copied into customName so
            // saves and preferences see the typed text.
            nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    customName = nameEdit.getText().toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            saveButton = v.findViewById(R.id.fpd_btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AppUtils.hideKeyboard(getActivity());
                    // Uses the provinceId field, which loadData or an earlier save may have
                    // replaced.
                    saveProvince(provinceId);
                }
            });
        } catch (Exception e) {
        }
    }

    public void sendMessage(int what) {
        try {
            Message m = handler.obtainMessage();
            m.what = what;
            m.arg1 = 0;
            m.arg2 = 0;
            m.obj = null;
            handler.sendMessage(m);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void loadProvince() {
        try {
            province = null;
            // Ids of zero or below mean no stored province, leaving province null.
            if (provinceId > 0) {
                province = DbUtils.findProvinceById(app, provinceId);
            }
        } catch (Exception e) {
        }
    }

    public boolean validateName() {
        boolean result = true;

        // Only an empty name is rejected; a name made of spaces passes.
        if (nameEdit.getText().toString().equals("")) {
            result = false;
            showWarning(1, getResources().getString(R.string.s_name), nameEdit.getText().toString());
        }
        return result;
    }

    public boolean isDataValid() {
        boolean valid = true;

        return valid;
    }

    protected void loadSettings() {
        PreferenceStore pref = new PreferenceStore(getActivity().getApplicationContext());
        provinceId = pref.getLong(PreferenceStore.KEY_PROVINCE_DETAIL_ID);
        customName = pref.getString(PreferenceStore.KEY_PROVINCE_DETAIL_CUSTOM_NAME, "");
    }

    protected void fillFields() {
        try {
            if (province != null) {
                // A stored draft wins unless it is empty or already equals the database name: a
                // draft "" with stored "Ontario" shows "Ontario", while a draft "Lakes" shows
                // "Lakes".
                if (customName.equals("") || customName.equals(province.getCustomName().toString())) {
                    customName = province.getCustomName();
                    nameEdit.setText(customName);
                } else {
                    nameEdit.setText(customName);
                }
            } else {
                nameEdit.setText(customName);
            }

        } catch (Exception e) {
            String s = e.getMessage();
        }
    }

    protected void copyNameFromProvince() {
        if (province != null) {
            customName = province.getCustomName();
        } else {
            customName = "";
        }
    }

    // Returns -1 when the input is invalid, 0 when nothing was saved, otherwise the stored id.
    public long saveProvince(long id) {
        long result = -1;
        try {
            // Reloading the row just before the comparison means the name is checked against the
            // database, not against a copy taken when the view opened.
            if (validateName()) {
                loadProvince();
                if (isDataValid()) {
                    result = 0;
                    long newId = -1;
                    boolean updated = false;
                    if (province != null) {
                        if (!customName.equals(province.getCustomName())) {
                            province.setCustomName(customName);
                            updated = true;
                        }
                    }

                    // result stays 0 when the name is unchanged or no province was found; nothing
                    // is written then, but the host is still sent message 44.
                    if (updated) {
                        newId = app.getDatabase().saveProvince(province);
                        result = newId;
                        if (newId > 0) {
                            provinceId = newId;
                        }
                        // Refreshing customName from the saved province and persisting it makes
                        // the stored draft equal the database name, so fillFields shows the
                        // database value next time.
                        copyNameFromProvince();
                        saveSettings();
                    }
                    sendMessage(44);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    protected void saveSettings() {
        PreferenceStore pref = new PreferenceStore(getActivity().getApplicationContext());
        pref.setLong(PreferenceStore.KEY_PROVINCE_DETAIL_ID, provinceId);
        pref.setString(PreferenceStore.KEY_PROVINCE_DETAIL_CUSTOM_NAME, customName);
    }

    public void showWarning(int t, String s1, String s2) {
        String str = "";
        // t selects the message: 1 incomplete, 2 not editable, 3 and 4 invalid with s2 placed
        // differently; any other t shows the warning title with an empty body.
        if (t == 1) {
            str = getResources().getString(R.string.d_incomplete_data) + ". " + s1;
        }
        if (t == 2) {
            str = getResources().getString(R.string.d_you_can_not_edit) + ". " + s1;
        }
        if (t == 3) {
            str = getResources().getString(R.string.d_invalid_data) + " " + s2 + ". " + s1;
        }
        if (t == 4) {
            str = getResources().getString(R.string.d_invalid_data) + " " + s1 + ". " + s2 + " 800/500, 400/250,...";
        }
        AppUtils.showMessage(getActivity(), getResources().getString(R.string.d_warning), str);
    }

    protected void loadData(long provinceId, boolean editing) {
        try {
            this.provinceId = provinceId;
            this.editing = editing;
            // In editing mode the draft is taken from the province currently held (none on first
            // creation, giving an empty draft) and written to preferences, replacing any older
            // draft; otherwise the id and draft are restored from preferences, overriding the
            // arguments just assigned.
            if (editing) {
                copyNameFromProvince();
                saveSettings();
            } else {
                loadSettings();
            }
            loadProvince();
            fillFields();
        } catch (Exception e) {
        }
    }
}
