/*
 * Checks the state the application is in right after Robolectric starts it: it has a data
 * repository, the UserInfo table is empty, and neither a login nor a chosen company is recorded.
 */
package com.lanvavex.shoppingguide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShoppingGuideTest extends AppTest {

    @Test
    public void applicationStartsWithItsTablesAndRepository() {
        // The running Robolectric application is cast to ShoppingGuide so its repository can be
        // read.
        ShoppingGuide app = (ShoppingGuide) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDataRepository());
        assertTrue(DB_Get.isEmpty("UserInfo"));
        assertFalse(U.isLogin());
        assertFalse(U.isCompanyChosen());
    }
}
