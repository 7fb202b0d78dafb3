/*
 * Tests single game rules deterministically: the emulator runs once for the class and supplies
 * only the MIDlet, and each test builds its own TopGunCanvas whose loop never runs. Setup and rule
 * methods are private, so Host.call invokes them by reflection and Host.get and Host.set read and
 * write the fields they touch. Everything happens on the test thread, so each result can be
 * asserted right after the call that produces it.
 */
package mo.series40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, each tried on a canvas of its own whose game loop is not started.
 */
public class RulesTest {
	private static Host host;

	private TopGunCanvas game;

	private Object player;

	@BeforeClass
	public static void startHost() throws Exception {
		host = Host.start(true);
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	/**
	 * A level plane at (52, 108), full fuel, two missiles, in mission 1 with empty pools.
	 */
	@Before
	public void newGame() throws Exception {
		// All pools, and the player read next, come from these two calls.
		game = new TopGunCanvas(host.midlet);
		Host.call(game, "resetNewGame");
		Host.call(game, "allocateObjects");
		player = Host.obj(game, "player");
		Host.set(player, "x", 52);
		Host.set(player, "y", 108);
		// The size is fixed here, so the overlap tests below are exact: the plane covers x 52 to
		// 69 and y 108 to 124.
		Host.set(player, "width", 18);
		Host.set(player, "height", 17);
	}

	private Object item(String pool, int i) throws Exception {
		return ((Object[]) Host.obj(game, pool))[i];
	}

	private int enemyAt(int type, int x, int y, int health) throws Exception {
		// The slot index comes back as an Integer; Host.call matches this method by name and six
		// arguments.
		return (Integer) Host.call(game, "spawnEnemy", type, x, y, 99, health, 0);
	}

	private void collide() throws Exception {
		Host.call(game, "checkCollisions");
	}

	@Test
	public void highScoreRankShiftsLowerEntriesDown() throws Exception {
		int[] scores = (int[]) Host.obj(game, "highScores");
		char[][] names = (char[][]) Host.obj(game, "highScoreNames");
		// Sets up the table 500, 400, 300, 200, 100 with names AAA, BAA, CAA, DAA, EAA.
		for (int i = 0; i < 5; i++) {
			scores[i] = 500 - 100 * i;
			names[i] = new char[] { (char) ('A' + i), 'A', 'A' };
		}
		Host.set(player, "score", 350);
		Host.set(game, "state", Host.GAME_OVER);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(Host.INITIALS, Host.get(game, "state"));
		assertEquals(3, Host.get(game, "highScoreRank"));
		game.keyPressed(Canvas.KEY_NUM0);
		// 350 takes rank 3 at index 2, 300 and 200 move down one place, and 100 falls off.
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, scores);
		assertEquals("AAA", new String(names[2]));
		assertEquals("CAA", new String(names[3]));
		assertEquals("DAA", new String(names[4]));

		// A score only equal to the fifth entry goes to the menu without an entry.
		Host.set(player, "score", 200);
		Host.set(game, "state", Host.GAME_OVER);
		// game.keyPressed is called without Host.press's wait, and the keys above may have left
		// pauseTicks set.
		Host.set(game, "pauseTicks", 0);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(7, Host.get(game, "state"));
		assertEquals(200, scores[4]);
	}

	@Test
	public void highScoresSurviveTheRecordEncoding() throws Exception {
		int[] scores = (int[]) Host.obj(game, "highScores");
		char[][] names = (char[][]) Host.obj(game, "highScoreNames");
		// 16777471 is 2^24 + 255 and 123456789 needs 27 bits, so the round trip only passes if
		// full ints survive the encoding.
		int[] values = { 0, 200, 40000, 16777471, 123456789 };
		String[] initials = { "ZZ9", "A0B", "TOP", "GUN", "   " };
		for (int i = 0; i < 5; i++) {
			scores[i] = values[i];
			names[i] = initials[i].toCharArray();
		}
		byte[] record = (byte[]) Host.call(game, "encodeHighScores");
		TopGunCanvas other = new TopGunCanvas(host.midlet);
		Host.call(other, "parseHighScores", (Object) record);
		assertArrayEquals(values, (int[]) Host.obj(other, "highScores"));
		for (int i = 0; i < 5; i++) {
			assertEquals(initials[i], new String(((char[][]) Host.obj(other, "highScoreNames"))[i]));
		}
	}

	@Test
	public void missilePickupStaysWhileFourAreHeldAndFuelIsCapped() throws Exception {
		Host.set(player, "missiles", 4);
		// A pickup at (55, 110) lies inside the plane's box.
		Host.call(game, "spawnPickup", 0, 55, 110, 0, 3);
		collide();
		// With four missiles held, the pickup keeps type 0 and stays; at three it is taken (type
		// -1) and the count stops at 4.
		assertEquals(0, Host.get(item("pickups", 0), "type"));
		assertEquals(4, Host.get(player, "missiles"));
		Host.set(player, "missiles", 3);
		collide();
		assertEquals(-1, Host.get(item("pickups", 0), "type"));
		assertEquals(4, Host.get(player, "missiles"));

		Host.set(player, "fuel", 95);
		Host.call(game, "spawnPickup", 1, 55, 110, 0, 3);
		collide();
		// 95 plus the fuel pickup is capped at 100.
		assertEquals(100, Host.get(player, "fuel"));
	}

	@Test
	public void rammingAndShotsCostFuel() throws Exception {
		// Ramming a health-1 enemy costs 5 fuel, starts 4 hit ticks, sets the enemy's state to 2
		// and scores 10.
		int slot = enemyAt(0, 52, 108, 1);
		collide();
		assertEquals(95, Host.get(player, "fuel"));
		assertEquals(4, Host.get(player, "hitTicks"));
		assertEquals(2, Host.get(item("enemies", slot), "state"));
		assertEquals(10, Host.get(player, "score"));

		// A large enemy costs 20 and survives 10 damage.
		Host.set(player, "hitTicks", 0);
		slot = enemyAt(4, 30, 70, 120);
		collide();
		assertEquals(75, Host.get(player, "fuel"));
		assertEquals(110, Host.get(item("enemies", slot), "health"));
		// The large enemy is removed so it cannot hit again on the next call.
		Host.set(item("enemies", slot), "state", -1);

		// Light shots take fuel without the post-hit counter; heavy ones start it.
		Host.set(player, "hitTicks", 0);
		Host.call(game, "spawnEnemyBullet", 0, 55, 110, 0, 0, 2);
		collide();
		// A light shot with damage 2 takes 75 down to 73.
		assertEquals(73, Host.get(player, "fuel"));
		assertEquals(0, Host.get(player, "hitTicks"));
		Host.call(game, "spawnEnemyBullet", 1, 55, 100, 0, 0, 20);
		collide();
		assertEquals(53, Host.get(player, "fuel"));
		assertEquals(4, Host.get(player, "hitTicks"));

		// The shot that takes the last fuel starts the dying countdown.
		Host.set(player, "hitTicks", 0);
		Host.set(player, "fuel", 5);
		Host.call(game, "spawnEnemyBullet", 0, 55, 110, 0, 0, 5);
		collide();
		assertEquals(0, Host.get(player, "fuel"));
		assertEquals(6, Host.get(player, "dyingTicks"));
	}

	@Test
	public void guidedMissilesLockFreeTargetsFirst() throws Exception {
		// Two live enemies in slots 0 and 1 face three missiles.
		enemyAt(0, 10, 10, 1);
		enemyAt(0, 40, 10, 1);
		for (int i = 0; i < 3; i++) {
			Host.call(game, "spawnGuidedShot", 54, 111, i);
		}
		assertEquals(0, Host.get(item("playerShots", 0), "target"));
		assertEquals(1, Host.get(item("playerShots", 1), "target"));
		// Every live enemy is taken: the third falls back to the first live one.
		assertEquals(0, Host.get(item("playerShots", 2), "target"));
		// lockedBy holds the index of the locking shot.
		assertEquals(0, Host.get(item("enemies", 0), "lockedBy"));
		assertEquals(1, Host.get(item("enemies", 1), "lockedBy"));

		// A target that survives its own missile is free to be locked again.
		Object enemy = item("enemies", 1);
		Host.set(enemy, "health", 20);
		Object shot = item("playerShots", 1);
		// Shot 1 is moved onto enemy 1 at (40, 10), and the other two are freed, so only it can
		// hit.
		Host.set(shot, "x", 44);
		Host.set(shot, "y", 12);
		Host.set(item("playerShots", 0), "type", -1);
		Host.set(item("playerShots", 2), "type", -1);
		collide();
		// Health 20 minus 10 leaves the enemy alive, and its lock is released.
		assertEquals(10, Host.get(enemy, "health"));
		assertEquals(-1, Host.get(enemy, "lockedBy"));
	}
}
