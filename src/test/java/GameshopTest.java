/*
 * Starts the gameshop MIDlet in a headless emulator with an in-memory record store, waits for the
 * pay canvas, then drives it with soft keys and key codes. Private canvas fields are read by
 * reflection. The stub SMS connection's static deliver flag decides whether a charge succeeds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/** Runs the MIDlet in-process, as the phone does, and presses its keys. */
public class GameshopTest {

    private DisplayAccess phone;

    private feeCanvas fee;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "gameshop" });
        phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Polls for up to 10 seconds, as 100 tries of 100 ms. If some other screen is still
        // current, the cast below throws.
        for (int i = 0; i < 100 && !(phone.getCurrent() instanceof feeCanvas); i++) {
            Thread.sleep(100);
        }
        fee = (feeCanvas) phone.getCurrent();
    }

    @After
    public void unpaid() {
        // deliver is static, so it is reset here; otherwise a paying test would make the next
        // test's SMS succeed.
        Connection.deliver = false;
    }

    @Test
    public void startShowsPayOnAfterSplash() throws Exception {
        assertEquals(1, fee.parent.paytype);
        assertTrue(shown().startsWith("该商店免费使用的时间已到"));
        assertEquals("确认", fee.leftK.getLabel());
        assertEquals("退出", fee.rightK.getLabel());

        SplashCanvas splash = new SplashCanvas(fee.parent);
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(screen.getGraphics());
        int[] picture = new int[1];
        // Reads the one pixel 8 above the centre; the mask drops alpha before the white check.
        screen.getRGB(picture, 0, 1, splash.getWidth() / 2, splash.getHeight() / 2 - 8, 1, 1);
        assertEquals(0xFFFFFF, picture[0] & 0xFFFFFF);
    }

    @Test
    public void payRefusedThenBackThenQuit() throws Exception {
        // The stub throws on send while deliver is false, so this first charge fails.
        press(fee.leftK, feeCanvas.STATUS_SENDERROR);
        assertEquals("YX", Connection.lastText);
        assertEquals("sms://558899", Connection.lastAddress);
        assertTrue(shown().endsWith("发送短信出错4"));
        assertEquals(1, fee.parent.paytype);
        assertEquals("重试", fee.leftK.getLabel());

        press(fee.rightK, feeCanvas.STATUS_SHOWINFO);
        assertTrue(shown().startsWith("该商店免费使用的时间已到"));

        // The second right key on the info screen gives up: the result becomes RETURN_FAILED and
        // the MIDlet is no longer the current one.
        phone.commandAction(fee.rightK, fee);
        assertEquals(feeCanvas.RETURN_FAILED, fee.chargeResult);
        assertNotSame(fee.parent, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void payDeliveredThenBuy() throws Exception {
        Connection.deliver = true;
        press(fee.leftK, feeCanvas.STATUS_SENDSUCCESS);
        assertTrue(shown().startsWith("费用支付成功"));
        // Confirming the success runs the unlock: one record is stored and paytype becomes 0, but
        // gongxun stays 0, since the first payment only unlocks the shop.
        press(fee.leftK, feeCanvas.STATUS_SHOWINFO);
        assertEquals(0, fee.parent.paytype);
        assertEquals(1, RecordStore.openRecordStore("gameshop", false).getNumRecords());
        assertEquals(0, fee.parent.gongxun);
        assertTrue(shown().startsWith("发送短信可换取游戏中功勋150000元"));

        // With paytype 0 the same key now sends the exchange SMS, which adds 150000.
        press(fee.leftK, feeCanvas.STATUS_SENDSUCCESS);
        assertTrue(shown().startsWith("换取成功，150000元已加入账上"));
        press(fee.leftK, feeCanvas.STATUS_SHOWINFO);
        assertEquals(150000, fee.parent.gongxun);
    }

    @Test
    public void textIsWrapped() {
        Font font = Font.getDefaultFont();
        // One pixel short of ten characters, so nine fit per line: 20 letters split 9, 9, 2.
        int width = font.stringWidth("abcdefghij") - 1;
        assertEquals(Arrays.asList("abcdefghi", "jabcdefgh", "ij"), feeCanvas.getSubsection("abcdefghijabcdefghij", font, width, ""));
        // A newline forces a break even though the line still has room.
        assertEquals(Arrays.asList("abcdefghi", "j", "kl"), feeCanvas.getSubsection("abcdefghij\nkl", font, width, ""));
        // With separators given, the first line ends after the space rather than mid-word.
        assertEquals("abc ", feeCanvas.getSubsection("abc defghijklm", font, width, " ,?!").elementAt(0));
        assertEquals(0, feeCanvas.getSubsection("", font, width, " ,?!").size());
    }

    @Test
    public void keysScrollTheText() throws Exception {
        // Key 8 moves the text's top from 1 up by 10 to -9; key 2 brings it back to 1.
        assertEquals(1 - 10, scroll(Canvas.KEY_NUM8, 1));
        assertEquals(1, scroll(Canvas.KEY_NUM2, 1 - 10));
    }

    /** Presses a soft key and waits for the SMS, if one is sent. */
    private void press(Command key, byte status) throws InterruptedException {
        phone.commandAction(key, fee);
        // chargethread may be left over from an earlier press, and join on a thread that has ended
        // returns at once. The wait is capped at 5 seconds.
        if (fee.chargethread != null) {
            fee.chargethread.join(5000);
        }
        assertEquals(status, fee.status);
    }

    /** Presses a key, which the phone hands on later, and gives the text's new top. */
    private int scroll(int key, int from) throws Exception {
        Field starty = feeCanvas.class.getDeclaredField("starty");
        starty.setAccessible(true);
        phone.keyPressed(key);
        // keyPressed is handed on later, so this polls for up to 5 seconds until starty leaves its
        // old value.
        for (int i = 0; i < 50 && starty.getInt(fee) == from; i++) {
            Thread.sleep(100);
        }
        return starty.getInt(fee);
    }

    private String shown() throws Exception {
        Field text = feeCanvas.class.getDeclaredField("ShowMessage");
        text.setAccessible(true);
        return (String) text.get(fee);
    }
}
