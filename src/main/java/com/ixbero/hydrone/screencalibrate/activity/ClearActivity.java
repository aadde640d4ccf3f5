/*
 * Drives Service_usb from a confirm and cancel screen and reacts to the replies it sends over
 * EventBus. onCreate registers this activity on the bus and starts the service with launch_mode 1.
 * A successful StatusResult makes it post a TouchPointTable for the current screen mode, a failed
 * one stops the service and shows the message, and a StringHolder ends the run with a toast and
 * closes the activity. Confirm sends the same start request again, while cancel, the exit keys and
 * onDestroy wind things down.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.touch.model.StatusResult;
import app.touch.model.StringHolder;
import app.touch.model.TouchPointTable;
import app.ui.DisplayHelper;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.view.ProgressDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ClearActivity extends AppCompatActivity implements View.OnClickListener {

    private int screenMode;

    private Intent serviceIntent;
    private ProgressDialog loadingDialog;

    private TextView titleView;
    private TextView tipView;

    private void initService() {
        loadingDialog = new ProgressDialog(this);
        // Registered before the service starts, so replies it posts are not missed; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        serviceIntent = new Intent(this, Service_usb.class);
        // This screen asks the service for launch_mode 1; ControlActivity passes 6 to the same
        // service.
        serviceIntent.putExtra("launch_mode", 1);
        startService(serviceIntent);
    }

    private void initViews() {
        titleView = findViewById(R.id.tvTitle);
        tipView = findViewById(R.id.tvTip);

        Button confirmButton = findViewById(R.id.btnConfirm);
        Button cancelButton = findViewById(R.id.btnCancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void showTips(String title, String tip) {
        titleView.setText(title);
        tipView.setText(tip);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // Starting a service that is already running delivers the same intent to it again.
                startService(serviceIntent);
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_clear);
        initViews();
        initService();
        // Read after the service starts; only the success branch of the StatusResult handler uses
        // it.
        screenMode = DisplayHelper.getScreenMode(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringHolder stringHolder) {
        loadingDialog.dismiss();
        stopService(serviceIntent);
        ToastUtil.showShortToast(getApplicationContext(), getString(R.string.cleared_successfully));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusResult statusResult) {
        loadingDialog.dismiss();
        if (!statusResult.isSuccess()) {
            stopService(serviceIntent);
            showTips(getString(R.string.clear_tip), statusResult.getMessage());
        } else {
            // On success the activity stays open and posts the table for other subscribers.
            TouchPointTable touchPointTable = new TouchPointTable(1, screenMode);
            EventBus.getDefault().post(touchPointTable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
            // Ends the whole process at once rather than finishing this activity.
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }
}
