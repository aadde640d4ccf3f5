package app.touch.model;

public class Dimensions {
    private int height = 0;
    private int width = 0;

    /**
     * Arguments come width first, then height.
     */
    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }
}
