/*
 * Shows the score rules text, which is fetched from the server as soon as the screen is created. A
 * cancelable progress dialog appears while SoapController fetches the text asynchronously. The
 * listener stores the parsed text in rule and then posts a message. ScoreRuleHandler either
 * displays the text or shows an error toast, and it dismisses the dialog in both cases.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;
import com.galrazo.carclub.core.BaseException;
import com.galrazo.carclub.soap.SoapController;
import com.galrazo.carclub.soap.SoapResultHandler;
import com.galrazo.carclub.utils.net.RequestListener;

public class ActivityScoreRule extends Activity {

	private static final int GETSCORERULE_SUCCESS = 11;
	private static final int GETSCORERULE_ERROR = 12;

	private TextView tv_rule;
	private ImageButton back_cnt;
	private ProgressDialog progressDialog;
	/**
	 * Created along with the activity on the main thread, so the view and dialog updates happen in
	 * handleMessage rather than in the listener.
	 */
	private Handler handler = new ScoreRuleHandler();
	
	/**
	 * Set by the listener before GETSCORERULE_SUCCESS is sent, so the handler finds the parsed
	 * text when that message arrives.
	 */
	private String rule;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_score_rule);
		tv_rule = (TextView) findViewById(R.id.txt_rule);
		back_cnt = (ImageButton) findViewById(R.id.back_cnt);

		back_cnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		getScoreRuleFromServer();
	}

	private void getScoreRuleFromServer() {
		// Indeterminate and cancelable, so a back press can close it while the request is still
		// running.
		progressDialog = ProgressDialog.show(this, "", "正在读取...", true, true);

		SoapController.getScoreRule(new RequestListener() {
			@Override
			public void onError(BaseException e) {
				handler.sendEmptyMessage(GETSCORERULE_ERROR);
				e.printStackTrace();
			}

			@Override
			public void onComplete(String response) {
				// Any exception from parsing, not only BaseException, is reported as an error.
				try {
					rule = SoapResultHandler.analyGetScoreRuleResult(response);
					handler.sendEmptyMessage(GETSCORERULE_SUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(GETSCORERULE_ERROR);
					e.printStackTrace();
				}

			}
		});
	}

	public class ScoreRuleHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case GETSCORERULE_SUCCESS:
				tv_rule.setText(rule);
				// Nulling the reference after dismissing keeps a later message from dismissing the
				// same dialog again.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;

			case GETSCORERULE_ERROR:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getApplicationContext(), "信息读取失败，请检查网络后重试", Toast.LENGTH_SHORT).show();

				break;

			}

		}

	}

}
