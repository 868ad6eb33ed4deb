/*
 * Stand-in for Capacitor's Android runtime (Plugin), which can't be had here. The Bridge creates
 * each registered plugin and sets its bridge and activity; notifyListeners sends an event to the
 * page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    protected Bridge bridge;
    Activity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        JSObject message = new JSObject();
        message.put("eventName", eventName);
        message.put("data", data);
        bridge.sendToPage(message);
    }

    protected void handleOnDestroy() {}
}
