/*
 * Checks each player-facing feature end to end: a test starts the emulator with wiped record
 * stores, plays through one feature with real key codes via Host, and asserts on the canvas's
 * fields. The only exception is the restart test, which starts a second time without wiping. The
 * game loop runs on its own thread, so every check after an action waits with waitFor unless the
 * key handler itself makes the change. The @After method interrupts the loop. Music replaces the
 * canvas's musicSound to record the play and stop calls that the game makes.
 */
package mo.series40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/**
 * One test for each job of the game, played with the phone's keys in MicroEmulator.
 */
public class JobsTest {
	private Host host;

	/**
	 * Takes the place of the game's music on the sound device and notes what it is told.
	 */
	static class Music extends Sound {
		/**
		 * Counts play calls, so a test can tell a restarted tune from one left running.
		 */
		int plays;

		boolean playing;

		/**
		 * Empty data is enough because nothing is ever played.
		 */
		Music() {
			super(new byte[0], Sound.FORMAT_TONE);
		}

		/**
		 * The loop count is ignored; only the call is recorded.
		 */
		public void play(int loop) {
			plays++;
			playing = true;
		}

		public void stop() {
			playing = false;
		}
	}

	@After
	public void stop() {
		// host is still null when Host.start threw before returning.
		if (host != null) {
			host.stop();
		}
	}

	private int fire() {
		return host.key(Canvas.FIRE);
	}

	/**
	 * Counts occupied slots of one shot type; freed slots hold type -1, as RulesTest sets them, so
	 * they never match 0, 1 or 2.
	 */
	private int liveShots(int type) throws Exception {
		int n = 0;
		for (Object shot : (Object[]) Host.obj(host.canvas, "playerShots")) {
			if (Host.get(shot, "type") == type) {
				n++;
			}
		}
		return n;
	}

	private String initials(int row) throws Exception {
		return new String(((char[][]) Host.obj(host.canvas, "highScoreNames"))[row]);
	}

	private int score(int row) throws Exception {
		return ((int[]) Host.obj(host.canvas, "highScores"))[row];
	}

	@Test
	public void startShowsLoadingBarAndMenuWithDefaultHighScores() throws Exception {
		host = Host.start(true);
		assertEquals(2, host.get("loadProgress"));
		RecordStore store = RecordStore.openRecordStore("TopGun_highscore", false);
		// The newest record has the highest ID, one below getNextRecordID.
		byte[] record = store.getRecord(store.getNextRecordID() - 1);
		assertEquals(50, record.length);
		for (int i = 0; i < 5; i++) {
			assertEquals("AAA", initials(i));
			assertEquals(0, score(i));
			// Each of the five entries takes ten bytes; in the default table, byte 5 of each holds
			// 'A' and byte 9 holds 0.
			assertEquals('A', record[i * 10 + 5]);
			assertEquals(0, record[i * 10 + 9]);
		}
	}

	@Test
	public void mainMenuMovesOpensAndExits() throws Exception {
		host = Host.start(true);
		int down = host.key(Canvas.DOWN);
		int up = host.key(Canvas.UP);
		// The menu has three items and wraps: 0 goes down to 1, then two more steps down wrap to
		// 0, and up from 0 wraps to 2.
		host.press(down);
		assertEquals(1, host.get("menuSelection"));
		host.press(down);
		host.press(down);
		assertEquals(0, host.get("menuSelection"));
		host.press(up);
		assertEquals(2, host.get("menuSelection"));
		host.press(up);
		// The second up lands on item 1, which opens the high score table.
		host.press(fire());
		host.waitState(Host.HIGHSCORE);
		host.press(fire());
		host.waitState(Host.MENU);
		host.press(Host.SOFTKEY2);
		// Exiting is seen as the bridge no longer reporting this MIDlet as the current one.
		host.waitFor("the MIDlet to exit", () -> MIDletBridge.getCurrentMIDlet() != host.midlet);
	}

	@Test
	public void selectTogglesAircraftAndSetsMissilesAndDrain() throws Exception {
		host = Host.start(true);
		host.digit(1);
		host.waitState(Host.SELECT);
		// LEFT changes the aircraft from 0 to 1, and UP then DOWN end on 1 again.
		host.press(host.key(Canvas.LEFT));
		host.press(host.key(Canvas.UP));
		host.press(host.key(Canvas.DOWN));
		assertEquals(1, host.get("menuSelection"));
		host.press(fire());
		host.waitState(Host.GAME);
		assertEquals(1, host.get("missionStage"));
		assertEquals(6, host.player("drainInterval"));
		host.skipBriefing();
		host.waitFor("countdown over", () -> host.get("countdown") == 0);
		// Key 8 fires a spread of four shots and uses one of the two missiles.
		host.digit(8);
		host.waitFor("four spread shots", () -> liveShots(1) == 4);
		assertEquals(1, host.player("missiles"));
	}

	@Test
	public void missionFliesFightsAndDrainsFuel() throws Exception {
		host = Host.start(true);
		host.digit(1);
		host.waitState(Host.SELECT);
		host.press(fire());
		host.waitState(Host.GAME);
		assertTrue(host.is("showingDialog"));
		// FIRE moves the briefing from dialog 0 to dialog 1 during the same call.
		host.press(fire());
		assertEquals(1, host.get("dialogIndex"));
		host.skipBriefing();
		host.waitFor("countdown over", () -> host.get("countdown") == 0);
		int x = host.player("x");
		host.press(host.key(Canvas.LEFT));
		host.waitFor("the plane to move left", () -> host.player("x") < x);
		int y = host.player("y");
		host.digit(2);
		host.waitFor("the plane to move up", () -> host.player("y") < y);
		host.press(fire());
		host.waitFor("gun bullets", () -> liveShots(0) > 0);
		host.waitFor("enemies by the script", () -> host.get("totalEnemies") > 0);
		// With the first aircraft, key 8 launches three guided missiles instead of a spread.
		host.digit(8);
		host.waitFor("guided missiles", () -> liveShots(2) == 3);
		assertEquals(1, host.player("missiles"));
		host.waitFor("a kill to score", () -> {
			// Key 0 is pressed again on every poll, without a release, until a kill scores.
			host.canvas.keyPressed(Canvas.KEY_NUM0);
			return host.player("score") > 0;
		});
		// Each kill is worth 10 points, so 3 kills give 30.
		assertEquals(10 * host.get("killCount"), host.player("score"));
		assertTrue(host.player("fuel") < 100);
		// Setting fuel to 15 triggers the low-fuel blink; the two waits see it switch on and then
		// off.
		host.setPlayer("fuel", 15);
		host.waitFor("the fuel bar to blink", () -> host.is("fuelBlink"));
		host.waitFor("the fuel bar to blink", () -> !host.is("fuelBlink"));
	}

	@Test
	public void helpThenFinishedMissionLoadsTheNextWithBonuses() throws Exception {
		host = Host.start(true);
		host.fly(0);
		host.press(Canvas.KEY_STAR);
		host.waitState(Host.HELP);
		host.press(fire());
		host.waitState(Host.GAME);
		host.waitFor("enemies by the script", () -> host.get("totalEnemies") > 0);
		// Both fields change while the canvas's monitor is held, so code synchronized on the
		// canvas never sees one changed without the other.
		synchronized (host.canvas) {
			// The boss is down: the mission's closing step plays.
			host.set("scriptStep", 5);
			host.set("frameCounter", 0);
		}
		host.waitState(Host.RESULTS);
		// Integer division gives the kill percentage first: with fuel 80, 2 missiles and 1 kill of
		// 3, the bonus is 800 + 100 + 33 * 10 = 1230.
		int bonus = host.player("fuel") * 10 + host.player("missiles") * 50
				+ host.get("killCount") * 100 / host.get("totalEnemies") * 10;
		int score = host.player("score");
		host.press(fire());
		// Both conditions are required, so the check cannot pass while still on the results
		// screen.
		host.waitFor("mission 2", () -> host.get("missionStage") == 2 && host.get("state") == Host.GAME);
		assertEquals(score + bonus, host.player("score"));
		assertTrue(host.is("showingDialog"));
	}

	@Test
	public void fuelDrainedToZeroEndsInGameOverThenMenu() throws Exception {
		host = Host.start(true);
		host.runOutOfFuel(0);
		assertEquals(0, host.player("fuel"));
		// Fuel runs out before the script has spawned a single enemy.
		assertEquals(0, host.get("totalEnemies"));
		host.press(fire());
		host.waitState(Host.MENU);
	}

	@Test
	public void highScoreInitialsAreEnteredAndSaved() throws Exception {
		host = Host.start(true);
		host.runOutOfFuel(250);
		host.press(fire());
		host.waitState(Host.INITIALS);
		// The cursor wraps from the third letter to the first and back: UP turns A into 9, RIGHT
		// and DOWN give B, then RIGHT, RIGHT, LEFT return to the third letter, and DOWN makes it
		// B, giving 9BB.
		host.press(host.key(Canvas.UP));
		host.press(host.key(Canvas.RIGHT));
		host.press(host.key(Canvas.DOWN));
		host.press(host.key(Canvas.RIGHT));
		host.press(host.key(Canvas.RIGHT));
		host.press(host.key(Canvas.LEFT));
		host.press(host.key(Canvas.DOWN));
		// Key 0 confirms the initials.
		host.digit(0);
		host.waitState(Host.HIGHSCORE);
		// Ranks count from 1, so the top row is rank 1.
		assertEquals(1, host.get("highScoreRank"));
		assertEquals("9BB", initials(0));
		assertEquals(250, score(0));
		assertEquals("AAA", initials(4));
		RecordStore store = RecordStore.openRecordStore("TopGun_highscore", false);
		byte[] record = store.getRecord(store.getNextRecordID() - 1);
		assertEquals('9', record[1]);
		// Byte 9 carries the score here; it is read unsigned because 250 is above 127.
		assertEquals(250, record[9] & 0xFF);
	}

	@Test
	public void highScoreTableKeepsEntriesAfterRestart() throws Exception {
		host = Host.start(true);
		host.runOutOfFuel(300);
		host.press(fire());
		host.waitState(Host.INITIALS);
		host.digit(0);
		host.waitState(Host.HIGHSCORE);
		host.stop();
		// Starting with fresh false keeps the record store written by the first run, so the table
		// has to be read back from it.
		host = Host.start(false);
		host.digit(2);
		host.waitState(Host.HIGHSCORE);
		assertEquals(300, score(0));
		// Key 0 was pressed on the initials screen with no other changes, so the entry keeps the
		// default AAA.
		assertEquals("AAA", initials(0));
		assertEquals(0, score(1));
		host.press(fire());
		host.waitState(Host.MENU);
	}

	@Test
	public void tutorialPlaysStepsThenCreditsThenMenu() throws Exception {
		host = Host.start(true);
		host.digit(3);
		host.waitState(Host.TUTORIAL);
		// The first step comes on its own; the FIRE below then advances one step during the
		// keyPressed call.
		host.waitFor("a step by itself", () -> host.get("tutorialStep") == 1);
		host.press(fire());
		assertEquals(2, host.get("tutorialStep"));
		host.waitFor("the last step", () -> host.get("tutorialStep") == 10);
		host.waitState(Host.CREDITS);
		host.waitFor("credits page 3", () -> host.get("creditPage") == 3);
		host.waitState(Host.MENU);
	}

	@Test
	public void helpHoldsTheMissionUntilAKey() throws Exception {
		host = Host.start(true);
		host.fly(0);
		host.press(Canvas.KEY_STAR);
		host.waitState(Host.HELP);
		// The first sleep lets any frame already in progress finish; the second checks that
		// neither frames nor fuel move while help is shown.
		Thread.sleep(30);
		int frame = host.get("frameCounter");
		int fuel = host.player("fuel");
		Thread.sleep(60);
		assertEquals(frame, host.get("frameCounter"));
		assertEquals(fuel, host.player("fuel"));
		// Key 5 stands for any key that closes help.
		host.digit(5);
		host.waitState(Host.GAME);
		host.waitFor("the mission to go on", () -> host.get("frameCounter") > frame);
	}

	@Test
	public void softKeyPausesToMenuThenResumeOrNewGame() throws Exception {
		host = Host.start(true);
		host.fly(1);
		host.waitFor("enemies by the script", () -> host.get("totalEnemies") > 1);
		host.pauseMenu();
		int enemies = host.get("totalEnemies");
		// The second item of the pause menu resumes the mission; FIRE alone, used later, starts a
		// new game at the select screen.
		host.press(host.key(Canvas.DOWN));
		host.press(fire());
		host.waitState(Host.GAME);
		// A resumed mission skips its briefing and keeps its enemies, stage and aircraft, as the
		// spread shots below show.
		assertFalse(host.is("showingDialog"));
		assertTrue(host.get("totalEnemies") >= enemies);
		assertEquals(1, host.get("missionStage"));
		host.digit(8);
		host.waitFor("the spread shots chosen before the pause", () -> liveShots(1) == 4);
		host.pauseMenu();
		host.press(fire());
		host.waitState(Host.SELECT);
	}

	@Test
	public void missionThreeResumedFromThePauseMenuDrawsItsLargeEnemies() throws Exception {
		host = Host.start(true);
		host.fly(0);
		// The stage is changed before pausing, so the resume works on mission 3.
		host.set("missionStage", 3);
		host.pauseMenu();
		host.press(host.key(Canvas.DOWN));
		host.press(fire());
		host.waitState(Host.GAME);
		synchronized (host.canvas) {
			host.set("scriptStep", 5);
			host.set("frameCounter", 0);
		}
		// enemyGroupA is a slot index into the enemies pool.
		host.waitFor("the type 5 enemy", () -> Host.get(((Object[]) Host.obj(host.canvas, "enemies"))[
				host.get("enemyGroupA")], "type") == 5);
		int frame = host.get("frameCounter");
		// waitFor fails as soon as the loop thread dies, so an error while drawing the large enemy
		// fails this wait.
		host.waitFor("frames drawn with it", () -> host.get("frameCounter") > frame + 5);
	}

	@Test
	public void poundTogglesMusicThatPlaysOnlyInAMission() throws Exception {
		host = Host.start(true);
		Music music = new Music();
		host.canvas.musicSound = music;
		// Pressing # on the menu starts no music.
		host.press(Canvas.KEY_POUND);
		assertFalse(music.playing);
		host.fly(0);
		assertTrue(music.playing);
		host.press(Canvas.KEY_POUND);
		assertFalse(music.playing);
		host.press(Canvas.KEY_POUND);
		assertTrue(music.playing);
		host.press(Host.SOFTKEY2);
		host.waitState(Host.MENU);
		assertFalse(music.playing);
	}

	@Test
	public void hostPauseHoldsTheLoopAndResumesMusic() throws Exception {
		host = Host.start(true);
		Music music = new Music();
		host.canvas.musicSound = music;
		host.press(Canvas.KEY_POUND);
		host.fly(0);
		MIDletAccess access = MIDletBridge.getMIDletAccess(host.midlet);
		host.canvas.keyPressed(host.key(Canvas.LEFT));
		// pauseApp releases the held LEFT and freezes the frame counter; startApp calls play
		// exactly once more.
		access.pauseApp();
		assertFalse(host.is("movingKeyHeld"));
		Thread.sleep(30);
		int frame = host.get("frameCounter");
		int plays = music.plays;
		Thread.sleep(60);
		assertEquals(frame, host.get("frameCounter"));
		access.startApp();
		host.waitFor("the mission to go on", () -> host.get("frameCounter") > frame);
		assertEquals(plays + 1, music.plays);
	}
}
