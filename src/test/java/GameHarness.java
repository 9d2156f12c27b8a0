import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet once under MicroEmulator's headless device and drives it with key presses,
 * as a player would.
 */
public final class GameHarness
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LSOFT = -6;
    static final int RSOFT = -7;

    private static GameCanvas canvas;

    /**
     * Synchronized so the emulator starts only once, even when tests call in at the same time.
     */
    static synchronized GameState game() throws Exception
    {
        if (null == canvas)
        {
            // Set before the emulator starts, so no window is opened.
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread()
            {
                public void run()
                {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet"});
                }
            };
            // A daemon thread, so the JVM can exit after the tests while the emulator still runs.
            host.setDaemon(true);
            host.start();
            // Polls up to 300 × 100 ms = 30 s. If no GameCanvas appears, canvas stays null and the
            // return throws.
            for (int i = 0; i < 300 && null == canvas; i++)
            {
                Thread.sleep(100);
                if (null != MIDletBridge.getCurrentMIDlet())
                {
                    Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                    if (current instanceof GameCanvas)
                    {
                        canvas = (GameCanvas) current;
                    }
                }
            }
        }

        return canvas.game;
    }

    /** Presses and releases a key once the game loop has taken it. */
    static void press(int key) throws Exception
    {
        GameState game = game();
        canvas.keyPressed(key);
        // Waits up to 12 × 25 ms = 300 ms for the loop to take the key, then holds it 100 ms so it
        // is seen while held.
        for (int i = 0; i < 12 && game.actionPending; i++)
        {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** Waits until the game shows the screen, or fails after five seconds. */
    static void waitScreen(int screen) throws Exception
    {
        GameState game = game();
        for (int i = 0; i < 100 && game.screen != screen; i++)
        {
            Thread.sleep(50);
        }
        if (game.screen != screen)
        {
            throw new AssertionError("screen " + game.screen + ", expected " + screen);
        }
    }

    /**
     * The game past its splash screen, resting on the main menu for a frame, so that no screen is
     * midway through its frame when a test changes screens.
     */
    static GameState ready() throws Exception
    {
        GameState game = game();
        for (int i = 0; i < 50 && game.screen == 0; i++)
        {
            frames(1);
        }
        // Forces the main menu, whatever the splash would have done next.
        game.screen = 1;
        frames(1);
        return game;
    }

    /** Runs the loader for the stage index straight into play, with full hp and nothing open. */
    static GameState play(int stageIndex) throws Exception
    {
        GameState game = ready();
        game.hp = game.maxHp;
        // Clears what an earlier test may have left, since one game serves every test.
        game.transitionRunning = false;
        game.reviveRequested = false;
        game.buyingRevive = false;
        game.stageIndex = stageIndex;
        game.changeScreen(2, 1);
        // The loader is done once screen 13 is shown.
        waitScreen(13);
        frames(2);
        return game;
    }

    /** The stage map, its panel first: the map's first frame fills it. */
    static GameState stageMap() throws Exception
    {
        GameState game = GameHarness.ready();
        // The map panel is loaded before screen 25 is set, so the map's first frame already finds
        // it.
        game.changeScreen(1, 1);
        game.menu.loadPanel("map.uid");
        game.screen = 25;
        GameHarness.frames(2);
        return game;
    }

    static void frames(int count) throws Exception
    {
        // A frame is taken as 100 ms of wall time; nothing checks that the loop actually ran that
        // many frames.
        Thread.sleep(100L * count);
    }
}
