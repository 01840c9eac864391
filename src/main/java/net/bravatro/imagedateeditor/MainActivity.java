/*
 * Lets the user browse the device's images in a four-column grid grouped under month headers, open
 * one, change its taken date and time, and write that back to both the media store and the file's
 * EXIF DateTime tag. onCreate checks storage permissions, then starts LoadImagesTask, which
 * queries the media store newest first, inserts month headers, builds thumbnails off the UI thread
 * and hands the list to ImageAdapter. The edit panel keeps the chosen values in the picked*
 * fields, and the amber text color on the date and time labels serves as the changed flag that
 * save and back handling read. AutoEditTask copies EXIF dates into the media store in bulk,
 * interrupts a running load through loadInterrupted, and reloads once the load reports
 * autoEditDone.
 */
package net.bravatro.imagedateeditor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps all screen state in fields shared by the UI thread, the two AsyncTask subclasses and the
 * posted Runnables, while view visibilities act as the state of the dialogs and panels.
 */
public class MainActivity extends Activity {

    private GridView gridView = null;
    /**
     * Grid rows in display order, month headers mixed with images; read by position in getView and
     * the click listener, and replaced with an empty list before a reload.
     */
    private ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    private ImageAdapter imageAdapter;
    /**
     * Row count the adapter reports; set only when queryImages completes its pass, so until then
     * the adapter reports zero or the previous load's count.
     */
    private int imageCount;
    /**
     * Cell height in pixels; onCreate replaces the 92 default with a quarter of the screen width
     * plus 6.
     */
    private int thumbnailHeight = 92;
    /**
     * Image open in the edit panel, or null when none; set by grid clicks and loadImageFromUri,
     * cleared when the panel closes or changes are discarded.
     */
    private ImageItem selectedImage = null;

    /**
     * Set true when a LoadImagesTask ends, finished or interrupted, and cleared when a reload
     * starts; AutoEditTask and pollAutoEdit wait for it before reloading.
     */
    private boolean autoEditDone = false;
    /**
     * Set by AutoEditTask after each edit so a running LoadImagesTask stops at its next check.
     */
    private boolean loadInterrupted = false;
    /**
     * Set by the back key while the progress overlay shows; AutoEditTask stops at its next row.
     */
    private boolean autoEditCancelled = false;
    /**
     * True once an image was opened from a share or pick; it keeps the back key from offering the
     * review dialog.
     */
    private boolean intentImageShown;

    /**
     * Date and time chosen in the edit panel, in Calendar terms with a zero-based month; seeded
     * from the image in showSelectedImage and written back in onClickSaveDone.
     */
    private int pickedYear = -1;
    private int pickedMonth;
    private int pickedDay;
    private int pickedHour = -1;
    private int pickedMinute;
    private int pickedSecond;

    private DateFormat dateFormat;
    /**
     * Pattern for month section labels, chosen in onCreate from the locale's date order before any
     * load reads it.
     */
    String dateFormatPattern = "MM/yyyy";
    /**
     * Fast-scroll sections, one per month, built by queryImages.
     */
    Section[] sections = null;
    /**
     * Set after a save; the next back press on the bare grid shows the review dialog once and
     * clears it.
     */
    private boolean hasEdits;

    private Animation dialogBackAnim, dialogOpenAnim;
    private Animation openOnAnim, openUnderAnim;
    private Animation closeOnAnim, closeUnderAnim;

    /**
     * Created on the UI thread, so the Runnables posted to it (start screen hide, auto edit poll)
     * run there.
     */
    private Handler handler = new Handler();


    /**
     * Opens one image named by a content uri: reads the id, taken date and file path of its first
     * row, builds its thumbnail, shows it in the edit panel and drops the pending start-screen
     * hide.
     */
    private void loadImageFromUri(Uri selectedUri) {
        if (selectedUri != null) {

            ContentResolver cr = this.getContentResolver();
            String[] projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATA
            };
            Cursor cursor = cr.query(selectedUri, projection, null, null, null);

            // A uri that is no media store row gives no cursor, no row or none of these columns,
            // and then nothing opens.
            if (cursor == null)
                return;
            try {
                if (cursor.moveToFirst()) {
                    selectedImage = new ImageItem(
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                    );
                }
            }
            catch (Exception e) {e.printStackTrace();}

            cursor.close();
            if (selectedImage == null)
                return;

            // loadThumbnail must run first, because it sets the rotationDegrees that
            // showSelectedImage applies to the larger view.
            loadThumbnail(selectedImage);
            showSelectedImage();
            intentImageShown = true;

            // The delayed start-screen animation is dropped here; loadImageFromIntent hides that
            // screen directly instead.
            handler.removeCallbacks(hideStartScreen);
        }
    }

    /**
     * Fetches the micro thumbnail for item from the media store and turns it upright by the file's
     * EXIF orientation, storing the angle in item.rotationDegrees for showSelectedImage to reuse.
     * Runs on the load task's thread for grid rows and on the UI thread for a single opened image.
     */
    private void loadThumbnail(ImageItem item) {
        ContentResolver cr = this.getContentResolver();

        item.thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                cr,
                item.imageId,
                MediaStore.Images.Thumbnails.MICRO_KIND,
                null
        );

        // If reading the file at item.path fails, or getThumbnail gave null so getWidth throws,
        // the catch keeps the unrotated or null thumbnail.
        try {
            // Exifの向きに合わせて画像を回転させる
            ExifInterface exif = new ExifInterface(item.path);
            // From Android 10 on, getThumbnail already turns thumbnails by their EXIF orientation.
            int orientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? ExifInterface.ORIENTATION_UNDEFINED
                    : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three rotation values are applied. Mirrored orientations and a missing tag
            // (read as ORIENTATION_UNDEFINED) leave rotationDegrees unchanged.
            if  (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                item.rotationDegrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                item.rotationDegrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                item.rotationDegrees = 270;

            // Example: ORIENTATION_ROTATE_90 gives a postRotate of 90, so a thumbnail 4 units wide
            // and 3 high comes out 3 wide and 4 high.
            if (item.rotationDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(item.rotationDegrees);
                item.thumbnail = Bitmap.createBitmap(
                        item.thumbnail,
                        0,
                        0,
                        item.thumbnail.getWidth(),
                        item.thumbnail.getHeight(),
                        matrix,
                        true
                );
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Handles an image shared to the app: the EXTRA_STREAM uri goes through loadImageFromUri, and
     * a null extra leaves the screen unchanged.
     */
    private void loadImageFromIntent() {
        Intent intent = getIntent();
        Uri selectedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        loadImageFromUri(selectedUri);
        // The panel is visible only if an image was loaded; then the start screen is removed at
        // once instead of fading out later, and the under layer is shown.
        if (findViewById(R.id.lnr_imgLarge).getVisibility() == View.VISIBLE) {
            // 編集ダイアログが表示されたらトップ画面を消す
            intentImageShown = true;
            findViewById(R.id.rlt_start).setVisibility(View.GONE);
            findViewById(R.id.rlt_under).setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideStartScreen);
        }
    }

    /**
     * Runs on the thread pool so a load and an AutoEditTask can run at the same time; on the
     * default serial executor one would wait for the other, and loadInterrupted could not stop a
     * load in progress.
     */
    private void startLoadingImages() {
        LoadImagesTask task = new LoadImagesTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // API LEVEL 11+
        else
            task.execute();
    }

    /**
     * 写真を表示する
     */
    private void showSelectedImage() {
        // Loads the larger MINI_KIND thumbnail and rotates it by the angle loadThumbnail stored.
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                cr,
                selectedImage.imageId,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null
        );

        // Exifの向きに合わせて画像を回転させる
        try {
            if (selectedImage.rotationDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(selectedImage.rotationDegrees);
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                );
            }
        }
        catch (Exception e) {e.printStackTrace();}
        ((ImageView) findViewById(R.id.img_large)).setImageBitmap(bitmap);

        // Seeds labels and picked fields from the stored date; example a dateTaken of 2021-03-04
        // 05:06:07 local gives pickedMonth 2, since Calendar months start at zero, and the time
        // label 05:06:07.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedImage.dateTaken);

        ((TextView)findViewById(R.id.txt_btnDate)).setText(dateFormat.format(calendar.getTimeInMillis()));
        ((TextView)findViewById(R.id.txt_btnTime)).setText(android.text.format.DateFormat.format("kk:mm:ss", calendar));

        pickedYear = calendar.get(Calendar.YEAR);
        pickedMonth = calendar.get(Calendar.MONTH);
        pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
        pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
        pickedMinute = calendar.get(Calendar.MINUTE);
        pickedSecond = calendar.get(Calendar.SECOND);

        ((TextView)findViewById(R.id.txt_btnDate)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.txt_btnTime)).setTextColor(Color.WHITE);

        // Both labels white and the inactive save background mean a freshly opened image cannot be
        // saved until a value is edited.
        findViewById(R.id.lnr_save).setBackgroundResource(R.drawable.btn_circle2_false);
        findViewById(R.id.lnr_imgLarge).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_imgLarge).startAnimation(dialogOpenAnim);
    }

    /**
     * Returns true when the edit panel is closed or any overlay sits over it, so the date, time
     * and save buttons act only on a bare open panel; the review and information dialogs are not
     * checked here.
     */
    private boolean isDialogVisible() {
        return (
                findViewById(R.id.lnr_imgLarge).getVisibility() != View.VISIBLE ||
                findViewById(R.id.lnr_timePicker).getVisibility() == View.VISIBLE ||
                findViewById(R.id.lnr_datePicker).getVisibility() == View.VISIBLE ||
                findViewById(R.id.lnr_dialogSave).getVisibility() == View.VISIBLE ||
                findViewById(R.id.lnr_dialogDestroy).getVisibility() == View.VISIBLE ||
                findViewById(R.id.lnr_dialogApp).getVisibility() == View.VISIBLE
        );
    }

    /**
     * Holds either a photo (id, date, path) or a month header (labels, no path). Both carry the
     * sectionIndex of their month.
     * A dateTaken of -1 hides the caption in the grid.
     */
    private class ImageItem {
        public Bitmap thumbnail = null;
        public String path;
        /**
         * imageId is the media store _ID; dateTaken is epoch milliseconds.
         */
        public long imageId, dateTaken = -1;
        public boolean isHeader = false;
        public String yearLabel, monthLabel;
        public int sectionIndex;
        /**
         * Degrees the thumbnail was turned (0, 90, 180 or 270), set by loadThumbnail and reused
         * for the larger view.
         */
        public int rotationDegrees;

        public ImageItem(long imageId, long dateTaken, String path) {
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
        }
        /**
         * Header constructor; dateTaken is placed just before the next month, so the labels format
         * the header's own month and a descending sort keeps the header ahead of its images.
         */
        public ImageItem(long dateTaken, int sectionIndex) {
            this.isHeader = true;
            this.dateTaken = dateTaken;
            this.yearLabel = android.text.format.DateFormat.format("yyyy", dateTaken).toString();
            this.monthLabel = android.text.format.DateFormat.format("MMM", dateTaken).toString();
            this.sectionIndex = sectionIndex;
        }
        /**
         * Two images are equal when their paths match, even as separate objects; headers have a
         * null path and equal only themselves, which lets onClickSaveDone and the grid click match
         * an opened copy with its grid row.
         */
        @Override
        public boolean equals(Object o) {
            return  (this == o) ||
                    ( o instanceof ImageItem) && (path != null) && (path.equals(((ImageItem) o).path))
            ;
        }
        /**
         * A constant hash stays consistent with the path-based equals.
         */
        @Override
        public int hashCode() {
            return 1;
        }
    }
    /**
     * Views of one grid cell, kept in the cell's tag; position is rewritten on each bind so a
     * click finds the row currently shown.
     */
    class ViewHolder {
        int position;
        RelativeLayout frame;
        ImageView thumbnailView;
        LinearLayout dateLayout;
        TextView captionView;
        TextView yearView;
        TextView monthView;
    }
    /**
     * One month in the fast-scroll index: startPosition is the row after its header, label the
     * text shown while scrolling.
     */
    class Section {
        int startPosition;
        String label;
        public Section(int startPosition, String label) {
            super();
            this.startPosition = startPosition;
            this.label = label;
        }
        /**
         * SectionIndexer shows each section through its toString.
         */
        public String toString() {
            return label;
        }
    }


    /****************
     * イベントリスナ *
     ****************/

    private final Runnable hideStartScreen = new Runnable() {
        // Fades out the start screen; lnr_anim is visible only while the animation plays, and the
        // start screen is removed when it ends. Posted from onCreate or after permissions are
        // granted, and dropped when an image opens from a uri.
        public void run() {
            Animation startAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.start_hide);
            startAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.lnr_anim).setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.lnr_anim).setVisibility(View.GONE);
                    findViewById(R.id.rlt_start).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.rlt_start).startAnimation(startAnim);
        }
    };

    /**
     * Opens the date picker at the current picked date; ignored while the panel is closed or
     * another overlay shows.
     */
    public void onClickDate(View v) {
        if (isDialogVisible())
            return;

        DatePicker datePicker = findViewById(R.id.datePicker);

        // 表示をリフレッシュする
        datePicker.destroyDrawingCache();
        datePicker.refreshDrawableState();
        datePicker.invalidate();

        datePicker.updateDate(pickedYear, pickedMonth, pickedDay);
        findViewById(R.id.lnr_datePicker).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_datePicker).startAnimation(dialogOpenAnim);
    }
    /**
     * Moves the picker to today without committing; the picked date changes only on Done.
     */
    public void onClickDateToday(View v) {
        DatePicker datePicker = findViewById(R.id.datePicker);

        // 表示をリフレッシュする
        datePicker.destroyDrawingCache();
        datePicker.refreshDrawableState();
        datePicker.invalidate();

        Calendar calendar = Calendar.getInstance();
        datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }
    /**
     * Hides the picker and keeps the picked date as it was.
     */
    public void onClickDateCancel(View v) {
        findViewById(R.id.lnr_datePicker).setVisibility(View.GONE);
    }
    /**
     * Commits the picker's date only if it differs from the current picked date; the label turns
     * amber when the new date differs from the image's stored date and white when it matches, and
     * save is active while either label is amber.
     */
    public void onClickDateDone(View v) {
        DatePicker datePicker = findViewById(R.id.datePicker);
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int dayOfMonth = datePicker.getDayOfMonth();

        findViewById(R.id.lnr_datePicker).setVisibility(View.GONE);

        // With nothing selected the panel itself is closed.
        if (selectedImage == null)
            findViewById(R.id.lnr_imgLarge).setVisibility(View.GONE);
        else if (year != pickedYear || month != pickedMonth || dayOfMonth != pickedDay) {
            pickedYear = year;
            pickedMonth = month;
            pickedDay = dayOfMonth;

            Calendar calendar = Calendar.getInstance();
            // set keeps the current time of day, but only the date part is formatted into the
            // label.
            calendar.set(pickedYear, pickedMonth, pickedDay);
            ((TextView)findViewById(R.id.txt_btnDate)).setText(dateFormat.format(calendar.getTimeInMillis()));

            // Example: stored 2020-05-10; picking 2020-05-11 turns the label amber and activates
            // save, and picking 2020-05-10 again makes it white and, if the time label is white
            // too, deactivates save.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(selectedImage.dateTaken);
            ((TextView)findViewById(R.id.txt_btnDate)).setTextColor(
                    (pickedDay == calendar.get(Calendar.DAY_OF_MONTH) &&
                            pickedMonth == calendar.get(Calendar.MONTH) &&
                            pickedYear == calendar.get(Calendar.YEAR))
                            ? Color.WHITE : 0xFFFFD740
            );

            // The label colors are the only record of pending changes; onClickSave and the back
            // key read them the same way.
            findViewById(R.id.lnr_save).setBackgroundResource(
                    (((TextView)findViewById(R.id.txt_btnDate)).getCurrentTextColor() != 0xFFFFD740 &&
                            ((TextView)findViewById(R.id.txt_btnTime)).getCurrentTextColor() != 0xFFFFD740)
                            ? R.drawable.btn_circle2_false : R.drawable.btn_circle2
            );
        }
    }

    /**
     * Opens the time pickers at the picked time; the second picker's minute field stands for
     * seconds, and both use the 24-hour view set in onCreate.
     */
    public void onClickTime(View v) {
        if (isDialogVisible())
            return;

        TimePicker timePicker = findViewById(R.id.timePicker);
        TimePicker timePickerSec = findViewById(R.id.timePickerSec);
        timePicker.setCurrentHour(pickedHour);
        timePicker.setCurrentMinute(pickedMinute);
        timePickerSec.setCurrentMinute(pickedSecond);
        findViewById(R.id.lnr_timePicker).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_timePicker).startAnimation(dialogOpenAnim);
    }
    /**
     * Sets hour, minute and second to zero in the pickers only; Done commits them.
     */
    public void onClickTime00(View v) {
        ((TimePicker)findViewById(R.id.timePicker)).setCurrentHour(0);
        ((TimePicker)findViewById(R.id.timePicker)).setCurrentMinute(0);
        ((TimePicker)findViewById(R.id.timePickerSec)).setCurrentMinute(0);
    }
    /**
     * INVISIBLE, not GONE, still counts as hidden for isDialogVisible and the back key, which test
     * for VISIBLE.
     */
    public void onClickTimeCancel(View v) {
        findViewById(R.id.lnr_timePicker).setVisibility(View.INVISIBLE);
    }
    /**
     * Always commits the three picker values, then colors the time label against the stored time
     * and sets save the same way as onClickDateDone; example stored 08:30:00 and chosen 08:30:15
     * gives an amber label because the seconds differ.
     */
    public void onClickTimeDone(View v) {
        findViewById(R.id.lnr_timePicker).setVisibility(View.INVISIBLE);

        pickedHour = ((TimePicker)findViewById(R.id.timePicker)).getCurrentHour();
        pickedMinute = ((TimePicker)findViewById(R.id.timePicker)).getCurrentMinute();
        pickedSecond = ((TimePicker)findViewById(R.id.timePickerSec)).getCurrentMinute();

        ((TextView)findViewById(R.id.txt_btnTime)).setText(String.format("%02d:%02d:%02d", pickedHour, pickedMinute, pickedSecond));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedImage.dateTaken);
        ((TextView)findViewById(R.id.txt_btnTime)).setTextColor(
                (pickedHour == calendar.get(Calendar.HOUR_OF_DAY) &&
                        pickedMinute == calendar.get(Calendar.MINUTE) &&
                        pickedSecond == calendar.get(Calendar.SECOND))
                ? Color.WHITE : 0xFFFFD740
        );

        findViewById(R.id.lnr_save).setBackgroundResource(
                (((TextView)findViewById(R.id.txt_btnDate)).getCurrentTextColor() != 0xFFFFD740 &&
                        ((TextView)findViewById(R.id.txt_btnTime)).getCurrentTextColor() != 0xFFFFD740)
                ? R.drawable.btn_circle2_false : R.drawable.btn_circle2
        );
    }

    /**
     * Shows the save confirmation only when the panel is bare and at least one label is amber.
     */
    public void onClickSave(View v) {
        if (isDialogVisible())
            return;

        if (    ((TextView) findViewById(R.id.txt_btnDate)).getCurrentTextColor() != 0xFFFFD740 &&
                ((TextView) findViewById(R.id.txt_btnTime)).getCurrentTextColor() != 0xFFFFD740)
            return;

        findViewById(R.id.lnr_dialogSave).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_dialogSave).startAnimation(dialogBackAnim);
        findViewById(R.id.lnr_dialogSaveAnim).startAnimation(dialogOpenAnim);
    }

    public void onClickSaveCancel(View v) {
        findViewById(R.id.lnr_dialogSave).setVisibility(View.GONE);
    }

    /**
     * Writes the picked date to the media store DATE_TAKEN column and to the file's EXIF DateTime,
     * then updates, re-sorts and redraws the grid; either write can fail on its own, failures are
     * only printed, and the completion toast still shows.
     */
    public void onClickSaveDone(View v) {
        Calendar calendar = Calendar.getInstance();
        // Example: picked 2019, month 0, day 5, 07:03:09 sets local 2019-01-05 07:03:09, and
        // DATE_TAKEN takes its epoch milliseconds.
        calendar.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute, pickedSecond);

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, calendar.getTimeInMillis());
        try {
            cr.update(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Images.Media._ID + " = ?",
                    new String[]{selectedImage.imageId + ""}
            );
        }
        catch(Exception e) {e.printStackTrace();}

        try {
            ExifInterface exif = new ExifInterface(selectedImage.path + "");
            // EXIF wants a one-based month, hence pickedMonth+1: the example above is written as
            // 2019:01:05 07:03:09.
            exif.setAttribute(ExifInterface.TAG_DATETIME, String.format(
                    "%1$04d:%2$02d:%3$02d %4$02d:%5$02d:%6$02d",
                    pickedYear,
                    pickedMonth+1,
                    pickedDay,
                    pickedHour,
                    pickedMinute,
                    pickedSecond
            ));
            exif.saveAttributes();
        }
        catch (Exception e) {e.printStackTrace();}

        // 値を反映させる為にプロパティを更新し、並び替えをしなおす
        selectedImage.dateTaken = calendar.getTimeInMillis();
        // An image opened from a share or pick is a copy of its grid item, which takes the date too.
        for (ImageItem item : images) if (item.equals(selectedImage)) item.dateTaken = selectedImage.dateTaken;
        // A descending sort by date moves the edited row to its new place among the other rows.
        sortImagesByDate();
        // indexOf matches by path, so it finds the selected item at its new place after sorting.
        // An image that the grid does not list yet stays selected as it is.
        int selectedImageIndex = images.indexOf(selectedImage);
        if (selectedImageIndex != -1)
            selectedImage = images.get(selectedImageIndex);
        // The adapter is null until the first load installs it, as when an image opened from a
        // share before the grid finished.
        if (imageAdapter != null)
            imageAdapter.notifyDataSetChanged();

        findViewById(R.id.lnr_dialogSave).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.txt_btnDate)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.txt_btnTime)).setTextColor(Color.WHITE);
        // Saved values become the new baseline, so both labels are white and save is inactive
        // again.
        findViewById(R.id.lnr_save).setBackgroundResource(R.drawable.btn_circle2_false);

        Toast.makeText(this, getString(R.string.complete), Toast.LENGTH_LONG).show();
        hasEdits = true;
    }

    public void onClickDestroyCancel(View view) {
        findViewById(R.id.lnr_dialogDestroy).setVisibility(View.GONE);
    }

    /**
     * Discards unsaved picks by closing the panel; the picked fields are reseeded the next time an
     * image opens.
     */
    public void onClickDestroyDone(View view) {
        selectedImage = null;
        findViewById(R.id.lnr_datePicker).setVisibility(View.GONE);
        findViewById(R.id.lnr_dialogDestroy).setVisibility(View.GONE);
        findViewById(R.id.lnr_imgLarge).setVisibility(View.GONE);
    }

    /**
     * openOnAnim's listener reveals rlt_under when it starts and hides lnr_anim when it ends.
     */
    public void onClickOpen(View v) {
        findViewById(R.id.rlt_on).startAnimation(openOnAnim);
        findViewById(R.id.rlt_under).startAnimation(openUnderAnim);
    }

    public void onClickGallery(View v) {
        // Request code 2 is matched in onActivityResult, which opens the picked image.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
    }

    public void onClickExit(View v) {
        findViewById(R.id.lnr_dialogApp).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_dialogApp).startAnimation(dialogOpenAnim);
    }

    /**
     * finish leads to onDestroy, which ends the process.
     */
    public void onClickExitDone(View view) {
        finish();
    }

    public void onClickCloseApp(View view) {
        findViewById(R.id.lnr_dialogApp).setVisibility(View.GONE);
    }

    /**
     * Opens this app's store page through a chooser and closes the review dialog.
     */
    public void onClickReview(View view) {
        Uri link = Uri.parse("https://play.google.com/store/apps/details?id=net.bravatro.imagedateeditor");
        Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, link), getString(R.string.review_btn));
        startActivity(intent);
        findViewById(R.id.lnr_dialogReview).setVisibility(View.GONE);
    }

    public void onClickReviewClose(View view) {
        findViewById(R.id.lnr_dialogReview).setVisibility(View.GONE);
    }

    /**
     * Launches another app by explicit package and class; when that fails, as when it is not
     * installed, startActivity throws and the catch opens its store page instead.
     */
    public void onClickRestoreImage(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("bravatro.restoreimage", "bravatro.restoreimage.FolderActivity");
            startActivity(intent);
        }
        catch (Exception e) {
            Uri link = Uri.parse("https://play.google.com/store/apps/details?id=bravatro.restoreimage");
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, link), getString(R.string.restore_image));
            startActivity(intent);
        }
    }

    /**
     * Same launch-or-store fallback as onClickRestoreImage.
     */
    public void onClickPrecisionRuler(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("bravatro.precisionruler", "bravatro.precisionruler.A");
            startActivity(intent);
        } catch (Exception e) {
            Uri link = Uri.parse("https://play.google.com/store/apps/details?id=bravatro.precisionruler");
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, link), getString(R.string.precision_ruler));
            startActivity(intent);
        }
    }

    /**
     * Same launch-or-store fallback as onClickRestoreImage.
     */
    public void onClickEnlargeCorrectImage(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("bravatro.enlargecorrectimage", "bravatro.enlargecorrectimage.MainActivity");
            startActivity(intent);
        } catch (Exception e) {
            Uri link = Uri.parse("https://play.google.com/store/apps/details?id=bravatro.enlargecorrectimage");
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, link), getString(R.string.enlarge_correct_image));
            startActivity(intent);
        }
    }

    /**
     * Opens a store listing directly, without a chooser.
     */
    public void onClickApp(View view) {
        Uri link = Uri.parse("http://play.google.com/store/apps/dev?id=0000000000000000000");
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        startActivity(intent);
    }

    /**
     * Passes the exit dialog's ad view to the consent helper's form.
     */
    public void onClickGDPR(View view) {
        (new GdprConsentHelper(this)).showConsentForm(findViewById(R.id.adViewExit));
    }

    /**
     * Shares a plain text link to this app; a failure to start the share is only printed.
     */
    public void onClickShare(View view) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, (
                    getString(R.string.app_link) +
                    "\nhttps://play.google.com/store/apps/details?id=net.bravatro.imagedateeditor"
            ));
            startActivity(intent);
       }
       catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Shows the progress overlay first; AutoEditTask hides it when it finishes or is cancelled.
     */
    public void onClickAutoEdit(View v) {
        findViewById(R.id.rlt_prgBar).setVisibility(View.VISIBLE);

        AutoEditTask task = new AutoEditTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // API LEVEL 11+
        else
            task.execute();

    }

    /**
     * Scans JPEG images newest first and, where the file's EXIF DateTime differs from the stored
     * DATE_TAKEN by minute, writes the EXIF time into the media store. Progress is published every
     * eleventh row and after each edit, and a final publish with finished set closes the overlay
     * and starts a grid reload.
     */
    public class AutoEditTask extends AsyncTask<Void, Void, Void> {

        final SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        /**
         * progress counts rows visited, total is the cursor size, editedCount the rows updated so
         * far.
         */
        private int progress, total, editedCount = 0;
        private ProgressBar progressBar;
        private TextView percentText, progressText, maxText, statusText;
        private boolean firstUpdate = true;
        private boolean finished = false;

        /**
         * Runs on the UI thread when the task is created, so it can reset the cancel flag and
         * clear the progress texts; the bar stays indeterminate until the first update.
         */
        public AutoEditTask() {
            autoEditCancelled = false;
            progressBar = findViewById(R.id.prgBar);
            percentText = findViewById(R.id.txt_per);
            progressText = findViewById(R.id.txt_prg);
            maxText = findViewById(R.id.txt_max);
            statusText = findViewById(R.id.txt_status);

            progressBar.setIndeterminate(true);
            percentText.setText("");
            progressText.setText("");
            maxText.setText("");
            statusText.setText("");
        }

        private void autoEditDates() {
            ContentResolver cr = getContentResolver();
            String[] projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATA
            };
            // Matches paths ending in .jpg or .jpeg, the only files whose EXIF DateTime is read.
            String selection = MediaStore.Images.Media.DATA + " like ? OR " + MediaStore.Images.Media.DATA + " like ?";
            Cursor cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    new String[] {"%.jpg", "%.jpeg"},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
            );

            total = cursor.getCount();
            if (cursor.moveToFirst()) {
                progress = 0;
                do {
                    // A cancel ends the scan early; doInBackground still sets finished, so the
                    // overlay closes and the edits made so far are reported.
                    if (autoEditCancelled) {
                        cursor.close();
                        return;
                    }

                    // Rows 11, 22, 33 and so on refresh the progress views.
                    progress++;

                    // 数枚おきに画面を更新する
                    if (progress % 11 == 0) publishProgress();

                    // 画像から日時を読み取ってみて、もし編集済みの日時と違ったなら編集する
                    long dateTaken = readExifDateMillis(
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                    );

                    // Both times are compared in whole minutes, so only minute-level differences
                    // cause an edit; example EXIF 10:15:30 and stored 10:15:59 share a minute and
                    // are left alone, while EXIF 10:15:59 and stored 10:16:01 differ and the
                    // stored date is replaced.
                    long editedMinutes = dateTaken / DateUtils.MINUTE_IN_MILLIS;
                    long latestDateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    long latestDateTakenMinutes = latestDateTaken / DateUtils.MINUTE_IN_MILLIS;
                    // 日時が読み取れなかった画像は編集しない
                    if (dateTaken != -1 && editedMinutes != latestDateTakenMinutes) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put(
                                    MediaStore.Images.Media.DATE_TAKEN,
                                    dateTaken
                            );
                            cr.update(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values,
                                    MediaStore.Images.Media._ID + " = ?",
                                    new String[] {cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))}
                            );
                            // Stops a LoadImagesTask still listing the old dates; the reload after
                            // the scan shows the new ones.
                            loadInterrupted = true;
                            editedCount++;
                            publishProgress();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        /**
         * Returns the EXIF DateTime as epoch milliseconds, parsed in the default time zone, or -1
         * when the file cannot be read, has no such tag or the text does not parse.
         */
        public long readExifDateMillis(String path) {
            long result = -1;
            try {
                ExifInterface exif = new ExifInterface(path);
                String dateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (dateString != null) result = exifDateFormat.parse(dateString).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Setting finished before publishProgress hands the final report to onProgressUpdate on
         * the UI thread.
         */
        protected Void doInBackground(Void... params) {
            try {
                autoEditDates();
                finished = true;
                publishProgress();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread; the finished branch closes the overlay, reports the count and,
         * after edits, starts a fresh load, at once if the previous load has ended and otherwise
         * through pollAutoEdit every 500 ms until it has.
         */
        protected void onProgressUpdate(Void... values) {
            if (finished) {
                finished = false;
                findViewById(R.id.rlt_prgBar).setVisibility(View.GONE);
                if (editedCount > 0) {
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.auto_success, editedCount),
                            Toast.LENGTH_LONG
                    ).show();
                    // The reload fills a new empty list rather than adding to the old rows.
                    images = new ArrayList<ImageItem>();
                    if (autoEditDone) {
                        autoEditDone = false;
                        loadInterrupted = false;
                        startLoadingImages();
                    } else {
                        handler.postDelayed(pollAutoEdit, 500);
                    }
                } else Toast.makeText(MainActivity.this, getString(R.string.auto_failure), Toast.LENGTH_SHORT).show();
            } else {
                // The first update switches the bar to determinate with total as its maximum.
                if (firstUpdate) {
                    firstUpdate = false;
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(total);
                    maxText.setText("/" + total);
                }
                progressBar.setProgress(progress);
                progressText.setText("" + progress);
                // Example: progress 33 of total 120 shows 27%, since the int cast drops the
                // fraction of 27.5.
                percentText.setText((int) (progress * 100f / total) + "%");
                statusText.setText(getString(R.string.auto_success, editedCount));
            }
        }
    }

    /**
     * Builds the grid list in the background: queryImages lists images newest first with month
     * headers, createThumbnails fills thumbnails while publishing, and onProgressUpdate on the UI
     * thread installs the adapter on the first publish and refreshes it after.
     */
    public class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        private boolean adapterPending = false;

        /**
         * Created on the UI thread; clears both flags so the new load is neither marked done nor
         * interrupted.
         */
        public LoadImagesTask() {
            autoEditDone = false;
            loadInterrupted = false;
        }

        private void queryImages() {
            ContentResolver cr = getContentResolver();
            String[] projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATA
            };
            Cursor cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
            );

            if (cursor.moveToFirst()) {
                ArrayList<Section> sectionList = new ArrayList<Section>();
                String previousDateLabel = null, dateLabel;
                Calendar calendar = Calendar.getInstance();
                do {
                    if (loadInterrupted) {
                        cursor.close();
                        return;
                    }

                    ImageItem item = new ImageItem(
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                    );

                    // A change in the formatted month label starts a new section; the cursor is
                    // newest first, so each month's rows arrive together.
                    dateLabel = android.text.format.DateFormat.format(dateFormatPattern, item.dateTaken).toString();
                    if (previousDateLabel == null || !previousDateLabel.equals(dateLabel)) {
                        calendar.setTimeInMillis(item.dateTaken);
                        // Sets the calendar to midnight on the first of the following month, with
                        // month 11 plus 1 rolling into January of the next year under Calendar's
                        // default lenient mode; example an image from 2020-03-15 gives 2020-04-01
                        // 00:00:00, and one second less puts the header in the last second of
                        // March.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
                        // The header's sectionIndex is the size of sectionList before the new
                        // section is added, which is that section's index.
                        images.add(new ImageItem(calendar.getTimeInMillis() - DateUtils.SECOND_IN_MILLIS, sectionList.size()));
                        // startPosition is the list size after the header was added, which is the
                        // row of the month's first image.
                        sectionList.add(new Section(images.size(), dateLabel));
                    }
                    item.sectionIndex = sectionList.size() - 1;
                    images.add(item);

                    previousDateLabel = dateLabel;
                } while (cursor.moveToNext());
                // sections and imageCount are set only after the full pass; an interrupted pass
                // leaves both as they were.
                sections = sectionList.toArray(new Section[0]);
                imageCount = images.size();
            }

            cursor.close();
        }

        /**
         * Builds the thumbnail of each image row, skipping headers by their null path, and
         * publishes at indexes that are multiples of 17 when that row is an image, so thumbnails
         * appear while the rest load.
         */
        private void createThumbnails() {
            int size = images.size();
            for (int i = 0; i < size; i++) {
                if (loadInterrupted)
                    return;

                // A failure on one row is printed and the loop goes on with the next.
                try {
                    ImageItem item = images.get(i);
                    if (item.path != null) {
                        loadThumbnail(item);
                        if (i % 17 == 0)
                            publishProgress();
                    }
                }
                catch (Exception e) {e.printStackTrace();}
            }
        }

        protected Void doInBackground(Void... params) {
            try {
                queryImages();

                // adapterPending is set before thumbnails start so the first publish installs the
                // adapter.
                if (!loadInterrupted) {
                    adapterPending = true;
                    createThumbnails();
                }

                if (!loadInterrupted) {
                    // After a full, uninterrupted load the first-run information dialog is
                    // switched off for later launches.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("information", false);
                    editor.commit();
                }

                // A final publish refreshes the grid with the last thumbnails.
                publishProgress();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A finished or interrupted load lets a waiting auto edit start the reload.
            autoEditDone = true;
            return null;
        }
        protected void onProgressUpdate(Void... progress) {
            // Only the first publish after adapterPending creates the adapter and hides the
            // loading image.
            if (adapterPending) {
                adapterPending = false;
                imageAdapter = new ImageAdapter(MainActivity.this, images);
                gridView.setAdapter(imageAdapter);
                findViewById(R.id.product_image_loading).setVisibility(View.GONE);
            }
            // A first load that auto edit interrupted has built no adapter yet.
            if (imageAdapter != null)
                imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts images newest first by dateTaken; Collections.sort is stable, so equal dates keep
     * their order, and headers dated in their month's last second stay ahead of that month's
     * images.
     */
    public void sortImagesByDate() {
        Collections.sort(
            this.images,
            new Comparator<ImageItem>() {
                public int compare(ImageItem o1, ImageItem o2) {
                    return Long.compare(o2.dateTaken, o1.dateTaken);
                }
            }
        );
    }

    /**
     * Checks every 500 ms whether the interrupted load has ended, then starts a fresh one and
     * stops reposting.
     */
    private final Runnable pollAutoEdit = new Runnable() {
        public void run() {
            if (autoEditDone) {
                autoEditDone = false;
                loadInterrupted = false;
                startLoadingImages();
            }
            else {
                handler.postDelayed(pollAutoEdit, 500);
            }
        }
    };
    /**
     * Binds rows of images to grid cells and gives the grid a month index for fast scrolling
     * through SectionIndexer.
     */
    public class ImageAdapter extends ArrayAdapter<MainActivity.ImageItem> implements SectionIndexer {

        private LayoutInflater layoutInflater;

        public ImageAdapter(Context context, List<ImageItem> imageList) {
            super(context, R.layout.item_img, imageList);
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses imageCount rather than the list size, so rows count only after a complete query
         * pass.
         */
        public int getCount() {
            return imageCount;
        }
        /**
         * Clamps an index past the end to the last section; example with 5 sections, index 7
         * returns section 4's start row.
         */
        public int getPositionForSection(int sectionIndex) {
            if (sectionIndex >= sections.length)
                sectionIndex = sections.length - 1;
            return sections[sectionIndex].startPosition;
        }

        public int getSectionForPosition(int position) {
            return getItem(position).sectionIndex;
        }

        public Object[] getSections() {
            return sections;
        }

        /**
         * Headers cannot be clicked; a null row counts as enabled.
         */
        public boolean isEnabled(int position) {
            return (getItem(position) != null) ? (!getItem(position).isHeader) : true;
        }

        /**
         * Reuses the holder of a recycled cell or inflates and sizes a new one, then binds the row
         * read from images by position; any exception is printed and the view is returned as far
         * as it was bound.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;

            final ViewHolder holder;
            try {
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.item_img, null);

                    // セルの高さを設定する
                    holder = new ViewHolder();
                    holder.frame = view.findViewById(R.id.rlt_frame);
                    // The height is set once per inflated cell; recycled cells keep it.
                    holder.frame.getLayoutParams().height = thumbnailHeight;

                    holder.thumbnailView = view.findViewById(R.id.img_thumbnail);
                    holder.captionView = view.findViewById(R.id.txt_btm);
                    holder.dateLayout = view.findViewById(R.id.lnr_date);
                    holder.yearView = view.findViewById(R.id.txt_year);
                    holder.monthView = view.findViewById(R.id.txt_month);

                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder) view.getTag();
                }

                final ImageItem item = images.get(position);
                holder.position = position;

                if (item.isHeader) {
                    // 月の区切り
                    holder.dateLayout.setVisibility(View.VISIBLE);
                    holder.yearView.setText(item.yearLabel);
                    holder.monthView.setText(item.monthLabel);
                } else {
                    holder.dateLayout.setVisibility(View.GONE);
                    holder.thumbnailView.setImageBitmap(item.thumbnail);
                    if (item.dateTaken != -1) {
                        holder.captionView.setText(
                                dateFormat.format(item.dateTaken) + "\n" + android.text.format.DateFormat.format("kk:mm:ss", item.dateTaken)
                        );
                        holder.captionView.setVisibility(View.VISIBLE);
                    } else {
                        holder.captionView.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {e.printStackTrace();}

            return view;
        }
    }

    /********************
     * アクティビティイベント *
     ********************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            // ギャラリーで画像が選ばれたら開く
            case 2:
                // A cancelled pick returns another result code and changes nothing.
                if(resultCode == RESULT_OK){
                    Uri selectedUri = imageReturnedIntent.getData();
                    loadImageFromUri(selectedUri);
                }
        }
    }

    /**
     * Sets up ad consent, date formats, picker modes, animations, the first-run dialog and the
     * grid, then either starts loading or asks for storage permissions; dateFormat and
     * dateFormatPattern must be set before loadImageFromIntent and startLoadingImages run at the
     * end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        GdprConsentHelper consentHelper = new GdprConsentHelper(this);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        consentHelper.initConsent(
                findViewById(R.id.txt_changeGDPR),
                findViewById(R.id.adViewExit)
        );

        // スタート画面を表示
        findViewById(R.id.rlt_start).setVisibility(View.VISIBLE);

        // 日付フォーマットを取得
        char[] dateFormatOrder = android.text.format.DateFormat.getDateFormatOrder(this);
        // The first of 'y' or 'd' in the locale's date order picks the label, year first giving
        // yyyy/MM and day first MM/yyyy; example order M, d, y skips M and stops at d for MM/yyyy,
        // and an order with neither letter keeps the field's MM/yyyy.
        for (char dateChar : dateFormatOrder) {
            if (dateChar == 'y') {
                dateFormatPattern = "yyyy/MM";
                break;
            }
            else if (dateChar == 'd') {
                dateFormatPattern = "MM/yyyy";
                break;
            }
        }

        // フレームの幅に合わせた縦幅を計算する
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Four columns, set below, so a cell is a quarter of the screen width plus 6 px; example a
        // 1080 px width gives 276.
        thumbnailHeight = point.x / 4 + 6;

        // 週番号を表示しない
        try {
            ((DatePicker)findViewById(R.id.datePicker)).getCalendarView().setShowWeekNumber(false);
        }
        catch(Exception e) {}
        ((TimePicker)findViewById(R.id.timePicker)).setIs24HourView(true);
        ((TimePicker)findViewById(R.id.timePickerSec)).setIs24HourView(true);

        // 日付フォーマットを設定する
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        // Each animation is loaded once and shared, dialogOpenAnim by every dialog that opens.
        dialogBackAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_back);
        dialogOpenAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_open);

        openOnAnim = AnimationUtils.loadAnimation(this, R.anim.open_on);
        openUnderAnim = AnimationUtils.loadAnimation(this, R.anim.open_under);
        closeOnAnim = AnimationUtils.loadAnimation(this, R.anim.close_on);
        closeUnderAnim = AnimationUtils.loadAnimation(this, R.anim.close_under);

        openOnAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.lnr_anim).setVisibility(View.VISIBLE);
                findViewById(R.id.rlt_under).setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.lnr_anim).setVisibility(View.GONE);
            }
        });
        // closeOnAnim hides rlt_under only when the animation ends, so the under layer stays
        // visible while it moves.
        closeOnAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.lnr_anim).setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.lnr_anim).setVisibility(View.GONE);
                findViewById(R.id.rlt_under).setVisibility(View.GONE);
            }
        });

        // 初回起動画面を表示
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true and is written false by LoadImagesTask after a complete load,
        // so the dialog shows on each launch until one load finishes.
        boolean information = prefs.getBoolean("information", true);
        if (information) {
            findViewById(R.id.lnr_dialogInformation).setVisibility(View.VISIBLE);
            findViewById(R.id.lnr_dialogInformation).startAnimation(dialogBackAnim);
            findViewById(R.id.lnr_dialogInformationAnim).startAnimation(dialogOpenAnim);
        }

        gridView = findViewById(R.id.gridView1);
        gridView.setNumColumns(4);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Any open picker or dialog blocks grid clicks; the open edit panel alone does
                // not.
                if (
                        findViewById(R.id.lnr_timePicker).getVisibility() == View.VISIBLE ||
                        findViewById(R.id.lnr_datePicker).getVisibility() == View.VISIBLE ||
                        findViewById(R.id.lnr_dialogSave).getVisibility() == View.VISIBLE ||
                        findViewById(R.id.lnr_dialogDestroy).getVisibility() == View.VISIBLE ||
                        findViewById(R.id.lnr_dialogApp).getVisibility() == View.VISIBLE ||
                        findViewById(R.id.lnr_dialogReview).getVisibility() == View.VISIBLE
                ) return;

                final ViewHolder holder = (ViewHolder) v.getTag();
                final ImageItem clicked = images.get(holder.position);

                // Acts when the panel is closed, nothing is selected or the open image is clicked
                // again; clicking another image while one is open does nothing.
                if ((findViewById(R.id.lnr_imgLarge).getVisibility() != View.VISIBLE) ||
                        selectedImage == null || selectedImage.equals(clicked)) {

                    Animation animScale = AnimationUtils.loadAnimation(MainActivity.this, R.anim.item_select);
                    animScale.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            holder.frame.startAnimation(animation);

                            // The toggle happens when the animation starts: a second click on the
                            // open image closes the panel, otherwise the clicked image opens.
                            if (selectedImage != null && selectedImage.equals(clicked)) {
                                // 閉じる
                                selectedImage = null;
                                findViewById(R.id.lnr_datePicker).setVisibility(View.GONE);
                                findViewById(R.id.lnr_imgLarge).setVisibility(View.GONE);
                            }
                            else {
                                // 開く
                                selectedImage = clicked;
                                showSelectedImage();
                            }
                        }
                        public void onAnimationRepeat(Animation animation) {}
                        public void onAnimationEnd(Animation animation) {}
                    });
                    holder.frame.startAnimation(animScale);
                }
            }

        });

        // 読み書き権限を確認
        boolean hasReadPermission = (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED);
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED);
        // Both read and write permissions are needed; with both, the start screen hides after 2 s
        // while loading starts.
        if (hasReadPermission && hasWritePermission) {
            handler.postDelayed(hideStartScreen, 2000);

            // 画像読み込みを開始
            loadImageFromIntent();
            startLoadingImages();
        }
        else {
            List<String> permissionList = new ArrayList<String>();
            if (!hasReadPermission)
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasWritePermission)
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Request code 0 is handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    permissionList.toArray(new String[0]),
                    0
            );
        }
    }

    /**
     * 許可されたときのみ読み込む
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Any denied permission closes the app; an empty result, as when the request is
                // interrupted, neither loads nor closes.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 1つでも許可されなかったら終了
                        finish();
                        return;
                    }
                }

                if (grantResults.length > 0) {
                    // The start screen hides after 500 ms here, sooner than the 2 s used when
                    // permissions were already granted.
                    handler.postDelayed(hideStartScreen, 500);

                    // 画像読み込みを開始
                    loadImageFromIntent();
                    startLoadingImages();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Back is handled without calling super, one step per press in priority order: cancel auto
     * edit, close a picker or the save dialog, confirm before discarding amber changes, close the
     * panel or a dialog, close the under layer, offer the review once, and finally finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The start screen ignores back.
                if (findViewById(R.id.rlt_start).getVisibility() == View.VISIBLE)
                    return false;

                if (findViewById(R.id.rlt_prgBar).getVisibility() == View.VISIBLE) {
                    // Only flags the cancel; AutoEditTask hides the overlay when it stops.
                    autoEditCancelled = true;
                } else if (findViewById(R.id.lnr_timePicker).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.lnr_timePicker).setVisibility(View.INVISIBLE);
                } else if (findViewById(R.id.lnr_datePicker).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.lnr_datePicker).setVisibility(View.GONE);
                } else if (findViewById(R.id.lnr_dialogSave).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.lnr_dialogSave).setVisibility(View.GONE);
                }
                else if (    (
                                ((TextView) findViewById(R.id.txt_btnDate)).getCurrentTextColor() == 0xFFFFD740 ||
                                ((TextView) findViewById(R.id.txt_btnTime)).getCurrentTextColor() == 0xFFFFD740
                            ) &&
                        findViewById(R.id.lnr_imgLarge).getVisibility() == View.VISIBLE
                ) {
                    // Amber labels mean unsaved changes, so back asks for confirmation instead of
                    // closing the panel.
                    findViewById(R.id.lnr_dialogDestroy).setVisibility(View.VISIBLE);
                    findViewById(R.id.lnr_dialogDestroy).startAnimation(dialogBackAnim);
                    findViewById(R.id.lnr_dialogDestroyAnim).startAnimation(dialogOpenAnim);
                }
                else if (findViewById(R.id.lnr_imgLarge).getVisibility() == View.VISIBLE) {
                    selectedImage = null;
                    findViewById(R.id.lnr_datePicker).setVisibility(View.GONE);
                    findViewById(R.id.lnr_imgLarge).setVisibility(View.GONE);
                }
                else if (findViewById(R.id.lnr_dialogInformation).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.lnr_dialogInformation).setVisibility(View.GONE);
                }
                else if (findViewById(R.id.lnr_dialogApp).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.lnr_dialogApp).setVisibility(View.GONE);
                }
                else if (findViewById(R.id.lnr_dialogReview).getVisibility() == View.VISIBLE) {
                    // レビューダイアログ表示中は何もしない
                }
                else if (findViewById(R.id.rlt_under).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.rlt_on).startAnimation(closeOnAnim);
                    findViewById(R.id.rlt_under).startAnimation(closeUnderAnim);
                }
                else if (hasEdits && !intentImageShown) {
                    // Shown once per save, and never after an image came from a share or pick.
                    hasEdits = false;
                    findViewById(R.id.lnr_dialogReview).setVisibility(View.VISIBLE);
                    findViewById(R.id.lnr_dialogReview).startAnimation(dialogBackAnim);
                    findViewById(R.id.lnr_dialogReviewAnim).startAnimation(dialogOpenAnim);
                }
                else {
                    finish();
                }

                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the whole process after the activity is destroyed, which also stops any AsyncTask still
     * running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
