/*
 * Supplies the shared analog engine with the destinations background set and places the status bar
 * at the top end and the hotword indicator at the top start. The base engine does all of the
 * drawing and timing.
 */
package com.nortetix.android.watchfaces;

import android.graphics.drawable.Drawable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Gravity;

/**
 * Analog watch face service class
 */
public class AnalogDestinationsWatchFaceService extends AnalogWatchFaceService {

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return new AnalogDestinationsWatchEngine();
    }

    private class AnalogDestinationsWatchEngine extends AnalogWatchFaceService.AnalogWatchEngine {

        public AnalogDestinationsWatchEngine() {
           super();
            // Set here because the base onCreate reads both gravities when it builds the watch
            // face style, and onCreate runs after construction.
            mStatusBarGravity = Gravity.END | Gravity.TOP;
            mHotwordIndicatorGravity = Gravity.START | Gravity.TOP;
        }


        @Override
        protected Drawable getCurrentBackground() {
            // Picks from the destinations set using the base engine's mCurrentBackground index.
            return WatchFaceServiceUtil.getCurrentDestinationsBackground(mResources, mCurrentBackground);
        }

        @Override
        protected int getTotalBackgrounds() {
            return WatchFaceServiceUtil.TOTAL_DESTINATION_BACKGROUNDS;
        }

    }

}
