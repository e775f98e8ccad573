/*
 * Lets the user pick a car brand from a list fetched from the server, then opens the model list
 * for that brand and passes its choice back to this screen's caller. The request callback fills
 * the shared brand list and posts a message code to a handler built on the main thread. That
 * handler refreshes the adapter, dismisses the progress dialog, shows a toast or goes back. A
 * "from" extra received at start is forwarded unchanged to the model screen.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.BrandListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.CarBrand;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;

public class ActivityCarBrandList extends Activity{

	private ListView brand_list;
	/**
	 * The adapter and the request callback share this list; the callback only adds to it and
	 * leaves the redraw to the handler.
	 */
	private ArrayList<CarBrand> arr;
	private ImageView btn_back;
	private ProgressDialog progressDialog;
	private Handler mhandler;

	private BrandListAdapter myadapter;
	private static final int SUCCESS = 1;  //返回成功
	private static final int FAIL = 2;  //返回失败
	private static final int ERROR = 3; //网络连接错误
	private static final int FINISH = 4;
	/**
	 * Request code for the model screen, checked again in onActivityResult.
	 */
	private static final int BRAND = 18;
	/**
	 * Carries the chosen "select" string back to whichever screen started this one.
	 */
	private Intent resIntent = new Intent();
	
	private String from;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_car_brand_list);
		
		Intent intent = this.getIntent();
		if(intent != null){
			from = intent.getStringExtra("from");
		}
		
		init();
	}
	
	private void init(){
		arr = new ArrayList<CarBrand>();
		btn_back = (ImageView) this.findViewById(R.id.btn_back);
		brand_list = (ListView) this.findViewById(R.id.lv_brandlist);		
		
		// Created during onCreate, so its messages run on the main thread, where the adapter and
		// the dialog may be touched.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS: //数据读取成功，设置数据更新adapter
					// The new items are already in the list; this only makes the list view redraw
					// them.
					myadapter.notifyDataSetChanged();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;					
				}
					break;
				case FAIL:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;					
				}
					Toast.makeText(ActivityCarBrandList.this, "信息获取失败", Toast.LENGTH_SHORT).show();
					break;
				case ERROR:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;					
				}				
					Toast.makeText(ActivityCarBrandList.this, "信息获取失败,请检查网络连接", Toast.LENGTH_SHORT).show();
					break;
				// By this point setResult has run, so going back delivers the choice to the
				// caller.
				case FINISH:
					onBackPressed();
					break;
				}
			}
		};
		
		// The adapter gets the same list instance, so the callback's addAll becomes visible after
		// notifyDataSetChanged.
		myadapter = new BrandListAdapter(ActivityCarBrandList.this, arr);
		brand_list.setAdapter(myadapter);
		brand_list.setOnItemClickListener(new myOnItemClickListener());
		
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityCarBrandList.this.onBackPressed();
			}
		});	
		
		//获取网络车辆品牌列表
		getDataFromServer();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	//获取网络车辆品牌列表
	public void getDataFromServer() {
		// 显示提示框
		progressDialog = ProgressDialog.show(ActivityCarBrandList.this, "",
				"正在读取...", true, true);
		// The dialog is indeterminate and cancelable; the key listener returns false, so every key
		// keeps its default handling and back still cancels the dialog.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					event.getKeyCode();
				}
				return false;
			}
		});
		
		ElggControler.asyncGetCarBrands(new RequestListener() {
			
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					ArrayList<CarBrand> brandlist = ElggResultHandle.getCarBrandsFromResult(response);
					// An empty brand list counts as a failure and shows the failure toast instead
					// of an empty screen.
					if(brandlist.size()>0){
						arr.addAll(brandlist);						
						mhandler.sendEmptyMessage(SUCCESS);
					} else {
						mhandler.sendEmptyMessage(FAIL);
					}			
				} catch (BaseException e) {
					// A response that cannot be parsed is reported the same way as a connection
					// error.
					mhandler.sendEmptyMessage(ERROR);						
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the model screen closes this screen; a cancel leaves the
		// brand list open for another pick.
		if(requestCode == BRAND){
			//返回所选择的车辆信息
			if(resultCode == Activity.RESULT_OK){
				String select = data.getStringExtra("select");
				resIntent.putExtra("select", select);
				this.setResult(Activity.RESULT_OK, resIntent);
				mhandler.sendEmptyMessage(FINISH);
			}
		}
	 }
	
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Clicks before any data has arrived are ignored.
			if(arr.size() >0 ){
				CarBrand brand = arr.get(position);
				Intent intent = new Intent(ActivityCarBrandList.this, ActivityCarModelList.class);
				intent.putExtra("brand_id", brand.getTypeid());
				intent.putExtra("from", from);
				startActivityForResult(intent, BRAND);
			}	
		}
	}

	
	
}
