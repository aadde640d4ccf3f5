/*
 * A TextView whose text is painted through a horizontal linear gradient that slides across it. The
 * gradient moves one tenth of the view width on every draw, and each draw schedules the next one
 * 1500 ms later. onSizeChanged builds the gradient and matrix once, on the first positive width.
 * Until that happens, onDraw draws plain text and schedules nothing.
 */
package com.ixbero.hydrone.screencalibrate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class MyTextView extends TextView {

    private int mViewWidth = 0;
    private Paint mPaint;

    private boolean mAnimating = true;
    private int mTranslate = 0;




    private LinearGradient mLinearGradient;
    private Matrix mMatrix;



    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAnimating && mMatrix != null) {
            // With width 300 the offset steps 30, 60 and so on up to 600; the step to 630 exceeds
            // 2 * 300, so the offset restarts at -300.
            mTranslate += mViewWidth / 10;
            if (mTranslate > 2 * mViewWidth) {
                mTranslate = -mViewWidth;
            }
            mMatrix.setTranslate(mTranslate, 0);
            mLinearGradient.setLocalMatrix(mMatrix);
            postInvalidateDelayed(1500);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mViewWidth == 0) {
            mViewWidth = getMeasuredWidth();
            if (mViewWidth > 0) {
                mPaint = getPaint();
                // The gradient spans x from -width to 0, so at offset 0 it lies entirely left of
                // the text, and CLAMP extends its end colours beyond that span. Setup runs once
                // because mViewWidth then stays non-zero, so later resizes keep the first width.
                mLinearGradient = new LinearGradient(-mViewWidth, 0, 0, 0,
                        new int[]{0xff525252, 0xff99868d, 0xff55645f},
                        new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
                mPaint.setShader(mLinearGradient);
                mMatrix = new Matrix();
            }
        }
    }
}
