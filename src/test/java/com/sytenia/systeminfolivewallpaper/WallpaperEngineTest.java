/*
 * Drives a LiveWallpaperService engine by hand, the way the wallpaper system would, to check what
 * it draws and when. Each test starts from a created service with a stored 45/100 charging
 * broadcast and fixed memory and Wi-Fi state, then calls engine callbacks. The shadowed surface
 * holder records each frame, and the helpers read that record. The frame text comes from the
 * ShadowCanvas text history, the last draw operation from the canvas description, and the frame
 * count from the holder's counter. Time only moves when the main looper is idled, so waitMillis
 * sets how many 10 ms redraws take place.
 */
package com.sytenia.systeminfolivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBaseSurfaceHolder.class, qualifiers = "w480dp-h800dp-mdpi")
public class WallpaperEngineTest {
    LiveWallpaperService service;
    WallpaperService.Engine engine;
    ShadowBaseSurfaceHolder display;

    @Before
    public void start() {
        service = Robolectric.setupService(LiveWallpaperService.class);
        // The service is already created here, so its receiver stores this broadcast before any
        // engine exists.
        charge(45, 100);
        // With 1.6e9 bytes of 4e9 available and Wi-Fi on, the frame test expects the "Ram
        // Used-:60.02%" and "Wifi-:Enabled" lines.
        WallpaperHost.device(service, 1_600_000_000L, 4_000_000_000L, true);
        engine = service.onCreateEngine();
        // The holder's class is shadowed through @Config, so extract returns the
        // ShadowBaseSurfaceHolder instance that records this engine's frames.
        display = Shadow.extract(engine.getSurfaceHolder());
    }

    void charge(int level, int scale) {
        service.sendStickyBroadcast(WallpaperHost.battery(level, scale, BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD, 4200, 315, "Li-ion"));
        ShadowLooper.idleMainLooper();
    }

    static void waitMillis(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    List<String> frameText() {
        // display.canvas is the canvas from the most recent lock, so only the last frame's text is
        // returned.
        ShadowCanvas canvas = shadowOf(display.canvas);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            lines.add(canvas.getDrawnTextEvent(i).text);
        }
        return lines;
    }

    String lastDrawn() {
        String description = shadowOf(display.canvas).getDescription();
        // The description lists one draw operation per line, so the text after the last newline is
        // the most recent operation.
        return description.substring(description.lastIndexOf('\n') + 1);
    }

    @Test
    public void frameShowsTheStoredValuesOverTheBackground() {
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        List<String> lines = frameText();
        assertEquals(11, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("Date-:\\d+:[A-Z][a-z]+:\\d{4}"));
        assertTrue(lines.get(1), lines.get(1).matches("Time-:\\d+:\\d+:\\d+"));
        assertEquals(List.of("Status-:Charging", "Plugged-:Plugged AC", "Health-:Good", "Battery-:45/100",
                "Battery Type-:Li-ion", "Temperature-:31.5\u00B0C", "Voltage-:4.2V", "Ram Used-:60.02%",
                "Wifi-:Enabled"), lines.subList(2, 11));
        // At 45/100 the background is drawable/bg. After a 100/100 broadcast the next 10 ms frame
        // uses drawable/bg1.
        assertTrue(lastDrawn().endsWith("drawable/bg"));

        charge(100, 100);
        waitMillis(10);
        assertTrue(lastDrawn().endsWith("drawable/bg1"));
        // Index 5 is the battery line: it follows Date, Time, Status, Plugged and Health.
        assertEquals("Battery-:100/100", frameText().get(5));
    }

    @Test
    public void otherScreenSizesGetTheLayoutThatFits() {
        // The qualifiers change before the first lock, so the bitmap is created at 800 by 480.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-mdpi");
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(11, frameText().size());
        // Event 10 is the Wifi line, which the landscape layout places at y = 520.
        assertEquals(520, shadowOf(display.canvas).getDrawnTextEvent(10).y, 0);
    }

    @Test
    public void fractionalLevelDrawsAndUnreadableLevelEndsTheFrameButNotTheLoop() {
        charge(1, 3);
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        // With level 1 and scale 3 the line reads "33.333/3", so the level part is shown as a
        // percentage to three decimals.
        assertEquals("Battery-:33.333/3", frameText().get(5));
        assertTrue(lastDrawn().endsWith("drawable/bg"));

        // commit writes synchronously, so the next frame already finds no stored level.
        PreferenceManager.getDefaultSharedPreferences(service).edit().remove("level").commit();
        waitMillis(10);
        // A frame without a level is still posted, so the count goes from 1 to 2, but it holds
        // only the background colour fill and no text. The following 10 ms step posts frame 3, so
        // the loop keeps running.
        assertEquals(2, display.frames);
        assertEquals(List.of(), frameText());
        assertTrue(lastDrawn().endsWith("draw color -16777216"));
        waitMillis(10);
        assertEquals(3, display.frames);
    }

    @Test
    public void redrawsEvery10msOnlyWhileVisible() {
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, display.frames);
        waitMillis(30);
        // One frame on becoming visible plus one every 10 ms: 1 + 30 / 10 = 4.
        assertEquals(4, display.frames);

        engine.onVisibilityChanged(false);
        waitMillis(100);
        assertEquals(4, display.frames);
        // An offset change draws one frame while hidden (4 to 5) but does not restart the loop, as
        // the next 100 ms adds none.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 240, 0);
        waitMillis(100);
        assertEquals(5, display.frames);

        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        waitMillis(100);
        assertEquals(6, display.frames);

        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The tag includes the trailing space, so the lookup has to match it exactly.
        assertEquals("touch event clicked", ShadowLog.getLogsForTag("Touch event ").get(0).msg);
    }
}
