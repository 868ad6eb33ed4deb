/*
 * Capacitor plugin named DualScreen that lists the device's displays and runs the web app across
 * two screens, using an Android Presentation with its own WebView on the second one.
 * openTopDisplay asks createLaunchPlan for a target display, treating the non-off display with the
 * most physical pixels as "top". The side on that display loads the local app URL with display=top
 * and the other side display=bottom, in the presentation and the main bridge WebView. The
 * presentation field is shared by open, close, the dismiss listener and handleOnDestroy. A
 * dismissal not started by closePresentation notifies listeners with displayDisconnected.
 */
package com.fennonix.iwanttoheal;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DualScreen")
public class DualScreenPlugin extends Plugin {
    /**
     * The one open presentation, or null; openTopDisplay and closeTopDisplay change it only on the
     * UI thread.
     */
    private TopDisplayPresentation presentation;

    @PluginMethod
    public void getDisplays(PluginCall call) {
        DisplayManager displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        Display currentDisplay = getActivity().getDisplay();
        JSArray displays = new JSArray();

        for (Display display : displayManager.getDisplays()) {
            displays.put(describeDisplay(display, currentDisplay));
        }

        JSObject result = new JSObject();
        // -1 stands for "activity has no display".
        result.put("currentDisplayId", currentDisplay == null ? -1 : currentDisplay.getDisplayId());
        result.put("displays", displays);
        call.resolve(result);
    }

    @PluginMethod
    public void openTopDisplay(PluginCall call) {
        // Presentations and WebViews must be built on the UI thread, so the whole open runs there
        // and resolves the call from inside.
        getActivity().runOnUiThread(() -> {
            try {
                // getInt yields null when displayId is absent, which makes createLaunchPlan choose
                // a display itself.
                DisplayLaunchPlan launchPlan = createLaunchPlan(call.getInt("displayId"));
                if (launchPlan.targetDisplay == null) {
                    call.reject("No secondary Android display is available.");
                    return;
                }

                Display currentDisplay = getActivity().getDisplay();
                if (currentDisplay != null && currentDisplay.getDisplayId() == launchPlan.targetDisplay.getDisplayId()) {
                    JSObject result = describeDisplay(currentDisplay, currentDisplay);
                    result.put("opened", true);
                    result.put("alreadyOnMainDisplay", true);
                    call.resolve(result);
                    return;
                }

                String gameUrl = bridge.getLocalUrl();
                // Example: if the activity sits on the largest display, it reloads with
                // /?display=top and the presentation gets /?display=bottom; if the target is the
                // largest, the roles swap.
                String topGameUrl = gameUrl + "/?display=top";
                String controlsUrl = gameUrl + "/?display=bottom";
                String targetUrl = launchPlan.targetIsTopDisplay ? topGameUrl : controlsUrl;
                String currentUrl = launchPlan.currentIsTopDisplay ? topGameUrl : controlsUrl;

                // Any earlier presentation is closed first so at most one exists.
                closePresentation();
                presentation = new TopDisplayPresentation(getActivity(), launchPlan.targetDisplay, targetUrl);
                // Fires when the presentation is dismissed from outside, for instance when Android
                // dismisses it because its display went away; closePresentation removes this
                // listener first.
                presentation.setOnDismissListener(dialog -> {
                    presentation = null;
                    notifyListeners("displayDisconnected", new JSObject());
                });
                presentation.show();
                // The main WebView is reloaded with its role URL only after the presentation has
                // been shown.
                bridge.getWebView().loadUrl(currentUrl);

                JSObject result = describeDisplay(launchPlan.targetDisplay, getActivity().getDisplay());
                result.put("opened", true);
                result.put("presentationMode", true);
                result.put("targetIsTopDisplay", launchPlan.targetIsTopDisplay);
                result.put("currentIsTopDisplay", launchPlan.currentIsTopDisplay);
                call.resolve(result);
            } catch (Exception exception) {
                // Any failure tears down a half-built presentation before rejecting.
                closePresentation();
                call.reject("Unable to open the upper display.", exception);
            }
        });
    }

    @PluginMethod
    public void closeTopDisplay(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            closePresentation();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        closePresentation();
    }

    /**
     * Tries, in order, until one yields a display: the requested id if it exists, is not the
     * current display and is not off; the smallest other display when the current one is the
     * largest; the largest display when it is not current; the largest non-current
     * presentation-category display; the largest non-current display of any kind. Example: current
     * 1080x1920 (2,073,600 px) and a second 1080x1240 (1,339,200 px) give the second as target,
     * currentIsTopDisplay true, targetIsTopDisplay false.
     */
    private DisplayLaunchPlan createLaunchPlan(Integer requestedDisplayId) {
        DisplayManager displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        Display currentDisplay = getActivity().getDisplay();
        int currentDisplayId = currentDisplay == null ? -1 : currentDisplay.getDisplayId();
        // The largest non-off display by pixel count defines "top" for both flags.
        Display topDisplay = largestDisplay(displayManager.getDisplays());
        boolean currentIsTopDisplay = topDisplay != null && topDisplay.getDisplayId() == currentDisplayId;
        Display targetDisplay = null;

        if (requestedDisplayId != null) {
            Display requested = displayManager.getDisplay(requestedDisplayId);
            if (
                requested != null
                    && requested.getDisplayId() != currentDisplayId
                    && requested.getState() != Display.STATE_OFF
            ) {
                targetDisplay = requested;
            }
        }

        if (targetDisplay == null && currentIsTopDisplay) {
            targetDisplay = smallestOtherDisplay(displayManager.getDisplays(), currentDisplayId);
        }

        if (targetDisplay == null && topDisplay != null && topDisplay.getDisplayId() != currentDisplayId) {
            targetDisplay = topDisplay;
        }

        if (targetDisplay == null) {
            targetDisplay = largestOtherDisplay(
                displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION),
                currentDisplayId
            );
        }

        if (targetDisplay == null) {
            targetDisplay = largestOtherDisplay(displayManager.getDisplays(), currentDisplayId);
        }

        // Stays false when no target was found.
        boolean targetIsTopDisplay = topDisplay != null
            && targetDisplay != null
            && targetDisplay.getDisplayId() == topDisplay.getDisplayId();

        return new DisplayLaunchPlan(targetDisplay, targetIsTopDisplay, currentIsTopDisplay);
    }

    /**
     * Starts at -1 so even a zero-pixel display can win; strict > keeps the earlier display on a
     * tie, and the result is null when every display is off or the array is empty.
     */
    private Display largestDisplay(Display[] displays) {
        Display selected = null;
        long selectedPixels = -1;

        for (Display display : displays) {
            if (display.getState() == Display.STATE_OFF) {
                continue;
            }

            long pixels = pixelCount(display);
            if (pixels > selectedPixels) {
                selected = display;
                selectedPixels = pixels;
            }
        }

        return selected;
    }

    /**
     * Same as largestDisplay but also skips the display with the given id.
     */
    private Display largestOtherDisplay(Display[] displays, int currentDisplayId) {
        Display selected = null;
        long selectedPixels = -1;

        for (Display display : displays) {
            if (display.getDisplayId() == currentDisplayId || display.getState() == Display.STATE_OFF) {
                continue;
            }

            long pixels = pixelCount(display);
            if (pixels > selectedPixels) {
                selected = display;
                selectedPixels = pixels;
            }
        }

        return selected;
    }

    /**
     * Mirror of largestOtherDisplay: starts at Long.MAX_VALUE and keeps the earlier display on a
     * tie.
     */
    private Display smallestOtherDisplay(Display[] displays, int currentDisplayId) {
        Display selected = null;
        long selectedPixels = Long.MAX_VALUE;

        for (Display display : displays) {
            if (display.getDisplayId() == currentDisplayId || display.getState() == Display.STATE_OFF) {
                continue;
            }

            long pixels = pixelCount(display);
            if (pixels < selectedPixels) {
                selected = display;
                selectedPixels = pixels;
            }
        }

        return selected;
    }

    private long pixelCount(Display display) {
        Display.Mode mode = display.getMode();
        // The width is widened to long before multiplying, so the product is computed in long.
        return (long) mode.getPhysicalWidth() * mode.getPhysicalHeight();
    }

    private JSObject describeDisplay(Display display, Display currentDisplay) {
        Display.Mode mode = display.getMode();
        JSObject result = new JSObject();
        result.put("id", display.getDisplayId());
        result.put("name", display.getName());
        result.put("width", mode.getPhysicalWidth());
        result.put("height", mode.getPhysicalHeight());
        result.put("refreshRate", mode.getRefreshRate());
        result.put("isCurrent", currentDisplay != null && currentDisplay.getDisplayId() == display.getDisplayId());
        // True only when the presentation flag bit is set in the display's flags.
        result.put("isPresentation", (display.getFlags() & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION);
        return result;
    }

    private void closePresentation() {
        if (presentation == null) {
            return;
        }

        // The listener is removed before dismissing so a deliberate close neither sends
        // displayDisconnected nor runs the listener's reset of the field.
        presentation.setOnDismissListener(null);
        presentation.dismiss();
        presentation = null;
    }

    /**
     * Routes every request of the presentation's WebView through the bridge's local server, so it
     * can load the same local app URL as the main WebView.
     */
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }
        });
    }

    /**
     * Inner class so onCreate can reach configureWebView and, through it, the bridge; it fills its
     * display with one black-backed WebView.
     */
    private final class TopDisplayPresentation extends Presentation {
        private final String initialUrl;

        TopDisplayPresentation(Context context, Display display, String initialUrl) {
            super(context, display);
            this.initialUrl = initialUrl;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setBackgroundDrawableResource(android.R.color.black);
            // Same immersive flags as the main activity, so the second screen also hides system
            // bars.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            FrameLayout container = new FrameLayout(getContext());
            container.setBackgroundColor(Color.BLACK);
            WebView webView = new WebView(getContext());
            configureWebView(webView);
            container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));

            setContentView(container);
            // The URL is loaded only after the WebView is configured and placed in the content
            // view.
            webView.loadUrl(initialUrl);
        }
    }

    /**
     * Result of createLaunchPlan; a null targetDisplay means openTopDisplay rejects the call.
     */
    private final class DisplayLaunchPlan {
        private final Display targetDisplay;
        private final boolean targetIsTopDisplay;
        private final boolean currentIsTopDisplay;

        DisplayLaunchPlan(Display targetDisplay, boolean targetIsTopDisplay, boolean currentIsTopDisplay) {
            this.targetDisplay = targetDisplay;
            this.targetIsTopDisplay = targetIsTopDisplay;
            this.currentIsTopDisplay = currentIsTopDisplay;
        }
    }
}
