package com.galrazo.carclub.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Countdown for a "send code" button: while it runs the button is disabled and shows the seconds
 * left; when it ends the button gets its own label back and is enabled again.
 */
public class TimeCount extends CountDownTimer {

	private Button button;
	private CharSequence label;

	public TimeCount(Button button, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.button = button;
		this.label = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		button.setText((millisUntilFinished / 1000) + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		button.setText(label);
		button.setEnabled(true);
	}
}
