/*
 * Runs a nightclub management game, driven by one render(Graphics) call per frame that steps a
 * screen state machine: loading, play, renovation wipe, help, settings and high-score name entry.
 * During play it moves the player and staff sprites, advances a day clock of 720 frames, and
 * changes cash from income, wages and customer offers. It also runs the shop menus, the message
 * screens and an arcade bonus round. Bought furniture and hired staff are kept as Snapshot entries
 * in static Vectors, and every placed sprite sits in one of three static pools.
 * recalculateDailyBalance must run before settleDay, because it counts only entries not yet placed
 * and settleDay then places them and marks them active. Progress is stored as item ids in the
 * "FLAG" record store and rebuilt from those ids on load.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class NightclubGame {
	private static final byte LAYER_BACKGROUND = 1;
	private static final byte LAYER_FLOOR = LAYER_BACKGROUND + 1;
	private static final byte LAYER_FURNITURE = LAYER_FLOOR + 1;
	private static final byte LAYER_CHARACTER = LAYER_FURNITURE + 1;
	private static final byte LAYER_OVERLAY = LAYER_CHARACTER + 1;
	private static final byte LAYER_EFFECT = LAYER_OVERLAY + 1;
	private static final byte LAYER_UI = LAYER_EFFECT + 1;
	private static final byte LAYER_PLAYER = LAYER_UI + 1;
	private static final byte LAYER_ITEM = LAYER_PLAYER + 1;
	private static final byte LAYER_BUBBLE = LAYER_ITEM + 1;
	private static final byte LAYER_LABEL = LAYER_BUBBLE + 1;
	private static final byte LAYER_SHADOW = LAYER_LABEL + 1;
	private static final byte LAYER_MARKER = LAYER_SHADOW + 1;
	private static final byte LAYER_HIGHLIGHT = LAYER_MARKER + 1;

	public static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Facing values kept in Sprite.flipFlags. updatePlayer also passes them to setAnim as the
	 * standing animation, and the walking animations are these values plus 4: down 4, right 5, up
	 * 6, left 7.
	 */
	private static final byte DIR_UP = 2;
	private static final byte DIR_DOWN = 0;
	private static final byte DIR_LEFT = 3;
	private static final byte DIR_RIGHT = 1;

	/**
	 * Only the playing state of render reads isPaused; while it is set, that state does no drawing
	 * or updating.
	 */
	public boolean isPaused = false;
	public boolean isSoundOn = false;
	public boolean isShopOpen = false;
	/**
	 * render sets this false when the session ends: after game over, after the ending with no
	 * ranking, after name entry and on "return to menu". The constructor sets it true.
	 */
	public boolean isRunning = false;
	public boolean isInputLocked = false;
	/**
	 * True while startGame rebuilds the session. The playing state of render spins until it is
	 * cleared.
	 */
	public boolean isLoading = true;

	/**
	 * Screen state read by render: 1 play, 4 renovation wipe, 5 renovation rebuild, 6 loading, 8
	 * help, 9 high-score name entry, 14 settings.
	 */
	private byte screenState = 0;

	/**
	 * Loading step in state 6. Step 0 builds the scene and session, steps 1 to 16 load one image
	 * each, and step 17 switches to play.
	 */
	private short loadProgress = 0;

	/**
	 * The bonus round replaces the club view while active. The prompt flag shows the yes/no box
	 * that starts it.
	 */
	private boolean isBonusRoundActive = false;
	private boolean isArcadePromptShown = false;

	/**
	 * Eight falling blocks, one per column, each row {active, x, y, speed}. A row is free when
	 * element 0 is 0.
	 */
	private int[][] fallingItems;

	/**
	 * Ten bullet rows {active, x, y}. aimOffset is the horizontal shift of the launcher from
	 * screen centre x = 88.
	 */
	private int[][] shotBullets;
	private int aimOffset = 0;

	/**
	 * Blocks hit in the current bonus round; the prize is score * 10 cash.
	 */
	private int score = 0;

	/**
	 * Bonus-round energy, starting at 100 and losing 10 per missed block, so ten misses end the
	 * round. It is also the width in pixels of the red bar.
	 */
	private int energy = 100;

	/**
	 * Reset to 1 on each day rollover. The arcade and DJ booth react to touch only while it is 1,
	 * so setting it to 0 after a round or a refusal blocks a new prompt until the next day. The
	 * bonus round's end screen also counts it up to 24 frames.
	 */
	private int frameCounter = 1;

	/**
	 * Set by the buy page once stage 8 is reached with an empty queue. A later day rollover with
	 * cash of at least 20000 then raises result 15, the ending.
	 */
	private boolean isEligibleForEnding = false;

	/**
	 * Set when result 15 is dismissed; render then shows the ending panel until a key is pressed.
	 */
	private boolean isEndingShown = false;

	/**
	 * Three sprite layers of 50, 127 and 50 slots, drawn in index order. Layer 1 holds the player,
	 * furniture and staff and is sorted by y each frame; layers 0 and 2 take scene items marked -1
	 * and -2, and layer 2 also takes the player's bubbles.
	 */
	private static byte[] poolSizes = {50, 127, 50};
	private static Sprite[][] entityPools = new Sprite[poolSizes.length][];
	private static byte[] poolCounts = new byte[poolSizes.length];
	/**
	 * Map chapter 0 to 3, chosen by the renovation purchases and used to pick the tile map, scene
	 * and chapter images.
	 */
	public static byte chapter;
	/**
	 * Shop tier 1 to 8. Each refill of the empty shop queue raises it and queues row stage - 1 of
	 * stageItemIds.
	 */
	public static byte stage;
	public static byte saveSlot;

	static {
		// Every slot is given an inactive Sprite up front, so pool loops can read .active on any
		// slot. addEntity later replaces the slot object itself.
		for (int i = entityPools.length - 1; i >= 0; i--) {
			entityPools[i] = new Sprite[poolSizes[i]];
			for (int j = poolSizes[i] - 1; j >= 0; j--) {
				entityPools[i][j] = new Sprite();
			}
		}
	}

	/**
	 * Set once the stage passes 1.
	 */
	public boolean hasAdvanced = false;

	/**
	 * Set by a renovation purchase. render checks it only once the shop is closed, then starts the
	 * wipe in state 4.
	 */
	public boolean isDecorationPending = false;
	/**
	 * Frame count that wraps at 720. It times the customer bubble refresh (every 36 frames), the
	 * player's smoke puffs and the blinking message hint.
	 */
	private int frameTick = 0;

	private static int eventCounter;

	/**
	 * Frames into the current day. 720 frames make a day, and updateDailyCash pays income on every
	 * 72nd frame, so ten times a day.
	 */
	private int dayFrames = 0;

	/**
	 * The customer offer in play. isOfferAccepted and offerDueDay are set when the player accepts,
	 * and updateCalendar settles the offer on the rollover that reaches offerDueDay.
	 */
	private boolean isOfferAccepted = false;
	private int offerDueDay = 0;
	private int depositAmount = 0;

	/**
	 * Penalty charged if the offer fails and balance paid if it succeeds; both are set when the
	 * offer is made and cleared if it is declined.
	 */
	private int penaltyAmount = 0;
	private int balanceAmount = 0;

	/**
	 * Item id the offer asks for. It counts as provided once the item is no longer in shopQueue,
	 * which means it was bought.
	 */
	private int offerItemId = 0;
	private static byte activeSlot;

	/**
	 * Counts the wipe frames 1 to 21 in state 4, then returns to 0.
	 */
	private static byte decorateFrame;

	/**
	 * Three initials edited in state 9. The cursor moves over indices 0 to 2, and blinkTimer makes
	 * the character under it flash.
	 */
	public char []playerNameChars = new char[3];
	public byte nameCursor = 0;
	public byte blinkTimer = 0;
	/**
	 * Index of the new entry in the eight-entry score table, or -1 when cash did not rank.
	 */
	public static byte rankPosition;

	/**
	 * The player sprite, created by startGame and kept in pool layer 1. It has itemId 0, so
	 * updateAllEntities skips it.
	 */
	private Sprite player = null;
	private TileMap worldMap = null;

	private int uiTick = 0;
	/**
	 * True while a message waits. drawHud blinks a hint, and the left soft key opens
	 * drawResultScreen with the current resultType.
	 */
	private boolean isMessagePending = true;
	/**
	 * While set, the playing state draws only the result screen and stops updating the world.
	 */
	private boolean isResultShown = false;
	public static int[] priceTable = new int[]{
			329254, 658244, 987493, 1711509, 1843111, 1843400,396543,2712568
	};
	public static int saveVersion = 0;
	public static int lastPurchaseCode = 0;
	public int cursorPos = 0;

	/**
	 * The most recently constructed game, assigned in the constructor.
	 */
	public static NightclubGame instance = null;
	public static int [][] stageConfigs =new int[][]{{1,24,8,0,0,0,0,0,0,15,0},{1,25,8,0,0,0,0,0,0,15,0},{1,26,8,0,0,0,0,0,0,15,0}};
	static int roundDuration = 120;
	int menuPages;
	static int startingCash = 20;
	static boolean isMusicEnabled = true;
	/**
	 * Bought furniture as Snapshot entries. An entry stays inactive until settleDay places its
	 * sprites; while inactive, recalculateDailyBalance adds its income and requirements.
	 */
	private static Vector ownedItems = new Vector();

	/**
	 * Hired staff as Snapshot entries. copyNumber tells copies of the same id apart and picks
	 * which scene slots placeItem uses.
	 */
	private static Vector staffRoster = new Vector();

	/**
	 * Hiring candidates, rebuilt from ownedItems each time the hire page opens.
	 */
	private static Vector candidateList = new Vector();
	/**
	 * Staff fired since the last settleDay. Their sprites are removed there by matching itemId and
	 * copyNumber.
	 */
	private static Vector dismissedStaff = new Vector();
	/**
	 * Strip of ten digit glyphs side by side; drawDigits uses a tenth of its width per digit.
	 */
	private Image digitImage;

	/**
	 * False while the camera follows a sprite's sparkle, so updateWorld stops following the player
	 * until the sparkle ends.
	 */
	private boolean isPlayerControlEnabled = true;

	/**
	 * Cash as it stood right after the day's wages were paid.
	 */
	private static long cashSnapshot = 0;
	/**
	 * Player money. updateDailyCash ends the game when it drops below 0 with no message pending.
	 */
	private static long cash = 0;

	private static short dayNumber = 1;

	/**
	 * Service demand for 7 kinds, summed from stats[3..9] of each owned item on the pass that
	 * finds it inactive. It is never cleared, so each item adds to it once.
	 */
	private int[] requiredSupply = new int[7];

	/**
	 * Service supply for the same 7 kinds, rebuilt from all staff on each recalculateDailyBalance.
	 */
	private int[] supplyProvided = new int[7];

	/**
	 * Sum of the income of owned items, added once per item like requiredSupply. It is paid ten
	 * times a day less dailyDeficit.
	 */
	private int totalRequired = 0;
	/**
	 * Daily wages: the sum of stats[0] and stats[1] of every staff entry, taken from cash at each
	 * day rollover.
	 */
	private int dailyCost = 0;
	/**
	 * Sum over the 7 kinds of demand minus supply, each term floored at -10. Surplus staff can
	 * therefore raise income by at most 10 per kind per payment.
	 */
	private int dailyDeficit = 0;

	/**
	 * Set when cash goes negative. render then shows the game-over panel for 24 frames, counted by
	 * gameOverTick, and ends the session.
	 */
	private boolean isGameOver = false;
	private int gameOverTick = 0;
	/**
	 * HUD icons, one per service kind whose supply is short, rebuilt by recalculateDailyBalance.
	 */
	private Vector costMarkers = new Vector();

	/**
	 * Music track last started by updatePlayer; a track is started only when the zone under the
	 * player maps to a different one.
	 */
	private int lastTileType = 0;

	public boolean needsShopInit = true;

	/**
	 * On the toolbar this holds five icons and the selector sprite; on a page it holds the pane
	 * and title sprites from openMenu.
	 */
	public Vector menuButtons = new Vector();

	/**
	 * Icons of the open list page. The last element is always the cursor sprite added by
	 * buildListButtons.
	 */
	private Vector menuItems = new Vector();
	/**
	 * Frames of sprite set 11 used for the five toolbar icons, left to right.
	 */
	private static final int[] toolbarIconIds = new int[]{9, 7, 4, 15, 17};

	/**
	 * Toolbar slot 0 to 4, which is also the page that openMenu and updateMenuPage show: 0 staff,
	 * 1 hire, 2 messages, 3 buy, 4 system. It goes back to 2 whenever the shop closes.
	 */
	public int menuSelection = 2;

	/**
	 * 0 while the toolbar is shown, 1 while a page is open.
	 */
	public int screenMode = 0;

	Image backgroundImage = null;

	private boolean isListBuilt = false;

	/**
	 * Items offered at the current stage. refillShopQueue adds the next stage's row only when the
	 * queue is empty, so the player must buy every item to advance.
	 */
	private static Vector shopQueue = new Vector();

	/**
	 * Cursor index shared by every shop page. It is reset to 0 when a page is left.
	 */
	private int selectedIndex = 0;

	/**
	 * selectedIndex for which requirementIcons were last built. Setting it to -1 forces
	 * showItemRequirements to rebuild them.
	 */
	private int lastSelectedIndex = -1;

	/**
	 * Item ids queued at each stage, row stage - 1. Renovation ids 47, 46 and 45 appear at stages
	 * 2, 4 and 7, so the chapter goes 0, then 3, 2 and 1.
	 */
	private static final byte[][] stageItemIds = new byte[][]{{22, 24, 29}, {23, 28, 47}, {25, 31, 40}, {27, 30, 41, 46}, {26, 32, 35}, {33, 36}, {34, 37, 42, 45}, {38, 43}};

	private static final byte BOSS_CODE = 5;
	private static final byte FEMALE_BOSS_CODE = 6;
	private static final byte BARTENDER_CODE = 7;
	private static final byte MIXOLOGIST_CODE = 8;
	private static final byte DJ_CODE = 9;

	private static final byte STAFF_CODE_0 = 0;
	private static final byte STAFF_CODE_1 = 1;
	private static final byte STAFF_CODE_2 = 2;
	private static final byte STAFF_CODE_3 = 3;
	private static final byte STAFF_CODE_4 = 4;

	/**
	 * Item ids: 0 to 20 are staff and 21 to 38 furniture. 39 marks door sprites, 40 to 43 unlock
	 * zones, 44 marks smoke puffs and 45 to 47 are renovations. Each id indexes itemNames, and
	 * saveGame stores it.
	 */
	private static final byte BOSS = 0;
	private static final byte FEMALE_BOSS = 1;
	private static final byte BARTENDER = 2;
	private static final byte MIXOLOGIST = 3;
	private static final byte DJ = 4;
	private static final byte FEMALE_STAR = 5;
	private static final byte FEMALE_WAITER = 6;
	private static final byte SENIOR_FEMALE_DANCER = 7;
	private static final byte INNOCENT_GIRL = 8;
	private static final byte HUNK = 9;
	private static final byte MALE_STAR = 10;
	private static final byte BUNNY_GIRL = 11;
	private static final byte MUSCLE_MAN = 12;
	private static final byte SENIOR_MALE_DANCER = 13;
	private static final byte JUNIOR_FEMALE_DANCER = 14;
	private static final byte LADYBOY = 15;
	private static final byte MID_FEMALE_DANCER = 16;
	private static final byte BIKINI_GIRL = 17;
	private static final byte MALE_WAITER = 18;
	private static final byte JUNIOR_MALE_DANCER = 19;
	private static final byte MID_MALE_DANCER = 20;
	private static final byte WOODEN_BAR_COUNTER = 21;
	private static final byte CRYSTAL_BAR_COUNTER = 22;
	private static final byte LUXURY_BAR_COUNTER = 23;
	private static final byte ROUND_TABLE = 24;
	private static final byte WAVE_TABLE = 25;
	private static final byte KTV_SOFA = 26;
	private static final byte LOVE_SOFA = 27;
	private static final byte JUKEBOX = 28;
	private static final byte ARCADE_MACHINE = 29;
	private static final byte DJ_BOOTH = 30;
	private static final byte MINI_STAGE = 31;
	private static final byte SIMPLE_STAGE = 32;
	private static final byte LARGE_STAGE = 33;
	private static final byte PERFORMANCE_STAGE = 34;
	private static final byte TELEVISION = 35;
	private static final byte REAR_PROJECTION = 36;
	private static final byte SMALL_PROJECTOR = 37;
	private static final byte FULL_PROJECTOR = 38;
	private static final byte DOOR = 39;
	private static final byte BAR_CLUB = 40;
	private static final byte KTV_ROOM = 41;
	private static final byte MINI_CINEMA = 42;
	private static final byte PRIVATE_DANCE_FLOOR = 43;
	private static final byte SMOKE = 44;
	private static final byte RENOVATION_3 = 45;
	private static final byte RENOVATION_2 = 46;
	private static final byte RENOVATION_1 = 47;
	/**
	 * Display names indexed by item id, so the order must match the constants above.
	 */
	private String[] itemNames = new String[] {
		"老板","女老板","酒保","调酒师" ,"DJ","女明星","女服务员","高级女舞者"        ,"纯情妹" ,"型男","男明星","兔女", "肌肉男"          ,"高级男舞者", "低级女舞者","人妖","中级女舞者","比基尼女郎","男服务员","低级男舞者","中级男舞者","木质吧台","水晶吧台","高档吧台","圆型桌","波浪桌","KTV沙发","情趣沙发","点唱机","游戏机", "DJ台", "迷你舞台", "简单舞台" , "大型舞台", "表演舞台", "电视机","背投电影","小投影屏幕" ,"全效投影屏幕", "门", "酒吧会所", "KTV包房", "小电影院","私人舞池" , "烟", "装修3", "装修2", "装修1"
	};

	private static Vector helpLines = null;

	private static short helpScroll = 0;

	private boolean isPurchaseFailed = false;

	private boolean isDetailShown = false;

	private Vector requirementIcons = new Vector();

	/**
	 * Which message drawResultScreen shows and resultTexts index: 1 to 4 notices, 3 the purchase
	 * report built on the fly, 5 to 12 offers, 13 failure, 14 success, 15 the ending. It is -1
	 * after an offer is accepted or declined.
	 */
	private int resultType = 0;

	/**
	 * Titles in the message log page, indexed by the logged result type.
	 */
	private static final String[] menuLabels = new String[]{
		"教学指导","购买", "招聘","送货单","财务状况", "生日派对", "生日派对", "生日派对","生日派对","生日派对","老板包场","老板包场","老板包场","任务失败","任务成功"
	};

	/**
	 * Message lines drawn 20 px apart, one array per result type 0 to 15. Entry 3 is never drawn,
	 * because type 3 is composed in drawResultScreen.
	 */
	private static final String[][] resultTexts = new String[][]{
		{"老板您好，我是您的秘","书，酒吧刚刚开张，加","油经营."},{"可以从“购买”菜单里","买到新的物品，每购买","一样东西，就能赚到更", "更多的钱"},{"购买了新的物品后，必","须招聘新的员工才能更", "好的经营。"},{"你已购买了新东西","娱乐城各项服务又提高", "了一个档次，急需", "招聘新员工来为客人提","供新的服务。"},{"对不起，您已经开始", "亏损了，注意经营","状况呀。"},{"刘先生明天有个生日","派对希望在这里举行", "但是需要圆型桌,", "这里是定金420元","日后会付清全款1200", "元如果你接受了不能","满足，则需要赔偿900", "元"},{"李小姐明天有个生日","聚会希望在这里举行", "但是需要游戏机,", "这里是定金280元","日后会付清全款800","元如果你接受了不能","满足，则需要赔偿600", "元"},{"彭先生明天有个生日","聚会希望在这里举行", "但是需要点唱机,","这里是定金840元","日后会付清全款2400", "元如果你接受了不能","满足，则需要赔偿1800", "元"},{"周先生明天有个生日","聚会希望在这里举行", "但是需要水晶吧台,", "这里是定金350元","日后会付清全款1000","元如果你接受了不能","满足，则需要赔偿700","元"},{"张小姐明天有个生日","派对希望在这里举行", "但是需要高档吧台,","这里是定金920元","日后会付清全款2600","元。如果你不能满足","则需要赔偿2000元。"},{"周老板今晚包场，需","要情趣沙发和健美先","生为他们提供服务，", "这里是定金4000元","日后会付清全款10000", "元如果你接受了不能","满足，则需要赔偿8000","元"},{"黄老板今晚包场，需","要KTV沙发和比基尼","女郎为他们提供服务，","这里是定金2000元","日后会付清全款6000", "元如果你接受了不能","满足，则需要赔偿4000","元"},{"李老板今晚包场，想","搭建表演舞台看明星","表演,这里是定金6000", "元,日后会付清全款","12000元如果你接受","了不能满足，则需要","赔偿10000元"},{"任务失败！","您没有满足客人的要求","，客人将向您索要赔偿！"
		},{"恭喜，任务成功！","客人对酒吧的服务非常","满意！"},{"梦想成真！","在您的努力经营下，","我们的小酒吧终于变","成了大型夜总会！","游戏胜利！"}
	};
	/**
	 * Up to three item ids bought since the last settleDay, for the purchase report.
	 */
	private int[] purchasedIds = new int[3];
	/**
	 * Number of messages logged so far; loggedMessages % 3 picks the messageLog slot to overwrite,
	 * oldest first.
	 */
	private int loggedMessages = 0;

	private int[] messageLog = new int[]{-1, -1, -1};
	/**
	 * Set once a luxury bar is placed. From then on checkMove blocks a strip near the left edge of
	 * the map.
	 */
	public static boolean hasLuxuryBar = false;

	boolean isFrontLayerDrawn = false;
	/**
	 * Scene data from worldscene.bin as [scene][item][field]: fields 0 to 2 and 5 to 8 are bytes,
	 * 3 and 4 are shorts, and 9 onward are extra bytes. Field 9 marks fixed scenery (-1 layer 0,
	 * -2 layer 2, other values up to 0 layer 1); a positive value is the copy number of the item
	 * slot that placeItem fills.
	 */
	public static int[][][] worldScene = null;
	private static final byte OFFSET_UNUSED = 24;

	/**
	 * Images "/N.png" cached by slot N, filled by loadSprite and cleared when a session ends.
	 */
	public static Image[] imageCache = new Image[24];
	/**
	 * One raw definition block per sprite set, from worldanim.bin.
	 */
	public static byte[][] animationData = null;
	/**
	 * Unlock flag per map zone: zone n uses unlockFlags[n - 1]. Zone 1 starts open, and purchases
	 * open the others.
	 */
	private static byte[] unlockFlags = new byte[]{1, 0, 0, 0, 0, 0};
	/**
	 * Patrol routes as (step, count) pairs. Even pairs move horizontally and odd pairs vertically
	 * by step px a frame; a pair runs for count + 1 frames before the next. For example {3, 40}
	 * moves 3 px right for 41 frames.
	 */
	private static final short[][] walkCycles = new short[][]{
		{3, 40, 3, 4, -3, 28, 3, 32, -3, 12}, {-3, 40, 0, 0}, {3, 10, -3, 34, 3, 32, 3, 42, 3, 22, 3, 64, -3, 12}, {3, 29, -3, 44, 3, 24, 3, 42, 3, 30, 3, 72, -3, 24}, {0, 0, -3, 22, 3, 48, 3, 22}, {3, 10, -3, 16, 3, 28, 3, 32}, {3, 27, 3, 16, -3, 30}
	};
	/**
	 * Sparkles finished since the last report. When it reaches itemsBought, the purchase report is
	 * raised.
	 */
	int sparklesPlayed = 0;

	int itemsBought = 0;
	private boolean isMarqueeActive = false;
	/**
	 * Marquee lines grouped by source and picked by marqueeSet: 0 DJ booth, 1 jukebox, 2 to 5 zone
	 * doors, 6 bar counters, 7 waiters, 8 bikini girl, 9 bunny girl.
	 */
	private static final String[][] bubbleTexts = new String[][]{
		{
		"哟~哟~哟~", "嘿哟~嘿~嘿~哟~呀~"
		}, {
		"啊--我的爱人  啦啦啦啦啦啦！","今夜你--你--你--你……（晕，卡碟了！）",
			"欢迎您！只需一个银币就能点一首歌！","这里是星河工作室的最新点歌系统，欢迎来点歌！"
		}, {
		"哦！亲爱的，今天我整个人都是你的了！",
		 "啊  这正是我想要的，亲爱的！",
		 "快跑……哦！我要死了！","当当当当哒……星河工作室敬献动作巨片《女神的诱惑》……"
		}, {
		 "喝！我没……没醉！","嗨，美女，你真性感啊！"
		}, {
		"一起来跳舞吧，扭动你的身体！","跟着我的节拍，这是最热的舞池！"
		}, {
		"啦啦啦啦啦----","嗷呜呜呜----"
		}, {
		"老板，要来一杯酒么？","想喝点什么么，老板"
		}, {
		"哦，老板，您好！","工资真少啊！呀……老板！您好！我胡说的，我会好好干的！","酒！酒！酒！小心，不能洒了！","有一天我也要当老板！嘿嘿……","今天客人好多啊！忙死了"
		}, {
		 "：嗨~~~老板！我美吗？","呀，这位先生，快过来！哦，是老板啊。老板好！","客人毛手毛脚的，真烦！哎哟，这位老板！坐过来点嘛"
		}, {
		"KISS……", "别揪我可爱的小尾巴！"}
	};
	/**
	 * The marquee scrolls 8 px per frame counted by marqueeOffset, showing
	 * bubbleTexts[marqueeSet][marqueeMessage].
	 */
	private int marqueeOffset = 0;
	private int marqueeSet = 0;
	private int marqueeMessage = 0;
	/**
	 * Customer speech icons, rebuilt every 36 frames by refreshBubbles and drawn by
	 * drawBubblesOfType.
	 */
	private Vector bubbles = new Vector();

	/**
	 * Resets the shared statics and loads the sprite definitions, then enters state 6 so that the
	 * first render calls build the session.
	 */
	public NightclubGame() {
		stage = 0;
		saveSlot = 0;
		eventCounter = 0;
		loadProgress = 0;
		saveVersion = 0;
		lastPurchaseCode = 0;
		playerNameChars[0] = 'A';
		playerNameChars[1] = 'A';
		playerNameChars[2] = 'A';
		isShopOpen = false;
		isRunning = true;
		menuPages = 3;
		// Empties every image slot, so loadSprite reloads each image for this session.
		for (int i = 0; i < imageCache.length; i++){
			imageCache[i] = null;
		}
		instance = this;
		worldMap = new TileMap();
		System.gc();
		// Sprite definitions must be registered before any Sprite.init call, including those made
		// while loading.
		loadWorldAnimation();
		screenState = 6;
	}

	/**
	 * GameScreen.newGame false resumes from the save; otherwise a new game starts. The save is
	 * rewritten at once either way.
	 */
	private void startGame(){
		isLoading = true;
		isDecorationPending = false;
		// Deactivates every pooled sprite, so nothing from a previous session is drawn or
		// collides.
		for (int i = poolSizes.length - 1; i >= 0; i--) {
			for (int j = poolSizes[i] - 1; j >= 0; j--) {
				entityPools[i][j].active = false;
			}
		}
		player = new Sprite();
		player.itemId = 0;
		player.loadState(new int[]{0,0,1,80,560});
		// The player goes into layer 1 so that it is depth-sorted and collision-tested with
		// furniture and staff.
		addEntity(player,1);
		// The lists are emptied first, because both loadSaveData and the new-game branch only
		// append to them.
		staffRoster.removeAllElements();
		ownedItems.removeAllElements();
		System.gc();
		loggedMessages = 0;
		isGameOver = false;
		isEligibleForEnding = false;
		if (!GameScreen.newGame){
			loadSaveData();
			isMessagePending = false;
		}else{
			// A new game starts with a free wooden bar and one bartender.
			createItem(WOODEN_BAR_COUNTER, ownedItems);
			createRosterItem(BARTENDER);
			if (MainCanvas.cheatEnabled){
				cash = 888888;
			}else{
				cash = 1000;
			}
			dayNumber = 1;
			stage = 0;
			isMessagePending = true;
			unlockFlags = new byte[]{1, 0, 0, 0, 0, 0};
			// With an empty queue and stage 0, this moves to stage 1 and queues ids 22, 24 and 29.
			refillShopQueue();
			chapter = 0;
		}
		// Camera, map and scenery come first. recalculateDailyBalance then counts the starting
		// items while they are still inactive, and settleDay(false) places them without sparkles.
		TileMap.resetCamera();
		worldMap.loadMap(chapter);
		spawnFloorEntities(chapter);
		recalculateDailyBalance();
		settleDay(false);
		uiTick = 0;
		// Saves at once, so a fresh game overwrites the record store.
		saveGame();
		try {
			// drawDigits needs this image; it is loaded last and any error is ignored.
			digitImage = Image.createImage("/num.png");
		} catch (Exception e) {
		}
		isLoading = false;
	}

	/**
	 * Draws nine black strips 20 px wide across a 176 x 220 area. Each strip's fill width is
	 * progress * 2 - col * 2, kept between 0 and 20, so each strip starts one step after the one
	 * to its left. Direction 0 fills from each strip's left; any other value fills what remains to
	 * its right.
	 */
	private void drawWipe(Graphics graphics, int progress, int direction){
		int stripWidth = 20;
		graphics.setClip(0,0,176,220);
		graphics.setColor(0x000000);
		for(int col = 0;col<9;col++){
			// For example, at progress 5 strip 0 is 10 px, strip 2 is 6 px and strip 5 is still 0.
			// By progress 18 every strip is full.
			int offset = progress*2 - col*2;
			if (offset > 20){
				offset = 20;
			}
			if ( offset<0){
				offset = 0;
			}
			if (direction ==0){
				graphics.fillRect(col * stripWidth, 0, offset, 220);
			}else{
				graphics.fillRect(col * stripWidth+offset, 0, stripWidth - offset, 220);
			}
		}
	}

	/**
	 * Called once per frame. It dispatches on screenState and counts uiTick at the end, except in
	 * the states that return early.
	 */
	public void render(Graphics graphics){
		int screenWidth = MainCanvas.screenWidth;
		int screenHeight = MainCanvas.screenHeight;
		// frameTick runs 0 to 719 and then wraps.
		if (++frameTick ==720){
			frameTick = 0;
		}

		switch (screenState) {
		case 1:{
			// wait until startGame has finished
			while (isLoading){
			}
			// Pause toggles on KEY_STAR, but pausing is possible only while
			// MainCanvas.cheatEnabled is set.
			if (isPaused == false){
				if(MainCanvas.cheatEnabled&&(MainCanvas.keysPressed & MainCanvas.KEY_STAR) != 0){
					isPaused = true;
				}
			}else if ((MainCanvas.keysPressed & MainCanvas.KEY_STAR) != 0) {
				isPaused = false;
			}
			if (isPaused){
				break;
			}
			// The game-over panel is drawn for 24 frames, and then the session is torn down: lists
			// emptied, image cache freed, isRunning cleared.
			if (isGameOver){
				if (gameOverTick == 0){
					// Image 22 is loaded only on the first frame of the panel.
					loadSprite(22);
				}
				graphics.setClip(0,0,screenWidth,screenHeight);
				graphics.setColor(0x63568e);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				Sprite panel = new Sprite();
				panel.defIndex = 22;
				panel.init(2);
				panel.posX = 88;
				panel.posY = 180;
				panel.draw(panel.posX,panel.posY);
				Sprite panelBack = new Sprite();
				panelBack.defIndex = 22;
				panelBack.init(0);
				panelBack.posX = 88;
				panelBack.posY = 100;
				panelBack.draw(panelBack.posX,panelBack.posY);
				// gameOverTick returns to 0, so a later game over starts its count again.
				if (++gameOverTick == 24){
					gameOverTick = 0;
					isGameOver = false;
					MainCanvas.stopTrack();
					isRunning = false;
					isInputLocked = false;
					staffRoster.removeAllElements();
					ownedItems.removeAllElements();
					shopQueue.removeAllElements();
					for(int i =0;i<imageCache.length;i++){
						imageCache[i] = null;
					}
					System.gc();
					return;
				}
				return;
			}
			// The ending panel stays up until a key in the mask passed to wasPressed is pressed.
			// Then the lists and images are freed and recordScore decides between name entry and
			// ending the session.
			if (isEndingShown){
				if (gameOverTick == 0){
					loadSprite(22);
				}
				graphics.setClip(0,0,screenWidth,screenHeight);
				graphics.setColor(0x63568e);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				Sprite panel = new Sprite();
				panel.defIndex = 22;
				panel.init(6);
				panel.posX = 88;
				panel.posY = 180;
				panel.draw(panel.posX,panel.posY);
				Sprite panelBack = new Sprite();
				panelBack.defIndex = 22;
				panelBack.init(1);
				panelBack.posX = 88;
				panelBack.posY = 100;
				panelBack.draw(panelBack.posX,panelBack.posY);
				++gameOverTick;
				if (MainCanvas.wasPressed(0x100030,true)){
					gameOverTick = 0;
					staffRoster.removeAllElements();
					ownedItems.removeAllElements();
					shopQueue.removeAllElements();
					for (int i = 0; i < imageCache.length; i++) {
						imageCache[i] = null;
					}
					System.gc();
					MainCanvas.playTrack(0);
					// A rank of 0 to 7 goes to name entry in state 9; -1 ends the session.
					if (-1 != recordScore()){
						screenState = 9;
						return;
					}
					isRunning = false;
					return;
				}
				return;
			}
			// Bonus round: white blocks fall in eight columns, and the player moves a launcher at
			// y 182 to shoot them.
			if (isBonusRoundActive) {
				graphics.setClip(0,0,screenWidth,screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				graphics.setColor(0xffffff);
				graphics.fillTriangle(88 +this.aimOffset,182, 80 +this.aimOffset,190,  96 +this.aimOffset,190);
				graphics.fillRect(0,192,208,1);
				// Once energy runs out, the prize is shown for 24 frames and then paid. For
				// example, score 7 pays 70.
				if (energy <= 0){
					if (++frameCounter<= 24){
						graphics.drawString(new StringBuffer() .append("获得") .append(score*10) .append("金钱")	.toString(), 88 , 80 , 17);
					}else{
						frameCounter = 0;
						isBonusRoundActive = false;
						cash+=score*10 ;
					}
					return ;
				}
				// A free column starts a block when a random roll hits 12. Columns are 20 px apart
				// from x 8 to 148, and each block falls 4 to 6 px per frame.
				for (int i = 0; i < fallingItems.length; i++) {
					if (fallingItems[i][0] == 0) {
						if (MainCanvas.randomRange(0, 36) == 12) {
							fallingItems[i][0] = 1;
							fallingItems[i][1] = 8 + i * 20;
							fallingItems[i][2] = 16;
							fallingItems[i][3] = MainCanvas.randomRange(4, 6);
						}
					}else{
						graphics.fillRect(fallingItems[i][1], fallingItems[i][2], 8, 8);
						fallingItems[i][2] += fallingItems[i][3];
						// A block reaching the ground line at y 192 costs 10 energy.
						if (fallingItems[i][2] >= 192 ){
							fallingItems[i][0] = 0;
							energy -= 10;
						}
					}
				}
				// Bullets rise 8 px per frame and vanish at y 8 or above.
				for (int i = 0; i < shotBullets.length; i++) {
					if (shotBullets[i][0] == 1) {
						graphics.fillArc(shotBullets[i][1], shotBullets[i][2], 4, 4, 0, 360);
						shotBullets[i][2] -= 8;
						if (shotBullets[i][2] <= 8) {
							shotBullets[i][0] = 0;
						}
						for (int j = 0; j < fallingItems.length; j++) {
							// A hit needs the bullet x within 8 px of the block's x and the bullet
							// y inside the block's 8 px height. For a block at (48, 100), bullets
							// at x 40 to 56 and y 100 to 108 count.
							if ((fallingItems[j][0] == 1) && (shotBullets[i][1] >= fallingItems[j][1] - 8) && (shotBullets[i][1] <= fallingItems[j][1] + 8) && (shotBullets[i][2] >= fallingItems[j][2]) && (shotBullets[i][2] <= fallingItems[j][2] + 8)) {
								shotBullets[i][0] = 0;
								fallingItems[j][0] = 0;
								score += 1;
							}
						}
					}
				}
				graphics.setColor(0xffffff);
				graphics.drawRect( 30 , 196 ,102,7);
				graphics.setColor(0xff0000);
				// The red bar is energy pixels wide, inside a 102 px frame.
				graphics.fillRect( 31 , 197 ,energy,5);
				drawDigits(150,2,score,graphics);
				// The same left and right masks updatePlayer uses for walking move the launcher 8
				// px per frame. The tests run before the step, so aimOffset stays between -72 and
				// 72.
				if(MainCanvas.isHeld(0x804, true) && aimOffset>=- 64 ){
					aimOffset-=0x08;
				}
				if(MainCanvas.isHeld(0x2008, true) &&  aimOffset<=64){
					aimOffset+=0x08;
				}
				// startDelay 1 spaces the shots. Each shot takes the first free bullet row and
				// starts at the launcher tip.
				if (MainCanvas.isHeld(0x101010,true) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 1;
					for (int i = 0; i < shotBullets.length; i++) {
						if (shotBullets[i][0] == 0) {
							shotBullets[i][0] = 1;
							shotBullets[i][1] = aimOffset + 88 ;
							shotBullets[i][2] = 182;
							break;
						}
					}
				}
				break;
			}
			// Club view draw order: tiles, sorted entities, bubble types 5 to 8 above all
			// entities, then the HUD. Bubble types 0 to 4 are drawn inside drawEntities.
			drawBackdrop(graphics);
			drawEntities(graphics);
			drawBubblesOfType(5);
			drawBubblesOfType(6);
			drawBubblesOfType(7);
			drawBubblesOfType(8);
			drawHud(graphics);
			// While the arcade prompt shows, the world is frozen and only the yes/no keys are
			// read.
			if (isArcadePromptShown){
				drawArcadePrompt(graphics);
				// Accepting clears the round's arrays and resets aim, energy and score.
				if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_LEFT) != 0 && MainCanvas.startDelay ==0){
					MainCanvas.startDelay = 3;
					this .isBonusRoundActive = true;
					this .isArcadePromptShown = false;
					fallingItems = new int[8][4];
					shotBullets = new int[10][3];
					aimOffset = 0;
					energy = 100;
					score = 0;
				}
				// Declining sets frameCounter to 0, so touching the arcade again does nothing
				// until the next day rollover.
				if (MainCanvas.wasPressed(MainCanvas.KEY_SOFT_RIGHT, true) &&  MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					this .isArcadePromptShown = false;
					frameCounter = 0;
				}
				return;
			}

			// The marquee is drawn over the view but does not stop the world.
			if (isMarqueeActive){
				drawMarquee(graphics);
			}

			// The left soft key with a message pending opens the result screen. startDelay 3 keeps the same
			// press from also opening the shop.
			if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_LEFT) != 0 && MainCanvas.startDelay ==0 && isMessagePending){
				MainCanvas.startDelay = 3;
				isMessagePending = false;
				isResultShown = true;
			}
			// A shown message freezes the world; drawResultScreen handles its own keys.
			if (isResultShown){
				drawResultScreen(graphics);
				return;
			}
			// The shop also freezes the world until it is closed.
			if (isShopOpen){
				updateShop(graphics);
				drawMenuButtons(graphics);
				return;
			}
			// The renovation starts on the next frame; this frame still updates the world.
			if (isDecorationPending){
				screenState = 0x0004;
			}
			updateWorld();
			if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_LEFT) != 0 && MainCanvas.startDelay ==0 ){
				MainCanvas.startDelay = 3;
				isShopOpen = true;
			}
			break;
		}
		// Renovation wipe: 21 frames of drawWipe, then a "renovating" card and state 5.
		case 4: {
			if (++decorateFrame <= 21){
				drawWipe(graphics,decorateFrame,0);
				break;
			}
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			graphics.drawString("装修中…", 88 , 134, Graphics.HCENTER | Graphics.TOP);
			decorateFrame = 0;
			isDecorationPending = false;
			screenState = 5;
			break;
		}
		// The card stays on screen while setupStage loads the new chapter in this frame.
		case 5: {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			graphics.drawString("装修中…", 88, 134, Graphics.HCENTER | Graphics.TOP);
			setupStage(chapter);
			screenState = 1;
			break;
		}
		// Loading screen. The bar grows 8 px per step from 30 px, and the loading image moves with
		// its end.
		case 6: {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			graphics.drawString("载入中…", screenWidth / 2, 120, Graphics.HCENTER | Graphics.TOP);
			graphics.drawRect(2, 140, screenWidth - 6, 16);
			graphics.setColor(0x620160);
			graphics.fillRect(3, 141, screenWidth - 7, 15);
			graphics.setColor(0xEC008C);
			graphics.fillRect(3, 141, 30 + 8 * loadProgress, 15);
			graphics.drawImage(GameScreen.loadingImage, 26 + 8 * loadProgress, 140, 0);
			// Step 0 builds the scene and the session; startGame sets chapter, which steps 2 and
			// 13 read.
			if (loadProgress == 0) {
				loadWorldScene();
				startGame();
				System.gc();
			} else if (loadProgress < 17) {
				// Steps 2 and 13 load the image pair of the current chapter: 1 and 12 for chapter
				// 0, 17 and 16 for chapter 1, 19 and 18 for chapter 2, 21 and 20 for chapter 3.
				if (loadProgress == 2) {
					switch (chapter) {
						case 0:
							loadSprite(1);
							break;
						case 1:
							loadSprite(17);
							break;
						case 2:
							loadSprite(19);
							break;
						case 3:
							loadSprite(21);
							break;
						default:
							break;
					}
				} else if (loadProgress == 13) {
					switch (chapter) {
						case 0:
							loadSprite(12);
							break;
						case 1:
							loadSprite(16);
							break;
						case 2:
							loadSprite(18);
							break;
						case 3:
							loadSprite(20);
							break;
						default:
							break;
					}
				} else {
					// Other steps load image progress - 1, so images 0, 2 to 11 and 13 to 15.
					loadSprite(loadProgress - 1);
				}
			} else if (loadProgress == 17) {
				loadProgress = 0;
				GameScreen.loadingImage = null;
				screenState = 1;
				System.gc();
			}
			loadProgress++;
			break;
		}

		// Help screen. It shows the lines made by buildHelpLines from helpScroll down.
		case 8:{
			try {
				if (GameScreen.flagImage == null) {
					GameScreen.flagImage = Image.createImage("/flag.png");
				}
			} catch (Exception e) {
			}
			drawBackground(graphics, 0);
			graphics.setColor(0xffffff);
			graphics.drawString("帮助", 76, 6, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Rows that fit in 170 px. For example, a 16 px font gives 170 / 20 = 8 rows.
			int visibleRows = 170 / (graphics.getFont().getHeight() + 4);
			graphics.setColor(0xffffff);
			for (int row = helpScroll; row < helpScroll + visibleRows && row < helpLines.size(); row++){
				graphics.drawString((String) helpLines.elementAt(row), 5,30+(graphics.getFont().getHeight()+4)*(row-helpScroll) + 4, 0);
			}
			// The down arrow shows while lines remain below, and the up arrow while helpScroll is
			// above 0.
			if (helpLines.size() - helpScroll > visibleRows){
				graphics.drawLine(170,193,166,189);
				graphics.drawLine(170,189,170,193);
				graphics.drawLine(171,189,171,193);
				graphics.drawLine(171,193,175,189);
			}
			if (helpScroll > 0){
				graphics.drawLine(170,26,166,30);
				graphics.drawLine(171,26,171,31);
				graphics.drawLine(170,26,170,31);
				graphics.drawLine(171,26,175,30);
			}
			// The walking up and down masks scroll one line per frame; the right soft key returns
			// to play.
			if (MainCanvas.isHeld(0x201, true)){
				if (helpScroll > 0){
					helpScroll--;
				}
			}else if (MainCanvas.isHeld(0x8002, true)){
				if (helpScroll < helpLines.size() - visibleRows){
					helpScroll++;
				}
			}else if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0) {
				screenState = 1;
				System.gc();
			}
			break;
		}
		// Name entry for a new high score at rankPosition.
		case 9: {
			int titleY = 30;
			int lineStep = 18;
			int lastLineY = titleY + lineStep * 5;

			int nameRowY = lastLineY + 20;
			int startY = titleY;

			GameScreen.drawBackground(graphics, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			graphics.drawString("恭喜", (screenWidth - graphics.getFont().stringWidth("恭喜")) / 2, startY, 0);
			startY += lineStep;
			graphics.drawString("进入排行榜第", (screenWidth - graphics.getFont().stringWidth("进入排行榜第")) / 2, startY, 0);
			startY += lineStep;
			String rankText = new StringBuffer().append("").append(rankPosition+1).toString();
			graphics.drawString(rankText, (screenWidth - graphics.getFont().stringWidth(rankText)) / 2, startY, 0);
			startY += lineStep;
			graphics.drawString("位 !", (screenWidth - graphics.getFont().stringWidth("位 !")) / 2, startY, 0);
			int nameY = nameRowY;
			graphics.drawString("名字缩写:", (screenWidth - graphics.getFont().stringWidth("名字缩写:")) / 2, nameY - 18, 0);
			int nameX = 60;
			GameScreen.drawText(graphics, "* ", nameX, nameY);
			GameScreen.drawText(graphics, " ", nameX + 8, nameY);
			nameX += 16;
			String nameStr = new String(playerNameChars, 0, playerNameChars.length);
			for (int charIdx = 0; charIdx < 3; charIdx++) {
				// The character under the cursor is hidden on four frames of every eight, so it
				// blinks.
				if (charIdx != nameCursor || this.blinkTimer % 8 < 4) {
					GameScreen.drawText(graphics, nameStr.substring(charIdx, charIdx + 1), nameX, nameY);
				}
				nameX += 8;
			}
			GameScreen.drawText(graphics, " ", nameX, nameY);
			GameScreen.drawText(graphics, "*", nameX + 8, nameY);
			// Left and right move the cursor between 0 and 2. Up and down step the letter,
			// wrapping between Z and A. Any other key moves the cursor on, and at 3 the scores are
			// saved and GameScreen takes over with mode 5.
			if ((MainCanvas.keysPressed & 0x804) != 0){
				if( nameCursor> 0){
					nameCursor--;
				}
			}else if((MainCanvas.keysPressed & 0x2008) != 0 && nameCursor < 2){
				nameCursor++;
			}else if ((MainCanvas.keysPressed & 0x201) != 0) {
				if (playerNameChars[nameCursor] == 'Z') {
					playerNameChars[nameCursor] = 'A';
				} else {
					playerNameChars[nameCursor]++;
				}
			}else if ((MainCanvas.keysPressed & 0x8002) != 0) {
				if (playerNameChars[nameCursor] == 'A') {
					playerNameChars[nameCursor] = 'Z';
				} else {
					playerNameChars[nameCursor]--;
				}
			}else if (MainCanvas.keysPressed != 0) {
				nameCursor++;
				if (nameCursor == 3) {
					GameScreen.saveScores();
					GameScreen.mode = 5;
					GameScreen.selectedScore = rankPosition;
					isRunning = false;
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			// Written every frame, so the score table always holds the current initials.
			GameScreen.playerNames[rankPosition] = new String(playerNameChars);
			// blinkTimer is a byte. It is reset at 127, before the increment could wrap it to
			// -128.
			if (this.blinkTimer >= 127){
				this.blinkTimer = 0;
			}
			this.blinkTimer++;
			break;
		}
		// Settings screen. drawMusicSetting reads the left soft key, and the right soft key saves
		// scores and returns to play.
		case 14:{
			try{
				if(GameScreen.arrowImage==null){
					GameScreen.arrowImage= Image.createImage("/arraw.png");
				}
				if(GameScreen.flagImage==null){
					GameScreen.flagImage= Image.createImage("/flag.png");
				}
			}catch(Exception e){
			}
			drawBackground(graphics,2);
			graphics.setColor(0xffffff);
			graphics.drawString("设置",screenWidth/2,6,17);
			drawMusicSetting(graphics);
			if((MainCanvas.keysPressed&MainCanvas.KEY_SOFT_RIGHT)!=0){
				screenState=1;
				GameScreen.saveScores();
			}
			break;
		}
		default:
			break;
		}
		uiTick++;
	}

	/**
	 * Clears the 176 x 208 screen and draws the header and footer lines. Style 2 draws a second
	 * flag piece at the bottom left as well as the one at the bottom right.
	 */
	public static void drawBackground(Graphics graphics,int style){
		graphics.setClip(0,0,176, 208);
		graphics.setColor(0);
		graphics.fillRect(0,0,176, 208);
		graphics.setColor(0);
		graphics.fillRect(0,0,176,25);
		graphics.fillRect(0,197,176,11);
		graphics.setColor(0x666666);
		graphics.drawLine(0,25,176,25);
		graphics.drawLine(0,195,176,195);
		if(style==2){
			MainCanvas.drawClipped(graphics,GameScreen.flagImage, 164,196, 12, 0, 12, 11);
			MainCanvas.drawClipped(graphics,GameScreen.flagImage, 0,196, 0, 0, 12, 11);
		}else{
			MainCanvas.drawClipped(graphics,GameScreen.flagImage, 164,196, 12, 0, 12, 11);
		}
	}

	/**
	 * The left soft key switches GameScreen.soundOn between 0 and 5. Any positive value shows as
	 * "on".
	 */
	public void drawMusicSetting(Graphics graphics){
		graphics.setColor(0xffffff);
		graphics.drawString("音乐",45,80,0);
		graphics.setClip(0,0,176,208);
		if((MainCanvas.keysPressed&MainCanvas.KEY_SOFT_LEFT)!=0){
			if(GameScreen.soundOn>0){
				GameScreen.soundOn=0;
			}else{
				GameScreen.soundOn=5;
			}
		}
		if(GameScreen.soundOn<=0){
			graphics.drawString("关",120,80,0);
		}else{
			graphics.drawString("开",120,80,0);
		}
	}

	/**
	 * Entered from state 5 after a renovation. It loads the new chapter's image pair, loads its
	 * map, removes the layer 1 and 2 sprites of one pair of sets and spawns the chapter's scenery.
	 */
	private void setupStage(int stageIndex)
	{
		int primaryType = 0;
		int secondaryType = 0;
		// With the chapter order 0, 3, 2, 1 set by stageItemIds, each case removes the sets of the
		// chapter before it. For example, entering chapter 3 removes sets 1 and 12, which chapter
		// 0 used.
		switch (stageIndex) {
			case 1:
				loadSprite(16);
				loadSprite(17);
				primaryType = 19;
				secondaryType = 18;
				break;
			case 2:
				loadSprite(18);
				loadSprite(19);
				primaryType = 21;
				secondaryType = 20;
				break;
			case 3:
				loadSprite(20);
				loadSprite(21);
				primaryType = 1;
				secondaryType = 12;
				break;
			default:
				break;
		}
		TileMap.resetCamera();
		worldMap.loadMap(stageIndex);
		int k;
		for (k = 0; k < entityPools[1].length; k++) {
			Sprite sprite = entityPools[1][k];
			if (sprite.active && (sprite.defIndex == secondaryType || sprite.defIndex == primaryType )){
				removeEntity(sprite);
			}
		}

		for (k = 0; k < entityPools[2].length; k++) {
			Sprite sprite = entityPools[2][k];
			if (sprite.active && (sprite.defIndex == secondaryType || sprite.defIndex == primaryType)){
				removeEntity(sprite);
			}
		}

		spawnStageEntities(stageIndex);
	}

	/**
	 * Calls getResourceAsStream again until it returns a stream, so this returns only once the
	 * resource is found.
	 */
	protected final InputStream openResource(String resourcePath){
		InputStream stream = getClass().getResourceAsStream(resourcePath);
		for (; stream == null; stream = getClass().getResourceAsStream(resourcePath))
		{
		}
		return stream;
	}

	/**
	 * Puts the sprite into the first inactive slot of the layer, replacing the object that was
	 * there. When every slot is active it prints a message and returns null, so callers add
	 * nothing.
	 */
	private Sprite addEntity(Sprite entity,int layer){
		int slot;
		for (slot = 0; slot < entityPools[layer].length ; slot++){
			if (entityPools[layer][slot].active)
				continue;
			break;
		}

		if (slot == entityPools[layer].length) {
			System.out.println("no more space");
			return null;
		}
		entity.layer = (byte) layer;
		entity.active = true;
		entity.frameTimer = 0;
		entityPools[layer][slot] = entity;
		return entity;
	}

	/**
	 * Only marks the sprite inactive. The slot is reused by the next addEntity on that layer.
	 */
	private void removeEntity (Sprite entity){
		if (!entity.active)
			return;
		entity.active = false;
	}

	/**
	 * Loads "/N.png" into cache slot N once. Slots outside the 24-entry cache are ignored, and a
	 * failed load leaves the slot null.
	 */
	private void loadSprite(int imageslot) {
		if (imageslot < imageCache.length){
			if (imageCache[imageslot] != null)
				return;
			try {
				imageCache[imageslot]= Image.createImage(new StringBuffer().append("/").append(imageslot).append(".png").toString());
			} catch (IOException e){
			}
		}
	}

	/**
	 * Calendar runs before cash, so on a rollover frame updateDailyCash sees dayFrames at 0 and
	 * charges wages.
	 */
	private void updateWorld(){
		if (isPlayerControlEnabled)
			worldMap.follow(player);
		updateAllEntities();
		updatePlayer();
		updateCalendar();
		updateDailyCash();
	}

	/**
	 * The offer succeeds only if the item was bought, so it is no longer queued, and no service
	 * kind is short. For example, a 600 round table pays 780 on success or charges 900 on failure.
	 */
	private void settleOffer(){
		if (!isInShopQueue(offerItemId) && !isUnderSupplied()){
			cash += balanceAmount ;
			resultType = 14;
		}else{
			cash -= penaltyAmount ;
			resultType = 13;
		}
	}

	/**
	 * True when any of the 7 kinds has less supply than demand.
	 */
	private boolean isUnderSupplied(){
		for (int i = 0; i < supplyProvided.length; i++){
			if (supplyProvided[i] - requiredSupply[i] < 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search of shopQueue by item id.
	 */
	private boolean isInShopQueue(int itemId){
		for (int i = 0; i < shopQueue.size(); i++){
			if (((Snapshot) shopQueue.elementAt(i)).itemId == itemId){
				return true;
			}
		}
		return false;
	}

	private void updateCalendar(){
		// A day is 720 frames. frameCounter returns to 1 so the arcade and DJ booth can react
		// again.
		if (++dayFrames == 720){
			dayFrames = 0;
			this.frameCounter = 1;
			dayNumber++;
			// The ending needs the flag from the buy page and at least 20000 cash at a rollover.
			if (isEligibleForEnding && cash >= 20000){
				isMessagePending = true;
				resultType = 15;
			}
			// An accepted offer is settled on the rollover where dayNumber reaches offerDueDay.
			// This is checked before any new offer can be made.
			if(isOfferAccepted&&dayNumber==offerDueDay) {
				isOfferAccepted = false;
				offerDueDay = 0;
				settleOffer();
				isMessagePending = true;
			}else if(!isOfferAccepted&&stage==4&&isInShopQueue(LOVE_SOFA)) {
				offerItemId =  LOVE_SOFA;
				depositAmount  = 4000;
				penaltyAmount = 8000;
				balanceAmount = 6000;
				isMessagePending = true;
				resultType = 10;
			}else if(!isOfferAccepted&&stage==5&&isInShopQueue(KTV_SOFA)) {
				offerItemId = KTV_SOFA;
				depositAmount  = 2000;
				penaltyAmount = 4000;
				balanceAmount = 4000;
				isMessagePending = true;
				resultType = 11;
			}else if(!isOfferAccepted&&stage==7&&isInShopQueue(PERFORMANCE_STAGE)) {
				offerItemId  = PERFORMANCE_STAGE;
				depositAmount  = 6000;
				penaltyAmount = 10000;
				balanceAmount = 6000;
				this.isMessagePending = true;
				resultType = 12;
			}else if(dayNumber%2==0&&stage<3&&shopQueue.size()!=0&&!isOfferAccepted) {
				int taskIndex = MainCanvas.randomRange(0,shopQueue.size()-1);
				Snapshot task = (Snapshot) shopQueue.elementAt(taskIndex);
				offerItemId = task.itemId;
				// The requested item id picks the matching resultTexts entry. For example, 24
				// (round table) gives text 5 and 22 (crystal bar) gives text 8. An item with no
				// text makes no offer.
				switch(task.itemId) {
				case CRYSTAL_BAR_COUNTER:
					resultType = 8;
					break;
				case LUXURY_BAR_COUNTER:
					resultType = 9;
					break;
				case ROUND_TABLE:
					resultType = 5;
					break;
				case JUKEBOX:
					resultType = 7;
					break;
				case ARCADE_MACHINE:
					resultType = 6;
					break;
				default:
					return;
				}
				// Amounts are fractions of the price. For example, the 400 arcade gives deposit
				// 280, penalty 600 and balance 520.
				depositAmount    =task.price*7/10;
				penaltyAmount = task.price*3/2;
				balanceAmount=task.price*13/10 ;
				isMessagePending = true;
			}
		}
		// On day 1 at frame 120, result 1 is raised unless a purchase report is waiting.
		if (dayNumber == 1 && dayFrames == 120 && resultType != 3){
			resultType = 1;
			isMessagePending = true;
		}
	}

	/**
	 * Income is paid on every 72nd frame of the day while cash is 25000 or less. For example,
	 * income 15 with one kind 5 short pays 10 each time, 100 a day.
	 */
	private void updateDailyCash() {
		if ((dayFrames % 72) == 0 && cash <= 25000 ){
			cash += (long) (totalRequired - dailyDeficit);
		}
		// At the rollover, wages are charged. If demand exceeds income, the loss warning (result
		// 4) is raised, unless a message or purchase report is already waiting.
		if (dayFrames == 0){
			cash-=dailyCost;
			if (totalRequired < dailyDeficit && !isMessagePending && resultType!=3 ){
				this.isMessagePending= true;
				resultType = 4;
			}
			cashSnapshot = cash;
		}
		// A pending message defers the game over; drawResultScreen checks cash again when it is
		// dismissed.
		if ( cash< 0  && !isMessagePending ){
			isGameOver = true;
		}
	}

	/**
	 * Rebuilds wages, supply, deficit and shortage icons from the current lists. It must run
	 * before settleDay, because demand and income are added only for owned items still inactive.
	 */
	private void recalculateDailyBalance() {
		dailyCost = 0;
		dailyDeficit = 0;
		supplyProvided = new int[7];
		costMarkers.removeAllElements();
		costMarkers.trimToSize();
		int i;
		Snapshot task;
		for (i = 0; i < ownedItems.size(); ++i) {
			task = (Snapshot) ownedItems.elementAt(i);
			if (!task.active) {
				// saveStats() is called before stats are read, both here and in showItemRequirements.
				task.saveStats();
				totalRequired += task.income;
				for (int j = 3; j < task.stats.length; ++j) {
					requiredSupply[j - 3] += task.stats[j];
				}
			}
		}
		for (i = 0; i < staffRoster.size(); ++i) {
			task = (Snapshot) staffRoster.elementAt(i);
			task.saveStats();
			// Staff stats[0] and stats[1] are wages. stats[3] to stats[9] supply kinds 0 to 6, and
			// stats[2] is not used here.
			for (int j = 0; j < task.stats.length; ++j) {
				if (j > 2) {
					supplyProvided[j - 3] += task.stats[j];
				} else if (j < 2) {
					dailyCost += task.stats[j];
				}
			}
		}
		// For example, demand 20 with supply 12 adds 8 and a shortage icon. Demand 30 with supply
		// 45 gives -15, which is floored to -10.
		for (i = 0; i < requiredSupply.length; ++i) {
			if (supplyProvided[i] < requiredSupply[i])
			{
				addShortageMarker(i);
			}
			int deficit = requiredSupply[i] - supplyProvided[i];
			if (deficit < -10) {
				deficit = -10;
			}
			dailyDeficit += deficit;
		}
	}

	/**
	 * Appends a HUD icon for a short kind, 12 px after the last one, starting at x 56. The
	 * kind-to-frame mapping matches showItemRequirements for stats[3] to stats[9].
	 */
	private void addShortageMarker(int kind) {
		int size = costMarkers.size();
		Sprite marker = new Sprite();
		marker.defIndex = 11;
		switch (kind) {
		case 0:
			marker.init(24);
			break;
		case 1:
			marker.init(30);
			break;
		case 2:
			marker.init(32);
			break;
		case 3:
			marker.init(29);
			break;
		case 4:
			marker.init(23);
			break;
		case 5:
			marker.init(28);
			break;
		case 6:
			marker.init(27);
			break;
		default:
			break;
		}
		marker.posX =(short) (0x38 + size * 12);
		marker.posY = (short) 13;
		costMarkers.addElement(marker);
	}

	/**
	 * Markers are drawn in screen coordinates, with no camera offset.
	 */
	private void renderCostMarkers(){
		for (int j = 0; j < costMarkers.size(); j++){
			Sprite marker = (Sprite) costMarkers.elementAt(j);
			marker.draw(marker.posX,marker.posY);
		}
	}

	/**
	 * Tests the position op would reach after its hitOffset step and clears collidable if it is
	 * blocked. It blocks the luxury bar strip, the map margins, tile 0, overlap with any other
	 * active layer-1 sprite and the attack area of set 2 frame 2 sprites.
	 */
	private void checkMove(Sprite op){
		int xs = op.posX+op.hitOffsetX;
		int ys = op.posY+ op.hitOffsetY;
		if (hasLuxuryBar && xs < 50 && ys < TileMap.mapHeight*TileMap.tileWidth - 100 && ys > TileMap.mapHeight*TileMap.tileWidth - 200){
			op.collidable = false;
		}
		if (xs < 15 || xs > TileMap.mapWidth*TileMap.tileWidth -10 || ys < 20 || ys > TileMap.mapHeight*TileMap.tileWidth){
			op.collidable = false;
		}
		if (TileMap.getTile(xs/TileMap.tileWidth,ys/TileMap.tileHeight ) == 0){
			op.collidable = false;
		}

		// Skipping op itself is needed because the player is in layer 1 too.
		for (int i = 0; i < entityPools[1].length  ; i++){
			Sprite og = entityPools[1][i ];
			if (!og.active || op == og){
				continue;
			}
			if (op.collidesWith(og)){
				op.collidable = false;
			}
			if (og.defIndex == 2 && og.frameKey==2 && og.attacks(op)){
				op.collidable = false;
			}
		}
	}

	/**
	 * Picks the music track for the zone under the player, then moves it one 4 px step in the held
	 * direction if checkMove allows, and sometimes adds a smoke puff.
	 */
	private void updatePlayer() {
		int tileType = TileMap.getTile(player.posX/8,player.posY/8);
		int lastType = 0;
		// Tiles 0, 1 and -1 use track 0. An unlocked tile 3 uses track 5, tile 2 track 1, and any
		// other unlocked tile n uses track n - 2, so tile 5 gives 3. A locked tile keeps track 0.
		if (tileType == 0 | tileType == 1 || tileType == -1){
			lastType = 0;
		}else{
			if (tileType == 3 && unlockFlags[tileType - 1] == 1){
				lastType = 5;
			}else if (tileType == 2 && unlockFlags[tileType - 1] == 1){
				lastType = 1;
			}else if (unlockFlags[tileType - 1] == 1){
				lastType = tileType - 2;
			}
		}
		if (lastType!= lastTileType){
			MainCanvas.playTrack(lastType);
			lastTileType = lastType;
		}
		player.collidable = true;
		player.hitOffsetX = 0;
		player.hitOffsetY = 0;
		// Only one direction is taken per frame, tested in the order up, down, left, right.
		if(MainCanvas.isHeld(0x201, true)){
			player.flipFlags = DIR_UP;
			player.hitOffsetY = -4;
			player.setAnim(6);
		}else if(MainCanvas.isHeld(0x8002, true)){
			player.flipFlags = DIR_DOWN;
			player.hitOffsetY = 4;
			player.setAnim(4);
		}else if(MainCanvas.isHeld(0x804, true)){
			player.flipFlags = DIR_LEFT;
			player.hitOffsetX = -4;
			player.setAnim(7);
		}else if(MainCanvas.isHeld(0x2008, true)){
			player.flipFlags = DIR_RIGHT;
			player.hitOffsetX = 4;
			player.setAnim(5);
		}else{
			player.setAnim(player .flipFlags);
		}
		checkMove(player );
		if (player.collidable){
			player.move(player.hitOffsetX,player.hitOffsetY);
		}
		// The puff interval is rolled each frame between 12 and 24, so puffs come at irregular
		// times.
		if ((frameTick % (12+MainCanvas.randomRange(0,12)) )==0){
			spawnBubble();
		}
	}

	/**
	 * itemId 44 marks the player's bubbles; updatePlayerBubbles removes them from pool 2 after
	 * their last frame. While facing up the bubble is added but disabled.
	 */
	private void spawnBubble(){
		Sprite bubble = new Sprite();
		bubble.defIndex = 0;
		bubble.init( 8);
		bubble.itemId = SMOKE;
		switch(player.flipFlags){
			case DIR_DOWN:
				bubble.posX = (short) (player.posX+7);
				bubble.posY = (short) (player.posY-30);
				break;
			case DIR_RIGHT:
				bubble.posX = (short) (player.posX+11);
				bubble.posY = (short) (player.posY-28);
				break;
			case DIR_UP:
				bubble.enabled = false;
				break;
			case DIR_LEFT:
				bubble.posX = (short) (player.posX-10);
				bubble.posY = (short) (player.posY-30);
				break;
			default:
				break;
		}
		addEntity(bubble,2);
	}

	/**
	 * The hire list is built from active items. Only the first copy (copyNumber <= 1) offers staff, so
	 * buying a second copy adds no duplicate candidates.
	 */
	private void generateCandidates() {
		for (int i = 0; i < ownedItems.size(); i++){
			Snapshot task = (Snapshot) ownedItems.elementAt(i);
			if (task.copyNumber<=1){
				Snapshot taskA = new Snapshot();
				Snapshot taskB = new Snapshot();
				Snapshot taskC = new Snapshot();
				if(task.kind==2){
					switch(task.spriteIndex){
					case 0:
						taskA.kind = 4;
						taskA.spriteIndex = 0;
						taskA.timer = MainCanvas.randomRange(7,10);
						taskA.wage = MainCanvas.randomRange(20,27);
						taskA.itemId = BARTENDER;
						taskA.group = 5;
						candidateList.addElement(taskA);
						break;
					case 1:
					case 2:
						taskA.kind = 4;
						taskA.spriteIndex =  2;
						taskA.timer = MainCanvas.randomRange(13,17);
						taskA.wage = MainCanvas.randomRange(50,60);
						taskA.lives = MainCanvas.randomRange(7,10);
						taskA.itemId = MIXOLOGIST;
						taskA.group = 5;
						candidateList.addElement(taskA);
						break;
					case 6:
						taskA.kind = 4;
						taskA.spriteIndex = 3;
						taskA.timer = MainCanvas.randomRange(15,19);
						taskA.score = MainCanvas.randomRange(5,10);
						taskA.wage = MainCanvas.randomRange(100,130);
						taskA.itemId = JUNIOR_MALE_DANCER;
						taskA.group = 8;
						candidateList.addElement(taskA);

						taskB.kind = 4;
						taskB.spriteIndex = 4;
						taskB.timer = MainCanvas.randomRange(15,19);
						taskB.speedY = MainCanvas.randomRange(5,10);
						taskB.wage = MainCanvas.randomRange(100,130);
						taskB.itemId = JUNIOR_FEMALE_DANCER;
						taskB.group = 9;
						candidateList.addElement(taskB);
						break;
					case 7:
						taskA.kind = 4;
						taskA.spriteIndex = 5;
						taskA.timer = MainCanvas.randomRange(19,22);
						taskA.wage = MainCanvas.randomRange(210,300);
						taskA.score = MainCanvas.randomRange(12,17);
						taskA.appeal = MainCanvas.randomRange(14,17);
						taskA.itemId = MID_MALE_DANCER;
						taskA.group = 8;
						candidateList.addElement(taskA);
						taskB.kind = 4;
						taskB.spriteIndex = 6;
						taskB.timer = MainCanvas.randomRange(19,22);
						taskB.wage = MainCanvas.randomRange(210,300);
						taskB.speedY = MainCanvas.randomRange(12,17);
						taskB.appeal = MainCanvas.randomRange(14,17);
						taskB.itemId = MID_FEMALE_DANCER;
						taskB.group = 9;
						candidateList.addElement(taskB);
						break;
					case 8:
						taskA.kind = 4;
						taskA.spriteIndex = 7;
						taskA.timer = MainCanvas.randomRange(13,17);
						taskA.wage = MainCanvas.randomRange(410,600);
						taskA.stateTime = MainCanvas.randomRange(19,21);
						taskA.appeal = MainCanvas.randomRange(11,15);
						taskA.itemId = SENIOR_FEMALE_DANCER;
						taskA.group = 9;
						candidateList.addElement(taskA);
						taskB.kind = 4;
						taskB.spriteIndex = 8;
						taskB.timer = MainCanvas.randomRange(13,17);
						taskB.wage = MainCanvas.randomRange(410,600);
						taskB.stateTime = MainCanvas.randomRange(19,21);
						taskB.appeal = MainCanvas.randomRange(11,15);
						taskB.itemId = SENIOR_MALE_DANCER;
						taskB.group = 8;
						candidateList.addElement(taskB);
						taskC.kind = 4;
						taskC.spriteIndex = 9;
						taskC.timer = MainCanvas.randomRange(15,19);
						taskC.wage = MainCanvas.randomRange(1000,1300);
						taskC.stateTime = MainCanvas .randomRange(17,23);
						taskC.itemId = LADYBOY;
						candidateList.addElement(taskC);
						break;
					case 9:
						taskA.kind = 4;
						taskA.spriteIndex = 11;
						taskA.wage = MainCanvas.randomRange(1500,2000);
						taskA.speedX = MainCanvas.randomRange(2,7);
						taskA.timer = MainCanvas.randomRange(10,30);
						taskA.speedY = MainCanvas.randomRange(10,30);
						taskA.stateTime = MainCanvas.randomRange(10,30);
						taskA.lives = MainCanvas.randomRange(10,30);
						taskA.appeal = MainCanvas.randomRange(10,30);
						taskA.itemId = FEMALE_STAR;
						taskA.group = 9;
						candidateList.addElement(taskA);

						taskB.kind = 4;
						taskB.spriteIndex = 12;
						taskB.wage = MainCanvas.randomRange(1500,2000);
						taskB.speedX = MainCanvas.randomRange(2,7);
						taskB.timer = MainCanvas.randomRange(10,30);
						taskB.score = MainCanvas.randomRange(10,30);
						taskB.stateTime = MainCanvas.randomRange(10,30);
						taskB.lives = MainCanvas.randomRange(10,30);
						taskB.appeal = MainCanvas.randomRange(10,30);
						taskB.itemId = MALE_STAR;
						taskB.group = 8;
						candidateList.addElement(taskB);
						break;
					default:
						break;
					}
				}else if(task.kind==3){
					switch(task.spriteIndex){
					case 20:
						taskA.kind = 7;
						taskA.spriteIndex = 0;
						taskA.health = MainCanvas.randomRange(10,17);
						taskA.wage = MainCanvas.randomRange(25,30);
						taskA.itemId = MALE_WAITER;
						taskA.group = 6;
						candidateList.addElement(taskA);

						taskB.kind = 8;
						taskB.spriteIndex = 4;
						taskB.wage = MainCanvas.randomRange(25,30);
						taskB.timer = MainCanvas.randomRange(13,17);
						taskB.itemId = FEMALE_WAITER;
						taskB.group = 7;
						candidateList.addElement(taskB);
						break;
					case 22:
						taskA.kind = 10;
						taskA.spriteIndex = 0;
						taskA.health = MainCanvas.randomRange(19,24);
						taskA.wage  = MainCanvas.randomRange(57,70);
						taskA.appeal = MainCanvas.randomRange(9,15);
						taskA.timer = MainCanvas.randomRange(9,13);
						taskA.itemId = INNOCENT_GIRL;
						taskA.group = 7;
						candidateList.addElement(taskA);

						taskB.kind = 4;
						taskB.spriteIndex = 10;
						taskB.health = MainCanvas.randomRange(28,32);
						taskB.wage  = MainCanvas.randomRange(80,100);
						taskB.lives = MainCanvas.randomRange(11,15);
						taskB.score = MainCanvas.randomRange(15,20);
						taskB.itemId = HUNK;
						candidateList.addElement(taskB);
						break;
					case 26:
						taskA.kind = 10;
						taskA.spriteIndex = 16;
						taskA.health = MainCanvas.randomRange(30,37);
						taskA.wage  = MainCanvas.randomRange(97,110);
						taskA.stateTime = MainCanvas.randomRange(22,27);
						taskA.speedY = MainCanvas.randomRange(15,20);
						taskA.itemId = BIKINI_GIRL;
						candidateList.addElement(taskA);
						break;
					case 31:
						taskA.kind = 8;
						taskA.spriteIndex = 8;
						taskA.lives = MainCanvas.randomRange(20,25);
						taskA.wage  = MainCanvas.randomRange(150,180);
						taskA.speedY = MainCanvas.randomRange(24,30);
						taskA.itemId = BUNNY_GIRL;
						candidateList.addElement(taskA);

						taskB.kind = 9;
						taskB.spriteIndex = 0;
						taskB.score = MainCanvas.randomRange(30,35);
						taskB.wage  = MainCanvas.randomRange(210,270);
						taskB.appeal = MainCanvas.randomRange(20,27);
						taskB.itemId = MUSCLE_MAN;
						candidateList.addElement(taskB);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Five toolbar icons at x 20, 55, 90, 125 and 160, then a selector sprite. The selector is
	 * marked not collidable so updateShop can find it and move it under the chosen icon.
	 */
	private void initToolbar() {
		int i;
		for (i = 0; i < 5; ++i) {
			Sprite item = new Sprite();
			item.defIndex = 11;
			item.init(toolbarIconIds[i]);
			item.posX = (short) (0x14 + 35 * i);
			item.posY = 196 ;
			this.menuButtons.addElement(item);
		}

		Sprite closeButton = new Sprite();
		closeButton.defIndex = 11;
		closeButton.init(38);
		closeButton.posX = 88;
		closeButton.posY = 199;
		closeButton.collidable = false;
		menuButtons.addElement(closeButton);
	}

	/**
	 * Toolbar mode 0 moves the selector and opens a page; mode 1 runs the page and goes back to
	 * the toolbar on the right soft key.
	 */
	private void updateShop(Graphics graphics){
		if (needsShopInit) {
			initToolbar();
			this.needsShopInit = false;
		}
		switch (this.screenMode) {
			case 0:{
				if ((MainCanvas.isHeld(0x804, true)) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					this.menuSelection--;
					if (this.menuSelection< 0)
					{
						this.menuSelection = 4;
					}
				}else if ((MainCanvas.isHeld(0x2008, true)) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					this.menuSelection++;
					if ( this.menuSelection > 4){
						this.menuSelection = 0;
					}
				}else if ((MainCanvas.isHeld(MainCanvas.KEY_SOFT_RIGHT, true)) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					isShopOpen = false;
					menuSelection = 2;
					recalculateDailyBalance();
					settleDay(true);
				}else if (MainCanvas.wasPressed(0x101010,true) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					this.screenMode = 1;
					this.menuButtons.removeAllElements();
					this.isListBuilt = false;
					// The system page stops the music, and leaving it starts track 0 again.
					if (menuSelection == 4){
						MainCanvas.stopTrack();
					}
				}
				for (int i = 0; i < this.menuButtons.size(); i++){
					Sprite button = (Sprite) this.menuButtons.elementAt(i);
					button.setAnim(button.frameKey);
					if (!button.collidable){
						// Selector x is 88 + (menuSelection - 2) * 35, so slot 2 sits at 88 and
						// slot 0 at 18.
						button.posX = (short) (88 + (this.menuSelection-2)*35);
					}
				}
				break;
			}
			case 1:{
				drawShopBackground(graphics);
				updateMenuPage(this.menuSelection, graphics);
				if (MainCanvas.wasPressed(MainCanvas.KEY_SOFT_RIGHT,true) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					screenMode = 0;
					menuButtons.removeAllElements();
					requirementIcons.removeAllElements();
					menuItems.removeAllElements();
					lastSelectedIndex = -1;
					selectedIndex = 0;
					needsShopInit = true;
					if (menuSelection == 4){
						MainCanvas.playTrack(0);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Loads the shop images on first use and draws the red frame: the back.png strip tiled every 8
	 * px, then border pieces cut from image 13. drawResultScreen uses the same pieces.
	 */
	private void drawShopBackground(Graphics graphics){
		if ( backgroundImage == null) {
			try {
				backgroundImage = Image.createImage("/back.png");
			}catch (Exception e) {
			}
		}
		if ( imageCache[13] == null){
			try {
				imageCache[13] = Image.createImage("/13.png");
			} catch (IOException e) {
			}
		}
		graphics.setClip(0, 0, 176, 208 );
		graphics.setColor(0xff0000);
		graphics.fillRoundRect(0, 0, 176, 208, 3, 3);
		for(int i = 1; i<21; i++){
			graphics.drawImage(backgroundImage, i*8, -2, 0);
		}

		graphics.setColor(0);
		graphics.fillRect(2, 2, 6, 204);
		graphics.fillRect(2, 2, 172, 4);
		graphics.fillRect(168, 2, 6, 204);
		graphics.fillRect(202, 2, 172, 4);
		MainCanvas.drawClipped( graphics,imageCache[13],0,0,0,0,12,12);
		MainCanvas.drawClipped( graphics,imageCache[13],0,12,0,12,8,90);
		MainCanvas.drawClipped( graphics,imageCache[13],0,102,0,12,8,90);
		MainCanvas.drawClipped( graphics,imageCache[13],0,122,0,12,8,90);
		MainCanvas.drawClipped( graphics,imageCache[13],12,0,40,69,76,8);
		MainCanvas.drawClipped( graphics,imageCache[13],88,0,40,69,76,8);
		MainCanvas.drawClipped( graphics,imageCache[13],160, 0, 67, 0, 16, 12);
		MainCanvas.drawClipped( graphics,imageCache[13],168, 12,0,12,8,90);
		MainCanvas.drawClipped( graphics,imageCache[13],168,102,0,12,8,90);
		MainCanvas.drawClipped( graphics,imageCache[13],168,122,0,12,8,90);
		MainCanvas.drawClipped( graphics,imageCache[13],0,196, 8,22,32,17);
		MainCanvas.drawClipped( graphics,imageCache[13],32,196, 8,40,32,17);
		MainCanvas.drawClipped( graphics,imageCache[13],64,196, 8,40,32,17);
		MainCanvas.drawClipped( graphics,imageCache[13],96,196, 8,40,32,17);
		MainCanvas.drawClipped( graphics,imageCache[13],128,196, 8,40,32,17);
		MainCanvas.drawClipped( graphics,imageCache[13],160,196, 8,40,32,17);
		MainCanvas.drawClipped( graphics,imageCache[13],143,190, 8,57,32,23);
		MainCanvas.drawClipped( graphics,imageCache[13],8,187,12,0,24,21);
		MainCanvas.drawClipped( graphics,imageCache[13],144,187,12,0,24,21);
		MainCanvas.drawClipped( graphics,imageCache[13],13,190,36,0,16,13);
		MainCanvas.drawClipped( graphics,imageCache[13],148,190,52,0,15,12);
	}

	/**
	 * Adds the pane and the page title, frame menuType + 2 of set 13, both centred at (88, 104),
	 * then builds the page's list. Opening the buy page calls refillShopQueue, so the stage
	 * advances only when this page is opened with an empty queue.
	 */
	private void openMenu(int menuType){
		for(int i = 1; i< 2; i++){
			Sprite pane = new Sprite();
			pane.defIndex = 13;
			pane.init( i) ;
			pane.posX = 88 ;
			pane.posY = 104 ;
			menuButtons.addElement( pane);
		}
		Sprite titleBar = new Sprite();
		titleBar.defIndex = 13;
		titleBar.init( menuType+ 2);
		titleBar.posX = 88 ;
		titleBar.posY = 104 ;
		menuButtons.addElement( titleBar);
		switch (menuType) {
			case 0:{
				buildListButtons ( staffRoster ,0);
				break;
			}
			case 1:{
				candidateList.removeAllElements();
				generateCandidates();
				buildListButtons (  candidateList ,0);
				break;
			}
			case 3:{
				refillShopQueue();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Places one icon per entry in a grid of 6 per row and 12 per page: x = 24 + column * 24, y =
	 * 80 + row * 40 less the icon height. For example, index 7 sits at x 48 on the second row. The
	 * cursor sprite is added last.
	 */
	private void buildListButtons(Vector list,int yOffset){
		for (int index = 0; index < list.size(); index++){
			Snapshot task = (Snapshot) list.elementAt(index);
			Sprite item = new Sprite();
			item.defIndex = task.kind;
			item.init(task.spriteIndex);
			item.posX = (short) (24 + (index % 12 )% 6 * 24);
			item.posY = (short)  (80 + (index % 12 ) / 6 * 40-item.hitBox[3]);
			menuItems.addElement(item);
		}
		Sprite last = new Sprite();
		last.defIndex = 11;
		last.init(39);
		menuItems.addElement(last);
	}

	/**
	 * Acts only when the queue is empty. The stage advances and row stage - 1 of stageItemIds is
	 * queued. For a new game, stage 0 becomes 1 with ids 22, 24 and 29. The stage is capped at 8
	 * with nothing queued, which later lets page 3 flag the ending.
	 */
	private void refillShopQueue(){
		int i;
		Snapshot task;
		if (shopQueue.size() == 0){
			stage++;
			if (stage > 1){
				hasAdvanced = true;
			}
			if (stage >= 9){
				stage = 8;
				return;
			}
			for (i = 0; i < stageItemIds[stage - 1].length ; i++){
				task = new Snapshot();
				task.itemId = stageItemIds[stage- 1][i] ;
				// Base income is 15 for the wooden bar and 20 for the rest; the renovations
				// override it with 30, 25 and 20.
				if (task.itemId == WOODEN_BAR_COUNTER){
					task.income = 15;
				}else{
					task.income = 20;
				}
				switch (task.itemId) {
				case WOODEN_BAR_COUNTER:
					task.kind = 2;
					task.spriteIndex = 0;
					task.price = 0;
					task.timer = 20;
					task.group = 0;
					break;
				case CRYSTAL_BAR_COUNTER:
					task.kind = 2;
					task.spriteIndex = 1;
					task.price = 500;
					task.timer = MainCanvas.randomRange(12,15);
					task.lives = MainCanvas.randomRange(9,13);
					task.group = 0;
					break;
				case LUXURY_BAR_COUNTER:
					task.kind = 2;
					task.spriteIndex = 2;
					task.price = 2000;
					task.timer = MainCanvas.randomRange(15,20);
					task.lives = MainCanvas.randomRange(15,17);
					task.group = 0;
					break;
				case ROUND_TABLE:
					task.kind = 3;
					task.spriteIndex = 20;
					task.price = 600;
					task.health = MainCanvas.randomRange(15,20);
					task.group = 1;
					break;
				case WAVE_TABLE:
					task.kind = 3;
					task.spriteIndex = 22;
					task.price = 1500;
					task.health = MainCanvas.randomRange(23,25);
					task.appeal = MainCanvas.randomRange(10,17);
					task.score = MainCanvas.randomRange(13,21);
					task.lives = MainCanvas.randomRange(12,17);
					task.group = 1;
					break;
				case KTV_SOFA:
					task.kind = 3;
					task.spriteIndex = 26;
					task.price = 2500;
					task.health = MainCanvas.randomRange(33,40);
					task.stateTime = MainCanvas.randomRange(20,25);
					task.speedY = MainCanvas.randomRange(17,23);
					break;
				case LOVE_SOFA:
					task.kind = 3;
					task.spriteIndex = 31;
					task.price = 5000;
					task.lives = MainCanvas.randomRange(23,27);
					task.score = MainCanvas.randomRange(32,38);
					task.speedY = MainCanvas.randomRange(25,33);
					task.appeal = MainCanvas.randomRange(20,31);
					break;
				case JUKEBOX:
					task.kind = 6;
					task.spriteIndex = 0;
					task.price = 1200;
					task.timer = MainCanvas.randomRange(2,5);
					break;
				case ARCADE_MACHINE:
					task.kind = 6;
					task.spriteIndex = 1;
					task.price = 400;
					task.timer = MainCanvas.randomRange(2,5);
					break;
				case DJ_BOOTH:
					task.kind = 6;
					task.spriteIndex = 2;
					task.price = 3000;
					task.timer = MainCanvas.randomRange(25,30);
					task.lives = MainCanvas.randomRange(23,27);
					task.score = MainCanvas.randomRange(23,30);
					break;
				case MINI_STAGE:
					task.kind = 2;
					task.spriteIndex = 6;
					task.price = 1500;
					task.timer = MainCanvas.randomRange(10,16);
					task.score = MainCanvas.randomRange(5,10);
					task.speedY = MainCanvas.randomRange(5,10);
					task.group = 2;
					break;
				case SIMPLE_STAGE:
					task.kind = 2;
					task.spriteIndex = 7;
					task.price = 3200;
					task.timer = MainCanvas.randomRange(18,23);
					task.speedY = MainCanvas.randomRange(11,19);
					task.score = MainCanvas.randomRange(10,20);
					task.appeal = MainCanvas.randomRange(13,19);
					task.group = 2;
					break;
				case LARGE_STAGE:
					task.kind = 2;
					task.spriteIndex = 8;
					task.price = 5000;
					task.timer = MainCanvas.randomRange(19,22);
					task.stateTime = MainCanvas.randomRange(23,30);
					task.appeal = MainCanvas.randomRange(17,23);
					task.group = 2;
					break;
				case PERFORMANCE_STAGE:
					task.kind = 2;
					task.spriteIndex = 9;
					task.price = 10000;
					task.timer = MainCanvas.randomRange(10,30);
					task.score = MainCanvas.randomRange(10,30);
					task.stateTime = MainCanvas.randomRange(10,30);
					task.lives = MainCanvas.randomRange(10,30);
					task.appeal = MainCanvas.randomRange(10,30);
					task.group = 2;
					break;
				case TELEVISION:
					task.kind = 5;
					task.spriteIndex = 0;
					task.price = 3000;
					task.timer = MainCanvas.randomRange(4,6);
					task.group = 3;
					break;
				case REAR_PROJECTION:
					task.kind = 5;
					task.spriteIndex = 1;
					task.price = 4500;
					task.timer = MainCanvas.randomRange(5,7);
					task.group = 3;
					break;
				case SMALL_PROJECTOR:
					task.kind = 5;
					task.spriteIndex = 2;
					task.price = 6500;
					task.timer = MainCanvas.randomRange(6,8);
					task.group = 4;
					break;
				case FULL_PROJECTOR:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 9000;
					task.timer = MainCanvas.randomRange(3,7);
					task.score = MainCanvas.randomRange(3,7);
					task.stateTime = MainCanvas.randomRange(3,7);
					task.lives = MainCanvas.randomRange(3,7);
					task.appeal = MainCanvas.randomRange(3,7);
					task.group = 4;
					break;
				case BAR_CLUB:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 2000;
					break;
				case KTV_ROOM:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 4700;
					break;
				case MINI_CINEMA:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 6700;
					break;
				case PRIVATE_DANCE_FLOOR:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 13000;
					break;
				case RENOVATION_3:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 5300;
					task.income =30;
					break;
				case RENOVATION_2:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 3200;
					task.income =25;
					break;
				case RENOVATION_1:
					task.kind = 5;
					task.spriteIndex = 3;
					task.price = 800;
					task.income =20;
					break;
				default:
					break;
				}
				shopQueue.addElement(task);
			}
			return;
		}
	}

	/**
	 * Builds the page's lists on first entry, then draws and handles the page. Every move and
	 * action is gated on startDelay 0 and sets it to 3.
	 */
	private void updateMenuPage(int page, Graphics graphics){
		if (!isListBuilt){
			openMenu(page);
			isListBuilt = true;
		}
		switch (page){
		case 0:{
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			// The detail text moves down 40 px once the roster fills a second row at 7 entries.
			int col = staffRoster.size()/ 7;
			if (col > 1){
				col = 1;
			}
			if (staffRoster.size() == 0){
				return ;
			}
			int selectedIndex = this.selectedIndex;
			Snapshot task = (Snapshot) staffRoster.elementAt(selectedIndex);
			graphics.drawString("职业:", 20 , 80 + col*40,0);
			graphics.drawString(itemNames[task.itemId], 70 , 80 + col*40,0);
			graphics.drawString("日薪:", 20, 100+col*40,0);
			// Shows the page as current / total for pages of 12. For example, 13 staff on index 12
			// shows 2/2.
			int pageIndex = this.selectedIndex / 12;
			graphics.drawString("/", 86 , 184,0);
			drawDigits( 78, 186, pageIndex + 1, graphics);
			drawDigits( 98, 186, ( ( staffRoster.size()- 1) / 12 + 1)	, graphics);
			drawDigits( 70, 105 + col * 40, task.wage , graphics);

			showItemRequirements(staffRoster,col);
			Sprite cursor = (Sprite) menuItems.lastElement();
			// The cursor position is taken relative to the page, so index 13 sits in slot 1 of
			// page 2.
			cursor.posX = (short) (24 + (this.selectedIndex - pageIndex * 12) % 6 * 24);
			cursor.posY = (short) (80 + (this.selectedIndex - pageIndex * 12) / 6 * 40);
			if ((MainCanvas.isHeld(0x804, true)) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				this.selectedIndex--;
				if (this.selectedIndex < 0)
				{
					this.selectedIndex = staffRoster.size() - 1;
				}
			}else if((MainCanvas.isHeld(0x2008, true)) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				this.selectedIndex++;
				if (this.selectedIndex > staffRoster.size() - 1){
					this.selectedIndex = 0;
				}
			}
			// Firing costs the wage shown. The entry goes to dismissedStaff so the
			// next settleDay removes its sprite.
			if (MainCanvas.wasPressed(0x101010,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				removeFromRoster(task);
				cash -= task.wage ;
				lastSelectedIndex = -1;
				dismissedStaff.addElement(task) ;
				menuItems.removeAllElements();
				buildListButtons(staffRoster,0);
				if (this.selectedIndex == staffRoster.size()){
					this.selectedIndex--;
				}
			}
			break;
		}
		case 1:{
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			// Here the shift is not capped, so 14 candidates move the text down 80 px. The cursor
			// is not page-relative.
			int col = candidateList.size()/ 7;
			if (candidateList.size() == 0){
				return;
			}
			int selectedIndex = this.selectedIndex;
			Snapshot job = (Snapshot) candidateList.elementAt(selectedIndex);
			graphics.drawString("职业:", 20 , 80 + col*40,0);
			graphics.drawString(itemNames[job.itemId], 70 , 80 + col*40,0);
			graphics.drawString("日薪:", 20 , 100+col*40,0);
			drawDigits( 70 , 105 + col*40, job.wage , graphics);
			Sprite cursor = (Sprite) menuItems.lastElement();
			cursor.posX = (short) (24 + (this.selectedIndex ) % 6 * 24);
			cursor.posY = (short) (80 + (this.selectedIndex  ) / 6 * 40);
			showItemRequirements( candidateList,col);
			if ((MainCanvas.isHeld(0x804, true)) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				this.selectedIndex--;
				if (this.selectedIndex < 0)
				{
					this.selectedIndex = candidateList.size() - 1;
				}
			}else if((MainCanvas.isHeld(0x2008, true)) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				this.selectedIndex++;
				if (this.selectedIndex > candidateList.size() - 1){
					this.selectedIndex = 0;
				}
			}
			if (MainCanvas.wasPressed(0x101010,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				hireStaff(job );
				lastSelectedIndex = -1;
				// The hired entry leaves the candidate list, and the cursor steps back if it
				// pointed past the new end.
				candidateList.removeElement(job);
				menuItems.removeAllElements();
				buildListButtons(candidateList,0);
				if (this.selectedIndex == candidateList.size()){
					this.selectedIndex--;
				}
			}
			break;
		}
		case 2:{
			graphics.setClip(0, 0, 176, 208);
			// messageLog is a ring of the last three message types, with -1 for empty.
			// logSize counts the filled leading slots.
			int loggedType = messageLog[selectedIndex ];
			int logSize = 0;
			int i = 0;
			while (i < messageLog.length && messageLog[i] >= 0){
				logSize++;
				i++;
			}
			if (logSize == 0){
				return ;
			}
			if ( isDetailShown){
				graphics.setColor( 0xffffff);
				if ( loggedType != 3){
					// Type 3 is never logged, so it has no fixed text here.
					for (int idx = 0; idx < resultTexts[loggedType].length; idx++){
						graphics.drawString(resultTexts[loggedType][idx],88,40 + idx * 20,17);
					}
				}
				if (MainCanvas.wasPressed(0x101030,true) && MainCanvas.startDelay == 0){
					MainCanvas.startDelay = 3;
					this .isDetailShown = false;
				}
				return ;
			}
			graphics.setColor( 0);
			drawRoundedFrame(graphics,53,48+ selectedIndex*20,122,48+ selectedIndex*20+20);
			graphics.fillRect(56,50+ selectedIndex*20,64,16);
			for (int j = 0; j < messageLog.length; j++){
				if (messageLog[j] != -1){
					graphics.setColor( 0xffffff);
					graphics.drawString(menuLabels[messageLog[j]],88,50 + j * 20,17);
				}
			}
			// Up and down wrap within the filled slots. Slots are listed by position, not by age,
			// because new messages overwrite slot loggedMessages % 3.
			if (MainCanvas.isHeld(0x201,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				selectedIndex--;
				if ( selectedIndex<0){
					selectedIndex = logSize-1;
				}
			}else if (MainCanvas.isHeld(0x8002,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				selectedIndex++;
				if (selectedIndex >= logSize){
					selectedIndex = 0;
				}
			}else if (MainCanvas.wasPressed(0x101010,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				isDetailShown = true;
			}
			break;
		}
		case 3:{
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			if (shopQueue.size() == 0 && stage < 8){
				return;
			}
			// Reached after buying the last stage-8 item. It flags the ending check done on later
			// day rollovers.
			if (shopQueue.size() == 0 && stage == 8){
				isEligibleForEnding = true;
				graphics.drawString("恭喜！", 88 , 60 ,17);
				graphics.drawString("酒吧升到最高等级了。", 88 , 80 ,17);
			}
			if (shopQueue.size() != 0){
				Snapshot task = (Snapshot) shopQueue.elementAt(this.selectedIndex);
				graphics.drawString(itemNames[task.itemId], 88 , 50 , 17);
				graphics.drawString("价格:", 20 , 80 , 0);
				drawDigits( 70 , 85, task.price , graphics);
				showItemRequirements(shopQueue,0);
				if (isPurchaseFailed){
					drawPurchaseFailed(graphics);
					return ;
				}
				if ((MainCanvas.isHeld(0x804, true)) && MainCanvas.startDelay == 0 ) {
					MainCanvas.startDelay = 3;
					this.selectedIndex--;
					if (this.selectedIndex < 0 ) {
						this.selectedIndex = shopQueue.size() - 1;
					}
				} else if ((MainCanvas.isHeld(0x2008, true)) && MainCanvas.startDelay == 0 ) {
					MainCanvas.startDelay = 3;
					this.selectedIndex++;
					if (this.selectedIndex > shopQueue.size() - 1) {
						this.selectedIndex = 0 ;
					}
				}else if (MainCanvas.wasPressed(0x101010,true) && MainCanvas.startDelay == 0) {
					MainCanvas.startDelay = 3;
					// Zone purchases set unlock flags: the bar club opens zones 2 and 3, and the
					// KTV room, cinema and dance floor open zones 4, 5 and 6. Renovations set the
					// chapter and take effect once the shop is closed. Everything else becomes an
					// owned item placed at the next settleDay.
					if ( cash >= task.price) {
						cash -= task.price;
						if (task.itemId == BAR_CLUB){
							unlockFlags[2] = 1;
							unlockFlags[1] = 1;
						}else if (task.itemId == KTV_ROOM){
							unlockFlags[3] = 1;
						}else if (task.itemId == MINI_CINEMA){
							unlockFlags[4] = 1;
						}else if (task.itemId == PRIVATE_DANCE_FLOOR){
							unlockFlags[5] = 1;
						}else if (task.itemId == RENOVATION_3){
							chapter = 1;
							isDecorationPending = true;
						}else if (task.itemId == RENOVATION_2){
							chapter = 2;
							isDecorationPending = true;
						}else if (task.itemId == RENOVATION_1){
							chapter = 3;
							isDecorationPending = true;
						}else{
							addOwnedItem(task);
							// itemsBought counts the items to be placed. The purchase report
							// waits for that many counted sparkles.
							itemsBought+=1;
							if (task.itemId == MINI_STAGE){
								// The mini stage also opens zone 2.
								unlockFlags[1] = 1;
							}
						}

						// The bought entry leaves the queue, and requirement icons are rebuilt for
						// the entry now under the cursor.
						lastSelectedIndex = -1;
						shopQueue.removeElement(task);

						if (this.selectedIndex == shopQueue.size()){
							this.selectedIndex -= 1;
						}
					}else{
						// Not enough cash: the failure box shows, and page 3 ignores other keys
						// until it is dismissed.
						isPurchaseFailed = true;
						return ;
					}
				}
			}
			break;
		}
		case 4:{
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			drawRoundedFrame(graphics,53,58+ selectedIndex*20,122,58+ selectedIndex*20+22);
			graphics.fillRect(56,60+ selectedIndex*20,64,18);
			graphics.setColor(0xffffff);
			graphics.drawString("继续游戏", 88 , 60 ,17);
			graphics.drawString("游戏帮助", 88 , 80 ,17);
			graphics.drawString("游戏设置", 88 , 100 ,17);
			graphics.drawString("返回菜单", 88 , 120 ,17);
			if (MainCanvas.wasPressed(0x8002,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				selectedIndex++;
				if (selectedIndex > 3){
					selectedIndex = 0;
				}
			}else if (MainCanvas.wasPressed(0x201,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				selectedIndex--;
				if (selectedIndex < 0 ){
					selectedIndex = 3;
				}
			}else if (MainCanvas.wasPressed(0x101010,true) && MainCanvas.startDelay == 0){
				MainCanvas.startDelay = 3;
				// "Continue" closes the shop the same way the toolbar does and also frees the shop
				// images and lists.
				if (selectedIndex == 0){
					MainCanvas.playTrack(0);
					this .isShopOpen = false;
					this .recalculateDailyBalance();
					this .menuSelection = 2;
					this .settleDay(true);
					if ( this.backgroundImage != null){
						this . backgroundImage = null;
					}
					if ( imageCache[13] != null){
						imageCache[13] = null;
					}
					menuButtons.removeAllElements();
					requirementIcons.removeAllElements();
					menuItems.removeAllElements();
					System.gc();
					this .lastSelectedIndex = -1;
					this .selectedIndex = 0;
					this .needsShopInit = true;
					this .screenMode = 0;
					MainCanvas.playTrack(0);
				}else if (selectedIndex == 3){
					MainCanvas.stopTrack();
					saveGame();
					for (int j = 0; j < imageCache.length; j++){
						if ( imageCache[j] != null){
							imageCache[j] = null;
						}
					}
					digitImage = null;
					staffRoster.removeAllElements();
					ownedItems.removeAllElements();
					shopQueue.removeAllElements();
					if ( backgroundImage != null){
						backgroundImage = null;
					}
					TileMap.tileSheet = null;
					TileMap.tiles = null;
					animationData = null;
					worldScene = null;
					worldMap=null;
					System.gc();
					screenMode = 0;
					GameScreen.saveScores();
					isRunning = false;
					isInputLocked = false;
				} else if(selectedIndex == 1){
					screenState = 8;
					buildHelpLines(graphics);
				}else if(selectedIndex == 2){
					screenState = 14;
				}
			}
			break;
		}
		default:
			break;
		}
		// Requirement icons of the current entry are drawn on every page, above the page content.
		drawRequirementIcons(graphics);
	}

	/**
	 * Splits GameScreen.helpText into lines for the help screen. A line ends at a newline, which
	 * is skipped, or just before the character that would make it 162 px or wider, which starts
	 * the next line.
	 */
	public void buildHelpLines(Graphics graphics){
		helpScroll = 0;
		int lineStart = 0;
		helpLines = new Vector(30,2);
		for (int charIdx = 0; charIdx < GameScreen.helpText.length(); charIdx++){
			char charAt = GameScreen.helpText.charAt(charIdx);
			if (graphics.getFont().stringWidth(GameScreen.helpText.substring(lineStart,(charIdx+1))) >= 162 || charIdx == GameScreen.helpText.length()-1 || charAt == '\n'){
				helpLines.addElement(GameScreen.helpText.substring(lineStart, charIdx));
				if (charAt == '\n') {
					lineStart = charIdx + 1;
				}else{
					lineStart = charIdx;
				}
			}
		}
	}

	/**
	 * Modal box for a failed purchase; only the right soft key closes it.
	 */
	private void drawPurchaseFailed(Graphics graphics){
		graphics.setClip(0,0,176, 208);
		drawRoundedFrame(graphics,28,78, 148, 142);
		graphics.setColor(0);
		graphics.fillRect(30, 80, 116, 60);
		graphics.setColor(0xffffff);
		graphics.drawString("购买失败!", 88 , 85 , 17);
		graphics.drawString("您的钱不够", 88 , 110 , 17);
		if (MainCanvas.wasPressed(MainCanvas.KEY_SOFT_RIGHT, true) && MainCanvas.startDelay == 0){
			isPurchaseFailed = false;
			MainCanvas.startDelay = 3;
		}
	}

	/**
	 * Only draws the box. render reads the left soft key for yes and the right soft key for no.
	 */
	private void drawArcadePrompt(Graphics graphics){
		graphics.setClip(0,0,176, 208);
		drawRoundedFrame(graphics,28,78, 148, 142);
		graphics.setColor(0);
		graphics.fillRect(30, 80, 116, 60);
		graphics.setColor(0xffffff);
		graphics.drawString("玩游戏机!", 88 , 85 , 17);
		graphics.drawString("是", 40 , 122 , 0);
		graphics.drawString("否", 114 , 122 , 0);
	}

	/**
	 * Draws three nested black outlines with corners cut by 3 px. Callers fill the inside
	 * afterwards.
	 */
	private final void drawRoundedFrame(Graphics graphics,int left,int top, int right,int bottom){
		graphics.setColor(0x000000);
		graphics.drawLine(left+3, top, right-3, top);
		graphics.drawLine(right-3, top, right, top+3);
		graphics.drawLine(right, top+3, right, bottom-3);
		graphics.drawLine(right, bottom-3, right-3, bottom);
		graphics.drawLine(left+3, bottom, right-3, bottom);
		graphics.drawLine(left+3, bottom, left, bottom-3);
		graphics.drawLine(left, top+3, left, bottom-3		);
		graphics.drawLine(left, top+3, left+3, top	);

		graphics.setColor(0x000000);
		graphics.drawLine(left+3, top+1, right-3, top+1);
		graphics.drawLine(right-3, top+1, right-1, top+3);
		graphics.drawLine(right-1, top+3, right-1, bottom-3);
		graphics.drawLine(right-1, bottom-3, right-3, bottom-1);
		graphics.drawLine(left+3, bottom-1, right-3, bottom-1);
		graphics.drawLine(left+3, bottom-1, left+1, bottom-3);
		graphics.drawLine(left+1, top+3, left+1, bottom-3);
		graphics.drawLine(left+1, top+3, left+3, top+1	);

		graphics.setColor(0x000000);
		graphics.drawLine(left+3, top+2, right-3, top+2);
		graphics.drawLine(left+3, bottom-2, right-3, bottom-2);
		graphics.drawLine(left+2, top+3, left+2, bottom-3		);
		graphics.drawLine(right-2, top+3, right-2, bottom-3		);
	}

	/**
	 * Rebuilds the icons only when the cursor has moved. There is one icon per nonzero stats[3] to
	 * stats[9] of the entry under the cursor, each carrying its number.
	 */
	private void showItemRequirements(Vector list,int yOffset){
		if (this.selectedIndex == lastSelectedIndex) {
			return;
		}
		this.lastSelectedIndex = this.selectedIndex;
		Snapshot task = (Snapshot) list.elementAt(this.selectedIndex);
		this.requirementIcons.removeAllElements();
		int iconCount = 0;
		task.saveStats();

		for (int jx = 3; jx < task.stats.length; ++jx) {
			if (task.stats[jx] != 0) {
				Sprite icon = new Sprite();
				icon.defIndex = 11;
				switch (jx) {
					case 3:
						icon.init(24);
						break;
					case 4:
						icon.init(30);
						break;
					case 5:
						icon.init(32);
						break;
					case 6:
						icon.init(29);
						break;
					case 7:
						icon.init(23);
						break;
					case 8:
						icon.init(28);
						break;
					case 9:
						icon.init(27);
						break;
					default:
						break;
				}
				// Icons go three to a row, 45 px apart. amount carries the number that
				// drawRequirementIcons prints next to each icon.
				icon.posX = (short) (24 + iconCount % 3 * 45);
				// For example, the fourth icon starts a new row at (24, 155), with yOffset 0.
				icon.posY = (short) (130 + iconCount / 3 * 25 + yOffset * 40);
				icon.amount = (short) task.stats[jx];
				this.requirementIcons.addElement(icon);
				++iconCount;
			}
		}
	}

	/**
	 * Removes the entry and renumbers later copies of the same id down by one. It marks them
	 * inactive so settleDay places them again in their new copy slots. For example, firing copy 2
	 * of three turns copy 3 into copy 2.
	 */
	private void removeFromRoster(Snapshot task) {
		staffRoster.removeElement(task);
		for (int jx = 0; jx < staffRoster.size(); jx++) {
			Snapshot job = (Snapshot) staffRoster.elementAt(jx);
			if (job.itemId == task.itemId && job.copyNumber > task.copyNumber) {
				job.copyNumber--;
				job.active = false;
			}
		}
	}

	/**
	 * The first matching roster entry decides. The same id stacks with copyNumber + 1. The same
	 * group (group >= 0) replaces that member and keeps its copyNumber. Otherwise the new member
	 * gets copyNumber 1.
	 */
	private void hireStaff(Snapshot task) {
		for (int jx = 0; jx < staffRoster.size(); jx++) {
			Snapshot job = (Snapshot) staffRoster.elementAt(jx);
			if (job.itemId == task.itemId) {
				staffRoster.addElement(task);
				task.copyNumber = job.copyNumber + 1;
				return;
			}
			if ( job.group == task.group && task.group >= 0) {
				staffRoster.addElement(task);
				task.copyNumber = job.copyNumber ;
				staffRoster.removeElement(job);
				return;
			}
		}
		staffRoster.addElement(task);
		task.copyNumber = 1;
	}

	/**
	 * The same group replaces the older item with copyNumber 1, as an upgrade. The same id stacks
	 * with copyNumber + 1.
	 */
	private void addOwnedItem(Snapshot task) {
		int size = ownedItems.size();
		for (int jx = 0; jx < size; jx++) {
			Snapshot job = (Snapshot) ownedItems.elementAt(jx);
			if ((job.group == task.group) && task.group >= 0) {
				ownedItems.addElement(task);
				task.copyNumber = 1;
				ownedItems.removeElement(job);
				return;
			}
			if (job.itemId == task.itemId) {
				ownedItems.addElement(task);
				task.copyNumber = job.copyNumber + 1;
				return;
			}
		}
		ownedItems.addElement(task);
		task.copyNumber = 1;
	}

	/**
	 * Each icon's number is drawn 15 px right of and 10 px above the icon.
	 */
	private void drawRequirementIcons(Graphics graphics){
		for (int i = 0; i < requirementIcons.size(); i++) {
			Sprite item = (Sprite) requirementIcons.elementAt(i);
			item.draw( item.posX, item.posY);
			drawDigits(item.posX+ 15, item.posY- 10, item.amount, graphics);
		}
	}

	/**
	 * Draws the buttons, then the 12 list icons of the cursor's page, then the cursor sprite again
	 * so it is always on top.
	 */
	private void drawMenuButtons(Graphics graphics)
	{
		int i;
		for (i = 0; i < menuButtons.size(); ++i) {
			Sprite item = (Sprite) menuButtons.elementAt(i);
			item.draw( item.posX,  item.posY);
		}
		// The first icon of the cursor's page. For example, index 14 shows icons 12 to 23.
		i = this.selectedIndex / 12 * 12;
		for ( int j = i; (j < menuItems.size()) && (j < i + 12); ++j) {
			Sprite menuItem = (Sprite) menuItems.elementAt(j);
			menuItem.draw( menuItem.posX,  menuItem.posY);
		}
		if (menuItems.size() > 0) {
			Sprite lastItem = (Sprite) menuItems.elementAt(menuItems.size() - 1);
			lastItem.draw( lastItem.posX,  lastItem.posY);
		}
	}

	/**
	 * Inserts cash into the eight-entry table, which is sorted high to low. The new entry goes
	 * before the first score below cash, so ties go after, and the last entry drops off. For
	 * example, cash 5000 against 9000, 6000, 4000 ranks at index 2.
	 */
	public int recordScore(){
		int value = (int)cash;
		int rank;
		for (rank = 0; rank < 8 && value <= GameScreen.scores[rank]; rank++);
		if (rank < 8){
			rankPosition = (byte) rank;
			for (int k = 6; k >= rank; k--){
				GameScreen.playerNames[k+ 1] = GameScreen.playerNames[k];
				GameScreen.levels[k+ 1] = GameScreen.levels[k];
				GameScreen.stars[k+ 1] = GameScreen.stars[k];
				GameScreen.scores[k+ 1] = GameScreen.scores[k];
			}
			// The new row starts with the initials of the entry it displaced, which name entry
			// then edits.
			GameScreen.playerNames[rank] = new String(GameScreen.playerNames[rank]);
			GameScreen.stars[rank] = (byte) (stage + 1);
			GameScreen.scores[rank] = value;
			GameScreen.levels[rank] = (byte) (stage + 1);
			nameCursor = 0;
			playerNameChars[0] = GameScreen.playerNames[rank].charAt(0);
			playerNameChars[1] = GameScreen.playerNames[rank].charAt(1);
			playerNameChars[2] = GameScreen.playerNames[rank].charAt(2);
		}else{
			rankPosition = -1;
		}
		this.blinkTimer = 0;
		return rankPosition;
	}

	/**
	 * Shows the message for resultType on the shop frame and handles its keys.
	 */
	private void drawResultScreen(Graphics graphics){
		if ( imageCache[13] == null) {
			try {
				imageCache[13]= Image.createImage("/13.png");
			} catch (IOException e) {
			}
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 208);
		MainCanvas.drawClipped(graphics,imageCache[13],0,0,0,0,12,12);
		MainCanvas.drawClipped(graphics,imageCache[13],0,12,0,12,8,90);
		MainCanvas.drawClipped(graphics,imageCache[13],0,102,0,12,8,90);
		MainCanvas.drawClipped(graphics,imageCache[13],0,122,0,12,8,90);
		MainCanvas.drawClipped(graphics,imageCache[13],12,0,40,69,76,8);
		MainCanvas.drawClipped(graphics,imageCache[13],88,0,40,69,76,8);
		MainCanvas.drawClipped(graphics,imageCache[13],160, 0, 67, 0, 16, 12);
		MainCanvas.drawClipped(graphics,imageCache[13],168, 12,0,12,8,90);
		MainCanvas.drawClipped(graphics,imageCache[13],168,102,0,12,8,90);
		MainCanvas.drawClipped(graphics,imageCache[13],168,122,0,12,8,90);
		MainCanvas.drawClipped(graphics,imageCache[13],0,196, 8,22,32,17);
		MainCanvas.drawClipped(graphics,imageCache[13],32,196, 8,40,32,17);
		MainCanvas.drawClipped(graphics,imageCache[13],64,196, 8,40,32,17);
		MainCanvas.drawClipped(graphics,imageCache[13],96,196, 8,40,32,17);
		MainCanvas.drawClipped(graphics,imageCache[13],128,196, 8,40,32,17);
		MainCanvas.drawClipped(graphics,imageCache[13],160,196, 8,40,32,17);
		MainCanvas.drawClipped(graphics,imageCache[13],143,190, 8,57,32,23);
		MainCanvas.drawClipped(graphics,imageCache[13],8,187,12,0,24,21);
		MainCanvas.drawClipped(graphics,imageCache[13],144,187,12,0,24,21);
		MainCanvas.drawClipped(graphics,imageCache[13],13,190,36,0,16,13);
		MainCanvas.drawClipped(graphics,imageCache[13],148,190,52,0,15,12);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0xffffff);
		if (resultType == 3){
			// The purchase report lists up to three bought names, or a generic phrase when none
			// were recorded, then wraps at 162 px with the same rule as the help text.
			StringBuffer text = new StringBuffer("    您已购买了");
			int idx = 0;
			while (idx < purchasedIds.length){
				if (purchasedIds[idx] != 0){
					text.append(itemNames[purchasedIds[idx]]);
					text.append(",");
				}else {
					if (idx == 0)
					{
						text.append("新东西，");
					}
					break;
				}
				idx++;
			}
			text.append("娱乐城各项服务又提高了一个档次，急需招聘新员工来为客人提供新的服务。");
			int lineStart = 0;
			int lineIdx = 0;
			for (int charIdx = 0; charIdx <= text.length(); charIdx++)
			{
				if (charIdx == text.length() || graphics.getFont().stringWidth(text.toString().substring(lineStart, charIdx+ 1)) >= 162)
				{
					graphics.drawString(text.toString().substring(lineStart, charIdx), 8, 30 + lineIdx * graphics.getFont().getHeight() + 2, 0);
					lineStart = charIdx;
					lineIdx++;
				}
			}
		}else{
			for (int i = 0; i < resultTexts[resultType].length; i++){
				graphics.drawString(resultTexts[resultType][i],88,30 + i * 20,17);
			}
			if (resultType == 13){
				graphics.drawString(new StringBuffer() .append("损失") .append(penaltyAmount) .append("金钱")  .toString(),88,90,17);
			}
			if (resultType == 14){
				graphics.drawString(new StringBuffer() .append("获得") .append(balanceAmount) .append("金钱")	.toString(),88,90,17);
			}
		}
		// Plain messages are dismissed with either soft key (0x30). Offers 5..12 are accepted with
		// the left soft key or declined with the right one.
		if ((!(resultType >= 5 && resultType< 13 )&&MainCanvas.wasPressed(0x30, true) &&  MainCanvas.startDelay == 0 )){
			MainCanvas.startDelay = 3;
			this .isResultShown = false;
			// Dismissing logs the type in the oldest slot. The purchase report is not logged.
			int slot = this.loggedMessages% 3;
			if (resultType== 15){
				MainCanvas.stopTrack();
				this .isEndingShown = true;
			}
			if (resultType != 3){
				messageLog[slot] = resultType;
				loggedMessages++;
			}
			// Repeats updateDailyCash's game-over test, which this message was holding back.
			if ( cash < 0 && !this.isMessagePending){
				this.isGameOver = true;
				for (int i=0;i< 22;i++){
					if ( imageCache[i] != null){
						imageCache[i] = null;
					}
				}
				System.gc();
				return;
			}
		}else if (MainCanvas.wasPressed(MainCanvas.KEY_SOFT_LEFT, true) && MainCanvas.startDelay == 0 && resultType >= 5 && resultType<= 12 ){
			MainCanvas.startDelay = 3;
			this .isResultShown = false;
			// An accepted offer is due on the next day rollover, and the deposit is paid now. For
			// example, accepting on day 6 settles when day 7 begins.
			isOfferAccepted = true;
			offerDueDay = this .dayNumber + 1;
			cash += depositAmount ;
			int slot = loggedMessages% 3;
			messageLog[slot] = resultType;
			loggedMessages++;
			resultType = -1;
		}else if (MainCanvas.wasPressed(MainCanvas.KEY_SOFT_RIGHT, true) && MainCanvas.startDelay == 0 && resultType>= 5){
			MainCanvas.startDelay = 3;
			isResultShown = false;
			depositAmount =  0;
			penaltyAmount =  0;
			balanceAmount =  0;
			resultType = -1;
		}
	}

	/**
	 * Draws the top strip with two icons, the shortage markers, cash at the left and the day at
	 * the right. The message hint blinks on even frames.
	 */
	private void drawHud(Graphics graphics){
		graphics.setClip( 0, 0, 176, 208);
		graphics.setColor( 0);
		graphics.fillRect( 0, 0, 176, 16);
		Sprite hudLeft = new Sprite();
		hudLeft.defIndex = 11;
		hudLeft.init( 26);
		hudLeft.posX = 10 ;
		hudLeft.posY = 12 ;
		hudLeft.draw(hudLeft.posX, hudLeft.posY);
		Sprite hudRight = new Sprite();
		hudRight.defIndex = 11;
		hudRight.init( 22);
		hudRight.posX = 140 ;
		hudRight.posY = 12 ;
		hudRight.draw(hudRight.posX, hudRight.posY);
		renderCostMarkers();
		if (this .isMessagePending){
			Sprite taskHintLeft = new Sprite();
			taskHintLeft.defIndex = 11;
			taskHintLeft.init (3);
			taskHintLeft.posX = 20 ;
			taskHintLeft.posY = 200 ;
			if (this .frameTick % 2 == 0){
				taskHintLeft.draw(taskHintLeft.posX, taskHintLeft.posY);
			}
		}
		drawDigits( 20, 2, cash, graphics);
		drawDigits( 150, 2, dayNumber, graphics);
	}

	/**
	 * Draws up to six digits of value, so only value mod 1000000 shows. Leading zeros are skipped
	 * but the last digit always shows. Each digit is drawn by clipping a window one glyph wide and
	 * 9 px high and shifting the strip left by digit * width.
	 */
	private void drawDigits(int x,int y, long value, Graphics graphics){
		int idx = 0;
		int digitWidth = this .digitImage.getWidth()/ 10;
		byte[] digits = new byte[6];

		digits [ 0] = (byte)(value % 1000000 / 100000);
		digits [ 1] = (byte)(value % 100000 / 10000);
		digits [ 2] = (byte)(value % 10000 / 1000);
		digits [ 3] = (byte)(value % 1000 / 100);
		digits [ 4] = (byte)(value % 100 / 10);
		digits [ 5] = (byte)(value % 10);

		// For example, 305 splits into 0, 0, 0, 3, 0, 5, so drawing starts at index 3.
		while (digits [idx] == 0 && idx< 5){
			idx++;
		}

		for (int idx2 = idx; idx2<6; idx2++){
			graphics.setClip(x+ (idx2-idx)*digitWidth, y, digitWidth, 9);
			graphics.drawImage(digitImage, x+ (idx2 -idx)*digitWidth -digits [idx2] *digitWidth, y, 0);
		}
	}

	private void drawBackdrop(Graphics graphics){
		graphics.setClip(0,0,176,208);
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,176,208);
		TileMap.render(graphics);
	}

	/**
	 * Draws the three layers in order. Layer 1 is sorted by y first, so sprites lower on screen
	 * are drawn over those above them.
	 */
	private void drawEntities(Graphics graphics)
	{
		graphics.setClip(0,0, 176, 208);
		sortEntitiesByY(0 , entityPools[1].length-1 , entityPools[1]);
		for(int i = 0; i < entityPools.length; i++){
			int visibleCount = 0;
			isFrontLayerDrawn = false;
			for(int j = 0; j < entityPools[i].length; j++){
				Sprite sprite = entityPools[i][j];
				if (sprite == null )
					continue;
				if (!sprite.active)
					continue;
				visibleCount++;
				// frames 4 and 7 of set 3 are not drawn
				if (sprite.defIndex == 3 && (sprite.frameKey == 7 || sprite.frameKey == 4)){
					continue;
				}
				graphics.setClip( 0, 0, 176, 208);
				sprite.draw(sprite.posX - TileMap.cameraX, sprite.posY - TileMap.cameraY);
				// Bubble types 0 to 4 are drawn right after a set-2 sprite, so they sit above it
				// but below sprites drawn later.
				if (sprite.defIndex == 2){
					drawBubblesOfType(0);
					drawBubblesOfType(1);
					drawBubblesOfType(2);
					drawBubblesOfType(3);
					drawBubblesOfType(4);
					isFrontLayerDrawn = true;
				}
				if (this .isFrontLayerDrawn && (sprite.defIndex == 0 || sprite.defIndex == 8)){
					sprite.draw(sprite.posX - TileMap.cameraX, sprite.posY - TileMap.cameraY);
				}
				if (sprite.next  != null)
				{
					// An attached sparkle is drawn at its owner's position.
					sprite.next .draw(sprite.posX - TileMap.cameraX, sprite.posY - TileMap.cameraY);
				}
			}
		}
	}

	/**
	 * Quicksort of the slots from low to high by posY, ascending. Entries with equal y are not
	 * swapped. Moving sprites between slots is harmless, because addEntity looks for any inactive
	 * slot.
	 */
	public void sortEntitiesByY(int low, int high, Sprite[] sprites)
	{
		if (sprites == null || high <= low)
			return;
		int i = low - 1;
		int j = high;
		Sprite temp;
		while (true)
		{
			short pivotY = sprites[high].posY;
			do
				i++;
			while (sprites[i].posY < pivotY);
			do
				j--;
			while (pivotY < sprites[j].posY && j != low);
			if (i >= j)
				break;
			if (sprites[i].posY != sprites[j].posY)
			{
				temp = sprites[i];
				sprites[i] = sprites[j];
				sprites[j] = temp;
			}
		}
		if (sprites[i].posY != sprites[high].posY)
		{
			temp = sprites[i];
			sprites[i] = sprites[high];
			sprites[high] = temp;
		}
		sortEntitiesByY(low, i - 1, sprites);
		sortEntitiesByY(i + 1, high, sprites);
	}

	/**
	 * Reads worldscene.bin: a scene count, one short per scene that is read but not used, then per
	 * scene an item count and items. Each item is a length byte followed by that many bytes. Byte
	 * 3 gives the number of extra bytes, and the item's fields are laid out as described at
	 * worldScene.
	 */
	private final void loadWorldScene() {
		worldScene = null;
		System.gc();
		InputStream inputStream = getClass().getResourceAsStream("/worldscene.bin");
		try {
			short sceneCount = MainCanvas.readShort(inputStream);
			int[] sceneOffsets = new int[sceneCount];
			for (int index = 0; index < sceneCount; index++) {
				sceneOffsets[index] = MainCanvas.readShort(inputStream);
			}

			worldScene = new int[sceneCount][][];
			for (int i = 0; i < (sceneCount - 1); i++) {
				short storageWorldItems = MainCanvas.readShort(inputStream);
				worldScene[i] = new int[storageWorldItems][];
				for (int j = 0; j < storageWorldItems; j++) {
					byte[] itemData = new byte[inputStream.read()];
					inputStream.read(itemData);
					byte numExtraBytes = itemData[3];
					// For example, itemData[3] = 2 gives an 11-field item whose last two fields
					// hold the extra bytes.
					worldScene[i][j] = new int[9 + numExtraBytes];
					worldScene[i][j][0] = itemData[0];
					worldScene[i][j][1] = itemData[1];
					worldScene[i][j][2] = itemData[2];
					int dataPointer = 4;
					for (int indexA = 3; indexA < 5; indexA++) {
						worldScene[i][j][indexA] = MainCanvas.readShortAt(itemData, dataPointer);
						dataPointer += 2;
					}

					for (int indexB = 0; indexB < 4; indexB++) {
						worldScene[i][j][5 + indexB] = itemData[dataPointer++];
					}

					for (int indexC = 0; indexC < numExtraBytes; indexC++) {
						worldScene[i][j][9 + indexC] = itemData[dataPointer];
						dataPointer++;
					}
				}
			}

			inputStream.close();
			System.gc();
		}catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/**
	 * Reads worldanim.bin: an entry count, then one int per entry giving where that entry's block
	 * ends. Block sizes are the differences between ends, for example ends 300 and 750 give sizes
	 * 300 and 450. Each block starts with a short count and is passed to Sprite.defineSprite as
	 * sprite set index2.
	 */
	private final void loadWorldAnimation(){
		animationData= null;
		System.gc();
		InputStream inputStream = getClass().getResourceAsStream("/worldanim.bin");
		int[] offsetArray;
		try {
			short entryCount = MainCanvas.readShort(inputStream);
			offsetArray = new int[entryCount];
			animationData = new byte[entryCount][];
			for(int index = 0; index < entryCount; index++){
				offsetArray[index] = MainCanvas.readInt(inputStream);
			}

			for(int index2 = 0; index2 < entryCount; index2++){
				if (index2 == 0){
					animationData[index2] = new byte[offsetArray[index2]];
					inputStream.read(animationData[index2]);
					short defCount = MainCanvas.readShortAt(animationData[index2] , 0);
					Sprite.defineSprite(animationData[index2], defCount , index2);
				}else{
					int payloadSize = (offsetArray[index2]-offsetArray[index2-1]);
					animationData[index2] = new byte[payloadSize];
					inputStream.read(animationData[index2]);
					short defCount = MainCanvas.readShortAt(animationData[index2], 0);
					Sprite.defineSprite(animationData[index2], defCount , index2);
				}
			}
			inputStream.close();
			System.gc();
		}catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/**
	 * Reads up to length bytes in chunks of at most 1024. For example, 2500 bytes arrive as 1024,
	 * 1024 and 452. At end of stream the rest of the buffer stays zero, and any read exception
	 * returns null.
	 */
	public static byte[] readFully(InputStream varInputStream, int length) {
		byte[] buffer= new byte[length];
		int read;
		for (int offset= 0; offset< buffer.length; offset += read )
		{
			byte[] data1;
			if (offset + 1024 < buffer.length)
			{
				data1= new byte[1024];
			}
			else
			{
				data1= new byte[buffer.length- offset];
			}
			try
			{
				read= varInputStream.read(data1);
			}
			catch (Exception varException)
			{
				return null;
			}
			if(read<= 0){
				break;
			}
			System.arraycopy(data1, 0, buffer, offset, read);
		}
		return buffer;
	}

	private final boolean isInsideView(int x,int y){
		if (x==0 && y==0){
			return false ;
		}
		if ( x >= TileMap.cameraX - 88 && x <= TileMap.cameraX + 264 && y <= TileMap.cameraY + 312 && y >= TileMap.cameraY -104){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Walks one frame of route cycle. Even pairs move horizontally and set left or right facing;
	 * odd pairs move vertically and set up or down. anchor counts frames within the pair.
	 */
	private void advanceWalkCycle(Sprite sprite,int cycle){
		if (sprite.loopCount % 2 == 0){
			sprite.hitOffsetX = NightclubGame.walkCycles[cycle][sprite.loopCount * 2];
			sprite.hitOffsetY = 0 ;
			if ( sprite.hitOffsetX >0){
				sprite.flipFlags = DIR_RIGHT ;
			}else{
				sprite.flipFlags = DIR_LEFT;
			}
			// The post-increment compares the old anchor, so a pair with count 40 runs 41 frames
			// before the next pair.
			if ( sprite.anchor++ == NightclubGame.walkCycles[cycle][sprite.loopCount * 2 + 1]){
				sprite.loopCount++;
				sprite.anchor = 0;
			}
		}else{
			sprite.hitOffsetY = NightclubGame.walkCycles[cycle][sprite.loopCount * 2];
			sprite.hitOffsetX = 0;
			if ( sprite.hitOffsetY >0){
				sprite.flipFlags = DIR_DOWN ;
			}else{
				sprite.flipFlags = DIR_UP;
			}
			if ( sprite.anchor++ == NightclubGame.walkCycles[cycle][sprite.loopCount * 2 + 1]){
				sprite.loopCount++;
				sprite.anchor = 0;
			}
		}
		// At the end of the route the sprite turns around: it is marked returning, starts from the
		// last pair, and idles for 25 frames through animId 0 with anchor 24. For example, cycle 1
		// walks left 41 frames, makes one zero step facing up, then turns.
		if (sprite.loopCount >= NightclubGame.walkCycles[cycle].length/2){
			sprite.returning = true;
			sprite.loopCount = NightclubGame.walkCycles[cycle].length/2 - 1;
			sprite.animId= 0;
			sprite.anchor = 24;
		}
	}

	/**
	 * Replays the route backward from the last pair with the steps negated. Passing pair 0 sends
	 * the sprite forward again after the same idle wait.
	 */
	private void advanceWalkCycleReverse(Sprite sprite,int index){
		if ((sprite.loopCount & 1) == 0){
			sprite.hitOffsetX = (short) (-NightclubGame.walkCycles [index][sprite.loopCount * 2]);
			sprite.hitOffsetY = 0;
			if (sprite.hitOffsetX > 0){
				sprite.flipFlags = DIR_RIGHT;
			}else{
				sprite.flipFlags = DIR_LEFT;
			}
			if (sprite.anchor++ == NightclubGame.walkCycles [index][sprite.loopCount * 2 + 1]){
				sprite.loopCount--;
				sprite.anchor = 0;
			}
		}else{
			sprite.hitOffsetY = (short) (-NightclubGame.walkCycles [index][sprite.loopCount * 2]);
			sprite.hitOffsetX = 0;
			if (sprite.hitOffsetY > 0){
				sprite.flipFlags = DIR_DOWN;
			}else{
				sprite.flipFlags = DIR_UP;
			}
			if (sprite.anchor++ == NightclubGame.walkCycles [index][sprite.loopCount * 2 + 1]){
				sprite.loopCount--;
				sprite.anchor = 0;
			}
		}
		if (sprite.loopCount < 0){
			sprite.returning = false;
			sprite.loopCount = 0;
			sprite.animId = 0;
			sprite.anchor = 24;
		}
	}

	/**
	 * Smoke puffs are found by their itemId and removed when their animation reaches its last
	 * frame.
	 */
	private void updatePlayerBubbles(){
		for(int i=0;i<entityPools[2].length;i++){
			Sprite bubble = entityPools[2][i];
			if (bubble.active && bubble.itemId == SMOKE){
				bubble.setAnim(bubble.frameKey );
				if(bubble.isLastFrame()){
					removeEntity(bubble);
				}
			}
		}
	}

	/**
	 * Runs each active layer-1 sprite that has an itemId and stands in an unlocked zone. Customer
	 * bubbles are refreshed every 36 frames.
	 */
	private void updateAllEntities(){
		if (frameTick % 36 == 0){
			refreshBubbles();
		}
		updatePlayerBubbles();
		for (int j = 0; j < entityPools[1].length; j++) {
			Sprite sprite = entityPools[1][j];
			// Only sprites with an itemId act, and only when their zone is below 1 or its
			// unlockFlags entry is set.
			if (sprite.active && sprite.itemId != 0 && (sprite.zone < 1 || unlockFlags[sprite.zone - 1] != 0)){
				sprite.collidable = true;
				// A sprite carrying a sparkle holds the camera and the player's control. The
				// sparkle plays for 36 frames, then is dropped and the sprite shown.
				if (sprite.next != null){
					worldMap.follow(sprite);
					isPlayerControlEnabled = false;
					sprite.next.setAnim(0);
					sprite.next.enabled = true;
					if (++sprite.next.anchor == 36){
						// Sparkles on these frames do not count toward sparklesPlayed. When the
						// count reaches the number of items bought in the shop, the purchase
						// report is raised.
						if ((sprite.defIndex != 3 || sprite.frameKey != 21) && (sprite.defIndex != 3 || sprite.frameKey != 23)
								&& (sprite.defIndex != 3 || sprite.frameKey != 27) && (sprite.defIndex != 3 || sprite.frameKey != 29)
								&& sprite.frameKey != 30 && sprite.frameKey != 31){
							sparklesPlayed++;
							if (sparklesPlayed == itemsBought){
								isMessagePending = true;
								sparklesPlayed = 0;
								itemsBought = 0;
							}
						}
						isPlayerControlEnabled = true;
						sprite.next = null;
						sprite.enabled = true;
					}
					// Returning here pauses every later sprite for the frame, so sparkles play one
					// at a time in slot order.
					return;
				}
				// itemId holds the item id of the placed staff or furniture and selects its
				// behaviour.
				switch(sprite.itemId){
				case FEMALE_WAITER:
				case INNOCENT_GIRL:{
					int cycle = 0;
					// copyNumber 2 marks the second copy of a staff member, which walks a different
					// cycle.
					if (sprite.copyNumber == 2){
						cycle = 2;
					}
					// Walkers have two phases. In animId 0 they stand and count anchor down, then
					// switch to animId 1 and walk their route. The animation base added to
					// flipFlags depends on the sprite set.
					switch (sprite.animId){
					case 0:
						sprite.setAnim(sprite.flipFlags + 4);
						if (sprite.anchor--<= 0){
							sprite.animId = 1;
							sprite.anchor = 0;
						}
						continue;
					case 1:{
						// Waiters start a marquee only on a roll of 6 from 0 to 12, while touching
						// the player and no marquee is running.
						int spawnChance = MainCanvas.randomRange(0,12);
						if (sprite.attacks(player) && !isMarqueeActive && spawnChance == 6){
							isMarqueeActive = true;
							marqueeSet = 7;
							marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length-1);
						}
						if (!sprite.returning){
							advanceWalkCycle(sprite,cycle);
						}else{
							advanceWalkCycleReverse(sprite,cycle);
						}
						sprite.setAnim(sprite.flipFlags);
						sprite.move(sprite.hitOffsetX, sprite.hitOffsetY);
						continue;
					}
					default:
						continue;
					}
				}
				case BUNNY_GIRL:{
					int cycle = 3;
					if (sprite.copyNumber == 2){
						cycle = 4;
					}
					switch (sprite.animId){
					case 0:
						sprite.setAnim(sprite.flipFlags + 8);
						if (sprite.anchor--<= 0){
							sprite.animId = 1;
							sprite.anchor = 0;
						}
						continue;
					case 1:
						if (sprite.attacks(player) && !isMarqueeActive){
							isMarqueeActive = true;
							marqueeSet = 9;
							marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length-1);
						}
						if (!sprite.returning){
							advanceWalkCycle(sprite,cycle);
						}else{
							advanceWalkCycleReverse(sprite,cycle);
						}
						sprite.setAnim(sprite.flipFlags + 12);
						sprite.move(sprite.hitOffsetX, sprite.hitOffsetY);
						continue;
					default:
						continue;
					}
				}
				case MUSCLE_MAN:
					switch (sprite.animId){
					case 0:
						sprite.setAnim(sprite.flipFlags);
						if (sprite.anchor--<= 0){
							sprite.animId = 1;
							sprite.anchor = 0;
						}
						continue;
					case 1:
						if (!sprite.returning){
							advanceWalkCycle(sprite,5);
						}else{
							advanceWalkCycleReverse(sprite,5);
						}
						sprite.setAnim(sprite.flipFlags + 4);
						sprite.move(sprite.hitOffsetX,sprite.hitOffsetY);
						continue;
					default:
						continue;
					}
				case BIKINI_GIRL:
					switch (sprite.animId){
					case 0:
						sprite.setAnim(sprite.flipFlags + 16);
						if (sprite.anchor-- <= 0){
							sprite.animId = 1;
							sprite.anchor = 0;
						}
						continue;
					case 1:
						if (sprite.attacks(player) && !isMarqueeActive){
							isMarqueeActive = true;
							marqueeSet = 8;
							marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length - 1);
						}
						if (!sprite.returning){
							advanceWalkCycle(sprite,6);
						}else{
							advanceWalkCycleReverse(sprite,6);
						}
						sprite.setAnim(sprite.flipFlags + 20);
						sprite.move(sprite.hitOffsetX, sprite.hitOffsetY);
						continue;
					default:
						continue;
					}
				case MALE_WAITER:
					switch (sprite.animId){
					case 0:
						sprite.setAnim(sprite.flipFlags);
						if (sprite.anchor-- <= 0){
							sprite.animId = 1;
							sprite.anchor = 0;
						}
						continue;
					case 1:{
						int spawnChanceShort = MainCanvas.randomRange(0,12);
						if (sprite.attacks(player) && !isMarqueeActive && spawnChanceShort == 6){
							isMarqueeActive = true;
							marqueeSet = 7;
							marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length - 1);
						}
						if (!sprite.returning){
							advanceWalkCycle(sprite,1);
						}else{
							advanceWalkCycleReverse(sprite,1);
						}
						sprite.setAnim(sprite.flipFlags + 4);
						sprite.move(sprite.hitOffsetX, sprite.hitOffsetY);
						continue;
					}
					default:
						continue;
					}
				case WOODEN_BAR_COUNTER:
				case CRYSTAL_BAR_COUNTER:
				case LUXURY_BAR_COUNTER:
					// Bar counters, the jukebox and the DJ booth start their marquee when the
					// player touches them.
					if (player.collidesWith(sprite) && !isMarqueeActive){
						isMarqueeActive = true;
						marqueeSet = 6;
						marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length - 1);
					}
					break;
				case JUKEBOX:
					sprite.setAnim(sprite.frameKey);
					if (player.collidesWith(sprite) && !isMarqueeActive){
						isMarqueeActive = true;
						marqueeSet = 1;
						marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length - 1);
					}
					break;
				case ARCADE_MACHINE:
					sprite.setAnim(sprite.frameKey);
					// The arcade prompt appears only while frameCounter is 1, so once a day unless
					// the day rolls over.
					if (player.collidesWith(sprite) && frameCounter == 1){
						isArcadePromptShown = true;
					}
					break;
				case DJ_BOOTH:
					if (player.collidesWith(sprite) && frameCounter == 1){
						isMarqueeActive = true;
						marqueeSet = 0;
						marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length - 1);
					}
					break;
				// For doors, zone is the zone under the door. Frame 2 is shown while the zone is
				// locked, frame 0 once open. Zones 1 and 6 have no line.
				case DOOR:
					if (sprite.zone < 1){
						break;
					}
					if (unlockFlags[sprite.zone - 1] == 0){
						sprite.setAnim(2);
					}else{
						sprite.setAnim(0);
					}
					if (sprite.attacks(player) && !isMarqueeActive && unlockFlags[sprite.zone -1 ] == 1 && sprite.zone != 1 && sprite.zone != 6 && MainCanvas.randomRange(0,6 ) == 3){
						isMarqueeActive = true;
						if (sprite.zone == 2){
							marqueeSet = 4;
						}else if (sprite.zone == 3){
							marqueeSet = 3;
						}else if (sprite.zone == 4){
							marqueeSet = 5;
						}else if (sprite.zone == 5){
							marqueeSet = 2;
						}
						marqueeMessage = MainCanvas.randomRange(0,bubbleTexts[marqueeSet].length - 1);
					}
					break;
				default:
					// Other sprites play their current animation and are shown once their zone is
					// unlocked.
					sprite.setAnim(sprite.frameKey);
					if (sprite.zone >= 1 && unlockFlags[sprite.zone - 1] == 1){
						sprite.enabled = true;
					}
					break;
				}
			}
		}
	}

	/**
	 * Scrolls the chosen line from the right edge at 8 px per frame over a black band. It ends
	 * once the line's start is (length - 1) * 16 px left of the screen. For example, a
	 * 10-character line ends when offset reaches 40.
	 */
	private final void drawMarquee(Graphics graphics){
		graphics.setClip( 0, 0, 176, 208);
		graphics.setColor( 0);
		graphics.fillRect( 0, 180, 176, 24);
		graphics.setColor( 0xffffff);
		int x = 176 - marqueeOffset * 8;

		graphics.drawString(bubbleTexts[marqueeSet][marqueeMessage],x,182,0);
		this.marqueeOffset++;
		if( x+(bubbleTexts[marqueeSet][marqueeMessage].length()-1)*16<=0){
			this.marqueeOffset = 0;
			this.isMarqueeActive = false;
		}
	}

	/**
	 * Adds the fixed scenery of a renovated chapter. Chapter 0 is skipped, because its scenery is
	 * already in the pools. Field 9 picks the layer: -1 layer 0, -2 layer 2, otherwise layer 1.
	 */
	private final void spawnStageEntities(int stageIndex){
		if (stageIndex < 1){
			return;
		}
		for (int j = 0; j < worldScene[stageIndex].length; j++){
			if (worldScene[stageIndex][j][9] <= 0){
				Sprite sprite = new Sprite();
				sprite.loadState(worldScene[stageIndex][j]);
				// Frames 0..2 of sets 1, 17, 19 and 21 become doors (itemId 39) tied to the zone
				// tile under them.
				if ((sprite.defIndex == 1 || sprite.defIndex == 17 || sprite.defIndex == 19 || sprite.defIndex == 21) && sprite.frameKey <= 2){
					sprite.itemId = DOOR;
					sprite.zone = TileMap.getTile(sprite.posX/8 ,sprite.posY/8 );
				}
				if (worldScene[stageIndex][j][9] == -1){
					addEntity(sprite,0);
				}else if (worldScene[stageIndex][j][9] == -2){
					addEntity(sprite,2);
				}else{
					addEntity(sprite,1);
				}
			}
		}
	}

	/**
	 * Adds the chapter's scenery at session start. After a renovation it also adds scene 0's
	 * scenery except sets 1 and 12, which belong to chapter 0.
	 */
	private final void spawnFloorEntities(int stageIndex){
		for (int j = 0; j < worldScene[stageIndex].length; j++){
			if (worldScene[stageIndex][j][9] <= 0){
				Sprite sprite = new Sprite();
				sprite.loadState(worldScene[stageIndex][j]);
				if ((sprite.defIndex == 1 || sprite.defIndex == 17 || sprite.defIndex == 19 || sprite.defIndex == 21) && sprite.frameKey <= 2){
					sprite.itemId = DOOR;
					sprite.zone = TileMap.getTile(sprite.posX/8 ,sprite.posY/8 );
				}
				if (worldScene[stageIndex][j][9] == -1){
					addEntity(sprite,0);
				}else if (worldScene[stageIndex][j][9] == -2){
					addEntity(sprite,2);
				}else{
					addEntity(sprite,1);
				}
			}
		}
		if (stageIndex > 0){
			for (int j = 0; j < worldScene[0].length; j++){
				if (worldScene[0][j][9] <= 0){
					Sprite sprite = new Sprite();
					sprite.loadState(worldScene[0][j]);
					if (sprite.defIndex != 1 && sprite.defIndex != 12){
						if (worldScene[0][j][9] == -1){
							addEntity(sprite,0);
						}else if (worldScene[0][j][9] == -2){
							addEntity(sprite,2);
						}else{
							addEntity(sprite,1);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an owned or queued item with the same prices and stat ranges as refillShopQueue and
	 * appends it to list. Used for the starting bar and when a save is loaded. Staff ids get only
	 * itemId and income.
	 */
	public static void createItem(int itemId,Vector list){
		Snapshot task = new Snapshot();
		task.itemId = itemId;
		if (task.itemId == WOODEN_BAR_COUNTER){
			task.income = 15;
		}else{
			task.income = 20;
		}
		switch(itemId){
		case WOODEN_BAR_COUNTER:
			task.kind = 2;
			task.spriteIndex = 0;
			task.price = 0;
			task.timer = 20;
			task.group = 0;
			break;
		case CRYSTAL_BAR_COUNTER:
			task.kind = 2;
			task.spriteIndex = 1;
			task.price = 500;
			task.timer = MainCanvas.randomRange(12,15);
			task.lives = MainCanvas.randomRange(9,13);
			task.group = 0;
			break;
		case LUXURY_BAR_COUNTER:
			task.kind = 2;
			task.spriteIndex = 2;
			task.price = 2000;
			task.timer = MainCanvas.randomRange(15,20);
			task.lives = MainCanvas.randomRange(15,17);
			task.group = 0;
			break;
		case ROUND_TABLE:
			task.kind = 3;
			task.spriteIndex = 20;
			task.price = 600;
			task.health = MainCanvas.randomRange(15,20);
			task.group = 1;
			break;
		case WAVE_TABLE:
			task.kind = 3;
			task.spriteIndex = 22;
			task.price = 1500;
			task.health = MainCanvas.randomRange(23,25);
			task.appeal = MainCanvas.randomRange(10,17);
			task.score = MainCanvas.randomRange(13,21);
			task.lives = MainCanvas.randomRange(12,17);
			task.group = 1;
			break;
		case KTV_SOFA:
			task.kind = 3;
			task.spriteIndex = 26;
			task.price = 2500;
			task.health = MainCanvas.randomRange(33,40);
			task.stateTime = MainCanvas.randomRange(20,25);
			task.speedY = MainCanvas.randomRange(17,23);
			break;
		case LOVE_SOFA:
			task.kind = 3;
			task.spriteIndex = 31;
			task.price = 5000;
			task.lives = MainCanvas.randomRange(23,27);
			task.score = MainCanvas.randomRange(32,38);
			task.speedY = MainCanvas.randomRange(25,33);
			task.appeal = MainCanvas.randomRange(20,31);
			break;
		case JUKEBOX:
			task.kind = 6;
			task.spriteIndex = 0;
			task.price = 1200;
			task.timer = MainCanvas.randomRange(5,7);
			break;
		case ARCADE_MACHINE:
			task.kind = 6;
			task.spriteIndex = 1;
			task.price = 400;
			task.timer = MainCanvas.randomRange(9,11);
			break;
		case DJ_BOOTH:
			task.kind = 6;
			task.spriteIndex = 2;
			task.price = 3000;
			task.timer = MainCanvas.randomRange(25,30);
			task.lives = MainCanvas.randomRange(23,27);
			task.score = MainCanvas.randomRange(23,30);
			break;
		case MINI_STAGE:
			task.kind = 2;
			task.spriteIndex = 6;
			task.price = 1500;
			task.timer = MainCanvas.randomRange(10,16);
			task.score = MainCanvas.randomRange(5,10);
			task.speedY = MainCanvas.randomRange(5,10);
			task.group = 2;
			break;
		case SIMPLE_STAGE:
			task.kind = 2;
			task.spriteIndex = 7;
			task.price = 3200;
			task.timer = MainCanvas.randomRange(18,23);
			task.speedY = MainCanvas.randomRange(11,19);
			task.score = MainCanvas.randomRange(10,20);
			task.appeal = MainCanvas.randomRange(13,19);
			task.group = 2;
			break;
		case LARGE_STAGE:
			task.kind = 2;
			task.spriteIndex = 8;
			task.price = 5000;
			task.timer = MainCanvas.randomRange(19,22);
			task.stateTime = MainCanvas.randomRange(23,30);
			task.appeal = MainCanvas.randomRange(17,23);
			task.group = 2;
			break;
		case PERFORMANCE_STAGE:
			task.kind = 2;
			task.spriteIndex = 9;
			task.price = 10000;
			task.timer = MainCanvas.randomRange(10,30);
			task.score = MainCanvas.randomRange(10,30);
			task.stateTime = MainCanvas.randomRange(10,30);
			task.lives = MainCanvas.randomRange(10,30);
			task.appeal = MainCanvas.randomRange(10,30);
			task.group = 2;
			break;
		case TELEVISION:
			task.kind = 5;
			task.spriteIndex = 0;
			task.price = 3000;
			task.timer = MainCanvas.randomRange(4,6);
			task.group = 3;
			break;
		case REAR_PROJECTION:
			task.kind = 5;
			task.spriteIndex = 1;
			task.price = 4500;
			task.timer = MainCanvas.randomRange(5,7);
			task.group = 3;
			break;
		case SMALL_PROJECTOR:
			task.kind = 5;
			task.spriteIndex = 2;
			task.price = 6500;
			task.timer = MainCanvas.randomRange(6,8);
			task.group = 4;
			break;
		case FULL_PROJECTOR:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 9000;
			task.timer = MainCanvas.randomRange(3,7);
			task.score = MainCanvas.randomRange(3,7);
			task.stateTime = MainCanvas.randomRange(3,7);
			task.lives = MainCanvas.randomRange(3,7);
			task.appeal = MainCanvas.randomRange(3,7);
			task.group = 4;
			break;
		case BAR_CLUB:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 2000;
			break;
		case KTV_ROOM:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 4700;
			break;
		case MINI_CINEMA:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 6700;
			break;
		case PRIVATE_DANCE_FLOOR:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 13000;
			break;
		case RENOVATION_3:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 5300;
			task.income =30;
			break;
		case RENOVATION_2:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 3200;
			task.income =25;
			break;
		case RENOVATION_1:
			task.kind = 5;
			task.spriteIndex = 3;
			task.price = 800;
			task.income =20;
			break;
		default:
			break;
		}
		list.addElement(task);
	}

	/**
	 * Builds a staff entry for the id and appends it to staffRoster. Ids without a case, such as
	 * 0, 1 and 4, add nothing, so such an id is dropped when a save is loaded.
	 */
	public static void createRosterItem(int task){
		Snapshot job = new Snapshot();
		job.itemId = task;
		switch (task) {
		case BARTENDER:
			job.kind = 4;
			job.spriteIndex = 0;
			job.timer = MainCanvas.randomRange(7,10);
			job.wage = MainCanvas.randomRange(20,27);
			job.group = 5;
			staffRoster.addElement(job);
			break;
		case MIXOLOGIST:
			job.kind = 4;
			job.spriteIndex = 2;
			job.timer = MainCanvas.randomRange(13,17);
			job.wage = MainCanvas.randomRange(50,60);
			job.lives = MainCanvas.randomRange(7,10);
			job.group = 5;
			staffRoster.addElement(job);
			break;
		case FEMALE_STAR:
			job.kind = 4;
			job.spriteIndex = 11;
			job.wage = MainCanvas.randomRange(1500,2000);
			job.speedX = MainCanvas.randomRange(2,7);
			job.timer = MainCanvas.randomRange(10,30);
			job.speedY = MainCanvas.randomRange(10,30);
			job.stateTime = MainCanvas.randomRange(10,30);
			job.lives = MainCanvas.randomRange(10,30);
			job.appeal = MainCanvas.randomRange(10,30);
			job.itemId = FEMALE_STAR;
			job.group = 9;
			staffRoster.addElement(job);
			break;
		case FEMALE_WAITER:
			job.kind = 8;
			job.spriteIndex = 4;
			job.wage = MainCanvas.randomRange(25,30);
			job.timer = MainCanvas.randomRange(13,17);
			job.itemId = FEMALE_WAITER;
			job.group = 7;
			staffRoster.addElement(job);
			break;
		case SENIOR_FEMALE_DANCER:
			job.kind = 4;
			job.spriteIndex = 7;
			job.timer = MainCanvas.randomRange(13,17);
			job.wage = MainCanvas.randomRange(270,350);
			job.stateTime = MainCanvas.randomRange(19,21);
			job.appeal = MainCanvas.randomRange(11,15);
			job.itemId = SENIOR_FEMALE_DANCER;
			job.group = 9;
			staffRoster.addElement(job);
			break;
		case INNOCENT_GIRL:
			job.kind = 10;
			job.spriteIndex = 0;
			job.health = MainCanvas.randomRange(19,24);
			job.wage = MainCanvas.randomRange(57,70);
			job.appeal = MainCanvas.randomRange(9,15);
			job.timer = MainCanvas.randomRange(9,13);
			job.itemId = INNOCENT_GIRL;
			job.group = 7;
			staffRoster.addElement(job);
			break;
		case HUNK:
			job.kind = 4;
			job.spriteIndex = 10;
			job.health = MainCanvas.randomRange(28,32);
			job.wage = MainCanvas.randomRange(80,100);
			job.lives = MainCanvas.randomRange(11,15);
			job.score = MainCanvas.randomRange(15,20);
			job.itemId = HUNK;
			staffRoster.addElement(job);
			break;
		case MALE_STAR:
			job.kind = 4;
			job.spriteIndex = 12;
			job.wage = MainCanvas.randomRange(1500,2000);
			job.speedX = MainCanvas.randomRange(2,7);
			job.timer = MainCanvas.randomRange(10,30);
			job.score = MainCanvas.randomRange(10,30);
			job.stateTime = MainCanvas.randomRange(10,30);
			job.lives = MainCanvas.randomRange(10,30);
			job.appeal = MainCanvas.randomRange(10,30);
			job.itemId = MALE_STAR;
			job.group = 8;
			staffRoster.addElement(job);
			break;
		case BUNNY_GIRL:
			job.kind = 8;
			job.spriteIndex = 8;
			job.lives = MainCanvas.randomRange(20,25);
			job.wage = MainCanvas.randomRange(120,150);
			job.speedY = MainCanvas.randomRange(24,30);
			job.itemId = BUNNY_GIRL;
			staffRoster.addElement(job);
			break;
		case MUSCLE_MAN:
			job.kind = 9;
			job.spriteIndex = 0;
			job.score = MainCanvas.randomRange(30,35);
			job.wage = MainCanvas.randomRange(180,210);
			job.appeal = MainCanvas.randomRange(20,27);
			job.itemId = MUSCLE_MAN;
			staffRoster.addElement(job);
			break;
		case SENIOR_MALE_DANCER:
			job.kind = 4;
			job.spriteIndex = 8;
			job.timer = MainCanvas.randomRange(13,17);
			job.wage = MainCanvas.randomRange(270,350);
			job.stateTime = MainCanvas.randomRange(19,21);
			job.appeal = MainCanvas.randomRange(11,15);
			job.itemId = SENIOR_MALE_DANCER;
			job.group = 8;
			staffRoster.addElement(job);
			break;
		case JUNIOR_FEMALE_DANCER:
			job.kind = 4;
			job.spriteIndex = 4;
			job.timer = MainCanvas.randomRange(15,19);
			job.speedY = MainCanvas.randomRange(5,10);
			job.wage = MainCanvas.randomRange(100,130);
			job.itemId = JUNIOR_FEMALE_DANCER;
			job.group = 9;
			staffRoster.addElement(job);
			break;
		case LADYBOY:
			job.kind = 4;
			job.spriteIndex = 9;
			job.timer = MainCanvas.randomRange(15,19);
			job.wage = MainCanvas.randomRange(410,500);
			job.stateTime = MainCanvas.randomRange(17,23);
			job.itemId = LADYBOY;
			staffRoster.addElement(job);
			break;
		case MID_FEMALE_DANCER:
			job.kind = 4;
			job.spriteIndex = 6;
			job.timer = MainCanvas.randomRange(19,22);
			job.wage = MainCanvas.randomRange(170,210);
			job.speedY = MainCanvas.randomRange(12,17);
			job.appeal = MainCanvas.randomRange(14,17);
			job.itemId = MID_FEMALE_DANCER;
			job.group = 9;
			staffRoster.addElement(job);
			break;
		case BIKINI_GIRL:
			job.kind = 10;
			job.spriteIndex = 16;
			job.health = MainCanvas.randomRange(30,37);
			job.wage = MainCanvas.randomRange(97,110);
			job.stateTime = MainCanvas.randomRange(22,27);
			job.speedY = MainCanvas.randomRange(15,20);
			job.itemId = BIKINI_GIRL;
			staffRoster.addElement(job);
			break;
		case MALE_WAITER:
			job.kind = 7;
			job.spriteIndex = 0;
			job.health = MainCanvas.randomRange(10,17);
			job.wage = MainCanvas.randomRange(25,30);
			job.itemId = MALE_WAITER;
			job.group = 6;
			staffRoster.addElement(job);
			break;
		case JUNIOR_MALE_DANCER:
			job.kind = 4;
			job.spriteIndex = 3;
			job.timer = MainCanvas.randomRange(15,19);
			job.score = MainCanvas.randomRange(5,10);
			job.wage = MainCanvas.randomRange(100,130);
			job.itemId = JUNIOR_MALE_DANCER;
			job.group = 8;
			staffRoster.addElement(job);
			break;
		case MID_MALE_DANCER:
			job.kind = 4;
			job.spriteIndex = 5;
			job.timer = MainCanvas.randomRange(19,22);
			job.wage = MainCanvas.randomRange(170,210);
			job.score = MainCanvas.randomRange(12,17);
			job.appeal = MainCanvas.randomRange(14,17);
			job.itemId =MID_MALE_DANCER;
			job.group = 8;
			staffRoster.addElement(job);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds speech icons of set 15 around enabled bar counters (set 2 frames 0 to 2) and around the
	 * set-3 sprites on frames 21, 23, 26 and 29. drawBubblesOfType later selects them by frameKey.
	 */
	private void spawnCustomerBubbles(){
		for (int i = 0; i < entityPools[1].length; i++){
			Sprite sprite = entityPools[1][i ];
			if (sprite.active  && sprite.enabled  && (sprite.defIndex == 2 || sprite.defIndex == 3)){
				if (sprite.defIndex == 2){
					switch(sprite.frameKey){
					case 0:
						for (int j = 0; j < 2; j++){
							Sprite bubble = new Sprite();
							bubble.defIndex = 15;
							bubble.init(MainCanvas.randomRange(0,3));
							bubble.posX = (short) (sprite.posX-16+j*25);
							bubble.posY = sprite.posY;
							bubbles.addElement(bubble);
						}
						break;
					case 1:
						for (int j = 0; j < 3; j++){
							Sprite bubble = new Sprite();
							bubble.defIndex = 15;
							bubble.init(MainCanvas.randomRange(0,3));
							if (j == 0){
								bubble.posX = (short) (sprite.posX-18);
							}else if (j == 1){
								bubble.posX = sprite.posX;
							}else{
								bubble.posX = (short) (sprite.posX+21);
							}
							bubble.posY = sprite.posY;
							bubbles.addElement(bubble);
						}
						break;
					case 2:
						for (int j = 0; j < 3; j++){
							Sprite bubble = new Sprite();
							bubble.defIndex = 15;
							bubble.init(MainCanvas.randomRange(0,3));
							if (j == 0){
								bubble.posX = (short) (sprite.posX+9);
								bubble.posY = (short) (sprite.posY+38);
							}else if (j == 1){
								bubble.posX = (short) (sprite.posX+8);
								bubble.posY = (short) (sprite.posY+6);
							}else{
								bubble.posX = (short) (sprite.posX+29);
								bubble.posY = (short) (sprite.posY+7);
							}
							bubbles.addElement(bubble);
						}
						break;
					default:
						break;
					}
				}else if (sprite.defIndex == 3){
					Sprite bubble = new Sprite();
					bubble.defIndex = 15;
					int j = 0;
					switch(sprite.frameKey){
					case 21:
						bubble.init(MainCanvas.randomRange(5,7));
						bubble.posX = (short) (sprite.posX+7);
						bubble.posY = (short) (sprite.posY-12);
						bubbles.addElement(bubble);
						break;
					case 23:
						bubble.init(MainCanvas.randomRange(5,7));
						bubble.posX = (short) (sprite.posX+9);
						bubble.posY = (short) (sprite.posY-15);
						bubbles.addElement(bubble);
						break;
					case 26:
						for(j=0;j<2;j++){
							Sprite bubble2 = new Sprite();
							bubble2.defIndex = 15;
							bubble2.init(MainCanvas.randomRange(5,8));
							bubble2.posX = (short) (sprite.posX+13);
							bubble2.posY = (short) (sprite.posY+(j-1)*20);
							bubbles.addElement(bubble2);
						}
						break;
					case 29:
						bubble.init(MainCanvas.randomRange(5,7));
						bubble.posX = (short) (sprite.posX+7);
						bubble.posY = (short) (sprite.posY-12);
						bubbles.addElement(bubble);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the icons and shows each one only on a roll of 0 from randomRange(0, 2), so the set
	 * changes every 36 frames.
	 */
	private void refreshBubbles(){
		this .bubbles.removeAllElements();
		spawnCustomerBubbles();
		for (int i = 0; i < bubbles.size(); i++){
			Sprite cur = (Sprite) bubbles.elementAt(i);
			if (MainCanvas.randomRange(0,2) == 0){
				cur.enabled = true;
			}else{
				cur.enabled = false;
			}
		}
	}

	private void  drawBubblesOfType(int type){
		for (int i = 0; i < bubbles.size(); i++){
			Sprite cur = (Sprite) bubbles.elementAt(i);
			if (cur.frameKey == type){
				cur.draw(cur.posX-TileMap.cameraX,cur.posY-TileMap.cameraY);
			}
		}
	}

	/**
	 * Places every inactive owned item and staff entry into the world, then marks it active.
	 * withSparkle is false at load and true when the shop closes.
	 */
	private final void settleDay(boolean withSparkle)
	{
		purchasedIds = new int[3];
		int count = 0;
		// Fired staff sprites are removed first, so the roster renumbering done by
		// removeFromRoster can place copies again.
		removeDismissedStaff();
		dismissedStaff.removeAllElements();
		for (int i = 0; i < ownedItems.size(); i++){
			Snapshot task = (Snapshot) ownedItems.elementAt(i);
			if (!task.active){
				// Furniture in groups 0 to 4 clears the sprites of its group first, so an upgrade
				// replaces the older piece.
				if (task.group == 0 || task.group == 2 || task.group == 1 || task.group == 3 || task.group == 4){
					removeGroupEntities(task);
				}
				placeItem(task, withSparkle);
				task.active = true;
				// Anything but the free wooden bar sets up the purchase report. Its first three
				// ids are recorded.
				if (task.itemId != WOODEN_BAR_COUNTER){
					resultType = 3;
					if (count < 3){
						purchasedIds[count++] = task.itemId;
						if (task.itemId == LUXURY_BAR_COUNTER){
							hasLuxuryBar = true;
						}
					}
				}
			}
		}
		for (int i = 0; i < staffRoster.size(); i++){
			Snapshot task = (Snapshot) staffRoster.elementAt(i);
			if (!task.active){
				// Grouped staff replace their group's sprites, except the listed ids, which can
				// stand beside others of their group.
				if (task.group >= 0 && task.itemId != JUNIOR_MALE_DANCER && task.itemId != JUNIOR_FEMALE_DANCER && task.itemId != MALE_WAITER && task.itemId != FEMALE_WAITER && task.itemId != BARTENDER){
					removeGroupEntities(task);
				}
				placeItem(task, withSparkle);
				task.active = true;
			}
		}
		for (int i = 0; i < entityPools[1].length; i++){
			Sprite sprite = entityPools[1][i];
			if (sprite.active){
				if (sprite.defIndex == 3 && sprite.frameKey == 20){
					sprite.zone = TileMap.getTile(sprite.posX / 8, sprite.posY / 8);
				}
				// zone becomes the zone tile under the sprite. Sets 1, 12 and 16 and above are
				// left alone. In a locked zone a sprite is hidden and any pending sparkle is
				// dropped.
				sprite.zone = TileMap.getTile(sprite.posX / 8, sprite.posY / 8);
				if (sprite.zone > 0 && sprite.defIndex != 12 && sprite.defIndex != 1 && sprite.defIndex < 16){
					if (unlockFlags[sprite.zone - 1] == 0){
						sprite.next = null;
						sprite.enabled = false;
					}else if (sprite.next == null){
						// Sprites in an unlocked zone are shown unless a sparkle is still waiting
						// to play.
						sprite.enabled = true;
					}else{
						sprite.enabled = false;
					}
				}
			}
		}
	}

	/**
	 * Removes each layer-1 sprite whose itemId and copyNumber match a fired entry.
	 */
	private final void removeDismissedStaff(){
		for (int i = 0; i < dismissedStaff.size(); i++){
			Snapshot task = (Snapshot) dismissedStaff.elementAt(i);
			for (int j = 0; j < entityPools[1].length; j++){
				Sprite sprite = entityPools[1][j];
				if (sprite.active && task.itemId == sprite.itemId && task.copyNumber == sprite.copyNumber){
					removeEntity(sprite);
				}
			}
		}
	}

	/**
	 * Removes every layer-1 sprite whose group equals the entry's group.
	 */
	private final void removeGroupEntities(Snapshot task){
		for (int i = 0; i < entityPools[1].length; i++){
			Sprite sprite = entityPools[1][i];
			if (sprite.active && task.group == sprite.group){
				removeEntity(sprite);
			}
		}
	}

	/**
	 * Attaches a sparkle of set 14 as the sprite's next and hides both. updateAllEntities shows
	 * the sparkle, plays it for 36 frames and then shows the sprite.
	 */
	private final void attachSparkle(Sprite sprite, boolean withSparkle){
		if (!withSparkle){
			return;
		}
		Sprite sparkle = new Sprite();
		sparkle.defIndex = 14;
		sparkle.init(0);
		sparkle.posX = sprite.posX;
		sparkle.posY = sprite.posY;
		sprite.attach(sparkle);
		sprite.enabled = false;
		sparkle.enabled = false;
	}

	/**
	 * Uses every scene 0 slot marked with the entry's copyNumber, so copy 2 fills the slots marked
	 * 2. The switch keeps the slots of the right set and frame and adds either that template or a
	 * new sprite of another frame at the same spot.
	 */
	private final void placeItem(Snapshot task, boolean withSparkle){
		for (int i = 0; i < worldScene[0].length; i++){
			if (worldScene[0][i][9] == task.copyNumber){
				Sprite sprite = new Sprite();
				int layer = 1;
				sprite.loadState(worldScene[0][i]);
				sprite.group = task.group;
				// move the player out of the way of the new item
				if (player.posX < sprite.posX + 40 && player.posX > sprite.posX - 40 && player.posY < sprite.posY + 40 && player.posY > sprite.posY - 40){
					// (80,560) is the player's start position set in startGame.
					player.posX = 80;
					player.posY = 560;
				}
				switch (task.itemId){
				case BARTENDER:
					if (sprite.defIndex == 4 && sprite.frameKey == 0){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case MIXOLOGIST:
					if (sprite.defIndex == 4 && sprite.frameKey == 0){
						Sprite item = new Sprite();
						item.defIndex = 4;
						item.init(2);
						item.itemId = task.itemId;
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						addEntity(item, layer);
					}
					break;
				case FEMALE_STAR:
					if (sprite.defIndex == 4 && sprite.frameKey == 4 || sprite.defIndex == 4 && sprite.frameKey == 6 || sprite.defIndex == 4 && sprite.frameKey == 7){
						Sprite item = new Sprite();
						item.itemId = task.itemId;
						item.defIndex = 4;
						item.init(11);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
					}
					break;
				case FEMALE_WAITER:
					if (sprite.defIndex == 8 && sprite.frameKey == 0){
						sprite.itemId = task.itemId;
						sprite.copyNumber = task.copyNumber;
						addEntity(sprite, layer);
					}
					break;
				case SENIOR_FEMALE_DANCER:
					if (sprite.defIndex == 4 && sprite.frameKey == 4){
						Sprite item = new Sprite();
						item.defIndex = 4;
						item.init(7);
						item.itemId = task.itemId;
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
					}
					break;
				case INNOCENT_GIRL:
					if (sprite.defIndex == 8 && sprite.frameKey == 0){
						Sprite item = new Sprite();
						item.defIndex = 10;
						item.itemId = task.itemId;
						item.copyNumber = task.copyNumber;
						item.init(8);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						addEntity(item, layer);
					}
					break;
				case HUNK:
					if (sprite.defIndex == 4 && sprite.frameKey == 10){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case MALE_STAR:
					if (sprite.defIndex == 4 && sprite.frameKey == 3 || sprite.defIndex == 4 && sprite.frameKey == 5 || sprite.defIndex == 4 && sprite.frameKey == 8){
						Sprite item = new Sprite();
						item.defIndex = 4;
						item.itemId = task.itemId;
						item.init(12);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
					}
					break;
				case BUNNY_GIRL:
					if (sprite.defIndex == 8 && sprite.frameKey == 8){
						sprite.itemId = task.itemId;
						sprite.copyNumber = task.copyNumber;
						addEntity(sprite, layer);
					}
					break;
				case MUSCLE_MAN:
					if (sprite.defIndex == 9 && sprite.frameKey == 0){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case SENIOR_MALE_DANCER:
					if (sprite.defIndex == 4 && sprite.frameKey == 3){
						Sprite item = new Sprite();
						item.defIndex = 4;
						item.init(8);
						item.itemId = task.itemId;
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
					}
					break;
				case JUNIOR_FEMALE_DANCER:
					if (sprite.defIndex == 4 && sprite.frameKey == 4){
						sprite.itemId = task.itemId;
						sprite.copyNumber = task.copyNumber;
						addEntity(sprite, layer);
					}
					break;
				case LADYBOY:
					if (sprite.defIndex == 4 && sprite.frameKey == 9){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case MID_FEMALE_DANCER:
					if (sprite.defIndex == 4 && sprite.frameKey == 4){
						Sprite item = new Sprite();
						item.defIndex = 4;
						item.init(6);
						item.itemId = task.itemId;
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
					}
					break;
				case BIKINI_GIRL:
					if (sprite.defIndex == 10 && sprite.frameKey == 16){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case MALE_WAITER:
					if (sprite.defIndex == 7){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case JUNIOR_MALE_DANCER:
					if (sprite.defIndex == 4 && sprite.frameKey == 3){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
					}
					break;
				case MID_MALE_DANCER:
					if (sprite.defIndex == 4 && sprite.frameKey == 3){
						Sprite item = new Sprite();
						item.defIndex = 4;
						item.init(5);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.itemId = task.itemId;
						item.group = task.group;
						addEntity(item, layer);
					}
					break;
				case WOODEN_BAR_COUNTER:
					if (sprite.defIndex == 2 && sprite.frameKey == 0){
						addEntity(sprite, layer);
						sprite.itemId = task.itemId;
					}
					break;
				case CRYSTAL_BAR_COUNTER:
					if (sprite.defIndex == 2 && sprite.frameKey == 0){
						Sprite item = new Sprite();
						item.defIndex = 2;
						item.init(1);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = sprite.group;
						addEntity(item, layer);
						item.itemId = task.itemId;
						attachSparkle(item, withSparkle);
					}
					break;
				case LUXURY_BAR_COUNTER:
					if (sprite.defIndex == 2 && sprite.frameKey == 0){
						Sprite item = new Sprite();
						item.defIndex = 2;
						item.init(2);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						addEntity(item, layer);
						item.itemId = task.itemId;
						attachSparkle(item, withSparkle);
					}
					break;
				case ROUND_TABLE:
					if (sprite.defIndex == 3 && sprite.frameKey == 20 || sprite.defIndex == 3 && sprite.frameKey == 21 || sprite.defIndex == 3 && sprite.frameKey == 4
							|| sprite.defIndex == 3 && sprite.frameKey == 5){
						if (sprite.frameKey == 20){
							attachSparkle(sprite, withSparkle);
						}
						addEntity(sprite, layer);
					}
					break;
				case WAVE_TABLE:
					if (sprite.defIndex == 3 && sprite.frameKey == 22 || sprite.defIndex == 3 && sprite.frameKey == 23){
						addEntity(sprite, layer);
						if (sprite.frameKey == 22){
							attachSparkle(sprite, withSparkle);
						}
						sprite.itemId = task.itemId;
					}
					break;
				case KTV_SOFA:
					if (sprite.defIndex == 3 && sprite.frameKey == 26 || sprite.defIndex == 3 && sprite.frameKey == 27){
						addEntity(sprite, layer);
						if (sprite.frameKey == 26){
							attachSparkle(sprite, withSparkle);
						}
					}
					break;
				case LOVE_SOFA:
					if (sprite.defIndex == 3 && sprite.frameKey == 28 || sprite.defIndex == 3 && sprite.frameKey == 29 || sprite.defIndex == 3 && sprite.frameKey == 30
							|| sprite.defIndex == 3 && sprite.frameKey == 31){
						addEntity(sprite, layer);
						if (sprite.frameKey == 28){
							attachSparkle(sprite, withSparkle);
						}
					}
					break;
				case JUKEBOX:
					if (sprite.defIndex == 6 && sprite.frameKey == 0){
						addEntity(sprite, layer);
						attachSparkle(sprite, withSparkle);
						sprite.itemId = task.itemId;
					}
					break;
				case ARCADE_MACHINE:
					if (sprite.defIndex == 6 && sprite.frameKey == 1){
						sprite.itemId = task.itemId;
						addEntity(sprite, layer);
						attachSparkle(sprite, withSparkle);
					}
					break;
				case DJ_BOOTH:
					if (sprite.defIndex == 6 && sprite.frameKey == 2 || sprite.defIndex == 4 && sprite.frameKey == 1){
						addEntity(sprite, layer);
						if (sprite.frameKey == 2){
							attachSparkle(sprite, withSparkle);
						}
						sprite.itemId = task.itemId;
					}
					break;
				case MINI_STAGE:
					if (sprite.defIndex == 2 && sprite.frameKey == 6 || sprite.defIndex == 2 && sprite.frameKey == 10){
						addEntity(sprite, layer);
						if (sprite.frameKey == 6){
							attachSparkle(sprite, withSparkle);
						}
					}
					break;
				case SIMPLE_STAGE:
					if (sprite.defIndex == 2 && sprite.frameKey == 6 || sprite.defIndex == 2 && sprite.frameKey == 10){
						Sprite item = new Sprite();
						item.defIndex = 2;
						item.init(7);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
						if (sprite.frameKey == 6){
							attachSparkle(item, withSparkle);
						}
					}
					break;
				case LARGE_STAGE:
					if (sprite.defIndex == 2 && sprite.frameKey == 6 || sprite.defIndex == 2 && sprite.frameKey == 10){
						Sprite item = new Sprite();
						item.defIndex = 2;
						item.init(8);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
						if (sprite.frameKey == 6){
							attachSparkle(item, withSparkle);
						}
					}
					break;
				case PERFORMANCE_STAGE:
					if (sprite.defIndex == 2 && sprite.frameKey == 6 || sprite.defIndex == 2 && sprite.frameKey == 10){
						Sprite item = new Sprite();
						item.defIndex = 2;
						item.init(9);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						item.group = task.group;
						addEntity(item, layer);
						if (sprite.frameKey == 6){
							attachSparkle(item, withSparkle);
						}
					}
					break;
				case TELEVISION:
					if (sprite.defIndex == 5 && sprite.frameKey == 0){
						addEntity(sprite, layer);
						attachSparkle(sprite, withSparkle);
					}
					break;
				case REAR_PROJECTION:
					if (sprite.defIndex == 5 && sprite.frameKey == 0){
						Sprite item = new Sprite();
						item.defIndex = 5;
						item.init(1);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						addEntity(item, layer);
						attachSparkle(item, withSparkle);
					}
					break;
				case SMALL_PROJECTOR:
					if (sprite.defIndex == 5 && sprite.frameKey >= 2){
						addEntity(sprite, layer);
						attachSparkle(sprite, withSparkle);
					}
					break;
				case FULL_PROJECTOR:
					if (sprite.defIndex == 5 && sprite.frameKey >= 2){
						Sprite item = new Sprite();
						item.defIndex = 5;
						item.init(3);
						item.posX = sprite.posX;
						item.posY = sprite.posY;
						addEntity(item, layer);
						attachSparkle(item, withSparkle);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads record 1 of "FLAG" in the layout saveGame writes: stage, cash, the roster and owned
	 * counts, day, chapter, six unlock flags, then the ids. A missing record loads nothing.
	 */
	static void loadSaveData(){
		byte[] data = readRecord("FLAG",1);
		int idx = 0;
		if (data == null){
			return;
		}
		stage = data[idx++];

		// Rebuilds cash from the four bytes saveGame wrote: (3 << 8) + 0xE8 = 1000. The 0xff masks
		// stop a byte above 127 from turning negative before it is shifted.
		cash = (data [idx++] & 0xff) << 24;
		cash += (data [idx++] & 0xff) << 16;
		cash += (data [idx++] & 0xff) << 8;
		cash += (data [idx++] & 0xff);

		byte rosterSize = data [idx++];
		byte activeSize = data [idx++];
		dayNumber = MainCanvas.readShortAt(data, idx);
		idx += 2;
		chapter = data [idx++];
		for (int idx3 = 0; idx3<6; idx3++){
			unlockFlags[idx3] = data [idx++];
		}
		for (int idx2 = 0; idx2 < rosterSize; idx2++){
			createRosterItem(data [idx++]);
		}
		for (int idx3 = 0; idx3 < activeSize; idx3++){
			createItem( data [idx++],ownedItems);
		}
		// Every byte after the owned items becomes a shop queue item.
		for (int idx4 = idx; idx4 < data.length; idx4++){
			createItem( data [idx++],shopQueue);
		}
	}

	static void saveGame(){
		// The record is 10 header bytes, then the 6 unlock flags, then one byte per roster, active
		// and queued item id, which is the 16 fixed bytes added to the sizes. Only ids are stored,
		// so on load createRosterItem and createItem roll every stat again.
		int dataSize = staffRoster.size()+ownedItems.size()+shopQueue.size()+16;
		int rosterSize = staffRoster.size();
		int activeSize = ownedItems.size();
		byte[] data = new byte[dataSize];

		data[0] = stage;
		// Cash is stored as 32 bits and the day as 16, high byte first. For example, 1000 =
		// 0x03E8 gives data[3] = 3 and data[4] = 0xE8.
		data[1] = (byte)(cash>>24);
		data[2] = (byte)(cash>>16);
		data[3] = (byte)(cash>>8);
		data[4] = (byte) cash;
		data[5] = (byte)rosterSize;
		data[6] = (byte)activeSize;
		data[7] = (byte)(dayNumber>>8);
		data[8] = (byte)dayNumber;
		data[9] = chapter;

		int idx = 10;
		for (int idx2 = 0; idx2<unlockFlags.length; idx2++){
			data[idx++] = unlockFlags[idx2];
		}
		for (int idx3 = 0; idx3 < staffRoster.size(); idx3++){
			Snapshot item = (Snapshot) staffRoster.elementAt(idx3);
			data[idx++] = (byte)item.itemId;
		}
		for (int idx3 = 0; idx3 < ownedItems.size(); idx3++){
			Snapshot item = (Snapshot) ownedItems.elementAt(idx3);
			data[idx++] = (byte)item.itemId;
		}
		for (int idx4 = 0; idx4 < shopQueue.size(); idx4++){
			Snapshot item = (Snapshot) shopQueue .elementAt(idx4);
			data[idx++] = (byte)item.itemId;
		}
		writeRecord("FLAG",1,data,0,dataSize);
	}

	/**
	 * Record ids start at 1, so empty records are added until id recordId exists, and then it is
	 * overwritten. Errors are swallowed after trying to close the store.
	 */
	static void writeRecord(String recordName, int recordId,byte[] data, int offset, int length) {
		RecordStore recordStore = null;
		if (recordName != null && recordId > 0) {
			try {
				recordStore = RecordStore.openRecordStore(recordName, true);
				if (recordStore.getNumRecords() < recordId)
				{
					while (recordStore.addRecord( null, 0, 0) < recordId){
					}
				}
				recordStore.setRecord(recordId, data, offset, length);
				recordStore.closeRecordStore();
				recordStore = null;
			}
			catch (Exception recordStoreException) {
				try {
					if (recordStore != null) recordStore.closeRecordStore();
				} catch (Exception closeException) {
				}
			}
		}
	}

	/**
	 * Checks listRecordStores first, so opening the store with create false cannot make an empty
	 * store. It returns null when the store is missing or a read fails.
	 */
	static byte[] readRecord(String recordName, int recordId){
		String[] recordStores = null;
		RecordStore recordStore = null;
		byte[] data = null;
		int i = 0;
		if (recordName != null && recordId > 0){
			recordStores = RecordStore.listRecordStores();
			boolean isFound = false;
			if (recordStores != null){
				for (i = 0; i < recordStores.length; i++){
					if (recordStores [i].compareTo(recordName) == 0){
						isFound = true;
						break;
					}
				}
			}
			if (!isFound){
				return null;
			}
		}
		else{
			return null;
		}
		try{
			recordStore = RecordStore.openRecordStore(recordName, false);
			data = recordStore.getRecord(recordId);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception recordStoreException){
		}
		return data;
	}
}
