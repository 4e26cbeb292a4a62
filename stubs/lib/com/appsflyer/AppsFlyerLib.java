/*
 * Stand-in for the AppsFlyer attribution SDK, which no registry here serves: it records each
 * logged event ("name values") instead of sending it.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /**
     * Not in the AppsFlyer API: holds each logEvent call, in order.
     */
    public final List<String> loggedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(eventName + " " + eventValues);
    }
}
