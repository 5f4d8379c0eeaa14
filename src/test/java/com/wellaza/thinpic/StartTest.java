/*
 * Checks that the launcher intent opens ReduceActivity, and that each screen in the list gets
 * through a full setup and has a decor view.
 */
package com.wellaza.thinpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app starts: its launcher and every other screen of the manifest. */
public class StartTest extends ThinPicTestBase {

    @Test
    public void everyActivityStarts() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.wellaza.thinpic");
        assertEquals(ReduceActivity.class.getName(), launcher.getComponent().getClassName());
        Class<?>[] screens = { ReduceActivity.class, GalleryPickerActivity.class, ImagePickerActivity.class,
                Prefs.class, About.class, PurchaseActivity.class, TweetActivity.class };
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Intent intent = new Intent(app, screen).putExtra("com.wellaza.thinpic.bucket_id", "DCIM/Camera");
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            assertNotNull(activity.getWindow().getDecorView());
        }
    }
}
