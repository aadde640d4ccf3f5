/*
 * Shows a calibration target at one of four corner points set in from the view edges, with a
 * pulsing square, optional arrows and a progress bar that runs for a fixed time. onMeasure places
 * the four points from CalibrationState.calibrationMargin, and setPoint picks which one is shown.
 * startTimer launches a background thread that advances progress and the pulse offset every
 * intervalMs and asks for redraws. When the 15-second duration elapses, the thread stops itself
 * and calls the OnTimeListener; stopTimer ends it early without that call.
 */
package com.ixbero.hydrone.screencalibrate.touchview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.touch.calibrate.CalibrationState;

public class TouchView extends View {
    private static int arrowColor = Color.BLACK;
    private static int barBgColor = -1114112;
    private static int barFgColor = -10907234;
    private int arrowLength;
    private int arrowSize;
    private int durationSeconds;
    private int intervalMs;
    private int lineWidth;
    private OnTimeListener listener;
    private int markerSize;
    /**
     * Signed pulse position; drawIndicator uses its absolute value as the square's half-size, so
     * as it counts up through zero the square shrinks and then grows.
     */
    private int offset;
    private Paint paint;
    private int pointBottomY;
    private int pointIndex;
    private int pointLeftX;
    private int pointRightX;
    private int pointTopY;
    private int progress;
    /**
     * Volatile because the timer thread polls it while stopTimer and the thread itself clear it.
     */
    private volatile boolean running;
    /**
     * Inset of the four points from the edges in 1920×1080 reference pixels, taken from
     * CalibrationState.calibrationMargin at construction.
     */
    private int targetOffset;
    private int viewHeight;
    private int viewWidth;
    private static int gridColor = -368505;
    private static int outlineColor = -16764945;
    private static int highlightColor = -368505;
    /**
     * True while onDraw runs; the timer then skips postInvalidate, so no redraw is requested
     * during a draw.
     */
    private boolean drawing = false;

    private class TimerThread extends Thread {
        public TimerThread() {
            // The constructor runs on the caller's thread, so running, progress and pointIndex are
            // reset before start; a setPoint made before startTimer is therefore lost.
            TouchView.this.running = true;
            TouchView.this.progress = 0;
            TouchView.this.pointIndex = 0;
        }

        @Override
        public void run() {
            super.run();
            while (TouchView.this.running) {
                // Each pass is one tick of about intervalMs; an interrupt only ends the sleep
                // early, and the loop carries on.
                TouchView.this.progress = TouchView.this.progress + 1;
                try {
                    Thread.sleep(TouchView.this.intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The run lasts while ticks × intervalMs stays below durationSeconds; with 15 ms
                // and 15 s it ends when progress reaches 1000.
                if ((TouchView.this.intervalMs * TouchView.this.progress) / 1000 < TouchView.this.durationSeconds) {
                    // The pulse moves every (1000 / intervalMs) / 20 ticks, which is 66 / 20 = 3
                    // with 15 ms, so about every 45 ms. An intervalMs above 50 would make this
                    // divisor zero.
                    if (TouchView.this.progress % ((1000 / TouchView.this.intervalMs) / 20) == 0) {
                        TouchView.this.offset = TouchView.this.offset + 1;
                        // Large margins wrap the pulse between ±(targetOffset − markerSize), for
                        // example ±25 for margin 40 and marker 15, so the square stays within the
                        // inset; small margins wrap at ±50.
                        if (CalibrationState.calibrationMargin >= 20) {
                            if (TouchView.this.offset >= TouchView.this.targetOffset - TouchView.this.markerSize) {
                                TouchView.this.offset = -(TouchView.this.targetOffset - TouchView.this.markerSize);
                            }
                        } else if (TouchView.this.offset >= 50) {
                            TouchView.this.offset = -50;
                        }
                    }
                    if (!TouchView.this.drawing) {
                        TouchView.this.postInvalidate();
                    }
                } else {
                    // The flag is cleared before the listener runs, and onTimeout is called on
                    // this background thread, not the UI thread.
                    TouchView.this.running = false;
                    if (TouchView.this.listener != null) {
                        TouchView.this.listener.onTimeout();
                    }
                }
            }
        }
    }

    public interface OnTimeListener {
        void onTimeout();
    }

    public TouchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.markerSize = 3;
        this.offset = -5;
        this.targetOffset = CalibrationState.calibrationMargin;
        this.lineWidth = 2;
        this.paint = new Paint();
        this.arrowLength = this.targetOffset;
        this.arrowSize = 8;
        this.progress = 0;
        this.durationSeconds = 15;
        this.intervalMs = 15;
        this.pointIndex = 0;
        initSizes();
    }

    // Draws the pulsing square around the current point; the current point index is read from the field
    private void drawIndicator(int point, Canvas canvas) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(outlineColor);
        int x = this.markerSize;
        int half = Math.abs(this.offset);
        int index = this.pointIndex;
        int y;
        // Corners are 0 top-left, 1 bottom-left, 2 top-right and 3 bottom-right; any other index
        // centres the square at (markerSize, markerSize), near the top-left corner.
        if (index == 0) {
            x = this.pointLeftX;
            y = this.pointTopY;
        } else if (index == 1) {
            x = this.pointLeftX;
            y = this.pointBottomY;
        } else if (index == 2) {
            x = this.pointRightX;
            y = this.pointTopY;
        } else if (index == 3) {
            x = this.pointRightX;
            y = this.pointBottomY;
        } else {
            y = x;
        }
        this.paint.setColor(highlightColor);
        canvas.drawRect(x - half, y - half, x + half, y + half, this.paint);
    }

    /**
     * Draws two bars from the chosen corner along its horizontal and vertical lines toward the
     * middle of the view. Each bar is arrowLength (the margin) long and arrowSize thick and starts
     * 2 pixels from the point; other indices draw nothing.
     */
    private void drawArrows(int point, Canvas canvas) {
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(arrowColor);
        int halfSize = this.arrowSize / 2;
        if (point == 0) {
            canvas.drawRect(this.pointLeftX + 2, this.pointTopY - halfSize, this.pointLeftX + this.arrowLength, this.pointTopY + halfSize, this.paint);
            canvas.drawRect(this.pointLeftX - halfSize, this.pointTopY + 2, this.pointLeftX + halfSize, this.pointTopY + this.arrowLength, this.paint);
        } else if (point == 1) {
            canvas.drawRect(this.pointLeftX + 2, this.pointBottomY - halfSize, this.pointLeftX + this.arrowLength, this.pointBottomY + halfSize, this.paint);
            canvas.drawRect(this.pointLeftX - halfSize, this.pointBottomY - this.arrowLength, this.pointLeftX + halfSize, this.pointBottomY - 2, this.paint);
        } else if (point == 2) {
            canvas.drawRect(this.pointRightX - this.arrowLength, this.pointTopY - halfSize, this.pointRightX - 2, this.pointTopY + halfSize, this.paint);
            canvas.drawRect(this.pointRightX - halfSize, this.pointTopY + 2, this.pointRightX + halfSize, this.pointTopY + this.arrowLength, this.paint);
        } else if (point == 3) {
            canvas.drawRect(this.pointRightX - this.arrowLength, this.pointBottomY - halfSize, this.pointRightX - 2, this.pointBottomY + halfSize, this.paint);
            canvas.drawRect(this.pointRightX - halfSize, this.pointBottomY - this.arrowLength, this.pointRightX + halfSize, this.pointBottomY - 2, this.paint);
        }
    }

    private void drawProgressBar(Canvas canvas) {
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(barBgColor);
        canvas.drawRect(0.0f, this.viewHeight - this.markerSize * 2, this.viewWidth, this.viewHeight, this.paint);
        this.paint.setColor(barFgColor);
        // The fill width is viewWidth × progress / (durationSeconds × (1000 / intervalMs)). With
        // 15 s and 15 ms the divisor is 15 × 66 = 990, so progress 495 fills half the bar, which
        // is markerSize × 2 tall at the bottom.
        canvas.drawRect(0.0f, this.viewHeight - this.markerSize * 2, (this.viewWidth * this.progress) / (this.durationSeconds * (1000 / this.intervalMs)), this.viewHeight, this.paint);
    }

    /**
     * Lines through the four points span the whole view, forming a cross at each corner point.
     */
    private void drawGridLines(Canvas canvas) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(gridColor);
        canvas.drawLine(0.0f, this.pointTopY, this.viewWidth, this.pointTopY, this.paint);
        canvas.drawLine(this.pointLeftX, 0.0f, this.pointLeftX, this.viewHeight, this.paint);
        canvas.drawLine(0.0f, this.pointBottomY, this.viewWidth, this.pointBottomY, this.paint);
        canvas.drawLine(this.pointRightX, 0.0f, this.pointRightX, this.viewHeight, this.paint);
    }

    /**
     * Margins under 20 get a 3-pixel marker; larger ones get a 15-pixel marker whose pulse starts
     * at 35.
     */
    private void initSizes() {
        if (CalibrationState.calibrationMargin < 20) {
            this.markerSize = 3;
            this.offset = -5;
        } else {
            this.markerSize = 15;
            this.offset = -35;
        }
        this.paint.setStrokeWidth(this.lineWidth);
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawing = true;
        drawProgressBar(canvas);
        drawGridLines(canvas);
        // Arrows are drawn only for margins of 40 or more.
        if (CalibrationState.calibrationMargin >= 40) {
            drawArrows(this.pointIndex, canvas);
        }
        drawIndicator(this.pointIndex, canvas);
        this.drawing = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();
        int widthBase = 1920;
        int heightBase;
        // Views up to 1920 tall scale the margin against 1920×1080, so a 1920×1080 view with
        // margin 40 gets points at 40 and 1880 across and at 40 and 1040 down. Taller views use
        // their own sides with the long side as the width base: a 1080×2400 view gives pointTopY
        // 40×2400/1080 = 88 and pointLeftX 40×1080/2400 = 18.
        if (this.viewHeight > 1920) {
            if (this.viewWidth <= this.viewHeight) {
                widthBase = this.viewHeight;
                heightBase = this.viewWidth;
            } else {
                widthBase = this.viewWidth;
                heightBase = this.viewHeight;
            }
        } else {
            heightBase = 1080;
        }
        this.pointTopY = (this.targetOffset * this.viewHeight) / heightBase;
        this.pointLeftX = (this.targetOffset * this.viewWidth) / widthBase;
        this.pointBottomY = this.viewHeight - ((this.targetOffset * this.viewHeight) / heightBase);
        this.pointRightX = this.viewWidth - ((this.targetOffset * this.viewWidth) / widthBase);
    }

    public void setOnTimeListener(OnTimeListener onTimeListener) {
        this.listener = onTimeListener;
    }

    /**
     * No redraw is requested here; the running timer's next postInvalidate shows the new corner.
     */
    public void setPoint(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    /**
     * Restarts the fill and the remaining time of a running timer, since the thread measures
     * elapsed time only by progress.
     */
    public void resetProgress() {
        this.progress = 0;
    }

    /**
     * Each call starts another thread; stopTimer clears the one shared running flag, so it stops
     * all of them.
     */
    public void startTimer() {
        new TimerThread().start();
    }

    /**
     * The thread exits after its current sleep without calling onTimeout.
     */
    public void stopTimer() {
        this.running = false;
    }
}
