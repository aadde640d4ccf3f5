package app.touch.model;

public class DeviceInfo {
    private int version;
    private String name;
    private byte[] key = new byte[24];
    private byte[] serial = new byte[15];
    private byte type;
    private byte flags;

    /**
     * key and serial are kept as passed, replacing the 24- and 15-byte defaults. Their length is
     * therefore whatever the caller supplies, and the arrays are shared, not copied.
     */
    public DeviceInfo(String name, int version, byte type, byte flags, byte[] key, byte[] serial) {
        this.name = name;
        this.version = version;
        this.type = type;
        this.flags = flags;
        this.key = key;
        this.serial = serial;
    }

    public byte[] getSerial() {
        return this.serial;
    }

    public String getName() {
        return this.name;
    }

    public int getVersion() {
        return this.version;
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getKey() {
        return this.key;
    }

    public byte getFlags() {
        return this.flags;
    }
}
