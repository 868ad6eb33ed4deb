/*
 * Stand-in for Capacitor's Android runtime (WebViewLocalServer), which can't be had here. Answers
 * requests for the local origin with the app's files under assets/public/ ("/" is index.html),
 * with a 404 where no such file is; other origins get null, so the WebView loads them itself.
 */
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;

public class WebViewLocalServer {
    private final Context context;
    private final Uri localUri;

    WebViewLocalServer(Context context, String localUrl) {
        this.context = context;
        this.localUri = Uri.parse(localUrl);
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!localUri.getScheme().equals(url.getScheme()) || !localUri.getAuthority().equals(url.getAuthority())) {
            return null;
        }

        String path = url.getPath() == null || url.getPath().isEmpty() || url.getPath().equals("/") ? "/index.html" : url.getPath();
        try {
            InputStream data = context.getAssets().open("public" + path);
            String mimeType = URLConnection.guessContentTypeFromName(path);
            return response(mimeType == null ? "application/octet-stream" : mimeType, 200, "OK", data);
        } catch (IOException exception) {
            return response("text/plain", 404, "Not Found", new ByteArrayInputStream(new byte[0]));
        }
    }

    private WebResourceResponse response(String mimeType, int statusCode, String reasonPhrase, InputStream data) {
        return new WebResourceResponse(mimeType, "UTF-8", statusCode, reasonPhrase, Collections.emptyMap(), data);
    }
}
