/*
 * Each test reaches the purchase form the same way: start a fresh game, clear level 6 and press
 * FIRE on the cleared screen, which shows the form instead of level 7. SOFT2 confirms and SOFT1
 * cancels; prompt reads the form's first item.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import unnamed.BlockEliminateScreen;

/** Job 10: the trial gate after level 6 and the SMS purchase, with the billing stand-in unpaid or paid. */
public class PurchaseTest {
	private BlockEliminateScreen s;

	@Before
	public void reachTheForm() throws Exception {
		s = Phone.start();
		newGame();
		s.level = 6;
		clearLevel();
		assertEquals(7, s.level);
		key(FIRE);
		assertSame(game.purchaseForm, current());
		assertTrue(prompt().contains("\u63a5\u4e0b\u6765\u76843\u5173"));
	}

	@After
	public void unpaid() {
		// paid is static, so it would otherwise stay true into later tests in the same JVM.
		Connection.setPaid(false);
	}

	private static String prompt() {
		return ((StringItem) game.purchaseForm.get(0)).getText();
	}

	@Test
	public void confirmFailsUnpaidThenSendsAndResumesLevelSeven() throws Exception {
		soft("SOFT2");
		assertEquals("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", prompt());
		assertSame(game.purchaseForm, current());
		Connection.setPaid(true);
		soft("SOFT2");
		assertEquals("\u53d1\u9001\u6210\u529f\uff01\u662f\u5426\u5f00\u59cb\u6e38\u620f\uff1f", prompt());
		assertEquals("sms://10000", Connection.lastAddress);
		assertEquals("BUY", Connection.lastText);
		assertEquals(0, saved("try_times"));
		soft("SOFT2");
		assertSame(s, current());
		assertEquals(3, s.scenario);
		assertEquals(7, s.level);
		assertEquals(7, saved("record"));
		assertArrayEquals(heights(6), s.stackDepth);
	}

	@Test
	public void cancelEndsTheMidlet() throws Exception {
		soft("SOFT1");
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
