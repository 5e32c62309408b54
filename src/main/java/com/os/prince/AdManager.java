/*
 * Drives Google Mobile Ads banner, interstitial and rewarded video ads for a host that calls it
 * through UnityAdInterface lifecycle methods. It reports closes and rewards to an
 * AdManagerCallbacks and, for rewarded video, to Unity through UnitySendMessage. A context must be
 * set before onCreate, which builds the interstitial and rewarded objects; onStart then loads all
 * three kinds, onStop detaches the banner and interstitial listeners, and onDestroy releases the
 * banner and rewarded objects. Interstitials are gated by canShowInterstitialAd, which the
 * CountDownTimer built in setInterstitialAdTimeInterval turns on after each interval, and which
 * onStart and every interstitial close turn off again. Only the two boolean flags survive
 * parceling.
 */
package com.os.prince;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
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
import com.unity3d.player.UnityPlayer;

public class AdManager implements UnityPlayerActivity.UnityAdInterface,Parcelable {
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private boolean canShowInterstitialAd;
    /**
     * True from the start of a rewarded load until the listener reports loaded or failed; it keeps
     * loadRewardedVideoAd from issuing a second request in the meantime.
     */
    private boolean mIsRewardedVideoLoading;
    private Context context;
    private RewardedVideoAd mRewardedVideoAd;
    private UnityPlayer unityPlayer;
    private final Object mLock = new Object();
    private AdManagerCallbacks mAdCallback;
    private CountDownTimer mCountDownTimer;
    //constants
    public static final int BANNER = -5;
    public static final int INTERSTITIAL = -8;
    public static final int REWARDED = -13;

    public static final Creator<AdManager> CREATOR = new Creator<AdManager>() {
        @Override
        public AdManager createFromParcel(Parcel in) {
            return new AdManager(in);
        }

        @Override
        public AdManager[] newArray(int size) {
            return new AdManager[size];
        }
    };

    /**
     * Reads the two flags in the same order that writeToParcel writes them; the context, ad
     * objects and timer stay null, so setContext and onCreate must follow before any ad call.
     */
    public AdManager(Parcel in) {
        canShowInterstitialAd = in.readByte() != 0;
        mIsRewardedVideoLoading = in.readByte() != 0;
    }

    public AdManager(Context context) {
        this.context = context;
    }

    public AdManager() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (canShowInterstitialAd ? 1 : 0));
        dest.writeByte((byte) (mIsRewardedVideoLoading ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void onCreate() {
        Log.e("AdLog", "onCreate ==> context : "+context);
        // Needs a non-null context, so with the no-argument or Parcel constructor setContext must
        // come first or this line throws.
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_unit_id));
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener);
    }

    @Override
    public void onStart() {
        Log.e("AdLog","AdManager ====> onStart : loading ads");
        canShowInterstitialAd = false;
        Log.e("AdLog", "count down started");
        // The timer exists only after setInterstitialAdTimeInterval; start() counts the full
        // interval again, so no interstitial can show until that interval elapses.
        if (mCountDownTimer != null)
            mCountDownTimer.start();
        // Does nothing unless setAddView has supplied a banner view.
        loadBannerAd();
        loadInterstitialAd();
        //rewarded ad
        loadRewardedVideoAd();
    }

    public void onResume(){
        Log.e("AdLog","AdManager ====> onResume");
        if (mAdView != null)
            mAdView.resume();
    }

    public void onPause(){
        Log.e("AdLog","AdManager ====> onPause");
        if (mAdView != null){
            mAdView.pause();
        }
    }

    @Override
    public void onStop() {
        Log.e("AdLog", "AdManager ====> onStop : count down cancelled");
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        if (mAdView != null){
            mAdView.setAdListener(null);
        }
        // Detaches the interstitial listener, which onStart reattaches through loadInterstitialAd;
        // onCreate must have run first, because mInterstitialAd is created there.
        mInterstitialAd.setAdListener(null);
    }

    @Override
    public void onDestroy() {
        Log.e("AdLog", "AdManager ====> onDestroy");
        if (mAdView != null){
            mAdView.destroy();
        }
        mRewardedVideoAd.destroy(context);
        unityPlayer = null;
    }



    @Override
    public boolean showRewardedVideo() {
        Log.e("AdLog", "AdManager ====> showRewardedVideo called");
        boolean videoShown = false;
        // When no video is ready, the user sees a toast, a new load is requested and false is
        // returned.
        if (mRewardedVideoAd.isLoaded()) {
            Log.e("AdLog", "AdManager ====> showRewardedVideo called ad is loaded");
            mRewardedVideoAd.show();
            videoShown = true;
        } else {
            Log.e("AdLog", "AdManager ====> showRewardedVideo called ad is not loaded");
            Toast.makeText(context, R.string.failed_to_load_ad, Toast.LENGTH_SHORT).show();
            //try loading another
            loadRewardedVideoAd();
        }
        return videoShown;
    }

    private void loadBannerAd(){
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(mBannerAdListener);
            mAdView.loadAd(adRequest);
        }

    }

    private void loadInterstitialAd(){
        Log.e("CTLog","loadInterstitialAd called");
        // Skips the request while one is in flight or an ad is waiting, so overlapping calls do
        // not reload. The listener is set either way, so an ad loaded before onStop is heard.
        mInterstitialAd.setAdListener(mInterstitialAdListener);
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            Log.e("CTLog","should load another ad");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    public boolean showInterstitialAdIfTime(){
        Log.e("AdLog","AdManager ====> showInterstitialAdIfTime");
        boolean shown = false;
        // Shows the ad only when the interval has passed and an ad is ready; otherwise it starts a
        // load if none is in progress or waiting, and returns false.
        if (canShowInterstitialAd && mInterstitialAd != null && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
            shown = true;
        }
        else{
            if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
                //can load another ad
                loadInterstitialAd();
            }
        }
        return shown;
    }

    @Override
    public void setUnityPlayer(UnityPlayer unityPlayer) {
        this.unityPlayer = unityPlayer;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public void setInterstitialAdTimeInterval(long milliseconds) {
        Log.e("AdLog","setInterstitialAdTimeInterval");
        if (mCountDownTimer != null){
            mCountDownTimer.cancel();
        }
        // The interval and the tick step are equal, so the timer acts as a single delay: with
        // 60000, the flag turns true 60 s after start. The previous timer is cancelled first, so
        // only one timer can set the flag.
        mCountDownTimer = new CountDownTimer(milliseconds, milliseconds) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e("AdLog","setInterstitialAdTimeInterval ----> count down finished should show ad");
                canShowInterstitialAd = true;
            }
        };
        Log.e("AdLog", "setInterstitialAdTimeInterval ----> count down started");
        mCountDownTimer.start();
    }

    public void setAddView(AdView mAdView) {
        Log.e("AdLog","AdManager ====> setAddView");
        this.mAdView = mAdView;
    }
    private void loadRewardedVideoAd() {
        Log.e("AdLog","AdManager ====> loadRewardedVideoAd called");
        // The check and the set of the loading flag run under the lock so that two callers cannot
        // both start a request; the listener clears the flag outside the lock.
        synchronized (mLock) {
            if (!mIsRewardedVideoLoading && !mRewardedVideoAd.isLoaded()) {
                mIsRewardedVideoLoading = true;
                AdRequest adRequest = new AdRequest.Builder().build();
                Log.e("AdLog", "AdManager ====> loading ad...");
                mRewardedVideoAd.loadAd(context.getString(R.string.rewarded_interstitial_ad_unit_id), adRequest);
            }
        }
    }

    public void setAdManagerCallbacks(AdManagerCallbacks callbacks) {
        Log.e("AdLog","AdManager setAdManagerCallbacks called");
        mAdCallback = callbacks;
    }

    private AdListener mInterstitialAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Closing restarts the cycle: the flag drops, the timer counts a full interval again,
            // and the next interstitial starts loading before the callback fires.
            canShowInterstitialAd = false;
            Log.e("AdLog","AdManager ====> onAdclosed : starting countdown timer");
            if (mCountDownTimer != null)
                mCountDownTimer.start();
            loadInterstitialAd();
            if (mAdCallback != null)
                mAdCallback.onAdClosed(INTERSTITIAL);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // A failed load is only logged; the next attempt comes from showInterstitialAdIfTime,
            // onStart or a close.
            Log.e("CTLog","onAdFailedToLoad : errorCode : "+ i);
            super.onAdFailedToLoad(i);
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
            // Reports BANNER, the only event this listener passes on.
            if (mAdCallback != null)
                mAdCallback.onAdClosed(BANNER);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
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
            Log.e("AdLog", "onRewardedVideoAdLoaded");
            // Clearing the flag lets a later loadRewardedVideoAd call request another video once
            // this one is used.
            mIsRewardedVideoLoading = false;
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.e("AdLog", "onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoStarted() {
            Log.e("AdLog", "onRewardedVideoStarted");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // The next video starts loading before anyone is notified, so one may be ready by the
            // next showRewardedVideo call.
            Log.e("AdLog", "onRewardedVideoAdClosed");
            //load ad again
            loadRewardedVideoAd();
            if (mAdCallback != null)
                mAdCallback.onAdClosed(REWARDED);
            // UnitySendMessage is static; unityPlayer only gates the call, which sends method
            // chAdsRevive to object ads with a string naming the event.
            if (unityPlayer != null) {
                //call implementation of game related event to be done on video ad dismiss
                UnityPlayer.UnitySendMessage("ads", "chAdsRevive", "onAdClosed");
            }
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.e("AdLog", "onRewarded");
            if (mAdCallback != null)
                mAdCallback.onRewarded(rewardItem);
            // Uses the same Unity object and method as the close event, so the game tells the two
            // apart by the argument string.
            if (unityPlayer != null) {
                //call implementation of game related event to be done on getting the reward
                UnityPlayer.UnitySendMessage("ads", "chAdsRevive", "onRewarded");
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Log.e("AdLog", "onRewardedVideoAdLeftApplication");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            Log.e("AdLog", "onRewardedVideoAdFailedToLoad errorCode : " + i);
            // A failure only clears the flag; nothing retries until showRewardedVideo or onStart
            // calls loadRewardedVideoAd again.
            mIsRewardedVideoLoading = false;
        }
    };
    /**
     * onAdClosed receives BANNER, INTERSTITIAL or REWARDED, and onRewarded receives the reward
     * item from the rewarded video.
     */
    public interface AdManagerCallbacks{
        void onAdClosed(int id);
        void onRewarded(RewardItem rewardItem);
    }
}
