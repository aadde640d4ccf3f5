/*
 * Sends an update file from a USB drive to the device through Service_usb, with CalibrationState
 * and EventBus linking the two. On the update button it lists mounted USB volumes through
 * whichever reflective StorageManager lookup fits the SDK level. It then searches each volume for
 * an hwf file first and an upar file second, and reads the first match into a 100 KiB buffer. An
 * hwf file is decrypted and its 128-byte header checked against the device id and the file length;
 * an upar file is checked by a checksum. A passing file is copied into CalibrationState and the
 * service is restarted, and its StatusResult and Title events decide which dialog is shown.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.touch.calibrate.CalibrationState;
import app.touch.calibrate.PermissionActivity;
import app.crypto.StreamCipher;
import app.file.path.FilePathResolver;
import app.touch.model.NamedItem;
import app.touch.model.StatusResult;
import app.touch.model.Title;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.view.UpdateDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateActivity extends PermissionActivity implements View.OnClickListener {

    //升级界面按钮
    private TextView updateTip;
    LinearLayout btnQuit;
    Button btnUpdate;
    private Intent serviceIntent = null;	//usb接连服务
    private UpdateDialog resultDialog;      //升级提示信息
    /**
     * Holds the last 128 bytes of the decrypted header block; it is patched and then copied to
     * CalibrationState.firmwareHeader.
     */
    private byte[] frameHeader = new byte[128];
    /**
     * Both buffers cap an update file at 102400 bytes; readFileInto reports a larger size so
     * loadFirmwareFile can reject it.
     */
    private byte[] updateDatas = new byte[100 * 1024];  //读取文件到此数组
    private byte[] decodeBuf = new byte[100 * 1024];    //解密缓存
    /**
     * Filled by findFilesBySuffix, which clears it on each call; onClick shadows it with a local
     * list of volume paths, hence the this. prefix there.
     */
    private List<String> pathList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        initViews();
        // Starts the service in mode 4 straight away; any later mode stops this run first.
        startUsbService(4);
        requestStoragePermission(this);
    }

    /**
     * Stopping a running service also unregisters, which keeps EventBus registration tied to a
     * non-null serviceIntent.
     */
    private void startUsbService(int value) {
        if (serviceIntent != null) {
            stopUsbService();
        }

        EventBus.getDefault().register(this);
        serviceIntent = new Intent(UpdateActivity.this, Service_usb.class);
        serviceIntent.putExtra("launch_mode", value);
        startService(serviceIntent);
    }

    private void initViews() {

        btnQuit = findViewById(R.id.llQuit);               //退出按钮
        btnUpdate = findViewById(R.id.btnHwUpdate);                  //升级按钮
        updateTip = findViewById(R.id.updateTip);                  //升级说明
        updateTip.setText(getString(R.string.upgrade_instructions));
        btnQuit.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        resultDialog = new UpdateDialog(this);
    }

    public void stopUsbService() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
            EventBus.getDefault().unregister(this);
            serviceIntent = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopUsbService();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.llQuit: {
                finish();
                break;
            }
            case R.id.btnHwUpdate: {    //升级按钮被点击
                // On each volume hwf is tried before upar, and the first file found on the
                // earliest volume wins; a match returns at once.
                List<String> pathList = getUsbPaths();
                if (pathList.size() > 0) {  //检查是否有U盘设备
                    for (int i = 0; i < pathList.size(); i++) {
                        String path = pathList.get(i);
                        path = resolveUsbPath(path);
                        findFilesBySuffix(path, "hwf", false);
                        if (this.pathList.size() > 0) {
                            String filePath = this.pathList.get(0);
                            applyHardwareFile(filePath);
                            return;
                        }
                        findFilesBySuffix(path, "upar", false);
                        if (this.pathList.size() > 0) {
                            String filePath = this.pathList.get(0);
                            applyUparFile(filePath);
                            return;
                        }
                    }
                    if (this.pathList.size() <= 0) {
                        resultDialog.setTexts(getString(R.string.warm_tip), getString(R.string.the_USB_flash_drive_has_no_hardware_file));
                        resultDialog.show();
                    }

                } else {
                    resultDialog.setTexts(getString(R.string.warm_tip), getString(R.string.please_insert_the_USB_flash_disk_first));
                    resultDialog.show();
                    return;
                }
            }
            break;
        }
    }

    /**
     * Picks the lookup by API level: 28 and up reads StorageVolume entries, 23 to 27 reads
     * VolumeInfo entries, and 21 and 22 read the volume path list. Below 21 the list stays empty.
     */
    private List<String> getUsbPaths() {

        List<String> devPaths = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            devPaths = listStorageVolumes(this, "");
        } else if (sdk >= 23) {
            devPaths = listVolumeInfoPaths(this);
        } else if (sdk >= 21) {
            devPaths = listExternalPaths(this);
        }
        return devPaths;

    }

    /**
     * 检查U盘路径
     */
    private String resolveUsbPath(String path) {
        // If the last path segment names a USB disk and that folder holds exactly one entry that
        // is a directory, the path moves into it. For example, /mnt/usb_disk holding only the
        // folder part1 becomes /mnt/usb_disk/part1; any other path is returned unchanged.
        if (!TextUtils.isEmpty(path)) {
            String name = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
            if (!TextUtils.isEmpty(name)) {
                if (name.contains("USB_DISK") || name.contains("usb_disk")) {
                    File file = new File(path);
                    if (file.exists()) {
                        File[] files = file.listFiles();
                        if (files != null && files.length == 1) {
                            File itemFile = files[0];
                            if (itemFile.isDirectory()) {
                                path = itemFile.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        }
        return path;
    }

    /**
     * 查找文件
     */
    public void findFilesBySuffix(String path, String suffix, boolean onlyInOnePath) {

        // Only files directly inside path are checked. The suffix is compared with the last
        // characters of the full path, so hwf matches a.hwf but also ahwf.
        this.pathList.clear();
        boolean found = false;
        File f = new File(path);
        File[] files = f.listFiles();
        // listFiles gives null for a missing or unreadable folder, which leaves pathList empty.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                String fileName = file.getPath().substring(file.getPath().length() - suffix.length());
                if (fileName.equals(suffix)) {
                    this.pathList.add(file.getPath());
                    found = true;
                }
                // With onlyInOnePath false the scan stops at the first match, so pathList holds
                // one entry; with true it collects every match.
                if (!onlyInOnePath && found) {
                    return;
                }

            }
        }
    }

    /**
     * 读取升级文件
     */
    public int loadFirmwareFile(String filePath) {
        // Each failure shows a toast, restores the buttons and returns 0, which both callers treat
        // as abort.
        if (filePath == "") {
            ToastUtil.showShortToast(this, getString(R.string.no_upgrade_file));
            this.setButtonsVisible(true);
            return 0;
        }
        int fileSize = readFileInto(filePath, this.updateDatas);
        // The buffer size is the tighter bound: a 102401-byte file makes readFileInto return
        // 102401, which exceeds updateDatas.length.
        if (fileSize > 1024 * 1024 - 1 || fileSize > this.updateDatas.length) {
            ToastUtil.showShortToast(this, getString(R.string.file_is_too_much_big));
            this.setButtonsVisible(true);
            return 0;
        } else if (fileSize == 0) {
            ToastUtil.showShortToast(this, getString(R.string.path_error));
            this.setButtonsVisible(true);
            return 0;
        }
        return fileSize;
    }

    /**
     * 把指定文件中的内容读取到updateDatas[]
     */
    public int readFileInto(String filePath, byte[] dstBuf) {
        File file = new File(filePath);
        if (!file.exists()) {
            return 0;

        }
        FileInputStream fileInputStream = null;

        int offset = 0;
        try {
            fileInputStream = new FileInputStream(file);
            int len = -1;
            byte[] buf = new byte[1024];
            while ((len = fileInputStream.read(buf)) != -1) {
                // A chunk that no longer fits is counted but not copied, so the returned size
                // exceeds dstBuf.length and signals overflow. With 102400 bytes of room and a
                // 102401-byte file, the hundredth 1024-byte read fills the buffer and the final
                // 1-byte read lifts offset to 102401.
                if (len > dstBuf.length - offset) {
                    offset += len;
                    break;
                }
                System.arraycopy(buf, 0, dstBuf, offset, len);
                offset += len;
            }
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                }
            }
        }

        return offset;
    }

    /**
     * 校验 upar 文件后开始升级
     */
    public void applyUparFile(String filePath) {

        int rw = loadFirmwareFile(filePath);
        if (rw <= 0) {
            return;
        }
        int chksum = 0;
        // The data is handed to CalibrationState before the check; a failed check leaves it there
        // but does not start the service.
        CalibrationState.firmwareLength = rw;
        System.arraycopy(updateDatas, 0, CalibrationState.firmwareData, 0, CalibrationState.firmwareLength);
        // Sums bytes 0 to 197 as unsigned values; the largest possible sum, 198 x 255 = 50490,
        // fits in the 16-bit field.
        for (int m = 1; m <= 99 * 2; m++) {
            chksum += updateDatas[m - 1] & 0xFF;
        }
        // Bytes 198 and 199 hold the expected sum, low byte first: a sum of 300 must be stored as
        // 0x2C and then 0x01.
        int fVer = (updateDatas[199] & 0xFF) * 256 + (updateDatas[198] & 0xFF);
        if (fVer != chksum) {
            ToastUtil.showShortToast(this, getString(R.string.file_version_is_not_compatiable));
            this.setButtonsVisible(true);
            return;
        }
        // Mode 5 hands the upar data to the service; the buttons are hidden and progress is shown
        // while it runs.
        startUsbService(5);
        this.setButtonsVisible(false);
        resultDialog.showUpgrading();
    }

    /**
     * 解密 hwf 文件，校验硬件型号与长度后开始升级
     */
    public void applyHardwareFile(String filePath) {
        int rw = loadFirmwareFile(filePath);

        if (rw <= 0) return;
        StreamCipher cipher = new StreamCipher();
        cipher.init();
        // The file length masked to 16 bits is the first argument. pLn is the length the cipher
        // returns, and the 128 bytes before it form the header.
        long pLn = cipher.encrypt(rw & 0xFFFF, updateDatas, decodeBuf, rw);
        // Rejects output too short to hold a header or longer than decodeBuf, files shorter than
        // 1028 bytes, and payloads that would not fit after offset 896 of decodeBuf.
        if (pLn < 128 || pLn > decodeBuf.length || rw < 1028 || rw - 1028 > decodeBuf.length - (1024 - 128)) {
            ToastUtil.showShortToast(this, getString(R.string.file_version_is_not_compatiable));
            this.setButtonsVisible(true);
            return;
        }
        System.arraycopy(decodeBuf, (int) (pLn - 128), frameHeader, 0, 128);
        int ic;
        // Only the low 7 bits of the device id pick the expected value, so ids that differ only in
        // bit 7 share a case; an unknown id aborts.
        switch (CalibrationState.getDeviceId() & 0x7f) {
            case 0x02: {
                ic = 0x2b50;
                break;
            }
            case 0x04: {
                ic = 0x2768;
                break;
            }
            case 0x01: {
                ic = 0x2ef8;
                break;
            }
            case 0x03: {
                ic = 0x2bc6;
                break;
            }
            case 0x14: {
                ic = 0x47e3;
                break;
            }
            case 0x15: {
                ic = 0x4847;
                break;
            }
            case 0x16: {
                ic = 0x48ab;
                break;
            }
            case 0x17: {
                ic = 0x490f;
                break;
            }
            case 0x18: {
                ic = 0x4973;
                break;
            }
            case 0x19: {
                ic = 0x49d7;
                break;
            }
            default: {
                ToastUtil.showShortToast(this, getString(R.string.hardware_identification_error));
                this.setButtonsVisible(true);
                return;
            }
        }

        // Both fields are 24-bit, low byte first: bytes 4 to 6 must equal the expected value and
        // bytes 28 to 30 the file length. For example, 0xE3, 0x47, 0x00 gives 0x47E3.
        int dic = (frameHeader[4] & 0xFF) + (frameHeader[5] & 0xFF) * 256 + (frameHeader[6] & 0xFF) * 256 * 256;
        int vlen = (frameHeader[28] & 0xFF) + (frameHeader[29] & 0xFF) * 256 + (frameHeader[30] & 0xFF) * 256 * 256;
        if ((dic != ic) || (vlen != rw)) {
            ToastUtil.showShortToast(this, getString(R.string.file_version_is_not_compatiable));
            this.setButtonsVisible(true);
            return;
        }
        // The last four header bytes are overwritten before the header is handed on.
        frameHeader[124] = (byte) 0xAA;
        frameHeader[125] = 0x55;
        frameHeader[126] = 0;
        frameHeader[127] = 0;
        // The payload is 1028 bytes shorter than the file and starts at offset 896 of decodeBuf. A
        // 5124-byte file gives a 4096-byte payload copied from decodeBuf[896] through
        // decodeBuf[4991].
        rw -= 1028;
        CalibrationState.firmwareLength = rw;
        System.arraycopy(decodeBuf, 1024 - 128, CalibrationState.firmwareData, 0, rw);
        System.arraycopy(frameHeader, 0, CalibrationState.firmwareHeader, 0, 128);

        // Mode 3 hands the hwf payload and header stored above to the service.
        startUsbService(3);
        this.setButtonsVisible(false);

        resultDialog.showUpgrading();
    }

    /**
     * 按钮显隐
     */
    public void setButtonsVisible(boolean display) {
        if (display) {
            btnUpdate.setVisibility(View.VISIBLE);
            btnQuit.setVisibility(View.VISIBLE);
        } else {
            btnUpdate.setVisibility(View.GONE);
            btnQuit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 passes the chosen URI to FilePathResolver; any result other than OK shows the
        // buttons again.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri uri = data.getData();
                FilePathResolver.getInstance(this).getPath(uri);

            }
        } else {
            setButtonsVisible(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusResult statusResult) {
        // The service is stopped on either result; only a failure shows a dialog.
        boolean success = statusResult.isSuccess();
        stopUsbService();
        if (success == false) {
            resultDialog.setTexts(getString(R.string.warm_tip), getString(R.string.device_is_not_connected));
            resultDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NamedItem event) {
        Log.e("update error", event.getName());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Title event) {
        String text = event.getTitle();
        stopUsbService();
        // A title of three or more characters counts as success. Both branches cancel the dialog
        // timer before showing the countdown.
        if (text.length() >= 3) {
            resultDialog.cancelTimer();
            resultDialog.setTexts(getString(R.string.warm_tip),getString(R.string.update_successfully));
            resultDialog.showWithCountdown();
        } else {
            resultDialog.cancelTimer();
            resultDialog.setTexts(getString(R.string.warm_tip),getString(R.string.update_failed));
            resultDialog.showWithCountdown();
        }
    }





    /**
     * Calls StorageManager.getVolumePaths by reflection and keeps mounted paths that contain
     * neither emulated nor sd. Any exception returns the paths collected so far.
     */
    private static List listExternalPaths(Context context) {
        List<String> pathList = new ArrayList<>();
        StorageManager sm = (StorageManager) context.getSystemService(STORAGE_SERVICE);
        String state;
        try {

            Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");

            String[] paths = (String[]) getVolumePaths.invoke(sm);

            for (String path : paths) {
                //如果状态是可用，那么添加返回
                state = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(sm, path);

                if (state.equals(Environment.MEDIA_MOUNTED) && !path.contains("emulated") && !path.contains("sd")) {
                    pathList.add(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathList;
    }

    /**
     * Walks VolumeInfo entries by reflection and keeps each non-null one that is mounted readable
     * and whose getType returns 0. Any exception returns what was collected.
     */
    public List<String> listVolumeInfoPaths(Context context) {
        List<String> devPath = new ArrayList<>();
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> VolumeInfo = Class.forName("android.os.storage.VolumeInfo");

            Method getDescriptionComparator = VolumeInfo.getMethod("getDescriptionComparator");

            Method getBestVolumeDescription = StorageManager.class.getMethod("getBestVolumeDescription", VolumeInfo);

            Method getVolumes = StorageManager.class.getMethod("getVolumes");
            Method isMountedReadable = VolumeInfo.getMethod("isMountedReadable");
            Method getType = VolumeInfo.getMethod("getType");
            Method getPath = VolumeInfo.getMethod("getPath");
            List volumeInfoList = (List) getVolumes.invoke(mStorageManager);
            for (Object volumeInfo : volumeInfoList) {
                if (volumeInfo != null &&
                        ((Boolean) isMountedReadable.invoke(volumeInfo)).booleanValue() &&
                        ((Integer) getType.invoke(volumeInfo)).intValue() == 0) {
                    File file = (File) getPath.invoke(volumeInfo);
                    devPath.add(file.getPath());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devPath;
    }

    /**
     * Walks the StorageVolume array from getVolumeList by reflection and keeps the path of each
     * removable, mounted volume. A reflection failure is printed and the partial list is returned.
     */
    public static List<String> listStorageVolumes(Context context, String type) {
        List<String> pathList = new ArrayList<>();
        StorageManager manager = (StorageManager) context.getSystemService(STORAGE_SERVICE);
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = manager.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Method getState = volumeClass.getMethod("getState");
            Object invoke = getVolumeList.invoke(manager);
            final int length = Array.getLength(invoke);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(invoke, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                // only a mounted removable volume is a USB drive
                if ((Boolean) isRemovable.invoke(storageVolumeElement)
                        && Environment.MEDIA_MOUNTED.equals(getState.invoke(storageVolumeElement))) {
                    pathList.add(path);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return pathList;
    }

    /**
     * Runs only above API 22, where runtime permissions apply. If write access is missing, the
     * whole CalibrationState.PERMISSIONS set is requested with request code 1.
     */
    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT > 22) {
            try {
                int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, CalibrationState.PERMISSIONS, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



}
