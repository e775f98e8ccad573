/*
 * Lists card styles as rows with a name, a picture and a radio button, and keeps one selection
 * across all rows. The public fields index and id hold the selected row position and its card id.
 * Checking a row's button updates both and redraws the list. Each getView then checks only the
 * button whose position equals index, so at most one row appears selected.
 */
package com.galrazo.carclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.CardChoose;
import com.galrazo.carclub.utils.LogUtils;

import java.util.List;

public class CardListviewAdapter extends BaseAdapter {
	public List<CardChoose> cardlist;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private static final String TAG = CardListviewAdapter.class
			.getCanonicalName();

	public CardListviewAdapter(Context c, List<CardChoose> cardlist) {
		super();
		this.c = c;
		this.cardlist = cardlist;
		this.imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_default_active)
				.showImageForEmptyUri(R.drawable.pic_default_active)
				.showImageOnFail(R.drawable.pic_default_active)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public List<CardChoose> getCardlist() {
		return cardlist;
	}

	public void setCardList(List<CardChoose> cardlist) {
		this.cardlist = cardlist;
	}

	private Context c;
	/**
	 * Row 0 starts selected; id stays -1 until a button fires the checked listener.
	 */
	public int index = 0;
	public int id = -1;

	public class viewHolder {
		private TextView nameTxt;
		public RadioButton selectBtn;
		public ImageView picture;
	}

	@Override
	public int getCount() {
		return cardlist.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < cardlist.size()) {
			return cardlist.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup group) {
		viewHolder holder;
		if (v == null) {
			v = LayoutInflater.from(c).inflate(
					R.layout.activity_card_apply_listview, group, false);
			holder = new viewHolder();
			v.setTag(holder);
		} else {
			holder = (viewHolder) v.getTag();
		}
		holder.nameTxt = (TextView) v.findViewById(R.id.card_species);
		holder.selectBtn = (RadioButton) v.findViewById(R.id.rb_card);
		holder.picture = (ImageView) v.findViewById(R.id.iv_card);
		if (position < cardlist.size()) {
			CardChoose card = cardlist.get(position);
			holder.nameTxt.setText(card.getCard_name());
			// Null or empty picture names show the default drawable without going to the loader.
			if (card.getPic() == null || card.getPic().equals("")) {
				holder.picture.setImageDrawable(c.getResources().getDrawable(R.drawable.pic_default_active));
			} else {
				imageLoader.displayImage(
						MyApp.CardStyleUrl + card.getPic(), holder.picture,
						imageOptions);
				LogUtils.w(TAG, "Card_url|" + card.getPic());
			}
			// The listener is replaced on every bind so that a recycled button reports the
			// position it now shows; pos captures that position for the callback.
			holder.selectBtn
					.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
						int pos = position;

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Only a check, not an uncheck, changes the selection; the redraw then
							// unchecks whichever row matched index before.
							if (isChecked) {
								id = cardlist.get(pos).getId();
								index = pos;
								notifyDataSetChanged();
							}

						}
					});
			// Because the listener is set first, checking the row at index here also fires it when
			// that button was unchecked, so id takes that row's card id as soon as the row is
			// drawn, even without a tap.
			if (index == position) {
				holder.selectBtn.setChecked(true);
			} else {
				holder.selectBtn.setChecked(false);
			}
		}
		return v;
	}
}
