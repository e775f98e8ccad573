/*
 * Lists the car models of one brand and returns the one the user taps to the calling screen. The
 * brand id comes from the starting intent, and the request for models starts as soon as the views
 * are set up. The request callback adds the models to the list the adapter shares and posts a
 * message code to a main-thread handler. That handler redraws the list, closes the progress dialog
 * or shows a toast. A tap builds a "parent-type" string, sets it as the result and then closes the
 * screen through the same handler.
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
import com.galrazo.carclub.adapter.ModelListAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.elgg.ElggControler;
import com.galrazo.carclub.elgg.ElggResultHandle;
import com.galrazo.carclub.model.CarModel;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;

public class ActivityCarModelList extends Activity{

	private ListView model_list;
	private ModelListAdapter myadapter;
	private ArrayList<CarModel> model_arr;
	private ImageView btn_back;
	private ProgressDialog progressDialog;
	private Handler mhandler;

	private static final int SUCCESS = 1;  //返回成功
	private static final int FAIL = 2;  //返回失败
	private static final int ERROR = 3; //网络连接错误
	private static final int FINISH = 4;
	
	/**
	 * Stays 0 when the intent or its "brand_id" extra is missing, and that value is sent with the
	 * request.
	 */
	private int brand_id = 0;
	private String from;
	private Intent resIntent = new Intent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_car_model_list);
		
		Intent intent = this.getIntent();
		if(intent!= null){
			brand_id = intent.getIntExtra("brand_id", 0);
			from = intent.getStringExtra("from");
		}
		
		init();
		
	}
    
	private void init(){
		model_arr = new ArrayList<CarModel>();
		btn_back = (ImageView) this.findViewById(R.id.btn_back);
		model_list = (ListView) this.findViewById(R.id.lv_modellist);		
		
		// Built inside onCreate, so it handles messages on the main thread, where views and the
		// adapter must be touched.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS: //数据读取成功，设置数据更新adapter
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
					Toast.makeText(ActivityCarModelList.this, "信息获取失败", Toast.LENGTH_SHORT).show();
					break;
				case ERROR:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;					
				}				
					Toast.makeText(ActivityCarModelList.this, "信息获取失败,请检查网络连接", Toast.LENGTH_SHORT).show();
					break;
				case FINISH:
					onBackPressed();
					break;
				}
			}
		};
		
		// The adapter holds model_arr itself, so the models appended by the callback show once it
		// is notified.
		myadapter = new ModelListAdapter(ActivityCarModelList.this, model_arr);
		model_list.setAdapter(myadapter);
		model_list.setOnItemClickListener(new myOnItemClickListener());
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityCarModelList.this.onBackPressed();
			}
		});	
		
		//获取网络车辆型号列表
		getDataFromServer();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	//获取网络车辆型号列表
	private void getDataFromServer() {
		// 显示提示框
		progressDialog = ProgressDialog.show(ActivityCarModelList.this, "",
				"正在读取...", true, true);
		// Returning false leaves every key to the dialog's default handling, so back still cancels
		// it.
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
		
		// Models are requested for the brand id read at start.
		ElggControler.asyncGetCarModels(brand_id, new RequestListener() {
			
			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}
			
			@Override
			public void onComplete(String response) {
				try {
					ArrayList<CarModel> modellist = ElggResultHandle.getCarModelsFromResult(response);
					// An empty result is treated as a failure rather than shown as an empty list.
					if(modellist.size()>0){
						model_arr.addAll(modellist);
						mhandler.sendEmptyMessage(SUCCESS);
					} else {
						mhandler.sendEmptyMessage(FAIL);
					}			
				} catch (BaseException e) {
					// A parse failure shows the same toast as a connection error.
					mhandler.sendEmptyMessage(ERROR);						
				}
			}
		});
	}
	
	
	
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Taps before the list has loaded do nothing.
			if(model_arr.size() >0 ){
				CarModel model = model_arr.get(position);
				// Joins the parent name and the type name with a dash; for example, parent "A" and
				// type "B" give "A-B" under the "select" key.
				resIntent.putExtra("select", model.getParentname()+"-"+model.getTypename());
				ActivityCarModelList.this.setResult(Activity.RESULT_OK, resIntent);
				// Finishing goes through the handler, so it runs after the click callback has
				// returned.
				mhandler.sendEmptyMessage(FINISH);
			}	
		}
	}

}
