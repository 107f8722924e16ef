/*
 * Pins what getSingleKey, decode and getFirstPinyin are expected to return for sample reply
 * strings, including the ERROR result for a missing key or text that is not JSON.
 */
package com.lanvavex.shoppingguide.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of D that the app's reply handling and DB_Update rest on. */
public class DTest {

    @Test
    public void repliesAreReadKeyByKeyAndDecoded() {
        String reply = "{\"Ret_flag\":\"1\",\"Ret_msg\":\"%E7%99%BB%E5%BD%95+%E6%88%90%E5%8A%9F\",\"deptname\":\"\"}";
        assertEquals("1", D.getSingleKey(reply, "Ret_flag"));
        assertEquals("", D.getSingleKey(reply, "deptname"));
        // Key lookup is case-sensitive: DeptName does not match deptname and yields ERROR, whereas
        // an existing empty value yields an empty string.
        assertEquals("ERROR", D.getSingleKey(reply, "DeptName"));
        assertEquals("ERROR", D.getSingleKey("not json", "Ret_flag"));
        assertEquals("登录 成功", D.decode(D.getSingleKey(reply, "Ret_msg")));
        assertEquals("100%", D.decode("100%"));
        assertEquals("wtx", D.getFirstPinyin("未填写"));
    }
}
