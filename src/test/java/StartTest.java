/*
 * Checks that the right soft key on the start prompt reaches the main menu and leaves the volume
 * at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheMainMenuOnceThePromptIsAnswered() throws Exception
    {
        GameState game = GameHarness.game();
        GameHarness.waitScreen(8);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(1);
        assertEquals(0, game.canvas.getVolume());
    }
}
