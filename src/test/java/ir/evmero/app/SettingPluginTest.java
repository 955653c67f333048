package ir.evmero.app;

import static org.junit.Assert.assertEquals;

import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingPluginTest {

    private MainActivity activity;
    private Window window;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        window = activity.getWindow();
    }

    private WebCall send(String method, String json) throws Exception {
        return WebCall.send(activity, "Setting", method, json);
    }

    private static String bar(int color, boolean dark) {
        return String.format("{\"color\":\"#%08X\",\"dark\":%b}", color, dark);
    }

    @Test
    public void setStatusBarAppliesDarkIconsAndReportsTheWindow() throws Exception {
        WebCall call = send("setStatusBar", "{\"color\":\"#112233\",\"dark\":true}");

        assertEquals(bar(window.getStatusBarColor(), true), call.result().toString());
        assertEquals(bar(window.getStatusBarColor(), false),
                send("setStatusBar", "{\"color\":\"112233\"}").result().toString());
    }

    @Test
    public void setStatusBarRejectsAMissingOrInvalidColor() throws Exception {
        assertEquals("Color must be provided", send("setStatusBar", "{\"color\":\" \"}").error);
        assertEquals("Invalid color", send("setStatusBar", "{\"color\":\"red\"}").error);
        assertEquals("Invalid color", send("setStatusBar", "{\"color\":\"#zz\"}").error);
    }

    @Test
    public void getStatusBarFollowsTheLastSet() throws Exception {
        send("setStatusBar", "{\"color\":\"#112233\",\"dark\":true}");
        assertEquals(bar(window.getStatusBarColor(), true), send("getStatusBar", "{}").result().toString());
        send("setStatusBar", "{\"color\":\"#112233\",\"dark\":false}");
        assertEquals(bar(window.getStatusBarColor(), false), send("getStatusBar", "{}").result().toString());
    }

    @Test
    public void setNavigationBarAppliesDarkIconsAndRejectsBadColors() throws Exception {
        WebCall call = send("setNavigationBar", "{\"color\":\"#445566\",\"dark\":true}");

        assertEquals(bar(window.getNavigationBarColor(), true), call.result().toString());
        assertEquals("Color must be provided", send("setNavigationBar", "{}").error);
        assertEquals("Invalid color", send("setNavigationBar", "{\"color\":\"red\"}").error);
    }

    @Test
    public void getNavigationBarFollowsTheLastSet() throws Exception {
        send("setNavigationBar", "{\"color\":\"#445566\",\"dark\":true}");
        assertEquals(bar(window.getNavigationBarColor(), true),
                send("getNavigationBar", "{}").result().toString());
        send("setNavigationBar", "{\"color\":\"#445566\",\"dark\":false}");
        assertEquals(bar(window.getNavigationBarColor(), false),
                send("getNavigationBar", "{}").result().toString());
    }
}
