/*
 * Follows a recommended product from the member page into its outfit screen, then through the size
 * and colour picker. sent finds the last logged request whose path ends with the given suffix, so
 * each check reads the parameters of the most recent call to that path. The test checks these
 * stages in order: the header and the first outfit, the next outfit, a size change, a colour
 * change, and the picker refusing a choice that leaves a size or colour without stock.
 */
package com.lanvavex.shoppingguide.Customer.main.collocation;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamicTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RecommendCollocationTest extends AppTest {

    /** A field of the latest request to the mock path ending so. */
    private static String sent(String path, String field) {
        // reduce((a, b) -> b) keeps the last match, and get() throws NoSuchElementException if no
        // request to the path was logged.
        return server.requests().stream().filter(r -> r.path().endsWith(path)).reduce((a, b) -> b).get().field(field);
    }

    @Test
    public void productShowsWithItsOutfitSuggestions() {
        loggedIn();
        // The member page's recommend post shows its image; a tap opens the product's outfits.
        RecyclerView actions = (RecyclerView) CustomerDynamicTest.open("V1001001").findViewById(R.id.recycler);
        // The third action row is the recommendation post. Its image wrapper may bind after the
        // row itself appears, so the test waits for both.
        waitFor(() -> actions.getChildCount() == 3 && actions.getChildAt(2).findViewById(R.id.img_wrap) != null);
        assertTrue(text(actions.getChildAt(2)).contains("常买白色上衣，M码"));
        actions.getChildAt(2).findViewById(R.id.img_wrap).performClick();
        RecommendCollocation screen = next(RecommendCollocation.class);
        View content = screen.findViewById(R.id.scrollview);
        waitFor(() -> text(content).contains("职场搭配"));
        String shown = text(content);
        // The header lists style with code, size, colour, stock, price and sold count in that
        // order, one per line.
        assertTrue(shown, shown.startsWith("通勤衬衫(CS2402)\n尺码：M\n颜色：白色\n库存：12\n￥299\n已售：30件\n"));
        assertTrue(shown, shown.contains("KT2403") && shown.contains("￥399"));
        // The match request sends specification, colorCode and size as separate fields; the white
        // colour shown is sent as code 01.
        assertEquals("CS2402 01 M", sent("/recommendMatch", "specification") + " " + sent("/recommendMatch", "colorCode")
                + " " + sent("/recommendMatch", "size"));

        // 换一组: the next outfit of the style.
        content.findViewById(R.id.change_group).performClick();
        waitFor(() -> text(content).contains("休闲搭配"));
        assertTrue(text(content).contains("NZ2405") && !text(content).contains("KT2403"));
        // Asking for the next outfit sends identifying G1 to the change path.
        assertEquals("G1", sent("/change", "identifying"));

        // Another size, then another colour.
        screen.findViewById(R.id.change_size).performClick();
        // Each opening of the picker builds a new popup, so its content view is fetched again from
        // Robolectric's latest popup before any tap.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(popup, "L").performClick();
        popup.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> text(content).contains("尺码：L"));
        // Stock and sold count follow the size: L shows 5 and 9, where M showed 12 and 30.
        assertTrue(text(content), text(content).startsWith("通勤衬衫(CS2402)\n尺码：L\n颜色：白色\n库存：5\n￥299\n已售：9件\n"));
        // 浅蓝 has no L left: picking it drops the size from the choice, and M is asked for.
        screen.findViewById(R.id.change_size).performClick();
        View again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(again, "浅蓝").performClick();
        again.findViewById(R.id.btn_confirm).performClick();
        // Confirming after the colour dropped the chosen size leaves the choice incomplete, and it
        // is refused with this toast.
        assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
        withText(again, "M").performClick();
        again.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> text(content).contains("尺码：M\n颜色：浅蓝"));
        // The light blue colour is sent as colorCode 02.
        assertEquals("02", sent("/recommendMatch", "colorCode"));
        // Nor is there 浅蓝 in L: picking L drops the colour from the choice.
        screen.findViewById(R.id.change_size).performClick();
        View last = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(last, "L").performClick();
        // The toast record is reset so that the next assertion can pass only on a new toast, not
        // on the earlier one with the same text.
        ShadowToast.reset();
        last.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
    }
}
