/*
 * Stand-in for Capacitor's Android runtime (PluginCall), which can't be had here. One call from
 * the page: its options, and its answer, sent back to the page under the call's id.
 */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public Integer getInt(String name) {
        Object value = options.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("success", true);
        message.put("data", data);
        bridge.sendToPage(message);
    }

    public void reject(String errorMessage) {
        JSObject error = new JSObject();
        error.put("message", errorMessage);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("success", false);
        message.put("error", error);
        bridge.sendToPage(message);
    }

    public void reject(String errorMessage, Exception exception) {
        reject(errorMessage);
    }
}
