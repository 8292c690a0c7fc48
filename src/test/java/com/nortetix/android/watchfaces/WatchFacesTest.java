package com.nortetix.android.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;

import com.nortetix.android.watchfaces.WatchFaceHost.Watch;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFacesTest {

    private static final int SIZE = 320;
    private static final float CENTER = SIZE / 2f;

    /** 09:40:15 UTC on the 5th: the hour hand at 290°, the minute hand at 240°, seconds at 90°. */
    private static final long TIME = Instant.parse("2026-03-05T09:40:15Z").toEpochMilli();

    /** Aviator's altimeter pivot, above the centre, and its battery pivot, right and below. */
    private static final float ALTIMETER_Y = CENTER / 2f;
    private static final float BATTERY_X = SIZE - CENTER / 1.7f;
    private static final float BATTERY_Y = CENTER + CENTER / 2.5f;

    private static final int[] DESTINATIONS = {R.drawable.dubai_background_digital_circular,
            R.drawable.amsterdam_background_digital_circular, R.drawable.berlin_background_digital_circular,
            R.drawable.venice_background_digital_circular, R.drawable.delhi_background_digital_circular,
            R.drawable.rome_background_digital_circular, R.drawable.denpasar_background_digital_circular,
            R.drawable.paris_background_digital_circular, R.drawable.london_background_digital_circular,
            R.drawable.nairobi_background_digital_circular, R.drawable.guadelope_background_digital_circular};

    private Resources mResources;
    private TextHolder mHolder;
    private Watch mWatch;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(TIME);
        mResources = RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void analogDestinationsDrawsTheTime() {
        assertAnalogTime(AnalogDestinationsWatchFaceService.class, R.drawable.dubai_background_digital_circular);
    }

    @Test
    public void analogPlanesDrawsTheTime() {
        assertAnalogTime(AnalogPlanesWatchFaceService.class, R.drawable.blue_plane_background_digital);
    }

    private void assertAnalogTime(Class<? extends CanvasWatchFaceService> face, int background) {
        start(face, false, false);
        assertPixel(color(background), 10, 10);
        assertPixel(color(R.drawable.clock_overlay), CENTER, 5);
        assertHand(color(R.drawable.hour_hand_shadow), 290, 60);
        assertHand(color(R.drawable.minute_hand_shadow), 240, 120);
        assertHand(color(R.drawable.second_hand), 90, 120);
        assertHand(color(R.drawable.center_circle), 0, 0);
    }

    @Test
    public void aviatorDrawsHandsNeedlesAndTheDay() {
        start(AviatorWatchFaceService.class, false, false);
        mWatch.sendBattery(80);
        frame();
        int pointer = mResources.getColor(R.color.aviator_pointer);
        assertPixel(color(R.drawable.aviator_background), 10, 10);
        assertHand(color(R.drawable.hour_hand_shadow_aviator), 290, 60);
        assertHand(color(R.drawable.minute_hand_shadow_aviator), 240, 120);
        assertHand(mResources.getColor(R.color.second_pointer), 90, 120);
        // Five turns a minute: just past 15 s, the altimeter points at 3 o'clock.
        assertNeedle(pointer, CENTER, ALTIMETER_Y, 93, 20);
        // The battery needle leans 80 - 50 = 30° right.
        assertNeedle(pointer, BATTERY_X, BATTERY_Y, 30, 20);
        assertHand(color(R.drawable.center_circle_aviator), 0, 0);
        assertEquals(Collections.singletonList("5"), mHolder.texts);
    }

    @Test
    public void digitalDestinationsDrawsHourAndPaddedMinutes() {
        assertDigitalTime(DigitalDestinationsWatchFaceService.class, R.drawable.dubai_background_digital_circular);
    }

    @Test
    public void digitalPlanesDrawsHourAndPaddedMinutes() {
        assertDigitalTime(DigitalPlanesWatchFaceService.class, R.drawable.blue_plane_background_digital);
    }

    private void assertDigitalTime(Class<? extends CanvasWatchFaceService> face, int background) {
        // The watch's clock only moves on: the next day at 09:05.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-03-06T09:05:00Z").toEpochMilli());
        start(face, false, false);
        assertEquals(Arrays.asList("9", ":", "05"), mHolder.texts);
        assertPixel(color(background), 10, 10);
        Paint hour = mHolder.paints.get(0);
        assertEquals(WatchFaceServiceUtil.sTextColor, hour.getColor());
        assertTrue(hour.getTypeface().isBold());
        assertEquals(mResources.getDimension(R.dimen.digital_text_size), hour.getTextSize(), 0f);
    }

    @Test
    public void analogAmbientModeShowsAmbientHandsWithoutSeconds() {
        start(AnalogPlanesWatchFaceService.class, false, false);
        mWatch.engine.onAmbientModeChanged(true);
        frame();
        int ambient = color(R.drawable.ambient_background);
        assertPixel(ambient, 10, 10);
        assertHand(color(R.drawable.hour_hand_ambient_shadow), 290, 60);
        assertHand(color(R.drawable.minute_hand_ambient_shadow), 240, 120);
        assertHand(ambient, 90, 120);
        mWatch.engine.onAmbientModeChanged(false);
        frame();
        assertHand(color(R.drawable.hour_hand_shadow), 290, 60);
        assertHand(color(R.drawable.second_hand), 90, 120);
    }

    @Test
    public void aviatorAmbientModeDropsSecondsAndNeedles() {
        start(AviatorWatchFaceService.class, false, false);
        mWatch.sendBattery(80);
        mWatch.engine.onAmbientModeChanged(true);
        frame();
        int ambient = color(R.drawable.ambient_background);
        assertPixel(ambient, 10, 10);
        assertPixel(color(R.drawable.clock_overlay), CENTER, 5);
        assertHand(color(R.drawable.hour_hand_ambient_aviator), 290, 60);
        assertHand(color(R.drawable.minute_hand_ambient_aviator), 240, 120);
        assertHand(ambient, 90, 120);
        assertNeedle(ambient, CENTER, ALTIMETER_Y, 93, 20);
        assertNeedle(ambient, BATTERY_X, BATTERY_Y, 30, 20);
        assertEquals(WatchFaceServiceUtil.sAmbientTextColor, mHolder.paints.get(0).getColor());
        mWatch.engine.onAmbientModeChanged(false);
        frame();
        assertPixel(color(R.drawable.aviator_background), 10, 10);
        assertHand(mResources.getColor(R.color.second_pointer), 90, 120);
    }

    @Test
    public void digitalAmbientModeTurnsTheTextGrey() {
        start(DigitalDestinationsWatchFaceService.class, false, false);
        mWatch.engine.onAmbientModeChanged(true);
        frame();
        assertPixel(color(R.drawable.ambient_background), 10, 10);
        for (Paint paint : mHolder.paints) {
            assertEquals(WatchFaceServiceUtil.sAmbientTextColor, paint.getColor());
            assertFalse(paint.isAntiAlias());
        }
        mWatch.engine.onAmbientModeChanged(false);
        frame();
        assertEquals(WatchFaceServiceUtil.sTextColor, mHolder.paints.get(2).getColor());
    }

    @Test
    public void backgroundsCycleWhenHiddenOrLeavingAmbientMode() {
        for (Class<? extends CanvasWatchFaceService> face : Arrays.asList(
                AnalogDestinationsWatchFaceService.class, DigitalDestinationsWatchFaceService.class)) {
            start(face, false, false);
            // Twice round and one more, so that each way wraps once past index 10.
            for (int next = 1; next <= 2 * DESTINATIONS.length + 1; next++) {
                if (next % 2 == 1) {
                    mWatch.engine.onVisibilityChanged(false);
                    mWatch.engine.onVisibilityChanged(true);
                } else {
                    mWatch.engine.onAmbientModeChanged(true);
                    mWatch.engine.onAmbientModeChanged(false);
                }
                frame();
                assertPixel(color(DESTINATIONS[next % DESTINATIONS.length]), 10, 10);
            }
        }
    }

    @Test
    public void facesFollowTheTimeZone() {
        // 09:40 UTC is 15:10 in Kolkata and 15:25 in Kathmandu.
        start(DigitalPlanesWatchFaceService.class, false, false);
        mWatch.changeZone("Asia/Kolkata");
        frame();
        assertEquals(Arrays.asList("15", ":", "10"), mHolder.texts);
        showAgainIn("Asia/Kathmandu");
        assertEquals(Arrays.asList("15", ":", "25"), mHolder.texts);

        start(AnalogDestinationsWatchFaceService.class, false, false);
        mWatch.changeZone("Asia/Kolkata");
        frame();
        assertHand(color(R.drawable.minute_hand_shadow), 60, 120);
        showAgainIn("Asia/Kathmandu");
        assertHand(color(R.drawable.minute_hand_shadow), 150, 120);

        start(AviatorWatchFaceService.class, false, false);
        mWatch.changeZone("Asia/Kolkata");
        frame();
        assertHand(color(R.drawable.minute_hand_shadow_aviator), 60, 120);
        showAgainIn("Asia/Kathmandu");
        assertHand(color(R.drawable.minute_hand_shadow_aviator), 150, 120);
    }

    /** The zone changes while the face is hidden, so no broadcast reaches it. */
    private void showAgainIn(String zone) {
        mWatch.engine.onVisibilityChanged(false);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        mWatch.engine.onVisibilityChanged(true);
        frame();
    }

    @Test
    public void roundScreensTakeCircularArtAndTheRoundTextSize() {
        start(AnalogDestinationsWatchFaceService.class, true, false);
        assertPixel(color(R.drawable.clock_overlay_circular), CENTER, 5);

        start(AviatorWatchFaceService.class, true, false);
        assertPixel(color(R.drawable.aviator_background_circular), 10, 10);
        assertEquals(mResources.getDimension(R.dimen.aviator_text_size_round), mHolder.paints.get(0).getTextSize(), 0f);
        mWatch.engine.onAmbientModeChanged(true);
        frame();
        assertPixel(color(R.drawable.clock_overlay_circular), CENTER, 5);

        start(DigitalDestinationsWatchFaceService.class, true, false);
        assertEquals(mResources.getDimension(R.dimen.digital_text_size_round), mHolder.paints.get(0).getTextSize(), 0f);
    }

    @Test
    public void burnInProtectionDropsTheBoldHour() {
        start(DigitalPlanesWatchFaceService.class, false, true);
        assertFalse(mHolder.paints.get(0).getTypeface().isBold());
    }

    @Test
    public void eachFaceHandsItsHostItsStyle() throws ClassNotFoundException {
        for (String name : WatchFaceHost.FACES) {
            start(WatchFaceHost.faceClass(name), false, false);
            WatchFaceStyle style = mWatch.engine.getWatchFaceStyle();
            assertEquals(name, Gravity.END | Gravity.TOP, style.getStatusBarGravity());
            assertEquals(name, Gravity.START | Gravity.TOP, style.getHotwordIndicatorGravity());
            assertEquals(name, name.startsWith("Digital") ? WatchFaceStyle.PEEK_MODE_VARIABLE
                    : WatchFaceStyle.PEEK_MODE_SHORT, style.getCardPeekMode());
            assertEquals(name, WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR,
                    style.getViewProtection());
        }
    }

    @Test
    public void anOutOfRangeBackgroundIndexFallsBackToTheFirst() {
        assertEquals(color(R.drawable.dubai_background_digital_circular),
                colorOf(WatchFaceServiceUtil.getCurrentDestinationsBackground(mResources, 11)));
        assertEquals(color(R.drawable.blue_plane_background_digital),
                colorOf(WatchFaceServiceUtil.getCurrentPlanesBackground(mResources, 11)));
    }

    @Test
    public void analogTimerRunsOnlyWhileVisibleAndInteractive() {
        start(AnalogDestinationsWatchFaceService.class, false, false);
        assertEquals(3, framesIn(Duration.ofSeconds(3)));
        mWatch.engine.onVisibilityChanged(false);
        assertEquals(0, framesIn(Duration.ofSeconds(3)));
        mWatch.engine.onVisibilityChanged(true);
        mWatch.engine.onAmbientModeChanged(true);
        frame();
        assertEquals(0, framesIn(Duration.ofSeconds(3)));
        mWatch.engine.onAmbientModeChanged(false);
        frame();
        assertEquals(3, framesIn(Duration.ofSeconds(3)));
    }

    @Test
    public void receiversAreRegisteredOnceAndUnregisteredOnlyWhenRegistered() throws ClassNotFoundException {
        for (String name : WatchFaceHost.FACES) {
            start(WatchFaceHost.faceClass(name), false, false);
            mWatch.engine.onVisibilityChanged(true);
            int receivers = name.equals("AviatorWatchFaceService") ? 2 : 1;
            assertEquals(name, receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
            mWatch.engine.onVisibilityChanged(false);
            mWatch.engine.onVisibilityChanged(false);
            assertEquals(name, 0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
            mWatch.engine.onDestroy();
        }
    }

    @Test
    public void aBatteryBroadcastWithoutALevelLeansTheNeedleLeft() {
        start(AviatorWatchFaceService.class, false, false);
        mWatch.service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        frame();
        // The missing level reads as -1: 51° left of upright.
        assertNeedle(mResources.getColor(R.color.aviator_pointer), BATTERY_X, BATTERY_Y, -51, 20);
    }

    /** Starts the face on a square or round screen at the clock's time and draws its first frame. */
    private void start(Class<? extends CanvasWatchFaceService> face, boolean round, boolean burnIn) {
        mHolder = new TextHolder();
        mWatch = Watch.start(face, mHolder, round, false, burnIn);
        frame();
    }

    private void frame() {
        shadowOf(getMainLooper()).idleFor(WatchFaceHost.FRAME);
    }

    private int framesIn(Duration time) {
        int before = mHolder.frames;
        shadowOf(getMainLooper()).idleFor(time);
        return mHolder.frames - before;
    }

    /** Each placeholder drawable is one solid colour, which shows at the top of its middle. */
    private int color(int drawable) {
        return colorOf(mResources.getDrawable(drawable));
    }

    private static int colorOf(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 0);
    }

    private void assertHand(int expected, double degrees, double radius) {
        assertNeedle(expected, CENTER, CENTER, degrees, radius);
    }

    /** The point at radius from the pivot, turned clockwise from 12 o'clock. */
    private void assertNeedle(int expected, double pivotX, double pivotY, double degrees, double radius) {
        double angle = Math.toRadians(degrees);
        assertPixel(expected, pivotX + radius * Math.sin(angle), pivotY - radius * Math.cos(angle));
    }

    /** The pixel at (x, y) or one beside it, as edges are anti-aliased, has the expected colour. */
    private void assertPixel(int expected, double x, double y) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (mHolder.bitmap.getPixel((int) x + dx, (int) y + dy) == expected) {
                    return;
                }
            }
        }
        fail(String.format("#%08x expected at (%.0f, %.0f), found #%08x", expected, x, y,
                mHolder.bitmap.getPixel((int) x, (int) y)));
    }

    /** The watch's screen, also keeping the text that the last frame drew and its paints. */
    private static final class TextHolder extends WatchFaceHost.BitmapHolder {
        final List<String> texts = new ArrayList<>();
        final List<Paint> paints = new ArrayList<>();

        TextHolder() {
            super(SIZE);
        }

        @Override
        public Canvas lockCanvas() {
            texts.clear();
            paints.clear();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    paints.add(new Paint(paint));
                    super.drawText(text, x, y, paint);
                }
            };
        }
    }
}
