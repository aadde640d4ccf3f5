package app.touch.model;

public class DeviceInfo {
    private int pairFilter;
    private String agcLevels;
    private byte[] xPairsPerBoard = new byte[24];
    private byte[] yPairsPerBoard = new byte[15];
    private byte xBoardCount;
    private byte yBoardCount;

    /**
     * xPairsPerBoard and yPairsPerBoard are kept as passed, replacing the 24- and 15-byte
     * defaults. Their length is therefore whatever the caller supplies, and the arrays are shared,
     * not copied.
     */
    public DeviceInfo(String agcLevels, int pairFilter, byte xBoardCount, byte yBoardCount,
                      byte[] xPairsPerBoard, byte[] yPairsPerBoard) {
        this.agcLevels = agcLevels;
        this.pairFilter = pairFilter;
        this.xBoardCount = xBoardCount;
        this.yBoardCount = yBoardCount;
        this.xPairsPerBoard = xPairsPerBoard;
        this.yPairsPerBoard = yPairsPerBoard;
    }

    public byte[] getYPairsPerBoard() {
        return this.yPairsPerBoard;
    }

    public String getAgcLevels() {
        return this.agcLevels;
    }

    public int getPairFilter() {
        return this.pairFilter;
    }

    public byte getXBoardCount() {
        return this.xBoardCount;
    }

    public byte[] getXPairsPerBoard() {
        return this.xPairsPerBoard;
    }

    public byte getYBoardCount() {
        return this.yBoardCount;
    }
}
