/*
 * Holds calibration settings and device data as public static fields, shared by every class that
 * reads them, with no instances. A static block fills the device id and name tables, the firmware
 * buffer and the storage permission list when the class is first used. computePages() sets
 * maxValue and pageCount from six counts. getPageLabel() then turns pageCount and pageIndex into a
 * label, so the label reflects the last computePages() call.
 */
package app.touch.calibrate;

import android.Manifest;

public class CalibrationState {
  public static final String[] PERMISSIONS;
  public static byte[] firmwareHeader = new byte[200];
  public static byte[] paramBuffer = new byte[500];
  public static byte[] firmwareData;
  public static boolean calibrating = false;
  public static int uartPort = -1;
  public static int deviceType = -1;
  public static int touchStateRead = -1;
  public static int touchDisabled = -1;
  public static int xShownPairs;
  public static int yShownPairs;
  public static int agcLevel0;
  public static int agcLevel1;
  public static int agcLevel2;
  public static int agcLevel3;
  public static int agcLevel4;
  public static int agcLevel5;

  public static int pageCount;
  public static int pageIndex;
  public static int pageSize;
  // 0 rebuilds the signal pages on every frame
  public static int pageSetupMode;
  // which pairs the signal view lists: 0 all, 3 or 5 a thinned selection
  public static int pairFilter;

  public static int calibrationMargin = 110;
  public static int uartPortCount;
  public static int paramLength = -1;
  public static final String[] TOUCH_DEVICE_NAMES;
  public static final int[] TOUCH_DEVICE_IDS;
  public static int maxValue;
  public static int firmwareLength;

  static {
    // TOUCH_DEVICE_IDS and TOUCH_DEVICE_NAMES both hold 37 entries, so an index valid in one is
    // valid in the other. Some ids repeat.
    TOUCH_DEVICE_IDS = new int[] {4, 4, 4, 2, 1, 132, 130, 3, 3, 20, 
      21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 
      31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 
      41, 42, 43, 44, 45, 46, 47};
    TOUCH_DEVICE_NAMES = new String[] { 
      "Infrared touchscreen made in PRC", "Infrared touchscreen made in RPC", "Touchscreen huge size", "Touchscreen middle size", "Touchscreen small size", "Touchscreen IST L size", "Touchscreen IST M size", "IQBOARD", "Touch p303", "Touch p403", 
      "Touch p503", "Touch p603", "Touch p703", "Touch p803", "Touch p903", "Touch DEV1A", "Touch DEV1B", "Touch DEV1C", "Touch DEV1D", "Touch DEV1E", 
      "Touch DEV1F", "Touch DEV20", "Touch DEV21", "Touch DEV22", "Touch DEV23", "Touch DEV24", "Touch DEV25", "Touch DEV26", "Touch DEV27", "Touch DEV28", 
      "Touch DEV29", "Touch DEV2A", "Touch DEV2B", "Touch DEV2C", "Touch DEV2D", "Touch DEV2E", "Touch DEV2F"
    }; 
    // 640 * 480 gives a 307200-byte buffer, allocated once here.
    firmwareData = new byte[640 * 480];    
    PERMISSIONS = new String[] {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
  }

  /**
   * Accessors for deviceId, which is declared further down. Because it is public, it can also be
   * set directly.
   */
  public static int getDeviceId() { return deviceId; }
  public static void setDeviceId(int s) { deviceId = s; }
  
  public static int screenWidth;
  public static int screenHeight;
  public static int deviceId;
  public static int lastStep;

  // Takes the largest of the six counts and derives how many pages of perPage items it needs
  public static void computePages(int first, int second, int third, int fourth, int fifth, int sixth, int perPage) {
    maxValue = first;
    maxValue = max(maxValue, second);
    maxValue = max(maxValue, third);
    maxValue = max(maxValue, fourth);
    maxValue = max(maxValue, fifth);
    maxValue = max(maxValue, sixth);

    // Ceiling division: with counts 7, 12, 3, 0, 0, 0 and perPage 5, maxValue is 12, 12 / 5 = 2
    // with remainder 2, so pageCount becomes 3. A perPage of 0 throws ArithmeticException.
    pageCount = maxValue / perPage;
    if (maxValue % perPage > 0) {
      ++pageCount;
    }
  }

  public static String getPageLabel() {
    // With pageCount 0 the label is "1/1". Otherwise pageIndex is zero-based, so pageIndex 0 of 3
    // pages reads "1/3".
    if (pageCount == 0) {
      return "1/1";
    }

    StringBuilder builder = new StringBuilder();
    builder.append(pageIndex + 1);
    builder.append("/");
    builder.append(pageCount);

    return builder.toString();
  }

  public static int max(int left, int right) {
    return left <= right ? right : left;
  }
}
