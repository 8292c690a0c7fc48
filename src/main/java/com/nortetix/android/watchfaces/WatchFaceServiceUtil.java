/*
 * Shared constants and static helpers for the watch face: they map a numeric background index to a
 * drawable, and they build and recolor the Paint objects used for drawing. The two background
 * methods each take an index and load the matching drawable from the given Resources on every
 * call. The paint helpers return new Paint instances. adjustPaintColorToCurrentMode changes an
 * existing paint in place, so callers apply it whenever ambient mode switches.
 */
package com.nortetix.android.watchfaces;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class WatchFaceServiceUtil {

    /**
     * Ten destination backgrounds, matching indexes 0 through 9 of
     * getCurrentDestinationsBackground.
     */
    public static final int TOTAL_DESTINATION_BACKGROUNDS = 10;

    /**
     * Ten plane backgrounds, matching indexes 0 through 9 of getCurrentPlanesBackground.
     */
    public static final int TOTAL_PLANE_BACKGROUNDS = 10;

    /**
     * Both typefaces are created once when the class loads and are shared by every paint built
     * from them.
     */
    public static final Typeface BOLD_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    public static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    // Content colors
    public static final int sTextColor = Color.WHITE;

    // Ambient mode colors
    public static final int sAmbientTextColor = Color.GRAY;


    /**
     * Indexes 0 through 10 each pick one drawable, and any other value, such as -1 or 42, falls to
     * the case 0 drawable; for example, 3 loads the venice background. A new drawable is loaded
     * from resources on each call.
     */
    public static Drawable getCurrentDestinationsBackground(Resources resources, int currentDestinationBackground) {
        Drawable background;
        switch (currentDestinationBackground) {
            // Putting default with case 0 means every path assigns background, which Java's
            // definite-assignment rule needs before the return.
            case 0:
            default:
                background = resources.getDrawable(R.drawable.dubai_background_digital_circular);
                break;
            case 1:
                background = resources.getDrawable(R.drawable.amsterdam_background_digital_circular);
                break;
            case 2:
                background = resources.getDrawable(R.drawable.berlin_background_digital_circular);
                break;
            case 3:
                background = resources.getDrawable(R.drawable.venice_background_digital_circular);
                break;
            case 4:
                background = resources.getDrawable(R.drawable.delhi_background_digital_circular);
                break;
            case 5:
                background = resources.getDrawable(R.drawable.rome_background_digital_circular);
                break;
            case 6:
                background = resources.getDrawable(R.drawable.denpasar_background_digital_circular);
                break;
            case 7:
                background = resources.getDrawable(R.drawable.paris_background_digital_circular);
                break;
            case 8:
                background = resources.getDrawable(R.drawable.london_background_digital_circular);
                break;
            case 9:
                background = resources.getDrawable(R.drawable.nairobi_background_digital_circular);
                break;
            case 10:
                background = resources.getDrawable(R.drawable.guadelope_background_digital_circular);
                break;
        }
        return background;
    }

    /**
     * Works like getCurrentDestinationsBackground over the plane drawables: 0 through 10 choose a
     * drawable, and out-of-range values get the case 0 one; for example, 2 loads the cockpit
     * background.
     */
    public static Drawable getCurrentPlanesBackground(Resources resources, int currentBackground) {
        Drawable background;

        switch (currentBackground) {
            // The default label shares case 0, so background is always assigned before the return.
            case 0:
            default:
                background = resources.getDrawable(R.drawable.blue_plane_background_digital);
                break;
            case 1:
                background = resources.getDrawable(R.drawable.wing_background_digital);
                break;
            case 2:
                background = resources.getDrawable(R.drawable.cockpit_background_digital);
                break;
            case 3:
                background = resources.getDrawable(R.drawable.engine_background_digital);
                break;
            case 4:
                background = resources.getDrawable(R.drawable.smile_background_digital);
                break;
            case 5:
                background = resources.getDrawable(R.drawable.green_plane_background_digital);
                break;
            case 6:
                background = resources.getDrawable(R.drawable.red_plane_background_digital);
                break;
            case 7:
                background = resources.getDrawable(R.drawable.tail_background_digital);
                break;
            case 8:
                background = resources.getDrawable(R.drawable.planefull_background_digital);
                break;
            case 9:
                background = resources.getDrawable(R.drawable.side_background_digital);
                break;
            case 10:
                background = resources.getDrawable(R.drawable.red_plane_background_digital);
                break;
        }
        return background;
    }

    /**
     * Returns an anti-aliased text paint; its color can later be switched between interactive and
     * ambient with adjustPaintColorToCurrentMode.
     */
    public static Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * In ambient mode, interactiveColor is ignored and the paint turns gray; otherwise the paint
     * gets interactiveColor back. The paint is changed in place, so it must be called again after
     * each mode change.
     */
    public static void adjustPaintColorToCurrentMode(Paint paint, int interactiveColor, boolean isAmbientMode) {
        paint.setColor(isAmbientMode ? sAmbientTextColor : interactiveColor);
    }

    /**
     * Builds a stroke paint that is always anti-aliased; cap sets how line ends are drawn.
     */
    public static Paint createPaint(int color, float strokeWidth, Paint.Cap cap) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(cap);
        return paint;
    }

    /**
     * Bitmap filtering is always on, while anti-aliasing follows the argument, so a caller can
     * turn it off, for example in ambient mode.
     */
    public static Paint createPaint(boolean antiAlias) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setFilterBitmap(true);
        return paint;
    }
}
