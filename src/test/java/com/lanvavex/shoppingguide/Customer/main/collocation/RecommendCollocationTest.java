package com.lanvavex.shoppingguide.Customer.main.collocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamicTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.standin.StandInServer;
import org.junit.Test;

public class RecommendCollocationTest extends AppTest {

    @Test
    public void productShowsWithItsOutfitSuggestions() {
        loggedIn();
        // The member page's recommend post shows its image; a tap opens the product's outfits.
        RecyclerView actions = (RecyclerView) CustomerDynamicTest.open("V1001001").findViewById(R.id.recycler);
        waitFor(() -> actions.getChildCount() == 3 && actions.getChildAt(2).findViewById(R.id.img_wrap) != null);
        assertTrue(text(actions.getChildAt(2)).contains("常买白色上衣，M码"));
        actions.getChildAt(2).findViewById(R.id.img_wrap).performClick();
        RecommendCollocation screen = next(RecommendCollocation.class);
        View content = screen.findViewById(R.id.scrollview);
        waitFor(() -> text(content).contains("职场搭配"));
        String shown = text(content);
        assertTrue(shown, shown.contains("通勤衬衫(CS2402)") && shown.contains("库存：12") && shown.contains("已售：30件"));
        assertTrue(shown, shown.contains("KT2403") && shown.contains("￥399"));
        StandInServer.Request sent = server.requests().get(server.requests().size() - 1);
        assertEquals("CS2402 01 M", sent.field("specification") + " " + sent.field("colorCode") + " " + sent.field("size"));
    }
}
