/*
 * Follows the display-guide list into one guide's image series and then into the image gallery.
 * Tapping the first guide opens a series screen whose item request must name that guide's srid.
 * Tapping its first series then hands the gallery the paths of both its images, in order.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.etiennelawlor.imagegallery.library.activities.ImageGalleryActivity;
import com.lanvavex.shoppingguide.R;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DisplayGuideTest extends StuffTest {

    @Test
    public void guideOpensItsImageSeriesAndTheGallery() {
        DisplayGuide guides = open(R.id.go_displayguide, DisplayGuide.class);
        RecyclerView list = (RecyclerView) guides.findViewById(R.id.list);
        // Two rows are expected, so this wait ends only once the whole list has been bound.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(text(list).contains("圣诞主题中岛陈列"));
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        DisplayGuideSerial serial = next(DisplayGuideSerial.class);
        assertEquals("2026冬季橱窗陈列\n", text(serial.findViewById(R.id.text_title)));
        RecyclerView items = (RecyclerView) serial.findViewById(R.id.list);
        waitFor(() -> items.getChildCount() == 2);
        assertTrue(text(items).contains("橱窗正面\n共 2 张"));
        assertEquals("SR01", server.last("GET_SHOW_ROOWFAB_ITEM").field("srid"));
        items.getChildAt(0).findViewById(R.id.layout_content).performClick();
        // getNextStartedActivity returns the intent the gallery was started with, so its extras
        // can be checked without running the gallery itself.
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // assertEquals on lists compares element by element, so the image order matters as well as
        // the paths.
        assertEquals(Arrays.asList("img/sr01-1.jpg", "img/sr01-2.jpg"), gallery.getStringArrayListExtra("images"));
    }
}
