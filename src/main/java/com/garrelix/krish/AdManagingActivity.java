/*
 * Base activity that runs a banner, an interstitial and a rewarded video ad, and passes their
 * close and reward events to one AdActivityCallbacks. Each onStart resets the interstitial gate,
 * restarts the countdown and requests all three ads. An interstitial can show only after the
 * countdown finishes. Closing one clears the gate, restarts the countdown and loads the next ad.
 * The rewarded ad reloads after each close, and a loading flag held under a lock stops duplicate
 * requests. setInterstitialAdTimeInterval must run before onStart, because onStart and onStop use
 * the timer it creates. setAddView must also run before onStart for the banner to load.
 */
package com.garrelix.krish;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Map;

public abstract class AdManagingActivity extends AppCompatActivity {
    
    /**
     * Negative codes passed to AdActivityCallbacks.onAdClosed to say which kind of ad closed.
     */
    public static final int BANNER = -5;
    public static final int INTERSTITIAL = -8;
    public static final int REWARDED = -13;
    
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private RewardedVideoAd mRewardedVideoAd;
    
    
    /**
     * Set true only by the countdown's onFinish and cleared on every onStart and interstitial
     * close, so at most one interstitial shows per finished interval.
     */
    private boolean canShowInterstitialAd;
    
    /**
     * True while a rewarded request is pending. The loaded and failed callbacks clear it.
     */
    private boolean mIsRewardedVideoLoading;
    
    /**
     * Makes the check and set of mIsRewardedVideoLoading in loadRewardedVideoAd one step.
     */
    private final Object mLock = new Object();
    
    private AdActivityCallbacks mAdCallback;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener);
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.e("AdLog", "onStart ---- loading ads");
        
        // Each start waits a full interval before an interstitial may show, even if the previous
        // interval had finished.
        canShowInterstitialAd = false;
        
        Log.e("CTLog", "count down started");
        // The timer exists only after setInterstitialAdTimeInterval. start() restarts it from the
        // full duration.
        mCountDownTimer.start();
        loadBannerAd();
        loadInterstitialAd();
        loadRewardedVideoAd();
        
        
    }
    
    private AdListener mInterstitialAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
    
            // Closing starts a fresh interval. With an interval of 60000 ms, the next interstitial
            // can show no sooner than a minute after this close, and only once the new ad has
            // loaded.
            canShowInterstitialAd = false;
            
            Log.e("CTLog", "onAdclosed ----> starting countdown timer");
            mCountDownTimer.start();
            loadInterstitialAd();
            
            if (mAdCallback != null) {
                mAdCallback.onAdClosed(INTERSTITIAL);
            }
        }
        
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.e("CTLog", "onAdFailedToLoad : errorCode : " + errorCode);
            super.onAdFailedToLoad(errorCode);
        }
        
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }
        
        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
        
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    };
    
    
    private AdListener mBannerAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (mAdCallback != null) {
                mAdCallback.onAdClosed(BANNER);
            }
        }
        
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }
        
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }
        
        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
        
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    };
    
    private RewardedVideoAdListener mRewardedVideoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            Log.e("RewardAd", "onRewardedVideoAdLoaded");
            // Clearing the flag lets a later load request go ahead once this ad has been shown.
            mIsRewardedVideoLoading = false;
        }
        
        @Override
        public void onRewardedVideoAdOpened() {
            Log.e("RewardAd", "onRewardedVideoAdOpened");
        }
        
        @Override
        public void onRewardedVideoStarted() {
            Log.e("RewardAd", "onRewardedVideoStarted");
        }
        
        @Override
        public void onRewardedVideoAdClosed() {
            Log.e("RewardAd", "onRewardedVideoAdClosed");
            // A shown rewarded ad is used up, so the next one is requested at once.
            loadRewardedVideoAd();
            if (mAdCallback != null) {
                mAdCallback.onAdClosed(REWARDED);
            }
        }
        
        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.e("RewardAd", "onRewarded");
            if (mAdCallback != null) {
                mAdCallback.onRewarded(rewardItem);
            }
        }
        
        @Override
        public void onRewardedVideoAdLeftApplication() {
            Log.e("RewardAd", "onRewardedVideoAdLeftApplication");
        }
        
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Log.e("RewardAd", "onRewardedVideoAdFailedToLoad errorCode : " + errorCode);
            // If the flag stayed set after a failure, every later load request would be skipped.
            mIsRewardedVideoLoading = false;
        }
    };
    
    private CountDownTimer mCountDownTimer;
    
    private void loadRewardedVideoAd() {
        Log.e("AdLog", "loadRewardedVideoAd");
        synchronized (mLock) {
            // No request is made while one is pending or while an ad is already waiting to be
            // shown.
            if (!mIsRewardedVideoLoading && !mRewardedVideoAd.isLoaded()) {
                mIsRewardedVideoLoading = true;
                AdRequest adRequest = new AdRequest.Builder().build();
                mRewardedVideoAd.loadAd(getString(R.string.rewarded_interstitial_ad_unit_id), adRequest);
            }
        }
    }
    
    /**
     * If no ad is ready, a toast tells the user and a load starts for the next try.
     */
    public void showRewardedVideo() {
        if (mRewardedVideoAd.isLoaded()) {
            Log.e("RewardedTag", "showRewardedVideo called ad is loaded");
            mRewardedVideoAd.show();
        } else {
            Log.e("RewardedTag", "showRewardedVideo called ad is not loaded");
            Toast.makeText(this, R.string.failed_to_load_ad, Toast.LENGTH_SHORT).show();
            loadRewardedVideoAd();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    
    @Override
    public void onPause() {
        // The banner is paused before the activity's own pause handling runs.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.e("CTLog", "count down cancelled");
        // Cancelling stops onFinish from opening the gate while stopped. The listeners are removed
        // here, and loadBannerAd and loadInterstitialAd attach them again on the next start.
        mCountDownTimer.cancel();
        if (mAdView != null) {
            mAdView.setAdListener(null);
        }
        mInterstitialAd.setAdListener(null);
    }
    
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }
    
    /**
     * Sets the interval after which an interstitial ad may be shown.
     *
     * @param milliseconds the time interval in milliseconds
     */
    public void setInterstitialAdTimeInterval(long milliseconds) {
        // The old timer is cancelled so its onFinish cannot open the gate on the old schedule.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // The tick interval equals the total time, so the countdown has no useful ticks and only
        // onFinish matters.
        mCountDownTimer = new CountDownTimer(milliseconds, milliseconds) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing
            }
            
            @Override
            public void onFinish() {
                Log.e("CTLog", "setInterstitialAdTimeInterval ----> count down finished should show ad");
                canShowInterstitialAd = true;
            }
        };
        Log.e("CTLog", "setInterstitialAdTimeInterval ----> count down started");
        // The countdown runs from this call, and the next onStart restarts it from the full time.
        mCountDownTimer.start();
    }
    
    private void loadInterstitialAd() {
        Log.e("CTLog", "loadInterstitialAd called");
        // The listener is set first, so an ad loaded before a stop is heard again, and before
        // loadAd so that the load callbacks are received.
        mInterstitialAd.setAdListener(mInterstitialAdListener);
        // Repeated calls never replace a ready ad or stack a second request.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            Log.e("CTLog", "should load another ad");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
    
    /**
     * Show an interstitial ad if time interval expired.
     */
    public void showInterstitialAdIfTime() {
        // Shows only when the interval has passed and an ad is ready. If no ad is ready or
        // loading, it starts a load. If an ad is ready but the interval is still running, the call
        // does nothing.
        if (canShowInterstitialAd && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            loadInterstitialAd();
        }
    }
    
    private void loadBannerAd() {
        // The banner is handled only if setAddView ran before onStart.
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(mBannerAdListener);
            mAdView.loadAd(adRequest);
        }
    }
    
    /**
     * Adds the AdView for automatic banner handling.
     *
     * @param adView the adView
     */
    public void setAddView(AdView adView) {
        // onResume, onPause and onDestroy also act on this view, but it is loaded only from
        // onStart.
        mAdView = adView;
    }
    
    public void setAdActivityCallback(AdActivityCallbacks callback) {
        mAdCallback = callback;
    }
    
    /**
     * Receives ad close events, tagged with BANNER, INTERSTITIAL or REWARDED, and reward items
     * from the rewarded video listener.
     */
    public interface AdActivityCallbacks {
        void onAdClosed(int adType);
        
        void onRewarded(RewardItem rewardItem);
        
        void onRewarded(Map<Object, Object> map);
    }
}
