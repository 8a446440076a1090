/*
 * Runs the whole game screen: a fixed-rate loop thread, key dispatch, and painting for every mode
 * on a 360×360 canvas, with the numeric state field choosing what each tick and each paint does.
 * The main states are logo (1), splash (2), loading bar (3), main menu (4), in-game (5), image
 * screen (6) and level select (7). The pause screen, launch screen, exit dialog and MessageBox are
 * checked ahead of the state, in that order, by both paint and keyPressed. The menu background
 * shares pooled bubble and fish animations stepped by the run loop. world, sprites and the bubble
 * and fish sprites exist only after init(), so any state that draws or updates them needs init to
 * have run first.
 */
package unnamed;

import game.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose own thread, started in the constructor, drives updates while paint and the key
 * callbacks read and change the same fields.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public SoundPlayer soundPlayer;
    private boolean paused;
    private Midlet midlet;
    public GameUtil util = GameUtil.getInstance();
    private GameWorld world;
    private Image mainImage;
    private Image titleImage;
    /**
     * Current screen mode. setState sets it together with stateStartTime and needsRepaint; the
     * level-select code assigns 7 and 4 directly, which skips those resets.
     */
    private int state;
    private String loadingText = "载入中…";
    /**
     * Index of the last slot handled by loadResources; the next call resumes at loadedCount + 1,
     * so -1 makes the first call start at slot 0.
     */
    private int loadedCount;
    /**
     * Eleven slots, created in init and filled by loadResources; slots 7 to 10 are set to null
     * again when the game starts.
     */
    public Sprite[] sprites = null;
    private int bubbleMinX;
    private int areaTop;
    private int bubbleMaxX;
    private int areaBottom;
    private Sprite bubbleSprite;
    /**
     * Per-frame sideways steps that make a rising bubble wobble, read with bubbleFrame as the
     * index.
     */
    private int[] bubbleDx = {-1, 0, 0, 1, 0, 0, -2, 0, 0, 2};
    /**
     * Upward step for each bubble size, so larger bubbles rise faster: size 0 moves 3 pixels per
     * tick, size 3 moves 7.
     */
    private int[] bubbleDy = {-3, -4, -6, -7};
    private int bubbleTimer;
    private int maxBubbles;
    /**
     * Y thresholds, filled by setBubbleArea, that choose a bubble's size from its height.
     */
    private int[] bubbleLevels = new int[4];
    /**
     * Twenty-slot pool of bubble positions. A slot is in use only while its bubbleActive entry is
     * true.
     */
    private int[] bubbleX = new int[20];
    private int[] bubbleY = new int[20];
    private int[] bubbleFrame = new int[20];
    private int[] bubbleSize = new int[20];
    private boolean[] bubbleActive = new boolean[20];
    private Sprite fishSprite;
    /**
     * Sideways wobble for a fish, indexed by fishFrame. Its length of 16 sets how far the frame
     * counter runs before it wraps.
     */
    private int[] fishDx = {-1, 0, 0, 2, 0, 0, -1, 0, 0, 1, 0, 0, -2, 0, 0, 1};
    private int[] fishDyUp = {-1, -2};
    private int[] fishDyDown = {1, 1};
    /**
     * Sprite frame sequences for the rising and falling fish. fishFrame is taken modulo each
     * table's length, so the tables can be shorter than fishDx.
     */
    private int[] fishFramesUp = {0, 2, 1, 1, 1};
    private int[] fishFramesDown = {1, 1, 1, 1};
    private int fishMinX;
    private int fishMaxX;
    private int fishTimer;
    private int maxFish;
    /**
     * Four-slot fish pool, handled the same way as the bubble pool.
     */
    private int[] fishX = new int[4];
    private int[] fishY = new int[4];
    private boolean[] fishRising = new boolean[4];
    private int[] fishFrame = new int[4];
    private boolean[] fishActive = new boolean[4];
    private Sprite logoSprite = null;
    private Image splashImage = null;
    private Image screenImage = null;
    /**
     * When false, the run loop stops calling repaint. States 1 and 2 clear it after their one
     * paint, and setState sets it again.
     */
    private boolean needsRepaint = true;
    /**
     * Time of the last setState. The logo and splash timeouts are measured from it.
     */
    private long stateStartTime;
    private long frameTime;
    public static final Font MENU_FONT = Fonts.MAIN;

    /**
     * Labels shown on the menu. The menu cursor is not a direct index into them: paint shows only
     * one of the two sound entries and shifts the entries after them.
     */
    private String[] menuItems = {
        "开始探险", "继续探险", "更多游戏", "音效：开", "音效：关", "高分纪录", "帮助", "关于", "退出游戏"
    };

    public TextScroller textScroller = new TextScroller();
    public String helpText = "游戏描述："+
          "|传说在深海之中隐藏着一个巨大的宝藏，海贼们的亡灵誓死守护着这些他们生前掠夺来的财宝，乔尼需要在冒险中不断的吸收和利用各种怪物的能量来打败这个宝藏最终的守护者骷髅王。"+
          "||操作方法："+
          "|虚拟键盘进行按键操作。"+
          "|游戏中："+
          "|左右移动：虚拟方向键左、右跑动：朝一个方向持续移动一段时间后变为跑动状态"+
          "|原地跳跃：虚拟方向键上"+
          "|向左跳跃：虚拟A键或原地跳跃后按虚拟键向左"+
          "|向右跳跃：虚拟D键或原地跳跃后按虚拟键向右"+
          "|跑动时跳跃可以跳的更远"+
          "|初始状态按确定键可以吸取普通敌人的能量"+
          "|在获得能量后按下确定键则使用当前获得的能量攻击"+
          "|释放能量：虚拟B键"+
          "|虚拟左软键：确定"+
          "|虚拟右软键：返回或者调出游戏菜单。"+
          "||菜单中："+
          "|虚拟方向键：控制选项移动"+
          "|虚拟左软键：确定"+
          "|虚拟右软键：取消"+
          "||使用规则："+
          "|在普通关找到本关的宝箱则过关，"+
          "|在boss关，需要打败boss才能过关。"+
          "|游戏中积累100个鱼骨头可换取一条命"+
          "|";

    private String aboutText = "业务名称:|海底大冒险|公司名称:|示例游戏工作室|公司网址:|www.studio.example|客服电话:|4000000000|13800000000|13800000001|客服E-mail:|support@studio.example|版本号:1.0.0";

    private String menuMusic = "/main.mid";
    /**
     * Menu cursor. keyPressed uses its raw value to pick the action, and paint maps it to a label.
     */
    private int menuIndex;
    private boolean showingSubPage;
    private int scrollOffset;
    private int maxScrollOffset;
    private boolean subPageFlag;
    private int wave1X;
    private int wave1Frame;
    private int wave2X;
    private int wave2Frame;
    private int animTick;
    private boolean leftArrowPressed = false;
    private boolean rightArrowPressed = false;
    /**
     * Ticks counted while an arrow is drawn pressed. The run loop clears both arrow flags once it
     * reaches 3.
     */
    private int arrowTimer = 0;
    private String[] rankLabels = {
        "1.", "2.", "3.", "4.", "5."
    };

    /**
     * Five scores shown on the high-score page, reloaded from SaveData and sorted each time that
     * page opens.
     */
    private int[] highScores;
    public byte level;
    private boolean running;
    private Thread thread = null;
    private boolean resumeSound;
    private ExitDialog exitDialog = new ExitDialog(this);
    private LaunchScreen launchScreen = new LaunchScreen(this, 360, 360);
    /**
     * Level highlighted on the select screen, 1-based, kept within 1..unlockedLevels by the arrow
     * keys.
     */
    private int selectedLevel;
    private int unlockedLevels;
    /**
     * Columns in the level-select grid. Up and down move selectedLevel by this amount.
     */
    private static int levelColumns = 4;

    /**
     * Text region passed to textScroller.setText for the help and about pages.
     */
    public static int[] textArea = {
        15, 40, 330, 290
    };

    /**
     * The thread starts here, before init() has built world and sprites. The state is already 4 at
     * that point, because setState(4) runs first.
     */
    public MainCanvas() {
        soundPlayer = new SoundPlayer();
        loadedCount = -1;
        highScores = new int[5];
        maxScrollOffset = 340;
        setFullScreenMode(true);
        setState(4);
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    protected final void showNotify() {
    }

    /**
     * Pauses only once per hide. A running level is put into world state 0. resumeSound records
     * whether music was on, so the resume key in keyPressed can restart soundPlayer.currentFile;
     * the early return keeps that flag true.
     */
    public final void hideNotify() {
        if (!paused) {
            paused = true;
            running = false;
            if (world != null && world.isActive()) {
                world.subState = 0;
                world.setState(0);
            }
            if (soundPlayer != null && soundPlayer.enabled) {
                soundPlayer.enabled = false;
                resumeSound = true;
                soundPlayer.stop();
                return;
            }
            resumeSound = false;
        }
    }

    /**
     * Marks every fish slot free and restarts the spawn timer, so the next spawn comes 20 ticks
     * later.
     */
    public final void resetFish() {
        for (int n = 0; n < 4; n++) {
            fishActive[n] = false;
        }
        fishTimer = 0;
    }

    public final void setMaxFish(int count) {
        // Clamps to the pool size of 4. For example, a count of 6 becomes 4, and 2 stays 2.
        maxFish = count < 4 ? count : 4;
    }

    /**
     * Draws each active fish shifted by the camera offset, skipping any whose x range falls fully
     * off the 360-wide screen. A fish at x = -50 with a 40-wide frame ends at -10 and is not
     * drawn.
     */
    public final void drawFish(Graphics graphics, int offsetX, int offsetY) {
        for (int n = 0; n < 4; n++) {
            int x = fishX[n] - offsetX;
            if (fishActive[n] && x < 360 && x + fishSprite.frameWidth >= 0) {
                // Rising and falling fish use different frame tables, both indexed by the shared
                // fishFrame counter.
                int frame = fishRising[n] ? fishFramesUp[fishFrame[n] % fishFramesUp.length]
                        : fishFramesDown[fishFrame[n] % fishFramesDown.length];
                fishSprite.draw(graphics, x, fishY[n] - offsetY, frame, false);
            }
        }
    }

    public final void setFishSpawnRange(int minX, int maxX) {
        fishMinX = minX;
        fishMaxX = maxX;
    }

    /**
     * Moves each active fish, flips its direction near the top or bottom, and frees it when it
     * leaves the horizontal range. It also notes the first free slot, which the spawn step starts
     * from.
     */
    public final void updateFish() {
        int freeSlot = -1;
        int activeCount = 0;
        for (int n = 0; n < 4; n++) {
            if (fishActive[n]) {
                activeCount++;
                fishX[n] += fishDx[fishFrame[n]];
                // The vertical step alternates between the two entries of fishDyUp or fishDyDown,
                // picked by the frame's parity.
                fishY[n] += fishRising[n] ? fishDyUp[fishFrame[n] % 2] : fishDyDown[fishFrame[n] % 2];
                fishFrame[n] = GameUtil.wrapAdd(fishFrame[n], 1, fishDx.length - 1);
                if (fishRising[n]) {
                    // A rising fish turns downward once above y = 20. A falling fish turns upward
                    // once below areaBottom - 40, which is 320 for the menu's area bottom of 360.
                    if (fishY[n] < 20) {
                        fishRising[n] = false;
                    }
                } else if (fishY[n] > areaBottom - 40) {
                    fishRising[n] = true;
                }
                // The despawn test uses the bubble range fields, not fishMinX and fishMaxX.
                if (fishX[n] < bubbleMinX || fishX[n] > bubbleMaxX) {
                    fishActive[n] = false;
                }
            } else if (freeSlot == -1) {
                freeSlot = n;
            }
        }
        // spawn at most one fish every 20 ticks
        if (fishTimer == 20) {
            int spawned = 0;
            // freeSlot is the first free slot, so the inner loop fills it on its first pass and
            // spawned reaches 1 at once. When the pool is full, freeSlot stays -1 but activeCount
            // is at least maxFish, so this loop never starts.
            while (activeCount < maxFish) {
                int slot = freeSlot;
                while (slot < 4) {
                    if (fishActive[slot]) {
                        slot++;
                        continue;
                    }
                    spawned++;
                    fishX[slot] = GameUtil.randomRange(fishMinX, fishMaxX);
                    // New fish start 40 to 60 pixels above areaBottom and rise first.
                    fishY[slot] = GameUtil.randomRange(areaBottom - 60, areaBottom - 40);
                    fishRising[slot] = true;
                    fishFrame[slot] = 0;
                    fishActive[slot] = true;
                    break;
                }
                freeSlot = slot;
                if (spawned == 1) {
                    break;
                }
            }
            fishTimer = 0;
            return;
        }
        fishTimer++;
    }

    /**
     * Frees every bubble slot and restarts the spawn timer.
     */
    public final void resetBubbles() {
        for (int n = 0; n < 20; n++) {
            bubbleActive[n] = false;
        }
        bubbleTimer = 0;
    }

    public final void setMaxBubbles(int count) {
        // Clamps to the pool size of 20.
        maxBubbles = count < 20 ? count : 20;
    }

    public final void setBubbleRange(int minX, int maxX) {
        bubbleMinX = minX;
        bubbleMaxX = maxX;
    }

    /**
     * The top argument is not used: areaTop is always set to 0. With bottom 360 the levels become
     * 270, 180, 90 and 0, one per size from 0 to 3.
     */
    public final void setBubbleArea(int top, int bottom) {
        areaTop = 0;
        areaBottom = bottom;
        int height = areaBottom - areaTop;
        for (int n = 0; n < 4; n++) {
            bubbleLevels[n] = height * (4 - (n + 1)) / 4;
        }
    }

    /**
     * Culls on x the same way drawFish does, and uses each bubble's size as its sprite frame.
     */
    public final void drawBubbles(Graphics graphics, int offsetX, int offsetY) {
        for (int n = 0; n < 20; n++) {
            int x = bubbleX[n] - offsetX;
            if (bubbleActive[n] && x < 360 && x + bubbleSprite.frameWidth >= 0) {
                bubbleSprite.draw(graphics, x, bubbleY[n] - offsetY, bubbleSize[n], false);
            }
        }
    }

    /**
     * Moves each active bubble, resizes it from its height, and frees it once it rises above
     * areaTop. It also records the first free slot for the spawn step.
     */
    public final void updateBubbles() {
        int freeSlot = -1;
        int activeCount = 0;
        for (int n = 0; n < 20; n++) {
            if (bubbleActive[n]) {
                activeCount++;
                bubbleX[n] += bubbleDx[bubbleFrame[n]];
                bubbleY[n] += bubbleDy[bubbleSize[n]];
                // The wobble frame is advanced with a limit of 7, so only the early part of
                // bubbleDx is used.
                bubbleFrame[n] = GameUtil.wrapAdd(bubbleFrame[n], 1, 7);
                // bubbles grow as they rise
                for (int lvl = 0; lvl < 4; lvl++) {
                    if (bubbleY[n] > bubbleLevels[lvl]) {
                        bubbleSize[n] = lvl;
                        break;
                    }
                }
                if (bubbleY[n] < areaTop) {
                    bubbleActive[n] = false;
                }
            } else if (freeSlot == -1) {
                freeSlot = n;
            }
        }
        // spawn at most two bubbles every 5 ticks
        if (bubbleTimer == 5) {
            int spawned = 0;
            // activeCount is raised for each spawn here, so the loop stops at maxBubbles or after
            // two spawns, whichever comes first. The second spawn searches onward from the slot
            // just filled. A free slot always exists past it while activeCount is below the cap,
            // because freeSlot was the lowest free slot.
            while (activeCount < maxBubbles) {
                int slot = freeSlot;
                while (slot < 20) {
                    if (bubbleActive[slot]) {
                        slot++;
                        continue;
                    }
                    activeCount++;
                    spawned++;
                    bubbleX[slot] = GameUtil.randomRange(bubbleMinX, bubbleMaxX);
                    // New bubbles appear in the bottom 40 pixels of the area at the smallest size.
                    bubbleY[slot] = GameUtil.randomRange(areaBottom - 40, areaBottom);
                    bubbleFrame[slot] = 0;
                    bubbleSize[slot] = 0;
                    bubbleActive[slot] = true;
                    break;
                }
                freeSlot = slot;
                if (spawned == 2) {
                    break;
                }
            }
            bubbleTimer = 0;
            return;
        }
        bubbleTimer++;
    }

    /**
     * Draws only the top overlay when one applies: the pause text, then the launch screen, then
     * the exit dialog. Otherwise it clears the screen for the state, draws the state's content,
     * and puts a visible MessageBox over everything.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(Fonts.MAIN);
        graphics.setClip(0, 0, 360, 360);
        if (paused) {
            graphics.setFont(Fonts.MAIN);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            graphics.setColor(15790320);
            String[] lines = GameUtil.splitText("游戏暂停\n按虚拟左触摸软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n",
                    Fonts.MAIN, '\n', 360);
            for (int n = 0; n < lines.length; n++) {
                // The pause lines are centred vertically at 22 pixels apart. For example, 5 lines
                // start at (360 - 110) / 2 = 125. Anchor 17 is TOP|HCENTER at x = 180.
                graphics.drawString(lines[n], 180, (360 - lines.length * 22) / 2 + n * 22, 17);
            }
            return;
        }
        if (launchScreen.showing) {
            launchScreen.draw(graphics);
            return;
        }
        if (exitDialog.visible) {
            switch (exitDialog.page) {
                case 0:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 360, 360);
                    graphics.setColor(16777215);
                    graphics.drawString("确认退出么？", 180, 180, 17);
                    // Soft-key labels sit in the bottom corners, anchored BOTTOM|LEFT (36) and
                    // BOTTOM|RIGHT (40).
                    graphics.drawString("确认", 2, 358, 36);
                    graphics.drawString("取消", 358, 358, 40);
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 360, 360);
                    graphics.drawImage(exitDialog.image, 180, 180, 3);
                    graphics.setColor(16777215);
                    graphics.drawString("更多精彩游戏", 180, 150, 17);
                    graphics.drawString("尽在游戏频道", 180, 180, 17);
                    graphics.drawString("wap.portal.example", 180, 210, 17);
                    graphics.drawString("确认", 2, 358, 36);
                    graphics.drawString("退出", 358, 358, 40);
                    break;
                default:
                    break;
            }
            return;
        }
        // State 6 fills with black and anchors screenImage at its bottom-left corner. States 1 and
        // 2 use a white background, and every other state uses GameUtil.clearScreen.
        if (state == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            graphics.drawImage(screenImage, 0, 360, 36);
        } else if (state != 1 && state != 2) {
            GameUtil.clearScreen(graphics);
        } else {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 360, 360);
        }
        switch (state) {
            case 1:
                // The logo and splash each draw once and then turn off needsRepaint, so the loop
                // stops repainting until the next setState.
                logoSprite.draw(graphics, (360 - logoSprite.frameWidth) / 2, (360 - logoSprite.frameHeight) / 2, 0, false);
                needsRepaint = false;
                break;
            case 2:
                graphics.drawImage(splashImage, 180, 180, 3);
                needsRepaint = false;
                break;
            case 3:
                graphics.drawString(loadingText, 130, 149, 20);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(130, 175, 100, 10);
                graphics.setColor(255, 255, 0);
                // The bar fills in proportion to loadedCount out of 11. At loadedCount 10 it is
                // 100 * 10 / 11 - 1 = 89 pixels wide.
                graphics.fillRect(131, 176, 100 * loadedCount / 11 - 1, 9);
                break;
            case 4: {
                if (showingSubPage) {
                    drawMenuBackground(graphics);
                    // Sub-pages are chosen by the raw menuIndex: 4 shows high scores, 5 and 6 show
                    // scrolling text titled menuItems[menuIndex + 1]. The scroller advances on
                    // every paint.
                    switch (menuIndex) {
                        case 4:
                            GameUtil.drawMask(graphics, 0, 0, 360, 360);
                            drawHighScores(graphics);
                            break;
                        case 5:
                        case 6:
                            GameUtil.drawMask(graphics, 0, 0, 360, 360);
                            GameUtil.drawTextInBox(menuItems[menuIndex + 1], graphics, 120, 10, 120, 30, 16776960, MENU_FONT);
                            textScroller.draw(graphics);
                            textScroller.update();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                drawMenuBackground(graphics);
                // skip the "sound off" entry unless sound is off, and shift the ones after it
                int item;
                // For example, menuIndex 3 shows "音效：开" while sound is on and "音效：关" while it is
                // off. menuIndex 4 shows menuItems[5].
                if (menuIndex == 3) {
                    item = menuIndex + (soundPlayer.enabled ? 0 : 1);
                } else if (menuIndex > 3) {
                    item = menuIndex + 1;
                } else {
                    item = menuIndex;
                }
                // Entry 2 is drawn in its own colour; the others share one.
                if (menuIndex == 2) {
                    GameUtil.drawTextInBox(menuItems[item], graphics, 105, 282, 150, 30, 16729088, MENU_FONT);
                } else {
                    GameUtil.drawTextInBox(menuItems[item], graphics, 105, 282, 150, 30, 16776960, MENU_FONT);
                }
                // The left and right arrow sprites are centred in the 30-pixel label box. Frames 2
                // and 3 are their pressed looks, which are shown while the arrow flags are set.
                int arrowY = 282 + (30 - sprites[9].frameHeight) / 2;
                sprites[9].draw(graphics, 105, arrowY, leftArrowPressed ? 2 : 0, false);
                sprites[9].draw(graphics, 255 - sprites[9].frameWidth, arrowY, rightArrowPressed ? 3 : 1, false);
                break;
            }
            case 5:
                world.draw(graphics);
                break;
            case 7: {
                drawMenuBackground(graphics);
                GameUtil.drawMask(graphics, 0, 0, 360, 360);
                // Subtraction binds tighter than >>, so left = (360 - 4 * 65) / 2 = 50. Level 6,
                // which is n = 5, lands at column 1, row 1: x = 115, y = 160.
                int left = 360 - levelColumns * 65 >> 1;
                graphics.setColor(65280);
                graphics.setFont(MessageBox.LARGE_FONT);
                graphics.drawString("选择关卡", 180, 84, 17);
                for (int n = 0; n < 15; n++) {
                    // selectedLevel is 1-based and n is 0-based. Locked levels at or above
                    // unlockedLevels are drawn in a third colour.
                    if (n == selectedLevel - 1) {
                        graphics.setColor(16711680);
                    } else if (n < unlockedLevels) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(8947848);
                    }
                    // Each number is drawn twice, one pixel apart, to make it bolder.
                    graphics.drawString(String.valueOf(n + 1), left + n % levelColumns * 65,
                            120 + n / levelColumns * 40, 20);
                    graphics.drawString(String.valueOf(n + 1),
                            left + n % levelColumns * 65 + 1, 120 + n / levelColumns * 40, 20);
                }
                break;
            }
            default:
                break;
        }
        if (MessageBox.instance.visible) {
            MessageBox.instance.draw(graphics);
        }
    }

    /**
     * Drops the splash image reference and asks the VM to collect it.
     */
    private void releaseSplash() {
        splashImage = null;
        System.gc();
    }

    /**
     * Leaves any sub-page and resets scrollOffset to its maximum, so the next page starts from
     * there.
     */
    private void closeSubPage() {
        showingSubPage = false;
        scrollOffset = maxScrollOffset;
        subPageFlag = false;
    }

    /**
     * Lists the five ranks 35 pixels apart starting at y = 130, with each score drawn through
     * util.drawNumber.
     */
    private void drawHighScores(Graphics graphics) {
        graphics.setClip(0, 0, 360, 360);
        int y = 130;
        graphics.setColor(16776960);
        graphics.setFont(MessageBox.LARGE_FONT);
        graphics.drawString("高分记录", 180, 80, 17);
        graphics.setFont(MessageBox.SMALL_FONT);
        for (int n = 0; n < 5; n++) {
            graphics.drawString(rankLabels[n], 130, y, 20);
            util.drawNumber(graphics, 165, y + 10, highScores[n], 0);
            y += 35;
        }
    }

    /**
     * Loads the background and title images on first use; they are set to null when a game starts
     * or the exit dialog opens. The menu sprites, bubbles and fish are then layered over them, and
     * the ground tile sprites[0] is repeated along the bottom edge.
     */
    private void drawMenuBackground(Graphics graphics) {
        int groundY = 360 - sprites[0].height;
        if (mainImage == null) {
            mainImage = GameUtil.loadImage("/main.png");
        }
        if (titleImage == null) {
            titleImage = GameUtil.loadImage("/word.png");
        }
        graphics.drawImage(mainImage, 0, 0, 20);
        graphics.drawImage(titleImage, 180, 30, 17);
        drawBubbles(graphics, 0, 0);
        drawFish(graphics, 0, 0);
        sprites[6].draw(graphics, 0, groundY - sprites[6].height, 0, false);
        sprites[3].draw(graphics, 360 - sprites[3].width, groundY - sprites[3].height, 0, false);
        for (int x = 0; x < 360; x += sprites[0].width) {
            sprites[0].draw(graphics, x, groundY, 0, false);
        }
    }

    /**
     * Creates the sprites from loadedCount + 1 up to slot 10. Slots 0 to 6 come from menuSprites,
     * at index + 19. Slots 9 and 10 come from commonSprites, and slot 10 is set back to null right
     * after it is made. Slots 7 and 8 are skipped without updating loadedCount.
     */
    private void loadResources() {
        int index = loadedCount + 1;
        int steps = 0;
        while (index < 11) {
            load: {
                if (sprites[index] == null) {
                    if (index < 7) {
                        sprites[index] = new Sprite(util, util.menuSprites, index + 19);
                    } else {
                        if (index == 7 || index == 8) {
                            break load;
                        }
                        sprites[index] = new Sprite(util, util.commonSprites, index - 7 + 4);
                    }
                    // The labelled break leaves the block before loadedCount and the state checks,
                    // yet index and steps still advance.
                    if (index == 10) {
                        sprites[index] = null;
                    }
                }
                loadedCount = index;
                // If the splash has been up longer than 2 seconds while loading, the splash is
                // dropped and the rest of the loading shows on the bar screen (state 3).
                if (state == 2 && System.currentTimeMillis() - stateStartTime > 2000L) {
                    releaseSplash();
                    setState(3);
                    return;
                }
                // the loading screen loads two items per frame
                if (state == 3 && steps == 2) {
                    return;
                }
            }
            index++;
            steps++;
        }
    }

    /**
     * Fixed-step loop of about 100 ms. When not paused, it steps the launch screen or the current
     * state, unless the exit dialog is open, and feeds the wanted music to soundPlayer. It
     * repaints when needsRepaint is set and sleeps off the rest of the frame. Any exception ends
     * the loop and the thread.
     */
    public final void run() {
        try {
            while (true) {
                long frameStart = System.currentTimeMillis();
                if (!paused) {
                    if (launchScreen.showing) {
                        launchScreen.update();
                    } else {
                        if (!exitDialog.visible) {
                            switch (state) {
                                case 1:
                                    // The logo stays up for 1 second. Then its sprite is released
                                    // and the splash begins.
                                    if (frameStart - stateStartTime > 1000L) {
                                        logoSprite = null;
                                        setState(2);
                                    }
                                    break;
                                case 2:
                                    // Loading begins 300 ms into the splash. After 2 seconds the
                                    // menu is shown, whether or not loading has finished.
                                    if (frameStart - stateStartTime > 300L) {
                                        loadResources();
                                    }
                                    if (frameStart - stateStartTime > 2000L) {
                                        releaseSplash();
                                        setState(4);
                                    }
                                    break;
                                case 3:
                                    loadResources();
                                    // Leaves the bar once slot 10 has been handled. The bar keeps
                                    // repainting every tick until then.
                                    if (loadedCount == 10) {
                                        releaseSplash();
                                        setState(4);
                                    }
                                    needsRepaint = true;
                                    break;
                                case 4:
                                    if (showingSubPage) {
                                        scrollOffset -= 2;
                                    } else {
                                        // The wave counters advance only while no sub-page is
                                        // open. Bubbles and fish keep moving in both cases.
                                        wave1X = GameUtil.wrapAdd(wave1X, 2, 360);
                                        wave1Frame = GameUtil.wrapAdd(wave1Frame, 1, 2);
                                        wave2X = GameUtil.wrapAdd(wave2X, 2, 360);
                                        wave2Frame = GameUtil.wrapAdd(wave2Frame, 1, 1);
                                        if (leftArrowPressed || rightArrowPressed) {
                                            arrowTimer++;
                                            // Arrow highlights last 3 ticks, roughly 300 ms at
                                            // this frame rate.
                                            if (arrowTimer == 3) {
                                                leftArrowPressed = false;
                                                rightArrowPressed = false;
                                                arrowTimer = 0;
                                            }
                                        }
                                    }
                                    updateBubbles();
                                    updateFish();
                                    break;
                                case 5:
                                    world.update();
                                    break;
                                case 6:
                                    loadResources();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Runs even while the exit dialog is open. currentMusic then returns no
                        // menu track.
                        soundPlayer.update(currentMusic());
                    }
                }
                if (needsRepaint) {
                    repaint();
                }
                frameTime = System.currentTimeMillis() - frameStart;
                // Sleeps away the rest of the 100 ms frame. A frame that took 30 ms sleeps 70 ms,
                // and a frame of 100 ms or more moves straight on.
                if (frameTime < 100L) {
                    Thread.sleep(100L - frameTime);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Makes this canvas the current Displayable of the given MIDlet's Display and keeps the MIDlet
     * for platformRequest and exit.
     */
    public final void show(Midlet midlet) {
        this.midlet = midlet;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Only the flag changes. currentMusic returns "" on the next tick, and soundPlayer.update
     * receives that value.
     */
    public final void toggleSound() {
        soundPlayer.enabled = !soundPlayer.enabled;
    }

    // maps the number keys 2/4/5/6/8 onto the directional and fire key codes
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                keyCode = -1;
                break;
            case KEY_NUM4:
                keyCode = -3;
                break;
            case KEY_NUM5:
                keyCode = -5;
                break;
            case KEY_NUM6:
                keyCode = -4;
                break;
            case KEY_NUM8:
                keyCode = -2;
                break;
            default:
                break;
        }
        return keyCode;
    }

    /**
     * Handles the pause screen, then the launch screen, exit dialog and MessageBox, each of which
     * takes the key when active. After those, the key goes to the current state.
     */
    public final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (paused) {
            // Only key -6 leaves pause. Music is restarted only if hideNotify stopped it.
            if (key == -6) {
                running = true;
                if (resumeSound) {
                    soundPlayer.enabled = true;
                    System.out.println(soundPlayer.currentFile);
                    soundPlayer.play(soundPlayer.currentFile, "audio/midi");
                    resumeSound = false;
                }
                paused = false;
            }
            return;
        }
        if (launchScreen.showing) {
            LaunchScreen.handleKey(key);
            return;
        }
        if (exitDialog.visible) {
            switch (exitDialog.page) {
                case 0:
                    // On page 0, -7 closes the dialog and drops its image, and -6 loads the
                    // farewell image and moves to page 1.
                    switch (key) {
                        case -7:
                            exitDialog.visible = false;
                            exitDialog.image = null;
                            return;
                        case -6:
                            exitDialog.image = GameUtil.loadImage("/logo/last.png");
                            exitDialog.page = 1;
                            return;
                        default:
                            return;
                    }
                // On page 1, -7 exits and -6 opens the external page, which also exits through
                // openMoreGames' finally block.
                case 1:
                    switch (key) {
                        case -7:
                            exitDialog.canvas.exit();
                            break;
                        case -6:
                            exitDialog.canvas.openMoreGames(true);
                            return;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (MessageBox.instance.visible) {
            MessageBox.instance.handleKey(key);
            return;
        }
        switch (state) {
            case 1:
                return;
            case 2:
                return;
            case 4:
                switch (key) {
                    case -7:
                        // While a sub-page is open, -7, -6 and -5 all close it. On the plain menu,
                        // -7 does nothing.
                        if (showingSubPage) {
                            closeSubPage();
                        }
                        break;
                    case -6:
                    case -5:
                        if (showingSubPage) {
                            closeSubPage();
                            break;
                        }
                        // The action depends on the raw menuIndex, not on the label paint maps it
                        // to. That is why index 3 toggles sound whichever sound label is showing.
                        switch (menuIndex) {
                            case 0:
                                level = 1;
                                // A new game resets the world, starts at level 1 with 5 lives and
                                // zeroed counters, and loads level data before switching to state
                                // 5. setState(5) then frees the menu sprites.
                                world.reset();
                                world.levelParam = GameWorld.LEVEL_PARAMS[level - 1];
                                world.lives = 5;
                                world.score = 0;
                                world.bonusScore = 0;
                                world.boneCount = 0;
                                world.energy = 0;
                                world.cameraX = 0;
                                world.cameraY = 0;
                                world.loadLevel(util.levelData, level, false);
                                setState(5);
                                break;
                            case 1:
                                // Saved progress plus one gives the levels that can be chosen,
                                // capped at 15. A value of 1 or less counts as having no save, so
                                // a message is shown instead of the level-select screen.
                                unlockedLevels = SaveData.loadProgress() + 1;
                                if (unlockedLevels > 15) {
                                    unlockedLevels = 15;
                                }
                                selectedLevel = unlockedLevels;
                                if (unlockedLevels <= 1) {
                                    MessageBox.instance.show("您还没有存档，不能“继续游戏”！");
                                    break;
                                }
                                state = 7;
                                break;
                            case 2: {
                                MoreGamesAction action = new MoreGamesAction(this);
                                // The dialog runs MoreGamesAction, built with this canvas, when it
                                // is confirmed.
                                MessageBox.instance.show("访问“更多游戏”，会退出程序，|是否继续？", 1, action);
                                break;
                            }
                            case 3:
                                toggleSound();
                                break;
                            case 4:
                                highScores = SaveData.loadHighScores();
                                ScoreSorter.sort(highScores);
                                showingSubPage = true;
                                break;
                            case 5:
                                textScroller.setText(helpText, textArea, true);
                                showingSubPage = true;
                                break;
                            case 6:
                                textScroller.setText(aboutText, textArea, true);
                                showingSubPage = true;
                                break;
                            case 7:
                                // The menu images are dropped before the exit dialog opens, and
                                // drawMenuBackground reloads them later if needed.
                                mainImage = null;
                                titleImage = null;
                                exitDialog.visible = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                        if (!showingSubPage) {
                            // The cursor moves through GameUtil.wrapAdd and wrapSub with a limit
                            // of 7. The matching arrow is lit until the run loop clears it.
                            menuIndex = GameUtil.wrapAdd(menuIndex, 1, 7);
                            rightArrowPressed = true;
                        }
                        break;
                    case -3:
                        if (!showingSubPage) {
                            menuIndex = GameUtil.wrapSub(menuIndex, 1, 7);
                            leftArrowPressed = true;
                        }
                        break;
                    case -2:
                        if (showingSubPage) {
                            // Up and down move scrollOffset by a full screen height. Up is capped
                            // at maxScrollOffset; down has no floor.
                            scrollOffset -= 360;
                        }
                        break;
                    case -1:
                        if (showingSubPage) {
                            scrollOffset += 360;
                            if (scrollOffset > maxScrollOffset) {
                                scrollOffset = maxScrollOffset;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                world.handleKey(key);
                break;
            case 6:
                // Either soft key returns from the image screen to the menu and releases its
                // image.
                if (key == -6) {
                    setState(4);
                    screenImage = null;
                    return;
                }
                if (key == -7) {
                    setState(4);
                    screenImage = null;
                    return;
                }
                break;
            case 7: {
                // -7 goes back to the menu by assigning state directly, so setState's menu reset
                // is skipped. -6 and -5 start the selected level; the other arrows move within the
                // grid.
                if (key == -7) {
                    state = 4;
                    return;
                }
                if (key != -6 && key != -5) {
                    if (key == -3) {
                        if (selectedLevel > 1) {
                            selectedLevel--;
                        }
                        return;
                    }
                    if (key == -4) {
                        if (selectedLevel < unlockedLevels) {
                            selectedLevel++;
                        }
                        return;
                    }
                    if (key == -2) {
                        // Moving down a row is refused if it would pass the last unlocked level.
                        // With 6 unlocked and level 3 selected, 3 + 4 = 7 is rejected.
                        if (selectedLevel + levelColumns <= unlockedLevels) {
                            selectedLevel += levelColumns;
                        }
                        return;
                    }
                    if (key == -1 && selectedLevel - levelColumns >= 1) {
                        selectedLevel -= levelColumns;
                    }
                    return;
                }
                // Starts the chosen level with 5 lives and zeroed counters, like a new game, but
                // without calling world.reset().
                level = (byte) selectedLevel;
                world.lives = 5;
                world.levelParam = GameWorld.LEVEL_PARAMS[level - 1];
                world.cameraX = 0;
                world.cameraY = 0;
                world.score = 0;
                world.bonusScore = 0;
                world.boneCount = 0;
                world.energy = 0;
                world.loadLevel(util.levelData, level, false);
                setState(5);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Repeated keys reach only the running game, with the same number-key mapping as presses.
     */
    protected final void keyRepeated(int keyCode) {
        if (paused) {
            return;
        }
        switch (state) {
            case 5:
                world.handleKey(mapKey(keyCode));
                break;
            default:
                break;
        }
    }

    /**
     * Releases reach only the running game. They are not blocked while paused.
     */
    public final void keyReleased(int keyCode) {
        switch (state) {
            case 1:
                return;
            case 2:
                return;
            case 4:
                return;
            case 5:
                world.handleKeyRelease();
                break;
            default:
                break;
        }
    }

    /**
     * Each target state runs its own setup before the switch. The menu (4) closes sub-pages,
     * resets the waves and restarts the ambience with 5 bubbles and 2 fish across the full screen.
     * The game (5) frees the menu-only sprites and images. The image screen (6) loads its picture.
     */
    public final void setState(int newState) {
        if (newState == 4) {
            closeSubPage();
            wave1X = 0;
            wave1Frame = 0;
            wave2X = -40;
            wave2Frame = 0;
            animTick = 0;
            resetBubbles();
            setMaxBubbles(5);
            setBubbleRange(0, 360);
            setBubbleArea(0, 360);
            resetFish();
            setFishSpawnRange(0, 360);
            setMaxFish(2);
        }
        if (newState == 5) {
            // free menu-only resources before entering the game
            sprites[7] = null;
            sprites[8] = null;
            sprites[9] = null;
            sprites[10] = null;
            mainImage = null;
            titleImage = null;
            // Slots 0 to 5 stay loaded, and a later loadResources call starts again from slot 6.
            loadedCount = 5;
            System.gc();
        }
        if (newState == 6) {
            screenImage = GameUtil.loadImage("/screen.png");
        }
        state = newState;
        stateStartTime = System.currentTimeMillis();
        needsRepaint = true;
    }

    /**
     * When sound is turned on, a one-shot MP3 clip is started before the flag is set.
     */
    public final void setSoundEnabled(boolean enabled) {
        if (enabled) {
            soundPlayer.play("/logo/sound1.mp3", "audio/mpeg", 1);
        }
        soundPlayer.enabled = enabled;
    }

    /**
     * Returns the track to play this tick. The level's track in game, indexed by level - 1, unless
     * the world has paused music. The menu track on the menu while the exit dialog is closed.
     * Otherwise "", which is also returned whenever sound is off.
     */
    private String currentMusic() {
        if (!soundPlayer.enabled) {
            return "";
        }
        String music = "";
        if (state == 5 && !world.musicPaused) {
            music = world.levelMusic[level - 1];
        } else if (state == 4 && !exitDialog.visible) {
            music = menuMusic;
        }
        return music;
    }

    /**
     * Builds the world, the sprite slots and the bubble and fish sprites, then loads every sprite
     * slot in one call (the state is already 4). It starts menu music if sound is on and marks the
     * launch screen ready.
     */
    public final void init() {
        world = new GameWorld(this);
        sprites = new Sprite[11];
        bubbleSprite = new Sprite(util, util.commonSprites, 10);
        fishSprite = new Sprite(util, util.commonSprites, 14);
        loadResources();
        if (soundPlayer.enabled) {
            soundPlayer.play(menuMusic, "audio/midi");
        }
        launchScreen.ready = true;
    }

    /**
     * Asks the platform to open the external page. exit() runs whether or not the request throws.
     */
    public final void openMoreGames(boolean confirmed) {
        try {
            midlet.platformRequest("http://wap.portal.example");
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            exit();
        }
    }

    /**
     * Stops music if it is on, then destroys and ends the MIDlet.
     */
    public final void exit() {
        running = false;
        if (soundPlayer.enabled) {
            soundPlayer.stop();
        }
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
}
