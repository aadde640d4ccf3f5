/*
 * Carries a code, a current port number and an array of names. All three are set in the
 * constructor and read back through getters, with no setters.
 */
package app.touch.model;

public class NameList {
    private String[] names;
    private int code;
    private int currentPort;

    public NameList(int code, int currentPort, String[] names) {
        // The caller's array is kept uncopied.
        this.code = code;
        this.currentPort = currentPort;
        this.names = names;
    }

    public int getCode() {
        return this.code;
    }

    public int getCurrentPort() {
        return this.currentPort;
    }

    public String[] getNames() {
        return this.names;
    }
}
