import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight in play: blows, touches, experience and levels, drops, and the revive at hp 0. */
public class FightTest
{
    /** Stage 1 in play at level 1, with the first weapon's 暴击率 at the given percent. */
    private static GameState stageOne(int critical) throws Exception
    {
        GameState game = GameHarness.play(0);
        game.level = 1;
        game.exp = 0;
        game.currentWeapon = 0;
        game.upgradeLevels[0] = 1;
        game.skillLevels[2] = 0;
        // Index [4] is the weapon's 暴击率 percent, as set up in stageOne.
        game.upgradeStats[0][4][0] = critical;
        return game;
    }

    /** Holds left until the player stands at the place along the stage. */
    private static void walkTo(GameState game, int along) throws Exception
    {
        game.canvas.keyPressed(GameHarness.LEFT);
        // Moving left lowers playerPos[2]; the walk gives up after 300 × 10 ms = 3 s.
        for (int i = 0; i < 300 && game.playerPos[2] > along; i++)
        {
            Thread.sleep(10);
        }

        game.canvas.keyReleased(GameHarness.LEFT);
        // Two frames so that a pickup or touch at the new place has been handled.
        GameHarness.frames(2);
    }

    @Test
    public void fightingOnStageOneByKeys() throws Exception
    {
        GameState game = stageOne(0);
        short[] enemy = game.enemies[0];
        // 瘦山贼, the main enemy the stage map names for stage 1
        assertEquals(6, enemy[3]);
        // The player stands 40 past the enemy, within reach of the blow.
        game.playerPos[2] = enemy[2] + 40;
        GameHarness.press(GameHarness.FIRE);
        // attack 10 and the weapon's 10
        assertEquals(20, enemy[10]);
        // The first blow leaves the enemy alive; the second one kills it.
        assertTrue(enemy[9] > 0);
        assertEquals(20, game.menu.numberSlots[0][0]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, enemy[9]);
        assertEquals(30, game.exp);
        // messages is a ring of 3 read one slot before messageIndex, so index 0 reads slot 2.
        assertEquals("获得经验30", game.messages[(game.messageIndex + 2) % 3]);

        // its 红晶石 lies where it stood until the player walks over it
        int stones = game.inventory[21][1];
        walkTo(game, enemy[2] + 8);
        assertEquals(stones + 1, game.inventory[21][1]);

        // the next one's touch costs 5 hp, and not again at once
        int hp = game.hp;
        walkTo(game, game.enemies[1][2] + 8);
        assertEquals(hp - 5, game.hp);
        // Five frames later the hp is unchanged: a touch does not hit again straight away.
        GameHarness.frames(5);
        assertEquals(hp - 5, game.hp);
    }

    @Test
    public void aBlowIsCriticalAtTheChanceTheStatusScreenShows() throws Exception
    {
        GameState game = stageOne(0);
        game.strike(0, 10);
        // A 0 percent chance gives the plain 10; at 100 percent the blow doubles to 20.
        assertEquals(10, game.enemies[0][10]);
        game.upgradeStats[0][4][0] = 100;
        game.strike(1, 10);
        assertEquals(20, game.enemies[1][10]);
        // The game is shared by every test, so the chance is set back before the test ends.
        game.upgradeStats[0][4][0] = 2;
    }

    @Test
    public void theLevelRisesAtTheExactNeedOfTheBar() throws Exception
    {
        GameState game = GameHarness.ready();
        game.level = 1;
        game.exp = 0;
        // Level 1 needs 100: 99 is not enough, and one more raises the level with nothing left
        // over.
        game.gainExp(99);
        assertEquals(1, game.level);
        game.gainExp(1);
        assertEquals(2, game.level);
        assertEquals(0, game.exp);
        // 150 for level 2, 200 for level 3, 10 over
        game.gainExp(360);
        assertEquals(4, game.level);
        assertEquals(10, game.exp);
    }

    @Test
    public void skillHitsEveryEnemyNearForSpAndNineTurnsTheWeapon() throws Exception
    {
        GameState game = stageOne(0);
        game.sp = 30;
        game.playerPos[2] = game.enemies[1][2] + 40;
        GameHarness.press('7');
        // The skill costs 20 sp: 30 becomes 10, which is too little for a second use.
        assertEquals(10, game.sp);
        assertEquals(20, game.enemies[0][10]);
        assertEquals(20, game.enemies[1][10]);
        // Enemy 2 is out of the skill's reach and takes nothing.
        assertEquals(0, game.enemies[2][10]);
        // not enough sp left
        GameHarness.press('7');
        assertEquals(20, game.enemies[1][10]);
        GameHarness.press('9');
        assertEquals(1, game.currentWeapon);
        game.currentWeapon = 0;
    }

    @Test
    public void hpGoneWithoutARebirthCharmOpensTheReviveSms() throws Exception
    {
        GameState game = stageOne(0);
        // With a charm held, the game offers it first. The charm is then removed and the dialog
        // cleared so the revive SMS screen (29) follows.
        game.inventory[26][1] = 1;
        game.hp = 0;
        GameHarness.frames(2);
        assertEquals("使用重生符？", game.dialogText);
        game.inventory[26][1] = 0;
        game.reviveRequested = false;
        game.menu.clearDialog();
        GameHarness.waitScreen(29);
        assertEquals(2, game.smsState.smsType);
        // declined: to the village
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(2);
        // Declining leads to stage 31 with hp refilled.
        assertEquals(31, game.stageIndex);
        assertEquals(game.maxHp, game.hp);
    }
}
