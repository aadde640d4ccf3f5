/*
 * Shows a full-screen test screen with its navigation bar hidden, and starts the USB service when
 * the screen is created. The activity subscribes to the default EventBus before starting the
 * service. It stops the service when a StatusResult reports failure. Pressing back finishes the
 * activity, and onDestroy drops the subscription.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import app.touch.model.StatusResult;
import app.ui.FullscreenHelper;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept as a field so the failure handler stops the same service that startUsbService started.
     */
    private Intent serviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FullscreenHelper.hideNavigationBar(this);

        setContentView(R.layout.activity_test);

        LinearLayout llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(this);

        //开启usb服务
        startUsbService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                // Finishing leads to onDestroy, which only unregisters from EventBus; the service
                // keeps running.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void startUsbService() {
        // Registering before startService means status events posted early by the service are not
        // missed.
        EventBus.getDefault().register(this);

        serviceIntent = new Intent(this, Service_usb.class);

        serviceIntent.putExtra("launch_mode", 10);

        startService(serviceIntent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusResult event) {
        // 设备断开时停止usb服务
        if (!event.isSuccess()) {
            // The activity stays open after the service stops.
            stopService(serviceIntent);
            Log.e("test窗体", "设备未连接");
        }
    }
}
