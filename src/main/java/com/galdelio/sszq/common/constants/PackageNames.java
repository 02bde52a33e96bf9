/*
 * Application package ids for the base app and its _en, _pro and _en_pro suffixed variants.
 */
package com.galdelio.sszq.common.constants;

public final class PackageNames {

    public static final String APP_ID = "com.galdelio.shunshouzhuanqian";
    public static final String APP_ID_EN = "com.galdelio.shunshouzhuanqian_en";
    public static final String APP_ID_PRO = "com.galdelio.shunshouzhuanqian_pro";
    public static final String APP_ID_EN_PRO = "com.galdelio.shunshouzhuanqian_en_pro";
}
