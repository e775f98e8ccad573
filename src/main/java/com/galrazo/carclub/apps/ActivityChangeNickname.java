/*
 * Edits a nickname: the old one comes in as the "old_nickname" extra, and a non-empty new one is
 * returned under "nickname" with RESULT_OK before the screen closes.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrazo.carclub.R;

public class ActivityChangeNickname extends Activity {
    private EditText editName;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nickname);
        TextView tv_Title = (TextView) findViewById(R.id.tv_title);
        tv_Title.setText("更改昵称");
        String oldNickname = getIntent().getStringExtra("old_nickname");
        editName = (EditText) findViewById(R.id.ed_nickname);
        confirmButton = (Button) findViewById(R.id.bt_confirm);
        editName.setText(oldNickname);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String content = editName.getText().toString();
                // TextUtils.isEmpty rejects only null or zero-length text, so a single space " "
                // is still accepted and returned.
                if (!TextUtils.isEmpty(content)) {
                    intent.putExtra("nickname", content);
                    // Setting the result before finish is what delivers the nickname to the
                    // caller.
                    ActivityChangeNickname.this.setResult(RESULT_OK, intent);
                    ActivityChangeNickname.this.finish();
                }else{
                    Toast.makeText(ActivityChangeNickname.this, "无效的昵称，请重新填写", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View so a layout click handler can call it; leaving this way sets no result, so the
     * caller receives RESULT_CANCELED.
     */
    public void back(View v) {
        onBackPressed();
    }
}
