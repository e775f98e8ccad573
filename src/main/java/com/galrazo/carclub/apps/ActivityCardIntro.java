/*
 * Shows the membership card introduction layout without a title bar; its only behaviour is a back
 * button that acts like the system back key.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.galrazo.carclub.R;

/**
 * 会员卡介绍页面
 */
public class ActivityCardIntro extends Activity {
	private ImageButton btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_intro);

		btn_back = (ImageButton)findViewById(R.id.back_cnt);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}
