/*
 * Pairs a success flag with a message. The constructor takes the flag first and the message
 * second.
 */
package app.touch.model;

public class StatusResult {
    private String message;
    private boolean success;

    public StatusResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
