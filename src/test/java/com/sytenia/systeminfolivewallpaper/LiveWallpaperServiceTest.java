/*
 * Checks, through Robolectric, how the platform sees LiveWallpaperService: its manifest entry must
 * resolve as the only wallpaper service, and its battery receiver must write each
 * ACTION_BATTERY_CHANGED extra into default SharedPreferences as a string. The second test creates
 * the service before broadcasting, so the receiver exists when the sticky intent is sent. It then
 * destroys the service to show that later broadcasts no longer reach the preferences.
 */
package com.sytenia.systeminfolivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    @Test
    public void pickerFindsTheWallpaperService() {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed so that serviceInfo.metaData is filled in for the wallpaper XML
        // lookup below.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo info = found.get(0).serviceInfo;
        assertEquals(LiveWallpaperService.class.getName(), info.name);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, info.permission);
        // The meta-data entry holds a resource id, and getXml throws if no XML resource has that
        // id.
        assertNotNull(app.getResources().getXml(info.metaData.getInt(WallpaperService.SERVICE_META_DATA)));
    }

    @Test
    public void batteryBroadcastsAreStoredUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LiveWallpaperService> service =
                Robolectric.buildService(LiveWallpaperService.class).create();
        app.sendStickyBroadcast(WallpaperHost.battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_HEALTH_GOOD, 4200, 315, "Li-ion"));
        // Robolectric delivers broadcasts on the paused main looper, so the receiver has not run
        // until the looper is idled.
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("45", prefs.getString("level", null));
        assertEquals("100", prefs.getString("scale", null));
        // The raw extras are converted on storage: a voltage of 4200 is stored as "4.2" and a
        // temperature of 315 as "31.5". The status, plugged and health constants are stored as
        // words.
        assertEquals("4.2", prefs.getString("voltage", null));
        assertEquals("31.5", prefs.getString("temprature", null));
        assertEquals("Charging", prefs.getString("status", null));
        assertEquals("Plugged USB", prefs.getString("plugged", null));
        assertEquals("Good", prefs.getString("health", null));
        assertEquals("Li-ion", prefs.getString("technology", null));
        // "present" is always "true" because WallpaperHost.battery always puts EXTRA_PRESENT as
        // true.
        assertEquals("true", prefs.getString("present", null));

        service.destroy();
        app.sendStickyBroadcast(WallpaperHost.battery(80, 100, 0, 0, 0, 4000, 300, "Li-ion"));
        ShadowLooper.idleMainLooper();
        // The level stays at 45 rather than the new 80, so nothing writes the preferences after
        // destroy.
        assertEquals("45", prefs.getString("level", null));
    }
}
