/*
 * An Application that counts started activities to report foreground and background changes, and
 * that drives an app-open ad around MainActivity. On the first MainActivity start it shows the
 * loading indicator, starts a 15 s timer and requests consent; the ads SDK is then initialized
 * whether consent succeeds or fails, and once the SDK is marked initialized, later starts go
 * straight to showAppOpenAdIfDue. An ad is tried only when more than three minutes have passed
 * since the time saved by the last shown ad. The ad callbacks hide the indicator and call
 * onAppOpenAdFinished. The inner AppOpenAdManager loads an ad, treats it as fresh for four hours,
 * and shows it. If the timer expires first, the next show is skipped.
 */
package com.rennenia.gpsdata;

import locationRequest.LocaleHelper;

import prefs.AppPrefs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rennenia.gpsdata.activities.MainActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import consent.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import consent.UserMessagingPlatform;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GpsApp extends Application implements Application.ActivityLifecycleCallbacks {
    private AppOpenAdManager appOpenAdManager;
    /**
     * Set only by onAdsInitialized. After a consent error it stays false, so the next MainActivity
     * start goes through consent again.
     */
    private final AtomicBoolean adInitialized = new AtomicBoolean(false);

    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }

    public interface AdCallback {
        void onAdDismissed();
        void onAdFailed();
        void onAdShown();
    }

    // Inner class for ad management
    private class AppOpenAdManager {
        private AppOpenAd ad = null;
        private boolean isLoading = false;
        private boolean isShowing = false;
        /**
         * Set by the timer's onFinish when the 15 s wait runs out; the next showAd keeps the ad
         * unshown and clears this flag.
         */
        private boolean skipNextShow = false;
        /**
         * Milliseconds since the epoch at the last successful load; 0 until an ad has loaded.
         */
        private long loadTime = 0L;
        private final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

        /**
         * Example: for 4 hours the limit is 4 × 3,600,000 = 14,400,000 ms, so an ad loaded
         * 14,400,001 ms ago counts as stale.
         */
        private boolean wasLoadedWithinHours(long hours) {
            return (new Date().getTime() - loadTime) < (hours * 60 * 60 * 1000);
        }

        private void loadAd(final Context context) {
            // Returns early while a load is running or a fresh ad is cached, so repeated loadAd
            // calls start no second request.
            if (isLoading || isAdAvailable()) return;

            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, AD_UNIT_ID, request,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            // AppOpenAdManager.this is needed because the callback's parameter
                            // named ad hides the field.
                            AppOpenAdManager.this.ad = ad;
                            isLoading = false;
                            loadTime = new Date().getTime();
                            Log.d("AppOpenAdManager", "onAdLoaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoading = false;
                            Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    });
        }

        private boolean isAdAvailable() {
            return ad != null && wasLoadedWithinHours(4);
        }

        private void showAd(final Activity activity, final AdCallback callback) {
            if (isShowing) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                callback.onAdFailed();
                return;
            }

            if (!isAdAvailable()) {
                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");
                callback.onAdFailed();
                // Starts a background load so that a later call can find an ad ready.
                loadAd(currentActivity);
                return;
            }

            Log.d("AppOpenAdManager", "Will show ad.");
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // A shown ad cannot be reused, so the field is cleared and a replacement load
                    // begins.
                    ad = null;
                    isShowing = false;
                    Log.d("AppOpenAdManager", "onAdDismissedFullScreenContent.");
                    callback.onAdDismissed();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    ad = null;
                    isShowing = false;
                    Log.d("AppOpenAdManager", "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                    callback.onAdFailed();
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    // This timestamp is the one that every three-minute check in GpsApp compares
                    // against.
                    prefs.edit().putLong("last_interstitial_time", System.currentTimeMillis()).apply();
                    callback.onAdShown();
                }
            });

            // When the 15 s timer has already expired, the ad is kept for later but not shown, and
            // the flag is cleared. onAdFailed then ends the caller's ad step.
            isShowing = true;
            if (!skipNextShow) {
                ad.show(activity);
            }
            else {
                skipNextShow = false;
                isShowing = false;
                callback.onAdFailed();
            }
        }

        public void loadAndShow(final Activity activity, final AdCallback callback) {
            if (isAdAvailable()) {
                showAd(activity, callback);
            } else {
                // This path does not check isLoading. Its own callback shows the ad as soon as it
                // arrives, and a failed load reaches the caller as onAdFailed.
                isLoading = true;
                AdRequest request = new AdRequest.Builder().build();
                AppOpenAd.load(activity, AD_UNIT_ID, request,
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdLoaded(AppOpenAd appOpenAd) {
                                ad = appOpenAd;
                                isLoading = false;
                                loadTime = new Date().getTime();
                                showAd(activity, callback);
                                Log.d("AppOpenAdManager", "onAdLoaded.");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                isLoading = false;
                                callback.onAdFailed();
                                Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                            }
                        });
            }
        }

        public void setSkipNextShow(boolean skipNextShow) {
            this.skipNextShow = skipNextShow;
        }
    }

    private void requestConsent(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GpsApp.this);
        // Both outcomes lead to SDK initialization, but only the success branch goes through
        // onAdsInitialized, which marks ads as initialized.
        consentInformation.requestConsentInfoUpdate(
            activity, params,
            () -> initializeAds(prefs),
            e -> initializeAdsOnConsentError(prefs, e)
                        );
    }

    private void onAdsInitialized(SharedPreferences prefs, InitializationStatus status) {
        // Math.abs stops a saved time that is later than now from blocking ads. Example: a last
        // show 200,000 ms ago exceeds 180,000 ms, so an ad is tried. At 100,000 ms, MainActivity
        // instead hides the indicator, the timer is cancelled and the ad step ends.
        if (Math.abs(System.currentTimeMillis() - prefs.getLong("last_interstitial_time", 0))
                > 3L * 60 * 1000) { // 3 minutes
            showAppOpenAdIfDue();
        } else if (currentActivity != null && currentActivity instanceof MainActivity) {
            ((MainActivity) currentActivity).hideLoadingIndicator();
            cancelTimer();
            ((MainActivity) currentActivity).onAppOpenAdFinished();
        }
        adInitialized.set(true);
    }

    private void initializeAds(SharedPreferences prefs) {
        MobileAds.initialize(GpsApp.this, status -> onAdsInitialized(prefs, status));
    }

    /**
     * Makes the same decision as onAdsInitialized but leaves adInitialized false.
     */
    private void onAdsInitializedFallback(SharedPreferences prefs, InitializationStatus status) {
        if (Math.abs(System.currentTimeMillis() - prefs.getLong("last_interstitial_time", 0))
                > 3L * 60 * 1000) {
            showAppOpenAdIfDue();
        } else if (currentActivity != null && currentActivity instanceof MainActivity) {
            ((MainActivity) currentActivity).hideLoadingIndicator();
            cancelTimer();
            ((MainActivity) currentActivity).onAppOpenAdFinished();
        }
    }

    private void initializeAdsOnConsentError(SharedPreferences prefs, FormError e) {
        MobileAds.initialize(GpsApp.this, status -> onAdsInitializedFallback(prefs, status));
    }

    private ForegroundListener foregroundListener = null;
    private CountDownTimer interstitialTimer;
    /**
     * Counts activities that have started and not yet stopped; moving between 0 and 1 marks the
     * foreground and background changes.
     */
    private int startedActivityCount = 0;
    /**
     * Records whether the last stopped activity was being recreated for a configuration change, so
     * that its restart does not report a new foreground.
     */
    private boolean changingConfigurations = false;
    /**
     * Holds only a MainActivity. It is set when one starts and cleared when that same activity is
     * destroyed.
     */
    private Activity currentActivity;
    private boolean adsEnabled = true; // Switch for showing ads when an activity starts

    public GpsApp() { }

    public void cancelTimer() {
        if(interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }
    }

    public void startTimer() {
        // An already running timer is kept, so a second call does not restart the 15 s count.
        if(interstitialTimer != null)
            return;
        // Runs 15,000 ms in all, with 1,000 ms ticks that do nothing; only onFinish acts.
        interstitialTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                cancelTimer();
                // An ad that arrives after this point is kept but not shown.
                appOpenAdManager.setSkipNextShow(true);
                if(currentActivity != null && currentActivity instanceof MainActivity)
                    ((MainActivity) currentActivity).hideLoadingIndicator();
            }
        };
        interstitialTimer.start();
    }

    public void applyLocale() {
        String localeStr = AppPrefs.getPreferences(this).getString("locale", "none");
        // The stored value "none" means the locale is left as it is; the language itself is then
        // read through AppPrefs.getLocale.
        if (!localeStr.equals("none")) {
            Locale loc = new Locale(AppPrefs.getLocale(this));
            LocaleHelper.setLocale(loc);
            LocaleHelper.updateConfiguration(this, getBaseContext().getResources().getConfiguration());
        }
    }

    public void setForegroundListener(ForegroundListener listener) {
        this.foregroundListener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        // Incrementing first and comparing with 1 means only a start from zero started activities
        // reports onForeground, and the flag excludes restarts caused by a configuration change.
        if (++startedActivityCount == 1 && !changingConfigurations) {
            if (foregroundListener != null) {
                foregroundListener.onForeground();
            }
        }

        // Update current activity reference for ads
        if (activity instanceof MainActivity) {
            currentActivity = activity;
        }

        // Initialize Google Mobile Ads SDK if not already done
        if (!AppPrefs.isAdFree(this) && adsEnabled && currentActivity != null && currentActivity instanceof MainActivity) {
            if (!adInitialized.get()) {
                // Show loading indicator
                ((MainActivity) currentActivity).showLoadingIndicator();
                startTimer(); // Start timer for ad initialization
                requestConsent(currentActivity);
            } else {
                showAppOpenAdIfDue();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the decrement so that both the check below and the next onActivityStarted
        // see this stop's value.
        changingConfigurations = activity.isChangingConfigurations();
        if (--startedActivityCount == 0 && !changingConfigurations) {
            if (foregroundListener != null) {
                foregroundListener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked MainActivity clears the reference; other activities being destroyed
        // leave it in place.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any activity starts, lets the counter see every start and stop.
        registerActivityLifecycleCallbacks(this);
        applyLocale();

        // Initialize ad manager
        appOpenAdManager = new AppOpenAdManager();
    }

    public void setAdsEnabled(boolean enabled) {
        this.adsEnabled = enabled;
    }

    public void showAppOpenAdIfDue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the same three-minute window as onAdsInitialized, measured from the time saved when
        // an ad was last shown.
        if (Math.abs(System.currentTimeMillis() - prefs.getLong("last_interstitial_time", 0))
                > 3L * 60 * 1000) { // 3 minutes
            if (currentActivity == null || !(currentActivity instanceof MainActivity)) {
                return;
            }
            // Show loading indicator
            ((MainActivity) currentActivity).showLoadingIndicator();
            // Start timer for ad loading as its async operation
            startTimer();
            // Clears any skip left over from an earlier timeout so that this attempt can show.
            appOpenAdManager.setSkipNextShow(false);
            appOpenAdManager.loadAndShow(currentActivity,
                    new AdCallback() {
                        @Override
                        public void onAdDismissed() {
                            // Hide loading indicator after ad is dismissed in main activity
                            if (currentActivity != null && currentActivity instanceof MainActivity) {
                                ((MainActivity) currentActivity).hideLoadingIndicator();
                                // release the timer
                                cancelTimer();
                                ((MainActivity) currentActivity).onAppOpenAdFinished();
                            }
                        }

                        @Override
                        public void onAdFailed() {
                            // Hide loading indicator if ad fails in main activity
                            if (currentActivity != null && currentActivity instanceof MainActivity) {
                                ((MainActivity) currentActivity).hideLoadingIndicator();
                                // release the timer
                                cancelTimer();
                                ((MainActivity) currentActivity).onAppOpenAdFinished();
                            }
                        }

                        @Override
                        public void onAdShown() {
                            // Stops the timer once the ad is on screen, so its expiry cannot hide
                            // the indicator or mark the next show to be skipped.
                            cancelTimer();
                        }
                    });
        } else {
            // Inside the window, MainActivity is told the ad step is over, unless an ad is already
            // on screen and its own callbacks will report the end.
            if (!appOpenAdManager.isShowing &&
                    currentActivity != null && currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).onAppOpenAdFinished();
            }
        }
    }
}
