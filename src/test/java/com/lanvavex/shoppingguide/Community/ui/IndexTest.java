/*
 * Tests for the community screen Index, opened from the main screen. They cover the feed with its
 * rank header, likes and comments, an author's page and the month ranking, and new posts made from
 * album photos or a camera shot. Index is reused for the author's page and the month ranking, and
 * each is taken with next(Index.class) after the click that opens it. Helpers here find a feed row
 * by its text and find the alert currently showing, and SearchTest uses them as well.
 */
package com.lanvavex.shoppingguide.Community.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Taps;
import com.lling.photopicker.PhotoPickerActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IndexTest extends AppTest {

    /** Logs in and opens the community from its tile on the 店务 (shop work) tab. */
    static Index openCommunity() {
        IndexActivity index = loggedIn();
        ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(1).performClick();
        index.findViewById(R.id.gocomm).performClick();
        return next(Index.class);
    }

    /** The row of the list whose text holds the given text, scrolling down from the top to it as the user does. */
    static View row(RecyclerView list, String text) {
        // Starting from the top on every call means earlier scrolling doesn't change which row is
        // found first.
        list.scrollToPosition(0);
        // A one-element array lets the lambda hand back the row it matched.
        final View[] found = new View[1];
        // Each pass checks only the rows currently laid out, then scrolls half a list height and
        // tries again, so a row is found once it scrolls into view.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            return false;
        });
        return found[0];
    }

    /** The alert showing last (a progress shown meanwhile by another screen is passed over). */
    static AlertDialog dialog() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // The search runs newest first with no lower bound. If no AlertDialog is showing, the
        // index reaches -1 and get throws.
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
    }

    @Test
    public void feedShowsRanksAndPostsWithTheirCommentsAndTakesALike() {
        Index feed = openCommunity();
        RecyclerView posts = (RecyclerView) feed.findViewById(R.id.posts);
        // The feed is requested with type 1.
        assertEquals("1", server.last("GET_VOGUE_SHOW").field("type"));
        // The rank header is the row showing 12, and its other figures include 3 and 5.
        View header = row(posts, "12");
        assertTrue(text(header).contains("3") && text(header).contains("5"));
        View post = row(posts, "碎花连衣裙春日出游");
        assertTrue(text(post).contains("王丽[杭州西湖店]") && text(post).contains("LY2401/藏青"));

        post.findViewById(R.id.like_img).performClick();
        // After the like, the liker's name and shop appear in the post's list of likers. The row
        // is looked up again because the list may rebind or recycle its views.
        waitFor(() -> text(row(posts, "碎花连衣裙春日出游")).contains("张晓梅[杭州西湖店]"));
        // A like is sent with flag 1.
        assertEquals("1", server.last("SAV_VOGUE_SHOW").field("flag"));
        assertEquals("1", text(row(posts, "碎花连衣裙春日出游").findViewById(R.id.like_num)).trim());
        // A second tap on the same heart takes the like back, and the count returns to 0.
        row(posts, "碎花连衣裙春日出游").findViewById(R.id.like_img).performClick();
        waitFor(() -> "0".equals(text(row(posts, "碎花连衣裙春日出游").findViewById(R.id.like_num)).trim()));

        // Comments show as name[shop]：text under their post.
        assertTrue(text(row(posts, "通勤风衬衫")).contains("王丽[杭州西湖店]：这套很显高"));
    }

    @Test
    public void authorsPageAndMonthRankingOpenFromTheFeed() {
        Index feed = openCommunity();
        RecyclerView posts = (RecyclerView) feed.findViewById(R.id.posts);
        // Tapping the author's avatar opens their own page in a new Index.
        row(posts, "碎花连衣裙春日出游").findViewById(R.id.avatar).performClick();
        Index page = next(Index.class);
        assertEquals("王丽的主页", text(page.findViewById(R.id.text_title)).trim());
        RecyclerView own = (RecyclerView) page.findViewById(R.id.posts);
        row(own, "碎花连衣裙春日出游");
        // The author's page asks for posts by the author's operid only, so another author's post
        // must be absent.
        assertEquals("2109", server.last("GET_VOGUE_SHOW").field("operid"));
        assertTrue(!text(own).contains("通勤风衬衫"));

        // The month ranking opens from the rank header of the original feed, which is still open
        // under the author's page.
        row(posts, "12").findViewById(R.id.ll_month).performClick();
        Index month = next(Index.class);
        assertEquals("月排名", text(month.findViewById(R.id.text_title)).trim());
        View first = row((RecyclerView) month.findViewById(R.id.posts), "No.1");
        assertTrue(text(first).contains("通勤风衬衫") && text(first).contains("50"));
        // The month ranking shows the shop name in the title bar's left-time field.
        assertEquals("杭州西湖店", text(month.findViewById(R.id.text_lefttime)).trim());
    }

    @Test
    public void photosFromTheAlbumMakeANewPost() throws Exception {
        Index feed = openCommunity();
        feed.findViewById(R.id.action_pos2).performClick();
        // Item 1 of the source menu picks from the album and starts PhotoPickerActivity for a
        // result.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        File photo = File.createTempFile("outfit", ".jpg");
        // Any small file works as the picked photo, since only its path is passed on.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // The picker returns its paths in the picker_result list, and receiving them opens
        // PostCreator.
        shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));

        PostCreator creator = next(PostCreator.class);
        creator.findViewById(R.id.action_pos1).performClick();
        // Submitting with no description is stopped with a toast before anything is uploaded.
        assertEquals("请输入搭配描述", ShadowToast.getTextOfLatestToast());
        ((EditText) creator.findViewById(R.id.pc_describe)).setText("牛仔外套叠穿");
        // The ware button opens an input dialog, and its positive button adds the typed ware to
        // the post.
        creator.findViewById(R.id.pc_addware).performClick();
        ((EditText) dialog().findViewById(R.id.input_saysomething)).setText("NZ2404/浅蓝");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        creator.findViewById(R.id.action_pos1).performClick();
        waitFor(creator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertEquals("NZ2404/浅蓝", server.last("UpVogueShow").field("ware"));
        // The feed gets RESULT_OK from the creator, which makes it reload, so the new post can be
        // found in the list.
        shadowOf(feed).receiveResult(new Intent(feed, PostCreator.class), Activity.RESULT_OK, null);
        View mine = row((RecyclerView) feed.findViewById(R.id.posts), "牛仔外套叠穿");
        assertTrue(text(mine).contains("张晓梅[杭州西湖店]"));
    }

    @Test
    public void photoFromTheCameraGoesToTheNewPost() throws Exception {
        Index feed = openCommunity();
        feed.findViewById(R.id.action_pos2).performClick();
        // Item 0 of the source menu starts a camera capture for a result.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(feed).getNextStartedActivityForResult().intent;
        Taps.shoot(capture);
        shadowOf(feed).receiveResult(capture, Activity.RESULT_OK, null);
        // PostCreator gets the photo's path as the first entry of its PATH list.
        String photo = next(PostCreator.class).getIntent().getStringArrayListExtra("PATH").get(0);
        // The file at that path holds the same bytes as Taps.PHOTO, so the shot reaches the
        // creator unchanged.
        assertArrayEquals(Taps.PHOTO, Files.readAllBytes(Paths.get(photo)));
    }
}
