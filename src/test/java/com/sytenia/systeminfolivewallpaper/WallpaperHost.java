/*
 * Works both as a test-helper class and as a manual runner. The battery and device helpers build
 * the inputs that the other tests feed to LiveWallpaperService. run() builds the service, sets the
 * screen, battery, memory and Wi-Fi from system properties, and shows one engine frame. It then
 * saves the frame's bitmap as a PNG and prints the stored preferences. The GraphicsMode NATIVE
 * annotation makes Robolectric's canvas really paint pixels into the bitmap, so the PNG shows the
 * drawn frame.
 */
package com.sytenia.systeminfolivewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for Android's wallpaper system: it starts LiveWallpaperService on a device whose battery,
 * memory, Wi-Fi and screen width come from -D properties, shows its engine, writes the first frame to
 * target/wallpaper.png and prints the stored battery values. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class WallpaperHost {

    /** The sticky broadcast that a phone's battery service sends. */
    static Intent battery(int level, int scale, int status, int plugged, int health, int voltage,
                          int temperature, String technology) {
        // Every value goes in as an int extra except technology, a String, and present, which is
        // fixed at true.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
    }

    /** Sets the device's memory and Wi-Fi state. */
    static void device(Context context, long availMem, long totalMem, boolean wifi) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = availMem;
        memory.totalMem = totalMem;
        // The shadow's memory info is what ActivityManager.getMemoryInfo reports to the service
        // afterwards.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
    }

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads a JVM system property, such as -Dwidth=720, and falls back to
        // the default when it is absent or not a number.
        int width = Integer.getInteger("width", 1080);
        // The height keeps a 16:9 ratio with integer division: 1080 gives 1920, and 720 gives
        // 1280. At mdpi these are pixels as well.
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + width * 16 / 9 + "dp-mdpi");
        ServiceController<LiveWallpaperService> controller =
                Robolectric.buildService(LiveWallpaperService.class).create();
        LiveWallpaperService service = controller.get();
        // The service is created first so that its receiver stores this sticky broadcast.
        service.sendStickyBroadcast(battery(Integer.getInteger("level", 45), Integer.getInteger("scale", 100),
                Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING),
                Integer.getInteger("plugged", 0),
                Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD),
                Integer.getInteger("voltage", 4200), Integer.getInteger("temperature", 315),
                System.getProperty("technology", "Li-ion")));
        // parseBoolean treats any value but "true", in any letter case, as false, so Wi-Fi is on
        // only when the property is missing or "true".
        device(service, Long.getLong("availMem", 1_600_000_000L), Long.getLong("totalMem", 4_000_000_000L),
                Boolean.parseBoolean(System.getProperty("wifi", "true")));

        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        // The screen bitmap exists only after the engine's first lockCanvas, which the idle above
        // has run.
        ShadowBaseSurfaceHolder display = Shadow.extract(engine.getSurfaceHolder());
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File frame = new File("target/wallpaper.png");
        try (OutputStream out = new FileOutputStream(frame)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            display.screen.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Frame written to " + frame.getAbsolutePath());
        System.out.println("Stored battery values: " + PreferenceManager.getDefaultSharedPreferences(service).getAll());

        // The engine is hidden first, as redrawsEvery10msOnlyWhileVisible shows that a hidden
        // engine posts no further frames, and the service is destroyed after.
        engine.onVisibilityChanged(false);
        controller.destroy();
    }
}
