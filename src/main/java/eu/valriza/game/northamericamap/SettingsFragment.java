/*
 * Shows the preference screen loaded from R.xml.preferences and keeps the summaries of its list
 * and text entries in step with the stored values. onCreate looks up the language, three scale and
 * history size lists, attaches open intents to the link entries, then sets the list values and
 * fills every summary. Between onResume and onPause the fragment listens for preference changes. A
 * language change asks the owning handler for a restart with message 100; any other change updates
 * that entry's summary. Messages go through the handler given to the second constructor.
 */
package eu.valriza.game.northamericamap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.LocaleManager;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Default shared preferences, read for the list values and passed on during the summary pass.
	 */
	private SharedPreferences 		sharedPrefs 		= null;
	private Preference 				moreLink;
	private Preference 				privacyPolicyLink;

	private ListPreference languagePref;
	private ListPreference flagScalePref;
	private ListPreference provinceNameScalePref;
	private ListPreference provinceBorderScalePref;
	private ListPreference historySizePref;

	private Preference descriptionPref;
	private Preference websitePref;
	private Preference emailPref;
	private Preference ratePref;
	
	private boolean					allowPrefChanges	= true;
	/**
	 * Ensures this instance sends at most one restart request when the language preference
	 * changes.
	 */
	private boolean					restartRequested	= false;
	private PreferenceStore settingsStore = null;
	
	/**
	 * Receives the codes 100 and 101; it stays null when the no-argument constructor is used.
	 */
	private Handler messageHandler = null;
	
	public SettingsFragment()
	{
		super();
	}
	
    @SuppressLint("ValidFragment")
	public SettingsFragment(Handler handler)
    {
		super();
		messageHandler = handler;
	}
	
	/**
	 * Posts a message with only the code set. messageHandler must not be null, or obtainMessage
	 * throws.
	 */
	private void sendMessage(int type)
	{
		Message message = messageHandler.obtainMessage();
		message.what = type;
		message.arg1 = 0;
		message.arg2 = 0;
		messageHandler.sendMessage(message);
	}

	/**
	 * Walks categories depth-first and updates the summary of every leaf, passing the sharedPrefs
	 * field on rather than its own parameter.
	 */
	private void updateSummaryRecursive(SharedPreferences sharedPreferences, Preference pref)
	{
		if (pref instanceof PreferenceCategory) {
			PreferenceCategory category = (PreferenceCategory) pref;
			for (int i = 0; i < category.getPreferenceCount(); i++) {
				Preference singlePref = category.getPreference(i);
				updateSummaryRecursive(sharedPrefs, singlePref);
			}
		} else {
			updateSummary(sharedPrefs, pref.getKey());
		}
	}
	
	/**
	 * Sets each of the four list preferences to its stored value, defaulting to the first entry
	 * value of that list; the history size list is not set here.
	 */
	private void refreshListSummaries()
	{
		languagePref.setValue(sharedPrefs.getString(PreferenceStore.KEY_LANGUAGE_LIST, languagePref.getEntryValues()[0].toString()));
		flagScalePref.setValue(sharedPrefs.getString(PreferenceStore.KEY_SCALE_FLAG, flagScalePref.getEntryValues()[0].toString()));
		provinceNameScalePref.setValue(sharedPrefs.getString(PreferenceStore.KEY_SCALE_PROVINCE_NAME, provinceNameScalePref.getEntryValues()[0].toString()));
		provinceBorderScalePref.setValue(sharedPrefs.getString(PreferenceStore.KEY_SCALE_PROVINCE_BORDER, provinceBorderScalePref.getEntryValues()[0].toString()));
	}

	/**
	 * Failures to send, such as a missing handler, are ignored.
	 */
	private void requestRestart()
	{
		try {
			sendMessage(100);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The summary comes from the preference object itself: the selected entry label for a list,
	 * the text for a text field. Keys with no preference, or of another type, are left unchanged.
	 */
	private void updateSummary(SharedPreferences sharedPreferences, String key) {

		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}

		if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			pref.setSummary(editTextPref.getText());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate builds the screen through onCreatePreferences, so findPreference only
		// works after this call.
		super.onCreate(savedInstanceState);

		try {
			LocaleManager.syncLocale(getActivity(), "MyPreferences onCreate");

			settingsStore = new PreferenceStore(getActivity());
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// The list change listeners accept every new value; the stored value then reaches
			// onSharedPreferenceChanged while the fragment is resumed.
			languagePref = findPreference(PreferenceStore.KEY_LANGUAGE_LIST);
			languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					return true;
				}
			});

			flagScalePref = findPreference(PreferenceStore.KEY_SCALE_FLAG);
			flagScalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					return true;
				}
			});

			provinceNameScalePref = findPreference(PreferenceStore.KEY_SCALE_PROVINCE_NAME);
			provinceNameScalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					return true;
				}
			});

			provinceBorderScalePref = findPreference(PreferenceStore.KEY_SCALE_PROVINCE_BORDER);
			provinceBorderScalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					return true;
				}
			});

			historySizePref = findPreference(PreferenceStore.KEY_MAX_SAVED_HISTORY);
			historySizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					return true;
				}
			});
			//Short Description
			descriptionPref = getPreferenceManager().findPreference("pref_o_ps_description");
			// Tapping the description entry sends message 101 to the handler.
			if (descriptionPref != null) {
				descriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						sendMessage(101);
						return true;
					}
				});
			}
			// Link entries get an intent only when AppUtils returns one; a missing entry or intent
			// leaves the entry without an action.
			websitePref = getPreferenceManager().findPreference("pref_o_ps_www");
			if (websitePref != null) {
				Intent intent = AppUtils.createViewIntent(getActivity(), getResources().getString(R.string.tf_www_company_full));
				if (intent != null) {
					websitePref.setIntent(intent);
				}
			}
			emailPref = getPreferenceManager().findPreference("pref_o_ps_email");
			if (emailPref != null) {
				Intent intent = AppUtils.createEmailIntent(getActivity(), getResources().getString(R.string.tf_email),
						AppUtils.getAppPackageName(getActivity(), false), "");
				if (intent != null) {
					emailPref.setIntent(intent);
				}
			}
			//Google Market
			ratePref = getPreferenceManager().findPreference("pref_o_ps_rate");
			if (ratePref != null) {
				// First tries the store address with the package name appended; if no intent is
				// built, the web store address is used instead.
				Intent intent = AppUtils.createViewIntent(getActivity(), getResources().getString(R.string.tf_www_market) + AppUtils.getAppPackageName(getActivity(), false));
				if (intent == null) {
					intent = AppUtils.createViewIntent(getActivity(), getResources().getString(R.string.tf_www_play_google_com) + AppUtils.getAppPackageName(getActivity(), false));
				}
				if (intent != null) {
					ratePref.setIntent(intent);
				}
			}
			moreLink = getPreferenceManager().findPreference("pref_o_ps_more");
			if (moreLink != null) {
				Intent intent = AppUtils.createViewIntent(getActivity(), getResources().getString(R.string.tf_www_cygnus_software));
				if (intent != null) {
					moreLink.setIntent(intent);
				}
			}
			privacyPolicyLink = getPreferenceManager().findPreference("pref_o_ps_privacy_policy");
			if (privacyPolicyLink != null) {
				Intent intent = AppUtils.createViewIntent(getActivity(), getResources().getString(R.string.tf_www_privacy_policy));
				if (intent != null) {
					privacyPolicyLink.setIntent(intent);
				}
			}

			// List values are set before the summary pass, so each list summary shows its stored
			// entry.
			refreshListSummaries();

			// Covers every top-level preference and, through categories, their children.
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				updateSummaryRecursive(sharedPrefs, getPreferenceScreen().getPreference(i));
			}

		} catch (Exception e)
		{
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		try {
			// Changes are handled only between the registration in onResume and this call.
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			AppUtils.log(1, "onPause");
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Registration here pairs with the unregistration in onPause.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences, rootKey);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try {
			Preference pref;

			pref = this.findPreference(key);

			// Keys that have no preference on this screen are ignored.
			if (pref == null) {
				return;
			}

			// A change to the language key asks for a restart at most once and does not update
			// the summary; any other key only refreshes its summary.
			if (key.equals(PreferenceStore.KEY_LANGUAGE_LIST) && restartRequested == false) {
				restartRequested = true;
				requestRestart();
			} else {
				updateSummary(sharedPreferences, key);
			}

		} catch (Exception e) {
		}

	}
}
