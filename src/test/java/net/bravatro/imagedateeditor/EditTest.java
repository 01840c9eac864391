/*
 * Drives the edit panel of one photo and checks both the screen and what is written to disk.
 * Covered here are the pickers' start values, the label and save-button colors that mark an
 * unsaved change, and the save and discard dialogs. The tests also check the stored DATE_TAKEN and
 * the EXIF DateTime after a save. Further tests cover the auto edit that copies EXIF dates into
 * the store, the review prompt, a photo shared from another app, and reordering after a save.
 */
package net.bravatro.imagedateeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class EditTest extends AppTestBase {
    /**
     * Save-button backgrounds: ACTIVE while the panel holds a change, and INACTIVE while its
     * values match the photo.
     */
    private static final int SAVE_ACTIVE = 0xFF2E7D32, SAVE_INACTIVE = 0xFF616161;

    private int saveColor() {
        // The background is expected to be a GradientDrawable, and the default color of its color
        // state list is the one shown.
        return ((GradientDrawable) view(R.id.lnr_save).getBackground()).getColor().getDefaultColor();
    }

    /**
     * month is zero-based, as in Calendar.
     */
    private void pickDate(int year, int month, int day) {
        click("onClickDate");
        ((DatePicker) view(R.id.datePicker)).updateDate(year, month, day);
        click("onClickDateDone");
    }

    /**
     * Seconds go into the minute field of the second picker, timePickerSec.
     */
    private void pickTime(int hour, int minute, int second) {
        click("onClickTime");
        ((TimePicker) view(R.id.timePicker)).setCurrentHour(hour);
        ((TimePicker) view(R.id.timePicker)).setCurrentMinute(minute);
        ((TimePicker) view(R.id.timePickerSec)).setCurrentMinute(second);
        click("onClickTimeDone");
    }

    private long storedDate(long id) {
        // The row is assumed to exist, since the result of moveToFirst is not checked.
        Cursor cursor = app.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                new String[] {MediaStore.Images.Media.DATE_TAKEN}, null, null, null);
        cursor.moveToFirst();
        long date = cursor.getLong(0);
        cursor.close();
        return date;
    }

    @Test
    public void editTheDate() throws Exception {
        startOnGrid();
        // Position 1 is photo A, dated 2019-12-14 10:00:00.
        tap(1);
        click("onClickDate");
        DatePicker picker = (DatePicker) view(R.id.datePicker);
        assertTrue(shown(R.id.lnr_datePicker));
        assertEquals(2019, picker.getYear());
        assertEquals(Calendar.DECEMBER, picker.getMonth());
        assertEquals(14, picker.getDayOfMonth());
        click("onClickDateToday");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getYear());
        click("onClickDateCancel");
        assertFalse(shown(R.id.lnr_datePicker));
        // Cancel leaves the label as it was, in WHITE.
        assertEquals(WHITE, text(R.id.txt_btnDate).getCurrentTextColor());

        pickDate(2019, Calendar.NOVEMBER, 3);
        assertEquals(date(millis("2019-11-03 00:00:00")), text(R.id.txt_btnDate).getText().toString());
        assertEquals(AMBER, text(R.id.txt_btnDate).getCurrentTextColor());
        assertEquals(SAVE_ACTIVE, saveColor());
        // Picking the original date again turns the label back to WHITE and the button inactive.
        // The change is measured against A's stored date, not by whether a picker was used.
        pickDate(2019, Calendar.DECEMBER, 14);
        assertEquals(WHITE, text(R.id.txt_btnDate).getCurrentTextColor());
        assertEquals(SAVE_INACTIVE, saveColor());

        // No picker opens while a dialog covers the panel.
        click("onClickTime");
        click("onClickDate");
        assertFalse(shown(R.id.lnr_datePicker));
    }

    @Test
    public void editTheTimeWithSeconds() throws Exception {
        startOnGrid();
        tap(1);
        click("onClickTime");
        assertEquals(10, (int) ((TimePicker) view(R.id.timePicker)).getCurrentHour());
        click("onClickTime00");
        assertEquals(0, (int) ((TimePicker) view(R.id.timePicker)).getCurrentHour());
        click("onClickTimeCancel");
        // Cancel throws away the 00 hour set above.
        assertEquals("10:00:00", text(R.id.txt_btnTime).getText().toString());

        pickTime(7, 5, 3);
        // Each time field is padded to two digits.
        assertEquals("07:05:03", text(R.id.txt_btnTime).getText().toString());
        assertEquals(AMBER, text(R.id.txt_btnTime).getCurrentTextColor());
        assertEquals(SAVE_ACTIVE, saveColor());
        pickTime(10, 0, 0);
        assertEquals(WHITE, text(R.id.txt_btnTime).getCurrentTextColor());
    }

    @Test
    public void saveWritesTheMediaStoreAndExif() throws Exception {
        startOnGrid();
        tap(1);
        click("onClickSave");
        // With nothing changed, save opens no dialog.
        assertFalse(shown(R.id.lnr_dialogSave));

        pickDate(2019, Calendar.NOVEMBER, 3);
        pickTime(7, 5, 3);
        click("onClickSave");
        assertTrue(shown(R.id.lnr_dialogSave));
        click("onClickSaveCancel");
        assertEquals(millis("2019-12-14 10:00:00"), storedDate(photoA));

        click("onClickSave");
        click("onClickSaveDone");
        // Compared in whole seconds, so milliseconds in the stored value do not matter.
        assertEquals(millis("2019-11-03 07:05:03") / 1000, storedDate(photoA) / 1000);
        String path = folder.getRoot() + "/a.jpg";
        assertEquals("2019:11:03 07:05:03", new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME));
        // A now sorts under November's header, between C and B.
        assertEquals(path, item(3, "path"));
        // After a save the panel's values match the photo again, so both labels return to WHITE.
        assertEquals(WHITE, text(R.id.txt_btnDate).getCurrentTextColor());
        assertEquals(WHITE, text(R.id.txt_btnTime).getCurrentTextColor());
        assertEquals(activity.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeDroppingAChange() throws Exception {
        startOnGrid();
        tap(1);
        pickDate(2019, Calendar.NOVEMBER, 3);
        // A pending change makes back open the discard dialog instead of closing the panel.
        back();
        assertTrue(shown(R.id.lnr_dialogDestroy));
        click("onClickDestroyCancel");
        assertFalse(shown(R.id.lnr_dialogDestroy));
        assertEquals(AMBER, text(R.id.txt_btnDate).getCurrentTextColor());

        back();
        click("onClickDestroyDone");
        // Done closes the panel and drops the change, so reopening A shows its old date.
        assertFalse(shown(R.id.lnr_imgLarge));
        tap(1);
        assertEquals(date(millis("2019-12-14 10:00:00")), text(R.id.txt_btnDate).getText().toString());
    }

    @Test
    public void autoEditWritesExifDatesThatDifferByMinutes() throws Exception {
        // The store says 10:00 and EXIF says 12:30, two and a half hours apart, so the auto edit
        // copies the EXIF time.
        long edited = addPhoto("edited.jpg", "2020-01-10 10:00:00", "2020:01:10 12:30:00", 1);
        // 09:00:30 and 09:00:05 fall in the same minute, so this row is left alone.
        long sameMinute = addPhoto("same.jpeg", "2020-01-11 09:00:30", "2020:01:11 09:00:05", 1);
        long noExif = addPhoto("none.jpg", "2020-02-01 09:00:00", null, 1);
        start(new Intent(Intent.ACTION_MAIN));

        click("onClickAutoEdit");
        assertTrue(shown(R.id.rlt_prgBar));
        // Pressing back while the progress overlay shows stops the run. Nothing is written, and
        // the failure toast shows.
        back();
        runTasks();
        assertEquals(millis("2020-01-10 10:00:00"), storedDate(edited));
        assertEquals(activity.getString(R.string.auto_failure), ShadowToast.getTextOfLatestToast());

        click("onClickAutoEdit");
        runTasks();
        assertEquals(millis("2020-01-10 12:30:00"), storedDate(edited));
        assertEquals(millis("2020-01-11 09:00:30"), storedDate(sameMinute));
        assertEquals(millis("2020-02-01 09:00:00"), storedDate(noExif));
        assertEquals(activity.getString(R.string.auto_success, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.rlt_prgBar));
        // All three photos were checked, so progress reads 3 of 3.
        assertEquals("3", text(R.id.txt_prg).getText().toString());
        assertEquals("/3", text(R.id.txt_max).getText().toString());
        assertEquals("100%", text(R.id.txt_per).getText().toString());
        // The grid is reloaded: Feb, none, Jan, same, edited.
        assertEquals(5, grid().getAdapter().getCount());
        assertEquals(millis("2020-01-10 12:30:00"), item(4, "dateTaken"));

        click("onClickAutoEdit");
        runTasks();
        // A third run finds no row left to change, so it reports failure.
        assertEquals(activity.getString(R.string.auto_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewIsOfferedOnceAfterASave() throws Exception {
        startOnGrid();
        tap(1);
        pickTime(7, 5, 3);
        click("onClickSave");
        click("onClickSaveDone");
        // The first two backs close the panel and the grid screen. Only the third, on the home
        // screen, offers the review.
        back();
        back();
        assertFalse(shown(R.id.lnr_dialogReview));
        back();
        assertTrue(shown(R.id.lnr_dialogReview));
        click("onClickReviewClose");
        assertFalse(shown(R.id.lnr_dialogReview));
        click("onClickReview");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.bravatro.imagedateeditor",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        back();
        // The review was already offered once, so back on the home screen now finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedPhotoOpensAtOnceAndAsksForNoReview() throws Exception {
        addThreePhotos();
        grantStorage();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoC));
        // start() is not used, so runTasks does not run. The shared photo has to open while the
        // grid is still unloaded.
        activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertTrue(shown(R.id.lnr_imgLarge));
        assertFalse(shown(R.id.rlt_start));
        assertTrue(shown(R.id.rlt_under));
        assertEquals(date(millis("2019-11-20 18:30:45")), text(R.id.txt_btnDate).getText().toString());

        // Saved before the grid has loaded, then again after: the grid's C takes each new date.
        pickTime(7, 5, 3);
        click("onClickSave");
        click("onClickSaveDone");
        // The grid loads only now, after the first save, and its C already has the new time.
        runTasks();
        assertEquals(millis("2019-11-20 07:05:03") / 1000, (long) item(3, "dateTaken") / 1000);
        pickTime(18, 30, 45);
        click("onClickSave");
        click("onClickSaveDone");
        assertEquals(millis("2019-11-20 18:30:45") / 1000, (long) item(3, "dateTaken") / 1000);
        back();
        back();
        back();
        // A save made on a shared photo leads to no review prompt.
        assertFalse(shown(R.id.lnr_dialogReview));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedUriOfAnotherAppStartsAsUsual() throws Exception {
        addThreePhotos();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/photo.jpg"));
        start(send);
        // A content URI from outside the media store opens no panel, and the app starts as it does
        // from the launcher.
        assertFalse(shown(R.id.lnr_imgLarge));
        assertFalse(shown(R.id.rlt_start));
        assertEquals(5, grid().getAdapter().getCount());
    }

    @Test
    public void saveSortsPhotosThatShareADate() throws Exception {
        for (int i = 0; i < 31; i++)
            addPhoto(i + ".jpg", "2019-11-02 08:00:00", null, 1);
        start(new Intent(Intent.ACTION_MAIN));
        click("onClickOpen");
        // Scrolls so that position 16 has a view for tap().
        grid().setSelection(16);
        idleFor(100);
        tap(16);
        Object path = item(16, "path");
        pickTime(9, 0, 0);
        click("onClickSave");
        click("onClickSaveDone");
        // 09:00 is later than the other photos' 08:00, so newest-first order moves this photo
        // right after the header.
        assertEquals(path, item(1, "path"));
        assertEquals(millis("2019-11-02 09:00:00") / 1000, (long) item(1, "dateTaken") / 1000);
    }

    @Test
    public void autoEditBeforeTheFirstLoadReloadsTheGrid() throws Exception {
        long edited = addPhoto("edited.jpg", "2020-01-10 10:00:00", "2020:01:10 12:30:00", 1);
        grantStorage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both tasks run side by side; here the auto edit's scan ends before the load's query.
        List<Runnable> autoEdit = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(autoEdit::add);
        click("onClickAutoEdit");
        ShadowPausedAsyncTask.overrideExecutor(executor);
        autoEdit.get(0).run();
        runTasks();
        // The reload waits for the interrupted load, checking every 500 ms.
        idleFor(500);
        runTasks();
        assertEquals(millis("2020-01-10 12:30:00"), storedDate(edited));
        // One month header and the one photo, which now carries the date written by the auto edit.
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals(millis("2020-01-10 12:30:00"), item(1, "dateTaken"));
    }
}
