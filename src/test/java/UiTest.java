/*
 * Tests the panel loader and panel input. A status panel file becomes eight named widgets, fire on
 * a pause entry reaches the game and opens screen 5, and unreadable files or entries are skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UiTest
{
    @Test
    public void aPanelFileBecomesWidgetsFoundByName() throws Exception
    {
        Widget panel = GameHarness.game().menu.uiLoader.loadWidget("/ui/status.uid");
        assertTrue(panel.findChild("progress2") instanceof ProgressBar);
        assertEquals(8, panel.childCount);
    }

    @Test
    public void fireOnAnEntrySendsItsTextToTheGame() throws Exception
    {
        GameState game = GameHarness.game();
        GameHarness.waitScreen(8);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
        game.menu.loadPanel("pause.uid");
        // The panel is loaded before screen 14 is set, so that screen is shown with the pause
        // panel.
        game.screen = 14;
        // down to the fifth entry, 音乐, which opens the sound screen
        for (int i = 0; i < 4; i++)
        {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(5);
        assertTrue(game.menuOpen);
    }

    @Test
    public void theLoaderSkipsWhatItCannotRead() throws Exception
    {
        UiLoader loader = GameHarness.game().menu.uiLoader;
        // A missing file gives null; a bad file still gives a panel of the entries that could be
        // read, two here, without label2.
        assertNull(loader.loadWidget("/ui/none.uid"));
        Widget panel = loader.loadWidget("/ui/bad.uid");
        assertNull(panel.findChild("label2"));
        assertEquals(2, panel.childCount);
        assertEquals(1, panel.count);
    }
}
