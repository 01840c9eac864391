/*
 * Checks the photo grid. Photos appear newest first, with a month header before each month. The
 * tests also cover cell labels, thumbnails turned by EXIF orientation, the SectionIndexer used for
 * fast scrolling and its locale-dependent labels. Finally they check opening a photo's panel by a
 * tap or through the result of the system picker.
 */
package net.bravatro.imagedateeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

public class GridTest extends AppTestBase {

    private Bitmap thumbnail(int position) {
        // getChildAt takes a child index, which equals the adapter position only while the grid
        // shows its top row.
        ImageView view = (ImageView) grid().getChildAt(position).findViewById(R.id.img_thumbnail);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void gridShowsMonthHeadersAndPhotosNewestFirst() throws Exception {
        startOnGrid();

        // Two headers and three photos, all laid out at once.
        assertEquals(5, grid().getChildCount());
        View header = grid().getChildAt(2);
        assertEquals(View.VISIBLE, header.findViewById(R.id.lnr_date).getVisibility());
        assertEquals("2019", ((TextView) header.findViewById(R.id.txt_year)).getText().toString());
        assertEquals("Nov", ((TextView) header.findViewById(R.id.txt_month)).getText().toString());
        View photo = grid().getChildAt(3);
        assertEquals(View.GONE, photo.findViewById(R.id.lnr_date).getVisibility());
        // A photo cell shows the locale's short date, a line break, then the 24-hour time with
        // seconds.
        assertEquals(date(millis("2019-11-20 18:30:45")) + "\n18:30:45",
                ((TextView) photo.findViewById(R.id.txt_btm)).getText().toString());
        assertEquals(photoC, item(3, "imageId"));
        assertEquals(photoB, item(4, "imageId"));
        // December's header sits at the last second of the year.
        assertEquals(millis("2019-12-31 23:59:59"), item(0, "dateTaken"));

        // A is turned by its EXIF orientation of 90 degrees; the 40x20 photos stay wide.
        assertTrue(thumbnail(1).getHeight() > thumbnail(1).getWidth());
        assertTrue(thumbnail(3).getWidth() > thumbnail(3).getHeight());

        SectionIndexer sections = (SectionIndexer) grid().getAdapter();
        // One section per month header, labeled month/year in this locale, newest first.
        assertEquals("[12/2019, 11/2019]", Arrays.toString(sections.getSections()));
        // A section points at its first photo, one place past its header.
        assertEquals(1, sections.getPositionForSection(0));
        assertEquals(3, sections.getPositionForSection(1));
        // A section index past the end gets the last section's position.
        assertEquals(3, sections.getPositionForSection(7));
        assertEquals(1, sections.getSectionForPosition(3));
        // B at position 4 belongs to November, like C at 3.
        assertEquals(1, sections.getSectionForPosition(4));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void yearFirstLocaleLabelsSectionsYearFirst() throws Exception {
        startOnGrid();
        // In a year-first locale the label becomes year/month.
        assertEquals("2019/12", ((SectionIndexer) grid().getAdapter()).getSections()[0].toString());
    }

    @Test
    public void openAndCloseTheGridScreen() throws Exception {
        addThreePhotos();
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(shown(R.id.rlt_under));
        click("onClickOpen");
        assertTrue(shown(R.id.rlt_under));
        back();
        assertFalse(shown(R.id.rlt_under));
    }

    @Test
    public void tapOpensAndClosesThePanelOfOnePhoto() throws Exception {
        startOnGrid();
        // Header cells cannot be clicked, but photo cells can.
        assertFalse(grid().getAdapter().isEnabled(0));
        assertTrue(grid().getAdapter().isEnabled(1));

        tap(1);
        assertTrue(shown(R.id.lnr_imgLarge));
        assertEquals(date(millis("2019-12-14 10:00:00")), text(R.id.txt_btnDate).getText().toString());
        assertEquals("10:00:00", text(R.id.txt_btnTime).getText().toString());
        Bitmap large = ((BitmapDrawable) ((ImageView) view(R.id.img_large)).getDrawable()).getBitmap();
        // The large image is also turned by A's EXIF orientation.
        assertTrue(large.getHeight() > large.getWidth());

        tap(3);
        // Tapping C while A's panel is open leaves A's time in the panel.
        assertEquals("10:00:00", text(R.id.txt_btnTime).getText().toString());
        tap(1);
        // Tapping A again closes the panel.
        assertFalse(shown(R.id.lnr_imgLarge));
    }

    @Test
    public void galleryPickOpensThePickedPhoto() throws Exception {
        startOnGrid();
        click("onClickGallery");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The result is matched to this pick by request code 2.
        assertEquals(2, pick.requestCode);

        // A pick whose row is gone opens nothing.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
        assertFalse(shown(R.id.lnr_imgLarge));

        Intent result = new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoB));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        idleFor(1000);
        assertTrue(shown(R.id.lnr_imgLarge));
        assertEquals(date(millis("2019-11-02 08:00:00")), text(R.id.txt_btnDate).getText().toString());
    }
}
