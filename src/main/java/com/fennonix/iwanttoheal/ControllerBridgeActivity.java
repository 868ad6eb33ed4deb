/*
 * Forwards game-controller and D-pad key presses into the Capacitor web page as custom DOM events,
 * loads an optional URL passed in the launch intent, keeps the window immersive, and clears
 * WebView service-worker storage and cache at startup. Startup order matters: service-worker
 * folders are deleted before super.onCreate builds the bridge, the cache is cleared once the
 * bridge exists, and only then is the intent URL loaded. For keys, controllerToken decides whether
 * a key is handled here, and dispatchKeyEvent posts a script to the WebView. All four D-pad
 * directions share one throttle timestamp.
 */
package com.fennonix.iwanttoheal;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public abstract class ControllerBridgeActivity extends BridgeActivity {
    public static final String EXTRA_INITIAL_URL = "com.fennonix.iwanttoheal.INITIAL_URL";
    private static final long DPAD_THROTTLE_MS = 220;
    /**
     * Uptime in milliseconds of the last D-pad press that was let through; zero until the first
     * one.
     */
    private long lastDpadDispatchAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of the bridge's WebView being set up, so the files are
        // removed before the WebView starts using them.
        clearWebViewServiceWorkers();
        super.onCreate(savedInstanceState);

        if (bridge != null) {
            // Passing true also removes disk-cached files, not only memory.
            bridge.getWebView().clearCache(true);
        }

        loadIntentUrl();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets loadIntentUrl read the new extra instead of the one
        // that first started the activity.
        setIntent(intent);
        loadIntentUrl();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, not once, so immersive mode returns after another window
        // has held focus.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    private void loadIntentUrl() {
        if (bridge == null || getIntent() == null) {
            return;
        }

        String initialUrl = getIntent().getStringExtra(EXTRA_INITIAL_URL);
        if (initialUrl == null || initialUrl.isEmpty()) {
            return;
        }

        // Posted to the WebView's queue so the load runs on its thread after pending work, such as
        // the bridge's own first load.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(initialUrl));
    }

    private void enableImmersiveMode() {
        getWindow()
            .getDecorView()
            .setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
    }

    private void clearWebViewServiceWorkers() {
        File webViewData = new File(getApplicationInfo().dataDir, "app_webview");
        deleteIfExists(new File(webViewData, "Default/Service Worker"));
        deleteIfExists(new File(webViewData, "Service Worker"));
    }

    /**
     * Deletes depth-first: children go before their directory because File.delete cannot remove a
     * directory that still has entries.
     */
    private void deleteIfExists(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteIfExists(child);
                }
            }
        }

        file.delete();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String token = controllerToken(event.getKeyCode());
        // Keys with no token, or any key before the bridge exists, get normal Android handling.
        if (token == null || bridge == null) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // True for auto-repeat events of a held key, so the page can tell a hold from a fresh
            // press.
            boolean repeat = event.getRepeatCount() > 0;

            // A throttled press is still consumed, so it is neither sent to the page nor handled
            // by Android.
            if (isDpadToken(token) && shouldThrottleDpad()) {
                return true;
            }

            String script =
                "window.dispatchEvent(new CustomEvent('ashen-halls-native-controller',{detail:{token:'" +
                token +
                "',repeat:" +
                repeat +
                "}}));";

            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(script, null));
        }

        // Mapped keys are consumed on both down and up, so Back (mapped with B) never reaches the
        // default back handling.
        return true;
    }

    /**
     * Example with 220 ms: last pass at 1000, press at 1100 gives 100 < 220 and is dropped without
     * moving the timestamp; press at 1220 gives 220, passes and sets it to 1220.
     */
    private boolean shouldThrottleDpad() {
        long now = SystemClock.uptimeMillis();
        if (now - lastDpadDispatchAt < DPAD_THROTTLE_MS) {
            return true;
        }

        lastDpadDispatchAt = now;
        return false;
    }

    private boolean isDpadToken(String token) {
        return token.equals("Button12") || token.equals("Button13") || token.equals("Button14") || token.equals("Button15");
    }

    /**
     * Enter shares Button0 with A, and Back shares Button1 with B; any other key yields null.
     */
    private String controllerToken(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "Button12";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "Button13";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "Button14";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "Button15";
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
                return "Button0";
            case KeyEvent.KEYCODE_BUTTON_Y:
                return "Button3";
            case KeyEvent.KEYCODE_BUTTON_X:
                return "Button2";
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                return "Button1";
            case KeyEvent.KEYCODE_BUTTON_L1:
                return "Button4";
            case KeyEvent.KEYCODE_BUTTON_R1:
                return "Button5";
            case KeyEvent.KEYCODE_BUTTON_L2:
                return "Button6";
            case KeyEvent.KEYCODE_BUTTON_R2:
                return "Button7";
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return "Button8";
            case KeyEvent.KEYCODE_BUTTON_START:
                return "Button9";
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return "Button10";
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return "Button11";
            default:
                return null;
        }
    }
}
