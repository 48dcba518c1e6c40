/*
 * Drives the real MIDlet through its screens with key presses and checks the screen's fields after
 * each one. Each test gets a fresh MIDlet from start, which waits for the main menu (scenario 1).
 * key and hold return only after the event thread has handled the press, so fields can be read at
 * once. Play tests call newGame, then board to lay a known layout, and poll timed effects such as
 * the removal flash with waitFor.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

import unnamed.BlockEliminateScreen;

/** One test for each job of ../shared/JOBS.md but the purchase, through the real MIDlet. */
public class JobsTest {
	private BlockEliminateScreen s;

	@Before
	public void start() throws Exception {
		s = Phone.start();
	}

	@Test
	public void startShowsLogoThenLoadsFramesToTheMenuWithMusic() throws Exception {
		assertFalse(s.firstLaunch);
		assertEquals(90, s.loadProgress);
		assertNotNull(s.brandImage);
		assertNotNull(s.tileImages[4][31]);
		assertNotNull(s.digitImages[9]);
		assertEquals(Player.STARTED, s.player.getState());
		paint();
	}

	@Test
	public void mainMenuMovesWrapsAndOpensItsRows() throws Exception {
		// Menu rows run 0 to 5 from row 0, so UP wraps to 5 and three DOWNs go 5, 0, 1, 2. Row 2
		// opens options (15), row 3 help (2) and row 4 about (10); SOFT1 opens a row as FIRE does,
		// and SOFT2 goes back.
		key(UP);
		assertEquals(5, s.menuIndex);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		assertEquals(2, s.menuIndex);
		paint();
		key(FIRE);
		assertEquals(15, s.scenario);
		key(SOFT2);
		key(DOWN);
		key(SOFT1);
		assertEquals(2, s.scenario);
		key(SOFT2);
		key(DOWN);
		key(FIRE);
		assertEquals(10, s.scenario);
	}

	@Test
	public void newGameBuildsLevelTwoFromStageRecordOne() throws Exception {
		s.level = 9;
		newGame();
		assertEquals(3, s.scenario);
		assertEquals(2, s.level);
		assertArrayEquals(heights(1), s.stackDepth);
		assertTrue(s.timeLeft >= 98);
		assertEquals(5, s.magnifierCount);
		assertEquals(5, s.shuffleCount);
		paint();
	}

	@Test
	public void continueLoadsTheSavedLevelOrLevelTwo() throws Exception {
		// Row 0 continues and starts level 2 when nothing is saved. The record added next holds 5
		// as a big-endian int; leaving through the pause menu's row 1 and continuing again loads
		// level 5 from stage record 4.
		key(FIRE);
		assertEquals(3, s.scenario);
		assertEquals(2, s.level);
		RecordStore.openRecordStore("record", true).addRecord(new byte[] {0, 0, 0, 5}, 0, 4);
		key(SOFT1);
		key(DOWN);
		key(FIRE);
		assertEquals(1, s.scenario);
		key(FIRE);
		assertEquals(5, s.level);
		assertArrayEquals(heights(4), s.stackDepth);
	}

	@Test
	public void playSelectsFreeTilesAndRemovesAMatchingPair() throws Exception {
		newGame();
		String[] drawnOn = new String[1];
		s.random = new Random() {
			public int nextInt() {
				drawnOn[0] = Thread.currentThread().getName();
				return super.nextInt();
			}
		};
		// Column 1 is walled in by columns 0 and 2, so FIRE there keeps the selection at column 0.
		// Column 2 is free but shows another face, so FIRE moves the selection to it.
		board(new int[] {0, 0, 1}, new int[] {0, 1, 1}, new int[] {0, 2, 2}, new int[] {0, 5, 1});
		key(UP);
		assertEquals(5, s.cursorRow);
		key(DOWN);
		key(FIRE);
		assertEquals(1, s.selectState);
		key(RIGHT);
		key(FIRE);
		assertEquals(0, s.selCol);
		key(RIGHT);
		key(FIRE);
		assertEquals(2, s.selCol);
		key(LEFT);
		key(LEFT);
		key(FIRE);
		assertEquals(0, s.selCol);
		// LEFT from column 0 wraps to 5, whose 1 matches the selected 1 at column 0, so the pair
		// starts flashing and the selection clears.
		key(LEFT);
		assertEquals(5, s.cursorCol);
		s.timeLeft = 50;
		s.tickCounter = 0;
		key(FIRE);
		assertEquals(0, s.selectState);
		assertTrue(s.removeTimer > 0);
		paint();
		waitFor(() -> s.topTileValue[0][5] == 0);
		assertEquals(0, s.topTileValue[0][0]);
		assertEquals(1, s.topTileValue[0][1]);
		assertTrue(s.timeLeft >= 51);
		// the removal runs on the thread that handles the keys, never beside a key
		assertEquals(EventDispatcher.EVENT_DISPATCHER_NAME, drawnOn[0]);
		// a flashing tile can't be chosen, so it can't be paired a second time
		board(new int[] {0, 0, 1}, new int[] {0, 5, 1}, new int[] {2, 0, 1});
		// FIRE on (0,0), then LEFT to column 5 and FIRE starts the pair flashing; FIRE back on
		// (0,0) then leaves selectState at 0.
		s.cursorCol = 0;
		key(FIRE);
		key(LEFT);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		assertEquals(0, s.selectState);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitFor(() -> s.topTileValue[0][0] == 0);
		assertEquals(1, s.topTileValue[2][0]);
	}

	@Test
	public void magnifierRemovesAFreePairUntilNoneAreLeft() throws Exception {
		newGame();
		// Columns 0 and 2 hold a free pair of 3s, which NUM1 removes for one magnifier (5 to 4),
		// leaving the 4 between them.
		board(new int[] {0, 0, 3}, new int[] {0, 1, 4}, new int[] {0, 2, 3});
		key(KEY_NUM1);
		assertEquals(4, s.magnifierCount);
		waitFor(() -> s.topTileValue[0][0] == 0 && s.topTileValue[0][2] == 0);
		assertEquals(4, s.topTileValue[0][1]);
		s.magnifierCount = 0;
		board(new int[] {0, 0, 3}, new int[] {0, 2, 3});
		key(KEY_NUM1);
		assertEquals(0, s.removeTimer);
		assertEquals(0, s.magnifierCount);
		// a hint that takes the selected tile drops the selection
		s.magnifierCount = 1;
		board(new int[] {0, 0, 3}, new int[] {0, 2, 3}, new int[] {2, 0, 3});
		s.cursorRow = 0;
		s.cursorCol = 0;
		key(FIRE);
		key(KEY_NUM1);
		assertEquals(0, s.selectState);
		s.cursorRow = 2;
		key(FIRE);
		waitFor(() -> s.topTileValue[0][0] == 0);
		assertEquals(3, s.topTileValue[2][0]);
	}

	@Test
	public void shuffleMovesFacesAndKeepsStacksUntilNoneAreLeft() throws Exception {
		newGame();
		board(new int[] {0, 0, 1, 2, 3}, new int[] {0, 1, 4}, new int[] {2, 3, 5, 6}, new int[] {5, 5, 7, 8, 9, 10, 11});
		// The seeded Random makes the shuffle repeatable; before keeps the old array, since a
		// shuffle puts a new array in cellStacks.
		int[][] heights = copy(s.stackDepth);
		int[][][] before = s.cellStacks;
		s.random = new Random(1);
		key(KEY_NUM3);
		assertEquals(4, s.shuffleCount);
		assertArrayEquals(heights, s.stackDepth);
		assertArrayEquals(faces(before), faces(s.cellStacks));
		assertFalse(Arrays.deepEquals(before, s.cellStacks));
		s.shuffleCount = 0;
		before = s.cellStacks;
		key(KEY_NUM3);
		assertSame(before, s.cellStacks);
		assertEquals(0, s.shuffleCount);
		// a shuffle while a pair flashes removes that pair, not the faces moved onto its cells
		s.shuffleCount = 1;
		// (0,0) has 1 on 2, (0,5) has 1 on 3 and (2,2) has 3 on 2. Of the 180 sorted slots the
		// last five read 0, 2, 2, 3, 3, so only faces 2, 2, 3, 3 are left and the flashing 1s were
		// the pair removed.
		board(new int[] {0, 0, 2, 1}, new int[] {0, 5, 3, 1}, new int[] {2, 2, 2, 3});
		s.cursorRow = 0;
		s.cursorCol = 0;
		key(FIRE);
		key(LEFT);
		key(FIRE);
		key(KEY_NUM3);
		waitFor(() -> s.removeTimer == 0);
		Thread.sleep(200);
		assertArrayEquals(new int[] {0, 2, 2, 3, 3}, Arrays.copyOfRange(faces(s.cellStacks), 175, 180));
	}

	private static int[][] copy(int[][] a) {
		int[][] c = new int[6][];
		for (int i = 0; i < 6; i++) {
			c[i] = a[i].clone();
		}
		return c;
	}

	private static int[] faces(int[][][] stacks) {
		// Flattens the 6 by 6 by 5 faces into one sorted array, so two boards compare as the same
		// faces wherever they lie; empty slots give the leading zeros.
		return Arrays.stream(stacks).flatMap(Arrays::stream).flatMapToInt(Arrays::stream).sorted().toArray();
	}

	@Test
	public void timerRunsDownToTheFailedScreen() throws Exception {
		newGame();
		s.tickCounter = 0;
		s.timeLeft = 1;
		long started = System.currentTimeMillis();
		waitFor(() -> s.scenario == 11);
		assertTrue(System.currentTimeMillis() - started >= 1400);
		paint();
		key(FIRE);
		assertEquals(1, s.scenario);
	}

	@Test
	public void levelClearedShowsTheNextLevelThenSavesAndPlaysIt() throws Exception {
		newGame();
		clearLevel();
		assertEquals(12, s.scenario);
		assertEquals(3, s.level);
		paint();
		key(FIRE);
		assertEquals(3, s.scenario);
		assertEquals(3, saved("record"));
		assertArrayEquals(heights(2), s.stackDepth);
	}

	@Test
	public void pauseMenuOpensFromTheGameOrALostScreenAndReturns() throws Exception {
		newGame();
		// The pause menu opens on row 0 and has five rows, so UP wraps to 4. Row 0 resumes, row 1
		// goes to the main menu, row 2 opens options and row 3 help, which both return to pause.
		key(SOFT1);
		assertEquals(5, s.scenario);
		paint();
		key(UP);
		assertEquals(4, s.pauseMenuIndex);
		key(DOWN);
		key(FIRE);
		assertEquals(3, s.scenario);
		Display.getDisplay(game).setCurrent(new Form(""));
		waitFor(() -> s.scenario == 5);
		Display.getDisplay(game).setCurrent(s);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(15, s.scenario);
		key(SOFT2);
		assertEquals(5, s.scenario);
		key(DOWN);
		key(FIRE);
		assertEquals(2, s.scenario);
		key(FIRE);
		assertEquals(5, s.scenario);
		key(UP);
		key(UP);
		key(FIRE);
		assertEquals(1, s.scenario);
	}

	@Test
	public void helpSwitchesTabsScrollsWhileHeldAndGoesBack() throws Exception {
		s.menuIndex = 3;
		key(FIRE);
		assertEquals(2, s.scenario);
		key(RIGHT);
		assertEquals(1, s.helpTab);
		key(LEFT);
		key(LEFT);
		assertEquals(2, s.helpTab);
		key(RIGHT);
		assertEquals(0, s.helpTab);
		Thread.sleep(300);
		hold(DOWN, 1500);
		int offset = s.scrollOffset;
		assertTrue(offset > 1);
		Thread.sleep(300);
		assertEquals(offset, s.scrollOffset);
		paint();
		key(FIRE);
		assertEquals(1, s.scenario);
	}

	@Test
	public void optionsChangeWrapApplyOrGoBack() throws Exception {
		// UP wraps to option row 3. Rows 0 to 3 set cursorStyle, tileStyle, cellStyle and music in
		// turn, FIRE applies them, and music value 1 leaves the player stopped.
		s.menuIndex = 2;
		key(FIRE);
		key(UP);
		key(RIGHT);
		assertEquals(1, s.optionValues[3]);
		key(DOWN);
		key(LEFT);
		assertEquals(2, s.optionValues[0]);
		key(DOWN);
		key(LEFT);
		assertEquals(4, s.optionValues[1]);
		key(DOWN);
		key(RIGHT);
		paint();
		key(FIRE);
		assertEquals(1, s.scenario);
		assertEquals(2, s.cursorStyle);
		assertEquals(4, s.tileStyle);
		assertEquals(1, s.cellStyle);
		assertNotEquals(Player.STARTED, s.player.getState());
		newGame();
		int row = 2, col = 2;
		// The tile image's pixel (9,9) lands at x 41 + 20 col and y 71 + 20 row, with each layer
		// shifting it 4 pixels up and left; a one-high stack at (2,2) reads at (77, 107).
		Image board = paint();
		assertEquals(pixel(s.tileImages[4][s.topTileValue[row][col] - 1], 9, 9),
				pixel(board, 41 + col * 20 - 4 * s.stackDepth[row][col], 71 + row * 20 - 4 * s.stackDepth[row][col]));
		key(SOFT1);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(RIGHT);
		key(SOFT2);
		assertEquals(5, s.scenario);
		assertEquals(1, s.cellStyle);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void aboutSwitchesTabsScrollsAndGoesBack() throws Exception {
		// About has two tabs: LEFT from 1 gives 0 and a second LEFT wraps back to 1.
		s.menuIndex = 4;
		key(FIRE);
		assertEquals(10, s.scenario);
		key(RIGHT);
		assertEquals(1, s.aboutTab);
		key(LEFT);
		key(LEFT);
		assertEquals(1, s.aboutTab);
		Thread.sleep(300);
		key(DOWN);
		assertEquals(1, s.scrollOffset);
		key(UP);
		assertEquals(0, s.scrollOffset);
		paint();
		key(SOFT1);
		assertEquals(1, s.scenario);
	}

	@Test
	public void exitRowEndsTheMidlet() throws Exception {
		key(UP);
		key(FIRE);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
	}

	@Test
	public void clearingLevelFiftyShowsTheEndScreen() throws Exception {
		newGame();
		// Clearing level 50 shows the end screen (14) instead of the cleared screen.
		s.level = 50;
		clearLevel();
		assertEquals(14, s.scenario);
		paint();
		key(FIRE);
		assertEquals(1, s.scenario);
	}

	@Test
	public void musicStopsWhenHiddenAndStartsWhenShown() throws Exception {
		assertEquals(Player.STARTED, s.player.getState());
		Display.getDisplay(game).setCurrent(new Form(""));
		waitFor(() -> s.player.getState() != Player.STARTED);
		Display.getDisplay(game).setCurrent(s);
		waitFor(() -> s.player.getState() == Player.STARTED);
	}
}
