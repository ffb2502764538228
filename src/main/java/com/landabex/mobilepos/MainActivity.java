/*
 * Registers the two bridge plugins, then on API 36 or newer asks for the local-network permission
 * whenever it is not already granted at launch.
 */
package com.landabex.mobilepos;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String ACCESS_LOCAL_NETWORK =
        "android.permission.ACCESS_LOCAL_NETWORK";
    private static final int LOCAL_NETWORK_REQUEST = 7301;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both registrations come before super.onCreate so the bridge it creates includes these
        // plugins.
        registerPlugin(LocalNetworkPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);

        // On API 36 and above, request ACCESS_LOCAL_NETWORK if not yet granted.
        if (Build.VERSION.SDK_INT < 36) return;
        if (ContextCompat.checkSelfPermission(this, ACCESS_LOCAL_NETWORK)
            == PackageManager.PERMISSION_GRANTED) return;
        // The request is asynchronous, so onCreate returns without waiting for the user's answer.
        ActivityCompat.requestPermissions(this,
            new String[]{ ACCESS_LOCAL_NETWORK }, LOCAL_NETWORK_REQUEST);
    }
}
