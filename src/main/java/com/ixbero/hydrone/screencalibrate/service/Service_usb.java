/*
 * Owns one USB device connection and moves bytes between it and the event bus. onStartCommand
 * reads the launch_mode extra, builds that mode's helper and posts a PageNumber that this service
 * receives itself, which runs findDevice. A matching device is opened either directly or after the
 * permission broadcast. openUsbDevice starts a reader thread that posts each 64-byte read to the
 * bus and starts the mode's helper, while SnapshotBytes and ImmutableBytes events from the helpers
 * are written to the out endpoint.
 */
package com.ixbero.hydrone.screencalibrate.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import app.device.DeviceFilter;
import app.touch.model.Buffer;
import app.touch.model.Chunk;
import app.touch.model.ImmutableBytes;
import app.touch.model.PageNumber;
import app.touch.model.SnapshotBytes;
import app.touch.model.StatusResult;
import app.touch.model.StringHolder;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Service_usb extends Service implements PacketSender {
    private UsbManager usbManager;         // usb管理器
    private UsbDevice usbDevice;           // usb设备
    private UsbInterface usbInterface;     // usb接口
    private UsbEndpoint inEndpoint;         // 输入endpoint
    private UsbEndpoint outEndpoint;        // 输出endpoint
    private UsbDeviceConnection usbConnection; //  usb设备控制器
    /**
     * Checked by both reader loops on each turn; onDestroy, onUnbind and a StringHolder event
     * clear it to end them.
     */
    private volatile boolean reading = true;            //  读取数据标识
    /**
     * Picks the helper and the reader: 0 and 1 CalibrationController, 2 FrameReceiver, 3
     * FirmwareUpdater2, 5 FirmwareUpdater, 6 TouchDisabler, 7 and 8 FileListSync. Only mode 1 uses
     * the Buffer reader.
     */
    private int launchMode = 0;                //  启动模式

    private CalibrationController calibrationController;
    private FrameReceiver signalReceiver;
    private FirmwareUpdater2 hwfUpdater;
    private FirmwareUpdater uparUpdater;
    private TouchDisabler touchDisabler;// 修改禁用触摸
    private FileListSync uartSync;

    /**
     * Both readers fill this one array and pass it to each Buffer or Chunk they post; every read
     * overwrites it.
     */
    private byte[] readBuffer = new byte[64];// 读取缓冲区域


    private PendingIntent permissionIntent;// 用于设备授权
    private CallbackHandler handler = new CallbackHandler(this, this);

    /**
     * Receives the result of usbManager.requestPermission from findDevice. A grant with a device
     * opens the usbDevice field set before the request, and a refusal posts a failure
     * StatusResult.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //授权广播
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            //call method to set up device communication
                            openUsbDevice();
                        }
                    } else {
                        //reject permission access
                        EventBus.getDefault().post(new StatusResult(false, getString(R.string.no_device_found_try_again)));
                    }
                }
            }
        }
    };

    private void writeUartPort() {
        if (uartSync != null) {
            uartSync.sendStoredData(false);
        }
    }

    /**
     * 启动不同的命令
     */
    private void openUsbDevice() {
        // Set for modes 3, 5 and 8 so that no connected status is posted here. Every other mode,
        // including values with no branch, posts success once setup finishes.
        boolean broadcast = false;
        try {
            reading = false;
            // This expects interface 0 with endpoint 0 as input and endpoint 1 as output. Any
            // exception in setup is printed and posted as a failure status.
            usbInterface = usbDevice.getInterface(0);
            inEndpoint = usbInterface.getEndpoint(0);
            outEndpoint = usbInterface.getEndpoint(1);

            // If openDevice returns null, the next line throws. The catch below prints it and
            // posts a failure status.
            usbConnection = usbManager.openDevice(usbDevice);
            usbConnection.claimInterface(usbInterface, true);
            reading = true;
            if (launchMode == 1) {
                //只读不写
                startReadingInput();
            } else if (launchMode == 0) {

                startPolling();
                calibrationController.startTimer();
            } else if (launchMode == 2) {
                startPolling();
                signalReceiver.start();
            } else if (launchMode == 6) {
                //修改禁用触摸
                startPolling();
                touchDisabler.begin();
            }else if (launchMode == 3) {
                startPolling();
                startHwfUpdate();
                broadcast = true;
            } else if (launchMode == 5) {
                startPolling();
                startUparUpdate();
               broadcast = true;
            } else if (launchMode == 7) {

                startPolling();
            } else if (launchMode == 8) {
                startPolling();
                writeUartPort();
                broadcast = true;
            }
            if (!broadcast) {
                EventBus.getDefault().post(new StatusResult(true, getString(R.string.connected)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new StatusResult(false, getString(R.string.no_device_found_try_again)));
        }
    }

    private void startHwfUpdate() {
        if (launchMode == 3 && hwfUpdater != null) {
            hwfUpdater.requestStart();
        }
    }

    private void startUparUpdate() {
        if (launchMode == 5 && uparUpdater!= null) {
            uparUpdater.start();
        }
    }

    /**
     * Reader for mode 1: 500 ms timeout and Buffer events. startPolling is the same loop with 200
     * ms and Chunk events, which FirmwareUpdater and TouchDisabler consume.
     */
    private void startReadingInput() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (reading) {
                    // Each transfer runs under the usbInterface lock that onDestroy also takes
                    // before closing. bulkTransfer returns the byte count, and only a positive
                    // count posts an event.
                    synchronized (usbInterface) {
                        if (usbConnection == null || usbInterface == null || inEndpoint == null) {
                            continue;
                        }
                        if (usbConnection.bulkTransfer(inEndpoint, readBuffer, 64, 500) > 0) {
                            EventBus.getDefault().post(new Buffer(readBuffer));
                        }
                    }
                }
            }
        }).start();
    }

    private void startPolling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (reading) {
                    synchronized (usbInterface) {
                        if (usbConnection == null || usbInterface == null || inEndpoint == null) {
                            continue;
                        }
                        if (usbConnection.bulkTransfer(inEndpoint, readBuffer, 64, 200) > 0) {
                            EventBus.getDefault().post(new Chunk(readBuffer));
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Each call writes on a new thread with a 200 ms timeout and ignores the result. With no open
     * connection, the bytes are dropped.
     */
    private void sendBytesAsync(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (usbConnection == null || outEndpoint == null || data == null) {
                    return;
                }
                usbConnection.bulkTransfer(outEndpoint, data, data.length, 200);
            }

        }).start();

    }

    @Override
    public void sendNextPacket() {
        // Needs a PacketQueue constructed (listener) and clearQueue called (queue).
        if (PacketQueue.listener == null || PacketQueue.queue == null) {
            return;
        }
        //取出字节数组
        byte[] packet = PacketQueue.queue[PacketQueue.index++];
        PacketQueue.listener.onPacket(packet);
        // Example: after three enqueue calls and resetAndSend, end is 3 and index is 0. The third
        // call passes queue[2] and then calls onQueueEmpty.
        if (PacketQueue.index == PacketQueue.end) {
            PacketQueue.listener.onQueueEmpty();
        }
    }

    public void findDevice() {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            ToastUtil.showShortToast(getApplicationContext(), getString(R.string.does_not_support_OTG));
            EventBus.getDefault().post(new StatusResult(false, getString(R.string.does_not_support_OTG)));
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            // From API 21 the manufacturer name is matched; older releases fall back to vendor and
            // product ids. Only the first matching device is used.
            boolean filterByManufacturer = Build.VERSION.SDK_INT >= 21;
            for (UsbDevice device : deviceList.values()) {
                if (filterByManufacturer) {
                    if (device.getManufacturerName() == null || !DeviceFilter.matchKnownDevice(device.getManufacturerName())) {
                        continue;
                    }
                } else if (!DeviceFilter.isCompatible(device.getVendorId(), device.getProductId())) {
                    continue;
                }
                usbDevice = device;
                // Without permission, opening waits for permissionReceiver. Either way the method
                // returns, so the failure status below is posted only when nothing matched.
                if (usbManager.hasPermission(usbDevice)) {
                    //若设备已经获取权限，则开启设备
                    openUsbDevice();
                } else {
                    //请求权限
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
                return;
            }
        }
        //未找到设备
        EventBus.getDefault().post(new StatusResult(false, getString(R.string.no_device_found_try_again)));

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 初始化变量
     */
    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // Uses the same action string as the receiver filter, so the permission result reaches
        // permissionReceiver.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(permissionReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Readers see this on their next loop turn. The connection is closed right after, under
        // the lock the readers hold around each transfer.
        reading = false;
        if (usbConnection != null) {
            synchronized (usbInterface) {
                usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
                usbConnection = null;
            }
        }
        inEndpoint = null;
        outEndpoint = null;

        EventBus.getDefault().unregister(this);
        // Cleanup mirrors the mode table in onStartCommand. Mode 6 also stops a uartSync left
        // from an earlier mode 7 or 8 start.
        if (launchMode == 0 || launchMode == 1) {
            // a restart with a null intent created no session
            if (calibrationController != null) {
                calibrationController.destroy();
            }
            calibrationController = null;
        } else if (launchMode == 2) {
            signalReceiver.stop();
            signalReceiver = null;
        } else if (launchMode == 3) {
            hwfUpdater.unregister();
            hwfUpdater = null;
        } else if (launchMode == 5) {
            uparUpdater.release();
            uparUpdater = null;
        } else if (launchMode == 6) {
            if (uartSync != null) {
                uartSync.stopTimer();
            }
            touchDisabler.release();
            touchDisabler = null;
        } else if (launchMode == 7 || launchMode == 8) {
            uartSync.stopTimer();
            uartSync.release();
            uartSync = null;
        }
        //取消授权广播注册
        if (permissionReceiver != null) {
            unregisterReceiver(permissionReceiver);
        }
        if (handler != null) {
            // Drops every pending message and callback on the handler so that none run after the
            // service is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(StringHolder holder) {
        // Stops the reader threads but leaves the connection open; only onDestroy closes it.
        reading = false;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(PageNumber event) {
        launchMode = event.getPage();
        findDevice();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(SnapshotBytes bytes) {
        // Synchronous 150 ms write on the bus thread, used by the helpers' multi-packet sends.
        // ImmutableBytes below starts a new thread per write instead.
        sendBytes(bytes.getBytes());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(ImmutableBytes event) {
        sendBytesAsync(event.getBytes());
    }

    private static final String ACTION_USB_PERMISSION = "com.ixbero.hydrone.USB_PERMISSION";

    /**
     *通过intent传递不同的启动参数
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent skips this block: the current launchMode is kept and no helper is
            // built.
            launchMode = intent.getIntExtra("launch_mode", 0);
            if (launchMode == 0 || launchMode==1) {
                calibrationController = new CalibrationController(handler);
            } else if (launchMode == 2) {
                signalReceiver = new FrameReceiver(handler);
            } else if (launchMode == 3) {
                hwfUpdater = new FirmwareUpdater2(handler);
            } else if (launchMode == 5) {
                uparUpdater = new FirmwareUpdater(handler);
            } else if (launchMode == 6) {
                touchDisabler = new TouchDisabler(handler);
            } else if (launchMode == 7) {
                // Modes 7 and 8 build the same FileListSync; only mode 8 sends its stored data
                // when the device opens.
                uartSync = new FileListSync(handler);
            } else if (launchMode == 8) {
                uartSync = new FileListSync(handler);
            }
        }
        // Posted for every start, including modes with no helper, so findDevice always runs.
        EventBus.getDefault().post(new PageNumber(launchMode));
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public boolean onUnbind(Intent intent) {
        reading = false;
        return super.onUnbind(intent);
    }

    public void sendBytes(byte[] bytes) {
        // The write is skipped when no device is open, and the result of bulkTransfer is ignored.
        if (usbConnection == null || outEndpoint == null || bytes == null) {
            return;
        }
        usbConnection.bulkTransfer(outEndpoint, bytes, bytes.length, 150);
    }
}
