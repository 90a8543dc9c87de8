/*
 * Edits one country record: its name, two-letter code, map color, central province and flag. The
 * draft values sit in plain fields, and savePrefs and loadPrefs mirror them to preferences, so the
 * draft survives a pause or a new fragment instance. onCreateView first builds the views and
 * dialog lists in initViews. It then runs loadCountry, which fills the fields from the record or
 * from preferences; bindCountryToViews then shows them, builds the flag type spinner and draws the
 * flag preview. The flag is a spec string parsed and rebuilt by FlagRenderer; the color pickers,
 * the type spinner and image import each rewrite that spec, and refreshFlagPreview redraws it.
 * Dialog results come back as messages 26, 27 and 30 on handler, while saveCountry and image
 * requests reach the owner as messages 24 and 25 on responseHandler.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import eu.valriza.game.northamericamap.dialogs.ColorPickerDialog;
import eu.valriza.game.northamericamap.dialogs.CountryFilterDialog;
import eu.valriza.game.northamericamap.dialogs.ColorPickerListener;
import eu.valriza.game.northamericamap.dialogs.ProvinceDialog;
import eu.valriza.game.northamericamap.data.FlagRenderer;
import eu.valriza.game.northamericamap.database.BaseEntity;
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ItemSpinner;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryDetailFragment extends Fragment
{
	private TMApplication app;
	public TextView titleText;
	private EditText nameEdit;
	private EditText codeEdit;
	private ImageView colorView;
	private ImageView flagView;
	private ImageView flagSetting1View;
	private ImageView flagSetting2View;
	private ImageView flagSetting3View;
	private ImageView flagSetting4View;
	private TextView flagSetting1Text;
	private TextView flagSetting2Text;
	private TextView flagSetting3Text;
	private TextView flagSetting4Text;
	/**
	 * Source of an image flag: render takes it, importFlagImage writes it into the spec, and when
	 * it is non-null at save time the rendered flag is also stored as PNG bytes.
	 */
	public Uri  flagUri=null;
	private Spinner flagTypeSpinner;
	private LinearLayout flagTypeLayout;
	private TextView provinceText;
	private Button saveButton;
	private Button selectProvinceButton;
	/**
	 * Draft name, kept in step with nameEdit by its text watcher so savePrefs always sees the
	 * typed text.
	 */
	private String customName="";
	private String customCode="";
	/**
	 * Flag spec read by FlagRenderer.setSpec; an empty string means no flag, and
	 * refreshFlagPreview then disables all four setting slots.
	 */
	private String flagSettings = "";
	/**
	 * Color as a hex string; empty means no color, and every reader then paints with 0.
	 */
	private String colorHex="";
	/**
	 * Stored flag image of an existing record, loaded in bindCountryToViews and handed to render
	 * with the spec.
	 */
	private Bitmap flagBitmap = null;
	/**
	 * Central province id; 0 means none, which validateInput rejects while provinceRequired is
	 * true.
	 */
	private long provinceId=0;
	/**
	 * True for new countries and for records whose type is not 0.
	 */
	private boolean provinceRequired= false;
	/**
	 * Country filter passed to the province dialog: set by message 30 and reset to 0 by the select
	 * button.
	 */
	private long selectedCountryId=0;
	/**
	 * Owner's handler that receives message 24 after a save and 25 when an image is wanted.
	 */
	public Handler responseHandler;
	public boolean editMode;
	/**
	 * 0 means a new country; loadPrefs can replace it, and a successful save sets it to the stored
	 * id.
	 */
	public long countryId=0;
	private ItemSpinner flagTypeAdapter;
	/**
	 * Record for countryId as loaded by loadCountryRecord; saveCountry reloads it before comparing
	 * fields.
	 */
	private Country country=null;
	/**
	 * Flag preview size, computed in initViews as a dimension in pixels divided by screen density.
	 */
	private int flagWidth=0;
	private int flagHeight=0; 
  // ====================================
	private ArrayList<eu.valriza.game.northamericamap.dialogs.Province> provinceItems=new ArrayList<eu.valriza.game.northamericamap.dialogs.Province>();
	private ArrayList<eu.valriza.game.northamericamap.dialogs.Country> countryItems=new ArrayList<eu.valriza.game.northamericamap.dialogs.Country>();
  // ==============================================================  
	Handler handler = new Handler(new MessageCallback());
	/**
	 * The action id says which value was picked: 1 is the country color, and 11 to 14 are the four
	 * flag color slots wired up by bindFlagSettingClick.
	 */
	ColorPickerListener colorPickerListener = new ColorPickerListener() {
		@Override
		public void onColorPicked(ColorPickerDialog rhr, int action, int color) {
			if (action == 1) {  // country
				// Masking with 0xffffff drops alpha, so the result is always six hex digits, e.g.
				// 0x80FF8800 becomes "#FF8800"; Color.parseColor reads that back as opaque.
				colorHex = String.format("#%06X", 0xffffff & color);
				int cl = 0;
				if (!colorHex.equals("")){
					cl = Color.parseColor(colorHex);
				}
				colorView.setBackgroundColor(cl);
			}
			if (action >= 11 && action <= 14) { //flag colors
				int settingNumber = 0;
				if (action >= 0) {
					// Maps the slot action to a color index, e.g. action 13 gives index 2, the
					// third color.
					settingNumber = action - 11;
				}
				FlagRenderer rn = new FlagRenderer(getActivity());
				// The renderer writes the color into the current spec, and toSpec gives it back as
				// the new spec string.
				rn.setColor(flagSettings, settingNumber,color);
				flagSettings = rn.toSpec();
				refreshFlagPreview();
			}
		}
		@Override
		public void onError(ColorPickerDialog rhr) {
		}
	};
    /**
     * Keeps the spinner items so that a selected position can be turned back into its flag type
     * code.
     */
    public class FlagTypeSelectListener implements AdapterView.OnItemSelectedListener {
    	ItemSpinner.SpinnerItem[] flagTypes;
		public FlagTypeSelectListener(ItemSpinner.SpinnerItem[] spinnerItems) {
			flagTypes = spinnerItems;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent == flagTypeSpinner) {
				// Item codes are numeric strings; the placeholder item added for new countries has
				// code "0", which matches no branch below and leaves the spec as it was.
				int flagType= AppUtils.parseInt(flagTypes[position].getCode());
					FlagRenderer rn= new FlagRenderer(getActivity());
					rn.setSpec(flagSettings);
					// A type equal to the spec's current design changes nothing, so selecting the
					// current type, as setupFlagTypeSpinner does, keeps the existing colors.
					if (rn.getDesign()!=flagType) {
						String[] colorsHex=null;
						// Types 1 to 7 and 9 to 12 stay kind 1 (colors) and get white placeholder
						// colors: one for type 1, two for types 2, 5, 10, 11 and 12, three for 3,
						// 6 and 9, and four for 4 and 7.
						int kind = 1;
						if (flagType == 1) {
							colorsHex= new String[] { "#ffffffff" };
						}
						if (flagType == 2 || flagType == 5) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff" };
						}
						if (flagType == 3 || flagType == 6) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff",
							"#ffffffff" };
						}
						if (flagType == 4 || flagType == 7) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff",
							"#ffffffff", "#ffffffff" };
						}
						// Type 8 switches the spec to kind 2 (image) with an empty image source.
						if (flagType == 8) {
							kind = 2;
						}
						if (flagType == 9) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff", "#ffffffff" };
						}
						if (flagType == 10) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff" };
						}
						if (flagType == 11) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff" };
						}
						if (flagType == 12) {
							colorsHex= new String[] { "#ffffffff", "#ffffffff" };
						}
						// A kind 1 spec is rebuilt only when one of the types above set its
						// colors.
						if (kind == 1 && colorsHex!=null) {
							flagSettings=rn.buildSpecFromArray(kind, flagType,colorsHex);
						}	
						if (kind==2) {
							flagSettings=rn.buildSpec(kind, flagType,"");
						}
						refreshFlagPreview();
					}
				}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * The id is passed to the picker as its action, so colorPickerListener knows which slot to
	 * update.
	 */
	private void bindFlagSettingClick(ImageView imageView, final int id) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlagRenderer rn = new FlagRenderer(getActivity());
				rn.setSpec(flagSettings);
				if (rn.getKind() == 1) { // color
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ColorPickerDialog newFragment = ColorPickerDialog.newInstance(rn.getColor(0));
					newFragment.setListener(colorPickerListener, id);
					newFragment.show(ft, "color_picker_dialog");
				}
				// An image flag has no colors to pick, so the owner is asked for an image instead.
				if (rn.getKind() == 2) { // image
					sendMessage(25);
				}
			}
		});
	}
	/**
	 * Built-in countries (type 0) show their drawable flag, and the type selector is hidden for
	 * them; every other country renders its spec. A null bitmap leaves the image shown before.
	 */
	private void refreshFlagPreview() {
		try {
			Bitmap bitmap = null;
			if (country != null && country.getType() == 0) {
				flagTypeLayout.setVisibility(View.GONE);
				clearFlagSettings();
				int resId = AppUtils.getDrawableId(getActivity().getApplicationContext(),
						                                             country.getResDrawFlagName());
				bitmap = AppUtils.loadIndexedBitmap(getActivity().getResources(),
						resId, 1, flagWidth, flagHeight, "", false).image;
			} else {
				FlagRenderer rn= new FlagRenderer(getActivity());
				// An empty spec draws nothing and just disables the slots.
				if (flagSettings.equals("")) {
					clearFlagSettings();
				} else {
					bitmap = rn.render(flagSettings, flagBitmap, flagUri, flagWidth, flagHeight);
					// Kind 1 enables one slot per color in the spec; kind 2 enables a single slot.
					if (rn.getKind() == 1) {
						updateFlagSettings(rn.getColorCount(), rn);
					}
					if (rn.getKind() == 2) {
						updateFlagSettings(1, rn);
					}
				}
			}
			if (bitmap != null) {
				BitmapDrawable d = new BitmapDrawable(getActivity().getResources(), bitmap);
				flagView.setImageDrawable(d);
			}
		} catch (OutOfMemoryError | Exception e) {
		}
	}
	/**
	 * Does nothing without flagUri. On success it keeps the spec's kind and design and records the
	 * URI as the image source.
	 */
	private void importFlagImage() {
		if (flagUri != null) {
			FlagRenderer fr = new FlagRenderer(getActivity());
			
			// 0 means the image size is accepted; -2 and -1 pick a size message, and any other
			// value is shown as an internal error.
			int result = fr.checkImageSize(flagUri, flagWidth, flagHeight);
			if (result == 0) {
				fr.setSpec(flagSettings);
				flagSettings = fr.buildSpec(fr.getKind(), fr.getDesign(), flagUri.toString());
			} else {
				String field = getResources().getString(R.string.s_flag);
				String fieldValue ="";
				switch (result) {
				case -2:
					fieldValue = getResources().getString(R.string.s_flag_max_size);
					break;
				case -1:
					fieldValue = getResources().getString(R.string.s_flag_valid_size);
					break;
				default:
					fieldValue = getResources().getString(R.string.d_error_internal);
					break;
				}
				// Error code 4 appends sample sizes to the message.
				showValidationError( 4, field, fieldValue);
			}
		}
	}
	/**
	 * Needs country to be non-null; resolveText builds the display name from the record's type,
	 * resource name, custom name and code.
	 */
	private String buildCountryName() {
		return ResourceUtils.resolveText(getActivity(),
				country.getType(), country.getResName(),
				country.getCustomName(), country.getCode());
	}
	/**
	 * A null province clears both the id and the shown text.
	 */
	private void showProvince(Province s) {
		if (s != null) {
			provinceId = s.getId();
			// pickNonEmpty chooses between the province's name and its custom name.
			String abbrName = ResourceUtils.pickNonEmpty(s.getName(), s.getCustomName());
			provinceText.setText(abbrName);
		} else {
			provinceId = 0;
			provinceText.setText("");
		}
	} 
	/**
	 * Blanks and disables all four slots but leaves their background colors as they were.
	 */
	private void clearFlagSettings() {
		flagSetting1Text.setText("");
		flagSetting1View.setEnabled(false);
		flagSetting1Text.setEnabled(false);
		flagSetting2Text.setText("");
		flagSetting2View.setEnabled(false);
		flagSetting2Text.setEnabled(false);
		flagSetting3Text.setText("");
		flagSetting3View.setEnabled(false);
		flagSetting3Text.setEnabled(false);
		flagSetting4Text.setText("");
		flagSetting4View.setEnabled(false);
		flagSetting4Text.setEnabled(false);
	}
	/**
	 * Slot n is enabled only when colorCount is at least n, e.g. colorCount 2 enables slots one
	 * and two and turns slots three and four white and disabled.
	 */
	private void updateFlagSettings(int colorCount, FlagRenderer rn) {
		final int colorMax = 4;
		int unknownColor=Color.parseColor("#ffffffff");
		int color=0;
		if (colorCount > 0) {
			flagSetting1View.setEnabled(true);
			flagSetting1Text.setEnabled(true);
			flagSetting1Text.setText(R.string.s_one);
			// Only kind 1 specs have colors, so for an image flag the first slot keeps its old
			// background.
			if (rn.getKind()==1) {
			  color=rn.getColor(0);
			flagSetting1View.setBackgroundColor(color);
			}
		} else {
			flagSetting1View.setEnabled(false);
			flagSetting1Text.setEnabled(false);
			flagSetting1Text.setText("");
			flagSetting1Text.setVisibility(View.GONE);
			flagSetting1View.setBackgroundColor(unknownColor);
		}
		if (colorCount > 1) {
			flagSetting2View.setEnabled(true);
			flagSetting2Text.setEnabled(true);
			flagSetting2Text.setText(R.string.s_two);
			color=rn.getColor(1);
			flagSetting2View.setBackgroundColor(color);
		} else {
			flagSetting2View.setEnabled(false);
			flagSetting2Text.setEnabled(false);
			flagSetting2Text.setText("");
			flagSetting2View.setBackgroundColor(unknownColor);
		}
		if (colorCount > 2) {
			flagSetting3View.setEnabled(true);
			flagSetting3Text.setEnabled(true);
			flagSetting3Text.setText(R.string.s_three);
			color=rn.getColor(2);
			flagSetting3View.setBackgroundColor(color);
		} else {
			flagSetting3View.setEnabled(false);
			flagSetting3Text.setEnabled(false);
			flagSetting3Text.setText("");
			flagSetting3View.setBackgroundColor(unknownColor);
		}
		if (colorCount > 3) {
			flagSetting4View.setEnabled(true);
			flagSetting4Text.setEnabled(true);
			flagSetting4Text.setText(R.string.s_four);
			// colorMax - 1 is index 3, the fourth color.
			color=rn.getColor(colorMax - 1);
			flagSetting4View.setBackgroundColor(color);
		} else {
			flagSetting4View.setEnabled(false);
			flagSetting4Text.setEnabled(false);
			flagSetting4Text.setText("");
			flagSetting4View.setBackgroundColor(unknownColor);
		}
	}
	/**
	 * Gives "" for an id of 0 or one with no matching province.
	 */
	private String getProvinceCode(long provinceId) {
		String provinceCode="";
		if (provinceId > 0) {
			Province province = DbUtils.findProvinceById(app, provinceId);
			if (province != null) {
				provinceCode = province.getCode();
			}
		}
		return provinceCode;
	}
	/**
	 * The current provinceId is passed for preselection, and selectedCountryId is passed as the
	 * country filter.
	 */
	private void showProvinceDialog() {
		ProvinceDialog.show(getActivity(), provinceItems, handler, provinceId,
				selectedCountryId);
	}
	/**
	 * The code is looked up through findProvinceByName; an empty code or no match gives 0.
	 */
	private long findProvinceId(String code) {
		long id = 0;
		if (!code.equals("")) {
			Province r = DbUtils.findProvinceByName(app, code);
			if (r != null) {
				id = r.getId();
			}
		}
		return id;
	}
	/**
	 * 26: a province was picked; an item that is missing or unknown clears the selection. 27:
	 * opens the country filter, preselecting a Long id or 0. 30: a country was picked; its id goes
	 * into selectedCountryId and the province dialog reopens with it.
	 */
	public class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// province picked in the province dialog
			if (msg.what == 26) {
				Object obj = msg.obj;
				eu.valriza.game.northamericamap.dialogs.Province processValue = null;
				if (obj != null && obj instanceof eu.valriza.game.northamericamap.dialogs.Province) {
					processValue = (eu.valriza.game.northamericamap.dialogs.Province) obj;
				}
				Province s = null;
				if (processValue != null) {
					// The dialog item's abbreviation is used to fetch the province record, so
					// provinceId always comes from the database.
					s = DbUtils.findProvinceByName(app, processValue.getAbbreviation());
				}
				showProvince(s);
			}
			// open the country filter dialog
			if (msg.what == 27) {
				Object obj = msg.obj;
				long processValue = 0;
				if (obj != null && obj instanceof Long) {
					processValue = (Long) obj;
				}
				CountryFilterDialog.show(getActivity(), countryItems, handler, processValue);
			}
			// country picked in the filter dialog
			if (msg.what == 30) {
				Object obj = msg.obj;
				eu.valriza.game.northamericamap.dialogs.Country v = null;
				if (obj != null && obj instanceof eu.valriza.game.northamericamap.dialogs.Country) {
					v = (eu.valriza.game.northamericamap.dialogs.Country) obj;
				}
				if (v != null) {
					// The chosen country becomes the filter, and the province dialog opens again
					// with it.
					selectedCountryId = v.getId();
					showProvinceDialog();
				}
			}
			// Returning false also lets the Handler run its own handleMessage, as Handler.Callback
			// defines.
			return false;
		}
	}
	/**
	 * country stays null for an id of 0 or less, or when the lookup throws.
	 */
	protected void loadCountryRecord() {
		try {
			country = null;
			if (countryId > 0) {
				country = DbUtils.findCountryById(app, countryId);
			}
		} catch (Exception e) {
			//do nothing
		}
	}
	/**
	 * Reloads the record, then lists flag types from pairs of (type code, string resource id).
	 */
	private void setupFlagTypeSpinner() {
		loadCountryRecord();
		int[][] flagTypes = ResourceUtils.loadIntPairs(
				getActivity(),
				R.array.db_array_type_flag);
		// New countries (countryId 0) get a placeholder item at position 0 that shifts the others
		// down by one, e.g. 5 pairs give 6 items.
		int start = 0;
		if (countryId == 0) {
			start = 1;
		}
		int n = flagTypes.length + start;
        flagTypeAdapter = new ItemSpinner(
				           getActivity(), flagTypeSpinner, n);
		FlagRenderer rn = new FlagRenderer(getActivity());
		rn.setSpec(flagSettings);
		// Design of the current spec, used to preselect its type.
		int ff = 	rn.getDesign();
		//Create first empty line
		if (countryId == 0) {
			flagTypeAdapter.setItem(0, "0",
					getResources().getString(R.string.d_select_from_the_list));
		}
		for (int i = 0; i < flagTypes.length; i++) {
			int id_tag = flagTypes[i][1];
			String tag = getResources().getString(id_tag);
			String icode = AppUtils.intToString(flagTypes[i][0]);
			flagTypeAdapter.setItem(i + start, icode, tag);
		}
		//Set Select Flag Type Spinner
		if (countryId==0 || ff > 0) {
			flagTypeAdapter.selectById( ff);
		} else {
			flagTypeAdapter.selectById(0L);
		}
		//set Click Listener
		flagTypeSpinner.setOnItemSelectedListener(new FlagTypeSelectListener(
				flagTypeAdapter.getItems()));
	}
	/**
	 * These values live only in fields. The no-argument constructor leaves countryId 0, editMode
	 * false and responseHandler null.
	 */
	@SuppressLint("ValidFragment")
	public CountryDetailFragment(Handler h, boolean editMode, long countryId,
			Uri flagUri) {
		super();
		this.editMode = editMode;
		this.countryId = countryId;
		this.responseHandler = h;
		this.flagUri = flagUri;
	}
	public CountryDetailFragment() {
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews must run before loadCountry, because loadCountry writes into the views it
		// finds.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_country_details, container,
				false);
		// app must be set before initViews, since every DbUtils call there uses it.
		app = (TMApplication) getActivity().getApplication();
		initViews(v);
		loadCountry(countryId, editMode);
		return v;
	}
	/**
	 * Codes 1 to 4 build the message as described; any other code still shows the warning, with an
	 * empty message. For example, code 3 for code "U" reads: invalid data, then "U", then ". " and
	 * the field name.
	 */
	public void showValidationError(int errCode, String field, String fieldValue) {
		String message = "";
		if (errCode == 1) {
			message = getResources().getString(R.string.d_incomplete_data) + ". "
					+ field;
		}
		if (errCode == 2) {
			message = getResources().getString(R.string.d_you_can_not_edit)
					+ ". " + field;
		}
		if (errCode == 3) {
			message = getResources().getString(R.string.d_invalid_data) + " "
					+ fieldValue + ". " + field;
		}
		if (errCode == 4) {
			message = getResources().getString(R.string.d_invalid_data) + " "
					+ field + ". " + fieldValue
					+ " 800/500, 400/250,...";
		}
		// Inform the user about the error
		AppUtils.showMessage(
				getActivity(), getResources().getString(
						R.string.d_warning), message);
	}
	/**
	 * In edit mode, copyCountryToFields runs before loadCountryRecord, so on the first load country is
	 * still null and the fields start empty; bindCountryToViews then fills them from the record.
	 * Outside edit mode the draft comes from preferences, and that includes countryId, which
	 * replaces the argument.
	 */
	protected void loadCountry(long countryId, boolean editMode) {
		try {
			this.countryId=countryId;
			this.editMode = editMode;
			if (this.editMode) {
				copyCountryToFields();
				// Stores the record's values as the new draft, so a later load without edit mode
				// restores them.
				savePrefs();
			} else {
				// Brings back the earlier draft, including the countryId it was made for.
				loadPrefs();
			}
			// bindCountryToViews below needs the record, so it is loaded after the fields are set.
			loadCountryRecord();
			bindCountryToViews();
		} catch (Exception e) {
			//do nothing
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saving the draft on every pause keeps typed but unsaved changes.
		savePrefs();
	}
	protected void initViews(View v)
	  {
		try {
			// The dimensions come in pixels and are divided by density; the compound division
			// keeps the int type and drops any fraction, e.g. 240 px at density 1.5 gives 160.
			final int flagRes1=R.dimen.bitmap_density_small_width;
			final int flagRes2=R.dimen.bitmap_density_small_height;
			flagWidth= getActivity().getResources().getDimensionPixelSize(flagRes1);
			flagHeight=getActivity().getResources().getDimensionPixelSize(flagRes2);
			float density = getActivity().getResources().getDisplayMetrics().density;
			
			flagWidth/=density;
			flagHeight/=density;
			titleText=(TextView)v.findViewById(R.id.fcd_tv_title);
			String title = getResources().getString(
					R.string.d_details)
					+ "("
					+ getResources().getString(
							R.string.s_country) + ")";
			titleText.setText(title);

			nameEdit=(EditText)v.findViewById(R.id.fcd_et_custom_name);
			// Names are limited to 50 characters and codes to 2 by input filters, so validateInput
			// only has to reject shorter codes.
			nameEdit.setFilters(new InputFilter[] {
		            new InputFilter.LengthFilter(50)
		    });
			nameEdit.addTextChangedListener(new TextWatcher() {
		        @Override
		        public void afterTextChanged(Editable s) 
		        {
		          customName=nameEdit.getText().toString();
		        }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, 
								              int count, int after) {}
		        @Override
		        public void onTextChanged(CharSequence s, int start, 
						              	  int before, int count) {}
		    });
			codeEdit=(EditText)v.findViewById(R.id.fcd_et_custom_code);
			codeEdit.setFilters(new InputFilter[] {
		            new InputFilter.LengthFilter(2)
		    });
			codeEdit.addTextChangedListener(new TextWatcher() {
		        @Override
		        public void afterTextChanged(Editable s) 
		        {
		        	customCode=codeEdit.getText().toString();
		        }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, 
		        		                      int count, int after) {}
		        @Override
		        public void onTextChanged(CharSequence s, int start, 
				                          int before, int count) {}
		    });
			colorView=(ImageView)v.findViewById(R.id.fcd_iv_color);
			// Opens the picker on the current color, with action 1 so the result becomes the
			// country color.
			colorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ColorPickerDialog newFragment;
				int cl = 0;
				if (!colorHex.equals("")){
					cl = Color.parseColor(colorHex);
				}
				newFragment = ColorPickerDialog.newInstance(cl);
				newFragment.setListener(colorPickerListener, 1);
				newFragment.show(ft, "color_picker_dialog");
				}
			});
			flagView = (ImageView) v.findViewById(R.id.fcd_iv_flag);
			// Tapping the flag preview matters only for image flags, where it asks the owner for
			// an image.
			flagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlagRenderer rn= new FlagRenderer(getActivity());
			        rn.setSpec(flagSettings);
			        if (rn.getKind()==2) { // image
						sendMessage(25);
			        }
				}
			});
			flagTypeLayout = (LinearLayout) v.findViewById(R.id.fcd_ll_flag_type);
			flagSetting1View = (ImageView) v.findViewById(R.id.fcd_iv_flag_setting_1);
			flagSetting1Text = (TextView) v.findViewById(R.id.fcd_tv_flag_setting_1);
			// Slots 1 to 4 send actions 11 to 14, which the color listener maps to color indexes 0
			// to 3.
			bindFlagSettingClick(flagSetting1View,
					       11);
			flagSetting2View = (ImageView) v.findViewById(R.id.fcd_iv_flag_setting_2);
			flagSetting2Text = (TextView) v.findViewById(R.id.fcd_tv_flag_setting_2);
			bindFlagSettingClick(flagSetting2View,
				  12);
			flagSetting3View = (ImageView) v.findViewById(R.id.fcd_iv_flag_setting_3);
			flagSetting3Text = (TextView) v.findViewById(R.id.fcd_tv_flag_setting_3);
			bindFlagSettingClick(flagSetting3View,
				  13);
			flagSetting4View = (ImageView) v.findViewById(R.id.fcd_iv_flag_setting_4);
			flagSetting4Text = (TextView) v.findViewById(R.id.fcd_tv_flag_setting_4);
			bindFlagSettingClick(flagSetting4View,
				   14);
			flagTypeSpinner = (Spinner) v.findViewById(R.id.fcd_sp_flag_type);
			provinceText = (TextView) v.findViewById(R.id.fcd_tv_select_province_cenntral);
			saveButton = (Button) v.findViewById(R.id.fcd_btn_save);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.hideKeyboard(getActivity());
					// Saves using the countryId field; the returned id is not used here.
					saveCountry(countryId);
				}
			});
		   //====================================
			List<Province> provinceList = DbUtils.listProvinces(app, 1);
			// Build the country tag of each province
			for (int i = 0; i < provinceList.size(); i++) {
				Province r = provinceList.get(i);
			    r.setCoTag(ResourceUtils.resolveText(getActivity(), r.getCoType(), r.getCoResName(),
					             r.getCoCustomName(), r.getCoCode()));
		   }
		   for (int i = 0; i < provinceList.size(); i++) {
			  Province r = provinceList.get(i);
			  provinceItems.add(new eu.valriza.game.northamericamap.dialogs.Province(r.getId(), r.getCode(), 
					            ResourceUtils.pickNonEmpty(r.getName(), r.getCustomName()), 
					            r.getCoTag(), r.getCoId(),  r.getCoType(),
					            r.getCoResFlag(),r.getCoCustomFlag(),
						r.getContinent()));
		   }
		   // Load country items
		   List<Country> lcountry=DbUtils.listCountriesWithProvinces(app);
		   for (int i = 0; i < lcountry.size(); i++)
		   {
			   Country r= lcountry.get(i);
			   String coTag=ResourceUtils.resolveText(getActivity(),r.getType(), r.getResName(), r.getCustomName(),r.getCode());
			   int flagId=AppUtils.getDrawableId(getActivity().getApplicationContext(),
					                 											  r.getResDrawFlagName());
			   countryItems.add(new eu.valriza.game.northamericamap.dialogs.Country(r.getId(),r.getCode(),coTag,
					                             r.getType(), flagId,r.getCustomFlag(),
					                             r.getContinent()));
		  }
		   /////////////////////////
			selectProvinceButton=(Button)v.findViewById(R.id.fcd_btn_select_province_cenntral);
			selectProvinceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					AppUtils.hideKeyboard( getActivity());
					// Sets selectedCountryId back to 0 before opening, so a country chosen earlier
					// through message 30 is not passed as the filter.
					selectedCountryId = 0;
					showProvinceDialog();
				}
			});
		} catch (Exception e) {
		}
	  }
	/**
	 * Message codes: 24 means a country was saved, 25 means an image was requested. Any failure,
	 * including a null responseHandler, is ignored.
	 */
	public void sendMessage(int message) {
		try {
			// Notify the owner through its handler
			Message msg = responseHandler.obtainMessage();
			msg.what = message;
			msg.arg1 = 0;
			msg.arg2 = 0;
			msg.obj = null;
			responseHandler.sendMessage(msg);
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
	/**
	 * Checks run in this order: empty name, empty code, code length not 2, then a missing province
	 * when one is required. The first failure is shown and false is returned; e.g. code "U" fails
	 * the third check with error 3.
	 */
	public boolean validateInput() {
		if (nameEdit.getText().toString().equals("")) {
			String field=getResources().getString(R.string.s_name);
			String fieldValue=nameEdit.getText().toString();
			showValidationError(1, field, fieldValue);
			return false;
		}
		if (codeEdit.getText().toString().equals("")) {
			String field=getResources().getString(R.string.s_code);
			String fieldValue=codeEdit.getText().toString();
			showValidationError(1, field, fieldValue);
			return false;
		}
		if (codeEdit.getText().toString().length() != 2) {
			String field=getResources().getString(
					R.string.s_code);
			String fieldValue=codeEdit.getText().toString();
			showValidationError(3, field,
					fieldValue);
			return false;
		}
		if (provinceId==0 && provinceRequired) {  // Central province!
		    String field=getResources().getString( R.string.s_province);
			String fieldValue="";
			showValidationError(1, field, fieldValue);
			return false;
		}
        return true;
	}
	/**
	 * The code is looked up upper-cased first, then as typed. A match counts as a duplicate unless
	 * this is an existing record whose own custom name or code equals the typed text, ignoring
	 * case in the default locale. The name is checked before the code, so only one error is shown.
	 */
	public boolean checkDuplicates() {
		Locale loc=Locale.getDefault();
		Country r1 = DbUtils.findCountryByCustomName(app, this.nameEdit.getText().toString());
		String txtCode;
		txtCode = this.codeEdit.getText().toString().toUpperCase();
		Country r2 = DbUtils.findCountryByCustomCode(app, txtCode);
		if (r2 == null) {
			txtCode =this.codeEdit.getText().toString();
			r2 = DbUtils.findCountryByCustomCode(app, txtCode);
		}
		String field = null;
		String fieldValue = null;
	    if ((r1 != null && this.country == null)
			|| (r1 != null && this.country != null 
		    && !this.nameEdit.getText().toString().toUpperCase(loc).equals(
				                                this.country.getCustomName().toUpperCase(loc)))) {
			field=getResources().getString(R.string.d_the_specified_name_already_exists);
			fieldValue=this.nameEdit.getText().toString();
	    } else if ((r2 != null && this.country == null)
		   || (r2 != null && this.country != null
		   && !this.codeEdit.getText().toString().toUpperCase(loc).equals(
				                                 this.country.getCustomCode().toUpperCase(loc)))) {
			field=getResources().getString(
					R.string.d_the_specified_code_already_exists);
			fieldValue=this.codeEdit.getText().toString();
	   }
	   if (field != null) {
		 showValidationError(2, field, fieldValue);
		 return false;
	   }
       return true;
	}
	///////////////////////////////////////////////////////////////
	protected void loadPrefs() {
		PreferenceStore ps = new PreferenceStore(getActivity().getApplicationContext());
		this.countryId = ps.getLong(PreferenceStore.KEY_COUNTRY_DETAIL_ID);
		this.customName = ps.getString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_NAME,"");
		this.customCode = ps.getString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_CODE,"");
		this.colorHex = ps.getString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_COLOR,"");
		this.provinceId = ps.getLong(PreferenceStore.KEY_COUNTRY_DETAIL_PROVINCE_CENTRAL);
		this.selectedCountryId = ps.getLong(PreferenceStore.KEY_COUNTRY_DETAIL_COUNTRY_CENTRAL);
		this.flagSettings = ps.getString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_FLAG,"");
	}
	/**
	 * For name, code and color, a draft value is kept when it is non-empty and differs from the
	 * record; otherwise the record's value is used. E.g. draft name "Foo" with record custom name
	 * "Bar" shows "Foo", while an empty draft shows buildCountryName.
	 */
	protected void bindCountryToViews() {
		try {
			if (country!=null) {
				if(customName.equals("") || customName.equals(country.getCustomName().toString()))
				     { customName = buildCountryName();
					   nameEdit.setText(customName);
				     }else { nameEdit.setText(customName); }
					 if(customCode.equals("") || customCode.equals(country.getCustomCode().toString()))
				{ customCode = country.getCustomCode();
					codeEdit.setText(customCode);
				}else { codeEdit.setText(customCode); }
				// Built-in (type 0) countries cannot have their name, code or central province
				// edited.
				if (country.getType()== 0) {
					nameEdit.setEnabled(false);
					codeEdit.setEnabled(false);
					selectProvinceButton.setEnabled(false);
				} else {
					nameEdit.setEnabled(true);
					codeEdit.setEnabled(true);
					selectProvinceButton.setEnabled(true);
				}
				// An empty record color paints 0, and the empty value is copied back into
				// colorHex.
				if (colorHex.equals("") || colorHex.equals(country.getCustomColor().toString()))
						{
					int cl = 0;
					if (!country.getCustomColor().equals(""))
						{
							cl = Color.parseColor(country.getCustomColor());
						}
					colorView.setBackgroundColor(cl);
					colorHex = country.getCustomColor();
				} else {
					int cl = 0;
					if (!colorHex.equals(""))
					{  cl = Color.parseColor(colorHex);
					}
				    colorView.setBackgroundColor(cl);
			}
			//Show provinces
			if (provinceId == 0) provinceId = findProvinceId( country.getProvinceCentral());
			if (country.getType() == 0) {
				provinceRequired = false;
			} else {
				provinceRequired = true;
			}
			Province s = null;
			if (provinceId > 0) {
				s = DbUtils.findProvinceById(app, provinceId);
				}
				showProvince(s);
				//flag
				
				if (flagSettings.equals("") || flagSettings.equals(country.getCustomFlag().toString())) {
					FlagRenderer rn= new FlagRenderer(getActivity());
					if (country.getCustomFlag().equals("")) {
						flagSettings =rn.buildSpecFromArray(1, 1, 
								          new String[] {"#ffffffff" });
					} else {
						flagSettings = country.getCustomFlag();
						flagBitmap=DbUtils.loadBitmap(app, country.getId(), 
								       	flagWidth, flagHeight,true);
						if (flagBitmap==null){ flagBitmap = rn.render(country.getCustomFlag(),
										null, null, flagWidth, flagHeight);}
						importFlagImage();
					}
				}
		} else {   // country == null: input of a new custom country
				nameEdit.setText(customName);
				codeEdit.setText(customCode);
				if (colorHex.equals("")) {
					// New countries start with opaque black, written as #AARRGGBB, which
					// Color.parseColor accepts.
					colorHex = "#ff000000";
				}
				provinceRequired = true;
				showProvince(DbUtils.findProvinceById(app, provinceId));
				int cl = Color.parseColor(colorHex);
				colorView.setBackgroundColor(cl);
				importFlagImage();
			
		}
		// The spinner reads flagSettings to preselect its type, so it is built after the spec is
		// settled, and the preview is drawn last.
		setupFlagTypeSpinner();
		refreshFlagPreview();
		} catch (Exception e) {
			// Any binding error is swallowed, and the steps after it, including the spinner and
			// the preview, are skipped.
			e.getMessage();
		}
	}
	/**
	 * Without a record every field is cleared, including the flag spec. selectedCountryId is left
	 * untouched.
	 */
	protected void copyCountryToFields() {
		// FLAG
		String flagSettings1 = "";
		if (country != null) {
			customName = buildCountryName();
			customCode = country.getCustomCode();
			colorHex = country.getCustomColor();
			provinceId = findProvinceId(country.getProvinceCentral());
			flagSettings1 = country.getCustomFlag();
		} else {
			customName = "";
			customCode = "";
			colorHex = "";
			provinceId = 0;
		}
		// The local starts empty, so a missing record also clears the flag spec.
		this.flagSettings = flagSettings1;
	}
	/**
	 * Returns -1 when validation, the duplicate check or loading the record fails, and 0 when
	 * nothing changed. After a save it returns the id from the database.
	 */
	public long saveCountry(long countryId) {
		boolean change = false;
		long r_id = -1;
		byte[] flagFileBytes=null;

	  //================================================
		try {
		  if (!validateInput()) {
				return r_id;
		   }
		  // The record is reloaded so the duplicate check and the field comparison below use the
		  // stored state.
		  loadCountryRecord();
		  if (!checkDuplicates()) {
				return r_id;
		  }
		} catch (Exception e) {
			return r_id;
		}
		r_id = 0;
		try {
		// With an image source, the flag is rendered again from the URI and encoded as PNG for
		// storage.
		if (flagUri != null) {
			FlagRenderer rn= new FlagRenderer(getActivity());
			Bitmap bitmap=rn.render(flagSettings,
					null, flagUri, flagWidth, flagHeight);
			   flagFileBytes=rn.toPngBytes(bitmap);
		  }
				if (country == null) {
				DateUtils.currentTimeMillis();
				// A new country's reference uses the last country's id plus one, or 1 when there
				// is none, e.g. a last id of 41 gives 42.
				long maxId = 1;
				BaseEntity re = DbUtils.findLastCountry(app);
				if (re != null) {
					maxId = re.getId() + 1;
				}
				String ref = "L_" + AppUtils.longToString(maxId);// Fill tmp ref param
				String provinceCode = getProvinceCode(provinceId);
				Province province_ = DbUtils.findProvinceByName(app, provinceCode);
				// The continent is taken from the chosen central province, and is 0 without one.
				int continent = 0;
				if (province_ != null) {
					continent = province_.getContinent(); // Continent from Central province
				}
				// The new record gets id 0 and the draft values, with the code upper-cased.
				country = new Country(0L, ref, 3, "", 1,
						0,
						customName, flagSettings, colorHex, customCode.toUpperCase(), "", provinceCode, 
						continent,
						flagFileBytes, "", "", "", // last param
						null, null, "", "");
				change = true;
				} else {
				// Each field that differs is copied into the record and sets change; if nothing
				// changed, no save happens.
				if (!customName.equals(country.getCustomName())) {
					country.setCustomName(customName);
					change = true;
				}
				if (!customCode.equals(country.getCustomCode())) {
					// Codes are stored upper-cased, as for new records.
					country.setCustomCode(customCode.toUpperCase());
					change = true;
				}
				if (!colorHex.equals(country.getCustomColor())) {
					country.setCustomColor(colorHex);
					change = true;
				}
				// The province is compared by id, using the id derived from the record's stored
				// province code.
				if (provinceId != findProvinceId(country.getProvinceCentral())) {
					String provinceCode = getProvinceCode(provinceId);
					country.setProvinceCentral( provinceCode);
					change = true;
				}
				if (!flagSettings.equals(country.getCustomFlag())) {
					country.setCustomFlag(flagSettings);
					// New PNG bytes are stored only when the flag spec itself changed.
					if (flagFileBytes!=null)  {
						country.setFlagFile(flagFileBytes);
					}
					change = true;
				}
			}
			if (change) {
				r_id = app.getDatabase().saveCountry(country);
				// A positive id becomes countryId, so later loads and saves refer to the stored
				// record.
				if (r_id > 0) {
					this.countryId = r_id;
				}
				// Update store records & update
				copyCountryToFields();
				savePrefs();
			}
		} catch (Exception e) {
			return r_id;
		}
		try {
			// country saved
			sendMessage(24);
		} catch (Exception e) {
			//do nothing
		}
		return r_id;
	}
	//////////////
	protected void savePrefs() {
		PreferenceStore ps = new PreferenceStore(getActivity().getApplicationContext());
		ps.setLong(PreferenceStore.KEY_COUNTRY_DETAIL_ID, countryId);
		ps.setString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_NAME,customName);
		ps.setString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_CODE, customCode);
		ps.setString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_COLOR, colorHex);
		ps.setLong(PreferenceStore.KEY_COUNTRY_DETAIL_PROVINCE_CENTRAL, provinceId);
		ps.setLong(PreferenceStore.KEY_COUNTRY_DETAIL_COUNTRY_CENTRAL, selectedCountryId);
		ps.setString(PreferenceStore.KEY_COUNTRY_DETAIL_CUSTOM_FLAG, flagSettings);
	}
}
