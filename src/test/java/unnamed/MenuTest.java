/*
 * Drives the game's canvas through its launch question and each main-menu entry by sending key
 * codes and paints through Phone, then checks private canvas fields read by reflection. Each test
 * builds a fresh Phone, most of them through Phone.atMenu, so the record store, message box and
 * exit flags start clear. pick moves forward from the first entry and selects. Several checks poll
 * with Phone.waitUntil because sound and animation change on the game's own threads, not inside
 * the key call.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The menu and its entries, through MainCanvas as game.Midlet starts it. */
public class MenuTest {
    /**
     * Set anew at the start of each test; get and pick read it, so neither may run before that
     * assignment.
     */
    private Phone phone;

    /**
     * A renamed private field makes the test fail with an AssertionError, not a compile error.
     */
    private Object get(String name) {
        return Phone.get(phone.canvas, name);
    }

    // walks the menu from 开始探险 to an entry and picks it
    private void pick(int entry) {
        // pick(3) sends -4 three times and then -5; pick(0) sends only -5, selecting the entry the
        // menu starts on.
        for (int n = 0; n < entry; n++) {
            phone.key(-4);
        }
        phone.key(-5);
    }

    @Test
    public void startsWithTheSoundQuestionThenShowsTheMenu() throws Exception {
        phone = new Phone();
        LaunchScreen launch = (LaunchScreen) get("launchScreen");
        assertTrue(launch.showing && launch.ready);
        // -5 leaves the question up; only the -6 below closes it, with sound enabled and the state
        // at 4.
        phone.key(-5);
        assertTrue(launch.showing);
        phone.key(-6);
        assertFalse(launch.showing);
        assertTrue(phone.canvas.soundPlayer.enabled);
        assertEquals(4, get("state"));
        // The bubble and fish flags are set on another thread after the menu appears, so the test
        // polls for them.
        Phone.waitUntil(() -> ((boolean[]) get("bubbleActive"))[0] && ((boolean[]) get("fishActive"))[0]);
        // The paint itself is the check: it must not throw with both animations active.
        phone.paint();
    }

    @Test
    public void leftAndRightWalkTheEightEntries() throws Exception {
        phone = Phone.atMenu();
        // From entry 0, -3 wraps back to entry 7, the last of eight entries indexed 0 to 7.
        phone.key(-3);
        assertEquals(7, get("menuIndex"));
        assertEquals(Boolean.TRUE, get("leftArrowPressed"));
        // The arrow flag is still set after keyReleased and is cleared later on another thread, so
        // it is polled.
        Phone.waitUntil(() -> !((Boolean) get("leftArrowPressed")).booleanValue());
        // Eight presses of -4 from 7 go once round, 0 through 6 and back to 7, painting each entry
        // on the way.
        for (int n = 0; n < 8; n++) {
            phone.key(-4);
            phone.paint();
        }
        assertEquals(7, get("menuIndex"));
    }

    @Test
    public void startAdventurePlaysLevelOneWithFiveLives() throws Exception {
        phone = Phone.atMenu();
        pick(0);
        assertEquals(5, get("state"));
        assertEquals(1, phone.canvas.level);
        assertEquals(5, phone.world().lives);
        assertTrue(phone.world().isActive());
        phone.paint();
    }

    @Test
    public void continueWithNoSaveSaysSo() throws Exception {
        phone = Phone.atMenu();
        pick(1);
        // With an empty record store there is no save to continue, so entry 1 raises the message
        // box.
        assertTrue(MessageBox.instance.visible);
        phone.paint();
        phone.key(-3);
        assertFalse(MessageBox.instance.visible);
        assertEquals(4, get("state"));
    }

    @Test
    public void moreGamesCancelsOrOpensThePortalAndEnds() throws Exception {
        phone = Phone.atMenu();
        pick(2);
        // Entry 2 needs this second -5 before its confirmation box appears.
        phone.key(-5);
        assertTrue(MessageBox.instance.visible);
        // -7 cancels: the box hides and the MIDlet is not destroyed.
        phone.key(-7);
        assertFalse(MessageBox.instance.visible || Phone.destroyed);
        // Reopening and answering -6 sends the portal address through platformRequest and then
        // ends the MIDlet.
        phone.key(-5);
        phone.key(-6);
        assertEquals("http://wap.portal.example", Phone.request);
        assertTrue(Phone.destroyed);
    }

    @Test
    public void soundEntryStartsAndStopsTheMenuMusic() throws Exception {
        phone = Phone.atMenu();
        SoundPlayer sound = phone.canvas.soundPlayer;
        pick(3);
        assertTrue(sound.enabled);
        Phone.waitUntil(() -> "/main.mid".equals(sound.currentFile) && Phone.get(sound, "player") != null);
        // A second -5 on the same entry turns sound off; the player is released later, so the test
        // waits for it.
        phone.key(-5);
        assertFalse(sound.enabled);
        Phone.waitUntil(() -> Phone.get(sound, "player") == null);
    }

    @Test
    public void highScoresShowTheFiveBestFirst() throws Exception {
        phone = Phone.atMenu();
        // Six scores in no order: only the best five are kept, so 100 drops out and the rest come
        // back descending.
        int[] scores = {300, 100, 700, 200, 500, 400};
        for (int n = 0; n < scores.length; n++) {
            SaveData.saveHighScore(scores[n]);
        }
        pick(4);
        assertArrayEquals(new int[] {700, 500, 400, 300, 200}, (int[]) get("highScores"));
        phone.paint();
        phone.key(-7);
        assertEquals(Boolean.FALSE, get("showingSubPage"));
    }

    @Test
    public void helpScrollsItsWrappedTextAndClosesOnASoftKey() throws Exception {
        phone = Phone.atMenu();
        pick(5);
        assertEquals(Boolean.TRUE, get("showingSubPage"));
        String[] lines = (String[]) Phone.get(phone.canvas.textScroller, "lines");
        for (int n = 0; n < lines.length; n++) {
            // textArea[2] is the width each wrapped help line must fit in the main font.
            assertTrue(lines[n], Fonts.MAIN.stringWidth(lines[n]) <= MainCanvas.textArea[2]);
        }
        phone.paint();
        // The offset read between two paints must fall, so each paint moves the text on by itself.
        int offset = ((Integer) Phone.get(phone.canvas.textScroller, "offset")).intValue();
        phone.paint();
        assertTrue(((Integer) Phone.get(phone.canvas.textScroller, "offset")).intValue() < offset);
        phone.key(-6);
        assertEquals(Boolean.FALSE, get("showingSubPage"));
    }

    @Test
    public void exitGoesThroughBothPagesAndEnds() throws Exception {
        phone = Phone.atMenu();
        pick(7);
        ExitDialog dialog = (ExitDialog) get("exitDialog");
        assertTrue(dialog.visible);
        phone.key(-7);
        assertFalse(dialog.visible);
        phone.key(-5);
        phone.key(-6);
        assertEquals(1, dialog.page);
        phone.paint();
        phone.key(-7);
        assertTrue(Phone.destroyed);
    }

    @Test
    public void hidingPausesTheLevelAndTheLeftSoftKeyResumesTheMusic() throws Exception {
        // Answers the question with -6 by hand, the answer that enabled sound in the first test,
        // so the level's music plays.
        phone = new Phone();
        phone.key(-6);
        pick(0);
        SoundPlayer sound = phone.canvas.soundPlayer;
        Phone.waitUntil(() -> "/game.mid".equals(sound.currentFile));
        // Called directly as the platform would on hiding; it stops the world and frees the player
        // before returning, so no wait is needed.
        phone.canvas.hideNotify();
        assertFalse(phone.world().isActive());
        assertNull(Phone.get(sound, "player"));
        phone.paint();
        // -5 enters the pause; the first -6 leaves it and restarts the music, and only the second
        // -6 makes the world active again.
        phone.key(-5);
        assertEquals(Boolean.TRUE, get("paused"));
        phone.key(-6);
        assertEquals(Boolean.FALSE, get("paused"));
        assertTrue(sound.enabled && Phone.get(sound, "player") != null);
        phone.key(-6);
        assertTrue(phone.world().isActive());
    }
}
