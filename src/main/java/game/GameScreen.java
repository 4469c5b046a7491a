/*
 * Draws the title menu and its sub-screens (settings, help, about and hall of fame) one frame at a
 * time, and stores the hall-of-fame table and a few settings in a record store. The constructor
 * loads images and sprite data, reads the saved record through loadScores, then builds the
 * animated card row. After that, paint is called once per frame: it branches on the static mode,
 * reads MainCanvas.keysPressed, and changes the mode, menu position or settings. Static fields
 * hold the state that loadScores, saveScores and the drawing code share. running drops to false
 * when 继续, 开始 or 退出 is confirmed, and exitRequested marks the exit case.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen {
    /**
     * loadScores and saveScores pass the same name as a literal instead of this constant, so
     * renaming it means changing those literals too.
     */
    public static final String RECORD_STORE_NAME = "WineBar";

    /**
     * paint has no branch for this value, so in this mode a frame only advances frameTick.
     */
    public static final byte MODE_NONE = 0; // 不在标题画面

    public static final byte MODE_MAIN = 1; // 标题画面

    public static final byte MODE_SETTINGS = 2; // 设置画面

    public static final byte MODE_HELP = 3; // 帮助画面

    public static final byte MODE_ABOUT = 4; // 关于画面

    public static final byte MODE_SCORES = 5; // 名人堂

    /**
     * Static, so the screen a paint call draws survives across GameScreen instances; each
     * sub-screen's back key returns it to MODE_MAIN.
     */
    public static byte mode = MODE_MAIN;

    // 作为标题画面中退出时的标记
    public boolean exitRequested = false;

    /**
     * The constructor sets this to true, and confirming 继续, 开始 or 退出 sets it to false.
     */
    public boolean running = true;

    /**
     * Position among the visible entries, not an index into menuItems; paint adds hideContinue to
     * turn it into one.
     */
    public byte menuIndex = 0; // 游戏模式选单索引

    /**
     * Holds the entry that was shown before the last up or down press, so the four-frame slide can
     * draw the outgoing label next to the incoming one.
     */
    public byte lastIndex = 0; // 上一次选取的选单索引

    /**
     * Also picks which set of x positions the slide uses for both labels.
     */
    public byte scrollDown = 0; // 在选单中按了UP键还是DOWN键（往上翻0\往下翻1）

    /**
     * Written to byte 74 of the saved record and restored from it; the empty-store path resets it
     * to 1.
     */
    public static byte difficulty = 1; // 游戏难度

    /**
     * Used as the base for the random phase that decides when the card animations change.
     */
    public byte frameTick = 0; // 帧计数

    static Image[] icons = new Image[10];

    /**
     * 1 hides 继续 by shifting every menu index up by one. Confirming 开始 sets it to 0 and saves it
     * at byte 75, so later title screens offer 继续.
     */
    public static byte hideContinue = 1;

    /**
     * Set false by 继续 and true by 开始 just before running drops.
     */
    public static boolean newGame = true;

    /**
     * scores, levels, stars and playerNames are parallel arrays: entry i of each describes the
     * same hall-of-fame row, and all four hold 8 rows.
     */
    public static int[] scores = new int[8]; // 分数

    public static byte[] levels = new byte[8]; // 名人堂中的等级

    public static byte[] stars = new byte[8];

    public static String[] playerNames = new String[8]; // 玩家姓名

    /**
     * Zero or below means music off, anything above means on; the settings toggle switches between
     * 0 and 5, and 3 is the default for a new store.
     */
    public static byte soundOn = 3;

    // 分数默认值
    static final int[] DEFAULT_SCORES = new int[] { 100, 100, 100, 100, 100,
            100, 100, 100 };

    // 等级默认值
    static final byte[] DEFAULT_LEVELS = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 };

    static final byte[] DEFAULT_STARS = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    // 玩家姓名默认值
    static final String[] DEFAULT_NAMES = new String[] { "AAA", "AAA", "AAA",
            "AAA", "AAA", "AAA", "AAA", "AAA" };

    /**
     * Null until 帮助 is confirmed, which rebuilds it from helpText; drawHelp reads it without a
     * null check, so MODE_HELP must only be entered through that path.
     */
    public static Vector helpLines = null;

    /**
     * Index of the first help line on screen, kept between 0 and helpLines.size() minus the page
     * size by drawHelp.
     */
    public static short helpScroll = 0;

    /**
     * Pixel offset of the credits scroll, reset to 0 when 关于 opens and increased by one each
     * frame.
     */
    public static short aboutScroll = 0;

    /**
     * Frames since the hall of fame opened; it drives the slide-in and, through its parity, the
     * blinking of selectedScore.
     */
    public static short hallTick = 0;

    /**
     * The about screen wraps its line index with a modulo over this array, so the credits repeat;
     * the empty strings give the blank gaps between groups.
     */
    public static String[] aboutLines = new String[] { "《超级大富豪-黑金之谜》", "", "V1.0", "",
            "示例发行", "演示团队", "", "客服电话", "4000000000", "", "客服信箱",
            "service@publisher.example", "", "开 发 商", "样例开发", "演示工作室", "",
            "", "样例开发", "荣誉出品", "", "", "", "", "", "" };

    /**
     * -1 matches no row, so nothing blinks unless another part of the program sets a row index
     * here.
     */
    public static byte selectedScore = -1; // 名人堂中闪烁显示的条目

    /**
     * The help wrapper in paint treats each '\n' as a forced break and also breaks when a line
     * gets too wide.
     */
    public static String helpText = "【游戏名称】\n超级大富豪-黑金之谜\n【游戏版本】\nV1.0 \n【游戏内容】\n努力经营一家小酒吧，使之最终成为一家大型夜总会。经营过程需要不断的满足客人的愿望，同时管理好服务员和酒吧规模的发展。\n【操作说明】\n数字键2/8/4/6或方向键上/下/左/右控制主角上/下/左/右移动，游戏中按左软键进入菜单；左软键和确认键确认选项，右软键返回。\n【界面说明】\n界面上方信息条显示金钱、客人需求和时间。客人需求关乎赚钱的数量和任务完成的要求，客人的需求通过招聘人员来达到，接受任务后，会有新的客人需求显示在信息条上，招聘足够多的人员来满足所有的客人需求，直到客人需求提示在信息条上消失。\n";

    /**
     * Advance widths for drawText, looked up by character code minus 0x20, so each glyph row in
     * fontImage and each entry here must stay in the same order.
     */
    static final int[] charWidths = new int[] { 4, 5, 5, 7, 7, 8, 7, 4, 5, 5, 7,
            7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 7, 5, 7, 6, 8,
            7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 4, 6, 4, 7, 8, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3,
            7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8 };

    // 隐藏按键序列的掩码
    static final int[] keyMasks = new int[] { MainCanvas.KEY_9, MainCanvas.KEY_7, MainCanvas.KEY_5, MainCanvas.KEY_5 };

    /**
     * Number of keyMasks entries matched so far, 0 to 3 between frames; reaching 4 toggles
     * MainCanvas.cheatEnabled.
     */
    private int secretStep; // 隐藏操作的进度

    /**
     * Set to 10 when the sequence completes and counted down one per frame. The odd values 9, 7,
     * 5, 3 and 1 each blank the screen, so the screen flashes five times.
     */
    private byte flashTimer = 0;

    /**
     * If more than 1000 ms pass after this time without the next key in the sequence, secretStep
     * goes back to 0.
     */
    private long holdStart = 0; // 上一次按下序列键的时间

    private byte pendingAction = 0;

    /**
     * Set to 4 by an up or down press. The slide draws cases 4, 3, 2 and 1 on successive frames
     * and then returns to the resting view.
     */
    private byte transitionFrames = 0; // KEY输入后的翻页效果

    /**
     * Holds pairs: each even index is an upper card and the following odd index is its vertically
     * flipped partner, which is why paint steps through it by 2.
     */
    private Vector cards = new Vector();

    /**
     * Title glyph sheet, read by MainCanvas.drawText together with the glyphChars string.
     */
    public static Image headerImage = null;

    /**
     * Glyph column for drawText: each character is an 8 by 12 cell, stacked vertically in
     * character-code order from 0x20.
     */
    public static Image fontImage = null;

    /**
     * Two 12 by 11 flags side by side; drawBackground cuts the left one at source x 0 and the
     * right one at source x 12.
     */
    public static Image flagImage = null;

    public static Image arrowImage = null;

    public static Image titleImage = null;

    /**
     * Menu label glyph sheet, read by MainCanvas.drawText together with the menuChars string.
     */
    public static Image panelImage = null;

    /**
     * Static and null-checked in the constructor, so it is loaded once and reused by later
     * GameScreen instances.
     */
    public static Image loadingImage = null;

    /**
     * Two 20 by 10 ornaments side by side, drawn to the left (source x 0) and right (source x 20)
     * of the menu label.
     */
    public Image lineImage = null;

    /**
     * Holds the title backdrop; 继续 and 开始 set the slot to null and call System.gc to free it
     * before the game loads.
     */
    public Image[] menuImages = new Image[1];

    /**
     * 标题文字的字库，对应图片/t0.png
     */
    public static String glyphChars = "音量设置帮助难度游戏速按键开始继续任意返回菜单退出关是否名人堂于";

    /**
     * 菜单文字 字库文件：/t2.png
     */
    public static String menuChars = "开始设置关于退出高分榜继续帮助";

    /**
     * Index order matters: the confirm switch in paint uses this index (0 继续 to 6 退出), and the 高分榜
     * special case tests for index 4.
     */
    public static String[] menuItems = { "继续", "开始", "设置", "帮助", "高分榜",
            "关于", "退出" };

    /**
     * Loads every image before reading the save and building the cards. An IOException stops the
     * remaining loads in the try block and is ignored, so the fields after the failing one keep
     * their previous values.
     */
    public GameScreen() {
        running = true;
        MainCanvas.playTrack(0);
        try {
            headerImage = Image.createImage("/t0.png");
            fontImage = Image.createImage("/t1.png");
            panelImage = Image.createImage("/t2.png");
            flagImage = Image.createImage("/flag.png");
            arrowImage = Image.createImage("/arraw.png");
            titleImage = Image.createImage("/title.png");
            lineImage = Image.createImage("/line.png");

            if (loadingImage == null) {
                loadingImage = Image.createImage("/load.png");
            }

            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage("/m" + i + ".png");
            }

            // The sprite definition comes from the whole of title.bin, read in one call into a
            // 1282-byte buffer and handed to Sprite.defineSprite along with 24, 24.
            InputStream stream = this.getClass().getResourceAsStream(
                    "/title.bin");

            byte[] buffer = new byte[1282];
            stream.read(buffer);
            stream.close();
            Sprite.defineSprite(buffer, 24, 24);
        } catch (IOException ioe) {
        }

        // Runs after the images load, so hideContinue and soundOn already reflect the save when
        // the first frame is drawn.
        loadScores(); // 读取存档文件

        buildCards();
    }

    /**
     * Lays out 8 columns 24 pixels apart, from x 12 to x 180, with an upper card at y 140 and a
     * flipped lower card at y 160. The starting animations differ by column (i % 3 and i % 4) so
     * that the columns do not move in step.
     */
    private void buildCards() {
        for (int i = 0; i < 8; i++) {
            Sprite cardA = new Sprite();
            cardA.defIndex = 24;
            cardA.init(i % 3);
            cardA.posX = (short) (12 + i * 24); // 初始位置
            cardA.posY = 140;

            Sprite cardB = new Sprite();
            cardB.defIndex = 24;
            cardB.init(i % 4);
            cardB.posX = (short) (12 + i * 24);
            cardB.posY = 160;
            cardB.flippedVertically = true;

            cards.addElement(cardA);
            cards.addElement(cardB);
        }
    }

    // 每帧绘制并处理当前画面
    public void paint(Graphics g) {
        // 帧计数
        if (frameTick++ >= 127) {
            // The post-increment is compared first, so the frame after the value 127 is seen
            // resets it to 0, and the values used below stay in 0..127 rather than wrapping to
            // negative bytes.
            frameTick = 0;
        }

        switch (mode) {
        case MODE_MAIN:
            // Keeps drawing inside the 176 by 208 screen; the backdrop image is 220 tall, so its
            // bottom is cut off.
            g.setClip(0, 0, 176, 208);
            MainCanvas.drawClipped(g, menuImages[0], 0, 0, 0, 0, 176, 220);

            int textY = 168; // 文字纵坐标
            // 加上hideContinue，为1时跳过“继续”
            int idxA = menuIndex + hideContinue;
            // With hideContinue 1, menuIndex 0..5 maps to items 1..6 and 继续 is skipped. With 0,
            // menuIndex 0..6 maps to items 0..6.
            int idxB = lastIndex + hideContinue;
            // 定义两张牌控制缓冲效果
            Sprite leftCard = new Sprite();
            leftCard.defIndex = 24;

            if (scrollDown == 1) {
                leftCard.init(3);
                leftCard.posX = 0;
                leftCard.posY = 140;
            } else {
                leftCard.init(4);
                leftCard.posX = 176;
                leftCard.posY = 200;
            }

            Sprite rightCard = new Sprite();
            rightCard.defIndex = 24;
            if (scrollDown == 1) {
                rightCard.init(3);
                rightCard.posX = 0;
                rightCard.posY = 160;
            } else {
                rightCard.init(4);
                rightCard.posX = 176;
                rightCard.posY = 100;
            }
            rightCard.flippedVertically = true;

            // 按键翻页效果
            if (transitionFrames > 0) {
                int value0 = 0;
                int value1 = 0;
                // value0 is the x of the outgoing label (lastIndex) and value1 the x of the
                // incoming one (menuIndex). Going down, the frames 4, 3, 2, 1 move the outgoing
                // label 80, 110, 140, 160 and the incoming one 0, 15, 40, 60, which then comes to
                // rest at 76. Going up, both move the other way.
                switch (transitionFrames) {
                case 1:
                    if (scrollDown == 1) {
                        value0 = 160;
                        value1 = 60;
                        leftCard.posX = 130;
                        rightCard.posX = 130;
                    } else {
                        value0 = 10;
                        value1 = 80;
                        leftCard.posX = 46; // 卡片位置
                        rightCard.posX = 46;
                    }
                    break;
                case 2:
                    if (scrollDown == 1) {
                        value0 = 140;
                        value1 = 40;
                        leftCard.posX = 100;
                        rightCard.posX = 100;
                    } else {
                        value0 = 20;
                        value1 = 100;
                        leftCard.posX = 76; // 卡片位置
                        rightCard.posX = 76;
                    }
                    break;
                case 3:
                    if (scrollDown == 1) {
                        value0 = 110;
                        value1 = 15;
                        leftCard.posX = 70;
                        rightCard.posX = 70;
                    } else {
                        value0 = 40;
                        value1 = 130;
                        leftCard.posX = 106; // 卡片位置
                        rightCard.posX = 106;
                    }
                    break;
                case 4:
                    if (scrollDown == 1) {
                        value0 = 80;
                        value1 = 0;
                        leftCard.posX = 30;
                        rightCard.posX = 30;
                    } else {
                        value0 = 55;
                        value1 = 160;
                        leftCard.posX = 136; // 卡片位置
                        rightCard.posX = 136;
                    }
                    break;
                }
                // Each label gets the left ornament 20 pixels before it and the right ornament 30
                // pixels after it, at y 171, just under the text.
                MainCanvas.drawText(g, value0, textY, menuItems[idxB],
                        menuChars, panelImage, 1);
                MainCanvas.drawClipped(g, lineImage, value0 - 20, 171, 0, 0,
                        20, 10);
                MainCanvas.drawClipped(g, lineImage, value0 + 30, 171, 20, 0,
                        20, 10);

                MainCanvas.drawText(g, value1, textY, menuItems[idxA],
                        menuChars, panelImage, 1);
                MainCanvas.drawClipped(g, lineImage, value1 - 20, 171, 0, 0,
                        20, 10);
                MainCanvas.drawClipped(g, lineImage, value1 + 30, 171, 20, 0,
                        20, 10);

                // During the slide every card is forced back to animation 0, so the resting branch
                // restarts from there.
                for (int idx = 0; idx < cards.size(); idx += 2) {
                    Sprite cardLeft = (Sprite) cards.elementAt(idx);
                    Sprite cardRight = (Sprite) cards.elementAt(idx + 1);
                    // 1改变动画状态
                    cardRight.setAnim(0);
                    cardLeft.setAnim(0);
                    // 2绘制精灵
                    cardLeft.draw(cardLeft.posX, cardLeft.posY + 25);
                    cardRight.draw(cardRight.posX, cardRight.posY + 25);
                }
                // Counting down here ends the slide after four frames; the branch below then takes
                // over.
                --transitionFrames;
            } else { // 卡片切换处理(还没有按键的情况)
                // Both cards of a pair take the upper card's nextAnim, so each column stays
                // matched. When an animation ends, phase is frameTick modulo (randomRange(0, 8) +
                // 12). Below 3 it steps to the next animation, from 3 to 5 to the previous one,
                // and otherwise it keeps the current one. For example, with frameTick 34 and a
                // random value of 4, 34 % 16 = 2, so the column advances.
                for (int idx = 0; idx < cards.size(); idx += 2) {
                    Sprite cardLeft = (Sprite) cards.elementAt(idx);
                    Sprite cardRight = (Sprite) cards.elementAt(idx + 1);
                    // 1改变动画状态
                    cardRight.setAnim(cardLeft.nextAnim);
                    cardLeft.setAnim(cardLeft.nextAnim);
                    // 如果动画播放结束，判断是否要切换动画
                    if (cardLeft.isLastFrame()) {
                        // 随机取一个相位
                        int phase = frameTick
                                % (MainCanvas.randomRange(0, 8) + 12);
                        if (phase < 3) { // 切换到下一个动画
                            ++cardLeft.nextAnim;
                            if (cardLeft.nextAnim > 2) { // 限制上限
                                cardLeft.nextAnim = 2;
                            }
                        } else if (phase < 6) { // 切换到上一个动画
                            --cardLeft.nextAnim;
                            // nextAnim feeds setAnim, so it is held at 0 or above.
                            if (cardLeft.nextAnim < 0) {
                                cardLeft.nextAnim = 0;
                            }
                        }
                    }
                    // 2绘制精灵
                    cardLeft.draw(cardLeft.posX, cardLeft.posY + 25);
                    cardRight.draw(cardRight.posX, cardRight.posY + 25);
                }

                String label = menuItems[idxA]; // 绘制当前值
                // 高分榜 has three characters where the others have two, so it is drawn further left
                // at 67. It gets 16 dots per side instead of 19 (reaching x 45 and x 131 rather
                // than x 54 and x 122), and its ornaments sit at 47 and 112 instead of 55 and 106.
                if (idxA == 4) { // 绘制高分榜标签
                    MainCanvas.drawText(g, 67, textY, label, menuChars,
                            panelImage, 1);
                    for (int step = 0; step < 16; step++) {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0xFF, 0x66, 0xC4);
                        g.fillRect(0 + step * 3, 175, 2, 2);
                        g.fillRect(176 - step * 3, 175, 2, 2);
                    }
                    MainCanvas.drawClipped(g, lineImage, 47, 171, 0, 0, 20, 10);
                    MainCanvas.drawClipped(g, lineImage, 112, 171, 20, 0, 20, 10);
                } else { // 其他选项
                    MainCanvas.drawText(g, 76, textY, label, menuChars,
                            panelImage, 1);
                    for (int step = 0; step < 19; step++) {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0xFF, 0x66, 0xC4);
                        g.fillRect(0 + step * 3, 175, 2, 2);
                        g.fillRect(176 - step * 3, 175, 2, 2);
                    }

                    MainCanvas.drawClipped(g, lineImage, 55, 171, 0, 0, 20, 10);
                    MainCanvas.drawClipped(g, lineImage, 106, 171, 20, 0, 20, 10);
                }
            }

            // hideContinue==0 时多出一个选项
            int extra = hideContinue == 0 ? 1 : 0;

            // Up wraps to 5+extra and down takes modulo 6+extra, so there are 6 positions with 继续
            // hidden and 7 with it shown. For example, with hideContinue 1, down from 5 gives 0.
            if ((MainCanvas.keysPressed & 0x804L) != 0L) { // 上页
                // Every up or down press restarts the slide, even if a slide is still running.
                transitionFrames = 4;

                scrollDown = 0;
                // Saved before the index changes so the slide can draw the label being left.
                lastIndex = menuIndex;

                // The pre-decrement from 0 gives -1, which wraps to the last position.
                if (--menuIndex == -1) {
                    menuIndex = (byte) (5 + extra);
                }
            } else if ((MainCanvas.keysPressed & 0x2008L) != 0L) { // 下页
                transitionFrames = 4;

                scrollDown = 1;
                lastIndex = menuIndex;

                // From the last position, ++ and the modulo give 0; for example, with 7 positions,
                // 6 becomes 7 % 7 = 0.
                menuIndex = (byte) (++menuIndex % (6 + extra));
            } else if ((MainCanvas.keysPressed & 0x101010L) != 0L) { // 确认
                // Branches on idxA, the menuItems index, rather than menuIndex, so each case
                // matches the same entry whether or not 继续 is shown.
                switch (idxA) {
                case 0: // 继续
                    // 继续 and 开始 both drop the title image and collect garbage before drawing the
                    // loading screen. They differ in newGame: 继续 sets it false, 开始 sets it
                    // true.
                    running = false;
                    newGame = false;
                    menuImages[0] = null;
                    System.gc();
                    // Paints the loading screen within this frame: the text, a bordered bar with a
                    // 30-pixel filled start, and loadingImage over it.
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    g.setColor(0xFFFFFF);
                    g.drawString("载入中…", 176 / 2, 120, Graphics.HCENTER
                            | Graphics.TOP);
                    g.drawRect(2, 140, 170, 16);
                    g.setColor(0x620160);
                    g.fillRect(3, 141, 169, 15);
                    g.setColor(0xEC008C);
                    g.fillRect(3, 141, 30, 15);
                    g.drawImage(loadingImage, 26, 140, 0);
                    break;
                case 1: // 开始游戏
                    // 开始 clears hasLuxuryBar and sets hideContinue 0 before saving, so the stored
                    // record shows 继续 on the next title screen.
                    menuImages[0] = null;
                    System.gc();

                    running = false;

                    newGame = true;
                    NightclubGame.hasLuxuryBar = false;

                    // Saving here, before running stops, is what keeps the new hideContinue and
                    // the cleared luxury flag in storage.
                    hideContinue = 0;

                    saveScores();

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    g.setColor(0xFFFFFF);
                    g.drawString("载入中…", 176 / 2, 120, Graphics.HCENTER
                            | Graphics.TOP);
                    g.drawRect(2, 140, 170, 16);
                    g.setColor(0x620160);
                    g.fillRect(3, 141, 169, 15);
                    g.setColor(0xEC008C);
                    g.fillRect(3, 141, 30, 15);
                    g.drawImage(loadingImage, 26, 140, 0);
                    break;
                // Also clears the secret-sequence progress and flash counter, so a partial
                // sequence from an earlier visit does not carry over.
                case 2: // 打开音乐设置
                    // 停止音乐
                    MainCanvas.stopTrack();
                    // 切换模式
                    mode = MODE_SETTINGS;
                    // 初始化本模式变量
                    menuIndex = 0;
                    lastIndex = 0;
                    secretStep = 0;
                    holdStart = 0;
                    flashTimer = 0;
                    break;
                case 3: // 打开游戏帮助
                    // 状态变量
                    helpScroll = 0;
                    int lineStart = 0;
                    helpLines = new Vector(30, 2);

                    for (int charPos = 0; charPos < helpText.length(); charPos++) {
                        char currentChar = helpText.charAt(charPos);
                        if (g.getFont().stringWidth(
                                helpText.substring(lineStart, charPos + 1)) >= 155
                                || charPos == helpText.length() - 1
                                || currentChar == '\n') {
                            helpLines.addElement(helpText.substring(lineStart,
                                    charPos));
                            if (currentChar == '\n') {
                                lineStart = charPos + 1;
                            } else {
                                lineStart = charPos;
                            }
                        }
                    }
                    mode = MODE_HELP;
                    break;
                case 4: // 打开名人堂
                    // Opening the hall clears the blinking row and restarts the slide-in from the
                    // bottom.
                    mode = MODE_SCORES;
                    selectedScore = -1;
                    hallTick = 0;
                    break;
                case 5: // 打开关于画面
                    mode = MODE_ABOUT;
                    aboutScroll = 0;
                    break;
                case 6:
                    // 停止音乐
                    MainCanvas.stopTrack();
                    // Sets both flags, so whatever reads running can tell exit from starting a
                    // game by exitRequested.
                    exitRequested = true;
                    running = false;
                    break;
                }
            }
            break;
        case MODE_SETTINGS:
            // Icon set 2 draws a flag at both bottom corners, unlike the other sub-screens.
            drawBackground(g, 2);
            MainCanvas.drawText(g, 76, 6, "设置", glyphChars, headerImage, 0);

            if (flashTimer > 0) {
                --flashTimer;
            }

            // On the odd flash frames the break skips the sequence check, the sound toggle and the
            // back key, so input has no effect while the screen is black.
            if (flashTimer % 2 == 1) {
                g.setColor(0, 0, 0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                break;
            } else {
                // 检查是否按顺序按下了隐藏按键序列
                if ((MainCanvas.keysPressed & keyMasks[secretStep]) != 0) // 按下了序列中的下一个键，进度+1
                {
                    ++secretStep;
                    holdStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - holdStart > 1000) { // 1000毫秒内未按下则重置
                    secretStep = 0;
                }
                // The fourth key flips MainCanvas.cheatEnabled and starts the flash.
                if (secretStep == 4) { // 序列完成，开启/关闭
                    MainCanvas.cheatEnabled = !MainCanvas.cheatEnabled;

                    // Resetting here keeps secretStep within 0..3, the valid indices of keyMasks,
                    // for the next frame's lookup.
                    secretStep = 0;
                    flashTimer = 10;
                }
            }
            drawSoundToggle(g);

            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L) { // 返回菜单
                MainCanvas.playTrack(0);
                mode = MODE_MAIN;
                menuIndex = 0;
                lastIndex = 0;
                // Saving on the way out is what stores a changed soundOn; help, about and the hall
                // of fame return without saving.
                saveScores();
            }
            break;
        case MODE_HELP:
            drawBackground(g, 1);
            drawHelp(g);

            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L) {
                mode = MODE_MAIN;
                menuIndex = 0;
                lastIndex = 0;
            }
            break;
        case MODE_ABOUT:
            drawBackground(g, 1);
            MainCanvas.drawText(g, 76, 6, "关于", glyphChars, headerImage, 0);

            // 画出字体
            int fontHeight = g.getFont().getHeight();
            int lineHeight = fontHeight + 4; // 行高

            // 当前第一行的索引
            int lineIdx = aboutScroll / lineHeight - 5;
            int visibleLines = 167 / lineHeight; // 可见行数
            int drawY;

            g.setClip(0, 25, 176, 197);
            for (int line = 0; line < visibleLines; line++) {
                // Each frame raises every row by one pixel through the modulo term, and every
                // lineHeight frames the division moves lineIdx on by one, so the scroll is
                // continuous. Rows between y 35 and y 175 are white and the others gray, which
                // dims the edges.
                drawY = 30 + line * lineHeight
                        + (11 - aboutScroll % lineHeight); // 随滚动上移
                if (drawY >= 35 && drawY <= 175) {
                    g.setColor(0xFFFFFF);// 白色
                } else {
                    g.setColor(0x808080);// 灰色
                }
                if (lineIdx >= 0) {
                    // Wrapping with the modulo makes the credits loop without an end check.
                    lineIdx = lineIdx % aboutLines.length;
                    g.drawString(aboutLines[lineIdx],
                            (176 - g.getFont().stringWidth(aboutLines[lineIdx])) >> 1,
                            drawY, 0);
                }
                lineIdx++;
            }

            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L) {
                mode = MODE_MAIN;
                menuIndex = 0;
                lastIndex = 0;
            }
            ++aboutScroll;
            break;
        case MODE_SCORES:
            drawBackground(g, 1);
            g.setClip(0, 0, 176, 180);

            int initWaitTime = 16; // 最终停留位置
            int scrollUpDept = 100; // 初始下移距离
            // Starts the list 100 pixels low and raises it 2 pixels per frame until the clamp
            // holds it at 16, which happens from hallTick 50 on; for example, hallTick 10 gives 16
            // + 80 = 96.
            int startY = initWaitTime + (scrollUpDept - hallTick * 2);
            if (startY < initWaitTime) {
                startY = initWaitTime;
            }
            MainCanvas.drawText(g, 69, 6, "名人堂", glyphChars, headerImage, 0);
            // The startY < 176 bound limits the rows, not idx < 10. Rows start at 51 at rest and
            // step 16, so rows 0–7 are drawn (the last at 163). scores, levels and playerNames
            // hold 8 entries.
            startY += 35; // 距离顶部边框高度+文字图形高度

            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 176, 208);

            // 绘制名人堂
            for (int idx = 0; idx < 10 && startY < 176; idx++, startY += 16) {
                // Columns are name at x 30, level at x 60 and score at x 90, each drawn with the
                // bitmap font.
                int drawX = 30; // 每列的横坐标
                String scoreStr = "";
                int score = scores[idx];
                // Builds exactly six decimal digits from the lowest up, so 100 becomes "000100"
                // and any digits above the sixth are dropped.
                for (int digit = 0; digit < 6; digit++) {
                    scoreStr = (score % 10) + scoreStr;
                    score /= 10;
                }
                // The selected row is drawn on even hallTick values and hidden on odd ones, so it
                // blinks every frame.
                if ((idx == selectedScore && hallTick % 2 == 0)
                        || idx != selectedScore) {
                    String levelText = "lv" + levels[idx];
                    String nameText = playerNames[idx];
                    drawText(g, "" + nameText, drawX, startY);
                    drawX += 30;
                    drawText(g, levelText, drawX, startY);
                    drawX += 30;
                    drawText(g, scoreStr, drawX, startY);
                }
            }
            hallTick++;

            if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_RIGHT) != 0L) {
                mode = MODE_MAIN;
                menuIndex = 0;
                lastIndex = 0;
            }
            break;
        }
    }

    /**
     ************************************************************
     * 从存档文件中读取游戏进度，在无存档时使用默认值即可
     ************************************************************
     */
    public static void loadScores() {
        // Opens or creates the store and reads record 1, which uses the layout described in
        // saveScores. If the store is empty, it writes a record built from the defaults. Any
        // exception falls to the catch, which deletes the store so the next call starts fresh.
        RecordStore store = null;
        int idx;
        try {
            store = RecordStore.openRecordStore("WineBar", true);
            if (store.getNumRecords() > 0) {
                byte[] b = store.getRecord(1);
                idx = 0;
                for (int i = 0; i < 8; i++) {
                    // Little-endian: the bytes 0x64, 0, 0, 0 give 100.
                    scores[i] = (b[idx] & 0xFF) | ((b[idx + 1] & 0xFF) << 8)
                            | ((b[idx + 2] & 0xFF) << 16)
                            | ((b[idx + 3] & 0xFF) << 24);

                    idx += 4;

                    // Converts the three name bytes with the platform default encoding, while the
                    // save keeps the low byte of each char, so names made of single-byte
                    // characters come back unchanged.
                    playerNames[i] = new String(b, idx, 3);
                    idx += 3;

                    levels[i] = (byte) (b[idx] & 0xFF);
                    idx++;

                    stars[i] = (byte) (b[idx] & 0xFF);
                    idx++;
                }

                // 3.豪华游戏进度
                if (b[idx] == 1) {
                    NightclubGame.hasLuxuryBar = true;
                } else {
                    NightclubGame.hasLuxuryBar = false;
                }
                ++idx;

                // 4.当前音乐大小
                soundOn = b[idx];
                ++idx;

                // 5.当前游戏难度
                difficulty = b[idx];
                ++idx;

                // 6.当前游戏模式
                hideContinue = b[idx];
                // The byte after hideContinue, index 76, is read into soundOn again, so it
                // replaces the value read from index 73.
                ++idx;

                // 7.是否有音乐
                soundOn = b[idx];
            } else {
                // 初始化
                for (int i = 0; i < 8; i++) {
                    scores[i] = DEFAULT_SCORES[i];
                    levels[i] = DEFAULT_LEVELS[i];
                    playerNames[i] = DEFAULT_NAMES[i];

                    stars[i] = DEFAULT_STARS[i];
                }
                // hideContinue and hasLuxuryBar are not reset on this path; they keep their
                // current static values, which are then written into the new record.
                soundOn = 3;
                difficulty = 1;

                // Builds the same 77-byte layout as saveScores, so that the record it adds can be
                // read back by the branch above.
                byte[] b = new byte[77];
                idx = 0;
                for (int i = 0; i < 8; i++) {
                    int v = scores[i];
                    b[idx] = (byte) (v & 0xFF);
                    b[idx + 1] = (byte) ((v >> 8) & 0xFF);
                    b[idx + 2] = (byte) ((v >> 16) & 0xFF);
                    b[idx + 3] = (byte) ((v >> 24) & 0xFF);
                    idx += 4;

                    b[idx] = (byte) playerNames[i].charAt(0);
                    b[idx + 1] = (byte) playerNames[i].charAt(1);
                    b[idx + 2] = (byte) playerNames[i].charAt(2);

                    idx += 3;

                    b[idx] = levels[i];
                    idx++;
                    b[idx] = stars[i];
                    idx++;
                }

                // 3.豪华游戏进度
                if (NightclubGame.hasLuxuryBar) {
                    b[idx] = 1;
                } else {
                    b[idx] = 0;
                }
                ++idx;

                // 4.当前音乐大小
                b[idx] = soundOn;
                ++idx;

                // 5.当前游戏难度
                b[idx] = difficulty;
                ++idx;

                // 6.当前游戏模式 and 7.是否有音乐, so loadScores finds all 77 bytes
                b[idx] = hideContinue;
                b[idx + 1] = soundOn;

                // In a new MIDP record store the first added record gets ID 1, the ID that
                // getRecord and setRecord use.
                store.addRecord(b, 0, b.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // On any failure the store is closed and deleted, and the hall-of-fame arrays are
            // reset. soundOn, difficulty, hideContinue and hasLuxuryBar keep their current values.
            if (store != null) {
                try {
                    store.closeRecordStore();
                    // Deleting the store means the next loadScores finds no record and writes a
                    // fresh default one.
                    RecordStore.deleteRecordStore("WineBar");
                } catch (Exception closeErr) {
                }
            }
            for (int i = 0; i < 8; i++) {
                scores[i] = DEFAULT_SCORES[i];
                levels[i] = DEFAULT_LEVELS[i];
                playerNames[i] = DEFAULT_NAMES[i];

                stars[i] = DEFAULT_STARS[i];
            }
        }
    }

    /************************************************************
     * 将当前游戏状态存入存档中
     ************************************************************/
    public static void saveScores() {
        // Any exception, including a failed open, ends the save silently and leaves any earlier
        // record as it was.
        try {
            RecordStore store = RecordStore.openRecordStore("WineBar", true);

            // Layout: 8 entries of 9 bytes (4 score, 3 name, level, stars) make 72. Then come 72
            // the luxury flag, 73 sound, 74 difficulty, 75 hideContinue and 76 sound again, for 77
            // in all. loadScores reads in this order, so both must change together.
            byte[] b = new byte[77]; // 总数是77个字节
            int idx = 0;
            for (int i = 0; i < 8; i++) {
                int v = scores[i];
                b[idx] = (byte) (v & 0xFF);
                b[idx + 1] = (byte) ((v >> 8) & 0xFF);
                b[idx + 2] = (byte) ((v >> 16) & 0xFF);
                b[idx + 3] = (byte) ((v >> 24) & 0xFF);
                idx += 4;

                // Only the low 8 bits of each of the first three characters are kept. A name
                // shorter than three characters throws here, and the catch drops the whole save.
                b[idx] = (byte) playerNames[i].charAt(0);
                b[idx + 1] = (byte) playerNames[i].charAt(1);
                b[idx + 2] = (byte) playerNames[i].charAt(2);
                idx += 3;

                b[idx] = levels[i];
                ++idx;
                b[idx] = stars[i];
                ++idx;
            }
            // 3.豪华游戏进度
            if (NightclubGame.hasLuxuryBar) {
                b[idx] = 1;
            } else {
                b[idx] = 0;
            }
            ++idx;

            // 4.当前音乐大小
            b[idx] = soundOn;
            ++idx;

            // 5.当前游戏难度
            b[idx] = difficulty;
            ++idx;

            // 6.当前游戏模式
            b[idx] = hideContinue;
            ++idx;

            // 7.是否有音乐
            b[idx] = soundOn;
            ++idx;

            // Overwrites record 1 when a record exists; otherwise it adds the first one, which
            // takes ID 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, b, 0, b.length);
            } else {
                store.addRecord(b, 0, b.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /************************************************************
     * 绘制背景音乐开关并处理切换
     ************************************************************/

    public void drawSoundToggle(Graphics g) {
        // The left soft key is handled before the state label is drawn, so the label shows the new
        // setting in the same frame.
        g.setColor(0xFFFFFF);
        g.drawString("音乐", 45, 80, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
        if ((MainCanvas.keysPressed & MainCanvas.KEY_SOFT_LEFT) != 0L) {
            // Any positive volume turns the music off; zero or below turns it on at 5.
            if (soundOn > 0) {
                soundOn = 0;
            } else {
                soundOn = 5;
            }
        }
        if (soundOn <= 0) {
            g.drawString("关", 120, 80, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString("开", 120, 80, Graphics.LEFT | Graphics.TOP);
        }
    }

    /************************************************************
     * 绘制游戏帮助并处理上下滚动
     ************************************************************/

    public static void drawHelp(Graphics g) {
        // linesPerPage is 160 divided by the line pitch (font height + 2); for example, a height
        // of 14 gives 10 lines. The down arrow appears while more lines lie below the page, and
        // the up arrow while helpScroll is above 0.
        MainCanvas.drawText(g, 76, 6, "帮助", glyphChars, headerImage, 0);
        g.setClip(0, 0, 176, 208);

        int linesPerPage = 160 / (g.getFont().getHeight() + 2);

        g.setColor(0xFFFFFF);

        for (int line = helpScroll; line < helpScroll + linesPerPage
                && line < helpLines.size(); line++) {
            g.drawString((String) helpLines.elementAt(line), 8,
                    30 + (g.getFont().getHeight() + 2) * (line - helpScroll)
                            + 4, Graphics.TOP | Graphics.LEFT);
        }

        if (helpLines.size() - helpScroll > linesPerPage) {
            g.drawLine(176 - 6, 208 - 18, 176 - 10, 208 - 22);
            g.drawLine(176 - 6, 208 - 22, 176 - 6, 208 - 18);
            g.drawLine(176 - 5, 208 - 22, 176 - 5, 208 - 18);
            g.drawLine(176 - 5, 208 - 18, 176 - 1, 208 - 22);
        }

        if (helpScroll > 0) {
            g.drawLine(176 - 6, 26, 176 - 10, 30);
            g.drawLine(176 - 5, 26, 176 - 5, 31);
            g.drawLine(176 - 6, 26, 176 - 6, 31);
            g.drawLine(176 - 5, 26, 176 - 1, 30);
        }

        if ((MainCanvas.keysPressed & 0x201L) != 0L) { // 向上滚动
            if (helpScroll > 0) {
                --helpScroll;
            }
        } else if ((MainCanvas.keysPressed & 0x8002L) != 0L) { // 向下滚动
            // When the text fits on one page, helpLines.size() - linesPerPage is 0 or less, so
            // scrolling down does nothing.
            if (helpScroll < helpLines.size() - linesPerPage) {
                ++helpScroll;
            }
        }
    }

    /************************************************************
     * 用自定义字体绘制字符串，字形来自/t1.png
     ************************************************************/
    public static void drawText(Graphics g, String text, int x, int y) {
        // Each character's 8 by 12 cell starts at source y (code - 0x20) * 12, so '0' (0x30) gives
        // index 16 and source y 192. The pen then moves on by charWidths[16] instead of a fixed 8,
        // which gives proportional spacing.
        int x1 = x; // 绘制并维护X坐标，从左到右绘制每个字符
        for (int idx = 0; idx < text.length(); idx++) {
            int ch = text.charAt(idx);// 获得当前字符
            // 找出在字库中的位置，空格对应第一个图形
            ch -= 0x20;

            // 单个字符从 /t1.png中剪出来然后绘制
            MainCanvas.drawClipped(g, fontImage, x1, y, 0, ch * 12, 8, 12);
            x1 += charWidths[ch]; // 移到下一个显示位置
        }
    }

    /************************************************************
     * 绘制背景和上下边框，iconSet为2时左右两边都画旗标
     ************************************************************/

    public static void drawBackground(Graphics g, int iconSet) {
        // Clears the whole screen to black and draws gray rules at y 25 and y 195. The right-hand
        // flag (source x 12) is drawn for every iconSet, and the left-hand one (source x 0) only
        // for 2.
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 25); // 上方画面黑色
        g.fillRect(0, 208 - 11, 176, 11); // 下方画面黑色

        g.setColor(102, 102, 102);
        g.drawLine(0, 25, 176, 25); // 上方的线
        g.drawLine(0, 208 - 13, 176, 208 - 13); // 下方的线

        if (iconSet == 2) {
            MainCanvas.drawClipped(g, flagImage, 176 - 12, 208 - 11, 12, 0,
                    12, 11); // 旗标
            MainCanvas.drawClipped(g, flagImage, 0, 208 - 11, 0, 0, 12, 11); // 旗标
        } else {
            MainCanvas.drawClipped(g, flagImage, 176 - 12, 208 - 11, 12, 0,
                    12, 11); // 旗标
        }

    }
}
