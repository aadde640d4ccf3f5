/*
 * Counts down on a dialog. Each tick of the CountDownTimer posts the remaining whole seconds to an
 * inner Handler, which writes them into countdownView. The finish posts a message that dismisses
 * the dialog and calls the listener. Every view change goes through the Handler, and which finish
 * message is sent depends on autoQuit, though both finish branches do the same work.
 */
package app.touch.calibrate;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.ixbero.hydrone.screencalibrate.R;

public class DialogCountdown extends CountDownTimer {
     private Activity activity;
    private CountdownHandler countdownHandler;
    private boolean autoQuit;
    private TextView countdownView;
    private Dialog dialog;
    /**
     * May be null; the handler checks it before calling onFinished().
     */
    private OnFinishListener listener;
  
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created the DialogCountdown, and that thread must have one.
     */
    private class CountdownHandler extends Handler {
          
        private CountdownHandler() {
        }
          
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
          case 10051:
            DialogCountdown.this.dialog.dismiss();
            if (DialogCountdown.this.listener != null) {
              DialogCountdown.this.listener.onFinished();
            }
            break;
          // With autoQuit the tick text is shown as is, such as "3S". Otherwise the to_quit string
          // follows after a space.
          case 10050:
            TextView textView = DialogCountdown.this.countdownView;
            StringBuilder sb;
            if (DialogCountdown.this.autoQuit) {
              sb = new StringBuilder();
              sb.append(msg.obj);
              textView.setText(sb.toString());
              return;
            } else {
              sb = new StringBuilder();
              sb.append(msg.obj);
              sb.append(" ");
              sb.append(DialogCountdown.this.activity.getString(R.string.to_quit));
            }
            textView.setText(sb.toString());
            break;
          case 10052:
            DialogCountdown.this.dialog.dismiss();
            if (DialogCountdown.this.listener != null) {
              DialogCountdown.this.listener.onFinished();
            }
            break;
          }
        }
    }
  
    public interface OnFinishListener {
        void onFinished();
    }
  
    public DialogCountdown(long millisInFuture,
        long countDownInterval, boolean autoQuit,
        TextView countdownView, Dialog dialog,
        Activity activity, OnFinishListener listener) {
          
        super(millisInFuture, countDownInterval);
        this.countdownHandler = new CountdownHandler();
        this.activity = activity;
        this.countdownView = countdownView;
        this.dialog = dialog;
        this.listener = listener;
        this.autoQuit = autoQuit;
    }
      
    @Override
    public void onTick(long millisUntilFinished) {
      Message msg = new Message();
      msg.what = 10050;
      // Integer division drops the remainder, so 2999 ms shows as "2S".
      msg.obj = millisUntilFinished / 1000 + "S";
      this.countdownHandler.sendMessage(msg);
    }
  
    @Override
    public void onFinish() {
        cancel();
        // autoQuit false sends 10051 and true sends 10052, and handleMessage treats both alike.
        this.countdownHandler.obtainMessage(!this.autoQuit ? 10051 : 10052, this).sendToTarget();
    }
}
