/*
 * Drives one banner ad and one full-screen interstitial through the Google Mobile Ads SDK for an
 * activity. init stores the activity and an optional container, picks a banner size, and starts
 * the SDK. The SDK completion callback then builds the banner, requests it, and makes a first
 * interstitial load attempt. Later, showScreenAd either shows the loaded interstitial or starts a
 * new load, gated by AdScheduler and a request cooldown. Listener callbacks record state,
 * timestamps and load counts in shared fields, which reportEvent and logStats pass on to the
 * listener and the app logger.
 */
package eu.valriza.game.northamericamap;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import eu.valriza.game.northamericamap.ads.AdScheduler;
import eu.valriza.game.northamericamap.ads.AdState;
import eu.valriza.game.northamericamap.ads.AdType;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AdManager {

    /**
     * Static, so the one-minute value that init sets in test mode applies to every AdManager in
     * the process from then on; it is passed to AdScheduler and used in logStats countdowns.
     */
    private static long refreshInterval = 60 * 60 * 1000; // 60 minutes

    /**
     * Minimum gap in milliseconds between two interstitial requests, measured from
     * screenRequestTime in loadScreenAd.
     */
    private static long loadCooldown = 15000; // 15 seconds

    /**
     * Optional receiver of every AdType/AdState pair passed to reportEvent; while it is null,
     * events are only logged.
     */
    private AdEventListener listener = null;

    private Activity activity;
    private boolean testMode = false;
    private long initTime = 0;

    private boolean sdkInitialized = false;

    private TMApplication app;
    private Display display = null;

    private RelativeLayout container = null;
    private AdView bannerAd = null;
    private long bannerLoadedTime = 0;
    private long bannerRequestTime = 0;
    /**
     * Holds 1 to 3 once init has run; configureBanner maps it to an AdSize.
     */
    private int bannerSize = 0;
    /**
     * Set true by the banner's onAdLoaded and false on close, click, failure or a new request;
     * nothing in this class reads it.
     */
    private boolean bannerReady = false;
    private BannerAdState bannerState = BannerAdState.UNDEFINED;
    private long bannerLoadCount = 0;

    private InterstitialAd screenAd = null;
    private ScreenAdState screenState = ScreenAdState.UNDEFINED;
    private long screenLoadedTime = 0;
    private long screenShownTime = 0;
    private long screenRequestTime = 0;
    private long screenLoadCount = 0;

    /**
     * Forwards the event to the listener if one is set, then always writes two level-1 log lines:
     * the event, and the running banner and interstitial load counts.
     */
    private void reportEvent(AdType atype, AdState astate) {
        if (listener != null) {
            listener.onAdEvent(atype, astate);
        }
        log("#AE="+atype.toString()+" "+astate.toString(),1);
        log(" bgl="+bannerLoadCount+" cgl="+screenLoadCount,1);
    }

    private void configureBanner() {
        // Maps 1, 2 and 3 to BANNER, SMART_BANNER and LARGE_BANNER; any other value falls back to
        // BANNER.
        if (bannerSize == 1) {
            bannerAd.setAdSize(AdSize.BANNER);
        } else if (bannerSize == 2) {
            bannerAd.setAdSize(AdSize.SMART_BANNER);
        } else if (bannerSize == 3) {
            bannerAd.setAdSize(AdSize.LARGE_BANNER);
        } else {
            bannerAd.setAdSize(AdSize.BANNER);
        }
        // Size and unit id are set here, before showBanner calls loadAd on this AdView.
        bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
    }

    /**
     * Assumes init has already set app; called before that, this throws a NullPointerException.
     */
    private void log(String logstr, int t) {
        app.getLogger().addLog(logstr, t);
    }

    /**
     * Detaches the banner from the current container so it can be added again, possibly to a
     * different container, without the view already having a parent. Returns early when no banner
     * exists yet, leaving the container untouched.
     */
    private void removeBanner() {
        if (bannerAd == null) {
            return;
        }
        if (container.getChildCount() > 0) {
            if (bannerAd != null) {
                container.removeView(bannerAd);
            }
        }
        // Clears anything else left in the container, so after this it holds no children.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
    }

    /**
     * Creates the AdView and its listener only when none exists, or after destroying the old one
     * when rebuild is true. Does nothing without a container, and any exception is swallowed, so
     * bannerAd may still be null afterwards.
     */
    private void setupBanner(boolean rebuild) {
        try {
            if (container != null) {
                // With rebuild false, an existing banner is reused as is, which is why showBanner
                // can call this on every request.
                if (bannerAd != null && rebuild) {
                    bannerAd.destroy();
                    bannerAd = null;
                }
                if (bannerAd == null) {
                    // Built on the application context, so the view does not hold the activity
                    // itself and can move between containers in resumeBanner.
                    bannerAd = new AdView(activity.getApplicationContext());
                    bannerAd.setAdListener(new AdListener() {

                        @Override
                        public void onAdClosed() {
                            bannerState = BannerAdState.CLOSED;
                            bannerReady = false;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            bannerState = BannerAdState.FAILED_TO_LOAD;
                            // Hides the whole container on failure; onAdLoaded makes it visible
                            // again on the next successful fill.
                            container.setVisibility(View.GONE);
                            bannerReady = false;
                            reportEvent(AdType.B_BANER, AdState.B_NOT_FILLED);
                        }

                        @Override
                        public void onAdImpression() {
                            bannerState = BannerAdState.IMPRESSION;
                        }

                        @Override
                        public void onAdLoaded() {
                            bannerState = BannerAdState.LOADED;
                            bannerLoadCount++;
                            // The container is shown only after a fill, so an empty slot is not
                            // displayed while a request is pending.
                            container.setVisibility(View.VISIBLE);
                            bannerReady = true;
                            bannerLoadedTime = DateUtils.currentTimeMillis();
                            reportEvent(AdType.B_BANER, AdState.A_LOADED);
                        }

                        @Override
                        public void onAdOpened() {
                            bannerState = BannerAdState.OPENED;
                        }

                        @Override
                        public void onAdClicked() {
                            bannerState = BannerAdState.CLICKED;
                            bannerReady = false;
                        }

                    });
                    // Runs only for a newly created AdView, so size and unit id are applied once
                    // per view.
                    configureBanner();
                }
            } else {
                if (container != null) {
                    container.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * In test mode, registers the fixed test id plus the uppercased MD5 of this device's id as
     * test devices before building an ordinary request. Otherwise it builds a plain request.
     */
    private AdRequest buildAdRequest()  {
        AdRequest.Builder builder;
        if (testMode) {
            List<String> testDevices = new ArrayList<String>();
            testDevices.add("YOUR_TEST_DEVICE_ID");
            String deviceId = AppUtils.getDeviceId(activity.getApplicationContext());
            // The device id is hashed and uppercased to match the form of test device ids the SDK
            // expects.
            testDevices.add(md5(deviceId).toUpperCase());
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDevices)
                            .build();
            // setRequestConfiguration is global to the SDK, so it also affects interstitial
            // requests made later.
            MobileAds.setRequestConfiguration(configuration);
            builder = new AdRequest.Builder();
        } else {
            builder = new AdRequest.Builder();
        }
        return builder.build();
    }

    /**
     * Asks AdScheduler whether an interstitial is due under refreshInterval; if that call throws,
     * the exception is logged at level 3 and false is returned, which blocks the load.
     */
    private boolean isLoadScreen() {
        boolean result = false;
        try {
            result = AdScheduler.shouldShowAd(activity.getApplicationContext(), false, refreshInterval);
            log(result?"$is load screen T act.=":"$is load screen F act.=", 1);
        } catch (Exception e) {
            log("$Exception screen="+e.getMessage(), 3);
        }
        return result;
    }

    /**
     * Requests an interstitial only when AdScheduler allows it and the cooldown has passed. The
     * result arrives later through the callback, which sets screenAd on success or clears it on
     * failure. Exceptions are swallowed, so a failed attempt just leaves the previous state.
     */
    private void loadScreenAd() {
        try {
            if (!isLoadScreen()) {
                return;
            }
            // Example: a request 10 s ago gives 10000 <= 15000 and returns. Right after
            // construction, screenRequestTime is 0, so the first request always passes this check.
            if (DateUtils.currentTimeMillis() - screenRequestTime <= loadCooldown) {
                return;
            }
            AdRequest.Builder builder;
            if (testMode) {
                List<String> testDevices = new ArrayList<String>();
                testDevices.add("YOUR_TEST_DEVICE_ID");
                String deviceId = AppUtils.getDeviceId(activity.getApplicationContext());
                testDevices.add(md5(deviceId).toUpperCase());
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder()
                                .setTestDeviceIds(testDevices)
                                .build();
                MobileAds.setRequestConfiguration(configuration);
                builder = new AdRequest.Builder();
            } else {
                builder = new AdRequest.Builder();
            }
            AdRequest adRequest = builder.build();
            // Stamped before load so the cooldown also covers requests that fail or never call
            // back.
            screenRequestTime = DateUtils.currentTimeMillis();
            InterstitialAd.load(activity, "YOUR_SCREEN_AD_UNIT_ID", adRequest,
                    new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    screenAd = null;
                    screenState = ScreenAdState.FAILED_TO_LOAD;
                    reportEvent(AdType.C_SCREEN, AdState.B_NOT_FILLED);
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    screenAd = interstitialAd;
                    screenState = ScreenAdState.LOADED;
                    screenLoadCount ++;
                    screenLoadedTime = DateUtils.currentTimeMillis();
                    reportEvent(AdType.C_SCREEN, AdState.A_LOADED);
                }
            });
            // Reported and marked STARTED after load is issued; a callback that fires
            // synchronously would have its state overwritten by STARTED.
            reportEvent(AdType.C_SCREEN, AdState.D_LOAD);
            screenState = ScreenAdState.STARTED;
        } catch (Exception e) {
        }
    }


    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters. If MD5
     * is unavailable, it returns an empty string after printing the stack trace.
     */
    public final String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0..255. For example, byte -1 becomes
                // "ff", and byte 10 becomes "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Must be called before any other method, since all of them rely on activity and, through log,
     * on app. Any exception is swallowed, leaving later fields unset.
     */
    public void init(Activity activity, Display display, RelativeLayout rlAdContainer, boolean testMode, int sizeIndex) {
        try {
            this.app = (TMApplication)activity.getApplication();
            this.activity = activity;
            this.display = display;
            this.container = rlAdContainer; // may be null
            this.testMode = testMode;

            // Shortens the interstitial interval to one minute for every instance, because
            // refreshInterval is static.
            if (testMode) {
                refreshInterval = 60 * 1000; // 1 minute
            }

            // A sizeIndex of 0 rotates through the sizes on each init using the stored value: a
            // stored 1 gives 2, 2 gives 3, and 3 or more gives 1.
            if (sizeIndex == 0) { // rotate through the sizes
                PreferenceStore psh = new PreferenceStore(activity);
                int index = psh.getInt(PreferenceStore.KEY_ADMOB_BLS);
                if (index < 3) {
                    index++;
                } else {
                    index = 1;
                }
                bannerSize = index;
                // Saves the chosen size through AdScheduler so the next init continues the
                // rotation from it.
                AdScheduler.saveBannerSize(activity, bannerSize);
            } else {
                bannerSize = sizeIndex;
            }
            // Banner creation and the first interstitial load wait for the SDK initialization
            // callback rather than running here.
            initSdk();
            initTime = DateUtils.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Removes and destroys the banner and also drops any loaded interstitial. This happens only
     * when a banner exists; otherwise the method does nothing.
     */
    public void destroyBanner() {
        try {
            if (bannerAd != null) {
                removeBanner();
                bannerAd.destroy();
                bannerAd = null;
                // A later showScreenAd will then start a fresh load instead of showing the old
                // interstitial.
                clearScreenAd();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pairs with resumeBanner; it is a no-op when no banner has been built.
     */
    public void pauseBanner() {
        try {
            if (bannerAd != null) {
                bannerAd.pause();
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the activity or container differs from the stored one, the banner is detached from the
     * old container first, because removeBanner works on the current container field. It is then
     * re-requested in the new one, and finally the AdView is resumed.
     */
    public void resumeBanner(Activity activity_, RelativeLayout container_) {
        try {
            if ((activity != activity_) || (container != container_)) {
                removeBanner();
                activity = activity_;
                container = container_;
                showBanner(); // changed context
            }
            if (bannerAd != null) {
                bannerAd.resume();
            }
        } catch (Exception e) {
        }
    }

    // for reports
    public void setListener(AdEventListener l) {
        listener = l;
    }

    /**
     * Returns true only when a loaded interstitial existed and show was called; otherwise it
     * starts a load attempt and returns false, so the caller must try again later.
     */
    public boolean showScreenAd() {
        boolean result = false;
        try
        {
            if (screenAd != null) {
                result = true;
                screenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        screenState = ScreenAdState.DISMISSED_FULL_SCREEEN_CONTENT;
                        reportEvent(AdType.C_SCREEN, AdState.B_NOT_FILLED);
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) { // failed to show
                        screenAd = null;
                        screenState = ScreenAdState.FAILED_TO_SHOW_FULL_SCREEN_CONTENT;
                        reportEvent(AdType.C_SCREEN, AdState.B_NOT_FILLED);
                    }
                    // Clearing screenAd on open or on a failed show keeps the same ad from being
                    // shown twice and lets the next call load a new one.
                    @Override
                    public void onAdShowedFullScreenContent() {  // opened
                        screenAd = null;
                        screenState = ScreenAdState.OPENED;
                        screenShownTime = DateUtils.currentTimeMillis();
                        AdScheduler.markShown(activity);
                        reportEvent(AdType.C_SCREEN, AdState.C_SHOW_SCREEN);
                    }
                });
                // Showing uses the activity stored at init or at the last resumeBanner context
                // change.
                screenAd.show(activity);
                reportEvent(AdType.C_SCREEN, AdState.C_SHOW_SCREEN);
            } else {
                // Subject to AdScheduler and the cooldown, so this call may load nothing.
                loadScreenAd();
            }
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Writes one level-4 line with countdowns in seconds and the stored timestamps and counters.
     * It reads preferences through the stored activity.
     */
    public void logStats(Activity activity_) {

        // Seconds left of the request cooldown. For example, a request 5 s ago gives (15000 -
        // 5000) / 1000 = 10; once the cooldown has passed, the value is negative.
        String s1 = "sfl="+AppUtils.longToString((loadCooldown - (DateUtils.currentTimeMillis() - screenRequestTime))/1000);
        PreferenceStore psh = new PreferenceStore(activity);
        long lastScreenShown = psh.getLong(PreferenceStore.KEY_ADMOB_LS);
        // Countdown until refreshInterval has elapsed since the last-shown time stored in
        // preferences.
        String s1b = "ssa="+AppUtils.longToString((refreshInterval - (DateUtils.currentTimeMillis() - lastScreenShown))/1000);
        // The same countdown, but from this instance's in-memory screenShownTime, which stays 0
        // until an ad is shown here.
        String s2 = "sls="+AppUtils.longToString((refreshInterval - (DateUtils.currentTimeMillis() - screenShownTime))/1000);
        String s3b = "blf="+DateUtils.formatTime(bannerRequestTime)+",bll="+DateUtils.formatTime(bannerLoadedTime);
        String s3 = "slf="+DateUtils.formatTime(screenRequestTime)+",sll="+DateUtils.formatTime(screenLoadedTime)+",sls="+DateUtils.formatTime(screenShownTime);
        String s4 = "bcl="+AppUtils.longToString(bannerLoadCount)+",ccl="+AppUtils.longToString(screenLoadCount);
        log("$STAT="+s1+" "+s1b+" "+s2+" "+s3b+" "+s3+" "+s4,4);
    }

    /**
     * Each constant carries its own name as a label, which toString returns.
     */
    public enum BannerAdState {
        UNDEFINED("UNDEFINED"),
        STARTED("STARTED"),
        CLOSED("CLOSED"),
        FAILED_TO_LOAD("FAILED_TO_LOAD"),
        IMPRESSION("IMPRESSION"),
        OPENED("OPENED"),
        LOADED("LOADED"),
        CLICKED("CLICKED");

        private String label;

        BannerAdState(String value) {
            label = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Set by the interstitial load and show callbacks; read nowhere in this class except by being
     * assigned.
     */
    public enum ScreenAdState {
        UNDEFINED,
        STARTED,
        LOADED,
        FAILED_TO_LOAD,
        OPENED,
        DISMISSED_FULL_SCREEEN_CONTENT,
        FAILED_TO_SHOW_FULL_SCREEN_CONTENT,
    }

    /**
     * Receives every event passed to reportEvent, including loads, fills and shows of both ad
     * kinds.
     */
    public interface AdEventListener {
        void onAdEvent(AdType atype, AdState astate);
    }

    /**
     * Resets sdkInitialized and starts SDK initialization. The callback sets it true and then does
     * the banner setup, the banner request and the first interstitial attempt, in that order.
     */
    public void initSdk() {
        try {
            sdkInitialized = false;
            MobileAds.initialize(activity.getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    sdkInitialized = true;
                    // Creates the banner if none exists; showBanner repeats this as a no-op when
                    // the AdView is already there.
                    setupBanner(false);
                    showBanner();
                    loadScreenAd();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Only drops the reference to the loaded interstitial, so the next showScreenAd loads a new
     * one.
     */
    public void clearScreenAd() {
        if (screenAd != null) {
            try {
                screenAd = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Always reports true; no condition is checked.
     */
    public Boolean isEnabled() {
        return true;
    }

    /**
     * Requests a new banner into the current container; without a container it does nothing.
     */
    public void showBanner() {
        if (container == null) {
            return;
        }
        // Makes the banner if there is none yet (init had no container) or destroyBanner dropped it.
        setupBanner(false);
        bannerReady = false;
        bannerState = BannerAdState.STARTED;

        // Stored for the "blf" entry in logStats.
        bannerRequestTime = DateUtils.currentTimeMillis();
        AdRequest adRequest = buildAdRequest();
        // The container is emptied first so that addView does not fail on a view that already has
        // a parent.
        removeBanner();
        container.addView(bannerAd);
        // The fill result arrives through the listener built in setupBanner, which shows or hides
        // the container.
        bannerAd.loadAd(adRequest);
    }
}
