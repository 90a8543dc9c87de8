/*
 * Decides from stored timestamps whether an ad may show, and records the banner size and the last
 * show time. shouldShowAd shortens the gap between ads as the stored install time grows older.
 * markShown resets the time that gap is measured from.
 */
package eu.valriza.game.northamericamap.ads;

import android.content.Context;

import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.DateUtils;

public class AdScheduler {
    /**
     * Returns "{f}" for false and an empty string for true; a null Boolean throws on unboxing.
     */
    public static String formatFlag(Boolean state) {
        String flag = "";

        if (!state) {
            flag += "{f}";
        }

        return flag;
    }

    public static boolean shouldShowAd(Context context, boolean recreated, long delay) {
        boolean result = false;
        
        try {
            PreferenceStore prefs = new PreferenceStore(context);

            long timePassed = prefs.getLong(PreferenceStore.KEY_ADMOB_LS);
            long timeNow = DateUtils.currentTimeMillis();
            // Subtracting 28 days makes elapsed the install age plus 28 days. With an age of 3
            // days, elapsed is 31 days, which is over 28 days, so the interval becomes 1 × delay.
            long timeInstall = prefs.getLong(PreferenceStore.KEY_AA_FI) - 28 * 86400000L;

            long elapsed = timeNow - timeInstall;
            long interval = 0;
            if (elapsed > 86400000L * 28) {
                interval = 1 * delay;
            } else if (elapsed > 86400000L * 14) {
                interval = 2 * delay;
            } else if (elapsed > 86400000L * 7) {
                interval = 4 * delay;
            }

            boolean isNotFirstTime = true;
            // The first call with no recorded time stores now and returns false.
            if (timePassed == 0 && !recreated) {
                isNotFirstTime = false;
                prefs.setLong(PreferenceStore.KEY_ADMOB_LS, timeNow);
            }

            // Once a time is recorded, a recreated screen returns true whatever the interval.
            if (isNotFirstTime && ((timeNow - timePassed > interval &&
                    interval > 0) || recreated)) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }
    
    public static void saveBannerSize(Context context, int size) {
        PreferenceStore prefs = new PreferenceStore(context.getApplicationContext());
        prefs.setInt(PreferenceStore.KEY_ADMOB_BLS, size);
    }

    /**
     * Restarts the interval that shouldShowAd measures.
     */
    public static void markShown(Context context) {
        PreferenceStore prefs = new PreferenceStore(context.getApplicationContext());
        long timeNow = DateUtils.currentTimeMillis();
        prefs.setLong(PreferenceStore.KEY_ADMOB_LS, timeNow);
    }
}
