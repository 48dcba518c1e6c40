/*
 * Each test starts a fresh MIDlet and checks one rule that play rests on: which tiles are free,
 * what a removal leaves, how stages deal faces, where the trial gate falls, how refresh rectangles
 * are bounded and where help scrolling stops.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.BlockEliminateScreen;
import unnamed.ScenarioCanvas;

/** The rules the jobs rest on, through the real MIDlet. */
public class RulesTest {
	private BlockEliminateScreen s;

	/**
	 * Clearing selectState first makes FIRE a plain selection, so the result tells whether the
	 * tile is free.
	 */
	private boolean select(int row, int col) throws Exception {
		s.selectState = 0;
		s.cursorRow = row;
		s.cursorCol = col;
		key(FIRE);
		return s.selectState == 1;
	}

	@Test
	public void aTileIsFreeAtAnEdgeOrWithASideEmptyAtItsTopLayer() throws Exception {
		s = Phone.start();
		newGame();
		// (0,1) is walled in by (0,0) and (0,2), while (0,2) has (0,3) empty. (1,1) is two high
		// beside one-high neighbours, so both sides of its top layer are empty; (3,3) is an empty
		// cell.
		board(new int[] {0, 0, 1}, new int[] {0, 1, 2}, new int[] {0, 2, 3},
				new int[] {1, 0, 4}, new int[] {1, 1, 5, 6}, new int[] {1, 2, 7},
				new int[] {2, 4, 8}, new int[] {2, 5, 9});
		assertTrue(select(0, 0));
		assertFalse(select(0, 1));
		assertTrue(select(0, 2));
		assertTrue(select(1, 1));
		assertTrue(select(2, 5));
		assertFalse(select(3, 3));
	}

	@Test
	public void aRemovedPairLeavesTheTilesBelowAndTheLevelGoesOn() throws Exception {
		s = Phone.start();
		newGame();
		board(new int[] {0, 0, 5, 1}, new int[] {0, 5, 6, 1});
		select(0, 0);
		key(LEFT);
		key(FIRE);
		waitFor(() -> s.topTileValue[0][0] == 5);
		assertEquals(6, s.topTileValue[0][5]);
		assertEquals(1, s.stackDepth[0][5]);
		Thread.sleep(300);
		assertFalse(s.levelCleared);
		assertEquals(3, s.scenario);
	}

	@Test
	public void theStageDealsEveryFaceInFours() throws Exception {
		s = Phone.start();
		// Saving 50 makes continue open stage record 49. Each face 1 to 32 must appear exactly
		// four times, and index 0 counts the empty slots.
		RecordStore.openRecordStore("record", true).addRecord(new byte[] {0, 0, 0, 50}, 0, 4);
		key(FIRE);
		assertArrayEquals(heights(49), s.stackDepth);
		int[] count = new int[33];
		for (int[][] row : s.cellStacks) {
			for (int[] stack : row) {
				for (int face : stack) {
					count[face]++;
				}
			}
		}
		for (int face = 1; face <= 32; face++) {
			assertEquals("face " + face, 4, count[face]);
		}
	}

	@Test
	public void theTrialGateFallsOnLevelsSevenPlusMultiplesOfT() throws Exception {
		s = Phone.start();
		assertGateAt7And10And13();
	}

	@Test
	public void aMissingTrialCountFallsBackToThree() throws Exception {
		s = Phone.start("src/test/resources/no-trial-count.jad");
		assertGateAt7And10And13();
	}

	private void assertGateAt7And10And13() throws Exception {
		// Of levels 5 to 14, only 7, 10 and 13 may open the purchase form; switchScreen(0) leaves
		// the form before the next level is tried.
		for (int level = 5; level <= 14; level++) {
			s.level = level;
			s.gotoScenario(12);
			key(FIRE);
			boolean gated = current() == game.purchaseForm;
			assertEquals("level " + level, level == 7 || level == 10 || level == 13, gated);
			if (gated) {
				game.switchScreen(0);
				sync();
			}
		}
	}

	@Test
	public void aRefreshRectIsClampedToTheScreenAndAnInvertedOneIgnored() throws Exception {
		s = Phone.start();
		s.hideNotify();
		Thread.sleep(200);
		s.refreshRectCount = 0;
		s.setRefreshRect(-5, 10, 200, 250);
		Field field = ScenarioCanvas.class.getDeclaredField("refreshRects");
		field.setAccessible(true);
		int[][] rects = (int[][]) field.get(s);
		// rects holds x1, x2, y1, y2 in that order. (-5, 10, 200, 250) is cut to x 0 to 176 and y
		// 10 to 208, and the two inverted rectangles after it add nothing.
		assertArrayEquals(new int[] {0, 176, 10, 208}, new int[] {rects[0][0], rects[1][0], rects[2][0], rects[3][0]});
		s.setRefreshRect(50, 10, 40, 20);
		s.setRefreshRect(10, 60, 20, 50);
		assertEquals(1, s.refreshRectCount);
	}

	@Test
	public void helpScrollsDownOnlyWhileThereIsMore() throws Exception {
		s = Phone.start();
		s.menuIndex = 3;
		key(FIRE);
		key(LEFT);
		for (int i = 0; i < 6; i++) {
			Thread.sleep(250);
			key(DOWN);
		}
		Thread.sleep(250);
		assertFalse(s.hasMoreContent);
		assertTrue(s.scrollOffset > 0);
		assertEquals(11, s.scrollOffset + s.visibleItemCount);
	}
}
