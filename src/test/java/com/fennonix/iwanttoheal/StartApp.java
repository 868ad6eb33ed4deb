/*
 * Starts the app in its host, Robolectric, as Android starts it: the manifest's launcher intent,
 * with the launch-URL extra when -DinitialUrl is given. Prints what the WebView loaded and the
 * first line of the local server's answer for it. Run by the README's start command; the tests
 * launch the app through it too.
 */
package com.fennonix.iwanttoheal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static ActivityController<? extends Activity> launch(String initialUrl) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (initialUrl != null) {
            intent.putExtra(ControllerBridgeActivity.EXTRA_INITIAL_URL, initialUrl);
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView's client answers for a request of the given URL, as its first line. */
    static String firstLineServed(WebView webView, String url) throws IOException {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null
        );
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        if (response == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getData(), "UTF-8"))) {
            return response.getStatusCode() + " " + response.getMimeType() + " " + reader.readLine();
        }
    }

    @Test
    public void start() throws Exception {
        WebView webView = webView(launch(System.getProperty("initialUrl")).get());
        String url = shadowOf(webView).getLastLoadedUrl();
        String served = firstLineServed(webView, url);
        System.out.println("WebView loaded: " + url);
        System.out.println("Local server answered: " + (served == null ? "nothing (not the local origin; the WebView loads it itself)" : served));
    }
}
