/*
 * Shows an about screen without a title bar, with the version name read from the package manager
 * and a back button that acts like the system back key.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrazo.carclub.R;

public class ActivityAbout extends Activity{

	private ImageButton btn_back;
	private TextView tv_version;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_about);
		
		tv_version = (TextView)this.findViewById(R.id.tv_version);
		btn_back = (ImageButton)this.findViewById(R.id.back_cnt);
		
		String version_name = getVersionName();
		// When the lookup gave nothing, the version view keeps whatever text the layout defines.
		if(version_name != null && !version_name.equals("")){
			tv_version.setText(version_name+"");
		}
		
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityAbout.this.onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	//获取版本名
	private String getVersionName() {
		// Starts empty so that a failed lookup returns an empty name instead of null.
		String version_name = "";  
		try {  
			// Flags of 0 ask only for basic package info, which already carries versionName.
			PackageInfo pi = getPackageManager().getPackageInfo("com.galrazo.carclub",0);  
			version_name = pi.versionName;  
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();  
		}  
		
		return version_name;
	}
}
