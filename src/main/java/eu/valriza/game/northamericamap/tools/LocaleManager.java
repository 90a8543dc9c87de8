package eu.valriza.game.northamericamap.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import eu.valriza.game.northamericamap.prefs.PreferenceStore;

import java.util.Locale;

public class LocaleManager {

	/**
	 * The stored preference drives the choice. "" marks the first launch, and "#" makes the system
	 * language apply once narrowed by validLanguage. Any other value is applied as a language
	 * code. The result is the language in effect, or "" if an exception occurs before it is set.
	 */
	public static String syncLocale(Context context, final String preferences) {
		String result = "";
		try {
			// collect helper instances first
			LocaleManager localeManager = new LocaleManager(context);
			PreferenceStore prefStore = new PreferenceStore(context);

			// retrieve current app language
			String appLang = localeManager.currentLanguage();

			// system default language
			String prefLang = localeManager.systemLanguage();

			// read the stored language preference
			String languages = prefStore.getString(PreferenceStore.KEY_LANGUAGE_LIST, "#").toString();

			// protect against potential problems upon reading from preferences
			result = appLang;
			String language;
			if (languages.equals("") || languages.equals("#")) {
				if (languages.equals("")) {
					// this is the first launch - initialize preferences
					prefStore.setString(PreferenceStore.KEY_LANGUAGE_LIST, "#");

					language = localeManager.validLanguage(prefLang, preferences);
				} else {
					// check whether supported or not
					language = localeManager.validLanguage(prefLang, preferences);
				}

				// The locale is applied again only when the resolved language differs from the one
				// the app already runs in.
				if (languages.equals("#") && appLang.equals(language)) {
					// the same language, nothing to do
					result = appLang;
				} else {
					// apply new locale
					localeManager.applyLocale(language);
					result = language;
				}
			} else {
				if (appLang.equals(languages)) {
					// with same locale, return it as it is
					result = appLang;
				} else {
					// apply from preferences
					localeManager.applyLocale(languages);
					result = languages;
				}
			}
		} catch (Exception e1) {
		}

		// and return
		return result;
	}

	// instance variables
	private Context context;

	public LocaleManager(final Context callerContext) {
		context = callerContext;
	}

	@SuppressLint("NewApi")
	public String currentLanguage() {
		String result;

		result = "";
		try {
			// language of the current configuration
			result = context.getResources().getConfiguration().locale.getLanguage().toString();
		} catch (Exception e) {
			return "";
		}
		return result;
	}

	/**
	 * Only de, en, pl and ru are kept. Any other code, including "", becomes "en". A null code
	 * gives "".
	 */
	public String validLanguage(final String preferred, final String fallback) {
		String result;

		result = "";
		try {
			if (preferred.equals("de") || preferred.equals("en") ||
					preferred.equals("pl") || preferred.equals("ru")) {
				// this is supported as well
				result = preferred;
			} else {
				// simply return English now
				result = "en";
			}
		} catch (Exception e) {
			return "";
		}
		return result;
	}

	public String systemLanguage() {
		String result;

		result = "";
		try {
			// simple as that
			result = Locale.getDefault().getLanguage().toString();
		} catch (Exception e) {
			return "";
		}
		return result;
	}

	/**
	 * An empty spec leaves the configuration untouched. Otherwise a fresh Configuration carrying
	 * only the locale is applied.
	 */
	@SuppressLint("NewApi")
	public void applyLocale(final String localeSpec) {
		Resources resources;
		Locale locale;  //Set Selected Locale
		Configuration configuration;

		try {
			// collect instances
			resources = context.getResources();

			// and do the replacement
			if (!localeSpec.equals("")) {
				locale = new Locale(localeSpec);
				configuration = new Configuration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// replacement is done in API level 24 or greater
					configuration.setLocale(locale);
				} else {
					//noinspection deprecation
					configuration.locale = locale;
				}
				context.getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
			}
		} catch (Exception e) {
			return;
		}
	}
}
