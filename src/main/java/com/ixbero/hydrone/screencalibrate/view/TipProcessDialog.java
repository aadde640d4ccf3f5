/*
 * A modal confirm-or-cancel dialog that passes a caller-chosen request code back on confirm.
 * setContent fills the title and tip and stores the code. onClick always dismisses first; cancel
 * then finishes the host activity, and confirm hands the stored code to the ConfirmCallback given
 * at construction. No countdown runs, so the dialog stays until a button is pressed.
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

import app.ui.WindowHelper;
import com.ixbero.hydrone.screencalibrate.R;

public class TipProcessDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private TextView tvTitle;
    private TextView tvTip;

    /**
     * Set by setContent and passed unchanged to onConfirm; it stays 0 if setContent is never
     * called.
     */
    private int requestCode;

    /**
     * Receives the code given to setContent, so a single callback can branch on which prompt was
     * confirmed.
     */
    public interface  ConfirmCallback {
        void onConfirm(int requestCode);
    }

    /**
     * May be null, in which case confirm only dismisses the dialog.
     */
    private ConfirmCallback callback;


    public TipProcessDialog(Activity context, ConfirmCallback callback) {
        super(context, R.style.dialog);
        this.activity = context;
        this.callback = callback;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }



    private void initViews() {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_tipprocess, null);
        RelativeLayout layout = view.findViewById(R.id.tipView);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTip = view.findViewById(R.id.tvTip);

        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The back key cannot cancel the dialog, so one of the two buttons must be pressed.
        this.setCancelable(false);
        this.setContentView(layout, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setContent(String title, String tip, int requestCode) {
        tvTitle.setText(title);
        tvTip.setText(tip);

        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel ends the host activity; confirm leaves the activity running and defers to the
            // callback.
            case R.id.btnCancel:
                TipProcessDialog.this.dismiss();

                activity.finish();

                break;
            case  R.id.btnConfirm:
                TipProcessDialog.this.dismiss();

                if (callback != null) {
                    callback.onConfirm(requestCode);

                }
                break;
        }


    }


    @Override
    public void show() {
        // Uses the same window-flag sequence around show as the other dialogs, but no timer is
        // started.
        WindowHelper.setWindowFlag(getWindow());
        super.show();
        WindowHelper.enableImmersiveIfAllowed(activity, this);
        WindowHelper.clearWindowFlag(getWindow());
    }
}
