/*
 * Sets up each Robolectric test of MainActivity. It registers the media provider and routes every
 * AsyncTask to a paused executor. It also writes small JPEG files into a temporary folder and
 * inserts their rows. Background work runs only inside runTasks, so start drives the main looper
 * and the executor by hand. The helpers then act as a person would: they click views by the name
 * of their XML onClick handler, press back, tap grid cells, and read grid items by reflection.
 */
package net.bravatro.imagedateeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;

import javax.imageio.ImageIO;

import media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared setup: the stand-in media store, small JPEG photos written for each test, and the
 * activity started as the app starts it, with its background tasks run to their end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * ARGB text colors expected on the date and time labels: WHITE while a value equals the
     * photo's stored one, and AMBER once it differs.
     */
    static final int WHITE = 0xFFFFFFFF, AMBER = 0xFFFFD740;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds AsyncTask work instead of running it, so nothing in the background happens until
     * runAll is called.
     */
    protected final PausedExecutorService executor = new PausedExecutorService();
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The photos of startWithThreePhotos; the grid then reads: Dec 2019, A, Nov 2019, C, B. */
    protected long photoA, photoB, photoC;

    @Before
    public void setUpMediaStore() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // This is set before any activity is built, so the activity's first load is held as well.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // As after a first load: the first-run information dialog has its own test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("information", false).commit();
    }

    static long millis(String localTime) throws Exception {
        // Parses in the JVM's default time zone, so "2019-12-14 10:00:00" becomes that wall-clock
        // time as epoch millis. A malformed string throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(localTime).getTime();
    }

    /** Writes a 40x20 JPEG with the given EXIF DateTime (or none) and enters it in the store. */
    protected long addPhoto(String name, String dateTaken, String exifDateTime, int orientation)
            throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        if (exifDateTime != null)
            exif.setAttribute(ExifInterface.TAG_DATETIME, exifDateTime);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        ContentValues values = new ContentValues();
        // DATE_TAKEN is set separately from the EXIF DateTime, so the two can disagree, as the
        // auto-edit tests need.
        values.put(MediaStore.Images.Media.DATE_TAKEN, millis(dateTaken));
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The insert returns the row's content URI, and its last segment is the id that tests use
        // to find the photo.
        return ContentUris.parseId(app.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    protected void grantStorage() {
        // Granted before the activity is built so that it loads at once instead of asking.
        // StartTest leaves this out to see the request.
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void addThreePhotos() throws Exception {
        photoA = addPhoto("a.jpg", "2019-12-14 10:00:00", null, ExifInterface.ORIENTATION_ROTATE_90);
        photoB = addPhoto("b.jpg", "2019-11-02 08:00:00", null, ExifInterface.ORIENTATION_NORMAL);
        photoC = addPhoto("c.jpg", "2019-11-20 18:30:45", null, ExifInterface.ORIENTATION_NORMAL);
    }

    /** Starts MainActivity with both permissions granted, runs its load and hides the start screen. */
    protected void start(Intent intent) {
        grantStorage();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        runTasks();
        // 3000 ms is past the start screen's 2000 ms delay, so a test begins on the home screen.
        idleFor(3000);
    }

    /** Starts on three photos and opens the grid screen from the home screen. */
    protected void startOnGrid() throws Exception {
        addThreePhotos();
        start(new Intent(Intent.ACTION_MAIN));
        click("onClickOpen");
    }

    /** Runs the background tasks, and what they post to the main thread, until none is left. */
    protected void runTasks() {
        // Idling first lets the main thread queue its tasks. Each executor round can post results
        // that start new tasks, so the loop repeats until a round runs nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void back() {
        // onKeyDown is called directly, so only the activity's own back handling runs. The idle
        // afterwards lets any posted hides finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(1000);
    }

    /** Clicks the view of the layout whose android:onClick names this handler. */
    protected void click(String handler) {
        View target = find(activity.getWindow().getDecorView(), handler);
        if (target == null)
            throw new AssertionError("No view is bound to " + handler);
        target.performClick();
        idleFor(1000);
    }

    private static View find(View view, String handler) {
        // Reads framework-private fields. A view with no listener has no mListenerInfo, and a
        // listener set from android:onClick keeps its handler name in mMethodName.
        Object listenerInfo = ReflectionHelpers.getField(view, "mListenerInfo");
        Object listener = listenerInfo == null ? null : ReflectionHelpers.getField(listenerInfo, "mOnClickListener");
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(listener, "mMethodName")))
            return view;
        // The search is depth-first in child order, so the first matching view in layout order
        // wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), handler);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the grid's cell at this position, as a person's touch does. */
    protected void tap(int position) {
        // getChildAt counts only laid-out children, so the position is shifted by the first
        // visible one. The cell must be on screen, or the view passed is null.
        grid().performItemClick(grid().getChildAt(position - grid().getFirstVisiblePosition()), position, grid().getItemIdAtPosition(position));
        idleFor(1000);
    }

    /** A field of the grid's item at this position. */
    protected Object item(int position, String field) {
        // Reads a field by name, such as "path", "dateTaken" or "imageId". A wrong name fails only
        // at run time.
        return ReflectionHelpers.getField(grid().getAdapter().getItem(position), field);
    }

    protected String date(long millis) {
        return android.text.format.DateFormat.getDateFormat(activity).format(millis);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected TextView text(int id) {
        return (TextView) view(id);
    }

    protected GridView grid() {
        return (GridView) view(R.id.gridView1);
    }
}
