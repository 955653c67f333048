// Stand-in for the Capacitor bridge's JSObject (see README): a JSONObject whose put returns itself
// and throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        return this;
    }
}
