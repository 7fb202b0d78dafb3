/*
 * Runs the game inside a headless MicroEmulator for the tests and reaches into it by reflection.
 * start launches the emulator with file-based record stores, keeps the running TopGun MIDlet and
 * its canvas, and finds the thread executing TopGunCanvas.run. Tests send key events straight to
 * the canvas on their own thread, then poll its private fields through waitFor. waitFor fails at
 * once if that loop thread has died and gives up after 20 seconds. Step helpers such as fly and
 * runOutOfFuel chain presses and state waits in the order the screens demand, and each step waits
 * for the screen it leads to before the next key.
 */
package mo.series40;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts TopGun in MicroEmulator as the host does (headless, record stores in files
 * under target/home), presses the phone's keys on its canvas and reads what the game holds.
 */
class Host {
	/**
	 * Values of the canvas's state field on each screen; waitState polls for them.
	 */
	static final int MENU = 0, SELECT = 1, HELP = 2, RESULTS = 3, GAME_OVER = 4, GAME = 5,
			CREDITS = 6, HIGHSCORE = 8, INITIALS = 10, TUTORIAL = 11, PAUSE_MENU = 99;

	/**
	 * A raw key code passed to keyPressed without getKeyCode; the tests use it to leave a mission
	 * for the menu and to exit from the menu.
	 */
	static final int SOFTKEY2 = -7;

	TopGun midlet;

	TopGunCanvas canvas;

	/**
	 * Stays null until start's stack scan finds the thread, so waitFor skips its liveness check
	 * during that search.
	 */
	private Thread loop;

	/**
	 * With fresh set, the record stores of earlier runs are deleted first.
	 */
	static Host start(boolean fresh) throws Exception {
		File home = new File("target/home").getAbsoluteFile();
		if (fresh) {
			// Only the emulator's folder is removed, so nothing else under target/home is touched.
			delete(new File(home, ".microemulator"));
		}
		// Both properties are set before Headless.main, so they are already in place when the
		// emulator and the MIDlet start.
		System.setProperty("user.home", home.getPath());
		System.setProperty("Frame-Rate", "5");
		// --appclassloader system loads the game from the test classpath, so the casts to TopGun
		// and TopGunCanvas below match the classes the tests compile against.
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"mo.series40.TopGun" });
		Host host = new Host();
		host.midlet = (TopGun) MIDletBridge.getCurrentMIDlet();
		host.canvas = (TopGunCanvas) obj(host.midlet, "canvas");
		// Each poll scans every thread's stack for a frame in TopGunCanvas.run; if several threads
		// match, the last one seen wins.
		host.waitFor("the game loop", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().equals(TopGunCanvas.class.getName())
							&& e.getMethodName().equals("run")) {
						host.loop = t;
					}
				}
			}
			return host.loop != null;
		});
		host.waitState(MENU);
		return host;
	}

	/**
	 * For a plain file or a missing path, listFiles gives null, so the loop is skipped; a failed
	 * delete is ignored.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	/**
	 * Ends the game loop: it leaves on the interrupted sleep.
	 */
	void stop() {
		// Returns without joining, so the thread may still be winding down when the next test
		// starts.
		loop.interrupt();
	}

	int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/**
	 * Presses and releases a key once the screen takes keys again.
	 */
	void press(int keyCode) throws Exception {
		// Keys are sent only after pauseTicks reaches zero, and both calls run on the test thread
		// rather than through the emulator's event queue.
		waitFor("keys taken", () -> get("pauseTicks") == 0);
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	void digit(int n) throws Exception {
		// MIDP digit codes are consecutive from KEY_NUM0, which is 48, so n = 8 sends 56,
		// KEY_NUM8.
		press(Canvas.KEY_NUM0 + n);
	}

	/**
	 * From the main menu through the select screen, with the given aircraft, into mission 1,
	 * past its briefing and countdown.
	 */
	void fly(int aircraft) throws Exception {
		digit(1);
		waitState(SELECT);
		// Only 1 moves the selection; any other value keeps the default aircraft.
		if (aircraft == 1) {
			press(key(Canvas.RIGHT));
		}
		press(key(Canvas.FIRE));
		waitState(GAME);
		skipBriefing();
		waitFor("countdown over", () -> get("countdown") == 0);
	}

	/**
	 * From the main menu into mission 1 with the given score and one unit of fuel, which the
	 * timed drain then takes, ending on the game over screen.
	 */
	void runOutOfFuel(int score) throws Exception {
		digit(1);
		waitState(SELECT);
		press(key(Canvas.FIRE));
		waitState(GAME);
		// These values are set before the briefing is skipped, so the drain starts from 1 fuel as
		// soon as play begins.
		setPlayer("score", score);
		setPlayer("fuel", 1);
		skipBriefing();
		waitState(GAME_OVER);
	}

	/**
	 * From a mission to the main menu with the soft key, then Start (key 1) to the pause menu.
	 */
	void pauseMenu() throws Exception {
		press(SOFTKEY2);
		waitState(MENU);
		digit(1);
		waitState(PAUSE_MENU);
	}

	void skipBriefing() throws Exception {
		// Each press waits for pauseTicks to clear, so every dialog page gets its own FIRE.
		while (is("showingDialog")) {
			press(key(Canvas.FIRE));
		}
	}

	void waitState(int state) throws Exception {
		waitFor("state " + state, () -> get("state") == state);
	}

	/**
	 * Unlike Supplier, a check may throw checked exceptions, so reflective reads can go straight
	 * inside the lambda.
	 */
	interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 2 ms; the liveness check comes before the deadline, so a crashed loop is
	 * reported as such rather than as a timeout.
	 */
	void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (loop != null && !loop.isAlive()) {
				fail("the game loop stopped while waiting for " + what);
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	static Field field(Class<?> type, String name) throws Exception {
		// Walks up the superclasses so that inherited fields are found; for a shadowed name, the
		// most derived class wins.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	static int get(Object target, String name) throws Exception {
		Object v = field(target.getClass(), name).get(target);
		// Booleans read as 1 or 0 and any Number as intValue, so byte and int fields compare
		// alike; any other type throws ClassCastException.
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	static void set(Object target, String name, int value) throws Exception {
		Field f = field(target.getClass(), name);
		// A byte field keeps only the low 8 bits, so 300 is stored as 44.
		if (f.getType() == byte.class) {
			f.setByte(target, (byte) value);
		} else if (f.getType() == boolean.class) {
			f.setBoolean(target, value != 0);
		} else {
			// This covers int and wider fields; a short or char field makes setInt throw
			// IllegalArgumentException.
			f.setInt(target, value);
		}
	}

	static Object obj(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		// Only methods declared on the exact class are searched, and the first one whose name and
		// argument count match is taken, without checking argument types.
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	int get(String name) throws Exception {
		return get(canvas, name);
	}

	boolean is(String name) throws Exception {
		return get(canvas, name) != 0;
	}

	void set(String name, int value) throws Exception {
		set(canvas, name, value);
	}

	/**
	 * A field of the player, such as x, y, fuel, missiles or score.
	 */
	int player(String name) throws Exception {
		// The player object is fetched again on every call, so a replaced player is always the one
		// read.
		return get(obj(canvas, "player"), name);
	}

	void setPlayer(String name, int value) throws Exception {
		set(obj(canvas, "player"), name, value);
	}
}
