/*
 * Exposes an "AppUpdate" bridge method that takes a URL from the web app and opens it through
 * whichever app handles ACTION_VIEW. The URL must be a single ".apk" file name directly under
 * DOWNLOAD_ORIGIN; otherwise the call is rejected and no activity is started.
 */
package com.landabex.mobilepos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /** Only hand APK downloads on this origin to the browser. */
    private static final String DOWNLOAD_ORIGIN = "https://dl.vendor.example/";

    @PluginMethod
    public void openDownload(PluginCall call) {
        String url = call.getString("url", "");
        String file = url.startsWith(DOWNLOAD_ORIGIN)
            ? url.substring(DOWNLOAD_ORIGIN.length())
            : null;
        // For example, DOWNLOAD_ORIGIN + "pos.APK" passes because the suffix check ignores case,
        // while DOWNLOAD_ORIGIN + "v2/pos.apk" fails on its slash.
        if (file == null || file.isEmpty() || file.contains("/") ||
            !file.toLowerCase().endsWith(".apk")) {
            call.reject("Not an APK on " + DOWNLOAD_ORIGIN);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No browser on this phone");
        }
    }
}
