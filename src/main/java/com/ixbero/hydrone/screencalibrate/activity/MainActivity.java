/*
 * Runs a full-screen touch calibration screen: on creation it hides the system bars, links the
 * touch view's timeout to a handler, starts Service_usb, and then reacts to EventBus events. A
 * StatusResult either starts the touch view's timer or, on failure, stops the service and shows a
 * retry dialog. Dimensions codes reset progress, place a touch point, or finish calibration. On
 * finish, a handler message builds a table of DEFAULT_POINTS squared targets scaled to 0 to 4096
 * and posts it on the bus. A timeout stops the service and offers a retry through the same dialog,
 * whose confirm restarts the service.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.touch.calibrate.CalibrationState;
import app.touch.model.Dimensions;
import app.touch.model.Placeholder;
import app.touch.model.PageNumber;
import app.touch.model.StatusResult;
import app.touch.model.StringHolder;
import app.touch.model.TouchPointTable;
import app.ui.DisplayHelper;
import app.ui.FullscreenHelper;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.touchview.TouchView;
import com.ixbero.hydrone.screencalibrate.view.TipDialog;
import com.ixbero.hydrone.screencalibrate.view.TipProcessDialog;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    // Number of calibration points per axis
    private static final int DEFAULT_POINTS = 2;

    private Intent serviceIntent;
    private int statusBarHeight;
    private TipDialog warmTipDialog;
    private TipProcessDialog resultDialog;
    private int margin = CalibrationState.calibrationMargin;
    private TouchView touchView;
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Runs after initTouchView, so touchView already exists when the service starts sending
     * events.
     */
    private void startCalibration(){
        initDialogs();

        serviceIntent = new Intent(this, Service_usb.class);
        serviceIntent.putExtra("launch_mode", 0);
        startService(serviceIntent);
        statusBarHeight = DisplayHelper.getStatusBarHeight(this);
        readScreenSize();
    }

    private void initDialogs(){
        // The flag passed here is the one given to setContent: 1 after a timeout and 0 after a
        // failed status. Both branches restart the same service intent, then post different
        // events.
        resultDialog = new TipProcessDialog(this, new TipProcessDialog.ConfirmCallback() {
            @Override
            public void onConfirm(int flag_dialog) {
                if (flag_dialog == 1){
                    resultDialog.dismiss();
                    startService(serviceIntent);
                    EventBus.getDefault().post(new Dimensions(14, 0));
                } else if (flag_dialog == 0){
                    resultDialog.dismiss();
                    startService(serviceIntent);
                    EventBus.getDefault().post(new PageNumber(0));
                }
            }
        });
        warmTipDialog = new TipDialog(this);
    }

    /**
     * Each timeout from the view becomes message 1001, so the timeout handling runs through the
     * handler queue on its looper.
     */
    private void initTouchView(){
        touchView = findViewById(R.id.touch_view);
        touchView.setOnTimeListener(new TouchView.OnTimeListener() {
            @Override
            public void onTimeout() {
                handler.sendEmptyMessage(1001);
            }
        });
    }

    public void readScreenSize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        // screenWidth holds the full display width and screenHeight the height, including system
        // bars. Case 1002 divides by both, so this must run before it.
        CalibrationState.screenWidth = point.x;
        CalibrationState.screenHeight = point.y;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before startCalibration starts the service, so events the service
        // posts afterwards can reach the subscribers below.
        EventBus.getDefault().register(this);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //隐藏虚拟按键
        FullscreenHelper.hideNavigationBar(this);
        setContentView(R.layout.activity_main);

        initTouchView();
        startCalibration();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (touchView != null) touchView.stopTimer();
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        // Removing pending messages keeps a queued 1001 or 1002 from running after the activity is
        // destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringHolder stringHolder) {
        stopService(serviceIntent);
        ToastUtil.showShortToast(getApplicationContext(), getString(R.string.calibrate_completed));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Dimensions dimensions) {
        if (dimensions.getCode() == 10) {
            touchView.resetProgress();
        } else if (dimensions.getCode() == 11) { //Receiving touch point
            touchView.resetProgress();
            touchView.setPoint(dimensions.getValue());
        } else if (dimensions.getCode() == 13) { //Calibrate completed
            touchView.stopTimer();
            // The table is built later, when the handler processes the message, so the dialog
            // below is shown first in this call.
            handler.sendEmptyMessage(1002);
            warmTipDialog.setTexts(getString(R.string.warm_tip), getString(R.string.calibrate_completed));
            warmTipDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusResult statusResult) {
        // The dialog is dismissed first, so a failure re-shows it with the new text. The isShowing
        // check prevents a second show call.
        resultDialog.dismiss();
        if (statusResult.isSuccess()){ //If status is OK, start the timer
            if (touchView != null) {
                touchView.startTimer();
            }
            ToastUtil.showShortToast(getApplicationContext(), statusResult.getMessage());
        } else { //Otherwise stop the service, setContent and show dialog
            stopService(serviceIntent);
            resultDialog.setContent(getString(R.string.device_is_not_connected), statusResult.getMessage(), 0);
            if (!resultDialog.isShowing()){
                resultDialog.show();
            }
        }
    }

    /**
     * Placeholder events are accepted here but cause no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Placeholder placeholder) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key or right Ctrl, the timer stops before finish. The event is still passed
        // to the superclass in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT){
            if (touchView != null) {
                touchView.stopTimer();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The weak reference only decides whether a message is handled. The cases themselves read the
     * enclosing activity's fields directly.
     */
    private class MessageHandler extends Handler {
        private WeakReference<Activity> activityRef;
        public MessageHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what){
                    case 1001:
                        // Code 1 on the dialog marks this as a timeout, so confirming takes the
                        // branch that posts Dimensions(14, 0).
                        stopService(serviceIntent);
                        EventBus.getDefault().post(new Dimensions(12, 0));
                        resultDialog.setContent(getString(R.string.time_out), getString(R.string.calibrating_is_time_out_redo), 1);
                        if (!resultDialog.isShowing()){
                            resultDialog.show();
                        }
                        touchView.stopTimer();
                        break;
                    case 1002:
                        int midX, midY, offsetX, offsetY;
                        // margin is copied from CalibrationState.calibrationMargin when the activity is
                        // constructed. Later changes to that field are not seen here.
                        midX = midY = margin;
                        int height = CalibrationState.screenHeight;
                        int width = CalibrationState.screenWidth;
                        // The status bar height read in startCalibration goes into the table's
                        // second constructor argument.
                        TouchPointTable touchPointTable = new TouchPointTable(0, statusBarHeight);
                        // The two calibration points per axis sit one margin in from each edge, so
                        // the step is the remaining span divided by DEFAULT_POINTS - 1. With
                        // DEFAULT_POINTS below 2 this divides by zero.
                        offsetX = (width - midX * 2) / (DEFAULT_POINTS - 1);
                        offsetY = (height - midY * 2) / (DEFAULT_POINTS - 1);
                        // Index j + i * DEFAULT_POINTS fills the table column by column: 0 is
                        // left-top, 1 is left-bottom, 2 is right-top and 3 is right-bottom. Take
                        // width 1920, height 1080 and margin 50. Then offsetX is 1820 and offsetY
                        // is 980. Index 0 becomes (50*4096/1920, 50*4096/1080) = (106, 189), and
                        // index 3 becomes (1870*4096/1920, 1030*4096/1080) = (3989, 3906), with
                        // integer division truncating each value.
                        for (int i = 0; i < DEFAULT_POINTS; i++) {
                            for (int j = 0; j < DEFAULT_POINTS; j++) {
                                touchPointTable.putPoint(j + i * DEFAULT_POINTS, (i * offsetX + midX) * 4096 / CalibrationState.screenWidth, (j * offsetY + midY) * 4096 / CalibrationState.screenHeight);
                            }
                        }
                        // The table is only posted to the bus. Whatever subscribes to
                        // TouchPointTable receives it.
                        EventBus.getDefault().post(touchPointTable);
                        break;
                }
            }
        }
    }
}
