/*
 * Opens the red packet list from an operator helper message and checks paging and the issued
 * filter. The first page holds two packets not yet issued, and scrolling to the end asks for page
 * 2. text_pos1 then switches to the issued list, which holds one packet.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.OperatorHelperTest;
import org.junit.Test;

public class RedPacketTest extends AppTest {

    @Test
    public void listsPacketsNotIssuedAsksTheNextPageAtTheEndThenShowsTheIssuedOnes() {
        RedPacket packets = OperatorHelperTest.fromMessage(4, RedPacket.class);
        RecyclerView list = (RecyclerView) packets.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("2026-12-12\nRP20261212001\n¥ 5\n2026-12-13\nRP20261213002\n20 积分\n", text(list));
        assertEquals("1", server.last("GET_REDPACKETS").field("pagenum"));
        // Scrolling 100 pixels reaches the end of the two-row list and requests pagenum 2. The
        // item count stays at 2, so that page adds nothing.
        list.smoothScrollBy(0, 100);
        waitFor(() -> "2".equals(server.last("GET_REDPACKETS").field("pagenum")));
        assertEquals(2, list.getAdapter().getItemCount());
        // Once switched, the request carries type issue and text_pos1 reads 未发放, the way back to
        // the other list.
        packets.findViewById(R.id.text_pos1).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("issue", server.last("GET_REDPACKETS").field("type"));
        assertEquals("2026-11-20\nRP20261120007\n¥ 10\n", text(list));
        assertEquals("未发放\n", text(packets.findViewById(R.id.text_pos1)));
    }
}
