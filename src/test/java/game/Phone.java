package game;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import unnamed.BlockEliminateScreen;

/**
 * Starts the real MIDlet in MicroEmulator, headless, as the README's start command does, and
 * gives it the keys a player's phone sends.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
			KEY_NUM1 = 49, KEY_NUM3 = 51;
	public static GameEnter game;
	public static BlockEliminateScreen screen;

	public static BlockEliminateScreen start() throws Exception {
		return start("game.jad");
	}

	/** Start a fresh game (ending the one before) with the properties of a JAD and wait for the main menu. */
	public static BlockEliminateScreen start(String jad) throws Exception {
		if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
			game.exitApp();
		}
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad,
				"--resizableDevice", "176", "208", "game.GameEnter"});
		game = (GameEnter) MIDletBridge.getCurrentMIDlet();
		screen = (BlockEliminateScreen) game.canvas;
		waitFor(() -> screen.scenario == 1);
		return screen;
	}

	/** Press and release a key, and wait until the game has handled both. */
	public static void key(int code) throws Exception {
		hold(code, 0);
	}

	public static void hold(int code, int millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(millis);
		display.keyReleased(code);
		sync();
	}

	/** Press a soft key ("SOFT1" left, "SOFT2" right) on a screen with commands, as the emulator does. */
	public static void soft(String name) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			if (((SoftButton) button).getName().equals(name)) {
				display.commandAction(((SoftButton) button).getCommand(), display.getCurrent());
			}
		}
		sync();
	}

	/** Wait until the events sent so far, and the screen changes they ask for, have been handled. */
	public static void sync() throws Exception {
		for (int round = 0; round < 3 && MIDletBridge.getCurrentMIDlet() == game; round++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(game).callSerially(done::countDown);
			// a MIDlet that ends on its event thread handles no event after that
			waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != game);
		}
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	public static Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Paint the current scenario through the canvas onto an image, and return it. */
	public static Image paint() {
		Image image = Image.createImage(176, 208);
		screen.paint(image.getGraphics());
		return image;
	}

	/** Lay a board: each cell is {row, col, face of layer 0, face of layer 1, ...}. */
	public static void board(int[]... cells) throws Exception {
		int[][][] stacks = new int[6][6][5];
		for (int[] cell : cells) {
			System.arraycopy(cell, 2, stacks[cell[0]][cell[1]], 0, cell.length - 2);
		}
		screen.cellStacks = stacks;
		Method recount = BlockEliminateScreen.class.getDeclaredMethod("recountTiles");
		recount.setAccessible(true);
		recount.invoke(screen);
	}

	/** Start a new game from the main menu's new-game row. */
	public static void newGame() throws Exception {
		screen.menuIndex = 1;
		key(FIRE);
	}

	/** Clear a board of one pair in play, and wait for the level to end. */
	public static void clearLevel() throws Exception {
		board(new int[] {0, 0, 1}, new int[] {0, 5, 1});
		screen.cursorRow = 0;
		screen.cursorCol = 0;
		key(FIRE);
		key(LEFT);
		key(FIRE);
		waitFor(() -> screen.scenario != 3);
	}

	/** The stack heights of a record of the stage file. */
	public static int[][] heights(int record) throws Exception {
		byte[] stage = new byte[1500];
		new DataInputStream(Phone.class.getResourceAsStream("/stage")).readFully(stage);
		int[][] heights = new int[6][6];
		for (int i = 0; i < 30; i++) {
			for (int col = 0; col < 6; col++) {
				heights[i % 6][col] += stage[record * 30 + i] >> (5 - col) & 1;
			}
		}
		return heights;
	}

	/** The int in record 1 of a record store. */
	public static int saved(String store) throws Exception {
		return new DataInputStream(new java.io.ByteArrayInputStream(
				RecordStore.openRecordStore(store, false).getRecord(1))).readInt();
	}
}
