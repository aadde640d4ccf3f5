/*
 * Full-screen screen that hosts a DrawingTestView, with one button that clears it and one that
 * closes the activity.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import app.ui.FullscreenHelper;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.view.DrawingTestView;

public class DrawTestActivity extends AppCompatActivity implements View.OnClickListener {

    DrawingTestView paintView;
    Button clearButton, closeButton;

    private void initViews() {
        // Runs after setContentView, so the full-screen flag and FullscreenHelper apply to a
        // window that already has its content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FullscreenHelper.enableFullscreen(this);
        // The layout must declare paintView as a DrawingTestView, or this assignment throws.
        paintView = findViewById(R.id.paintView);
        clearButton = findViewById(R.id.btnDrawClear);
        closeButton = findViewById(R.id.btnDrawClose);

        clearButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDrawClear:
                // Only the view is reset; the activity stays open.
                paintView.clear();
                break;
            case R.id.btnDrawClose:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_test);

        // initViews needs the content view set just above, or findViewById returns null.
        initViews();
    }
}
