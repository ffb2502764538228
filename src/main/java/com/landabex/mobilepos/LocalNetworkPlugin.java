/*
 * Gathers every IPv4 address on interfaces that are up and not loopback, and resolves the
 * "LocalNetwork" call with an "addresses" array of {iface, ip} objects. Any exception during
 * enumeration is swallowed, so the call always resolves, possibly with an empty or partial list.
 */
package com.landabex.mobilepos;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Reports this device's own LAN IPs (non-loopback IPv4) to the web app.
 */
@CapacitorPlugin(name = "LocalNetwork")
public class LocalNetworkPlugin extends Plugin {
    @PluginMethod
    public void getLocalAddresses(PluginCall call) {
        JSONArray out = new JSONArray();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (iface.isLoopback() || !iface.isUp()) continue;
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        JSObject item = new JSObject();
                        item.put("iface", iface.getName());
                        String ip = addr.getHostAddress();
                        // strip zone id if present
                        int pct = ip == null ? -1 : ip.indexOf('%');
                        if (pct >= 0) ip = ip.substring(0, pct);
                        item.put("ip", ip);
                        out.put(item);
                    }
                }
            }
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("addresses", out);
        call.resolve(ret);
    }
}
