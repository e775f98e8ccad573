/*
 * Shows car brands as rows with a logo and a type name, drawn from a list passed in at
 * construction or through setbrandlist. getView recycles rows through a holder. Logos come from
 * the shared image loader at MyApp.CarLogoUrl plus the brand's logo name, with the app logo as the
 * fallback.
 */
package com.galrazo.carclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.CarBrand;
import com.galrazo.carclub.utils.LogUtils;

import java.util.List;

public class BrandListAdapter extends BaseAdapter {
	private List<CarBrand> brandlist;
	private Context context;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private static final String TAG = BrandListAdapter.class.getCanonicalName();

	public BrandListAdapter(Context context, List<CarBrand> brandlist) {
		super();
		this.context = context;
		// The list is kept by reference rather than copied, so changes the caller makes to it
		// appear on the next redraw.
		this.brandlist = brandlist;
		this.imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_logo)
				.showImageForEmptyUri(R.drawable.app_logo)
				.showImageOnFail(R.drawable.app_logo).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	public List<CarBrand> getbrandlist() {
		return brandlist;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the view shows the new data only
	 * once something else triggers a redraw.
	 */
	public void setbrandlist(List<CarBrand> brandlist) {
		this.brandlist = brandlist;
	}

	@Override
	public int getCount() {
		return brandlist.size();
	}

	@Override
	public Object getItem(int position) {

		// Positions past the end give null rather than an exception.
		if (position < brandlist.size()) {
			return brandlist.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		BrandHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.brand_list_item, parent, false);
			holder = new BrandHolder();
			view.setTag(holder);
		} else {
			holder = (BrandHolder) view.getTag();
		}
		holder.iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		holder.tv_txt = (TextView) view.findViewById(R.id.tv_txt);
		if (position < brandlist.size()) {
			CarBrand brand = brandlist.get(position);
			holder.tv_txt.setText(brand.getCartype());
			// Null or empty logo names skip the loader and set the app logo directly.
			if (brand.getCarlogo() == null || brand.getCarlogo().equals("")) {
				holder.iv_pic.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.app_logo));
			} else {
				imageLoader.displayImage(
						MyApp.CarLogoUrl + brand.getCarlogo(), holder.iv_pic,
						imageOptions);
				LogUtils.w(TAG, "CarLogo_url|" + MyApp.CarLogoUrl
						+ brand.getCarlogo());
			}
		}
		return view;
	}

	private class BrandHolder {
		private ImageView iv_pic;
		private TextView tv_txt;
	}
}
