/*
 * On Android N and later, runs as a scheduled job that fires when the external Images collection
 * changes. It finds new photos stored under DCIM and hands them to ReduceImageService when auto
 * reduce is on; with it off, each run only adds one to the numNewImagesForWeek counter in
 * preferences. A content-triggered job fires once, so finishAndScheduleJob schedules it again
 * whenever a run ends: at once when no reduce was started, or from reduceCompleteReceiver when the
 * service broadcasts completion locally. Below N nothing is scheduled or reduced and jobInfo is
 * null.
 */
package com.wellaza.thinpic;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraJobService extends JobService {

	static final Uri mediaUri = Uri.parse("content://media/");
	/**
	 * A URI naming one image row has one more segment than the collection URI: if the collection
	 * path has the three segments external, images and media, an image row adds a fourth, its id,
	 * as in .../media/42, and only that form passes the size test in onStartJob.
	 */
	static final List<String> mediaPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
	/**
	 * onStartJob reads these by position, so that reading order must follow this array; the second
	 * DATE_ADDED entry fills newFileTimeAdded2.
	 */
	static final String [] mediaProjection = new String []{
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.TITLE,
			MediaStore.Images.Media.DESCRIPTION,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME
	};
	/**
	 * Only images whose DATA path starts with this directory are reduced.
	 */
	static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
	static final JobInfo jobInfo;
	/**
	 * Each service instance registers its own receiver once, and unregisters it when destroyed,
	 * so the completion broadcast reaches the instance that started the reduce.
	 */
	boolean receiverRegistered = false;
	/**
	 * Kept so jobFinished can be called later, when the reduce completes after onStartJob has
	 * returned.
	 */
	JobParameters jobParams;

	/**
	 * Ends the current run and schedules the next when ReduceImageService reports a
	 * camera-triggered reduce complete.
	 */
	private BroadcastReceiver reduceCompleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				String action = intent.getAction();
				if ("com.wellaza.thinpic.ReduceImageService.REDUCE_FROM_CAMERA_COMPLETE".equals(action)) {
					finishAndScheduleJob();
				} else {
					Log.e("CameraJobService", "reduceCompleteReceiver received invalid action: " + action);
				}
			}
		}
	};

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// job id 1 identifies the camera job
			JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1,
					new ComponentName("com.wellaza.thinpic", CameraJobService.class.getName()));
			// The flag also fires for changes to descendant URIs, so a new image row under the
			// Images collection triggers the job.
			jobInfoBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
			jobInfo = jobInfoBuilder.build();
		}
		else {
			jobInfo = null;
		}
	}

	/**
	 * Schedules before finishing because the content trigger is already spent; without it later
	 * photos would not start the job. False tells the scheduler not to retry this run.
	 */
	private void finishAndScheduleJob() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.i("CameraJobService", "finishAndScheduleJob called");
			scheduleJob(this);
			jobFinished(jobParams, false);
		}
	}
	
	/**
	 * Scheduling with the same id 1 replaces any pending copy, so repeated calls leave a single
	 * job.
	 */
	public static void scheduleJob(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			JobScheduler js = context.getSystemService(JobScheduler.class);
			js.schedule(jobInfo);
		}
	}

	public static boolean isJobScheduled(Context context) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			JobScheduler js = context.getSystemService(JobScheduler.class);
			List<JobInfo> jobs = js.getAllPendingJobs();
			if (jobs != null) {
				for (int i=0; i<jobs.size(); i++) {
					JobInfo info = jobs.get(i);
					if (info.getId() == 1) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public static void cancelJob(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			JobScheduler js = context.getSystemService(JobScheduler.class);
			js.cancel(1);
		}
	}

	/**
	 * Adds one to numNewImagesForWeek, starting from 0 when unset; commit writes synchronously.
	 */
	private void incrementNewImageCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);
		int numNewImagesForWeek = prefs.getInt("numNewImagesForWeek", 0);
		++numNewImagesForWeek;
		prefs.edit().putInt("numNewImagesForWeek", numNewImagesForWeek).commit();
	}

	/**
	 * Returns true only when ReduceImageService was started, which keeps the job running until
	 * reduceCompleteReceiver finishes it; otherwise, on N and later, the run is finished and
	 * rescheduled here and false is returned.
	 */
	@Override
	public boolean onStartJob(JobParameters params) {
		boolean success = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			jobParams = params;

			boolean autoReduceEnabled = Prefs.isAutoReduceEnabled(getApplicationContext());
			if (autoReduceEnabled) {
				ArrayList<Uri> imageUrisArray = new ArrayList<Uri>();
				ArrayList<Integer> imageIdsArray = new ArrayList<Integer>();
				int numImages = 0;
				if (params.getTriggeredContentAuthorities() != null) {
					if (params.getTriggeredContentUris() != null) {
						ArrayList<String> newImageNameSuffixes = new ArrayList<String>();
						for (Uri triggeredUri : params.getTriggeredContentUris()) {
							List<String> pathSegments = triggeredUri.getPathSegments();
							if (pathSegments != null) {
								// Skips the collection URI itself, whose segment count equals that
								// of mediaPathSegments, and any deeper path.
								if (pathSegments.size() == mediaPathSegments.size() + 1) {
									String newFileNameSuffix = pathSegments.get(pathSegments.size() - 1);
									newImageNameSuffixes.add(newFileNameSuffix);
									String newFileName = "", newFileDescription = "";
									long newFileTimeAdded1 = 0, newFileTimeAdded2 = 0, newFileTimeTaken = 0;
									Cursor cursor = null;
									try {
										cursor = getContentResolver().query(
												triggeredUri,
												mediaProjection,
												null,
												null,
												null);
										if (cursor != null) {
											if (cursor.getCount() > 0) {
												cursor.moveToPosition(0);
												// Each test reads columnIndex then increments it, so
												// columnIndex - 1 is the column just tested; with
												// eight projected columns every test passes, giving
												// DATA 1, the DATE_ADDED copies 2 and 3, DATE_TAKEN
												// 4, TITLE 5, DESCRIPTION 6 and bucket name 7.
												int columnIndex = 0;
												int dataColumnIndex = -1;
												int timeAddedColumnIndex = -1;
												int timeTakenColumnIndex = -1;
												int nameColumnIndex = -1;
												int descriptionColumnIndex = -1;
												int bucketColumnIndex = -1;
												// the _id column is not read
												columnIndex++;
												if (columnIndex++ < mediaProjection.length) {
													dataColumnIndex = columnIndex - 1;
													newFileName = cursor.getString(dataColumnIndex);
												}
												if (columnIndex++ < mediaProjection.length) {
													timeAddedColumnIndex = columnIndex - 1;
													// DATE_ADDED is in seconds, so it is multiplied by
													// 1000 to get milliseconds; a null value reads as 0.
													newFileTimeAdded1 = cursor.getLong(timeAddedColumnIndex) * 1000;
												}
												if (columnIndex++ < mediaProjection.length) {
													newFileTimeAdded2 = cursor.getLong(columnIndex - 1) * 1000;
												}
												if (columnIndex++ < mediaProjection.length) {
													timeTakenColumnIndex = columnIndex - 1;
													// DATE_TAKEN is already in milliseconds, so it is
													// not scaled.
													newFileTimeTaken = cursor.getLong(timeTakenColumnIndex);
												}
												if (columnIndex++ < mediaProjection.length) {
													nameColumnIndex = columnIndex - 1;
													cursor.getString(nameColumnIndex);
												}
												if (columnIndex++ < mediaProjection.length) {
													descriptionColumnIndex = columnIndex - 1;
													newFileDescription = cursor.getString(descriptionColumnIndex);
												}
												if (columnIndex++ < mediaProjection.length) {
													bucketColumnIndex = columnIndex - 1;
													cursor.getString(bucketColumnIndex);
												}
												if (timeAddedColumnIndex != -1) {
													new Date(newFileTimeAdded1).toString();
												}
												if (timeTakenColumnIndex != -1) {
													new Date(newFileTimeTaken).toString();
												}
												new Date(newFileTimeAdded2).toString();
												// Queues the photo only when its path lies under
												// DCIM and it has no description; a non-null
												// description, even an empty one, excludes it.
												if (newFileName.startsWith(dcimPath) && newFileDescription == null) {
													imageUrisArray.add(triggeredUri);
													// These ids are running positions 0, 1, 2 in
													// imageUrisArray, not media ids, so both extras stay
													// index-aligned.
													imageIdsArray.add(numImages++);
												}
											}
										} else {
											Log.e("CameraJobService", "Null Media Cursor");
										}
									} catch(SecurityException ex) {
										Log.e("CameraJobService", "Security Exception");
									} finally {
										if (cursor != null) {
											cursor.close();
										}
									}
								}
							}
						}
						if (numImages > 0) {
							success = true;
							// Registering before startService means the completion broadcast
							// cannot be missed; the flag avoids a second registration when this
							// instance runs the job again.
							if (!receiverRegistered) {
								LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
										reduceCompleteReceiver, new IntentFilter("com.wellaza.thinpic.ReduceImageService.REDUCE_FROM_CAMERA_COMPLETE"));
								receiverRegistered = true;
							}
							Intent backgroundIntent = new Intent(getApplicationContext(), ReduceImageService.class);
							backgroundIntent.putParcelableArrayListExtra("intent_imageuri", imageUrisArray);
							backgroundIntent.putIntegerArrayListExtra("intent_imageid", imageIdsArray);
							backgroundIntent.putExtra("intent_background_initiated", true);
							backgroundIntent.putExtra("intent_uri_present", true);
							getApplicationContext().startService(backgroundIntent);
						}
					} else {
						Log.i("CameraJobService", "No details about URIs");
					}
				} else {
					Log.i("CameraJobService", "No photos content");
				}
			} else {
				// Nothing is queried when auto reduce is off; each run counts one however many
				// images changed.
				incrementNewImageCount(getApplicationContext());
			}
			// Covers auto reduce off, missing trigger details and runs where no DCIM photo
			// qualified.
			if (!success) {
				finishAndScheduleJob();
			}
		}
		return success;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reduceCompleteReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * False asks the scheduler not to retry a run the system stops.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}

}
