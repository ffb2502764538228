package com.landabex.mobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launches MainActivity as the launcher would, on a phone with a recent WebView. */
    private static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchHoldsBothPluginsAndAsksNothingBelowApi36() {
        for (int run = 0; run < 2; run++) {
            MainActivity activity = launch();
            assertNotNull(activity.getBridge().getPlugin("LocalNetwork"));
            assertNotNull(activity.getBridge().getPlugin("AppUpdate"));
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }
    }

    @Test
    public void api36AsksForLocalNetworkUntilGranted() {
        String permission = "android.permission.ACCESS_LOCAL_NETWORK";
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        assertArrayEquals(new String[]{ permission }, request.requestedPermissions);
        assertEquals(7301, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }
}
