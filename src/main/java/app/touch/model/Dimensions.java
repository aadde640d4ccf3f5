/*
 * Pairs an integer code with an integer value, both set at construction. The only constructor
 * always overwrites the field defaults of 0.
 */
package app.touch.model;

public class Dimensions {
    private int value = 0;
    private int code = 0;

    /**
     * Arguments come code first, then value.
     */
    public Dimensions(int code, int value) {
        this.code = code;
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public int getCode() {
        return this.code;
    }
}
