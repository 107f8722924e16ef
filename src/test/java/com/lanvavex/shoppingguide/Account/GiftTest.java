/*
 * Drives the gift activity screens end to end against the test server. A helper opens the gift
 * list, waits for its two activities and taps one to reach GiftSend. Each test then works that
 * screen by clicks, or by feeding text straight into the scanner view. One path renders a QR code,
 * reads it back from the image's pixels with ZXing, and opens the link it holds with a member code
 * appended, as a member's phone would. Results are checked in dialog text, view visibility and the
 * fields of the last request the server recorded under each name.
 */
package com.lanvavex.shoppingguide.Account;

import static com.lanvavex.shoppingguide.Account.AccountTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import fc.com.zxing.core.view.FcScanView;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;

public class GiftTest extends AppTest {

    /** Opens the gift activities from the 结算 tab and taps one. */
    private static GiftSend giftSend(int row) {
        Gift gift = open(R.id.go_gift, Gift.class);
        RecyclerView list = (RecyclerView) gift.findViewById(R.id.list);
        // The list is bound only after the server answers, so the row index is valid only once
        // both rows exist. Row 1 is the activity that anActivityWithNoGiftsLeftSaysSo expects to
        // have no gifts left.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(text(list).contains("到店会员扫码领取暖手宝一个"));
        list.getChildAt(row).findViewById(R.id.layout_content).performClick();
        return next(GiftSend.class);
    }

    /** The text of the QR code the screen shows. */
    private static String qr(ImageView image) throws Exception {
        // The cast assumes the ImageView holds a BitmapDrawable; any other drawable fails with
        // ClassCastException. The ARGB pixels are copied row by row into one array, with a stride
        // equal to the width. They are then turned into luminance, binarized and decoded, so the
        // result is whatever text the rendered code encodes.
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    @Test
    public void memberScansTheShownCodeAndGetsTheGift() throws Exception {
        GiftSend send = giftSend(0);
        assertTrue(text(send.getWindow().getDecorView()).contains("冬至会员礼"));
        send.findViewById(R.id.action_generatecode).performClick();
        ImageView code = (ImageView) send.findViewById(R.id.image_code);
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        // Generating the code must first request the activity's links with the ldid of the tapped
        // activity.
        assertEquals("LD01", server.last("GET_PRESENT_LINKS").field("ldid"));
        // The member's phone opens the link in the code; the message reaches the queue the screen polls.
        try (InputStream in = new URL(qr(code) + "&vipcode=V1001001").openStream()) {
            in.readAllBytes();
        }
        waitFor(() -> dialogText().contains("暖手宝"));
        assertTrue(dialogText().contains("陈静"));
        // The member code must have been checked on the server, and the screen must have taken a
        // message off the queue, shown by the ReceiptHandle field in its request.
        assertEquals("V1001001", server.last("CHECK_FOR_GIFT").field("vipcode"));
        assertTrue(server.last("queues/13800138000/messages").fields().containsKey("ReceiptHandle"));
    }

    @Test
    public void scannedMemberCodesAreCheckedBeforeTheGiftIsGiven() {
        GiftSend send = giftSend(0);
        // Every check after the first clicks action_pos1 on the previous dialog, then
        // action_scancode, before decoding again. The order matters: plain text fails, a Flag of 0
        // shows the code's own errmsg, and the first valid scan of V1001002 shows the member. The
        // identical second scan is then refused as already claimed, and an Ldid of another
        // activity is refused outright.
        send.findViewById(R.id.action_scancode).performClick();
        FcScanView scanner = (FcScanView) send.findViewById(R.id.scaner);
        scanner.decode("not a member code");
        waitFor(() -> dialogText().contains("二维码错误"));
        send.findViewById(R.id.action_pos1).performClick();
        send.findViewById(R.id.action_scancode).performClick();
        scanner.decode("{\"Flag\":\"0\",\"errmsg\":\"会员码已过期\",\"Ldid\":\"LD01\",\"vipcode\":\"V1001002\"}");
        waitFor(() -> dialogText().contains("会员码已过期"));
        send.findViewById(R.id.action_pos1).performClick();
        send.findViewById(R.id.action_scancode).performClick();
        scanner.decode("{\"Flag\":\"1\",\"errmsg\":\"\",\"Ldid\":\"LD01\",\"vipcode\":\"V1001002\"}");
        waitFor(() -> dialogText().contains("王芳"));
        send.findViewById(R.id.action_pos1).performClick();
        send.findViewById(R.id.action_scancode).performClick();
        scanner.decode("{\"Flag\":\"1\",\"errmsg\":\"\",\"Ldid\":\"LD01\",\"vipcode\":\"V1001002\"}");
        waitFor(() -> dialogText().contains("领取失败"));
        assertTrue(dialogText().contains("该会员已领取过本活动的礼品"));
        send.findViewById(R.id.action_pos1).performClick();
        send.findViewById(R.id.action_scancode).performClick();
        scanner.decode("{\"Flag\":\"1\",\"errmsg\":\"\",\"Ldid\":\"LD02\",\"vipcode\":\"V1001003\"}");
        waitFor(() -> dialogText().contains("活动错误"));
    }

    @Test
    public void anActivityWithNoGiftsLeftSaysSo() {
        GiftSend send = giftSend(1);
        send.findViewById(R.id.action_scancode).performClick();
        ((FcScanView) send.findViewById(R.id.scaner)).decode("{\"Flag\":\"1\",\"errmsg\":\"\",\"Ldid\":\"LD02\",\"vipcode\":\"V1001001\"}");
        waitFor(() -> dialogText().contains("当前已经没有礼品可以领取了"));
    }

    @Test
    public void aScanOfAnOlderCodeBringsANewCodeAndBackReturnsToTheChoice() throws Exception {
        GiftSend send = giftSend(0);
        ImageView code = (ImageView) send.findViewById(R.id.image_code);
        assertEquals(View.GONE, code.getVisibility());
        send.findViewById(R.id.action_generatecode).performClick();
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        String old = qr(code);
        // Swapping the qcodeid for Q0 makes the link name a code other than the one on screen. The
        // screen must then request links again rather than check the member, so the code changes
        // and no CHECK_FOR_GIFT is recorded.
        try (InputStream in = new URL(old.replaceAll("qcodeid=Q\\d+", "qcodeid=Q0") + "&vipcode=V1001003").openStream()) {
            in.readAllBytes();
        }
        // Counting requests by name makes the wait end only after the second link request.
        waitFor(() -> server.requests().stream().filter(r -> r.name().equals("GetPresentLinks")).count() == 2);
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        assertNotEquals(old, qr(code));
        assertEquals(null, server.last("CHECK_FOR_GIFT"));
        // The first back press hides the code and shows the choice again without closing; only the
        // second finishes the activity.
        send.onBackPressed();
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.VISIBLE, send.findViewById(R.id.layout_code).getVisibility());
        assertTrue(!send.isFinishing());
        send.onBackPressed();
        assertTrue(send.isFinishing());
    }
}
