/*
 * A TextureView that, once given a ratio with both parts nonzero, measures itself to the largest
 * size with that ratio that fits the space its parent offers. With either part zero it takes the
 * full offered size. setAspectRatio stores the ratio and requests a layout, so onMeasure applies
 * it on the next pass.
 */
package models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * Ratio parts stay zero until setAspectRatio is called, and a zero in either one turns the
     * ratio off in onMeasure.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defSyle) {
        super(context, attributeSet, defSyle);
    }

    public void setAspectRatio(int width, int height) {

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        mRatioWidth = width;
        mRatioHeight = height;

        requestLayout();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        }else {
            // With ratio 4:3 and 1080x1920 offered, 4*1920/3 = 2560 exceeds 1080. The width is
            // kept and the height becomes 1080*3/4 = 810, with integer division rounding down.
            if (width < (mRatioWidth * height / mRatioHeight)){
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            }else {
                setMeasuredDimension((height * mRatioWidth / mRatioHeight), height);
            }
        }
    }
}
