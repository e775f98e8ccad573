/*
 * Lets the user pick up to nine images from one media folder, or take a photo with the camera, and
 * returns the choice to the caller as a parcelable list under "dataList". onCreate must run
 * initData, then init, then initListener: initData reads the mode, the preselected list and the
 * folder from the intent, init builds the grid adapter and starts the background load, and
 * initListener wires the adapter callbacks and buttons. Selection state lives in three places that
 * removePath keeps in step: selectedDataList, the thumbnail strip in selectedImageLayout, and
 * hashMap from path to strip view. A new intent swaps the folder and reloads the grid but keeps
 * the selection.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrazo.carclub.R;
import com.galrazo.carclub.adapter.GalleryGridViewAdapter;
import com.galrazo.carclub.model.MediaEntity;
import com.galrazo.carclub.model.MediaFolderEntity;
import com.galrazo.carclub.utils.DateTimeUtils;
import com.galrazo.carclub.utils.MediaListGetter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 媒体库选择
 */
public class PhotoPickupActivity extends Activity {

    private ImageButton btn_album,btn_media,btn_cancel;

    private GridView gridView;

    private GalleryGridViewAdapter gridImageAdapter;

    // 底部布局
    private RelativeLayout bottomLayout;
    private Button btn_ok;

    // 选择条目
    private LinearLayout selectedImageLayout;

    private MediaListGetter getter;
    /**
     * Grid contents: initDataList resets it to one empty MediaEntity and refreshData appends the
     * loaded folder after it, so loaded items start at index 1.
     */
    private ArrayList<MediaEntity> dataList = new ArrayList<MediaEntity>();
    /**
     * The same list object is passed to the grid adapter and returned on confirm; it is filled
     * from the intent only when showType is 0, and otherwise starts empty.
     */
    private ArrayList<MediaEntity> selectedDataList;
    private ContentResolver mContentResolver;
    private MediaFolderEntity imgFolder;
    /**
     * Maps a media path to its view in the selected-image strip; containsKey on this map is the
     * test for whether a path is currently selected.
     */
    private HashMap<String, View> hashMap = new HashMap<String, View>();
    /**
     * Mode from the intent extra: 0 turns on multi-selection with the bottom bar, and 2 makes the
     * default folder use storage type 3 instead of 1.
     */
    private int showType = 0;

    private ImageLoader imageLoader;
    private DisplayImageOptions mDisplayImageOptions;

    // 横向
    private HorizontalScrollView scrollview;

    private String defaultMediaPath;
    /**
     * Target file of the last camera launch, read back in onActivityResult to add the captured
     * photo.
     */
    private File picFile;

    /**
     * Used both as the default folder's name and as the camera save directory under DCIM.
     */
    private String defaultMediaFolder = "Camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pickup);
        initData();
        init();
        initListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike initData this rereads only the folder, not showType or the preselected list, so
        // the mode and current selection carry over; with no folder extra it falls back to the
        // camera folder.
        imgFolder = (MediaFolderEntity) intent
                .getSerializableExtra("imgFolder");
        if (imgFolder == null) {
            int folderType = 1;
            if (showType == 2) {
                folderType = 3;
            }
            imgFolder = new MediaFolderEntity(folderType,
                    defaultMediaFolder, MediaListGetter.CAMERA_IMAGE_BUCKET_ID);
        }
        // The grid is reset to its placeholder and redrawn before the reload starts, so items of
        // the previous folder vanish at once; refreshData then appends the new folder.
        initDataList();
        gridImageAdapter.notifyDataSetChanged();
        refreshData();
        super.onNewIntent(intent);
    }

    private void init() {
        btn_album = (ImageButton) findViewById(R.id.btn_album);
        btn_media = (ImageButton) findViewById(R.id.btn_media);
        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        gridView = (GridView) findViewById(R.id.myGrid);
        gridImageAdapter = new GalleryGridViewAdapter(this, gridView,
                showType, dataList, selectedDataList, mContentResolver);
        gridView.setAdapter(gridImageAdapter);
        // The adapter must be set first, because the load's onPostExecute calls
        // notifyDataSetChanged on it.
        refreshData();
        selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
        // Mode 0 shows the album button and the confirm bar and rebuilds the strip from the
        // preselected list; any other mode hides the bar and shows the media button instead.
        if (showType == 0) {
            btn_album.setVisibility(View.VISIBLE);
            btn_media.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            initSelectImage();
        } else {
            btn_album.setVisibility(View.GONE);
            btn_media.setVisibility(View.VISIBLE);
            btn_media.setBackgroundResource(R.drawable.media_own);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        mContentResolver = getContentResolver();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt yields 0 when the key is absent, so a bundle without showType opens in
                // selection mode.
                showType = bundle.getInt("showType");
                if (showType == 0) {
                    selectedDataList = bundle
                            .getParcelableArrayList("dataList");
                }
            }
            imgFolder = (MediaFolderEntity) intent
                    .getSerializableExtra("imgFolder");
        }

        if (selectedDataList == null) {
            selectedDataList = new ArrayList<MediaEntity>();
        }
        if (imgFolder == null) {
            int folderType = 1;
            if (showType == 2) {
                folderType = 3;
            }
            imgFolder = new MediaFolderEntity(folderType,
                    defaultMediaFolder, MediaListGetter.CAMERA_IMAGE_BUCKET_ID);
        }
        // The camera saves into the camera folder whichever folder is shown.
        defaultMediaPath = Environment.getExternalStorageDirectory()
                + "/DCIM/" + defaultMediaFolder;
        initDataList();

        imageLoader = ImageLoader.getInstance();
        int defaultImageId = R.drawable.pic_default_active;
        // Images are downsampled by powers of two and decoded as RGB_565, two bytes per pixel
        // instead of four for ARGB_8888, and cached in memory only; empty URIs and failed loads
        // show the default drawable.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(defaultImageId)
                .showImageOnFail(defaultImageId)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(false).build();

    }

    /**
     * Reuses the existing list object rather than replacing it, since the adapter was built over
     * it.
     */
    private void initDataList() {
        if (dataList != null) {
            if (!dataList.isEmpty()) {
                dataList.clear();
            }
        } else {
            dataList = new ArrayList<MediaEntity>();
        }
        dataList.add(new MediaEntity());
    }

    /**
     * Builds one strip view per preselected image; tapping the thumbnail or its delete icon
     * deselects it and redraws the grid, without looking up a grid toggle the way the toggle
     * callback does.
     */
    private void initSelectImage() {
        if (selectedDataList != null) {
            for (final MediaEntity media : selectedDataList) {
                View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.selected_image_list_item, null);

                final ImageView imageView = (ImageView) v
                        .findViewById(R.id.img);
                final ImageView imageDel = (ImageView) v
                        .findViewById(R.id.img_del);
                selectedImageLayout.addView(v);
                hashMap.put(media.path, v);

                // Entries with a media store id use the system mini thumbnail, falling back to the
                // default drawable when none exists; entries without an id are loaded from their
                // file path.
                if (media.id != null) {
                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            mContentResolver, Long.parseLong(media.id),
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.pic_default_active);
                    }

                } else {
                    imageLoader.displayImage("file://" + media.path, imageView,
                            mDisplayImageOptions);
                }

                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removePath(media.path);
                        gridImageAdapter.notifyDataSetChanged();
                    }
                });

                imageDel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removePath(media.path);
                        gridImageAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Label shows the count against the limit, e.g. three preselected images give
            // "确认\n3/9".
            btn_ok.setText("确认\n" + selectedDataList.size() + "/9");
        }
    }

    private void initListener() {
        gridImageAdapter
                .setOnItemClickListener(new GalleryGridViewAdapter.OnItemClickListener() {

                    @Override
                    public void onItemToggleButtonClick(
                            ToggleButton toggleButton, int position,
                            final MediaEntity media, final String tag,
                            boolean isChecked) {

                        // At the limit every toggle click is forced back to unchecked; if the item
                        // was already selected removePath deselects it and returns true, so no
                        // toast, otherwise the toast shows and nothing is added, which keeps the
                        // selection at nine or fewer.
                        if (selectedDataList.size() >= 9) {
                            toggleButton.setChecked(false);
                            if (!removePath(media.path)) {
                                Toast.makeText(PhotoPickupActivity.this,
                                        "只能选择9张图片", 200).show();
                            }
                            return;
                        }

                        if (isChecked) {
                            // Skips a path already in the strip, so a repeated check event adds no
                            // second view or list entry.
                            if (!hashMap.containsKey(media.path)) {
                                View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                        .inflate(
                                                R.layout.selected_image_list_item,
                                                null);

                                final ImageView imageView = (ImageView) v
                                        .findViewById(R.id.img);
                                final ImageView imageDel = (ImageView) v
                                        .findViewById(R.id.img_del);
                                selectedImageLayout.addView(v);
                                // The 100 ms delay gives the strip time to lay out the new view
                                // before its measured width is read.
                                imageView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scroll offset is content width minus visible width, e.g.
                                        // a 500 px strip in a 300 px view scrolls to x 200 to
                                        // reveal the newest thumbnail; at 300 px or less no scroll
                                        // happens.
                                        int off = selectedImageLayout
                                                .getMeasuredWidth()
                                                - scrollview.getWidth();
                                        if (off > 0) {
                                            scrollview.smoothScrollTo(off, 0);
                                        }
                                    }
                                }, 100L);

                                hashMap.put(media.path, v);

                                selectedDataList.add(media);

                                if (media.id != null) {
                                    Bitmap bitmap = MediaStore.Images.Thumbnails
                                            .getThumbnail(
                                                    mContentResolver,
                                                    Long.parseLong(media.id),
                                                    MediaStore.Images.Thumbnails.MINI_KIND,
                                                    null);
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        imageView
                                                .setImageResource(R.drawable.pic_default_active);
                                    }
                                } else {
                                    imageLoader.displayImage("file://"
                                            + media.path, imageView,
                                            mDisplayImageOptions);
                                }

                                imageView
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                // The tag passed by the adapter finds the grid
                                                // toggle for this item; when no grid view carries
                                                // it, only the selection is updated.
                                                ToggleButton toggleButton = (ToggleButton) gridView
                                                        .findViewWithTag(tag);
                                                if (toggleButton != null) {
                                                    toggleButton
                                                            .setChecked(false);
                                                }

                                                removePath(media.path);

                                            }
                                        });

                                imageDel.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ToggleButton toggleButton = (ToggleButton) gridView
                                                .findViewWithTag(tag);
                                        if (toggleButton != null) {
                                            toggleButton.setChecked(false);
                                        }
                                        removePath(media.path);
                                    }
                                });

                                btn_ok.setText("确认\n" + selectedDataList.size()
                                        + "/9");
                            }

                        } else {
                            // Unchecking deselects; removePath does nothing and returns false if
                            // the path was not selected.
                            removePath(media.path);
                        }

                    }

                    @Override
                    public void onItemImageViewClick(ImageView view,
                                                     int showType, int viewType, int position,
                                                     MediaEntity media) {
                        // The camera opens only for view type 0 in selection mode, and not once
                        // nine images are chosen, so a captured photo can at most bring the total
                        // to nine.
                        if (viewType == 0 && showType == 0) {
                            if (selectedDataList.size() >= 9) {
                                Toast.makeText(PhotoPickupActivity.this, "只能选择9张图片", 200).show();
                                return;
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // File names carry the capture time to the second in the
                            // yyyyMMdd_HHmmss pattern, saved under the camera folder path.
                            String fileName = "PIC_" + DateTimeUtils.getTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".jpg";
                            picFile = new File(defaultMediaPath, fileName);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
                            startActivityForResult(intent, 0);
                        }
                    }
                });

        btn_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current mode on so the album screen opens in the same mode.
                Intent intent = new Intent(PhotoPickupActivity.this, AlbumActivity.class);
                intent.putExtra("showType", showType);
                startActivity(intent);
            }
        });

        btn_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns the current selection as is, in selection order, to the caller.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("dataList", selectedDataList);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Returns true only if the path was selected, after removing its strip view, its map entry and
     * its list entry and updating the counter; otherwise nothing changes, so repeated calls are
     * harmless.
     */
    private boolean removePath(String path) {
        boolean isHas = false;
        if (hashMap.containsKey(path)) {
            selectedImageLayout.removeView(hashMap.get(path));
            hashMap.remove(path);
            removeOneData(selectedDataList, path);
            btn_ok.setText("确认\n" + selectedDataList.size() + "/9");
            isHas = true;
        }
        return isHas;
    }

    /**
     * Stops at the first entry with an equal path, so only one entry is removed even if the path
     * appears twice.
     */
    private void removeOneData(ArrayList<MediaEntity> list, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path.equals(path)) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Queries the folder off the main thread and appends the result to dataList; a null result
     * leaves the grid unchanged.
     */
    private void refreshData() {
        new AsyncTask<Void, Void, ArrayList<MediaEntity>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<MediaEntity> doInBackground(Void... params) {
                // A new getter is built on every reload over the shared content resolver.
                getter = new MediaListGetter(mContentResolver);
                return getter.getMediaByBucketID(
                        showType,
                        imgFolder.storageType,
                        imgFolder.bucketId);
            }

            @Override
            protected void onPostExecute(ArrayList<MediaEntity> tmpList) {
                if (tmpList != null) {
                    // Skips the update once the activity is finishing, so a load that ends after
                    // the user leaves touches no views.
                    if (PhotoPickupActivity.this != null
                            && !PhotoPickupActivity.this.isFinishing()) {
                        dataList.addAll(tmpList);
                        gridImageAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled camera or other result leaves the
        // picker open.
        if (resultCode == RESULT_OK) {
            // A camera result adds the captured file to the selection and returns at once without
            // the confirm step, e.g. four selected plus one photo returns five.
            if (requestCode == 0) {
                Intent intent = new Intent();
                if (picFile != null) {
                    if (selectedDataList == null) {
                        selectedDataList = new ArrayList<MediaEntity>();
                    }
                    selectedDataList.add(new MediaEntity(picFile.getAbsolutePath()));
                }
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("dataList", selectedDataList);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else if (requestCode == 2) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("video",
                        data.getParcelableExtra("video"));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The adapter's grid cleanup runs after the activity itself is destroyed.
        super.onDestroy();
        gridImageAdapter.releaseGridView();
    }

}
