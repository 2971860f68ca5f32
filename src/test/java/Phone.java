import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TDMID in MicroEmulator without a window, record stores in memory, and plays it as a
 * player would: keys go through the emulator to the canvas that TDMID shows, and the game's own
 * thread paints. The game runs in MicroEmulator's class loader, so its members are reached by
 * name.
 */
final class Phone {
	/**
	 * These are the codes handed to keyPressed; keyToAction turns each into its slot in keyStates.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Canvas canvas;

	/** Starts the MIDlet, as the phone does, and finds the canvas it shows. */
	static void launch() {
		Headless.main(new String[] {"--resizableDevice", "240", "320", "TDMID"});
		// This polls 500 times, 20 ms apart, for about 10 s. If no screen is shown by then, canvas
		// stays null and every later call fails.
		for (int i = 0; canvas == null && i < 500; i++) {
			sleep(20);
			canvas = (Canvas) display().getCurrent();
		}
	}

	static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/** From start-up to the main menu, sound on (left soft key) or off. */
	static void toMenu(boolean sound) {
		launch();
		waitFor("gameState", 1, 20000);
		// The first screen asks about sound: the left soft key means on, the right means off.
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("gameState", 5, 3000);
		press(SOFT_RIGHT);
		waitFor("gameState", 2, 3000);
		// FIRE is repeated until gameState reaches 20; the menu, state 3, then follows on its own.
		pressUntil(FIRE, "gameState", 20, 3000);
		waitFor("gameState", 3, 5000);
	}

	/** From the main menu to stage 0, tutorial done, and past its first wave banner. */
	static void play() {
		set("tutorialFlag", Byte.valueOf((byte) 1));
		toStage(0);
		press(FIRE);
		waitFor("inState", 1, 2000);
	}

	/** From the main menu to the chosen stage, until its first paint. */
	static void toStage(int stage) {
		press(FIRE);
		// mapCursorSel 0 marks the stage map with the cursor on stage 0; each RIGHT moves one
		// stage on.
		waitFor("mapCursorSel", 0, 5000);
		press(RIGHT, stage);
		press(FIRE);
		waitFor("gameState", 4, 8000);
	}

	/** Builds a tower of the type on the cell the cursor is on, unlocking it first if need be. */
	static void build(int type) {
		press(FIRE);
		waitFor("inState", 4, 1000);
		sleep(400);
		// This steps toward the type one press at a time, and loops for ever if the type cannot be
		// reached.
		while (num("selectedTowerType") != type) {
			press(num("selectedTowerType") < type ? RIGHT : LEFT);
		}
		// A locked type takes one FIRE to unlock and a second to build.
		if (((boolean[]) get("towerLocked"))[type]) {
			press(FIRE);
		}
		press(FIRE);
		waitFor("inState", 1, 1000);
	}

	/** Moves the wave clock (timer 2) on to the time of the next spawn and waits for it. */
	static void nextSpawn() {
		// spawnCounter keeps the spawned count in its hundreds and the alive count in its units,
		// so 303 means 3 spawned.
		final int spawned = num("spawnCounter") / 100;
		((int[]) get("timers"))[2] = spawned * 2000 / 58 + 2;
		waitUntil(() -> num("spawnCounter") / 100 > spawned, 1000);
	}

	/**
	 * Presses a key as a player would, never while the map cursor slides, and holds it until the
	 * game has taken it: the last release and this press must have reached the canvas (slot 0 of
	 * keyStates), and paint() must have cleared the key's slot, or about a second have passed.
	 */
	static void press(int code) {
		// This is the game's own array, so each read sees the latest state the game has written.
		final boolean[] keys = (boolean[]) get("keyStates");
		// keyToAction is called on the class with a null receiver, so it must be static.
		final int slot = ((Number) call(canvas.getClass(), "keyToAction", Integer.valueOf(code))).intValue();
		// Slot 0 must be clear, meaning the previous release has landed, and the map cursor must
		// be at rest.
		waitUntil(() -> !keys[0] && !sliding(), 3000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		waitUntil(() -> keys[0], 3000);
		long end = System.currentTimeMillis() + 1000;
		while (keys[slot] && System.currentTimeMillis() < end) {
			sleep(20);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	private static boolean sliding() {
		Object map = get("mapRenderer");
		Object cursor = map == null ? null : get(map, "cursor");
		// With no map renderer or no cursor, nothing is sliding.
		return cursor != null && num(cursor, "moveOffset") != 0;
	}

	/** Presses the key again until the canvas field holds the value. */
	static void pressUntil(int code, String name, int value, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (num(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + num(name) + ", not " + value);
			}
			press(code);
		}
	}

	static void press(int code, int times) {
		for (int i = 0; i < times; i++) {
			press(code);
		}
	}

	/** The first record of a record store, as the game saved it. */
	static byte[] record(String store) throws Exception {
		// false means the store is not created, so a missing store throws instead of coming back
		// empty.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			// Record ID 1 is the first ID a new store gives out.
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A field of the canvas, or of another object of the game. */
	static Object get(String name) {
		return get(canvas, name);
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static int num(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(String name, Object value) {
		set(canvas, name, value);
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method of the game by name: on an object, or on a class for a static one. */
	static Object call(Object owner, String name, Object... args) {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// Methods are matched by name and argument count only, so overloads with the same
				// count are not told apart. Arguments are boxed and unboxed by invoke.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					try {
						methods[i].setAccessible(true);
						return methods[i].invoke(owner instanceof Class ? null : owner, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A class of the game, as MicroEmulator loaded it. */
	static Class type(String name) {
		try {
			// The game's loader must be used, or the class found would not be the one the game's
			// objects belong to.
			return Class.forName(name, true, canvas.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) {
		// The walk climbs superclasses, so inherited private fields are found; passing a Class
		// reaches its static fields.
		for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Waits until the canvas field holds the value; fails with what it holds instead. */
	static void waitFor(String name, int value, long millis) {
		waitFor(canvas, name, value, millis);
	}

	static void waitFor(Object owner, String name, int value, long millis) {
		try {
			waitUntil(() -> num(owner, name) == value, millis);
		} catch (AssertionError e) {
			// The value is read again, so the message shows what the field held when the wait
			// ended.
			throw new AssertionError(name + " is " + num(owner, name) + ", not " + value);
		}
	}

	/** Waits until the condition holds. */
	static void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so one that already holds passes even
			// with 0 ms.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + millis + " ms in vain");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
