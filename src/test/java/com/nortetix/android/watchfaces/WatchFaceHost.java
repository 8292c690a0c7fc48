package com.nortetix.android.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs one watch face the way the watch's system does, with Robolectric as the host.
 *
 * mvn -q test -Dtest=WatchFaceHost -Dface=AviatorWatchFaceService [-Dsize=320] [-Dround=true]
 *     [-Dtime=2026-03-05T10:08:30Z] [-Dzone=Asia/Kolkata] [-Dbattery=80] [-DlowBit=true] [-DburnIn=true]
 *
 * Each step's frame is saved as target/frames/face-n-step.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {

    static final List<String> FACES = Arrays.asList("AnalogDestinationsWatchFaceService",
            "AnalogPlanesWatchFaceService", "AviatorWatchFaceService",
            "DigitalDestinationsWatchFaceService", "DigitalPlanesWatchFaceService");

    /** Long enough for a redraw that invalidate() asked for to be drawn. */
    static final Duration FRAME = Duration.ofMillis(50);

    private String mFace;
    private Watch mWatch;
    private int mStep;

    @Test
    public void run() throws Exception {
        mFace = System.getProperty("face", "");
        if (!FACES.contains(mFace)) {
            System.out.println("No watch face named '" + mFace + "': -Dface takes one of " + FACES);
            return;
        }
        String time = System.getProperty("time");
        SystemClock.setCurrentTimeMillis(time == null ? System.currentTimeMillis() : Instant.parse(time).toEpochMilli());
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mWatch = Watch.start(faceClass(mFace), new BitmapHolder(Integer.getInteger("size", 320)),
                Boolean.getBoolean("round"), Boolean.getBoolean("lowBit"), Boolean.getBoolean("burnIn"));
        String battery = System.getProperty("battery");
        if (battery != null) {
            mWatch.sendBattery(Integer.parseInt(battery));
        }
        WatchFaceStyle style = mWatch.engine.getWatchFaceStyle();
        System.out.println(mFace + " style: peek mode " + style.getCardPeekMode()
                + ", background visibility " + style.getBackgroundVisibility()
                + ", system UI time " + style.getShowSystemUiTime()
                + ", status bar gravity 0x" + Integer.toHexString(style.getStatusBarGravity())
                + ", hotword indicator gravity 0x" + Integer.toHexString(style.getHotwordIndicatorGravity())
                + ", view protection " + style.getViewProtection());

        step("interactive", Duration.ZERO);
        step("tick", Duration.ofSeconds(1));
        mWatch.engine.onAmbientModeChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        mWatch.engine.onTimeTick();
        step("ambient", Duration.ZERO);
        mWatch.engine.onAmbientModeChanged(false);
        step("interactive-again", Duration.ZERO);
        mWatch.engine.onVisibilityChanged(false);
        mWatch.engine.onVisibilityChanged(true);
        step("shown-again", Duration.ZERO);
        String zone = System.getProperty("zone");
        if (zone != null) {
            mWatch.changeZone(zone);
            step("zone", Duration.ZERO);
        }
        mWatch.engine.onVisibilityChanged(false);
        mWatch.engine.onDestroy();
    }

    static Class<? extends CanvasWatchFaceService> faceClass(String face) throws ClassNotFoundException {
        return Class.forName(WatchFaceHost.class.getPackage().getName() + "." + face)
                .asSubclass(CanvasWatchFaceService.class);
    }

    /** Lets the given time pass on the watch's clock, then the next frame, and saves it. */
    private void step(String name, Duration time) throws IOException {
        shadowOf(getMainLooper()).idleFor(time.plus(FRAME));
        File file = new File("target/frames", mFace + "-" + ++mStep + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            mWatch.holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": " + mWatch.holder.frames + " frames drawn, " + file);
    }

    /** A face started as the watch's system starts it: bound, given a surface, shown. */
    static final class Watch {
        final CanvasWatchFaceService service;
        final CanvasWatchFaceService.Engine engine;
        final BitmapHolder holder;

        private Watch(CanvasWatchFaceService service, BitmapHolder holder) {
            this.service = service;
            this.holder = holder;
            engine = service.onCreateEngine();
        }

        static Watch start(Class<? extends CanvasWatchFaceService> face, BitmapHolder holder,
                boolean round, boolean lowBit, boolean burnIn) {
            int size = holder.bitmap.getWidth();
            Watch watch = new Watch(Robolectric.setupService(face), holder);
            watch.engine.onCreate(watch.holder);
            watch.engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
            Bundle properties = new Bundle();
            properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBit);
            properties.putBoolean(CanvasWatchFaceService.PROPERTY_BURN_IN_PROTECTION, burnIn);
            watch.engine.onPropertiesChanged(properties);
            watch.engine.onSurfaceChanged(watch.holder, PixelFormat.RGBA_8888, size, size);
            watch.engine.onVisibilityChanged(true);
            return watch;
        }

        void sendBattery(int level) {
            service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level));
        }

        void changeZone(String zone) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
            // The system ticks the face whenever the time zone changes.
            engine.onTimeTick();
        }
    }

    /** The watch's screen: a square bitmap that each frame is drawn on. */
    static class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap;
        int frames;

        BitmapHolder(int size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
