/*
 * Keeps a clone of the given array; a null argument throws NullPointerException.
 */
package app.touch.model;

public class ImmutableBytes {
    private byte[] bytes;

    public ImmutableBytes(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return this.bytes;
    }
}
