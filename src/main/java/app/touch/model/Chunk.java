/*
 * Holds a byte array reference, and getData() returns the array passed in, not a copy.
 */
package app.touch.model;

public class Chunk {
    private byte[] data;

    public Chunk(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }
}
