/*
 * Supplies the shared analog engine with the planes background set, using the same status bar and
 * hotword indicator placement as the other analog faces. The base engine handles drawing and
 * timing.
 */
package com.nortetix.android.watchfaces;

import android.graphics.drawable.Drawable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Gravity;

/**
 * Analog watch face service class
 */
public class AnalogPlanesWatchFaceService extends AnalogWatchFaceService {

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return new AnalogPlanesWatchEngine();
    }

    private class AnalogPlanesWatchEngine extends AnalogWatchFaceService.AnalogWatchEngine {

        public AnalogPlanesWatchEngine() {
           super();
            // Set here because the base onCreate reads both gravities when it builds the watch
            // face style, and onCreate runs after construction.
            mStatusBarGravity = Gravity.END | Gravity.TOP;
            mHotwordIndicatorGravity = Gravity.START | Gravity.TOP;
        }


        @Override
        protected Drawable getCurrentBackground() {
            // Picks from the planes set using the base engine's mCurrentBackground index.
            return WatchFaceServiceUtil.getCurrentPlanesBackground(mResources, mCurrentBackground);
        }

        @Override
        protected int getTotalBackgrounds() {
            return WatchFaceServiceUtil.TOTAL_PLANE_BACKGROUNDS;
        }

    }

}
