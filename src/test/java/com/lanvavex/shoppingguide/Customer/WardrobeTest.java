/*
 * Checks the wardrobe screen for one member. It expands the top and middle sections and shows
 * bought clothes first. The first text button switches it to liked clothes, and tapping an item
 * collapses its section.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WardrobeTest extends AppTest {

    @Test
    public void boughtAndLikedClothesPerPart() {
        loggedIn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Wardrobe.class).putExtra("VIPID", "V1001001");
        Wardrobe wardrobe = launch(Robolectric.buildActivity(Wardrobe.class, i));
        RecyclerView tops = (RecyclerView) wardrobe.findViewById(R.id.lst_top);
        // The sections are expanded by tapping their headers before their lists are read.
        wardrobe.findViewById(R.id.act_top).performClick();
        wardrobe.findViewById(R.id.act_mid).performClick();
        waitFor(() -> tops.getChildCount() == 1);
        assertTrue(text(tops).contains("ZZ2312-驼色"));
        assertTrue(text(wardrobe.findViewById(R.id.lst_mid)).contains("LY2401-藏青"));
        // The first load asks for type sale, and the text_pos1 toggle changes it to like.
        assertEquals("sale", server.last("GET_WARDROBE").field("type"));

        wardrobe.findViewById(R.id.text_pos1).performClick();
        // The wait needs both the new request type and the new item, because the old items stay
        // until the reload ends.
        waitFor(() -> "like".equals(server.last("GET_WARDROBE").field("type")) && text(tops).contains("CS2402-白色"));
        assertEquals(View.VISIBLE, wardrobe.findViewById(R.id.layout_top).getVisibility());
        assertEquals("TA喜欢的", text(wardrobe.findViewById(R.id.text_lefttime)).trim());
        // The middle section has no liked items, so its nodata view shows.
        assertEquals(View.VISIBLE, wardrobe.findViewById(R.id.nodata_mid).getVisibility());
        tops.getChildAt(0).findViewById(R.id.root).performClick();
        // Tapping an item hides the top section's layout.
        assertEquals(View.GONE, wardrobe.findViewById(R.id.layout_top).getVisibility());
    }
}
