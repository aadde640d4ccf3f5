/*
 * An untitled dialog that cannot be cancelled and shows a spinning image. The constructor inflates
 * the layout and loads the rotation animation with a linear interpolator, which keeps the rotation
 * speed constant. show() wraps the platform show in WindowHelper calls and then starts the
 * rotation.
 */
package com.ixbero.hydrone.screencalibrate.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.WindowHelper;
import com.ixbero.hydrone.screencalibrate.R;

public class ProgressDialog extends Dialog {

	/**
	 * Kept for the WindowHelper immersive call in show().
	 */
	private Context context = null;
	private ImageView progressImage;
	private Animation rotateAnimation;




	public ProgressDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
		RelativeLayout layout = view.findViewById(R.id.progress_view);
		progressImage = view.findViewById(R.id.progress_img);

		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_anim_rotate);

		rotateAnimation.setInterpolator(new LinearInterpolator());

		this.setCancelable(false);

		this.setContentView(layout, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}


	@Override
	public void show() {
		// The window flag is set before super.show and cleared only after immersive mode is
		// applied. The animation starts last, once the dialog is showing.
		WindowHelper.setWindowFlag(getWindow());
		super.show();
		WindowHelper.enableImmersiveIfAllowed(context, this);
		WindowHelper.clearWindowFlag(getWindow());
		progressImage.startAnimation(rotateAnimation);
 	}


}
