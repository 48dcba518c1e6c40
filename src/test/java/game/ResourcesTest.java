/*
 * Checks the two resource files the game reads: each frame in frameSizes loads as an image, and
 * the stage file is exactly 50 records of 30 bytes.
 */
package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

import unnamed.BlockEliminateScreen;
import unnamed.ScenarioCanvas;

/** The frame file and the stage file that the game reads. */
public class ResourcesTest {
	@Test
	public void everyFrameOfTheFrameFileIsAnImage() throws Exception {
		BlockEliminateScreen s = Phone.start();
		s.openResourceStream();
		for (int i = 0; i < ScenarioCanvas.frameSizes.length; i++) {
			assertNotNull("frame " + i, s.loadFrame(i, true));
		}
		s.closeResourceStream();
		assertEquals(176, s.backgroundImage.getWidth());
		assertEquals(208, s.backgroundImage.getHeight());
	}

	@Test
	public void stageRecordsStackWithoutGapsAndDealWholeFours() throws Exception {
		InputStream in = getClass().getResourceAsStream("/stage");
		byte[] stage = new byte[50 * 30];
		new DataInputStream(in).readFully(stage);
		assertEquals(-1, in.read());
		for (int record = 0; record < 50; record++) {
			int tiles = 0;
			for (int i = record * 30; i < record * 30 + 30; i++) {
				// Byte i of a record is row i % 6 of layer i / 6, one bit per column; a bit set in
				// a layer must also be set six bytes earlier, so stacks have no gaps.
				assertEquals(0, stage[i] & ~0x3f);
				if (i % 30 >= 6) {
					assertEquals("record " + record, 0, stage[i] & ~stage[i - 6]);
				}
				tiles += Integer.bitCount(stage[i]);
			}
			assertEquals(0, tiles % 4);
			assertTrue(tiles >= 4 && tiles <= 128);
		}
	}
}
