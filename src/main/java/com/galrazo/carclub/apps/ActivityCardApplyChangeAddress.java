/*
 * Edits an order's delivery address, prefilled from the launching intent, and saves it with
 * SoapController.modifyAddress. onCreate reads the "oid" order id and the bundle's address
 * strings, fills the fields and selects the spinner entry that equals "addr_zone". The confirm
 * button validates the input, shows a progress dialog and calls uploadAddressModify. That method's
 * callbacks post SUCCESS or FAIL to ModAddrHandler, which dismisses the dialog and shows a toast.
 * On success it sets RESULT_OK but leaves the screen open.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

public class ActivityCardApplyChangeAddress extends Activity{
	/**
	 * Message codes posted by the request callbacks and switched on in ModAddrHandler.
	 */
	private static final int SUCCESS=1;
	private static final int FAIL=2;
	
	/**
	 * Created by the confirm click and dismissed by the handler, which then clears it so a second
	 * message does not dismiss it again.
	 */
	private ProgressDialog progressDialog;

	private ImageButton btn_back, btn_confirm;
	private Spinner s_district; 
	private EditText et_recipient,et_address, et_postcode, et_phonenumber;

	/**
	 * Built when the activity is constructed, so it is bound to that thread's looper and its
	 * messages are handled there.
	 */
	private Handler handler=new ModAddrHandler();
	/**
	 * Stays -1 if there is no "oid" extra, and that value is still sent to modifyAddress.
	 */
	private int id=-1;
	private Bundle bundle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_apply_change_address);
		
		// Requires the launching intent to carry extras, because the fields and
		// uploadAddressModify read from this bundle without a null check.
		bundle=getIntent().getExtras();
		
		Intent intent=getIntent();
		if(intent!=null){
			id=intent.getIntExtra("oid", -1);
		}
		
		
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_recipient = (EditText) findViewById(R.id.et_recipient);
		et_postcode = (EditText) findViewById(R.id.et_postcode);
		et_address = (EditText) findViewById(R.id.et_address);
		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		btn_confirm = (ImageButton) findViewById(R.id.bt_confirm);
		s_district = (Spinner) findViewById(R.id.s_district);

		s_district = (Spinner) super.findViewById(R.id.s_district);
		s_district.setOnItemSelectedListener(new OnItemSelectedListenerImpl());
		
		//设置内容
		et_phonenumber.setText(bundle.getString("receiverPhone"));
		et_recipient.setText(bundle.getString("receiverName"));
		et_postcode.setText(bundle.getString("addr_code"));
		et_address.setText(bundle.getString("addr"));
		
		
		// Each spinner item is cast to String and compared with addr_zone. If there is no match,
		// or addr_zone is null, the default selection stays. If several items match, the last one
		// wins.
		String addr_zone=bundle.getString("addr_zone");
		for(int i=0;i<s_district.getCount();i++){
			String str=(String) s_district.getItemAtPosition(i);
			if (str.equals(addr_zone)){
				s_district.setSelection(i, true);
			}
		}
		
		btn_back.setOnClickListener(new OnClickListener() { // 返回事件
					@Override
					public void onClick(View v) {
						ActivityCardApplyChangeAddress.this.onBackPressed();
					};
				});

		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard first so the validation toasts and the progress dialog are
				// not covered.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Checks run in this order and only the first failure is reported. The phone is
				// tested for exactly 11 characters without trimming, so ten digits plus a space
				// passes. The postcode is not checked.
				if (et_recipient.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入收件人姓名", Toast.LENGTH_SHORT).show();
				} 
				else if (et_phonenumber.getText().length() != 11) {
					Toast.makeText(getApplicationContext(), "手机号长度错误", Toast.LENGTH_SHORT).show();
				}
				else if (et_address.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入详细地址", Toast.LENGTH_SHORT).show();
				} 
				//保存 收件人 电话 地址,各个区名
				else {
					// The last argument makes the dialog cancelable. Dismissing it does not stop
					// the request, and the handler still shows the result toast.
					progressDialog=ProgressDialog.show(ActivityCardApplyChangeAddress.this, "", "保存中...",true,true);
					uploadAddressModify();					
				}
			}
		});

	}
	
	private class OnItemSelectedListenerImpl implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Province and city come unchanged from the launching bundle, and the zone is the spinner's
	 * current item. Only the recipient, phone, address and postcode are taken from editable
	 * fields.
	 */
	private void uploadAddressModify(){
		String receiver = et_recipient.getText().toString();//姓名
		String phone = et_phonenumber.getText().toString();//电话
		String zone = (String) s_district.getSelectedItem();//三个区
		String address = et_address.getText().toString();//地址
		String zipcode = et_postcode.getText().toString();//邮编
		String province=bundle.getString("addr_prov");//省
		String city=bundle.getString("addr_city"); //市
		
		SoapController.modifyAddress(id,receiver, phone, province,city,zone ,address,zipcode, 1, new RequestListener() {

			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(FAIL);
				e.printStackTrace();
				
			}

			@Override
			public void onComplete(String response) {
				try {
					// A result of 0 counts as success. Any other value, or any exception while
					// parsing, is reported as FAIL.
					int res=SoapResultHandler.analyNormalResult(response);
					if(res==0){
						handler.sendEmptyMessage(SUCCESS);
					}
					else{
						handler.sendEmptyMessage(FAIL);
					}					
					
					} catch (Exception e) {
					handler.sendEmptyMessage(FAIL);
					e.printStackTrace();					
				}
				
			}
		});
	}

	/**
	 * 成功 1 失败 2
	 *<br></br>
	 *@see #SUCCESS,#FAIL
	 */
	public class ModAddrHandler extends Handler {
		/**
		 * SUCCESS attaches an empty result intent with RESULT_OK. The caller receives it only when
		 * this activity finishes, for example through the back button.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SUCCESS:
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				Toast.makeText(getApplicationContext(), "信息修改成功", Toast.LENGTH_SHORT).show();
				Intent returnIntent=new Intent();
				
				ActivityCardApplyChangeAddress.this.setResult(Activity.RESULT_OK, returnIntent);
				
				break;
			case FAIL:
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				Toast.makeText(getApplicationContext(), "信息修改失败", Toast.LENGTH_SHORT).show();
				break;
				
			}
		}
	}

}
