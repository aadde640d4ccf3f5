/*
 * A dialog that tracks an update for UpdateActivity through three entry points sharing one layout.
 * show() and showWithCountdown display the text as it stands and finish the activity when their
 * countdown ends. showUpgrading sets the upgrading text and starts a countdown; when it finishes,
 * the dialog shows the failure text, stops the activity's USB service and hands over to
 * showWithCountdown. The confirm button cancels both timers, stops the USB service and finishes.
 */
package com.ixbero.hydrone.screencalibrate.view;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.touch.calibrate.DialogCountdown;
import app.ui.WindowHelper;
import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.activity.UpdateActivity;

public class UpdateDialog extends Dialog implements View.OnClickListener{

    /**
     * Typed as UpdateActivity so the dialog can call its stopUsbService.
     */
    private UpdateActivity activity;
    private TextView tvTitle;
    private TextView tvTip;
    private TextView tvTime;

    /**
     * Holds the countdown from show() or showUpgrading, whichever ran last.
     */
    private DialogCountdown countDownTimer;

    /**
     * Kept apart from countDownTimer. cancelTimer stops only countDownTimer; the confirm button
     * stops both.
     */
    private DialogCountdown upgradeTimer;


    public UpdateDialog(UpdateActivity context) {
        super(context, R.style.dialog);
        this.activity = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    private void initViews() {
        // Reuses the dialog_tip layout, so it looks up the same view ids as TipDialog.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_tip, null);
        RelativeLayout layout = view.findViewById(R.id.tipView);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTip = view.findViewById(R.id.tvTip);
        tvTime = view.findViewById(R.id.tvTime);

        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        this.setCancelable(false);
        this.setContentView(layout, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setTexts(String title, String tip) {
        tvTitle.setText(title);
        tvTip.setText(tip);
    }

    /**
     * Stops the countdown from show() or showUpgrading without dismissing the dialog; it does
     * nothing when no such countdown exists.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void showWithCountdown() {
        WindowHelper.setWindowFlag(getWindow());
        // Calls super.show directly, which bypasses this class's show() override and its
        // countdown.
        super.show();
        WindowHelper.enableImmersiveIfAllowed(activity, this);
        WindowHelper.clearWindowFlag(getWindow());
        // Built with 5000, 1000 and false, and stored in upgradeTimer rather than countDownTimer.
        upgradeTimer = new DialogCountdown(5000, 1000, false, tvTime, this, activity, new DialogCountdown.OnFinishListener() {
            @Override
            public void onFinished() {
                activity.finish();
            }
        });
        upgradeTimer.start();

    }

    public void showUpgrading() {
        WindowHelper.setWindowFlag(getWindow());
        super.show();
        // Overwrites whatever setTexts placed in the tip view.
        tvTip.setText(getContext().getString(R.string.hardware_upgrade));
        WindowHelper.enableImmersiveIfAllowed(activity, this);
        WindowHelper.clearWindowFlag(getWindow());

        // Unlike the other countdowns, this one passes true. When it ends, the upgrade is treated
        // as failed: the failure text is shown, the USB service is stopped and the exit countdown
        // begins.
        countDownTimer = new DialogCountdown(20000, 1000, true, tvTime, this, activity, new DialogCountdown.OnFinishListener() {
            @Override
            public void onFinished() {
                tvTip.setText(getContext().getString(R.string.update_failed));

                activity.stopUsbService();
                // The exit countdown goes into upgradeTimer, so countDownTimer still refers to
                // this finished countdown until confirm clears it.
                showWithCountdown();
            }
        });

        countDownTimer.start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // Both countdowns are cancelled and dropped, and the USB service is stopped before
                // the activity finishes, the same order as the failure path.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                if (upgradeTimer != null) {
                    upgradeTimer.cancel();
                    upgradeTimer = null;
                }

                UpdateDialog.this.dismiss();
                activity.stopUsbService();
                activity.finish();

                break;
        }
    }


    @Override
    public void show() {
        WindowHelper.setWindowFlag(getWindow());
        super.show();
        WindowHelper.enableImmersiveIfAllowed(activity, this);
        WindowHelper.clearWindowFlag(getWindow());

        // Starts a countdown with 10000, 1000 and false, stored in countDownTimer in place of any
        // earlier reference; it finishes the activity when it ends.
        countDownTimer = new DialogCountdown(10000, 1000, false, tvTime, this, activity, new DialogCountdown.OnFinishListener() {
            @Override
            public void onFinished() {
                activity.finish();
            }
        });
        countDownTimer.start();
    }


}
