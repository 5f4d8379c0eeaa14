/*
 * Tests the manual reduce: picking photos through GalleryPickerActivity and ImagePickerActivity,
 * returning their ids to ReduceActivity, and running ReduceImageService. By default each photo is
 * reduced into a new CramIt_ copy under the CramIt folder and the original is left unchanged; with
 * auto-delete the originals shrink in place. Other tests pass ids straight to onActivityResult to
 * check a file that isn't a JPEG, the quota gate, the status rebuilt on resume and the SD-card
 * tree grant. sizes, filled before any reduce, is what originalsReduced compares against.
 */
package com.wellaza.thinpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Hand reduce: ReduceActivity, GalleryPickerActivity, ImagePickerActivity and ReduceImageService. */
public class ReduceTest extends ThinPicTestBase {

    /**
     * File names of the three photos; sizes[i] holds the size recorded for names[i].
     */
    private static final String[] names = { "a.jpg", "b.jpg", "c.jpg" };
    /**
     * Filled before anything is reduced, so later checks compare against the files as addImage
     * left them.
     */
    private final long[] sizes = new long[3];

    /** Picks a.jpg and b.jpg of three photos in DCIM/Camera as the user would, and runs the reduce. */
    private ReduceActivity pickTwoAndReduce() throws Exception {
        for (int i = 0; i < 3; i++) {
            addImage("DCIM/Camera", names[i], null);
            sizes[i] = fileOf("DCIM/Camera", names[i]).length();
        }
        // Makes AsyncTask work run inline on the calling thread, so it has finished before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ReduceActivity> controller = Robolectric.buildActivity(ReduceActivity.class).setup();
        ReduceActivity reduce = controller.get();
        reduce.findViewById(R.id.button_reduce).performClick();
        // This intent is kept so that receiveResult below returns the gallery's answer to the same
        // request.
        Intent galleryIntent = shadowOf(reduce).getNextStartedActivityForResult().intent;
        assertEquals(GalleryPickerActivity.class.getName(), galleryIntent.getComponent().getClassName());

        GalleryPickerActivity gallery = Robolectric.buildActivity(GalleryPickerActivity.class, galleryIntent).setup().get();
        // Idling the looper lets the bucket list fill. All three photos share DCIM/Camera, so
        // there is one bucket.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.bucketAdapter.getCount());
        GalleryPickerActivity.ViewHolder bucket = (GalleryPickerActivity.ViewHolder)
                gallery.bucketAdapter.getView(0, null, gallery.gridView).getTag();
        // Clicking the bucket's image opens the picker for that folder, which takes the folder
        // name Camera as its title.
        bucket.imageView.performClick();
        ShadowActivity.IntentForResult pickerIntent = shadowOf(gallery).getNextStartedActivityForResult();

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent.intent).setup().get();
        assertEquals("Camera", picker.getTitle());
        GridView grid = (GridView) picker.findViewById(R.id.ImageGrid);
        // Select all three, then unselect the last
        for (int pos : new int[] { 0, 1, 2, 2 }) {
            grid.performItemClick(null, pos, grid.getItemIdAtPosition(pos));
        }
        picker.findViewById(R.id.button_done).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(2, picked.getIntegerArrayListExtra("intent_imageid").size());

        // Results are returned by hand in order: the picker's result finishes the gallery, then
        // the gallery's result goes to ReduceActivity, and runReduceService runs the reduce it
        // queued.
        shadowOf(gallery).receiveResult(pickerIntent.intent, Activity.RESULT_OK, picked);
        assertTrue(gallery.isFinishing());
        shadowOf(reduce).receiveResult(galleryIntent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        runReduceService();
        return reduce;
    }

    /** How many of the three photos are now smaller than the file that addImage wrote. */
    private int originalsReduced() {
        int reduced = 0;
        for (int i = 0; i < 3; i++) {
            reduced += (fileOf("DCIM/Camera", names[i]).length() < sizes[i]) ? 1 : 0;
        }
        return reduced;
    }

    @Test
    public void reducesPickedPhotosIntoNewCopies() throws Exception {
        ReduceActivity reduce = pickTwoAndReduce();
        File[] copies = new File(external, "CramIt").listFiles();
        assertEquals(2, copies.length);
        for (File copy : copies) {
            assertTrue(copy.getName().startsWith("CramIt_") && copy.length() < sizes[0] / 2);
        }
        assertEquals(0, originalsReduced());
        String status = ((TextView) reduce.findViewById(R.id.status_text)).getText().toString();
        assertTrue(status, status.startsWith("Photos reduced: 2\n") && status.contains("Last reduce: 2 photos reduced"));
        assertEquals(48, CramsQuota.getRemainingCrams(app));
        assertEquals(2, app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE).getLong("numTotalImages", 0));
    }

    @Test
    public void autoDeleteReducesTheOriginalsInPlace() throws Exception {
        Prefs.setAutoDeleteEnabled(app, true);
        pickTwoAndReduce();
        assertEquals(2, originalsReduced());
        assertFalse(new File(external, "CramIt").list().length > 0);
        assertEquals(48, CramsQuota.getRemainingCrams(app));
    }

    private String status(ReduceActivity reduce) {
        return ((TextView) reduce.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void aFileThatIsNotAJpegIsNotCounted() throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add((int) ContentUris.parseId(addImage("DCIM/Camera", "a.jpg", null)));
        ids.add((int) ContentUris.parseId(addImage("DCIM/Camera", "b.jpg", null)));
        // Large enough that its size would show in the savings if it were counted
        Files.write(fileOf("DCIM/Camera", "b.jpg").toPath(), new byte[40 * 1024]);
        long originalKbytes = fileOf("DCIM/Camera", "a.jpg").length() / 1024;
        ReduceActivity reduce = Robolectric.buildActivity(ReduceActivity.class).setup().get();
        // Request code 1 carries picked ids, as if the gallery had returned them, so the pickers
        // are skipped.
        reduce.onActivityResult(1, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("intent_imageid", ids));
        runReduceService();
        File[] copies = new File(external, "CramIt").listFiles();
        assertEquals(1, copies.length);
        // Whole kilobytes, each size divided by 1024 before subtracting. For example, an a.jpg of
        // 30,000 bytes is 29 KB and a copy of 9,000 bytes is 8 KB, so 21 KB is expected.
        long savedKbytes = originalKbytes - copies[0].length() / 1024;
        assertTrue(status(reduce), status(reduce).contains("Last reduce: 1 photo reduced, " + savedKbytes + " KB saved"));
        assertEquals(49, CramsQuota.getRemainingCrams(app));
    }

    @Test
    public void withNoCramsLeftReduceOpensPurchaseUnlessBought() {
        CramsQuota.saveRemainingQuota(0);
        ReduceActivity reduce = Robolectric.buildActivity(ReduceActivity.class).setup().get();
        reduce.findViewById(R.id.button_reduce).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(reduce).getNextStartedActivity().getComponent().getClassName());
        ReducePreferences.setUnlimitedResizes(true, app);
        reduce.findViewById(R.id.button_reduce).performClick();
        assertEquals(GalleryPickerActivity.class.getName(), shadowOf(reduce).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressAndResultsMissedWhileAwayShowOnResume() {
        ActivityController<ReduceActivity> controller = Robolectric.buildActivity(ReduceActivity.class).setup();
        SharedPreferences prefs = app.getSharedPreferences("ReduceActivity", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("reduceActivityActive", false));
        controller.pause();
        assertFalse(prefs.getBoolean("reduceActivityActive", true));
        prefs.edit().putBoolean("reduceInProgress", true).putInt("numImagesProcessed", 3).commit();
        // A reduce still running shows its processed count, here 3.
        assertTrue(status(controller.resume().get()).endsWith("Reducing photos: 3 processed"));
        prefs.edit().putBoolean("reduceInProgress", false).putBoolean("reduceCompletedInBackground", true)
                .putInt("numImagesReduced", 1).putLong("originalKbytes", 100).putLong("reducedKbytes", 60).commit();
        // A finished background result shows its savings as originalKbytes - reducedKbytes = 100 -
        // 60 = 40 KB, and showing it clears reduceCompletedInBackground.
        assertTrue(status(controller.pause().resume().get()).endsWith("Last reduce: 1 photo reduced, 40 KB saved"));
        assertFalse(prefs.getBoolean("reduceCompletedInBackground", true));
    }

    @Test
    public void replacingPhotosOnTheSdCardAsksForItsTreeFirst() throws Exception {
        Prefs.setAutoDeleteEnabled(app, true);
        // A removable SD card as its second volume, which Robolectric's context lacks
        storage = ShadowEnvironment.addExternalDir("sdcard");
        final File sdCardFiles = new File(storage, "Android/data/com.wellaza.thinpic/files");
        ShadowEnvironment.setExternalStorageRemovable(sdCardFiles, true);
        // Replaces the application's base context through ContextWrapper's mBase field. The
        // wrapper reports the SD card's files folder as the second external files directory.
        ReflectionHelpers.setField(app, "mBase", new ContextWrapper(app.getBaseContext()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] { getExternalFilesDir(type), sdCardFiles };
            }
        });
        // One photo in each of two folders
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ids.add((int) ContentUris.parseId(addImage("DCIM/" + i, names[i], null)));
            // These replace sizes[0] and sizes[1] for the in-place check below.
            sizes[i] = fileOf("DCIM/" + i, names[i]).length();
        }
        ReduceActivity reduce = Robolectric.buildActivity(ReduceActivity.class).setup().get();
        reduce.onActivityResult(1, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("intent_imageid", ids));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(reduce).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).peekNextStartedService());

        // Registers the documents provider under authority sdcard, which matches the tree URI
        // below; that URI's document id is the volume's path.
        Robolectric.setupContentProvider(TestDocumentsProvider.class, "sdcard");
        reduce.onActivityResult(2, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("sdcard", storage.getPath())));
        runReduceService();
        for (int i = 0; i < 2; i++) {
            assertTrue(fileOf("DCIM/" + i, names[i]).length() < sizes[i]);
        }
        assertEquals(48, CramsQuota.getRemainingCrams(app));
    }
}
