/*
 * Runs a 128×128 scrolling shoot-'em-up on a full-screen canvas: start() launches one game thread
 * whose run() loop dispatches on the byte field state, updates and draws the current screen into
 * an off-screen image, then repaints and sleeps to keep frameDelay milliseconds per frame.
 * keyPressed and keyReleased arrive through the platform's event delivery and change state, player
 * velocity and firing requests, and the game update and several key branches synchronize on the
 * canvas so they do not interleave. Enemies, player shots, enemy shots and pickups live in fixed
 * pools of token objects that are reused by slot, with a state or type of -1 marking a free slot.
 * Images are loaded per screen group (menu, select, game) and nulled with System.gc() when the
 * screen changes. A mission script keyed on missionStage, scriptStep and frameCounter spawns the
 * waves, and five high scores persist in a record store as 10-byte entries.
 */
package mo.series40;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class TopGunCanvas extends FullCanvas implements Runnable, SoundListener {
	/**
	 * Used only to call notifyDestroyed when soft key 2 is pressed on the main menu.
	 */
	private TopGun midlet;

	/**
	 * Tone-format bytes given to every Sound this canvas builds, so musicSound and any sound from
	 * loadSound play the same data.
	 */
	private static final byte[] soundData = { 0x02, 0x4A, 0x3A, 0x59, 0x51,
			(byte) 0xBD, (byte) 0xC1, 0x1D, (byte) 0xD5, (byte) 0xB8, 0x04,
			0x00, 0x5D, 0x20, 0x69, 0x0A, 0x2A, (byte) 0xC2, 0x6C, 0x20,
			(byte) 0xC2, 0x2C, 0x20, (byte) 0xC4, (byte) 0x9C, 0x61, 0x06,
			0x28, (byte) 0x8B, 0x12, 0x71, (byte) 0x86, 0x18, 0x55,
			(byte) 0x84, (byte) 0xD8, 0x55, (byte) 0x86, 0x18, 0x54,
			(byte) 0x84, 0x08, 0x40, 0x06, (byte) 0x90, (byte) 0xA2,
			(byte) 0xAC, 0x26, (byte) 0xC2, 0x0C, 0x22, (byte) 0xC2, 0x0C,
			0x49, (byte) 0xC6, 0x10, 0x62, (byte) 0x88, (byte) 0xB1, 0x27,
			0x18, 0x61, (byte) 0x8A, 0x2A, (byte) 0xC2, 0x6C, 0x2A,
			(byte) 0xC3, 0x0C, 0x2A, 0x42, 0x04, 0x20, 0x00, 0x00 };

	/**
	 * playSound plays this once at gain 0x80 when asked for the id "TopGun"; the sound-enabled
	 * flag gates it.
	 */
	Sound themeSound;

	/**
	 * Built in start() and started or stopped by updateMusic, which plays it only while the game
	 * screen is up and soundOn is set.
	 */
	Sound musicSound;

	private Sound sound = null;

	/**
	 * Gates playSound only; the '#' key toggles soundOn, not this flag.
	 */
	private boolean soundEnabled = true;

	/**
	 * While true, the run loop yields without updating or drawing anything; queueReload sets it
	 * and processReload clears it.
	 */
	boolean reloadPending = false;

	/**
	 * Remembers whether the last setBackgroundMusic mode was "bg", so restartBackgroundMusic knows
	 * whether to resume music.
	 */
	private boolean bgMusicOn;

	private int drawPhase = 0;

	/**
	 * Vertical offset at which paint copies the frame buffer on the game and tutorial screens; the
	 * HUD overlays draw at y - scrollY so they land at a fixed screen position whatever the
	 * offset.
	 */
	private int scrollY = 0;

	/**
	 * Set when soft key 2 leaves a running mission. While set, loadGame keeps the mission's
	 * positions and pools instead of resetting them, and the main menu's first entry opens the
	 * pause menu (state 99) instead of the select screen.
	 */
	private boolean resumeAllowed = false;

	/**
	 * True while the select-screen images are not loaded; drawSelect reloads them whenever it
	 * finds this set, and releaseSelectImages sets it again.
	 */
	private boolean selectImagesFreed = true;

	private static final int STATE_PLAYING_TUTORIAL = 17;

	private static final int STATE_PAUSE_SETUP = 20;

	/**
	 * Gun shots still to fire: a fire press sets it to 6 and updateFire spends one per frame,
	 * alternating between the plane's two sides.
	 */
	private int bulletsQueued;

	/**
	 * Highlighted pause-menu row, 0 or 1; any direction key flips it with 1 - menuIndex.
	 */
	private int menuIndex;

	/**
	 * True while a direction key is down in the game. updatePlayer decays the velocity by one per
	 * frame only when this is false, so a held key keeps full speed.
	 */
	private static boolean movingKeyHeld = false;

	/**
	 * Raw key code compared in keyPressed: during play it leaves to the main menu with the mission
	 * kept for resume, and on the main menu it exits the MIDlet.
	 */
	private static final int KEY_SOFTKEY2 = -7;

	/**
	 * Current screen. Besides the named constants the code uses 6 for credits, 7 for the loading
	 * transition, 10 for initials entry, 99 for the pause menu and -1 while screens load, which
	 * the run loop draws nothing for.
	 */
	private byte state;

	/**
	 * Target or return screen whose meaning depends on state: help returns to it, state 7 loads
	 * the game when it is STATE_SELECT and the menu otherwise, and the high-score screen returns
	 * straight to the menu only when it is STATE_MAIN_MENU.
	 */
	private byte nextState;

	/**
	 * Mission number 1 to 3. It picks the script through missionStage % 3, the dialog pages, the
	 * per-mission enemy images, the countdown digit and the kill score multiplier.
	 */
	private byte missionStage;

	/**
	 * 128×128 off-screen image; every draw method paints into it through gfx and paint only copies
	 * it to the screen.
	 */
	private Image frameBuffer;

	private Graphics gfx;

	/**
	 * Two images, l0 and l1, loaded lazily by drawLoadingScreen and dropped by
	 * releaseLoadingImages once a load finishes.
	 */
	private Image[] loadingFrames;

	/**
	 * Player sprite strip; drawPlayer picks one frame per tilt by clipping and shifting the image.
	 */
	private Image planeSheet;

	private Image bulletImage;

	/**
	 * Indexed by enemy shot type 0 to 3, loaded from es0 to es3.
	 */
	private Image[] enemyShotImages;

	/**
	 * Strip of 6-pixel-wide digit cells; drawDigit shifts it left by 6 px per digit value.
	 */
	private Image digitImage;

	/**
	 * s2 and s3, loaded only while the mission-start countdown runs and nulled as soon as it
	 * reaches zero.
	 */
	private Image[] countdownImages;

	private Image statsPanel;

	private Image fuelBarFrame;

	/**
	 * Strip of 11-pixel-wide pickup cells; a pickup's type selects the cell.
	 */
	private Image itemIcon;

	/**
	 * m0 and m1. m0 holds the 14-px player missile frames (and the HUD missile icon at its left
	 * edge) and m1 the matching trail frames.
	 */
	private Image[] effectFrames;

	private Image explosionImage;

	private Image flashImage;

	private Image confirmIcon;

	private Image gameOverImage;

	private Image skyImage;

	/**
	 * Carrier or base sprite that drawBackground scrolls down the screen; b1 in mission 3 and b2
	 * in the others.
	 */
	private Image carrierSprite;

	private Image dialogFrame;

	private Image menuBackground;

	private Image[] selectFrames;

	/**
	 * Strip of 10-pixel arrow cells, three blink frames per direction, 30 px apart for each
	 * direction.
	 */
	private Image arrowImage;

	/**
	 * Loaded with the menu and drawn at the bottom right of the game screen once the countdown
	 * ends.
	 */
	private Image statusImage;

	/**
	 * Seven slots indexed by enemy type. A full game load fills slots 0 to 3 from e1 to e4, and
	 * slots 4 to 6 hold the per-mission large enemies.
	 */
	private Image[] enemyImages;

	/**
	 * Screen ids stored in state; the remaining screens are written as the literal numbers 6, 7,
	 * 10 and 99.
	 */
	private static byte STATE_MAIN_MENU = 0;

	private static byte STATE_GAME = 5;

	private static byte STATE_HIGHSCORE = 8;

	private static byte STATE_SELECT = 1;

	private static byte STATE_TUTORIAL = 11;

	private static byte STATE_GAME_OVER = 4;

	private static byte STATE_HELP = 2;

	private static byte STATE_RESULTS = 3;

	/**
	 * Reset to 0 by loadGame when a mission starts fresh, and used with killCount for the kill
	 * bonus on the results screen.
	 */
	private int totalEnemies;

	/**
	 * Enemies destroyed in the current mission, by shot or by ramming; finishScript's explosions
	 * are not counted.
	 */
	private int killCount;

	/**
	 * Five scores, best first, parallel to highScoreNames, which holds three characters per row.
	 */
	private int[] highScores;

	private char[][] highScoreNames;

	/**
	 * 1-based row of the score being entered, or 0 for none. Name entry writes to index
	 * highScoreRank - 1 and drawHighScores highlights that row.
	 */
	private int highScoreRank;

	/**
	 * Index into ALPHABET for each of the three initials being edited.
	 */
	private int[] initialIndices = { 0, 0, 0 };

	/**
	 * 26 letters, ten digits and a space, drawn one per initial by drawNameEntry.
	 */
	private static final char[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', ' ' };

	/**
	 * 0 to 2 selects an initial column; 3 selects the confirm button, where a non-direction key
	 * saves the entry.
	 */
	private int initialsCursor;

	/**
	 * 0 while the countdown runs; afterwards the current phase of the mission script, moved on by
	 * advanceScript.
	 */
	private int scriptStep;

	/**
	 * Frame count within the current script step, tutorial step or credits page. Each of these
	 * resets it when its step changes, and the script loops sometimes set it back to repeat a
	 * wave.
	 */
	private int frameCounter;

	/**
	 * Width and height per player shot type: 0 is the 3×11 gun bullet, and 1 and 2 are 14×14
	 * missile frames.
	 */
	private static final int[][] playerShotSizes = { { 3, 11 }, { 14, 14 },
			{ 14, 14 } };

	/**
	 * Width and height per enemy shot type 0 to 3, used to centre a shot under its shooter and to
	 * drop it once fully off screen.
	 */
	private static final int[][] enemyShotSizes = { { 5, 5 }, { 11, 28 },
			{ 22, 20 }, { 22, 20 } };

	/**
	 * Vertical spacing of the high-score rows: rows start at y 28 and the fifth sits at 28 + 4 ×
	 * 18 = 100.
	 */
	private static final int ROW_HEIGHT = 18;

	/**
	 * Width and height per enemy type 0 to 6. They size the first hit box, centre explosions and
	 * drops, and decide when an enemy has left the screen.
	 */
	private static final int[][] spriteSizes = { { 21, 18 }, { 15, 17 },
			{ 25, 35 }, { 29, 32 }, { 65, 66 }, { 62, 54 }, { 100, 73 } };

	/**
	 * Hit box per type-0 heading 0 to 7, as {x offset, y offset, width, height}; heading 1, for
	 * example, gives a 15 px wide box starting 3 px in.
	 */
	private static final int[][] pilotFrameTable = {
			{ 1, 0, spriteSizes[0][0] - 2, spriteSizes[0][1] },
			{ 3, 0, spriteSizes[0][0] - 6, spriteSizes[0][1] },
			{ 0, 0, spriteSizes[0][0], spriteSizes[0][1] - 6 },
			{ 2, 2, spriteSizes[0][0] - 5, spriteSizes[0][1] - 3 },
			{ 1, 0, spriteSizes[0][0] - 2, spriteSizes[0][1] },
			{ 2, 2, spriteSizes[0][0] - 5, spriteSizes[0][1] - 3 },
			{ 0, 0, spriteSizes[0][0], spriteSizes[0][1] - 6 },
			{ 1, 0, spriteSizes[0][0] - 6, spriteSizes[0][1] } };

	/**
	 * Indexed by type - 4, so it covers enemy types 4 to 6 only; checkCollisions tests both shots
	 * and the player against these two rectangles.
	 */
	private static final int[][][] hitZones = {
			{ { 0, 39, 65, 11 }, { 14, 0, 37, 66 } },
			{ { 0, 22, 62, 11 }, { 17, 0, 28, 56 } },
			{ { 0, 29, 100, 17 }, { 33, 0, 32, 70 } } };

	/**
	 * Flash position, indexed by player.hitTicks - 1.
	 */
	private static final int[][] hitFlashOffsets = { { 2, 0 }, { 4, 7 },
			{ 2, 3 }, { 7, 4 } };

	/**
	 * The player's plane: position, velocity, tilt, size, fuel, missiles, score and the hit and
	 * dying counters.
	 */
	private TokenState player;

	/**
	 * Pending fire request for updateFire: 0 none, 1 gun, 2 four-shot spread, 3 three guided
	 * missiles; updateFire always clears it back to 0.
	 */
	private int fireMode;

	/**
	 * Frames before another press of 8 may launch missiles. Each press of 8 sets it to 3, and
	 * updateFire lowers it by one per frame.
	 */
	private int missileCooldown;

	/**
	 * Pool of five enemy slots, also borrowed by spawnExplosion for scenery explosions.
	 */
	private TokenTable[] enemies;

	/**
	 * Ten player shot slots; spawns fail quietly when none has type -1.
	 */
	private TokenExtended[] playerShots;

	/**
	 * Nine enemy shot slots, filled by spawnEnemyBullet.
	 */
	private TokenExtended[] enemyShots;

	/**
	 * Two pickup slots, so at most two pickups fall at once and a third spawn is dropped.
	 */
	private TokenBase[] pickups;

	/**
	 * Frames of the mission-start banner, counted down by drawMissionScene; the script does
	 * nothing until it reaches 0.
	 */
	private int countdown;

	/**
	 * While true the run loop skips all game updates and keyPressed uses any key to turn the
	 * dialog page.
	 */
	private boolean showingDialog;

	/**
	 * Page of the current mission's dialog; it keeps counting past the intro pages, so the
	 * end-of-mission pages use the next indexes.
	 */
	private int dialogIndex;

	/**
	 * Page index at which the dialog closes: 3 for mission 1 and 1 for the other missions.
	 */
	private int dialogCount;

	/**
	 * Stops the timed fuel drain. It is set on tutorial entry and during each mission's closing
	 * sequence, and cleared by a fresh loadGame.
	 */
	private boolean invulnerable;

	/**
	 * Flipped every frame while fuel is below 20, so the empty part of the fuel bar alternates red
	 * and black.
	 */
	private boolean fuelBlink;

	/**
	 * Alternates 1 and 0 on each gun shot, choosing the left or right muzzle.
	 */
	private int firePhase;

	/**
	 * Whether drawBackground draws and moves the carrier sprite.
	 */
	private boolean carrierVisible;

	/**
	 * Sky scroll position, stepping by 2 from 0 up to 128, where drawBackground resets it.
	 */
	private int scrollOffset;

	/**
	 * Thirteen x positions; the carrier takes the next one each time it wraps from the bottom of
	 * the screen to the top.
	 */
	private static final int[] carrierFrameOffsets = { 2, 45, 23, 45, 89, 43,
			-3, 26, 48, 25, 35, 71, 80 };

	/**
	 * Index into carrierFrameOffsets, cycling 0 to 12.
	 */
	private int carrierFrame;

	/**
	 * Carrier sprite top, increased by scrollSpeed each frame.
	 */
	private int carrierY;

	/**
	 * Frames since the last timed fuel drop, compared against player.drainInterval.
	 */
	private int fuelDrainTick;

	/**
	 * Frames left before the current dialog page turns by itself; reset to 12 at each turn.
	 */
	private int dialogTicks;

	/**
	 * Tutorial page 0 to 10; after page 10 the tutorial moves on to the credits.
	 */
	private int tutorialStep;

	/**
	 * Toggled by '#' at any time; music plays only when this is set and the game screen is up.
	 */
	private boolean soundOn;

	/**
	 * Main-menu row 0 to 2 (play, high scores, tutorial); the select screen reuses it for its two
	 * choices.
	 */
	private int menuSelection;

	/**
	 * The select screen's missile choice, kept apart from menuSelection, which the main menu moves.
	 */
	private int missileChoice;

	/**
	 * Blink frame 0 to 2. It advances on every arrow draw, so the two arrows drawn per frame move
	 * it twice.
	 */
	private int blinkFrame;

	/**
	 * Credits page 1 to 3.
	 */
	private int creditPage;

	/**
	 * Target milliseconds per frame, read from the Frame-Rate property in start().
	 */
	private int frameDelay;

	/**
	 * Frames during which keyPressed ignores every key except '#'; the run loop lowers it by one
	 * per frame, which stops a key press from skipping freshly shown screens.
	 */
	private byte pauseTicks;

	/**
	 * Number of drawLoadingScreen calls a load makes, so the bar is full on the last one.
	 */
	private int loadTotal;

	/**
	 * drawLoadingScreen calls made so far in the current load.
	 */
	private int loadProgress;

	private boolean soundOnState;

	/**
	 * Pixels the carrier sprite moves per frame: 2 in mission 3, 3 otherwise.
	 */
	private int scrollSpeed;

	/**
	 * How far above the top the carrier restarts after leaving the bottom: 91 px for b1 and 85 px
	 * for b2.
	 */
	private int carrierResetY;

	/**
	 * Pool arrays are sized here but their slots stay null until allocateObjects fills them; the
	 * frame buffer is created at once so gfx is usable from the first draw.
	 */
	public TopGunCanvas(TopGun midlet) {
		this.midlet = midlet;
		totalEnemies = 0;
		killCount = 0;
		highScores = new int[5];
		highScoreNames = new char[5][3];
		highScoreRank = 0;
		initialsCursor = 0;
		player = new TokenState();
		enemies = new TokenTable[5];
		playerShots = new TokenExtended[10];
		enemyShots = new TokenExtended[9];
		pickups = new TokenBase[2];
		showingDialog = false;
		dialogIndex = 0;
		dialogCount = 0;
		invulnerable = false;
		fuelBlink = false;
		pauseTicks = 0;
		loadTotal = 3;
		loadProgress = 0;
		soundOnState = true;
		soundOn = false;
		menuSelection = 0;
		blinkFrame = 0;
		creditPage = 1;
		tutorialStep = 0;
		scrollOffset = 0;
		scrollSpeed = 3;
		carrierResetY = 85;
		carrierFrame = 0;
		carrierY = 0;
		fuelDrainTick = 0;
		firePhase = 0;
		sleepMillis = 0L;
		createBuffer();
	}

	private void updateMusic() {
		try {
			// Music plays only on the game screen with sound on; any other screen or soundOn false
			// stops it. Sound exceptions are printed and swallowed so a sound failure does not
			// stop the caller.
			if (state == STATE_GAME && soundOn) {
				musicSound.play(0);
			} else {
				musicSound.stop();
			}
		} catch (Exception e) {
			System.out.println("exception == " + e.getMessage());
		}
	}

	/**
	 * Builds a tone Sound from the shared soundData; id and index do not affect the result.
	 * Returns null when construction or init throws.
	 */
	private Sound loadSound(String id, int index) {

		Sound sound = null;
		try {
			sound = new Sound(soundData, Sound.FORMAT_TONE);
			sound.init(soundData, Sound.FORMAT_TONE);
		} catch (Exception ex) {
			sound = null;
		}
		System.out.println("Loading Sound Data....");

		return sound;
	}

	public void soundStateChanged(Sound sound, int event) {
	}

	private void updateIdle() {
	}

	/**
	 * Does nothing unless soundEnabled is set, and among ids only "TopGun" plays anything.
	 */
	void playSound(String id) {
		if (!soundEnabled)
			return;

		if (id.equals("TopGun")) {
			themeSound.setGain(0x80);
			themeSound.play(1);
		}

	}

	/**
	 * Stops the given sound; null is ignored and any exception from stop is swallowed.
	 */
	void stopSound(Sound s) {

		try {
			if (s != null) {
				s.stop();
			}
		} catch (Exception ex) {
		}
	}

	public void paint(Graphics g) {
		// The game and tutorial screens are copied at scrollY so the playfield can be offset;
		// every other screen is copied at the origin.
		if (state == STATE_TUTORIAL || state == STATE_GAME) {
			g.drawImage(frameBuffer, 0, scrollY, Graphics.TOP
					| Graphics.LEFT);
		} else {
			g.drawImage(frameBuffer, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Fills count slots from namePrefix followed by startIndex onward; ("e", 1, 4) loads e1 to e4
	 * into slots 0 to 3 and leaves later slots untouched.
	 */
	private void loadImageSeries(Image[] targetArray, String namePrefix,
			int startIndex, int count) {
		for (int i = 0; i < count; i++) {
			targetArray[i] = loadImage(namePrefix + (i + startIndex));
		}
	}

	/**
	 * Fills the whole array starting at startIndex; a 2-slot array with ("s", 2) gets s2 and s3.
	 */
	private void loadImageSeriesFrom(Image[] targetArray, String namePrefix,
			int startIndex) {
		for (int i = 0; i < targetArray.length; i++) {
			targetArray[i] = loadImage(namePrefix + (i + startIndex));
		}
	}

	private Image loadImage(String imageId) {

		System.out.println("load image: " + imageId);

		try {
			// Images come from the /image/ folder of the JAR as PNG files; any failure yields
			// null, which later draws of that image will meet.
			return Image.createImage("/image/" + imageId + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	private int absValue(int value) {
		if (value < 0)
			return -value;
		else
			return value;
	}

	/**
	 * updatePlayer subtracts this from each velocity component, so speed shrinks by 1 per frame
	 * toward 0 from either direction.
	 */
	private int signum(int value) {
		if (value < 0)
			return -1;
		if (value == 0)
			return 0;
		return 1;
	}

	private void drawLoadingScreen() {
		// Each call advances the bar by one step and repaints at once, because the loads run on
		// the game thread and the run loop cannot paint until they finish.
		updateMusic();

		if (loadingFrames == null) {
			loadingFrames = new Image[2];
			loadImageSeriesFrom(loadingFrames, "l", 0);
		}

		loadProgress++;

		int leftX = 6;
		int topY = 64;
		int barHeight = 12;
		int barWidth = 107;
		// With loadTotal 6 and three calls made, progressWidth is 105 × 3 / 6 = 52, so the white
		// fill below covers x 58 to 111 and hides the unfilled part of the bar.
		int progressWidth = ((barWidth - 2) * loadProgress) / loadTotal;

		gfx.setColor(0xFFFFFF);
		gfx.fillRect(0, 0, 128, 128);
		gfx.drawImage(loadingFrames[0], leftX, 20, Graphics.TOP
				| Graphics.LEFT);
		gfx.fillRect(leftX + progressWidth, topY, barWidth - 1 - progressWidth,
				barHeight);
		gfx.drawImage(loadingFrames[1], leftX + 2, topY + 1, Graphics.TOP
				| Graphics.LEFT);
		// serviceRepaints blocks until paint has shown this step, so the progress is visible
		// before the next image loads.
		repaint();
		serviceRepaints();
	}

	private void releaseLoadingImages() {
		// Drops the loading images once a load ends so the memory goes to the screen just loaded.
		loadingFrames = null;
		System.gc();
		System.out.println("---------------------Release Loading Image-----------------------");
	}

	private void onPlayerDied(int duration) {

	}

	/**
	 * Clears the held-movement flag so the plane does not keep full speed after the pause, then
	 * halts the run loop until processReload.
	 */
	public void queueReload() {
		resetInput();
		reloadPending = true;
	}

	/**
	 * Restarts background music when it was wanted, then lets the run loop resume.
	 */
	public void processReload() {
		if (reloadPending) {
			restartBackgroundMusic();
			reloadPending = false;
		}
	}

	private void resetInput() {
		movingKeyHeld = false;
	}

	private void restartBackgroundMusic() {
		// Resumes music only when the last requested mode was "bg" and sound is on.
		if (bgMusicOn && soundOn) {
			setBackgroundMusic("bg");
		}
	}

	public void onFrame(int elapsed) {
	}

	/**
	 * Records whether "bg" music is wanted so that restartBackgroundMusic can resume it after a
	 * reload; with sound on, the music then plays or stops as updateMusic decides.
	 */
	private void setBackgroundMusic(String mode) {
		// Any mode other than "bg" counts as music off for the next restartBackgroundMusic.
		if (mode.equals("bg")) {
			bgMusicOn = true;
		} else {
			bgMusicOn = false;
		}

		if (!soundOn) {
			return;
		}
		updateMusic();
	}

	public void start() {

		try {

			// frameDelay comes from the Frame-Rate property; when it is missing or not a number,
			// parsing throws and the catch sets 250 ms.
			frameDelay = Integer.parseInt(System.getProperty("Frame-Rate"));

		} catch (Exception e) {
			System.out
					.println("Get Frame-Rate failed. it sets as default: 200");
			frameDelay = 250;
		}

		// musicSound is built here before the game thread starts, because updateMusic, called from
		// the first loading screen, uses it.
		musicSound = new Sound(soundData, Sound.FORMAT_TONE);
		musicSound.init(soundData, Sound.FORMAT_TONE);
		musicSound.setGain(0x80);

		// Each call starts another game thread running run(), so start must be called once.
		new Thread(this).start();
	}

	private void createBuffer() {
		// All screens draw into this one 128×128 image; gfx stays bound to it for the canvas's
		// lifetime.
		frameBuffer = Image.createImage(128, 128);
		drawPhase = 0;
		gfx = frameBuffer.getGraphics();
	}

	/**
	 * Resets the run to mission 1 with 2 missiles, full fuel and no score. It is synchronized with
	 * the game update so these fields do not change mid-frame.
	 */
	private synchronized void resetNewGame() {
		missionStage = 1;
		highScoreRank = 0;
		player.missiles = 2;
		player.dyingTicks = 0;
		player.score = 0;
		player.fuel = 100;
		fireMode = 0;
	}

	private void loadGame(boolean immediateStart) {
		// The menu and select images are freed first so the game images have memory.
		releaseMenuImages();
		releaseSelectImages();

		System.out.println("------Load Game-----------");

		statsPanel = null;
		gameOverImage = null;

		// Six steps, matching the six drawLoadingScreen calls of a full load below.
		loadTotal = 6;
		loadProgress = 0;

		// A resumed mission skips this block and keeps positions, pools, script step and counters
		// as they were when soft key 2 was pressed.
		if (!resumeAllowed) {
			scriptStep = 0;
			frameCounter = 0;
			player.x = 52;
			player.y = 108;
			player.dx = 0;
			player.dy = 0;
			player.fuel = 100;
			fireMode = 0;
			bulletsQueued = 0;
			missileCooldown = 0;
			allocateObjects();
			// 12 countdown frames show the start banner; pauseTicks 4 ignores keys for four frames
			// so a held key does not skip the first dialog page.
			countdown = 12;
			totalEnemies = 0;
			killCount = 0;
			invulnerable = false;
			showingDialog = true;
			pauseTicks = 4;
			dialogTicks = 12;
			dialogIndex = 0;

			// In mission 1 dialog pages 0 to 2 form the intro and page 3 is shown at the end;
			// missions 2 and 3 show one intro page and their remaining pages at the end.
			if (missionStage == 1) {
				dialogCount = 3;

				// menuSelection still holds the select-screen choice. It sets the drain interval
				// here; the select screen also keeps it as missileChoice for the missile style.
				if (menuSelection == 0) {
					player.drainInterval = 5;
				} else {
					player.drainInterval = 6;
				}
			} else if (missionStage == 2) {
				dialogCount = 1;
			} else if (missionStage == 3) {
				dialogCount = 1;
			}
		}

		// Game images are already loaded: only swap the stage-specific ones.
		if (confirmIcon != null) {

			// Mission 2 drops the mission-1 enemy image and loads its own; mission 3 adds e7 and
			// switches to the slower b1 carrier.
			if (missionStage == 1) {
				enemyImages[4] = loadImage("e5");
			} else if (missionStage == 2) {
				enemyImages[4] = null;
				enemyImages[5] = loadImage("e6");
			} else if (missionStage == 3) {
				enemyImages[6] = loadImage("e7");

				scrollSpeed = 2;
				carrierResetY = 91;
				carrierSprite = loadImage("b1");
				carrierVisible = true;
			}

			// The tutorial calls with false and keeps its own state; the state 7 transition passes
			// true to enter the game.
			if (immediateStart) {
				state = STATE_GAME;
			}
			return;
		}

		// Six progress steps, interleaved with the image loads, move the bar from 1/6 to full.
		drawLoadingScreen();

		skyImage = loadImage("b");

		drawLoadingScreen();

		fuelBarFrame = loadImage("eb");

		drawLoadingScreen();

		itemIcon = loadImage("i");

		effectFrames = new Image[2];
		loadImageSeriesFrom(effectFrames, "m", 0);

		enemyShotImages = new Image[4];
		loadImageSeriesFrom(enemyShotImages, "es", 0);

		explosionImage = loadImage("ex");

		drawLoadingScreen();

		bulletImage = loadImage("v");

		drawLoadingScreen();

		// Slots 0 to 3 get e1 to e4, the types every mission flies; slots 4 to 6 depend on
		// missionStage.
		planeSheet = loadImage("p");
		enemyImages = new Image[7];
		loadImageSeries(enemyImages, "e", 1, 4);

		if (missionStage == 1) {
			enemyImages[4] = loadImage("e5");
		} else if (missionStage == 2) {
			enemyImages[5] = loadImage("e6");
		} else if (missionStage == 3) {
			// Mission 3 also flies the type 5 enemies of mission 2.
			enemyImages[5] = loadImage("e6");
			enemyImages[6] = loadImage("e7");
		}
		// digitImage serves the score and the results screen; flashImage also marks for
		// drawHighScores and updateTutorial that the game images are loaded.
		digitImage = loadImage("d");
		flashImage = loadImage("h");

		drawLoadingScreen();

		// Loaded last, so a non-null confirmIcon tells later calls that the whole game set is
		// present.
		confirmIcon = loadImage("e");

		// The load is done, so the loading images are freed before play.
		releaseLoadingImages();

		// Mission 3 uses carrier b1, moving 2 px per frame and restarting 91 px above the top; the
		// others use b2 at 3 px and 85 px.
		if (missionStage == 3) {
			scrollSpeed = 2;
			carrierResetY = 91;
			carrierSprite = loadImage("b1");
			carrierVisible = true;
		} else {
			scrollSpeed = 3;
			carrierResetY = 85;
			carrierSprite = loadImage("b2");
			carrierVisible = true;
		}

		if (immediateStart) {
			state = STATE_GAME;
		}
	}

	/**
	 * First screen after start: a two-step load whose first step is drawn here and whose second is
	 * drawn by loadMenu, with the high scores read in between.
	 */
	private void beginIntro() {
		state = -1;
		loadTotal = 2;
		loadProgress = 0;
		drawLoadingScreen();
		loadHighScores();
		loadMenu(false);
	}

	private void loadMenu(boolean fromGame) {
		// Game and select images are freed before the menu's. Setting state to -1 makes the run
		// loop draw nothing while images are missing.
		releaseGameImages();
		releaseSelectImages();
		state = -1;
		// Only callers coming from another screen reset the bar; beginIntro has already drawn step
		// 1 of 2, so this call draws step 2.
		if (fromGame) {
			loadTotal = 2;
			loadProgress = 0;
		}
		drawLoadingScreen();
		menuBackground = loadImage("m");
		arrowImage = loadImage("aw");
		state = STATE_MAIN_MENU;
		statusImage = loadImage("q");
	}

	/**
	 * Two-step load of the select screen's arrow strip and the s0 and s1 frames.
	 */
	private void loadSelect() {
		releaseMenuImages();
		releaseGameImages();

		loadTotal = 2;
		loadProgress = 0;
		drawLoadingScreen();
		arrowImage = loadImage("aw");

		drawLoadingScreen();
		selectFrames = new Image[2];
		loadImageSeriesFrom(selectFrames, "s", 0);

		// Cleared last, once both select images are in place, so drawSelect stops reloading them.
		selectImagesFreed = false;
	}

	private void releaseMenuImages() {
		// Only the menu background is freed; the arrow strip stays, since the select screen also
		// draws it.
		menuBackground = null;
		System.gc();
		System.out.println("Release Menu Image");
	}

	private void releaseSelectImages() {
		// The arrow strip is freed too, so loadMenu and loadSelect each reload it.
		selectFrames = null;
		arrowImage = null;
		selectImagesFreed = true;
		System.gc();
		System.out.println("Release Select Image");
	}

	/**
	 * Clears confirmIcon and flashImage, which other screens test to decide whether the game
	 * images are loaded.
	 */
	private void releaseGameImages() {
		// Nulls every game image so System.gc() can reclaim them; screens that need them later
		// reload through loadGame or lazy loads.
		carrierSprite = null;
		skyImage = null;
		statsPanel = null;
		fuelBarFrame = null;
		itemIcon = null;
		effectFrames = null;
		enemyShotImages = null;
		explosionImage = null;
		countdownImages = null;
		dialogFrame = null;
		bulletImage = null;
		gameOverImage = null;
		planeSheet = null;
		enemyImages = null;
		digitImage = null;
		flashImage = null;
		confirmIcon = null;
		System.gc();
		System.out.println("Release Game Image");
	}

	private void loadHighScores() {
		try {
			// Opens the existing store only; when it is missing or reading fails, the catch
			// creates it holding the default table.
			RecordStore store = RecordStore.openRecordStore("TopGun_highscore",
					false);
			// The table lives in the store's last record, whose id is one below getNextRecordID.
			parseHighScores(store.getRecord(store.getNextRecordID() - 1));
			store.closeRecordStore();
		} catch (Exception ex) {

			try {
				RecordStore store = RecordStore.openRecordStore("TopGun_highscore",
						true);
				// Defaults are AAA with score 0 in all five rows.
				clearHighScores();
				byte[] encoded = encodeHighScores();
				store.addRecord(encoded, 0, encoded.length);
				store.closeRecordStore();
			} catch (Exception ignore) {

			}
		}
	}

	/**
	 * Overwrites the last record with the current table; store errors are swallowed, so a failed
	 * save leaves only the in-memory table.
	 */
	private void saveHighScores() {
		try {
			RecordStore store = RecordStore.openRecordStore("TopGun_highscore",
					true);
			byte[] encoded = encodeHighScores();
			store.setRecord(store.getNextRecordID() - 1, encoded, 0,
					encoded.length);
			store.closeRecordStore();
		} catch (Exception ignore) {

		}
	}

	/**
	 * Each entry takes 10 bytes: three characters as high and low byte pairs, then the score as a
	 * 4-byte big-endian int. A score of 1234 is stored as 00 00 04 D2.
	 */
	private void parseHighScores(byte[] data) throws Exception {
		for (int i = 0; i < 5; i++) {
			int offset = i * 10;
			// The character bytes are added without masking, which yields the right value for the
			// ALPHABET characters, all below 128.
			highScoreNames[i][0] = (char) (data[offset] * 256 + data[offset + 1]);
			highScoreNames[i][1] = (char) (data[offset + 2] * 256 + data[offset + 3]);
			highScoreNames[i][2] = (char) (data[offset + 4] * 256 + data[offset + 5]);
			highScores[i] = ((data[offset + 6] & 0xFF) << 24)
					+ ((data[offset + 7] & 0xFF) << 16)
					+ ((data[offset + 8] & 0xFF) << 8)
					+ (data[offset + 9] & 0xFF);
		}
	}

	private byte[] encodeHighScores() throws Exception {
		int count = 5;
		// Five entries of 6 name bytes plus 4 score bytes give a 50-byte record.
		byte[] data = new byte[2 * 3 * count + 4 * count];
		for (int i = 0; i < 5; i++) {
			int offset = i * 10;
			for (int j = 0; j < 3; j++) {
				// Each character is split into its high and low byte, the inverse of
				// parseHighScores.
				data[offset + j * 2] = (byte) (highScoreNames[i][j] / 256);
				data[offset + 1 + j * 2] = (byte) (highScoreNames[i][j] % 256);
			}

			data[offset + 6] = (byte) ((highScores[i] >> 24) & 0xFF);
			data[offset + 7] = (byte) ((highScores[i] >> 16) & 0xFF);
			data[offset + 8] = (byte) ((highScores[i] >> 8) & 0xFF);
			data[offset + 9] = (byte) (highScores[i] & 0xFF);
		}
		return data;
	}

	private void clearHighScores() {
		for (int i = 0; i < 5; i++) {
			highScoreNames[i][0] = 'A';
			highScoreNames[i][1] = 'A';
			highScoreNames[i][2] = 'A';
			highScores[i] = 0;
		}
	}

	/**
	 * Each slot gets a new token object, and System.gc() runs before each allocation so the slot's
	 * previous object can be reclaimed before the new one is made.
	 */
	private void allocateObjects() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
			System.gc();
			enemies[i] = new TokenTable();
		}
		for (int i = 0; i < playerShots.length; i++) {
			playerShots[i] = null;
			System.gc();
			playerShots[i] = new TokenExtended();
		}
		for (int i = 0; i < enemyShots.length; i++) {
			enemyShots[i] = null;
			System.gc();
			enemyShots[i] = new TokenExtended();
		}
		for (int i = 0; i < pickups.length; i++) {
			pickups[i] = null;
			System.gc();
			pickups[i] = new TokenBase();
		}
	}

	private void drawGameOver() {
		// The game-over image is loaded lazily and only freed by releaseGameImages.
		if (gameOverImage == null) {
			gameOverImage = loadImage("g");
		}
		// drawBackground keeps the sky and carrier moving behind the message.
		drawBackground();
		gfx.drawImage(gameOverImage, 64, 54, Graphics.TOP
				| Graphics.HCENTER);
	}

	private void drawStatus() {

		// On the final results screen the mission-3 large enemy images are freed since no more
		// enemies will be drawn.
		if (missionStage == 3) {
			enemyImages[5] = null;
			enemyImages[6] = null;

		}

		if (statsPanel == null) {
			statsPanel = loadImage("s");
		}
		// The total is recomputed and drawn every frame but not stored; keyPressed adds the same
		// bonuses to player.score when the player leaves this screen.
		int totalScore = player.score;
		drawBackground();
		gfx.drawImage(statsPanel, 16, 8, Graphics.TOP
				| Graphics.LEFT);

		drawScoreAt(90, 32);

		drawNumber(player.fuel, 46, 51);
		// Fuel bonus is 10 points per unit: 40 fuel gives 400.
		int fuelBonus = player.fuel * 10;
		totalScore += fuelBonus;
		drawNumber(fuelBonus, 90, 51);

		// The clip shows the 14-px missile icon cut from the left edge of the m0 strip.
		gfx.setClip(25, 59, 14, 14);
		gfx.drawImage(effectFrames[0], -59, 59, Graphics.TOP
				| Graphics.LEFT);
		gfx.setClip(0, 0, 128, 128);
		drawDigit(player.missiles, 55, 62);

		int missileBonus = player.missiles * 50;
		totalScore += missileBonus;
		drawNumber(missileBonus, 90, 62);

		// Integer percentage: 18 kills of 24 enemies gives 75, and a 750 kill bonus on the next
		// lines.
		int killPercent = killCount * 100 / totalEnemies;

		drawNumber(killPercent, 46, 85);

		int killBonus = killPercent * 10;
		totalScore += killBonus;

		drawNumber(killBonus, 90, 85);

		drawNumber(totalScore, 90, 101);
	}

	private void drawMainMenu() {

		// menuBackground is null after returning from the game or the credits, so the menu images
		// are reloaded here before drawing.
		if (menuBackground == null) {
			releaseGameImages();
			loadMenu(true);
		}

		gfx.drawImage(menuBackground, 4, 0, Graphics.TOP
				| Graphics.LEFT);
		// Arrows mark the selected row at y 42 + 23 × menuSelection, so row 2 sits at y 88, with
		// one arrow of each direction on either side.
		drawBlinkingArrow(0, 13, 42 + 23 * menuSelection);
		drawBlinkingArrow(1, 105, 42 + 23 * menuSelection);
	}

	private void drawSelect() {
		// The select images are loaded on the first draw after entering the screen, with the menu
		// background freed first.
		if (selectImagesFreed) {
			releaseMenuImages();
			loadSelect();
		}
		gfx.drawImage(selectFrames[0], 4, 0, Graphics.TOP
				| Graphics.LEFT);
		// Choice 1 overlays the second select frame at y 28 to mark it.
		if (menuSelection == 1) {
			gfx.drawImage(selectFrames[1], 4, 28, Graphics.TOP
					| Graphics.LEFT);
		}
		drawBlinkingArrow(1, 5, 60);
		drawBlinkingArrow(0, 113, 60);
	}

	private void drawBlinkingArrow(int direction, int x, int y) {
		// The frame advances on every call, so the two arrows drawn in one frame show different
		// blink cells.
		blinkFrame = (blinkFrame + 1) % 3;
		int offset = direction * 30;
		gfx.setClip(x, y, 10, 13);
		// The image is shifted so the 10 px clip shows cell blinkFrame of the direction's group;
		// direction 1 at blink 2 shows strip columns 50 to 59.
		gfx.drawImage(arrowImage, x - 10 * blinkFrame - offset, y, Graphics.TOP
				| Graphics.LEFT);
		gfx.setClip(0, 0, 128, 128);
	}

	/**
	 * White box with a 1-px black border just outside it; it leaves the colour black for the text
	 * drawn next.
	 */
	private void drawBox(int x, int y, int width, int height) {
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(x, y, width, height);
		gfx.setColor(0x000000);
		gfx.drawRect(x - 1, y - 1, width + 1, height + 1);
	}

	/**
	 * Draws two small triangles over 4 rows, one above the selected letter narrowing upward and
	 * one 21 px lower narrowing downward, as up and down markers.
	 */
	private void drawCursorMark(int baseX, int baseY) {
		for (int i = 0; i < 4; i++) {
			gfx.drawLine(baseX + i, baseY - i, baseX + 7 - i, baseY - i);
			gfx.drawLine(baseX + i, baseY + i + 21, baseX + 7 - i, baseY + i
					+ 21);
		}
	}

	private void drawNameEntry() {
		// The name entry is drawn over whatever the buffer holds, inside a white 110×110 box.
		drawBox(10, 10, 110, 110);
		gfx.drawString("Enter your", 21, 30, Graphics.TOP
				| Graphics.LEFT);
		gfx.drawString("initials", 50, 45, Graphics.TOP
				| Graphics.LEFT);
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(34, 82, 52, 16);
		gfx.setColor(0x9C9A9C);
		gfx.drawRect(33, 81, 53, 17);
		gfx.setColor(0x000000);

		for (int i = 0; i < 3; i++) {
			// The selected initial is drawn in white on a black cell, with the markers above and
			// below it.
			if (i == initialsCursor) {
				gfx.fillRect(35 + i * 9, 82, 9, 16);
				gfx.setColor(0xFFFFFF);
				gfx.drawChar(ALPHABET[initialIndices[i]], 37 + i * 9, 84,
						Graphics.TOP | Graphics.LEFT);
				gfx.setColor(0x000000);
				drawCursorMark(36 + i * 9, 79);
			} else {
				gfx.drawChar(ALPHABET[initialIndices[i]], 37 + i * 9, 84,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// Cursor position 3 frames the confirm icon in black to show it is selected.
		if (initialsCursor == 3) {
			gfx.fillRect(66, 82, 18, 16);
			gfx.setColor(0xFFFFFF);
			gfx.fillRect(68, 84, 14, 12);
		}

		gfx.drawImage(confirmIcon, 69, 87, Graphics.TOP
				| Graphics.LEFT);
	}

	private void drawHighScores() {
		// A non-null flashImage means the game images are still loaded, so they are freed before
		// the table is shown.
		if (flashImage != null) {
			releaseGameImages();
		}
		drawBox(6, 5, 114, 118);
		gfx.drawString("HIGHSCORE", 64, 5, Graphics.TOP
				| Graphics.HCENTER);
		gfx.setColor(0x000000);
		int y = 28;

		for (int i = 0; i < 5; i++) {
			// The row of a newly entered score is drawn white on a dark bar; the other rows are
			// drawn black.
			if (highScoreRank == i + 1) {
				gfx.setColor(0x444444);
				gfx.fillRect(6, y - 2, 114, 17);
				gfx.setColor(0xFFFFFF);

				gfx.drawString("" + (i + 1), 18, y, Graphics.TOP
						| Graphics.LEFT);
				gfx
						.drawChars(highScoreNames[i], 0, 3, 34, y, Graphics.TOP
								| Graphics.LEFT);
				gfx.drawString("" + highScores[i], 106, y, Graphics.TOP
						| Graphics.RIGHT);

				gfx.setColor(0x000000);
			} else {
				gfx.drawString("" + (i + 1), 18, y, Graphics.TOP
						| Graphics.LEFT);
				gfx
						.drawChars(highScoreNames[i], 0, 3, 34, y, Graphics.TOP
								| Graphics.LEFT);
				gfx.drawString("" + highScores[i], 106, y, Graphics.TOP
						| Graphics.RIGHT);
			}

			y += ROW_HEIGHT;
		}
	}

	/**
	 * Key hints directions 0 to 3 draw up, down, left and right arrows after "Move:".
	 */
	private void drawHelp() {
		drawBox(10, 5, 110, 120);

		gfx.drawString("HELP", 65, 10, Graphics.TOP
				| Graphics.HCENTER);

		gfx.drawString("Move:", 16, 30, Graphics.TOP
				| Graphics.LEFT);
		drawKeyHint(0, 57, 30);
		drawKeyHint(1, 67, 30);
		drawKeyHint(2, 77, 30);
		drawKeyHint(3, 87, 30);
		gfx.drawString("Gun: 0", 16, 45, Graphics.TOP
				| Graphics.LEFT);
		gfx.drawString("Missiles: 8", 16, 60, Graphics.TOP
				| Graphics.LEFT);
		gfx.drawString("Help: *", 16, 75, Graphics.TOP
				| Graphics.LEFT);
		gfx.drawString("Sound: #", 16, 90, Graphics.TOP
				| Graphics.LEFT);

		gfx.drawString("Press any key", 20, 110, Graphics.TOP
				| Graphics.LEFT);
	}

	private void drawCredits() {
		// Needs the sky image, which the tutorial leaves loaded, since the credits follow the
		// tutorial.
		drawBackground();
		drawPanel(5, 10, 110, 100);

		// Pages 1 and 2 list roles, page 3 the notice; the page number is printed in the header.
		if (creditPage == 1) {
			gfx.drawString("CREDITS (" + creditPage + "/2)", 60, 15, Graphics.TOP
					| Graphics.HCENTER);
			gfx.drawString("Game Design", 11, 35, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("Chris Lee", 105, 50, Graphics.TOP
					| Graphics.RIGHT);
			gfx.drawString("Dana Moon", 105, 65, Graphics.TOP
					| Graphics.RIGHT);
			gfx.drawString("Robin Kim", 105, 80, Graphics.TOP
					| Graphics.RIGHT);

		} else if (creditPage == 2) {
			gfx.drawString("CREDITS (" + creditPage + "/2)", 60, 15, Graphics.TOP
					| Graphics.HCENTER);
			gfx.drawString("Graphic", 11, 30, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("Chris Lee", 105, 45, Graphics.TOP
					| Graphics.RIGHT);
			gfx.drawString("Programming", 11, 65, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("Dana Moon", 105, 80, Graphics.TOP
					| Graphics.RIGHT);
		} else {
			gfx.drawString("Top Gun TM &", 11, 30, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("copyright", 105, 50, Graphics.TOP
					| Graphics.RIGHT);
			gfx.drawString("2002 Example Co.", 11, 80, Graphics.TOP
					| Graphics.LEFT);
		}

		// Each page stays 20 frames; after page 3 the credits return to the main menu and rewind
		// to page 1.
		frameCounter++;
		if (frameCounter >= 20) {
			if (creditPage < 3) {
				creditPage++;
				pauseTicks = 4;
				frameCounter = 0;
			} else {
				creditPage = 1;
				state = STATE_MAIN_MENU;
				pauseTicks = 4;
			}
		}
	}

	private synchronized void updateTutorial() {
		// A null flashImage means the game images are not loaded, so they are loaded here on the
		// first tutorial frame, without changing state.
		if (flashImage == null) {
			releaseMenuImages();
			releaseSelectImages();
			loadGame(false);
		}

		// Each step runs its own scene for 20 frames unless a key press skips it; keyPressed moves
		// tutorialStep the same way.
		frameCounter++;
		drawBackground();

		switch (tutorialStep) {
		case 0:
			// The scripted moves set a velocity at frame 1 and clear it at frame 10;
			// updatePlayer's per-frame decay applies in between, since no direction key is held.
			if (frameCounter == 1) {
				player.x = 80;
				player.y = 100;
				player.dx = -6;
				player.dy = 0;
			} else if (frameCounter == 10) {
				player.dx = 0;
			}
			updatePlayer();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 40);
			gfx.drawString("To move left", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			drawKeyHint(2, 55, 26 - scrollY);
			break;

		case 1:
			if (frameCounter == 1) {
				player.x = 40;
				player.y = 100;
				player.dx = 6;
				player.dy = 0;
			} else if (frameCounter == 10) {
				player.dx = 0;
			}
			updatePlayer();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 40);
			gfx.drawString("To move right", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			drawKeyHint(3, 55, 26 - scrollY);
			break;

		case 2:
			if (frameCounter == 1) {
				player.x = 60;
				player.y = 100;
				player.dx = 0;
				player.dy = -6;
			} else if (frameCounter == 9) {
				player.dy = 0;
			}
			updatePlayer();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 40);
			gfx.drawString("To move up", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			drawKeyHint(0, 55, 26 - scrollY);
			break;

		case 3:
			if (frameCounter == 1) {
				player.x = 60;
				player.y = 80;
				player.dx = 0;
				player.dy = 6;
			} else if (frameCounter == 9) {
				player.dy = 0;
			}
			updatePlayer();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 40);
			gfx.drawString("To move down", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			drawKeyHint(1, 55, 26 - scrollY);
			break;

		case 4:
			// The plane is pinned at (60, 100) and a single bullet is queued each frame, so the
			// gun fires one shot per frame from alternating sides.
			player.x = 60;
			player.y = 100;
			fireMode = 1;
			bulletsQueued = 1;
			updateFire();
			updateObjects();
			drawShots();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 40);
			gfx.drawString("To fire gun", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press 0", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 5:
			player.x = 60;
			player.y = 100;
			// A missile is added one frame before each launch so the counter never runs out;
			// updateFire launches only when three shot slots are free.
			if (frameCounter % 4 == 1) {
				player.missiles++;
			} else if (frameCounter % 4 == 0) {
				fireMode = 3;
				updateFire();
			}
			updateObjects();
			drawShots();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 55);
			gfx.drawString("To release", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("missiles", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press 8", 10, 40 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 6:
			if (frameCounter == 1) {
				// Leftover shots from the missile demo are cleared so they cannot hit the demo
				// enemy, a type-1 fighter on pattern 5.
				for (int i = 0; i < playerShots.length; i++) {
					playerShots[i].type = -1;
				}
				spawnEnemy(1, 0, 0, 5, 1, 0);
				player.fuel = 24;
			}
			player.x = 60;
			player.y = 100;
			player.dx = 0;
			player.dy = 0;
			updateEnemies();
			updatePlayer();
			checkCollisions();
			drawEnemies();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 70);
			gfx.drawString("Fuel decreases", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("when hit by", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("enemy fire and", 10, 40 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("fighters", 10, 55 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 7:
			player.x = 60;
			player.y = 100;
			// Fuel 19 is just below the 20 threshold at which drawFuelAndAmmo blinks the bar red.
			player.fuel = 19;
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 70);
			gfx.drawString("Fuel bar turns", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("red and blinks", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("when less than", 10, 40 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("20%", 10, 55 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 8:
			player.x = 60;
			player.y = 100;
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 75);
			gfx.drawString("Don't forget", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("there is a", 10, 23 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("limit to the", 10, 36 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("number of", 10, 49 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("missiles", 10, 62 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 9:
			if (frameCounter == 1) {
				player.fuel = 50;
				player.missiles = 1;
				// A fuel pickup is dropped at frame 1 and a missile pickup at frame 6, both
				// falling 5 px per frame toward the plane at y 100.
				spawnPickup(1, 60, 57, 0, 5);
			} else if (frameCounter == 6) {
				spawnPickup(0, 60, 57, 0, 5);
			}
			updatePickups();
			checkCollisions();
			drawPickups();
			drawPlayer();
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 70);
			gfx.drawString("The        item", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("increases fuel", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("The        item", 10, 40 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("adds missiles", 10, 55 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			// The first clip shows pickup cell 1 (fuel) by shifting the strip 11 px left; the
			// second shows cell 0 (missile).
			gfx.setClip(39, 10 - scrollY, 11, 15);
			gfx.drawImage(itemIcon, 28, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.setClip(39, 40 - scrollY, 11, 15);
			gfx.drawImage(itemIcon, 39, 40 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.setClip(0, 0, 128, 128);
			break;

		case 10:
			if (frameCounter == 1) {
				player.fuel = 100;
				player.missiles = 1;
			}
			drawFuelAndAmmo();
			drawPanel(5, 5 - scrollY, 110, 70);
			gfx.drawString("To view help", 10, 10 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("during game", 10, 25 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("play", 10, 40 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawString("press *", 10, 55 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			break;
		}

		// After page 10 the tutorial hands over to the credits, state 6.
		if (frameCounter == 20) {
			if (tutorialStep < 10) {
				tutorialStep++;
				pauseTicks = 2;
				frameCounter = 0;
			} else {
				state = 6;
				pauseTicks = 2;
				tutorialStep = 0;
				frameCounter = 0;
			}
		}
	}

	// Draws an arrow made of shrinking rectangles pointing in the given direction.
	private void drawKeyHint(int direction, int x, int y) {
		// Direction 0 to 3 draws an arrow pointing up, down, left or right; any other value draws
		// nothing.
		int dx;
		int dy;
		int dw;
		int dh;

		y += 1;
		if (direction == 0) {
			y += 8;
			dx = 1;
			dy = -1;
			dh = 0;
			dw = 8;
		} else if (direction == 1) {
			y += 2;
			dx = 1;
			dy = 1;
			dh = 0;
			dw = 8;
		} else if (direction == 2) {
			x += 6;
			dx = -1;
			dy = 1;
			dw = 0;
			dh = 8;
		} else if (direction == 3) {
			x += 2;
			dx = 1;
			dy = 1;
			dw = 0;
			dh = 8;
		} else {
			return;
		}

		gfx.drawRect(x, y, dw, dh);

		if (direction == 0 || direction == 1) {
			y += dy;
		} else {
			x += dx;
		}

		for (int i = 0; i < 5; i++) {
			gfx.drawRect(x, y, dw, dh);
			x += dx;
			y += dy;
			// Only the non-zero side shrinks, so the other stays a single-pixel line.
			if (dh > 0) {
				dh -= 2;
			}
			if (dw > 0) {
				dw -= 2;
			}
		}
	}

	private void drawEnemies() {
		// Free slots are skipped. Exploding slots play four 40×38 explosion frames while falling 3
		// px per frame, then are freed.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].state == -1) {
				continue;
			}
			if (enemies[i].state == 2) {
				// The explosion is centred on the sprite; for a 29×32 type-3 enemy the offsets are
				// (29 - 40) / 2 = -5 and (32 - 38) / 2 = -3.
				drawExplosion(enemies[i].tick, enemies[i].x
						+ (spriteSizes[enemies[i].type][0] - 40) / 2,
						enemies[i].y
								+ (spriteSizes[enemies[i].type][1] - 38)
								/ 2);
				enemies[i].tick++;
				enemies[i].y += 3;
				if (enemies[i].tick >= 4) {
					enemies[i].state = -1;
				}
			} else {
				// Types 0 to 2 have heading frames drawn by drawPlane; types 3 to 6 are single
				// images drawn whole.
				if (enemies[i].type <= 2) {
					drawPlane(enemies[i], enemies[i].x,
							enemies[i].y);
				} else {
					gfx.drawImage(enemyImages[enemies[i].type],
							enemies[i].x, enemies[i].y,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawExplosion(int frame, int x, int y) {
		// The explosion strip holds 40 px frames; the clip shows frame number frame.
		gfx.setClip(x, y, 40, 38);
		gfx.drawImage(explosionImage, x - 40 * frame, y, Graphics.TOP
				| Graphics.LEFT);
		gfx.setClip(0, 0, 128, 128);
	}

	/**
	 * Type 0 frames are 21 px wide, in a strip indexed by direction. Types 1 and 2 have three
	 * frames, chosen by direction 1, 0, or anything else.
	 */
	private void drawPlane(TokenTable plane, int x, int y) {
		if (plane.type == 0) {
			// Type 0 picks one of eight 21 px frames by heading, so heading 3 shows strip columns
			// 63 to 83.
			gfx.setClip(x, y, spriteSizes[0][0], spriteSizes[0][1]);
			gfx.drawImage(enemyImages[0], x - spriteSizes[0][0] * plane.direction,
					y, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, 128, 128);
		} else if (plane.type == 1) {
			gfx.setClip(x, y, 15, 17);
			if (plane.direction == 1) {
				gfx.drawImage(enemyImages[1], x - 11, y, Graphics.TOP
						| Graphics.LEFT);
			} else if (plane.direction == 0) {
				gfx.drawImage(enemyImages[1], x + 4, y, Graphics.TOP
						| Graphics.LEFT);
			} else {
				gfx.drawImage(enemyImages[1], x - 26, y, Graphics.TOP
						| Graphics.LEFT);
			}
			gfx.setClip(0, 0, 128, 128);
		} else if (plane.type == 2) {
			gfx.setClip(x, y, 25, 35);
			if (plane.direction == 1) {
				gfx.drawImage(enemyImages[2], x - 13, y, Graphics.TOP
						| Graphics.LEFT);
			} else if (plane.direction == 0) {
				gfx.drawImage(enemyImages[2], x + 12, y, Graphics.TOP
						| Graphics.LEFT);
			} else {
				gfx.drawImage(enemyImages[2], x - 38, y, Graphics.TOP
						| Graphics.LEFT);
			}
			gfx.setClip(0, 0, 128, 128);
		}
	}

	private void drawPickups() {
		// Each pickup shows the 11×15 cell of its type from the item strip.
		for (int i = 0; i < pickups.length; i++) {
			if (pickups[i].type == -1) {
				continue;
			}
			gfx.setClip(pickups[i].x, pickups[i].y, 11, 15);
			gfx.drawImage(itemIcon, pickups[i].x - 11
					* pickups[i].type, pickups[i].y, Graphics.TOP
					| Graphics.LEFT);
			gfx.setClip(0, 0, 128, 128);
		}
	}

	private void drawPlayer() {
		// While dying, an explosion frame is centred on the plane in place of the sprite.
		if (player.dyingTicks != 0) {
			drawExplosion(6 - player.dyingTicks, player.x
					+ (player.width - 40) / 2, player.y
					+ (player.height - 38) / 2);
		} else {
			// The sheet holds three frames: tilt -1 shows columns 0 to 10, tilt 0 the 18 px wide
			// columns 11 to 28, and tilt 1 columns 29 to 39; the tilted frames sit 3 px in so they
			// stay centred.
			if (player.tilt == -1) {
				gfx.setClip(player.x + 3, player.y, 11, 17);
				gfx.drawImage(planeSheet, player.x + 3, player.y,
						Graphics.TOP | Graphics.LEFT);
			} else if (player.tilt == 0) {
				gfx.setClip(player.x, player.y, 18, 17);
				gfx.drawImage(planeSheet, player.x - 11, player.y,
						Graphics.TOP | Graphics.LEFT);
			} else if (player.tilt == 1) {
				gfx.setClip(player.x + 3, player.y, 11, 17);
				gfx.drawImage(planeSheet, player.x - 26, player.y,
						Graphics.TOP | Graphics.LEFT);
			}
			gfx.setClip(0, 0, 128, 128);
		}

		// hitTicks 4 down to 1 places the flash at the four offsets in turn.
		if (player.hitTicks > 0) {
			gfx.drawImage(flashImage, player.x
					+ hitFlashOffsets[player.hitTicks - 1][0], player.y
					+ hitFlashOffsets[player.hitTicks - 1][1], Graphics.TOP
					| Graphics.LEFT);
		}
	}

	private void drawPlayerShot(int index) {
		// Missile shots of types 1 and 2 show heading frame frame from the m0 strip, each cell as
		// wide as the shot.
		int x = playerShots[index].x;
		int y = playerShots[index].y;
		int width = playerShotSizes[playerShots[index].type][0];
		int height = playerShotSizes[playerShots[index].type][1];
		int frame = playerShots[index].frame;

		gfx.setClip(x, y, width, height);
		gfx.drawImage(effectFrames[0], x - frame * width, y, Graphics.TOP
				| Graphics.LEFT);

		// The trail is drawn one cell behind the missile, opposite its heading: heading 0 (up)
		// puts it directly below, and diagonals overlap the missile by 5 px on each axis.
		if (playerShots[index].hasTrail) {
			switch (frame) {
			case 0:
				y += height;
				break;
			case 1:
				x = x - width + 5;
				y = y + height - 5;
				break;
			case 2:
				x -= width;
				break;
			case 3:
				x = x - width + 5;
				y = y - height + 5;
				break;
			case 4:
				y -= height;
				break;
			case 5:
				x = x + width - 5;
				y = y - height + 5;
				break;
			case 6:
				x += width;
				break;
			case 7:
				x = x + width - 5;
				y = y + height - 5;
				break;
			}
			gfx.setClip(x, y, width, height);
			gfx.drawImage(effectFrames[1], x - frame * width, y, Graphics.TOP
					| Graphics.LEFT);
		}

		gfx.setClip(0, 0, 128, 128);
	}

	private void drawShots() {
		// Sparks (-2) last one frame, explosions (-3) are drawn offset by 10 px, gun bullets use
		// their own image, and missiles go through drawPlayerShot.
		for (int i = 0; i < playerShots.length; i++) {
			if (playerShots[i].type == -1) {
				continue;
			}
			if (playerShots[i].type == -2) {
				gfx.drawImage(flashImage, playerShots[i].x - 3,
						playerShots[i].y - 3, Graphics.TOP
								| Graphics.LEFT);
			} else if (playerShots[i].type == -3) {
				drawExplosion(playerShots[i].frame,
						playerShots[i].x - 10,
						playerShots[i].y - 10);
			} else if (playerShots[i].type == 0) {
				gfx.drawImage(bulletImage, playerShots[i].x,
						playerShots[i].y, Graphics.TOP | Graphics.LEFT);
			} else {
				drawPlayerShot(i);
			}
		}
		for (int i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i].type == -1) {
				continue;
			}
			if (enemyShots[i].type == -2) {
				gfx.drawImage(flashImage, enemyShots[i].x - 3,
						enemyShots[i].y - 3, Graphics.TOP
								| Graphics.LEFT);
			} else if (enemyShots[i].type == -3) {
				drawExplosion(enemyShots[i].frame,
						enemyShots[i].x - 10,
						enemyShots[i].y - 10);
			} else {
				gfx.drawImage(enemyShotImages[enemyShots[i].type],
						enemyShots[i].x, enemyShots[i].y, Graphics.TOP
								| Graphics.LEFT);
			}
			// Type-1 enemy shots get a trail above them: the clip starts at strip column 56, the
			// cell drawPlayerShot uses for heading 4 (down).
			if (enemyShots[i].type == 1) {
				gfx.setClip(enemyShots[i].x - 1,
						enemyShots[i].y - 14, 14, 14);
				gfx.drawImage(effectFrames[1], enemyShots[i].x - 57,
						enemyShots[i].y - 14, Graphics.TOP
								| Graphics.LEFT);
				gfx.setClip(0, 0, 128, 128);
			}
		}
	}

	private void drawBackground() {

		// The sky moves down 2 px per frame. Two copies are drawn stacked so the gap above the
		// first is filled, and each copy is drawn at x 0 and x 64.
		scrollOffset += 2;
		if (scrollOffset != 128) {
			int scrollPos = scrollOffset;
			gfx.drawImage(skyImage, 0, -128 + scrollPos, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawImage(skyImage, 0, scrollPos, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawImage(skyImage, 64, -128 + scrollPos, Graphics.TOP
					| Graphics.LEFT);
			gfx.drawImage(skyImage, 64, scrollPos, Graphics.TOP
					| Graphics.LEFT);
		} else {
			gfx.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(skyImage, 64, 0, Graphics.TOP | Graphics.LEFT);
			scrollOffset = 0;
		}

		if (carrierVisible) {
			// The sprite moves down by scrollSpeed each frame. After it leaves the bottom, it
			// re-enters at -carrierResetY at the next of 13 horizontal offsets.
			carrierY += scrollSpeed;
			if (carrierY > 128) {
				carrierY = -carrierResetY;
				carrierFrame = (carrierFrame + 1) % 13;
			}
			gfx.drawImage(carrierSprite, carrierFrameOffsets[carrierFrame],
					carrierY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawDigit(int digit, int x, int y) {
		// Draws one digit 0 to 9 from the 6×7 cell strip.
		gfx.setClip(x, y, 6, 7);
		gfx.drawImage(digitImage, x - digit * 6, y, Graphics.TOP
				| Graphics.LEFT);
		gfx.setClip(0, 0, 128, 128);
	}

	/**
	 * Draws right-aligned, 7 px per digit, from the lowest digit leftward. 305 with rightX 90 puts
	 * 5 at x 82, 0 at 75 and 3 at 68. The do-while draws a single 0 for zero.
	 */
	private void drawNumber(int value, int rightX, int y) {
		rightX--;
		int remaining = value;
		do {
			rightX -= 7;
			drawDigit(remaining % 10, rightX, y);
			remaining /= 10;
		} while (remaining > 0);
	}

	/**
	 * The first free slot (state -1) becomes a live enemy (1), and lockedBy -1 marks it as not
	 * yet targeted. Returns -1 when all 5 slots are busy. Only successful spawns add to
	 * totalEnemies, the denominator of the kill percentage.
	 */
	private int spawnEnemy(int type, int x, int y, int patternId, int health,
			int pickupType) {
		int slot = 0;
		for (slot = 0; slot < enemies.length; slot++) {
			if (enemies[slot].state == -1)
				break;
		}
		if (slot >= enemies.length) {
			return -1;
		}
		enemies[slot].state = 1;
		enemies[slot].type = type;
		enemies[slot].x = x;
		enemies[slot].y = y;
		enemies[slot].pattern = patternId;
		enemies[slot].tick = 0;
		enemies[slot].health = health;
		enemies[slot].hitX = 0;
		enemies[slot].hitY = 0;
		// The first hit box covers the whole sprite; for types 0 to 2, setPlaneFrame replaces it
		// with the heading's box on the first move that sets a frame.
		enemies[slot].hitWidth = spriteSizes[type][0];
		enemies[slot].hitHeight = spriteSizes[type][1];
		enemies[slot].drop = pickupType;
		enemies[slot].lockedBy = -1;
		totalEnemies++;
		return slot;
	}

	/**
	 * Borrows a free enemy slot in the exploding state so drawEnemies plays an explosion at (x,
	 * y). It does not count toward totalEnemies, and returns -1 when every slot is busy.
	 */
	private int spawnExplosion(int x, int y) {
		int slot = 0;
		for (slot = 0; slot < enemies.length; slot++) {
			if (enemies[slot].state == -1) {
				break;
			}
		}
		if (slot >= enemies.length) {
			return -1;
		}
		enemies[slot].state = 2;
		// Type 0 makes drawEnemies centre the explosion with the 21×18 sprite size, moving it 10
		// px left and 10 px up from (x, y).
		enemies[slot].type = 0;
		enemies[slot].x = x;
		enemies[slot].y = y;
		enemies[slot].pattern = 0;
		enemies[slot].tick = 0;
		enemies[slot].health = 0;
		enemies[slot].hitX = 0;
		enemies[slot].hitY = 0;
		enemies[slot].hitWidth = 0;
		enemies[slot].hitHeight = 0;
		enemies[slot].drop = 0;
		return slot;
	}

	/**
	 * Ends a boss fight: every live enemy starts exploding and every enemy shot turns into a spark
	 * or an explosion. None of these enemies add to killCount or score.
	 */
	private void finishScript() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].state == 1) {
				enemies[i].state = 2;
				enemies[i].tick = 0;
			}
		}
		for (int i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i].type == 0) {
				enemyShots[i].type = -2;
			} else if (enemyShots[i].type > 0) {
				enemyShots[i].type = -3;
				enemyShots[i].frame = 0;
			}
		}
	}

	private void fireEnemyShot(int shooterIndex, int type, int dx, int dy,
			int damage) {
		// A -1 index (a spawn that failed) or a shooter no longer live fires nothing.
		if (shooterIndex == -1 || enemies[shooterIndex].state != 1) {
			return;
		}
		int shooterType = enemies[shooterIndex].type;
		// The shot is centred under the shooter with its bottom on the shooter's bottom edge; a
		// type-4 boss (65×66) firing a type-1 shot (11×28) fires from x + 27, y + 38.
		spawnEnemyBullet(type,
				enemies[shooterIndex].x
						+ (spriteSizes[shooterType][0] - enemyShotSizes[type][0]) / 2,
				enemies[shooterIndex].y + spriteSizes[shooterType][1]
						- enemyShotSizes[type][1], dx, dy, damage);
	}

	/**
	 * A shot slot's type is 0 to 3, or -1 for free, -2 for a one-frame spark, or -3 for a
	 * five-frame explosion. hitX, hitY, hitWidth and hitHeight set the hit box offset and size for
	 * each type.
	 */
	private int spawnEnemyBullet(int type, int x, int y, int dx, int dy,
			int damage) {
		int slot = 0;
		for (slot = 0; slot < enemyShots.length; slot++) {
			if (enemyShots[slot].type == -1) {
				break;
			}
		}
		if (slot >= enemyShots.length) {
			return -1;
		}
		enemyShots[slot].type = type;
		enemyShots[slot].x = x;
		enemyShots[slot].y = y;
		enemyShots[slot].dx = dx;
		enemyShots[slot].dy = dy;
		enemyShots[slot].damage = damage;
		if (type == 0) {
			enemyShots[slot].hitX = 0;
			enemyShots[slot].hitY = 0;
			enemyShots[slot].hitWidth = 5;
			enemyShots[slot].hitHeight = 5;
		} else if (type == 1) {
			enemyShots[slot].hitX = 2;
			enemyShots[slot].hitY = 11;
			enemyShots[slot].hitWidth = 7;
			enemyShots[slot].hitHeight = 11;
		} else if (type == 2) {
			enemyShots[slot].hitX = 12;
			enemyShots[slot].hitY = 10;
			enemyShots[slot].hitWidth = 8;
			enemyShots[slot].hitHeight = 8;
		} else if (type == 3) {
			enemyShots[slot].hitX = 2;
			enemyShots[slot].hitY = 10;
			enemyShots[slot].hitWidth = 8;
			enemyShots[slot].hitHeight = 8;
		}
		return slot;
	}

	/**
	 * Claims the first free player-shot slot. Type 0 is the gun bullet with damage 1; type 1 is a
	 * spread missile with damage 10 whose trail stays off until it ignites in updateShot. Returns
	 * -1 when all ten slots are busy.
	 */
	private int spawnShot(int type, int x, int y, int dx, int dy) {
		int slot = 0;
		for (slot = 0; slot < playerShots.length; slot++) {
			if (playerShots[slot].type == -1) {
				break;
			}
		}
		if (slot >= playerShots.length) {
			return -1;
		}
		playerShots[slot].type = type;
		playerShots[slot].x = x;
		playerShots[slot].y = y;
		playerShots[slot].dx = dx;
		playerShots[slot].dy = dy;
		playerShots[slot].hitX = 0;
		playerShots[slot].hitY = 0;
		playerShots[slot].hitWidth = playerShotSizes[type][0];
		playerShots[slot].hitHeight = playerShotSizes[type][1];
		playerShots[slot].tick = 0;
		playerShots[slot].frame = 0;
		playerShots[slot].target = -1;
		if (type == 0) {
			playerShots[slot].damage = 1;
		} else if (type == 1) {
			playerShots[slot].hasTrail = false;
			playerShots[slot].damage = 10;
		}
		return slot;
	}

	/**
	 * Launches one homing missile (type 2) from (x, y); heading 0 starts straight up, 1 up-left
	 * and 2 up-right. Nothing happens when no shot slot is free.
	 */
	private void spawnGuidedShot(int x, int y, int direction) {
		int slot = 0;
		// closestTarget ends as the first live enemy in slot order. It is the fallback when every
		// live enemy already has a missile locked on it. Only a lock on an untargeted enemy is
		// recorded in that enemy's lockedBy. If no enemy is live, target stays -1 and updateShot
		// turns the missile into a straight shot.
		int closestTarget = -1;
		for (slot = 0; slot < playerShots.length; slot++) {
			if (playerShots[slot].type == -1) {
				break;
			}
		}
		if (slot >= playerShots.length) {
			return;
		}
		playerShots[slot].type = 2;
		playerShots[slot].x = x;
		playerShots[slot].y = y;
		playerShots[slot].hitX = 0;
		playerShots[slot].hitY = 0;
		playerShots[slot].hitWidth = playerShotSizes[2][0];
		playerShots[slot].hitHeight = playerShotSizes[2][1];
		playerShots[slot].tick = 0;
		playerShots[slot].target = -1;
		playerShots[slot].direction = direction;
		playerShots[slot].hasTrail = true;
		playerShots[slot].damage = 10;
		// A straight launch moves 18 px per frame; the two diagonal ones move 8 across and 10 up.
		if (direction == 0) {
			playerShots[slot].dx = 0;
			playerShots[slot].dy = -18;
		} else if (direction == 1) {
			playerShots[slot].dx = -8;
			playerShots[slot].dy = -10;
		} else if (direction == 2) {
			playerShots[slot].dx = 8;
			playerShots[slot].dy = -10;
		}
		playerShots[slot].tick = 1;
		// Prefer a live enemy not yet targeted by another missile.
		int targetIndex = 0;
		for (targetIndex = 0; targetIndex < enemies.length; targetIndex++) {
			if (enemies[targetIndex].type >= 0
					&& enemies[targetIndex].state == 1) {
				if (closestTarget == -1) {
					closestTarget = targetIndex;
				}
				if (enemies[targetIndex].lockedBy == -1) {
					break;
				}
			}
		}
		// Reaching the end of the loop means no live enemy was untargeted, so the fallback shares
		// a target without taking its lock.
		if (targetIndex < enemies.length) {
			playerShots[slot].target = targetIndex;
			enemies[targetIndex].lockedBy = slot;
		} else {
			playerShots[slot].target = closestTarget;
		}
	}

	/**
	 * Pickup type 0 adds a missile and type 1 adds fuel; with only two slots, a third pickup
	 * returns -1 and is lost.
	 */
	private int spawnPickup(int pickupType, int x, int y, int dx, int dy) {
		int slot = 0;
		for (slot = 0; slot < pickups.length; slot++) {
			if (pickups[slot].type == -1) {
				break;
			}
		}
		if (slot >= pickups.length) {
			return -1;
		}
		pickups[slot].type = pickupType;
		pickups[slot].x = x;
		pickups[slot].y = y;
		pickups[slot].dx = dx;
		pickups[slot].dy = dy;
		return slot;
	}

	/**
	 * Moves one missile shot a frame. Guided missiles home on their target; spread shots drop
	 * before igniting.
	 */
	private void updateShot(int slot) {
		if (playerShots[slot].type == 2) {
			// The missile starts with tick 1, so it flies its launch direction for two ticks
			// before homing begins.
			if (playerShots[slot].tick <= 2) {
				playerShots[slot].tick++;
			} else if (playerShots[slot].target != -1
					&& enemies[playerShots[slot].target].state == 1) {
				TokenTable target = enemies[playerShots[slot].target];
				int dx = target.x + spriteSizes[target.type][0]
						/ 2
						- (playerShots[slot].x + 7);
				int dy = target.y + spriteSizes[target.type][1]
						/ 2
						- (playerShots[slot].y + 7);
				// Steers toward the target's centre, with the speed scaled so that |dx| + |dy| is
				// about 18. For dx 30 and dy -10 the new velocity is 13 across and -4
				// down, because integer division truncates toward zero.
				playerShots[slot].dx = 18 * dx
						/ (absValue(dx) + absValue(dy));
				playerShots[slot].dy = 18 * dy
						/ (absValue(dx) + absValue(dy));
			} else {
				// Switching to type 1 with tick 4 skips the type-1 launch steps below, so the
				// missile keeps its last velocity.
				playerShots[slot].type = 1;
				playerShots[slot].tick = 4;
			}
			// The drawing frame follows the new velocity, so the sprite points where the missile
			// now flies.
			setShotFrame(playerShots[slot]);
		} else {
			// A spread shot falls for its first three frames with dy 6, 4 and 2 while keeping its
			// sideways speed, which fans the four shots apart; on the fourth frame it stops
			// drifting and climbs at 20 px per frame.
			if (playerShots[slot].tick < 3) {
				playerShots[slot].dy = (3 - playerShots[slot].tick) * 2;
				playerShots[slot].tick++;
				playerShots[slot].frame = 0;
			} else if (playerShots[slot].tick == 3) {
				playerShots[slot].dx = 0;
				playerShots[slot].dy = -20;
				playerShots[slot].tick++;
				playerShots[slot].hasTrail = true;
			}
		}
		// The position moves after the velocity update, so the new heading takes effect this same
		// frame.
		playerShots[slot].x += playerShots[slot].dx;
		playerShots[slot].y += playerShots[slot].dy;
	}

	private void updateObjects() {
		// Transient states are handled before movement: a spark (-2) clears after the one frame it
		// was drawn, and an explosion (-3) runs frames 0 to 4 while falling 3 px per frame.
		for (int i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i].type == -2) {
				enemyShots[i].type = -1;
			} else if (enemyShots[i].type == -3) {
				enemyShots[i].frame++;
				enemyShots[i].y += 3;
				if (enemyShots[i].frame >= 5) {
					enemyShots[i].type = -1;
				}
			}
			if (enemyShots[i].type >= 0) {
				enemyShots[i].x += enemyShots[i].dx;
				enemyShots[i].y += enemyShots[i].dy;
				int typeIndex = enemyShots[i].type;
				// A live shot is freed only once it is wholly outside the 128×128 screen.
				if (enemyShots[i].x + enemyShotSizes[typeIndex][0] < 0
						|| enemyShots[i].x > 128
						|| enemyShots[i].y + enemyShotSizes[typeIndex][1] < 0
						|| enemyShots[i].y > 128) {
					enemyShots[i].type = -1;
				}
			}
		}
		for (int i = 0; i < playerShots.length; i++) {
			if (playerShots[i].type == -2) {
				playerShots[i].type = -1;
			} else if (playerShots[i].type == -3) {
				playerShots[i].frame++;
				playerShots[i].y += 3;
				if (playerShots[i].frame >= 5) {
					playerShots[i].type = -1;
				}
			}
			if (playerShots[i].type >= 0) {
				int type = playerShots[i].type;
				// Gun bullets fly straight at their spawn velocity; missiles take the per-frame
				// path logic of updateShot.
				if (type == 0) {
					playerShots[i].x += playerShots[i].dx;
					playerShots[i].y += playerShots[i].dy;
				} else {
					updateShot(i);
				}
				if (playerShots[i].x + playerShotSizes[type][0] < 0
						|| playerShots[i].x > 128
						|| playerShots[i].y + playerShotSizes[type][1] < 0
						|| playerShots[i].y > 128) {
					playerShots[i].type = -1;
				}
			}
		}
	}

	/**
	 * Picks one of eight heading frames: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5
	 * down-left, 6 left, 7 up-left. A positive dy means moving down the screen. A component
	 * within 2 of zero counts as zero. If both components count as zero, the previous frame is
	 * kept.
	 */
	private void setShotFrame(TokenExtended shot) {
		if (absValue(shot.dx) <= 2) {
			if (shot.dy > 0) {
				shot.frame = 4;
			} else if (shot.dy < 0) {
				shot.frame = 0;
			}
		} else if (absValue(shot.dy) <= 2) {
			if (shot.dx > 0) {
				shot.frame = 2;
			} else if (shot.dx < 0) {
				shot.frame = 6;
			}
		} else if (shot.dx < 0) {
			if (shot.dy > 0) {
				shot.frame = 5;
			} else if (shot.dy < 0) {
				shot.frame = 7;
			}
		} else if (shot.dx > 0) {
			if (shot.dy > 0) {
				shot.frame = 3;
			} else if (shot.dy < 0) {
				shot.frame = 1;
			}
		}
	}

	/**
	 * Pickups fall at their dy and are freed only after passing y 128; they can drift sideways off
	 * screen without being freed.
	 */
	private void updatePickups() {
		for (int i = 0; i < pickups.length; i++) {
			if (pickups[i].type == -1) {
				continue;
			}
			pickups[i].x += pickups[i].dx;
			pickups[i].y += pickups[i].dy;
			if (pickups[i].y > 128) {
				pickups[i].type = -1;
			}
		}
	}

	private void updatePlayer() {
		// The dying countdown replaces all movement, hit and fuel handling.
		if (player.dyingTicks != 0) {
			// dyingTicks counts down from 6 while the explosion plays, and drawPlayer shows frame
			// 6 - dyingTicks. When dyingTicks reaches 2, the state switches to game over.
			player.dyingTicks--;
			if (player.dyingTicks == 2) {
				pauseTicks = 4;
				state = STATE_GAME_OVER;
				setBackgroundMusic("e");
				player.tilt = 0;
			}
		} else {
			if (player.hitTicks == 0) {
				// At most one of these bound checks applies per frame. They test the position
				// before the move, so the plane can overshoot by one step: at x 100 moving right
				// by 6 it reaches 106, and only the next frame stops it against the 102 limit.
				if ((player.x < 0 && player.dx < 0)) {
					player.dx = 0;
				} else if ((player.x > 128 - 18 - 8 && player.dx > 0)) {
					player.dx = 0;
				} else if ((player.y < 0 && player.dy < 0)) {
					player.dy = 0;
				} else if ((player.y > 108 && player.dy > 0)) {
					player.dy = 0;
				}

				player.x += player.dx;
				player.y += player.dy;

				// Without a held key the speed decays by 1 per frame, so a speed of 6 coasts 6 + 5
				// + 4 + 3 + 2 + 1 = 21 px.
				if (!movingKeyHeld) {
					player.dx -= signum(player.dx);
					player.dy -= signum(player.dy);
				}

				// tilt moves one step per tick toward the direction of horizontal travel and
				// stays within -1..1. It snaps back to 0 when horizontal speed is 0.
				if (player.dx < 0 && player.tilt > -1) {
					player.tilt--;
				} else if (player.dx > 0 && player.tilt < 1) {
					player.tilt++;
				} else if (player.dx == 0) {
					player.tilt = 0;
				}

				// Fuel drops by 1 every player.drainInterval ticks. loadGame sets that interval to
				// 5 or 6 from the select-screen choice. The drain is skipped while invulnerable is
				// set.
				if (!invulnerable) {
					fuelDrainTick++;
					if (fuelDrainTick >= player.drainInterval) {
						fuelDrainTick = 0;
						// The timed drain takes the last unit too; at 0 the dying countdown starts.
						if (player.fuel > 0) {
							player.fuel--;
						}
						if (player.fuel <= 0) {
							player.fuel = 0;
							player.dyingTicks = 6;
							onPlayerDied(500);
						}
					}
				}

				// The size is refreshed after the tilt update; a tilted plane is only 11 px wide,
				// which narrows its hit box and the spacing of its guns.
				if (player.tilt == 0) {
					player.width = 18;
					player.height = 17;
				} else {
					player.width = 11;
					player.height = 17;
				}
			} else {
				// While the post-hit counter player.hitTicks runs, movement is frozen and tilt
				// alternates between 1 and -1 each tick. The run loop decrements player.hitTicks
				// after every frame.
				player.tilt = player.hitTicks % 2 != 0 ? -1 : 1;
			}
		}
	}

	private void updateFire() {
		int count = 0;

		// Both missile modes fire from the bottom centre of the plane: for width 18 a 14 px shot
		// starts at x + 2. A launch happens and uses one missile only when enough slots are free
		// (three for guided, four for spread); otherwise the request is dropped and the missile
		// kept.
		if (fireMode == 3) {
			int shotX = player.x + (player.width - playerShotSizes[1][0])
					/ 2;
			int shotY = player.y + player.height - playerShotSizes[1][1];
			for (int i = 0; i < playerShots.length; i++) {
				if (playerShots[i].type == -1) {
					count++;
				}
			}
			if (count >= 3) {
				spawnGuidedShot(shotX, shotY, 0);
				spawnGuidedShot(shotX, shotY, 1);
				spawnGuidedShot(shotX, shotY, 2);
				player.missiles--;
			}
		} else if (fireMode == 2) {
			int shotX = player.x + (player.width - playerShotSizes[1][0])
					/ 2;
			int shotY = player.y + player.height - playerShotSizes[1][1];
			for (int i = 0; i < playerShots.length; i++) {
				if (playerShots[i].type == -1) {
					count++;
				}
			}
			if (count >= 4) {
				spawnShot(1, shotX, shotY, -10, 0);
				spawnShot(1, shotX, shotY, -4, 0);
				spawnShot(1, shotX, shotY, 4, 0);
				spawnShot(1, shotX, shotY, 10, 0);
				player.missiles--;
			}
		}

		// One queued bullet per frame, alternating muzzles: for width 18 they leave from x + 2 and
		// x + 13, climbing 17 px per frame.
		if (bulletsQueued > 0) {
			firePhase = 1 - firePhase;
			if (firePhase == 1) {
				spawnShot(0, player.x + 2, player.y, 0, -17);
			} else {
				spawnShot(0, player.x + player.width
						- playerShotSizes[0][0] - 2, player.y, 0, -17);
			}
			bulletsQueued--;
		}
		// Requests last one frame; a missile press that could not fire is not retried.
		fireMode = 0;

		if (missileCooldown > 0) {
			missileCooldown--;
		}
	}

	private void updateEnemies() {
		// Enemies move first and are freed once wholly off screen. An enemy spawned at y = -height
		// has y + height = 0, which is not below 0, so it survives until it moves into view.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].state == 1) {
				updateEnemyPath(i);
				int type = enemies[i].type;
				if (enemies[i].x + spriteSizes[type][0] < 0
						|| enemies[i].x > 128
						|| enemies[i].y + spriteSizes[type][1] < 0
						|| enemies[i].y > 128) {
					enemies[i].state = -1;
				}
			}
		}
	}

	/**
	 * Moves one live enemy by its pattern id. enemy.tick counts frames within the pattern; some
	 * patterns stop counting or loop back to repeat a segment.
	 */
	private void updateEnemyPath(int index) {
		TokenTable enemy = enemies[index];

		switch (enemy.pattern) {
		// Patterns 0 and 1 dive 12 px per frame, turn through three headings and climb away
		// up-right or up-left. They move only through movePlane, which acts on type 0 only.
		case 0:
			if (enemy.tick < 7) {
				movePlane(enemy, 0, 6, 6);
			} else if (enemy.tick < 10) {
				// For tick 7 to 9 the direction steps through 7, 6, 5, turning from down-right
				// to up-right.
				movePlane(enemy, 14 - enemy.tick, 5, 5);
			} else {
				movePlane(enemy, 4, 5, 5);
			}
			enemy.tick++;
			break;
		case 1:
			if (enemy.tick < 7) {
				movePlane(enemy, 0, 6, 6);
			} else if (enemy.tick < 10) {
				// For tick 7 to 9 the direction steps through 1, 2, 3, turning from down-left
				// to up-left.
				movePlane(enemy, enemy.tick - 6, 5, 5);
			} else {
				movePlane(enemy, 4, 5, 5);
			}
			enemy.tick++;
			break;
		case 2:
			// Straight fall of 14 px per frame; the frame is set once on the first tick.
			if (enemy.tick == 0) {
				if (enemy.type == 0) {
					setPlaneFrame(enemy, 0);
				} else {
					setPlaneFrame(enemy, 1);
				}
				enemy.tick++;
			}
			enemy.y += 14;
			break;
		case 3:
			// Patterns 3 and 4 swoop diagonally for 8 ticks, drop straight for 4 ticks, then swoop
			// back the other way.
			if (enemy.tick < 8) {
				enemy.x += 10;
				enemy.y += 5;
				setPlaneFrame(enemy, 2);
			} else if (enemy.tick < 12) {
				enemy.y += 12;
				setPlaneFrame(enemy, 1);
			} else {
				enemy.x -= 10;
				enemy.y += 5;
				setPlaneFrame(enemy, 0);
			}
			enemy.tick++;
			break;
		case 4:
			if (enemy.tick < 8) {
				enemy.x -= 10;
				enemy.y += 5;
				setPlaneFrame(enemy, 0);
			} else if (enemy.tick < 12) {
				enemy.y += 12;
				setPlaneFrame(enemy, 1);
			} else {
				enemy.x += 10;
				enemy.y += 5;
				setPlaneFrame(enemy, 2);
			}
			enemy.tick++;
			break;
		case 5:
			// Patterns 5 and 6 drop 12 px per tick for 6 ticks, then slide diagonally without
			// further counting.
			if (enemy.tick < 6) {
				enemy.y += 12;
				setPlaneFrame(enemy, 1);
				enemy.tick++;
			} else {
				enemy.x += 8;
				enemy.y += 5;
				setPlaneFrame(enemy, 2);
			}
			break;
		case 6:
			if (enemy.tick < 6) {
				enemy.y += 12;
				setPlaneFrame(enemy, 1);
				enemy.tick++;
			} else {
				enemy.x -= 8;
				enemy.y += 5;
				setPlaneFrame(enemy, 0);
			}
			break;
		case 7:
			// Patterns 7 and 8 enter from a side moving up, circle round through the headings one
			// tick at a time, and leave diagonally downward.
			if (enemy.tick < 7) {
				enemy.x += 10;
				enemy.y -= 8;
				setPlaneFrame(enemy, 5);
			} else if (enemy.tick == 7) {
				enemy.y -= 13;
				setPlaneFrame(enemy, 4);
			} else if (enemy.tick == 8) {
				enemy.x -= 10;
				enemy.y -= 8;
				setPlaneFrame(enemy, 3);
			} else if (enemy.tick == 9) {
				enemy.x -= 15;
				setPlaneFrame(enemy, 2);
			} else if (enemy.tick == 10) {
				enemy.x -= 10;
				enemy.y += 8;
				setPlaneFrame(enemy, 1);
			} else if (enemy.tick == 11) {
				enemy.y += 13;
				setPlaneFrame(enemy, 0);
			} else {
				enemy.x += 10;
				enemy.y += 8;
				setPlaneFrame(enemy, 7);
			}
			enemy.tick++;
			break;
		case 8:
			if (enemy.tick < 7) {
				enemy.x -= 10;
				enemy.y -= 8;
				setPlaneFrame(enemy, 3);
			} else if (enemy.tick == 7) {
				enemy.y -= 13;
				setPlaneFrame(enemy, 4);
			} else if (enemy.tick == 8) {
				enemy.x += 10;
				enemy.y -= 8;
				setPlaneFrame(enemy, 5);
			} else if (enemy.tick == 9) {
				enemy.x += 15;
				setPlaneFrame(enemy, 6);
			} else if (enemy.tick == 10) {
				enemy.x += 10;
				enemy.y += 8;
				setPlaneFrame(enemy, 7);
			} else if (enemy.tick == 11) {
				enemy.y += 13;
				setPlaneFrame(enemy, 0);
			} else {
				enemy.x -= 10;
				enemy.y += 8;
				setPlaneFrame(enemy, 1);
			}
			enemy.tick++;
			break;
		case 9:
			// Boss path: drifts up and left for 16 ticks, down and left for 6, then right for 10.
			if (enemy.tick < 16) {
				enemy.x -= 5;
				enemy.y -= 2;
			} else if (enemy.tick < 22) {
				enemy.x -= 5;
				enemy.y += 2;
			} else if (enemy.tick < 32) {
				enemy.x += 6;
			}
			// Pattern 9 loops tick from 32 back to 9. It fires a heavy shot every 25 ticks and
			// a three-way spread every 10.
			if (enemy.tick % 25 == 0) {
				fireEnemyShot(index, 1, 0, 10, 20);
			} else if (enemy.tick % 10 == 0) {
				fireEnemyShot(index, 0, -6, 8, 5);
				fireEnemyShot(index, 0, 0, 9, 5);
				fireEnemyShot(index, 0, 6, 8, 5);
			}
			enemy.tick++;
			if (enemy.tick == 32) {
				enemy.tick = 9;
			}
			break;
		case 10:
			// Patterns 10 and 11 are type-0 dives at 20 px per step that curve away and fire one
			// light shot at tick 7.
			if (enemy.tick < 5) {
				movePlane(enemy, 1, 10, 10);
			} else if (enemy.tick < 8) {
				// (13 - tick) % 8 gives 0, 7, 6 for tick 5 to 7.
				movePlane(enemy, (13 - enemy.tick) % 8, 10, 10);
			} else {
				movePlane(enemy, 5, 10, 10);
			}
			if (enemy.tick == 7) {
				fireEnemyShot(index, 0, 6, 8, 1);
			}
			enemy.tick++;
			break;
		case 11:
			if (enemy.tick < 5) {
				movePlane(enemy, 7, 10, 10);
			} else if (enemy.tick < 8) {
				// tick - 5 gives 0, 1, 2 for tick 5 to 7.
				movePlane(enemy, enemy.tick - 5, 10, 10);
			} else {
				movePlane(enemy, 3, 10, 10);
			}
			if (enemy.tick == 7) {
				fireEnemyShot(index, 0, -6, 8, 1);
			}
			enemy.tick++;
			break;
		case 12:
			// Patterns 12 and 13 cross diagonally for 8 ticks, after which tick stops and the
			// enemy falls 12 px per frame.
			if (enemy.tick < 8) {
				enemy.x += 10;
				enemy.y += 6;
				setPlaneFrame(enemy, 2);
				enemy.tick++;
			} else {
				enemy.y += 12;
				setPlaneFrame(enemy, 1);
			}
			break;
		case 13:
			if (enemy.tick < 8) {
				enemy.x -= 10;
				enemy.y += 6;
				setPlaneFrame(enemy, 0);
				enemy.tick++;
			} else {
				enemy.y += 12;
				setPlaneFrame(enemy, 1);
			}
			break;
		case 14:
			// Weave cycle of 20 ticks: left-down, down, right-down, down, with three-way volleys
			// at ticks 4 and 14.
			if (enemy.tick < 5) {
				enemy.x -= 4;
				enemy.y += 3;
				setPlaneFrame(enemy, 0);
			} else if (enemy.tick < 10) {
				enemy.y += 5;
				setPlaneFrame(enemy, 1);
			} else if (enemy.tick < 15) {
				enemy.x += 4;
				enemy.y += 3;
				setPlaneFrame(enemy, 2);
			} else if (enemy.tick < 20) {
				enemy.y += 5;
				setPlaneFrame(enemy, 1);
			}
			if (enemy.tick == 4 || enemy.tick == 14) {
				fireEnemyShot(index, 0, -6, 7, 2);
				fireEnemyShot(index, 0, 0, 11, 2);
				fireEnemyShot(index, 0, 6, 7, 2);
			}
			enemy.tick = (enemy.tick + 1) % 20;
			break;
		case 15:
			// Boss path that enters 60 px over 10 ticks, then loops ticks 10 to 35 forever. Each
			// loop's moves sum to zero (x: -24 + 12 + 12, y: +77 - 77), so the boss returns to the
			// same spot every 26 ticks.
			if (enemy.tick < 10) {
				enemy.y += 6;
			} else if (enemy.tick < 16) {
				enemy.x -= 4;
			} else if (enemy.tick < 19) {
				enemy.x += 4;
			} else if (enemy.tick < 26) {
				enemy.y += 11;
			} else if (enemy.tick < 33) {
				enemy.y -= 11;
			} else if (enemy.tick < 36) {
				enemy.x += 4;
			}
			enemy.tick++;
			if (enemy.tick == 36) {
				enemy.tick = 10;
			}
			break;
		case 16:
			// Enters 60 px, then strafes on a loop of ticks 10 to 33 whose moves also sum to zero:
			// 18 px left, 36 right, 18 left.
			if (enemy.tick < 10) {
				enemy.y += 6;
				setPlaneFrame(enemy, 1);
			} else if (enemy.tick < 16) {
				enemy.x -= 3;
				setPlaneFrame(enemy, 0);
			} else if (enemy.tick == 16) {
				enemy.x += 3;
				setPlaneFrame(enemy, 1);
			} else if (enemy.tick < 28) {
				enemy.x += 3;
				setPlaneFrame(enemy, 2);
			} else if (enemy.tick == 28) {
				enemy.x -= 3;
				setPlaneFrame(enemy, 1);
			} else if (enemy.tick < 34) {
				enemy.x -= 3;
				setPlaneFrame(enemy, 0);
			}
			// Fires at tick 16 and 32 within the loop from 10 to 33.
			if (enemy.tick % 16 == 0 && enemy.tick > 10) {
				fireEnemyShot(index, 0, -6, 8, 2);
				fireEnemyShot(index, 0, 6, 8, 2);
			}
			enemy.tick++;
			if (enemy.tick == 34) {
				enemy.tick = 10;
			}
			break;
		case 17:
			// Patterns 17 and 18 enter from a side moving diagonally up, turn through three
			// headings and leave diagonally down.
			if (enemy.tick < 7) {
				movePlane(enemy, 3, 10, 10);
			} else if (enemy.tick < 10) {
				// 9 - tick gives 2, 1, 0 for tick 7 to 9.
				movePlane(enemy, 9 - enemy.tick, 10, 10);
			} else {
				movePlane(enemy, 7, 10, 10);
			}
			enemy.tick++;
			break;
		case 18:
			if (enemy.tick < 7) {
				movePlane(enemy, 5, 10, 10);
			} else if (enemy.tick < 10) {
				// (tick - 1) % 8 gives 6, 7, 0 for tick 7 to 9.
				movePlane(enemy, (enemy.tick - 1) % 8, 10, 10);
			} else {
				movePlane(enemy, 1, 10, 10);
			}
			enemy.tick++;
			break;
		case 19:
			// Boss entry of 84 px, then a closed side-to-side loop over ticks 12 to 35: 18 px
			// left, 36 right, 18 left.
			if (enemy.tick < 12) {
				enemy.y += 7;
			} else if (enemy.tick < 18) {
				enemy.x -= 3;
			} else if (enemy.tick < 30) {
				enemy.x += 3;
			} else if (enemy.tick < 36) {
				enemy.x -= 3;
			}
			enemy.tick++;
			if (enemy.tick == 36) {
				enemy.tick = 12;
			}
			break;
		case 99:
			// Straight fall of 6 px per frame with no frame or hit box change, used for types 3
			// and up that have one image.
			enemy.y += 6;
			break;
		}
	}

	/**
	 * Headings run clockwise from 0 down: 1 down-left, 2 left, 3 up-left, 4 up, 5 up-right, 6
	 * right, 7 down-right. Straight headings put speedX + speedY on one axis, so (6, 6) moves 12
	 * px straight down. Only type 0 moves here; other types return without moving or changing
	 * frame.
	 */
	private void movePlane(TokenTable plane, int direction, int speedX,
			int speedY) {
		if (plane.type != 0)
			return;
		if (direction == 0) {
			plane.y += speedX + speedY;
		} else if (direction == 1) {
			plane.x -= speedX;
			plane.y += speedY;
		} else if (direction == 2) {
			plane.x -= speedX + speedY;
		} else if (direction == 3) {
			plane.x -= speedX;
			plane.y -= speedY;
		} else if (direction == 4) {
			plane.y -= speedX + speedY;
		} else if (direction == 5) {
			plane.x += speedX;
			plane.y -= speedY;
		} else if (direction == 6) {
			plane.x += speedX + speedY;
		} else if (direction == 7) {
			plane.x += speedX;
			plane.y += speedY;
		}
		setPlaneFrame(plane, direction);
	}

	/**
	 * direction is kept for drawPlane. hitX, hitY, hitWidth and hitHeight become the hit box (x
	 * offset, y offset, width, height) that checkCollisions reads. Type 0 takes
	 * these values from pilotFrameTable.
	 */
	private void setPlaneFrame(TokenTable plane, int direction) {
		plane.direction = direction;
		if (plane.type == 0) {
			plane.hitX = pilotFrameTable[direction][0];
			plane.hitY = pilotFrameTable[direction][1];
			plane.hitWidth = pilotFrameTable[direction][2];
			plane.hitHeight = pilotFrameTable[direction][3];
		} else if (plane.type == 1) {
			// Type 1 heading 1 is its widest frame and uses the full 15 px; the other frames are
			// 11 px wide, with heading 0 starting 4 px in.
			if (direction == 0) {
				plane.hitX = 4;
				plane.hitY = 0;
				plane.hitWidth = 11;
				plane.hitHeight = 17;
			} else if (direction == 1) {
				plane.hitX = 0;
				plane.hitY = 0;
				plane.hitWidth = 15;
				plane.hitHeight = 17;
			} else {
				plane.hitX = 0;
				plane.hitY = 0;
				plane.hitWidth = 11;
				plane.hitHeight = 17;
			}
		} else if (plane.type == 2) {
			// Type 2 follows the same rule with a 25 px wide frame for heading 1 and 13 px ones
			// otherwise.
			if (direction == 0) {
				plane.hitX = 12;
				plane.hitY = 0;
				plane.hitWidth = 13;
				plane.hitHeight = 35;
			} else if (direction == 1) {
				plane.hitX = 0;
				plane.hitY = 0;
				plane.hitWidth = 25;
				plane.hitHeight = 35;
			} else {
				plane.hitX = 0;
				plane.hitY = 0;
				plane.hitWidth = 13;
				plane.hitHeight = 35;
			}
		}
	}

	/**
	 * Resolves one frame of contacts in order: player shots against live enemies, the player
	 * against live enemies, enemy shots against the player, then pickups against the player. It
	 * runs after all movement, so it sees each object's final position for the frame.
	 */
	private void checkCollisions() {
		for (int e = 0; e < enemies.length; e++) {
			if (enemies[e].state != 1) {
				continue;
			}
			TokenTable enemy = enemies[e];
			for (int s = 0; s < playerShots.length; s++) {
				if (playerShots[s].type >= 0) {
					TokenExtended shot = playerShots[s];
					boolean overlap = false;
					// Shot boxes start at (x + hitX, y + hitY) and measure hitWidth ×
					// hitHeight. Types 4 to 6 are tested against two rectangles from
					// hitZones[type - 4], each {x, y, width, height} relative to the enemy. For
					// type 4 these are a 65×11 band at y 39 and a 37×66 block at x 14.
					if (enemy.type >= 4) {
						for (int h = 0; h < 2; h++) {
							if (shot.x + shot.hitX + shot.hitWidth >= enemy.x
									+ hitZones[enemy.type - 4][h][0]
									&& shot.x + shot.hitX < enemy.x
											+ hitZones[enemy.type - 4][h][0]
											+ hitZones[enemy.type - 4][h][2]
									&& shot.y + shot.hitY
											+ shot.hitHeight >= enemy.y
											+ hitZones[enemy.type - 4][h][1]
									&& shot.y + shot.hitY < enemy.y
											+ hitZones[enemy.type - 4][h][1]
											+ hitZones[enemy.type - 4][h][3]) {
								overlap = true;
								break;
							}
						}
					} else {
						// Smaller enemies use the box that setPlaneFrame or spawnEnemy stored.
						// That box has x offset hitX, width hitWidth, y offset hitY and height
						// hitHeight.
						if (shot.x + shot.hitX + shot.hitWidth >= enemy.x
								+ enemy.hitX
								&& shot.x + shot.hitX < enemy.x
										+ enemy.hitX + enemy.hitWidth
								&& shot.y + shot.hitY + shot.hitHeight > enemy.y
										+ enemy.hitY
								&& shot.y + shot.hitY < enemy.y
										+ enemy.hitY + enemy.hitHeight) {
							overlap = true;
						}
					}
					if (overlap) {
						// shot.damage is 1 for a bullet and 10 for the other player shots. The
						// enemy's health is the one passed to spawnEnemy.
						enemy.health -= shot.damage;
						// A non-lethal hit uses up the shot: a bullet becomes a one-frame spark
						// and a missile a five-frame explosion. A missile that held this enemy's
						// lock releases it so another missile may lock on.
						if (enemy.health > 0) {
							if (shot.type == 2 && shot.target == e
									&& enemy.lockedBy == s) {
								enemies[shot.target].lockedBy = -1;
							}
							if (shot.type == 0) {
								shot.type = -2;
							} else {
								shot.type = -3;
								shot.frame = 0;
							}
						} else {
							// Large types 4 to 6 score 100 × missionStage and the others 10 ×
							// missionStage, so a fighter is worth 30 in mission 3.
							if (enemy.type >= 4) {
								player.score += 100 * missionStage;
							} else {
								player.score += 10 * missionStage;
							}
							// The killing missile's lock on some other enemy is released; the shot
							// slot is freed at once, since the enemy's explosion is drawn instead.
							if (shot.type == 2 && shot.target != -1
									&& shot.target != e
									&& enemies[shot.target].lockedBy == s) {
								enemies[shot.target].lockedBy = -1;
							}
							shot.type = -1;
							enemy.state = 2;
							enemy.tick = 0;
							killCount++;
							// drop chooses the pickup: 1 is a missile pickup, 2 a fuel pickup,
							// and 3 both, placed 10 px either side of centre. For a 25 px wide
							// enemy a single pickup lands at x + 7, which centres the 11 px icon.
							if (enemy.drop == 1) {
								spawnPickup(0, enemy.x
										+ (spriteSizes[enemy.type][0] - 11)
										/ 2, enemy.y, 0, 3);
							} else if (enemy.drop == 2) {
								spawnPickup(1, enemy.x
										+ (spriteSizes[enemy.type][0] - 11)
										/ 2, enemy.y, 0, 3);
							} else if (enemy.drop == 3) {
								spawnPickup(0, enemy.x
										+ spriteSizes[enemy.type][0] / 2
										- 11 - 10, enemy.y, 0, 3);
								spawnPickup(1, enemy.x
										+ spriteSizes[enemy.type][0] / 2
										+ 10, enemy.y, 0, 3);
							}
							// Stops testing further shots against an enemy that is already
							// exploding.
							break;
						}
					}
				}
			}
			// The player can be hit only while alive and not in the post-hit window, which makes
			// the hitTicks frames a short grace period.
			boolean planeOverlap = false;
			if (enemy.type >= 4) {
				for (int h = 0; h < 2; h++) {
					if (player.x + player.width >= enemy.x
							+ hitZones[enemy.type - 4][h][0]
							&& player.x < enemy.x
									+ hitZones[enemy.type - 4][h][0]
									+ hitZones[enemy.type - 4][h][2]
							&& player.y + player.height >= enemy.y
									+ hitZones[enemy.type - 4][h][1]
							&& player.y < enemy.y
									+ hitZones[enemy.type - 4][h][1]
									+ hitZones[enemy.type - 4][h][3]) {
						if (player.dyingTicks == 0 && enemy.state == 1
								&& player.hitTicks == 0) {
							planeOverlap = true;
							break;
						}
					}
				}
			} else {
				if (player.x + player.width > enemy.x
						+ enemy.hitX
						&& player.x < enemy.x + enemy.hitX
								+ enemy.hitWidth
						&& player.y + player.height > enemy.y
								+ enemy.hitY
						&& player.y < enemy.y + enemy.hitY
								+ enemy.hitHeight && player.dyingTicks == 0
						&& enemy.state == 1 && player.hitTicks == 0) {
					planeOverlap = true;
				}
			}
			if (planeOverlap) {
				// Ramming costs 5 fuel for types 0 and 1, 10 for types 2 and 3, and 20 for large
				// types; surviving starts 4 frames of post-hit freeze.
				if (enemy.type < 2) {
					player.fuel -= 5;
				} else if (enemy.type < 4) {
					player.fuel -= 10;
				} else {
					player.fuel -= 20;
				}
				if (player.fuel <= 0) {
					player.fuel = 0;
					player.dyingTicks = 6;
					onPlayerDied(500);
				} else {
					player.hitTicks = 4;
				}
				// The rammed enemy takes 10 damage. A 1-health fighter dies and scores and drops
				// exactly as if shot, so ramming one at fuel 30 leaves fuel 25 and adds 10 ×
				// missionStage.
				enemy.health -= 10;
				if (enemy.health <= 0) {
					if (enemy.health <= 0) {
						if (enemy.type >= 4) {
							player.score += 100 * missionStage;
						} else {
							player.score += 10 * missionStage;
						}
						enemy.state = 2;
						enemy.tick = 0;
						killCount++;
						if (enemy.drop == 1) {
							spawnPickup(0, enemy.x
									+ (spriteSizes[enemy.type][0] - 11) / 2,
									enemy.y, 0, 3);
						} else if (enemy.drop == 2) {
							spawnPickup(1, enemy.x
									+ (spriteSizes[enemy.type][0] - 11) / 2,
									enemy.y, 0, 3);
						} else if (enemy.drop == 3) {
							spawnPickup(0, enemy.x
									+ spriteSizes[enemy.type][0] / 2 - 11
									- 10, enemy.y, 0, 3);
							spawnPickup(1, enemy.x
									+ spriteSizes[enemy.type][0] / 2 + 10,
									enemy.y, 0, 3);
						}
						break;
					}
				}
			}
		}
		for (int s = 0; s < enemyShots.length; s++) {
			if (enemyShots[s].type < 0)
				continue;
			TokenExtended shot = enemyShots[s];
			// Enemy shots use their own hit box, and their damage comes straight off fuel.
			boolean hit = player.x + player.width > shot.x
					+ shot.hitX
					&& player.x < shot.x + shot.hitX
							+ shot.hitWidth
					&& player.y + player.height > shot.y
							+ shot.hitY
					&& player.y < shot.y + shot.hitY
							+ shot.hitHeight && player.dyingTicks == 0
					&& player.hitTicks == 0;
			if (hit) {
				player.fuel -= shot.damage;
				if (player.fuel <= 0) {
					player.fuel = 0;
					player.dyingTicks = 6;
					onPlayerDied(500);
				} else {
					// Only heavy shots, damage 6 or more, start the post-hit freeze; light shots
					// just burn fuel.
					if (shot.damage >= 6) {
						player.hitTicks = 4;
					}
					if (shot.type == 0) {
						shot.type = -2;
					} else {
						shot.type = -3;
						shot.frame = 0;
					}
				}
			}
		}
		for (int p = 0; p < pickups.length; p++) {
			if (pickups[p].type == -1) {
				continue;
			}
			// Pickup boxes are 11×15, the icon size; a dying plane collects nothing.
			boolean collected = pickups[p].x + 11 > player.x
					&& pickups[p].x < player.x + player.width
					&& pickups[p].y + 15 > player.y
					&& pickups[p].y < player.y + player.height
					&& player.dyingTicks == 0;
			if (collected) {
				if (pickups[p].type == 0) {
					// A missile pickup at the 4-missile cap is not collected and keeps falling, so
					// it can still be taken after a missile is used.
					if (player.missiles < 4) {
						player.missiles++;
					} else {
						continue;
					}
				} else {
					// Fuel pickups add 10, capped at 100.
					player.fuel += 10;
					if (player.fuel > 100) {
						player.fuel = 100;
					}
				}
				pickups[p].type = -1;
			}
		}
	}

	private void drawFuelAndAmmo() {
		// One missile icon per missile along the top edge, 15 px apart, positioned with -scrollY
		// so it stays at the top of the screen.
		for (int i = 0; i < player.missiles; i++) {
			gfx.setClip(i * 15, -scrollY, 14, 14);
			gfx.drawImage(effectFrames[0], i * 15, -scrollY, Graphics.TOP
					| Graphics.LEFT);
			gfx.setClip(0, 0, 128, 128);
		}

		gfx.drawImage(fuelBarFrame, 2, 120, Graphics.TOP | Graphics.LEFT);
		gfx.setColor(0x000000);
		if (player.fuel < 20) {
			fuelBlink = !fuelBlink;
			if (fuelBlink) {
				gfx.setColor(0xFF0000);
			}
		}
		// The black or red fill covers the empty part of the 40 px bar: fuel 25 starts the fill at
		// x 26 with width 30.
		gfx.fillRect(16 + player.fuel * 40 / 100, 122, (100 - player.fuel)
				* 40 / 100, 4);
	}

	private void drawScoreAt(int rightX, int rightY) {
		// The score is right-aligned at rightX with its top 7 px above rightY.
		drawNumber(player.score, rightX, rightY - 7);
	}

	/**
	 * With showBox the dialog frame image is drawn at the top and the text panel starts at y 44;
	 * without it the panel starts at y 5. The panel is 7 px plus 15 px per line tall, so four
	 * lines make it 67 px.
	 */
	private void drawDialog(boolean showBox, String[] lines) {
		if (dialogFrame == null) {
			dialogFrame = loadImage("c");
		}
		int lineCount = lines.length;
		int startY;
		if (showBox) {
			gfx.drawImage(dialogFrame, 1, 5, Graphics.TOP | Graphics.LEFT);
			startY = 44;
		} else {
			startY = 5;
		}
		drawPanel(1, startY, 124, 7 + lineCount * 15);
		startY += 5;
		for (int i = 0; i < lineCount; i++) {
			gfx.drawString(lines[i], 3, startY, Graphics.TOP | Graphics.LEFT);
			startY += 15;
		}
	}

	/**
	 * Green fill with a black outer and white inner border. It leaves the colour white, which
	 * callers rely on for the text and highlight bars drawn next.
	 */
	private void drawPanel(int x, int y, int width, int height) {
		gfx.setColor(0x7B9E00);
		gfx.fillRect(x, y + 1, width, height);
		gfx.setColor(0x000000);
		gfx.drawRect(x - 1, y, width + 1, height + 1);
		gfx.setColor(0xFFFFFF);
		gfx.drawRect(x, y + 1, width - 1, height - 1);
	}

	private void drawMissionScene() {

		// Layers are drawn back to front: sky, enemies, pickups, player, shots, then the HUD.
		drawBackground();
		drawEnemies();
		drawPickups();
		drawPlayer();
		drawShots();
		drawFuelAndAmmo();
		drawScoreAt(119, 8 - scrollY);
		if (showingDialog) {
			if (missionStage == 1) {
				if (dialogIndex == 0) {
					drawDialog(false, new String[] { "Somewhere over",
							"the Pacific Ocean..." });
				} else if (dialogIndex == 1) {
					drawDialog(true, new String[] { "[TRAINING]",
							"We are now being", "approached by",
							"enemy aircraft." });
				} else if (dialogIndex == 2) {
					drawDialog(true, new String[] { "[TRAINING]",
							"Your mission is", "to protect our base",
							"and shoot down", "the enemy." });
				} else if (dialogIndex == 3) {
					drawDialog(false, new String[] { "Congratulations,",
							"you have gradua-", "ted fromTop Gun!" });
				}
			} else if (missionStage == 2) {
				if (dialogIndex == 0) {
					drawDialog(true, new String[] { "[MISSION]",
							"The enemy has", "entered our air-",
							"space. Shoot to", "kill." });
				} else {
					drawDialog(true, new String[] { "[MISSION]",
							"Our base is un-", "der attack.",
							"Return to the", "ship immediately." });
				}
			} else if (missionStage == 3) {
				if (dialogIndex == 0) {
					drawDialog(true, new String[] { "[MISSION]",
							"Shoot down enemy", "fighters and ",
							"protect the", "carrier." });
				} else if (dialogIndex == 1) {
					drawDialog(false, new String[] { "Congratulations,",
							"you have defeated", "the enemy." });
				} else {
					drawDialog(false, new String[] { "Your country",
							"is proud of", "you." });
				}
			}

			// Each page also turns by itself after 12 frames, and setting showingDialog again
			// later shows the next index: mission 3's close shows page 1, then page 2 once that
			// page ends.
			dialogTicks--;
			if (dialogTicks <= 0) {
				pauseTicks = 4;
				dialogTicks = 12;
				dialogIndex++;
				if (dialogIndex >= dialogCount) {
					showingDialog = false;
				}
			}
		} else {
			if (countdown > 0) {
				if (countdownImages == null) {
					countdownImages = new Image[2];
					loadImageSeriesFrom(countdownImages, "s", 2);
				}
				gfx.drawImage(countdownImages[0], 23, 51, Graphics.TOP
						| Graphics.LEFT);
				// The countdown strip is shifted by 12 px per mission so the clip shows a
				// different cell; in mission 2 the strip sits at x 79 and the clip at 85 shows its
				// columns 6 to 17.
				gfx.setClip(85, 51, 12, 12);
				gfx.drawImage(countdownImages[1], 103 - 12 * missionStage, 51,
						Graphics.TOP | Graphics.LEFT);
				gfx.setClip(0, 0, 128, 128);
				countdown--;
			} else {
				// Once the countdown ends the banner and dialog frame are freed; drawDialog
				// reloads the frame lazily if a closing dialog appears.
				countdownImages = null;
				dialogFrame = null;
				gfx.drawImage(statusImage, 107, 120, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	private void drawPauseMenu() {
		drawPanel(5, 28, 110, 60);
		// The highlighted row is a white bar, using the colour drawPanel left, with black text.
		// Row 0 is "New Game" and row 1 "Resume Game", matching how keyPressed handles menuIndex.
		if (menuIndex == 0) {
			gfx.drawString("Resume Game", 15, 63, Graphics.TOP
					| Graphics.LEFT);
			gfx.fillRect(10, 38, 100, 20);
			gfx.setColor(0x000000);
			gfx.drawString("New Game", 15, 43, Graphics.TOP
					| Graphics.LEFT);
		} else {
			gfx.drawString("New Game", 15, 43, Graphics.TOP
					| Graphics.LEFT);
			gfx.fillRect(10, 58, 100, 20);
			gfx.setColor(0x000000);
			gfx.drawString("Resume Game", 15, 63, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	public void run() {
		// Runs at maximum thread priority. Any exception thrown inside the loop is caught outside
		// it, which ends the game thread.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
			pauseTicks = 4;
			beginIntro();
			nextFrameTime = System.currentTimeMillis();
			while (true) {
				// While a reload is pending the loop spins with yield, drawing and updating
				// nothing.
				if (reloadPending) {
					Thread.yield();
					continue;
				}
				// State 7 is the loading transition. If nextState is STATE_SELECT, the game loads
				// and enters STATE_GAME. Otherwise the menu loads, which sets STATE_MAIN_MENU.
				if (state == 7) {
					if (nextState == STATE_SELECT) {
						loadGame(true);
						setBackgroundMusic("bg");
					} else {
						loadMenu(true);
						System.out
								.println("----------- prgstate 7 Load Menu ----------------");
					}
				}
				if (state == STATE_GAME) {
					// Updates are ordered so that firing uses the new player position and
					// collisions see every object's final position; the lock keeps key handlers
					// and tutorial or reset code from changing the same fields mid-update.
					synchronized (this) {
						if (!showingDialog) {
							updatePlayer();
							updateFire();
							updateScript();
							updatePickups();
							updateEnemies();
							updateObjects();
							checkCollisions();
						}
					}
					// Drawing runs even while a dialog shows, so the scene stays visible behind it
					// and the dialog can count its own frames.
					drawMissionScene();
				} else if (state == STATE_SELECT) {
					drawSelect();
				} else if (state == STATE_GAME_OVER) {
					drawGameOver();
				} else if (state == STATE_HELP) {
					drawHelp();
				} else if (state == STATE_TUTORIAL) {
					updateTutorial();
				} else if (state == STATE_RESULTS) {
					drawStatus();
				} else if (state == 6) {
					drawCredits();
				} else if (state == STATE_HIGHSCORE) {
					drawHighScores();
				} else if (state == STATE_MAIN_MENU) {
					drawMainMenu();
				} else if (state == 10) {
					drawNameEntry();
				} else if (state == 99) {
					drawPauseMenu();
				}

				repaint();
				serviceRepaints();

				frameStart = System.currentTimeMillis();

				// Each frame ends frameDelay after the previous wake-up: with delay 250, last wake
				// 1000 and work ending at 1100, it sleeps 150 and wakes at 1250. Sleep is at least
				// 1 ms, so a slow frame still yields.
				sleepMillis = frameDelay + nextFrameTime - frameStart;
				if (sleepMillis < 1) {
					sleepMillis = 1;
				}
				nextFrameTime = frameStart + sleepMillis;
				Thread.sleep(sleepMillis);

				// Both counters drop once per loop pass whatever the screen, so key lockouts and
				// the post-hit window are measured in frames.
				if (pauseTicks > 0) {
					pauseTicks--;
				}
				// player.hitTicks is the post-hit counter and drops by one each frame.
				if (player.hitTicks > 0) {
					player.hitTicks--;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only the game screen reacts to key release.
	 */
	public void keyReleased(int keyCode) {

		if (state == STATE_GAME) {
			movingKeyHeld = false;
			int action = getGameAction(keyCode);
			// Digit keys are cleared first and mapped by hand, with 2, 4, 5 and 6 as up, left,
			// down and right, so digits the device maps to other game actions do not move the
			// plane.
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				action = -1;
			}

			if (keyCode == Canvas.KEY_NUM2) {
				action = UP;
			} else if (keyCode == Canvas.KEY_NUM4) {
				action = LEFT;
			} else if (keyCode == Canvas.KEY_NUM5) {
				action = DOWN;
			} else if (keyCode == Canvas.KEY_NUM6) {
				action = RIGHT;
			}

			// Releasing a direction leaves a speed of 6 that way; since movingKeyHeld is now
			// false, updatePlayer decays it to 0, a 21 px coast.
			switch (action) {
			case UP:
				player.dx = 0;
				player.dy = -6;
				break;
			case DOWN:
				player.dx = 0;
				player.dy = 6;
				break;
			case LEFT:
				player.dx = -6;
				player.dy = 0;
				break;
			case RIGHT:
				player.dx = 6;
				player.dy = 0;
				break;
			}
		}
	}

	public void keyPressed(int rawKeyCode) {
		// '#' toggles sound on any screen and is handled before the pauseTicks lockout, so it
		// always works.
		if (rawKeyCode == Canvas.KEY_POUND) {
			soundOn = !soundOn;
			System.out.println("11111111");
			updateMusic();
			System.out.println("end............");
			return;
		}
		if (pauseTicks > 0) {
			return;
		}
		// Digit keys get -1, so they act only through the explicit raw-code checks below.
		lastGameAction = getGameAction(rawKeyCode);
		if (rawKeyCode >= Canvas.KEY_NUM0 && rawKeyCode <= Canvas.KEY_NUM9) {
			lastGameAction = -1;
		}
		if (state == STATE_GAME) {
			// While a dialog shows, any key turns the page; pauseTicks 4 keeps a held key from
			// skipping the next page too.
			if (showingDialog) {
				dialogIndex++;
				if (dialogIndex >= dialogCount) {
					showingDialog = false;
				} else {
					pauseTicks = 4;
				}
				return;
			} else if (rawKeyCode == Canvas.KEY_STAR) {
				nextState = STATE_GAME;
				state = STATE_HELP;
				return;
			} else if (player.dyingTicks != 0) {
				return;
			}
			synchronized (this) {
				// Leaving with soft key 2 keeps the mission for resume; state 7 with nextState
				// STATE_GAME takes the menu branch of the transition and loads the main menu.
				if (rawKeyCode == KEY_SOFTKEY2) {
					resumeAllowed = true;
					nextState = STATE_GAME;
					state = 7;
					return;

				} else if (lastGameAction == LEFT || rawKeyCode == Canvas.KEY_NUM4) {

					player.dx = -6;
					player.dy = 0;
					movingKeyHeld = true;
				} else if (lastGameAction == RIGHT
						|| rawKeyCode == Canvas.KEY_NUM6) {

					player.dx = 6;
					player.dy = 0;
					movingKeyHeld = true;
				} else if (lastGameAction == UP
						|| rawKeyCode == Canvas.KEY_NUM2) {

					player.dx = 0;
					player.dy = -6;
					movingKeyHeld = true;
				} else if (lastGameAction == DOWN
						|| rawKeyCode == Canvas.KEY_NUM5) {
					player.dx = 0;
					player.dy = 6;
					movingKeyHeld = true;
				} else if (lastGameAction == FIRE || rawKeyCode == Canvas.KEY_NUM0) {
					// A fire press queues six bullets, fired one per frame by updateFire.
					fireMode = 1;
					bulletsQueued = 6;
				} else if (lastGameAction == Canvas.KEY_NUM8 || rawKeyCode == Canvas.KEY_NUM8) {
					// fireMode 3 launches three guided missiles and fireMode 2 four spread shots;
					// missileChoice from the select screen decides which. missileCooldown is reset
					// by every press of 8, whether or not anything fires.
					if (player.missiles > 0 && missileCooldown == 0) {
						if (missileChoice == 0) {
							fireMode = 3;
						} else {
							fireMode = 2;
						}
					}
					missileCooldown = 3;
				}
			}
		} else if (state == 99) {
			// In the pause menu any direction flips the row and any other key picks it: row 0
			// starts over on the select screen, row 1 reloads the game with resumeAllowed still
			// set, so the mission continues where it stopped.
			if (lastGameAction == UP || lastGameAction == DOWN
					|| lastGameAction == LEFT || lastGameAction == RIGHT) {
				menuIndex = 1 - menuIndex;
			} else {
				if (menuIndex == 0) {
					pauseTicks = 4;
					resumeAllowed = false;
					state = STATE_SELECT;
				} else {
					player.dx = 0;
					player.dy = 0;
					nextState = STATE_SELECT;
					state = 7;
				}
			}
		} else if (state == STATE_MAIN_MENU) {
			// Soft key 2 on the main menu exits. Down and up wrap over the three rows, with
			// (menuSelection + 2) % 3 stepping up.
			if (rawKeyCode == KEY_SOFTKEY2) {
				midlet.notifyDestroyed();
			} else if (lastGameAction == DOWN) {
				menuSelection = (menuSelection + 1) % 3;
			} else if (lastGameAction == UP) {
				menuSelection = (menuSelection + 2) % 3;
			} else if (rawKeyCode >= Canvas.KEY_NUM1
					&& rawKeyCode <= Canvas.KEY_NUM3) {
				// Keys 1 to 3 pick a row directly, then the recursive call with the fire key
				// activates it through the branches below.
				menuSelection = rawKeyCode - Canvas.KEY_NUM0 - 1;

				keyPressed(getKeyCode(FIRE));
			} else if (menuSelection == 0) {
				// The first row opens the pause menu when a mission was left with soft key 2, and
				// the select screen otherwise.
				if (resumeAllowed) {
					menuIndex = 0;
					state = 99;
				} else {
					pauseTicks = 4;
					state = STATE_SELECT;
				}
			} else if (menuSelection == 1) {
				nextState = STATE_MAIN_MENU;
				state = STATE_HIGHSCORE;
			} else if (menuSelection == 2) {
				// Tutorial entry: a fresh run with fuel drain off and new pools. updateTutorial
				// loads the game images on its first frame, since flashImage is null after the
				// menu.
				resumeAllowed = false;
				resetNewGame();
				nextState = STATE_MAIN_MENU;
				invulnerable = true;
				carrierVisible = false;
				allocateObjects();
				pauseTicks = 3;
				state = STATE_TUTORIAL;
				frameCounter = 0;
			}
		} else if (state == STATE_SELECT) {
			// On the select screen any direction flips between the two choices; any other key
			// stores the choice for the missile style, resets the run and goes through state 7,
			// which loads mission 1 and starts play.
			if (lastGameAction == UP || lastGameAction == DOWN
					|| lastGameAction == LEFT || lastGameAction == RIGHT) {
				menuSelection = 1 - menuSelection;
			} else {
				missileChoice = menuSelection;
				resetNewGame();
				nextState = STATE_SELECT;
				resumeAllowed = false;
				state = 7;
			}
		} else if (state == 10) {
			// In name entry '0' jumps straight to the confirm button; left and right move between
			// the three initials and confirm.
			if (rawKeyCode == Canvas.KEY_NUM0) {
				initialsCursor = 3;
			}
			if (lastGameAction == LEFT) {
				if (initialsCursor > 0) {
					initialsCursor--;
				}
			} else if (lastGameAction == RIGHT) {
				if (initialsCursor < 3) {
					initialsCursor++;
				}
			} else if (initialsCursor < 3) {
				// Up and down cycle the letter within indexes 0 to 35, wrapping at both ends.
				if (lastGameAction == UP) {
					initialIndices[initialsCursor]--;
					if (initialIndices[initialsCursor] < 0) {
						initialIndices[initialsCursor] = 35;
					}
				} else if (lastGameAction == DOWN) {
					initialIndices[initialsCursor]++;
					if (initialIndices[initialsCursor] >= 36) {
						initialIndices[initialsCursor] = 0;
					}
				}
			} else {
				// Confirming stores the score and initials in the row freed by the shift below,
				// saves the table and shows it with the new row highlighted.
				highScores[highScoreRank - 1] = player.score;
				highScoreNames[highScoreRank - 1][0] = ALPHABET[initialIndices[0]];
				highScoreNames[highScoreRank - 1][1] = ALPHABET[initialIndices[1]];
				highScoreNames[highScoreRank - 1][2] = ALPHABET[initialIndices[2]];
				saveHighScores();
				state = STATE_HIGHSCORE;
				pauseTicks = 4;
			}
		} else if (state == STATE_HIGHSCORE) {
			// Opened from the menu, the table returns straight to it. After a game it frees the
			// game images, loads the menu and passes through state 7, which loads the menu again
			// and shows it.
			if (nextState == STATE_MAIN_MENU) {
				state = STATE_MAIN_MENU;
			} else {
				releaseGameImages();
				loadMenu(true);
				nextState = STATE_HIGHSCORE;
				resumeAllowed = false;
				state = 7;
			}
		} else if (state == STATE_HELP) {
			// Help returns to whichever screen set nextState before opening it.
			state = nextState;
		} else if (state == STATE_TUTORIAL) {
			// A key skips to the next tutorial page, and after the last page moves on to the
			// credits.
			synchronized (this) {
				if (tutorialStep < 10) {
					tutorialStep++;
					pauseTicks = 4;
					frameCounter = 0;
				} else {
					state = 6;
					tutorialStep = 0;
					frameCounter = 0;
					pauseTicks = 4;
				}
			}
		} else if (state == 6) {
			// A key turns the credits page, and after page 3 returns to the main menu.
			if (creditPage < 3) {
				creditPage++;
				pauseTicks = 4;
				frameCounter = 0;
			} else {
				creditPage = 1;
				state = STATE_MAIN_MENU;
				pauseTicks = 4;
			}
		} else if (state == STATE_RESULTS || state == STATE_GAME_OVER) {
			if (state == STATE_RESULTS) {
				// Leaving the results screen adds the same fuel, missile and kill bonuses that
				// drawStatus shows; killCount × 100 / totalEnemies × 10 is the percentage times
				// 10.
				player.score += player.fuel * 10 + player.missiles * 50
						+ killCount * 100 / totalEnemies * 10;
			}

			// The high-score check runs only after the final mission or a game over; after
			// missions 1 and 2 the next mission loads with score and missiles carried over, while
			// fuel refills to 100 in loadGame.
			if ((missionStage == 3 && state == STATE_RESULTS)
					|| state == STATE_GAME_OVER) {
				if (player.score > highScores[4]) {
					int leftToCheck;
					// Walks up from the bottom while the score beats each row. With table 500,
					// 400, 300, 200, 100 and score 350 it stops at row 1 (400), so rank is 3. A
					// score that beats every row ends at -1 for rank 1, and a tie with the last
					// row does not enter at all.
					for (leftToCheck = 4; leftToCheck >= 0; leftToCheck--) {
						if (player.score > highScores[leftToCheck]) {
							continue;
						}
						break;
					}
					highScoreRank = leftToCheck + 2;
					// Rows from the new rank down move one place lower and the old fifth row drops
					// off; for rank 3, rows 3 and 2 move to 4 and 3.
					for (int i = 3; i >= highScoreRank - 1; i--) {
						highScores[i + 1] = highScores[i];
						highScoreNames[i + 1][0] = highScoreNames[i][0];
						highScoreNames[i + 1][1] = highScoreNames[i][1];
						highScoreNames[i + 1][2] = highScoreNames[i][2];
					}
					state = 10;
					return;
				} else {
					// A score that makes no row goes back to the main menu through the state 7
					// transition.
					nextState = STATE_GAME_OVER;
					resumeAllowed = false;
					state = 7;
				}
			} else {
				missionStage++;
				resumeAllowed = false;
				nextState = STATE_SELECT;
				state = 7;
			}
		}
	}

	/**
	 * Advances the mission script by one frame. It waits for the countdown, then runs the current
	 * step's spawns by frame number; missionStage % 3 maps missions 1, 2 and 3 to cases 1, 2 and
	 * 0.
	 */
	private void updateScript() {
		frameCounter++;
		if (scriptStep == 0) {
			if (countdown > 0) {
				return;
			}
			// Starting at frame 1 lets the first step spawn in this same call.
			scriptStep = 1;
			frameCounter = 1;
		}
		switch (missionStage % 3) {
		// Mission 3's script: fighter waves, three boss steps and a final boss.
		case 0:
			if (scriptStep == 1) {
				if (frameCounter == 1) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 8) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 25) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 42) {
					// Most steps end at a fixed frame whatever is still on screen, and the enemies
					// left over keep flying into the next step.
					advanceScript();
				}
			} else if (scriptStep == 2) {
				if (frameCounter == 1) {
					spawnEnemy(2, 47, -spriteSizes[2][1], 16, 24, 2);
				} else if (frameCounter == 21) {
					spawnEnemy(0, 40, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 59, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 22) {
					spawnEnemy(0, 52, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 47, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(0, 64, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 35, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(0, 76, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 23, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 41) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 42) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 43) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 44) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 45) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 46) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 47) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 48) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 60) {
					advanceScript();
				}
			} else if (scriptStep == 3) {
				if (frameCounter == 1) {
					spawnEnemy(0, 120, 82, 8, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(0, 120, 97, 8, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(0, 120, 112, 8, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 2);
				} else if (frameCounter == 19) {
					spawnEnemy(0, -spriteSizes[0][0], 82, 7, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(0, -spriteSizes[0][0], 97, 7, 1, 0);
				} else if (frameCounter == 21) {
					spawnEnemy(0, -spriteSizes[0][0], 112, 7, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 25) {
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 38) {
					advanceScript();
				}
			} else if (scriptStep == 4) {
				if (frameCounter == 1) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 19) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 21) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 22) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 36) {
					spawnEnemy(3, 34, -spriteSizes[3][1], 99, 6, 3);
				} else if (frameCounter == 46) {
					spawnEnemy(3, 72, -spriteSizes[3][1], 99, 6, 2);
				} else if (frameCounter == 65) {
					advanceScript();
				}
			} else if (scriptStep == 5) {
				// Boss step: after frame 13 it ends only once both tracked enemies are no longer
				// live, and frame 60 jumps back to 15 so the fighter waves at 16 to 41 repeat
				// until then. A spawn that failed returns -1, which counts as gone.
				if (frameCounter == 1) {
					enemyGroupA = spawnEnemy(5, 23, -spriteSizes[5][1], 15, 40,
							1);
				} else if (frameCounter == 13) {
					enemyGroupB = spawnEnemy(2, 67, -spriteSizes[2][1], 16, 27,
							2);
				} else if (frameCounter == 16) {
					spawnEnemy(0, 120, 73, 17, 1, 0);
				} else if (frameCounter == 17) {
					spawnEnemy(0, 120, 83, 17, 1, 0);
				} else if (frameCounter == 18) {
					spawnEnemy(0, 120, 93, 17, 1, 0);
				} else if (frameCounter == 36) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 37) {
					spawnEnemy(1, 93, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 38) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 39) {
					spawnEnemy(1, 93, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 40) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 41) {
					spawnEnemy(1, 93, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 60) {
					frameCounter = 15;
				}
				if (frameCounter > 13
						&& (enemyGroupA < 0 || enemies[enemyGroupA].state != 1)
						&& (enemyGroupB < 0 || enemies[enemyGroupB].state != 1)) {
					advanceScript();
				}
			} else if (scriptStep == 6) {
				if (frameCounter == 1) {
					spawnEnemy(3, 72, -spriteSizes[3][1], 99, 6, 2);
				} else if (frameCounter == 10) {
					spawnEnemy(3, 32, -spriteSizes[3][1], 99, 6, 3);
				} else if (frameCounter == 31) {
					advanceScript();
				}
			} else if (scriptStep == 7) {
				if (frameCounter == 1) {
					enemyGroupA = spawnEnemy(5, 57, -spriteSizes[5][1], 15, 40,
							1);
				} else if (frameCounter == 13) {
					enemyGroupB = spawnEnemy(2, 28, -spriteSizes[2][1], 16, 27,
							2);
				} else if (frameCounter == 16) {
					spawnEnemy(0, -spriteSizes[0][0], 73, 18, 1, 0);
				} else if (frameCounter == 17) {
					spawnEnemy(0, -spriteSizes[0][0], 83, 18, 1, 0);
				} else if (frameCounter == 18) {
					spawnEnemy(0, -spriteSizes[0][0], 93, 18, 1, 0);
				} else if (frameCounter == 36) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 37) {
					spawnEnemy(1, 93, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 38) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 39) {
					spawnEnemy(1, 93, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 40) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 41) {
					spawnEnemy(1, 93, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 60) {
					frameCounter = 15;
				}
				if (frameCounter > 13
						&& (enemyGroupA < 0 || enemies[enemyGroupA].state != 1)
						&& (enemyGroupB < 0 || enemies[enemyGroupB].state != 1)) {
					advanceScript();
				}
			} else if (scriptStep == 8) {
				if (frameCounter == 1) {
					spawnEnemy(3, 55, -spriteSizes[3][1], 99, 6, 2);
				} else if (frameCounter == 9) {
					spawnEnemy(3, 55, -spriteSizes[3][1], 99, 6, 3);
				} else if (frameCounter == 31) {
					advanceScript();
				}
			} else if (scriptStep == 9) {
				if (frameCounter == 1) {
					enemyGroupA = spawnEnemy(2, 18, -spriteSizes[2][1], 16, 40,
							3);
				} else if (frameCounter == 5) {
					enemyGroupB = spawnEnemy(2, 77, -spriteSizes[2][1], 16, 40,
							3);
				} else if (frameCounter == 18) {
					spawnEnemy(0, -spriteSizes[0][0], 73, 18, 1, 0);
				} else if (frameCounter == 19) {
					spawnEnemy(0, -spriteSizes[0][0], 83, 18, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(0, -spriteSizes[0][0], 93, 18, 1, 0);
				} else if (frameCounter == 30) {
					spawnEnemy(0, 120, 73, 17, 1, 0);
				} else if (frameCounter == 31) {
					spawnEnemy(0, 120, 83, 17, 1, 0);
				} else if (frameCounter == 32) {
					spawnEnemy(0, 120, 93, 17, 1, 0);
				} else if (frameCounter == 46) {
					spawnEnemy(1, -2, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 47) {
					spawnEnemy(1, 118, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 48) {
					spawnEnemy(1, -2, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 49) {
					spawnEnemy(1, 118, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 50) {
					spawnEnemy(1, -2, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 61) {
					spawnEnemy(1, 118, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 73) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 74) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 75) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 76) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 77) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 78) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 95) {
					frameCounter = 17;
				}
				// Here the end check starts after frame 6, and frame 95 jumps back to 17 so the
				// side and top waves repeat.
				if (frameCounter > 6
						&& (enemyGroupA < 0 || enemies[enemyGroupA].state != 1)
						&& (enemyGroupB < 0 || enemies[enemyGroupB].state != 1)) {
					advanceScript();
				}
			} else if (scriptStep == 10) {
				if (frameCounter == 11) {
					// Final boss with 190 health, spawned at frame 11.
					enemyGroupA = spawnEnemy(6, 13,
							-spriteSizes[6][1], 19, 190, 0);
				} else if (frameCounter == 20) {
					// These volleys read the boss slot directly at fixed offsets from its corner,
					// so they depend on enemyGroupA holding the slot spawned at frame 11.
					spawnEnemyBullet(0, enemies[enemyGroupA].x + 96,
							enemies[enemyGroupA].y + 58, -6, 6, 2);
					spawnEnemyBullet(0, enemies[enemyGroupA].x + 96,
							enemies[enemyGroupA].y + 58, 0, 10, 2);
					spawnEnemyBullet(0, enemies[enemyGroupA].x + 96,
							enemies[enemyGroupA].y + 58, 6, 6, 2);
				} else if (frameCounter == 25) {
					spawnEnemyBullet(0, enemies[enemyGroupA].x + 6,
							enemies[enemyGroupA].y + 58, -6, 6, 2);
					spawnEnemyBullet(0, enemies[enemyGroupA].x + 6,
							enemies[enemyGroupA].y + 58, 0, 10, 2);
					spawnEnemyBullet(0, enemies[enemyGroupA].x + 6,
							enemies[enemyGroupA].y + 58, 6, 6, 2);
				} else if (frameCounter == 32) {
					spawnEnemyBullet(1, enemies[enemyGroupA].x + 7,
							enemies[enemyGroupA].y + 58, 0, 10, 6);
					spawnEnemyBullet(1, enemies[enemyGroupA].x + 48,
							enemies[enemyGroupA].y + 63, 0, 10, 6);
					spawnEnemyBullet(1, enemies[enemyGroupA].x + 76,
							enemies[enemyGroupA].y + 58, 0, 10, 6);
				} else if (frameCounter == 41) {
					spawnEnemyBullet(2, enemies[enemyGroupA].x + 6,
							enemies[enemyGroupA].y + 58, 6, 7, 6);
					spawnEnemyBullet(2, enemies[enemyGroupA].x + 96,
							enemies[enemyGroupA].y + 58, 6, 7, 6);
					spawnEnemyBullet(3, enemies[enemyGroupA].x + 6,
							enemies[enemyGroupA].y + 58, -6, 7, 6);
					spawnEnemyBullet(3, enemies[enemyGroupA].x + 96,
							enemies[enemyGroupA].y + 58, -6, 7, 6);
				} else if (frameCounter == 43) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 44) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 45) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 46) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 47) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 48) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 65) {
					spawnEnemy(0, 30, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 69, -spriteSizes[0][1], 11, 1, 0);
					spawnPickup(1, 54, -15, 0, 3);
				} else if (frameCounter == 66) {
					spawnEnemy(0, 42, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 57, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 67) {
					spawnEnemy(0, 54, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 45, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 80) {
					spawnEnemy(0, 120, 73, 17, 1, 0);
					spawnEnemy(0, -spriteSizes[0][0], 73, 18, 1, 0);
				} else if (frameCounter == 81) {
					spawnEnemy(0, 120, 83, 17, 1, 0);
					spawnEnemy(0, -spriteSizes[0][0], 83, 18, 1, 0);
					spawnPickup(1, 54, -15, 0, 3);
				} else if (frameCounter == 82) {
					spawnEnemy(0, 120, 93, 17, 1, 0);
					spawnEnemy(0, -spriteSizes[0][0], 93, 18, 1, 0);
				} else if (frameCounter == 96) {
					spawnEnemy(1, -2, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 97) {
					spawnEnemy(1, 118, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 98) {
					spawnEnemy(1, -2, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 99) {
					spawnEnemy(1, 118, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 100) {
					spawnEnemy(1, -2, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 101) {
					spawnEnemy(1, 118, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 118) {
					spawnPickup(1, 54, -15, 0, 3);
					// Frame 118 jumps back to 19, so the volleys and waves from frame 20 onward
					// repeat until the boss dies or leaves, which clears the screen with
					// finishScript and ends the step.
					frameCounter = 19;
				}
				if (frameCounter > 11
						&& (enemyGroupA < 0 || enemies[enemyGroupA].state != 1)) {
					finishScript();
					advanceScript();
				}
			} else if (scriptStep == 11) {
				// Closing sequence: fuel drain stops and seven explosions play over frames 1 to 3
				// at fixed spots.
				if (frameCounter == 1) {
					invulnerable = true;

					spawnExplosion(22, 41);
					spawnExplosion(52, 36);
					spawnExplosion(66, 57);
				} else if (frameCounter == 2) {
					spawnExplosion(2, 36);
					spawnExplosion(74, 12);
					spawnExplosion(91, 43);
				} else if (frameCounter == 3) {
					spawnExplosion(56, 35);
				}

				else if (frameCounter == 13) {
					// Each setting of showingDialog freezes updateScript until that page closes,
					// so frame 14 runs only after page 1 ends and frame 15 only after page 2;
					// pauseTicks 12 keeps a key from closing a page at once.
					showingDialog = true;
					pauseTicks = 12;
				} else if (frameCounter == 14) {
					showingDialog = true;
					pauseTicks = 12;
				}
				// The results screen follows the last dialog page, with the music mode set to "c",
				// which counts as music off.
				if (frameCounter == 15) {
					pauseTicks = 4;
					state = STATE_RESULTS;
					setBackgroundMusic("c");
				}
			}

			break;
		// Mission 1's script: three fighter steps, then the boss step and the closing sequence.
		case 1:
			if (scriptStep == 1) {
				if (frameCounter == 1) {
					spawnEnemy(0, 3, -spriteSizes[0][1], 0, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(0, 23, -spriteSizes[0][1], 0, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(0, 43, -spriteSizes[0][1], 0, 1, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(0, 63, -spriteSizes[0][1], 0, 1, 0);
				} else if (frameCounter == 18) {
					spawnEnemy(0, 37, -spriteSizes[0][1], 1, 1, 0);
				} else if (frameCounter == 19) {
					spawnEnemy(0, 57, -spriteSizes[0][1], 1, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(0, 77, -spriteSizes[0][1], 1, 1, 0);
				} else if (frameCounter == 21) {
					spawnEnemy(0, 97, -spriteSizes[0][1], 1, 1, 2);
				} else if (frameCounter == 34) {
					spawnEnemy(0, 77, -spriteSizes[0][1], 2, 1, 0);
				} else if (frameCounter == 35) {
					spawnEnemy(0, 97, -spriteSizes[0][1], 2, 1, 0);
					spawnEnemy(0, 57, -spriteSizes[0][1], 2, 1, 0);
				} else if (frameCounter == 36) {
					spawnEnemy(0, 37, -spriteSizes[0][1], 2, 1, 0);
				} else if (frameCounter == 47) {
					spawnEnemy(0, 23, -spriteSizes[0][1], 2, 1, 0);
				} else if (frameCounter == 48) {
					spawnEnemy(0, 3, -spriteSizes[0][1], 2, 1, 0);
					spawnEnemy(0, 43, -spriteSizes[0][1], 2, 1, 0);
				} else if (frameCounter == 49) {
					spawnEnemy(0, 63, -spriteSizes[0][1], 2, 1, 0);
				} else if (frameCounter == 58) {
					advanceScript();
				}
			} else if (scriptStep == 2) {
				if (frameCounter == 1) {
					spawnEnemy(1, 12, -spriteSizes[1][1], 3, 1, 0);
					spawnEnemy(1, 93, -spriteSizes[1][1], 4, 1, 0);
				} else if (frameCounter == 10) {
					spawnEnemy(1, 33, -spriteSizes[1][1], 5, 1, 0);
					spawnEnemy(1, 77, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 17) {
					spawnEnemy(1, 12, -spriteSizes[1][1], 3, 1, 0);
					spawnEnemy(1, 93, -spriteSizes[1][1], 4, 1, 0);
				} else if (frameCounter == 26) {
					spawnEnemy(1, 33, -spriteSizes[1][1], 5, 1, 0);
					spawnEnemy(1, 77, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 40) {
					spawnEnemy(3, 51, -spriteSizes[3][1], 99, 6, 3);
				} else if (frameCounter == 62) {
					advanceScript();
				}
			} else if (scriptStep == 3) {
				if (frameCounter == 1) {
					spawnEnemy(0, -spriteSizes[0][0], 82, 7, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(0, -spriteSizes[0][0], 97, 7, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(1, 67, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(1, 80, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 19) {
					spawnEnemy(0, 120, 82, 8, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(0, 120, 97, 8, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(1, 17, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(1, 30, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 36) {
					spawnEnemy(0, 3, -spriteSizes[0][1], 0, 1, 0);
				} else if (frameCounter == 37) {
					spawnEnemy(0, 23, -spriteSizes[0][1], 0, 1, 0);
					spawnEnemy(1, 12, -spriteSizes[1][1], 3, 1, 0);
					spawnEnemy(1, 26, -spriteSizes[1][1], 3, 1, 0);
				} else if (frameCounter == 48) {
					spawnEnemy(0, 97, -spriteSizes[0][1], 1, 1, 2);
				} else if (frameCounter == 49) {
					spawnEnemy(0, 77, -spriteSizes[0][1], 1, 1, 0);
					spawnEnemy(1, 93, -spriteSizes[1][1], 4, 1, 0);
					spawnEnemy(1, 79, -spriteSizes[1][1], 4, 1, 0);
				} else if (frameCounter == 67) {
					advanceScript();
				}
			} else if (scriptStep == 4) {
				if (frameCounter == 1) {
					// The mission-1 boss enters from the right with 120 health and drops a missile
					// pickup; the step ends once it is no longer live, whether destroyed or flown
					// off screen.
					enemyGroupA = spawnEnemy(4, 120, 26, 9, 120, 1);
				} else if (frameCounter > 1
						&& (enemyGroupA < 0 || enemies[enemyGroupA].state != 1)) {
					finishScript();
					advanceScript();
				}
			} else if (scriptStep == 5) {
				if (frameCounter == 1) {
					invulnerable = true;
					spawnExplosion(22, 41);
					spawnExplosion(52, 36);
					spawnExplosion(66, 57);
				} else if (frameCounter == 2) {
					spawnExplosion(2, 36);
					spawnExplosion(74, 12);
					spawnExplosion(91, 43);
				} else if (frameCounter == 3) {
					spawnExplosion(56, 35);
				} else if (frameCounter == 24) {
					showingDialog = true;
					pauseTicks = 12;
				}
				if (frameCounter == 25) {
					pauseTicks = 4;
					state = STATE_RESULTS;
					setBackgroundMusic("c");
				}
			}
			break;
		// Mission 2's script: five wave steps, then two 90-health bosses and the closing sequence.
		case 2:
			if (scriptStep == 1) {
				if (frameCounter == 1) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 8) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 25) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 2);
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 39) {
					advanceScript();
				}
			} else if (scriptStep == 2) {
				if (frameCounter == 1) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 12, 1, 0);
				} else if (frameCounter == 8) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 13, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(2, 47, -spriteSizes[2][1], 14, 12, 2);
				} else if (frameCounter == 37) {
					spawnEnemy(2, 77, -spriteSizes[2][1], 14, 12, 0);
				} else if (frameCounter == 69) {
					spawnEnemy(3, 34, -spriteSizes[3][1], 99, 6, 2);
				} else if (frameCounter == 74) {
					spawnEnemy(3, 73, -spriteSizes[3][1], 99, 6, 1);
				} else if (frameCounter == 96) {
					advanceScript();
				}
			} else if (scriptStep == 3) {
				if (frameCounter == 1) {
					spawnEnemy(0, 120, 82, 8, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(0, 120, 97, 8, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(0, 120, 112, 8, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 2);
				} else if (frameCounter == 19) {
					spawnEnemy(0, -spriteSizes[0][0], 82, 7, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(0, -spriteSizes[0][0], 97, 7, 1, 0);
				} else if (frameCounter == 21) {
					spawnEnemy(0, -spriteSizes[0][0], 112, 7, 1, 0);
				} else if (frameCounter == 23) {
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 25) {
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 36) {
					advanceScript();
				}
			} else if (scriptStep == 4) {
				if (frameCounter == 1) {
					spawnEnemy(2, 65, -spriteSizes[2][1], 14, 12, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 8) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 9) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 10) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 11) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(2, 65, -spriteSizes[2][1], 14, 12, 2);
				} else if (frameCounter == 27) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 28) {
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 29) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 30) {
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 31) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 0);
				} else if (frameCounter == 32) {
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 55) {
					advanceScript();
				}
			} else if (scriptStep == 5) {
				if (frameCounter == 1) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 2) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 3) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 4) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 5) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 6) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 7) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 8) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 2);
				} else if (frameCounter == 23) {
					spawnEnemy(0, 50, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 49, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 24) {
					spawnEnemy(0, 62, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 37, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 25) {
					spawnEnemy(0, 74, -spriteSizes[0][1], 10, 1, 0);
					spawnEnemy(0, 25, -spriteSizes[0][1], 11, 1, 0);
				} else if (frameCounter == 39) {
					spawnEnemy(3, 34, -spriteSizes[3][1], 99, 6, 2);
				} else if (frameCounter == 44) {
					spawnEnemy(3, 73, -spriteSizes[3][1], 99, 6, 1);
				} else if (frameCounter == 66) {
					advanceScript();
				}
			} else if (scriptStep == 6) {
				if (frameCounter == 1) {
					enemyGroupA = spawnEnemy(5, 23, -spriteSizes[5][1], 15, 90,
							1);
				} else if (frameCounter == 11) {
					enemyGroupB = spawnEnemy(5, 57, -spriteSizes[5][1], 15, 90,
							1);
				}

				if (frameCounter == 13) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 14) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 15) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 16) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 17) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 18) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 19) {
					spawnEnemy(1, 13, -spriteSizes[1][1], 5, 1, 0);
				} else if (frameCounter == 20) {
					spawnEnemy(1, 97, -spriteSizes[1][1], 6, 1, 0);
				} else if (frameCounter == 40) {
					// Frame 40 jumps back to 11 so the fighter stream at 13 to 20 repeats while
					// either boss lives.
					frameCounter = 11;
				}
				if (frameCounter > 11
						&& (enemyGroupA < 0 || enemies[enemyGroupA].state != 1)
						&& (enemyGroupB < 0 || enemies[enemyGroupB].state != 1)) {
					finishScript();
					advanceScript();
				}
			} else if (scriptStep == 7) {
				if (frameCounter == 1) {
					invulnerable = true;
					spawnExplosion(22, 41);
					spawnExplosion(52, 36);
					spawnExplosion(66, 57);
				} else if (frameCounter == 2) {
					spawnExplosion(2, 36);
					spawnExplosion(74, 12);
					spawnExplosion(91, 43);
				} else if (frameCounter == 3) {
					spawnExplosion(56, 35);
				} else if (frameCounter == 24) {
					showingDialog = true;
					pauseTicks = 12;
				}
				if (frameCounter == 25) {
					pauseTicks = 4;
					state = STATE_RESULTS;
					setBackgroundMusic("c");
				}
			}
			break;
		}
	}

	/**
	 * Slot indexes of the enemies a boss step waits on; -1 when their spawn failed, which the end
	 * checks treat as already gone.
	 */
	int enemyGroupA;

	int enemyGroupB;

	/**
	 * Resets the frame count to 0 because updateScript increments it first, so the new step's
	 * frame-1 spawns run on the next call.
	 */
	private void advanceScript() {
		frameCounter = 0;
		scriptStep++;
	}
	
	/**
	 * Frame-timing values of the run loop: the computed sleep, when the current frame's work
	 * ended, and when the next frame should start.
	 */
	long sleepMillis;
	long frameStart;
	long nextFrameTime;
	/**
	 * Game action of the last key press, or -1 for digit keys; keyPressed compares it against the
	 * direction and fire actions.
	 */
	private int lastGameAction;
}
