/*
 * Checks the company choice after login. An unpaid company is refused with the server's message
 * and nothing is stored. The paid path through loggedIn stores the company, user, customers and
 * operator in local tables.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import org.junit.Test;

public class ChangeCompanyActivityTest extends AppTest {

    @Test
    public void unpaidCompanyIsRefusedWithTheServersMessage() {
        ChangeCompanyActivity choice = login("13800138000", "123456");
        // Row 0 is the first company, checked with Check_Toll_Case by its client code. After the
        // refusal, the choice screen stays open.
        choose(choice, 0);
        waitFor(() -> dialogText().contains("贵公司尚未开通服务，请联系管理员"));
        assertEquals("C1001", server.last("Check_Toll_Case").field("clientcode"));
        assertFalse(U.isCompanyChosen());
        assertFalse(choice.isFinishing());
    }

    @Test
    public void paidCompanyIsStoredWithItsUserMembersAndOperator() {
        IndexActivity index = loggedIn();
        assertTrue(U.isLogin());
        assertEquals("C1001", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        assertEquals("D0101", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        assertFalse(DB_Get.isEmpty("CustomerInfo"));
        assertEquals("张晓梅", DB_Get.getValue("UserInfo", "NikeName"));
        assertFalse(index.isFinishing());
    }
}
