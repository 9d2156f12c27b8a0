import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story: quests counted by their kind, handed in to their givers, the stages they open. */
public class QuestTest
{
    @Test
    public void aKillQuestIsDoneOnItsStageAndHandedInToItsGiver() throws Exception
    {
        GameState game = GameHarness.ready();
        QuestLog quests = game.quests;
        // 瘦山贼 x 5 for 勾践, at the story's level 4: stage 3 (level 6) still shut
        quests.currentQuest = 1;
        // Progress is zeroed so the five strikes below are the whole count.
        quests.questProgress[27] = 0;
        quests.level = 4;
        // The unlocks are worked out from quests.level, so they are redone after it is changed.
        game.menu.updateUnlocks();
        assertEquals(0, game.menu.unlockedFlags[2]);
        int done = quests.questsDone;
        int gold = game.gold;

        GameHarness.play(0);
        // another enemy does not count
        game.advanceQuest(27, 8);
        assertEquals(0, quests.questProgress[27]);
        for (int n = 0; n < 5; n++)
        {
            game.strike(n, 1000);
        }
        assertEquals(5, quests.questProgress[27]);
        // 3 in questData[q][1] marks quest q as done.
        assertEquals(3, quests.questData[1][1]);
        assertEquals("任务完成，菜单可选回村", quests.questText);

        // fire beside 勾践 hands it in: 经验 100, 金钱 200, and the next quest on the task screen
        GameHarness.play(31);
        // Standing on the giver's event position is what lets fire hand the quest in.
        game.playerPos[2] = game.events[0][2];
        // Experience is zeroed and the level set so the reward of 100 can be read straight off
        // exp.
        game.exp = 0;
        game.level = 5;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(100, game.exp);
        assertEquals(gold + 200, game.gold);
        assertEquals(done + 1, quests.questsDone);
        assertEquals(2, quests.currentQuest);
        assertEquals("鲜艳鸡毛 0/3", quests.questText);
        // Handing in raises the story level from 4 to 6, which opens stage 3 on the next map.
        assertEquals(6, quests.level);
        GameHarness.stageMap();
        assertEquals(1, game.menu.unlockedFlags[2]);
    }

    @Test
    public void itemLevelAndKeyQuestsCountWhatTheyName() throws Exception
    {
        GameState game = GameHarness.ready();
        QuestLog quests = game.quests;
        // 鲜艳鸡毛 x 3
        quests.currentQuest = 2;
        quests.questProgress[6] = 0;
        game.pickUp(7);
        game.pickUp(6);
        game.pickUp(6);
        assertEquals(2, quests.questProgress[6]);
        // Item 7 is not the quest's item, so two of item 6 leave the quest open.
        assertTrue(quests.questData[2][1] != 3);
        game.pickUp(6);
        assertEquals(3, quests.questData[2][1]);
        // 龙渊 (weapon 1) to level 2
        quests.currentQuest = 4;
        game.upgradeLevels[1] = 1;
        // -1 asks for a check of levels rather than a kill, and weapon 1 at level 1 is not enough.
        game.advanceQuest(-1, 0);
        assertTrue(quests.questData[4][1] != 3);
        game.upgradeLevels[1] = 2;
        game.advanceQuest(-1, 0);
        assertEquals(3, quests.questData[4][1]);
        // 生命 to level 2
        quests.currentQuest = 13;
        // A skill level of 1 already counts as level 2 of 生命.
        game.skillLevels[0] = 1;
        game.advanceQuest(-1, 0);
        assertEquals(3, quests.questData[13][1]);
        // the temple key
        quests.currentQuest = 40;
        game.pickUp(28);
        assertEquals(3, quests.questData[40][1]);
    }

    @Test
    public void aStageEndsAtItsFarEndOnceItsEnemiesAreBeaten() throws Exception
    {
        GameState game = GameHarness.play(0);
        int cleared = game.clearedStages;
        for (int n = 1; n < game.enemies.length; n++)
        {
            // Every enemy but the first is beaten.
            game.enemies[n][9] = 0;
        }
        game.playerPos[2] = 48;
        GameHarness.frames(3);
        // With enemy 0 still standing, the far end keeps the stage in play on screen 13.
        assertEquals(13, game.screen);
        game.enemies[0][9] = 0;
        // Only once enemy 0 is beaten too does the far end lead to screen 25 and count the stage
        // as cleared.
        GameHarness.waitScreen(25);
        assertEquals(cleared + 1, game.clearedStages);
    }

    @Test
    public void theVillageIsOnTheMapAboveStageOneAndOpenWithoutTheActivation() throws Exception
    {
        GameState game = GameHarness.ready();
        // The activation counter is zeroed to show the village opens without it.
        game.smsState.counters[0] = 0;
        game.menu.currentStage = 1;
        GameHarness.stageMap();
        GameHarness.press(GameHarness.UP);
        assertEquals(32, game.menu.currentStage);
        assertEquals("村庄", game.menu.currentPanel.findChild("label7").text);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(13);
        // Map stage 32 loads stage index 31, one less, as map stage 1 loads index 0.
        assertEquals(31, game.stageIndex);
        // its end leads back to the map, as a stage's does
        game.playerPos[2] = 48;
        GameHarness.waitScreen(25);
    }

    @Test
    public void theLastQuestHandedInEndsTheStoryWithTheClosingCrawl() throws Exception
    {
        GameState game = GameHarness.ready();
        // 西施, the last giver, is in the village once quest 27 is done
        game.quests.questData[27][1] = 3;
        game.quests.currentQuest = 42;
        GameHarness.play(31);
        game.playerPos[2] = game.events[3][2];
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(3);
        // -1 means no quest is left.
        assertEquals(-1, game.quests.currentQuest);
    }
}
