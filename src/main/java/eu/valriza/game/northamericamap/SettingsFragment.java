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

/**
 * Preference screen that keeps summaries in step with the stored values and sends message codes to
 * the host, for example to ask for a restart.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences 		sharedPrefs 		= null;
	private Preference 				moreLink;
	private Preference 				privacyPolicyLink;

	private ListPreference firstListPref;
	private ListPreference secondListPref;
	private ListPreference thirdListPref;
	private ListPreference fourthListPref;
	private ListPreference fifthListPref;

	private Preference descriptionPref;
	private Preference websitePref;
	private Preference emailPref;
	private Preference ratePref;
	
	private boolean					allowPrefChanges	= true;
	/**
	 * Ensures this instance sends at most one restart request when the first list preference
	 * changes.
	 */
	private boolean					restartRequested	= false;
	private PreferenceStore settingsStore = null;
	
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
	 * Posts a bare message code with both arguments set to zero. messageHandler is set only by the
	 * handler constructor.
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
	 * Walks categories depth-first so that every leaf preference gets its summary from its current
	 * value.
	 */
	private void updateSummaryRecursive(SharedPreferences sharedPreferences, Preference pref)
	{
		if (pref instanceof PreferenceCategory) {
			PreferenceCategory category = (PreferenceCategory) pref;
			for (int i = 0; i < category.K0(); i++) {
				Preference singlePref = category.J0(i);
				updateSummaryRecursive(sharedPrefs, singlePref);
			}
		} else {
			updateSummary(sharedPrefs, pref.q());
		}
	}
	
	private void refreshListSummaries()
	{
		// When a key has nothing stored yet, the first element of the array is used as the
		// default.
		firstListPref.Q0(sharedPrefs.getString(PreferenceStore.firstListKey, firstListPref.N0()[0].toString()));
		secondListPref.Q0(sharedPrefs.getString(PreferenceStore.secondListKey, secondListPref.N0()[0].toString()));
		thirdListPref.Q0(sharedPrefs.getString(PreferenceStore.thirdListKey, thirdListPref.N0()[0].toString()));
		fourthListPref.Q0(sharedPrefs.getString(PreferenceStore.fourthListKey, fourthListPref.N0()[0].toString()));
	}

	private void requestRestart()
	{
		try {
			sendMessage(100);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only list and text preferences get a summary; other types are left unchanged.
	 */
	private void updateSummary(SharedPreferences sharedPreferences, String key) {

		Preference pref = b(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.v0(listPref.M0());
		}

		if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			pref.v0(editTextPref.L0());
		}
	}

	@Override
	public void A0(Bundle savedInstanceState)
	{
		super.A0(savedInstanceState);

		try {
			// The stored locale is applied before any preference is looked up.
			LocaleManager.applyLocale(w(), "MyPreferences onCreate");

			settingsStore = new PreferenceStore(w());
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(w());

			firstListPref = (ListPreference) b(PreferenceStore.firstListKey);
			firstListPref.s0(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean a(Preference preference, Object newValue) {

					return true;
				}
			});

			secondListPref = (ListPreference) b(PreferenceStore.secondListKey);
			secondListPref.s0(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean a(Preference preference, Object newValue) {

					return true;
				}
			});

			thirdListPref = (ListPreference) b(PreferenceStore.thirdListKey);
			thirdListPref.s0(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean a(Preference preference, Object newValue) {

					return true;
				}
			});

			fourthListPref = (ListPreference) b(PreferenceStore.fourthListKey);
			fourthListPref.s0(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean a(Preference preference, Object newValue) {

					return true;
				}
			});

			fifthListPref = (ListPreference) b(PreferenceStore.fifthListKey);
			fifthListPref.s0(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean a(Preference preference, Object newValue) {

					return true;
				}
			});
			//Short Description
			descriptionPref = W1().a("pref_o_ps_description");
			// Each link preference is optional; a missing preference or an intent that cannot be
			// created is skipped.
			if (descriptionPref != null) {
				descriptionPref.t0(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean a(Preference preference) {
						sendMessage(101);
						return true;
					}
				});
			}
			websitePref = (Preference) W1().a("pref_o_ps_www");
			if (websitePref != null) {
				Intent intent = AppUtils.createViewIntent(w(), Y().getString(R.string.tf_www_company_full));
				if (intent != null) {
					websitePref.p0(intent);
				}
			}
			emailPref = (Preference) W1().a("pref_o_ps_email");
			if (emailPref != null) {
				Intent intent = AppUtils.createEmailIntent(w(), Y().getString(R.string.tf_email),
						AppUtils.getAppPackageName(w(), false), "");
				if (intent != null) {
					emailPref.p0(intent);
				}
			}
			//Google Market
			ratePref = (Preference) W1().a("pref_o_ps_rate");
			if (ratePref != null) {
				Intent intent = AppUtils.createViewIntent(w(), Y().getString(R.string.tf_www_market) + AppUtils.getAppPackageName(w(), false));
				// If the first store address gives no intent, the web address for the same package
				// is tried.
				if (intent == null) {
					intent = AppUtils.createViewIntent(w(), Y().getString(R.string.tf_www_play_google_com) + AppUtils.getAppPackageName(w(), false));
				}
				if (intent != null) {
					ratePref.p0(intent);
				}
			}
			moreLink = (Preference) W1().a("pref_o_ps_more");
			if (moreLink != null) {
				Intent intent = AppUtils.createViewIntent(w(), Y().getString(R.string.tf_www_cygnus_software));
				if (intent != null) {
					moreLink.p0(intent);
				}
			}
			privacyPolicyLink = (Preference) W1().a("pref_o_ps_privacy_policy");
			if (privacyPolicyLink != null) {
				Intent intent = AppUtils.createViewIntent(w(), Y().getString(R.string.tf_www_privacy_policy));
				if (intent != null) {
					privacyPolicyLink.p0(intent);
				}
			}

			refreshListSummaries();

			// Summaries are filled once here; later changes are handled in
			// onSharedPreferenceChanged.
			for (int i = 0; i < X1().K0(); i++) {
				updateSummaryRecursive(sharedPrefs, X1().J0(i));
			}

		} catch (Exception e)
		{
		}
	}
	
	@Override
	public void Q0()
	{
		super.Q0();
		try {
			// Changes are handled only between the registration in V0 and this call.
			W1().l().unregisterOnSharedPreferenceChangeListener(this);
			AppUtils.log(1, "onPause");
		} catch (Exception e) {
		}
	}

	@Override
	public void V0()
	{
		super.V0();
		
		W1().l().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void b2(Bundle savedInstanceState, String rootKey)
	{
		j2(R.xml.preferences, rootKey);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try {
			Preference pref;

			pref = this.b(key);

			// Keys with no preference on this screen are ignored.
			if (pref == null) {
				return;
			}

			// A change to the first list key asks for a restart at most once and does not update
			// the summary; any other key only refreshes its summary.
			if (key.equals(PreferenceStore.firstListKey) && restartRequested == false) {
				restartRequested = true;
				requestRestart();
			} else {
				updateSummary(sharedPreferences, key);
			}

		} catch (Exception e) {
		}

	}
}
