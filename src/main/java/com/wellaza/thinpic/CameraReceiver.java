/*
 * Below Android N, handles the system new-picture broadcast: with auto reduce on it sends the
 * picture's URI to ReduceImageService as a single background request, otherwise it only adds one
 * to the weekly new-image counter. On N and later it does nothing, leaving new photos to
 * CameraJobService.
 */
package com.wellaza.thinpic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class CameraReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			boolean autoReduceEnabled = Prefs.isAutoReduceEnabled(context);
			if (intent.getAction().equals("android.hardware.action.NEW_PICTURE")) {
				if (autoReduceEnabled) {
					Intent backgroundIntent = new Intent(context, ReduceImageService.class);
					Uri imageUri = intent.getData();
					if (imageUri != null) {
						// Uses the single-URI extra, unlike the list extras CameraJobService
						// sends.
						backgroundIntent.putExtra("intent_image_single_uri", imageUri);
						backgroundIntent.putExtra("intent_background_initiated", true);
						context.startService(backgroundIntent);
					} else {
						Log.e("CameraReceiver", "Received intent with no data attached:" + intent.getAction());
					}
				} else {
					incrementNewImageCount(context);
				}	
			} else {
				Log.e("CameraReceiver", "Received unexpected intent:" + intent.getAction());
			}
		}
	}
	
	/**
	 * Shares numNewImagesForWeek in the ReduceActivity preferences with CameraJobService; a
	 * missing value counts as 0.
	 */
	private void incrementNewImageCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);
		int numNewImagesForWeek = prefs.getInt("numNewImagesForWeek", 0);
		++numNewImagesForWeek;
		prefs.edit().putInt("numNewImagesForWeek", numNewImagesForWeek).commit();
	}
}
