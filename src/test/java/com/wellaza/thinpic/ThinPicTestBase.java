/*
 * Prepares a fresh Robolectric world before each test and gives subclasses helpers on top of it.
 * setUpStorage wipes the shared external folder and points external storage at it, installs a test
 * MediaStore provider, grants storage writes, and resets two statics: the broadcast manager
 * instance and the sign-in session. addImage then puts a noise JPEG on disk together with a
 * matching row in that provider. runReduceService runs the queued reduce intents on the test
 * thread and then drains the main looper. The provider is shut down after each test.
 */
package com.wellaza.thinpic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.twitter.sdk.android.Twitter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

/** What every test of the app shares: external storage, the MediaStore, and the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class ThinPicTestBase {

    // One folder for all tests, since CameraJobService keeps the DCIM path in a static
    static final File external = new File("target/external").getAbsoluteFile();
    Application app;
    private TestMediaProvider media;
    // Where addImage and fileOf put photos, and the side of addImage's square photos
    File storage = external;
    int side = 96;

    @Before
    public void setUpStorage() {
        app = RuntimeEnvironment.getApplication();
        // The folder is static and shared, so files left by the previous test are removed before
        // the folder is recreated.
        deleteTree(external);
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(external.toPath());
        external.mkdirs();
        // The provider is registered under the "media" authority, which MediaStore content Uris
        // use, so resolver inserts in the tests reach it.
        media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // LocalBroadcastManager keeps its instance in a static field. Clearing it makes the next
        // getInstance build a new one for this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The sign-in session lives in a static, so each test starts signed out; TweetTest checks
        // that a confirmed tweet sets it.
        Twitter.getSessionManager().setActiveSession(null);
    }

    @After
    public void closeMedia() {
        media.shutdown();
    }

    /**
     * Deletes depth-first. listFiles gives null for a plain file or a missing path, so those go
     * straight to delete, and any failure to delete is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** A real JPEG file (noise, at the best quality, so that a requant makes it smaller) in MediaStore. */
    Uri addImage(String folder, String name, String description) throws IOException {
        File file = fileOf(folder, name);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        // Seeded from the name, so the same name always gives the same pixels.
        Random random = new Random(name.hashCode());
        for (int i = 0; i < side * side; i++) {
            // Walks row by row: with side 96, i = 100 gives x 4, y 1. Each pixel gets a random
            // 24-bit colour.
            image.setRGB(i % side, i / side, random.nextInt(0x1000000));
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Noise barely compresses, so a file written at top quality shrinks when it is rewritten
        // at a lower quality.
        param.setCompressionQuality(1f);
        try (FileImageOutputStream output = new FileImageOutputStream(file)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // The folder string itself serves as bucket id, and its last path part is the display
        // name: "DCIM/Camera" gives "Camera".
        values.put("bucket_id", folder);
        values.put("bucket_display_name", new File(folder).getName());
        values.put("mime_type", "image/jpeg");
        // Java's % keeps the sign, so this ranges from 901 to 1099.
        values.put("datetaken", 1000 + name.hashCode() % 100);
        values.put("date_added", 1);
        values.put("title", name);
        values.put("description", description);
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    File fileOf(String folder, String name) {
        return new File(storage, folder + "/" + name);
    }

    /** Runs every started ReduceImageService intent, as Android would, then delivers the broadcasts. */
    void runReduceService() {
        Intent intent;
        // Each call removes one intent from the queue. Intents for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ReduceImageService.class.getName())) {
                // handleIntent runs the service's work on the test thread, so it is finished
                // before the loop goes on.
                Robolectric.buildIntentService(ReduceImageService.class, intent).create().handleIntent();
            }
        }
        // Broadcasts sent by the service are posted to the main looper, and idle delivers them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
