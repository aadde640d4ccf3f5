/*
 * Solves an affine map from screen coordinates to raw coordinates using three of four calibration
 * point pairs and packs it into 52 little-endian bytes. The constructor stores the raw points, and
 * reorderPoints stores the screen points in the order set by orientation and index.
 * toBytes(choice) runs solveMatrix, which picks the triple, fills rawTriple, screenTriple and the
 * seven coefficient fields, and then concatenates the screen triple with those coefficients. Each
 * toBytes call overwrites all of that state.
 */
package com.ixbero.hydrone.screencalibrate.service;

import android.graphics.Point;
import android.util.SparseArray;

import app.touch.calibrate.CalibrationState;

public class TouchMatrix {
    private SparseArray<Point> rawPoints;
    private SparseArray<Point> screenPoints;

    /**
     * The four coef fields are stored multiplied by determinant, while the offsets are final: rawX
     * = (coefAx*sx + coefAy*sy) / determinant + offsetX, and rawY is formed the same way from
     * coefBx, coefBy and offsetY.
     */
    private int determinant;
    private int coefAx;
    private int coefAy;
    private int offsetX;
    private int coefBx;
    private int coefBy;
    private int offsetY;

    private Point[] rawTriple;
    private Point[] screenTriple;

    public TouchMatrix(SparseArray<Point> rawPoints, SparseArray<Point> screenPoints, int index) {
        this.rawPoints = rawPoints;
        // Screen points are reordered when screenWidth < screenHeight or index != 0. Raw points are
        // never reordered.
        boolean portrait = CalibrationState.screenWidth < CalibrationState.screenHeight;
        if (portrait || index != 0)
            reorderPoints(index, portrait, screenPoints);
        else
            this.screenPoints = screenPoints;
    }

    /**
     * Two passes: the first sums the lengths, the second copies the bytes in array order.
     */
    private static byte[] concatBytes(byte[][] arrays) {
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (byte[] array : arrays) {
            for (byte b : array) {
                result[offset++] = b;
            }
        }
        return result;
    }

    // 由三对点计算仿射变换系数
    private void solveMatrix(int choice) {
        // choice must be 1 or 2. Any other value returns with both triples holding nulls, and
        // toBytes then throws NullPointerException on screenTriple[0].
        rawTriple = new Point[3];
        screenTriple = new Point[3];

        switch (choice) {
            case 1:
                loadTriple(0, 2, 1);
                break;
            case 2:
                loadTriple(2, 1, 3);
                break;
            default:
                return;
        }

        // Example: screen (0,0), (100,0), (0,100) with raw (10,20), (210,20), (10,220) give
        // outputs 10000, 20000, 0, 10, 0, 20000, 20. Screen (50,50) then maps to raw x =
        // 20000*50/10000 + 10 = 110.
        long[] outputs = new long[7];

        // Cramer's rule: [0] is the screen determinant, [1] and [2] are the x coefficients times
        // it, and [3] is the x offset already divided by it. Collinear screen points make [0]
        // zero, and the long division throws ArithmeticException.
        outputs[0] = (screenTriple[0].x - screenTriple[2].x) * (screenTriple[1].y - screenTriple[2].y)
                - (screenTriple[1].x - screenTriple[2].x) * (screenTriple[0].y - screenTriple[2].y);

        outputs[1] = (rawTriple[0].x - rawTriple[2].x) * (screenTriple[1].y - screenTriple[2].y)
                - (rawTriple[1].x - rawTriple[2].x) * (screenTriple[0].y - screenTriple[2].y);
        outputs[2] = (rawTriple[1].x - rawTriple[2].x) * (screenTriple[0].x - screenTriple[2].x)
                - (rawTriple[0].x - rawTriple[2].x) * (screenTriple[1].x - screenTriple[2].x);
        outputs[3] = ((long) (screenTriple[2].x * rawTriple[1].x - screenTriple[1].x * rawTriple[2].x) * screenTriple[0].y
                + (long) (screenTriple[0].x * rawTriple[2].x - screenTriple[2].x * rawTriple[0].x) * screenTriple[1].y
                + (long) (screenTriple[1].x * rawTriple[0].x - screenTriple[0].x * rawTriple[1].x) * screenTriple[2].y) / outputs[0];

        // The same system solved for raw y: [4] and [5] are scaled by the determinant, and [6] is
        // the y offset.
        outputs[4] = (rawTriple[0].y - rawTriple[2].y) * (screenTriple[1].y - screenTriple[2].y)
                - (rawTriple[1].y - rawTriple[2].y) * (screenTriple[0].y - screenTriple[2].y);
        outputs[5] = (rawTriple[1].y - rawTriple[2].y) * (screenTriple[0].x - screenTriple[2].x)
                - (rawTriple[0].y - rawTriple[2].y) * (screenTriple[1].x - screenTriple[2].x);
        outputs[6] = ((long) (screenTriple[2].x * rawTriple[1].y - screenTriple[1].x * rawTriple[2].y) * screenTriple[0].y
                + (long) (screenTriple[0].x * rawTriple[2].y - screenTriple[2].x * rawTriple[0].y) * screenTriple[1].y
                + (long) (screenTriple[1].x * rawTriple[0].y - screenTriple[0].x * rawTriple[1].y) * screenTriple[2].y) / outputs[0];

        // 行列式过大时按比例缩小系数
        if (outputs[0] > 65536L || outputs[0] < -65535L) {
            long scale = outputs[0] / (outputs[0] > 0L ? 65535 : -65535);
            outputs[0] /= scale;
            outputs[1] /= scale;
            outputs[2] /= scale;
            outputs[4] /= scale;
            outputs[5] /= scale;
        }

        determinant = (int) outputs[0];
        coefAx = (int) outputs[1];
        coefAy = (int) outputs[2];
        offsetX = (int) outputs[3];
        coefBx = (int) outputs[4];
        coefBy = (int) outputs[5];
        offsetY = (int) outputs[6];
    }

    // 小端序
    private byte[] intToBytes(int value) {
        // Least significant byte first: 0x01020304 gives 04 03 02 01, and -1 gives four 0xFF
        // bytes.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; ++i) {
            bytes[i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
        return bytes;
    }

    private void loadTriple(int first, int second, int third) {
        // Keys 0..3 must be present in both arrays, because SparseArray.get returns null for a
        // missing key.
        rawTriple[0] = rawPoints.get(first);
        screenTriple[0] = screenPoints.get(first);
        rawTriple[1] = rawPoints.get(second);
        screenTriple[1] = screenPoints.get(second);
        rawTriple[2] = rawPoints.get(third);
        screenTriple[2] = screenPoints.get(third);
    }

    // 按变换类型重新排列屏幕点的顺序，其余类型保持原顺序
    private void reorderPoints(int transformationType, boolean portrait, SparseArray<Point> sparseArray) {
        // Resulting orders, listed as old keys for new slots 0..3: types 0 and 3 give 2,0,3,1,
        // type 1 gives 1,3,0,2, and type 2 gives 3,2,1,0. Landscape uses the same orders but has
        // no case 0.
        SparseArray<Point> orderedPoints = new SparseArray<>();
        int i;
        int offset;
        int shift;

        if (portrait) {
            switch (transformationType) {
                case 0:
                    offset = 2;
                    shift = 2;
                    for (i = 0; i < 4; i++) {
                        // offset*2 - shift yields 2, 0, then 3, 1: offset counts down 2, 1 twice,
                        // and shift drops from 2 to 1 in between.
                        orderedPoints.append(i, sparseArray.get(offset * 2 - shift));
                        if (--offset == 0) {
                            shift--;
                            offset = 2;
                        }
                    }
                    sparseArray = orderedPoints;
                    break;
                case 1:
                    offset = 1;
                    shift = 1;
                    for (i = 0; i < 4; i++) {
                        // offset*2 - shift yields 1, 3, then 0, 2, as shift rises from 1 to 2
                        // after two steps.
                        orderedPoints.append(i, sparseArray.get(offset * 2 - shift));
                        if (++offset == 3) {
                            shift++;
                            offset = 1;
                        }
                    }
                    sparseArray = orderedPoints;
                    break;
                case 2:
                    offset = 1;
                    for (i = 0; i < 4; i++) {
                        // 4 - offset yields 3, 2, 1, 0, which reverses the points.
                        orderedPoints.append(i, sparseArray.get(4 - offset));
                        offset++;
                    }
                    sparseArray = orderedPoints;
                    break;
                case 3:
                    offset = 2;
                    shift = 2;
                    for (i = 0; i < 4; i++) {
                        orderedPoints.append(i, sparseArray.get(offset * 2 - shift));
                        if (--offset == 0) {
                            shift--;
                            offset = 2;
                        }
                    }
                    sparseArray = orderedPoints;
                    break;
            }
        } else {
            switch (transformationType) {
                case 1:
                    offset = 1;
                    shift = 1;
                    for (i = 0; i < 4; i++) {
                        orderedPoints.append(i, sparseArray.get(offset * 2 - shift));
                        if (++offset == 3) {
                            shift++;
                            offset = 1;
                        }
                    }
                    sparseArray = orderedPoints;
                    break;
                case 2:
                    offset = 1;
                    for (i = 0; i < 4; i++) {
                        orderedPoints.append(i, sparseArray.get(4 - offset));
                        offset++;
                    }
                    sparseArray = orderedPoints;
                    break;
                case 3:
                    offset = 2;
                    shift = 2;
                    for (i = 0; i < 4; i++) {
                        orderedPoints.append(i, sparseArray.get(offset * 2 - shift));
                        if (--offset == 0) {
                            shift--;
                            offset = 2;
                        }
                    }
                    sparseArray = orderedPoints;
                    break;
                default:
                    break;
            }
        }
        this.screenPoints = sparseArray;
    }

    /**
     * Layout: bytes 0..23 hold the three screen points as x, y pairs, then come determinant,
     * coefAx, coefAy, offsetX, coefBx, coefBy and offsetY, 52 bytes in all; the raw points are not
     * included.
     */
    public byte[] toBytes(int choice) {
        solveMatrix(choice);

        return concatBytes(new byte[][]{
                intToBytes(screenTriple[0].x),
                intToBytes(screenTriple[0].y),
                intToBytes(screenTriple[1].x),
                intToBytes(screenTriple[1].y),
                intToBytes(screenTriple[2].x),
                intToBytes(screenTriple[2].y),
                intToBytes(determinant),
                intToBytes(coefAx),
                intToBytes(coefAy),
                intToBytes(offsetX),
                intToBytes(coefBx),
                intToBytes(coefBy),
                intToBytes(offsetY)
        });
    }
}
