/*
 * Mutable state shared by the keystream generator: register, tap mask, feedback flags, scratch
 * bytes.
 */
package app.crypto;

public class CipherState {
    public long snapshot;
    public long counter = 0;
    public byte[] buffer = new byte[4];
    public byte flags = 0;
    public long register = 0;
}
