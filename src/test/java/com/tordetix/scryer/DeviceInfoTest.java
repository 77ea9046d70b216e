/*
 * Fakes Android system services with Robolectric shadows and checks what Platform, ScryerJNI and
 * Utils report from them: network status, APN, memory, device ID, MAC address, phone number,
 * client version, phone model and time-zone offset. Cached values such as Platform.deviceID and
 * Platform.macAddr are reset before a read so the lookup runs again rather than returning an
 * earlier result.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Builds a connected network of the given type; its extra info "cmnet" is what getAPN reports
     * for a mobile network.
     */
    static NetworkInfo network(int type, boolean available) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, available,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo("cmnet");
        return info;
    }

    /**
     * Clears the cached ID so each call repeats the full lookup.
     */
    static String deviceID() {
        Platform.deviceID = null;
        return Platform.getDeviceID();
    }

    @Test
    public void deviceInformationComesFromTheSystemServices() throws Exception {
        Activity activity = TestApp.start().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Expected codes: no network gives 0, available Wi-Fi 1, available mobile 2, unavailable
        // Wi-Fi 0.
        Object[][] networks = { { null, 0 }, { network(ConnectivityManager.TYPE_WIFI, true), 1 },
                { network(ConnectivityManager.TYPE_MOBILE, true), 2 }, { network(ConnectivityManager.TYPE_WIFI, false), 0 } };
        for (Object[] n : networks) {
            shadowOf(connectivity).setActiveNetworkInfo((NetworkInfo) n[0]);
            assertEquals(n[1], ScryerJNI.getNetworkStatus());
        }
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals("cmnet", Platform.getAPN());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile network info the APN is an empty string, not null.
        assertEquals("", Platform.getAPN());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager activities = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // 6 GiB (6442450944) exceeds Integer.MAX_VALUE and is clamped to 2147483647, while 1 GiB
        // (1073741824) passes unchanged.
        for (long total : new long[] { 6L << 30, 1L << 30 }) {
            memory.totalMem = total;
            shadowOf(activities).setMemoryInfo(memory);
            assertEquals((int) Math.min(total, Integer.MAX_VALUE), ScryerJNI.getTotalMemory());
        }
        // Called only to show they return without throwing.
        ScryerJNI.getFreeMemory();
        ScryerJNI.getUsedMemory();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        assertEquals("356938035643809", deviceID());
        // With this device ID set, ANDROID_ID is returned instead, and an empty ANDROID_ID falls
        // back to Build.SERIAL.
        shadowOf(phone).setDeviceId("350000000123456");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", deviceID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals(Build.SERIAL, deviceID());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Platform.macAddr = null;
        // The MAC is upper-cased with the colons removed: 02:1a:2b:3c:4d:5e becomes 021A2B3C4D5E.
        assertEquals("021A2B3C4D5E", Platform.getMacAddress());
        shadowOf(phone).setLine1Number("13800138000");
        assertEquals("13800138000", Platform.getPhoneNumber());
        shadowOf(phone).setLine1Number(null);
        // A null line number is reported as an empty string.
        assertEquals("", Platform.getPhoneNumber());
        assertEquals("1.0.0", Platform.getClientVersion());
        FeatureInfo gl = new FeatureInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x30001 is reported as OpenGL3.1 after the model and release.
        gl.reqGlEsVersion = 0x30001;
        shadowOf(activity.getPackageManager()).addSystemAvailableFeature(gl);
        assertEquals(Build.MODEL + "-" + Build.VERSION.RELEASE + " OpenGL3.1", Platform.getPhoneModel());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // GMT+08:00 gives 8 × 3600 = 28800 seconds; the default zone is restored afterwards so
        // later tests see the original one.
        assertEquals(28800, Utils.getTimeZoneOffset());
        TimeZone.setDefault(zone);
    }
}
