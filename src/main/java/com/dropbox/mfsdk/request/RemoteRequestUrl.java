/*
 * Static addresses the game configures. Each endpoint method joins BASE_URL with a fixed path when
 * called, so a change to BASE_URL affects every later request.
 */
package com.dropbox.mfsdk.request;

/**
 * Server and page addresses, set by the game. An empty page address means the page is not set up.
 */
public class RemoteRequestUrl {
    public static String BASE_URL = "";
    public static String User_Center = "";
    public static String FB_Page = "";
    public static String Customer_Url = "";
    /**
     * MF.bindMFAccount checks this for empty before opening the bind page.
     */
    public static String Bind_Account = "";
    public static boolean IsChessClass = false;

    public static String createOrder() {
        return BASE_URL + "/order/create";
    }

    public static String oneStoreNotify() {
        return BASE_URL + "/onestore/notify";
    }

    public static String googleNotify() {
        return BASE_URL + "/google/notify";
    }

    public static String log() {
        return BASE_URL + "/log";
    }

    public static String sendCode() {
        return BASE_URL + "/password/code";
    }

    public static String resetPassword() {
        return BASE_URL + "/password/reset";
    }

    public static String customerUrl() {
        return Customer_Url;
    }
}
