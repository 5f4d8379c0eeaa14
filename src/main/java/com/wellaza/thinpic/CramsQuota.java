package com.wellaza.thinpic;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The crams (reduces) left on the free plan, the share credits that tweets turn into crams, and
 * where images are stored.
 */
public class CramsQuota {

    private static final String TAG = "CramsQuota";

    // A new install starts with 50 free crams and one tweet that earns more
    private static final int FREE_CRAMS = 50;
    private static final int FREE_SHARE_CREDITS = 1;

    // The remaining crams are kept in a small file on external storage
    private static File quotaFile() {
        return new File(Environment.getExternalStorageDirectory(), ".thinpic_quota");
    }

    public static boolean isOnPrimaryStorage(String path) {
        return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
    }

    public static boolean isOnSdCard(String path) {
        return !isOnPrimaryStorage(path);
    }

    // Root of the removable volume: the app's folder on it, less "/Android/data/<package>/files"
    public static String getSdCardPath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if ((dirs[i] != null) && Environment.isExternalStorageRemovable(dirs[i])) {
                String path = dirs[i].getAbsolutePath();
                int appFolder = path.indexOf("/Android/data/");
                return (appFolder > 0) ? path.substring(0, appFolder) : path;
            }
        }
        return null;
    }

    // Whether some image of the request lies on the SD card
    public static boolean needsSdCardAccess(ReduceActivity.ReduceRequest reduceRequest, Context context) {
        boolean onSdCard = false;
        for (Integer imageId : reduceRequest.imageIds) {
            Uri uri = reduceRequest.uriPresent ? reduceRequest.imageUris.get(imageId)
                    : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && (cursor.getString(0) != null) && isOnSdCard(cursor.getString(0))) {
                    onSdCard = true;
                }
                cursor.close();
            }
        }
        return onSdCard;
    }

    public static int getRemainingCrams(Context context) {
        File file = quotaFile();
        if (!file.exists()) {
            return FREE_CRAMS;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return Integer.parseInt(reader.readLine().trim());
        } catch (IOException | RuntimeException ex) {
            // An unreadable count leaves no free crams
            Log.e(TAG, "Unable to read the remaining crams", ex);
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Unable to close the quota file", ex);
                }
            }
        }
    }

    public static void saveRemainingQuota(int remaining) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(quotaFile());
            writer.write(Integer.toString(remaining));
        } catch (IOException ex) {
            Log.e(TAG, "Unable to save the remaining crams", ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Unable to close the quota file", ex);
                }
            }
        }
    }

    public static void addCrams(Context context, int crams) {
        saveRemainingQuota(getRemainingCrams(context) + crams);
    }

    // Share credits: tweets left that earn free crams
    public static int getFreeCramsAvailable(Context context) {
        return context.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).getInt("shareCredits", FREE_SHARE_CREDITS);
    }

    public static void useFreeCrams(Context context, int credits) {
        context.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE)
                .edit()
                .putInt("shareCredits", getFreeCramsAvailable(context) - credits)
                .commit();
    }
}
