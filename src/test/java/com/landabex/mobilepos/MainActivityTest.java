/*
 * Robolectric tests that launch MainActivity and drive its Capacitor plugins through the same
 * JavaScript interface the web app posts to, then read back the reply the bridge evaluates in the
 * WebView. Each test starts from launch(); call() posts one message, waits for the bridge's worker
 * and the main looper, and parses the reply. The tests cover plugin registration, the
 * local-network permission request on API 36, address listing and the URL checks of openDownload.
 */
package com.landabex.mobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.net.*;
import java.util.Collections;
import java.util.concurrent.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * In the tests below, an APK directly under this prefix opens, while one in a subfolder or on
     * another host is rejected.
     */
    private static final String ORIGIN = "https://dl.vendor.example/";

    /** Launches MainActivity as the launcher would, on a phone with a recent WebView. */
    private static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // This is set before the activity is built so that it is in place during setup().
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start and resume, so the bridge and its plugins exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the web app does; returns what the bridge hands to Capacitor.fromNative. */
    private static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", "1").put("pluginId", plugin).put("methodName", method).put("options", options)
            .toString());
        // The bridge runs plugin calls in order on its own thread. Queueing an empty task after
        // the message and waiting for it ensures the plugin call has finished. The timeout turns a
        // hung plugin into a test failure.
        FutureTask<?> pluginsDone = new FutureTask<>(() -> null);
        bridge.execute(pluginsDone);
        pluginsDone.get(10, TimeUnit.SECONDS);
        // The reply reaches the WebView through the main thread, so idling records it as the last
        // evaluated script.
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        // The script wraps the result in one function call, for example f({"success":true}).
        // Cutting between the first '(' and the last ')' leaves the JSON object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static String openDownloadError(MainActivity activity, String url) throws Exception {
        JSONObject answer = call(activity, "AppUpdate", "openDownload", new JSONObject().putOpt("url", url));
        // Returns null on success, otherwise the plugin's error message.
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
    }

    @Test
    public void launchHoldsBothPluginsAndAsksNothingBelowApi36() {
        // A second launch must also register both plugins and request no permission.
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
        // After the permission is granted, a fresh launch must not ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void getLocalAddressesListsEveryUpNonLoopbackIpv4() throws Exception {
        JSONArray expected = new JSONArray();
        // Applies the same filter to the host's real interfaces, in enumeration order. The string
        // comparison therefore also checks order and key names.
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                if (!iface.isLoopback() && iface.isUp() && addr instanceof Inet4Address) {
                    expected.put(new JSONObject().put("iface", iface.getName()).put("ip", addr.getHostAddress()));
                }
            }
        }
        JSONObject answer = call(launch(), "LocalNetwork", "getLocalAddresses", new JSONObject());
        assertEquals(expected.toString(), answer.getJSONObject("data").getJSONArray("addresses").toString());
    }

    @Test
    public void openDownloadViewsAnApkOnTheOrigin() throws Exception {
        MainActivity activity = launch();
        // An upper-case extension and a dotted file name are still accepted.
        String url = ORIGIN + "pos-2.1.APK";
        assertNull(openDownloadError(activity, url));
        // Intents are compared through toUri(0), which covers the action, the data and the flags.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(view.toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
    }

    @Test
    public void openDownloadRejectsAnythingElseAndStartsNothing() throws Exception {
        MainActivity activity = launch();
        // Covers a null URL, a foreign host, a subfolder and a non-APK extension; each must give
        // the same message.
        for (String url : new String[]{ null, "https://other.example/pos.apk", ORIGIN + "v2/pos.apk", ORIGIN + "pos.zip" }) {
            assertEquals(url, "Not an APK on " + ORIGIN, openDownloadError(activity, url));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void openDownloadRejectsWhenNoAppViewsIt() throws Exception {
        // With activity checking on, starting an intent that nothing resolves fails, so the plugin
        // must report that no app can view it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("No browser on this phone", openDownloadError(launch(), ORIGIN + "pos.apk"));
    }
}
