/*
 * Checks where the link buttons lead. Share sends this app's store link as plain text, and one
 * button opens the developer page. For each of three other apps, a button starts the app if it is
 * installed, or otherwise opens its store page through a chooser. The exit dialog is checked last.
 */
package net.bravatro.imagedateeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

public class LinksTest extends AppTestBase {
    /**
     * Prefix of a store page; a package name is appended to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private Intent started() {
        // Each call takes the next started intent off the queue, so checks must follow the clicks
        // in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertStorePage(String handler, String app, int title) {
        click(handler);
        Intent chooser = started();
        // When the app is not installed, the handler wraps a view intent for its store page in a
        // chooser titled with the app's name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(STORE + app, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    private void assertStarts(String handler, String app, String className) throws Exception {
        ComponentName component = new ComponentName(app, className);
        // Registering an activity with a MAIN filter makes the app look installed, so the same
        // button now starts that activity directly.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_MAIN));
        click(handler);
        assertEquals(className, started().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        click("onClickShare");
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.app_link) + "\n" + STORE + "net.bravatro.imagedateeditor",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherAppsStartOrOpenTheirStorePage() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        click("onClickApp");
        // This link opens directly, with no chooser.
        assertEquals("http://play.google.com/store/apps/dev?id=0000000000000000000", started().getDataString());

        // The phone's own chooser; the other apps are missing.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        // With checkActivities on, startActivity throws when no activity matches. That is why the
        // chooser was registered first, while the other apps still have no activity.
        shadowOf(app).checkActivities(true);
        assertStorePage("onClickRestoreImage", "bravatro.restoreimage", R.string.restore_image);
        assertStorePage("onClickPrecisionRuler", "bravatro.precisionruler", R.string.precision_ruler);
        assertStorePage("onClickEnlargeCorrectImage", "bravatro.enlargecorrectimage", R.string.enlarge_correct_image);

        assertStarts("onClickRestoreImage", "bravatro.restoreimage", "bravatro.restoreimage.FolderActivity");
        assertStarts("onClickPrecisionRuler", "bravatro.precisionruler", "bravatro.precisionruler.A");
        assertStarts("onClickEnlargeCorrectImage", "bravatro.enlargecorrectimage",
                "bravatro.enlargecorrectimage.MainActivity");
    }

    @Test
    public void appDialogOpensClosesAndExits() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        click("onClickExit");
        assertTrue(shown(R.id.lnr_dialogApp));
        click("onClickCloseApp");
        assertFalse(shown(R.id.lnr_dialogApp));
        click("onClickExit");
        back();
        // Back closes the open dialog, not the activity.
        assertFalse(shown(R.id.lnr_dialogApp));
        click("onClickExitDone");
        assertTrue(activity.isFinishing());
    }
}
