package com.lanvavex.shoppingguide_new.activities.logisticstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide_new.R;
import org.junit.Test;

public class LogisticsTrackingActivityTest extends AppTest {

    /** Opened as an order's detail does: courier code, tracking number, courier name. */
    private static LogisticsTrackingActivity open(String com, String num) {
        LogisticsTrackingActivity.startActivity(loggedIn(), com, num, "顺丰速运");
        LogisticsTrackingActivity t = next(LogisticsTrackingActivity.class);
        waitFor(() -> t.findViewById(R.id.indicator).getVisibility() == View.GONE);
        return t;
    }

    @Test
    public void showsTheStateAndEventsOfTheShipment() {
        LogisticsTrackingActivity t = open("shunfeng", "SF1234567890");
        assertEquals("shunfeng", server.last("basic/courier/query").field("com"));
        RecyclerView events = (RecyclerView) t.findViewById(R.id.recyclerView);
        waitFor(() -> events.getChildCount() == 3);
        String shown = text(t.findViewById(R.id.layout_content));
        assertTrue(shown, shown.startsWith("已签收\n顺丰速运\nSF1234567890\n●\n|\n已签收，签收人：本人\n2024-03-02 18:20:00\n"));
        assertEquals(View.GONE, t.findViewById(R.id.tv_noData).getVisibility());
    }

    @Test
    public void unknownNumberShowsTheCouriersMessage() {
        LogisticsTrackingActivity t = open("shunfeng", "SF0000000000");
        assertEquals(View.GONE, t.findViewById(R.id.layout_content).getVisibility());
        assertEquals("快递单号不存在或已过期\n", text(t.findViewById(R.id.tv_noData)));
    }
}
