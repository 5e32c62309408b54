/*
 * Tests buying through PurchaseActivity started from MainActivity: dresses, foods, diamond packs
 * and the premium animation, paid with diamonds or in the store. openPurchase captures the started
 * intent and brings up the purchase screen while MainActivity is paused and stopped. buy clicks a
 * button; if the screen finished, it delivers the result to MainActivity and restarts it.
 * IabHelper.PAID lists what the store accepts as paid, and a store purchase not in it fails, as
 * the 2000 pack does.
 */
package com.garrelix.krish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.garrelix.krish.MainActivity.State;
import com.garrelix.krish.util.AppConst;
import com.garrelix.krish.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends AppTestBase {

    /**
     * The intent MainActivity started for the purchase, kept so that buy can hand the result back
     * against it.
     */
    private Intent request;

    /** Opens the purchase screen that the click started, in front of MainActivity. */
    private PurchaseActivity openPurchase() {
        // peek reads the intent without removing it from the queue of started activities.
        request = shadowOf(activity).peekNextStartedActivity();
        ActivityController<PurchaseActivity> purchase = follow(activity, PurchaseActivity.class);
        // Pauses and stops MainActivity as it leaves the foreground behind the purchase screen;
        // buy restarts it later.
        controller.pause().stop();
        return purchase.get();
    }

    /** Clicks a buy button; a purchase screen that finished hands its result back to MainActivity. */
    private void buy(PurchaseActivity purchase, int button) {
        assertTrue(purchase.findViewById(button).performClick());
        idle();
        if (purchase.isFinishing()) {
            // receiveResult calls MainActivity's onActivityResult with the purchase screen's
            // result code and intent.
            shadowOf(activity).receiveResult(request, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
            controller.restart().resume();
            idle();
        }
    }

    @Test
    public void aLockedDressBoughtWithDiamondsIsWornAndTogglesFromThenOn() {
        // A dress not owned opens the purchase screen in the DRESS category. Paying with diamonds
        // takes 2000 of the 2400, leaving 400, and puts the dress on. After that the button
        // toggles it without a new purchase, and the balance survives a restart.
        startMain();
        click(R.id.sc1_dress_btn);
        click(R.id.sc1_dress1_btn);
        PurchaseActivity purchase = openPurchase();
        assertEquals(AppConst.PurchaseCategory.DRESS, purchase.getIntent().getIntExtra("PurchaseCategory", 0));
        buy(purchase, R.id.buy_with_diamonds);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals("400", balance());
        assertEquals("default_1", imageOf(activity, R.id.canvas));
        assertEquals("dress0", imageOf(activity, R.id.sc1_dress1_btn));

        click(R.id.sc1_dress_btn);
        click(R.id.sc1_dress1_btn);
        assertEquals("default_0", imageOf(activity, R.id.canvas));
        assertEquals("dress1", imageOf(activity, R.id.sc1_dress1_btn));

        controller.pause().stop().destroy();
        startMain();
        assertEquals("400", balance());
    }

    @Test
    public void aLockedFoodBoughtForTwoHundredIsUnlockedForGood() {
        // Pizza starts locked and not long-clickable. Buying it costs 200 (2400 → 2200), clears
        // the lock image, makes it draggable and sets bit 16 of UNLOCKED_FOODS (1 << 16 = 65536).
        // After a restart, that bit keeps pizza unlocked while watermelon stays locked.
        startMain();
        click(R.id.sc1_sc3_transit_btn);
        ImageView pizza = (ImageView) activity.findViewById(R.id.pizza);
        assertEquals("locked", imageOf(pizza));
        assertFalse(pizza.isLongClickable());
        click(R.id.pizza);
        PurchaseActivity purchase = openPurchase();
        assertEquals("pizza", imageOf(purchase, R.id.purchase_preview));
        buy(purchase, R.id.buy_with_diamonds);
        assertEquals("2200", balance());
        assertNull(pizza.getDrawable());
        assertTrue(pizza.isLongClickable());
        assertEquals(1 << 16, preference().getInt(AppConst.UNLOCKED_FOODS, 0));

        controller.pause().stop().destroy();
        startMain();
        pizza = (ImageView) activity.findViewById(R.id.pizza);
        assertNull(pizza.getDrawable());
        assertTrue(pizza.isLongClickable());
        assertEquals("locked", imageOf(activity, R.id.watermelon));
    }

    @Test
    public void notEnoughDiamondsChangeNothing() {
        // With only 150 diamonds, the burger purchase shows a toast and the screen stays open.
        // Neither the coins nor UNLOCKED_FOODS change.
        startedEarlierToday(150);
        startMain();
        click(R.id.sc1_sc3_transit_btn);
        click(R.id.burger);
        PurchaseActivity purchase = openPurchase();
        buy(purchase, R.id.buy_with_diamonds);
        assertFalse(purchase.isFinishing());
        assertEquals(purchase.getString(R.string.not_enough_diamonds), ShadowToast.getTextOfLatestToast());
        assertEquals(150, gamePreference().getInt("SecondaryCoins", 0));
        assertEquals(0, preference().getInt(AppConst.UNLOCKED_FOODS, 0));
    }

    @Test
    public void theStoreRefusesWhatIsNotPaidAndAPaidTenThousandPackAddsDiamondsAndRemovesAds() {
        startMain();
        click(R.id.sc1_diamond_buy_btn);
        PurchaseActivity purchase = openPurchase();
        // The 2000 pack is not in PAID, so the store refuses it. Once the 10000 pack is paid, it
        // adds 10000 (2400 → 12400), hides the ad, stores SKU_REMOVE_AD and is consumed out of
        // OWNED.
        buy(purchase, R.id.diamond_2000);
        assertFalse(purchase.isFinishing());
        assertEquals(purchase.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(2400, gamePreference().getInt("SecondaryCoins", 0));

        IabHelper.PAID.add(AppConst.SKU_DIAMONDS_10000);
        buy(purchase, R.id.diamond_10000);
        assertEquals("12400", balance());
        assertFalse(shown(activity, R.id.adView));
        assertTrue(preference().getBoolean(AppConst.SKU_REMOVE_AD, false));
        assertFalse(IabHelper.OWNED.contains(AppConst.SKU_DIAMONDS_10000));
    }

    @Test
    public void aDressPaidInTheStoreIsWorn() {
        // A dress paid in the store costs no diamonds. It is worn at once, and its SKU is stored
        // as owned.
        IabHelper.PAID.add(AppConst.SKU_DRESS_3);
        startMain();
        click(R.id.sc1_dress_btn);
        click(R.id.sc1_dress3_btn);
        buy(openPurchase(), R.id.buy_in_store);
        assertEquals("2400", balance());
        assertEquals("default_3", imageOf(activity, R.id.canvas));
        assertTrue(preference().getBoolean(AppConst.SKU_DRESS_3, false));
    }

    @Test
    public void thePremiumAnimationPaidInTheStorePlaysOnTheNextDiamondClick() {
        // The purchase button in the premium dialog opens the purchase screen. Once the store sale
        // goes through, SKU_PREMIUM_ANIM_1 lets the next diamond click play the punch without a
        // video.
        IabHelper.PAID.add(AppConst.SKU_PREMIUM_ANIM_1);
        startMain();
        click(R.id.sc1_diamond_btn);
        await(() -> activity.getState() == State.DEFAULT);
        click(R.id.sc1_diamond_btn);
        dialog(activity, PremiumAnimationDialog.TAG).getDialog().findViewById(R.id.purchase).performClick();
        buy(openPurchase(), R.id.buy_in_store);
        assertTrue(preference().getBoolean(AppConst.SKU_PREMIUM_ANIM_1, false));

        click(R.id.sc1_diamond_btn);
        assertTrue(played.contains(sound(R.raw.punch)));
        await(() -> activity.getState() == State.DEFAULT);
    }
}
