/*
 * Screen for one touch setting, switched through Service_usb in launch_mode 6. onCreate starts the
 * service and hides the checkbox, and each TextHolder reply stops the service again. The value
 * written to CalibrationState.touchDisabled before a restart is what the reply handlers read back
 * into the checkbox, the dialog and the toast. Service start and bus registration are paired:
 * serviceIntent is non-null exactly while both are active.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.touch.calibrate.CalibrationState;
import app.touch.calibrate.PermissionActivity;
import app.touch.model.StatusResult;
import app.touch.model.TextHolder;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.view.TipDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ControlActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Hidden until the service's init reply shows it, and hidden again on each click.
     */
    CheckBox disableTouchBox = null;
    private TipDialog tipDialog = null;
    Intent serviceIntent = null;

    /**
     * touchStateRead is a static shared field; -1 is written each time this screen is created.
     */
    private void resetTouchFlag() {
        CalibrationState.touchStateRead = -1;
    }

    private void startUsbService(int mode) {
        // Stopping first keeps registration single, since EventBus throws if the same subscriber
        // registers twice.
        if (serviceIntent != null) {
            stopUsbService();
        }
        EventBus.getDefault().register(this);
        serviceIntent = new Intent(this, Service_usb.class);
        serviceIntent.putExtra("launch_mode", mode);
        startService(serviceIntent);
    }

    private void initViews() {
        LinearLayout backButton = findViewById(R.id.llQuit);
        disableTouchBox = findViewById(R.id.checkBox_disableTouch);

        backButton.setOnClickListener(this);
        disableTouchBox.setOnClickListener(this);

        disableTouchBox.setVisibility(View.GONE);
        tipDialog = new TipDialog(this);

        startUsbService(6);
    }
    /**
     * A second call does nothing, because serviceIntent is null after the first.
     */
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
        // Stops the service and unregisters if a reply has not already done so.
        stopUsbService();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llQuit: {
                finish();
                break;
            }
            // The box is hidden while the change is sent. touchDisabled holds 1 when checked and 0
            // otherwise, and it is set before the service restarts.
            case R.id.checkBox_disableTouch: {
                disableTouchBox.setVisibility(View.GONE);
                int disable = 0;
                if (disableTouchBox.isChecked()) {
                    disable = 1;
                    Log.e("触摸","禁用触摸");
                } else {
                    disable = 0;
                    Log.e("触摸","不能禁用触摸");
                }
                CalibrationState.touchDisabled=disable;
                // startUsbService stops any running service first, then starts it again with the
                // new touchDisabled in place.
                startUsbService(6);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        initViews();
        // Runs after initViews, so the service has already started when touchStateRead is set to -1.
        resetTouchFlag();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusResult statusResult) {
        // A success needs no action; the service keeps running until a TextHolder arrives.
        if (!statusResult.isSuccess()) {
            stopUsbService();
            tipDialog.setTexts(getString(R.string.warm_tip), getString(R.string.device_is_not_connected));
            tipDialog.show();
        }
    }

    /**
     * Every text event stops the service. One literal restores the checkbox from touchDisabled and
     * shows it; another reports the new state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextHolder textHolder) {
        if (textHolder.getText() == "初始化成功") {
            stopUsbService();
            // Any value other than 1 leaves the box unchecked.
            boolean status = (CalibrationState.touchDisabled == 1);
            disableTouchBox.setChecked(status);
            disableTouchBox.setVisibility(View.VISIBLE);
        } else {
            // A text matching neither literal only stops the service.
            String text = textHolder.getText();
            stopUsbService();
            if (text == "修改禁用触摸成功") {
                // A touchDisabled other than 0 or 1 sets no new text, so the dialog shows its
                // previous texts.
                int tog = CalibrationState.touchDisabled;
                if (tog == 0) {
                    tipDialog.setTexts(getString(R.string.warm_tip), getString(R.string.be_able_to_touch));
                    ToastUtil.showShortToast(this, getString(R.string.be_able_to_touch));
                } else if (tog == 1) {
                    tipDialog.setTexts(getString(R.string.warm_tip), getString(R.string.disable_touch));
                    ToastUtil.showShortToast(this, getString(R.string.disable_touch));
                }
                tipDialog.show();
            }
        }
    }
}
