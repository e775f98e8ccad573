/*
 * An AlertDialog that shows the active_filter_dailog layout and passes its four TextViews to
 * callers through getters, so the screen that opens it can attach click handlers or change their
 * text. The views are looked up in onCreate, which the platform runs when the dialog is first
 * shown, so every getter returns null before then.
 */
package com.galrazo.carclub.model;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.galrazo.carclub.R;

public class ActiveFilterDialog extends AlertDialog {

	private TextView txt_all;
	private TextView txt_notstart;
	private TextView txt_start;
	private TextView txt_end;
	public ActiveFilterDialog(Context context, int theme) {
		super(context, theme);
	}

	public ActiveFilterDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up the four views inside it.
		setContentView(R.layout.active_filter_dailog);
		init();
	}

	private void init() {
		txt_all=(TextView) this.findViewById(R.id.txt_all);
		txt_notstart=(TextView) this.findViewById(R.id.txt_notstart);
		txt_start=(TextView) this.findViewById(R.id.txt_start);
		txt_end=(TextView) this.findViewById(R.id.txt_end);
		
	}

	public TextView getTxt_all() {
		return txt_all;
	}

	/**
	 * Setters only swap the stored reference; the view shown in the dialog stays the same.
	 */
	public void setTxt_all(TextView txt_all) {
		this.txt_all = txt_all;
	}

	public TextView getTxt_notstart() {
		return txt_notstart;
	}

	public void setTxt_notstart(TextView txt_notstart) {
		this.txt_notstart = txt_notstart;
	}

	public TextView getTxt_start() {
		return txt_start;
	}

	public void setTxt_start(TextView txt_start) {
		this.txt_start = txt_start;
	}

	public TextView getTxt_end() {
		return txt_end;
	}

	public void setTxt_end(TextView txt_end) {
		this.txt_end = txt_end;
	}

}
