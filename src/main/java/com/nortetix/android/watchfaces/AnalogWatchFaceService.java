/*
 * Base engine for an analog watch face drawn entirely from bitmaps: a background, an overlay,
 * hour, minute and second hands, and a center circle. onCreate loads the source bitmaps,
 * scaleBitmaps builds copies sized to the surface on demand, and onDraw rotates the hands about
 * the center from the current Time. The inset, ambient and visibility callbacks swap source
 * bitmaps and null the matching scaled copies, so the next scaleBitmaps call rebuilds them. While
 * the face is visible and interactive, a Handler redraws once per second, and a time-zone receiver
 * is registered only while the face is visible. Subclasses choose which background set is cycled.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;

/**
 * Analog watch face service class
 */
public class AnalogWatchFaceService extends CanvasWatchFaceService {

    /**
     * Subclasses implement getCurrentBackground and getTotalBackgrounds, and must set the two
     * gravity fields before onCreate runs.
     */
    abstract class AnalogWatchEngine extends Engine {
        static final int MSG_UPDATE_TIME = 0;

        /**
         * One tick per second; the handler aligns each tick to the next whole second of wall-clock
         * time.
         */
        static final long INTERACTIVE_UPDATE_RATE_MS = 1000L;

        /**
         * These divisors are applied to the surface size in scaleBitmaps. For a 320 by 320 surface
         * they give an hour hand of 10 by 106, minute hand 10 by 152, second hand 16 by 152 and
         * circle 22 by 22.
         */
        static final int HOUR_DIVIDER = 3;
        static final int SHADOW_WIDTH_DIVIDER = 30;
        /**
         * Smaller than SHADOW_WIDTH_DIVIDER, so the second hand is drawn slightly wider than the
         * hour and minute hands.
         */
        static final int SECOND_WIDTH_DIVIDER = 19;
        static final float MIN_DIVIDER = 2.1f;
        static final int CIRCLE_DIVIDER = 14;

        /**
         * Each source bitmap has a scaled copy sized to the surface; a null scaled field means
         * scaleBitmaps must rebuild it.
         */
        Bitmap mBackgroundBitmap;

        Bitmap mBackgroundScaledBitmap;

        Bitmap mBackgroundAmbientBitmap;

        Bitmap mBackgroundAmbientScaledBitmap;

        /**
         * Index passed to getCurrentBackground. It advances each time the face is hidden or leaves
         * ambient mode, and resets to 0 once it exceeds getTotalBackgrounds.
         */
        int mCurrentBackground;

        Bitmap mOverlayBitmap;

        Bitmap mOverlayScaledBitmap;

        Bitmap mHourBitmap;

        Bitmap mHourScaledBitmap;

        Bitmap mMinuteBitmap;

        Bitmap mMinuteScaledBitmap;

        Bitmap mSecondBitmap;

        Bitmap mSecondScaledBitmap;

        Bitmap mCircleBitmap;


        Bitmap mCircleScaledBitmap;

        /**
         * onAmbientModeChanged toggles anti-aliasing on the first paint, which draws the hands;
         * the second paint draws the background, overlay and circle.
         */
        Paint mBitmapAaPaint;
        Paint mBitmapPaint;

        Time mTime;

        Resources mResources;

        int mStatusBarGravity;
        int mHotwordIndicatorGravity;

        /**
         * Read from the device properties, but onAmbientModeChanged also overwrites it with the
         * ambient state, where it selects the hand shadow bitmaps.
         */
        boolean mLowBitAmbient;
        boolean mBurnInProtection;

        boolean mIsRound;
        int mChinSize;

        /**
         * Handler to update the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Redraws first, then reschedules only while shouldTimerBeRunning holds,
                        // so the loop ends by itself once the face is hidden or ambient.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Delay to the next whole second: at timeMs 12,345,678 the remainder
                            // is 678, so the next tick comes 322 ms later.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        boolean mRegisteredTimeZoneReceiver;
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Resets the Time to the zone carried in the broadcast before reading the clock,
                // so later draws use the new zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };


        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            
            // Hides the system clock because the face draws its own, and protects the status bar
            // and hotword indicator; the gravities come from the subclass constructor.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceService.this)
                                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                                .setShowSystemUiTime(false)
                                .setHotwordIndicatorGravity(mHotwordIndicatorGravity)
                                .setStatusBarGravity(mStatusBarGravity)
                                .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR | WatchFaceStyle.PROTECT_STATUS_BAR)
                                .build());
            // Must be assigned before getCurrentBackground is called, since subclasses build the
            // background from mResources.
            mResources = AnalogWatchFaceService.this.getResources();

            Drawable backgroundDrawable = getCurrentBackground();
            // Each loaded drawable is cast to BitmapDrawable, so every resource used here must be
            // a plain bitmap or the cast throws.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            Drawable backgroundAmbientDrawable = mResources.getDrawable(R.drawable.ambient_background);
            mBackgroundAmbientBitmap = ((BitmapDrawable) backgroundAmbientDrawable).getBitmap();

            Drawable overlayDrawable = mResources.getDrawable(R.drawable.clock_overlay);
            mOverlayBitmap = ((BitmapDrawable) overlayDrawable).getBitmap();

            Drawable hourDrawable = mResources.getDrawable(R.drawable.hour_hand_shadow);
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();

            Drawable minuteDrawable = mResources.getDrawable(R.drawable.minute_hand_shadow);
            mMinuteBitmap = ((BitmapDrawable) minuteDrawable).getBitmap();

            Drawable circleDrawable = mResources.getDrawable(R.drawable.center_circle);
            mCircleBitmap = ((BitmapDrawable) circleDrawable).getBitmap();

            Drawable secondDrawable = mResources.getDrawable(R.drawable.second_hand);
            mSecondBitmap = ((BitmapDrawable) secondDrawable).getBitmap();

            mBitmapAaPaint = WatchFaceServiceUtil.createPaint(true);
            mBitmapPaint = WatchFaceServiceUtil.createPaint(false);

            mTime = new Time();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Insets arrive after onCreate, so mResources is already set. On round screens the
            // circular overlay replaces the square one, and its scaled copy is dropped so it is
            // rebuilt.
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();

            if (mIsRound) {
                mOverlayScaledBitmap = null;

                Drawable overlayDrawable = mResources.getDrawable(R.drawable.clock_overlay_circular);
                mOverlayBitmap = ((BitmapDrawable) overlayDrawable).getBitmap();

            }

        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            // Bundle.getBoolean without a default also yields false when the key is missing.
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the per-second handler is stopped, so this once-a-minute tick is
            // what moves the hands.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mLowBitAmbient = inAmbientMode;
            // Anti-aliasing is turned off for the hands while in ambient mode.
            mBitmapAaPaint.setAntiAlias(!inAmbientMode);

            // The hand sources change below; scaleBitmaps rebuilds these copies only when they are
            // null, so both are cleared here.
            mHourScaledBitmap = null;
            mMinuteScaledBitmap = null;

            if (mLowBitAmbient) {
                Drawable hourDrawable = mResources.getDrawable(R.drawable.hour_hand_ambient_shadow);
                mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();

                Drawable minuteDrawable = mResources.getDrawable(R.drawable.minute_hand_ambient_shadow);
                mMinuteBitmap = ((BitmapDrawable) minuteDrawable).getBitmap();
            } else {
                // Leaving ambient mode advances the background index. For example, with a total of
                // 3, index 2 becomes 3 and is kept, since 3 is not greater than 3; the next step
                // gives 4, which resets to 0.
                if (++mCurrentBackground > getTotalBackgrounds()) {
                    mCurrentBackground = 0;
                }
                mBackgroundScaledBitmap = null;
                mBackgroundBitmap = ((BitmapDrawable) getCurrentBackground()).getBitmap();

                Drawable hourDrawable = mResources.getDrawable(R.drawable.hour_hand_shadow);
                mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();

                Drawable minuteDrawable = mResources.getDrawable(R.drawable.minute_hand_shadow);
                mMinuteBitmap = ((BitmapDrawable) minuteDrawable).getBitmap();
            }

            invalidate();
            // Starts or stops the per-second loop to match the new mode.
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Reads the clock at draw time, so each frame shows the moment it is drawn.
            mTime.setToNow();
            int width = bounds.width();
            int height = bounds.height();

            // Cheap when nothing has changed, because only null or wrong-sized copies are rebuilt.
            scaleBitmaps(width, height);

            // Layer order: background, overlay, minute hand, hour hand, second hand when
            // interactive, then the center circle on top.
            canvas.drawBitmap(isInAmbientMode() ? mBackgroundAmbientScaledBitmap : mBackgroundScaledBitmap, 0, 0, mBitmapPaint);
            canvas.drawBitmap(mOverlayScaledBitmap, 0, 0, mBitmapPaint);

            float centerX = width / 2f;
            float centerY = height / 2f;

            // Angles are in radians from 12 o'clock, with 2π a full turn: 15 seconds gives π/2,
            // which is 90 degrees.
            float secRot = mTime.second / 30f * (float) Math.PI;
            int minutes = mTime.minute;
            float minRot = minutes / 30f * (float) Math.PI;
            // The hour hand moves with the minutes. Time.hour runs from 0 to 23, so 15:30 gives
            // 15.5/6·π, or 465 degrees, the same position as 105 degrees at 3:30.
            float hrRot = ((mTime.hour + (minutes / 60f)) / 6f ) * (float) Math.PI;

            float minCenterX = mMinuteScaledBitmap.getWidth() / 2f;
            minRot = (float) Math.toDegrees(minRot);
            canvas.save();
            canvas.rotate(minRot, centerX, centerY);
            // Each hand bitmap is centred horizontally with its bottom edge at the center, so
            // after the clockwise canvas rotation it points outward from the center.
            canvas.drawBitmap(mMinuteScaledBitmap, centerX - minCenterX, centerY - mMinuteScaledBitmap.getHeight(), mBitmapAaPaint);
            canvas.restore();

            float hrCenterX = mHourScaledBitmap.getWidth() / 2f;
            hrRot = (float) Math.toDegrees(hrRot);
            canvas.save();
            canvas.rotate(hrRot, centerX, centerY);
            canvas.drawBitmap(mHourScaledBitmap, centerX - hrCenterX, centerY - mHourScaledBitmap.getHeight(), mBitmapAaPaint);
            canvas.restore();

            // The second hand is left out in ambient mode, where redraws happen only on the minute
            // tick.
            if (! isInAmbientMode()) {
                float secCenterX = mSecondScaledBitmap.getWidth() / 2f;
                secRot = (float) Math.toDegrees(secRot);
                canvas.save();
                canvas.rotate(secRot, centerX, centerY);
                canvas.drawBitmap(mSecondScaledBitmap, centerX - secCenterX, centerY - mSecondScaledBitmap.getHeight(), mBitmapAaPaint);
                canvas.restore();
            }

            float circleCenterX = mCircleScaledBitmap.getWidth() / 2f;
            float circleCenterY = mCircleScaledBitmap.getHeight() / 2f;
            // The circle is centred on both axes and drawn last, so it covers the hands' pivot.
            canvas.drawBitmap(mCircleScaledBitmap, centerX - circleCenterX, centerY - circleCenterY, mBitmapPaint);

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Builds the scaled copies as soon as the size is known, before the first draw.
            scaleBitmaps(width, height);
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();
                // The receiver was off while the face was hidden, so the zone is reloaded from the
                // default in case it changed.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
                // Hiding the face advances to the next background, so a different one is shown
                // when it returns.
                if (++mCurrentBackground > getTotalBackgrounds()) {
                    mCurrentBackground = 0;
                }
                mBackgroundScaledBitmap = null;
                mBackgroundBitmap = ((BitmapDrawable) getCurrentBackground()).getBitmap();
            }
            updateTimer();
        }

        @Override
        public void onDestroy() {
            // Removes any pending tick so the handler does not invalidate the engine after it is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterReceiver();
            super.onDestroy();
        }


        void scaleBitmaps(int width, int height) {
                // Only the two background copies are also checked against the size. The other
                // copies are rebuilt only when null, so code that swaps their sources must null
                // them.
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
                    mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap, width / SHADOW_WIDTH_DIVIDER, height/HOUR_DIVIDER, true);
                }
                if (mMinuteScaledBitmap == null) {
                    // height/MIN_DIVIDER is a float and is truncated; for example, 320/2.1 =
                    // 152.38 becomes 152.
                    mMinuteScaledBitmap = Bitmap.createScaledBitmap(mMinuteBitmap, width / SHADOW_WIDTH_DIVIDER, (int) ((height/MIN_DIVIDER)), true);
                }
                if (mSecondScaledBitmap == null) {
                    mSecondScaledBitmap = Bitmap.createScaledBitmap(mSecondBitmap, width / SECOND_WIDTH_DIVIDER, (int) ((height/MIN_DIVIDER)), true);
                }
                if (mCircleScaledBitmap == null) {
                    mCircleScaledBitmap = Bitmap.createScaledBitmap(mCircleBitmap, width / CIRCLE_DIVIDER, (height/CIRCLE_DIVIDER), true);
                }

        }

        void registerReceiver() {
            // The flag keeps register and unregister paired; Android throws if a receiver that is
            // not registered is unregistered.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        void updateTimer() {
            // Clears any queued tick first, so at most one loop is pending. The immediate send
            // draws now, and the handler then aligns later ticks to whole seconds.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        boolean shouldTimerBeRunning() {
            return isVisible() && ! isInAmbientMode();
        }

        /**
         * Returns the background for mCurrentBackground; it needs mResources, which onCreate sets
         * before the first call.
         */
        protected abstract Drawable getCurrentBackground();

        /**
         * The largest value mCurrentBackground keeps before it resets to 0.
         */
        protected abstract int getTotalBackgrounds();
    }
}
