/*
 * Stand-in for Capacitor's Android runtime (Bridge), which can't be had here. Owns the app's
 * WebView, answers its local-origin requests from the local server, creates the registered
 * plugins, and is the page's way in: the page calls androidBridge.postMessage with a JSON message
 * {pluginId, methodName, callbackId, options}; results and events go back through
 * window.Capacitor.fromNative.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private static final String LOCAL_URL = "https://localhost";

    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final WebView webView;
    private final WebViewLocalServer localServer;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        localServer = new WebViewLocalServer(activity, LOCAL_URL);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return localServer.shouldInterceptRequest(request);
            }
        });
        webView.addJavascriptInterface(this, "androidBridge");

        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.activity = activity;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to create plugin " + pluginClass.getName(), exception);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public String getLocalUrl() {
        return LOCAL_URL;
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    @JavascriptInterface
    public void postMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        JSONObject options = json.optJSONObject("options");
        PluginCall call = new PluginCall(this, json.getString("callbackId"), options == null ? new JSONObject() : options);
        String pluginId = json.getString("pluginId");
        String methodName = json.getString("methodName");
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Plugin " + pluginId + " is not registered.");
            return;
        }

        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            // Runs the plugin method synchronously on the thread that called postMessage, unlike
            // Capacitor, whose Bridge posts plugin method calls to a background handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException exception) {
            call.reject("Plugin " + pluginId + " has no method " + methodName + ".");
        } catch (ReflectiveOperationException exception) {
            Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    void sendToPage(JSObject message) {
        webView.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }
}
