/*
 * Holds shared constants as static fields: preference key names, activity request codes, in-app
 * product identifiers, and two nested groups for purchase category numbers and purchase parameter
 * names; it has no methods and is never instantiated.
 */
package com.garrelix.krish.util;

public final class AppConst {
  public static final String PREFERENCE_KEY = "PreferenceKey";
  public static final String ANIM_UNLOCK_TIME = "AnimUnlockTime";
  public static final String UNLOCKED_FOODS = "UnlockedFoods";
  public static final String APP_START_COUNT = "AppStartCount";
  public static final String APP_RATED = "AppRated";
  public static final String APP_START_DAY = "AppStartDay";
  public static final String NEED_BATH = "NeedBath";
  public static final String IS_HUNGRY = "IsHungry";

  /**
   * The three request codes, 11, 5 and 7, are distinct; a new code must differ from them so that a
   * result matched by its code reaches the right branch.
   */
  public static final int GAME_REQ_CODE = 11;
  public static final int PURCHASE_REQ_CODE = 5;
  /**
   * 60 × 60 × 24 × 1000 gives 86,400,000 ms, which is one day; the product is computed in int
   * before widening to long and fits, but an added factor of 25 or more would exceed
   * Integer.MAX_VALUE and wrap.
   */
  public static final long ANIM_UNLOCK_TIME_THRESHOLD = 60 * 60 * 24 * 1000;
  public static final int APP_SETTING_REQUEST_CODE = 7;
  public static final String SKU_REMOVE_AD = "ad_free";
  public static final String SKU_PREMIUM_ANIM_1 = "premium_anim_1";
  public static final String SKU_DRESS_1 = "dress1";
  public static final String SKU_DRESS_2 = "dress2";
  public static final String SKU_DRESS_3 = "dress3";
  public static final String SKU_DIAMONDS_2000 = "diamond_2000";
  public static final String SKU_DIAMONDS_5000 = "diamond_5000";
  public static final String SKU_DIAMONDS_10000 = "diamond_10000";

  public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  public static final String GAME_PREFERENCE_KEY = "com.garrelix.krish";

  public static final class PurchaseCategory {
    public static final int DRESS = 1;
    public static final int FOOD = 2;
    public static final int CURRENCY = 3;
    public static final int MISCELLANEOUS = 4;
  }

  public static final class PurchaseParameters {
    public static final String PURCHASE_ITEM_CATEGORY = "PurchaseCategory";
    public static final String COST_IN_CURRENCY = "cost";
    public static final String CURRENCY = "currency";
    public static final String GAME_CURRENCY = "SecondaryCoins";
    public static final String PURCHASE_PREVIEW_DRAWABLE_ID = "PurchaseId";
    public static final String VIEW_ID = "ViewId";
  }

}
