package com.lanvavex.shoppingguide.Customer.main.collocation;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RecommendCollocationTest extends AppTest {

    @Test
    public void productShowsWithItsOutfitSuggestions() {
        loggedIn();
        // Nothing in the app starts it; these are the extras it reads.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RecommendCollocation.class)
                .putExtra("SPECIFICATION", "CS2402").putExtra("COLORCODE", "01").putExtra("SIZE", "M");
        RecommendCollocation screen = launch(Robolectric.buildActivity(RecommendCollocation.class, i));
        View content = screen.findViewById(R.id.scrollview);
        waitFor(() -> text(content).contains("职场搭配"));
        String shown = text(content);
        assertTrue(shown, shown.contains("通勤衬衫(CS2402)") && shown.contains("库存：12") && shown.contains("已售：30件"));
        assertTrue(shown, shown.contains("KT2403") && shown.contains("￥399"));
        assertTrue("CS2402".equals(server.requests().get(server.requests().size() - 1).field("specification")));
    }
}
