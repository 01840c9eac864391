package net.bravatro.imagedateeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsStartScreenThenPhotos() throws Exception {
        addPhoto("a.jpg", "2019-03-05 14:03:09", null, 1);
        addPhoto("b.jpg", "2019-03-20 08:00:00", null, 1);
        addPhoto("c.jpg", "2019-04-02 10:30:00", null, 1);
        grantStorage();
        long created = SystemClock.uptimeMillis();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        runTasks();

        // Three photos and two month headers.
        assertEquals(5, grid().getAdapter().getCount());
        assertFalse(shown(R.id.product_image_loading));
        idleFor(created + 1900 - SystemClock.uptimeMillis());
        assertTrue(shown(R.id.rlt_start));
        idleFor(1000);
        assertFalse(shown(R.id.rlt_start));
    }

    @Test
    public void missingPermissionsAreRequestedAndAnswered() throws Exception {
        addPhoto("a.jpg", "2019-03-05 14:03:09", null, 1);
        String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(both, request.requestedPermissions);
        activity.onRequestPermissionsResult(0, both, new int[] {granted, denied});
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(0, both, new int[0]);
        runTasks();
        assertNull(grid().getAdapter());
        assertFalse(activity.isFinishing());

        grantStorage();
        long grantTime = SystemClock.uptimeMillis();
        activity.onRequestPermissionsResult(0, both, new int[] {granted, granted});
        runTasks();
        assertEquals(2, grid().getAdapter().getCount());
        idleFor(grantTime + 400 - SystemClock.uptimeMillis());
        assertTrue(shown(R.id.rlt_start));
        idleFor(1000);
        assertFalse(shown(R.id.rlt_start));
    }
}
