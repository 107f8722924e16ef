/*
 * Robolectric tests for the area detail tools: the condition filter, switching the guide or shop
 * through a search picker, the product rank settings, and area groups being picked, created,
 * edited and deleted. Each test drives the screens through their views, takes the screen a click
 * started with next(), and feeds its result back to the starting screen with back(). The requests
 * the fake server logs are then read with server.last(name).field(key) to check what was sent.
 * Before a result is handed back, the server log is cleared, so the request read afterwards is the
 * reload caused by that result.
 */
package com.lanvavex.shoppingguide.Area;

import static com.lanvavex.shoppingguide.Area.AreaDetailTest.row;
import static com.lanvavex.shoppingguide.Area.AreaDetailTest.shop;
import static com.lanvavex.shoppingguide.Area.AreaDetailTest.shown;
import static com.lanvavex.shoppingguide.Area.AreaDetailTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.S;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AreaToolsTest extends AppTest {

    /** Hands the result the finished screen set back to the screen that started it. */
    static void back(Activity caller, Activity done) {
        // Delivers the finished screen's result code and intent to the caller, addressed as if
        // from the finished screen's class, so the caller's result handling runs as it would on a
        // real return.
        shadowOf(caller).receiveResult(new Intent(caller, done.getClass()), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        waitFor(() -> true);
    }

    /** Long-presses a group row and picks the item of its menu (0 edit, 1 delete). */
    static void menu(View group, int item) {
        // The long press on the group's inner layout opens the edit/delete menu; a click on the
        // row itself picks the group instead.
        group.findViewById(R.id.layout_group).performLongClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void brandFilterNarrowsShopSales() {
        AreaDetail shop = shop();
        // The shop detail sends one filter request on opening; waiting for it lets the next check
        // read the unfiltered state.
        waitFor(() -> server.last("GET_DC_HOME_DEPT_FILTER") != null);
        // Before any filter is applied, the request carries an empty condition string.
        assertEquals("", server.last("GET_DC_HOME_DEPT_FILTER").field("str"));
        // The right title-bar action of a shop detail opens ConditionFilter.
        shop.findViewById(R.id.action_pos1).performClick();
        ConditionFilter filter = next(ConditionFilter.class);
        View seasonAll = filter.findViewById(R.id.tv_season_checkall);
        RecyclerView seasons = filter.findViewById(R.id.recycler_season);
        // The returned row is not used here.
        row(seasons, 0);
        // With every season already checked, check-all clears them all, and its label then reads
        // 全选 again.
        seasonAll.performClick();
        waitFor(() -> !((CheckBox) seasons.getChildAt(0).findViewById(R.id.check)).isChecked());
        assertEquals("全选", shown(filter.getWindow().getDecorView(), R.id.tv_season_checkall));
        // A second press checks every season again; row 3 being checked shows that at least four
        // seasons are listed.
        seasonAll.performClick();
        waitFor(() -> ((CheckBox) seasons.getChildAt(3).findViewById(R.id.check)).isChecked());
        // Unchecking one brand leaves the brand list only partly checked, so its check-all label
        // also shows 全选.
        row(filter.findViewById(R.id.recycler_brand), 1).findViewById(R.id.check).performClick();
        assertEquals("全选", shown(filter.getWindow().getDecorView(), R.id.tv_brand_checkall));
        filter.findViewById(R.id.action_pos1).performClick();
        // Confirming returns RESULT_OK, which is what makes the shop detail reload with the new
        // conditions.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        server.clearLog();
        back(shop, filter);
        waitFor(() -> server.last("GET_DC_HOME_DEPT_FILTER") != null);
        // The condition string lists each section as key:values, with values joined by commas and
        // sections joined by "{|}". Season lists 1,2,3,4 because all seasons were re-checked.
        assertEquals("date1:2024,2025,2026{|}trade:YR,YRTZ{|}season:1,2,3,4", server.last("GET_DC_HOME_DEPT_FILTER").field("str"));
    }

    @Test
    public void switchingGuideReopensTheDetailForThePickedGuide() {
        AreaDetail guide = AreaDetailTest.guide();
        // A guide's detail hides the right action, so the condition filter is reached only from a
        // shop.
        assertEquals(View.GONE, guide.findViewById(R.id.action_pos1).getVisibility());
        guide.findViewById(R.id.text_pos1).performClick();
        SearchSomething pick = next(SearchSomething.class);
        assertEquals("切换导购", shown(pick.getWindow().getDecorView(), R.id.text_title));
        // Choosing a row finishes the picker at once, before any result is delivered.
        row(pick.findViewById(R.id.list), 1).performClick();
        assertTrue(pick.isFinishing());
        back(guide, pick);
        // The picked guide gets a new AreaDetail rather than having the old one refreshed.
        AreaDetail other = next(AreaDetail.class);
        assertEquals("陈晨", shown(other.getWindow().getDecorView(), R.id.text_title));
        waitFor(() -> shown(tab(other, AreaDetail_Achieve.class), R.id.total).equals("5000.00"));
        // The achievement request carries the picked guide's code.
        assertEquals("2103", server.last("GET_DC_HOME_OPER").field("code"));
        // The detail that started the switch closes, so only the new one stays open.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void switchingShopReopensTheDetailForThePickedShop() {
        AreaDetail shop = shop();
        assertEquals("切换", shown(shop.getWindow().getDecorView(), R.id.text_pos1));
        shop.findViewById(R.id.text_pos1).performClick();
        SearchSomething pick = next(SearchSomething.class);
        assertEquals("切换店铺", shown(pick.getWindow().getDecorView(), R.id.text_title));
        row(pick.findViewById(R.id.list), 1).performClick();
        back(shop, pick);
        AreaDetail other = next(AreaDetail.class);
        assertEquals("杭州湖滨店", shown(other.getWindow().getDecorView(), R.id.text_title));
        waitFor(() -> shown(tab(other, AreaDetail_Achieve.class), R.id.total).equals("9350.00"));
        // The picked shop's code is sent in the department filter request.
        assertEquals("D0102", server.last("GET_DC_HOME_DEPT_FILTER").field("code"));
    }

    @Test
    public void rankSettingsLimitTheRankedProducts() {
        AreaDetail shop = shop();
        RecyclerView products = tab(shop, AreaDetail_Product.class).findViewById(R.id.recyclerView);
        waitFor(() -> server.last("GET_DC_COMMODITY_RANKING") != null);
        // Before any setting is saved, the ranking request asks for 15 places.
        assertEquals("15", server.last("GET_DC_COMMODITY_RANKING").field("place"));
        row(products, 0).findViewById(R.id.settings).performClick();
        AreaRankSettings settings = next(AreaRankSettings.class);
        // The returned row is not used here.
        row(settings.findViewById(R.id.l1), 2);
        row(settings.findViewById(R.id.l1), 1).findViewById(R.id.check).performClick();
        ((EditText) settings.findViewById(R.id.maxRank)).setText("1");
        settings.findViewById(R.id.action_pos1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The maximum is stored under Rank_Filter_Max. Reading it with 15 as the fallback gives 1,
        // which shows the value was saved and not just shown.
        assertEquals(1, S.get(settings, "Rank_Filter_Max", 15));
        server.clearLog();
        back(shop, settings);
        waitFor(() -> server.last("GET_DC_COMMODITY_RANKING") != null);
        assertEquals("1", server.last("GET_DC_COMMODITY_RANKING").field("place"));
        // The ranking request orders its sections as trade, season, date1, unlike the department
        // filter request above.
        assertEquals("trade:YR,YRTZ{|}season:1,2,3,4{|}date1:2024,2025,2026", server.last("GET_DC_COMMODITY_RANKING").field("str"));
    }

    @Test
    public void pickingAGroupReturnsIt() {
        loggedIn();
        AreaGroup groups = launch(Robolectric.buildActivity(AreaGroup.class));
        View hz = row(groups.findViewById(R.id.list), 2);
        // The list shows an all-shops entry with its count of 3 ahead of the named groups.
        assertTrue(text(groups.findViewById(R.id.list)).contains("全部店铺(3)"));
        assertEquals("杭州(2)", text(hz).trim());
        // A short click on a group returns it at once. The result holds GROUP=true and the group's
        // name under AREA.
        hz.findViewById(R.id.layout_group).performClick();
        assertTrue(shadowOf(groups).getResultIntent().getBooleanExtra("GROUP", false));
        assertEquals("杭州", shadowOf(groups).getResultIntent().getStringExtra("AREA"));
    }

    @Test
    public void newGroupIsCheckedForNameAndMembersThenSavedAndDeleted() {
        loggedIn();
        AreaGroup groups = launch(Robolectric.buildActivity(AreaGroup.class));
        row(groups.findViewById(R.id.list), 2);
        groups.findViewById(R.id.action_pos1).performClick();
        AreaGroupEditor editor = next(AreaGroupEditor.class);
        RecyclerView shops = editor.findViewById(R.id.list);
        row(shops, 2);
        EditText name = editor.findViewById(R.id.input);
        name.setText("杭州");
        editor.findViewById(R.id.action_pos1).performClick();
        // A name equal to an existing group is rejected before the members are checked.
        assertTrue(dialogText().contains("该分组已存在！"));
        name.setText("宁波 店");
        editor.findViewById(R.id.action_pos1).performClick();
        // Once the name passes, an empty member selection is the next rejection.
        assertTrue(dialogText().contains("请选择分组成员！"));
        ((EditText) editor.findViewById(R.id.edt_search)).setText("ningbo");
        waitFor(() -> shops.getChildCount() == 1);
        row(shops, 0).findViewById(R.id.checkbox).performClick();
        editor.findViewById(R.id.action_pos1).performClick();
        waitFor(editor::isFinishing);
        // Each member code is followed by a comma, so one member gives "D0103,".
        assertEquals("D0103,", server.last("SAV_DEPT_GROP").field("depts"));
        // The space typed in "宁波 店" is gone from the saved name.
        assertEquals("宁波店", server.last("SAV_DEPT_GROP").field("alarea"));
        back(groups, editor);
        waitFor(() -> text(groups.findViewById(R.id.list)).contains("宁波店(1)"));
        // The new group sits at list row 3, after the all-shops entry and the groups before it.
        menu(row(groups.findViewById(R.id.list), 3), 0);
        AreaGroupEditor edit = next(AreaGroupEditor.class);
        // The editor opens with the group's existing member already checked.
        assertTrue(((android.widget.CheckBox) row(edit.findViewById(R.id.list), 2).findViewById(R.id.checkbox)).isChecked());
        ((EditText) edit.findViewById(R.id.input)).setText("宁波");
        edit.findViewById(R.id.action_pos1).performClick();
        waitFor(edit::isFinishing);
        // On a rename, the area field still carries the group's old name "宁波店".
        assertEquals("宁波店", server.last("SAV_DEPT_GROP").field("area"));
        back(groups, edit);
        waitFor(() -> text(groups.findViewById(R.id.list)).contains("宁波(1)"));
        menu(row(groups.findViewById(R.id.list), 3), 1);
        waitFor(() -> !text(groups.findViewById(R.id.list)).contains("宁波"));
        // Deleting saves the group with an empty member list.
        assertEquals("", server.last("SAV_DEPT_GROP").field("depts"));
    }
}
