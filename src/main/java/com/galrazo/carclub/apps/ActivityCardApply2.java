/*
 * Second step of a card application, where the user picks a card style from a list loaded from the
 * server. init creates the handler and adapter and then calls getDataFromServer, whose network
 * callbacks post SUCCESS, FAIL or ERROR codes to mhandler so that all view updates happen on the
 * UI thread. The next button sends the chosen card id and the carried-over form fields to
 * ActivityCardApply3 with request code 2. Edits returned from that screen with result code 3 are
 * merged into the same bundle. The back button hands the highlighted row back to
 * ActivityCardApply1 as result code 2, and an ACTION_FINISH_ORDER broadcast closes the screen.
 */
package com.galrazo.carclub.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.CardListviewAdapter;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.CardChoose;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

import java.util.ArrayList;

public class ActivityCardApply2 extends Activity {

	/**
	 * These are fields, not locals, so that details returned by step three in onActivityResult are
	 * written into the same bundle that the next button sends.
	 */
	public Bundle bundle2 = new Bundle();
	/**
	 * Reused on every next click; onActivityResult re-puts the updated bundle into this intent, so
	 * a second launch carries the edited details.
	 */
	public Intent intent = new Intent();
	public Bundle bundle = new Bundle();

	private Bundle extras = new Bundle();

	private ImageButton btn_back;
	private Button bt_apply_next;
	private MyBroadCastReceiver myBroadCastReceiver;

	/**
	 * Row index of the previously chosen style; the SUCCESS branch copies it into adapter.index to
	 * highlight that row again.
	 */
	private int c_position = 0;
	private ListView radioButtonList;
	private Handler mhandler;
	private CardListviewAdapter adapter;
	private ArrayList<CardChoose> cardList;
	private ProgressDialog progressDialog;
	private int sp_position;// 下拉列表的位置
	private String recipient;// 收件人
	private String phone; // 手机
	private String postcode;// 邮编
	private String address; // 详细地址
	private int cardid;
	private static final String TAG = ActivityCardApply2.class.getCanonicalName();

	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	private static final int FINISH = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_apply_2);
		onRegist();

		// Requires the launching intent to carry extras, since every field below is read from them
		// without a null check.
		extras = this.getIntent().getExtras();
		c_position = extras.getInt("c_position");// 得到样式位置
		recipient = extras.getString("recipient");
		phone = extras.getString("phone");
		postcode = extras.getString("postcode");
		sp_position = extras.getInt("sp_position");
		address = extras.getString("address");
		final String phoneNumberText = extras.getString("et_phonenumber");
		final String carNumberText = extras.getString("et_carnumber");

		btn_back = (ImageButton) this.findViewById(R.id.back_cnt);
		bt_apply_next = (Button) findViewById(R.id.bt_cardapply_next);
		bt_apply_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An id of -1 on the adapter is treated as no style chosen, so the user stays here
				// until a row is clicked.
				if (adapter.id == -1) {
					Toast.makeText(ActivityCardApply2.this, "请选择样式", Toast.LENGTH_SHORT).show();
				} else {
					intent.setClass(ActivityCardApply2.this, ActivityCardApply3.class);
					bundle.putString("et_phonenumber", phoneNumberText);
					bundle.putString("et_carnumber", carNumberText);					
					bundle.putInt("card_id", adapter.id);
					bundle.putInt("c_position", c_position);
					bundle.putString("recipient", recipient);
					bundle.putString("phone", phone);
					bundle.putString("postcode", postcode);
					bundle.putInt("sp_position", sp_position);
					bundle.putString("address", address);
					intent.putExtras(bundle);
					// Request code 2 is the only code onActivityResult acts on.
					startActivityForResult(intent, 2);
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent int_2to1 = new Intent();
				Bundle apply2 = new Bundle();
				int_2to1.setClass(ActivityCardApply2.this, ActivityCardApply1.class);
				// Sends the currently highlighted row rather than the incoming c_position, so step
				// one receives the latest choice.
				apply2.putInt("c_position", adapter.index);
				apply2.putString("recipient", recipient);
				apply2.putString("phone", phone);
				apply2.putString("postcode", postcode);
				apply2.putInt("sp_position", sp_position);
				apply2.putString("address", address);

				int_2to1.putExtras(apply2);
				// The result must be set before onBackPressed finishes the activity, or step one
				// would not receive it.
				ActivityCardApply2.this.setResult(2, int_2to1);
				ActivityCardApply2.this.onBackPressed();
			}
		});

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		if (2 != requestCode) {
			;
		} else if (3 == resultCode) {
			bundle2 = data.getExtras();
			recipient = bundle2.getString("recipient");
			bundle.putString("recipient", recipient);
			phone = bundle2.getString("phone");
			bundle.putString("phone", phone);
			postcode = bundle2.getString("postcode");
			bundle.putString("postcode", postcode);
			sp_position = bundle2.getInt("sp_position");
			bundle.putInt("sp_position", sp_position);
			address = bundle2.getString("address");
			bundle.putString("address", address);
			// putExtras merges the bundle into the intent, so the phone and car-number entries
			// written by the next button are kept while the address fields are replaced.
			intent.putExtras(bundle);			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("HandlerLeak")
	private void init() {
		cardList = new ArrayList<CardChoose>();
		radioButtonList = (ListView) this.findViewById(R.id.lv_radbtn);
		// Created on the main thread, so handleMessage runs there even when the request callbacks
		// arrive on another thread.
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS:
					// The adapter is attached only after cardList has been filled, and index
					// restores the earlier highlight, for example row 2 when step one sent
					// c_position 2.
					radioButtonList.setAdapter(adapter);
					adapter.index = c_position;
					adapter.notifyDataSetChanged();
					// Row clicks are enabled only after a successful load, so no selection can be
					// made against an empty list.
					radioButtonList.setOnItemClickListener(new myOnItemClickListener());
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				case ERROR:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(ActivityCardApply2.this, "信息获取失败,请检查网络连接", Toast.LENGTH_SHORT).show();
					break;
				case FAIL:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(ActivityCardApply2.this, "信息获取失败", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		// The adapter holds the same cardList instance that onComplete fills with addAll, so
		// notifyDataSetChanged is enough to show the rows.
		adapter = new CardListviewAdapter(this, cardList);

		// Called last because the callbacks use both mhandler and adapter.
		getDataFromServer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration made in onRegist during onCreate.
		unregisterReceiver(myBroadCastReceiver);
		super.onDestroy();
	}

	// 从服务器获取数据
	public void getDataFromServer() {
		// Shown as indeterminate and not cancelable; it is dismissed only by the handler branches.
		progressDialog = ProgressDialog.show(this, "", "正在读取...", true, false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		SoapController.getCardStyles(new RequestListener() {

			@Override
			public void onError(BaseException e) {
				mhandler.sendEmptyMessage(ERROR);
			}

			@Override
			public void onComplete(String response) {
				try {
					ArrayList<CardChoose> clist = SoapResultHandler.getCardStyleResult(response);

					// A parsed but empty list is reported as FAIL, while a parse exception is
					// reported as ERROR.
					if (clist.size() > 0) {
						cardList.addAll(clist);
						mhandler.sendEmptyMessage(SUCCESS);
					} else {
						mhandler.sendEmptyMessage(FAIL);
					}
				} catch (BaseException e) {
					mhandler.sendEmptyMessage(ERROR);
				}
			}
		});
	}

	/**
	 * list监听
	 */
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (cardList.size() > 0) {
				CardChoose card = cardList.get(position);
				// id is what the next button forwards as card_id, and index drives the highlighted
				// row.
				adapter.id = card.getId();// 获取id
				adapter.index = position;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 对消息的注册
	 */
	private void onRegist() {
		myBroadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_FINISH_ORDER);
		registerReceiver(myBroadCastReceiver, filter);
	}

	/**
	 * 接收广播对象类
	 */
	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Lets a later step close this screen once the order is finished.
			if (intent.getAction().equals(MyApp.ACTION_FINISH_ORDER)) {
				ActivityCardApply2.this.finish();
			}
		}

	}
}
