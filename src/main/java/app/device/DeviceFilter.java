package app.device;

import app.touch.calibrate.CalibrationState;

import java.util.HashMap;

public class DeviceFilter {

    /**
     * Maps a vendor id to the single status value it accepts; a mapped value of 0 accepts any
     * status.
     */
    private static final HashMap<Integer,Integer> codeMap = new HashMap<Integer,Integer>();

    static {
        codeMap.put(0x0483,0xBA18);
        codeMap.put(0x04B4,0xC001);
        codeMap.put(0x1101,0x0010);
        codeMap.put(0x28E1,0xB000);
        codeMap.put(0x1FF7,0);
        codeMap.put(0x285F,0);
    }

    /**
     * Looks the name up in the known device names; on a match applies the matching id
     * and clears the calibrating flag.
     */
    public static boolean matchKnownDevice(String productName) {
        // The first matching name wins, so a repeated name later in the list is never used. A null
        // name throws.
        for (int i = 0;i < CalibrationState.TOUCH_DEVICE_NAMES.length; i++) {
            if (productName.equals(CalibrationState.TOUCH_DEVICE_NAMES[i])) {
                CalibrationState.setDeviceId(CalibrationState.TOUCH_DEVICE_IDS[i]);
                CalibrationState.calibrating = false;
                return true;
            }
        }
        return false;
    }

    // A mapped value of 0 accepts any status value
    public static boolean isCompatible(int vid, int statusValue) {
        // Vendor ids missing from the map are never compatible.
        if (codeMap.containsKey(vid)) {
            if (codeMap.get(vid) == 0) {
                return true;
            } else if (codeMap.get(vid) == statusValue) {
                return true;
            }
        }
        return false;
    }
}
