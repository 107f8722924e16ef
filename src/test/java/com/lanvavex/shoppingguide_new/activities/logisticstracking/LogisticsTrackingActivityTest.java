/*
 * Checks the courier tracking screen on two paths: reached through the app from a shipped order's
 * detail, and started directly with a courier code, number and name. loaded waits until the
 * screen's indicator is gone, which marks the courier's answer as handled. The asserts then
 * compare the flattened text of its views with what the server answered.
 */
package com.lanvavex.shoppingguide_new.activities.logisticstracking;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.Account.AccountTest;
import com.lanvavex.shoppingguide.Account.SaleOrder;
import com.lanvavex.shoppingguide.Account.SaleOrderDetail;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide_new.R;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * A 1600dp tall screen is used because a RecyclerView only creates child views for rows that fit,
 * and the first test counts three event rows.
 */
@Config(qualifiers = "h1600dp")
public class LogisticsTrackingActivityTest extends AppTest {

    /** Waits for the courier's answer. */
    private static LogisticsTrackingActivity loaded(LogisticsTrackingActivity t) {
        waitFor(() -> t.findViewById(R.id.indicator).getVisibility() == View.GONE);
        return t;
    }

    @Test
    public void showsTheStateAndEventsOfAShippedOrder() {
        // 结算 → 网上订单 → 已发货 → T1004 → 物流跟踪
        SaleOrder orders = AccountTest.open(R.id.go_saleorder, SaleOrder.class);
        orders.findViewById(R.id.fl_3).performClick();
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0 && text(list).contains("T1004"));
        list.getChildAt(0).findViewById(R.id.layout_root).performClick();
        SaleOrderDetail detail = next(SaleOrderDetail.class);
        // Waits until the detail has requested its data and hidden its indicator, so the track
        // button below acts on a loaded order.
        waitFor(() -> server.last("GET_SAL_OREDER_MANAGE_LIST") != null && !detail.findViewById(R.id.indicator).isShown());
        detail.findViewById(R.id.text_track).performClick();
        LogisticsTrackingActivity t = loaded(next(LogisticsTrackingActivity.class));
        // The courier query carries the order's courier code in "com".
        assertEquals("SF", server.last("basic/courier/query").field("com"));
        RecyclerView events = (RecyclerView) t.findViewById(R.id.recyclerView);
        waitFor(() -> events.getChildCount() == 3);
        // Header lines come first: status, courier name, number. Then there is one block per
        // event, newest first: a dot, a bar, the event text and its time.
        assertEquals("已签收\n顺丰速运\nSF123456\n●\n|\n已签收，签收人：本人\n2024-03-02 18:20:00\n"
                + "●\n|\n上海市浦东新区派件中\n2024-03-02 08:10:00\n●\n|\n顺丰速运已收取快件\n2024-03-01 20:00:00\n",
                text(t.findViewById(R.id.layout_content)));
        assertEquals(View.GONE, t.findViewById(R.id.tv_noData).getVisibility());
    }

    @Test
    public void unknownNumberShowsTheCouriersMessage() {
        // The server has no record of this number, so the content layout is hidden and the
        // courier's message fills tv_noData.
        LogisticsTrackingActivity.startActivity(loggedIn(), "SF", "SF0000000000", "顺丰速运");
        LogisticsTrackingActivity t = loaded(next(LogisticsTrackingActivity.class));
        assertEquals(View.GONE, t.findViewById(R.id.layout_content).getVisibility());
        assertEquals("快递单号不存在或已过期\n", text(t.findViewById(R.id.tv_noData)));
    }
}
