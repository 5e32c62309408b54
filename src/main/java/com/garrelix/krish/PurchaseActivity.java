/*
 * Reads the item, cost, balance and category from the starting intent, shows the buttons that the
 * category allows, and sets up the billing helper. A diamond purchase checks the balance,
 * subtracts the cost and records either the dress SKU or the food's bit. A store purchase goes
 * through the helper's purchase flow, whose answer returns through onActivityResult; diamond packs
 * are consumed before their amount is added. Each successful path saves what changed and finishes
 * with RESULT_OK and an intent describing the purchase, while a failure shows a toast and leaves
 * the activity open.
 */
package com.garrelix.krish;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.krish.util.AppConst;
import com.garrelix.krish.util.AppConst.PurchaseCategory;
import com.garrelix.krish.util.AppConst.PurchaseParameters;
import com.garrelix.krish.util.IabHelper;
import com.garrelix.krish.util.IabResult;
import com.garrelix.krish.util.Purchase;

/**
 * Buys what MainActivity sends here: a dress or a food with diamonds, a dress, the premium
 * animation or a diamond pack in the store. The balance is saved under SecondaryCoins in the game
 * preferences, what was bought in PreferenceKey, and the result carries what onActivityResult of
 * MainActivity reads.
 */
public class PurchaseActivity extends AppCompatActivity {

    /**
     * The request code the store flow is launched with, so the store's answer comes back to
     * onActivityResult carrying it.
     */
    private static final int STORE_REQ_CODE = 10001;

    /**
     * The foods in the order of setupFoodItems in MainActivity: a food's index is its bit in
     * UnlockedFoods.
     */
    private static final int[] FOOD_IDS = {R.id.fried_chicken, R.id.burger, R.id.candy, R.id.chapati,
            R.id.cheese, R.id.chocolate, R.id.frenchfries, R.id.grapes, R.id.gulabjamun, R.id.icecream,
            R.id.idli, R.id.jalebi, R.id.noodles, R.id.orange, R.id.pancake, R.id.pasta, R.id.pizza,
            R.id.watermelon};

    /**
     * Values sent by the caller: currency is the diamond balance this activity changes and saves,
     * viewId is the dress button or food view being bought, and unlockedFoods is the bit set of
     * foods already owned.
     */
    private int currency, cost, viewId, category, unlockedFoods;
    /**
     * Used by the store button; for a dress, onCreate replaces it with the SKU that matches
     * viewId.
     */
    private String purchaseSKU;

    /**
     * Set in onCreate and nulled in onDestroy; each billing callback checks for null, so an answer
     * that arrives after destruction does nothing.
     */
    private IabHelper mIabHelper;

    /**
     * Holds the ownership flags, keyed by SKU, and UnlockedFoods.
     */
    SharedPreferences preference;
    /**
     * Holds the diamond balance under SecondaryCoins.
     */
    SharedPreferences gamePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_activity);

        preference = getSharedPreferences(AppConst.PREFERENCE_KEY, Context.MODE_PRIVATE);
        gamePreference = getSharedPreferences(AppConst.GAME_PREFERENCE_KEY, Context.MODE_PRIVATE);

        Intent intent = getIntent();
        // A missing extra reads as 0, so a caller that sends no balance starts this screen at 0
        // diamonds.
        currency = intent.getIntExtra(PurchaseParameters.CURRENCY, 0);
        cost = intent.getIntExtra(PurchaseParameters.COST_IN_CURRENCY, 0);
        viewId = intent.getIntExtra(PurchaseParameters.VIEW_ID, 0);
        unlockedFoods = intent.getIntExtra(AppConst.UNLOCKED_FOODS, 0);
        category = intent.getIntExtra(PurchaseParameters.PURCHASE_ITEM_CATEGORY, 0);
        purchaseSKU = intent.getStringExtra("PurchaseSKU");

        // 0 means no preview was sent, and the layout's own image stays.
        int previewId = intent.getIntExtra(PurchaseParameters.PURCHASE_PREVIEW_DRAWABLE_ID, 0);
        if (previewId != 0)
            ((ImageView) findViewById(R.id.purchase_preview)).setImageResource(previewId);
        TextView costView = (TextView) findViewById(R.id.purchase_cost);
        // The cost is formatted into the string's placeholder.
        costView.setText(getString(R.string.cost, cost));

        // Only these cases make any buy button visible.
        switch (category) {
            case PurchaseCategory.DRESS:
                // For a dress, the intent's SKU is ignored; getDressSKU gives null for any id
                // other than the three dress buttons.
                purchaseSKU = getDressSKU(viewId);
                findViewById(R.id.buy_in_store).setVisibility(View.VISIBLE);
                // a dress can be bought with diamonds too, as a food can
            case PurchaseCategory.FOOD:
                findViewById(R.id.buy_with_diamonds).setVisibility(View.VISIBLE);
                break;
            // Diamond packs are only bought in the store, so the diamond cost line is hidden and
            // the three pack buttons are shown.
            case PurchaseCategory.CURRENCY:
                costView.setVisibility(View.GONE);
                findViewById(R.id.diamond_2000).setVisibility(View.VISIBLE);
                findViewById(R.id.diamond_5000).setVisibility(View.VISIBLE);
                findViewById(R.id.diamond_10000).setVisibility(View.VISIBLE);
                break;
            case PurchaseCategory.MISCELLANEOUS:
                costView.setVisibility(View.GONE);
                findViewById(R.id.buy_in_store).setVisibility(View.VISIBLE);
                break;
        }

        // Setup runs asynchronously, and a failure is only logged.
        mIabHelper = new IabHelper(this, AppConst.base64EncodedPublicKey);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess())
                    Log.e("IABLog", "Problem occurred while setting up IAB : " + result.getMessage());
            }
        });
    }

    /**
     * Maps the three dress buttons of the first scene to their store SKUs.
     */
    private String getDressSKU(int dressButtonId) {
        switch (dressButtonId) {
            case R.id.sc1_dress1_btn: return AppConst.SKU_DRESS_1;
            case R.id.sc1_dress2_btn: return AppConst.SKU_DRESS_2;
            case R.id.sc1_dress3_btn: return AppConst.SKU_DRESS_3;
        }
        return null;
    }

    /**
     * Dispatches on the clicked view's id: each pack button passes its fixed SKU, and the store
     * button passes the SKU chosen in onCreate.
     */
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.buy_with_diamonds:
                buyWithDiamonds();
                break;
            case R.id.buy_in_store:
                buyInStore(purchaseSKU);
                break;
            case R.id.diamond_2000:
                buyInStore(AppConst.SKU_DIAMONDS_2000);
                break;
            case R.id.diamond_5000:
                buyInStore(AppConst.SKU_DIAMONDS_5000);
                break;
            case R.id.diamond_10000:
                buyInStore(AppConst.SKU_DIAMONDS_10000);
                break;
        }
    }

    private void buyWithDiamonds() {
        // An equal balance is enough: a 100-diamond item bought with 100 diamonds leaves 0.
        if (currency < cost) {
            Toast.makeText(this, R.string.not_enough_diamonds, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the field changes here; saveCurrency writes it after the ownership record is
        // committed.
        currency -= cost;
        Intent data = new Intent();
        SharedPreferences.Editor editor = preference.edit();
        if (category == PurchaseCategory.DRESS) {
            editor.putBoolean(purchaseSKU, true);
        } else {
            // Scans FOOD_IDS for viewId. For example, R.id.candy is at index 2, so bit 2 (value 4)
            // is set, and an unlockedFoods of 1 becomes 5.
            int bit = 0;
            while (FOOD_IDS[bit] != viewId)
                bit++;
            unlockedFoods |= 1 << bit;
            editor.putInt(AppConst.UNLOCKED_FOODS, unlockedFoods);
            // The result carries the new set, so the caller gets it together with the balance.
            data.putExtra(AppConst.UNLOCKED_FOODS, unlockedFoods);
        }
        editor.commit();
        saveCurrency();
        // Tells the caller which dress or food was bought.
        data.putExtra(PurchaseParameters.VIEW_ID, viewId);
        finishWithResult(data);
    }

    private void buyInStore(final String sku) {
        // The store's answer reaches onActivityResult, which hands it to the helper, and the
        // helper then calls this listener.
        mIabHelper.launchPurchaseFlow(this, sku, STORE_REQ_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // The activity may have been destroyed while the store was open.
                if (mIabHelper == null) return;
                if (result.isFailure()) {
                    showFailure("Purchase", result);
                    return;
                }
                // Diamond packs are consumables: consumed, they become part of the balance.
                if (category == PurchaseCategory.CURRENCY) {
                    mIabHelper.consumeAsync(purchase, consumeFinishedListener);
                } else {
                    // A dress or the premium animation is owned for good: it is stored under its
                    // own SKU and returned as PurchaseSKU, and this result carries no balance,
                    // since none changed.
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean(sku, true);
                    editor.commit();
                    Intent data = new Intent();
                    data.putExtra("PurchaseSKU", sku);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    /**
     * Runs once a pack is consumed. It adds the pack's size to the balance, saves it and finishes.
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mIabHelper == null) return;
            if (result.isFailure()) {
                showFailure("Consume", result);
                return;
            }
            Intent data = new Intent();
            String sku = purchase.getSku();
            // Each pack SKU matches exactly one test; for example, a 5000 pack on a balance of 300
            // gives 5300.
            if (sku.equals(AppConst.SKU_DIAMONDS_2000))
                currency += 2000;
            if (sku.equals(AppConst.SKU_DIAMONDS_5000))
                currency += 5000;
            // The 10000 pack also sets the remove-ad flag, which is stored and also returned in
            // the result.
            if (sku.equals(AppConst.SKU_DIAMONDS_10000)) {
                currency += 10000;
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean(AppConst.SKU_REMOVE_AD, true);
                editor.commit();
                data.putExtra(AppConst.SKU_REMOVE_AD, true);
            }
            saveCurrency();
            finishWithResult(data);
        }
    };

    /**
     * The activity stays open, so the player can try again.
     */
    private void showFailure(String step, IabResult result) {
        Log.e("IABLog", step + " failed : " + result);
        Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * commit writes synchronously, so the balance is on disk before finish runs.
     */
    private void saveCurrency() {
        SharedPreferences.Editor gamePrefEditor = gamePreference.edit();
        gamePrefEditor.putInt(PurchaseParameters.GAME_CURRENCY, currency);
        gamePrefEditor.commit();
    }

    /**
     * Every diamond and pack result ends here, carrying the final balance and the category.
     */
    private void finishWithResult(Intent data) {
        data.putExtra(PurchaseParameters.CURRENCY, currency);
        data.putExtra(PurchaseParameters.PURCHASE_ITEM_CATEGORY, category);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store answers a purchase flow here, and the helper takes that answer.
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Nulling the helper makes the listeners above return early if an answer still arrives.
     */
    @Override
    protected void onDestroy() {
        // Calls super first, then disposes the helper.
        super.onDestroy();
        if (mIabHelper != null)
            mIabHelper.dispose();
        mIabHelper = null;
    }
}
