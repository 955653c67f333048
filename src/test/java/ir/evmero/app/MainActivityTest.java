package ir.evmero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsPluginsAndAnswersCalls() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("ir.evmero.app", activity.getPackageName());

        WebCall gps = WebCall.send(activity, "Permission", "isGpsEnabled", "{}");
        assertNull(gps.error);
        assertEquals(1, gps.results.size());

        WebCall bar = WebCall.send(activity, "Setting", "getStatusBar", "{}");
        assertNull(bar.error);
        assertEquals(1, bar.results.size());

        assertEquals("{\"connected\":false}",
                WebCall.send(activity, "BluetoothClassic", "isConnected", "{}").result().toString());

        assertEquals("Plugin Nope is not registered", WebCall.send(activity, "Nope", "x", "{}").error);
        assertEquals("Method nope not found in plugin Permission",
                WebCall.send(activity, "Permission", "nope", "{}").error);
    }
}
