/*
 * Static settings and player state read across the SDK, plus the instance-held game listener. The
 * game sets these before first use.
 */
package com.dropbox.mfsdk.base;

/**
 * Settings and player state that the game sets before it uses the SDK.
 */
public class MFContext {
    /**
     * Sent as "uuid" on every signed request, and cleared to empty on account switch.
     */
    public static String UID = "";
    public static String PAY_CHANNEL = "0";
    public static String appid = "";
    /** The app's signing key, shared with the server. */
    public static String appKey = "";
    public static String androidId = "";
    public static String PRODUCT_PRICE = "0";
    public static boolean IsNeedHideNav = false;
    public static boolean showChangeAccount = false;
    public static String SNAME = "";
    public static String ROLE = "";
    public static String username = "";

    /**
     * Not static: it is reached through MFSdk.mfContext.
     */
    public IMFListener imfListener;
}
