/*
 * Checks the rules of NightclubGame directly: the daily balance, hiring and firing, buying, the
 * shop's stages, offer settlement, the hall-of-fame ranking and the saved game. Each test runs on
 * a fresh game that the running MIDlet started, with the runner frozen. Private fields and methods
 * are reached only by name through Harness's get, set and call, so a renamed member fails here at
 * run time and not at compile time. Tests clear or overwrite the shared static state they depend
 * on before they assert anything.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, run on a game that the MIDlet started. */
public class GameRulesTest
{
	/**
	 * Reflection calls on instance members go to this object, while static state is read through
	 * NightclubGame.class.
	 */
	NightclubGame game;

	@Before
	public void newGame() throws Exception
	{
		start();
		// Item 1 of the title menu starts a new game; nothing advances between the calls a test
		// makes.
		game = enterGame(1);
	}

	/**
	 * Fills only the fields these rules read. The service amount goes into timer; copyNumber,
	 * active and positionY keep their defaults unless a test sets them.
	 */
	static Snapshot staff(int id, int group, int wage, int service)
	{
		Snapshot member = new Snapshot();
		member.itemId = id;
		member.group = (byte) group;
		member.wage = wage;
		member.timer = service;
		return member;
	}

	@Test
	public void theDailyBalanceChargesWagesAndCapsASurplusAtTen()
	{
		// list returns the game's live Vector, so clearing it empties the game's own roster.
		Vector roster = list("staffRoster");
		roster.removeAllElements();
		Snapshot bartender = staff(2, 5, 25, 50);
		bartender.positionY = 5;
		roster.addElement(bartender);
		call(game, "recalculateDailyBalance");
		// The cost is 30 even though the only wage is 25, so the balance adds more than wages; the
		// test fixes only the total.
		assertEquals(30, get(game, "dailyCost"));
		// the counter asks 20 of kind 4; 50 counts as a surplus of 10 only
		assertEquals(-10, get(game, "dailyDeficit"));
		assertEquals(0, ((Vector) get(game, "costMarkers")).size());

		// With nobody on staff, the whole 20 asked for becomes a deficit, and a single cost marker
		// appears where the surplus produced none.
		roster.removeAllElements();
		call(game, "recalculateDailyBalance");
		assertEquals(20, get(game, "dailyDeficit"));
		assertEquals(1, ((Vector) get(game, "costMarkers")).size());
	}

	@Test
	public void hiringStacksCopiesAndReplacesAGroupAndFiringMovesLaterCopiesDown()
	{
		Vector roster = list("staffRoster");
		roster.removeAllElements();
		Snapshot first = staff(19, 8, 100, 5);
		// Two hires of the same id in group 8 stack as copies, numbered 1 and 2 in the order they
		// were hired.
		call(game, "hireStaff", first);
		Snapshot second = staff(19, 8, 100, 5);
		call(game, "hireStaff", second);
		assertEquals(1, first.copyNumber);
		assertEquals(2, second.copyNumber);

		// Setting active shows that renumbering clears it: when copy 1 leaves, copy 2 becomes copy
		// 1 and is inactive again.
		second.active = true;
		call(game, "removeFromRoster", first);
		assertEquals(1, second.copyNumber);
		assertFalse(second.active);

		// A different id in the same group 8 displaces the member already there instead of
		// stacking, so only the star remains.
		Snapshot star = staff(10, 8, 1500, 20);
		call(game, "hireStaff", star);
		assertFalse(roster.contains(second));
		assertEquals(1, star.copyNumber);
		assertEquals(1, roster.size());

		// With group -1 the hire is added next to the star rather than replacing it, which makes
		// two entries.
		Snapshot loner = staff(9, -1, 80, 15);
		call(game, "hireStaff", loner);
		assertEquals(1, loner.copyNumber);
		assertEquals(2, roster.size());
	}

	@Test
	public void buyingReplacesTheGroupsOlderItemAndStacksTheSameItem()
	{
		Vector active = list("ownedItems");
		// createItem appends a new Snapshot to the list it is given, so lastElement picks that
		// item up.
		NightclubGame.createItem(22, list("shopQueue"));
		Snapshot crystal = (Snapshot) list("shopQueue").lastElement();
		call(game, "addOwnedItem", crystal);
		// A size of 1 after adding item 22 means the item the new game already held in that group
		// was replaced, as the test's name says.
		assertEquals(1, active.size());
		assertSame(crystal, active.elementAt(0));
		assertEquals(1, crystal.copyNumber);

		NightclubGame.createItem(26, list("shopQueue"));
		Snapshot sofa = (Snapshot) list("shopQueue").lastElement();
		call(game, "addOwnedItem", sofa);
		// Buying item 26 a second time keeps both copies, numbered 1 and 2, and raises the count
		// to 3.
		NightclubGame.createItem(26, list("shopQueue"));
		Snapshot another = (Snapshot) list("shopQueue").lastElement();
		call(game, "addOwnedItem", another);
		assertEquals(3, active.size());
		assertEquals(2, another.copyNumber);
	}

	@Test
	public void theShopQueuesEachStageInTurnAndStopsAtTheLast()
	{
		Vector queue = list("shopQueue");
		// The expected item ids for each stage, in queue order; stages 4 and 7 queue four items
		// each, and stage 6 and stage 8 queue two each.
		int[][] stages = { { 22, 24, 29 }, { 23, 28, 47 }, { 25, 31, 40 }, { 27, 30, 41, 46 }, { 26, 32, 35 }, { 33, 36 },
				{ 34, 37, 42, 45 }, { 38, 43 } };
		queue.removeAllElements();
		// Starting from stage 0, each refill of the emptied queue advances one stage. A second
		// refill while items remain keeps the stage where it is.
		NightclubGame.stage = 0;
		for (int stage = 1; stage <= 8; stage++) {
			call(game, "refillShopQueue");
			assertEquals(stage, NightclubGame.stage);
			assertEquals(stages[stage - 1].length, queue.size());
			for (int i = 0; i < queue.size(); i++) {
				Snapshot item = (Snapshot) queue.elementAt(i);
				assertEquals(stages[stage - 1][i], item.itemId);
				assertTrue(item.price > 0);
			}
			call(game, "refillShopQueue");
			assertEquals(stage, NightclubGame.stage);
			queue.removeAllElements();
		}
		// Past stage 8, an empty queue is neither advanced nor refilled.
		call(game, "refillShopQueue");
		assertEquals(8, NightclubGame.stage);
		assertEquals(0, queue.size());
	}

	@Test
	public void anOfferPaysItsBalanceOnlyWhenTheItemIsOwnedAndServicesAreMet()
	{
		set(game, "offerItemId", 24);
		set(game, "balanceAmount", 780);
		set(game, "penaltyAmount", 900);
		set(NightclubGame.class, "cash", 1000L);
		// With cash at 1000 and item 24 still queued, settling charges the 900 penalty (1000 - 900
		// = 100) and gives result 13.
		call(game, "settleOffer");
		// the round table is still in the shop queue
		assertEquals(100L, get(NightclubGame.class, "cash"));
		assertEquals(13, get(game, "resultType"));

		// An empty queue counts the item as owned. With the supply at index 4 meeting the
		// requirement, the 780 balance is paid (100 + 780 = 880) and the result is 14.
		list("shopQueue").removeAllElements();
		set(game, "supplyProvided", new int[] { 0, 0, 0, 0, 20, 0, 0 });
		set(game, "requiredSupply", new int[] { 0, 0, 0, 0, 20, 0, 0 });
		call(game, "settleOffer");
		assertEquals(880L, get(NightclubGame.class, "cash"));
		assertEquals(14, get(game, "resultType"));

		set(game, "supplyProvided", new int[] { 0, 0, 0, 0, 19, 0, 0 });
		call(game, "settleOffer");
		assertEquals(-20L, get(NightclubGame.class, "cash"));
	}

	@Test
	public void aScoreTakesTheFirstRankItBeatsAndTiesGoBelow()
	{
		int[] scores = { 900, 800, 700, 600, 500, 400, 300, 200 };
		System.arraycopy(scores, 0, GameScreen.scores, 0, 8);
		for (int i = 0; i < 8; i++) {
			GameScreen.playerNames[i] = "N" + i + "X";
		}
		set(NightclubGame.class, "cash", 700L);
		// 700 ties the score at index 2 and goes below it to index 3. This pushes 600 and the name
		// N3X down one row, and 200 falls off the end.
		assertEquals(3, game.recordScore());
		assertEquals(700, GameScreen.scores[3]);
		assertEquals(700, GameScreen.scores[2]);
		assertEquals(600, GameScreen.scores[4]);
		assertEquals("N3X", GameScreen.playerNames[4]);
		assertEquals(300, GameScreen.scores[7]);

		set(NightclubGame.class, "cash", 300L);
		// The last kept score is now 300. A tie at the bottom would go below index 7, so it gets
		// no rank and -1.
		assertEquals(-1, game.recordScore());
	}

	@Test
	public void theSavedGameReadsBackWhatWasSaved()
	{
		set(NightclubGame.class, "cash", 654321L);
		set(NightclubGame.class, "dayNumber", (short) 9);
		NightclubGame.stage = 4;
		NightclubGame.chapter = 2;
		((byte[]) get(NightclubGame.class, "unlockFlags"))[4] = 1;
		NightclubGame.createRosterItem(18);
		NightclubGame.createItem(30, list("shopQueue"));
		NightclubGame.createItem(45, list("shopQueue"));
		NightclubGame.saveGame();

		// Clearing every list and zeroing the flags ensures the asserted values come from
		// loadSaveData and not from leftovers.
		list("staffRoster").removeAllElements();
		list("ownedItems").removeAllElements();
		list("shopQueue").removeAllElements();
		set(NightclubGame.class, "unlockFlags", new byte[6]);
		NightclubGame.loadSaveData();
		assertEquals(654321L, get(NightclubGame.class, "cash"));
		assertEquals((short) 9, get(NightclubGame.class, "dayNumber"));
		assertEquals(4, NightclubGame.stage);
		assertEquals(2, NightclubGame.chapter);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 1, 0 }, (byte[]) get(NightclubGame.class, "unlockFlags"));
		assertEquals(18, ((Snapshot) list("staffRoster").lastElement()).itemId);
		// No owned item was added, so item 21 at the front must come from the new game and survive
		// the save.
		assertEquals(21, ((Snapshot) list("ownedItems").elementAt(0)).itemId);
		Vector queue = list("shopQueue");
		assertEquals(30, ((Snapshot) queue.elementAt(queue.size() - 2)).itemId);
		// Both queued items come back in order, with the last one's price of 5300 restored.
		assertEquals(5300, ((Snapshot) queue.lastElement()).price);
		// Static state outlives the test, so the chapter is put back to keep later games from
		// starting in chapter 2.
		NightclubGame.chapter = 0;
	}
}
