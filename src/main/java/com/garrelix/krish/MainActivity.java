/*
 * Drives an animated character across three scenes (main room, bath, kitchen). The character
 * reacts to taps on body zones, food dragged to its mouth, button presses and microphone input,
 * and the activity also tracks daily bath and hunger chores, outfits, a coin balance, purchases
 * and ads. Touches and buttons call startAnimation, which claims the shared state through
 * testAndSetState and starts an AnimationThread; that thread posts numbered drawable frames to the
 * canvas every 80 ms, and its final resting frame returns the state to DEFAULT and, in the main
 * scene, restarts the idle loop and the delayed recorder start. pause stops loops, threads, sound
 * and listening and marks the state INTERRUPTED, and resume turns it back to DEFAULT. Two
 * SharedPreferences files persist chores, ownership flags, the listening threshold and the coin
 * count.
 */
package com.garrelix.krish;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.krish.util.AppConst;
import com.garrelix.krish.util.IabHelper;
import com.garrelix.krish.util.IabResult;
import com.garrelix.krish.util.Inventory;
import com.garrelix.krish.util.PermissionHelper;
import com.garrelix.krish.util.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.os.prince.AdManager;
import com.os.prince.UnityPlayerActivity;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements AdManager.AdManagerCallbacks so the ad manager can report a rewarded video back here;
 * onRewarded records the unlock time, and onAdClosed does nothing.
 */
public class MainActivity extends AppCompatActivity implements AdManager.AdManagerCallbacks {

    /**
     * Scene ids stored in sceneNo and switched on throughout. MAIN is the room with the menu
     * buttons, BATH has the soap button and KITCHEN has the food scroll.
     */
    private static final int MAIN = 0;
    private static final int BATH = 1;
    private static final int KITCHEN = 2;

    /**
     * Only some values are written in the code shown. DEFAULT means idle, RUNNING is claimed by
     * startAnimation and released by AnimationThread, INTERRUPTED is set by pause, and talk's
     * completion handler only acts while the state is TALK.
     */
    public  enum State{DEFAULT, TALK, LISTEN, RUNNING, BLINK, INTERRUPTED};
    /**
     * Volatile because it is read directly on the UI thread and from AnimationThread, in addition
     * to the synchronized getState and testAndSetState.
     */
    private volatile State state = State.DEFAULT;
    /**
     * Food views dropped successfully in the kitchen, kept hidden until hideCurrentScene makes
     * them visible again on leaving the kitchen.
     */
    LinkedList<ImageView> eatenFoods = new LinkedList<ImageView>();

    /**
     * Set by onRestart and cleared by onStop, so onStart reloads the coin count only when the
     * activity returns from being stopped, not on its first start.
     */
    private boolean restart = false;
    /**
     * Outfit index 0 to 3. Every switch on it picks the matching drawable set, such as
     * scene_main_d2 for 2. It is volatile because AnimationThread reads it off the UI thread.
     */
    private volatile int dressNo = 0;
    private int sceneNo = MAIN;
    /**
     * False once "ad_free" is stored. It hides the banner and lets the premium animation play
     * without the purchase-or-video dialog.
     */
    private boolean showAd = true;
    /**
     * True while the soap layer is shown in the bath. The next soap tap then plays the removal
     * animation, and bath splashes are skipped.
     */
    private boolean soapApplied = false;
    /**
     * Alternates the diamond button: 0 plays the rotate animation and moves to 1; 1 offers or
     * plays the premium punch, which moves it back to 0.
     */
    private int diamondAnimNo = 0;
    /**
     * True once the mouth-open animation has started during a kitchen drag. It makes
     * AnimationThread end on the open-mouth resting image and stops the drag listener from
     * restarting the animation on every move.
     */
    private boolean mouthopen=false;
    private ImageView curDragView = null;
    /**
     * Time in milliseconds of the last rewarded video, also stored under "AnimUnlockTime"; 0 means
     * none has been recorded.
     */
    private long animUnlockTime = 0;
    private float downX, upX, upY;
    /**
     * Set by the permission listener and read once by the next recorder thread, which passes it to
     * AudioRecorder.getInstance and then clears it.
     */
    private volatile boolean reInitializeRecorder = false;
    /**
     * True while a rewarded video from the last ANIM_UNLOCK_TIME_THRESHOLD still unlocks the
     * premium animation. onStart recomputes it and onStop clears it.
     */
    private boolean rewardedFromAdd = false;

    /**
     * Daily chores loaded or set by onCreate. While either is true, the main scene refuses
     * animations, dress changes and the idle loop, and shows a routine dialog instead.
     */
    private boolean needBath, isHungry;

    private Resources resource;
    private MediaPlayer mediaPlayer;
    private Thread animThread, recorderThread;
    private Runnable recorderStarter;
    private AnimationDrawable frameAnimation;
    private AudioRecorder recorder;

    /**
     * Scale factors that map a 240 by 320 design grid onto screen pixels, used for the touch zones
     * and the eating zone.
     */
    private float screenWidth, screenHeight;
    private float topY, leftX;

    /**
     * listeningThreshold mirrors "recorderThreshold" and the value given to
     * AudioRecorder.setThreshold; currency mirrors "SecondaryCoins" in gamePreference.
     */
    private int listeningThreshold, currency;
    /**
     * Bit mask of bought foods, bit 0 for fried chicken up to bit 17 for watermelon, read from
     * "UnlockedFoods".
     */
    private int unlockedFoods;
    /**
     * SKU whose purchase-or-video dialog was shown last; the dialog's onPurchase sends it as
     * PurchaseSKU.
     */
    private  String currentPremiumAnimation;

    private DailyRoutineDialog dailyRoutineDialog;

    private RateAppDialog rateAppDialog;

    private IabHelper mIabHelper;
    private AdManager adManager;

    private ImageView canvas;
    private TextView currencyCounter;

    private ImageButton sc3Sc2TransitBtn;
    private ImageButton sc2Sc3TransitBtn;
    private ImageButton sc1Sc2TransitBtn;
    private ImageButton sc2Sc1TransitBtn;
    private ImageButton sc3Sc1TransitBtn;

    private ImageButton sc1DiamondBtn;
    private ImageButton sc1DressBtn;
    private ImageButton sc1FoodBtn;
    private ImageButton sc1AppInfoBtn;
    private ImageButton sc1RecorderBtn;
    private ImageButton sc1DiamondBuyBtn;

    private ImageButton sc1RunGameBtn;
    private ImageButton sc1FlyGameBtn;

    private HorizontalScrollView sc3Scroll;
    private RelativeLayout sc1AppInfoView;

    private LinearLayout sc1RecorderThreshold;
    private LinearLayout sc1DressMenu;
    private AppCompatSeekBar recorderThresholdSeekBar;

    private ImageButton sc2SoapBtn;

    private PermissionHelper permissionHelper;

    private AdView mAdView;

    /**
     * preference holds the app's own flags (chores, dresses, ad_free, threshold, rating).
     * gamePreference is the "com.garrelix.krish" file that holds the coin count under
     * "SecondaryCoins".
     */
    SharedPreferences preference;
    SharedPreferences gamePreference;

    /**
     * Attached only to locked foods by setupFoodItems. It opens PurchaseActivity with a cost of
     * 200 and passes the food's drawable id from its tag as PurchaseId, or 0 when the view has no
     * tag.
     */
    private View.OnClickListener foodPurchaseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent foodPurchaseIntent = new Intent(MainActivity.this, PurchaseActivity.class);
            foodPurchaseIntent.putExtra("currency",currency);
            foodPurchaseIntent.putExtra("cost",200);
            foodPurchaseIntent.putExtra("ViewId", v.getId());
            foodPurchaseIntent.putExtra("UnlockedFoods", unlockedFoods);
            foodPurchaseIntent.putExtra("PurchaseCategory", AppConst.PurchaseCategory.FOOD);
            Integer dr = (Integer) v.getTag();
            foodPurchaseIntent.putExtra("PurchaseId",(dr==null)?0:dr.intValue());
            // The same request code as the other purchases, so onActivityResult uses ViewId to
            // tell the food apart from a dress.
            startActivityForResult(foodPurchaseIntent, AppConst.PURCHASE_REQ_CODE);
        }
    };

    /**
     * A result with a null permissions array makes the next recorder start ask
     * AudioRecorder.getInstance to reinitialize; other results are ignored here.
     */
    PermissionHelper.OnPermissionResultListener permissionResultListener = new PermissionHelper.OnPermissionResultListener() {
        @Override
        public void onPermissionResult(String[] permissions, boolean[] results) {
            if(permissions == null){
                reInitializeRecorder = true;
            }
        }
    };

    /**
     * Saves the microphone threshold only when a drag on the bar ends, not on every progress step.
     */
    SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener() {

        // This initializer runs when the activity object is constructed, before onCreate loads the
        // saved threshold, so it holds 0; each touch therefore starts from the bar's progress.
        private int currentProgress = listeningThreshold;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser)
                currentProgress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            currentProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing is written when the bar is released at the value already in use.
            if(currentProgress != listeningThreshold){
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt("recorderThreshold", currentProgress);
                // The in-memory threshold and AudioRecorder change only after the preference write
                // succeeds, so memory and storage stay equal; a failed write leaves the old
                // threshold and shows a toast.
                if(editor.commit()){
                    listeningThreshold = currentProgress;
                    AudioRecorder.setThreshold(listeningThreshold);
                }
                else{
                    Toast.makeText(MainActivity.this, R.string.failed_to_change_audio_threshold, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Background thread for one tap animation. It shows frames named resourceName plus 1 to
     * frameCount, then a resting image for the current scene and dress. Either the resting frame
     * ends RUNNING and restarts idle behaviour, or an interrupt shows a resting image.
     */
    class AnimationThread extends Thread{

        int frameCount, resourceId, soundId;
        String resourceName;
        Thread currentThread;

        public AnimationThread(int frameCount, String resourceName, int soundResourceId) {
            this.frameCount = frameCount;
            this.resourceName = resourceName;
            soundId = soundResourceId;
        }

        @Override
        public void run() {
            // Kept so the loop can test the interrupt flag that pause and a forced startAnimation
            // set through animThread.interrupt.
            currentThread = Thread.currentThread();
            try{
                int i = 1;
                // The loop runs frameCount plus one steps. An interrupt during Thread.sleep jumps
                // to the catch block; an interrupt between sleeps ends the loop through this test.
                while(i<=frameCount+1 && !currentThread.isInterrupted()){

                    // Steps 1 to frameCount look up the numbered drawable by name, for example
                    // "kick_0_" with i equal to 3 gives "kick_0_3". The extra last step chooses
                    // the resting image from sceneNo, dressNo, the soap prefix and mouthopen.
                    if(i>frameCount){
                        switch (sceneNo){
                            case MAIN:
                                switch (dressNo){
                                    case 0:resourceId = R.drawable.scene_main_d0;break;
                                    case 1:resourceId = R.drawable.scene_main_d1;break;
                                    case 2:resourceId = R.drawable.scene_main_d2;break;
                                    case 3:resourceId = R.drawable.scene_main_d3;break;
                                }
                                break;
                            case BATH:
                                if(resourceName.equals("soap_0_"))
                                    resourceId = R.drawable.soap_0_default;
                                else
                                    resourceId = R.drawable.scene_bath_default;
                                break;
                            case KITCHEN:
                                if(mouthopen && resourceName.startsWith("mouthopen_")){
                                    switch(dressNo){
                                        case 0:resourceId = R.drawable.mouthopen_0_default;break;
                                        case 1:resourceId = R.drawable.mouthopen_1_default;break;
                                        case 2:resourceId = R.drawable.mouthopen_2_default;break;
                                        case 3:resourceId = R.drawable.mouthopen_3_default;break;
                                    }
                                }
                                else{
                                    switch (dressNo){
                                        case 0:resourceId = R.drawable.scene_kitchen_d0;break;
                                        case 1:resourceId = R.drawable.scene_kitchen_d1;break;
                                        case 2:resourceId = R.drawable.scene_kitchen_d2;break;
                                        case 3:resourceId = R.drawable.scene_kitchen_d3;break;
                                    }
                                }
                                break;
                        }
                    }
                    else
                        resourceId = resource.getIdentifier(resourceName+i, "drawable", getPackageName());

                    // Frames are set on the UI thread because ImageView must not be touched from
                    // this worker; the runnable reads the resourceId field when it runs.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            canvas.setImageResource(resourceId);
                            // Only the resting images listed here end the animation, so every
                            // numbered frame just draws and the last step alone does the cleanup.
                            switch(resourceId){
                                case R.drawable.scene_kitchen_d0:
                                case R.drawable.scene_kitchen_d1:
                                case R.drawable.scene_kitchen_d2:
                                case R.drawable.scene_kitchen_d3:
                                case R.drawable.scene_main_d0:
                                case R.drawable.scene_main_d1:
                                case R.drawable.scene_main_d2:
                                case R.drawable.scene_main_d3:
                                case R.drawable.scene_bath_default:
                                case R.drawable.soap_0_default:
                                case R.drawable.mouthopen_0_default:
                                case R.drawable.mouthopen_1_default:
                                case R.drawable.mouthopen_2_default:
                                case R.drawable.mouthopen_3_default:
                                    // Releases the animation's sound clip so a later
                                    // startAnimation or talk creates a fresh player.
                                    if(mediaPlayer != null){
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    // Succeeds only while the state is still RUNNING. If pause has
                                    // already set INTERRUPTED, the idle loop and listening are
                                    // left for resume to restart.
                                    if(testAndSetState(MainActivity.State.RUNNING, MainActivity.State.DEFAULT, true)){
                                        // Only MAIN restarts the idle loop and the microphone;
                                        // bath and kitchen stay on their resting image.
                                        switch (sceneNo){
                                            case KITCHEN:
                                                break;
                                            case BATH:
                                                break;
                                            case MAIN:
                                                switch (dressNo){
                                                    case 0:
                                                        startFrameAnimation(R.drawable.default_0);
                                                        break;
                                                    case 1:
                                                        startFrameAnimation(R.drawable.default_1);
                                                        break;
                                                    case 2:
                                                        startFrameAnimation(R.drawable.default_2);
                                                        break;
                                                    case 3:
                                                        startFrameAnimation(R.drawable.default_3);
                                                        break;
                                                }
                                                startListening();
                                                break;
                                        }
                                        // Interstitials are checked after every finished animation
                                        // except the mouth-open one, which ends in the middle of a
                                        // kitchen drag.
                                        if (!resourceName.startsWith("mouthopen_")) {
                                            adManager.showInterstitialAdIfTime();
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                    // 80 ms per step; for example, the 14 frame kick runs 15 steps, about 1.2 s.
                    Thread.sleep(80);
                    i++;
                }
            }
            catch(InterruptedException e){
                // Runs when the sleep is interrupted. It shows the resting image for the scene and
                // dress so the canvas never stays on a half-played frame, and it leaves the state
                // unchanged.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (sceneNo) {
                            case KITCHEN:
                                if(mouthopen && resourceName.startsWith("mouthopen_")) {
                                    switch (dressNo) {
                                        case 0:
                                            resourceId = R.drawable.mouthopen_0_default;
                                            break;
                                        case 1:
                                            resourceId = R.drawable.mouthopen_1_default;
                                            break;
                                        case 2:
                                            resourceId = R.drawable.mouthopen_2_default;
                                            break;
                                        case 3:
                                            resourceId = R.drawable.mouthopen_3_default;
                                            break;
                                    }
                                }
                                else {
                                    switch (dressNo) {
                                        case 0:
                                            resourceId = R.drawable.scene_kitchen_d0;
                                            break;
                                        case 1:
                                            resourceId = R.drawable.scene_kitchen_d1;
                                            break;
                                        case 2:
                                            resourceId = R.drawable.scene_kitchen_d2;
                                            break;
                                        case 3:
                                            resourceId = R.drawable.scene_kitchen_d3;
                                            break;
                                    }
                                }
                                canvas.setImageResource(resourceId);
                                break;
                            case BATH:
                                canvas.setImageResource(R.drawable.scene_bath_default);
                                break;
                            case MAIN:
                                switch (dressNo){
                                    case 0:canvas.setImageResource(R.drawable.scene_main_d0);break;
                                    case 1:canvas.setImageResource(R.drawable.scene_main_d1);break;
                                    case 2:canvas.setImageResource(R.drawable.scene_main_d2);break;
                                    case 3:canvas.setImageResource(R.drawable.scene_main_d3);break;
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdClosed(int addType) {}

    /**
     * Records the reward time in memory and in "AnimUnlockTime" so onStart can keep the premium
     * animation unlocked for the threshold period. It does not play the animation itself.
     */
    @Override
    public void onRewarded(RewardItem admobRewardItem) {
        Log.e("AdLog", "MainActivity ====> onRewarded called");
        rewardedFromAdd = true;
        animUnlockTime = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("AnimUnlockTime", animUnlockTime);
        editor.commit();
    }

    /**
     * Order matters here: views are looked up before setupFoodItems and the seek bar use them,
     * preferences are opened before anything reads them, and isNewDay loads currency before the
     * counter is filled and the first scene is drawn.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        Log.e("ALCLog", "onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the character listens and animates.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main_activity);

        canvas = (ImageView) findViewById(R.id.canvas);

        preference = getSharedPreferences("PreferenceKey", Context.MODE_PRIVATE);
        gamePreference = getSharedPreferences("com.garrelix.krish", Context.MODE_PRIVATE);

        Log.e("AdLog", "MainActivity ====> onCreate performing : AdInit, setAdManagerCallbacks");
        adManager = new AdManager(this);
        adManager.setAdManagerCallbacks(this);
        // Ads are shown unless an earlier purchase stored "ad_free".
        showAd = !preference.getBoolean("ad_free", false);

        getViewRefs();

        setupFoodItems();

        permissionHelper = new PermissionHelper(this);
        permissionHelper.setOnPermissionResultListener(permissionResultListener);

        resource = this.getResources();
        // Defaults to 5000 when no threshold has been saved.
        listeningThreshold = preference.getInt("recorderThreshold", 5000);

        AudioRecorder.setThreshold(listeningThreshold);
        // The bar spans 0 to 32767, and its starting position is the saved threshold.
        recorderThresholdSeekBar.setMax(Short.MAX_VALUE);
        recorderThresholdSeekBar.setProgress(listeningThreshold);
        recorderThresholdSeekBar.setOnSeekBarChangeListener(mSeekbarListener);

        mAdView = (AdView) findViewById(R.id.adView);
        // The banner is handed to AdManager before its onCreate, then hidden straight away for
        // ad-free users.
        adManager.setAddView(mAdView);
        adManager.onCreate();

        if(!showAd){
            Log.e("BanLog", "onCreate ====> setting adview visibility to gone");
            mAdView.setVisibility(View.GONE);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // For example, a 1080 by 1920 screen gives leftX 4.5 and topY 6, so grid point (95, 130)
        // lands at pixel (427.5, 780).
        topY = screenHeight/320;
        leftX = screenWidth/240;

        // Billing work runs asynchronously: setup, then an inventory query, then consumption of
        // any coin packs, with the helper disposed at each end point.
        mIabHelper = new IabHelper(this, AppConst.base64EncodedPublicKey);

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e("IABLog", "Problem occurred while setting up IAB : " + result.getMessage());
                    return;
                }
                else{
                    mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // The helper may already have been disposed and set to null by
                            // disposeIAB before this callback arrives.
                            if (mIabHelper == null) return;
                            if (result.isFailure()) {
                                Log.e("IABLog", "Failed to query inventory: " + result);
                                disposeIAB();
                                return;
                            }
                            // Inventory lookups by SKU; null means the item is not owned.
                            Purchase purchase2000 = inv.getPurchase("diamond_2000");
                            Purchase purchase5000 = inv.getPurchase("diamond_5000");
                            Purchase purchase10000 = inv.getPurchase("diamond_10000");
                            Purchase purchaseDress1 = inv.getPurchase("dress1");
                            Purchase purchaseDress2 = inv.getPurchase("dress2");
                            Purchase purchaseDress3 = inv.getPurchase("dress3");
                            Purchase premiumAnim1 = inv.getPurchase("premium_anim_1");

                            final SharedPreferences.Editor gamePrefEditor = gamePreference.edit();
                            final SharedPreferences.Editor editor = preference.edit();

                            LinkedList<Purchase> diamondPurchase = new LinkedList<Purchase>();
                            if(purchase2000 != null) diamondPurchase.add(purchase2000);
                            if(purchase5000 != null) diamondPurchase.add(purchase5000);
                            if(purchase10000 != null) diamondPurchase.add(purchase10000);
                            // Dress flags are only ever set to true here, so ownership recorded
                            // earlier through purchase results is never cleared by this query.
                            if(purchaseDress1 != null) editor.putBoolean("dress1", true);
                            if(purchaseDress2 != null) editor.putBoolean("dress2", true);
                            if(purchaseDress3 != null) editor.putBoolean("dress3", true);
                            // The premium animation flag is rewritten on every launch to match
                            // whether the inventory contains premium_anim_1.
                            editor.putBoolean("premium_anim_1", premiumAnim1 != null);
                            editor.commit();

                            // Coin packs are consumable, so they are consumed and turned into
                            // coins; when none are pending, the helper is disposed straight away.
                            if(!diamondPurchase.isEmpty()){
                                mIabHelper.consumeAsync(diamondPurchase, new IabHelper.OnConsumeMultiFinishedListener() {
                                    @Override
                                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

                                        // Each consumed pack adds its amount; for example,
                                        // consuming diamond_2000 and diamond_10000 adds 12000
                                        // coins and also stores "ad_free" and hides the banner.
                                        for(Purchase purchase : purchases) {
                                            String purchaseSku = purchase.getSku();

                                            if (purchaseSku.equals("diamond_2000"))
                                                currency += 2000;
                                            if (purchaseSku.equals("diamond_5000"))
                                                currency += 5000;
                                            if (purchaseSku.equals("diamond_10000")) {
                                                editor.putBoolean("ad_free", true);
                                                showAd = false;
                                                Log.e("BanLog", "onConsumeMultiFinished ====> setting adView visibility to gone");
                                                mAdView.setVisibility(View.GONE);
                                                currency += 10000;
                                            }
                                        }
                                        // The new balance is saved to the shared game file and
                                        // shown, then both editors are committed before the helper
                                        // is released.
                                        gamePrefEditor.putInt("SecondaryCoins", currency);
                                        currencyCounter.setText(currency+"");
                                        editor.commit();
                                        gamePrefEditor.commit();
                                        disposeIAB();
                                    }
                                });
                            }
                            else disposeIAB();
                        }
                    });
                }
            }
        });

        // On the first launch of a calendar day both chores are set again, but only if the write
        // succeeds, so memory never claims a chore that storage lacks.
        if(isNewDay()){
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("NeedBath", true);
            editor.putBoolean("IsHungry", true);
            if(editor.commit()){
                needBath = true;
                isHungry = true;
            }

            // The rating prompt is shown at most once per new day and stops after the positive
            // button stores "AppRated".
            if(askForRating()){
                rateAppDialog = new RateAppDialog();
                rateAppDialog.setRateAppDialogListener(new RateAppDialog.RateAppDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogInterface dialog) {
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("AppRated",true);
                        editor.commit();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogInterface dialog) {
                        dialog.dismiss();
                        resume();
                    }
                });
                rateAppDialog.show(getFragmentManager(), "tag");
                // The character is paused behind the dialog; the negative button calls resume,
                // while onResume skips resume as long as this dialog is visible.
                pause();
            }
        }
        else{
            // On other launches the chores keep whatever state they were last stored in.
            needBath = preference.getBoolean("NeedBath", false);
            isHungry = preference.getBoolean("IsHungry", false);
        }

        // currency was loaded by isNewDay above.
        currencyCounter.setText(currency+"");

        // sceneNo already equals this value, so setScene skips hiding and resetting and only draws
        // the scene.
        setScene(sceneNo);
    }

    /**
     * Safe to call more than once; the field is set to null so later callbacks see the disposed
     * helper as gone.
     */
    private void disposeIAB(){
        if(mIabHelper != null)
            mIabHelper.dispose();
        mIabHelper = null;
    }

    /**
     * Apple and biscuit are always draggable. Each following food tests one bit of unlockedFoods
     * in order: owned ones get the drag listener, and locked ones show the locked image, open the
     * purchase screen on click and keep their real drawable id as the tag.
     */
    private void setupFoodItems(){

        int mask = 1;
        unlockedFoods = preference.getInt("UnlockedFoods", 0);
        Log.e("UnlockedFood", "unlockedFoods : " +Integer.toBinaryString(unlockedFoods));
        ImageView food;

        food = (ImageView) sc3Scroll.findViewById(R.id.apple);
        food.setOnLongClickListener(dragStartListener);
        food = (ImageView) sc3Scroll.findViewById(R.id.biscuit);
        food.setOnLongClickListener(dragStartListener);
        // Bit 0. For example, unlockedFoods 5 (binary 101) unlocks fried chicken and candy but not
        // the burger.
        food = (ImageView) sc3Scroll.findViewById(R.id.fried_chicken);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else{
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.friedchiken);
        }
        // The mask moves to the next bit before each food, so the order of these blocks fixes
        // which bit belongs to which food.
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.burger);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else{
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.burger);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.candy);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else{
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.candy);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.chapati);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else{
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.chapati);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.cheese);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.cheese);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.chocolate);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.chocolate);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.frenchfries);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.frenchfries);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.grapes);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.grapes);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.gulabjamun);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.gulabjamun);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.icecream);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.icecream);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.idli);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.idli);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.jalebi);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.jalebi);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.noodles);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.noodles);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.orange);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.orange);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.pancake);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.pancake);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.pasta);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.pasta);
        }
        mask <<= 1;
        food = (ImageView) sc3Scroll.findViewById(R.id.pizza);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.pizza);
        }
        mask <<= 1;
        // Bit 17, the last of the 18 lockable foods.
        food = (ImageView) sc3Scroll.findViewById(R.id.watermelon);
        if((unlockedFoods & mask) == mask){
            food.setOnLongClickListener(dragStartListener);
        }
        else {
            food.setOnClickListener(foodPurchaseClick);
            food.setImageResource(R.drawable.locked);
            food.setTag(R.drawable.watermelon);
        }
    }

    /**
     * Must run before setupFoodItems and before any scene switch, because both read these fields.
     */
    private void getViewRefs(){

        currencyCounter = (TextView) findViewById(R.id.currency);
        sc1Sc2TransitBtn = (ImageButton) findViewById(R.id.sc1_sc2_transit_btn);
        sc1DiamondBtn = (ImageButton) findViewById(R.id.sc1_diamond_btn);
        sc1DressBtn = (ImageButton) findViewById(R.id.sc1_dress_btn);
        // Despite its name this is the main scene's button that leads to the kitchen, and it
        // carries the hunger warning icon.
        sc1FoodBtn = (ImageButton) findViewById(R.id.sc1_sc3_transit_btn);
        sc1AppInfoBtn = (ImageButton) findViewById(R.id.sc1_app_info_btn);
        sc1DiamondBuyBtn = (ImageButton) findViewById(R.id.sc1_diamond_buy_btn);

        sc1AppInfoView = (RelativeLayout) findViewById(R.id.app_info);
        sc1RunGameBtn = (ImageButton) findViewById(R.id.sc1_run_game_btn);
        sc1FlyGameBtn = (ImageButton) findViewById(R.id.sc1_fly_game_btn);
        ((TextView) findViewById(R.id.info_text)).setMovementMethod(new ScrollingMovementMethod());

        sc1RecorderBtn = (ImageButton) findViewById(R.id.sc1_recorder_btn);
        sc1DressMenu = (LinearLayout) findViewById(R.id.sc1_dress_menu);
        sc1RecorderThreshold = (LinearLayout) findViewById(R.id.sc1_recorder_threshold_layout);
        recorderThresholdSeekBar = (AppCompatSeekBar) findViewById(R.id.recorder_threshold);

        sc2SoapBtn = (ImageButton) findViewById(R.id.sc2_soap_btn);
        sc2Sc1TransitBtn = (ImageButton) findViewById(R.id.sc2_sc1_transit_btn);
        sc2Sc3TransitBtn = (ImageButton) findViewById(R.id.sc2_sc3_transit_btn);

        sc3Scroll = (HorizontalScrollView) findViewById(R.id.sc3_scroll);
        sc3Sc1TransitBtn = (ImageButton) findViewById(R.id.sc3_sc1_transit_btn);
        sc3Sc2TransitBtn = (ImageButton) findViewById(R.id.sc3_sc2_transit_btn);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Log.e("ALCLog", "onRestart");
        // Tells onStart to reload the coin count from storage.
        restart = true;
    }

    @Override
    public void onStart(){
        Log.e("ALCLog", "onStart");
        // Interstitials are limited to one per 120000 ms, two minutes, when
        // showInterstitialAdIfTime is called.
        adManager.setInterstitialAdTimeInterval(120000L);
        adManager.onStart();
        super.onStart();
        // Microphone permission is requested on every start; the result reaches
        // permissionResultListener through onRequestPermissionsResult.
        permissionHelper.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO});

        // The stored unlock time is read only while the in-memory value is still 0, so a reward
        // recorded during this run is not overwritten.
        if(animUnlockTime == 0)
            animUnlockTime = preference.getLong("AnimUnlockTime", 0);

        // A rewarded video unlocks the premium animation for one day
        if(animUnlockTime>0){
            // The reward lasts ANIM_UNLOCK_TIME_THRESHOLD (24 h). onStop clears rewardedFromAdd,
            // so this recomputes it on every return. For example, a reward claimed 23 hours ago is
            // still active.
            rewardedFromAdd = !(Calendar.getInstance().getTimeInMillis()-animUnlockTime >= AppConst.ANIM_UNLOCK_TIME_THRESHOLD);
        }

        if(restart){

            // The file is reopened in multi-process mode so the system re-reads it, which makes a
            // coin count written while the activity was stopped show up.
            gamePreference = getSharedPreferences("com.garrelix.krish", Context.MODE_MULTI_PROCESS);
            currency = gamePreference.getInt("SecondaryCoins", 0);

            Log.e("ALCLog", "onStart----> retrieving value of currency : " +currency);

            currencyCounter.setText(currency+"");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Switches the visible scene. The old scene's widgets and per-scene state are removed first,
     * then this scene's background, character image and widgets are shown, and the chore flags
     * decide the warning icons.
     */
    private void setScene(int sceneNo){

        // Must run before sceneNo is updated, because hideCurrentScene and resetSceneState both
        // switch on the current value to decide what to clear.
        if(this.sceneNo != sceneNo){
            hideCurrentScene();
            resetSceneState();
        }
        this.sceneNo = sceneNo;
        boolean blockNextScene;
        switch (sceneNo){
            case MAIN:
                blockNextScene = false;
                canvas.setBackgroundResource(R.drawable.scene_1);
                // A pending bath shows the dusty image instead of the dressed one and marks both
                // bath buttons with a warning.
                if(needBath){
                    blockNextScene = true;
                    canvas.setImageResource(R.drawable.dust_0);
                    sc1Sc2TransitBtn.setImageResource(R.drawable.bath_warning);
                    sc3Sc2TransitBtn.setImageResource(R.drawable.bath_warning);
                }
                if(isHungry){
                    sc1FoodBtn.setImageResource(R.drawable.kitchen_warning);
                    sc2Sc3TransitBtn.setImageResource(R.drawable.kitchen_warning);
                }

                // The dressed image is drawn only when no bath is pending; hunger alone keeps the
                // normal image with warning icons.
                if(!blockNextScene){
                    switch (dressNo){
                        case 0:canvas.setImageResource(R.drawable.scene_main_d0);break;
                        case 1:canvas.setImageResource(R.drawable.scene_main_d1);break;
                        case 2:canvas.setImageResource(R.drawable.scene_main_d2);break;
                        case 3:canvas.setImageResource(R.drawable.scene_main_d3);break;
                    }
                }
                sc1Sc2TransitBtn.setVisibility(View.VISIBLE);
                sc1DiamondBtn.setVisibility(View.VISIBLE);
                sc1DressBtn.setVisibility(View.VISIBLE);
                sc1FoodBtn.setVisibility(View.VISIBLE);
                sc1RecorderBtn.setVisibility(View.VISIBLE);
                sc1DiamondBuyBtn.setVisibility(View.VISIBLE);
                sc1AppInfoBtn.setVisibility(View.VISIBLE);
                sc1RunGameBtn.setVisibility(View.VISIBLE);
                sc1FlyGameBtn.setVisibility(View.VISIBLE);
                currencyCounter.setVisibility(View.VISIBLE);
                break;
            case BATH:
                canvas.setBackgroundResource(R.drawable.scene_2);
                canvas.setImageResource(R.drawable.scene_bath_default);
                sc2SoapBtn.setVisibility(View.VISIBLE);
                sc2Sc1TransitBtn.setVisibility(View.VISIBLE);
                sc2Sc3TransitBtn.setVisibility(View.VISIBLE);
                // Entering the bath clears the bath chore and restores the normal bath icons, but
                // only after the stored flag has been written.
                if(needBath){
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean("NeedBath", false);
                    if(editor.commit()) {
                        needBath = false;
                        sc1Sc2TransitBtn.setImageResource(R.drawable.bath_1);
                        sc3Sc2TransitBtn.setImageResource(R.drawable.bath_3);
                    }
                }
                break;
            case KITCHEN:
                canvas.setBackgroundResource(R.drawable.scene_3);
                // The kitchen always starts on the closed-mouth image for the current dress.
                switch (dressNo){
                    case 0:canvas.setImageResource(R.drawable.scene_kitchen_d0);break;
                    case 1:canvas.setImageResource(R.drawable.scene_kitchen_d1);break;
                    case 2:canvas.setImageResource(R.drawable.scene_kitchen_d2);break;
                    case 3:canvas.setImageResource(R.drawable.scene_kitchen_d3);break;
                }
                sc3Scroll.setVisibility(View.VISIBLE);
                sc3Sc1TransitBtn.setVisibility(View.VISIBLE);
                sc3Sc2TransitBtn.setVisibility(View.VISIBLE);
                currencyCounter.setVisibility(View.VISIBLE);
                break;
        }

        // Checked on every scene change, including the first draw from onCreate.
        adManager.showInterstitialAdIfTime();
    }

    /**
     * Hides the widgets of the scene in sceneNo; setScene relies on this being called before
     * sceneNo changes.
     */
    private void hideCurrentScene(){
        switch (sceneNo){
            case MAIN:
                sc1AppInfoBtn.setVisibility(View.GONE);
                sc1RecorderBtn.setVisibility(View.GONE);
                sc1FoodBtn.setVisibility(View.GONE);
                sc1DressBtn.setVisibility(View.GONE);
                sc1DiamondBtn.setVisibility(View.GONE);
                sc1Sc2TransitBtn.setVisibility(View.GONE);
                sc1RecorderThreshold.setVisibility(View.GONE);
                currencyCounter.setVisibility(View.GONE);
                sc1DiamondBuyBtn.setVisibility(View.GONE);
                sc1RunGameBtn.setVisibility(View.GONE);
                sc1FlyGameBtn.setVisibility(View.GONE);
                break;
            case BATH:
                sc2SoapBtn.setVisibility(View.GONE);
                sc2Sc1TransitBtn.setVisibility(View.GONE);
                sc2Sc3TransitBtn.setVisibility(View.GONE);
                break;
            case KITCHEN:
                sc3Sc1TransitBtn.setVisibility(View.GONE);
                sc3Sc2TransitBtn.setVisibility(View.GONE);
                sc3Scroll.setVisibility(View.GONE);
                currencyCounter.setVisibility(View.GONE);
                // Foods eaten during this visit become visible again so the tray is full on the
                // next visit.
                while(!eatenFoods.isEmpty())
                    eatenFoods.remove().setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Clears state that only makes sense inside the scene being left, so a later visit starts with
     * no soap, no dragged food and a closed mouth.
     */
    private void resetSceneState(){
        switch (sceneNo){
            case BATH:
                soapApplied = false;
                break;
            case KITCHEN:
                curDragView = null;
                mouthopen=false;
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing these makes the next onStart decide again whether to reload coins and whether
        // the reward is still valid.
        restart = false;
        adManager.onStop();
        Log.e("ALCLog", "onStop");
        rewardedFromAdd = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        adManager.onDestroy();
    }

    /**
     * resume is skipped while the info page or the rating dialog is showing; info_exit and the
     * rating dialog's negative button call resume themselves.
     */
    @Override
    public void onResume() {
        super.onResume();
        adManager.onResume();
        if(sc1AppInfoView.getVisibility() != View.VISIBLE && (rateAppDialog == null || !rateAppDialog.isVisible()))
            resume();
    }

    /**
     * Restarts idle behaviour after pause. It only proceeds from DEFAULT or INTERRUPTED, so a
     * RUNNING or TALK state is left alone.
     */
    private void resume(){
        adManager.showInterstitialAdIfTime();

        // The second test turns INTERRUPTED into DEFAULT; when the state is already DEFAULT it is
        // not evaluated.
        if(state == State.DEFAULT || testAndSetState(State.INTERRUPTED, State.DEFAULT, true)){
            // The idle loop and microphone run only in the main scene with no chore pending.
            if(sceneNo == MAIN && !(needBath || isHungry)) {
                switch (dressNo) {
                    case 0:
                        startFrameAnimation(R.drawable.default_0);
                        break;
                    case 1:
                        startFrameAnimation(R.drawable.default_1);
                        break;
                    case 2:
                        startFrameAnimation(R.drawable.default_2);
                        break;
                    case 3:
                        startFrameAnimation(R.drawable.default_3);
                        break;
                }
                startListening();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        adManager.onPause();
        Log.e("ALCLog", "onPause");
        pause();
    }

    /**
     * Stops everything that runs on its own: the idle loop, a pending or running recorder start,
     * the animation thread, the sound and the banner. The state then becomes INTERRUPTED so the
     * resting-frame handler and resume know the animation was cut short.
     */
    private void pause(){

        stopFrameAnimation();
        stopRecorder();

        if(animThread != null && animThread.isAlive()){
            animThread.interrupt();
            animThread = null;
        }

        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (mAdView != null) {
            mAdView.pause();
        }

        // With a test state of INTERRUPTED and exact false, any state other than INTERRUPTED
        // becomes INTERRUPTED, and INTERRUPTED itself stays as is.
        testAndSetState(State.INTERRUPTED, State.INTERRUPTED, false);
    }

    /**
     * Cancels a delayed start that has not fired yet as well as a recorder thread that is still
     * alive.
     */
    private void stopRecorder(){
        canvas.removeCallbacks(recorderStarter);
        if(recorderThread != null && recorderThread.isAlive()){
            recorderThread.interrupt();
            recorderThread = null;
        }
    }

    /**
     * Single click handler for the views that route here, chosen by view id. Every click is
     * ignored while an animation holds the RUNNING state.
     */
    public void buttonClick(View v){
        if(state != State.RUNNING) {

            int id = v.getId();

            switch (id) {
                // Leaving the info page redraws the main scene, restarts idle behaviour and brings
                // the banner back when ads are on.
                case R.id.info_exit:
                    sc1AppInfoView.setVisibility(View.GONE);
                    setScene(MAIN);
                    resume();
                    if(mAdView != null && showAd){
                        Log.e("BanLog", "R.id.info_exit: setting adView visibility to visible");
                        mAdView.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.sc1_run_game_btn:
                    Intent in = new Intent(this, UnityPlayerActivity.class);
                    // A new AdManager instance is passed to the game activity as the "parcelable"
                    // extra.
                    in.putExtra("parcelable", new AdManager());
                    startActivityForResult(in, AppConst.GAME_REQ_CODE);
                    break;
                case R.id.sc1_fly_game_btn:
                    Intent intent = new Intent(MainActivity.this, com.garrelix.game.flying.MainActivity.class);
                    startActivity(intent);
                    break;
                // Both bath buttons stop the idle loop and the microphone before leaving the main
                // or kitchen scene.
                case R.id.sc1_sc2_transit_btn:
                case R.id.sc3_sc2_transit_btn:
                    stopFrameAnimation();
                    stopRecorder();
                    setScene(BATH);
                    break;
                // Info page: the banner becomes invisible, the main widgets are hidden and the
                // character is paused until info_exit.
                case R.id.sc1_app_info_btn:
                    if(mAdView != null && showAd){
                        Log.e("BanLog", "R.id.sc1_app_info_btn : setting adView visibility to invisible");
                        mAdView.setVisibility(View.INVISIBLE);
                    }
                    hideCurrentScene();
                    pause();
                    sc1AppInfoView.setVisibility(View.VISIBLE);
                    break;
                case R.id.sc1_dress_btn:
                    // The dress menu opens only when no chore is pending; otherwise a dialog
                    // offers to go to the bath first, then the kitchen.
                    if (!(needBath || isHungry)) {
                        sc1DressMenu.setVisibility(View.VISIBLE);
                    }
                    else{
                        if(needBath) showRoutineDialog(R.string.needs_bath, BATH);
                        else if(isHungry) showRoutineDialog(R.string.prince_is_hungry, KITCHEN);
                    }
                    break;
                case R.id.sc1_sc3_transit_btn:
                case R.id.sc2_sc3_transit_btn:
                    stopFrameAnimation();
                    stopRecorder();
                    setScene(KITCHEN);
                    break;
                case R.id.sc1_diamond_btn:
                    // Same chore gate as the dress button, so the diamond animations never play on
                    // a dusty or hungry character.
                    if (!(needBath || isHungry)) {
                        switch (dressNo) {
                            case 0:
                                // A rotate animation moves to stage 1 only when it actually
                                // started, so a refused start leaves the next tap on rotate.
                                if (diamondAnimNo == 0) {
                                    if (startAnimation("rotate_0_", 51, R.raw.rotate, false))
                                        diamondAnimNo = 1;
                                } else if (diamondAnimNo == 1) {
                                    checkOrPlayPremiumAnimation("premium_anim_1");
                                }
                                break;
                            case 1:
                                if (diamondAnimNo == 0) {
                                    if (startAnimation("rotate_1_", 51, R.raw.rotate, false))
                                        diamondAnimNo = 1;
                                } else if (diamondAnimNo == 1) {
                                    checkOrPlayPremiumAnimation("premium_anim_1");
                                }
                                break;
                            case 2:
                                if (diamondAnimNo == 0) {
                                    if (startAnimation("rotate_2_", 51, R.raw.rotate, false))
                                        diamondAnimNo = 1;
                                } else if (diamondAnimNo == 1) {
                                    checkOrPlayPremiumAnimation("premium_anim_1");
                                }
                                break;
                            case 3:
                                if (diamondAnimNo == 0) {
                                    if (startAnimation("rotate_3_", 51, R.raw.rotate, false))
                                        diamondAnimNo = 1;
                                } else if (diamondAnimNo == 1) {
                                    checkOrPlayPremiumAnimation("premium_anim_1");
                                }
                                break;
                        }
                    }
                    else{
                        if(needBath) showRoutineDialog(R.string.needs_bath, BATH);
                        else if(isHungry) showRoutineDialog(R.string.prince_is_hungry, KITCHEN);
                    }
                    break;
                // Toggles the threshold slider; any tap on the screen also closes it in
                // onTouchEvent.
                case R.id.sc1_recorder_btn:
                    if (sc1RecorderThreshold.getVisibility() == View.VISIBLE)
                        sc1RecorderThreshold.setVisibility(View.GONE);
                    else
                        sc1RecorderThreshold.setVisibility(View.VISIBLE);
                    break;
                // Opens the coin shop with the current balance; the result returns the new balance
                // to onActivityResult.
                case R.id.sc1_diamond_buy_btn: {
                    Intent diamondIntent = new Intent(MainActivity.this, PurchaseActivity.class);
                    diamondIntent.putExtra("currency", currency);
                    diamondIntent.putExtra("PurchaseCategory", AppConst.PurchaseCategory.CURRENCY);
                    startActivityForResult(diamondIntent, AppConst.PURCHASE_REQ_CODE);
                    break;
                }
                case R.id.sc1_dress1_btn:
                    // Owned dress: tapping a different dress puts it on, tapping the worn one
                    // takes it off. Not owned: the purchase screen opens with a price of 2000.
                    if (preference.getBoolean("dress1", false)) {
                        if (dressNo != 1) {
                            resetDressImages(1);
                            // The canvas and loop are switched only when idle; in any other state
                            // dressNo is still updated, and the next resting frame or idle loop
                            // uses it.
                            if (state == State.DEFAULT) {
                                stopFrameAnimation();
                                switchDress();
                                startFrameAnimation(R.drawable.default_1);
                            }
                            ((ImageButton) v).setImageResource(R.drawable.dress0);
                        } else {
                            setDefaultDress();
                            ((ImageButton) v).setImageResource(R.drawable.dress1);
                        }
                        sc1DressMenu.setVisibility(View.GONE);
                    } else {
                        Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
                        purchaseIntent.putExtra("currency", currency);
                        purchaseIntent.putExtra("cost", 2000);
                        purchaseIntent.putExtra("ViewId", id);
                        purchaseIntent.putExtra("PurchaseCategory", AppConst.PurchaseCategory.DRESS);
                        purchaseIntent.putExtra("PurchaseId", R.drawable.default_1_1);
                        startActivityForResult(purchaseIntent, AppConst.PURCHASE_REQ_CODE);
                    }
                    break;
                case R.id.sc1_dress2_btn:
                    if (preference.getBoolean("dress2", false)) {
                        if (dressNo != 2) {
                            resetDressImages(2);
                            if (state == State.DEFAULT) {
                                stopFrameAnimation();
                                switchDress();
                                startFrameAnimation(R.drawable.default_2);
                            }
                            ((ImageButton) v).setImageResource(R.drawable.dress0);
                        } else {
                            setDefaultDress();
                            ((ImageButton) v).setImageResource(R.drawable.dress2);
                        }
                        sc1DressMenu.setVisibility(View.GONE);
                    } else {
                        Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
                        purchaseIntent.putExtra("currency", currency);
                        purchaseIntent.putExtra("cost", 2000);
                        purchaseIntent.putExtra("ViewId", id);
                        purchaseIntent.putExtra("PurchaseCategory", AppConst.PurchaseCategory.DRESS);
                        purchaseIntent.putExtra("PurchaseId", R.drawable.default_2_1);
                        startActivityForResult(purchaseIntent, AppConst.PURCHASE_REQ_CODE);
                    }
                    break;
                case R.id.sc1_dress3_btn:
                    if (preference.getBoolean("dress3", false)) {
                        if (dressNo != 3) {
                            resetDressImages(3);
                            if (state == State.DEFAULT) {
                                stopFrameAnimation();
                                switchDress();
                                startFrameAnimation(R.drawable.default_3);
                            }
                            ((ImageButton) v).setImageResource(R.drawable.dress0);
                        } else {
                            setDefaultDress();
                            ((ImageButton) v).setImageResource(R.drawable.dress3);
                        }
                        sc1DressMenu.setVisibility(View.GONE);
                    } else {
                        Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
                        purchaseIntent.putExtra("currency", currency);
                        purchaseIntent.putExtra("cost", 2000);
                        purchaseIntent.putExtra("ViewId", id);
                        purchaseIntent.putExtra("PurchaseCategory", AppConst.PurchaseCategory.DRESS);
                        purchaseIntent.putExtra("PurchaseId", R.drawable.default_3_1);
                        startActivityForResult(purchaseIntent, AppConst.PURCHASE_REQ_CODE);
                    }
                    break;
                case R.id.sc2_soap_btn:
                    // The soap state follows the animation start: a successful remove clears it,
                    // and a successful apply sets it. A refused start leaves it unchanged.
                    if (soapApplied) {
                        soapApplied = !startAnimation("soapremove_0_", 33, R.raw.soap_remove, false);
                    } else
                        soapApplied = startAnimation("soap_0_", 9, R.raw.soap, false);
                    break;
                // Returning to main also restarts the idle loop and listening through resume.
                case R.id.sc2_sc1_transit_btn:
                case R.id.sc3_sc1_transit_btn:
                    setScene(MAIN);
                    resume();
                    break;
            }
        }
    }

    /**
     * Shows the chore message. The positive button stops the idle loop and the microphone and goes
     * to nextScene; the negative button only closes the dialog.
     */
    private void showRoutineDialog(int msgId, final int nextScene){
        dailyRoutineDialog = new DailyRoutineDialog();
        Bundle args = new Bundle();
        args.putInt("MsgIdKey",msgId);
        dailyRoutineDialog.setArguments(args);
        dailyRoutineDialog.setRoutineDialogListener(new DailyRoutineDialog.RoutineDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogInterface dialog) {
                stopFrameAnimation();
                stopRecorder();
                setScene(nextScene);
            }

            @Override
            public void onDialogNegativeClick(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dailyRoutineDialog.show(getFragmentManager(), "routineTag");
    }

    /**
     * Plays the premium animation when it is owned, when a rewarded video is still active, or when
     * ads are off. Otherwise it offers a purchase or a rewarded video, and the reward itself
     * arrives later through onRewarded.
     */
    private void checkOrPlayPremiumAnimation(String premiumAnimSKU){
        if(state != State.RUNNING){
            boolean playPremiumAnimation = preference.getBoolean(premiumAnimSKU, false);

            if(!playPremiumAnimation){
                if(!rewardedFromAdd && showAd) {
                    final PremiumAnimationDialog premiumAnimDialog = new PremiumAnimationDialog();
                    premiumAnimDialog.setPremiumAnimDialogListener(new PremiumAnimationDialog.PremiumAnimDialogListener() {
                        @Override
                        public void onPurchase() {
                            Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
                            intent.putExtra("currency",currency);
                            intent.putExtra("PurchaseId", R.drawable.punch_0_10);
                            intent.putExtra("PurchaseCategory", AppConst.PurchaseCategory.MISCELLANEOUS);
                            intent.putExtra("PurchaseSKU", currentPremiumAnimation);
                            startActivityForResult(intent, AppConst.PURCHASE_REQ_CODE);
                            premiumAnimDialog.dismiss();
                        }

                        @Override
                        public void onWatchVideo() {
                            adManager.showRewardedVideo();
                            premiumAnimDialog.dismiss();
                        }
                    });
                    premiumAnimDialog.show(getFragmentManager(), "PremiumAnimDialogTag");
                    // Stored after the dialog is shown; onPurchase runs later and reads this field
                    // to fill PurchaseSKU.
                    currentPremiumAnimation = premiumAnimSKU;
                }
                else{
                    playPremiumAnimation(premiumAnimSKU);
                }
            }
            else{
                playPremiumAnimation(premiumAnimSKU);
            }
        }
    }

    /**
     * Only premium_anim_1 is handled; it plays the punch animation for the current dress and puts
     * the diamond button back on the rotate stage when it starts.
     */
    private void playPremiumAnimation(String premiumAnimSKU) {
        Log.e("Reward", "playPremiumAnimation called premiumAnimSKU : " + premiumAnimSKU);
        if(premiumAnimSKU.equals("premium_anim_1")){
            switch (dressNo){
                case 0:
                    if (startAnimation("punch_0_", 22, R.raw.punch, false))
                        diamondAnimNo = 0;
                    break;
                case 1:
                    if (startAnimation("punch_1_", 22, R.raw.punch, false))
                        diamondAnimNo = 0;
                    break;
                case 2:
                    if (startAnimation("punch_2_", 22, R.raw.punch, false))
                        diamondAnimNo = 0;
                    break;
                case 3:
                    if (startAnimation("punch_3_", 22, R.raw.punch, false))
                        diamondAnimNo = 0;
                    break;
            }
        }
    }

    /**
     * Restores the icon of the dress being taken off, then records nextDressNo. Calling it with
     * the current dress would reset that dress's icon; dress 0 has no button to reset.
     */
    private void resetDressImages(int nextDressNo){
        switch(dressNo){
                // btn is declared in case 1 and reused by the later cases, since all cases share
                // one switch scope.
                case 1:ImageButton btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress1_btn);btn.setImageResource(R.drawable.dress1);break;
                case 2:btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress2_btn);btn.setImageResource(R.drawable.dress2);break;
                case 3:btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress3_btn);btn.setImageResource(R.drawable.dress3);break;
            }
            dressNo = nextDressNo;
    }


    /**
     * PURCHASE_REQ_CODE is the purchase screen. A result that carries PurchaseSKU is an in-app
     * purchase of a dress. Any other result carries the updated currency and the ViewId that
     * started the purchase, which is either a dress button or a food view. Every other request
     * code is passed on to the permission helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == AppConst.PURCHASE_REQ_CODE && resultCode == RESULT_OK) {

            String purchaseSKU = (data == null) ? null : data.getStringExtra("PurchaseSKU");

            // An in-app purchase of a dress puts it on straight away unless it is already worn.
            if(purchaseSKU != null){
                if(purchaseSKU.equals("dress1") && dressNo != 1){
                    dressNo = 1;
                    ImageButton btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress1_btn);
                    btn.setImageResource(R.drawable.dress0);
                    switchDress();
                    sc1DressMenu.setVisibility(View.GONE);
                }
                else if(purchaseSKU.equals("dress2") && dressNo != 2){
                    dressNo = 2;
                    ImageButton btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress2_btn);
                    btn.setImageResource(R.drawable.dress0);
                    switchDress();
                    sc1DressMenu.setVisibility(View.GONE);
                }
                else if (purchaseSKU.equals("dress3") && dressNo != 3){
                    dressNo = 3;
                    ImageButton btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress3_btn);
                    btn.setImageResource(R.drawable.dress0);
                    switchDress();
                    sc1DressMenu.setVisibility(View.GONE);
                }
            }
            else{
                // A coin pack that includes ad removal hides the banner at once; the purchase
                // screen is the one that reports "ad_free".
                int category = data.getIntExtra("PurchaseCategory", 0);
                if(category == AppConst.PurchaseCategory.CURRENCY){
                    if(data.getBooleanExtra("ad_free", false)){
                        showAd = false;
                        Log.e("BanLog", "onActivityResult ====> setting adview visibility to gone");
                        mAdView.setVisibility(View.GONE);
                    }
                }

                // The purchase screen returns the balance after the sale; the current value stays
                // when the extra is missing.
                currency = data.getIntExtra("currency", currency);
                currencyCounter.setText(currency + "");

                // ViewId tells dress purchases from food purchases, because both use the same
                // request code.
                int viewId = data.getIntExtra("ViewId", 0);
                switch(viewId){
                    case R.id.sc1_dress1_btn:
                        resetDressImages(1);
                        ImageButton btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress1_btn);
                        btn.setImageResource(R.drawable.dress0);
                        switchDress();
                        sc1DressMenu.setVisibility(View.GONE);
                        break;
                    case R.id.sc1_dress2_btn:
                        resetDressImages(2);
                        btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress2_btn);
                        btn.setImageResource(R.drawable.dress0);
                        switchDress();
                        sc1DressMenu.setVisibility(View.GONE);
                        break;
                    case R.id.sc1_dress3_btn:
                        resetDressImages(3);
                        btn = (ImageButton) sc1DressMenu.findViewById(R.id.sc1_dress3_btn);
                        btn.setImageResource(R.drawable.dress0);
                        switchDress();
                        sc1DressMenu.setVisibility(View.GONE);
                        break;
                    default:
                        // Any other id is looked up as a food view. A bought food becomes
                        // draggable, loses the locked image and its click handler, and
                        // unlockedFoods takes the updated mask from the result.
                        ImageView food = (ImageView) findViewById(viewId);
                        if (food != null) {
                            unlockedFoods = data.getIntExtra("UnlockedFoods", unlockedFoods);
                            food.setOnLongClickListener(dragStartListener);
                            food.setImageDrawable(null);
                            food.setOnClickListener(null);
                        }
                        break;
                }
            }
        }
        else {
            permissionHelper.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Takes off the dress; the canvas and loop switch only when idle, like a dress change.
     */
    private void setDefaultDress(){
        dressNo = 0;
        if(state == State.DEFAULT) {
            stopFrameAnimation();
            switchDress();
            startFrameAnimation(R.drawable.default_0);
        }
    }

    /**
     * Draws the main-scene still image for dressNo; it is also used after dress purchases while
     * the kitchen or bath may be showing.
     */
    private void switchDress(){
        switch(dressNo){
            case 0:
                canvas.setImageResource(R.drawable.scene_main_d0); break;
            case 1:
                canvas.setImageResource(R.drawable.scene_main_d1); break;
            case 2:
                canvas.setImageResource(R.drawable.scene_main_d2); break;
            case 3:
                canvas.setImageResource(R.drawable.scene_main_d3); break;
        }
    }

    public synchronized State getState(){
        return this.state;
    }

    /**
     * Atomic state check. With exact true it swaps testState for setState and returns true only on
     * a match. With exact false it returns true and sets setState only when the state is neither
     * testState nor INTERRUPTED. For example, startAnimation's (RUNNING, RUNNING, false) succeeds
     * from DEFAULT or TALK and fails while RUNNING or INTERRUPTED.
     */
    public synchronized boolean testAndSetState(State testState, State setState, boolean exact){
        boolean result = true;
        State currentState = getState();
        if(currentState != testState){
            if(exact || currentState == State.INTERRUPTED)
                result = false;
            else
                this.state = setState;
        }
        else{
            if(exact)
                this.state = setState;
            else
                result = false;
        }
        return result;
    }

    /**
     * Starts a looping AnimationDrawable such as default_1 or talk_2 on the canvas, and does
     * nothing while a chore is pending. The drawable read back from the canvas is cast to
     * AnimationDrawable.
     */
    private void startFrameAnimation(int resourceId){
        if(!(needBath || isHungry)) {
            canvas.setImageResource(resourceId);
            frameAnimation = (AnimationDrawable) canvas.getDrawable();
            frameAnimation.start();
        }
    }

    /**
     * Stops the loop left by the last startFrameAnimation, if it is still running.
     */
    private void stopFrameAnimation(){
        if(frameAnimation != null && frameAnimation.isRunning())
            frameAnimation.stop();
    }

    /**
     * Switches to the listening pose for the current dress. It may be called from any thread
     * because the work is posted to the UI thread, and it only acts in the main scene with no
     * chore pending.
     */
    public void listen(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!(needBath || isHungry)) {
                    stopFrameAnimation();

                    switch (sceneNo) {
                        case MAIN:
                            switch (dressNo) {
                                case 0:
                                    canvas.setImageResource(R.drawable.listen_0);
                                    break;
                                case 1:
                                    canvas.setImageResource(R.drawable.listen_1);
                                    break;
                                case 2:
                                    canvas.setImageResource(R.drawable.listen_2);
                                    break;
                                case 3:
                                    canvas.setImageResource(R.drawable.listen_3);
                                    break;
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Plays the recorded clip at filePath with the talking loop. When playback completes and the
     * state is still TALK, the player is released and the idle loop and the microphone are
     * restarted. A missing file leaves mediaPlayer unchanged, and no completion listener is attached.
     */
    public void talk(final String filePath){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    {
                        File file = new File(filePath);
                        if (file.exists()) {
                            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(file));
                        }

                        if (mediaPlayer != null) {
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (testAndSetState(State.TALK, State.DEFAULT, true)) {
                                        mp.release();
                                        mediaPlayer = null;
                                        stopFrameAnimation();
                                        if (sceneNo == MAIN) {
                                            switch (dressNo) {
                                                case 0:
                                                    startFrameAnimation(R.drawable.default_0);
                                                    break;
                                                case 1:
                                                    startFrameAnimation(R.drawable.default_1);
                                                    break;
                                                case 2:
                                                    startFrameAnimation(R.drawable.default_2);
                                                    break;
                                                case 3:
                                                    startFrameAnimation(R.drawable.default_3);
                                                    break;
                                            }
                                            startListening();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // The talking loop plays in the main scene whether or not the file existed.
                    if (sceneNo == MAIN){
                        switch (dressNo) {
                            case 0:
                                startFrameAnimation(R.drawable.talk_0);
                                break;
                            case 1:
                                startFrameAnimation(R.drawable.talk_1);
                                break;
                            case 2:
                                startFrameAnimation(R.drawable.talk_2);
                                break;
                            case 3:
                                startFrameAnimation(R.drawable.talk_3);
                                break;
                        }
                    }

                    // Playback starts after the completion listener is attached.
                    if (mediaPlayer != null)
                        mediaPlayer.start();
                }
        });
    }

    private void startListening(){

        // Only the last request starts a recorder, so two requests never run two threads on the
        // one AudioRecorder; stopRecorder cancels a start that is still waiting.
        canvas.removeCallbacks(recorderStarter);
        // The start is delayed 200 ms on the canvas's handler so stopRecorder and later requests
        // can still cancel it. The recorder work then runs on its own thread.
        canvas.postDelayed(recorderStarter = new Runnable() {
            @Override
            public void run() {
                recorderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing the flag lets AudioRecorder rebuild itself after a permission
                        // change; it is cleared right after so only one start reinitializes.
                        recorder = AudioRecorder.getInstance(MainActivity.this, reInitializeRecorder);

                        if(reInitializeRecorder)
                            reInitializeRecorder = false;

                        // INITIALIZING is prepared and started, and STOPPED is reset first. Any
                        // other state that is not ERROR is left running as it is.
                        if (recorder.getState() != AudioRecorder.State.ERROR) {
                            if (recorder.getState() == AudioRecorder.State.INITIALIZING) {
                                Log.i("AUDIO RECORDER", "State is INITIALIZING");
                                recorder.prepare();
                                recorder.start();
                            } else {
                                if (recorder.getState() == AudioRecorder.State.STOPPED) {
                                    recorder.reset();
                                    recorder.prepare();
                                    recorder.start();
                                }
                            }
                        } else {
                            Log.e("AUDIO RECORDER", "RECORDER IS NOT INITIALIZED");
                        }
                    }
                });
                recorderThread.start();
            }
        }, 200);
    }

    /**
     * Plays one tap animation with its sound and returns whether it started. Without force it
     * starts only when testAndSetState can claim RUNNING; with force it always starts, cutting off
     * a running animation and its sound first.
     */
    private boolean startAnimation(final String resourceName, final int frameCount, int soundId, boolean force){

        if(testAndSetState(State.RUNNING, State.RUNNING, false) || force){

            if(force) {
                // The interrupted thread still posts its resting image before the new thread's
                // frames replace it.
                if (animThread != null && animThread.isAlive()) {
                    animThread.interrupt();
                    animThread = null;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }

            // The microphone stops for the whole animation; AnimationThread restarts it only after
            // a main-scene resting frame.
            stopRecorder();

            // A soundId of 0 plays the frames silently.
            if(soundId != 0){
                mediaPlayer = MediaPlayer.create(this, soundId);
                mediaPlayer.start();
            }

            // frameCount is the number of numbered frames. The thread shows frames 1..frameCount
            // and then one extra resting image. For example, a value of 22 gives 23 steps of
            // 80 ms, about 1.84 s.
            animThread = new AnimationThread(frameCount, resourceName, soundId);
            animThread.start();
            return true;
        }
        return false;
    }

    /**
     * On finger lift, open menus close. In the main scene the lift point is matched against body
     * zones on the 240 by 320 grid, and the first matching zone plays its animation for the
     * current dress and returns without calling the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me){

        boolean handled = true;

        switch(me.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = me.getX();
                break;
            case MotionEvent.ACTION_UP:
                upX = me.getX();
                upY = me.getY();

                if(sc1DressMenu.getVisibility() == View.VISIBLE)
                    sc1DressMenu.setVisibility(View.GONE);
                if(sc1RecorderThreshold.getVisibility() == View.VISIBLE)
                    sc1RecorderThreshold.setVisibility(View.GONE);

                if(sceneNo == MAIN){
                    if(!(needBath || isHungry)) {
                        // Kick zone, x 95 to 145 and y 130 to 159. On a 1080 by 1920 screen that
                        // is pixels 427.5 to 652.5 across and 780 to 954 down.
                        if (upX >= 95 * leftX && upX <= 145 * leftX && upY >= 130 * topY && upY <= 159 * topY) {
                            switch (dressNo) {
                                case 0:
                                    startAnimation("kick_0_", 14, R.raw.kick, false);
                                    break;
                                case 1:
                                    startAnimation("kick_1_", 14, R.raw.kick, false);
                                    break;
                                case 2:
                                    startAnimation("kick_2_", 14, R.raw.kick, false);
                                    break;
                                case 3:
                                    startAnimation("kick_3_", 14, R.raw.kick, false);
                                    break;
                            }
                            return handled;
                        } else if (upX >= 80 * leftX && upX <= 148 * leftX && upY >= 95 * topY && upY <= 129 * topY) {
                            // Dizzy zone, x 80 to 148 and y 95 to 129, tested only after the kick
                            // zone missed.
                            switch (dressNo) {
                                case 0:
                                    startAnimation("dizzy_0_", 32, R.raw.dizzy, false);
                                    break;
                                case 1:
                                    startAnimation("dizzy_1_", 32, R.raw.dizzy, false);
                                    break;
                                case 2:
                                    startAnimation("dizzy_2_", 32, R.raw.dizzy, false);
                                    break;
                                case 3:
                                    startAnimation("dizzy_3_", 32, R.raw.dizzy, false);
                                    break;
                            }
                            return handled;
                        } else if (upX >= 105 * leftX && upX <= 140 * leftX && upY >= 160 * topY && upY <= 190 * topY) {
                            // Laugh zone, x 105 to 140 and y 160 to 190.
                            switch (dressNo) {
                                case 0:
                                    startAnimation("laugh_0_", 17, R.raw.laugh, false);
                                    break;
                                case 1:
                                    startAnimation("laugh_1_", 17, R.raw.laugh, false);
                                    break;
                                case 2:
                                    startAnimation("laugh_2_", 17, R.raw.laugh, false);
                                    break;
                                case 3:
                                    startAnimation("laugh_3_", 17, R.raw.laugh, false);
                                    break;
                            }
                            return handled;
                        } else if (upX >= 85 * leftX && upX <= 150 * leftX && upY >= 210 * topY && upY <= 251 * topY) {
                            // Jump zone, x 85 to 150 and y 210 to 251.
                            switch (dressNo) {
                                case 0:
                                    startAnimation("jump_0_", 32, R.raw.jump, false);
                                    break;
                                case 1:
                                    startAnimation("jump_1_", 32, R.raw.jump, false);
                                    break;
                                case 2:
                                    startAnimation("jump_2_", 32, R.raw.jump, false);
                                    break;
                                case 3:
                                    startAnimation("jump_3_", 32, R.raw.jump, false);
                                    break;
                            }
                            return handled;
                        } else if ((upX >= 70 * leftX && upX <= 104 * leftX && upY >= 170 * topY && upY <= 209 * topY)||
                                (upX >= 141 * leftX && upX <= 170 * leftX && upY >= 170 * topY && upY <= 209 * topY)) {
                            // Shout zone: two side strips at x 70 to 104 and 141 to 170, both y
                            // 170 to 209, on either side of the laugh zone's x range.
                            switch (dressNo) {
                                case 0:
                                    startAnimation("shought_0_", 24, R.raw.shought, false);
                                    break;
                                case 1:
                                    startAnimation("shought_1_", 24, R.raw.shought, false);
                                    break;
                                case 2:
                                    startAnimation("shought_2_", 24, R.raw.shought, false);
                                    break;
                                case 3:
                                    startAnimation("shought_3_", 24, R.raw.shought, false);
                                    break;
                            }
                            return handled;
                        }
                    }
                    else{
                        // Any tap in the main scene with a chore pending opens the chore dialog,
                        // with bath before hunger.
                        if(needBath) showRoutineDialog(R.string.needs_bath, BATH);
                        else if(isHungry) showRoutineDialog(R.string.prince_is_hungry, KITCHEN);
                        return handled;
                    }
                }
                else if(sceneNo == BATH){

                    // In the bath, a lift at grid y 200 or lower on the screen splashes, except
                    // while soap is on.
                    if(upY >= 200 * topY) {
                        if (!soapApplied)
                            startAnimation("splash_0_", 8, R.raw.splash, false);
                    }
                }
                break;
            default:
                break;
        }
        // Unmatched lifts, downs, moves and all other scenes fall through to the default Activity
        // handling.
        handled = super.onTouchEvent(me);
        return handled;
    }

    /**
     * Starts a system drag of a food. The canvas becomes the drop target, the dragged view is
     * remembered for DRAG_ENDED, and the original is hidden while its shadow moves.
     */
    private void initForDragging(View v){
        curDragView = (ImageView) v;
        canvas.setOnDragListener(dragEventListener);
        MyDragShadowBuilder myDragShadowBuilder = new MyDragShadowBuilder(curDragView);
        v.startDrag(null, myDragShadowBuilder, null, 0);
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Long press starts the drag and consumes the event.
     */
    private View.OnLongClickListener dragStartListener = new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(View v) {
            initForDragging(v);
            return true;
        }
    };

    /**
     * Canvas drag handler for the kitchen. It opens the mouth when the food enters the eating
     * zone, closes it when the food leaves, plays the eat animation on a drop inside the zone and
     * clears hunger.
     */
    private View.OnDragListener dragEventListener = new View.OnDragListener() {

        // Recomputed from every event's position, then reset when the drag ends.
        boolean inEatingZone = false;

        @Override
        public boolean onDrag(View v, DragEvent event){

            final int action = event.getAction();
            boolean handled = true;

            float left = event.getX();
            float top = event.getY();

            // The eating zone is grid x 75 to 175 and y 90 to 130; on a 1080 by 1920 screen that
            // is x 337.5 to 787.5 and y 540 to 780.
            inEatingZone = (left >= 75*leftX && left <= 175*leftX && top >= 90*topY && top <= 130*topY);

            switch (action){
                // Returning true here is what keeps the canvas receiving the later drag events.
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.e("DragEventLog", "ACTION_DRAG_STARTED");
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.e("DragEventLog", "ACTION_DRAG_ENTERED");
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // The mouth opens once on entering the zone; mouthopen holds it open so
                    // further moves inside the zone do not restart the animation.
                    if (!mouthopen && inEatingZone){
                        switch (dressNo){
                            case 0:mouthopen = startAnimation("mouthopen_0_", 7, R.raw.mouthopen, false);break;
                            case 1:mouthopen = startAnimation("mouthopen_1_", 7, R.raw.mouthopen, false);break;
                            case 2:mouthopen = startAnimation("mouthopen_2_", 7, R.raw.mouthopen, false);break;
                            case 3:mouthopen = startAnimation("mouthopen_3_", 7, R.raw.mouthopen, false);break;

                        }
                    }
                    else if(!inEatingZone){
                        // Outside the zone the closed-mouth image is drawn directly and mouthopen
                        // resets, so re-entering opens the mouth again.
                        switch (dressNo){
                            case 0:canvas.setImageResource(R.drawable.scene_kitchen_d0);break;
                            case 1:canvas.setImageResource(R.drawable.scene_kitchen_d1);break;
                            case 2:canvas.setImageResource(R.drawable.scene_kitchen_d2);break;
                            case 3:canvas.setImageResource(R.drawable.scene_kitchen_d3);break;
                        }
                        mouthopen=false;
                    }
                    Log.e("DragEventLog", "ACTION_DRAG_LOCATION");
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    Log.e("DragEventLog", "ACTION_DRAG_EXITED");
                    break;
                case DragEvent.ACTION_DROP:
                    Log.e("DragEventLog", "ACTION_DROP");
                    if(inEatingZone) {
                        switch (dressNo){
                            // force makes the eat animation cut off a running mouth-open animation
                            // and always start, so mouthopen becomes false and the final frame is
                            // the closed-mouth kitchen image.
                            case 0:mouthopen = !startAnimation("eat_0_", 17, R.raw.eat, true);break;
                            case 1:mouthopen = !startAnimation("eat_1_", 17, R.raw.eat, true);break;
                            case 2:mouthopen = !startAnimation("eat_2_", 17, R.raw.eat, true);break;
                            case 3:mouthopen = !startAnimation("eat_3_", 17, R.raw.eat, true);break;
                        }

                        // The first food eaten while hungry clears the chore and restores both
                        // kitchen icons, but only after the stored flag is written.
                        if(isHungry){
                            SharedPreferences.Editor editor = preference.edit();
                            editor.putBoolean("IsHungry", false);
                            if(editor.commit()){
                                isHungry = false;
                                sc1FoodBtn.setImageResource(R.drawable.food_1);
                                sc2Sc3TransitBtn.setImageResource(R.drawable.food_2);
                            }
                        }
                    }
                    else{
                        // Returning false for a drop outside the zone makes the drag's result
                        // false, so DRAG_ENDED shows the food again.
                        handled = false;
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    Log.e("DragEventLog", "ACTION_DRAG_ENDED");
                    inEatingZone = false;
                    // A failed drop puts the food back in the tray; an eaten one stays hidden in
                    // eatenFoods until the kitchen is left.
                    if(!event.getResult()) {
                        curDragView.setVisibility(View.VISIBLE);
                    }
                    else{
                        eatenFoods.add(curDragView);
                    }
                    break;
                default :
                    handled = false;
            }
            return handled;
        }
    };

    /**
     * True until the user has accepted the rating dialog once.
     */
    private boolean askForRating(){
        boolean appRated = preference.getBoolean("AppRated", false);
        return !appRated;
    }

    /**
     * Returns whether this launch is on a later calendar day than the stored "AppStartDay", and
     * moves that day forward when it is. As a side effect it loads currency into the field and
     * commits both preference files; the first launch returns false.
     */
    private boolean isNewDay(){

        boolean ret=false;
        long prevTime = preference.getLong("AppStartDay", 0);
        SharedPreferences.Editor editor = preference.edit();
        SharedPreferences.Editor gamePrefEditor = gamePreference.edit();
        // The old "currency" key in preference is read first; 0 means there is nothing to move.
        currency = preference.getInt("currency", 0);

        // Move currency from the old preference key into the shared game preferences
        if(currency == 0)
            currency = gamePreference.getInt("SecondaryCoins", 0);
        else {
            editor.remove("currency");
            gamePrefEditor.putInt("SecondaryCoins", currency);
        }

        // First run: remember the start day and grant the starting currency
        if(prevTime == 0){
            // A first launch with no coins anywhere starts with 2400.
            if(currency == 0)
                currency = 2400;
            editor.putLong("AppStartDay", (new GregorianCalendar()).getTimeInMillis());
            gamePrefEditor.putInt("SecondaryCoins", currency);
        }
        else{
            GregorianCalendar gc = new GregorianCalendar();

            long curTime = gc.getTimeInMillis();

            int year = gc.get(Calendar.YEAR);
            int month = gc.get(Calendar.MONTH);
            int day = gc.get(Calendar.DAY_OF_MONTH);

            gc.setTimeInMillis(prevTime);

            int prevYear = gc.get(Calendar.YEAR);
            int prevMonth = gc.get(Calendar.MONTH);
            int prevDay = gc.get(Calendar.DAY_OF_MONTH);

            // Calendar months are zero-based, which does not change the comparison. For example, a
            // stored January 31 and today February 1 of the same year give month 1 greater than 0,
            // so the day is new.
            ret=(year > prevYear || month > prevMonth || day > prevDay);
            if (ret) {
                editor.putLong("AppStartDay", curTime);
            }
        }
        Log.e("NewDayLog", "prevTime : "+prevTime);
        // Both editors are committed even when nothing changed, so the currency move and the
        // first-run grant are stored together with the start day.
        editor.commit();
        gamePrefEditor.commit();
        return ret;
    }

}
