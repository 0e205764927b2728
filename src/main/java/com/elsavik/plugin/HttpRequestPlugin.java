/*
 * Performs HTTP GET and POST requests for the web layer through the HttpRequest library and
 * reports the status code and body as JSON. execute reads the URL, data, method, content type,
 * headers and timeout from positional arguments on the bridge thread; sendHttpRequest then runs on
 * the Cordova thread pool. Data fields become query or form parameters, or the JSON body,
 * depending on method and content type. Every outcome, success or failure, answers with an object
 * holding "code" and "returnValue".
 */
package com.elsavik.plugin;

import com.elsavik.core.BTActivity;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestPlugin extends CordovaPlugin {
  private BTActivity activity;
  private String TAG = HttpRequestPlugin.class.getName();

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // The host activity must be a BTActivity; any other activity makes this cast throw
    // ClassCastException.
    activity = (BTActivity) cordova.getActivity();
    if (action.equals("ajax")) {
      // Positional layout: 0 url, 1 data, 2 method, 4 content type, 5 headers, 6 timeout; index 3
      // is not read here.
      final String url = args.getString(0);
      final JSONObject data = args.getJSONObject(1);
      final String method = args.getString(2);
      JSONObject header = args.getJSONObject(5);
      final String contentType = args.getString(4);
      final int timeout = args.getInt(6);
      @SuppressWarnings("unchecked")
      Iterator<String> headerKeys = header.keys();
      // Headers are copied into a plain map before the move to the pool thread, so the worker does
      // not read the JSON object.
      final Map<String, String> headers = new HashMap<String, String>();
      while(headerKeys.hasNext()) {
        String key = headerKeys.next();
        String value = header.getString(key);
        headers.put(key, value);
      }
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            sendHttpRequest(url, data, method, contentType, headers, timeout, callbackContext);
          } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
          }
        }
      });
    }
    // Returns true for any action name; names other than "ajax" never get a callback.
    return true;
  }

  private void sendHttpRequest(String url, JSONObject data, String method, String contentType, Map<String, String> headers, int timeout, CallbackContext cc) throws JSONException {
    HttpRequest request = null;
    int code = 0;
    JSONObject result = new JSONObject();
    String body;
    // getString turns number and boolean values into text, so every parameter is sent as a string.
    Map<String, String> params = new HashMap<String, String>();
    @SuppressWarnings("unchecked")
    Iterator<String> paramsKeys = data.keys();
    while(paramsKeys.hasNext()) {
      String key = paramsKeys.next();
      String value = data.getString(key);
      params.put(key, value);
    }
    try {
      if (method.equalsIgnoreCase("GET")) {
        // The true flag makes HttpRequest URL-encode the parameters it appends to the query
        // string.
        request = HttpRequest.get(url, params, true).connectTimeout(timeout).readTimeout(timeout).headers(headers);
      } else if (method.equalsIgnoreCase("POST")){
        // Content types match case-insensitively; a form post sends the flattened string
        // parameters, while a JSON post sends data.toString() as the body.
        if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
          request = HttpRequest.post(url).connectTimeout(timeout).readTimeout(timeout).headers(headers).contentType("application/x-www-form-urlencoded", "UTF-8").form(params, "UTF-8");
        } else if (contentType.equalsIgnoreCase("application/json")) {
          request = HttpRequest.post(url).connectTimeout(timeout).readTimeout(timeout).headers(headers).contentType("application/json", "UTF-8").send(new ByteArrayInputStream(data.toString().getBytes()));
        } else {
          // Any unrecognised content type falls back to a JSON body labelled application/json.
          request = HttpRequest.post(url).connectTimeout(timeout).readTimeout(timeout).headers(headers).contentType("application/json", "UTF-8").send(data.toString());
        }
      } else {
        // code stays 0 here to show that no request was made.
        result.put("code", code);
        result.put("returnValue", "Unsupported method: " + method);
        cc.error(result);
        return;
      }
      code = request.code();
      body = request.body();
      result.put("code", code);
      result.put("returnValue", body);
      // Only 2xx responses go to success; others still carry the body, so a 404 answers
      // {"code":404,"returnValue":body} through error.
      if (code >= 200 && code < 300) {
        cc.success(result);
      } else {
        cc.error(result);
      }
    } catch (HttpRequest.HttpRequestException e) {
      // code is still 0 when the failure happened before a status was read, such as a connect
      // timeout, because request.code() threw first.
      result.put("code", code);
      result.put("returnValue", e.getMessage());
      e.printStackTrace();
      cc.error(result);
    }
  }
}
