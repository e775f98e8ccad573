package com.galrazo.carclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrazo.carclub.R;
import com.galrazo.carclub.model.CarModel;

import java.util.ArrayList;

/**
 * Shows the models of one brand as rows with the model name ("parent-type", the same text the
 * list returns on a tap) and the car factory.
 */
public class ModelListAdapter extends BaseAdapter {
	private ArrayList<CarModel> modellist;
	private Context context;

	public ModelListAdapter(Context context, ArrayList<CarModel> modellist) {
		super();
		this.context = context;
		// Holds the caller's list by reference, so outside edits appear after the next
		// notifyDataSetChanged.
		this.modellist = modellist;
	}

	@Override
	public int getCount() {
		return modellist.size();
	}

	@Override
	public Object getItem(int position) {
		return modellist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ModelHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.model_list_item, parent, false);
			holder = new ModelHolder();
			holder.tv_txt = (TextView) view.findViewById(R.id.tv_txt);
			holder.tv_factory = (TextView) view.findViewById(R.id.tv_factory);
			view.setTag(holder);
		} else {
			holder = (ModelHolder) view.getTag();
		}
		CarModel model = modellist.get(position);
		holder.tv_txt.setText(model.getParentname() + "-" + model.getTypename());
		holder.tv_factory.setText(model.getCarfactory());
		return view;
	}

	private class ModelHolder {
		private TextView tv_txt;
		private TextView tv_factory;
	}
}
