/*
 * Digital face that reuses DigitalWatchEngine with the destinations background set. The
 * constructor sets the base engine's status bar and hotword indicator gravity fields. The two
 * overrides give the base engine the number of backgrounds and the drawable for its current index.
 */
package com.nortetix.android.watchfaces;

import android.graphics.drawable.Drawable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Gravity;

public class DigitalDestinationsWatchFaceService extends DigitalWatchFaceService {

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return new DigitalDestinationsWatchFaceEngine();
    }

    private class DigitalDestinationsWatchFaceEngine extends DigitalWatchEngine {

        public DigitalDestinationsWatchFaceEngine() {
            mStatusBarGravity = Gravity.END | Gravity.TOP;
            mHotwordIndicatorGravity = Gravity.START | Gravity.TOP;
        }

        @Override
        protected int getTotalBackgrounds() {
            return WatchFaceServiceUtil.TOTAL_DESTINATION_BACKGROUNDS;
        }

        @Override
        protected Drawable getCurrentBackground() {
            // Resolves the drawable for the base engine's mCurrentBackground index from the
            // destination backgrounds.
            return WatchFaceServiceUtil.getCurrentDestinationsBackground(mResources, mCurrentBackground);
        }

    }
}
