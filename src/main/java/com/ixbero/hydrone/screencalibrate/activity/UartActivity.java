/*
 * Lets the user pick which serial port the device uses, talking to Service_usb over EventBus.
 * Opening resets the shared CalibrationState port fields and starts the service in mode 7. A
 * NameList reply fills the spinner with the reported port names plus a trailing no-port entry.
 * Confirming a changed choice writes CalibrationState.uartPort and restarts the service in mode 8,
 * and each reply stops the service again. The serviceIntent field ties the service's lifetime to
 * EventBus registration, so each start must be paired with a stop.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import app.touch.calibrate.CalibrationState;
import app.touch.model.NameList;
import app.touch.model.StatusCode;
import app.touch.model.StatusResult;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.view.TipDialog;
import com.ixbero.hydrone.screencalibrate.view.TipProcessDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UartActivity extends AppCompatActivity implements View.OnClickListener {
    private Spinner spinner;                            //串口设备列表
    private Button btnUratQuit;                             //退出按钮
    private Button btnUratComfirm;                          //确定按钮
    private ArrayAdapter<String> adapter;
    private Intent serviceIntent = null;
    private TipProcessDialog tipDialog;     //提示信息对话框
    /**
     * selectPosition follows the spinner, while initPosition is the position last applied; confirm
     * only acts when the two differ.
     */
    private int selectPosition;      //列表所选位置
    private int initPosition;        //初始位置
    private String selectPortName = "";
    /**
     * Button indices reported by TipProcessDialog's callback; index_ok is also passed to
     * setContent when a timeout is shown.
     */
    private int index_ok = 0;
    private int index_cancel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uart);
        initReset();
        initViews();
    }

    /**
     * Clears the shared port fields and both positions, so nothing from an earlier session counts
     * as the applied choice.
     */
    private void initReset() {
        CalibrationState.deviceType = -1;
        CalibrationState.uartPort = -1;
        CalibrationState.uartPortCount = 0;
        selectPosition = 0;
        initPosition = 0;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        spinner = this.findViewById(R.id.Spinner01);
        btnUratQuit = findViewById(R.id.btnUratQuit);               //退出按钮
        btnUratComfirm = findViewById(R.id.btnUratComfirm);         //确定按钮
        btnUratQuit.setOnClickListener(this);
        btnUratComfirm.setOnClickListener(this);
        // Stays hidden until a port list arrives, so confirm cannot run before the spinner has
        // items.
        btnUratComfirm.setVisibility(View.GONE);
        initDialogs();
        startUsbService(7);
    }

    private void initDialogs() {
        tipDialog = new TipProcessDialog(this, new TipProcessDialog.ConfirmCallback() {
            @Override
            public void onConfirm(int index) {
                // Retry after a timeout. maxValue is set to 1 when a list arrives or a choice is
                // confirmed, and to 0 on quit. So the retry either repeats the first query in mode
                // 7 or re-sends the selection in mode 8.
                if (index == index_ok) {
                    tipDialog.dismiss();
                    if (CalibrationState.maxValue == 0) {
                        startUsbService(7);
                    } else {
                        startUsbService(8);
                    }
                } else if (index == index_cancel) {
                    tipDialog.dismiss();
                }

            }
        });
        new TipDialog(this);
    }

    private void confirmSelection() {
        // Skips the round trip when the choice equals the one last applied.
        if (initPosition != selectPosition) {
            CalibrationState.maxValue = 1;
            // The no-port entry sits at index uartPortCount, one past the real ports, and is
            // stored as 170 instead of its index. With 3 ports, index 3 gives 170 and index 1
            // gives 1.
            if (selectPortName.equals(getString(R.string.no_urat)) && selectPosition == CalibrationState.uartPortCount) {

                CalibrationState.uartPort = 170;
            } else {
                CalibrationState.uartPort = selectPosition;
            }
            Log.e("当前串口", String.valueOf(CalibrationState.uartPort));
            // Hidden while the selection is sent; a code 2 reply shows it again.
            btnUratComfirm.setVisibility(View.GONE);
            startUsbService(8);
        }
    }

    private void startUsbService(int value) {
        // Stopping first also unregisters, which keeps EventBus registration tied to a non-null
        // serviceIntent so register is not called twice.
        if (serviceIntent != null) {
            stopUsbService();
        }

        EventBus.getDefault().register(this);

        serviceIntent = new Intent(UartActivity.this, Service_usb.class);
        serviceIntent.putExtra("launch_mode", value);
        startService(serviceIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUratQuit:
                stopUsbService();
                CalibrationState.maxValue = 0;
                finish();
                break;
            case R.id.btnUratComfirm:
                confirmSelection();
                break;
            default:
                break;
        }
    }

    private void stopUsbService() {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusResult statusResult) {
        // On failure only the service is stopped and a toast shown; on success a StatusCode(1) is
        // posted back on the bus.
        if (statusResult.isSuccess() == false) {
            stopService(serviceIntent);
            ToastUtil.showShortToast(getApplicationContext(), getString(R.string.device_is_not_connected));
        } else {

            StatusCode statusCode = new StatusCode(1);
            EventBus.getDefault().post(statusCode);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameList event) {
        if (event.getCode() == 1) {    //串口设备列表
            CalibrationState.maxValue = 1;
            int portLimit = event.getCurrentPort();
            String[] strRemoteDevices = event.getNames();

            List<String> data_list = new ArrayList<String>();
            // Only the first uartPortCount names are copied, so the array must hold at least that
            // many; the no-port entry is appended last.
            for (int i = 0; i < CalibrationState.uartPortCount; i++) {
                data_list.add(strRemoteDevices[i]);
            }
            data_list.add(CalibrationState.uartPortCount, getString(R.string.no_urat));

            // 数据适配器
            adapter = new ArrayAdapter<String>(UartActivity.this, android.R.layout.simple_spinner_item, data_list);
            // 设置填充数据的显示方式
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Recorded for confirmSelection, which compares the position with initPosition
                    // and the name with the no-port text.
                    selectPosition = position;
                    selectPortName = parent.getSelectedItem().toString();
                    parent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // The spinner hides itself when nothing is selected and shows again on the
                    // next pick.
                    parent.setVisibility(View.GONE);
                }
            });

            /*
             *初始选择位置所选串口，如果位置大于或等于串口数量，则选中“无串口”项
             */
            if (portLimit >= CalibrationState.uartPortCount) {
                portLimit = CalibrationState.uartPortCount;
            }
            spinner.setSelection(portLimit);
            // Both positions equal the applied port, so confirming without a new pick does
            // nothing.
            initPosition = portLimit;
            selectPosition = portLimit;

            btnUratComfirm.setVisibility(View.VISIBLE);

        } else if (event.getCode() == 2) {
            btnUratComfirm.setVisibility(View.VISIBLE);
            ToastUtil.showShortToast(getApplicationContext(), getString(R.string.set_success));
            // The choice just sent becomes the applied one.
            initPosition = selectPosition;

        } else if (event.getCode() == 3) {
            stopUsbService();
            tipDialog.dismiss();
            tipDialog.setContent(getString(R.string.time_out), getString(R.string.on_failure), index_ok);
            if (!tipDialog.isShowing()) {
                tipDialog.show();
            }
            // Returns early because the service is already stopped and the retry dialog takes
            // over.
            return;
        }
        // Codes 1 and 2, and any other code, end the exchange by stopping the service.
        stopUsbService();
    }
}
