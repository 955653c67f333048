// Stand-in for the Capacitor bridge's PluginCall (see README): the data of one call from the web part,
// and the way its outcome goes back to whoever made the call.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    /** Receives the call's outcome: data on resolve, an error message on reject. */
    public interface Callback {
        void onResult(JSObject data, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        return data.isNull(name) ? null : data.optString(name);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray array = data.optJSONArray(name);
        if (array == null) return null;
        try {
            return new JSArray(array.toString());
        } catch (JSONException ex) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.onResult(result, null);
    }

    public void reject(String message) {
        callback.onResult(null, message);
    }
}
