/*
 * The launcher activity: a ControllerBridgeActivity that registers DualScreenPlugin before the
 * bridge is built, so the page can call it.
 */
package com.fennonix.iwanttoheal;

import android.os.Bundle;

public class MainActivity extends ControllerBridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DualScreenPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
