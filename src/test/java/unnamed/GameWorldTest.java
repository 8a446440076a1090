/*
 * Drives MainCanvas and GameWorld through a Phone helper that ticks the game, sends keys, places
 * the player and reads fields by name. The tests then check world fields, canvas state and the
 * saved record. Each test calls start first, so it begins in level 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level play, and the saving that 继续探险 and 高分纪录 read, through MainCanvas and GameWorld. */
public class GameWorldTest {
    private Phone phone;
    private GameWorld world;

    private void start() throws Exception {
        phone = Phone.atMenu();
        world = phone.play();
        phone.tick(1);
    }

    // puts the player on the ground, that far left of a thing
    private void beside(int thing, int distance) {
        // Puts the player on the thing's row, distance pixels to its left; a distance under TILE
        // (30) makes their boxes overlap.
        phone.putPlayer(phone.thingX(thing) - distance, phone.thingY(thing));
    }

    private int playerY() {
        // GameWorld has no getter for playerY, so it is read by name.
        return ((Integer) Phone.get(world, "playerY")).intValue();
    }

    @Test
    public void theChestClearsTheLevelSavesAndLoadsTheNext() throws Exception {
        start();
        world.bonusScore = 30;
        // From 40 px away, two walking steps of 6 px bring the player under 30 px from the chest,
        // so three ticks are enough.
        beside(phone.thing('C'), 40);
        world.handleKey(-4);
        phone.tick(3);
        assertEquals(2, phone.canvas.level);
        assertEquals(30, world.score);
        // Progress records the cleared level, 1, while canvas.level has already moved on to 2.
        assertEquals(1, SaveData.loadProgress());
        assertTrue(world.isActive());
    }

    @Test
    public void losingEveryLifeSavesTheScoreAndReturnsThroughState6() throws Exception {
        start();
        // With two lives, the first touch reloads the level and the second ends the run.
        world.lives = 2;
        world.score = 500;
        int startX = phone.playerX();
        beside(phone.thing('e'), 10);
        phone.tick(1);
        assertEquals(1, world.lives);
        // A lost life reloads the level as a retry, so the player is back at the start.
        assertEquals(startX, phone.playerX());
        beside(phone.thing('e'), 10);
        phone.tick(1);
        // endRun saves 500 among the high scores, and backToMenu sets canvas state 6.
        assertEquals(6, Phone.get(phone.canvas, "state"));
        assertEquals(500, SaveData.loadHighScores()[0]);
        phone.resume();
        phone.paint();
        phone.key(-7);
        assertEquals(4, Phone.get(phone.canvas, "state"));
        phone.paint();
    }

    @Test
    public void continueAfterAClearStartsAnUnlockedLevel() throws Exception {
        start();
        beside(phone.thing('C'), 20);
        world.handleKey(-4);
        phone.tick(3);
        // -7 opens the in-game menu, which stops play and pauses the music.
        world.handleKey(-7);
        assertFalse(world.isActive());
        assertTrue(world.musicPaused);
        // -2 selects item 1, the sound toggle; the next -2 and -6 select item 2 and go back to the
        // main menu.
        world.handleKey(-2);
        boolean sound = phone.canvas.soundPlayer.enabled;
        world.handleKey(-6);
        assertEquals(!sound, phone.canvas.soundPlayer.enabled);
        world.handleKey(-2);
        world.handleKey(-6);
        phone.resume();
        phone.key(-6);
        phone.key(-4);
        phone.key(-5);
        assertEquals(7, Phone.get(phone.canvas, "state"));
        phone.paint();
        // With level 1 cleared, the selection can reach level 2; moving back and confirming starts
        // level 1 with 5 lives.
        phone.key(-4);
        assertEquals(2, Phone.get(phone.canvas, "selectedLevel"));
        phone.key(-3);
        phone.key(-5);
        assertEquals(5, Phone.get(phone.canvas, "state"));
        assertEquals(1, phone.canvas.level);
        assertEquals(5, world.lives);
    }

    @Test
    public void theBossLevelEndsWhenTheBossIsBeaten() throws Exception {
        start();
        phone.canvas.level = 5;
        // LEVEL_PARAMS[4] is 3, so level 5's boss needs three hits.
        world.levelParam = GameWorld.LEVEL_PARAMS[4];
        world.loadLevel(phone.canvas.util.levelData, 5, false);
        phone.tick(1);
        char[] kinds = (char[]) Phone.get(world, "kind");
        for (int n = 0; n < kinds.length; n++) {
            // Removing ordinary enemies means none can touch the player or catch a shot meant for
            // the boss.
            kinds[n] = kinds[n] == 'e' ? ' ' : kinds[n];
        }
        world.energy = 3;
        beside(phone.thing('B'), 240);
        phone.tick(1);
        // A new shot fires only once the last one is gone, so presses while a shot flies do
        // nothing; the count of 40 bounds the loop.
        for (int n = 0; n < 40 && phone.canvas.level == 5; n++) {
            world.handleKey(-5);
            phone.tick(1);
        }
        assertEquals(6, phone.canvas.level);
        assertEquals(1000, world.score);
    }

    @Test
    public void absorbsAnEnemyAttacksWithItsEnergyAndReleasesIt() throws Exception {
        start();
        world.handleKey(-5);
        assertEquals(0, world.energy);
        int first = phone.thing('e');
        // 40 px is within reach, because absorbing allows a gap of up to TILE + TILE, 60.
        beside(first, 40);
        world.handleKey(-5);
        assertEquals(3, world.energy);
        assertEquals(100, world.score);
        // At 150 px the enemy is out of reach, so -5 shoots instead; at 15 px a tick, the shot
        // closes the gap within 10 ticks.
        beside(phone.thing('e'), 150);
        phone.tick(1);
        world.handleKey(-5);
        assertEquals(2, world.energy);
        phone.tick(10);
        assertEquals(200, world.score);
        // 51 is the 3 key, which gives GAME_B and empties energy.
        world.handleKey(51);
        assertEquals(0, world.energy);
    }

    @Test
    public void walkingTurnsToRunningAndJumpsGoSideways() throws Exception {
        start();
        world.handleKey(-4);
        int x = phone.playerX();
        // With walking speed 6, eight ticks move 48 px. walkTicks then passes RUN_TICKS, so the
        // ninth tick runs 12 px.
        phone.tick(8);
        assertEquals(x + 48, phone.playerX());
        phone.tick(1);
        assertEquals(x + 60, phone.playerX());
        // 57, the 9 key, gives GAME_D; the running jump keeps 12 px a tick.
        world.handleKey(57);
        phone.tick(1);
        assertEquals(x + 72, phone.playerX());
        world.handleKeyRelease();
        phone.tick(20);
        x = phone.playerX();
        int y = playerY();
        world.handleKey(-1);
        phone.tick(2);
        assertEquals(x, phone.playerX());
        assertTrue(playerY() < y);
        // Left in mid-air turns a jump in place into a side jump at walking speed, 6.
        world.handleKey(-3);
        phone.tick(1);
        assertEquals(x - 6, phone.playerX());
    }

    @Test
    public void aHundredFishBonesGiveALife() throws Exception {
        start();
        // This bone makes the count 100, which resets it and adds a life to the starting 5, while
        // its 10 points wait in bonusScore.
        world.boneCount = 99;
        beside(phone.thing('o'), 0);
        phone.tick(1);
        assertEquals(6, world.lives);
        assertEquals(0, world.boneCount);
        assertEquals(10, world.bonusScore);
    }
}
