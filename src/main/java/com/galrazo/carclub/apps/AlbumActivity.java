/*
 * Lists media folders on the device and lets the user pick one. The "showType" intent extra
 * selects the title (0 gives 相册, any other value 媒体库) and is passed to both the adapter and
 * MediaListGetter. refreshData reads the folders on a background thread, then replaces dataList's
 * contents and notifies the adapter. A tap opens PhotoPickupActivity with the chosen folder and
 * finishes this screen.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.AlbumListAdapter;
import com.galrazo.carclub.model.MediaFolderEntity;
import com.galrazo.carclub.utils.MediaListGetter;

import java.io.Serializable;
import java.util.ArrayList;

public class AlbumActivity extends Activity {
	
	private ImageButton cancelButton;
	private ListView albumList;
	private AlbumListAdapter albumListAdapter;
	private ArrayList<MediaFolderEntity> dataList = new ArrayList<MediaFolderEntity>();
	
	private MediaListGetter getter;
	private int showType = 0;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		init();
		
	}
	
	private void init() {
		showType = getIntent().getIntExtra("showType", 0);
		title = (TextView) findViewById(R.id.title);
		if(showType==0) {
			title.setText("相册");
		} else {
			title.setText("媒体库");
		}
		cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		albumList = (ListView) findViewById(R.id.album_list);
		// The adapter keeps dataList itself, so refreshData fills that same list instead of
		// assigning a new one.
		albumListAdapter = new AlbumListAdapter(this, albumList, dataList, getContentResolver(), showType);
		albumList.setAdapter(albumListAdapter);
		refreshData();
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlbumActivity.this.finish();
			}
		});
		
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores taps whose position has no matching folder in dataList.
				if(dataList!=null && dataList.size()>position) {
					Intent intent = new Intent(AlbumActivity.this, PhotoPickupActivity.class);
					// REORDER_TO_FRONT brings an existing PhotoPickupActivity in the task to the
					// front instead of starting another one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The cast selects the Serializable putExtra overload, so MediaFolderEntity
					// must be Serializable at run time.
					intent.putExtra("imgFolder", (Serializable) dataList.get(position));
					AlbumActivity.this.startActivity(intent);
					AlbumActivity.this.finish();
				}
			}
			
		});
	}
	
	private void refreshData() {
		new AsyncTask<Void, Void, ArrayList<MediaFolderEntity>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected ArrayList<MediaFolderEntity> doInBackground(
					Void... params) {
				getter = new MediaListGetter(getContentResolver());
				return getter.getAlbums(showType);
			}
			
			@Override
			protected void onPostExecute(ArrayList<MediaFolderEntity> tmpList) {
				// Skips the update if the screen is already finishing when the background load
				// returns.
				if(AlbumActivity.this==null || AlbumActivity.this.isFinishing()) {
					return;
				}
				// Clears and refills the shared list so notifyDataSetChanged shows exactly the new
				// folders.
				dataList.clear();
				dataList.addAll(tmpList);
				albumListAdapter.notifyDataSetChanged();
			}
			
		}.execute();
	}
	
	@Override
	public void onBackPressed(){
		this.finish();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the adapter release its hold on the ListView once the activity is destroyed.
		albumListAdapter.releaseListView();
	}
	
	
}
