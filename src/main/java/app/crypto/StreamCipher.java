/*
 * XORs a data buffer with a keystream drawn bit by bit from a 32-bit shift register, whose
 * feedback is the parity of the register bits picked by the tap mask in counter. init must run
 * first: it creates the shared CipherState and warms the register up. encrypt then seeds the
 * register from the buffer's first four bytes and the taps from the key.
 */
package app.crypto;

public class StreamCipher {

    private CipherState state;

    /**
     * Initial tap mask, loaded into counter by init.
     */
    private long seed = Long.parseLong("2109441");

    private byte nextKeystreamByte(boolean reverse) {
        byte value = 0;
        for (byte i = 0; i < 8; i++) {
            long register = state.register;
            if (register < 0) {
                // Adding 2^32 returns a negative register to unsigned range, which sets bit 31
                // when the feedback step below made it negative.
                register = 4294967294L + register + 2;
                state.register = register;
            }

            long counter = state.counter;
            if (counter < 0) {
                counter = 4294967294L + counter + 2;
            }

            // Bits enter at the top and shift down, so with counter 0 there is no feedback and a
            // register of 5 yields 0x05.
            value = (byte) ((value & 0xFF) >> 1);
            if ((state.register & 1) == 1) {
                value += 0x80;
            }
            state.register = state.register / 2;
            // Feedback bit from the register copy taken before the shift
            for (byte j = 0; j < 32; j++) {
                if ((counter & 1) > 0) {
                    state.flags ^= (byte) (register & 1);
                }

                counter = counter / 2;
                register = register / 2;
            }

            // flags is cleared only by resetState, so its low bit is a running parity since the
            // last reset; no feedback is pushed when the register is 0 or 0x7fffffff.
            if((state.flags & 1) > 0){
                if (state.register < 0x7fffffff && state.register > 0) {
                    state.register += -2147483648L;
                }
            }

        }

        return value;
    }

    private void resetState(long key) {
        state.register = key;
        state.flags = 0;
    }

    public long encrypt(long key, byte[] buffer, byte[] out, long chunkSize) {
        // The first four bytes form a big-endian seed, for example bytes 00 00 01 02 give 258.
        long index = (buffer[0] & 0xFF);
        index = index * 256;
        index = (index + (buffer[1] & 0xFF)) * 256;
        index = (index + (buffer[2] & 0xFF)) * 256;
        index = index + (buffer[3] & 0xFF);
        if(index == 0){
            index = Long.parseLong("1446252865");
        }


        state.buffer[3] = (byte) ((key >> 8) & 0xFF);
        state.buffer[2] = (byte) (key & 0xFF);
        state.buffer[1] = 'A';
        state.buffer[0] = 0x13;
        // Only the low 16 bits of key count: key 0x1234 gives counter 0x12344113.
        state.counter = (state.buffer[3] & 0xFF);
        state.counter = state.counter * 256;
        state.counter = (state.counter + (state.buffer[2] & 0xFF)) * 256 + 65;
        state.counter = (state.counter * 256) + 0x13;
        resetState(index);
        // key is reused as the loop index, so the return value is chunkSize-4 bytes written, with
        // the payload shifted down by four.
        key = 0;
        while (key < (chunkSize - 4)) {
            out[(int) key] = (byte) ((buffer[(int) (key + 4)] & 0xFF) ^ (nextKeystreamByte(true) & 0xFF));
            key++;
        }

        return key;
    }

    public void init() {
        state = new CipherState();

        resetState(7365473L);
        state.counter = seed;
        nextKeystreamByte(false);
        nextKeystreamByte(false);
        nextKeystreamByte(false);
        nextKeystreamByte(false);
        state.snapshot = state.register;
    }
}
