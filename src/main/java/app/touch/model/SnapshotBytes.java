/*
 * Keeps a clone of the given array; a null argument throws NullPointerException.
 */
package app.touch.model;

public class SnapshotBytes {
    private byte[] bytes;

    public SnapshotBytes(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return this.bytes;
    }
}
