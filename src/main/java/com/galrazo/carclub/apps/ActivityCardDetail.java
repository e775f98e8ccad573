/*
 * Shows one card order, identified by the "oid" intent extra, and lets the user cancel it or open
 * screens that edit its card style or delivery address. When the user is logged in,
 * getOrderDetailFromServer asks SoapController for the order and parses the reply into a Bundle.
 * That Bundle travels in a Message to CardDetailHandler, which fills the views and shows or hides
 * the edit, cancel and shipping controls by orderStatus. The handler keeps that Bundle and
 * forwards it to both edit screens, and a RESULT_OK from either one triggers a fresh fetch. A
 * confirmed cancel calls cancelOrder; on success it broadcasts an order-update action and closes
 * the screen.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.login.LoginControler;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

public class ActivityCardDetail extends Activity {

	/**
	 * Built with the activity, so handleMessage runs on the thread that created it; the network
	 * callbacks only post message codes here and never touch views themselves.
	 */
	private Handler handler = new CardDetailHandler();
	private ProgressDialog progressDialog;
	/**
	 * Message codes read by CardDetailHandler; the four values must stay distinct from each other.
	 */
	private static final int GETORDERDETAIL_SUCCESS = 1;
	private static final int GETORDERDETAIL_FAIL = 2;
	private static final int CANCELORDER_SUCCESS = 3;
	private static final int CANCELORDER_FAIL = 4;
	
	/**
	 * One request code serves both edit screens, so onActivityResult reloads no matter which of
	 * them returned.
	 */
	private static final int EDIT = 1;
	
	/**
	 * Stays -1 when the intent has no "oid" extra; that -1 is then shown as the order number and
	 * sent in both requests.
	 */
	private int id = -1;
	
	private ImageButton btn_back;
	private Button btn_cancelled;

	private TextView tv_cstyle_modify, tv_reinfo_modify, cardtype, receiptaddr, receiptname, tv_shipinfo, 
				txt_mailname, txt_mailnum;
	private TextView tv_time, tv_orderstatus, tv_ordernum;
	
	private ImageView iv_cardtype;
	
	private Button btn_mailtrace;
	private RelativeLayout rl_shipinfo;
	
	/**
	 * Holds the detail Bundle from the last successful load; it is null until the handler's first
	 * GETORDERDETAIL_SUCCESS and is copied into the intents for both edit screens.
	 */
	Bundle bundle = null;
	
	private DisplayImageOptions options;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_detail);
		
		Intent itent = getIntent();
		if(itent != null){
			id = itent.getIntExtra("oid", -1);
		}
		// Failed image loads show the default drawable, and images are cached in memory and on
		// disk; RGB_565 uses 2 bytes per pixel where ARGB_8888 uses 4.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.pic_default_active)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		btn_back = (ImageButton)findViewById(R.id.back_cnt);
		btn_cancelled = (Button) findViewById(R.id.bt_cancelorder);
		
		tv_cstyle_modify = (TextView)findViewById(R.id.tv_cstyle_modify);
		tv_reinfo_modify = (TextView)findViewById(R.id.tv_reinfo_modify);
		tv_time = (TextView)findViewById(R.id.tv_time);
		tv_orderstatus = (TextView)findViewById(R.id.tv_orderstatus);
		tv_ordernum = (TextView)findViewById(R.id.tv_ordernum);
		cardtype = (TextView)findViewById(R.id.cardtype);
		iv_cardtype = (ImageView)findViewById(R.id.iv_cardtype);
		receiptaddr = (TextView)findViewById(R.id.receiptaddr);
		receiptname = (TextView)findViewById(R.id.receiptname);
		tv_shipinfo = (TextView)findViewById(R.id.tv_shipinfo);
		txt_mailname = (TextView)findViewById(R.id.txt_mailname);
		txt_mailnum = (TextView)findViewById(R.id.txt_mailnum);
		btn_mailtrace = (Button)findViewById(R.id.btn_mailtrace);
		rl_shipinfo = (RelativeLayout)findViewById(R.id.rl_shipinfo);
		// Shows the id before any data arrives, e.g. "-1" when the extra was absent.
		tv_ordernum.setText("" + id);
		// Without a login nothing is fetched and no dialog is shown, so the views keep their
		// layout defaults; the dialog is cancelable, so the handler null-checks it before
		// dismissing.
		if(LoginControler.checkIsElggLogin()){
			progressDialog = ProgressDialog.show(this, "", "读取中...", true, true);
			getOrderDetailFromServer();
		}
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Cancelling needs confirmation through a dialog; only the positive button calls
		// cancelOrder.
		btn_cancelled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCardDetail.this);
				builder.setTitle("您确定取消订单吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelOrder();
					}
				});
				// The negative button needs no code because the dialog closes itself on either
				// button.
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
					
			}
		});	
		
		// Opens the card-style editor with the order id plus every field of the loaded detail
		// Bundle.
		tv_cstyle_modify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("oid", id);
				intent.putExtras(bundle);
				intent.setClass(ActivityCardDetail.this, ActivityCardApplyChangeType.class);
				startActivityForResult(intent, EDIT);
			}
		});
		
		tv_reinfo_modify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("oid", id);
				intent.putExtras(bundle);
				intent.setClass(ActivityCardDetail.this, ActivityCardApplyChangeAddress.class);
				startActivityForResult(intent, EDIT);
			}
		});
	}
	
	/**
	 * Both failure paths, a request error and an exception while parsing, send
	 * GETORDERDETAIL_FAIL, so the progress dialog is dismissed either way.
	 */
	private void getOrderDetailFromServer(){
		SoapController.getOrderDetail(id, new RequestListener() {
				
				@Override
				public void onError(BaseException e) {
					handler.sendEmptyMessage(GETORDERDETAIL_FAIL);
					e.printStackTrace();
				}
			
				@Override
				public void onComplete(String response) {
					try {
						// This local Bundle shadows the field; the field is set only in the
						// handler, on the thread that owns the views.
						Bundle bundle = SoapResultHandler.analyGetOrderDetailResult(response);
						Message msg = new Message();
						msg.setData(bundle);
						msg.what = GETORDERDETAIL_SUCCESS;
						handler.sendMessage(msg);
					} catch (Exception e) {
						handler.sendEmptyMessage(GETORDERDETAIL_FAIL);
						e.printStackTrace();
					}
				}
			});
	}
	
	/**
	 * A parsed result of 0 counts as success; any other value, a request error or a parse
	 * exception sends CANCELORDER_FAIL.
	 */
	private void cancelOrder(){
		SoapController.cancelOrder(id, new RequestListener() {
			
			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(CANCELORDER_FAIL);
				e.printStackTrace();
			}
		
			@Override
			public void onComplete(String response) {
				try {
					int res = SoapResultHandler.analyNormalResult(response);
					if(res == 0){
						handler.sendEmptyMessage(CANCELORDER_SUCCESS);
					}else{
						handler.sendEmptyMessage(CANCELORDER_FAIL);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(CANCELORDER_FAIL);
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Turns the message codes posted by the network callbacks into view updates, toasts and
	 * navigation.
	 */
	public class CardDetailHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case GETORDERDETAIL_SUCCESS:
				// Saved so the edit screens can be given the current order data.
				bundle = msg.getData();
				bundle.getInt("cid");
				bundle.getInt("cardType");
				String cardName = bundle.getString("cardName");
				String carpicUrl = bundle.getString("carpicUrl");
				String receiverName = bundle.getString("receiverName");
				String receiverPhone = bundle.getString("receiverPhone");
				String addr_prov = bundle.getString("addr_prov");
				String addr_city = bundle.getString("addr_city");
				String addr_zone = bundle.getString("addr_zone");
				String addr = bundle.getString("addr");
				String addr_code = bundle.getString("addr_code");
				String orderTime = bundle.getString("orderTime");
				int orderStatus = bundle.getInt("orderStatus");
				
				final String mailcomnum = bundle.getString("mailcomnum");
				final String mail_com = bundle.getString("mail_com");
				final String mail_num = bundle.getString("mail_num");
				tv_time.setText(orderTime);
				
				// Status 0 (submitted) and 3 (information needs changes) show both edit links and
				// the cancel button; 1 (cancelled) and 2 (stocked) hide them; 4 (shipped) shows
				// the shipping panel. An unknown status leaves these views as they were.
				switch (orderStatus) {
				//已提交
				case 0:
					tv_orderstatus.setText("已提交");
					tv_orderstatus.setTextColor(getResources().getColor(R.color.blue_color_light));
					tv_reinfo_modify.setVisibility(View.VISIBLE);
					tv_cstyle_modify.setVisibility(View.VISIBLE);
					rl_shipinfo.setVisibility(View.GONE);
					tv_shipinfo.setText("未发货");
					btn_cancelled.setVisibility(View.VISIBLE);
					break;
				//已取消
				case 1:
					tv_orderstatus.setText("已取消");
					tv_orderstatus.setTextColor(getResources().getColor(R.color.grey_color));
					tv_reinfo_modify.setVisibility(View.GONE);
					tv_cstyle_modify.setVisibility(View.GONE);
					rl_shipinfo.setVisibility(View.GONE);
					tv_shipinfo.setText("未发货");
					btn_cancelled.setVisibility(View.GONE);
					break;
				//已备货
				case 2:
					tv_orderstatus.setText("已备货");
					tv_orderstatus.setTextColor(getResources().getColor(R.color.blue_color_light));
					tv_reinfo_modify.setVisibility(View.GONE);
					tv_cstyle_modify.setVisibility(View.GONE);
					rl_shipinfo.setVisibility(View.GONE);
					tv_shipinfo.setText("未发货");
					btn_cancelled.setVisibility(View.GONE);
					break;

				case 3:
					tv_orderstatus.setText("信息需修改");
					tv_orderstatus.setTextColor(getResources().getColor(R.color.red_color));
					tv_reinfo_modify.setVisibility(View.VISIBLE);
					tv_cstyle_modify.setVisibility(View.VISIBLE);
					rl_shipinfo.setVisibility(View.GONE);
					tv_shipinfo.setText("未发货");
					btn_cancelled.setVisibility(View.VISIBLE);
					break;
				//已发货
				case 4:
					tv_orderstatus.setText("已发货");
					tv_orderstatus.setTextColor(getResources().getColor(R.color.black_color));
					tv_reinfo_modify.setVisibility(View.GONE);
					tv_cstyle_modify.setVisibility(View.GONE);
					rl_shipinfo.setVisibility(View.VISIBLE);
					tv_shipinfo.setText("已发货");
					txt_mailnum.setText(mail_num);
					txt_mailname.setText(mail_com);
					btn_cancelled.setVisibility(View.GONE);
					// The tracking listener is attached only for status 4, the one case in which
					// the shipping panel is visible.
					btn_mailtrace.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();        
							intent.setAction("android.intent.action.VIEW");
							// The tracking page address carries the carrier code (mailcomnum) and
							// the waybill number; these are final locals so the listener can
							// capture them.
							Uri content_url = Uri.parse("http://m.kuaidi100.com/index_all.html?type=" + mailcomnum + "&postid=" + mail_num);
							intent.setData(content_url);
							startActivity(intent);
						}
					});
					
					break;
				default:break;
				}
				
				
				cardtype.setText(cardName);
				
				// The image URL is MyApp.CardStyleUrl followed by the relative picture path from
				// the response.
				ImageLoader.getInstance().displayImage(MyApp.CardStyleUrl + carpicUrl, iv_cardtype, options);
				
				// With province "A", city "B", zone "C", street "D" and postcode "100000", this
				// shows "A-B-C D 100000".
				receiptaddr.setText(addr_prov + "-" + addr_city + "-" + addr_zone + " " + addr + " " + addr_code);
				receiptname.setText(receiverName + " " + receiverPhone );
				
				// Dismissed and nulled so a later message does not dismiss the same dialog again.
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				break;
			case GETORDERDETAIL_FAIL:
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getApplicationContext(), "信息获取失败", Toast.LENGTH_SHORT).show();
				break;
			case CANCELORDER_SUCCESS:
				Toast.makeText(getApplicationContext(), "订单取消成功", Toast.LENGTH_SHORT).show();
				// Notifies receivers registered for MyApp.ACTION_UPDATE_USER_ORDER that this order
				// changed before the screen closes.
				sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USER_ORDER));
				
				finish();
				break;
			case CANCELORDER_FAIL:
				Toast.makeText(getApplicationContext(), "订单取消失败", Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an EDIT request that returns RESULT_OK reloads; a cancelled edit keeps the data
		// already shown.
		switch (requestCode) {
		case EDIT:
			if(resultCode == RESULT_OK){
				progressDialog = ProgressDialog.show(this, "", "读取中...", true, true);
				getOrderDetailFromServer();
			}
		}
	}
}
