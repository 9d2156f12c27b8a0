/*
 * Checks the stage side of the game: loading a stage from the stage map, the village's tables, the
 * camera, the map cursor and the item list. Each test gets the game from GameHarness and steers it
 * with key presses or field writes. It then runs frames before asserting on fields the game loop
 * has changed. hold keeps a key down across frames through the canvas's keyPressed and
 * keyReleased, which a single press cannot do. The cursor test puts back the unlock flags and
 * quest level it changes in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest
{
    /**
     * Presses the key and runs the given frames with it held, then releases it and runs two more
     * frames, so the release is handled before the caller asserts.
     */
    private static void hold(GameState game, int key, int frames) throws Exception
    {
        game.canvas.keyPressed(key);
        GameHarness.frames(frames);
        game.canvas.keyReleased(key);
        GameHarness.frames(2);
    }

    @Test
    public void fireOnTheMapLoadsTheStageStepByStepIntoPlay() throws Exception
    {
        // The stage is set before stageMap is called, so the map opens with the cursor on stage 1,
        // whose label reads 关卡1—1.
        GameHarness.ready().menu.currentStage = 1;
        GameState game = GameHarness.stageMap();
        assertEquals("关卡1—1", game.menu.currentPanel.findChild("label7").text);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(2);
        GameHarness.frames(3);
        assertEquals(2, game.screen);
        // Screen 2 is still up three frames after it appears, and counters[0] has passed 1, so the
        // stage loads in steps over several frames.
        assertTrue(game.counters[0] > 1);
        GameHarness.waitScreen(13);
        assertEquals(0, game.stageIndex);
        assertEquals(30, game.images[1].length);
        assertNotNull(game.menu.statusPanel);
        // 40 * 16 = 640 is the position the player can go no further right of in the camera test,
        // so a stage starts 48 short of it, at 592.
        assertEquals(40 * 16 - 48, game.playerPos[2]);
    }

    @Test
    public void theVillageMapFillsTheStageTablesAndHidesPeopleOfUnfinishedQuests() throws Exception
    {
        GameState game = GameHarness.play(31);
        assertEquals(15, game.mapHeightTiles);
        assertEquals(40, game.mapWidthTiles);
        assertEquals(3, game.objectTables[0].length);
        assertEquals(3, game.objectTables[0][1][0]);
        // Row 1 of the first object table holds 3 in its first field and 400 in its third.
        assertEquals(400, game.objectTables[0][1][2]);
        assertEquals(2, game.objectTables[2].length);
        assertEquals(1, game.tileFlags[0][1][0]);
        assertEquals(0, game.enemies.length);
        // The first object's field 13 is ten times the first type score.
        assertEquals(game.typeScores[0] * 10, game.objects[0][13]);
        // itemLists holds one list plus 36, 37 in all.
        assertEquals(1 + 36, game.itemLists.length);
        assertEquals(5, game.events.length);
        // types 0, 0, 0, 2 (after quest 27) and 4 (after quest 42)
        int[] shown = {1, 1, 1, 0, 0};
        // Field 15 of each event is 1 for the three people always shown and 0 for the two whose
        // quests are unfinished, and field 4 is 1 for all five.
        for (int n = 0; n < 5; n++)
        {
            assertEquals(shown[n], game.events[n][15]);
            assertEquals(1, game.events[n][4]);
        }
        // The village start is 64 short of 640, at 576, further from the end than a stage's 592.
        assertEquals(640 - 64, game.playerPos[2]);
    }

    @Test
    public void theCameraFollowsThePlayerAndStopsAtTheMapsEdges() throws Exception
    {
        GameState game = GameHarness.play(0);
        // The camera starts at 320, its right limit: the player at 592 would put it at 592 - 168 =
        // 424, which is past that limit.
        assertEquals(320, game.scrollX);
        hold(game, GameHarness.LEFT, 20);
        assertTrue(game.scrollX < 320);
        // Away from the edges the camera sits 168 pixels left of the player.
        assertEquals(game.playerPos[2] - 168, game.scrollX);
        // the player stops at the map's end, the camera at its right edge
        hold(game, GameHarness.RIGHT, 30);
        // After holding right, the player stops at 640 and the camera at its limit of 320.
        assertEquals(640, game.playerPos[2]);
        assertEquals(320, game.scrollX);
        game.playerPos[2] = 48;
        GameHarness.frames(2);
        // At 48 the camera would be 48 - 168 = -120, so it stops at 0.
        assertEquals(0, game.scrollX);
    }

    @Test
    public void theCursorMovesOnlyToUnlockedStages() throws Exception
    {
        GameState game = GameHarness.ready();
        // The flags are cloned so the finally block can restore them after stageMap changes them.
        byte[] flags = (byte[]) game.menu.unlockedFlags.clone();
        int level = game.quests.level;
        try
        {
            // level 3 opens stages 1 and 2
            game.quests.level = 3;
            game.menu.currentStage = 1;
            GameHarness.stageMap();
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(2, game.menu.currentStage);
            // targetX and targetY give where the cursor moves to for stage 2.
            assertEquals(55, game.menu.targetX);
            assertEquals(20, game.menu.targetY);
            assertEquals("关卡1—2", game.menu.currentPanel.findChild("label7").text);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.DOWN);
            // Right and down from stage 2 leave the cursor there, because no unlocked stage lies
            // that way at level 3.
            assertEquals(2, game.menu.currentStage);
            GameHarness.press(GameHarness.LEFT);
            assertEquals(1, game.menu.currentStage);
        }
        finally
        {
            // Copying back into the same array keeps the array the menu already refers to.
            System.arraycopy(flags, 0, game.menu.unlockedFlags, 0, flags.length);
            game.quests.level = level;
        }
    }

    @Test
    public void theItemListWrapsAtBothEnds() throws Exception
    {
        GameState game = GameHarness.ready();
        for (int i = 0; i < game.inventory.length; i++)
        {
            // Only the first six items are held, so the list has six entries, 0 to 5.
            game.inventory[i][1] = i < 6 ? 1 : 0;
        }
        game.changeScreen(26, 13);
        game.menu.scrollOffset = 0;
        game.menu.handleCommand("道具");
        GameHarness.waitScreen(34);
        GameHarness.press(GameHarness.UP);
        // Up from the first entry wraps to the last held one, 5, and the list scrolls by one.
        assertEquals(5, game.counters[1]);
        assertEquals(1, game.menu.scrollOffset);
        GameHarness.frames(2);
        // The label shows the item's name with its count, and the textbox shows the first column
        // of the item's row in daoju.txt.
        assertEquals(game.menu.itemNames[5] + " x 1", game.menu.currentPanel.findChild("label50").text);
        assertEquals(TextFileReader.readLines("/rwjx/daoju.txt")[5][0], game.menu.currentPanel.findChild("textbox0").text);
        GameHarness.press(GameHarness.DOWN);
        // Down from the last entry wraps to the first one and puts the scroll back at 0.
        assertEquals(0, game.counters[1]);
        assertEquals(0, game.menu.scrollOffset);
    }
}
