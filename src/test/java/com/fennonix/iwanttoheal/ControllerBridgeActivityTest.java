/*
 * Checks the launcher activity through StartApp, which builds it under Robolectric and then runs
 * the main looper until idle. The tests cover startup clearing of WebView service-worker data and
 * cache, loading and serving of the local page, launch URLs from the starting and later intents,
 * the immersive system UI flags applied on window focus, gamepad and keyboard keys turned into
 * page events, and one time throttle shared by the four D-pad directions.
 */
package com.fennonix.iwanttoheal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControllerBridgeActivityTest {
    /**
     * The exact system UI visibility expected after focus; assertEquals compares the whole int, so
     * one extra or missing flag fails the test.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    @Test
    public void startDeletesServiceWorkersClearsCacheAndShowsTheLocalPage() throws Exception {
        File webViewData = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "app_webview");
        // Each folder gets a file, so it is not empty; the test passes only if the activity can
        // remove folders that still hold files.
        for (String folder : new String[] {"Default/Service Worker/CacheStorage", "Service Worker"}) {
            new File(webViewData, folder).mkdirs();
            new File(webViewData, folder + "/worker.js").createNewFile();
        }

        WebView webView = StartApp.webView(StartApp.launch(null).get());

        // The test creates only Default/Service Worker/CacheStorage, yet it expects its parent
        // Service Worker folder to be gone too.
        assertFalse(new File(webViewData, "Default/Service Worker").exists());
        assertFalse(new File(webViewData, "Service Worker").exists());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // firstLineServed gives the status, the MIME type and the first body line, so this shows
        // that index.html is served for the bare origin.
        assertEquals("200 text/html <!DOCTYPE html>", StartApp.firstLineServed(webView, "https://localhost"));
    }

    @Test
    public void localServerAnswersOnlyTheLocalOrigin() throws Exception {
        WebView webView = StartApp.webView(StartApp.launch(null).get());

        // The query string does not change which file is served: the path is still "/", which
        // resolves to index.html.
        assertEquals("200 text/html <!DOCTYPE html>", StartApp.firstLineServed(webView, "https://localhost/?display=top"));
        // A missing asset gets a 404 with an empty body, so readLine returns null and the string
        // ends in "null".
        assertEquals("404 text/plain null", StartApp.firstLineServed(webView, "https://localhost/missing.js"));
        // A null response means the client left this request to the WebView.
        assertNull(StartApp.firstLineServed(webView, "https://example.org/"));
    }

    @Test
    public void launchUrlOfStartingAndNewIntentsIsLoadedAndEmptyOneIsIgnored() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch("https://example.org/first");
        ShadowWebView webView = shadowOf(StartApp.webView(controller.get()));
        assertEquals("https://example.org/first", webView.getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra(ControllerBridgeActivity.EXTRA_INITIAL_URL, "https://example.org/second"));
        // The load for a new intent runs only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/second", webView.getLastLoadedUrl());

        // Neither an empty extra nor a missing one replaces the page; the last URL is still the
        // second one.
        controller.newIntent(new Intent().putExtra(ControllerBridgeActivity.EXTRA_INITIAL_URL, ""));
        controller.newIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/second", webView.getLastLoadedUrl());
    }

    @Test
    public void windowFocusMakesTheDecorViewImmersive() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch(null);
        View decorView = controller.get().getWindow().getDecorView();
        // The flags must differ before focus, so the check after focus shows that the focus change
        // set them.
        assertNotEquals(IMMERSIVE_FLAGS, decorView.getSystemUiVisibility());

        controller.windowFocusChanged(true);

        assertEquals(IMMERSIVE_FLAGS, decorView.getSystemUiVisibility());
    }

    @Test
    public void mappedKeysPostTheirTokenAndAreConsumedOtherKeysAreNot() throws Exception {
        Activity activity = StartApp.launch(null).get();
        ShadowWebView webView = shadowOf(StartApp.webView(activity));
        int[] keyCodes = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR,
        };
        // Index-aligned with keyCodes: A and Enter both map to Button0, B and Back both map to
        // Button1, and the remaining keys map to 2 through 11 in order.
        String[] tokens = {"0", "0", "1", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};

        for (int i = 0; i < keyCodes.length; i++) {
            // The last constructor argument is the repeat count, which is i % 2. Odd entries are
            // sent as repeats and must give repeat:true; for example i = 3 is KEYCODE_BACK with
            // repeat 1, which gives Button1 and repeat:true.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCodes[i], i % 2)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(controllerScript("Button" + tokens[i], i % 2 == 1), webView.getLastEvaluatedJavascript());
            // Key-up of a mapped key must also be consumed.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCodes[i])));
        }

        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        shadowOf(Looper.getMainLooper()).idle();
        // Q is not consumed, and the last script is still the one for THUMBR (i = 13, odd, so
        // repeat:true).
        assertEquals(controllerScript("Button11", true), webView.getLastEvaluatedJavascript());
    }

    @Test
    public void dpadPressesShareOneThrottle() throws Exception {
        Activity activity = StartApp.launch(null).get();
        ShadowWebView webView = shadowOf(StartApp.webView(activity));
        // SystemClock starts low under Robolectric; a device's uptime is far past the throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Throttle trace: UP at time 0 gives Button12. DOWN 219 ms later is consumed but sends
        // nothing. DOWN 1 ms after that, 220 ms after UP, gives Button13, so a dropped press does
        // not restart the window. LEFT and RIGHT, each 220 ms after the previous accepted press,
        // give Button14 and Button15.
        assertTrue(pressAfter(activity, 0, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(controllerScript("Button12", false), webView.getLastEvaluatedJavascript());
        assertTrue(pressAfter(activity, 219, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(controllerScript("Button12", false), webView.getLastEvaluatedJavascript());
        assertTrue(pressAfter(activity, 1, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(controllerScript("Button13", false), webView.getLastEvaluatedJavascript());
        assertTrue(pressAfter(activity, 220, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(controllerScript("Button14", false), webView.getLastEvaluatedJavascript());
        assertTrue(pressAfter(activity, 220, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(controllerScript("Button15", false), webView.getLastEvaluatedJavascript());
    }

    /**
     * Moves the paused main looper's clock forward by millis before the key goes down, then idles
     * so the posted evaluateJavascript runs. It returns whether dispatchKeyEvent consumed the key.
     */
    private static boolean pressAfter(Activity activity, long millis, int keyCode) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    /**
     * Builds the exact script the page should receive: the token goes in quotes and repeat goes in
     * as a bare true or false.
     */
    private static String controllerScript(String token, boolean repeat) {
        return "window.dispatchEvent(new CustomEvent('ashen-halls-native-controller',{detail:{token:'" + token
            + "',repeat:" + repeat + "}}));";
    }
}
