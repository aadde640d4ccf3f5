/*
 * A modal message dialog with a title, a tip and a confirm button. It ends its host activity
 * either when the user confirms or when the countdown started by show() finishes. setTexts fills
 * the title and tip after construction. show() applies the WindowHelper sequence around the
 * platform show, then starts a new DialogCountdown that is given tvTime and this dialog.
 */
package com.ixbero.hydrone.screencalibrate.view;

import android.app.Activity;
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

public class TipDialog extends Dialog implements View.OnClickListener{

    /**
     * The host activity; both the confirm button and the countdown's finish listener call finish
     * on it.
     */
    private Activity activity;
    private TextView tvTitle;
    private TextView tvTip;
    private TextView tvTime;

    /**
     * Created anew on each show(); it is null before the first show and after confirm.
     */
    private DialogCountdown countDownTimer;


    public TipDialog(Activity context) {
        super(context, R.style.dialog);
        this.activity = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_tip, null);
        RelativeLayout layout = view.findViewById(R.id.tipView);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTip = view.findViewById(R.id.tvTip);
        tvTime = view.findViewById(R.id.tvTime);

        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        // The back key cannot cancel the dialog; the only ways out are the confirm button and the
        // countdown's finish listener.
        this.setCancelable(false);
        this.setContentView(layout, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    public void setTexts(String title, String tip) {
        tvTitle.setText(title);
        tvTip.setText(tip);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                // The countdown is stopped and dropped before dismissing; the null check covers a
                // click when no countdown exists.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

                TipDialog.this.dismiss();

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

        // Built with 10000, 1000 and false; its finish listener finishes the activity without
        // going through onClick.
        countDownTimer = new DialogCountdown(10000, 1000, false, tvTime, this, activity, new DialogCountdown.OnFinishListener() {
            @Override
            public void onFinished() {
                activity.finish();
            }
        });
        countDownTimer.start();
    }




}
