/*
 * Tests member search. submit finds the first EditText inside a search bar by a depth-first walk,
 * then fires the search editor action the way the keyboard would. One test reaches search through
 * the members tab menu, checks the keyword request and the single result row, and opens the member
 * page. The other test launches search directly and checks the dialog shown when no member
 * matches.
 */
package com.lanvavex.shoppingguide.Customer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;

public class CustomerSearchActivityTest extends AppTest {

    /** Types the query into the search bar and submits it as the keyboard's search key does. */
    public static void submit(View searchView, String query) {
        // find returns null when the bar holds no EditText, and setText on that result would then
        // throw NullPointerException.
        EditText edit = find(searchView);
        edit.setText(query);
        // TextView.onEditorAction passes IME_ACTION_SEARCH to the field's editor action listener,
        // which is how a search key press reaches the screen.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static EditText find(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // Only groups are descended; the first EditText found in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void searchFindsTheCompanysMemberAndOpensItsPage() {
        CustomerSearchActivity search = CustomerMainFragmentTest.openFromMenu(R.id.customer_menu_search, CustomerSearchActivity.class);
        submit(search.findViewById(R.id.searchView), "陈");
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() > 0);
        // The whole query is sent unchanged as findkeys.
        assertEquals("陈", server.last("GET_BLURRED_FIND_VIP_INFO").field("findkeys"));
        assertEquals(1, list.getChildCount());
        // A result row shows the name with the card number, then the shop with the guide, then the
        // phone, one item per line.
        assertTrue(text(list).contains("陈静[880010001]\n杭州西湖店[张晓梅]\n13700001111"));
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        // The row's vipcode is passed to the member page in the VIPCODE extra.
        assertEquals("V1001001", next(CustomerDynamic.class).getIntent().getStringExtra("VIPCODE"));
    }

    @Test
    public void searchWithoutResultSaysSo() {
        loggedIn();
        // The screen is launched directly rather than through the menu, so this path skips the
        // members tab.
        CustomerSearchActivity search = launch(org.robolectric.Robolectric.buildActivity(CustomerSearchActivity.class));
        submit(search.findViewById(R.id.searchView), "不存在");
        waitFor(() -> dialogText().contains("没有搜索到会员,请确认您输入的查询信息!"));
    }
}
