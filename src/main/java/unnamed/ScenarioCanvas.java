package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.GameEnter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Drives every scenario from one 100 ms timer tick, plus key and paint callbacks. Each is routed
 * by the "scenario" number.
 */
public abstract class ScenarioCanvas extends FullCanvas {
	public Player player;
	/**
	 * the offset of every frame in the resource file
	 */
	public final static int[] frameOffsets = {0, 249, 511, 745, 957, 1201, 1448, 1695, 1939, 2184, 2424, 2642, 2868, 3105, 3351, 3617, 3867, 4104, 4351, 4600, 4840, 5080, 5308, 5529, 5763, 5987, 6247, 6498, 6745, 6994, 7233, 7450, 7679, 7900, 8124, 8344, 8620, 8884, 9125, 9327, 9607, 9870, 10108, 10338, 10588, 10790, 11033, 11268, 11482, 11742, 11941, 12184, 12432, 12647, 12908, 13102, 13295, 13554, 13822, 14049, 14333, 14599, 14833, 15110, 15353, 15624, 15903, 16188, 16451, 16721, 16998, 17282, 17541, 17798, 18073, 18339, 18617, 18861, 19146, 19401, 19675, 19941, 20203, 20455, 20722, 20994, 21288, 21566, 21836, 22124, 22387, 22652, 22908, 23179, 23450, 23720, 23965, 24220, 24463, 24718, 24934, 25144, 25393, 25643, 25848, 26067, 26248, 26489, 26732, 26982, 27243, 27485, 27726, 27958, 28203, 28430, 28689, 28885, 29126, 29367, 29596, 29850, 30086, 30319, 30567, 30808, 31058, 31290, 31550, 31809, 32047, 32285, 32505, 32732, 32989, 33247, 33484, 33643, 33888, 34106, 34299, 34536, 34781, 34983, 35170, 35386, 35620, 35851, 36092, 36280, 36482, 36732, 36949, 37149, 37317, 37510, 37761, 37988, 38234, 38494, 38704, 38825, 45346, 47137, 47858, 49659, 49972, 50341, 50719, 51120, 51528, 51855, 52246, 52678, 53148, 53643, 53964, 54338, 54742, 55161, 55601, 55918, 56300, 56710, 57139, 57574, 57903, 58295, 58714, 59162, 59622, 60331, 60643, 60976, 61290, 61413, 61721, 61988, 62308, 62624, 63273, 64468, 66589, 68782, 72130, 75523, 78110, 78279, 81293, 84584, 86804, 89366, 89585, 89773, 89970, 90165, 90377, 90576, 90776, 90968, 91177, 91381, 91874};
	/**
	 * the frame length
	 */
	public final static int[] frameSizes = {249, 262, 234, 212, 244, 247, 247, 244, 245, 240, 218, 226, 237, 246, 266, 250, 237, 247, 249, 240, 240, 228, 221, 234, 224, 260, 251, 247, 249, 239, 217, 229, 221, 224, 220, 276, 264, 241, 202, 280, 263, 238, 230, 250, 202, 243, 235, 214, 260, 199, 243, 248, 215, 261, 194, 193, 259, 268, 227, 284, 266, 234, 277, 243, 271, 279, 285, 263, 270, 277, 284, 259, 257, 275, 266, 278, 244, 285, 255, 274, 266, 262, 252, 267, 272, 294, 278, 270, 288, 263, 265, 256, 271, 271, 270, 245, 255, 243, 255, 216, 210, 249, 250, 205, 219, 181, 241, 243, 250, 261, 242, 241, 232, 245, 227, 259, 196, 241, 241, 229, 254, 236, 233, 248, 241, 250, 232, 260, 259, 238, 238, 220, 227, 257, 258, 237, 159, 245, 218, 193, 237, 245, 202, 187, 216, 234, 231, 241, 188, 202, 250, 217, 200, 168, 193, 251, 227, 246, 260, 210,     
			121, 6521, 1791, 721, 1801, 
			313, 369, 378, 401, 408, 327, 391, 432, 470, 495,
			                             321, 374, 404, 419, 440, 317, 382, 410, 429, 435,
			                             329, 392, 419, 448, 460, 709, 
			312, 333, 314, 123, 308, 267, 320, 316, 649, 1195, 2121, 2193, 3348, 3393, 2587, 169, 3014, 3291, 2220, 2562,
			219, 188, 197, 195, 212, 199, 200, 192, 209, 204, 493, 229};
	
	/**
	 * refresh rects [0], [1], [2], [3] => left, right, top, bottom
	 * for each next refresh rect, increase the refreshRectCount
	 */
	private int[][] refreshRects;
	public int refreshRectCount;
	public int scenario;
	/**
	 * ticks to update current
	 */
	private Timer timer;
	/**
	 * the resource stream of this game
	 */
	private DataInputStream resourceStream;
	/**
	 * the Png image which is reading
	 */
	private byte[] imageBuffer;
	private int currentFrame;
	/**
	 * true while updating, handling a key or painting
	 */
	private boolean busy;
	public GameEnter midlet;
	
	public DirectGraphics directGraphics;
	
	public ScenarioCanvas(final GameEnter midlet){
		this.midlet = midlet;
		// Each coordinate array has room for a single entry. A second rect throws unless
		// refreshRectCount has been reset first.
		refreshRects = new int[4][1];
		busy = false;
	}
	
	/**
	 * Mark a rectangle that need to be refreshed.
	 * @param left rect left position
	 * @param top rect top position
	 * @param right rect right position
	 * @param bottom rect bottom position
	 */
	public final void setRefreshRect(final int left, final int top, final int right, final int bottom){
		// An inverted rect is logged and ignored, and nothing is recorded for it.
		if(right < left || bottom < top){
			System.out.println("error param at setRefreshRect()");
			return;
		}
		// A full-screen rect (176x208) discards earlier rects, since it covers them all.
		if(left == 0 && top == 0 && right == 176 && bottom == 208){
			this.refreshRectCount = 0;
		}
		int x1 = left;
		int y1 = top;
		int x2 = right;
		int y2 = bottom;
		// Clamps to the 176x208 screen. For example, (-5, 10, 200, 50) is stored as (0, 10, 176,
		// 50).
		if(x1 < 0){
			x1 = 0;
		}
		if(y1 < 0){
			y1 = 0;
		}
		if(x2 > 176){
			x2 = 176;
		}
		if(y2 > 208){
			y2 = 208;
		}
		this.addRefreshRect(x1, y1, x2, y2);
	}
	
	/**
	 * add refresh rect
	 */
	private final void addRefreshRect(final int x1 , final int y1 , final int x2 , final int y2 ){
		// With one slot, any call after the first and before a reset throws.
		if(refreshRectCount == 1){
			System.out.println("error: reach max refresh rect count,change ths max value");
			throw new ArrayIndexOutOfBoundsException("reach max refresh rect count,change ths max value");
		}

		refreshRects[0][refreshRectCount] = x1;
		refreshRects[1][refreshRectCount] = x2;
		refreshRects[2][refreshRectCount] = y1;
		refreshRects[3][refreshRectCount] = y2;

		refreshRectCount++;
	}
	
	public final void gotoScenario(int sc){
		// Setting busy makes timer ticks skip while the scenario changes.
		busy = true;
		System.out.println("gotoScenario method gc now");
		System.gc();
		//only refresh the screen if it did change the scenario
		if(sc != this.scenario){
			this.scenario = sc;
			this.refreshRectCount = 0;
			repaint(0, 0, 176,208);
			serviceRepaints();
		}
		busy = false;
	}
	
	/**
	 * create and initialize the Png Header
	 */
	private void initPngHeader(){
		// 20000 bytes holds 16 header bytes, the frame, and 12 trailer bytes. The largest frame,
		// 6521 bytes, needs 6549.
		this.imageBuffer = new byte[20000];
		this.imageBuffer[0] = (byte)0x89;
		this.imageBuffer[1] = 0x50;
		this.imageBuffer[2] = 0x4e;
		this.imageBuffer[3] = 0x47;
		this.imageBuffer[4] = 0xd;
		this.imageBuffer[5] = 0xa;
		this.imageBuffer[6] = 0x1a;
		this.imageBuffer[7] = 0xa;
		this.imageBuffer[8] = 0;
		this.imageBuffer[9] =  0;
		this.imageBuffer[10] = 0;
		this.imageBuffer[11] = 13;
		this.imageBuffer[12] = 73;
		this.imageBuffer[13] = 72;
		this.imageBuffer[14] = 68;
		this.imageBuffer[15] = 82;
		// -1 means no frame has been read from the open stream yet, so the next skip starts from
		// the file's beginning.
		this.currentFrame = -1;
	}
	/**
	 * open InputStream
	 */
	public final void openResourceStream(){
		try{
			if(this.resourceStream != null){
				this.resourceStream.close();
				this.resourceStream = null;
			}
			// A fresh stream starts at byte 0, so skips must again be counted from the start.
			this.currentFrame = -1;
			this.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/3d_link.boq"));

		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * close resource stream
	 */
	public final void closeResourceStream(){
		releaseBuffer();
		try{
			if(this.resourceStream != null){
			this.resourceStream.close();
			this.resourceStream = null;
			}

		}catch(IOException e){

		}
	}
	/**
	 * load frame
	 * @param pos: frame index into "frameOffsets" and "frameSizes"
	 * @param fromOpenStream: false to open the resource file, read just this frame and close it again;
	 * true to read from the stream opened by "openResourceStream". To load several frames, first call
	 * "openResourceStream", then call "loadFrame" several times passing true, and at last
	 * call "closeResourceStream"
	 * @return the frame image
	 */
	public final Image loadFrame(int pos, boolean fromOpenStream){
		Image image = null;
		try{
			//just load a picture from this file
			if(!fromOpenStream){
				resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/3d_link.boq"));
			}

			//initialize the png header
			if (this.imageBuffer == null)
				this.initPngHeader();

			//calc the skip frame size
			int skipSize;
			// The stream only moves forward. After a frame has been read, skip from the end of
			// that frame. For example, after frame 0 (offset 0, size 249), loading frame 2 skips
			// 511 - 0 - 249 = 262 bytes. "pos" must not come before the last loaded frame.
			if(currentFrame < 0){
				skipSize = frameOffsets[pos];
			}
			else {
				skipSize = frameOffsets[pos] - frameOffsets[currentFrame] - frameSizes[currentFrame];
			}
			//skip to the current frame
			for(int i = 0, j = 0; j != skipSize; i = 0){
				// skipBytes may skip fewer bytes than requested, so the loop repeats until the
				// whole distance is covered.
				i = resourceStream.skipBytes(skipSize - j);
				j += i;
			}

			// The frame is stored behind the 16 prebuilt header bytes, and the trailer follows it.
			// That gives 28 + size bytes to decode.
			int size = frameSizes[pos];
			
			//read current frame data
			
			resourceStream.readFully(this.imageBuffer, 16, size);
			//each frame has its own png tailer
			this.imageBuffer[16 + size] = 0x00;
			this.imageBuffer[17 + size] = 0x00;
			this.imageBuffer[18 + size] = 0x00;
			this.imageBuffer[19 + size] = 0x00;
			this.imageBuffer[20 + size] = 0x49;
			this.imageBuffer[21 + size] = 0x45;
			this.imageBuffer[22 + size] = 0x4e;
			this.imageBuffer[23 + size] = 0x44;
			this.imageBuffer[24 + size] = (byte)0xae;
			this.imageBuffer[25 + size] = 0x42;
			this.imageBuffer[26 + size] = 0x60;
			this.imageBuffer[27 + size] = (byte)0x82;
			//create image
			image = Image.createImage(this.imageBuffer, 0, 28 + size);
			// Only a stream that stays open records its position. A one-off load closes the stream
			// it opened.
			if(!fromOpenStream){
				this.resourceStream.close();
				this.resourceStream = null;
			}else{
				this.currentFrame = pos;
			}
		}catch(Exception e){
			// Any failure, such as a missing resource or a short read, is only printed, and null
			// is returned.
			e.printStackTrace();
		}
		return image;
	}
	/**
	 * release image buffer
	 */
	public final void releaseBuffer(){
		imageBuffer = null;
	}

	/**
	 * Stop the music and the timer; a running game (scenario 3) goes to scenario 5.
	 */
	public final void hideNotify(){
		try{
			// "player" may be null or already stopped. Any exception is ignored so the timer is
			// still cancelled.
			player.stop();
		}catch(final Exception e){
		}
		timer.cancel();
		// A cancelled Timer cannot schedule again. Clearing it lets showNotify create a new one.
		timer = null;
		// A game that loses the screen is moved to the result scenario.
		if(this.scenario == 3){
			this.gotoScenario(5);
		}
	}
	/**
	 * Start a timer to call "updateCurrent" per 100 mill seconds on the event thread,
	 * and start play the music unless it is already started.
	 * Set the "player" object NULL if you release its resource and then it will never start play the music.
	 */
	public final void showNotify(){
		// The null check keeps repeated showNotify calls from stacking timers.
		if(timer == null){
			this.timer = new Timer();
			// Keys and paints run on the event thread, so each tick is handed to it too and an
			// update never runs beside a key.
			final Runnable update = new Runnable(){
				public final void run() {
					updateCurrent();
				}
			};
			//per 100 mill seconds call "updateCurrent" method
			this.timer.schedule(new TimerTask(){
				public final void run() {
					midlet.display.callSerially(update);
				}
			}, 100, 100);
		}
		try{
			if(player != null && player.getState() != Player.STARTED)
				player.start();
		}catch(final Exception e){
		}
	}
	
	/**
	 * Runs on the event thread, between keys and paints. A tick is dropped while a key, a paint, or
	 * a scenario switch holds busy.
	 */
	private void updateCurrent() {
		if(this.busy)
			return;
		
		this.busy = true;
		
		switch (this.scenario) {
			case 1: updateMainMenu(); break;
			case 2: updateHelp(); break;
			case 3: updateGame(); break;
			case 5: updatePauseMenu(); break;
			case 7: midlet.requestExit(); break;
			case 8: updateLogo(); break;
			case 9: loadResources(); break;
			case 10: updateAbout(); break;
			case 11: updateSplash(); break;
		}
		// The whole screen is repainted every tick. serviceRepaints waits until painting is done,
		// and only then are the refresh rects cleared.
		this.repaint(0, 0, 176, 208);
		this.serviceRepaints();
		this.refreshRectCount = 0;
		this.busy = false;
	}
	
	public final void keyPressed(int keyCode) {
		// Holding busy makes timer ticks skip while the key is being handled.
		this.busy = true;
		
		switch (this.scenario) {
			case 1: mainMenuKeyPressed(keyCode); break;
			case 2: helpKeyPressed(keyCode); break;
			case 3: gameKeyPressed(keyCode); break;
			case 5: pauseMenuKeyPressed(keyCode); break;
			case 8: skipLogo(); break;
			case 10: aboutKeyPressed(keyCode); break;
			case 11: leaveGameFailed(); break;
			case 12: startNextLevel(); break;
			case 14: leaveGameEnd(); break;
			case 15: optionsKeyPressed(keyCode); break;
		}
		
		this.busy = false;
	}
	public final void keyReleased(int keyCode) {
		this.busy = true;
		
		switch (this.scenario) {
			case 2: helpKeyReleased(); break;
			case 3: gameKeyReleased(keyCode); break;
			case 10: aboutKeyReleased(); break;
		}
		
		this.busy = false;
	}
	public final void paint(Graphics g) {
		// Holding busy makes timer ticks skip for the length of the paint.
		this.busy = true;
		
		switch (this.scenario) {
			case 1: paintMainMenu(g); break;
			case 2: paintHelp(g); break;
			case 3: paintGame(g); break;
			case 5: paintPauseMenu(g); break;
			case 9: paintLoading(g); break;
			case 10: paintAbout(g); break;
			case 11: paintGameFailed(g); break;
			case 12: paintLevelStart(g); break;
			case 14: paintGameEnd(g); break;
			case 15: paintOptions(g); break;
		}
		
		this.busy = false;
	}
	
	public abstract void paintMainMenu(final Graphics g);
	public abstract void paintHelp(final Graphics g);
	public abstract void paintGame(final Graphics g);
	public abstract void paintPauseMenu(final Graphics g);
	public abstract void paintAbout(final Graphics g);
	public abstract void paintGameFailed(final Graphics g);
	public abstract void paintLoading(final Graphics g);
	public abstract void paintLevelStart(final Graphics g);
	public abstract void paintGameEnd(final Graphics g);
	public abstract void paintOptions(final Graphics g);
	
	public abstract void updateMainMenu();
	public abstract void updateHelp();
	public abstract void updateGame();
	public abstract void updatePauseMenu();
	public abstract void updateLogo();
	public abstract void loadResources();
	public abstract void updateAbout();
	public abstract void updateSplash();
	
	public abstract void mainMenuKeyPressed(final int keyCode);
	public abstract void pauseMenuKeyPressed(final int keyCode);
	public abstract void leaveGameFailed();
	public abstract void gameKeyPressed(final int keyCode);
	public abstract void aboutKeyPressed(final int keyCode);
	public abstract void helpKeyPressed(final int keyCode);
	public abstract void skipLogo();
	public abstract void startNextLevel();
	public abstract void leaveGameEnd();
	public abstract void optionsKeyPressed(final int keyCode);
	public abstract void gameKeyReleased(int keyCode);
	public abstract void helpKeyReleased();
	public abstract void aboutKeyReleased();
	
	/**
	 * A DirectGraphics is fetched for every call, so it always wraps the Graphics passed in.
	 */
	public final void drawImageDirect(final Image image, final int x, final int y, final int anchor, final int direction, final Graphics g) {
		directGraphics = DirectUtils.getDirectGraphics(g);
		directGraphics.drawImage(image, x, y, anchor, direction);
	}
}
