package ir.evmero.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One call made as the web part makes it, through the bridge, with the outcomes it got back. */
class WebCall implements PluginCall.Callback {

    final List<JSObject> results = new CopyOnWriteArrayList<>();
    volatile String error;

    static WebCall send(MainActivity activity, String plugin, String method, String json) throws Exception {
        WebCall call = new WebCall();
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSObject(json), call));
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    @Override
    public void onResult(JSObject data, String error) {
        if (error != null) this.error = error;
        else results.add(data);
    }

    JSObject result() {
        return results.isEmpty() ? null : results.get(0);
    }
}
