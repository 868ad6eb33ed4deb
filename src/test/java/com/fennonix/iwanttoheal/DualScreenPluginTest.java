/*
 * Drives the DualScreen plugin as the page would. Each call posts a JSON message to the WebView's
 * androidBridge object, idles the main looper, and parses the last window.Capacitor.fromNative
 * script into the answer. Displays are added, turned off and removed with ShadowDisplayManager.
 * The opened Presentation is read back as the latest dialog, together with its WebView. The tests
 * cover the display list, which display openTopDisplay picks, rejection when no other display
 * exists, closing, disconnect events and dismissal on destroy.
 */
package com.fennonix.iwanttoheal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DualScreenPluginTest {
    /**
     * Set by launch(), which every test calls first.
     */
    private ActivityController<? extends Activity> controller;
    private WebView webView;

    private void launch() throws Exception {
        controller = StartApp.launch(null);
        webView = StartApp.webView(controller.get());
    }

    /** Calls a DualScreen method as the page does and returns what the page got back. */
    private JSONObject callFromPage(String methodName, String options) throws Exception {
        Bridge bridge = (Bridge) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The callbackId is always "7". The options text is inserted as-is, so it must itself be a
        // JSON object.
        bridge.postMessage("{\"pluginId\":\"DualScreen\",\"methodName\":\"" + methodName
            + "\",\"callbackId\":\"7\",\"options\":" + options + "}");
        return pageReceived();
    }

    private JSONObject pageReceived() throws Exception {
        // Idling runs the posted evaluateJavascript. Only the latest script is read, so an earlier
        // message is lost if a later one follows it.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Strips the "window.Capacitor.fromNative(" prefix and the closing ")" so that only the
        // JSON message remains.
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }

    private static Presentation presentation() {
        return (Presentation) ShadowDialog.getLatestDialog();
    }

    private static WebView presentationWebView() {
        ViewGroup content = presentation().findViewById(android.R.id.content);
        // Expects the Presentation's content to hold a container whose first child is the WebView.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static int addDisplay(String qualifiers) {
        return ShadowDisplayManager.addDisplay(qualifiers);
    }

    /**
     * Checks that the call succeeded, that the answer's id and the Presentation's display are both
     * the target, that the Presentation is showing, and what each WebView loaded.
     */
    private void assertOpenedWith(JSONObject answer, int targetId, String targetUrl, String mainUrl) throws Exception {
        assertTrue(answer.getBoolean("success"));
        assertEquals(targetId, answer.getJSONObject("data").getInt("id"));
        assertEquals(targetId, presentation().getDisplay().getDisplayId());
        assertTrue(presentation().isShowing());
        assertEquals(targetUrl, shadowOf(presentationWebView()).getLastLoadedUrl());
        assertEquals(mainUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void getDisplaysDescribesEveryDisplay() throws Exception {
        launch();
        int second = addDisplay("w400dp-h300dp");
        Display display = controller.get().getSystemService(DisplayManager.class).getDisplay(second);
        shadowOf(display).setName("Upper screen");
        // A presentation flag on this display must show up as isPresentation:true below.
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);

        JSONObject data = callFromPage("getDisplays", "{}").getJSONObject("data");

        // The main display has id 0, comes first in the list and is the current one.
        assertEquals(0, data.getInt("currentDisplayId"));
        JSONArray displays = data.getJSONArray("displays");
        assertEquals(2, displays.length());
        assertTrue(displays.getJSONObject(0).getBoolean("isCurrent"));
        assertFalse(displays.getJSONObject(0).getBoolean("isPresentation"));
        // Compared as a string, so the key order, the integer refresh rate 60 and the dp sizes
        // from the qualifiers must all match exactly.
        assertEquals(
            "{\"id\":" + second + ",\"name\":\"Upper screen\",\"width\":400,\"height\":300,\"refreshRate\":60,"
                + "\"isCurrent\":false,\"isPresentation\":true}",
            displays.getJSONObject(1).toString()
        );
    }

    @Test
    public void openTopDisplayShowsTheLargerDisplayAsTopAndServesItsPage() throws Exception {
        launch();
        int second = addDisplay("w1080dp-h1920dp");

        JSONObject answer = callFromPage("openTopDisplay", "{}");

        // The 1080x1920 display is larger than the main one, so it shows the top page and the main
        // WebView switches to the bottom page.
        assertOpenedWith(answer, second, "https://localhost/?display=top", "https://localhost/?display=bottom");
        JSONObject data = answer.getJSONObject("data");
        assertEquals("7", answer.getString("callbackId"));
        assertTrue(data.getBoolean("opened"));
        assertTrue(data.getBoolean("presentationMode"));
        assertTrue(data.getBoolean("targetIsTopDisplay"));
        assertFalse(data.getBoolean("currentIsTopDisplay"));
        assertEquals(
            "200 text/html <!DOCTYPE html>",
            StartApp.firstLineServed(presentationWebView(), "https://localhost/?display=top")
        );
    }

    @Test
    public void openTopDisplayRejectsWithoutAnotherDisplay() throws Exception {
        launch();

        JSONObject answer = callFromPage("openTopDisplay", "{}");

        assertFalse(answer.getBoolean("success"));
        assertEquals("No secondary Android display is available.", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void launchPlanHonoursARequestedDisplayAndFallsBackFromCurrentUnknownOrOff() throws Exception {
        launch();
        int large = addDisplay("w1080dp-h1920dp");
        int small = addDisplay("w100dp-h100dp");

        // A requested display is used even when it is smaller: it gets the bottom page, and the
        // main display also stays bottom because the large display exists. Each call opens a new
        // Presentation, and presentation() reads the latest one.
        assertOpenedWith(callFromPage("openTopDisplay", "{\"displayId\":" + small + "}"), small,
            "https://localhost/?display=bottom", "https://localhost/?display=bottom");
        // Requesting the current display (0), an unknown id (99) or a display that is off all fall
        // back to the large display.
        assertOpenedWith(callFromPage("openTopDisplay", "{\"displayId\":0}"), large,
            "https://localhost/?display=top", "https://localhost/?display=bottom");
        assertOpenedWith(callFromPage("openTopDisplay", "{\"displayId\":99}"), large,
            "https://localhost/?display=top", "https://localhost/?display=bottom");
        shadowOf(controller.get().getSystemService(DisplayManager.class).getDisplay(small)).setState(Display.STATE_OFF);
        assertOpenedWith(callFromPage("openTopDisplay", "{\"displayId\":" + small + "}"), large,
            "https://localhost/?display=top", "https://localhost/?display=bottom");
    }

    @Test
    public void launchPlanPicksTheSmallestOtherDisplayWhenTheCurrentIsLargest() throws Exception {
        launch();
        // Both other displays are smaller than the main one, so the 100x100 display is picked over
        // the 200x200 one and the main display becomes the top.
        addDisplay("w200dp-h200dp");
        int smallest = addDisplay("w100dp-h100dp");

        JSONObject answer = callFromPage("openTopDisplay", "{}");

        assertOpenedWith(answer, smallest, "https://localhost/?display=bottom", "https://localhost/?display=top");
        assertFalse(answer.getJSONObject("data").getBoolean("targetIsTopDisplay"));
        assertTrue(answer.getJSONObject("data").getBoolean("currentIsTopDisplay"));
    }

    @Test
    public void closeTopDisplayDismissesWithoutDisconnectEvent() throws Exception {
        launch();
        addDisplay("w1080dp-h1920dp");
        callFromPage("openTopDisplay", "{}");
        Presentation opened = presentation();

        JSONObject answer = callFromPage("closeTopDisplay", "{}");

        assertFalse(opened.isShowing());
        // The resolve, with empty data, is the last script the page got; a displayDisconnected
        // event sent after it would have replaced it.
        assertEquals("{\"callbackId\":\"7\",\"success\":true,\"data\":{}}", answer.toString());
    }

    @Test
    public void presentationDismissedFromOutsideSendsDisplayDisconnected() throws Exception {
        launch();
        int second = addDisplay("w1080dp-h1920dp");
        callFromPage("openTopDisplay", "{}");

        // Removing the display dismisses the Presentation, and an event is sent without any call
        // from the page, so pageReceived reads it directly.
        ShadowDisplayManager.removeDisplay(second);

        assertFalse(presentation().isShowing());
        assertEquals("{\"eventName\":\"displayDisconnected\",\"data\":{}}", pageReceived().toString());

        addDisplay("w1080dp-h1920dp");
        callFromPage("openTopDisplay", "{}");
        // A dismissal not made through closeTopDisplay also sends the event.
        presentation().dismiss();

        assertEquals("{\"eventName\":\"displayDisconnected\",\"data\":{}}", pageReceived().toString());
    }

    @Test
    public void destroyingTheActivityDismissesThePresentation() throws Exception {
        launch();
        addDisplay("w1080dp-h1920dp");
        callFromPage("openTopDisplay", "{}");

        // onDestroy hands each registered plugin its handleOnDestroy.
        controller.destroy();

        assertFalse(presentation().isShowing());
    }
}
