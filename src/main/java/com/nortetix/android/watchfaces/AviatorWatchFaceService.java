/*
 * Draws an analog watch face on a canvas. Bitmaps loaded in onCreate are rescaled to the surface
 * size by scaleBitmaps. Each onDraw then paints the background, two small gauge needles, the day
 * of month, the rotated hour and minute hand images, a second line and a center circle. Insets and
 * ambient-mode changes swap source images and clear their scaled copies so the next scale pass
 * rebuilds them. Two broadcast receivers, registered while visible and unregistered when hidden or
 * destroyed, keep the time zone and battery level current.
 */
package com.nortetix.android.watchfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;

public class AviatorWatchFaceService extends CanvasWatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new AnalogWatchEngine();
    }

    private class AnalogWatchEngine extends Engine {

        /**
         * Divisors of the surface size. Both hands are width/6 wide, the hour hand is height/3
         * tall and the minute hand height/2.1, and the circle is width/14 by height/14; for
         * 320x320 that gives 53x106, 53x152 and 22x22.
         */
        private static final int SHADOW_WIDTH_DIVIDER = 6;
        private static final int HOUR_DIVIDER = 3;
        private static final float MIN_DIVIDER = 2.1f;
        private static final int CIRCLE_DIVIDER = 14;
        private static final float METERS_Y_DIVIDER = 2.5f;
        private static final float METERS_X_DIVIDER = 1.7f;

        /**
         * Read from the platform properties, then replaced by the ambient flag in
         * onAmbientModeChanged; it picks the ambient hand images and turns anti-aliasing off.
         */
        private boolean mLowBitAmbient;
        private boolean mBurnInProtection;
        private boolean mIsRound;
        /**
         * Raw EXTRA_LEVEL from the last battery broadcast; 0 until one arrives, -1 if the extra is
         * absent.
         */
        private int mBatteryLevel;
        private int mChinSize;

        /**
         * Each source bitmap has a Scaled copy made by scaleBitmaps; setting a Scaled field to
         * null forces it to be rebuilt from its source on the next pass.
         */
        private Bitmap mBackgroundBitmap;
        private Bitmap mBackgroundScaledBitmap;
        private Bitmap mBackgroundAmbientBitmap;
        private Bitmap mBackgroundAmbientScaledBitmap;
        private Bitmap mHourBitmap;
        private Bitmap mHourScaledBitmap;
        private Bitmap mMinuteBitmap;
        private Bitmap mMinuteScaledBitmap;
        private Bitmap mCircleBitmap;
        private Bitmap mCircleScaledBitmap;
        private Bitmap mOverlayBitmap;
        private Bitmap mOverlayScaledBitmap;

        private Paint mDatePaint;
        private Paint mSecondPaint;
        private Paint mAltitudePaint;
        private Paint mBatteryPaint;
        private Paint mBitmapPaint;

        private Time mTime;

        private Resources mResources;

        private float mTextOffsetY;

        /**
         * These flags keep each receiver registered at most once and unregistered only when
         * registered, since unregistering an unknown receiver throws IllegalArgumentException.
         */
        private boolean mRegisteredBatteryStatusReceiver;

        private boolean mRegisteredTimeZoneReceiver;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setWatchFaceStyle(new WatchFaceStyle.Builder(AviatorWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setHotwordIndicatorGravity(Gravity.START | Gravity.TOP)
                    .setStatusBarGravity(Gravity.END | Gravity.TOP)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .build());
            // Starts with the rectangular background and overlay and the shadowed hands;
            // onApplyWindowInsets and onAmbientModeChanged may replace them.
            mResources = AviatorWatchFaceService.this.getResources();
            Drawable backgroundDrawable = mResources.getDrawable(R.drawable.aviator_background);
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            Drawable ambientBackgroundDrawable = mResources.getDrawable(R.drawable.ambient_background);
            mBackgroundAmbientBitmap = ((BitmapDrawable) ambientBackgroundDrawable).getBitmap();
            Drawable overlayDrawable = mResources.getDrawable(R.drawable.clock_overlay);
            mOverlayBitmap = ((BitmapDrawable) overlayDrawable).getBitmap();
            Drawable hourDrawable = mResources.getDrawable(R.drawable.hour_hand_shadow_aviator);
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            Drawable minuteDrawable = mResources.getDrawable(R.drawable.minute_hand_shadow_aviator);
            mMinuteBitmap = ((BitmapDrawable) minuteDrawable).getBitmap();
            Drawable dialCircleDrawable = mResources.getDrawable(R.drawable.center_circle_aviator);
            mCircleBitmap = ((BitmapDrawable) dialCircleDrawable).getBitmap();
            mTextOffsetY = mResources.getDimension(R.dimen.aviator_y_offset);
            // mIsRound still has its default false here, because insets arrive after onCreate;
            // onApplyWindowInsets sets the size again for the screen's shape.
            float textSize = mResources.getDimension(mIsRound ? R.dimen.aviator_text_size_round : R.dimen.aviator_text_size);
            mSecondPaint = WatchFaceServiceUtil.createPaint(mResources.getColor(R.color.second_pointer), 3f, Paint.Cap.SQUARE);
            mAltitudePaint = WatchFaceServiceUtil.createPaint(mResources.getColor(R.color.aviator_pointer), 3f, Paint.Cap.ROUND);
            mBatteryPaint = WatchFaceServiceUtil.createPaint(mResources.getColor(R.color.aviator_pointer), 3f, Paint.Cap.ROUND);
            mBitmapPaint = WatchFaceServiceUtil.createPaint(false);
            mDatePaint = WatchFaceServiceUtil.createTextPaint(WatchFaceServiceUtil.sAmbientTextColor, WatchFaceServiceUtil.NORMAL_TYPEFACE);
            mDatePaint.setTextSize(textSize);
            mTime = new Time();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();
            mDatePaint.setTextSize(mResources.getDimension(mIsRound ? R.dimen.aviator_text_size_round : R.dimen.aviator_text_size));
            // The scaled copies are cleared because scaleBitmaps checks the background only by
            // size and the overlay only by null, so a stale rectangular copy would otherwise stay
            // in use.
            if (mIsRound) {
                mBackgroundScaledBitmap = null;
                mOverlayScaledBitmap = null;
                mBackgroundBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.aviator_background_circular)).getBitmap();
                mOverlayBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.clock_overlay_circular)).getBitmap();
            }
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mLowBitAmbient = inAmbientMode;
            WatchFaceServiceUtil.adjustPaintColorToCurrentMode(mDatePaint, WatchFaceServiceUtil.sAmbientTextColor, isInAmbientMode());
            boolean antiAlias = !mLowBitAmbient;
            mSecondPaint.setAntiAlias(antiAlias);
            mAltitudePaint.setAntiAlias(antiAlias);
            mBatteryPaint.setAntiAlias(antiAlias);
            mDatePaint.setAntiAlias(antiAlias);
            // Hand and minute checks in scaleBitmaps test only for null, so clearing them here is
            // what makes the newly chosen hand images get scaled on the next draw.
            mHourScaledBitmap = null;
            mMinuteScaledBitmap = null;
            if (mLowBitAmbient) {
                mHourBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.hour_hand_ambient_aviator)).getBitmap();
                mMinuteBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.minute_hand_ambient_aviator)).getBitmap();
            } else {
                mHourBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.hour_hand_shadow_aviator)).getBitmap();
                mMinuteBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.minute_hand_shadow_aviator)).getBitmap();
            }
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // The clock is read once so the Time fields and the millisecond fraction come from the
            // same instant.
            long now = System.currentTimeMillis();
            mTime.set(now);
            int width = bounds.width();
            int height = bounds.height();
            // Run before any drawing so every scaled bitmap used below is non-null.
            scaleBitmaps(width, height);

            // Ambient mode draws the ambient background with the overlay on top; interactive mode
            // draws only the full background.
            if (isInAmbientMode()) {
                canvas.drawBitmap(mBackgroundAmbientScaledBitmap, 0, 0, mBitmapPaint);
                canvas.drawBitmap(mOverlayScaledBitmap, 0, 0, mBitmapPaint);
            } else {
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, mBitmapPaint);
            }

            float centerX = width / 2f;
            float centerY = height / 2f;
            float hrCenterX = mHourScaledBitmap.getWidth() / 2f;
            float minCenterX = mMinuteScaledBitmap.getWidth() / 2f;
            float aviatorY = centerY + centerY / METERS_Y_DIVIDER + mTextOffsetY;
            // Angles grow clockwise from 12 o'clock: 15 s gives π/2. The hour uses the 0-23 hour
            // plus the minute fraction over 6, so 15:30 gives 15.5/6·π, about 465°, which points
            // the same way as 3:30.
            float secRot = mTime.second / 30f * (float) Math.PI;
            int minutes = mTime.minute;
            float minRot = (minutes / 30f) * (float) Math.PI;
            float hrRot = ((mTime.hour + (minutes / 60f)) / 6f) * (float) Math.PI;
            // Canvas.rotate takes degrees, while the second hand below uses sin and cos in
            // radians, so only hour and minute are converted.
            hrRot = (float) Math.toDegrees(hrRot);
            minRot = (float) Math.toDegrees(minRot);

            if (!isInAmbientMode()) {
                // The altitude needle uses fractional seconds for smooth motion and turns five
                // times faster than the second hand: at 3 s altRot is π/2 and a full turn takes 12
                // s.
                int milliseconds = (int) (now % 1000);
                float seconds = mTime.second + milliseconds / 1000f;
                float altLength = centerX / 4f;
                // Its pivot is at half the distance from the top to the center, and its length is
                // a quarter of centerX.
                float altY = centerY - centerY / 2f;
                float altRot = seconds / 30f * (float) Math.PI * 5;
                float altStopX = (float) Math.sin(altRot) * altLength;
                float altStopY = (float) -Math.cos(altRot) * altLength;
                canvas.drawLine(centerX, altY, centerX + altStopX, altY + altStopY, mAltitudePaint);
                float batLength = centerX / 5f;
                // For a 320-wide face the battery pivot is at x = 320 - 160/1.7 ≈ 226 and y = 160
                // + 64 = 224, in the lower right.
                float batteryX = width - centerX / METERS_X_DIVIDER;
                float batteryY = centerY + centerY / METERS_Y_DIVIDER;
                // Battery level is drawn as a needle angle in degrees, centered on 50%.
                float batRot = (float) Math.toRadians(mBatteryLevel - 50);
                // Canvas y grows downward, hence -cos: at 80% batRot is 30° and the tip ends right
                // of and above the pivot.
                float batStopX = (float) Math.sin(batRot) * batLength;
                float batStopY = (float) -Math.cos(batRot) * batLength;
                canvas.drawLine(batteryX, batteryY, batteryX + batStopX, batteryY + batStopY, mBatteryPaint);
            }
            // The day of month is centered horizontally at centerX/1.7 by subtracting half its
            // measured width, on a baseline lowered by mTextOffsetY.
            String dateString = String.valueOf(mTime.monthDay);
            float halfDateWidth = mDatePaint.measureText(dateString) / 2f;
            float dateX = centerX / METERS_X_DIVIDER - halfDateWidth;
            canvas.drawText(dateString, dateX, aviatorY, mDatePaint);

            // Hand images are drawn centered horizontally with their bottom edge at the center, so
            // rotating the canvas about the center swings them. The save/restore pair keeps each
            // rotation off later drawing. The minute hand goes first so the hour hand lies on top.
            canvas.save();
            canvas.rotate(minRot, centerX, centerY);
            canvas.drawBitmap(mMinuteScaledBitmap, centerX - minCenterX, centerY - mMinuteScaledBitmap.getHeight(), mBitmapPaint);
            canvas.restore();

            canvas.save();
            canvas.rotate(hrRot, centerX, centerY);
            canvas.drawBitmap(mHourScaledBitmap, centerX - hrCenterX, centerY - mHourScaledBitmap.getHeight(), mBitmapPaint);
            canvas.restore();

            if (!isInAmbientMode()) {
                // The second line stops 10 px short of the edge.
                float secLength = centerX - 10;
                float secX = (float) Math.sin(secRot) * secLength;
                float secY = (float) -Math.cos(secRot) * secLength;
                canvas.drawLine(centerX, centerY, centerX + secX, centerY + secY, mSecondPaint);
            }

            // Drawn last so the circle covers the pivot of all hands.
            float circleCenterX = centerX - mCircleScaledBitmap.getWidth() / 2f;
            float circleCenterY = centerY - mCircleScaledBitmap.getHeight() / 2f;
            canvas.drawBitmap(mCircleScaledBitmap, circleCenterX, circleCenterY, mBitmapPaint);

            // Keeps redrawing every frame while visible and interactive; in ambient mode only
            // onTimeTick and the change callbacks trigger redraws.
            if (shouldUpdateOften()) {
                invalidate();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            scaleBitmaps(width, height);
        }

        private void scaleBitmaps(int width, int height) {
            // Only the two backgrounds are rebuilt on a size change; overlay, hands and circle are
            // rebuilt only after being set to null.
            if (mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width || mBackgroundScaledBitmap.getHeight() != height) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
            }
            if (mBackgroundAmbientScaledBitmap == null || mBackgroundAmbientScaledBitmap.getWidth() != width || mBackgroundAmbientScaledBitmap.getHeight() != height) {
                mBackgroundAmbientScaledBitmap = Bitmap.createScaledBitmap(mBackgroundAmbientBitmap, width, height, true);
            }
            if (mOverlayScaledBitmap == null) {
                mOverlayScaledBitmap = Bitmap.createScaledBitmap(mOverlayBitmap, width, height, true);
            }
            if (mHourScaledBitmap == null) {
                mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap, width / SHADOW_WIDTH_DIVIDER, height / HOUR_DIVIDER, true);
            }
            if (mMinuteScaledBitmap == null) {
                mMinuteScaledBitmap = Bitmap.createScaledBitmap(mMinuteBitmap, width / SHADOW_WIDTH_DIVIDER, (int) (height / MIN_DIVIDER), true);
            }
            if (mCircleScaledBitmap == null) {
                mCircleScaledBitmap = Bitmap.createScaledBitmap(mCircleBitmap, width / CIRCLE_DIVIDER, height / CIRCLE_DIVIDER, true);
            }
        }

        @Override
        public void onDestroy() {
            // Receivers are released before the engine is torn down.
            unregisterReceiver();
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();
                // Zone changes made while hidden were not received, so the Time is reset to the
                // current default zone.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            invalidate();
        }

        private void registerReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                AviatorWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            }
            if (!mRegisteredBatteryStatusReceiver) {
                mRegisteredBatteryStatusReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                AviatorWatchFaceService.this.registerReceiver(mBatteryStatusReceiver, filter);
            }
        }

        private void unregisterReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                AviatorWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            }
            if (mRegisteredBatteryStatusReceiver) {
                mRegisteredBatteryStatusReceiver = false;
                AviatorWatchFaceService.this.unregisterReceiver(mBatteryStatusReceiver);
            }
        }

        private boolean shouldUpdateOften() {
            return isVisible() && !isInAmbientMode();
        }

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The new zone comes from the broadcast's "time-zone" extra.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        final BroadcastReceiver mBatteryStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_BATTERY_CHANGED is sticky, so this runs right after registration with the
                // current level as well as on later changes.
                mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
        };
    }
}
