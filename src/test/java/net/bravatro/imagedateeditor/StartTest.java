/*
 * Follows the activity from launch: the start screen and its timing, and the storage permission
 * request with each way it can be answered. It also checks the first-run information dialog and
 * the ad consent form with its stored answer. Last comes the order in which back closes layers
 * until the activity finishes and the process is killed.
 */
package net.bravatro.imagedateeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsStartScreenThenPhotos() throws Exception {
        addThreePhotos();
        grantStorage();
        // Taken before building, because the start screen's 2000 ms counts from creation.
        long created = SystemClock.uptimeMillis();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        runTasks();

        // Three photos and two month headers.
        assertEquals(5, grid().getAdapter().getCount());
        assertFalse(shown(R.id.product_image_loading));
        assertStartScreenHides(created, 2000);
    }

    /** The start screen still shows shortly before delay ms from since, and is gone soon after. */
    private void assertStartScreenHides(long since, long delay) {
        // Idles until 100 ms before the deadline. For example, with since 5000 and now 5300, it
        // idles 5000 + 2000 - 100 - 5300 = 1600 ms. The screen must still show at that point and
        // be gone 1000 ms later.
        idleFor(since + delay - 100 - SystemClock.uptimeMillis());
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
        // Without a grant, both permissions are requested together with code 0.
        assertEquals(0, request.requestCode);
        assertArrayEquals(both, request.requestedPermissions);
        activity.onRequestPermissionsResult(0, both, new int[] {granted, denied});
        // If either permission is denied, the activity finishes.
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty result, as when the request is interrupted, neither finishes nor loads, so no
        // adapter is set.
        activity.onRequestPermissionsResult(0, both, new int[0]);
        runTasks();
        assertNull(grid().getAdapter());
        assertFalse(activity.isFinishing());

        grantStorage();
        long grantTime = SystemClock.uptimeMillis();
        activity.onRequestPermissionsResult(0, both, new int[] {granted, granted});
        runTasks();
        assertEquals(2, grid().getAdapter().getCount());
        // After a late grant, the start screen hides 500 ms after the result rather than 2000 ms
        // after creation.
        assertStartScreenHides(grantTime, 500);
    }

    @Test
    public void informationShowsUntilALoadHasCompleted() throws Exception {
        // Removing the key that the base class sets brings back the first-run state.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("information").commit();
        addThreePhotos();
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown(R.id.lnr_dialogInformation));
        back();
        assertFalse(shown(R.id.lnr_dialogInformation));

        // After the first load has completed, a second start no longer shows the dialog.
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(shown(R.id.lnr_dialogInformation));
    }

    private Bundle npaExtras() {
        // Reads the request of the AdView's last load from its private field. The bundle is null
        // when no AdMob extras were added.
        AdRequest request = ReflectionHelpers.getField(view(R.id.adViewExit), "request");
        return request.getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void adsConsentIsAskedOnceAndCanBeChanged() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // No choice is stored yet, so the consent form opens during start.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertTrue(shown(R.id.txt_changeGDPR));
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertEquals("1", npaExtras().getString("npa"));

        start(new Intent(Intent.ACTION_MAIN));
        // The stored choice means no new form opens on the second start.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", npaExtras().getString("npa"));

        click("onClickGDPR");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(form, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // The personalised answer overwrites the stored one, so the new request carries no extras.
        assertNull(npaExtras());
    }

    @Test
    public void backClosesOnlyTheTopmostLayer() throws Exception {
        addThreePhotos();
        grantStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        runTasks();
        // Nothing happens while the start screen shows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        idleFor(3000);
        click("onClickOpen");
        tap(1);
        click("onClickTime");
        // Back closes only the time picker; the panel stays open.
        back();
        assertFalse(shown(R.id.lnr_timePicker));
        assertTrue(shown(R.id.lnr_imgLarge));
        back();
        assertFalse(shown(R.id.lnr_imgLarge));
        assertTrue(shown(R.id.rlt_under));
        back();
        assertFalse(shown(R.id.rlt_under));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // Destroying the finished activity kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
