/*
 * Runs a tower-defence game on a 240x320 canvas as a screen state machine. run() ticks four frame
 * timers about every 58 ms and requests repaints, and paint() both draws and advances the logic of
 * the screen held in gameState. Screens 20 to 24 are loading screens that call a step method once
 * per frame, raising loadStep and drawing a progress bar, so assets load a few at a time between
 * the logo, menus, stage select and the game screen. On the game screen, inState takes each wave
 * through a banner, a timed build phase, enemy spawning and clearing, with build, upgrade, pause
 * and result panels layered over the map. Key callbacks only set flags in keyStates, which
 * consumeKey reads and clears during paint, so each press acts once. Stage progress and the
 * tutorial flag are kept in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameConfig, Runnable {
	private TDMID midlet;
	/**
	 * Flipped by three presses of the # key on the game screen; while set, paint prints the
	 * in-game substate on screen and the cheat keys are read.
	 */
	static boolean debug = false;
	/**
	 * Counts # presses toward the debug toggle and goes back to 0 after each toggle.
	 */
	private static byte debugTapCount = 0;
	/**
	 * Index 0 is set by any mapped key; indices 1 to 10 are the actions from keyToAction (1 up, 2
	 * down, 3 left, 4 right, 5 centre, 6 and 7 the confirm and back keys as the screens use them,
	 * 8 the # key, 9 the * key, 10 the 0 key).
	 */
	private static boolean[] keyStates;
	/**
	 * Current screen. The constructor switches it to the logo screen 0 right away, so the initial
	 * 20 only ends up in prevState.
	 */
	private static int gameState = 20;
	/**
	 * Main-menu entry in focus; run() and the closing menu animation copy it from menuOrder[0].
	 */
	private static int menuIndex = 0;
	/**
	 * Screen active before the last setScreen call; dialogs and the pause screen return to it.
	 */
	private static int prevState = 0;
	// prevState as it was when the canvas was hidden, given back on resume.
	private static int pausedPrevState = 0;
	/**
	 * Start of the current frame, used by run() to sleep only for the rest of the 58 ms frame.
	 */
	private static long frameStartTime = 0L;
	/**
	 * Step counter of the loading screens; setScreen resets it to 0 on entering any state of 20 or
	 * more, and each step method raises it by one per frame.
	 */
	private static int loadStep = 0;
	private static Image imgMusic;
	private static Image imgMusicWord;
	private static Image imgCommandBg;
	private static Image imgCommand;
	private static Image imgWelBg;
	private static Image imgKeji;
	private static Image imgMenuBg;
	private static Image imgYun;
	private static Image imgPoint;
	private static Image[] mapImages;
	private static Image imgNum;
	private static Image imgShuzi;
	private static Image imgHp;
	private static Image imgLogo;
	private static Image imgLoading;
	private static Image imgKuang0;
	private static Image imgKuang1;
	private static Image imgWenkeji;
	private static Animation welSprite;
	private static Animation titleSprite;
	private static Animation nameSprite;
	static Animation slowSprite;
	private static Image imgSound;
	/**
	 * Frame counter shared by the welcome prompt blink in paint and by the every-third-frame
	 * animations of screens 1 and 3 in run().
	 */
	private static int blinkTimer = 0;
	/**
	 * 1 while sound is on and -1 while it is off; the sound settings page places its pointer by
	 * half the sound image's width times this value.
	 */
	private static int menuDir = 1;
	/**
	 * Indexed by menu id; column 0 is the image of the focused entry and column 1 the image for
	 * the entries shown above and below it.
	 */
	private static Image[][] menuImages;
	/**
	 * Rotating list of menu ids for the carousel; menuOrder[0] is the focused entry, the last one
	 * is drawn above it and menuOrder[1] below it.
	 */
	private static int[] menuOrder;
	private static Image imgNine;
	private static Image imgSuo;
	private static Animation guoguanSprite;
	private static Image imgSkill;
	private static Image imgJt;
	private static Image imgSj;
	private static Image imgNosj;
	private static Image imgJiantou;
	private static Image imgZhizhen;
	private static Image imgWenzi;
	private static Animation scoreSprite;
	private static Animation moneySprite;
	private static Animation clockSprite;
	private static Image imgGameInMenu0;
	private static Image imgGameInMenu1;
	private static Image imgGkLock;
	/**
	 * Bobbing offsets of the sound prompt art, cycled through 0, 1 and 2 by run() on screen 1.
	 */
	private int titleBobX;
	private int titleBobY;
	private static Animation[][][] actorSprites;
	static Animation explosionSprite;
	private static int menuCenterY = 230;
	/**
	 * Cloud positions for drawMenuScroll: scrollX1 is a left edge moving left, scrollX0 a right
	 * edge moving right.
	 */
	private int scrollX1;
	private int scrollX0;
	/**
	 * Y of the command bar on the sound and menu screens (cmdBgY) and of the bar on an open menu
	 * page (cmdBgY2); run() makes each oscillate by a few pixels.
	 */
	private static int cmdBgY;
	private static int cmdBgY2;
	/**
	 * Positions of the small pointer arrows: rowY1 and rowY2 bob around the carousel, rowX1 and
	 * rowX2 beside the page title of an open menu page.
	 */
	private int rowX1;
	private int rowX2;
	private int rowY1;
	private int rowY2;
	/**
	 * X of the scrolling menu name in the bottom bar; it restarts at 180 after the name has
	 * scrolled off or the carousel turns.
	 */
	private int titleScrollX;
	/**
	 * Scroll offset of the story text on screen 5; run() also advances it while a menu page is
	 * open, and changing page resets it.
	 */
	private int creditScroll;
	static int creditLines;
	/**
	 * True while a menu page is open; it stops the carousel from turning and switches run() to the
	 * page animations.
	 */
	private boolean menuLocked;
	/**
	 * Page shown within GameConfig.menuOptions[menuIndex]; it wraps in both directions.
	 */
	private int menuCursor;
	public static int currentStage = 0;
	private static int pendingKey = 0;
	static MapRenderer mapRenderer;
	/**
	 * Frame-count timers: 0 means stopped, 1 just started, and run() adds 1 per frame while one
	 * runs. Timer 0 times the logo, timer 1 the wave banner, timer 2 the build countdown and then
	 * enemy spawning, and timer 3 is started together with the coin warning.
	 */
	private static int[] timers = new int[4];
	/**
	 * Fifteen enemy slots per wave; the spawn index picks the slot, and isActive() tells which
	 * ones are in play.
	 */
	static Enemy[] enemies;
	/**
	 * Built towers in the order placed; sold towers stay in the vector for reuse, so each tower's
	 * index, which is its slot in the tower tables, stays the same within a level.
	 */
	private static Vector towers;
	static Image[] tower0Images;
	static Image tower1Image;
	static Image[][] tower1Images;
	static Image[] tower2Images;
	static Image[] tower3Images;
	static Image[] tower3EffectImages;
	static Image[] tower4Images;
	static Image[] tower5Images;
	static Image[] tower6Images;
	static Image[] tower7Images;
	static Image[] tower7EffectImages;
	static Image[] tower8Images;
	static Animation bulletSprite0;
	static Animation[] bulletSprites1;
	static Animation bulletSprite2;
	static Animation bulletSprite3;
	static Animation[] bulletSprites5;
	static Animation[] bulletSprites6;
	static Animation[] bulletSprites8;
	static Animation effectSprite8;
	static Animation effectSprite;
	static Animation selectSprite;
	private static Animation bloodSprite;
	private static Animation stageSprite;
	static Image imgLevelMark;
	/**
	 * Sky colours drawn as six horizontal strips, top to bottom, behind the menu and stage select.
	 */
	private static int[] bgColors = new int[]{
		0x0090FF, 0x00A2FF, 0x1DA7FF,
		0x41B6FF, 0x5FBDFF, 0x62C5FF,};
	private static Animation menuFrameSprite;
	/**
	 * Page panel state of the main menu: 0 carousel, 1 opening, 2 page shown, 3 closing.
	 */
	private static int menuState = 0;
	private static int helpTextY = 0;
	/**
	 * Highlighted row of the in-game pause menu, 0 to 4.
	 */
	private int subIndex = 0;
	/**
	 * Substate of game screen 4: 0 wave banner, 1 build countdown, 2 spawning, 3 waiting for the
	 * wave to clear, 4 build panel, 6 upgrade panel, 7 coin warning, 9 stage won, 10 stage lost,
	 * 11 pause.
	 */
	private static int inState = 0;
	/**
	 * Substate that setInState replaced, which returnToMap goes back to.
	 */
	private static int prevInState = 0;
	private static int coins = GameConfig.startCoins[currentStage];
	private static int points = GameConfig.startPoints[currentStage];
	/**
	 * Zero-based index of the current wave within GameConfig.enemyWaves[currentStage].
	 */
	static int waveIndexBase = 0;
	/**
	 * Remaining lives; the HUD draws exactly ten cells, so values above ten show as ten.
	 */
	private static int lives = 10;
	/**
	 * Packed wave counter: the hundreds count enemies spawned this wave and the last two digits
	 * count those still alive. A spawn adds 101 and a removal subtracts 1, so after three spawns
	 * and one kill it holds 302.
	 */
	private static int spawnCounter = 0;
	private static Animation hudSprite;
	private static Animation pauseSprite;
	private static Animation panelSprite;
	/**
	 * 0 until the tutorial has been completed; saved in and loaded from the TD1 record store.
	 */
	private static byte tutorialFlag = 0x00;
	private static int tutorialStep = 0;
	/**
	 * Set once the stage-1 flying-enemy warning has been dismissed; it is kept only in memory and
	 * never saved.
	 */
	private static byte tutorialWarned = 0x00;
	private static int cheatCounter = 0;
	/**
	 * Step counter and switch for the red damage flash drawn after the HUD; onEnemyEscaped starts
	 * it.
	 */
	private static int flashStep = 0;
	private static boolean flashing = false;
	/**
	 * Set when the build panel was opened on a sold tower's cell, so buying reuses that tower and
	 * its slot instead of adding one.
	 */
	private static boolean rebuildingTower = false;
	/**
	 * These four arrays act as parallel per-tower tables, indexed by the tower's slot in towers.
	 * towerCols holds the column and towerRows holds the row. towerOrder lists the slots sorted
	 * by row, and a -1 ends the list.
	 */
	private static int[] towerOrder = new int[50];
	private static int[] towerCols = new int[50];
	private static int[] towerRows = new int[50];
	/**
	 * 1 while the slot's tower stands and 2 after it has been sold.
	 */
	private static byte[] towerStates = new byte[50];
	/**
	 * Slot of the tower last found by findTowerAt; isSold and both panels act on it.
	 */
	private static int selectedIndex = 0;
	/**
	 * Cursor row of the upgrade panel: 0 upgrade, 1 sell, 2 a row with no action; it wraps through
	 * 0 to 2.
	 */
	private int menuCursorSub = 0;
	static Tower selectedTower;
	/**
	 * Scratch values for the build-panel preview: half the tower image height and the preview's
	 * centre y.
	 */
	private int upgradeTimer = 0;
	private int upgradeCursor = 0;
	/**
	 * Build-panel cursor for a locked tower: 0 confirms the unlock, 1 leaves it.
	 */
	private int unlockCursor = 0;
	/**
	 * Cleared after an unlock fails for lack of points, which shows the keji image until the
	 * selection moves.
	 */
	private boolean unlockAffordable = true;
	/**
	 * Tower type highlighted in the build panel's 3x3 grid, 0 to 8.
	 */
	private static int selectedTowerType = 0;
	/**
	 * Lock flag per tower type; resetLevel frees types 0 and 1 and locks the rest at the start of
	 * every stage.
	 */
	private static boolean[] towerLocked = new boolean[]{false, false, true, true, true, true, true, true, true};
	/**
	 * Build-phase time in 1024 ms units, recomputed each frame of substate 1.
	 */
	private static int buildElapsed = 0;
	/**
	 * This queue starts out holding 0..14, one entry per enemy slot. removeEnemy() shifts
	 * entries left to drop a removed enemy.
	 */
	static int[] queueOrder = new int[15];
	/**
	 * Full-screen ARGB buffer of semi-transparent red, built once on the logo screen and drawn
	 * with drawRGB for the damage flash.
	 */
	private static int[] fadeBuffer = null;
	/**
	 * Height of each letterbox bar on the story screen; it starts at 160, half the screen, and
	 * shrinks to the bar image height.
	 */
	private int fadeY = 160;
	/**
	 * Set while the canvas is hidden; run() then stops animating and ticking timers but keeps
	 * repainting.
	 */
	private boolean paused = false;
	/**
	 * Three MIDI tracks read fully into memory on the logo screen, so players are created from
	 * byte arrays.
	 */
	private static byte[][] musicData;
	private static int currentMusic = 0;
	private static int musicSel = 0;
	private static int[] musicPlays = new int[10];
	private static Player musicPlayer;
	/**
	 * Holds the dialog's question while the box slides in, then is reused as the yes/no cursor, 0
	 * meaning yes.
	 */
	private static int pendingState = 0;
	/**
	 * 0 while the dialog slides in; then 1 and 3 ask to exit, 2 to quit to the main menu and 4 to
	 * restart the stage.
	 */
	private static int dialogType = 0;
	/**
	 * Top of the dialog box, rising from 320 to 180.
	 */
	private static int dialogY = 0;
	/**
	 * -1 while the stage-select intro animation plays; afterwards the selected stage, 0 to
	 * unlockedStages - 1.
	 */
	private static int mapCursorSel = -1;
	/**
	 * Number of playable stages, 1 to 6; saved as one byte in the TD record store.
	 */
	private static int unlockedStages = 1;

    /**
     * The order below matters. initLayout() loads the logo that screen 0 draws, and timers[0]
     * = 1 starts the timer that screen 0 waits on before it loads anything else.
     */
    public GameCanvas(TDMID midlet) {
        this.midlet = midlet;
        // 初始化按键数组
        keyStates = new boolean[11];
        
        setFullScreenMode(true);
        
        mapImages = new Image[6];
        initLayout();
        // Slots for the three tracks that the logo screen loads.
        musicData = new byte[3][];
        // Starts the logo timer; screen 0 moves on once it reads 2000 ms.
        timers[0] = 1;
        // setScreen stores the initial 20 as prevState and leaves loadStep alone, because 0 is
        // below 20.
        setScreen(0);
        System.out.println("LEVEL_MAXROUND = " + GameConfig.maxRound);
    }

	/**
	 * A timer counts as running for any value above 0, including 1 right after a restart.
	 */
	static boolean isTimerRunning(int i) {
		if (timers[i] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each tick stands for one 58 ms frame and the value 1 means no time has passed, so a timer at
	 * 36 gives 35 * 58 = 2030 ms; a stopped timer gives -58.
	 */
	static int getTimerElapsed(int i) {
		return (timers[i] - 1) * 58;
	}

	/**
	 * A stopped timer returns false before its time is read, since its elapsed value would be
	 * negative.
	 */
	static boolean isTimerPast(int i, int j) {
		if (timers[i] == 0) {
			return false;
		}
		if (getTimerElapsed(i) >= j) {
			return true;
		}
		return false;
	}

    /**
     * Resets the menu positions and the carousel order. It runs at construction, when a menu page
     * is closed and when quitting to the main menu; because menuOrder is rebuilt, the carousel
     * returns to its first entry each time.
     */
    private void initLayout() {
        // 布局初始化
        int[] xs = {320, 80, 80, 120};
        int[] ys = {180, 170, 170, 170};
        menuCenterY = 230;
        scrollX1 = 240;
        scrollX0 = 0;
        // The bar image is still null on the first call from the constructor; screen 22 sets both
        // values after loading it.
        if (imgCommandBg != null) {
            cmdBgY = 320 - imgCommandBg.getHeight() + 2;
            cmdBgY2 = 320 - imgCommandBg.getHeight() + 2;
        }
        rowY1 = 198;
        rowY2 = 275;
        rowX1 = 60;
        rowX2 = 170;
        titleScrollX = 200;
        creditScroll = 0;
        menuCursor = 0;
        creditLines = 0;
        subIndex = 0;
        // Carousel order 0, 4, 3, 5; loadMenuAssets loads menu images only for these ids.
        menuOrder = new int[4];
        menuOrder[1] = 4;
        menuOrder[2] = 3;
        menuOrder[3] = 5;
        // loadImage keeps an existing logo and loads only while the field is null, as it is after
        // loadMenuAssets dropped it.
        imgLogo = loadImage(imgLogo, "logo");
    }

    /**
     * Draws the sky strips, two drifting clouds and the menu ground image, then moves the clouds
     * for the next frame. With six colours each strip is 320 / 6 = 53 pixels tall.
     */
    private void drawMenuScroll(Graphics g) {
        int stripWidth = 320 / bgColors.length;
        for (int i = 0; i < bgColors.length; i++) {
            fillRectClipped(g, bgColors[i], 0, i * stripWidth, 240, stripWidth);
        }
        g.setClip(0, 0, 240, 320);
        drawImageAt(g, imgYun, scrollX1, 0);
        // Anchor 24 is TOP | RIGHT, so scrollX0 is this cloud's right edge.
        g.drawImage(imgYun, scrollX0, 60, 24);
        drawImageAt(g, imgMenuBg, 0, 320 - imgMenuBg.getHeight());
        scrollX1 -= 5;
        scrollX0 += 8;
        // Each cloud restarts once it has moved fully off its side: the left-moving one at the
        // right edge, the right-moving one back at x 0.
        if (scrollX1 <= -imgYun.getWidth()) {
            scrollX1 = 240;
        }
        if (scrollX0 >= 240 + imgYun.getWidth()) {
            scrollX0 = 0;
        }
    }

	/**
	 * One step per frame of the restart loader, screen 24, reached from the pause menu's restart
	 * dialog. It rebuilds the level state but reuses the images and sprites already loaded, so it
	 * needs ten steps where loadLevelAssets needs thirty; step 5 does nothing but still moves the
	 * bar.
	 */
	private static void runLoadStep() {
		switch (loadStep) {
			case 0:
				resetLevel();
				break;
			case 1:
				enemies = new Enemy[15];
				break;
			case 2:
				// Empties the tower list so no tower from the last attempt stays on the map.
				towers.removeAllElements();
				towers = new Vector();
				break;
			case 3:
				mapRenderer.cursor = null;
				mapRenderer = null;
				// A new renderer on the current stage's map image, which loadLevelAssets already
				// loaded.
				mapRenderer = new MapRenderer(mapImages[currentStage], 40, 28);
				break;
			case 4:
				mapRenderer.loadMap(currentStage);
				mapRenderer.updateCamera();
				break;
			case 6:
				for (int i = 0; i < enemies.length; i++) {
					// Spawn cells are 64 pixels wide, and every enemy starts at the centre of the
					// spawn cell, so cell (2, 3) gives (160, 224).
					int px = (GameConfig.spawnPositions[currentStage][0] << 6) + 32;
					int py = (GameConfig.spawnPositions[currentStage][1] << 6) + 32;
					enemies[i] = new Enemy(px, py);
				}
				break;
			case 7:
				// Fresh tower tables, then every order entry set to -1 so no slot counts as used.
				towerOrder = new int[50];
				towerCols = new int[50];
				towerRows = new int[50];
				towerStates = new byte[50];
				clearTowerSlots();
				break;
			case 8:
				selectSprite.play(0);
				break;
			case 9:
				System.gc();
				break;
			case 10:
				// Restarts the banner timer; resetLevel already set inState to 0, so the game
				// screen opens on the wave banner.
				timers[1] = 1;
				setScreen(4);
				break;
		}
		loadStep++;
	}

	/**
	 * This draws the five rows of the pause menu. When sheet is 0, it draws all rows from the plain
	 * sheet. Otherwise it draws the row at subIndex again from the highlighted sheet. Row 2 is the
	 * sound row: only its left half and one 16-pixel on/off cell, chosen by musicSel, are
	 * highlighted.
	 */
	private void drawPauseMenu(Graphics g, int sheet, int centerX, int centerY) {
		// Each row is one fifth of the sheet. The sheet is drawn centred at (120, 160 + 2i) and
		// clipped to row i's band, which spaces the rows 2 pixels apart; with a sheet 100 pixels
		// tall, row 1 is clipped to y 132 to 151 and shows sheet rows 20 to 39.
		int height = imgGameInMenu0.getHeight();
		int width = imgGameInMenu0.getWidth();
		if (sheet == 0) {
			for (int i = 0; i < 5; i++) {
				drawImageRegion(g, imgGameInMenu0, 120 - width / 2, 160 - height
						/ 2 + (height / 5 + 2) * i, width, height / 5, 120,
						160 + i * 2, 3);
			}
		} else {
			if (subIndex == 2) {
				drawImageRegion(g, imgGameInMenu1, 120 - width / 2, 160
						- height / 2 + (height / 5 + 2) * subIndex, width / 2,
						height / 5, 120, 160 + 2 * subIndex, 3);
				// The offset 62 + 16 * musicSel picks one of two adjacent 16-pixel cells, so the
				// highlighted cell follows the sound setting.
				drawImageRegion(g, imgGameInMenu1, 120 - width / 2 + 62 + 16
						* musicSel, 160 - height / 2 + (height / 5 + 2)
						* subIndex, 16, height / 5, 120, 160 + 2 * subIndex, 3);
			} else {
				drawImageRegion(g, imgGameInMenu1, 120 - width / 2, 160 - height
						/ 2 + (height / 5 + 2) * subIndex, width, height / 5,
						120, 160 + 2 * subIndex, 3);
			}
		}
	}

	/**
	 * Resets the economy, lives, wave and tower table for a fresh start of currentStage; the
	 * callers' later steps rebuild the tower list and the enemies.
	 */
	private static void resetLevel() {
		inState = 0;
		prevInState = 0;
		coins = GameConfig.startCoins[currentStage];
		points = GameConfig.startPoints[currentStage];
		waveIndexBase = 0;
		lives = 10;
		spawnCounter = 0;
		clearTowerSlots();
		// Only the first two tower types start unlocked, so types unlocked with points must be
		// bought again on each stage.
		towerLocked[0] = false;
		towerLocked[1] = false;
		towerLocked[2] = true;
		towerLocked[3] = true;
		towerLocked[4] = true;
		towerLocked[5] = true;
		towerLocked[6] = true;
		towerLocked[7] = true;
		towerLocked[8] = true;
	}

	/**
	 * Costs one life, frees the enemy's entry in the wave counters and queue, and starts the
	 * damage flash; advanceWave checks the lives on the next frame of substate 2 or 3.
	 */
	static void onEnemyEscaped(int index) {
		lives--;
		removeEnemy(index);
		flashing = true;
		flashStep = 0;
	}

	/**
	 * Negative amounts spend coins; every change restarts the money icon's flash animation.
	 */
	private static void addCoins(int amount) {
		coins += amount;
		moneySprite.play(0);
	}

	/**
	 * true records a spawn, one more spawned and one more alive (+101); false records a removal,
	 * one fewer alive (-1).
	 */
	private static void adjustSpawnCounter(boolean up) {
		if (up) {
			spawnCounter += 101;
			return;
		} else {
			spawnCounter--;
		}
	}

	/**
	 * Last two digits of spawnCounter; with at most fifteen enemies alive this never reaches 100.
	 */
	static int getAliveCount() {
		return spawnCounter % 100;
	}

	/**
	 * Runs each frame while enemies spawn or remain. With no lives left it ends the stage as lost
	 * and plays track 2 when sound is on. A wave ends once nothing is alive and all fifteen slots
	 * have spawned; then the next wave starts from its banner, or the stage is won after the last
	 * wave. With maxRound 3, waves 0, 1 and 2 are played and the end of wave 2 gives substate 9.
	 */
	private static void advanceWave() {
		if (lives <= 0) {
			setInState(10);
			if (musicSel == 0) {
				playMusic(2);
			}
		} else if (spawnCounter % 100 <= 0 && spawnCounter / 100 >= 15) {
			if (waveIndexBase < GameConfig.maxRound) {
				if (waveIndexBase + 1 < GameConfig.maxRound) {
					waveIndexBase++;
					spawnCounter = 0;
					// Restarting timer 1 gives the next banner its full 8 seconds.
					timers[1] = 1;
					// Grounds every tower's bullet so no shot carries into the next wave.
					for (int i = 0; i < towers.size(); i++) {
						Tower tower = (Tower) towers.elementAt(i);
						Effect bullet = tower.bullet;
						bullet.flying = false;
					}
					setInState(0);
				} else {
					setInState(9);
				}
			} else {
				setInState(9);
			}
		}
	}

	/**
	 * Records the old substate for returnToMap, then runs the entry action: 4 and 6 open the panel
	 * animation, 9 unlocks the next stage and saves, 10 plays the defeat animation.
	 */
	private static void setInState(int state) {
		prevInState = inState;
		inState = state;
		switch (state) {
			case 4:
			case 6:
				openPanel();
				return;
			case 9:
				// A stage unlocks the next one only when it is the highest unlocked stage, capped
				// at six: with unlockedStages 2, winning stage 1 gives 3, while winning stage 0
				// again changes nothing.
				if (currentStage == unlockedStages - 1) {
					unlockedStages = unlockedStages == 6 ? unlockedStages
							: unlockedStages + 1;
				}
				saveProgress(true);
				guoguanSprite.play(0);
				return;
			case 10:
				guoguanSprite.play(1);
				break;
		}
	}

	/**
	 * Goes back to the substate saved by the last setInState and puts the upgrade cursor on its
	 * first row.
	 */
	private void returnToMap() {
		setInState(prevInState);
		menuCursorSub = 0;
	}

	/**
	 * Draws the coin icon and amount; after the flash started by addCoins (state 0) finishes, the
	 * icon returns to its resting state 1.
	 */
	private void drawMoney(Graphics g, int value, int x, int y) {
		drawAnimAt(g, moneySprite, value, x, y);
		if (moneySprite.getState() == 0) {
			boolean finished = moneySprite.isFinished();
			if (finished) {
				moneySprite.play(1);
			}
		}
	}

	/**
	 * Works like drawMoney for the points icon, whose flash is started by unlocks and rewards.
	 */
	private void drawScore(Graphics g, int value, int x, int y) {
		drawAnimAt(g, scoreSprite, value, x, y);
		if (scoreSprite.getState() == 0) {
			boolean finished = scoreSprite.isFinished();
			if (finished) {
				scoreSprite.play(1);
			}
		}
	}

	private void drawAnimAt(Graphics g, Animation anim, int a, int x, int y) {
		drawAnimLabel(g, anim, a, x, y, 0);
	}

	/**
	 * Draws the icon at (x, y) and the number 10 + offset pixels to its right, raised by half the
	 * digit height so it centres on y.
	 */
	private static void drawAnimLabel(Graphics g, Animation anim, int num,
			int x, int y, int offset) {
		anim.draw(g, x, y);
		int half = imgShuzi.getHeight() >> 1;
		drawNumber(g, imgShuzi, x + 10 + offset, y - half, num);
	}
	
    /**
     * Draws the HUD frame, then points, build clock and coins along the top and the lives bar
     * along the bottom. paint calls it after undoing the 23-pixel map shift, so it stays fixed on
     * screen.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        hudSprite.draw(g, 117, 162);
        drawScore(g, points, 32, 12);
        // Shows the seconds left before enemies start to come, which is buildSeconds minus the
        // seconds elapsed in buildElapsed.
        drawAnimLabel(g, clockSprite, GameConfig.buildSeconds[currentStage] - buildElapsed, 105, 12, -10);
        // The clock animates every time the HUD is drawn, in any substate.
        clockSprite.nextFrame();
        drawMoney(g, coins, 172, 12);
        final int hpY = 303; // HP 的Y坐标
        final int hpX = 150; // HP 起始X坐标
        final int spacing = 8; // 每格HP之间的水平间距
        int currentLives = lives; // 当前生命值
        // Ten cells 8 pixels apart from x 150; a lost life shifts the image left by half its width
        // under the clip. With 7 lives, cells 0 to 6 show full and cells 7 to 9 empty.
        for (int i = 0; i < 10; i++) {
            boolean isHp = (i < currentLives);
            Image hpImage = imgHp;
            int stripX = hpX + (i * spacing);
            int srcWidth = hpImage.getWidth() >> 1;
            int srcHeight = hpImage.getHeight();
            // 图片左半为有血，右半为无血
            if (isHp) {
                g.setClip(stripX, hpY, srcWidth, srcHeight);
                g.drawImage(hpImage, stripX, hpY, 0);
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(stripX, hpY, srcWidth, srcHeight);
                g.drawImage(hpImage, stripX - srcWidth, hpY, 0);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

	/**
	 * Moves to the next tutorial page; after the last page the tutorial is marked done and saved,
	 * so it is skipped from then on. Timer 1 is restarted either way, so the first real wave
	 * banner gets its full wait.
	 */
	private static void advanceTutorial() {
		if (++tutorialStep >= GameConfig.tutorialTexts.length) {
			tutorialFlag = 1;
			saveSettings(true);
			System.out.println("教学完毕");
		}
		timers[1] = 1;
	}

	/**
	 * Draws the tutorial page for tutorialStep over the map in place of the wave banner, and paint
	 * leaves the frame right after calling it. That early exit also skips paint's final shift and
	 * HUD, so each step undoes the 23-pixel shift and draws the HUD itself. Steps 0 to 4 and 9
	 * wait for the centre key, steps 5 and 6 wait for the cursor to rest on a marked cell, step 7
	 * opens the build panel and step 8 waits for the first tower.
	 */
	private void drawTutorial(Graphics g) {
		if (tutorialStep < 5) {
			if ((mapRenderer.cursor).row <= 5) {
				g.translate(0, -23);
			}
			drawHud(g);
		}
		if (tutorialStep < 5) {
			TextPainter.drawAnimatedPanel(g, GameConfig.tutorialTexts[tutorialStep],
					0xFFFFFF, 40, 152, 9, 0, 1, 500);
		}
		switch (tutorialStep) {
			case 0:
				if (consumeKey(5)) {
					advanceTutorial();
				}
				break;
			case 1:
				// Ten lines fanning from the step's point to x 120 to 129 on y 152 form one thick
				// pointer at the text panel.
				for (int n = 0; n < 10; n++) {
					drawTutorialLine(g, 0x4B2F3D,
							GameConfig.tutorialPositions[tutorialStep][0],
							GameConfig.tutorialPositions[tutorialStep][1],
							n + 120, 152);
				}
				if (consumeKey(5)) {
					advanceTutorial();
				}
				break;
			case 2:
				for (int n = 0; n < 10; n++) {
					drawTutorialLine(g, 0x4B2F3D,
							GameConfig.tutorialPositions[tutorialStep][0],
							GameConfig.tutorialPositions[tutorialStep][1],
							n + 120, 152);
				}
				if (consumeKey(5)) {
					advanceTutorial();
				}
				break;
			case 3:
				for (int n = 0; n < 10; n++) {
					drawTutorialLine(g, 0x4B2F3D,
							GameConfig.tutorialPositions[tutorialStep][0],
							GameConfig.tutorialPositions[tutorialStep][1],
							n + 120, 152);
				}
				if (consumeKey(5)) {
					advanceTutorial();
				}
				break;
			case 4:
				if (consumeKey(5)) {
					advanceTutorial();
				}
				break;
			case 5:
				mapRenderer.render(g);
				if ((mapRenderer.cursor).row <= 5) {
					g.translate(0, -23);
				}
				drawHud(g);
				drawFrame(g, 0xFF0000, 0, 87, 64, 64);
				TextPainter.drawAnimatedPanel(g, GameConfig.tutorialTexts[tutorialStep],
						0xFFFFFF, 40, 152, 9, 0, 1, 500);
				// 光标移到指定格子且停止移动后进入下一步
				if (0 == (mapRenderer.cursor).col && 1 == (mapRenderer.cursor).row
						&& (mapRenderer.cursor).moveOffset == 0) {
					advanceTutorial();
				}
				break;
			case 6:
				mapRenderer.render(g);
				if ((mapRenderer.cursor).row <= 5) {
					g.translate(0, -23);
				}
				drawHud(g);
				drawFrame(g, 0xFF0000, 192, 87, 64, 64);
				TextPainter.drawAnimatedPanel(g, GameConfig.tutorialTexts[tutorialStep],
						0xFFFFFF, 40, 152, 9, 0, 1, 500);
				// Cell (3, 1) is where drawTowerMenu places the tutorial tower, wherever the
				// cursor stands.
				if (3 == (mapRenderer.cursor).col && 1 == (mapRenderer.cursor).row
						&& (mapRenderer.cursor).moveOffset == 0) {
					advanceTutorial();
				}
				break;
			case 7:
				mapRenderer.render(g);
				if ((mapRenderer.cursor).row <= 5) {
					g.translate(0, -23);
				}
				drawHud(g);
				TextPainter.drawAnimatedPanel(g, GameConfig.tutorialTexts[tutorialStep],
						0xFFFFFF, 40, 152, 9, 0, 1, 500);
				// Opens the panel animation without entering substate 4; step 8 then draws the
				// build panel itself.
				if (consumeKey(5)) {
					openPanel();
					advanceTutorial();
				}
				break;
			case 8:
				if ((mapRenderer.cursor).row <= 5) {
					g.translate(0, -23);
				}
				drawHud(g);
				drawTowerMenu(g);
				TextPainter.drawAnimatedPanel(g, GameConfig.tutorialTexts[tutorialStep],
						0xFFFFFF, 20, 24, 8, 0, 1, 500);
				// Buying a tower in the panel ends this step.
				if (towers.size() > 0) {
					advanceTutorial();
				}
				break;
			case 9:
				drawTowers(g);
				if ((mapRenderer.cursor).row <= 5) {
					g.translate(0, -23);
				}
				drawHud(g);
				TextPainter.drawAnimatedPanel(g, GameConfig.tutorialTexts[tutorialStep],
						0xFFFFFF, 40, 152, 9, 0, 1, 500);
				if (consumeKey(5)) {
					advanceTutorial();
				}
				break;
		}
	}

	/**
	 * Marks every order entry free; -1 also ends the scan in findTowerAt.
	 */
	private static void clearTowerSlots() {
		for (int i = 0; i < towerOrder.length; i++) {
			towerOrder[i] = -1;
		}
	}

	/**
	 * Returns the row of the tower at sort position index.
	 */
	private static int getTowerRow(int index) {
		return towerRows[towerOrder[index]];
	}

	/**
	 * Scans the row-sorted order list up to the first -1. On a match it stores the slot in
	 * selectedIndex and the tower in selectedTower, which isSold and both panels then use.
	 */
	static boolean findTowerAt(int col, int row) {
		for (int i = 0; i < towerOrder.length; i++) {
			if (towerOrder[i] > -1) {
				int tCol = towerCols[towerOrder[i]];
				int tRow = getTowerRow(i);
				if (col == tCol && row == tRow) {
					selectedIndex = towerOrder[i];
					selectedTower = (Tower) towers
							.elementAt(selectedIndex);
					return true;
				}
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * State 2 is written when a tower is sold. A sold cell opens the build menu with
	 * rebuildingTower set, so the old Tower object gets reused.
	 */
	static boolean isSold() {
		if (towerStates[selectedIndex] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Bubble-sorts the used part of towerOrder by row, so towers in higher rows are painted first
	 * and lower towers overlap them. Rows 3, 1, 2 in slots 0, 1, 2 give the order 1, 2, 0.
	 */
	private static void sortTowers() {
		for (int i = 0; i < towers.size() - 1; i++) {
			for (int j = 0; j < towers.size() - 1 - i; j++) {
				if (getTowerRow(j) > getTowerRow(j + 1)) {
					int tmp = towerOrder[j];
					towerOrder[j] = towerOrder[j + 1];
					towerOrder[j + 1] = tmp;
				}
			}
		}
	}

	/**
	 * Paints in sorted order; while paused (substate 11) towers are drawn but not updated.
	 */
	private static void drawTowers(Graphics g) {
		for (int i = 0; i < towers.size(); i++) {
			int idx = towerOrder[i];
			Tower tower = (Tower) towers.elementAt(idx);
			tower.paint(g, mapRenderer.getScrollCol(), mapRenderer.getScrollRow());
			if (inState != 11) {
				tower.update();
			}
		}
	}

	/**
	 * Handles the centre key on the map, then draws the towers and, over them, the renderer's
	 * output. The key only acts once the cursor has stopped sliding. A sold tower's cell opens the
	 * build panel in rebuild mode, a standing tower opens the upgrade panel, and an empty cell
	 * opens the build panel only where wallMap holds 1.
	 */
	private void drawMapCursor(Graphics g) {
		int col = (mapRenderer.cursor).col;
		int row = (mapRenderer.cursor).row;
		if (consumeKey(5) && (mapRenderer.cursor).moveOffset == 0) {
			if (findTowerAt(col, row)) {
				if (isSold()) {
					rebuildingTower = true;
					setInState(4);
				} else {
					setInState(6);
				}
			} else if (GameConfig.wallMap[currentStage][row][col] == 1) {
				rebuildingTower = false;
				setInState(4);
			}
		}
		drawTowers(g);
		mapRenderer.render(g);
	}

	/**
	 * Starts the panel's opening animation (state 2); both panels draw only the frame until it
	 * finishes.
	 */
	private static void openPanel() {
		pendingKey = 0;
		panelSprite.play(2);
	}

	/**
	 * Upgrade and sell panel for selectedTower. A tower at level towerLevels - 1 or above is at
	 * its top level: the panel covers the upgrade mark and shows only its current stats, 15 pixels
	 * higher. Otherwise it shows the upgrade cost and the current stats with the next level's
	 * values beside them.
	 */
	private void drawUpgradeMenu(Graphics g) {
		panelSprite.draw(g, 120, 160);
		boolean finished = panelSprite.isFinished();
		if (!finished) {
			return;
		}
		drawImageAt(g, imgSj, 175, 55);
		if (selectedTower.getLevel() >= GameConfig.towerLevels[selectedTower.getType()] - 1) {
			drawImageAt(g, imgNosj, 175, 55);
		}
		int rowHeight = imgSkill.getHeight() / 4 + 2;
		switch (menuCursorSub) {
			case 0:
				if (selectedTower.getLevel() >= GameConfig.towerLevels[selectedTower.getType()] - 1) {
					drawImageAt(g, imgSkill, 100, 163);
					drawNumber(g, imgShuzi, 110, 178 + 0 - 15, selectedTower.getDamage());
					drawNumber(g, imgShuzi, 110, 178 + rowHeight - 15, selectedTower.getRange());
					drawNumber(g, imgShuzi, 110, 178 + (rowHeight << 1) - 15, selectedTower.getSpeed());
					// Only types 2 and 6 show a slow value, printed as 100 - slow, so a slow of 70
					// reads 30; other types show 0.
					if (selectedTower.getType() != 2 && selectedTower.getType() != 6) {
						drawNumber(g, imgShuzi, 110, 178 + rowHeight * 3 - 15, 0);
						break;
					}
					drawNumber(g, imgShuzi, 110, 178 + rowHeight * 3 - 15, 100 - selectedTower.getSlow());
					break;
				}
				drawImageAt(g, imgSkill, 100, 178);
				TextPainter.drawText(g, "需要:", 0xFFF000, 100, 148);
				drawMoney(g, selectedTower.getUpgradeCost(), 150, 153);
				drawNumber(g, imgShuzi, 110, 178 + 0, selectedTower.getDamage());
				drawNumber(g, imgShuzi, 110, 178 + rowHeight, selectedTower.getRange());
				drawNumber(g, imgShuzi, 110, 178 + (rowHeight << 1), selectedTower.getSpeed());
				if (selectedTower.getType() != 2 && selectedTower.getType() != 6) {
					drawNumber(g, imgShuzi, 110, 178 + rowHeight * 3, 0);
				} else {
					drawNumber(g, imgShuzi, 110, 178 + rowHeight * 3, 100 - selectedTower.getSlow());
				}
				for (int i = 0; i < 4; i++) {
					drawImageAt(g, imgJt, 175, 178 + rowHeight * i);
				}
				// 下一级的数值
				drawNumber(g, imgShuzi, 190, 178 + 0, selectedTower.getDamageAt(selectedTower.getLevel() + 1));
				drawNumber(g, imgShuzi, 190, 178 + rowHeight, selectedTower.getRangeAt(selectedTower.getLevel() + 1));
				drawNumber(g, imgShuzi, 190, 178 + (rowHeight << 1), selectedTower.getSpeedAt(selectedTower.getLevel() + 1));
				if (selectedTower.getType() != 2 && selectedTower.getType() != 6) {
					drawNumber(g, imgShuzi, 190, 178 + rowHeight * 3, 0);
					break;
				}
				drawNumber(g, imgShuzi, 190, 178 + rowHeight * 3, 100 - selectedTower.getSlowAt(selectedTower.getLevel() + 1));
				break;
			case 1:
				TextPainter.drawText(g, "获得:", 0xFFF000, 100, 148);
				drawMoney(g, selectedTower.getSellPrice(), 150, 153);
				break;
		}
		// The arrow moves down 25 pixels per cursor row.
		drawImageAt(g, imgJiantou, 215, 55 + menuCursorSub * 25);
		if (consumeKey(5)) {
			switch (menuCursorSub) {
				case 0:
					// A tower at its top level ignores the upgrade key and keeps the panel open.
					if (selectedTower.getLevel() < GameConfig.towerLevels[selectedTower.getType()] - 1) {
						int cost = selectedTower.getUpgradeCost();
						if (coins >= cost) {
							selectedTower.upgrade();
							addCoins(-cost);
							break;
						}
						// Set directly, not through setInState, so prevInState still holds the map
						// substate from before the panel and the coin warning returns there.
						inState = 7;
						timers[3] = 1;
						return;
					}
					return;
				case 1:
					// Selling keeps the tower in the list and in its slot, marks the slot sold for
					// a later rebuild and refunds the sell price.
					selectedTower.setState(4);
					towerStates[selectedIndex] = 2;
					addCoins(selectedTower.getSellPrice());
					break;
			}
			// Row 2 matches no case, so the centre key there just closes the panel.
			returnToMap();
			return;
		}
		if (consumeKey(1)) {
			// Up and down wrap the cursor through rows 0 to 2.
			menuCursorSub = menuCursorSub <= 0 ? 2 : menuCursorSub - 1;
			return;
		}
		if (consumeKey(2)) {
			menuCursorSub = menuCursorSub >= 2 ? 0 : menuCursorSub + 1;
		}
	}

	/**
	 * Build panel: a 3x3 grid of tower types with lock marks, a preview and name of the
	 * highlighted type, and either its unlock cost in points or its stats and coin price. Grid
	 * cell i sits at (160 + (i % 3) * 25, 50 + (i / 3) * 25), so type 5 is at (210, 75).
	 */
	private void drawTowerMenu(Graphics g) {
		panelSprite.draw(g, 120, 160);
		boolean finished = panelSprite.isFinished();
		if (!finished) {
			return;
		}
		drawImageAt(g, imgNine, 160, 50);
		for (int i = 0; i < towerLocked.length; i++) {
			int x = 160 + i % 3 * 25;
			int y = 50 + i / 3 * 25;
			if (towerLocked[i]) {
				drawImageAt(g, imgSuo, x, y);
			}
		}
		switch (selectedTowerType) {
			case 0:
				upgradeTimer = tower0Images[0].getHeight() / 2;
				upgradeCursor = 200;
				// Anchor 6 is VCENTER | LEFT, so the image is centred on y 200 from x 90, and the
				// clip starting at its top edge shows all of it.
				drawImageClipped(g, tower0Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 1:
				drawImageAt(g, tower1Image, 90, 180);
				drawImageAt(g, tower1Images[0][0], 100, 145);
				break;
			case 2:
				upgradeTimer = tower2Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower2Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 3:
				upgradeTimer = tower3Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower3Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 4:
				upgradeTimer = tower4Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower4Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 5:
				upgradeTimer = tower5Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower5Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 6:
				upgradeTimer = tower6Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower6Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 7:
				upgradeTimer = tower7Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower7Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
			case 8:
				upgradeTimer = tower8Images[0].getHeight() / 2;
				upgradeCursor = 200;
				drawImageClipped(g, tower8Images[0], 90, upgradeCursor - upgradeTimer, 90, upgradeCursor, 6);
				break;
		}
		int rowHeight = (imgSkill.getHeight() >> 2) + 1;
		int baseY = 65 + imgSkill.getHeight();
		// The name sheet stacks one strip per tower name; it is raised by the strip height times
		// the type so only that name falls in the clip. With a 180-pixel sheet and nine names,
		// type 3 is drawn 60 pixels up.
		drawImageRegion(g, imgWenzi, 90, baseY + 20, imgWenzi.getWidth(),
				imgWenzi.getHeight() / GameConfig.towerNames.length, 90,
				baseY + 20 - imgWenzi.getHeight() / GameConfig.towerNames.length * selectedTowerType, 20);
		if (towerLocked[selectedTowerType]) {
			drawScore(g, GameConfig.unlockCosts[selectedTowerType], 191, baseY + 25);
			drawImageAt(g, imgWenkeji, 149, baseY + 10);
			drawImageAt(g, imgJiantou, 194, baseY + unlockCursor * 25 + 65);
			if (!unlockAffordable) {
				drawImageAt(g, imgKeji, 90, baseY + (rowHeight << 2) + 6);
			}
		} else {
			drawImageAt(g, imgSkill, 195 - imgSkill.getWidth(), baseY + imgSkill.getHeight() / 3 - 7);
			drawNumber(g, imgShuzi, 195, baseY + rowHeight, GameConfig.towerDamage[selectedTowerType]);
			drawNumber(g, imgShuzi, 195, baseY + (rowHeight << 1),
					GameConfig.towerRange[selectedTowerType] + 1 / GameConfig.towerLevels[selectedTowerType]);
			drawNumber(g, imgShuzi, 195, baseY + rowHeight * 3, GameConfig.towerSpeed[selectedTowerType] - 1);
			drawNumber(g, imgShuzi, 195, baseY + (rowHeight << 2) + 5, 100 - GameConfig.towerSlow[selectedTowerType]);
			drawMoney(g, GameConfig.towerPrices[selectedTowerType], 120, baseY + (rowHeight << 2) + 5);
		}
		drawFrame(g, 0xFF0000, 160 + selectedTowerType % 3 * 25, 50 + selectedTowerType / 3 * 25, 21, 21);
		if (consumeKey(5)) {
			if (towerLocked[selectedTowerType]) {
				// 用积分解锁塔
				if (unlockCursor == 0) {
					// Unlocking spends points, not coins; without enough points only the warning
					// flag is set.
					if (points >= GameConfig.unlockCosts[selectedTowerType]) {
						points -= GameConfig.unlockCosts[selectedTowerType];
						scoreSprite.play(0);
						towerLocked[selectedTowerType] = false;
					} else {
						unlockAffordable = false;
					}
				} else {
					// The cancel row moves the selection back to type 0.
					selectedTowerType = 0;
				}
			} else {
				unlockCursor = 0;
				effectSprite.play(0);
				int price = GameConfig.towerPrices[selectedTowerType];
				// Short of coins, the panel gives way to the coin warning; as in the upgrade
				// panel, setInState is skipped so the warning returns to the map substate.
				if (coins < price) {
					inState = 7;
					timers[3] = 1;
					return;
				}
				coins -= price;
				// This rebuilds on a cell whose tower was sold. The existing Tower object and its
				// slot are kept; reset() gives it the new type at level 0 and places it again.
				if (rebuildingTower) {
					Tower tower = (Tower) towers.elementAt(selectedIndex);
					tower.reset(selectedTowerType);
					towerStates[selectedIndex] = 1;
					sortTowers();
				} else {
					// The new tower's slot is the list size before adding, which is the index it
					// gets in towers.
					Tower tower = new Tower(selectedTowerType, towers.size());
					int col = (mapRenderer.cursor).col;
					int row = (mapRenderer.cursor).row;
					// While the tutorial runs, the tower always goes to cell (3, 1), the cell
					// tutorial step 6 asked for.
					if (tutorialFlag == 0) {
						col = 3;
						row = 1;
					}
					tower.setCell(col, row);
					towers.addElement(tower);
					int slot = towers.size() - 1;
					towerOrder[slot] = slot;
					towerCols[slot] = col;
					towerRows[slot] = row;
					towerStates[slot] = 1;
					sortTowers();
				}
				returnToMap();
			}
		} else {
			// Up or down toggles the unlock cursor; left and right step the type by one and stop
			// at 0 and 8 without wrapping; the * key closes the panel.
			if (consumeKey(2) || consumeKey(1)) {
				unlockCursor = unlockCursor == 0 ? 1 : 0;
				return;
			}
			if (consumeKey(3)) {
				selectedTowerType = selectedTowerType == 0 ? 0 : selectedTowerType - 1;
				unlockAffordable = true;
				return;
			}
			if (consumeKey(4)) {
				unlockAffordable = true;
				selectedTowerType = selectedTowerType == towerLocked.length - 1
						? towerLocked.length - 1 : selectedTowerType + 1;
				return;
			}
			if (consumeKey(9)) {
				unlockAffordable = true;
				returnToMap();
			}
		}
	}

	/**
	 * Refills the enemy queue with 0 to 14 at the start of each spawn phase.
	 */
	private static void initOrder() {
		for (int i = 0; i < queueOrder.length; i++) {
			queueOrder[i] = i;
		}
	}

	/**
	 * Counts the enemy as gone in spawnCounter, then removes its first entry from queueOrder by
	 * shifting every later entry one place left; the last entry keeps its previous value.
	 */
	private static void removeEnemy(int index) {
		adjustSpawnCounter(false);
		int found = -1;
		for (int i = 0; i < spawnCounter; i++) {
			if (queueOrder[i] == index) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			return;
		}
		for (int i = found; i < queueOrder.length - 1; i++) {
			queueOrder[i] = queueOrder[i + 1];
		}
	}

	/**
	 * Draws active enemies from the last slot down, so lower slots are drawn later and appear on
	 * top.
	 */
	private static void drawMonsters(Graphics g) {
		for (int i = enemies.length - 1; i >= 0; i--) {
			Enemy enemy = enemies[i];
			if (enemy.isActive()) {
				enemy.render(g, bloodSprite, mapRenderer
						.getScrollCol(), mapRenderer.getScrollRow(), actorSprites);
			}
		}
	}

	/**
	 * Updates every active enemy before drawing any, so all are drawn at their new positions.
	 */
	private void updateMonsters(Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			Enemy enemy = enemies[i];
			if (enemy.isActive()) {
				enemy.update();
			}
		}
		drawMonsters(g);
	}

	/**
	 * Shows the win or loss animation and takes input only once it has finished. On a win, confirm
	 * goes to the next stage's stage select through loading screen 23, dropping the cleared map
	 * image, or to the main menu after stage 5; on a loss it goes to the main menu.
	 */
	private static void drawStageResult(Graphics g, boolean complete) {
		guoguanSprite.draw(g, 120, 160);
		boolean finished = guoguanSprite.isFinished();
		if (!finished) {
			return;
		}
		if (complete) {
			if (consumeKey(5) || consumeKey(6)) {
				if (currentStage < 5) {
					mapImages[currentStage] = null;
					currentStage++;
					setScreen(23);
					return;
				} else {
					setScreen(20);
					return;
				}
			}
		} else if (consumeKey(5) || consumeKey(6)) {
			setScreen(20);
		}
	}

	/**
	 * Main-menu input. Down turns the carousel so the next id comes to the front and up turns it
	 * back, each restarting the name scroll; neither works while a page is open. Confirm on entry
	 * 0 opens stage select, on 1 loads currentStage directly, on 2 to 4 opens the page panel, and
	 * on 5 asks to exit.
	 */
	private void handleMenuInput() {
		if (!menuLocked) {
			if (consumeKey(2)) {
				int first = menuOrder[0];
				for (int i = 0; i < menuOrder.length - 1; i++) {
					menuOrder[i] = menuOrder[i + 1];
				}
				menuOrder[menuOrder.length - 1] = first;
				titleScrollX = 180;
			} else if (consumeKey(1)) {
				int last = menuOrder[menuOrder.length - 1];
				for (int i = menuOrder.length - 1; i > 0; i--) {
					menuOrder[i] = menuOrder[i - 1];
				}
				menuOrder[0] = last;
				titleScrollX = 180;
			}
		}
		switch (menuIndex) {
			case 0:
				if (consumeKey(5) || consumeKey(6)) {
					setScreen(7);
					stageSprite.play(0);
					mapCursorSel = -1;
					return;
				}
				break;
			case 1:
				if (consumeKey(5) || consumeKey(6)) {
					setScreen(21);
					return;
				}
				break;
			case 2:
			case 3:
			case 4:
				if (!menuLocked) {
					if (consumeKey(5) || consumeKey(6)) {
						menuState = 1;
						menuFrameSprite.play(1);
						menuLocked = true;
						return;
					}
				} else {
					// In an open page, left and right cycle through its pages with wrap-around and
					// restart the text scroll; the back key (7) closes the panel and resets the
					// layout.
					if (consumeKey(4)) {
						if (menuCursor < GameConfig.menuOptions[menuIndex].length
								- 1) {
							menuCursor++;
						} else {
							menuCursor = 0;
						}
						creditScroll = 0;
						return;
					} else if (consumeKey(3)) {
						if (menuCursor > 0) {
							menuCursor--;
						} else {
							menuCursor = GameConfig.menuOptions[menuIndex].length - 1;
						}
						creditScroll = 0;
						return;
					} else if (consumeKey(7)) {
						initLayout();
						menuState = 3;
						menuFrameSprite.play(3);
						menuLocked = false;
						return;
					}
				}
				break;
			case 5:
				if (consumeKey(5) || consumeKey(6)) {
					openDialog(1);
				}
				break;
		}
	}

	/**
	 * Returns the action's flag and clears it, so one press triggers one action. A flag that the
	 * current screen does not read stays set until a later consumeKey on that action.
	 */
	static boolean consumeKey(int key) {
		boolean pressed = false;
		if (key < keyStates.length) {
			pressed = keyStates[key];
		}
		keyStates[key] = false;
		return pressed;
	}

	/**
	 * Maps key codes to actions. Negative codes are folded to positive, and the keypad codes 50,
	 * 52, 54, 56 and 53 (the characters 2, 4, 6, 8 and 5) give the same actions as codes 1, 3, 4,
	 * 2 and 5; 35 (#), 42 (*) and 48 (0) give 8, 9 and 10; any other code gives 0, which is
	 * ignored.
	 */
	private static byte keyToAction(int code) {
		int absCode = code > 0 ? code : -code;
		if (absCode == 1 || absCode == 50) {
			return 1;
		} else if (absCode == 3 || absCode == 52) {
			return 3;
		} else if (absCode == 4 || absCode == 54) {
			return 4;
		} else if (absCode == 2 || absCode == 56) {
			return 2;
		} else if (absCode == 6) {
			return 6;
		} else if (absCode == 7) {
			return 7;
		} else if (absCode == 5 || absCode == 53) {
			return 5;
		} else if (absCode == 35) {
			return 8;
		} else if (absCode == 42) {
			return 9;
		} else if (absCode == 48) {
			return 10;
		} else {
			return 0;
		}
	}

	/**
	 * Sets the action flag and the any-key flag 0. In debug mode any key other than 0 and the back
	 * key resets the cheat counter.
	 */
	protected final void keyPressed(int code) {
		byte keyType = keyToAction(code);
		if (keyType < keyStates.length) {
			if (keyType != 0) {
				keyStates[keyType] = true;
				keyStates[0] = true;
			}
		}
		if (debug) {
			if (keyType != 10 && keyType != 7) {
				cheatCounter = 0;
			}
			System.out.println("s_miji = " + cheatCounter);
		}
		System.out.println("当前游戏状态 ----------------------------------------= "
				+ gameState);
		System.out.println("当前游戏中的状态 ----------------------------------------= "
				+ inState);
	}

	/**
	 * Clears the flags on release, so a press only counts if paint consumes it before the key is
	 * released.
	 */
	protected final void keyReleased(int code) {
		byte keyType = keyToAction(code);
		if (keyType < keyStates.length) {
			if (keyType != 0) {
				keyStates[keyType] = false;
				keyStates[0] = false;
			}
		}
	}

	/**
	 * Draws one frame and runs that frame's logic for gameState, reading input through consumeKey.
	 * Every screen but the dialog starts from a white fill; the dialog draws its box over the
	 * previous frame.
	 */
	protected final synchronized void paint(Graphics s) {
		s.setFont(GameConfig.font);
		System.out.println("s_loadstep=========" + loadStep);
		if (gameState != 6) {
			fillRectClipped(s, 0xFFFFFF, 0, 0, 240, 320);
		}
		paintSwitch: switch (gameState) {
			case -1:
				// -1 is the exit state set by the exit dialogs.
				TDMID.instance.notifyDestroyed();
				break;
			// Logo screen: loads the loading-screen art and the damage flash buffer while the logo
			// shows, then after 2000 ms on timer 0 loads the music, reads both record stores,
			// stops the timer and moves to the first loading screen 22.
			case 0:
				s.setColor(0xFFFFFF);
				s.fillRoundRect(100, 200, 100, 100, 16, 16);
				drawImageAt(s, imgLogo, 120 - (imgLogo.getWidth() >> 1), 160
						- (imgLogo.getHeight() >> 1));
				if (imgLoading == null) {
					imgLoading = loadImage(imgLoading, "ui/loading");
				}
				if (imgKuang0 == null) {
					imgKuang0 = loadImage(imgKuang0, "kuang0");
				}
				if (imgKuang1 == null) {
					imgKuang1 = loadImage(imgKuang1, "kuang1");
				}
				if (fadeBuffer == null) {
					fadeBuffer = new int[240 * 320];
					for (int i = 0; i < fadeBuffer.length; i++) {
						// 0x80FF0000 is ARGB red at about half opacity.
						fadeBuffer[i] = 0x80FF0000;
					}
				}
				if (imgZhizhen == null) {
					imgZhizhen = loadImage(imgZhizhen, "zhizhen");
				}
				if (isTimerPast(0, 2000)) {
					for (int i = 0; i < 3; i++) {
						loadMusic(i);
						System.out.println("i = " + i);
					}
					// false means read: the saved stage count and tutorial flag replace their
					// defaults when records exist.
					saveProgress(false);
					saveSettings(false);
					timers[0] = 0;
					setScreen(22);
				}
				break;
			// Sound prompt: the confirm key (6) turns music on and starts track 0, the back key
			// (7) leaves it off; both continue to the story screen 5.
			case 1: {
				int musicWidth = imgMusic.getWidth();
				int wordWidth = imgMusicWord.getWidth();
				int halfHeight = imgMusicWord.getHeight() / 2;
				imgCommand.getWidth();
				imgCommand.getHeight();
				fillRectClipped(s, 0, 0, 0, 240, 320);
				drawImageRegion(s, imgMusic, 95, 120, musicWidth, 44, 95, 99, 20);
				drawImageRegion(s, imgMusic, 105, 130 + titleBobY, musicWidth, 21, 105, 130 + titleBobY, 20);
				drawImageRegion(s, imgMusicWord, 120 - wordWidth / 2, halfHeight + 160, wordWidth, halfHeight,
						120, halfHeight + 160, 3);
				drawImageRegion(s, imgMusicWord, 120 - wordWidth / 2 + titleBobX, 160 - halfHeight + 60,
						wordWidth, halfHeight, 120 + titleBobX, 220, 3);
				drawImageAt(s, imgCommandBg, 0, cmdBgY);
				drawImageAt(s, imgCommandBg, 240 - imgCommandBg.getWidth(), cmdBgY);
				drawSideButtons(s, 0, 3, cmdBgY - 295);
				if (consumeKey(6)) {
					musicSel = 0;
					menuDir = 1;
					playMusic(0);
					setScreen(5);
				}
				if (consumeKey(7)) {
					musicSel = 1;
					menuDir = -1;
					setScreen(5);
				}
				break;
			}
			// Welcome screen: plays the welcome, title and name animations one after another by
			// advancing their frames by hand, then shows the blinking prompt. Key 6 skips to the
			// main menu loader at any time; the centre key works only after the animations.
			case 2:
				drawImageAt(s, imgWelBg, 0, 0);
				if (consumeKey(6)) {
					setScreen(20);
				}
				if (welSprite.frame < welSprite.getFrameCount() - 1) {
					welSprite.frame++;
					welSprite.draw(s, 120, 160);
					titleSprite.play(0);
					break;
				}
				if (titleSprite.frame < titleSprite.getFrameCount() - 1) {
					titleSprite.frame++;
					titleSprite.draw(s, 120, 160);
					welSprite.draw(s, 120, 160);
					break;
				}
				if (nameSprite.frame < nameSprite.getFrameCount() - 1) {
					nameSprite.frame++;
					titleSprite.draw(s, 120, 160);
					welSprite.draw(s, 120, 160);
					nameSprite.draw(s, 100, 190);
					break;
				}
				titleSprite.draw(s, 120, 160);
				welSprite.draw(s, 120, 160);
				nameSprite.draw(s, 100, 190);
				// 提示文字闪烁
				if (blinkTimer > 16) {
					blinkTimer = 0;
				} else if (blinkTimer > 8) {
					drawTextShadow(s, 0xFFFFFF, 0xFF0000, "按中心键继续", 120, 280,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (consumeKey(5)) {
					setScreen(20);
				}
				blinkTimer++;
				break;
			// Main menu: sky and title, the scrolling entry name in the bottom bar, then the page
			// panel by menuState. Each animated state plays its frames one per frame and leaves
			// the whole paint early until the last frame, so input is only read once an animation
			// has finished.
			case 3: {
				int height = menuImages[0][0].getHeight();
				drawMenuScroll(s);
				titleSprite.draw(s, 120, 0);
				titleSprite.nextFrame();
				TextPainter.drawBox(s, 0, 320 - (GameConfig.fontHeight + 5), 240, GameConfig.fontHeight + 5);
				s.setClip(5, 0, 230, 320);
				s.setColor(0xFFFFFF);
				s.drawString(GameConfig.menuNames[menuIndex], titleScrollX, 318, 36);
				s.setClip(0, 0, 240, 320);
				switch (menuState) {
					case 0:
						System.out.println("s_menuState_Sp=================" + menuState);
						if (menuFrameSprite.frame < menuFrameSprite.getFrameCount() - 1) {
							menuFrameSprite.frame++;
							menuFrameSprite.draw(s, 120, 300);
							break paintSwitch;
						}
						menuFrameSprite.draw(s, 120, 300);
						drawImageRegion(s, imgPoint, 113, rowY1, 14, 12, 101, rowY1, 20);
						drawImageRegion(s, imgPoint, 113, rowY2, 14, 12, 101, rowY2 - 12, 20);
						// Carousel: the entry before the focused one above, the focused one in the
						// centre with its column 0 image, the next one below.
						s.drawImage(menuImages[menuOrder[menuOrder.length - 1]][1], 120, menuCenterY - height / 2, 3);
						s.drawImage(menuImages[menuOrder[0]][0], 120, menuCenterY + height / 2, 3);
						s.drawImage(menuImages[menuOrder[1]][1], 120, menuCenterY + height + height / 2, 3);
						drawImageAt(s, imgCommandBg, 0, cmdBgY);
						drawSideButtons(s, 0, -1, cmdBgY - 295);
						break;
					case 1:
						if (menuFrameSprite.frame < menuFrameSprite.getFrameCount() - 1) {
							menuFrameSprite.frame++;
							menuFrameSprite.draw(s, 120, 300);
							break paintSwitch;
						}
						// Once the open animation finishes, the panel moves to the content state
						// 2. helpTextY is the text y used by the help page.
						menuState = 2;
						helpTextY = 80;
						menuFrameSprite.play(2);
						break;
					case 2:
						if (menuFrameSprite.frame < menuFrameSprite.getFrameCount() - 1) {
							menuFrameSprite.frame++;
							menuFrameSprite.draw(s, 120, 295);
							break paintSwitch;
						}
						menuFrameSprite.draw(s, 120, 295);
						drawImageRegion(s, imgPoint, rowX1, 40, 12, 14, rowX1, 35, 20);
						drawImageRegion(s, imgPoint, rowX2, 40, 12, 14, rowX2 - 26, 35, 20);
						s.setClip(0, 0, 240, 320);
						s.setColor(0xFFFFFF);
						s.drawString(GameConfig.menuOptions[menuIndex][menuCursor], 120, 56, 65);
						switch (menuIndex) {
							case 3:
								TextPainter.drawWrappedText(s, GameConfig.helpTexts[menuCursor], 0xFFFFFF,
										helpTextY, 30, 215, 0);
								break;
							case 4:
								switch (menuCursor) {
									case 0: {
										// 声音开关
										int half = imgSound.getWidth() >> 1;
										drawImageRegion(s, imgSound, 120, 160 - half, half, half, 120, 160 - half, 20);
										drawImageRegion(s, imgSound, 120, half + 160, half, half, 120 - half, half + 160, 20);
										// The pointer sits half the image width above centre when
										// sound is on (menuDir 1) and below it when sound is off.
										drawImageAt(s, imgZhizhen, 120 - (half << 1), 160 - half * menuDir);
										if (consumeKey(1)) {
											menuDir = 1;
											musicSel = 0;
											playMusic(0);
											break;
										}
										if (consumeKey(2)) {
											menuDir = -1;
											musicSel = 1;
											stopMusic();
										}
										break;
									}
									case 1:
										s.setColor(0xFFFFFF);
										s.drawString("内容提供：示例游戏工", 30, 65, 0);
										s.drawString("作室", 30, 90, 0);
										s.drawString("游戏客服：000-0000", 30, 115, 0);
										s.drawString("0000", 30, 140, 0);
										s.drawString("客服邮箱：support@", 30, 165, 0);
										s.drawString("mail.example", 30, 190, 0);
										break;
									case 2:
										s.setColor(0xFFFFFF);
										s.drawString("内容提供：示例游戏工", 30, 65, 0);
										s.drawString("作室", 30, 85, 0);
										s.drawString("游戏客服：000-0000", 30, 105, 0);
										s.drawString("0000", 30, 125, 0);
										s.drawString("客服邮箱：support@", 30, 145, 0);
										s.drawString("mail.example", 30, 165, 0);
										break;
								}
								break;
						}
						s.drawImage(imgCommandBg, 240, cmdBgY2, 24);
						drawImageRegion(s, imgCommand, 240 - imgCommandBg.getWidth() + 8, cmdBgY2 + 5, 37, 19,
								240 - imgCommandBg.getWidth() + 8, cmdBgY2 + 5 - 19, 20);
						break;
					case 3:
						if (menuFrameSprite.frame < menuFrameSprite.getFrameCount() - 1) {
							menuFrameSprite.frame++;
							menuFrameSprite.draw(s, 120, 295);
							break paintSwitch;
						}
						// Closing ends on the focused carousel entry, back in state 0.
						menuIndex = menuOrder[0];
						menuState = 0;
						menuFrameSprite.play(0);
						break;
				}
				handleMenuInput();
				break;
			}
			// Game screen. The map buffer is drawn first, shifted 23 pixels down while the cursor
			// is in rows 0 to 5; inState then chooses the logic and overlays; last, the shift is
			// undone, the HUD drawn and the damage flash applied.
			case 4: {
				// 连按三次#键切换调试模式
				if (consumeKey(8) && ++debugTapCount >= 3) {
					debug = !debug;
					debugTapCount = 0;
				}
				if (debug) {
					// With debug on, the 0 key counts presses and the back key shifts the count
					// left by ten bits; reaching the exact value tested here grants 1000 coins and
					// 1000 points.
					if (consumeKey(10) && ++cheatCounter == 1048577) {
						addCoins(1000);
						points += 1000;
					}
					if (consumeKey(7)) {
						cheatCounter = cheatCounter << 10;
					}
				}
				int cursorRow = (mapRenderer.cursor).row;
				if (cursorRow <= 5) {
					s.translate(0, 23);
				}
				s.drawImage(MapRenderer.buffer, 0, 0, 0);
				// The confirm key pauses only from the build, spawn and clearing substates.
				if ((inState == 2 || inState == 3 || inState == 1) && consumeKey(6)) {
					setInState(11);
				}
				switch (inState) {
					case 0:
						// Until the tutorial is done, it takes the place of the wave banner.
						if (tutorialFlag == 0x00) {
							drawTutorial(s);
							break paintSwitch;
						}
						// Stage 1 shows the flying-enemy warning once, before its first banner.
						if (currentStage == 1 && tutorialWarned == 0x00) {
							if ((mapRenderer.cursor).row <= 5) {
								s.translate(0, -23);
							}
							drawHud(s);
							TextPainter.drawAnimatedPanel(s,
									"此关将出现飞行单位敌人，请注意防空类型塔的建筑！", 0xFFFFFF, 30,
									100, 9, 0, 1, 500);
							if (consumeKey(5)) {
								tutorialWarned = 0x01;
							}
							break paintSwitch;
						}
						drawTowers(s);
						TextPainter.drawAnimatedPanel(s,
								"第" + GameConfig.waveNames[waveIndexBase] + "波",
								0xFFFFFF, 90, 100, 3, 1, 1, 500);
						// The banner stays up until timer 1 passes 8000 ms; the centre key skips
						// it.
						if (!isTimerPast(1, 8000) && !consumeKey(5)) {
							break;
						}
						// Timer 2 now counts the build phase.
						timers[2] = 1;
						setInState(1);
						clockSprite.play(0);
						break;
					case 1:
						// Elapsed milliseconds shifted right by 10 give seconds of 1024 ms: timer
						// 2 at 300 gives 299 * 58 = 17342 ms, which is 16. When this reaches
						// buildSeconds the spawn phase starts and timer 2 is restarted to time it.
						if ((buildElapsed = getTimerElapsed(2) >> 10) >= GameConfig.buildSeconds[currentStage]) {
							setInState(2);
							clockSprite.play(1);
							initOrder();
							timers[2] = 1;
						}
						drawMapCursor(s);
						break;
					case 2: {
						// 每两秒出一个怪
						int spawnIndex = getTimerElapsed(2) / 2000;
						int length = enemies.length;
						// A slot spawns once its time has come and it is not yet counted in the
						// hundreds of spawnCounter. The wave code holds two one-based digits: 23
						// spawns with 1 and 2. At index 15 nothing happens; from 16, after 32000
						// ms, the phase moves to 3.
						if (spawnIndex >= spawnCounter / 100 && spawnIndex < length) {
							adjustSpawnCounter(true);
							enemies[spawnIndex].spawn(GameConfig.enemyWaves[currentStage][waveIndexBase][spawnIndex] / 10 - 1,
									GameConfig.enemyWaves[currentStage][waveIndexBase][spawnIndex] % 10 - 1, spawnIndex);
						} else if (spawnIndex > length) {
							setInState(3);
						}
						updateMonsters(s);
						drawMapCursor(s);
						advanceWave();
						break;
					}
					case 3:
						updateMonsters(s);
						drawMapCursor(s);
						advanceWave();
						break;
					// Panels keep enemies moving, but run() freezes the timers in substates 4 and
					// 6.
					case 4:
						updateMonsters(s);
						drawTowers(s);
						drawTowerMenu(s);
						break;
					case 6:
						updateMonsters(s);
						drawTowers(s);
						drawUpgradeMenu(s);
						break;
					// Coin warning: the centre or left key returns to the substate from before the
					// panel.
					case 7:
						updateMonsters(s);
						drawTowers(s);
						s.setClip(0, 0, 240, 320);
						TextPainter.drawPanel(s, "金币不足!", 0xFFFFFF, 70, 130, 5);
						if (!consumeKey(5) && !consumeKey(3)) {
							break;
						}
						returnToMap();
						break;
					case 9:
						drawStageResult(s, true);
						break;
					case 10:
						drawStageResult(s, false);
						break;
					// Pause: enemies and towers are drawn without updates; up and down wrap
					// through rows 0 to 4. Confirm resumes (0), asks to restart (1), toggles sound
					// (2), asks to quit to the menu (3) or asks to exit (4).
					case 11:
						drawMonsters(s);
						drawTowers(s);
						pauseSprite.draw(s, 120, 155);
						drawPauseMenu(s, 0, 120, 160);
						drawPauseMenu(s, 1, 120, 160);
						if (!consumeKey(5) && !consumeKey(6)) {
							if (consumeKey(1)) {
								if (subIndex > 0) {
									subIndex--;
									break;
								}
								subIndex = 4;
								break;
							}
							if (consumeKey(2)) {
								if (subIndex < 4) {
									subIndex++;
									break;
								}
								subIndex = 0;
							}
							break;
						}
						switch (subIndex) {
							case 0:
								returnToMap();
								break;
							case 1:
								openDialog(4);
								break;
							case 2:
								if (musicSel == 1) {
									musicSel = 0;
									menuDir = 1;
									playMusic(0);
									break;
								}
								if (musicSel == 0) {
									musicSel = 1;
									menuDir = -1;
									stopMusic();
								}
								break;
							case 3:
								openDialog(2);
								break;
							case 4:
								openDialog(3);
								break;
						}
						break;
				}
				if (cursorRow <= 5) {
					s.translate(0, -23);
				}
				drawHud(s);
				// 受伤时屏幕闪烁
				if (flashing) {
					// The overlay is drawn on even steps only, so the screen blinks red over
					// flashFrames.length frames; the break leaves the flag set until all steps are
					// done.
					if (flashStep < GameConfig.flashFrames.length) {
						if (flashStep % 2 == 0) {
							s.setClip(0, 0, 240, 320);
							s.drawRGB(fadeBuffer, 0, 0, 0, 0, 240, 320, true);
						}
						flashStep++;
						break;
					}
					flashing = false;
				}
				break;
			}
			// Story screen: black letterbox bars close in by the bar image height each frame down
			// to that height, then the story text scrolls up one pixel per frame from y 290; past
			// its end, or on the back key, the welcome screen 2 follows. With a 40-pixel bar,
			// fadeY goes from 160 to 120, 80, then stays at 40.
			case 5: {
				fillRectClipped(s, 0xE3CA88, 0, 0, 240, 320);
				s.setClip(0, 0, 240, 320);
				int frameHeight = imgKuang0.getHeight();
				fadeY -= frameHeight;
				if (fadeY <= frameHeight) {
					fadeY = frameHeight;
				}
				fillRectClipped(s, 0, 0, 0, 240, fadeY);
				fillRectClipped(s, 0, 0, 320 - fadeY, 240, fadeY);
				drawImageClipped(s, imgKuang0, 0, fadeY - frameHeight, 0, fadeY, 36);
				drawImageAt(s, imgKuang1, 0, 320 - fadeY);
				if (fadeY <= imgKuang0.getHeight()) {
					s.setClip(0, 30, 240, 260);
					TextPainter.drawText(
							s,
							"梵纳美大陆上分布着人族、兽族及恶灵族几大种族，其中野蛮的兽族是大陆上数量最多的种族之一，他们体型巨大且性情暴躁，凶猛，具有强烈的扩张欲望及好战的本性，但他们的致命弱点是愚笨无知。恶灵族则是数量最为稀少的种族，他们拥有超高的智商和极其邪恶的本质，对别的种族不会抱有任何仁慈或者什么别的感情，他们认为自己才应该是这片大陆上的统治者，其他种族都应为自己服务成为本族的奴隶，但苦于数量稀少一直无法扩大自己在这片大陆的威望及领地。人族则是这片大陆上性情最为友善的种族，他们与世无争，依靠自身的聪明才智建造着属于自己的文明。终有一日，兽族展开了对人类的战争，人类能否抵御两大部族的侵略，捍卫自己的自由，让我们拭目以待……",
							0xFFFFFF, 5, 290 - creditScroll);
					creditScroll++;
					if (creditScroll > (creditLines + 1) * GameConfig.font.charWidth('游') + 290) {
						setScreen(2);
					}
					drawSideButtons(s, -1, 2, 0);
				}
				if (consumeKey(7)) {
					setScreen(2);
				}
				break;
			}
			// Confirm dialog: the box rises 20 pixels per frame from 320 to 180, seven frames,
			// before the question appears. A confirm press during the rise finds the question
			// still in pendingState, which is not 0, and acts as no. Yes exits (1 and 3), reloads
			// the main menu (2) or restarts the stage (4); no returns to the screen that opened
			// the dialog.
			case 6:
				TextPainter.drawBox(s, 0, dialogY, 240, 140);
				switch (dialogType) {
					case 0:
						// 对话框滑入
						dialogY -= 20;
						if (dialogY <= 180) {
							dialogY = 180;
							dialogType = pendingState;
							pendingState = 0;
						}
						break;
					case 1:
						TextPainter.drawCenteredText(s, "您确定要退出?", 0xFFFFFF, 185);
						break;
					case 2:
						TextPainter.drawCenteredText(s, "您确定要结束游戏，返回主菜单?", 0xFFFFFF, 185);
						break;
					case 3:
						TextPainter.drawCenteredText(s, "您确定要退出?", 0xFFFFFF, 185);
						break;
					case 4:
						TextPainter.drawCenteredText(s, "您确定要重新开始游戏?", 0xFFFFFF, 185);
						break;
				}
				if (dialogType != 0) {
					drawTextShadow(s, 0xFFFFFF, 0xFF, "是", 120, 240,
							Graphics.TOP | Graphics.HCENTER);
					drawTextShadow(s, 0xFFFFFF, 0xFF, "否", 120, 265,
							Graphics.TOP | Graphics.HCENTER);
					// The pointer sits beside yes at y 240 or beside no at y 265.
					drawImageAt(s, imgZhizhen, 70, 240 + pendingState * 25);
					// The width of one wide character is used as the text height for the confirm
					// label's band.
					int charWidth = s.getFont().stringWidth("冯");
					s.setClip(0, 320 - charWidth - 6, 240, charWidth + 6);
					drawTextShadow(s, 0xFFFFFF, 0xFF, "确定", 6, 320 - charWidth - 6 - 2,
							Graphics.TOP | Graphics.LEFT);
					if (consumeKey(2) || consumeKey(1)) {
						pendingState = pendingState == 0 ? 1 : 0;
					}
				}
				if (!consumeKey(6) && !consumeKey(5)) {
					break;
				}
				if (pendingState == 0) {
					switch (dialogType) {
						case 1:
							setScreen(-1);
							break;
						case 2:
							initLayout();
							setScreen(20);
							break;
						case 3:
							setScreen(-1);
							break;
						case 4:
							setScreen(24);
							break;
					}
					break;
				}
				setScreen(prevState);
				break;
			case 7:
				drawStageSelect(s);
				break;
			// Pause screen set by hideNotify. The back key resumes: music restarts except on
			// screens 1 and 22, and prevState gets back the value saved in hideNotify.
			case 8:
				fillRectClipped(s, 0, 0, 0, 240, 320);
				TextPainter.drawCenteredText(s, "游戏暂停中", 0xFFF000, 80);
				s.setColor(0xFF);
				s.drawString("继续", 200, 298, 0);
				if (consumeKey(7)) {
					if (prevState != 1 && prevState != 22) {
						playMusic(currentMusic);
					}
					paused = false;
					setScreen(prevState);
					prevState = pausedPrevState;
				}
				break;
			// Main menu loader, 20 steps.
			case 20:
				loadMenuAssets();
				drawLoadingScreen(20, s);
				break;
			// Level loader for currentStage, 30 steps.
			case 21:
				loadLevelAssets();
				drawLoadingScreen(30, s);
				break;
			// First loader after the logo; steps between the listed ones only move the bar, and
			// step 21 opens the sound prompt.
			case 22:
				switch (loadStep) {
					case 0:
						imgMusic = loadImage(imgMusic, "ui/music");
						imgMusicWord = loadImage(imgMusicWord, "ui/musicword");
						imgCommand = loadImage(imgCommand, "ui/command");
						imgCommandBg = loadImage(imgCommandBg, "ui/commandbg");
						cmdBgY = 320 - imgCommandBg.getHeight() + 2;
						cmdBgY2 = 320 - imgCommandBg.getHeight() + 2;
						break;
					case 2:
						imgNum = loadImage(imgNum, "num");
						imgShuzi = loadImage(imgShuzi, "ui/shuzi");
						break;
					case 10:
						welSprite = new Animation("/ui/Wel.sprite", "/ui/Wel.png");
						titleSprite = new Animation("/ui/title.sprite", "/ui/title.png");
						nameSprite = new Animation("/ui/name.sprite", "/ui/name.png");
						break;
					case 20:
						imgWelBg = loadImage(imgWelBg, "ui/wel_bg");
						break;
					case 21:
						setScreen(1);
						break;
				}
				loadStep++;
				drawLoadingScreen(21, s);
				break;
			// Loader after a won stage: it reloads the menu assets but leaves at step 18, before
			// loadMenuAssets would open the main menu at step 20, and opens stage select with its
			// intro.
			case 23:
				loadMenuAssets();
				drawLoadingScreen(18, s);
				if (loadStep >= 18) {
					stageSprite.play(0);
					mapCursorSel = -1;
					setScreen(7);
				}
				break;
			// Restart loader driven by runLoadStep.
			case 24:
				runLoadStep();
				drawLoadingScreen(10, s);
				break;
		}
		if (debug) {
			s.setColor(0xFF0000);
			s.drawString("当前游戏中的状态=" + inState,
					120, 160, 0);
		}
	}

	/**
	 * Keeps unlockedStages as one byte in the first record of the TD store: true overwrites that
	 * record or adds it to an empty store, false reads it back. On a fresh store the read asks for
	 * a record that does not exist; the resulting RecordStoreException is caught and
	 * unlockedStages keeps its value.
	 */
	private static void saveProgress(boolean save) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		byte[] data = new byte[1];
		System.out.println("record.length=======" + data.length);
		try {
			store = RecordStore.openRecordStore("TD", true);
			enumeration = store.enumerateRecords(null, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (save) {
				System.out.println("存档");
				data[0] = (byte) unlockedStages;
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} else {
				System.out.println("读档");
				byte[] record = store.getRecord(enumeration.nextRecordId());
				// The byte is signed, but stage counts of 1 to 6 fit.
				unlockedStages = record[0];
			}
		} catch (RecordStoreException e) {
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
			System.gc();
		}
	}

	/**
	 * Same one-byte scheme as saveProgress, for tutorialFlag in the separate TD1 store.
	 */
	private static void saveSettings(boolean save) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		byte[] data = new byte[1];
		try {
			store = RecordStore.openRecordStore("TD1", true);
			enumeration = store.enumerateRecords(null, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (save) {
				System.out.println("存档");
				data[0] = tutorialFlag;
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} else {
				System.out.println("读档");
				byte[] record = store.getRecord(enumeration.nextRecordId());
				tutorialFlag = record[0];
			}
		} catch (RecordStoreException e) {
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
			System.gc();
		}
	}

	protected final void showNotify() {
	}

	/**
	 * When the canvas is hidden, the music stops and the game enters the pause screen 8 unless it
	 * is already there, so prevState keeps the screen to return to; pausedPrevState keeps that
	 * screen's own prevState, which the confirm dialog returns to.
	 */
	protected final void hideNotify() {
		if (gameState != 8) {
			stopMusic();
			paused = true;
			pausedPrevState = prevState;
			setScreen(8);
		}
	}

	/**
	 * Draws the text four times in the shadow colour, offset one pixel diagonally each way, then
	 * once in the main colour on top.
	 */
	private static void drawTextShadow(Graphics g, int color, int shadowColor, String text, int x, int y, int anchor) {
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Fills within the current clip, then resets the clip to the whole 240x320 screen for the next
	 * drawing.
	 */
	public static void fillRectClipped(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setClip(0, 0, 240, 320);
	}

	private static void drawTutorialLine(Graphics g, int color, int x1, int y1, int x2, int y2) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, 152);
	}

	/**
	 * Draws the image with the clip set to the given rectangle, then resets the clip to the full
	 * screen. Drawing a whole sheet shifted so that one cell lands in the clip is how the class
	 * shows single frames, digits and rows.
	 */
	private static void drawImageRegion(Graphics g, Image image, int clipX, int clipY, int clipW, int clipH,
			int x, int y, int anchor) {
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawImage(image, x, y, anchor);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The clip has the image's own size at the given origin.
	 */
	private static void drawImageClipped(Graphics g, Image image, int clipX, int clipY, int x, int y, int anchor) {
		drawImageRegion(g, image, clipX, clipY, image.getWidth(), image.getHeight(), x, y, anchor);
	}

	/**
	 * Anchor 20 is TOP | LEFT, so the image is drawn whole at (x, y).
	 */
	private static void drawImageAt(Graphics g, Image image, int x, int y) {
		drawImageRegion(g, image, x, y, image.getWidth(), image.getHeight(), x, y, 20);
	}

	/**
	 * Draws up to four digits right-aligned in four cells starting at x, from a sheet of ten equal
	 * glyphs 0 to 9. 57 becomes -1, -1, 5, 7 and fills the last two cells; 0 shows one 0; 12345
	 * shows 2345; a negative value shows nothing, because every remainder is negative.
	 */
	private static void drawNumber(Graphics g, Image image, int x, int y, int value) {
		int digitWidth = image.getWidth() / 10;
		int height = image.getHeight();
		byte[] digits = new byte[4];
		int rest = value;
		// 拆成四位数字，高位空位记为负数不绘制
		for (int i = 3; i > -1; i--) {
			digits[i] = (byte) (rest % 10);
			if (rest > 9) {
				rest /= 10;
			} else {
				rest = -1;
			}
		}
		for (int i = 0; i < digits.length; i++) {
			byte digit = digits[i];
			int dx = x + i * digitWidth;
			if (digit >= 0 && digit <= 9) {
				// Moving the sheet left by digit glyph widths puts that glyph under the clip.
				drawImageRegion(g, image, dx, y, digitWidth, height, dx - digit * digitWidth, y, 20);
			}
		}
	}

	/**
	 * The command sheet stacks four button labels. left and right pick the label for each corner,
	 * -1 leaving it empty, and offset moves both up or down; with 20-pixel labels, right = 3 draws
	 * the sheet 60 pixels up so the fourth label shows.
	 */
	private static void drawSideButtons(Graphics g, int left, int right, int offset) {
		int buttonHeight = imgCommand.getHeight() >> 2;
		int width = imgCommand.getWidth();
		int y = 320 - buttonHeight + offset;
		if (left >= 0) {
			drawImageRegion(g, imgCommand, 6, y, width, buttonHeight, 6, y - left * buttonHeight, 20);
		}
		if (right >= 0) {
			drawImageRegion(g, imgCommand, 240 - width - 6, y, width, buttonHeight, 240 - width - 6,
					y - right * buttonHeight, 20);
		}
	}

	/**
	 * Ignores states below -1. Entering a state of 20 or more, the loading screens, restarts
	 * loadStep at 0; every change stores the old screen in prevState.
	 */
	private static void setScreen(int state) {
		if (state < -1) {
			return;
		}
		if (state >= 20) {
			loadStep = 0;
		}
		prevState = gameState;
		gameState = state;
	}

	/**
	 * The bar grows with loadStep out of totalSteps across 144 pixels and stops there: step 10 of
	 * 30 gives 48 pixels. (240 - width) >> 1 centres the loading image.
	 */
	private static void drawLoadingScreen(int totalSteps, Graphics g) {
		fillRectClipped(g, 0, 0, 0, 240, 320);
		int width = imgLoading.getWidth();
		int height = imgLoading.getHeight();
		int x = 240 - width >> 1;
		int barWidth = loadStep * 144 / totalSteps > 144 ? 144 : loadStep * 144 / totalSteps;
		drawImageRegion(g, imgLoading, x + 19, 211, barWidth, 15, x + 19, 211, 20);
		drawImageRegion(g, imgLoading, x, 207, width, height - 15, x, 192, 20);
	}

	/**
	 * Menu loader, one step per frame. Step 0 drops every level asset so the collector can reclaim
	 * them in step 1, before menu art loads; step 20 shows the main menu and starts track 0 when
	 * sound is on. Steps not listed only move the bar.
	 */
	private static void loadMenuAssets() {
		switch (loadStep) {
			case 0:
				imgMusic = null;
				imgMusicWord = null;
				imgWelBg = null;
				welSprite = null;
				nameSprite = null;
				blinkTimer = 0;
				titleSprite = null;
				imgKuang0 = null;
				imgKuang1 = null;
				imgLogo = null;
				mapImages[currentStage] = null;
				imgHp = null;
				enemies = null;
				imgSkill = null;
				imgJt = null;
				imgSj = null;
				imgNosj = null;
				imgNine = null;
				imgLevelMark = null;
				moneySprite = null;
				scoreSprite = null;
				clockSprite = null;
				imgJiantou = null;
				imgWenkeji = null;
				actorSprites = null;
				tower0Images = null;
				tower1Image = null;
				tower1Images = null;
				tower2Images = null;
				tower3Images = null;
				tower3EffectImages = null;
				tower4Images = null;
				tower5Images = null;
				tower6Images = null;
				tower7EffectImages = null;
				tower7Images = null;
				tower8Images = null;
				effectSprite8 = null;
				imgSuo = null;
				imgGameInMenu0 = null;
				imgGameInMenu1 = null;
				guoguanSprite = null;
				selectSprite = null;
				bloodSprite = null;
				bulletSprite0 = null;
				bulletSprites1 = null;
				bulletSprite2 = null;
				bulletSprite3 = null;
				bulletSprites5 = null;
				bulletSprites6 = null;
				bulletSprites8 = null;
				explosionSprite = null;
				effectSprite = null;
				hudSprite = null;
				pauseSprite = null;
				panelSprite = null;
				imgWenzi = null;
				break;
			case 1:
				System.gc();
				break;
			case 2:
				stageSprite = new Animation("/ui/guanka.sprite", "/ui/guanka.png");
				imgSound = loadImage(imgSound, "ui/sound");
				break;
			case 3:
				imgGkLock = loadImage(imgGkLock, "gklock");
				titleSprite = new Animation("/ui/title.sprite", "/ui/title.png");
				titleSprite.play(1);
				break;
			case 5:
				imgMenuBg = loadImage(imgMenuBg, "ui/menubg");
				imgYun = loadImage(imgYun, "ui/yun");
				break;
			case 10:
				if (menuFrameSprite == null) {
					menuFrameSprite = new Animation("/ui/menuframe.sprite", "/ui/menuframe.png");
				}
				menuState = 0;
				menuFrameSprite.play(0);
				break;
			case 15:
				// Images are loaded only for the ids in menuOrder, each as menu/<id>_0 and
				// menu/<id>_1.
				menuImages = new Image[6][2];
				for (int i = 0; i < menuOrder.length; i++) {
					menuImages[menuOrder[i]][0] = loadImage(menuImages[menuOrder[i]][0],
							"menu/" + menuOrder[i] + "_0");
					menuImages[menuOrder[i]][1] = loadImage(menuImages[menuOrder[i]][1],
							"menu/" + menuOrder[i] + "_1");
				}
				imgPoint = loadImage(imgPoint, "ui/point");
				break;
			case 20:
				setScreen(3);
				if (musicSel == 0) {
					playMusic(0);
				}
				break;
		}
		loadStep++;
	}

	/**
	 * Level loader for currentStage, one step per frame: step 0 drops the menu assets, the later
	 * steps load the map, reset the level, build the enemies and load every tower, bullet and
	 * effect image, and step 30 opens the game screen on the wave banner.
	 */
	private static void loadLevelAssets() {
		switch (loadStep) {
			case 0:
				imgMenuBg = null;
				imgYun = null;
				menuImages = null;
				menuFrameSprite = null;
				menuImages = null;
				stageSprite = null;
				titleSprite = null;
				imgGkLock = null;
				imgSound = null;
				break;
			case 1:
				mapImages[currentStage] = loadImage(mapImages[currentStage],
						"map/" + currentStage + "/" + "map" + currentStage);
				mapRenderer = new MapRenderer(mapImages[currentStage], 40, 28);
				break;
			case 2:
				resetLevel();
				break;
			case 3:
				towers = new Vector();
				imgHp = loadImage(imgHp, "ui/HP");
				imgWenzi = loadImage(imgWenzi, "wenzi");
				break;
			case 4:
				enemies = new Enemy[15];
				for (int i = 0; i < enemies.length; i++) {
					int px = (GameConfig.spawnPositions[currentStage][0] << 6) + 32;
					int py = (GameConfig.spawnPositions[currentStage][1] << 6) + 32;
					enemies[i] = new Enemy(px, py);
				}
				break;
			case 5:
				imgKeji = loadImage(imgKeji, "keji");
				imgSkill = loadImage(imgSkill, "skill");
				imgJt = loadImage(imgJt, "jt");
				imgSj = loadImage(imgSj, "sj");
				imgNosj = loadImage(imgNosj, "nosj");
				imgNine = loadImage(imgNine, "ui/nine");
				imgLevelMark = loadImage(imgLevelMark, "xing");
				moneySprite = new Animation("/ui/money.sprite", "/ui/money.png");
				scoreSprite = new Animation("/ui/score.sprite", "/ui/score.png");
				clockSprite = new Animation("/ui/clock.sprite", "/ui/clock.png");
				moneySprite.play(1);
				scoreSprite.play(1);
				clockSprite.play(1);
				break;
			case 6:
				mapRenderer.loadMap(currentStage);
				mapRenderer.updateCamera();
				break;
			case 7:
				clearTowerSlots();
				imgJiantou = loadImage(imgJiantou, "jiantou");
				imgWenkeji = loadImage(imgWenkeji, "wenkeji");
				break;
			case 8: {
				// Steps 8 to 10 each load one of the stage's three actor types, for three levels
				// and the directions U, L and D; actor 2 at level 0 facing up comes from
				// /actor/sprite_20U.sprite and its .png.
				actorSprites = new Animation[6][3][4];
				String dir = "";
				for (int level = 0; level < 3; level++) {
					for (int d = 0; d < 3; d++) {
						if (d == 0) {
							dir = "U";
						} else if (d == 1) {
							dir = "L";
						} else if (d == 2) {
							dir = "D";
						}
						int actor = GameConfig.stageActors[currentStage][0];
						String spritePath = "/actor/sprite_" + actor + level + dir + ".sprite";
						String imagePath = "/actor/sprite_" + actor + level + dir + ".png";
						actorSprites[actor][level][d] = new Animation(spritePath, imagePath);
					}
				}
				break;
			}
			case 9: {
				String dir = "";
				for (int level = 0; level < 3; level++) {
					for (int d = 0; d < 3; d++) {
						if (d == 0) {
							dir = "U";
						} else if (d == 1) {
							dir = "L";
						} else if (d == 2) {
							dir = "D";
						}
						int actor = GameConfig.stageActors[currentStage][1];
						String spritePath = "/actor/sprite_" + actor + level + dir + ".sprite";
						String imagePath = "/actor/sprite_" + actor + level + dir + ".png";
						actorSprites[actor][level][d] = new Animation(spritePath, imagePath);
					}
				}
				break;
			}
			case 10: {
				String dir = "";
				for (int level = 0; level < 3; level++) {
					for (int d = 0; d < 3; d++) {
						if (d == 0) {
							dir = "U";
						} else if (d == 1) {
							dir = "L";
						} else if (d == 2) {
							dir = "D";
						}
						int actor = GameConfig.stageActors[currentStage][2];
						String spritePath = "/actor/sprite_" + actor + level + dir + ".sprite";
						String imagePath = "/actor/sprite_" + actor + level + dir + ".png";
						actorSprites[actor][level][d] = new Animation(spritePath, imagePath);
					}
				}
				break;
			}
			case 11:
				// Each tower type gets one image per level, named tower/<type>/<level>; type 1
				// also has a base image and two images per level.
				tower0Images = new Image[GameConfig.towerLevels[0]];
				for (int i = 0; i < tower0Images.length; i++) {
					tower0Images[i] = loadImage(tower0Images[i], "tower/0/" + i);
				}
				break;
			case 12:
				tower1Image = loadImage(tower1Image, "tower/1/0");
				tower1Images = new Image[GameConfig.towerLevels[1]][2];
				for (int i = 0; i < tower1Images.length; i++) {
					for (int j = 0; j < tower1Images[i].length; j++) {
						tower1Images[i][j] = loadImage(tower1Images[i][j], "tower/1/" + i + "_" + j);
					}
				}
				break;
			case 13:
				tower2Images = new Image[GameConfig.towerLevels[2]];
				for (int i = 0; i < tower2Images.length; i++) {
					tower2Images[i] = loadImage(tower2Images[i], "tower/2/" + i);
				}
				break;
			case 14:
				tower3Images = new Image[GameConfig.towerLevels[3]];
				for (int i = 0; i < tower3Images.length; i++) {
					tower3Images[i] = loadImage(tower3Images[i], "tower/3/" + i);
				}
				tower3EffectImages = new Image[3];
				for (int i = 0; i < tower3EffectImages.length; i++) {
					tower3EffectImages[i] = loadImage(tower3EffectImages[i], "tower/3/e_" + i);
				}
				break;
			case 15:
				tower4Images = new Image[GameConfig.towerLevels[4]];
				for (int i = 0; i < tower4Images.length; i++) {
					tower4Images[i] = loadImage(tower4Images[i], "tower/4/" + i);
				}
				break;
			case 16:
				tower5Images = new Image[GameConfig.towerLevels[5]];
				for (int i = 0; i < tower5Images.length; i++) {
					tower5Images[i] = loadImage(tower5Images[i], "tower/5/" + i);
				}
				break;
			case 17:
				tower6Images = new Image[GameConfig.towerLevels[6]];
				for (int i = 0; i < tower6Images.length; i++) {
					tower6Images[i] = loadImage(tower6Images[i], "tower/6/" + i);
				}
				tower7EffectImages = new Image[2];
				for (int i = 0; i < tower7EffectImages.length; i++) {
					tower7EffectImages[i] = loadImage(tower7EffectImages[i], "tower/7/e_" + i);
				}
				break;
			case 18:
				tower7Images = new Image[GameConfig.towerLevels[7]];
				for (int i = 0; i < tower7Images.length; i++) {
					tower7Images[i] = loadImage(tower7Images[i], "tower/7/" + i);
				}
				break;
			case 19:
				tower8Images = new Image[1];
				tower8Images[0] = loadImage(tower8Images[0], "tower/8/0");
				effectSprite8 = new Animation("/tower/8/e.sprite", "/tower/8/e.png");
				break;
			case 20:
				imgSuo = loadImage(imgSuo, "suo");
				imgGameInMenu0 = loadImage(imgGameInMenu0, "gameinmenu0");
				imgGameInMenu1 = loadImage(imgGameInMenu1, "gameinmenu1");
				break;
			case 21:
				guoguanSprite = new Animation("/guoguan.sprite", "/guoguan.png");
				break;
			case 22:
				selectSprite = new Animation("/select/s_kuang.sprite", "/select/selectfrm.png");
				bloodSprite = new Animation("/xue0.sprite", "/xue0.png");
				selectSprite.play(0);
				break;
			case 23:
				bulletSprite0 = new Animation("/bullet/b_0.sprite", "/bullet/b_0.png");
				bulletSprites1 = new Animation[3];
				for (int i = 0; i < bulletSprites1.length; i++) {
					bulletSprites1[i] = new Animation("/bullet/b_1_" + i + ".sprite",
							"/bullet/b_1_" + i + ".png");
				}
				bulletSprite2 = new Animation("/bullet/b_2.sprite", "/bullet/b_2.png");
				bulletSprite3 = new Animation("/bullet/b_3.sprite", "/bullet/b_3.png");
				break;
			case 24:
				bulletSprites5 = new Animation[3];
				for (int i = 0; i < bulletSprites5.length; i++) {
					bulletSprites5[i] = new Animation("/bullet/b_5_" + i + ".sprite",
							"/bullet/b_5_" + i + ".png");
				}
				break;
			case 25:
				bulletSprites6 = new Animation[3];
				for (int i = 0; i < bulletSprites6.length; i++) {
					bulletSprites6[i] = new Animation("/bullet/b_6_" + i + ".sprite",
							"/bullet/b_6_" + i + ".png");
				}
				bulletSprites8 = new Animation[1];
				bulletSprites8[0] = new Animation("/bullet/b_8.sprite", "/bullet/b_8.png");
				break;
			case 26:
				explosionSprite = new Animation("/attack/baozha.sprite", "/attack/baozha.png");
				effectSprite = new Animation("/effect/b_effect0.sprite", "/effect/b_effect0.png");
				slowSprite = new Animation("/attack/jiansu.sprite", "/attack/jiansu.png");
				break;
			case 27:
				// Three separate instances of the UI sprite, so the HUD, the pause menu and the
				// panels each keep their own animation state.
				hudSprite = new Animation("/ui/UI.sprite", "/ui/UI.png");
				hudSprite.play(0);
				break;
			case 28:
				pauseSprite = new Animation("/ui/UI.sprite", "/ui/UI.png");
				pauseSprite.play(1);
				break;
			case 29:
				panelSprite = new Animation("/ui/UI.sprite", "/ui/UI.png");
				break;
			case 30:
				// Opens the game screen on the banner substate with a fresh banner timer.
				setScreen(4);
				inState = 0;
				timers[1] = 1;
				break;
		}
		loadStep++;
	}

	/**
	 * Frame loop: it animates the menu screens, advances the timers, requests a repaint and sleeps
	 * to keep each frame near 58 ms. When a frame runs long, the sleep time is negative,
	 * Thread.sleep throws, and the empty catch starts the next frame at once. If the exit state is
	 * already set when the thread starts, it destroys the MIDlet instead of looping.
	 */
	public final void run() {
        if (gameState < 0) {
            try {
                midlet.destroyApp(true);
            } catch (MIDletStateChangeException e) {
                e.printStackTrace();
                return;
            }
            return;
        }
        
        while (true) {
            frameStartTime = System.currentTimeMillis();
            
            try {
                // 仅当游戏没有暂停时，更新动画和计时
                if (!paused) {
                    switch (gameState) {
                        case 1:
                            // Acts on every third frame: the bob offsets cycle 0, 1, 2, and the
                            // command bar takes the values base, base - 1, base - 2 before
                            // resetting, where base is 320 minus its height plus 2.
                            if (blinkTimer++ > 1) {
                                if (titleBobX++ == 2) {
                                    titleBobX = 0;
                                }
                                if (titleBobY++ == 2) {
                                    titleBobY = 0;
                                }
                                if (cmdBgY-- <= 320 - imgCommandBg.getHeight()) {
                                    cmdBgY = 320 - imgCommandBg.getHeight() + 2;
                                }
                                blinkTimer = 0;
                            }
                            break;
                            
                        case 3:
                            // Carousel animations run on every third frame as well, only while no
                            // page is open; the pointer rows bounce by a couple of pixels.
                            if (!menuLocked && blinkTimer++ > 1) {
                                if (cmdBgY-- <= 320 - imgCommandBg.getHeight()) {
                                    cmdBgY = 320 - imgCommandBg.getHeight() + 2;
                                }
                                if (rowY1-- < 197) {
                                    rowY1 = 198;
                                }
                                if (rowY2++ > 276) {
                                    rowY2 = 275;
                                }
                                blinkTimer = 0;
                            }
                            
                            // 标题文字滚动
                            titleScrollX -= 5;
                            // The name restarts at x 180 once it has moved more than its width
                            // plus 20 pixels past the left edge, with the width taken as its
                            // character count times the width of one wide character.
                            if (titleScrollX < -(GameConfig.menuNames[menuIndex].toCharArray().length * GameConfig.font.charWidth('游')) - 20) {
                                titleScrollX = 180;
                            }
                            
                            menuIndex = menuOrder[0];

                            // While a page is open, the same every-third-frame counter moves the
                            // page bar and the title pointers instead.
                            if (menuLocked) {
                                if (blinkTimer++ > 1) {
                                    if (cmdBgY2-- <= 290) {
                                        cmdBgY2 = 293;
                                    }
                                    if (rowX1-- < 59) {
                                        rowX1 = 60;
                                    }
                                    if (rowX2++ > 171) {
                                        rowX2 = 170;
                                    }
                                    blinkTimer = 0;
                                }

                                creditScroll++;
                                if (creditScroll > (creditLines + 1) * GameConfig.font.charWidth('游') + 60) {
                                    creditScroll = -18;
                                }
                            }
                            break;
                            
                        default:
                            break;
                    }
                    
                    // 菜单打开时暂停计时器
                    // paint() restarts timers while holding the same lock, so no restart is lost.
                    if (inState != 4 && inState != 6 && inState != 11) {
                        synchronized (this) {
                            for (int i = 0; i < timers.length; i++) {
                                if (timers[i] >= 1) {
                                    timers[i]++;
                                    if (timers[i] >= 1073741824) {
                                        timers[i] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                
                repaint();
                Thread.sleep(58L - (System.currentTimeMillis() - frameStartTime));
                
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Loads /<name>.png only when the passed reference is null and otherwise returns it unchanged,
	 * so callers can pass the current field and skip reloading. A failed load is printed and
	 * returns null.
	 */
	private static Image loadImage(Image image, String name) {
		if (image == null) {
			try {
				image = Image.createImage("/" + name + ".png");
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(name + "Exception");
			}
		}
		return image;
	}

	/**
	 * Reward for a defeated enemy: frees its queue entry and counters, adds coins, and adds points
	 * capped at 9999. With 9990 points and 15 more, the points become 9999 and the score icon does
	 * not flash.
	 */
	public static void addReward(int amount, int index) {
		removeEnemy(index);
		addCoins(amount);
		if (points + amount < 9999) {
			points += amount;
			scoreSprite.play(0);
		} else {
			points = 9999;
		}
	}

	/**
	 * Reads resource /music<index> in 1024-byte chunks into musicData[index].
	 */
	private static void loadMusic(int index) {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/music" + index));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = stream.read(buffer); n > 0; n = stream.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			musicData[index] = bytes.toByteArray();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops, releases and closes the player and clears the reference; any exception, including the
	 * NullPointerException when no player exists, ends the method quietly.
	 */
	private static void stopMusic() {
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts a MIDI track from memory, looping it through setLoopCount(100), unless sound is off.
	 * An existing player is normally stopped and replaced first. currentMusic keeps the track so
	 * the pause screen can restart it.
	 */
	private static void playMusic(int track) {
		if (musicSel == 1) {
			return;
		}
		try {
			if (musicPlayer != null) {
				if (musicPlayer.getState() == Player.STARTED
						&& musicPlays[track] < musicPlays[0]) {
					return;
				}
				stopMusic();
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(musicData[track]);
			musicPlayer = Manager.createPlayer(stream, "audio/midi");
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(100);
			musicPlayer.start();
			currentMusic = track;
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts a dialog: the box begins below the screen, the question waits in pendingState until
	 * the box has risen, and setScreen records the calling screen for the no answer.
	 */
	private static void openDialog(int state) {
		dialogY = 320;
		pendingState = state;
		dialogType = 0;
		setScreen(6);
	}

	/**
	 * Stage select over the menu sky. Until the intro animation (state 0) ends, mapCursorSel is -1
	 * and input is ignored; then the sprite shows state cursor + 1 for the highlighted stage.
	 * Locks are drawn in a two-column grid, stage s at (48 + (s % 2) * 120, 55 + (s / 2) * 100),
	 * so stage 3 is at (168, 155).
	 */
	private void drawStageSelect(Graphics g) {
		drawMenuScroll(g);
		stageSprite.draw(g, 120, 160);
		if (mapCursorSel >= 0) {
			// 未解锁的关卡画锁
			for (int stage = unlockedStages; stage < 6; stage++) {
				int x = 48 + (stage % 2) * 120;
				int y = 55 + (stage / 2) * 100;
				drawImageAt(g, imgGkLock, x, y);
			}
			if (!consumeKey(6) && !consumeKey(5)) {
				if (consumeKey(7)) {
					setScreen(3);
				} else if (consumeKey(3)) {
					// Left and right wrap through the unlocked stages only; up and down move two
					// places and stay put when that would leave the grid or the unlocked range.
					// With 4 stages unlocked, right from 3 wraps to 0 and down from 1 gives 3.
					mapCursorSel = mapCursorSel < 1 ? unlockedStages - 1
							: mapCursorSel - 1;
					stageSprite.play(mapCursorSel + 1);
				} else if (consumeKey(4)) {
					mapCursorSel = mapCursorSel > unlockedStages - 2 ? 0
							: mapCursorSel + 1;
					stageSprite.play(mapCursorSel + 1);
				} else if (consumeKey(1)) {
					mapCursorSel = mapCursorSel < 2 ? mapCursorSel : mapCursorSel - 2;
					stageSprite.play(mapCursorSel + 1);
				} else if (consumeKey(2)) {
					mapCursorSel = mapCursorSel > unlockedStages - 3 ? mapCursorSel
							: mapCursorSel + 2;
					stageSprite.play(mapCursorSel + 1);
				}
			} else {
				// Confirm or centre loads the selected stage through loading screen 21.
				currentStage = mapCursorSel;
				setScreen(21);
			}
			drawSideButtons(g, 0, 1, 0);
			return;
		}
		boolean finished = stageSprite.isFinished();
		if (finished) {
			stageSprite.play(1);
			mapCursorSel = 0;
		}
	}
}
