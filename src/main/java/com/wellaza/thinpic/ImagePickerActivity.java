package com.wellaza.thinpic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the JPEG images of one folder, newest first; a tap selects or unselects an image, and the
 * button returns the selected image ids to GalleryPickerActivity.
 */
public class ImagePickerActivity extends Activity {

    private final ArrayList<Integer> imageIds = new ArrayList<Integer>();
    private final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    private BaseAdapter imageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepicker);
        setTitle(getIntent().getStringExtra("com.wellaza.thinpic.bucket_name"));

        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.ImageColumns.BUCKET_ID + " = ? AND " + MediaStore.Images.ImageColumns.MIME_TYPE + " = ?",
                new String[] { getIntent().getStringExtra("com.wellaza.thinpic.bucket_id"), "image/jpeg" },
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cur != null) {
            while (cur.moveToNext()) {
                imageIds.add(cur.getInt(0));
            }
            cur.close();
        }

        imageAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return imageIds.size();
            }

            @Override
            public Object getItem(int pos) {
                return imageIds.get(pos);
            }

            @Override
            public long getItemId(int pos) {
                return imageIds.get(pos);
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.bucketitem, parent, false);
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.bucketImage);
                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                        imageIds.get(pos), MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnail == null) {
                    imageView.setImageResource(R.drawable.empty_photo);
                } else {
                    imageView.setImageBitmap(thumbnail);
                }

                // A selected image is framed and marked
                boolean selected = selectedIds.contains(imageIds.get(pos));
                convertView.setBackgroundColor(selected ? Color.rgb(0xf3, 0x79, 0x40) : Color.TRANSPARENT);
                ((TextView) convertView.findViewById(R.id.bucketName)).setText(selected ? "Selected" : "");
                return convertView;
            }
        };

        GridView gridView = (GridView) findViewById(R.id.ImageGrid);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (!selectedIds.remove(imageIds.get(pos))) {
                    selectedIds.add(imageIds.get(pos));
                }
                imageAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putIntegerArrayListExtra("intent_imageid", selectedIds));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logEvent("ScreenViewed_ImageGallery");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsLogger.endSession(this);
    }
}
