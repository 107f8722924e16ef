/*
 * Tests the message tool screens: the phrase editor, the group text composer, and the campaign
 * list with its ware detail. open() builds each screen from an explicit intent. list() waits until
 * a list shows an exact row count, and enter() types into the latest dialog and confirms. Results
 * are read from each screen's result intent. Where one screen starts another, the result is handed
 * back with receiveResult, as a device would deliver it.
 */
package com.lanvavex.shoppingguide.Message;

import static com.lanvavex.shoppingguide.Taps.pick;
import static com.lanvavex.shoppingguide.Taps.press;
import static com.lanvavex.shoppingguide.Taps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Taps;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MessageScreensTest extends AppTest {

    /**
     * Each test starts with no chats stored.
     */
    @Before
    public void clear() {
        Taps.clearChats();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Setting the class on the given intent lets a request intent captured from another screen
        // launch its target directly.
        return launch(Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)));
    }

    private static RecyclerView list(Activity screen, int rows) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        // Waits until exactly this many rows are drawn, then returns the list for further checks.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /** Types into the edit field of the dialog shown last and confirms. */
    private static void enter(int field, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
        // The text is set before the press because confirming is what takes the field's content.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void phrasesAreAddedEditedAndDeletedAndOnePicked() {
        loggedIn();
        // TYPE 1 is the value the chat screen sends when it asks for a phrase, so tapping a row
        // returns that phrase as a result.
        EditShortMessage phrases = open(EditShortMessage.class, new Intent().putExtra("TYPE", 1));
        phrases.findViewById(R.id.action_pos1).performClick();
        // A phrase of only spaces is entered first. Since just one phrase ends up stored, the
        // blank one is not kept.
        enter(R.id.input_shortmessage, "   ");
        phrases.findViewById(R.id.action_pos1).performClick();
        enter(R.id.input_shortmessage, "稍等，马上到");
        // Six rows: five built-in phrases plus the added one, which is the only phrase in storage.
        RecyclerView rows = list(phrases, 6);
        assertEquals("[稍等，马上到]", DB_Get.getShortMessage().toString());

        // Long-pressing the added phrase and choosing the first option edits it in place.
        rows.getChildAt(5).findViewById(R.id.layout_shortmessage).performLongClick();
        pick(0);
        enter(R.id.input_shortmessage, "稍等，十分钟到");
        waitFor(() -> DB_Get.getShortMessage().toString().equals("[稍等，十分钟到]"));
        assertTrue(text(rows).endsWith("好的\n稍等，十分钟到\n"));
        // Long-pressing the first built-in phrase and choosing the second option deletes it, so
        // built-in rows can be removed as well and the list drops to five.
        rows.getChildAt(0).findViewById(R.id.layout_shortmessage).performLongClick();
        pick(1);
        waitFor(() -> rows.getChildCount() == 5);
        assertTrue(text(rows).startsWith("好了，好了，我知道了\n"));

        // The edited phrase is now the fifth row. Tapping it returns the phrase under DATA and
        // finishes the editor.
        rows.getChildAt(4).findViewById(R.id.layout_shortmessage).performClick();
        assertEquals("稍等，十分钟到", shadowOf(phrases).getResultIntent().getStringExtra("DATA"));
        assertTrue(phrases.isFinishing());
    }

    @Test
    public void groupTextRefusesBlankTakesAPhraseAndIsReturned() {
        loggedIn();
        SendGroupTextMsg compose = open(SendGroupTextMsg.class, new Intent());
        // Sending with an empty field shows an error dialog and returns no result.
        compose.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("发送内容不能为空！"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The phrase button starts the phrase editor. The editor is not run here; its result is
        // fed back by hand.
        compose.findViewById(R.id.action_pos2).performClick();
        Intent request = started();
        assertEquals(EditShortMessage.class.getName(), request.getComponent().getClassName());
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("DATA", "好的"));
        assertEquals("好的", ((EditText) compose.findViewById(R.id.input_content)).getText().toString());
        // A non-empty field is returned under CONTENT, and the composer finishes.
        compose.findViewById(R.id.action_pos1).performClick();
        assertEquals("好的", shadowOf(compose).getResultIntent().getStringExtra("CONTENT"));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void campaignWareIsFoundByCodeAndPassedUp() {
        loggedIn();
        SendGroupActMsg acts = open(SendGroupActMsg.class, new Intent());
        // Two campaigns are listed. Tapping the first requests its detail screen with ActId A101.
        RecyclerView rows = list(acts, 2);
        assertEquals("春季新品会员专享\n积分换购\n", text(rows));
        rows.getChildAt(0).findViewById(R.id.layout_content).performClick();
        Intent request = started();
        assertEquals("A101", request.getStringExtra("ActId"));

        // The captured request intent is reused to launch the detail screen.
        ActivityDetail detail = open(ActivityDetail.class, request);
        RecyclerView wares = list(detail, 2);
        assertTrue(text(wares).startsWith("轻薄风衣\n款号：FY2401\n吊牌价：¥ 699.0\n促销价：¥ 559.0\n"));
        // The search action shows a search view. Its edit field is found by walking the child
        // views, and an IME search action runs the query.
        detail.findViewById(R.id.action_pos1).performClick();
        EditText query = firstEdit((ViewGroup) detail.findViewById(R.id.searchView));
        // Searching for ks narrows the two wares to one.
        query.setText("ks");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> wares.getChildCount() == 1);
        assertTrue(text(wares).startsWith("针织开衫\n"));
        // Back first closes the search and restores both wares, so the screen itself does not
        // finish.
        detail.findViewById(R.id.action_goBack).performClick();
        waitFor(() -> wares.getChildCount() == 2);
        assertTrue(!detail.isFinishing());
        // Picking the second ware asks for a remark. The detail's result goes up through the
        // campaign list, which returns the ware code and the remark and finishes.
        wares.getChildAt(1).findViewById(R.id.layout_detail).performClick();
        enter(R.id.input_saysomething, "会员专享价");
        shadowOf(acts).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Intent picked = shadowOf(acts).getResultIntent();
        assertEquals("W2024002", picked.getStringExtra("activitycode"));
        assertEquals("会员专享价", picked.getStringExtra("message"));
        assertTrue(acts.isFinishing());
    }

    /**
     * Depth-first search for the first EditText in a view group, returning null when there is
     * none. A child group that contains one is searched twice: once to test and once to return.
     */
    private static EditText firstEdit(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup && firstEdit((ViewGroup) group.getChildAt(i)) != null) {
                return firstEdit((ViewGroup) group.getChildAt(i));
            }
        }
        return null;
    }
}
