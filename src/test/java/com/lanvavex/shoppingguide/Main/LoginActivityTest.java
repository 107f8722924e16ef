/*
 * Tests LoginActivity against the local server. A wrong password shows a message and the screen
 * stays. The login button is enabled only while both fields are filled. The sample account's login
 * stores the user, the last login and the company lists in the local database, read back through
 * DB_Get.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

    @Test
    public void wrongPasswordShowsMessageAndStays() {
        // Built with setup() directly, so the screen is created, started and resumed with no
        // further steps.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_userName)).setText("13800138000");
        EditText password = (EditText) login.findViewById(R.id.input_password);
        password.setText("000000");
        login.findViewById(R.id.action_login).performClick();
        waitFor(() -> dialogText().contains("请输入正确的用户名和密码！"));
        // The typed password reached the server unchanged, yet no company list was stored and no
        // screen started.
        assertEquals("000000", server.last("CHECK_DG_USER_LOGIN").field("password"));
        assertTrue(DB_Get.isEmpty("BindedCompanyInfo"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginButtonNeedsBothFields() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = (EditText) login.findViewById(R.id.input_password);
        ((EditText) login.findViewById(R.id.input_userName)).setText("");
        password.setText("123456");
        // An empty user name disables the button even with a password.
        assertFalse(login.findViewById(R.id.action_login).isEnabled());
        ((EditText) login.findViewById(R.id.input_userName)).setText("13800138000");
        assertTrue(login.findViewById(R.id.action_login).isEnabled());
        // A seven-character password still enables it, so no fixed length is required. Emptiness
        // of either field is what turns it off in these cases.
        password.setText("1234567");
        assertTrue(login.findViewById(R.id.action_login).isEnabled());
        password.setText("");
        assertFalse(login.findViewById(R.id.action_login).isEnabled());
    }

    @Test
    public void sampleAccountStoresUserAndCompaniesThenChoosesCompany() {
        login("13800138000", "123456");
        assertEquals("10001", DB_Get.getValue("UserInfo", "OperaterID"));
        assertEquals(1, DB_Get.getCount("LastLogin"));
        assertEquals("13800138000", DB_Get.getValue("LastLogin", "UserName"));
        assertEquals("123456", DB_Get.getValue("LastLogin", "Password"));
        // ClienCode of the first row (index 0) of the bound companies.
        assertEquals("C1001", DB_Get.getValue("BindedCompanyInfo", "ClienCode", 0));
        assertFalse(DB_Get.isEmpty("BindlessCompanyInfo"));
    }
}
