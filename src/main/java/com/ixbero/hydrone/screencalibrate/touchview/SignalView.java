/*
 * Draws a bar chart of one frame of byte-sized signal readings against a baseline, with paging,
 * error and drop lists and a pass or fail mark. setData first spends four frames building the
 * baseline in sumBuffer, then copies each later frame into signalData and requests a redraw.
 * onDraw then runs drawGrid, drawSignal and drawErrorLabels in that order: the grid computes the
 * page geometry the bars use, and the bar pass fills the error list that the labels print. Callers
 * read the error and drop positions through the getters after a draw, and resetState makes the
 * next four frames rebuild the baseline.
 */
package com.ixbero.hydrone.screencalibrate.touchview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.touch.calibrate.CalibrationState;

public class SignalView extends View {
    /**
     * Number of valid entries in signalData from the latest plotted frame; it stays zero until
     * setData has passed the four baseline frames, and while it is zero drawSignal draws nothing.
     */
    private int dataLength;
    private int[] dropMem;
    private int dropCount;
    private int gridColor;
    private int baseY;
    private int barGap;
    private int defaultBarGap;
    private int barWidth;
    private int defaultBarWidth;
    private int goodColor;
    private int errorColor;
    /**
     * Page chosen by setPage; drawGrid turns it into pageStart = page × pairPageCnt.
     */
    private int page;
    private int pageStart;
    /**
     * How many bars fit on one page, recomputed by every drawGrid; it is zero before the first
     * draw or after resetState.
     */
    private int pairPageCnt;
    private int errorThreshold;
    private int[] signalData;
    private int bufferSize;
    private int continueError;
    private int[] errorMem;
    private int errorCnt;
    private float scaleX;
    private float scaleY;
    private int maxTracked;
    private int pairLength;
    private int baseColor;
    private int midColor;
    /**
     * Baseline per sample: the sum of four frames with each value divided by four, so it holds
     * roughly their average on the same 0–255 scale as signalData.
     */
    private int[] sumBuffer;
    private int bottomMargin;
    private int plotWidth;
    private int topMargin;
    private int viewHeight;
    private int viewWidth;
    /**
     * Counts frames fed into sumBuffer, up to four; setData only stores and plots frames once it
     * reaches four.
     */
    private int feedCount;
    private boolean passed;
    /**
     * Only the value 5 makes drawSignal paint the pass or fail mark.
     */
    private int resultCode;

    public SignalView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.bufferSize = 1024;
        this.topMargin = 16;
        this.defaultBarWidth = 4;
        this.defaultBarGap = 3;
        this.page = 0;
        this.errorMem = new int[128];
        this.dropMem = new int[128];
        this.signalData = new int[this.bufferSize];
        this.sumBuffer = new int[this.bufferSize];
        this.gridColor = Color.BLACK;
        this.goodColor = -16726016;
        this.errorColor = -3670016;
        this.midColor = -14336;
        this.baseColor = Color.BLACK;
        // The longer screen side always becomes the view width, and sizes are scaled against a
        // 1920×1080 reference.
        if (CalibrationState.screenWidth > CalibrationState.screenHeight) {
            this.viewWidth = CalibrationState.screenWidth;
            this.viewHeight = CalibrationState.screenHeight;
            this.bottomMargin = (16 * this.viewHeight) / 1080;
            this.scaleX = this.viewWidth / 1920.0f;
            this.scaleY = this.viewHeight / 1080.0f;
            // The chart takes 1520 of the 1920 reference pixels; on a 1920×1080 screen the scale
            // is 1, so viewWidth is 1520 and bottomMargin is 16.
            this.viewWidth = (int) (this.scaleX * 1520.0f);
        } else {
            this.viewWidth = CalibrationState.screenHeight;
            this.viewHeight = CalibrationState.screenWidth;
            this.bottomMargin = (16 * this.viewHeight) / 1920;
            this.scaleX = this.viewWidth / 1920.0f;
            this.scaleY = this.viewHeight / 1080.0f;
            // Portrait screens get 19/24 of 1080 reference pixels: a 1080×1920 screen swaps to
            // 1920×1080, scaleX is 1, viewWidth becomes 855 and bottomMargin is 16×1080/1920 = 9.
            this.viewWidth = (int) (((this.scaleX * 19.0f) * 1080.0f) / 24.0f);
        }
        // Height is fixed at 120 reference pixels; it is set after bottomMargin, so the margin is
        // taken from the full screen height.
        this.viewHeight = (int) (this.scaleY * 120.0f);
        reset();
    }

    /**
     * Restores the default bar size and thresholds and clears the plotted samples, then resetState
     * clears paging and the baseline counter.
     */
    private void reset() {
        this.barWidth = this.defaultBarWidth;
        this.barGap = this.defaultBarGap;
        this.pairLength = 150;
        this.page = 0;
        this.pageStart = 0;
        this.pairPageCnt = 0;
        this.errorCnt = 0;
        this.feedCount = 0;
        this.plotWidth = 0;
        this.baseY = 0;
        this.continueError = 0;
        this.errorThreshold = 64;
        this.maxTracked = 128;
        this.dataLength = 0;
        for (int i = 0; i < this.bufferSize; i++) {
            this.signalData[i] = 0;
        }
        resetState();
    }

    private void drawGrid(Canvas canvas, Paint paint, int pageNo) {
        paint.setStyle(Paint.Style.FILL);
        // Leaves 50 scaled pixels on the right for the text and mark. With viewWidth 1520 and bars
        // 4 wide plus 3 apart, plotWidth is 1470 and 210 bars fit on a page, so page 2 starts at
        // sample 420.
        this.plotWidth = this.viewWidth - (int) (this.scaleX * 50.0f);
        this.baseY = this.viewHeight;
        int gridBottom = this.baseY - this.bottomMargin;
        this.pairPageCnt = this.plotWidth / (this.barWidth + this.barGap);
        this.pageStart = this.pairPageCnt * pageNo;
        // A label and a vertical line every ten bars
        for (int x = 0; x < this.plotWidth; x += (this.barWidth + this.barGap) * 10) {
            String label;
            float labelX;
            // The first label is the 1-based page start. Later labels are x divided by the 7-pixel
            // bar pitch plus pageStart, so at x = 70 on page 0 the label reads 10; the label and
            // its line sit one pitch to the left, just before the tenth bar.
            if (x == 0) {
                label = String.valueOf(this.pageStart + 1);
                labelX = x;
            } else {
                label = String.valueOf(x * 10 / ((this.barWidth + this.barGap) * 10) + this.pageStart);
                labelX = x - this.barWidth - this.barGap;
            }
            canvas.drawText(label, labelX, this.baseY, paint);
            paint.setColor(this.gridColor);
            paint.setStrokeWidth(1.0f);
            canvas.drawLine(x - this.barWidth - this.barGap, 0.0f, x - this.barWidth - this.barGap, gridBottom, paint);
        }
        paint.setColor(this.goodColor);
        // Reference lines sit at a quarter, a half and three quarters of the plot height and at
        // its bottom; the three-quarter line is where a value of about 64, the error threshold,
        // would reach. The divisions are integer, so fractions are dropped before the float
        // conversion.
        float quarterY = gridBottom / 4;
        canvas.drawLine(0.0f, quarterY, this.plotWidth, quarterY, paint);
        paint.setColor(this.midColor);
        float halfY = gridBottom / 2;
        canvas.drawLine(0.0f, halfY, this.plotWidth, halfY, paint);
        paint.setColor(this.errorColor);
        float threeQuarterY = gridBottom * 3 / 4;
        canvas.drawLine(0.0f, threeQuarterY, this.plotWidth, threeQuarterY, paint);
        paint.setColor(this.baseColor);
        float bottomY = gridBottom;
        canvas.drawLine(0.0f, bottomY, this.plotWidth, bottomY, paint);
    }

    /**
     * Prints the sample count at the top right, then up to five error positions, 1-based, one per
     * line below it. It reads errorCnt and errorMem as left by the drawSignal call just before it.
     */
    private void drawErrorLabels(Canvas canvas, Paint paint) {
        paint.setColor(this.goodColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize((int) (this.scaleX * 15.0f));
        paint.setColor(this.baseColor);
        int lineHeight = (int) (this.scaleY * 16.0f);
        canvas.drawText(String.valueOf(this.pairLength), this.plotWidth, lineHeight, paint);
        paint.setColor(this.errorColor);
        for (int i = 0; i < this.errorCnt && i < 5; i++) {
            canvas.drawText(String.valueOf(this.errorMem[i] + 1), this.plotWidth, (i + 2) * lineHeight, paint);
        }
    }

    private void drawSignal(Canvas canvas, Paint paint) {
        this.dropCount = 0;
        paint.setStrokeWidth(this.barWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // With no frame yet, errorCnt keeps its earlier value, because the assignment at the end
        // is skipped.
        if (this.dataLength == 0) {
            return;
        }
        int errors = 0;
        for (int index = 0; index < this.dataLength; index++) {
            int value = this.signalData[index];
            // A value far below the baseline counts as a drop
            if (value < this.sumBuffer[index] && this.sumBuffer[index] - value > 30) {
                // With a baseline of 200, a value of 160 differs by 40 and is recorded, while 175
                // is not. Drops past the 128th are not stored, though the scan goes on.
                if (this.dropCount < 128) {
                    this.dropMem[this.dropCount++] = index;
                }
            }
            // Samples below errorThreshold (64 after reset) colour the bar as an error and are
            // stored, up to 128 positions; the count becomes errorCnt at the end.
            if (value < this.errorThreshold) {
                paint.setColor(this.errorColor);
                if (errors < 128) {
                    this.errorMem[errors] = index;
                    errors++;
                }
            } else {
                paint.setColor(this.goodColor);
            }
            // Only the bars of the current page are drawn
            if (index >= this.pageStart && index < this.pageStart + this.pairPageCnt) {
                // The floor of 10 keeps a bar visible even for a zero reading; it affects only
                // drawing, not the checks above.
                if (value < 10) {
                    value = 10;
                }
                int bar = index - this.pageStart;
                // Bars grow up from the plot bottom to y = (255 − value) × gridBottom / 255. With
                // gridBottom 104, a value of 255 reaches the top (0) and the floor of 10 ends at
                // 99, a 5-pixel bar. x steps one bar pitch per sample plus 2 pixels.
                canvas.drawLine((this.barWidth + this.barGap) * bar + 2, this.baseY - this.bottomMargin, bar * (this.barWidth + this.barGap) + 2, (255 - value) * (this.baseY - this.bottomMargin) / 255, paint);
            }
        }
        // Result code 5 adds a large tick when passed is set, or a cross otherwise, at the same
        // place near the plot's right edge.
        if (this.resultCode == 5) {
            paint.setTextSize((int) (this.scaleX * 80.0f));
            paint.setFakeBoldText(true);
            paint.setStyle(Paint.Style.FILL);
            float markX;
            float markY;
            String mark;
            if (this.passed) {
                paint.setColor(this.goodColor);
                markX = this.plotWidth - (int) (this.scaleX * 100.0f);
                markY = (int) (this.scaleY * 90.0f);
                mark = "\u2713";
            } else {
                paint.setColor(this.errorColor);
                markX = this.plotWidth - (int) (this.scaleX * 100.0f);
                markY = (int) (this.scaleY * 90.0f);
                mark = "\u2715";
            }
            canvas.drawText(mark, markX, markY, paint);
        }
        this.errorCnt = errors;
    }

    /**
     * Frames longer than the 1024-sample buffer are ignored, and data must hold at least length
     * bytes. Bytes are read as unsigned 0–255, and the redraw is limited to the chart area.
     */
    public void setData(byte[] data, int length, int resultCode, boolean passed) {
        if (length > this.bufferSize) {
            return;
        }
        // The first frames only feed the baseline buffer
        if (this.feedCount < 4) {
            // The first feed clears the buffer before adding, so after four frames it holds the
            // four frames' average.
            if (this.feedCount == 0) {
                for (int i = 0; i < this.bufferSize; i++) {
                    this.sumBuffer[i] = 0;
                }
            }
            this.feedCount++;
            for (int i = 0; i < length; i++) {
                // Each frame adds a quarter of each value, so four frames of 200 add 50 each and
                // leave 200. Samples beyond a frame's length keep only what earlier frames added.
                this.sumBuffer[i] += (data[i] & 255) >> 2;
            }
            return;
        }
        for (int i = 0; i < length; i++) {
            this.signalData[i] = data[i] & 255;
        }
        this.dataLength = length;
        // pairLength is the count shown in the top-right label.
        this.pairLength = length;
        this.resultCode = resultCode;
        this.passed = passed;
        invalidate(0, 0, this.viewWidth, this.viewHeight);
    }

    /**
     * Clears the page position and the pass flag and sets feedCount to zero, so the next four
     * setData calls rebuild the baseline. The old samples stay in signalData and are still drawn
     * until a new frame arrives.
     */
    public void resetState() {
        this.pairPageCnt = 0;
        this.page = 0;
        this.pairLength = 0;
        this.feedCount = 0;
        this.pageStart = 0;
        this.passed = false;
    }

    public int getContinueError() {
        return this.continueError;
    }

    public int getDropCnt() {
        return this.dropCount;
    }

    /**
     * The returned array is the view's own 128-entry buffer. Only the first getDropCnt entries
     * belong to the latest onDraw, since drawSignal fills them while drawing.
     */
    public int[] getDropMem() {
        return this.dropMem;
    }

    public int getErrorCnt() {
        return this.errorCnt;
    }

    /**
     * The same holds here: only the first getErrorCnt entries of this shared buffer come from the
     * latest draw.
     */
    public int[] getErrorMem() {
        return this.errorMem;
    }

    public int getPairLength() {
        return this.pairLength;
    }

    public int getPairPageCnt() {
        return this.pairPageCnt;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Order matters: drawGrid sets plotWidth, baseY, pageStart and pairPageCnt for drawSignal,
        // and drawSignal sets errorCnt for drawErrorLabels. A fresh Paint also drops the bold text
        // and size set in the previous pass.
        drawGrid(canvas, paint, this.page);
        drawSignal(canvas, paint);
        drawErrorLabels(canvas, paint);
    }

    /**
     * pageStart follows on the next draw as page × pairPageCnt; a page beyond dataLength shows the
     * grid and labels but no bars.
     */
    public void setPage(int page) {
        this.page = page;
        invalidate();
    }
}
