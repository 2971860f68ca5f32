/*
 * Hides the game loaded in stage 0 and calls its classes by name to check path walking, spawn
 * counting, targeting, damage and pay, upgrades, the cursor at map edges, the panel animation,
 * saving and sprite frames. The fixture is built once in standStillInStage0; each test then
 * changes canvas fields directly, and some tests reset currentStage or waveIndexBase so the
 * following tests see stage 0 values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own classes while the game, loaded in stage 0,
 * is hidden and so stands still.
 */
public class RulesTest {
	/**
	 * The canvas class, passed as owner when calling its static methods.
	 */
	static Class game;
	/**
	 * The canvas's enemy array; enemy() overwrites slot 0 with each new enemy.
	 */
	static Object[] enemies;
	/**
	 * An off-screen 240 by 320 graphics for the calls that draw.
	 */
	static Graphics g;

	@BeforeClass
	public static void standStillInStage0() {
		Phone.toMenu(false);
		Phone.play();
		// Showing another form hides the canvas; state 8 is awaited before any field is touched.
		Phone.display().setCurrent(new Form(""));
		Phone.waitFor("gameState", 8, 1000);
		game = Phone.canvas.getClass();
		enemies = (Object[]) Phone.get("enemies");
		g = Image.createImage(240, 320).getGraphics();
	}

	/** A new enemy in slot 0, spawned at the stage's spawn cell. */
	static Object enemy(int type, int variant) throws Exception {
		// Spawn positions are cell numbers; shifting by 6 and adding 32 gives the middle of a
		// 64-unit cell, so cell (2, 1) becomes (160, 96).
		int[] spawn = ((int[][]) Phone.get(Phone.type("GameConfig"), "spawnPositions"))[Phone.num("currentStage")];
		enemies[0] = Phone.type("Enemy").getConstructor(int.class, int.class).newInstance((spawn[0] << 6) + 32,
				(spawn[1] << 6) + 32);
		Phone.call(enemies[0], "spawn", type, variant, 0);
		return enemies[0];
	}

	static Object tower(int type, int col, int row) throws Exception {
		Object tower = Phone.type("Tower").getConstructor(int.class, int.class).newInstance(type, 0);
		Phone.call(tower, "setCell", col, row);
		return tower;
	}

	@Test
	public void enemiesWalkEveryStagesPathFromSpawnToGoal() throws Exception {
		int[][][] maps = (int[][][]) Phone.get(Phone.type("GameConfig"), "wallMap");
		for (int stage = 0; stage < maps.length; stage++) {
			Phone.set("currentStage", Integer.valueOf(stage));
			Object enemy = enemy(0, 0);
			// row * 7 + col numbers the cell, so the map check runs once each time the enemy
			// enters a new cell and cells counts those entries.
			int lastCell = -1, cells = 0;
			// The 20000-step limit ends the walk if the enemy never finishes.
			for (int step = 0; step < 20000 && !((Boolean) Phone.get(enemy, "finished")).booleanValue(); step++) {
				int col = Phone.num(enemy, "x") / 64, row = Phone.num(enemy, "y") / 64;
				if (row * 7 + col != lastCell) {
					// Each cell entered must hold map value 0 or 3.
					assertTrue("stage " + stage + " row " + row + " col " + col, maps[stage][row][col] == 0
							|| maps[stage][row][col] == 3);
					lastCell = row * 7 + col;
					cells++;
				}
				Phone.call(enemy, "update");
			}
			int col = Phone.num(enemy, "x") / 64, row = Phone.num(enemy, "y") / 64;
			// The walk must end on a cell of value 3 after more than ten cell changes.
			assertEquals("stage " + stage, 3, maps[stage][row][col]);
			assertTrue(cells > 10);
		}
		// Puts stage 0 back for the other tests.
		Phone.set("currentStage", Integer.valueOf(0));
	}

	@Test
	public void spawnCountPacksSpawnedAndAliveAndKillsLeaveTheQueue() {
		Phone.set("spawnCounter", Integer.valueOf(0));
		Phone.call(game, "initOrder");
		for (int i = 0; i < 3; i++) {
			Phone.call(game, "adjustSpawnCounter", Boolean.TRUE);
		}
		// spawnCounter keeps spawned enemies in hundreds and living ones in units: three spawns
		// from 0 give 3 * 100 + 3 = 303.
		assertEquals(303, Phone.num("spawnCounter"));
		Phone.call(game, "removeEnemy", 1);
		// A removal lowers only the living count, 303 to 302, and the queue closes up to 0, 2.
		assertEquals(302, Phone.num("spawnCounter"));
		assertEquals(2, ((Integer) Phone.call(game, "getAliveCount")).intValue());
		int[] queue = (int[]) Phone.get("queueOrder");
		assertEquals(0, queue[0]);
		assertEquals(2, queue[1]);
	}

	@Test
	public void towersTargetTheirLayerWithinTheirRange() throws Exception {
		// A type 0 and a type 3 tower on cell (3, 1); only the type 0 tower reaches the walking
		// enemy.
		Object ground = tower(0, 3, 1), air = tower(3, 3, 1);
		Object walker = enemy(0, 0);
		// x = 5 * 64 - 1 = 319, the last unit of column 4, is in range, while 320 in column 5 is
		// out.
		Phone.set(walker, "x", Integer.valueOf(5 * 64 - 1));
		Phone.set(walker, "y", Integer.valueOf(0));
		assertTrue((Boolean) Phone.call(ground, "isInRange", 0));
		assertFalse((Boolean) Phone.call(air, "isInRange", 0));
		Phone.set(walker, "x", Integer.valueOf(5 * 64));
		assertFalse((Boolean) Phone.call(ground, "isInRange", 0));
		Phone.set(walker, "x", Integer.valueOf(2 * 64));
		// x = 128 and y = 191 put the enemy in column 2, row 2, a diagonal neighbour of the
		// tower's cell, still in range.
		Phone.set(walker, "y", Integer.valueOf(3 * 64 - 1));
		assertTrue((Boolean) Phone.call(ground, "isInRange", 0));
		// A dying enemy is out of range even where a live one was in range.
		Phone.set(walker, "dying", Boolean.TRUE);
		assertFalse((Boolean) Phone.call(ground, "isInRange", 0));

		// An enemy of type 1 on the tower cell is seen by the type 3 tower only.
		Object flyer = enemy(1, 0);
		Phone.set(flyer, "x", Integer.valueOf(3 * 64));
		Phone.set(flyer, "y", Integer.valueOf(64));
		assertTrue((Boolean) Phone.call(air, "isInRange", 0));
		assertFalse((Boolean) Phone.call(ground, "isInRange", 0));
	}

	@Test
	public void damageSlowsOnceAndAKillPaysCoinsAndPoints() throws Exception {
		Phone.set("waveIndexBase", Integer.valueOf(1));
		Object enemy = enemy(3, 2);
		// With waveIndexBase 1, type 3 variant 2 starts with 80 + 80 * 3 * 2 / 10 = 128 hp.
		assertEquals(80 + 80 * 3 * 2 / 10, Phone.num(enemy, "hp"));
		// A hit with third argument 0 neither kills nor slows: it returns false and slowTime stays
		// 0.
		assertFalse((Boolean) Phone.call(enemy, "takeDamage", 20, 100, 0));
		assertEquals(0, Phone.num(enemy, "slowTime"));
		Phone.call(enemy, "takeDamage", 6, 60, 2);
		// A hit with a nonzero third argument sets slowTime to 128; a second slowing hit keeps the
		// first percent, 60 and not 70.
		assertEquals(128, Phone.num(enemy, "slowTime"));
		Phone.call(enemy, "takeDamage", 8, 70, 6);
		assertEquals(60, Phone.num(enemy, "slowPercent"));
		assertEquals(128 - 20 - 6 - 8, Phone.num(enemy, "hp"));
		// Slowed speed is (35 | 2) * 60 / 100; 35 | 2 is 35, so 2100 / 100 = 21.
		assertEquals((35 | 2) * 60 / 100, ((Integer) Phone.call(enemy, "effectiveSpeed")).intValue());

		Phone.set("coins", Integer.valueOf(10));
		Phone.set("points", Integer.valueOf(9990));
		// A kill returns true; render then runs up to ten times until the enemy is no longer
		// active, and only then is the pay checked.
		assertTrue((Boolean) Phone.call(enemy, "takeDamage", 500, 100, 0));
		for (int i = 0; i < 10 && (Boolean) Phone.call(enemy, "isActive"); i++) {
			Phone.call(enemy, "render", g, Phone.get("bloodSprite"), 0, 0, Phone.get("actorSprites"));
		}
		assertFalse((Boolean) Phone.call(enemy, "isActive"));
		// Coins rise by 1 + 1 + 3 * 4 = 14, from 10 to 24, and points go from 9990 to 9999.
		assertEquals(10 + 1 + 1 + 3 * 4, Phone.num("coins"));
		assertEquals(9999, Phone.num("points"));
		// Puts waveIndexBase back to 0 for the other tests.
		Phone.set("waveIndexBase", Integer.valueOf(0));
	}

	@Test
	public void upgradesStopAtTheTopLevelAndPricesFollowTheLevel() throws Exception {
		Object tower = tower(0, 0, 1);
		assertEquals(30, ((Integer) Phone.call(tower, "getUpgradeCost")).intValue());
		// At level 0 a type 0 tower costs 30 to upgrade and sells for 7; one upgrade makes these
		// 60 and 15 and damage 15.
		assertEquals(7, ((Integer) Phone.call(tower, "getSellPrice")).intValue());
		Phone.call(tower, "upgrade");
		assertEquals(60, ((Integer) Phone.call(tower, "getUpgradeCost")).intValue());
		assertEquals(15, ((Integer) Phone.call(tower, "getSellPrice")).intValue());
		assertEquals(15, Phone.num(tower, "damage"));
		Phone.call(tower, "upgrade");
		Phone.call(tower, "upgrade");
		// Three upgrades leave the level at 2, with damage 30 and speed 5.
		assertEquals(2, Phone.num(tower, "level"));
		assertEquals(30, Phone.num(tower, "damage"));
		assertEquals(5, ((Integer) Phone.call(tower, "getSpeed")).intValue());

		Object cannon = tower(1, 0, 1);
		for (int i = 0; i < 4; i++) {
			assertEquals(1, Phone.num(cannon, "range"));
			Phone.call(cannon, "upgrade");
		}
		// A type 1 tower shows range 1 before each of four upgrades and range 2 after the fourth.
		assertEquals(2, Phone.num(cannon, "range"));
	}

	@Test
	public void aMoveBlockedAtTheMapEdgeInTheSameFrameLeavesTheCursorFree() {
		Object renderer = Phone.get("mapRenderer");
		Object cursor = Phone.get(renderer, "cursor");
		// The cursor starts at column 0, row 1, so LEFT is blocked at the map edge.
		Phone.set(cursor, "col", Integer.valueOf(0));
		Phone.set(cursor, "row", Integer.valueOf(1));
		Phone.call(Phone.canvas, "keyPressed", Phone.UP);
		Phone.call(Phone.canvas, "keyPressed", Phone.LEFT);
		// UP and LEFT are both down during one render, then released before four more renders.
		Phone.call(renderer, "render", g);
		Phone.call(Phone.canvas, "keyReleased", Phone.UP);
		Phone.call(Phone.canvas, "keyReleased", Phone.LEFT);
		for (int i = 0; i < 4; i++) {
			Phone.call(renderer, "render", g);
		}
		// The slide ends with offset 0 and row 0, so the blocked LEFT leaves nothing pending and a
		// later DOWN still moves to row 1.
		assertEquals(0, Phone.num(cursor, "moveOffset"));
		assertEquals(0, Phone.num(cursor, "row"));
		Phone.call(Phone.canvas, "keyPressed", Phone.DOWN);
		Phone.call(renderer, "render", g);
		assertEquals(1, Phone.num(cursor, "row"));
	}

	@Test
	public void animatedPanelGrowsAnEmptyBoxOnTimer1ThenShowsTheWholePanel() {
		int[] timers = (int[]) Phone.get("timers");
		int[] top = new int[3], low = new int[3];
		for (int i = 0; i < 3; i++) {
			// Three draws with timers[1] at 0, 3 and 10, each on a fresh image, sampling pixel
			// (96, 100) and pixel (96, 120) into slot i.
			timers[1] = new int[] {0, 3, 10}[i];
			Image image = Image.createImage(240, 320);
			Phone.call(Phone.type("TextPainter"), "drawAnimatedPanel", image.getGraphics(), "第一波", 0xFFFFFF,
					90, 100, 3, 0, 1, 500);
			image.getRGB(top, i, 1, 96, 100, 1, 1);
			image.getRGB(low, i, 1, 96, 120, 1, 1);
		}
		// -1 is the opaque white of a new image: the upper pixel is untouched at time 0 and drawn
		// at 3, the lower one still untouched at 3 and drawn at 10, so the box grows downward.
		assertEquals(-1, top[0]);
		assertTrue(top[1] != -1);
		assertEquals(-1, low[1]);
		assertTrue(low[2] != -1);
	}

	@Test
	public void progressIsSavedInOneRecordAndReadBack() throws Exception {
		Phone.set("unlockedStages", Integer.valueOf(3));
		Phone.call(game, "saveProgress", Boolean.TRUE);
		Phone.set("unlockedStages", Integer.valueOf(5));
		Phone.call(game, "saveProgress", Boolean.TRUE);
		// Two saves leave one record holding 5 in store TD, not a second record.
		assertArrayEquals(new byte[] {5}, Phone.record("TD"));
		Phone.set("unlockedStages", Integer.valueOf(1));
		Phone.call(game, "saveProgress", Boolean.FALSE);
		// Saving with FALSE reads the stored 5 back over the field's 1.
		assertEquals(5, Phone.num("unlockedStages"));
	}

	@Test
	public void spritesPlayHoldOnTheirLastFrameAndLoop() throws Exception {
		Object sprite = Phone.type("Animation").getConstructor(String.class, String.class)
				.newInstance("/effect/b_effect0.sprite", "/effect/b_effect0.png");
		Phone.call(sprite, "play", 2);
		// Action 2 of this sprite has six frames.
		assertEquals(6, ((Integer) Phone.call(sprite, "getFrameCount")).intValue());
		for (int i = 0; i < 5; i++) {
			assertFalse((Boolean) Phone.call(sprite, "isFinished"));
			Phone.call(sprite, "draw", g, 0, 0);
		}
		// Five draws step frame 0 to 5, and isFinished turns true only at frame 5.
		assertTrue((Boolean) Phone.call(sprite, "isFinished"));
		Phone.call(sprite, "draw", g, 0, 0);
		assertEquals(5, Phone.num(sprite, "frame"));
		Phone.call(sprite, "nextFrame");
		// A sixth draw holds frame 5; nextFrame then wraps to 0 while the action stays 2.
		assertEquals(0, Phone.num(sprite, "frame"));
		assertEquals(2, ((Integer) Phone.call(sprite, "getState")).intValue());
	}
}
