/*
 * Static values the SDK reads: the login theme name and the customer-service mode, which defaults
 * to "0".
 */
package com.dropbox.mfsdk.entry;

/**
 * Settings the server hands the SDK: the login theme and the customer-service mode.
 */
public class UpdateInfo {
    public static String theme = "";
    public static String cs_ctrl = "0";
}
