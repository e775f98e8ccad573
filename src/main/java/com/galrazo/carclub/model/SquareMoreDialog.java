/*
 * AlertDialog subclass that shows the square_more_dialog layout with share, copy and delete text
 * items and two plain views. All five are looked up in onCreate and handed out by getters for the
 * caller to wire up; before the dialog is created every getter returns null.
 */
package com.galrazo.carclub.model;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galrazo.carclub.R;

public class SquareMoreDialog extends AlertDialog {
	private TextView txt_share;
	private TextView txt_copy;
	private TextView txt_delete;
	private View view01;
	private View view02;

	public SquareMoreDialog(Context context, int theme) {
		super(context, theme);
	}

	public SquareMoreDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content must be set first so that init's findViewById calls can find the views.
		this.setContentView(R.layout.square_more_dialog);
		init();
	}

	private void init() {
		txt_share = (TextView) findViewById(R.id.txt_share);
		txt_copy = (TextView) findViewById(R.id.txt_copy);
		txt_delete = (TextView) findViewById(R.id.txt_delete);
		// Kept as plain View, so no cast is needed and any view type under these ids works.
		view01=findViewById(R.id.view01);
		view02=findViewById(R.id.view02);
	}

	public TextView getTxt_share() {
		return txt_share;
	}

	/**
	 * Setters change only the field, not what the dialog displays.
	 */
	public void setTxt_share(TextView txt_share) {
		this.txt_share = txt_share;
	}

	public TextView getTxt_copy() {
		return txt_copy;
	}

	public void setTxt_copy(TextView txt_copy) {
		this.txt_copy = txt_copy;
	}

	public TextView getTxt_delete() {
		return txt_delete;
	}

	public void setTxt_delete(TextView txt_delete) {
		this.txt_delete = txt_delete;
	}

	public View getView01() {
		return view01;
	}

	public void setView01(View view01) {
		this.view01 = view01;
	}

	public View getView02() {
		return view02;
	}

	public void setView02(View view02) {
		this.view02 = view02;
	}
	
}
