package app.touch.model;

/**
 * The board info the touch frame reports: board type, X and Y board counts, X and Y pair counts,
 * the pairs on each X and Y board, and the hardware version.
 */
public class CalibrationInfoEvent {
    private int boardType;
    private int xBoardCount;
    private int yBoardCount;
    private int xPairCount;
    private int yPairCount;
    private int[] xBoardSizes;
    private int[] yBoardSizes;
    private long hardwareVersion;

    public CalibrationInfoEvent(int boardType, int xBoardCount, int yBoardCount, int xPairCount, int yPairCount,
                                int[] xBoardSizes, int[] yBoardSizes, long hardwareVersion) {
        this.boardType = boardType;
        this.xBoardCount = xBoardCount;
        this.yBoardCount = yBoardCount;
        this.xPairCount = xPairCount;
        this.yPairCount = yPairCount;
        this.xBoardSizes = xBoardSizes;
        this.yBoardSizes = yBoardSizes;
        this.hardwareVersion = hardwareVersion;
    }

    public int getXBoardCount() {
        return this.xBoardCount;
    }

    public int getYBoardCount() {
        return this.yBoardCount;
    }

    public int getXPairCount() {
        return this.xPairCount;
    }

    public int getYPairCount() {
        return this.yPairCount;
    }

    public int[] getXBoardSizes() {
        return this.xBoardSizes;
    }

    public int[] getYBoardSizes() {
        return this.yBoardSizes;
    }

    public long getHardwareVersion() {
        return this.hardwareVersion;
    }
}
