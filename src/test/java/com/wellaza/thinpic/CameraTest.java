/*
 * Tests the camera auto-reduce path from start to end. Each test adds a photo under a folder with
 * addImage and starts CameraJobService with its URI, or CameraReceiver when SDK_INT is 23. It then
 * runs the queued ReduceImageService and checks the file size, the notification title and the
 * crams left. Auto-reduce is off until setAutoReduce(true), so any test that needs it turns it on
 * before the job starts. The job field lets a test ask the last started instance whether it was
 * finished and rescheduled.
 */
package com.wellaza.thinpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Camera auto-reduce: CameraJobService and CameraReceiver hand new photos to ReduceImageService. */
public class CameraTest extends ThinPicTestBase {

    /**
     * Replaced on every startJob call, so checks after a run read the instance that handled the
     * latest trigger.
     */
    private CameraJobService job;

    private void setAutoReduce(boolean enabled) {
        // Writes the default-preferences key that the Settings checkbox also uses. commit stores
        // it synchronously, so the job already sees the value when it reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("autoreduce_enabled", enabled).commit();
    }

    /** Starts the camera job as the scheduler does when MediaStore gets the new photo. */
    private boolean startJob(Uri photo) {
        // Builds a new service for each call, so a test that triggers twice gets two instances and
        // job points at the second.
        job = Robolectric.buildService(CameraJobService.class).create().get();
        // The parameters carry the photo as the only triggered content URI, with authority
        // "media". The result is onStartJob's: true when a reduce keeps the job running, false
        // when the photo is ignored.
        return job.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false,
                new Uri[] { photo }, new String[] { "media" }, null));
    }

    private CharSequence notificationTitle(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id was posted, so assertEquals can compare
        // against a missing one.
        return (shadowOf(manager).getNotification(id) == null) ? null
                : shadowOf(shadowOf(manager).getNotification(id)).getContentTitle();
    }

    @Test
    public void aNewCameraPhotoIsReducedInPlaceAndTheJobRearmed() throws Exception {
        setAutoReduce(true);
        Uri photo = addImage("DCIM/Camera", "new.jpg", null);
        File file = fileOf("DCIM/Camera", "new.jpg");
        long size = file.length();
        assertTrue(startJob(photo));
        runReduceService();
        assertTrue(file.length() < size);
        assertEquals("Cram reduced 1 image", notificationTitle(1));
        assertEquals(49, CramsQuota.getRemainingCrams(app));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(CameraJobService.isJobScheduled(app));

        // The reduced photo now has a description, so a second trigger leaves it alone
        assertFalse(startJob(photo));
    }

    @Test
    public void aNewInstanceOfTheJobIsFinishedByItsOwnReduce() throws Exception {
        setAutoReduce(true);
        assertTrue(startJob(addImage("DCIM/Camera", "new.jpg", null)));
        runReduceService();
        job.onDestroy();

        // A photo with no date taken, reduced by the next instance of the service
        Uri photo = addImage("DCIM/Camera", "next.jpg", null);
        ContentValues values = new ContentValues();
        // The update on the photo's own URI sets its datetaken column to SQL NULL.
        values.putNull("datetaken");
        app.getContentResolver().update(photo, values, null, null);
        assertTrue(startJob(photo));
        runReduceService();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(48, CramsQuota.getRemainingCrams(app));
    }

    @Test
    public void aPhotoUnderOneKbIsReducedAndReported() throws Exception {
        setAutoReduce(true);
        side = 8;
        Uri photo = addImage("DCIM/Camera", "tiny.jpg", null);
        long size = fileOf("DCIM/Camera", "tiny.jpg").length();
        assertTrue(size < 1024);
        startJob(photo);
        runReduceService();
        assertTrue(fileOf("DCIM/Camera", "tiny.jpg").length() < size);
        assertEquals("Cram reduced 1 image", notificationTitle(1));
    }

    @Test
    public void photosOutsideDcimOrWithADescriptionAreLeftAlone() throws Exception {
        setAutoReduce(true);
        assertFalse(startJob(addImage("Pictures", "saved.jpg", null)));
        assertFalse(startJob(addImage("DCIM/Camera", "edited.jpg", "a description")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(CameraJobService.isJobScheduled(app));
    }

    @Test
    public void withAutoReduceOffNewPhotosAreCounted() throws Exception {
        startJob(addImage("DCIM/Camera", "new.jpg", null));
        startJob(addImage("DCIM/Camera", "next.jpg", null));
        assertEquals(2, app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).getInt("numNewImagesForWeek", 0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutPermissionOrCramsNothingIsReduced() throws Exception {
        setAutoReduce(true);
        Uri photo = addImage("DCIM/Camera", "new.jpg", null);
        long size = fileOf("DCIM/Camera", "new.jpg").length();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startJob(photo);
        runReduceService();
        assertEquals("Cram requires permission.", notificationTitle(6));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CramsQuota.saveRemainingQuota(0);
        startJob(photo);
        runReduceService();
        assertEquals("All free crams used.", notificationTitle(3));
        assertEquals(size, fileOf("DCIM/Camera", "new.jpg").length());
    }

    @Test
    public void belowApi24TheReceiverReducesTheNewPicture() throws Exception {
        setAutoReduce(true);
        Uri photo = addImage("DCIM/Camera", "new.jpg", null);
        long size = fileOf("DCIM/Camera", "new.jpg").length();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            // A NEW_PICTURE intent without a data URI must not start the service; only the second
            // intent, which carries the photo, does.
            new CameraReceiver().onReceive(app, new Intent("android.hardware.action.NEW_PICTURE"));
            assertNull(shadowOf(app).peekNextStartedService());
            new CameraReceiver().onReceive(app, new Intent("android.hardware.action.NEW_PICTURE", photo));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Runs after the finally, so the reduce itself sees the real SDK_INT.
        runReduceService();
        assertTrue(fileOf("DCIM/Camera", "new.jpg").length() < size);
        assertEquals("Cram reduced 1 image", notificationTitle(1));
    }
}
