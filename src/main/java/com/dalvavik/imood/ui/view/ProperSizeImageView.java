package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An implementation of {@link ImageView}, that resizes itself to match its contents
 */
public class ProperSizeImageView extends ImageView {
    public ProperSizeImageView(Context context) {
        super(context);
    }

    public ProperSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProperSizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable there is no aspect ratio to follow, so the default measuring applies.
        if (getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int iw = getDrawable().getIntrinsicWidth();
        int ih = getDrawable().getIntrinsicHeight();

        // A zero intrinsic side would divide by zero below.
        if(iw == 0 || ih == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // One side fixed: the other side follows the image's aspect ratio. A 200x100 image at
        // width 400 gets height 100*400/200 = 200. FIT_XY, CENTER_CROP and MATRIX keep the offered
        // size on the free side. With neither fixed, an unconstrained height sets no limit, so the
        // width decides.
        if(widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            int nh = (ih * w / iw);
            setMeasuredDimension(w, (getScaleType() == ScaleType.FIT_XY ||
                                     getScaleType() == ScaleType.CENTER_CROP ||
                                     getScaleType() == ScaleType.MATRIX) ? h : nh);
        } else if(heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            int nw = (iw * h / ih);
            setMeasuredDimension((getScaleType() == ScaleType.FIT_XY ||
                                  getScaleType() == ScaleType.CENTER_CROP ||
                                  getScaleType() == ScaleType.MATRIX) ? w : nw, h);
        } else if(heightMode == MeasureSpec.UNSPECIFIED || (((double)iw) / ih) > (((double)w) / h)) {
            int nh = (ih * w / iw);
            setMeasuredDimension(w, (getScaleType() == ScaleType.FIT_XY ||
                    getScaleType() == ScaleType.CENTER_CROP ||
                    getScaleType() == ScaleType.MATRIX) ? h : nh);
        } else {
            int nw = (iw * h / ih);
            setMeasuredDimension((getScaleType() == ScaleType.FIT_XY ||
                                 getScaleType() == ScaleType.CENTER_CROP ||
                                 getScaleType() == ScaleType.MATRIX) ? w : nw, h);
        }
    }

}
