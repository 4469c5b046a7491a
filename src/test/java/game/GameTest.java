/*
 * Plays the running MIDlet through key presses and stepped frames. It covers walking, the day
 * cycle, the shop pages, offers, the arcade round, renovation, game over, the ending, continuing a
 * saved game, pausing and the music. Before each test a new game starts with the runner frozen, so
 * frames advance only when step or hold run them; hold keeps a key down for the given frames and
 * then steps four more. Most tests first clear the day-1 tip with dismissTip, then use openPage
 * and closeShop to move between the bar and the toolbar pages. Statics outlive each test, so
 * values such as cash and the cheat flag are put back where later tests would see them.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The game, played through the running MIDlet's keys and frames. */
public class GameTest
{
	NightclubGame game;

	@Before
	public void newGame() throws Exception
	{
		start();
		game = enterGame(1);
	}

	static long cash()
	{
		// cash is a static long, so reflection hands it back boxed as a Long.
		return (Long) get(NightclubGame.class, "cash");
	}

	static int state()
	{
		// screenState is a byte field; unboxing it lets states compare as plain ints.
		return (Byte) get(NightclubGame.instance, "screenState");
	}

	static Sprite player()
	{
		return (Sprite) get(NightclubGame.instance, "player");
	}

	/** Active sprites of pool 1 with the given set and frame. */
	static int count(int set, int frame)
	{
		int n = 0;
		// Only pool 1 of entityPools is counted. A sprite counts when it is active and matches
		// both the set and the frame key.
		for (Sprite sprite : ((Sprite[][]) get(NightclubGame.class, "entityPools"))[1]) {
			if (sprite.active && sprite.defIndex == set && sprite.frameKey == frame) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void newGameOpensTheBarWithItsCounterAndBartenderAndSavesIt() throws Exception
	{
		assertEquals(1000, cash());
		assertEquals(1, ((Short) get(NightclubGame.class, "dayNumber")).intValue());
		assertEquals(1, count(2, 0));
		assertEquals(1, count(4, 0));
		// A new game starts with cash 1000 on day 1, one sprite each for (2,0) and (4,0), and the
		// player at (80, 560).
		assertEquals(80, player().posX);
		assertEquals(560, player().posY);
		// Starting a game already writes the FLAG record.
		assertNotNull(NightclubGame.readRecord("FLAG", 1));
		// 继续 is offered from now on
		assertEquals(0, NightclubGame.readRecord("WineBar", 1)[75]);
	}

	@Test
	public void walkingIsStoppedByWallsAndClosedDoorsAndTheViewFollows() throws Exception
	{
		// Five frames move the player from 80 to 100, which is 4 pixels a frame. cameraX is then
		// posX - 88, the follow position for a screen 176 pixels wide.
		hold(RIGHT, 5);
		assertEquals(100, player().posX);
		assertEquals(player().posX - 88, TileMap.cameraX);
		// up the corridor to zone 2's closed door
		hold(RIGHT, 2);
		// Sixty frames at 4 pixels would climb 240 pixels from 560, but the closed door stops the
		// player between 400 and 419.
		hold(UP, 60);
		assertTrue(player().posY > 399);
		assertTrue(player().posY < 420);
		// back down and left into the wall of the bar
		hold(DOWN, 5);
		// However long the keys are held, the bar's walls keep the player at x = 16 and y = 400.
		hold(LEFT, 40);
		assertEquals(16, player().posX);
		hold(UP, 40);
		assertEquals(400, player().posY);
	}

	/** Steps the world until the day-1 tip is waiting, then reads and dismisses it. */
	static void dismissTip()
	{
		// The tip is pending by frame 121. The first SOFT_LEFT shows it as a result and the second
		// closes it.
		step(121);
		assertTrue((Boolean) get(NightclubGame.instance, "isMessagePending"));
		hold(SOFT_LEFT, 1);
		assertTrue((Boolean) get(NightclubGame.instance, "isResultShown"));
		hold(SOFT_LEFT, 1);
		assertFalse((Boolean) get(NightclubGame.instance, "isResultShown"));
	}

	@Test
	public void aDayPaysIncomeTenTimesAndWagesOnceAndALossWarns() throws Exception
	{
		dismissTip();
		// totalRequired minus dailyDeficit is the income of one payout, and dailyCost is the wage
		// bill.
		int income = (Integer) get(game, "totalRequired") - (Integer) get(game, "dailyDeficit");
		int wages = (Integer) get(game, "dailyCost");
		assertTrue(wages > 0);
		// A day is 720 frames, so this steps the rest of day 1. Cash then holds ten payouts and
		// one wage bill: with income 20 and wages 30, 1000 + 200 - 30 = 1170.
		step(720 - 121);
		assertEquals(2, ((Short) get(NightclubGame.class, "dayNumber")).intValue());
		assertEquals(1000 + 10 * income - wages, cash());

		// with nobody behind the counter the shortfall outweighs the income: the next day warns
		((Vector) get(NightclubGame.class, "staffRoster")).removeAllElements();
		// The roster change has to reach the balance before the day ends. Clearing both flags lets
		// the new warning be seen as result 4.
		call(game, "recalculateDailyBalance");
		set(game, "isMessagePending", false);
		set(game, "isResultShown", false);
		step(720);
		assertEquals(4, get(game, "resultType"));
		assertTrue((Boolean) get(game, "isMessagePending"));
	}

	/** Opens the shop toolbar and the given page: 0 roster, 1 hire, 2 messages, 3 buy, 4 system. */
	static void openPage(int page)
	{
		// SOFT_LEFT opens the toolbar and LEFT or RIGHT moves menuSelection toward the page.
		// SELECT opens the page, which shows as screenMode 1.
		hold(SOFT_LEFT, 1);
		assertTrue(NightclubGame.instance.isShopOpen);
		while (NightclubGame.instance.menuSelection != page) {
			hold(page < NightclubGame.instance.menuSelection ? LEFT : RIGHT, 1);
		}
		hold(SELECT, 1);
		assertEquals(1, NightclubGame.instance.screenMode);
	}

	/** Back from the page to the toolbar, and back from the toolbar to the bar. */
	static void closeShop()
	{
		// The first SOFT_RIGHT leaves the page and the second leaves the toolbar.
		hold(SOFT_RIGHT, 1);
		hold(SOFT_RIGHT, 1);
		assertFalse(NightclubGame.instance.isShopOpen);
	}

	@Test
	public void dismissedMessagesGoToTheLogAndOpenInFull() throws Exception
	{
		dismissTip();
		// The dismissed tip is logged as entry 1. SELECT on the messages page opens it in detail,
		// and SOFT_RIGHT closes only the detail.
		assertEquals(1, ((int[]) get(game, "messageLog"))[0]);
		openPage(2);
		hold(SELECT, 1);
		assertTrue((Boolean) get(game, "isDetailShown"));
		hold(SOFT_RIGHT, 1);
		assertFalse((Boolean) get(game, "isDetailShown"));
		closeShop();
	}

	@Test
	public void theRosterFiresAndTheHirePageHiresAnotherBartender() throws Exception
	{
		dismissTip();
		openPage(1);
		// SELECT on the hire page adds a second roster member, and after closing there are two
		// (4,0) sprites.
		hold(SELECT, 1);
		assertEquals(2, list("staffRoster").size());
		closeShop();
		assertEquals(2, count(4, 0));

		long before = cash();
		openPage(0);
		// The member is read before SELECT removes it. Firing then costs exactly that member's
		// wage.
		Snapshot fired = (Snapshot) list("staffRoster").elementAt(0);
		hold(SELECT, 1);
		assertEquals(before - fired.wage, cash());
		assertEquals(1, list("staffRoster").size());
		closeShop();
		assertEquals(1, count(4, 0));
	}

	@Test
	public void buyingPlacesTheItemWithASparkleAndReportsItOrFailsWithoutCash() throws Exception
	{
		dismissTip();
		openPage(3);
		long before = cash();
		// The first stage-1 item costs 500 and leaves two items queued.
		hold(SELECT, 1);
		assertEquals(before - 500, cash());
		assertEquals(2, list("shopQueue").size());
		set(NightclubGame.class, "cash", 0L);
		// With cash at 0 the purchase fails and stays flagged until SOFT_RIGHT; cash is then put
		// back for the rest of the test.
		hold(SELECT, 1);
		assertTrue((Boolean) get(game, "isPurchaseFailed"));
		hold(SOFT_RIGHT, 1);
		set(NightclubGame.class, "cash", 1000L);
		closeShop();
		// The bought item swaps sprite (2,0) for (2,1). Forty frames later, result 3 reports the
		// purchase.
		assertEquals(0, count(2, 0));
		assertEquals(1, count(2, 1));
		step(40);
		assertEquals(3, get(game, "resultType"));
		assertTrue((Boolean) get(game, "isMessagePending"));
	}

	@Test
	public void theNextStageComesWhenTheQueueIsBoughtOutAndAClubOpensItsZones() throws Exception
	{
		dismissTip();
		set(NightclubGame.class, "cash", 10000L);
		list("shopQueue").removeAllElements();
		// With an empty queue at stage 2, the buy page moves to stage 3 and queues 25, 31 and 40.
		// Buying the third item opens flags 1 and 2.
		NightclubGame.stage = 2;
		openPage(3);
		assertEquals(3, NightclubGame.stage);
		hold(RIGHT, 1);
		hold(RIGHT, 1);
		assertEquals(40, ((Snapshot) list("shopQueue").elementAt(2)).itemId);
		hold(SELECT, 1);
		byte[] unlocked = (byte[]) get(NightclubGame.class, "unlockFlags");
		assertEquals(1, unlocked[1]);
		assertEquals(1, unlocked[2]);
		closeShop();
		// through zone 2's open door: its music starts
		step(24);
		hold(UP, 60);
		// This time the player climbs past y = 384, beyond where zone 2's closed door stopped them
		// before, and lastTileType becomes 1.
		assertTrue(player().posY < 384);
		assertEquals(1, get(game, "lastTileType"));
	}

	@Test
	public void theSystemPageShowsHelpAndSettingsAndReturnsToTheTitleSaving() throws Exception
	{
		dismissTip();
		openPage(4);
		// On the system page the test expects help as state 8, the bar again as state 1 and
		// settings as state 14. In settings the first SOFT_LEFT turns the sound off.
		hold(DOWN, 1);
		hold(SELECT, 1);
		assertEquals(8, state());
		hold(DOWN, 1);
		hold(SOFT_RIGHT, 1);
		assertEquals(1, state());
		hold(DOWN, 1);
		hold(SELECT, 1);
		assertEquals(14, state());
		hold(SOFT_LEFT, 1);
		assertEquals(0, GameScreen.soundOn);
		hold(SOFT_LEFT, 1);
		hold(SOFT_RIGHT, 1);
		assertEquals(1, state());
		set(NightclubGame.class, "cash", 1234L);
		hold(DOWN, 1);
		hold(SELECT, 1);
		assertFalse(game.isRunning);
		assertEquals(1234 >> 8, NightclubGame.readRecord("FLAG", 1)[3]);
		waitFor(() -> title() != null);
	}

	static int day()
	{
		return (Short) get(NightclubGame.class, "dayNumber");
	}

	/** Steps to the last frame before the next day's rollover. */
	static void toEndOfDay()
	{
		// Frame 719 is the last of a 720-frame day, so the next step rolls the day over.
		while ((Integer) get(NightclubGame.instance, "dayFrames") != 719) {
			step(1);
		}
	}

	/** Empties the shop queue and opens the buy page, which queues the given stage's items. */
	static void queueStage(int stage)
	{
		list("shopQueue").removeAllElements();
		// Opening the buy page with an empty queue advances the stage by one, so the stage is set
		// one below the target.
		NightclubGame.stage = (byte) (stage - 1);
		openPage(3);
		assertEquals(stage, NightclubGame.stage);
	}

	@Test
	public void anAcceptedOfferPaysItsDepositAndIsSettledOnTheNextDay() throws Exception
	{
		dismissTip();
		toEndOfDay();
		step(1);
		assertEquals(2, day());
		int offer = (Integer) get(game, "resultType");
		// At rollover an offer arrives as a result from 5 to 9. The first SOFT_LEFT shows it, and
		// the second accepts it and pays depositAmount.
		assertTrue(offer >= 5 && offer <= 9);
		hold(SOFT_LEFT, 1);
		long before = cash();
		int deposit = (Integer) get(game, "depositAmount");
		hold(SOFT_LEFT, 1);
		assertEquals(before + deposit, cash());
		assertTrue((Boolean) get(game, "isOfferAccepted"));

		// the asked-for item is still in the shop: the next day costs the penalty
		toEndOfDay();
		before = cash();
		int income = (Integer) get(game, "totalRequired") - (Integer) get(game, "dailyDeficit");
		step(1);
		assertEquals(13, get(game, "resultType"));
		// Only the last frame's payout falls in this single step, so one income and one wage bill
		// appear next to the penalty and result 13.
		assertEquals(before - (Integer) get(game, "penaltyAmount") + income - (Integer) get(game, "dailyCost"), cash());
		hold(SOFT_LEFT, 1);
		hold(SOFT_LEFT, 1);

		// an item that has no offer text is never offered
		list("shopQueue").removeAllElements();
		// Item 47 is queued alone at stage 2, and day 4 comes with no message pending.
		NightclubGame.createItem(47, list("shopQueue"));
		NightclubGame.stage = 2;
		toEndOfDay();
		step(1);
		assertEquals(4, day());
		assertFalse((Boolean) get(game, "isMessagePending"));
	}

	@Test
	public void theArcadeMachineAsksToPlayAndTheRoundPaysItsScore() throws Exception
	{
		dismissTip();
		openPage(3);
		hold(RIGHT, 1);
		hold(RIGHT, 1);
		// The third item on the stage-1 page is bought. After its 40 frames, walking right and
		// then up reaches the prompt, and SOFT_LEFT starts the round.
		hold(SELECT, 1);
		closeShop();
		step(40);
		hold(RIGHT, 50);
		hold(UP, 40);
		assertTrue((Boolean) get(game, "isArcadePromptShown"));
		hold(SOFT_LEFT, 1);
		assertTrue((Boolean) get(game, "isBonusRoundActive"));
		long before = cash();
		// SELECT alternates with LEFT when i % 4 is 1 and with RIGHT when it is 3, up to 5000
		// presses or until the round ends. Cash then rises by ten times the score.
		for (int i = 0; i < 5000 && (Boolean) get(game, "isBonusRoundActive"); i++) {
			hold(i % 2 == 0 ? SELECT : (i % 4 == 1 ? LEFT : RIGHT), 1);
		}
		assertFalse((Boolean) get(game, "isBonusRoundActive"));
		assertEquals(before + 10 * (Integer) get(game, "score"), cash());
	}

	@Test
	public void renovationWipesTheScreenAndRebuildsTheBarAsChapterThree() throws Exception
	{
		dismissTip();
		// Buying the third stage-2 item, 47, sets chapter 3. Closing the shop enters state 4,
		// which steps to 5 and, one frame later, back to 1 with the bar's sprites swapped.
		queueStage(2);
		hold(RIGHT, 1);
		hold(RIGHT, 1);
		hold(SELECT, 1);
		assertEquals(3, NightclubGame.chapter);
		closeShop();
		assertEquals(4, state());
		while (state() == 4) {
			step(1);
		}
		assertEquals(5, state());
		step(1);
		assertEquals(1, state());
		assertEquals(0, count(1, 2));
		assertEquals(5, count(21, 2));
	}

	@Test
	public void cashBelowZeroEndsTheGameWithItsPanelsThenTheTitle() throws Exception
	{
		dismissTip();
		set(NightclubGame.class, "cash", -1L);
		// The next frame sets isGameOver. The game keeps running for 23 more frames and stops on
		// the one after, and then the title returns.
		step(1);
		assertTrue((Boolean) get(game, "isGameOver"));
		step(23);
		assertTrue(game.isRunning);
		step(1);
		assertFalse(game.isRunning);
		waitFor(() -> title() != null);
	}

	@Test
	public void theEndingTakesThreeLettersForTheHallOfFame() throws Exception
	{
		dismissTip();
		// a look at the in-game help first
		openPage(4);
		hold(DOWN, 1);
		hold(SELECT, 1);
		hold(SOFT_RIGHT, 1);
		closeShop();
		list("shopQueue").removeAllElements();
		// Stage 8 with an empty queue has nothing left to refill, so the buy page marks the game
		// eligible for the ending.
		NightclubGame.stage = 8;
		openPage(3);
		assertTrue((Boolean) get(game, "isEligibleForEnding"));
		closeShop();
		set(NightclubGame.class, "cash", 30000L);
		toEndOfDay();
		step(1);
		// With 30000 cash the next rollover gives result 15. Two SOFT_LEFT presses show the
		// ending, and a third opens state 9 with rank 0.
		assertEquals(15, get(game, "resultType"));
		hold(SOFT_LEFT, 1);
		hold(SOFT_LEFT, 1);
		assertTrue((Boolean) get(game, "isEndingShown"));
		long total = cash();
		hold(SOFT_LEFT, 1);
		assertEquals(9, state());
		assertEquals(0, NightclubGame.rankPosition);
		// UP on the first letter, RIGHT to the second and DOWN there spell BZA, and two SELECT
		// presses confirm it.
		hold(UP, 1);
		hold(RIGHT, 1);
		hold(DOWN, 1);
		hold(SELECT, 1);
		hold(SELECT, 1);
		assertFalse(game.isRunning);
		assertEquals("BZA", GameScreen.playerNames[0]);
		waitFor(() -> title() != null);
		// The title opens on the scores with row 0 selected, holding the final cash.
		assertEquals(GameScreen.MODE_SCORES, GameScreen.mode);
		assertEquals(0, GameScreen.selectedScore);
		assertEquals(total, GameScreen.scores[0]);
		assertEquals("BZA", GameScreen.playerNames[0]);
	}

	@Test
	public void continueBringsTheSavedGameBack() throws Exception
	{
		dismissTip();
		set(NightclubGame.class, "cash", 3000L);
		queueStage(2);
		hold(SELECT, 1);
		closeShop();
		step(40);
		hold(SOFT_LEFT, 1);
		hold(SOFT_LEFT, 1);
		set(NightclubGame.class, "cash", 40000L);
		openPage(4);
		for (int i = 0; i < 3; i++) {
			hold(DOWN, 1);
		}
		hold(SELECT, 1);
		assertFalse(game.isRunning);

		// Item 0 picks 继续. The cash, stage, placed sprite, roster and the queue's remaining price
		// of 800 all come back from the save.
		game = enterGame(0);
		assertEquals(40000, cash());
		assertEquals(2, NightclubGame.stage);
		assertEquals(1, count(2, 2));
		assertEquals(1, list("staffRoster").size());
		Vector queue = list("shopQueue");
		assertEquals(2, queue.size());
		assertEquals(800, ((Snapshot) queue.elementAt(1)).price);
	}

	@Test
	public void theStarKeyPausesOnlyWithTheCheatFlag() throws Exception
	{
		step(1);
		// Without cheatEnabled the star key does nothing. With it, the star key pauses the game,
		// and dayFrames stays unchanged across the 10 stepped frames.
		hold('*', 1);
		assertFalse(game.isPaused);
		MainCanvas.cheatEnabled = true;
		hold('*', 1);
		assertTrue(game.isPaused);
		int frames = (Integer) get(game, "dayFrames");
		step(10);
		assertEquals(frames, get(game, "dayFrames"));
		hold('*', 1);
		assertFalse(game.isPaused);
		// The flag is static, so it is cleared for later tests.
		MainCanvas.cheatEnabled = false;
	}

	@Test
	public void hidingTheCanvasStopsTheGameOnItsSystemPage() throws Exception
	{
		// Hiding the canvas pauses MainCanvas and opens the shop on its system page, item 4; one
		// step and SELECT close the shop again.
		canvas.hideNotify();
		assertTrue(MainCanvas.paused);
		assertTrue(game.isShopOpen);
		assertEquals(4, game.menuSelection);
		canvas.showNotify();
		assertFalse(MainCanvas.paused);
		step(1);
		hold(SELECT, 1);
		assertFalse(game.isShopOpen);
		// the MIDlet's own runner left in its pause, then painting again
		MainCanvas.fading = false;
		canvas.hideNotify();
		Thread.sleep(1500);
		canvas.showNotify();
		press(SELECT);
		waitFor(() -> !game.isShopOpen);
		int frames = (Integer) get(game, "dayFrames");
		waitFor(() -> !get(game, "dayFrames").equals(frames));
	}

	@Test
	public void theSixTracksLoadFromTheirMidiFiles() throws Exception
	{
		byte[][] tracks = (byte[][]) get(MainCanvas.class, "midiData");
		for (int track = 0; track < 6; track++) {
			// Clearing each slot makes playTrack load the track again; every one must begin with
			// the MIDI header MThd.
			tracks[track] = null;
			MainCanvas.playTrack(track);
			assertEquals("MThd", new String(tracks[track], 0, 4));
		}
		// Stopping the track keeps music from running into later tests.
		MainCanvas.stopTrack();
	}

	@Test
	public void aKtvSofaReportsItsPurchaseOnceItsSparkleIsDone() throws Exception
	{
		dismissTip();
		((byte[]) get(NightclubGame.class, "unlockFlags"))[3] = 1;
		set(NightclubGame.class, "cash", 5000L);
		queueStage(5);
		hold(SELECT, 1);
		closeShop();
		step(40);
		assertEquals(1, count(3, 26));
		assertTrue((Boolean) get(game, "isMessagePending"));
	}
}
