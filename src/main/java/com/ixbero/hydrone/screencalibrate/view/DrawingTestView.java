/*
 * Records multi-touch finger drawing as coloured paths and renders them. Each pointer that goes
 * down starts a Stroke. That stroke's Path and point history grow while the same pointer moves,
 * and onDraw paints every stored Stroke in its own colour. A stroke stays bound to its pointer id
 * only until that pointer lifts or the gesture ends; its id then becomes -1 and it is kept but no
 * longer extended. Strokes accumulate across gestures until clear() is called, and getDrawBitmap
 * snapshots the current drawing.
 */
package com.ixbero.hydrone.screencalibrate.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DrawingTestView extends View {
    /**
     * Palette read by colorForPointer, which takes the pointer id modulo 10, so only indices 0 to
     * 9 are reached.
     */
    private final int[] mColors = {
            0xffea4335, 0xff4285f4, 0xfffbbc05, 0xff34a853, 0xff42bd17,
            0xff90bd0e, 0xff18bd8d, 0xff27bdad, 0xff2098bd, 0xffa96fbd,
            0xff86b9bd, 0xff3dbda4
    };

    /**
     * One Paint is shared by every stroke; onDraw sets its colour per stroke just before drawing
     * that stroke's path.
     */
    private Paint paint = new Paint();

    /**
     * All strokes drawn so far, in creation order, which is also paint order, so later strokes
     * cover earlier ones.
     */
    private List<Stroke> strokes;

    /**
     * One finger trace: pointerId is the MotionEvent pointer id that still extends it, or -1 once
     * that pointer has lifted, and history holds each batch of points appended to the path.
     */
    private static class Stroke {
        private int pointerId = -1;
        private int color;
        private Path path;
        /**
         * Never empty, because startStroke pushes an initial two-point batch, so ACTION_MOVE can
         * call peek without a check.
         */
        private Stack<List<PointF>> history;

        Stroke(int pointerId, int color, Path path) {
            this.pointerId = pointerId;
            this.color = color;
            this.path = path;
            this.history = new Stack<>();
        }
    }

    public DrawingTestView (Context context, AttributeSet attrs) {
        super(context, attrs);
        strokes = new ArrayList<>();

        initPaint();

    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is 5dp in pixels, for example 10 px at density 2.0.
        paint.setStrokeWidth(dpToPx(getContext(), 5));
    }

    /**
     * Drops every stroke, including any still bound to a finger; later moves of that finger then
     * find no stroke and draw nothing until a new pointer goes down.
     */
    public void clear() {
        strokes.clear();
        invalidate();
    }

    /**
     * Renders the view into its drawing cache and builds a bitmap of the measured width and height
     * from it; the finally block disables and destroys the cache even if createBitmap throws.
     */
    public Bitmap getDrawBitmap() {
        try {
            setDrawingCacheEnabled(true);
            buildDrawingCache();
            return Bitmap.createBitmap(getDrawingCache(), 0, 0, getMeasuredWidth(), getMeasuredHeight(), null, false);
        } finally {
            setDrawingCacheEnabled(false);
            destroyDrawingCache();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes != null) {
            if (!strokes.isEmpty()) {
                for (Stroke s : strokes) {
                    paint.setColor(s.color);
                    canvas.drawPath(s.path, paint);

                }
            }
        }
    }



    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture unbinds every stroke from earlier gestures first, so a pointer id
                // seen again cannot extend an old stroke; the strokes themselves are kept.
                performClick();
                resetPointers();
                startStroke(event);
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // An extra finger starts its own stroke; startStroke locates that pointer through
                // getActionIndex.
                startStroke(event);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (strokes.size() > 0) {
                    // For each active pointer, the stroke bound to its id gets the points batched
                    // since the last event. A batch equal to the one last pushed is skipped, so
                    // repeated identical moves add nothing to the path or the history.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        int pointerId = event.getPointerId(i);
                        for (Stroke s : strokes) {
                            if (pointerId == s.pointerId) {
                                // The index is looked up again from the id because pointer indices
                                // shift as other fingers lift, while the id is what the stroke
                                // stores.
                                List<PointF> temp = historicalPoints(event, event.findPointerIndex(pointerId));

                                if (!samePoints(temp, s.history.peek())) {
                                    s.history.push(temp);
                                    appendPoints(temp, s.path);
                                }
                            }
                        }
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            // The gesture has ended: strokes are unbound but kept, and control falls through to
            // the final return true.
            case MotionEvent.ACTION_UP:
                resetPointers();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifting pointer's stroke is unbound, so the other fingers keep drawing.
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);

                for (Stroke s : strokes) {
                    if (s.pointerId == pointerId) {
                        s.pointerId = -1;
                    }
                }

                return true;
            default:
                return true;
        }
        return true;
    }

    /**
     * Starts a path with a zero-length segment at the touch point, which the round cap draws as a
     * dot for a tap without movement. The same point is pushed twice as the first history batch,
     * so the first move has a batch to compare against.
     */
    private void startStroke(MotionEvent event) {
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        int maskedIndex = event.findPointerIndex(pointerId);

        float x = event.getX(maskedIndex);
        float y = event.getY(maskedIndex);

        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x, y);


       Stroke s = new Stroke(pointerId, colorForPointer(pointerId), path);
        List<PointF> temp = new ArrayList<>();
        temp.add(new PointF(x, y));
        temp.add(new PointF(x, y));
        s.history.push(temp);
        strokes.add(s);
    }

    /**
     * Adds a straight segment to each point in order, starting from the path's current point,
     * which is the last point of the previous batch.
     */
    private void appendPoints(List<PointF> temp, Path path) {
        for (PointF p : temp) {
            path.lineTo(p.x, p.y);
        }
    }

    private void resetPointers() {
        for (Stroke s : strokes) {
            s.pointerId = -1;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 5dp at density 2.75 gives 13.75
     * + 0.5 = 14.25, which becomes 14.
     */
    private int dpToPx(Context context, float dp) {
        float pixelDensity = context.getResources().getDisplayMetrics().density;
        return (int) ((double) dp * pixelDensity + 0.5);
    }

    /**
     * Pointer id 3 gives mColors[3]; id 12 gives 12 % 10 = 2, the same colour as id 2.
     */
    private int colorForPointer(int pointerId) {
        int pointerCount = 10;
        return mColors[pointerId % pointerCount];
    }

    /**
     * Compares two batches element by element with PointF.equals, which compares x and y. Lists of
     * different length never match, and lastPos must be non-null, which the history's seed batch
     * guarantees.
     */
    private boolean samePoints(List<PointF> currentPos, List<PointF> lastPos) {
        if(currentPos.equals(lastPos))
        {
            return true;
        }
        if(currentPos.size() != lastPos.size())
        {
            return false;
        }
        if (currentPos.isEmpty())
        {
            return true;
        }
        for(int i =0; i < currentPos.size(); i++)
        {
            if(!currentPos.get(i).equals(lastPos.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the points batched since the last event, then the event's current position. With no
     * history the list holds the current position alone.
     */
    private List<PointF> historicalPoints(MotionEvent event, int pointerIndex)
    {
        List<PointF> temp = new ArrayList<>();
        for (int i = 0; i < event.getHistorySize(); i++){
            temp.add(new PointF(event.getHistoricalX(pointerIndex, i), event.getHistoricalY(pointerIndex, i)));
        }
        temp.add(new PointF(event.getX(pointerIndex), event.getY(pointerIndex)));
        return temp;
    }

}
