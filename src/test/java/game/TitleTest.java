/*
 * Drives the title screens of the running MIDlet with real presses, each held 250 ms across the
 * runner's own frames. It checks the menu, settings, help, hall of fame, about, key mapping and
 * the WineBar score record. The MIDlet starts once for the class, and after each test SOFT_RIGHT
 * returns to the main menu if needed, so every test begins in MODE_MAIN. The record test saves the
 * scores and hideContinue first and puts them back at the end.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title screens, played through the running MIDlet's keys, and their rules. */
public class TitleTest
{
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		start();
	}

	@After
	public void backToTheMenu() throws Exception
	{
		// Some tests freeze the runner by setting fading; clearing it lets presses work again
		// before the return to the menu.
		MainCanvas.fading = false;
		if (GameScreen.mode != GameScreen.MODE_MAIN) {
			press(SOFT_RIGHT);
		}
		assertEquals(GameScreen.MODE_MAIN, GameScreen.mode);
	}

	static byte[] wineBar() throws Exception
	{
		// Reads record 1 directly from RMS, so the saved bytes are checked without going through
		// GameScreen; false means the store is not created if it is missing.
		RecordStore store = RecordStore.openRecordStore("WineBar", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void startShowsTheIntroThenTheTitleMenuWithTrackZero() throws Exception
	{
		assertEquals(0, ((Byte) get(MainCanvas.class, "introPhase")).intValue());
		assertEquals(GameScreen.MODE_MAIN, GameScreen.mode);
		// By the time the menu shows, sprite definition 24 is loaded and track 0 holds MIDI data.
		assertNotNull(Sprite.spriteDefs[24]);
		byte[] track = ((byte[][]) get(MainCanvas.class, "midiData"))[0];
		assertEquals("MThd", new String(track, 0, 4));
	}

	@Test
	public void menuSlidesBothWaysAndHidesContinueWithoutAGame() throws Exception
	{
		menuTo(1);
		// With 继续 hidden, hideContinue is 1 and the shown item is menuItems[menuIndex + 1]. RIGHT
		// from index 1 scrolls to 设置.
		assertEquals(1, GameScreen.hideContinue);
		press(RIGHT);
		assertEquals(1, title().scrollDown);
		assertEquals("设置", GameScreen.menuItems[title().menuIndex + GameScreen.hideContinue]);
		press(LEFT);
		press(LEFT);
		// six items without 继续: left from the first wraps to 退出
		assertEquals(5, title().menuIndex);
		assertEquals(0, title().scrollDown);
		assertEquals("退出", GameScreen.menuItems[title().menuIndex + GameScreen.hideContinue]);
		assertEquals(0, ((Byte) get(title(), "transitionFrames")).intValue());
	}

	@Test
	public void settingsTurnMusicOffAndOnSaveItAndTheSecretSequenceTogglesTheCheat() throws Exception
	{
		menuTo(2);
		press(SELECT);
		assertEquals(GameScreen.MODE_SETTINGS, GameScreen.mode);
		press(SOFT_LEFT);
		assertEquals(0, GameScreen.soundOn);
		boolean cheat = MainCanvas.cheatEnabled;
		for (int key : new int[] { '9', '7', '5', '5' }) {
			press(key);
		}
		assertEquals(!cheat, MainCanvas.cheatEnabled);
		// Settings: SOFT_LEFT turns the sound off and 9, 7, 5, 5 flips the cheat. Leaving saves
		// soundOn as byte 76 of WineBar, 0 here and the restored level on the second pass.
		Thread.sleep(1000);
		press(SOFT_RIGHT);
		assertEquals(GameScreen.MODE_MAIN, GameScreen.mode);
		assertEquals(0, wineBar()[76]);

		menuTo(2);
		press(SELECT);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		assertTrue(GameScreen.soundOn > 0);
		assertEquals(GameScreen.soundOn, wineBar()[76]);
	}

	@Test
	public void helpWrapsTheTextAndScrolls() throws Exception
	{
		menuTo(3);
		press(SELECT);
		assertEquals(GameScreen.MODE_HELP, GameScreen.mode);
		StringBuffer joined = new StringBuffer();
		Font font = Font.getDefaultFont();
		for (int i = 0; i < GameScreen.helpLines.size(); i++) {
			String line = (String) GameScreen.helpLines.elementAt(i);
			// Every wrapped line must be narrower than 155 pixels in the default font.
			assertTrue(line, font.stringWidth(line) < 155);
			joined.append(line);
		}
		// no character is lost: only the newlines are dropped
		assertEquals(GameScreen.helpText.replace("\n", ""), joined.toString());
		// Two DOWN presses scroll to 2 and one UP brings it back to 1.
		press(DOWN);
		press(DOWN);
		assertEquals(2, GameScreen.helpScroll);
		press(UP);
		assertEquals(1, GameScreen.helpScroll);
		press(SOFT_RIGHT);
		assertEquals(GameScreen.MODE_MAIN, GameScreen.mode);
	}

	@Test
	public void hallOfFameShowsEightDefaultRows() throws Exception
	{
		menuTo(4);
		press(SELECT);
		assertEquals(GameScreen.MODE_SCORES, GameScreen.mode);
		// With no scores saved there are eight default rows (AAA, level 1, 100), and no row is
		// selected.
		assertEquals(-1, GameScreen.selectedScore);
		for (int i = 0; i < 8; i++) {
			assertEquals("AAA", GameScreen.playerNames[i]);
			assertEquals(1, GameScreen.levels[i]);
			assertEquals(100, GameScreen.scores[i]);
		}
		// the eighth row is drawn once the list has risen into place
		freeze();
		GameScreen.hallTick = 60;
		Image screen = Image.createImage(176, 208);
		title().paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 31, 51 + 7 * 16 + 2, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void aboutScrollsTheCredits() throws Exception
	{
		menuTo(5);
		press(SELECT);
		assertEquals(GameScreen.MODE_ABOUT, GameScreen.mode);
		int before = GameScreen.aboutScroll;
		Thread.sleep(500);
		// Left free-running for 500 ms, the credits move more than 3 steps.
		assertTrue(GameScreen.aboutScroll > before + 3);
	}

	@Test
	public void keyCodesBecomeTheGameMasksAndPressesLastOneFrame() throws Exception
	{
		// Freezing leaves updateKeys to the test alone. Each key counts as pressed for exactly one
		// update, is held on the next, and sets its bit in keysReleased once released.
		freeze();
		int[][] masks = { { UP, 0x201 }, { DOWN, 0x8002 }, { LEFT, 0x804 }, { RIGHT, 0x2008 }, { SOFT_RIGHT, 0x20 },
				{ '*', 0x40000 } };
		for (int[] pair : masks) {
			canvas.keyPressed(pair[0]);
			MainCanvas.updateKeys();
			assertTrue(MainCanvas.wasPressed(pair[1], true));
			MainCanvas.updateKeys();
			assertFalse(MainCanvas.wasPressed(pair[1], true));
			assertTrue(MainCanvas.isHeld(pair[1], true));
			canvas.keyReleased(pair[0]);
			MainCanvas.updateKeys();
			assertFalse(MainCanvas.isHeld(pair[1], true));
			assertTrue((MainCanvas.keysReleased & pair[1]) != 0);
		}
		// SOFT_LEFT, '5' and SELECT all set a bit of mask 0x101010.
		for (int key : new int[] { SOFT_LEFT, '5', SELECT }) {
			canvas.keyPressed(key);
			MainCanvas.updateKeys();
			assertTrue(MainCanvas.wasPressed(0x101010, true));
			canvas.keyReleased(key);
		}
		// Clears the key state so nothing leaks into later tests.
		MainCanvas.resetKeys();
	}

	@Test
	public void wineBarRecordReadsBackWhatWasSaved() throws Exception
	{
		// The scores array is cloned first because the test rewrites it and deletes the store.
		int[] scores = GameScreen.scores.clone();
		GameScreen.scores[0] = 123456;
		GameScreen.playerNames[0] = "XYZ";
		GameScreen.levels[0] = 7;
		GameScreen.hideContinue = 0;
		GameScreen.saveScores();
		GameScreen.scores[0] = 0;
		GameScreen.playerNames[0] = "";
		GameScreen.hideContinue = 1;
		GameScreen.loadScores();
		assertEquals(123456, GameScreen.scores[0]);
		assertEquals("XYZ", GameScreen.playerNames[0]);
		assertEquals(7, GameScreen.levels[0]);
		assertEquals(0, GameScreen.hideContinue);

		// With the store deleted, loadScores falls back to the defaults of 100 and AAA.
		RecordStore.deleteRecordStore("WineBar");
		GameScreen.loadScores();
		assertEquals(100, GameScreen.scores[0]);
		assertEquals("AAA", GameScreen.playerNames[0]);
		GameScreen.scores = scores;
		GameScreen.hideContinue = 1;
	}
}
