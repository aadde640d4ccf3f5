package app.touch.model;

/**
 * One signal frame: the six sections X1, X2, X3, Y1, Y2, Y3 back to back in data, and their
 * lengths. The array is kept, not copied.
 */
public class FrameEvent {
    private byte[] data;
    private int xCount1;
    private int xCount2;
    private int xCount3;
    private int yCount1;
    private int yCount2;
    private int yCount3;

    public FrameEvent(byte[] data, int xCount1, int xCount2, int xCount3, int yCount1, int yCount2, int yCount3) {
        this.data = data;
        this.xCount1 = xCount1;
        this.xCount2 = xCount2;
        this.xCount3 = xCount3;
        this.yCount1 = yCount1;
        this.yCount2 = yCount2;
        this.yCount3 = yCount3;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getXCount1() {
        return this.xCount1;
    }

    public int getXCount2() {
        return this.xCount2;
    }

    public int getXCount3() {
        return this.xCount3;
    }

    public int getYCount1() {
        return this.yCount1;
    }

    public int getYCount2() {
        return this.yCount2;
    }

    public int getYCount3() {
        return this.yCount3;
    }
}
