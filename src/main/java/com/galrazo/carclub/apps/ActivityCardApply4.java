/*
 * Shows the last card-application screen and, at the end of every onCreate, broadcasts
 * MyApp.ACTION_FINISH_ORDER. The next button opens ActivityCardApplyMain and closes this screen.
 * The back image button and the return button only close it.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;

public class ActivityCardApply4 extends Activity{
	private ImageButton btn_back;
	private Button bt_apply_next,bt_return;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_apply_4);
		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		bt_apply_next = (Button) findViewById(R.id.bt_cardapply_next);
		bt_return=(Button)findViewById(R.id.bt_return);

		// The next screen is started first and this one is finished after it, so pressing back
		// from the main screen does not return here.
		bt_apply_next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick (View v){
				Intent intent = new Intent();
				intent.setClass(ActivityCardApply4.this, ActivityCardApplyMain.class);
				startActivity(intent);
				ActivityCardApply4.this.finish();
			}
			
			
		});
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				ActivityCardApply4.this.finish();
			}
		});
		bt_return.setOnClickListener(new OnClickListener(){
			@Override
		public void onClick(View v) {
				ActivityCardApply4.this.finish();
			}
		});	
		
		// This runs on every creation, including recreation after a configuration change, so the
		// broadcast can go out more than once for one visit.
		final Intent closeIntent=new Intent(MyApp.ACTION_FINISH_ORDER);
		this.sendBroadcast(closeIntent);
	}

}
