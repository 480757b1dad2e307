/*
 * A live wallpaper that paints a status screen with the date, time, battery details, RAM in use
 * and Wi-Fi state over a background image. The service's receiver turns each battery-changed
 * broadcast into display strings and stores them in the default shared preferences through
 * saveBatteryState. Each engine's draw reads those strings back and queries memory, clock and
 * Wi-Fi itself at the moment it paints. Painting runs as a Runnable that reposts itself on the
 * engine's Handler: onVisibilityChanged starts it, and the engine's visble flag decides whether
 * each frame schedules the next. The receiver and the renderer share no fields for this data, only
 * the preference keys.
 */
package com.sytenia.systeminfolivewallpaper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;

public class LiveWallpaperService extends WallpaperService {
    public static String TEMP = null;
    /**
     * Holds the most recent formatted battery temperature, overwritten on each broadcast; being
     * static, it is shared by every instance of the service.
     */
    public static String temperatureStr;
    int angle;
    public SharedPreferences settings;
    int x, y;
    private final String TAG = "SDP_BATTERY";
    private final String DEGREE_UNICODE = "\u00B0";
    /**
     * Receives battery broadcasts for the whole service and turns their raw integers into the
     * display strings the engines later read from preferences.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        private boolean isHealth = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A DecimalFormat with no pattern uses the default locale's grouping and at most three
            // fraction digits, so each value below is stored in that locale's notation.
            DecimalFormat formatter = new DecimalFormat();

            String action = intent.getAction();

            // Only battery-changed intents are handled; any other action passes through without
            // touching the stored state.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Each missing extra falls back to 0, which matches none of the status or health
                // cases below, so those fields stay as empty text.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // Technology can come back null; String.valueOf later stores it as the text
                // "null".
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

                String transHealth = "";
                String strStatus = "";
                String strAC = "";
                String level_percent = "";
                String voltage_ = "";
                String temperature_ = "";

                // A status value not listed here leaves strStatus empty rather than failing.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        strStatus = "Charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        strStatus = "Discharging";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        strStatus = "Not Charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        strStatus = "Full";
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        strStatus = "unknown";
                        break;
                }

                // Health values outside these six cases leave transHealth empty.
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        transHealth = "Overheat";
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        transHealth = "Dead";
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        transHealth = "Good";
                        isHealth = true;
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        transHealth = "Over voltage";
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        transHealth = "Unknown";
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        transHealth = "Unspecified failure";
                        break;
                }

                // Any value other than AC or USB, including 0 for no power source and wireless
                // charging, is shown as "Not plugged".
                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        strAC = "Plugged AC";
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        strAC = "Plugged USB";
                        break;
                    default:
                        strAC = "Not plugged";
                }

                // The level becomes a percentage of the scale, e.g. level 45 with scale 100 gives
                // 45, and level 1 with scale 3 gives 33.333.
                level_percent = formatter.format((float) level / scale * 100);
                // Voltage arrives in millivolts, so 4215 becomes "4.215" volts.
                voltage_ = formatter.format((float) voltage / 1000);
                // Temperature arrives in tenths of a degree Celsius, so 312 becomes "31.2".
                temperatureStr = formatter.format((float) temperature / 10);
                // Every field is written in one commit, so draw sees a complete snapshot from a
                // single broadcast.
                saveBatteryState(temperatureStr, strStatus, voltage_, String.valueOf(technology), level_percent,
                        strAC, transHealth, String.valueOf(present), String.valueOf(scale), context);

            }

        }
    };


    /**
     * Preferences are bound before the receiver is registered, so settings is ready by the time
     * any engine draws.
     */
    public void onCreate() {
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // Register receiver
        Log.d(TAG, "Register battery status receiver.");
        // Battery-changed is a sticky broadcast, so the receiver also gets the current battery
        // state soon after it registers, not only on the next change.
        registerReceiver(mBroadcastReceiver, intentFilter);

        super.onCreate();
    }

    /**
     * Unregisters the receiver registered in onCreate, so it runs once for each onCreate.
     */
    public void onDestroy() {
        super.onDestroy();

        // Unregister receiver
        Log.d(TAG, "Unegister battery status receiver.");
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each call builds a separate engine with its own Handler and draw loop, while all engines
        // read the same preferences.
        return new MyWallpaperEngine();
    }

    /**
     * One wallpaper instance; it repaints the whole surface on a short timer while visible.
     */
    class MyWallpaperEngine extends Engine {
        public Bitmap backgroundImage;
        int[] mImagesArray;
        public String name;
        /**
         * This MemoryInfo is refilled by getMemoryInfo on every frame rather than allocated again.
         */
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        /**
         * The font asset is loaded once per engine and reused by every frame's Paint.
         */
        Typeface tf = Typeface.createFromAsset(getAssets(), "Digital.ttf");

        /**
         * Created without a Looper argument, the Handler posts to the thread that constructs the
         * engine, so every draw runs on that thread.
         */
        private final Handler handle = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        /**
         * Gates rescheduling: draw reposts itself only while this is true.
         */
        private Boolean visble = true;

        MyWallpaperEngine() {

        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Paints at once when the home screen scrolls; the finally block in draw then removes
            // any queued runner before scheduling the next, so this adds no second loop.
            draw();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Stops the loop until onVisibilityChanged reports the wallpaper visible, which posts
            // the first frame again.
            visble = false;
            handle.removeCallbacks(drawRunner);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            Log.v("Touch event ", "touch event clicked");
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Storing the flag first matters: a draw already running checks it in its finally
            // block and will not reschedule once it is false.
            visble = visible;
            if (visible) {
                handle.post(drawRunner);
            } else {
                handle.removeCallbacks(drawRunner);
            }
            super.onVisibilityChanged(visible);
        }

        /**
         * Builds one frame from live system values plus the battery strings saved by the receiver,
         * posts it, and schedules the next frame.
         */
        void draw() {
            Paint paint = new Paint();
            activityManager.getMemoryInfo(mi);

            // The byte count is divided by 1048576 (bytes per mebibyte) as a long before it
            // becomes a float, so the fraction of a megabyte is dropped.
            float avilMegs = mi.availMem / 1048576L;
            float totalMegs = mi.totalMem / 1048576;
            // Percentage of total memory reported as available, e.g. 1525 of 3814 MB gives 39.98;
            // the frame shows the share in use, 100 less that, with two decimals (60.02).
            float percentFree = ((100 * avilMegs) / totalMegs);
            DecimalFormat form = new DecimalFormat("0.00");

            String displayUsedRam = form.format(100 - percentFree);
            // Both backgrounds are decoded from resources on every frame; only one of them is
            // drawn.
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
            Bitmap image1 = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            Calendar mCalendar = Calendar.getInstance();

            // Calendar.HOUR_OF_DAY is the 24-hour field (0 to 23), so 13:05 shows as 13:5, with no
            // zero padding.
            int h = mCalendar.get(Calendar.HOUR_OF_DAY);
            int m = mCalendar.get(Calendar.MINUTE);
            int s = mCalendar.get(Calendar.SECOND);
            int dt = mCalendar.get(Calendar.DAY_OF_MONTH);
            int mnth = mCalendar.get(Calendar.MONTH);
            int yr = mCalendar.get(Calendar.YEAR);
            String month = "";

            // Calendar.MONTH is zero-based, so Calendar.JANUARY is 0.
            switch (mnth) {
                case Calendar.JANUARY:
                    month = "Jan";
                    break;

                case Calendar.FEBRUARY:
                    month = "Feb";
                    break;

                case Calendar.MARCH:
                    month = "Mar";
                    break;

                case Calendar.APRIL:
                    month = "Apr";
                    break;

                case Calendar.MAY:
                    month = "May";
                    break;

                case Calendar.JUNE:
                    month = "Jun";
                    break;

                case Calendar.JULY:
                    month = "July";
                    break;

                case Calendar.AUGUST:
                    month = "Aug";
                    break;

                case Calendar.SEPTEMBER:
                    month = "Sep";
                    break;

                case Calendar.OCTOBER:
                    month = "Oct";
                    break;

                case Calendar.NOVEMBER:
                    month = "Nov";
                    break;

                case Calendar.DECEMBER:
                    month = "Dec";
                    break;

            }

            // Wi-Fi state is read each frame and reduces to "Enabled" or "Disabled", saying
            // nothing about whether a network is connected.
            WifiManager wifi_manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            String wifistate = "";

            if (wifi_manager.isWifiEnabled()) {
                wifistate = "Enabled";
            } else {
                wifistate = "Disabled";
            }

            // These keys, including the spelling "temprature", must match the ones written in
            // saveBatteryState, or the fields render as empty text.
            String temprature = settings.getString("temprature", "");
            String status = settings.getString("status", "");
            String voltage = settings.getString("voltage", "");
            String technology = settings.getString("technology", "");
            String level = settings.getString("level", "");
            String plugged = settings.getString("plugged", "");
            String health = settings.getString("health", "");
            String scale = settings.getString("scale", "");
            // The layout is chosen from the display size rather than the surface size, e.g. 1080
            // by 1920 takes the largest layout and 720 by 1280 the middle one.
            int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            int height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
            int mX = 50, mY = 50;
            Log.v("Width", width + "");
            Log.v("height", height + "");

            try {
                // lockCanvas can return null when the surface is not ready; the frame is then
                // skipped but still rescheduled in finally.
                c = holder.lockCanvas();

                if (c != null) {
                    c.drawColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    c.drawPaint(paint);
                    paint.setTextSize(50);
                    paint.setTypeface(tf);

                    // The level is read back with the DecimalFormat that stored it, so a fraction
                    // such as 33.333 draws too. A level it cannot read, such as the empty text
                    // before any broadcast, ends this frame in the catch below. The finally block
                    // still schedules the next frame.
                    if (new DecimalFormat().parse(level).floatValue() == 100) {
                        // A full battery (level exactly 100) swaps in the second background; both
                        // branches draw the bitmap unscaled at the top-left corner.
                        c.drawBitmap(image1, 0, 0, null);
                        paint.setColor(Color.WHITE);
                    } else {
                        c.drawBitmap(image, 0, 0, null);
                        paint.setColor(Color.WHITE);
                    }

                    // Information text, in the largest of the three layouts that fits the screen
                    if (width < 720 || height < 960) {
                        // Small screens use 50 px text with 35 px between lines, starting at y 170
                        // and ending at y 520.
                        c.drawText("Date-:" + Integer.toString(dt) + ":" + month + ":" + Integer.toString(yr), mX, mY + 120, paint);
                        c.drawText("Time-:" + Integer.toString(h) + ":" + Integer.toString(m) + ":"
                                + Integer.toString(s), mX, mY + 155, paint);
                        c.drawText("Status-:" + status, mX, mY + 190, paint);
                        c.drawText("Plugged-:" + plugged, mX, mY + 225, paint);
                        c.drawText("Health-:" + health, mX, mY + 260, paint);
                        c.drawText("Battery-:" + level + "/" + scale, mX, mY + 295, paint);
                        c.drawText("Battery Type-:" + technology, mX, mY + 330, paint);
                        c.drawText("Temperature-:" + temprature + DEGREE_UNICODE + "C", mX, mY + 365, paint);
                        c.drawText("Voltage-:" + voltage + "V", mX, mY + 400, paint);
                        c.drawText("Ram Used-:" + displayUsedRam + "%", mX, mY + 435, paint);
                        c.drawText("Wifi-:" + wifistate, mX, mY + 470, paint);
                        paint.setColor(Color.RED);


                    } else if (width < 1080 || height < 1540) {
                        // Medium screens keep 50 px text but double the spacing to 70 px, starting
                        // at y 240.
                        mX = 50;
                        mY = 50;
                        c.drawText("Date-:" + Integer.toString(dt) + ":" + month + ":" + Integer.toString(yr), mX, mY + 190, paint);
                        c.drawText("Time-:" + Integer.toString(h) + ":" + Integer.toString(m) + ":"
                                + Integer.toString(s), mX, mY + 260, paint);
                        c.drawText("Status-:" + status, mX, mY + 330, paint);
                        c.drawText("Plugged-:" + plugged, mX, mY + 400, paint);
                        c.drawText("Health-:" + health, mX, mY + 470, paint);
                        c.drawText("Battery-:" + level + "/" + scale, mX, mY + 540, paint);
                        c.drawText("Battery Type-:" + technology, mX, mY + 610, paint);
                        c.drawText("Temperature-:" + temprature + DEGREE_UNICODE + "C", mX, mY + 680, paint);
                        c.drawText("Voltage-:" + voltage + "V", mX, mY + 750, paint);
                        c.drawText("Ram Used-:" + displayUsedRam + "%", mX, mY + 820, paint);
                        c.drawText("Wifi-:" + wifistate, mX, mY + 890, paint);

                        paint.setColor(Color.RED);
                    } else {
                        // Large screens move the margin to 100 px and use 70 px text with 105 px
                        // spacing, so the last line sits at y 1515.
                        mX = 100;
                        mY = 100;
                        paint.setTextSize(70);
                        c.drawText("Date-:" + Integer.toString(dt) + ":" + month + ":" + Integer.toString(yr), mX, mY + 365, paint);
                        c.drawText("Time-:" + Integer.toString(h) + ":" + Integer.toString(m) + ":"
                                + Integer.toString(s), mX, mY + 470, paint);
                        c.drawText("Status-:" + status, mX, mY + 575, paint);
                        c.drawText("Plugged-:" + plugged, mX, mY + 680, paint);
                        c.drawText("Health-:" + health, mX, mY + 785, paint);
                        c.drawText("Battery-:" + level + "/" + scale, mX, mY + 890, paint);
                        c.drawText("Battery Type-:" + technology, mX, mY + 995, paint);
                        c.drawText("Temperature-:" + temprature + DEGREE_UNICODE + "C", mX, mY + 1100, paint);
                        c.drawText("Voltage-:" + voltage + "V", mX, mY + 1205, paint);
                        c.drawText("Ram Used-:" + displayUsedRam + "%", mX, mY + 1310, paint);
                        c.drawText("Wifi-:" + wifistate, mX, mY + 1415, paint);

                        paint.setColor(Color.RED);
                    }

                }
            } catch (IllegalArgumentException | ParseException e) {
                e.printStackTrace();
            } finally {

                try {
                    if (c != null) {
                        // The canvas is posted only when lockCanvas returned one, since unlocking
                        // requires a canvas obtained from this holder.
                        holder.unlockCanvasAndPost(c);
                    }
                    // Clearing any queued runner first keeps a single pending frame, even when
                    // draw was also triggered by onOffsetsChanged.
                    handle.removeCallbacks(drawRunner);
                    if (visble) {
                        // A 10 ms delay repaints about as often as the Handler thread allows, so
                        // the seconds field stays current.
                        handle.postDelayed(drawRunner, 10);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Persists the receiver's strings under the keys draw reads; the present value is stored but
     * draw does not read it.
     */
    public void saveBatteryState(String temprature, String status, String voltage, String technology, String level, String plugged,
                                 String health, String present, String scale, Context c) {
        // The field is reassigned from the broadcast's context, so draw reads from this same
        // default preferences object afterwards.
        settings = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("temprature", temprature);
        editor.putString("status", status);
        editor.putString("voltage", voltage);
        editor.putString("technology", technology);
        editor.putString("level", level);
        editor.putString("plugged", plugged);
        editor.putString("health", health);
        editor.putString("present", present);
        editor.putString("scale", scale);
        // commit writes synchronously on the receiver's thread, and its boolean result is not
        // checked.
        editor.commit();

    }
}
