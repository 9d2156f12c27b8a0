/*
 * Drives the main menu's entries through GameHarness key presses and checks each screen they open:
 * sound, help, more games, the QQ form, the intro crawl and a hidden screen, plus a pause and
 * restart of the MIDlet. open writes the game's menu cursor by reflection and presses fire, so a
 * test starts on the entry it names without stepping the cursor there. listStart reads the
 * canvas's list offset the same way. Most tests end with the right soft key and a wait for screen
 * 1, leaving the game on the main menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuScreensTest
{
    /** Brings the game to the main menu with the cursor on the entry and picks it. */
    private static GameState open(int entry) throws Exception
    {
        GameState game = GameHarness.ready();
        // The reflected name must match the field declared in GameState; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test that uses open fails.
        Field cursor = GameState.class.getDeclaredField("menuCursor");
        cursor.setAccessible(true);
        cursor.setInt(game, entry);
        // Fire acts on the cursor just written, so entry 1 leads to screen 5, 2 to screen 6, 4 to
        // 9, 5 to 10, 0 to 4 and 3 to 7, as the tests below wait for.
        GameHarness.press(GameHarness.FIRE);
        return game;
    }

    private static int listStart(GameState game) throws Exception
    {
        // The field is declared on GameCanvas, so it is read from game.canvas rather than from the
        // GameState passed in.
        Field start = GameCanvas.class.getDeclaredField("listStart");
        start.setAccessible(true);
        return start.getInt(game.canvas);
    }

    @Test
    public void keysReachTheGameAgainAfterTheWindowIsRestored() throws Exception
    {
        GameState game = GameHarness.ready();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // minimised and restored as MicroEmulator does it
        game.canvas.hideNotify();
        // pauseApp comes before startApp, as a restore follows a minimise.
        midlet.pauseApp();
        midlet.startApp();
        // Two frames let the game loop run after startApp before the screen is checked.
        GameHarness.frames(2);
        // The screen keeps the value hideNotify set, and the right soft key must still get through
        // to the game and reach screen 1.
        assertEquals(777, game.screen);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
    }

    @Test
    public void soundVolumeMovesWithLeftAndRightAndStopsAtZero() throws Exception
    {
        GameState game = GameHarness.game();
        game.canvas.setVolume(10);
        open(1);
        GameHarness.waitScreen(5);
        // Starting at 10, one left press already gives 0.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, game.canvas.getVolume());
        // A second left press at 0 leaves the menu's own volume at 0 rather than taking it below
        // zero.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, game.menu.volume);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(10, game.canvas.getVolume());
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
        // The volume goes back to 0 so the 10 set above does not carry into other tests.
        game.canvas.setVolume(0);
    }

    @Test
    public void helpPagesDownAndUpAndGoesBackToTheMenu() throws Exception
    {
        GameState game = open(2);
        GameHarness.waitScreen(6);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(9, listStart(game));
        GameHarness.press(GameHarness.UP);
        assertEquals(0, listStart(game));
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
    }

    @Test
    public void moreGamesTurnsItsThreePagesAndGoesBack() throws Exception
    {
        GameState game = open(4);
        GameHarness.waitScreen(9);
        assertNotNull(game.adImages[13]);
        GameHarness.press(GameHarness.LEFT);
        // Left from page 0 wraps to page 2, and right from page 2 wraps back to 0, so counters[1]
        // runs over the three pages 0 to 2.
        assertEquals(2, game.counters[1]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, game.counters[1]);
        assertTrue(game.counters[2] > 0);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
    }

    @Test
    public void qqFormTypesDigitsAndStarDeletes() throws Exception
    {
        GameState game = GameHarness.game();
        // With qqInput cleared, the digits typed below build the input from nothing rather than
        // from text left by earlier tests.
        game.qqInput = null;
        open(5);
        GameHarness.waitScreen(10);
        // The score on the form is the total divided by 21 with integer division, so a total of
        // 430 shows 20.
        assertEquals(game.totalScore / 21, game.qqScore);
        GameHarness.press(GameHarness.LSOFT);
        GameHarness.press(GameHarness.LSOFT);
        // Two left soft presses bring the form to step 4 in counters[1], where digit keys are
        // typed into qqInput.
        assertEquals(4, game.counters[1]);
        GameHarness.press('1');
        GameHarness.press('2');
        GameHarness.press('5');
        assertEquals("125", game.qqInput);
        GameHarness.press('*');
        // The star key removes the last digit: "125" becomes "12".
        assertEquals("12", game.qqInput);
        GameHarness.press(GameHarness.RSOFT);
        // The first right soft press steps the form back to step 1; the second leaves it for the
        // main menu.
        assertEquals(1, game.counters[1]);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
    }

    @Test
    public void introCrawlEndsOnTheStageMap() throws Exception
    {
        GameState game = open(0);
        GameHarness.waitScreen(4);
        assertEquals(1, game.introFlag);
        // A scroll offset of -5000 takes the crawl past its end, so screen 25 follows without
        // waiting out the whole scroll.
        game.canvas.setScrollOffset(-5000);
        GameHarness.waitScreen(25);
        assertEquals(0, game.introFlag);
        assertNotNull(game.menu.currentPanel);
    }

    @Test
    public void hiddenScreenGoesBackToTheLastScreen() throws Exception
    {
        GameState game = open(3);
        GameHarness.waitScreen(7);
        game.canvas.hideNotify();
        // Hiding while screen 7 is up sets the screen to 777; after showNotify, the right soft key
        // returns to screen 7, the screen that was hidden, and not to the main menu.
        assertEquals(777, game.screen);
        game.canvas.showNotify();
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(7);
    }
}
