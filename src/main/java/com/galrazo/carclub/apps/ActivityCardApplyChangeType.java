/*
 * Lets the user change the card style of order "oid". init creates mhandler and loads the styles
 * through SoapController.getCardStyles. Loaded styles go into cardList, and SUCCESS binds them to
 * a CardListviewAdapter with a row-click listener. A row tap stores the chosen style id and
 * position in the adapter. The confirm button calls saveinfo, which sends that id through
 * modifyCardStyle. Load and save results share mhandler and are told apart by their message codes.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.CardListviewAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.model.CardChoose;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;

public class ActivityCardApplyChangeType extends Activity{

	/**
	 * Save codes 11 and 12 sit apart from the load codes 1 to 3 because all five go to the same
	 * handler switch. New codes must not collide with these.
	 */
	private static final int SAVE_SUCCESS=11;
	private static final int SAVE_FAIL=12;
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR =3;

	private static final String TAG = ActivityCardApply2.class.getCanonicalName();
	private ImageButton btn_back, btn_confirm;  
	private ListView radioButtonList;
	/**
	 * This same list instance is handed to the adapter, so rows reflect whatever has been appended
	 * here.
	 */
	private ArrayList<CardChoose> cardList;
	private CardListviewAdapter adapter;
	private Handler mhandler;
	private ProgressDialog progressDialog;
	
	private int id=-1;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_apply_change_type);
		
		Intent intent=getIntent();
		if(intent!=null){
			id=intent.getIntExtra("oid", -1);
		}
		
		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		btn_confirm = (ImageButton) findViewById(R.id.bt_confirm);
		radioButtonList =  (ListView) findViewById(R.id.lv_style);
		
		btn_back.setOnClickListener(new OnClickListener(){ // 返回事件

			@Override
			public void onClick(View v) {
				ActivityCardApplyChangeType.this.onBackPressed();			
			};		
		});
		
		btn_confirm.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {				
				saveinfo();
			}
		});
		
		// Called after the listeners are set. A confirm tap before loading succeeds finds adapter
		// still null, and saveinfo shows a toast instead of saving.
		init();
        
    }
	
	@SuppressLint("HandlerLeak")
	private void init() {
		cardList=new ArrayList<CardChoose>();
        
        mhandler = new Handler(){
        	public void handleMessage(Message msg) {
        		switch(msg.what){
        		case SUCCESS:                        
                    // The adapter and row listener are created only here, so they exist only after
                    // a non-empty load.
                    adapter = new CardListviewAdapter(ActivityCardApplyChangeType.this, cardList);
                    radioButtonList.setAdapter(adapter);
                    //设置监听
                    radioButtonList.setOnItemClickListener(new myOnItemClickListener());
                    adapter.notifyDataSetChanged();
        			// Every load outcome dismisses the progress dialog. The save codes leave it
        			// alone because saving shows no dialog.
        			if(progressDialog!=null){
    					progressDialog.dismiss();
    					progressDialog=null;
    				}
        			break;
        		case FAIL:
        			if(progressDialog!=null){
    					progressDialog.dismiss();
    					progressDialog=null;
    				}		
        			Toast.makeText(ActivityCardApplyChangeType.this, "信息获取失败", Toast.LENGTH_SHORT).show();
        			break;
        		case ERROR:
        			if(progressDialog!=null){
    					progressDialog.dismiss();
    					progressDialog=null;
    				}		
        			Toast.makeText(ActivityCardApplyChangeType.this, "信息获取失败,请检查网络连接", Toast.LENGTH_SHORT).show();
        			break;
        		case SAVE_SUCCESS:
        			Toast.makeText(ActivityCardApplyChangeType.this, "修改成功", Toast.LENGTH_SHORT).show();
    				Intent returnIntent=new Intent();
    				ActivityCardApplyChangeType.this.setResult(Activity.RESULT_OK, returnIntent);
    				break;
        		case SAVE_FAIL:
        			Toast.makeText(ActivityCardApplyChangeType.this, "修改失败", Toast.LENGTH_SHORT).show();
        			break;
        		}
        	};
        };
        getDataFromServer();
	}
	
	public void getDataFromServer(){		
		// Not cancelable, so the dialog stays until the handler receives SUCCESS, FAIL or ERROR.
		progressDialog=ProgressDialog.show(this, "", "正在读取...",true,false);
		SoapController.getCardStyles(new RequestListener(){

			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}

			@Override
			public void onComplete(String response) {
				try {						
					ArrayList<CardChoose> clist= SoapResultHandler.getCardStyleResult(response);
					// An empty list is reported as FAIL ("fetch failed"), not as an empty screen.
					// Only a non-empty result is appended to cardList.
					if(clist.size()>0){
						cardList.addAll(clist);
						mhandler.sendEmptyMessage(SUCCESS);
					}
					else{
						mhandler.sendEmptyMessage(FAIL);
					}
				} catch (BaseException e) {
					mhandler.sendEmptyMessage(ERROR);
				}				
			}
			
		});
	}
	
	private void saveinfo(){

		// Sends whatever style id the adapter currently holds. In this class it is set only by a
		// tap on a row; there is no adapter until the styles have loaded.
		if(adapter==null){
			Toast.makeText(this, "请选择样式", Toast.LENGTH_SHORT).show();
			return;
		}
		int cid=adapter.id;
		
		
		// The order id from "oid", the chosen style id and the literal 1 are passed in that order.
		SoapController.modifyCardStyle(id, cid, 1, new RequestListener() {
			
			@Override
			public void onError(BaseException e) {				
				mhandler.sendEmptyMessage(SAVE_FAIL);
				e.printStackTrace();
			}
			
			@Override
			public void onComplete(String response) {	
				try{
					// As with loading, only a result of 0 is success. Any other value or any
					// exception gives SAVE_FAIL.
					int res=SoapResultHandler.analyNormalResult(response);
					if(res==0){
						mhandler.sendEmptyMessage(SAVE_SUCCESS);
					}
					else{
						mhandler.sendEmptyMessage(SAVE_FAIL);
					}					
					
				}catch(Exception e){
					mhandler.sendEmptyMessage(SAVE_FAIL);
					e.printStackTrace();
				}				
			}
		});
		
	}   
	
	/**
	 * Stores the tapped style's id and position in the adapter, then calls notifyDataSetChanged so
	 * the adapter can redraw the rows.
	 */
	private class myOnItemClickListener implements OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position comes from a displayed row, and rows exist only for entries of
			// cardList, so get(position) stays in range.
			if(cardList.size()>0){
				
					CardChoose card=cardList.get(position);
					adapter.id=card.getId();
					adapter.index=position;
					adapter.notifyDataSetChanged();
			}
		}			
	}

}
