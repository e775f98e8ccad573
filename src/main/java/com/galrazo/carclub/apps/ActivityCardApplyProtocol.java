/*
 * Loads the card application agreement text from the server and shows it. onCreate sets up a
 * title-less layout and a back button, then getProtocolFromServer shows a non-cancelable progress
 * dialog and sends the request. The callback stores the parsed text in the protocol field and
 * posts SUCCESS or ERROR to ProtocolHandler, which fills the text view or shows a toast, and
 * dismisses the dialog in both cases.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

public class ActivityCardApplyProtocol extends Activity {

	private static final String TAG = ActivityCardApplyProtocol.class
			.getCanonicalName();

	// Flag when get message
	private final static int SUCCESS = 11;// 获取协议成功
	private final static int ERROR = 12;// 获取协议失败

	private ProgressDialog progressDialog;
	// Soap request handler
	private Handler handler = new ProtocolHandler();

	private TextView tv_protocol;
	private String protocol;
	// Layout Attributes
	private ImageButton btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because requesting a window feature after the
		// content is added throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_apply_protocol);
		tv_protocol = (TextView) findViewById(R.id.txt_protocol);

		btn_back = (ImageButton) findViewById(R.id.back_cnt);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		getProtocolFromServer();
	}

	private void getProtocolFromServer() {
		// Not cancelable, so the dialog blocks the screen until ProtocolHandler dismisses it.
		progressDialog = ProgressDialog.show(this, "", "正在读取...", true, false);
		SoapController.getCardProtocol(new RequestListener() {
			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(ERROR);
				e.printStackTrace();
			}

			@Override
			public void onComplete(String response) {
				try {
					// The field is written before SUCCESS is posted, so handleMessage reads the
					// parsed text. A parse exception sends ERROR instead.
					protocol = SoapResultHandler
							.analyGetCardProtocolResult(response);
					handler.sendEmptyMessage(SUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		});
	}

	public class ProtocolHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				tv_protocol.setText(protocol);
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
				Toast.makeText(getApplicationContext(), "信息读取失败，请检查网络后重试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
