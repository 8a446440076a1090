package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The levels of MainCanvas state 5. A level is ROWS rows of /levels.txt: '#' ground, 'P' the
 * player's start, 'e' an ordinary enemy, 'B' the boss, 'o' a fish bone, 'C' the treasure chest.
 * MainCanvas.helpText is the rule book.
 */
public final class GameWorld {
    // each level's kind: 0 a normal level, cleared at its chest; else a boss level, this the hits that beat its boss
    public static final int[] LEVEL_PARAMS = {0, 0, 0, 0, 3, 0, 0, 0, 0, 5, 0, 0, 0, 0, 8};
    private static final int ROWS = 12;
    private static final int TILE = 30;
    private static final int WALK = 6;
    private static final int RUN = 12;
    // ticks of walking one way before the player runs
    private static final int RUN_TICKS = 8;
    private static final int JUMP = 32;
    private static final int GRAVITY = 4;
    private static final int SHOT = 15;
    // shots that one absorbed enemy's energy gives
    private static final int ENERGY = 3;
    // world states; hideNotify puts a running level into MENU
    private static final int MENU = 0;
    private static final int PLAY = 1;
    private static final int OVER = 2;
    // the things a level holds, in the order of their sprites 1 to 4
    private static final String THINGS = "eBoC";
    private static final String[] HUD = {"生命", "分数", "鱼骨", "能量"};

    public int levelParam;
    public String[] levelMusic = new String[15];
    public int lives;
    public int score;
    // what this try of the level collected; added to score when the level is cleared
    public int bonusScore;
    public int boneCount;
    public int energy;
    public int cameraX;
    public int cameraY;
    public boolean musicPaused;
    // the in-game menu's selection
    public int subState;

    private MainCanvas canvas;
    private int state = OVER;
    // common sprites 0 to 5: player, enemy, boss, bone, chest, ground; then the shot
    private Sprite[] sprites = new Sprite[7];
    private String[] map;
    private int levelWidth;
    private int levelHeight;
    // a thing's kind is its map letter, ' ' once it is gone
    private char[] kind;
    private int[] thingX;
    private int[] thingY;
    private int[] thingDir;
    private int things;
    private int bossHealth;
    private int playerX;
    private int playerY;
    private int speedX;
    private int speedY;
    private int facing;
    private int walkDir;
    private int walkTicks;
    private boolean onGround;
    private boolean jumpedInPlace;
    private int shotX;
    private int shotY;
    // 0 while no shot flies
    private int shotDir;

    public GameWorld(MainCanvas canvas) {
        this.canvas = canvas;
        for (int n = 0; n < 15; n++) {
            levelMusic[n] = LEVEL_PARAMS[n] == 0 ? "/game.mid" : "/boss.mid";
        }
        for (int n = 0; n < 7; n++) {
            // common sprites 6 and 7 are the menu's, so the shot is 8
            sprites[n] = new Sprite(canvas.util, canvas.util.commonSprites, n < 6 ? n : 8);
        }
    }

    // the player stands still, unarmed, at the start of a try
    public final void reset() {
        setState(PLAY);
        subState = 0;
        speedX = 0;
        speedY = 0;
        facing = 1;
        walkDir = 0;
        walkTicks = 0;
        jumpedInPlace = false;
        shotDir = 0;
    }

    public final boolean isActive() {
        return state == PLAY;
    }

    public final void setState(int newState) {
        state = newState;
        musicPaused = newState == MENU;
    }

    // retry: the player lost a life, and what this try collected is lost with it
    public final void loadLevel(String[] levelData, int level, boolean retry) {
        reset();
        map = new String[ROWS];
        System.arraycopy(levelData, (level - 1) * ROWS, map, 0, ROWS);
        levelWidth = 360;
        for (int row = 0; row < ROWS; row++) {
            levelWidth = Math.max(levelWidth, map[row].length() * TILE);
        }
        levelHeight = ROWS * TILE;
        kind = new char[levelWidth / TILE * ROWS];
        thingX = new int[kind.length];
        thingY = new int[kind.length];
        thingDir = new int[kind.length];
        things = 0;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < map[row].length(); col++) {
                char c = map[row].charAt(col);
                if (c == 'P') {
                    playerX = col * TILE;
                    playerY = row * TILE;
                } else if (THINGS.indexOf(c) >= 0) {
                    kind[things] = c;
                    thingX[things] = col * TILE;
                    thingY[things] = row * TILE;
                    thingDir[things++] = -1;
                }
            }
        }
        bossHealth = levelParam;
        if (retry) {
            bonusScore = 0;
            energy = 0;
        }
        canvas.resetBubbles();
        canvas.setMaxBubbles(10);
        canvas.setBubbleRange(0, levelWidth);
        canvas.setBubbleArea(0, levelHeight);
        canvas.resetFish();
        canvas.setFishSpawnRange(0, levelWidth);
        canvas.setMaxFish(4);
        followPlayer();
    }

    public final void handleKey(int key) {
        if (state == MENU) {
            handleMenuKey(key);
            return;
        }
        if (state != PLAY) {
            return;
        }
        switch (key) {
            case -3:
            case -4: {
                int dir = key == -3 ? -1 : 1;
                facing = dir;
                if (!onGround && jumpedInPlace) {
                    // left or right after a jump in place turns it into a side jump
                    speedX = dir * WALK;
                    jumpedInPlace = false;
                } else if (walkDir != dir) {
                    walkDir = dir;
                    walkTicks = 0;
                }
                return;
            }
            case -1:
                jump(0);
                return;
            case -5:
            case -6:
                useEnergy();
                return;
            case -7:
                subState = 0;
                setState(MENU);
                return;
            default:
                break;
        }
        // the letter keys have no key code of their own; number keys 1, 3 and 9 give them
        switch (key > 0 ? canvas.getGameAction(key) : 0) {
            case Canvas.GAME_A:
                jump(-1);
                break;
            case Canvas.GAME_D:
                jump(1);
                break;
            case Canvas.GAME_B:
                energy = 0;
                break;
            default:
                break;
        }
    }

    public final void handleKeyRelease() {
        walkDir = 0;
        walkTicks = 0;
    }

    private void handleMenuKey(int key) {
        switch (key) {
            case -1:
                subState = GameUtil.wrapSub(subState, 1, 2);
                break;
            case -2:
                subState = GameUtil.wrapAdd(subState, 1, 2);
                break;
            case -7:
                setState(PLAY);
                break;
            case -6:
            case -5:
                if (subState == 0) {
                    setState(PLAY);
                } else if (subState == 1) {
                    canvas.toggleSound();
                } else {
                    backToMenu();
                }
                break;
            default:
                break;
        }
    }

    // dir 0 jumps in place; a running jump goes further
    private void jump(int dir) {
        if (!onGround) {
            return;
        }
        if (dir != 0) {
            facing = dir;
        }
        speedX = dir * (walkTicks > RUN_TICKS ? RUN : WALK);
        speedY = -JUMP;
        jumpedInPlace = dir == 0;
        onGround = false;
    }

    // absorbs an ordinary enemy next to the player, or with energy held shoots it
    private void useEnergy() {
        if (energy == 0) {
            int n = find('e', playerX, playerY, TILE);
            if (n >= 0) {
                kind[n] = ' ';
                energy = ENERGY;
                score += 100;
            }
        } else if (shotDir == 0) {
            shotDir = facing;
            shotX = playerX;
            shotY = playerY;
            energy--;
        }
    }

    // the first thing of that kind whose box comes within reach of the box at x, y
    private int find(char thing, int x, int y, int reach) {
        for (int n = 0; n < things; n++) {
            if (kind[n] == thing && Math.abs(thingX[n] - x) < TILE + reach && Math.abs(thingY[n] - y) < TILE + reach) {
                return n;
            }
        }
        return -1;
    }

    private boolean solid(int x, int y) {
        // the level's sides are walls, its bottom is open
        if (x < 0 || x >= levelWidth) {
            return true;
        }
        if (y < 0 || y >= levelHeight) {
            return false;
        }
        String row = map[y / TILE];
        return x / TILE < row.length() && row.charAt(x / TILE) == '#';
    }

    // whether a tile-sized box at x, y overlaps the ground
    private boolean blocked(int x, int y) {
        return solid(x, y) || solid(x + TILE - 1, y) || solid(x, y + TILE - 1) || solid(x + TILE - 1, y + TILE - 1);
    }

    // moves the player a pixel at a time along one axis; false when the ground stops it
    private boolean move(int dx, int dy) {
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        for (int n = Math.abs(dx + dy); n > 0; n--) {
            if (blocked(playerX + stepX, playerY + stepY)) {
                return false;
            }
            playerX += stepX;
            playerY += stepY;
        }
        return true;
    }

    public final void update() {
        canvas.updateBubbles();
        canvas.updateFish();
        if (state != PLAY) {
            return;
        }
        if (onGround) {
            walkTicks += walkDir == 0 ? 0 : 1;
            speedX = walkDir * (walkTicks > RUN_TICKS ? RUN : WALK);
        }
        if (!move(speedX, 0)) {
            speedX = 0;
        }
        speedY += GRAVITY;
        // stopped by the ground below it lands, by the ground above it falls again
        boolean stopped = !move(0, speedY);
        onGround = stopped && speedY > 0;
        if (stopped) {
            speedY = 0;
        }
        jumpedInPlace &= !onGround;
        if (shotDir != 0) {
            shotX += shotDir * SHOT;
            if (blocked(shotX, shotY) || shotX < cameraX - TILE || shotX > cameraX + 360) {
                shotDir = 0;
            }
        }
        for (int n = 0; n < things; n++) {
            char thing = kind[n];
            if (thing == 'e' || thing == 'B') {
                patrol(n);
                if (shotDir != 0 && find(thing, shotX, shotY, 0) == n) {
                    shotDir = 0;
                    if (thing == 'e' || --bossHealth == 0) {
                        kind[n] = ' ';
                        score += thing == 'e' ? 100 : 1000;
                        if (thing == 'B') {
                            clearLevel();
                            return;
                        }
                        continue;
                    }
                }
            }
            if (thing == ' ' || find(thing, playerX, playerY, 0) != n) {
                continue;
            }
            if (thing == 'o') {
                kind[n] = ' ';
                bonusScore += 10;
                // every 100 fish bones give a life
                if (++boneCount == 100) {
                    boneCount = 0;
                    lives++;
                }
            } else if (thing == 'C') {
                clearLevel();
                return;
            } else {
                loseLife();
                return;
            }
        }
        if (playerY >= levelHeight) {
            loseLife();
            return;
        }
        followPlayer();
    }

    // enemies walk their ground and turn at walls and edges
    private void patrol(int n) {
        int x = thingX[n] + thingDir[n] * (kind[n] == 'B' ? 4 : 2);
        if (blocked(x, thingY[n]) || !solid(thingDir[n] > 0 ? x + TILE - 1 : x, thingY[n] + TILE)) {
            thingDir[n] = -thingDir[n];
        } else {
            thingX[n] = x;
        }
    }

    private void followPlayer() {
        cameraX = Math.max(0, Math.min(playerX + TILE / 2 - 180, levelWidth - 360));
        cameraY = Math.max(0, Math.min(playerY + TILE / 2 - 180, levelHeight - 360));
    }

    private void loseLife() {
        if (--lives == 0) {
            endRun();
            return;
        }
        loadLevel(canvas.util.levelData, canvas.level, true);
    }

    // saves progress, so 继续探险 unlocks the next level, and loads it
    private void clearLevel() {
        score += bonusScore;
        bonusScore = 0;
        SaveData.saveProgress(canvas.level);
        if (canvas.level == 15) {
            endRun();
            return;
        }
        canvas.level++;
        levelParam = LEVEL_PARAMS[canvas.level - 1];
        loadLevel(canvas.util.levelData, canvas.level, false);
    }

    private void endRun() {
        SaveData.saveHighScore(score);
        backToMenu();
    }

    // MainCanvas state 6 loads the menu's sprites again before the menu shows
    private void backToMenu() {
        setState(OVER);
        canvas.setState(6);
    }

    public final void draw(Graphics graphics) {
        graphics.setColor(13164);
        graphics.fillRect(0, 0, 360, 360);
        for (int row = 0; row < ROWS; row++) {
            for (int col = cameraX / TILE; col <= (cameraX + 359) / TILE && col < map[row].length(); col++) {
                if (map[row].charAt(col) == '#') {
                    sprites[5].draw(graphics, col * TILE - cameraX, row * TILE - cameraY, 0, false);
                }
            }
        }
        canvas.drawBubbles(graphics, cameraX, cameraY);
        canvas.drawFish(graphics, cameraX, cameraY);
        for (int n = 0; n < things; n++) {
            if (kind[n] != ' ') {
                sprites[1 + THINGS.indexOf(kind[n])].draw(graphics, thingX[n] - cameraX, thingY[n] - cameraY, 0, thingDir[n] > 0);
            }
        }
        // frames: 0 standing, 1 walking, 2 in the water
        sprites[0].draw(graphics, playerX - cameraX, playerY - cameraY, onGround ? (speedX == 0 ? 0 : 1) : 2, facing < 0);
        if (shotDir != 0) {
            sprites[6].draw(graphics, shotX - cameraX, shotY - cameraY, 0, shotDir < 0);
        }
        int[] values = {lives, score, boneCount, energy};
        graphics.setFont(Fonts.MAIN);
        graphics.setColor(16777215);
        for (int n = 0; n < 4; n++) {
            graphics.drawString(HUD[n], 5 + n * 90, 5, 20);
            canvas.util.drawNumber(graphics, 43 + n * 90, 5, values[n], 20);
        }
        if (state == MENU) {
            GameUtil.drawMask(graphics, 0, 0, 360, 360);
            String[] items = {"继续游戏", canvas.soundPlayer.enabled ? "音效：开" : "音效：关", "回主菜单"};
            for (int n = 0; n < 3; n++) {
                GameUtil.drawTextInBox(items[n], graphics, 105, 120 + n * 45, 150, 30, n == subState ? 16729088 : 16776960, MainCanvas.MENU_FONT);
            }
        }
    }
}
