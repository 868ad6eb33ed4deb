/*
 * Stand-in for Capacitor's Android runtime (BridgeActivity), which can't be had here. Collects the
 * registered plugin classes, builds the Bridge and its WebView as the content view in onCreate,
 * and hands onDestroy to each plugin.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginClasses);
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(bridge.getLocalUrl());
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : bridge.plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
