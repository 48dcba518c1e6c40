/*
 * Runs a 6×6 tile-matching game whose cells hold stacks of up to five tiles, plus its loading bar,
 * main and pause menus, help and about pages, options and level screens, all drawn into a fixed
 * 176×208 area. Each screen has its own paint method and most have update or key methods; key
 * handlers change cursors, indexes and flags, update methods advance counters once per tick, and
 * paint methods draw from the same public fields. The board lives in cellStacks, and every change
 * to it here is followed by recountTiles, which rebuilds topTileValue and stackDepth for the
 * drawing, selection, hint and removal code. A match is two-step: selectCell or useMagnifier
 * records one pair and starts removeTimer, and updateGame removes that pair when the countdown
 * ends, then checks for a cleared board and awards time and items. The reached level is kept as
 * one int in a record store, and stage layouts are read as bit rows from the /stage resource.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import game.GameEnter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BlockEliminateScreen extends ScenarioCanvas {

    /**
     * paintHelp reads entries 1 and 2 as two paragraphs and wraps them itself at charsPerLine
     * characters, so the strings hold no line breaks of their own.
     */
    private static final String[] introTexts = {
        " ",
        "游戏不同于普通的连连看，而是在普通的连连看上增加新的元素--高度。游戏规则明了，操作简单，容易上手。",
        "游戏轻松有趣又不失刺激，非常适合休闲娱乐。每局占用的时间不多，不需要大量的连续时间投入。在游戏过程中，玩家可以选择不同的牌面，使得玩家可以选择自己喜欢的图案组合。玩家还可以使用各种道具，更好更快地消去方块。        "
    };
    /**
     * Same layout as introTexts: entries 1 and 2 are the two paragraphs of the rules tab, paged by
     * the same code.
     */
    private static final String[] rulesTexts = {
        " ",
        "游戏的目的是消去屏幕中的所有方块。选择图案相同并且都是“可选方块”的两块方块，就可以将他们消去。“可选方块”的条件：A：方块的左右两边没有同时被其它方块挤住。B：方块的上层没有被其他方块压住。",
        "道具的使用可以帮助你更好更快的游戏。[放大镜]：自动搜索当前能够匹配的一对方块，然后消去。[重排]：将现存所有方块打乱重新排列。"
    };
    /**
     * Drawn one entry per line on the third help tab, starting at scrollOffset, so scrolling there
     * moves by whole entries rather than wrapped slices.
     */
    private static final String[] controlTexts = {
        "基本操作", " ", "[4][左]:左移", "[6][右]:右移", "[2][上]:上移",
        "[8][下]:下移", "[5][确认]:选择", "[1]:使用放大镜", "[3]:使用重排",
        "[左软键]:菜单，确认", "[右软键]:返回"
    };
    /**
     * Centered one per line on the about page; aboutTab 0 shows this list and aboutTab 1 shows
     * creditLines.
     */
    private static final String[] moreGameTexts = {
        "更多精彩游戏", "敬请关注"
    };
    private static final String[] creditLines = {
        "SAMPLESOFT 荣誉出品", "www.samplesoft.example", "制作群", "制作人：  赵明", "产品经理：赵明",
        "项目经理：孙立", "执行策划：吴昊", "程序：郑凯", "美术：林月", "音乐：吴昊",
        "测试：何文，高远，马兰"
    };

    /**
     * One color per pixel row of the loading track, drawn at y 124 to 130; the list mirrors around
     * its dark middle entry, where the white progress line at y 127 is drawn over it.
     */
    private static final int[] gradientColors =
        {0x005B96, 0x0281D4, 0x39A9F3, 0x060603, 0x39A9F3, 0x0281D4, 0x005B96};

    /**
     * Gate for tryUnlockLevel: from level 7 on, a level whose distance from 7 is a multiple of
     * this value is refused. This class gives it no value; while it is 0 the modulo throws for
     * levels 7 and up, and tryUnlockLevel returns false from its catch.
     */
    public static int saveInterval;

    /**
     * Store whose record 1 holds the reached level as one big-endian int, written by saveProgress
     * and read by loadProgress.
     */
    public String recordStoreName = "record";

    //
    // Game state variables
    //
    public int level;
    /**
     * Board indexed [row][col][layer]: 0 is an empty slot and 1 to 32 a tile face. Removal clears
     * layer stackDepth - 1 as the top, which is the highest filled layer only while each stack
     * fills its layers from 0 upward.
     */
    public int[][][] cellStacks;
    /**
     * Face of the highest filled layer of each cell, 0 for an empty cell; in this class only
     * recountTiles writes it.
     */
    public int[][] topTileValue;
    /**
     * Count of filled layers per cell, 0 to 5; it also picks the cell image and the
     * 4-pixel-per-layer lift used when drawing.
     */
    public int[][] stackDepth;

    /**
     * gameKeyPressed wraps the cursor at every edge, so row and column stay within 0 to 5.
     */
    public int cursorRow;
    public int cursorCol;

    /**
     * Ticks left in the combo window; each removal sets it to 35, and when updateGame counts it
     * down to 0 comboCount drops back to 0.
     */
    public int comboTimer;
    /**
     * Item stocks: initLevel sets both to 5, each use spends one, and removals can raise them by
     * one up to 9.
     */
    public int magnifierCount;
    public int shuffleCount;

    /**
     * Live looks copied from optionValues[1], [2] and [0] when the options are confirmed; they
     * index tileImages, cellImages and selectorImages.
     */
    public int tileStyle;
    public int cellStyle;
    public int cursorStyle;
    /**
     * Countdown shown as two digits: updateGame lowers it by one every 16 ticks, removals add 2 up
     * to a cap of 99, and reaching 0 switches to scenario 11.
     */
    public int timeLeft;
    public int comboCount;
    /**
     * 0 while no tile is chosen, 1 while selRow and selCol hold the first tile of a pair.
     */
    public int selectState;
    /**
     * Set when help or options were opened from the pause menu, so leaving them goes to scenario 5
     * instead of scenario 1.
     */
    public boolean fromPause;
    /**
     * Counts updateGame calls from 0 to 15; the 16th call wraps it and costs one unit of timeLeft.
     */
    public int tickCounter;

    /**
     * First tile of the pending pair; pairRow and pairCol hold the tile picked second in the
     * latest attempt.
     */
    public int selRow;
    public int selCol;
    public int pairRow;
    public int pairCol;

    /**
     * The single pair being removed. Only one pair is tracked, so a new match finishes any pair
     * still flashing before these fields are overwritten.
     */
    public int matchRow1;
    public int matchCol1;
    public int matchRow2;
    public int matchCol2;
    /**
     * Ticks left in the flash before the tracked pair is removed; while nonzero it also marks that
     * pair as taken for isFlashing and blocks the magnifier.
     */
    public int removeTimer;
    /**
     * Raised by updateGame when removeTimer reaches 0 and cleared in the same call, just before
     * the removal runs.
     */
    public boolean pendingRemove;
    /**
     * Index into handImages: 1 while the select key is held, 0 after any key release.
     */
    public int handState;

    /**
     * Length in pixels of the white loading line; it starts at 3 and loadImages adds 3 in each of
     * its 29 steps, ending at 90.
     */
    public int loadProgress = 3;
    /**
     * Maps each main menu row to a case of activateMainItem; row 0 runs case 1 (continue from the
     * saved level) and row 1 case 0 (new game at level 2).
     */
    public int[] mainMenuActions = {1, 0, 3, 2, 4, 5};
    /**
     * Maps each pause menu row to a case of activatePauseItem; pause rows 2, 3 and 4 show the
     * images of main rows 2, 3 and 5, which lead to the same options, help and scenario 7 targets.
     */
    public int[] pauseMenuActions = {0, 3, 2, 1, 4};

    // Menu state variables
    public int menuIndex = 0;
    /**
     * While true, Up and Down in the main menu flip itemSelected instead of moving menuIndex.
     */
    public boolean selectingMode;
    public boolean itemSelected;
    /**
     * Lines scrolled on the help and about pages: wrapped slices on the text tabs, whole entries
     * on the list tabs. Opening a page or changing tab resets it to 0.
     */
    public int scrollOffset;
    /**
     * 1 scrolls up, 2 scrolls down, and -1 makes scrollPage do nothing; presses set it and
     * releases clear it.
     */
    public int scrollDirection;
    /**
     * Key-repeat delay: 1 on a press, raised by one per tick up to 8, after which each tick
     * scrolls once more; 0 after a release.
     */
    public int repeatCounter;
    /**
     * 0 or 1, flipped by Left or Right in aboutKeyPressed.
     */
    public int aboutTab;

    // Help screen state variables
    public int visibleItemCount;

    // Level complete and transition
    public boolean levelCleared;

    // Options screen selection
    public int optionIndex;
    /**
     * Choices being edited, applied only on confirm: [0] selector look 0 to 2, [1] tile set 0 to
     * 4, [2] cell look 0 to 4, [3] music with 0 on and 1 off.
     */
    public int[] optionValues;

    // Pause menu state
    public int pauseMenuIndex;

    // Help/About navigation
    public int helpTab;
    /**
     * Raised by updateSplash up to 100 and set by updateLogo; menu confirms reset it to 0.
     */
    public int fadeCounter;
    /**
     * Makes the first updateLogo call stay on the logo for one tick and the next call move on.
     */
    public boolean firstLaunch = true;
    /**
     * Written by the latest paint of a help or about page when lines were cut off at the bottom;
     * scrollPage scrolls down only while it is true, so scrolling down depends on the page having
     * been painted first.
     */
    public boolean hasMoreContent;

    // Resources
    public Random random;
    /**
     * Opened again by each loadStage call and closed after the stage has been read.
     */
    public DataInputStream stageStream;
    public RecordStore recordStore;

    // Fonts
    public Font largeFont;
    /**
     * Body text font; largeFont is used for the page titles.
     */
    public Font smallFont;
    /**
     * Width of one wide character in smallFont; together with charsPerLine it sets how paintHelp
     * wraps text.
     */
    public int charWidth;
    public int lineHeight;
    /**
     * How many wide characters fit in the 166-pixel text column that starts at x 6.
     */
    public int charsPerLine;

    // Images
    public Image logoImage;
    /**
     * Drawn first on every screen except the loading screen.
     */
    public Image backgroundImage;
    public Image titleImage;
    public Image subtitleImage;
    public Image cornerImage;
    /**
     * The slider parts and brandImage are loaded by the constructor, ahead of loadImages, because
     * paintLoading draws them while loadImages is still running.
     */
    public Image sliderKnob;
    public Image sliderEnd;
    public Image brandImage;
    public Image menuCursor;

    public Image optionFrameImage;
    /**
     * Glyphs 0 to 9 for the HUD counters and the timer.
     */
    public Image[] digitImages;
    /**
     * Faces by [tileStyle][face - 1]; loadImages fills sets 0 to 4 with 32 faces each.
     */
    public Image[][] tileImages;
    public Image matchImage;
    /**
     * Bases by [cellStyle][stackDepth - 1], so a taller stack picks a taller base image.
     */
    public Image[][] cellImages;
    /**
     * loadImages fills looks 0 to 2, matching the range of optionValues[0].
     */
    public Image[] selectorImages;
    public Image[] handImages;

    public Image hudLeftImage;
    public Image hudRightImage;
    /**
     * [row][0] is the plain row and [row][1] the highlighted row; loadImages stores the same image
     * in both.
     */
    public Image[][] mainMenuImages;
    public Image[][] pauseMenuImages;
    public Image arrowImage;
    /**
     * Animation step 0 to 9; the tab arrows shift by helpFrame / 2, so by 0 to 4 pixels.
     */
    public int helpFrame;
    public int aboutFrame;

    /**
     * Extra x offset per menu row; every entry starts at 0.
     */
    public int[] menuOffsets = new int[6];

    /**
     * Sets up the board arrays and font metrics and loads only what the loading screen draws,
     * between openResourceStream and closeResourceStream; all other images wait for loadImages.
     * level starts at 2, the same value a new game uses.
     */
    public BlockEliminateScreen(GameEnter midlet) {
        super(midlet);
        level = 2;
        cellStacks = new int[6][6][5];
        topTileValue = new int[6][6];
        stackDepth = new int[6][6];
        optionValues = new int[4];
        digitImages = new Image[10];
        tileImages = new Image[6][32];
        cellImages = new Image[5][5];
        selectorImages = new Image[5];
        handImages = new Image[2];
        mainMenuImages = new Image[6][2];
        pauseMenuImages = new Image[5][2];
        random = new Random();

        initFonts();

        openResourceStream();

        sliderKnob = loadFrame(193, true);
        sliderEnd = loadFrame(194, true);
        // A missing logo resource leaves logoImage null without stopping construction.
        try {
            logoImage = Image.createImage("/mmmooo_logo.png");
        } catch (Exception e) {
        }
        brandImage = loadFrame(222, true);

        closeResourceStream();
    }

    /**
     * Measures smallFont to size the help text wrap. Example: a 12-pixel wide character gives 166
     * / 12 = 13 characters per line.
     */
    private void initFonts() {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Width of a wide CJK character; when the font reports 0 for it, twice the width of w is
        // used instead.
        charWidth = smallFont.stringWidth("藏");
        if (charWidth == 0) {
            charWidth = 2 * smallFont.stringWidth("w");
        }
        lineHeight = smallFont.getHeight();
        charsPerLine = 166 / charWidth;
    }

    /**
     * Loads every game image in a fixed frame order, 32 frames per tile set, with addLoadProgress
     * calls between groups so the bar moves during the load, then starts the background music.
     * Like the constructor, it keeps all loadFrame calls between openResourceStream and
     * closeResourceStream.
     */
    private void loadImages() {
        openResourceStream();

        // Tile images set 1 (indices 0-31)
        addLoadProgress(3);
        // Four progress steps precede each of tile sets 0 to 2, and two precede sets 3 and 4.
        addLoadProgress(3);
        addLoadProgress(3);
        addLoadProgress(3);
        tileImages[0][0] = loadFrame(0, true);
        tileImages[0][1] = loadFrame(1, true);
        tileImages[0][2] = loadFrame(2, true);
        tileImages[0][3] = loadFrame(3, true);
        tileImages[0][4] = loadFrame(4, true);
        tileImages[0][5] = loadFrame(5, true);
        tileImages[0][6] = loadFrame(6, true);
        tileImages[0][7] = loadFrame(7, true);
        tileImages[0][8] = loadFrame(8, true);
        tileImages[0][9] = loadFrame(9, true);
        tileImages[0][10] = loadFrame(10, true);
        tileImages[0][11] = loadFrame(11, true);
        tileImages[0][12] = loadFrame(12, true);
        tileImages[0][13] = loadFrame(13, true);
        tileImages[0][14] = loadFrame(14, true);
        tileImages[0][15] = loadFrame(15, true);
        tileImages[0][16] = loadFrame(16, true);
        tileImages[0][17] = loadFrame(17, true);
        tileImages[0][18] = loadFrame(18, true);
        tileImages[0][19] = loadFrame(19, true);
        tileImages[0][20] = loadFrame(20, true);
        tileImages[0][21] = loadFrame(21, true);
        tileImages[0][22] = loadFrame(22, true);
        tileImages[0][23] = loadFrame(23, true);
        tileImages[0][24] = loadFrame(24, true);
        tileImages[0][25] = loadFrame(25, true);
        tileImages[0][26] = loadFrame(26, true);
        tileImages[0][27] = loadFrame(27, true);
        tileImages[0][28] = loadFrame(28, true);
        tileImages[0][29] = loadFrame(29, true);
        tileImages[0][30] = loadFrame(30, true);
        tileImages[0][31] = loadFrame(31, true);
        // Tile images set 2 (indices 32-63)
        addLoadProgress(3);
        addLoadProgress(3);
        addLoadProgress(3);
        addLoadProgress(3);
        tileImages[1][0] = loadFrame(32, true);
        tileImages[1][1] = loadFrame(33, true);
        tileImages[1][2] = loadFrame(34, true);
        tileImages[1][3] = loadFrame(35, true);
        tileImages[1][4] = loadFrame(36, true);
        tileImages[1][5] = loadFrame(37, true);
        tileImages[1][6] = loadFrame(38, true);
        tileImages[1][7] = loadFrame(39, true);
        tileImages[1][8] = loadFrame(40, true);
        tileImages[1][9] = loadFrame(41, true);
        tileImages[1][10] = loadFrame(42, true);
        tileImages[1][11] = loadFrame(43, true);
        tileImages[1][12] = loadFrame(44, true);
        tileImages[1][13] = loadFrame(45, true);
        tileImages[1][14] = loadFrame(46, true);
        tileImages[1][15] = loadFrame(47, true);
        tileImages[1][16] = loadFrame(48, true);
        tileImages[1][17] = loadFrame(49, true);
        tileImages[1][18] = loadFrame(50, true);
        tileImages[1][19] = loadFrame(51, true);
        tileImages[1][20] = loadFrame(52, true);
        tileImages[1][21] = loadFrame(53, true);
        tileImages[1][22] = loadFrame(54, true);
        tileImages[1][23] = loadFrame(55, true);
        tileImages[1][24] = loadFrame(56, true);
        tileImages[1][25] = loadFrame(57, true);
        tileImages[1][26] = loadFrame(58, true);
        tileImages[1][27] = loadFrame(59, true);
        tileImages[1][28] = loadFrame(60, true);
        tileImages[1][29] = loadFrame(61, true);
        tileImages[1][30] = loadFrame(62, true);
        tileImages[1][31] = loadFrame(63, true);
        // Tile images set 3 (indices 64-95)
        addLoadProgress(3);
        addLoadProgress(3);
        addLoadProgress(3);
        addLoadProgress(3);
        tileImages[2][0] = loadFrame(64, true);
        tileImages[2][1] = loadFrame(65, true);
        tileImages[2][2] = loadFrame(66, true);
        tileImages[2][3] = loadFrame(67, true);
        tileImages[2][4] = loadFrame(68, true);
        tileImages[2][5] = loadFrame(69, true);
        tileImages[2][6] = loadFrame(70, true);
        tileImages[2][7] = loadFrame(71, true);
        tileImages[2][8] = loadFrame(72, true);
        tileImages[2][9] = loadFrame(73, true);
        tileImages[2][10] = loadFrame(74, true);
        tileImages[2][11] = loadFrame(75, true);
        tileImages[2][12] = loadFrame(76, true);
        tileImages[2][13] = loadFrame(77, true);
        tileImages[2][14] = loadFrame(78, true);
        tileImages[2][15] = loadFrame(79, true);
        tileImages[2][16] = loadFrame(80, true);
        tileImages[2][17] = loadFrame(81, true);
        tileImages[2][18] = loadFrame(82, true);
        tileImages[2][19] = loadFrame(83, true);
        tileImages[2][20] = loadFrame(84, true);
        tileImages[2][21] = loadFrame(85, true);
        tileImages[2][22] = loadFrame(86, true);
        tileImages[2][23] = loadFrame(87, true);
        tileImages[2][24] = loadFrame(88, true);
        tileImages[2][25] = loadFrame(89, true);
        tileImages[2][26] = loadFrame(90, true);
        tileImages[2][27] = loadFrame(91, true);
        tileImages[2][28] = loadFrame(92, true);
        tileImages[2][29] = loadFrame(93, true);
        tileImages[2][30] = loadFrame(94, true);
        tileImages[2][31] = loadFrame(95, true);
        // Tile images set 4 (indices 96-127)
        addLoadProgress(3);
        addLoadProgress(3);
        tileImages[3][0] = loadFrame(96, true);
        tileImages[3][1] = loadFrame(97, true);
        tileImages[3][2] = loadFrame(98, true);
        tileImages[3][3] = loadFrame(99, true);
        tileImages[3][4] = loadFrame(100, true);
        tileImages[3][5] = loadFrame(101, true);
        tileImages[3][6] = loadFrame(102, true);
        tileImages[3][7] = loadFrame(103, true);
        tileImages[3][8] = loadFrame(104, true);
        tileImages[3][9] = loadFrame(105, true);
        tileImages[3][10] = loadFrame(106, true);
        tileImages[3][11] = loadFrame(107, true);
        tileImages[3][12] = loadFrame(108, true);
        tileImages[3][13] = loadFrame(109, true);
        tileImages[3][14] = loadFrame(110, true);
        tileImages[3][15] = loadFrame(111, true);
        tileImages[3][16] = loadFrame(112, true);
        tileImages[3][17] = loadFrame(113, true);
        tileImages[3][18] = loadFrame(114, true);
        tileImages[3][19] = loadFrame(115, true);
        tileImages[3][20] = loadFrame(116, true);
        tileImages[3][21] = loadFrame(117, true);
        tileImages[3][22] = loadFrame(118, true);
        tileImages[3][23] = loadFrame(119, true);
        tileImages[3][24] = loadFrame(120, true);
        tileImages[3][25] = loadFrame(121, true);
        tileImages[3][26] = loadFrame(122, true);
        tileImages[3][27] = loadFrame(123, true);
        tileImages[3][28] = loadFrame(124, true);
        tileImages[3][29] = loadFrame(125, true);
        tileImages[3][30] = loadFrame(126, true);
        tileImages[3][31] = loadFrame(127, true);
        // Tile images set 5 (indices 128-159)
        addLoadProgress(3);
        addLoadProgress(3);
        tileImages[4][0] = loadFrame(128, true);
        tileImages[4][1] = loadFrame(129, true);
        tileImages[4][2] = loadFrame(130, true);
        tileImages[4][3] = loadFrame(131, true);
        tileImages[4][4] = loadFrame(132, true);
        tileImages[4][5] = loadFrame(133, true);
        tileImages[4][6] = loadFrame(134, true);
        tileImages[4][7] = loadFrame(135, true);
        tileImages[4][8] = loadFrame(136, true);
        tileImages[4][9] = loadFrame(137, true);
        tileImages[4][10] = loadFrame(138, true);
        tileImages[4][11] = loadFrame(139, true);
        tileImages[4][12] = loadFrame(140, true);
        tileImages[4][13] = loadFrame(141, true);
        tileImages[4][14] = loadFrame(142, true);
        tileImages[4][15] = loadFrame(143, true);
        tileImages[4][16] = loadFrame(144, true);
        tileImages[4][17] = loadFrame(145, true);
        tileImages[4][18] = loadFrame(146, true);
        tileImages[4][19] = loadFrame(147, true);
        tileImages[4][20] = loadFrame(148, true);
        tileImages[4][21] = loadFrame(149, true);
        tileImages[4][22] = loadFrame(150, true);
        tileImages[4][23] = loadFrame(151, true);
        tileImages[4][24] = loadFrame(152, true);
        tileImages[4][25] = loadFrame(153, true);
        tileImages[4][26] = loadFrame(154, true);
        tileImages[4][27] = loadFrame(155, true);
        tileImages[4][28] = loadFrame(156, true);
        tileImages[4][29] = loadFrame(157, true);
        tileImages[4][30] = loadFrame(158, true);
        tileImages[4][31] = loadFrame(159, true);
        addLoadProgress(3);
        // Arrow, background and decoration images
        arrowImage = loadFrame(160, true);
        addLoadProgress(3);
        backgroundImage = loadFrame(161, true);
        cornerImage = loadFrame(162, true);
        titleImage = loadFrame(163, true);
        subtitleImage = loadFrame(164, true);
        addLoadProgress(3);
        // Cell images - 5 stack depths per style
        cellImages[0][0] = loadFrame(165, true);
        cellImages[0][1] = loadFrame(166, true);
        cellImages[0][2] = loadFrame(167, true);
        cellImages[0][3] = loadFrame(168, true);
        cellImages[0][4] = loadFrame(169, true);
        addLoadProgress(3);
        cellImages[1][0] = loadFrame(170, true);
        cellImages[1][1] = loadFrame(171, true);
        cellImages[1][2] = loadFrame(172, true);
        cellImages[1][3] = loadFrame(173, true);
        cellImages[1][4] = loadFrame(174, true);
        addLoadProgress(3);
        cellImages[2][0] = loadFrame(175, true);
        cellImages[2][1] = loadFrame(176, true);
        cellImages[2][2] = loadFrame(177, true);
        cellImages[2][3] = loadFrame(178, true);
        cellImages[2][4] = loadFrame(179, true);
        addLoadProgress(3);
        cellImages[3][0] = loadFrame(180, true);
        cellImages[3][1] = loadFrame(181, true);
        cellImages[3][2] = loadFrame(182, true);
        cellImages[3][3] = loadFrame(183, true);
        cellImages[3][4] = loadFrame(184, true);
        addLoadProgress(3);
        cellImages[4][0] = loadFrame(185, true);
        cellImages[4][1] = loadFrame(186, true);
        cellImages[4][2] = loadFrame(187, true);
        cellImages[4][3] = loadFrame(188, true);
        cellImages[4][4] = loadFrame(189, true);
        // Selector images
        selectorImages[0] = loadFrame(190, true);
        selectorImages[1] = loadFrame(191, true);
        selectorImages[2] = loadFrame(192, true);
        addLoadProgress(3);
        // UI elements
        handImages[0] = loadFrame(195, true);
        handImages[1] = loadFrame(196, true);
        hudRightImage = loadFrame(197, true);
        hudLeftImage = loadFrame(198, true);
        optionFrameImage = loadFrame(199, true);
        addLoadProgress(3);
        addLoadProgress(3);
        // Menu images
        mainMenuImages[4][0] = loadFrame(202, true);
        // The plain and highlighted entries of a row share one image.
        mainMenuImages[4][1] = mainMenuImages[4][0];
        pauseMenuImages[0][0] = loadFrame(203, true);
        pauseMenuImages[0][1] = pauseMenuImages[0][0];
        mainMenuImages[0][0] = loadFrame(204, true);
        mainMenuImages[0][1] = mainMenuImages[0][0];
        addLoadProgress(3);
        mainMenuImages[3][0] = loadFrame(205, true);
        mainMenuImages[3][1] = mainMenuImages[3][0];
        menuCursor = loadFrame(206, true);
        pauseMenuImages[1][0] = loadFrame(207, true);
        pauseMenuImages[1][1] = pauseMenuImages[1][0];
        mainMenuImages[1][0] = loadFrame(208, true);
        mainMenuImages[1][1] = mainMenuImages[1][0];
        mainMenuImages[5][0] = loadFrame(209, true);
        mainMenuImages[5][1] = mainMenuImages[5][0];
        mainMenuImages[2][0] = loadFrame(210, true);
        mainMenuImages[2][1] = mainMenuImages[2][0];
        // Pause rows 2 to 4 reuse main menu images rather than loading frames of their own; see
        // pauseMenuActions.
        pauseMenuImages[2][0] = mainMenuImages[2][0];
        pauseMenuImages[2][1] = mainMenuImages[2][1];
        pauseMenuImages[3][0] = mainMenuImages[3][0];
        pauseMenuImages[3][1] = mainMenuImages[3][1];
        pauseMenuImages[4][0] = mainMenuImages[5][0];
        pauseMenuImages[4][1] = mainMenuImages[5][1];
        addLoadProgress(3);
        // Digit images
        digitImages[0] = loadFrame(211, true);
        digitImages[1] = loadFrame(212, true);
        digitImages[2] = loadFrame(213, true);
        digitImages[3] = loadFrame(214, true);
        digitImages[4] = loadFrame(215, true);
        digitImages[5] = loadFrame(216, true);
        digitImages[6] = loadFrame(217, true);
        digitImages[7] = loadFrame(218, true);
        digitImages[8] = loadFrame(219, true);
        digitImages[9] = loadFrame(220, true);
        matchImage = loadFrame(221, true);
        addLoadProgress(3);

        closeResourceStream();

        try {
            // Plays /bg.mid in an endless loop (a loop count of -1); any exception is swallowed,
            // so loading still finishes without music.
            super.player = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            super.player.setLoopCount(-1);
            super.player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Every step paints the full screen at once, so the bar advances between loads while the
     * loading holds the event thread.
     */
    private void addLoadProgress(int amount) {
        loadProgress += amount;
        this.setRefreshRect(0, 0, 176, 208);
        repaint();
        serviceRepaints();
    }

    /**
     * Rows sit 34 pixels apart from y 10. The highlighted row gets menuCursor at the left edge,
     * vertically centered on the row (anchor 6 is VCENTER|LEFT), and its label is pushed right by
     * the cursor's width.
     */
    public final void paintMainMenu(Graphics g) {
        // Draw menu background
        g.setColor(200, 200, 200);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleImage, 0, 0, 20);
        g.drawImage(subtitleImage, 0, titleImage.getHeight(), 20);
        // Anchor 40 is BOTTOM|RIGHT, so the corner image sits in the lower-right corner of the
        // screen.
        g.drawImage(cornerImage, 176, 208, 40);

        // Draw menu items
        for (int i = 0; i < 6; ++i) {
            if (menuIndex == i) {
                g.drawImage(menuCursor, 0, 10 + 34 * i + mainMenuImages[i][1].getHeight() / 2, 6);
                g.drawImage(mainMenuImages[i][1], menuOffsets[i] + menuCursor.getWidth(), 10 + 34 * i, 20);
            } else {
                g.drawImage(mainMenuImages[i][0], menuOffsets[i], 10 + 34 * i, 20);
            }
        }
    }

    /**
     * Draws one of three help tabs below a title, pages its text by scrollOffset, and records in
     * hasMoreContent whether anything was cut off. Lines start at y 2·lineHeight + 8 and step by
     * lineHeight + 1; a line is the last when the next one plus 6 pixels would pass 208 -
     * lineHeight - 6, above the soft key labels. Example with lineHeight 14: lines at 36, 51, ...,
     * 156, then 171 + 20 > 188 stops after nine lines.
     */
    public final void paintHelp(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        // Cleared first so that only a cut-off found in this paint allows further scrolling down.
        hasMoreContent = false;

        g.setColor(0);
        g.setFont(smallFont);

        int scrollY = 0, textLength = 0, lineStart = 0;

        switch (helpTab) {
            case 0:
                // Game introduction
                g.setFont(largeFont);
                g.setColor(255, 255, 255);
                g.drawString("游戏介绍", 88, 4, 17);
                g.setFont(smallFont);
                g.setColor(255, 255, 255);
                g.drawLine(0, 34, 176, 34);

                scrollY = 4 + (lineHeight * 2 + 4);

                // Draw first paragraph
                textLength = introTexts[1].length();
                // Runs at most once, since it ends in break: it draws paragraph 1 only while the
                // first visible line, scrollOffset - 1, lies inside its (length - 1) /
                // charsPerLine + 1 lines. Example: 60 characters at 13 per line make 59 / 13 + 1 =
                // 5 lines.
                while (scrollOffset - 1 < (textLength - 1) / charsPerLine + 1) {
                    // scrollOffset 0 gives a negative start that is clamped to 0 inside the loop,
                    // so offsets 0 and 1 both begin at the first slice.
                    lineStart = (scrollOffset - 1) * charsPerLine;
                    // Draws every full slice except the final one; the remainder step below draws
                    // the final slice with its own length.
                    while (lineStart + charsPerLine < textLength) {
                        if (lineStart < 0) {
                            lineStart = 0;
                        }
                        g.drawSubstring(introTexts[1], lineStart, charsPerLine, 6, scrollY, 20);
                        scrollY += lineHeight + 1;
                        // The next line would reach the soft key area, so a down arrow marks more
                        // text and the slice loop stops.
                        if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                            drawImageDirect(arrowImage, 85, scrollY + 2 + 4, 20, DirectGraphics.ROTATE_90, g);
                            hasMoreContent = true;
                            break;
                        }
                        lineStart += charsPerLine;
                    }
                    if (scrollY + lineHeight + 6 < 208 - lineHeight - 6) {
                        if (lineStart > textLength) {
                            lineStart -= charsPerLine;
                        }
                        // Draws the characters left after the last full slice. lineStart is
                        // stepped back when it has run past the end.
                        g.drawSubstring(introTexts[1], lineStart, textLength - lineStart, 6, scrollY, 20);
                        scrollY += lineHeight + 1;
                    }
                    // Checked again after the remainder so that a paragraph ending exactly at the
                    // limit still shows the down arrow.
                    if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                        drawImageDirect(arrowImage, 85, scrollY + 2 + 4, 20, DirectGraphics.ROTATE_90, g);
                        hasMoreContent = true;
                    }
                    break;
                }

                // Draw second paragraph
                if (scrollY + lineHeight + 6 < 208 - lineHeight - 6) {
                    textLength = introTexts[2].length();
                    // Slice index into paragraph 2 is scrollOffset minus 2 minus paragraph 1's
                    // line count. Example: with 5 lines in paragraph 1, scrollOffset 7 starts at
                    // slice 0 and scrollOffset 8 at slice 1; smaller offsets give a negative start
                    // that is clamped to 0.
                    lineStart = (scrollOffset - 2 - ((introTexts[1].length() - 1) / charsPerLine + 1)) * charsPerLine;
                    while (lineStart + charsPerLine < textLength) {
                        if (lineStart < 0) {
                            lineStart = 0;
                        }
                        g.drawSubstring(introTexts[2], lineStart, charsPerLine, 6, scrollY, 20);
                        scrollY += lineHeight + 1;
                        if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                            g.drawImage(arrowImage, 85, scrollY + 4, 20);
                            hasMoreContent = true;
                            break;
                        }
                        lineStart += charsPerLine;
                    }
                    if (scrollY + lineHeight + 6 < 208 - lineHeight - 6) {
                        if (lineStart > textLength) {
                            lineStart -= charsPerLine;
                        }
                        g.drawSubstring(introTexts[2], lineStart, textLength - lineStart, 6, scrollY, 20);
                        // The last slice of the final paragraph fit, so there is nothing left to
                        // scroll to.
                        hasMoreContent = false;
                    }
                }
                break;

            // Same paging as the introduction tab, applied to rulesTexts.
            case 1:
                // Game rules
                g.setFont(largeFont);
                g.setColor(255, 255, 255);
                g.drawString("游戏规则", 88, 4, 17);
                g.setFont(smallFont);
                g.setColor(255, 255, 255);
                g.drawLine(0, 34, 176, 34);

                scrollY = 4 + (lineHeight * 2 + 4);
                visibleItemCount = 0;

                // Draw first rule paragraph
                textLength = rulesTexts[1].length();
                while (scrollOffset - 1 < (textLength - 1) / charsPerLine + 1) {
                    lineStart = (scrollOffset - 1) * charsPerLine;
                    while (lineStart + charsPerLine < textLength) {
                        if (lineStart < 0) {
                            lineStart = 0;
                        }
                        g.drawSubstring(rulesTexts[1], lineStart, charsPerLine, 6, scrollY, 20);
                        scrollY += lineHeight + 1;
                        if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                            g.drawImage(arrowImage, 85, scrollY + 2 + 4, 20);
                            hasMoreContent = true;
                            break;
                        }
                        lineStart += charsPerLine;
                    }
                    if (scrollY + lineHeight + 6 < 208 - lineHeight - 6) {
                        if (lineStart > textLength) {
                            lineStart -= charsPerLine;
                        }
                        g.drawSubstring(rulesTexts[1], lineStart, textLength - lineStart, 6, scrollY, 20);
                        scrollY += lineHeight + 1;
                    }
                    if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                        g.drawImage(arrowImage, 85, scrollY + 2 + 4, 20);
                        hasMoreContent = true;
                    }
                    break;
                }

                // Draw second rule paragraph
                if (scrollY + lineHeight + 6 < 208 - lineHeight - 6) {
                    textLength = rulesTexts[2].length();
                    lineStart = (scrollOffset - 2 - ((rulesTexts[1].length() - 1) / charsPerLine + 1)) * charsPerLine;
                    while (lineStart + charsPerLine < textLength) {
                        if (lineStart < 0) {
                            lineStart = 0;
                        }
                        g.drawSubstring(rulesTexts[2], lineStart, charsPerLine, 6, scrollY, 20);
                        scrollY += lineHeight + 1;
                        if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                            g.drawImage(arrowImage, 85, scrollY + 2 + 4, 20);
                            hasMoreContent = true;
                            break;
                        }
                        lineStart += charsPerLine;
                    }
                    if (scrollY + lineHeight + 6 < 208 - lineHeight - 6) {
                        if (lineStart > textLength) {
                            lineStart -= charsPerLine;
                        }
                        g.drawSubstring(rulesTexts[2], lineStart, textLength - lineStart, 6, scrollY, 20);
                        hasMoreContent = false;
                    }
                }
                break;

            case 2:
                // Controls
                g.setFont(largeFont);
                g.setColor(255, 255, 255);
                g.drawString("按键操作", 88, 4, 17);
                g.setFont(smallFont);
                g.setColor(255, 255, 255);
                g.drawLine(0, 34, 176, 34);

                scrollY = 4 + (lineHeight * 2 + 4);
                visibleItemCount = 0;

                // Draw control instructions
                for (int i = scrollOffset; i < controlTexts.length; i++) {
                    g.drawString(controlTexts[i], 11, scrollY, 20);
                    scrollY += lineHeight + 1;
                    ++visibleItemCount;
                    if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                        if (scrollOffset + visibleItemCount < controlTexts.length) {
                            g.drawImage(arrowImage, 85, scrollY + 2 + 4, 20);
                            hasMoreContent = true;
                        }
                        break;
                    }
                }
                break;
        }

        // Draw scroll arrows
        drawImageDirect(arrowImage, 10 + helpFrame / 2, 5, 20, DirectGraphics.ROTATE_270, g);
        drawImageDirect(arrowImage, 166 - helpFrame / 2, 5, 24, DirectGraphics.ROTATE_90, g);
        // Soft key labels sit just above the bottom edge, anchored TOP|LEFT (20) on the left and
        // TOP|RIGHT (24) on the right.
        g.drawString("确认", 22, 208 - lineHeight - 4, 20);
        g.drawString("返回", 154, 208 - lineHeight - 4, 24);
    }

    /**
     * Board first, then the HUD drawn over it.
     */
    public final void paintGame(Graphics g) {
        drawBoard(g);
        drawHud(g);
    }

    /**
     * Draws the brand image, a seven-line track between two end caps, and a white progress line
     * with a knob at its tip. Once loadProgress passes 80, which happens at the 26th of
     * loadImages' 29 steps (3 + 26 × 3 = 81), it draws nothing more.
     */
    public final void paintLoading(Graphics g) {
        if (loadProgress > 80) {
            return;
        }
        // Draw loading screen
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // The null check lets the screen draw without the brand image.
        if (brandImage != null) {
            g.drawImage(brandImage, 88, 99, 33);
        }
        drawImageDirect(sliderEnd, 4, 124, 20, DirectGraphics.FLIP_HORIZONTAL, g);
        g.drawImage(sliderEnd, 166, 124, 24);
        for (int i = 0; i < gradientColors.length; i++) {
            g.setColor(gradientColors[i]);
            g.drawLine(14, 124 + i, 158, 124 + i);
        }
        g.setColor(0xFFFFFF);
        // The line spans loadProgress pixels from x 14, and the knob is centered 2 pixels past its
        // end (anchor 3 is HCENTER|VCENTER).
        g.drawLine(14, 127, 14 + loadProgress, 127);
        g.drawImage(sliderKnob, 16 + loadProgress, 128, 3);
    }

    /**
     * Same layout as paintMainMenu with five rows 41 pixels apart, highlighted by pauseMenuIndex.
     */
    public final void paintPauseMenu(Graphics g) {
        g.setColor(200, 200, 200);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleImage, 0, 0, 20);
        g.drawImage(subtitleImage, 0, titleImage.getHeight(), 20);
        g.drawImage(cornerImage, 176, 208, 40);

        for (int i = 0; i < 5; i++) {
            if (pauseMenuIndex == i) {
                g.drawImage(menuCursor, 0, 10 + 41 * i + pauseMenuImages[i][1].getHeight() / 2, 6);
                g.drawImage(pauseMenuImages[i][1], menuOffsets[i] + menuCursor.getWidth(), 10 + 41 * i, 20);
            } else {
                g.drawImage(pauseMenuImages[i][0], menuOffsets[i], 10 + 41 * i, 20);
            }
        }
    }

    /**
     * Centers the entries of one about tab from scrollOffset down, with the same bottom limit and
     * hasMoreContent rule as the help list tab.
     */
    public final void paintAbout(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        hasMoreContent = false;

        g.setColor(0);
        g.setFont(smallFont);

        int scrollY = 0;

        g.setFont(largeFont);
        g.setColor(255, 255, 255);
        g.drawString("关于", 88, 4, 17);
        g.setFont(smallFont);
        g.setColor(255, 255, 255);
        g.drawLine(0, 34, 176, 34);

        // Text starts two lineHeight + 4 steps below y 4, the same place as on the help pages.
        scrollY = 4 + (lineHeight + 4);
        scrollY += (lineHeight + 4);

        visibleItemCount = 0;

        if (aboutTab == 0) {
            // More games
            for (int i = scrollOffset; i < moreGameTexts.length; ++i) {
                g.drawString(moreGameTexts[i], 88, scrollY, 17);
                scrollY += lineHeight + 1;
                ++visibleItemCount;
                if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                    if (scrollOffset + visibleItemCount < moreGameTexts.length) {
                        g.drawImage(arrowImage, 85, scrollY + 2, 20);
                        hasMoreContent = true;
                    }
                    break;
                }
            }
        } else if (aboutTab == 1) {
            // Credits
            for (int i = scrollOffset; i < creditLines.length; ++i) {
                g.drawString(creditLines[i], 88, scrollY, 17);
                scrollY += lineHeight + 1;
                ++visibleItemCount;
                if (scrollY + lineHeight + 6 > 208 - lineHeight - 6) {
                    if (scrollOffset + visibleItemCount < creditLines.length) {
                        g.drawImage(arrowImage, 85, scrollY + 2, 20);
                        hasMoreContent = true;
                    }
                    break;
                }
            }
        }

        drawImageDirect(arrowImage, 10 + aboutFrame / 2, 5, 20, DirectGraphics.ROTATE_270, g);
        drawImageDirect(arrowImage, 166 - aboutFrame / 2, 5, 24, DirectGraphics.ROTATE_90, g);
        g.drawString("确认", 22, 208 - lineHeight - 4, 20);
        g.drawString("返回", 154, 208 - lineHeight - 4, 24);
    }

    /**
     * Shows level - 1, so level 2, the first stage a new game plays, appears as 1.
     */
    public final void paintLevelStart(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setColor(255, 255, 255);
        g.drawString("第 " + (level - 1) + " 关", 88, 94, 33);
        g.drawString("按任意键开始", 88, 114, 17);
    }

    /**
     * Frames the first three options at y 30, 80 and 130 with their pending choices, and draws two
     * side previews from the same choices: a plain cell and tile on the left, and on the right the
     * cell with the selector and the tile moved 4 pixels left. The hand points at the current
     * option, or for the music row at x 58 (on) or 116 (off), under the matching label.
     */
    public final void paintOptions(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setFont(smallFont);
        g.setColor(255, 255, 255);

        g.drawImage(optionFrameImage, 88, 30, 3);
        g.drawImage(selectorImages[optionValues[0]], 88, 30, 3);
        g.drawImage(optionFrameImage, 88, 80, 3);
        g.drawImage(tileImages[optionValues[1]][0], 88, 80, 3);
        g.drawImage(optionFrameImage, 88, 130, 3);
        g.drawImage(cellImages[optionValues[2]][0], 88, 130, 3);

        g.drawImage(cellImages[optionValues[2]][0], 5, 70, 20);
        g.drawImage(tileImages[optionValues[1]][0], 5, 70, 20);
        g.drawImage(cellImages[optionValues[2]][0], 171, 70, 24);
        g.drawImage(selectorImages[optionValues[0]], 171, 70, 24);
        g.drawImage(tileImages[optionValues[1]][0], 167, 70, 24);

        g.drawString("正常", 5, 65, 36);
        g.drawString("选中", 171, 65, 40);
        g.drawString("音乐开", 58, 175, 33);
        g.drawString("音乐关", 116, 175, 33);

        // Option rows 0 to 2 are 50 pixels apart.
        if (optionIndex <= 2) {
            g.drawImage(handImages[0], 88, 30 + optionIndex * 50, 17);
        } else {
            g.drawImage(handImages[0], 58 * (optionValues[3] + 1), 170, 17);
        }

        g.drawString("确认", 11, 208 - lineHeight - 4, 20);
        g.drawString("返回", 165, 208 - lineHeight - 4, 24);
    }

    public final void paintGameFailed(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString("游戏失败！", 88, 104, 17);
    }

    public final void paintGameEnd(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString("游戏结束！", 88, 64, 17);
        g.drawString("SAMPLESOFT 荣誉出品", 88, 84, 17);
        g.drawString("www.samplesoft.example", 88, 104, 17);
        g.drawImage(brandImage, 88, 124, 17);
    }

    public final void updateMainMenu() {
        this.setRefreshRect(0, 0, 176, 208);
    }

    /**
     * Runs the key-repeat delay: a press sets repeatCounter to 1, seven ticks raise it to 8, and
     * from then on each tick scrolls one more step until the key is released. It also cycles
     * helpFrame through 0 to 9 and asks for a full-screen refresh.
     */
    public final void updateHelp() {
        if (repeatCounter > 0 && repeatCounter < 8) {
            repeatCounter++;
        } else if (repeatCounter >= 8) {
            scrollPage();
        }
        if (++helpFrame >= 10) {
            helpFrame = 0;
        }
        this.setRefreshRect(0, 0, 176, 208);
    }

    /**
     * One game tick in a fixed order: timer, level-clear check, removal countdown, combo
     * countdown. The clear check runs before the removal step, so a board emptied in this tick is
     * acted on in the next tick.
     */
    public final void updateGame() {
        // 16 ticks per unit of time: tickCounter runs 0 to 15 and wraps.
        if (++tickCounter == 16) {
            tickCounter = 0;
            timeLeft--;
            if (timeLeft <= 0) {
                // Running out of time switches scenario, but the rest of this tick still runs.
                gotoScenario(11);
            }
        }
        if (levelCleared) {
            levelCleared = false;
            // Clearing level 50 goes to scenario 14; any lower level moves up one and goes to
            // scenario 12.
            if (level == 50) {
                gotoScenario(14);
            } else {
                level++;
                gotoScenario(12);
            }
        }
        if (removeTimer > 0) {
            removeTimer--;
            // The removal happens in the same tick that the countdown reaches 0.
            if (removeTimer == 0) {
                pendingRemove = true;
            }
        }
        if (pendingRemove) {
            pendingRemove = false;
            removeMatchedTiles();
        }
        if (comboTimer > 0) {
            comboTimer--;
            // The combo ends after 35 ticks without another removal.
            if (comboTimer == 0) {
                comboCount = 0;
            }
        }
    }

    public final void updatePauseMenu() {
        this.setRefreshRect(0, 0, 176, 208);
    }

    public final void skipLogo() {
        gotoScenario(9);
    }

    /**
     * Loads images and music, fills the board from stage 0 with initLevel, then switches to
     * scenario 1; new games and continues load their own stage later.
     */
    public final void loadResources() {
        loadImages();
        initLevel(0);
        gotoScenario(1);
    }

    /**
     * Same repeat and frame cycle as updateHelp, except that scrollPage also runs while
     * repeatCounter is 0; after a release scrollDirection is -1, so that call changes nothing.
     */
    public final void updateAbout() {
        if (repeatCounter > 0 && repeatCounter < 8) {
            repeatCounter++;
        } else {
            scrollPage();
        }
        if (++aboutFrame >= 10) {
            aboutFrame = 0;
        }
        this.setRefreshRect(0, 0, 176, 208);
    }

    public final void updateSplash() {
        if (fadeCounter < 100) {
            fadeCounter++;
        }
        this.setRefreshRect(0, 0, 176, 208);
    }

    /**
     * Up and Down wrap menuIndex through the six rows, 0 up to 5 and 5 down to 0; the left soft
     * key and the select key run the highlighted row's action.
     */
    public final void mainMenuKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        // Left soft key acts as fire
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }

        switch (action) {
            case UP:
                if (selectingMode) {
                    itemSelected = !itemSelected;
                    return;
                }

                if (menuIndex >= 0) {
                    menuIndex = (menuIndex == 0) ? 5 : (menuIndex - 1);
                    this.setRefreshRect(0, 0, 176, 208);
                }
                return;

            case DOWN:
                if (selectingMode) {
                    itemSelected = !itemSelected;
                    return;
                }

                if (menuIndex <= 5) {
                    menuIndex = (menuIndex == 5) ? 0 : (menuIndex + 1);
                    this.setRefreshRect(0, 0, 176, 208);
                }
                return;

            case FIRE:
                fadeCounter = 0;
                activateMainItem();
                return;
        }
    }

    public final void leaveGameFailed() {
        gotoScenario(1);
    }

    public final void leaveGameEnd() {
        gotoScenario(1);
    }

    /**
     * The first call keeps the logo for one more tick with fadeCounter at 10; every later call
     * resets the counter and goes to scenario 9, as skipLogo does.
     */
    public final void updateLogo() {
        if (firstLaunch) {
            firstLaunch = false;
            fadeCounter = 10;
            this.setRefreshRect(0, 0, 176, 208);
        } else {
            fadeCounter = 0;
            gotoScenario(9);
        }
    }

    /**
     * Asks tryUnlockLevel first; a refused level hands control to the midlet's screen 1 and leaves
     * the board as it was. Otherwise the level is saved before its board is built.
     */
    public final void startNextLevel() {
        if (!tryUnlockLevel(level)) {
            super.midlet.switchScreen(1);
            return;
        }
        saveProgress();
        initLevel(level);
        gotoScenario(3);
    }

    /**
     * Up and Down wrap pauseMenuIndex through the five rows and the right soft key does nothing
     * here. Unlike the main menu it requests no refresh; updatePauseMenu does that each tick.
     */
    public final void pauseMenuKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        // Left soft key acts as fire, right soft key is ignored
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        } else if (keyCode == KEY_SOFTKEY2) {
            return;
        }

        switch (action) {
            case UP:
                if (pauseMenuIndex >= 0) {
                    pauseMenuIndex = (pauseMenuIndex == 0) ? 4 : (pauseMenuIndex - 1);
                    return;
                }
                return;

            case DOWN:
                if (pauseMenuIndex <= 5) {
                    pauseMenuIndex = (pauseMenuIndex == 4) ? 0 : (pauseMenuIndex + 1);
                    return;
                }
                return;

            case FIRE:
                fadeCounter = 0;
                activatePauseItem();
                return;
        }
    }

    /**
     * Runs the case that mainMenuActions maps the highlighted row to.
     */
    private void activateMainItem() {
        switch (mainMenuActions[menuIndex]) {
            // New game: restart from level 2 with a fresh board.
            case 0:
                level = 2;
                initLevel(level);
                gotoScenario(3);
                break;

            // Continue: loadProgress builds the board for the saved level, or for level 2 when
            // nothing is saved.
            case 1:
                loadProgress();
                gotoScenario(3);
                break;

            // Opens scenario 2 at the top of its scroll, marked as not opened from the pause menu.
            case 2:
                scrollOffset = 0;
                fromPause = false;
                gotoScenario(2);
                break;

            // The music option is preset from the player's actual state: 0 while it is playing, 1
            // otherwise, including when there is no player.
            case 3:
                fromPause = false;
                if (super.player != null && super.player.getState() == Player.STARTED) {
                    optionValues[3] = 0;
                } else {
                    optionValues[3] = 1;
                }
                gotoScenario(15);
                break;

            case 4:
                scrollOffset = 0;
                gotoScenario(10);
                break;

            case 5:
                gotoScenario(7);
                break;
        }
    }

    /**
     * Cases 1 and 2 set fromPause so that help and options return to scenario 5 rather than
     * scenario 1.
     */
    private void activatePauseItem() {
        switch (pauseMenuActions[pauseMenuIndex]) {
            case 0:
                gotoScenario(3);
                break;

            case 1:
                fromPause = true;
                gotoScenario(2);
                break;

            case 2:
                fromPause = true;
                if (super.player != null && super.player.getState() == Player.STARTED) {
                    optionValues[3] = 0;
                } else {
                    optionValues[3] = 1;
                }
                gotoScenario(15);
                break;

            case 3:
                gotoScenario(1);
                break;

            case 4:
                gotoScenario(7);
                break;
        }
    }

    /**
     * The soft keys are checked first, the 1 and 3 keys fire the magnifier and the shuffle, and
     * the same key is then still matched against game actions for cursor moves and selection.
     */
    public final void gameKeyPressed(int keyCode) {
        // Right soft key is ignored, left soft key opens the pause menu
        if (keyCode == KEY_SOFTKEY2) {
            return;
        }

        if (keyCode == KEY_SOFTKEY1) {
            gotoScenario(5);
            return;
        }

        if (keyCode == KEY_NUM1) {
            useMagnifier();
        } else if (keyCode == KEY_NUM3) {
            shuffleBoard();
        }

        switch (getGameAction(keyCode)) {
            case UP:
                // Up from row 0 wraps to row 5; the other three directions wrap the same way.
                --cursorRow;
                if (cursorRow < 0) {
                    cursorRow = 5;
                }
                return;

            case LEFT:
                --cursorCol;
                if (cursorCol < 0) {
                    cursorCol = 5;
                }
                return;

            case RIGHT:
                ++cursorCol;
                if (cursorCol >= 6) {
                    cursorCol = 0;
                }
                return;

            case DOWN:
                ++cursorRow;
                if (cursorRow >= 6) {
                    cursorRow = 0;
                }
                return;

            case FIRE:
                // The pressed-hand image stays until gameKeyReleased resets handState.
                handState = 1;
                selectCell();
                return;
        }
    }

    /**
     * Either soft key or select leaves the help pages, to scenario 5 when opened from the pause
     * menu and scenario 1 otherwise. Up and Down scroll one step at once and arm the repeat; Left
     * and Right change tab, wrapping among the three, and restart at its top.
     */
    public final void helpKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        if (keyCode == KEY_SOFTKEY2 || keyCode == KEY_SOFTKEY1 || action == FIRE) {
            scrollDirection = -1;
            if (fromPause) {
                gotoScenario(5);
            } else {
                gotoScenario(1);
            }
            return;
        }

        switch (action) {
            case UP:
                scrollDirection = 1;
                scrollPage();
                break;

            case DOWN:
                scrollDirection = 2;
                scrollPage();
                break;

            case LEFT:
                scrollOffset = 0;
                if (helpTab == 0) {
                    helpTab = 2;
                } else {
                    helpTab = helpTab - 1;
                }
                break;

            case RIGHT:
                scrollOffset = 0;
                helpTab = (helpTab + 1) % 3;
                break;
        }
        // Restarts the repeat delay that updateHelp runs; helpKeyReleased sets it back to 0.
        repeatCounter = 1;
    }

    /**
     * Moves scrollOffset by one in the held direction. Up stops at 0; Down needs hasMoreContent
     * from the latest paint, so a page cannot scroll past its last line.
     */
    private void scrollPage() {
        if (scrollDirection == 1) {
            if (scrollOffset > 0) {
                scrollOffset--;
                this.setRefreshRect(0, 0, 176, 208);
            }
        } else if (scrollDirection == 2) {
            if (hasMoreContent) {
                scrollOffset++;
                this.setRefreshRect(0, 0, 176, 208);
            }
        }
    }

    /**
     * Up and Down move among four options with wrap-around; Left and Right cycle the current value
     * within its range (3 selector looks, 5 tile sets, 5 cell looks, 2 music states). Nothing
     * takes effect until the left soft key or select copies the values into the live style fields
     * and starts or stops the player.
     */
    public final void optionsKeyPressed(int keyCode) {
        int action;

        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        } else {
            action = getGameAction(keyCode);
        }

        if (keyCode == KEY_SOFTKEY2) {
            // Back key
            if (fromPause) {
                gotoScenario(5);
            } else {
                gotoScenario(1);
            }
        }

        switch (action) {
            case UP:
                optionIndex = optionIndex - 1;
                if (optionIndex < 0) {
                    optionIndex = 3;
                }
                return;

            case DOWN:
                optionIndex = optionIndex + 1;
                if (optionIndex > 3) {
                    optionIndex = 0;
                }
                return;

            case LEFT:
                switch (optionIndex) {
                    case 0:
                        // Left lowers the current option's value, wrapping from 0 to the top of
                        // its range; Right below wraps the other way.
                        optionValues[0] = optionValues[0] - 1;
                        if (optionValues[0] < 0) {
                            optionValues[0] = 2;
                        }
                        break;
                    case 1:
                        optionValues[1] = optionValues[1] - 1;
                        if (optionValues[1] < 0) {
                            optionValues[1] = 4;
                        }
                        break;
                    case 2:
                        optionValues[2] = optionValues[2] - 1;
                        if (optionValues[2] < 0) {
                            optionValues[2] = 4;
                        }
                        break;
                    case 3:
                        optionValues[3] = optionValues[3] - 1;
                        if (optionValues[3] < 0) {
                            optionValues[3] = 1;
                        }
                        break;
                }
                return;

            case RIGHT:
                switch (optionIndex) {
                    case 0:
                        optionValues[0] = optionValues[0] + 1;
                        if (optionValues[0] >= 3) {
                            optionValues[0] = 0;
                        }
                        break;
                    case 1:
                        optionValues[1] = optionValues[1] + 1;
                        if (optionValues[1] >= 5) {
                            optionValues[1] = 0;
                        }
                        break;
                    case 2:
                        optionValues[2] = optionValues[2] + 1;
                        if (optionValues[2] >= 5) {
                            optionValues[2] = 0;
                        }
                        break;
                    case 3:
                        optionValues[3] = optionValues[3] + 1;
                        if (optionValues[3] >= 2) {
                            optionValues[3] = 0;
                        }
                        break;
                }
                return;

            case FIRE:
                // Apply settings
                cursorStyle = optionValues[0];
                tileStyle = optionValues[1];
                cellStyle = optionValues[2];
                // A null player, or a failing start or stop, ends in the empty catch, so the
                // styles still apply and the screen is still left.
                if (optionValues[3] == 0) {
                    // Play music
                    try {
                        if (super.player.getState() != Player.STARTED) {
                            super.player.start();
                        }
                    } catch (Exception e) {
                    }
                } else if (optionValues[3] == 1) {
                    // Stop music
                    try {
                        if (super.player.getState() == Player.STARTED) {
                            super.player.stop();
                        }
                    } catch (Exception e) {
                    }
                }

                if (fromPause) {
                    gotoScenario(5);
                } else {
                    gotoScenario(1);
                }
                return;
        }
    }

    /**
     * Both soft keys act as select and go back to scenario 1; Left and Right each toggle between
     * the two about tabs and restart at the top.
     */
    public final void aboutKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        } else if (keyCode == KEY_SOFTKEY2) {
            action = FIRE;
            scrollDirection = -1;
        }

        switch (action) {
            case UP:
                scrollDirection = 1;
                scrollPage();
                break;

            case LEFT:
                scrollOffset = 0;
                aboutTab = 1 - aboutTab;
                this.setRefreshRect(0, 0, 176, 208);
                break;

            case RIGHT:
                scrollOffset = 0;
                aboutTab = 1 - aboutTab;
                this.setRefreshRect(0, 0, 176, 208);
                break;

            case DOWN:
                scrollDirection = 2;
                scrollPage();
                break;

            case FIRE:
                // Back to main menu
                scrollDirection = -1;
                gotoScenario(1);
                break;
        }

        repeatCounter = 1;
    }

    public final void gameKeyReleased(int keyCode) {
        // Any key release drops the pressed-hand image.
        handState = 0;
    }

    /**
     * Stops the repeat: with repeatCounter 0 and scrollDirection -1, updateHelp does not scroll.
     */
    public final void helpKeyReleased() {
        repeatCounter = 0;
        scrollDirection = -1;
    }

    public final void aboutKeyReleased() {
        repeatCounter = 0;
        scrollDirection = -1;
    }

    /**
     * Cells are drawn row by row with their bottom-right corner at (50 + 20·col, 80 + 20·row),
     * since anchor 40 is BOTTOM|RIGHT, and each layer lifts the top 4 pixels up and left. Example:
     * a stack of 3 at row 0, column 0 puts the base at (50, 80), any selector at (42, 72) and the
     * tile at (38, 68). Selectors are drawn before the tile, so the tile covers part of them.
     */
    private void drawBoard(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);

        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // Only cells with a tile are drawn; an empty cell shows just the background.
                if (topTileValue[row][col] > 0) {
                    // Draw cell
                    g.drawImage(cellImages[cellStyle][stackDepth[row][col] - 1],
                            50 + col * 20, 80 + row * 20, 40);

                    // Draw selector at cursor
                    if (row == cursorRow && col == cursorCol) {
                        g.drawImage(selectorImages[cursorStyle],
                                50 + col * 20 - 4 * (stackDepth[row][col] - 1),
                                80 + row * 20 - 4 * (stackDepth[row][col] - 1), 40);
                    }

                    // Draw selector on selected cell
                    if (selectState == 1 && row == selRow && col == selCol) {
                        g.drawImage(selectorImages[cursorStyle],
                                50 + col * 20 - 4 * (stackDepth[row][col] - 1),
                                80 + row * 20 - 4 * (stackDepth[row][col] - 1), 40);
                    }

                    // Draw tile
                    g.drawImage(tileImages[tileStyle][topTileValue[row][col] - 1],
                            50 + col * 20 - 4 * stackDepth[row][col],
                            80 + row * 20 - 4 * stackDepth[row][col], 40);
                }
            }
        }

        // Flash matched cells
        if (removeTimer > 0 && removeTimer % 6 < 3) {
            g.drawImage(matchImage,
                    50 + matchCol1 * 20 - 4 * (stackDepth[matchRow1][matchCol1] - 1),
                    80 + matchRow1 * 20 - 4 * (stackDepth[matchRow1][matchCol1] - 1), 40);
            g.drawImage(matchImage,
                    50 + matchCol2 * 20 - 4 * (stackDepth[matchRow2][matchCol2] - 1),
                    80 + matchRow2 * 20 - 4 * (stackDepth[matchRow2][matchCol2] - 1), 40);
        }

        // Draw hand cursor
        g.drawImage(handImages[handState],
                50 + cursorCol * 20 - 4 * (stackDepth[cursorRow][cursorCol] - 1),
                90 + cursorRow * 20 - 4 * (stackDepth[cursorRow][cursorCol] - 1), 40);
    }

    /**
     * Top bar: magnifier count at the left, shuffle count at the right, and the two timer digits
     * meeting around x 88, tens anchored TOP|RIGHT at 85 and units TOP|LEFT at 91.
     */
    private void drawHud(Graphics g) {
        // Draw magnifier count
        g.drawImage(hudLeftImage, 5, 5, 20);
        if (magnifierCount >= 10) {
            g.drawImage(digitImages[magnifierCount / 10], 15, 5, 20);
        }
        g.drawImage(digitImages[magnifierCount % 10], 30, 5, 20);

        // Draw shuffles count
        g.drawImage(hudRightImage, 136, 5, 20);
        if (magnifierCount >= 10) {
            g.drawImage(digitImages[shuffleCount / 10], 146, 5, 20);
        }
        g.drawImage(digitImages[shuffleCount % 10], 161, 5, 20);

        // Draw timer
        g.drawImage(digitImages[timeLeft / 10], 85, 5, 24);
        g.drawImage(digitImages[timeLeft % 10], 91, 5, 20);

        // Draw HUD border
        g.setColor(255, 255, 255);
        g.drawLine(0, 35, 176, 35);

        // Draw menu button
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawString("菜单", 10, 198, 36);
    }

    /**
     * Rebuilds topTileValue and stackDepth from cellStacks: the top value comes from the highest
     * filled layer and the depth counts filled layers. Example: layers {5, 9, 0, 0, 0} give top 9
     * and depth 2.
     */
    private void recountTiles() {
        // Reset counts
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                topTileValue[row][col] = 0;
                stackDepth[row][col] = 0;
            }
        }

        // Count tiles in each cell
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                for (int layer = 0; layer < 5; layer++) {
                    if (cellStacks[row][col][layer] > 0) {
                        topTileValue[row][col] = cellStacks[row][col][layer];
                        stackDepth[row][col]++;
                    }
                }
            }
        }
    }

    /**
     * Sets levelCleared only when no layer of any cell holds a tile; the first tile found ends the
     * scan. updateGame reads the flag on its next tick.
     */
    private void checkBoardEmpty() {
        levelCleared = true;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                for (int layer = 0; layer < 5; layer++) {
                    if (cellStacks[row][col][layer] > 0) {
                        levelCleared = false;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Two-step selection. selectState 0 means nothing is chosen, and 1 means selRow/selCol hold
     * the first tile. A second free tile with the same face starts the removal, and a free tile
     * with a different face takes over the selection. Picking the selected cell again, or a tile
     * that is flashing, does nothing.
     */
    private void selectCell() {
        if (selectState == 0) {
            // No cell selected yet
            if (topTileValue[cursorRow][cursorCol] > 0 && !isFlashing(cursorRow, cursorCol)) {
                // Free-tile test: the top tile sits at layer stackDepth - 1 and is free in an edge
                // column or when either neighbour in its row has no tile on that same layer.
                // Example: a stack of depth 2 at column 3 checks layer 1 of columns 2 and 4. The
                // edge checks come first, so columns -1 and 6 are never indexed.
                if (cursorCol == 0 || cursorCol == 5
                        || cellStacks[cursorRow][cursorCol - 1][stackDepth[cursorRow][cursorCol] - 1] <= 0
                        || cellStacks[cursorRow][cursorCol + 1][stackDepth[cursorRow][cursorCol] - 1] <= 0) {
                    selRow = cursorRow;
                    selCol = cursorCol;
                    selectState = 1;
                }
            }
        } else if (selectState == 1
                && topTileValue[cursorRow][cursorCol] > 0
                && (cursorCol == 0 || cursorCol == 5
                || cellStacks[cursorRow][cursorCol - 1][stackDepth[cursorRow][cursorCol] - 1] <= 0
                || cellStacks[cursorRow][cursorCol + 1][stackDepth[cursorRow][cursorCol] - 1] <= 0)
                && (cursorRow != selRow || cursorCol != selCol)
                && !isFlashing(cursorRow, cursorCol)) {
            // Try to match with another cell
            pairRow = cursorRow;
            pairCol = cursorCol;
            // Same face: the pair becomes the tracked match, flashes for 10 ticks and clears the
            // selection.
            if (topTileValue[selRow][selCol] == topTileValue[pairRow][pairCol]) {
                // Only one pair can be tracked, so a pair still flashing is removed at once before
                // its fields are overwritten.
                if (removeTimer > 0) {
                    removeTimer = 0;
                    pendingRemove = false;
                    removeMatchedTiles();
                }
                matchRow1 = selRow;
                matchCol1 = selCol;
                matchRow2 = pairRow;
                matchCol2 = pairCol;
                removeTimer = 10;
                selectState = 0;
            } else {
                // Different face: the newly picked tile becomes the selection.
                selRow = pairRow;
                selCol = pairCol;
            }
        }
    }

    /**
     * A tile of the pair that is flashing is already taken: its removal clears the top of its
     * cell.
     */
    private boolean isFlashing(int row, int col) {
        return removeTimer > 0 && (row == matchRow1 && col == matchCol1 || row == matchRow2 && col == matchCol2);
    }

    /**
     * Clears the top layer of both tracked cells, rebuilds the derived arrays, checks for a
     * cleared board, then rewards the move. Both cells still hold those tops when it runs, because
     * isFlashing keeps flashing tiles out of new selections and shuffleBoard removes a flashing
     * pair before moving tiles.
     */
    private void removeMatchedTiles() {
        // Remove top tiles from both matched cells
        cellStacks[matchRow1][matchCol1][stackDepth[matchRow1][matchCol1] - 1] = 0;
        cellStacks[matchRow2][matchCol2][stackDepth[matchRow2][matchCol2] - 1] = 0;

        recountTiles();
        checkBoardEmpty();
        // Each removal restarts the 35-tick combo window and raises comboCount by one. updateGame
        // drops comboCount back to 0 when the window runs out.
        comboTimer = 35;
        comboCount++;

        // Bonus time
        timeLeft += 2;
        if (timeLeft > 99) {
            timeLeft = 99;
        }

        // Random bonus items
        if (Math.abs(random.nextInt()) % 10 < comboCount) {
            if (magnifierCount < 9) {
                magnifierCount++;
            }
        }
        if (Math.abs(random.nextInt()) % 20 < comboCount) {
            if (shuffleCount < 9) {
                shuffleCount++;
            }
        }
    }

    /**
     * Finds a removable pair and starts its flash as if the player had matched it. Does nothing
     * with no magnifiers left or while a pair is flashing, so no earlier pair needs finishing. The
     * scan takes free tiles in row-major order and looks for any other free tile with the same
     * face; the first such pair wins, free tiles without a partner are passed over, and finding
     * nothing spends no magnifier.
     */
    private void useMagnifier() {
        if (magnifierCount <= 0 || removeTimer > 0) {
            return;
        }

        int row1 = 0, col1 = 0, row2 = 0, col2 = 0;
        boolean found = false;

        // Find first matching pair
        for (int r = 0; r < 6 && !found; r++) {
            for (int c = 0; c < 6 && !found; c++) {
                if (topTileValue[r][c] > 0
                        && (c == 0 || c == 5
                        || cellStacks[r][c - 1][stackDepth[r][c] - 1] <= 0
                        || cellStacks[r][c + 1][stackDepth[r][c] - 1] <= 0)) {
                    row1 = r;
                    col1 = c;
                    for (int r2 = 0; r2 < 6 && !found; r2++) {
                        for (int c2 = 0; c2 < 6; c2++) {
                            if (topTileValue[r2][c2] == topTileValue[row1][col1]
                                    && (r2 != row1 || c2 != col1)
                                    && (c2 == 0 || c2 == 5
                                    || cellStacks[r2][c2 - 1][stackDepth[r2][c2] - 1] <= 0
                                    || cellStacks[r2][c2 + 1][stackDepth[r2][c2] - 1] <= 0)) {
                                row2 = r2;
                                col2 = c2;
                                found = true;
                                // The break leaves the column loop; the row loops stop through
                                // their !found tests.
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (found) {
            matchRow1 = row1;
            matchCol1 = col1;
            matchRow2 = row2;
            matchCol2 = col2;
            removeTimer = 10;
            // A selected tile that the hint takes is no longer chosen.
            if (selectState == 1 && isFlashing(selRow, selCol)) {
                selectState = 0;
            }
            // Starting at -1 makes the removal's increment land on 0, so a hinted pair gets no
            // bonus chance and starts a fresh combo.
            comboCount = -1;
            magnifierCount--;
        }
    }

    /**
     * Keeps the shape of the board and moves the faces: each tile goes to a randomly started
     * search for an occupied slot not yet refilled, so stacks keep their heights and each slot
     * receives at most one face. Uses up one shuffle only when one is left.
     */
    private void shuffleBoard() {
        if (shuffleCount <= 0) {
            return;
        }
        shuffleCount--;
        // A pair still flashing is removed first, because its removal clears the top of its cells
        // whatever faces the shuffle moves there.
        if (removeTimer > 0) {
            removeTimer = 0;
            pendingRemove = false;
            removeMatchedTiles();
        }

        // Starts all zero, so a slot reads 0 until this pass refills it; that is what lets each
        // target be filled only once.
        int[][][] newCells = new int[6][6][5];
        int totalTiles = 0;

        // Count total tiles
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                for (int h = 0; h < 5; h++) {
                    if (cellStacks[r][c][h] > 0) {
                        totalTiles++;
                    }
                }
            }
        }

        // Redistribute tiles
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                for (int h = 0; h < 5; h++) {
                    if (cellStacks[r][c][h] > 0) {
                        int newRow = Math.abs(random.nextInt()) % 6;
                        int newCol = Math.abs(random.nextInt()) % 6;
                        int newHeight = Math.abs(random.nextInt()) % 5;

                        // Find an occupied slot not yet refilled
                        for (int attempt = 0; attempt < 180; attempt++) {
                            if (cellStacks[newRow][newCol][newHeight] > 0
                                    && newCells[newRow][newCol][newHeight] <= 0
                                    && (totalTiles <= 1 || newRow != r || newCol != c || newHeight != h)
                                    && (totalTiles != 4 || cellStacks[r][c][h] != newCells[newRow][newCol][newHeight])) {
                                newCells[newRow][newCol][newHeight] = cellStacks[r][c][h];
                                totalTiles--;
                                break;
                            }

                            newCol++;
                            if (newCol >= 6) {
                                newCol = 0;
                                newRow++;
                                if (newRow >= 6) {
                                    newRow = 0;
                                    newHeight++;
                                    if (newHeight >= 5) {
                                        newHeight = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The new array replaces the board, and recountTiles rebuilds the derived arrays from it.
        cellStacks = newCells;
        recountTiles();
    }

    /**
     * Builds the board for the given stage and resets the timer to 99, the cursor to the top-left,
     * the selection, and both item stocks to 5.
     */
    private void initLevel(int lvl) {
        loadStage(lvl);
        recountTiles();
        timeLeft = 99;
        selectState = 0;
        cursorRow = 0;
        cursorCol = 0;
        magnifierCount = 5;
        shuffleCount = 5;
    }

    /**
     * Stores level as a 4-byte int in record 1, replacing it when the store already has a record
     * and adding the first record otherwise; in RMS a store's first record gets id 1. Any failure
     * is ignored and nothing is saved.
     */
    private void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(level);
            dos.close();

            byte[] data = baos.toByteArray();
            // The true argument creates the store when it is missing.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the board for the saved level, or for level 2 when the store is empty. An exception,
     * such as a record too short for readInt, is ignored and leaves whatever was already built.
     */
    private void loadProgress() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            if (recordStore.getNumRecords() > 0) {
                byte[] data = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                int savedLevel = dis.readInt();
                // initLevel runs before level is set, so the board is built straight from the
                // saved stage number.
                initLevel(savedLevel);
                level = savedLevel;
            } else {
                initLevel(2);
                level = 2;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout of stage stageNum, then gives its tiles faces. Each stage takes 30 bytes,
     * one per row for each of the 5 layers, so stage 2 starts after 30 bytes; in each byte the low
     * six bits are the columns, bit 5 for column 0. Example: a row byte with bits 101001 fills
     * columns 0, 2 and 5.
     */
    private void loadStage(int stageNum) {
        int tileCount = 0;
        // Index i is a face token; all start taken, and only the first tileCount are freed below.
        boolean[] used = new boolean[180];

        for (int i = 0; i < used.length; i++) {
            used[i] = true;
        }

        // Read stage data
        try {
            stageStream = new DataInputStream(getClass().getResourceAsStream("/stage"));
        } catch (Exception e) {
        }

        try {
            stageStream.skipBytes((stageNum - 1) * 6 * 5);
            for (int layer = 0; layer < 5; layer++) {
                for (int row = 0; row < 6; row++) {
                    byte rowData = stageStream.readByte();
                    for (int col = 0; col < 6; col++) {
                        int value = (rowData >> (5 - col)) & 1;
                        cellStacks[row][col][layer] = value;
                        if (value > 0) {
                            tileCount++;
                        }
                    }
                }
            }
            stageStream.close();
        } catch (Exception e) {
        }

        // Assign random tile values
        for (int i = 0; i < tileCount; i++) {
            used[i] = false;
        }

        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                for (int layer = 0; layer < 5; layer++) {
                    if (cellStacks[row][col][layer] > 0) {
                        // A random start probes forward to the next free token, wrapping to 0
                        // after 127; with no tiles this modulo is never reached.
                        int randomIdx = Math.abs(random.nextInt()) % tileCount;
                        while (true) {
                            if (!used[randomIdx]) {
                                cellStacks[row][col][layer] = (randomIdx / 4) % 32 + 1;
                                used[randomIdx] = true;
                                break;
                            }
                            randomIdx++;
                            if (randomIdx >= 128) {
                                randomIdx = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses a level when lvl - 7 is 0 or a positive multiple of saveInterval; otherwise writes
     * lvl into record 1 of the try_times_2 store and returns true. Example with saveInterval 5:
     * levels 7, 12 and 17 are refused, 8 to 11 pass. Levels below 7 never reach the modulo, and
     * any exception gives false.
     */
    private boolean tryUnlockLevel(int lvl) {
        System.out.println("use=" + lvl);
        boolean success = false;
        try {
            if (lvl - 1 - 6 >= 0 && (lvl - 1 - 6) % saveInterval == 0) {
                success = false;
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(lvl);
                dos.close();
                byte[] data = baos.toByteArray();
                recordStore = RecordStore.openRecordStore("try_times_2", true);

                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Same as startNextLevel without the tryUnlockLevel check: saves the level, builds its board
     * and switches to scenario 3.
     */
    public final void resumeNextLevel() {
        saveProgress();
        initLevel(level);
        gotoScenario(3);
    }
}
