/*
 * Holds fixed screen names as string constants, each spelled as an activity class name, so code
 * that records or compares screens can share one literal per screen. The class is final and has
 * only static fields, so it is used without creating instances.
 */
package com.galdelio.sszq.common.constants;

public final class ActivityNames {

    public static final String MAP = "MapActivity";
    public static final String UN_GRAB_UA_LIST = "UnGrabUAListActivity";
    public static final String MY_UA_LIST = "MyUAListActivity";
    public static final String UA_DETAIL = "UADetailActivity";
    public static final String ANSWER = "AnswerActivity";
    public static final String VERIFY_PHONE = "VerifyPhoneActivity";
    public static final String INVITE = "InviteActivity";
    public static final String BINDING = "BindingActivity";
    public static final String SETTING = "SettingActivity";
    public static final String NEW_STORE_POSITION = "NewStorePositionActivity";
    public static final String SHOP_ERROR_CORRECTION = "ShopErrorCorrectionActivity";
    public static final String CLAIM_SHOP = "ClaimShopActivity";
    public static final String ORDER_TASK = "OrderTaskActivity";
    public static final String CLAIM_SHOP_ENTRANCE = "ClaimShopEntranceActivity";
}
