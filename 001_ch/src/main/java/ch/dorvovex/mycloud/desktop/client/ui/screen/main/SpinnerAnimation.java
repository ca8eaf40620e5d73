/*
 * Plays a sprite sheet animation as a linear Transition over the given cycle duration, moving an
 * ImageView's viewport across a grid of equal frames. Frames are read row by row, cols per row,
 * each sized by dimension and starting at the offsets.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import java.awt.Dimension;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class SpinnerAnimation extends Transition {


    private final ImageView iView;
    private final Dimension dimension;
    private final int count;
    private final int cols;
    private final int xOffset;
    private final int yOffset;
    /**
     * Index of the frame last put in the viewport, used to skip writing the same viewport again.
     */
    private int lastIndex;

    /**
     * count and cols are expected to be positive: cols of 0 makes the frame position divide by
     * zero.
     */
    public SpinnerAnimation(ImageView iView, Dimension dimension, Duration duration, int count, int cols, int xOffset, int yOffset) {
        setCycleDuration(duration);
        setInterpolator(Interpolator.LINEAR);
        this.iView = iView;
        this.dimension = dimension;
        this.count = count;
        this.cols = cols;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    protected void interpolate(double k) {
        doTheSpinning(k);
    }

    private void doTheSpinning(double k) {

        final int width = (int) dimension.getWidth();
        final int height = (int) dimension.getHeight();

        // With count 8, k of 0.99 gives floor(7.92) = 7, and k of 1.0 gives 8, clamped to the last
        // frame 7.
        final int i = Math.min((int) Math.floor(k * count), count - 1);
        if (i != lastIndex) {
            // With cols 4, width 16 and frame 6, x is xOffset + 2 * 16 and y is yOffset + 1 *
            // height, the third frame of the second row.
            final int x = xOffset + (i % cols) * width;
            final int y = yOffset + (i / cols) * height;
            iView.setViewport(new Rectangle2D(x, y, width, height));
            lastIndex = i;
        }
    }
}
