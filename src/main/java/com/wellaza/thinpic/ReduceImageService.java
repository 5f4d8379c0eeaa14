package com.wellaza.thinpic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Runs one reduce request per intent on the IntentService worker thread. Mode flags and counters
 * are fields that are reset or reloaded for each intent.
 */
public class ReduceImageService extends IntentService {

    private static final String TAG = "ReduceImageService";

    private enum ReduceStatus {REDUCE_COMPLETE, AUTHORIZE_ACCESS, ACCESS_DENIED,
        LIMIT_EXCEEDED, AUTHORIZE_STORAGE_PERMISSION}

    private int photosReduced = 0;
    private int remainingResizes;
    private boolean resizeEnabled;
    private boolean writeToDocumentTree;
    private boolean backgroundInitiated;
    private int requantQuality;

    private long totalPhotosResized = 0;
    private float totalMbSaved;
    private float monthlySavings;
    private long originalKbytes = 0;
    private long reducedKbytes = 0;

    // Arrays to maintain a list of original images and their reduced counterparts
    private ArrayList<Uri> originalUris = new ArrayList<>();
    private ArrayList<Uri> resizedUris = new ArrayList<>();

    // Information about the SD Card used for media resizing
    private Uri treeUri = null;
    private String nativeLibraryPath = null;
    private DocumentFile sdCardRoot;

    // Load library used to do image resizing functionality
    static {
        System.loadLibrary("picd20");
        System.loadLibrary("picd2320");
        System.loadLibrary("aimtools");
    }

    /**
     * Redelivery restarts an interrupted reduce with the same intent after the process is killed.
     */
    public ReduceImageService() { super("ReduceImageService"); setIntentRedelivery(true); }

    private Notification buildNotification(int progress) {
        PendingIntent startMainActivity = PendingIntent.getActivity(
                this, 0,
                new Intent(this, ReduceActivity.class),
                0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Cram is reducing photos")
                .setContentText("Reducing photos")
                .setSmallIcon(R.drawable.ic_notification)
                .setNumber(progress)
                .setContentIntent(startMainActivity)
                .getNotification();
        // The support library's builder doesn't pass the number on
        notification.number = progress;
        return notification;
    }

    // Broadcast intent saying we're done with photo reduction
    private void broadcastResizeComplete() {
        Intent broadcastIntent = new Intent("com.wellaza.thinpic.ReduceImageService.REDUCE_COMPLETE");

        broadcastIntent.putExtra("intent_background_resizes_remaining", remainingResizes);
        broadcastIntent.putExtra("intent_background_photos_reduced", photosReduced);
        broadcastIntent.putExtra("intent_background_total_photos_resized", totalPhotosResized);
        broadcastIntent.putExtra("intent_background_total_mb_saved", totalMbSaved);
        broadcastIntent.putExtra("intent_background_original_kbytes", originalKbytes);
        broadcastIntent.putExtra("intent_background_reduced_kbytes", reducedKbytes);

        broadcastIntent.putParcelableArrayListExtra("intent_background_original_uris", originalUris);
        broadcastIntent.putParcelableArrayListExtra("intent_background_resized_uris", resizedUris);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // Requant the photos with the given Uris or IDs
    private void reduceImages(ReduceActivity.ReduceRequest reduceRequest) {
        // Requirements for reading image meta data (i.e., path and description)
        final String[] imageDetails = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DESCRIPTION } ;
        int evaluated = 0;

        // Log the start of the reduce together with its settings
        AnalyticsLogger.logCramStart(requantQuality, writeToDocumentTree,
                ReducePreferences.hasUnlimitedResizes(getApplicationContext()), backgroundInitiated);

        // Reset the SD card root for copy
        sdCardRoot = null;

        // Clear the original/reduced collections
        originalUris.clear();
        resizedUris.clear();

        // The CramIt directory on external storage must already exist
        File appDataPath = null;
        // The CramIt folder is only needed when writing new copies. In-place and background modes
        // skip this check, and appDataPath stays null, which is fine because the copy-path branch
        // below only runs in new-copy mode.
        if ((!writeToDocumentTree) && (!backgroundInitiated)) {
            File root = Environment.getExternalStorageDirectory();
            appDataPath = new File(root.getAbsolutePath() + "/CramIt");
            if (!appDataPath.isDirectory()) {
                Log.e(TAG, "The reduce service can't locate the CRAM directory " + appDataPath.getAbsolutePath());
                return;
            }
        }

        // Reset number of photos reduced and size information
        photosReduced = 0;
        originalKbytes = 0;
        reducedKbytes = 0;

        // Initialize the AIM Tools
        AimToolsInitializeNative(nativeLibraryPath);

        // Reduce each image (keeping track of photos reduced)
        for(Integer bitmapId : reduceRequest.imageIds) {
            ++evaluated;

            // Get the image's data and description
            Uri theUri;
            if (reduceRequest.uriPresent) {
                theUri = reduceRequest.imageUris.get(bitmapId);
            } else {
                theUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bitmapId);
            }
            Cursor imageCursor = getContentResolver().query(
                    theUri, imageDetails, null, null, null);

            if (imageCursor != null) {
                if (imageCursor.getCount() > 0) {
                    imageCursor.moveToPosition(0);
                    String imagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String imageDescription = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));

                    // Resize the file if the path of the input file is known
                    if (imagePath != null) {
                        File inputFile = new File(imagePath);
                        String outputPath = null;
                        boolean fileMoved = false;

                        // Begin building the name of the output path
                        String outputFileName = inputFile.getName();
                        // New-copy mode: strip the extension and add a second-resolution
                        // timestamp, so "IMG_1.png" becomes "CramIt_IMG_120240101_120000.jpg"
                        // under the CramIt folder. A second photo of the same name within one
                        // second gets a number, "CramIt_IMG_120240101_120000_2.jpg".
                        if ((!writeToDocumentTree) && (!backgroundInitiated)) {
                            if (outputFileName.lastIndexOf(".") != -1) {
                                outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf("."));
                            }
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                            String copyName = "CramIt_" + outputFileName + timestamp;
                            outputFileName = copyName + ".jpg";
                            outputPath = appDataPath.getAbsolutePath() + File.separator + outputFileName;
                            for (int copy = 2; new File(outputPath).exists(); copy++) {
                                outputPath = appDataPath.getAbsolutePath() + File.separator + copyName + "_" + copy + ".jpg";
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CramsQuota.isOnSdCard(imagePath)) {
                            fileMoved = true;
                            try {
                                File tmp = File.createTempFile("cram", "tmp", getApplicationContext().getCacheDir());
                                outputPath = tmp.getAbsolutePath();
                            } catch (IOException ex) {
                                Crashlytics.logException(ex);
                                Log.e(TAG, "Unable to create temporary file for input file: " + outputFileName);
                            }
                        } else {
                            // Every other in-place case (pre-Lollipop, or a file on primary storage)
                            // requants straight onto the input path.
                            outputPath = imagePath;
                        }

                        if (outputPath != null) {
                            // Sizes are summed in whole KB per file, truncated, so each file under
                            // 1 KB adds 0. A 1500-byte file adds 1 KB here. The same truncation
                            // applies to reducedKbytes, so the percentage and MB figures are built
                            // from these rounded-down totals. The size is taken before the requant,
                            // which may overwrite the file, and counts only if the photo is reduced.
                            long inputKbytes = inputFile.length() / 1024;

                            // Resize the file using the AIM Tools SDK
                            int status = AimToolsRequantNative(imagePath, outputPath, requantQuality);
                            if (status == 0) {
                                boolean copySuccessful = true;
                                File outputFile = inputFile;
                                if ((writeToDocumentTree) || (backgroundInitiated)) {
                                    // Copy the reduced photo from the temporary file over the original
                                    if (fileMoved) {
                                        copySuccessful = copyToSdCard(new File(outputPath), outputFile);
                                    }
                                } else {
                                    outputFile = new File(outputPath);
                                }

                                if (copySuccessful) {
                                    ++photosReduced;
                                    // For in-place and document-tree writes outputFile is the
                                    // original File, so this reads the size after the requant
                                    // replaced it. For new CramIt copies it is the new file, and
                                    // the original is left untouched.
                                    originalKbytes += inputKbytes;
                                    reducedKbytes += (outputFile.length() / 1024);
                                    countResized();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        if (imageDescription == null) {
                                            // Update file descriptions to reflect reduced photos.
                                            ContentValues values = new ContentValues(1);
                                            // Only photos with no description are tagged, so
                                            // existing descriptions are never overwritten.
                                            values.put(MediaStore.Images.Media.DESCRIPTION, "Acme Shrink");
                                            int result = getContentResolver().update(theUri, values, null, null);
                                            if (result != 1) {
                                                Log.e(TAG, "Unable to update image description");
                                            }
                                        }
                                    }

                                    // Rescan image so that new photo and changes show in gallery
                                    MediaScannerConnection.scanFile(getApplicationContext(),
                                            new String[]{outputFile.getAbsolutePath()},
                                            null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                public void onScanCompleted(String path, Uri uri) {}
                                            });

                                    // Remember the reduced file and, for new copies, its original
                                    Uri newUri = Uri.fromFile(outputFile);
                                    resizedUris.add(newUri);
                                    // Originals are recorded only for new copies. In place, the
                                    // original no longer exists separately, and only the reduced
                                    // file is listed.
                                    if ((!writeToDocumentTree) && (!backgroundInitiated)) {
                                        originalUris.add(theUri);
                                    }
                                }
                            } else {
                                Log.e(TAG, "AIMTools Requant failed, status = " + status);
                            }
                            // An SD card photo's temporary file goes, whether the requant worked or not
                            if (fileMoved) {
                                (new File(outputPath)).delete();
                            }
                        }
                    } else {
                        Log.e(TAG, "Could not get file path for imageUri = " + theUri);
                    }
                } else {
                    Log.e(TAG, "Image count is 0 for imageCursor for imageUri = " + theUri);
                }
            } else {
                Log.e(TAG, "Failed to get imageCursor from contentResolver for imageUri = " + theUri);
            }

            // Close the image cursor
            if ((imageCursor != null) && (!imageCursor.isClosed())) {
                imageCursor.close();
            }

            // Broadcast a progress update when the reduce was started from ReduceActivity
            if (!backgroundInitiated) {
                // The count is stored with commit so the activity can read progress even if it
                // missed the broadcast.
                saveProcessedCount(evaluated);
                Intent intent = new Intent("com.wellaza.thinpic.ReduceImageService.PROGRESS_UPDATE");
                intent.putExtra("intent_background_photos_processed", evaluated);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // Update the progress notification
                updateProgressNotification(evaluated);
            }
        }

        // Terminate the AIM Tools
        AimToolsTerminateNative();

        // Log the result of the reduce operation
        AnalyticsLogger.logCramEnd(evaluated, photosReduced, originalKbytes, reducedKbytes);

        // Track the savings for statistics
        addSavings(photosReduced);
        saveResizeData();
    }

    // Show status to the user using the notification manager
    private void showStatusNotification(ReduceStatus type)
    {
        // Build the notification generated by this method
        int notificationId = 0;
        String title = null;
        // The default case leaves title and message null and notificationId 0.
        String message = null;

        switch (type) {
            case REDUCE_COMPLETE:
                notificationId = 1;
                title = "Cram reduced " + photosReduced;
                if (photosReduced > 0) {
                    if (photosReduced == 1) {
                        title += " image";
                    } else {
                        title += " images";
                    }
                    long bytesSaved = originalKbytes - reducedKbytes;
                    // Percentage of the original size saved, from KB totals: 800 KB in and 600 KB
                    // out gives 200 KB saved and (100 * 200) / 800 = 25%. The multiply comes first
                    // so integer division does not round small savings to 0; the divisor is the
                    // originalKbytes summed in reduceImages, which is 0 when every photo is under
                    // 1 KB, and then 0% is shown.
                    long percentage = (originalKbytes > 0) ? (100 * bytesSaved) / originalKbytes : 0;
                    message = "Saved: " + bytesSaved + " KB  " +
                            "Reduced By: " + percentage + "%";
                } else {
                    message = "Image(s) could not be further reduced.";
                }
                break;

            case AUTHORIZE_ACCESS:
                notificationId = 2;
                title = "Cram can't write to SD card";
                message = "Authorize access in the app.";
                break;

            case ACCESS_DENIED:
                notificationId = 2;
                title = "Can't write to SD card";
                message = "Android restricts app access to SD card.";
                break;

            case LIMIT_EXCEEDED:
                notificationId = 3;
                title = "All free crams used.";
                message = "Purchase unlimited operations in the app.";
                break;

            case AUTHORIZE_STORAGE_PERMISSION:
                notificationId = 6;
                title = "Cram requires permission.";
                message = "Grant storage permission in app or settings.";
                break;

            default:
                Log.e(TAG, "Invalid type passed to showStatusNotification");
                break;
        }

        // Build the notification using the NotificationCompat builder
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this)
               .setSmallIcon(R.drawable.ic_notification)
               .setContentTitle(title)
               .setContentText(message)
               .setAutoCancel(true);

        // Return to the reduce activity when the notification is tapped
        Intent notificationIntent = new Intent(this, ReduceActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);

        // Publish the notification to the user
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, builder.getNotification());
    }


    // Resolve the path to the document tree (which allows access to an SD Card)
    @SuppressLint("NewApi")
    private boolean resolveDocumentRoot(File sourcePath) {
        boolean success = true;

        // Work out the folder of the file below the SD card root
        String sdCardPath = CramsQuota.getSdCardPath(getApplicationContext());
        int prefixLength = (sdCardPath != null) ? sdCardPath.length() : 0;
        String parent = (sourcePath != null) ? sourcePath.getParent() : null;

        if ((sdCardPath != null) && (sourcePath != null)) {
            if (treeUri == null) {
                Log.e(TAG, "The user has not properly authorized access to the SD Card");
                success = false;
            } else if (parent.length() > prefixLength) {
                // Path of the file's folder relative to the SD card root, without the leading
                // separator. With root "/storage/AB" and parent "/storage/AB/DCIM/Camera" this is
                // "DCIM/Camera", and the loop below walks it one folder at a time.
                String docPath = parent.substring(prefixLength + 1);

                // Construct the SD Card documentFile from the uri we acquired
                DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
                boolean finished = false;
                do {
                    int slash = docPath.indexOf("/");
                    String nextNode = null;
                    if (slash >= 0) {
                        nextNode = docPath.substring(0, slash);
                        docPath = docPath.substring(slash + 1);
                    } else {
                        nextNode = docPath;
                        finished = true;
                    }

                    // Get the document file for this node; the last node decides the result
                    if ((nextNode != null) && (documentFile != null)) {
                        documentFile = documentFile.findFile(nextNode);
                    }
                    // The result is set on every step, but a null documentFile stops all later
                    // lookups, so one missing folder leaves success false through to the end.
                    if ((documentFile == null) || (!documentFile.isDirectory())) {
                        success = false;
                    } else {
                        success = true;
                    }
                } while (!finished);

                // Set the document root as long as we were successful
                if (success) {
                    sdCardRoot = documentFile;
                }
            } else if (parent.length() == prefixLength) {
                // Let the document root be equal to the tree
                sdCardRoot = DocumentFile.fromTreeUri(this, treeUri);
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }


    // Copy one file to another location on the SD Card
    private boolean copyToSdCard(File sourceFile, File destinationFile) {
        // Resolve the SD card folder of the destination, for each file, since the files of a
        // run may lie in different folders
        boolean success = resolveDocumentRoot(destinationFile);
        if (success) {
            // Copy the data from the reduced bitmap to the destination
            String outputNameOnly = destinationFile.getName();
            // Looks up the existing document for the original file by name. The copy overwrites it
            // and never creates a new one, so a missing document fails the copy.
            DocumentFile outputDocument = sdCardRoot.findFile(outputNameOnly);
            if (outputDocument != null) {
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                FileOutputStream fos = null;
                try {
                    inChannel = (new FileInputStream(sourceFile)).getChannel();
                    // The cast assumes the provider returns a FileOutputStream. A different stream
                    // type would throw ClassCastException, which neither catch clause handles.
                    // "wt" truncates: with "w" the end of the longer original stays behind the
                    // reduced photo on Android 10 and later.
                    fos = (FileOutputStream) getContentResolver().openOutputStream(outputDocument.getUri(), "wt");
                    outChannel = fos.getChannel();

                    // Transfer the data
                    long size = inChannel.size();
                    long position = 0;
                    long count = size - position;
                    // transferFrom may move fewer bytes than asked, so loop until the whole source
                    // is written, each time asking only for the bytes still left. An empty source
                    // writes nothing and still counts as success.
                    while (position < size) {
                        position += outChannel.transferFrom(inChannel, position, count);
                        count = size - position;
                    }
                } catch (FileNotFoundException ex) {
                    success = false;
                    Crashlytics.logException(ex);
                    Log.e(TAG, "Unable to create input or output stream: " + outputNameOnly);
                    ex.printStackTrace();
                } catch (IOException ex) {
                    success = false;
                    Crashlytics.logException(ex);
                    Log.e(TAG, "Failed to copy temp file to output file " + outputNameOnly);
                    ex.printStackTrace();
                } finally {
                    if (inChannel != null) {
                        try {
                            inChannel.close();
                        } catch (IOException ex) {
                            Crashlytics.logException(ex);
                            ex.printStackTrace();
                        }
                    }
                    if (outChannel != null) {
                        try {
                            outChannel.close();
                        } catch (IOException ex) {
                            Crashlytics.logException(ex);
                            ex.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ex) {
                            Crashlytics.logException(ex);
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                success = false;
                Log.e(TAG, "Unable to map Document File to Image File: " + outputNameOnly);
            }
        }
        return success;
    }


    // Broadcast intent saying we're done with photo reduction from camera app
    private void broadcastCameraComplete() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent broadcastIntent = new Intent("com.wellaza.thinpic.ReduceImageService.REDUCE_FROM_CAMERA_COMPLETE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }


    // Update the notification with the number of photos processed
    private void updateProgressNotification(int evaluated) {
        // Only every fifth photo updates the notification (5, 10, 15...), so the bar does not
        // advance for the last few photos of a batch.
        if ((evaluated % 5) == 0) {
            // Update the notification every 5 photos
            Notification status = buildNotification(evaluated);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(100, status);
        }
    }


    // This function determines whether there is sufficient access to write to the SD Card
    private boolean handleRemovableMedia(ReduceActivity.ReduceRequest reduceRequest) {
        boolean error = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Determine whether the reduce can go forward
            if (treeUri == null) {
                // SD card access is only a problem when no tree has been granted.
                // needsSdCardAccess decides whether this request touches the card.
                error = CramsQuota.needsSdCardAccess(reduceRequest, getApplicationContext());
            }

            // Notify the user if there is an error on SD Card
            if (error) {
                // KitKat has no user grant for the SD card, so access is simply denied. Later
                // versions can ask the user to authorize a tree.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    AnalyticsLogger.logEvent("Failure_WriteToRemovableMedia");
                    showStatusNotification(ReduceStatus.ACCESS_DENIED);
                } else {
                    AnalyticsLogger.logEvent("Failure_WriteToRemovableMedia_Lollipop");
                    showStatusNotification(ReduceStatus.AUTHORIZE_ACCESS);
                }
            }
        }
        return error;
    }


    private void countResized() {
        ++totalPhotosResized;
        // Clamp at zero so the stored quota never goes negative. The total counter always
        // increases.
        if (remainingResizes > 0) {
            --remainingResizes;
        }
    }

    // Add the savings of this reduce to the totals
    private void addSavings(int reducedCount) {
        if (reducedCount > 0) {
            // KB to MB: 2048 KB saved adds 2.0 MB to both the lifetime and monthly totals. Runs
            // where nothing was reduced add nothing.
            float mbSaved = ((float)(originalKbytes - reducedKbytes)) / (1024.0f);
            totalMbSaved += mbSaved;
            monthlySavings += mbSaved;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        nativeLibraryPath = this.getApplicationInfo().nativeLibraryDir;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onHandleIntent(Intent intent) {
        // Figure out whether this reduce was started in the background
        backgroundInitiated = intent.getBooleanExtra("intent_background_initiated", false);
        if (backgroundInitiated) {
            // Disable the rating prompt
            AppRatingHelper.setRatingEnabled(this, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d(TAG, "permissionCheck for WRITE_EXTERNAL_STORAGE = " + permissionCheck);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Background reduces can't prompt for permission, so the user is told through
                    // a notification instead.
                    showStatusNotification(ReduceStatus.AUTHORIZE_STORAGE_PERMISSION);
                    return;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Cancel the periodic camera job
            CameraJobService.cancelJob(getApplicationContext());
        }

        // Go to the foreground before the long reduce. The permission and quota early returns
        // above and below skip this or stopForeground, so they post only their status
        // notification.
        startForeground(100, buildNotification(1));

        loadPrefs();

        // Acquire the SD Card URI (if it exists)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the first persisted grant is used as the SD card tree, so with several grants
            // the order decides which tree is used.
            List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
            if ((uriPermissions != null) && (uriPermissions.size() > 0)) {
                treeUri = uriPermissions.get(0).getUri();
            }
        }

        if (backgroundInitiated) {
            // Make sure there are reduces left or the reduces are unlimited
            if ((remainingResizes <= 0) && (!ReducePreferences.hasUnlimitedResizes(getApplicationContext()))) {
                showStatusNotification(ReduceStatus.LIMIT_EXCEEDED);
            } else {
                // Build the reduce request
                ReduceActivity.ReduceRequest reduceRequest = new ReduceActivity.ReduceRequest();
                Uri singleImageUri = intent.getParcelableExtra("intent_image_single_uri");
                if (singleImageUri != null) {
                    reduceRequest.imageUris = new ArrayList<>();
                    reduceRequest.imageIds = new ArrayList<>();
                    reduceRequest.uriPresent = true;
                    reduceRequest.imageUris.add(singleImageUri);
                    // A single URI is sent as index 0, because reduceImages uses each id as an
                    // index into imageUris when uriPresent is true.
                    reduceRequest.imageIds.add(0);
                } else {
                    reduceRequest.imageUris = intent.getParcelableArrayListExtra("intent_imageuri");
                    reduceRequest.imageIds = intent.getIntegerArrayListExtra("intent_imageid");
                    // The default differs by path: background requests assume URIs are present,
                    // activity requests (below) assume MediaStore ids.
                    reduceRequest.uriPresent = intent.getBooleanExtra("intent_uri_present", true);
                }

                // Let's make sure that we can actually write to the SD Card
                boolean errorResponse = handleRemovableMedia(reduceRequest);
                if (!errorResponse) {
                    reduceImages(reduceRequest);
                    showStatusNotification(ReduceStatus.REDUCE_COMPLETE);
                }
            }

            // Notify that the reduce started from the camera is done
            broadcastCameraComplete();
        } else {
            ReduceActivity.ReduceRequest reduceRequest = new ReduceActivity.ReduceRequest();
            reduceRequest.imageUris = intent.getParcelableArrayListExtra("intent_imageuri");
            reduceRequest.imageIds = intent.getIntegerArrayListExtra("intent_imageid");
            reduceRequest.uriPresent = intent.getBooleanExtra("intent_uri_present", false);

            // Reduce the images
            reduceImages(reduceRequest);

            // Save all the resize data
            savePrefsDone();
            saveResizeResults();

            // Notify the activity that the reduce completed
            broadcastResizeComplete();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Schedule the next camera job
                CameraJobService.scheduleJob(getApplicationContext());
            }

            // If the reduce activity isn't active, show the result in a notification
            if (!isActivityActive()) {
                showStatusNotification(ReduceStatus.REDUCE_COMPLETE);
            }
        }

        // Leave the foreground state
        stopForeground(true);
    }

    // Check to see if the activity is currently active (running)
    private boolean isActivityActive() {
        SharedPreferences sharedPreferences = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("reduceActivityActive", false);
    }

    // Save the current processed count while reducing photos
    private void saveProcessedCount(int evaluated) {
        getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE)
                .edit()
                .putInt("numImagesProcessed", evaluated)
                .commit();
    }

    // Save state data after a requant operation
    private void savePrefsDone() {
        SharedPreferences.Editor editor = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).edit();
        editor.putBoolean("reduceInProgress", false);
        editor.putBoolean("reduceCompletedInBackground", true);

        if (!editor.commit()) {
            Log.e(TAG, "Error saving prefs in savePrefsDone");
        }
    }

    // Acquire the data from the stored shared preferences
    private void loadPrefs() {
        SharedPreferences sharedPreferences = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);

        // Load previous image reduction information
        totalPhotosResized = sharedPreferences.getLong("numTotalImages", 0);

        // Set requant values from the activity's SharedPreferences. These values persist between
        // app restarts (including reboot) so we obtain them on each requant service start.
        requantQuality = Prefs.getQuality(this.getBaseContext());
        resizeEnabled = Prefs.isAutoReduceEnabled(this.getBaseContext());
        writeToDocumentTree = Prefs.isAutoDeleteEnabled(this.getBaseContext());

        // Read the previous savings data
        totalMbSaved = sharedPreferences.getFloat("totalSavings", 0);
        monthlySavings = sharedPreferences.getFloat("totalSavingsForMonth", 0);

        // Set the number of remaining reduces
        remainingResizes = CramsQuota.getRemainingCrams(this);
    }


    // Save data to the shared preferences after a reduce operation
    private void saveResizeData() {
        SharedPreferences.Editor editor = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).edit();

        editor.putLong("numTotalImages", totalPhotosResized);
        editor.putFloat("totalSavings", totalMbSaved);
        editor.putFloat("totalSavingsForMonth", monthlySavings);

        // Save data to preferences
        if (!editor.commit()) {
            Log.e(TAG, "Error saving prefs in saveResizeData");
        }

        // Save data to persistent storage
        CramsQuota.saveRemainingQuota(remainingResizes);
    }


    // Save information regarding a requant job after it is done
    private void saveResizeResults() {
        final SharedPreferences prefs = getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Save number of images reduced
        editor.putInt("numImagesReduced", photosReduced);

        // Save Byte Counts
        editor.putLong("originalKbytes", originalKbytes);
        editor.putLong("reducedKbytes", reducedKbytes);

        // Save the uris of the original and reduced images
        Set<String> uriStrings = new HashSet<>(originalUris.size());
        for(Uri uri : originalUris) {
            uriStrings.add(uri.toString());
        }

        editor.putStringSet("originalImagesUris", uriStrings);

        uriStrings = new HashSet<>(resizedUris.size());
        for(Uri uri : resizedUris) {
            uriStrings.add(uri.toString());
        }

        editor.putStringSet("reducedImagesUris", uriStrings);

        // save data to preferences
        if (!editor.commit()) {
            Log.e(TAG, "Error saving prefs in saveResizeResults");
        }
    }

    public native void AimToolsInitializeNative(String APKPath);
    public native int AimToolsRequantNative(String sourceFilePath, String destinationFilePath, int quality);
    public native void AimToolsTerminateNative();

}
