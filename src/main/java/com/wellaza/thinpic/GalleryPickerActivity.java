/*
 * Shows the device's folders that hold JPEG images as a grid of thumbnails and opens
 * ImagePickerActivity for the folder tapped. LoadBucketsTask queries MediaStore on a worker
 * thread, one row per folder, and builds a Bucket with an upright thumbnail for each. After every
 * 25 folders and at the end it posts progress, and the UI thread binds the adapter on the first
 * callback and refreshes it from the worker's list. An OK result from the image picker is passed
 * straight back to this activity's caller, and the screen closes.
 */
package com.wellaza.thinpic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

    public class GalleryPickerActivity extends Activity {

    	private final String tag = getClass().getSimpleName();
	    public GridView gridView;
	    public BucketAdapter bucketAdapter;
	    /**
	     * Set to null when the task completes or is cancelled.
	     */
	    private LoadBucketsTask loadTask = null;
        /**
         * Lets the grid get its adapter once, from whichever UI callback of the task runs first;
         * reset in onCreate for a new grid.
         */
        private boolean gridInitialized = false;

        
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 is the folder-opening request, so the picker's OK result is forwarded
			// unchanged; a cancelled pick keeps this screen open.
			if(resultCode == RESULT_OK && requestCode == 1) {
					setResult(RESULT_OK, data);
					finish();
			}
			
	    }
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	
	        this.gridInitialized = false;
	        
	    	setContentView(R.layout.activity_gallerypicker);
	        
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	    getActionBar().setDisplayHomeAsUpEnabled(true);}
	    	
	    	// Loading starts before the spinner is shown; showBuckets hides it when the task
	    	// completes.
	    	loadTask = new LoadBucketsTask();
	        loadTask.execute();
	        
	        ProgressBar progressCircle = (ProgressBar)findViewById(R.id.progress_circle);
	        progressCircle.setVisibility(View.VISIBLE);
	        progressCircle.bringToFront();
	    }
		
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        case android.R.id.home:
			    	finish();
					return true;
		        default:
		            return super.onOptionsItemSelected(item);
		    }
		}

	    @Override
		protected void onDestroy() {
			super.onDestroy();
		}

	    @Override
		protected void onResume() {
			super.onResume();
			AnalyticsLogger.logEvent("ScreenViewed_FolderGallery");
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
	    
	    public class BucketAdapter extends BaseAdapter {
	    	/**
	    	 * Read by getCount and getView; notifyDataSetChanged replaces it with a new copy
	    	 * instead of changing it in place.
	    	 */
	    	public ArrayList<Bucket> buckets =  new ArrayList<Bucket>();
	    	// Filled by loadBuckets on the worker thread; the grid reads only buckets, a copy of
	    	// it taken on the UI thread
	    	private final ArrayList<Bucket> loadedBuckets = new ArrayList<Bucket>();
		
	    	private LayoutInflater inflater = (LayoutInflater) GalleryPickerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	public Bucket getBucket(int pos) {
	    		return this.buckets.get(pos);
	    	}
	    	
	    	/**
	    	 * Runs on the background thread and fills loadedBuckets, which each notifyDataSetChanged
	    	 * copies into the list the adapter serves, so the grid can show the list while it is
	    	 * still growing.
	    	 */
	    	public void loadBuckets() {
	    		// Cleared first so a second load does not keep the earlier folders.
	    		this.loadedBuckets.clear();

		        String[] projection = { MediaStore.Images.ImageColumns.BUCKET_ID, 
		        						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		        						MediaStore.Images.ImageColumns.ORIENTATION,
		        						MediaStore.Images.ImageColumns._ID,
		        						MediaStore.Images.ImageColumns.DATA
		        						};

		        // the selection closes the WHERE clause early to append a GROUP BY on bucket id and name
		        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		        										projection,
		        										MediaStore.Images.ImageColumns.MIME_TYPE + " = ? AND  " +
		        										MediaStore.Images.ImageColumns.DATA + " NOT LIKE ? " +
		        										"AND " +
		        										MediaStore.Images.ImageColumns.DATA + " NOT LIKE ? " +
		        										") GROUP BY 1,(2", 
		        										new String[] {"image/jpeg", "%thinpic%", "%CramIt_%"},
		        										MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
	        	
		        if (cur != null) {
			        if (cur.moveToFirst()) {
		        		int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
		                int nameColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);		                
		                
	        			int rotationColumn = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
		                int imageColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
		                int imageDataColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		                
		                int cnt=0;
		                // Stops early once the task is cancelled; otherwise the loop ends at the
		                // moveToNext break after the last row.
		                while (!loadTask.isStopRequested()) {
		                    // load thumbnail
		                	int currentImageId = cur.getInt(imageColumn);

		        			Bucket bu = new Bucket();	
		        			bu.bucketId = cur.getString(bucketColumn);
		        			bu.bucketName = cur.getString(nameColumn);
		        			
		        			String imageData = cur.getString(imageDataColumn);
		        			
		        			// A row whose image is not on primary storage gets an "(sd card)"
		        			// suffix on its folder name.
		        			if(!CramsQuota.isOnPrimaryStorage(imageData))
		        			{
		        				bu.bucketName = bu.bucketName + "(sd card)";
		        			}

		        			// Requests the small MINI_KIND thumbnail of this row's image; a null
		        			// result falls back to the placeholder below.
		        			bu.thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(),
		        					currentImageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

		                	if(bu.thumbnail==null) {// no thumbnail available, use the placeholder
		                		bu.thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo);
		                    }
		                	else {
	                			// ORIENTATION is in degrees; a nonzero value rotates the bitmap
	                			// upright, so 90 turns a w by h thumbnail into h by w.
	                			int rotation = cur.getInt(rotationColumn);
	                			if (rotation != 0) {
	                				Matrix m = new Matrix();
	                				m.postRotate(rotation);
	                				bu.thumbnail = Bitmap.createBitmap(bu.thumbnail, 0, 0, bu.thumbnail.getWidth(), bu.thumbnail.getHeight(), m, true);
	                			}
		                	}
		                	
		        		    // Locked because notifyDataSetChanged copies this list on the UI
		        		    // thread while it grows here.
		        		    synchronized (loadedBuckets) {
		        		    	this.loadedBuckets.add(bu);
		        		    }
		        		    cnt++;
		        		    
		        		    //poll to update the screen
		        		    if(cnt>0 && cnt%25==0) {
		        		    	// Fires after every 25th folder, so a 60-folder load refreshes at
		        		    	// 25 and 50, then once more from the final publishProgress.
		        		    	loadTask.reportProgress();
		        		    }

		        		    if (!cur.moveToNext()) {
		        		    	break;
		        		    }
		                }
			        }
		            
			        if (cur != null && !cur.isClosed()) {
		                cur.close();
		            }    
		        }
		        else {
		        	// Only a null cursor is logged; a cursor with no rows just leaves the list
		        	// empty.
		        	Log.w(tag, "There are no folders that contain JPEG images");
		        }
	    	}

	    	@Override
	    	public void notifyDataSetChanged() {
	    		synchronized (loadedBuckets) {
	    			buckets = new ArrayList<Bucket>(loadedBuckets);
	    		}
	    		super.notifyDataSetChanged();
	    	}

	    	@Override
	    	public int getCount() {
	    		return buckets.size();
	    	}

	    	@Override
	    	public Object getItem(int pos) {
	    		return this.getBucket(pos);
	    	}

	    	@Override
	    	public long getItemId(int pos) {
	    		return pos;
	    	}

	    	@Override
	    	public View getView(final int pos, View convertView, ViewGroup parent) {	    	    
	    		ViewHolder holder;

	    		// A recycled cell reuses the ViewHolder in its tag; only a fresh cell is inflated
	    		// and looked up.
	    		if (convertView == null) {
	        		holder = new ViewHolder();    			

	        	    convertView = inflater.inflate(R.layout.bucketitem, parent, false);
	        	    holder.imageView = (ImageView) convertView.findViewById(R.id.bucketImage);
	        	    holder.nameView = (TextView) convertView.findViewById(R.id.bucketName);

	        		convertView.setTag(holder);
	        	} else {
	        		holder = (ViewHolder) convertView.getTag();
	        	}


	    		Bucket bu = buckets.get(pos);  
	    		holder.nameView.setId(pos);
	    		holder.imageView.setId(pos);

	    		// Copied into finals so the listener keeps this cell's folder even after buckets
	    		// is replaced.
	    		final String bucketId = bu.bucketId;
	    		final String bucketName = bu.bucketName;  

	    		holder.imageView.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Intent intent = new Intent(GalleryPickerActivity.this, ImagePickerActivity.class);
	    				intent.putExtra("com.wellaza.thinpic.bucket_id",  bucketId);
	    				intent.putExtra("com.wellaza.thinpic.bucket_name", bucketName);
	    				// Code 1 ties the result to onActivityResult.
	    				startActivityForResult(intent, 1);
	    			}
	    		});

	    		holder.imageView.setImageBitmap(bu.thumbnail);
	    	    holder.nameView.setText(bu.bucketName);
	    	
	    		return convertView;

	    	}
	    }
	    
	    static class ViewHolder {
	    	ImageView imageView;
	    	TextView  nameView;
	    }
	    
	    /**
	     * One folder: its MediaStore bucket id, shown name and thumbnail.
	     */
	    static class Bucket {
	    	String bucketId;
	    	String bucketName;
	    	Bitmap thumbnail;
	    }
	    
	    
	    /**
	     * doInBackground only delegates to loadInBackground, and the UI-thread callbacks delegate
	     * to showPartialBuckets and showBuckets.
	     */
	    private class LoadBucketsTask extends AsyncTask<Void, Integer, Void> {

			protected Void loadInBackground(Void... args) {
				// Each run builds a new adapter; the grid binds to it on the first UI callback.
				bucketAdapter = new BucketAdapter();
				bucketAdapter.loadBuckets();
				
				// This last progress call runs showPartialBuckets once after loading, which shows
				// the no-folders toast if the list stayed empty.
				publishProgress();
				
				return null;
			}
		
			public void reportProgress() {
				publishProgress(0);
			}
				
			protected void showBuckets(Void v) {
				// Cleared only after loadBuckets has returned, since its loop calls
				// loadTask.isStopRequested on every row.
				loadTask = null;
				
				if (!gridInitialized) {
	                gridInitialized = true;
	                gridView = (GridView) findViewById(R.id.GalleryImageGrid);
	                gridView.setAdapter(bucketAdapter);
	            }
				
				// Only completion hides the spinner; partial updates leave it visible.
				findViewById(R.id.progress_circle).setVisibility(View.GONE);
				
				bucketAdapter.notifyDataSetChanged();
			}	

			protected void showPartialBuckets(Integer ...values) {
				
				if (!gridInitialized) {
	                gridInitialized = true;
	                gridView = (GridView) findViewById(R.id.GalleryImageGrid);
	                gridView.setAdapter(bucketAdapter);
	            }
				
				bucketAdapter.notifyDataSetChanged();
				
				// Earlier progress calls follow at least 25 folders, so only the final call can
				// find the list empty.
				if(bucketAdapter.getCount() == 0)
				{
					Toast.makeText(getApplicationContext(), "No Folders with JPEG Images", Toast.LENGTH_SHORT).show();
				}
				
			}
			
			/**
			 * Polled by loadBuckets once per folder.
			 */
			public boolean isStopRequested() {
				return isCancelled();
			}

			@Override
			protected Void doInBackground(Void ...args) {
				return loadInBackground(args);
			}
			
			@Override
			protected void onCancelled() {
				// A cancelled task skips onPostExecute, so the spinner stays up and no final
				// refresh happens.
				loadTask = null;
			}
			
			@Override
			protected void onPostExecute(Void v) {
				showBuckets(v);
			}
			
			@Override
			protected void onProgressUpdate(Integer ...values) {
				showPartialBuckets(values);
			}
		
		}
}
