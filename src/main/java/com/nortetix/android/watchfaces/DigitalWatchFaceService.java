/*
 * Draws an hour and minute readout on a canvas over a background bitmap scaled to the surface,
 * with subclasses supplying the backgrounds. onCreate loads the bitmaps and paints,
 * onApplyWindowInsets sets the text size and the colon width that onDraw uses to center the time,
 * and the property and ambient callbacks adjust typeface, color and antialiasing. Leaving ambient
 * mode or becoming invisible advances mCurrentBackground and nulls the scaled bitmap so
 * scaleBitmaps rebuilds it on the next draw. A time-zone receiver, registered only while visible
 * and tracked by a flag, resets the shared Time when the zone changes.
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
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;

public class DigitalWatchFaceService extends CanvasWatchFaceService {

	/**
	 * Subclasses choose the backgrounds; getCurrentBackground must return a BitmapDrawable,
	 * because every caller casts its result to one.
	 */
	abstract class DigitalWatchEngine extends Engine {

		static final String COLON_STRING = ":";

		Paint mHourPaint;
		Paint mMinutePaint;
		Paint mColonPaint;
		Paint mBitmapPaint;
		float mYOffset;
		float mColonWidth;
		/**
		 * Index into the subclass backgrounds, kept in 0..getTotalBackgrounds() inclusive: the
		 * wrap happens only once the incremented value exceeds the total, so a total of 3 cycles
		 * 0, 1, 2, 3, 0.
		 */
		int mCurrentBackground;
		Resources mResources;
		Bitmap mBackgroundBitmap;
		Bitmap mBackgroundAmbientBitmap;
		/**
		 * Scaled copies stay null until scaleBitmaps runs, and mBackgroundScaledBitmap is nulled
		 * again whenever the background changes.
		 */
		Bitmap mBackgroundScaledBitmap;
		Bitmap mBackgroundAmbientScaledBitmap;
		boolean mBurnInProtection;
		boolean mLowBitAmbient;
		boolean mRegisteredTimeZoneReceiver;
		boolean mIsRound;
		int mChinSize;
		Time mTime;
		int mStatusBarGravity;
		int mHotwordIndicatorGravity;

		@Override
		public void onCreate(final SurfaceHolder holder) {

			super.onCreate(holder);

			setWatchFaceStyle(new WatchFaceStyle.Builder(DigitalWatchFaceService.this)
					.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
					.setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE).setShowSystemUiTime(false)
					.setHotwordIndicatorGravity(mHotwordIndicatorGravity).setStatusBarGravity(mStatusBarGravity)
					.setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR).build());

			mResources = DigitalWatchFaceService.this.getResources();
			mCurrentBackground = 0;
			// Vertical offset added to the surface center to place the text baseline.
			mYOffset = mResources.getDimension(R.dimen.digital_y_offset);
			Drawable backgroundDrawable = getCurrentBackground();
			// Throws ClassCastException if the subclass returns any drawable other than a
			// BitmapDrawable.
			mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
			backgroundDrawable = mResources.getDrawable(R.drawable.ambient_background);
			mBackgroundAmbientBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

			mHourPaint = WatchFaceServiceUtil.createTextPaint(WatchFaceServiceUtil.sTextColor, WatchFaceServiceUtil.BOLD_TYPEFACE);
			mMinutePaint = WatchFaceServiceUtil.createTextPaint(WatchFaceServiceUtil.sTextColor, WatchFaceServiceUtil.NORMAL_TYPEFACE);
			mColonPaint = WatchFaceServiceUtil.createTextPaint(WatchFaceServiceUtil.sTextColor, WatchFaceServiceUtil.NORMAL_TYPEFACE);
			mBitmapPaint = WatchFaceServiceUtil.createPaint(false);

			mTime = new Time();

		}

		protected abstract int getTotalBackgrounds();

		protected abstract Drawable getCurrentBackground();

		@Override
		public void onApplyWindowInsets(final WindowInsets insets) {

			super.onApplyWindowInsets(insets);
			mIsRound = insets.isRound();
			mChinSize = insets.getSystemWindowInsetBottom();
			// Text size depends on round versus square screens, and the colon width is measured
			// here, so onDraw needs this callback to have run first.
			final float textSize = mResources
					.getDimension(mIsRound ? R.dimen.digital_text_size_round : R.dimen.digital_text_size);
			mHourPaint.setTextSize(textSize);
			mMinutePaint.setTextSize(textSize);
			mColonPaint.setTextSize(textSize);
			mColonWidth = mColonPaint.measureText(COLON_STRING);

		}

		@Override
		public void onPropertiesChanged(final Bundle properties) {

			super.onPropertiesChanged(properties);
			mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
			// getBoolean without a default yields false when the property is absent.
			mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION);
			// With burn-in protection the hour uses the regular typeface instead of bold.
			mHourPaint.setTypeface(mBurnInProtection ? WatchFaceServiceUtil.NORMAL_TYPEFACE : WatchFaceServiceUtil.BOLD_TYPEFACE);

		}

		@Override
		public void onTimeTick() {

			super.onTimeTick();
			invalidate();

		}

		@Override
		public void onAmbientModeChanged(final boolean inAmbientMode) {

			super.onAmbientModeChanged(inAmbientMode);
			mLowBitAmbient = inAmbientMode;
			WatchFaceServiceUtil.adjustPaintColorToCurrentMode(mHourPaint, WatchFaceServiceUtil.sTextColor, isInAmbientMode());
			WatchFaceServiceUtil.adjustPaintColorToCurrentMode(mMinutePaint, WatchFaceServiceUtil.sTextColor, isInAmbientMode());
			WatchFaceServiceUtil.adjustPaintColorToCurrentMode(mColonPaint, WatchFaceServiceUtil.sTextColor, isInAmbientMode());
			// Antialiasing is turned off whenever mLowBitAmbient is set.
			final boolean antiAlias = !mLowBitAmbient;
			mHourPaint.setAntiAlias(antiAlias);
			mMinutePaint.setAntiAlias(antiAlias);
			mColonPaint.setAntiAlias(antiAlias);
			if (!mLowBitAmbient) {
				// Switch to the next background, wrapping around after the last one
				if (++mCurrentBackground > getTotalBackgrounds()) {
					mCurrentBackground = 0;
				}
				// Nulling the scaled copy makes scaleBitmaps rescale the new background on the
				// next draw.
				mBackgroundScaledBitmap = null;
				final Drawable backgroundDrawable = getCurrentBackground();
				mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
			}
			invalidate();

		}

		public void onDraw(final Canvas canvas, final Rect bounds) {

			mTime.setToNow();

			final int width = bounds.width();
			final int height = bounds.height();
			// Rescales only if a scaled copy is missing or its size no longer matches the bounds.
			scaleBitmaps(width, height);
			canvas.drawBitmap(isInAmbientMode() ? mBackgroundAmbientScaledBitmap : mBackgroundScaledBitmap, 0, 0, mBitmapPaint);
			final float centerX = width / 2f;
			final float centerY = height / 2f;
			// Time.hour runs 0 to 23, so the hour is shown in 24-hour form without padding, while
			// minutes are padded to two digits, giving for example 9:05.
			final String hourString = String.valueOf(mTime.hour);
			final String minuteString = String.format("%02d", mTime.minute);
			final float hourStringWidth = mHourPaint.measureText(hourString);
			final float minuteStringWidth = mMinutePaint.measureText(minuteString);
			// Centers the full string: with hour 40px, colon 10px and minutes 50px on a 320px
			// width, x starts at 160 - 50 = 110, the colon at 150 and the minutes at 160.
			float x = centerX - (hourStringWidth + minuteStringWidth + mColonWidth) / 2f;
			canvas.drawText(hourString, x, mYOffset + centerY, mHourPaint);
			x += hourStringWidth;
			canvas.drawText(COLON_STRING, x, mYOffset + centerY, mColonPaint);
			x += mColonWidth;
			canvas.drawText(minuteString, x, mYOffset + centerY, mMinutePaint);

		}

		public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

			super.onSurfaceChanged(holder, format, width, height);
			scaleBitmaps(width, height);

		}

		@Override
		public void onDestroy() {

			// Unregistering first is harmless when nothing is registered, because the flag turns
			// the call into a no-op.
			unregisterReceiver();
			super.onDestroy();

		}

		@Override
		public void onVisibilityChanged(final boolean visible) {

			super.onVisibilityChanged(visible);
			if (visible) {
				registerReceiver();
				// Resets the zone to the current default before reading the clock, since zone
				// changes made while invisible were not received.
				mTime.clear(TimeZone.getDefault().getID());
				mTime.setToNow();
			} else {
				unregisterReceiver();
				// The background advances each time the face is hidden, so it shows a different
				// image when it becomes visible again.
				if (++mCurrentBackground > getTotalBackgrounds()) {
					mCurrentBackground = 0;
				}
				mBackgroundScaledBitmap = null;
				final Drawable backgroundDrawable = getCurrentBackground();
				mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
			}
			invalidate();

		}

		void scaleBitmaps(final int width, final int height) {

			// createScaledBitmap with filtering is called only when a copy is missing or its size
			// differs, so repeated draws reuse the cached bitmaps.
			if (mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width
					|| mBackgroundScaledBitmap.getHeight() != height) {
				mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
			}
			if (mBackgroundAmbientScaledBitmap == null || mBackgroundAmbientScaledBitmap.getWidth() != width
					|| mBackgroundAmbientScaledBitmap.getHeight() != height) {
				mBackgroundAmbientScaledBitmap = Bitmap.createScaledBitmap(mBackgroundAmbientBitmap, width, height, true);
			}

		}

		void registerReceiver() {

			// The flag prevents a double registration and keeps unregisterReceiver from calling
			// the platform for a receiver it never registered, which would throw
			// IllegalArgumentException.
			if (mRegisteredTimeZoneReceiver) {
				return;
			}
			mRegisteredTimeZoneReceiver = true;
			final IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
			DigitalWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);

		}

		void unregisterReceiver() {

			if (!mRegisteredTimeZoneReceiver) {
				return;
			}
			mRegisteredTimeZoneReceiver = false;
			DigitalWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);

		}

		final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {

				// Applies the new zone ID carried in the time-zone extra of
				// ACTION_TIMEZONE_CHANGED, then reloads the current time in that zone.
				mTime.clear(intent.getStringExtra("time-zone"));
				mTime.setToNow();

			}

		};

	}

}
