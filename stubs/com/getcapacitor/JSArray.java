/*
 * Stand-in for Capacitor's Android runtime (JSArray), which can't be had here: a JSON array.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
