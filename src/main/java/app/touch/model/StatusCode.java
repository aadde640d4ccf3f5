/*
 * Holds one integer code, set at construction and read through getCode().
 */
package app.touch.model;

public class StatusCode {
    private int code;

    public StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
