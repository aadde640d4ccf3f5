/*
 * Drives DrawingTestView with hand-built multi-touch events and reads back what it draws by
 * intercepting drawPath. It expects one coloured stroke per finger, then checks that the clear
 * button empties the view and the close button finishes the screen.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.ixbero.hydrone.screencalibrate.activity.DrawTestActivity;
import com.ixbero.hydrone.screencalibrate.view.DrawingTestView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DrawTest extends OnDevice {
    /**
     * Colour and bounds of each drawPath call from the last record, in call order.
     */
    private final List<Integer> colours = new ArrayList<>();
    private final List<RectF> strokes = new ArrayList<>();

    private static MotionEvent.PointerCoords[] at(float... xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return coords;
    }

    /**
     * Builds a touchscreen event with one finger per x, y pair; pointer ids are 0, 1 and so on in
     * pair order, and the time fields are 0.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerCoords[] coords = at(xy);
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[coords.length];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        return MotionEvent.obtain(0, 0, action, coords.length, fingers, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Captures each path's bounds and paint colour instead of drawing, so the strokes can be
     * compared as rectangles.
     */
    private void record(DrawingTestView view) {
        colours.clear();
        strokes.clear();
        view.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                colours.add(paint.getColor());
                strokes.add(bounds);
            }
        });
    }

    @Test
    public void twoFingersDrawTwoColouredStrokesClearEmptiesAndCloseFinishes() {
        DrawTestActivity draw = openFromMenu(R.id.btnDrawTest, DrawTestActivity.class);
        DrawingTestView paint = draw.findViewById(R.id.paintView);

        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Puts pointer index 1 into the action's index bits, so the second finger goes down at
        // (500, 500) while the first stays at (100, 100).
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 500, 500));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 300, 150, 500, 900);
        // addBatch makes (310, 160), (510, 910) the current sample and turns (300, 150), (500,
        // 900) into history.
        move.addBatch(0, at(310, 160, 510, 910), 0);
        paint.dispatchTouchEvent(move);
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 310, 160));
        record(paint);

        // Expects one opaque ARGB colour per finger, the first finger's colour first.
        assertEquals(List.of(0xffea4335, 0xff4285f4), colours);
        // each stroke runs through the batched point to the move's current one
        assertEquals(new RectF(100, 100, 310, 160), strokes.get(0));
        // The second stroke runs from (500, 500) through (500, 900) to (510, 910).
        assertEquals(new RectF(500, 500, 510, 910), strokes.get(1));

        draw.findViewById(R.id.btnDrawClear).performClick();
        record(paint);
        // After clear, drawing issues no drawPath call at all.
        assertTrue(colours.isEmpty());
        draw.findViewById(R.id.btnDrawClose).performClick();
        assertTrue(draw.isFinishing());
    }
}
