/*
 * Outfit search is started from the feed's search view. The test then walks from one result into
 * PostViewer, adds a comment there, and goes from the search screen to the full result list. A
 * second test opens PostViewer directly in bind mode and checks that the outfit is saved against
 * an appointment with the send flag set. Dialogs are read through IndexTest.dialog().
 */
package com.lanvavex.shoppingguide.Community.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerSearchActivityTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The outfit search (Search), the full result list (Index mode 200) and one outfit (PostViewer). */
public class SearchTest extends AppTest {

    @Test
    public void searchFromTheFeedOpensAnOutfitAndAllResults() {
        Index feed = IndexTest.openCommunity();
        // The feed's first title action shows the search view that the query is submitted to.
        feed.findViewById(R.id.action_pos1).performClick();
        CustomerSearchActivityTest.submit(feed.findViewById(R.id.searchView), "衬衫");
        Search search = next(Search.class);
        RecyclerView found = (RecyclerView) search.findViewById(R.id.rl0);
        // This query gives exactly one outfit in the result list.
        waitFor(() -> found.getChildCount() == 1);
        // The search request carries the query text as str.
        assertEquals("衬衫", server.last("GET_VOGUE_SHOW_FIND").field("str"));
        assertTrue(text(found).contains("张晓梅") && text(found).contains("2024-03-18 10:20"));
        // The ll2 section stays hidden for this search.
        assertEquals(View.GONE, search.findViewById(R.id.ll2).getVisibility());

        // Tapping the result's root view opens that outfit in PostViewer.
        found.getChildAt(0).findViewById(R.id.root).performClick();
        PostViewer viewer = next(PostViewer.class);
        waitFor(() -> text(viewer.findViewById(R.id.content)).contains("通勤风衬衫配阔腿裤"));
        assertTrue(text(viewer.getWindow().getDecorView()).contains("CS2402/白色"));
        viewer.findViewById(R.id.comm_img).performClick();
        // Confirming the comment dialog with nothing typed only shows the 评论不能为空 toast.
        IndexTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "评论不能为空".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        viewer.findViewById(R.id.comm_img).performClick();
        ((EditText) IndexTest.dialog().findViewById(R.id.input_saysomething)).setText("想要同款");
        IndexTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A sent comment appears in the viewer's list as name[shop]：text.
        waitFor(() -> text(viewer.findViewById(R.id.commentlist)).contains("张晓梅[杭州西湖店]：想要同款"));

        // The search screen is still open under the viewer, and its lm0 entry opens all results in
        // Index.
        search.findViewById(R.id.lm0).performClick();
        Index all = next(Index.class);
        assertEquals("\"衬衫\" 的搜索结果", text(all.findViewById(R.id.text_title)).trim());
        IndexTest.row((RecyclerView) all.findViewById(R.id.posts), "通勤风衬衫配阔腿裤");
        // The full list is requested with type describe.
        assertEquals("describe", server.last("GET_VOGUE_SHOW_FIND_DETAIL").field("type"));
    }

    @Test
    public void outfitIsBoundToAnAppointmentAndSentToTheMember() {
        loggedIn();
        // As the appointment records bind an outfit: ID, BINDMODE and the appointment's APPID.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostViewer.class)
                .putExtra("ID", "SH002").putExtra("BINDMODE", true).putExtra("APPID", "B0001");
        PostViewer viewer = launch(Robolectric.buildActivity(PostViewer.class, i));
        waitFor(() -> text(viewer.findViewById(R.id.content)).contains("碎花连衣裙春日出游"));
        // Checking isend asks for the outfit to be sent to the member as well.
        viewer.findViewById(R.id.isend).performClick();
        viewer.findViewById(R.id.action_pos1).performClick();
        // Saving the binding closes the viewer with RESULT_OK.
        waitFor(viewer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // The appointment id passed as APPID is sent as bespeakid.
        assertEquals("B0001", server.last("SAV_VOGUE_SHOW_BESPEAK").field("bespeakid"));
        assertEquals("1", server.last("SAV_VOGUE_SHOW_BESPEAK").field("sendflag"));
    }
}
