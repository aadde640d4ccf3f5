/*
 * Menu screen that opens one tool activity per button and finishes itself each time. onCreate
 * requests storage permissions, goes full screen, styles the status bar and stores the real
 * display size in CalibrationState. Some buttons first write a static CalibrationState field
 * before starting the next activity. The back key or right Ctrl must be pressed twice within two
 * seconds to end the process.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import app.touch.calibrate.CalibrationState;
import app.touch.calibrate.PermissionActivity;
import app.ui.ActivityNavigator;
import app.ui.StatusBarHelper;
import app.ui.ToastUtil;

import com.ixbero.hydrone.screencalibrate.R;

public class LaunchActivity extends PermissionActivity implements View.OnClickListener {


    /**
     * Holds 0 or 1: the first exit key press sets it to 1, and a helper thread sets it back to 0
     * two seconds later.
     */
    private int backPressed = 0;

    private void initViews() {
        LinearLayout backButton = findViewById(R.id.llBack);
        Button mainButton = findViewById(R.id.btnMain);
        Button cornerCalibrationButton = findViewById(R.id.btnCornerCalibration);
        Button clearButton = findViewById(R.id.btnClear);
        Button signalButton = findViewById(R.id.btnSignal);
        Button updateButton = findViewById(R.id.btnUpdate);
        Button touchModeButton = findViewById(R.id.btnTouchMode);
        Button uartButton = findViewById(R.id.btnUrat);
        Button drawTestButton = findViewById(R.id.btnDrawTest);
        backButton.setOnClickListener(this);
        mainButton.setOnClickListener(this);
        cornerCalibrationButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        signalButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        touchModeButton.setOnClickListener(this);
        uartButton.setOnClickListener(this);
        drawTestButton.setOnClickListener(this);
        // The listener is still attached, but while the button is hidden a tap cannot reach the
        // touch mode case in onClick.
        touchModeButton.setVisibility(View.GONE);

        // Called on each creation, so the stored size follows the display at that time.
        readScreenSize();

    }

    /**
     * Stores the real display size in pixels, system bars included: width goes into screenWidth
     * and height into screenHeight.
     */
    public void readScreenSize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        CalibrationState.screenWidth = point.x;
        CalibrationState.screenHeight = point.y;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            // calibrationMargin is static and set before MainActivity starts: 110 for this button, 5 for
            // corner calibration.
            case R.id.btnMain:
                CalibrationState.calibrationMargin= 110;
                ActivityNavigator.startActivity(this, MainActivity.class);
                // Every branch finishes this activity after starting the next one, so it does not
                // stay under it in the back stack.
                finish();
                break;
            case R.id.btnCornerCalibration:
                CalibrationState.calibrationMargin= 5;
                ActivityNavigator.startActivity(this, MainActivity.class);
                finish();
                break;
            case R.id.btnClear:
                ActivityNavigator.startActivity(this, ClearActivity.class);
                finish();
                break;
            case R.id.btnSignal:
                ActivityNavigator.startActivity(this, SignalActivity.class);
                finish();
                break;
            case R.id.btnUpdate:
                ActivityNavigator.startActivity(this, UpdateActivity.class);
                finish();
                break;
            case R.id.btnTouchMode:
                ActivityNavigator.startActivity(this, ControlActivity.class);
                finish();
                break;
            case R.id.btnUrat:
                // maxValue is reset to 0 before UartActivity starts.
                CalibrationState.maxValue= 0;
                ActivityNavigator.startActivity(this, UartActivity.class);
                finish();
                break;
            case R.id.btnDrawTest:
                ActivityNavigator.startActivity(this, DrawTestActivity.class);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before the layout is set; the request method is inherited from
        // PermissionActivity.
        requestStoragePermissions();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StatusBarHelper.applyStatusBarStyle(this);
        setContentView(R.layout.activity_launch);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
            // For example, presses at 0 s and 1.5 s end the process, while presses at 0 s and 2.5
            // s only show the toast twice.
            if (backPressed == 0) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.press_again_to_exit));
                backPressed = 1;
                // Reset the exit flag after two seconds
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        } finally {
                            // In finally so the flag resets even if the sleep is interrupted.
                            backPressed = 0;
                        }
                    }
                }.start();
                // Returning true without calling super keeps the default back handling from
                // running for this press.
                return true;
            }
            System.exit(0);
        }

        // Keys other than back and right Ctrl get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
