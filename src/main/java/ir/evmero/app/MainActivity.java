package ir.evmero.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge with them.
        registerPlugin(PermissionPlugin.class);
        registerPlugin(SettingPlugin.class);
        registerPlugin(BluetoothClassicPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
