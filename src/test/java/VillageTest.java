/*
 * Covers the village's shops and merchant: buying up to the cap of 99, buying with too little
 * gold, selling, weapon and skill upgrades, talking to the merchant and the stone exchange. open
 * puts a shop panel straight onto a screen after clearing any dialog and animation and resetting
 * the list cursor and scroll. village instead loads the village itself through the stage loader.
 * pressInDialog runs five frames before a key, because a dialog takes keys only once it has
 * opened. Two tests stand in for a finished talk with the merchant by writing menuType, menuIndex,
 * counters[41], counters[44] and transitionRunning, then let the game loop act on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class VillageTest
{
    /** Shows the panel on the screen with no dialog or message open, as the shops leave it. */
    private static GameState open(int screen, String panel) throws Exception
    {
        GameState game = GameHarness.game();
        game.menu.clearDialog();
        game.menu.stopAnimation();
        // The panel is loaded and the cursor and scroll are reset before the screen is set, so the
        // first frame on that screen already uses this panel at its top.
        game.menu.loadPanel(panel);
        game.counters[1] = 0;
        game.menu.scrollOffset = 0;
        game.screen = screen;
        GameHarness.frames(2);
        return game;
    }

    /** Loads the village through the stage loader into play, from a resting main menu. */
    private static GameState village() throws Exception
    {
        // Quest 0 is made current before play(31), so the village loads with it.
        GameHarness.ready().quests.currentQuest = 0;
        return GameHarness.play(31);
    }

    /** Lets the dialog open far enough to take keys. */
    private static void pressInDialog(int key) throws Exception
    {
        GameHarness.frames(5);
        GameHarness.press(key);
    }

    @Test
    public void buyingTakesThePriceAndAddsTheCountUpToNinetyNine() throws Exception
    {
        GameState game = GameHarness.game();
        game.gold = 10000;
        // With 96 already held and a cap of 99, at most 3 more can be bought.
        game.inventory[0][1] = 96;
        open(28, "buysell.uid");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(30);
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 5; i++)
        {
            pressInDialog(GameHarness.UP);
        }
        // Five up presses stop the amount at 3, that is 99 - 96.
        assertEquals(3, game.buyAmount);
        GameHarness.press(GameHarness.LSOFT);
        assertEquals(99, game.inventory[0][1]);
        // Three bought at 400 each cost 1200.
        assertEquals(10000 - 3 * 400, game.gold);
        // full: no amount is asked any more
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertFalse(game.dialogVisible);
    }

    @Test
    public void tooLittleGoldBuysNothingAndOffersCoins() throws Exception
    {
        GameState game = GameHarness.game();
        game.gold = 1000;
        game.inventory[2][1] = 0;
        open(33, "buy2.uid");
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 10; i++)
        {
            pressInDialog(GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        // Fire with only 1000 gold moves to screen 29 and buys nothing, as the two checks below
        // show.
        GameHarness.waitScreen(29);
        assertEquals(1000, game.gold);
        assertEquals(0, game.inventory[2][1]);
        // Setting the screen back to 33 takes the game off screen 29 after the checks.
        game.screen = 33;
    }

    @Test
    public void sellingPaysATenthOfThePrice() throws Exception
    {
        GameState game = GameHarness.game();
        for (int i = 0; i < game.inventory.length; i++)
        {
            game.inventory[i][1] = 0;
        }
        // Only item 13 is held, two of it, so selling one leaves one.
        game.inventory[13][1] = 2;
        game.gold = 0;
        open(32, "buysell2.uid");
        game.menu.currentPanel.selectedIndex = 2;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(31);
        GameHarness.press(GameHarness.LSOFT);
        assertEquals(1, game.inventory[13][1]);
        // The item's price is 360, and a sale pays a tenth of it, 36.
        assertEquals(360 / 10, game.gold);
    }

    @Test
    public void weaponUpgradeChargesTheMissingMaterials() throws Exception
    {
        GameState game = GameHarness.game();
        game.currentWeapon = 1;
        game.upgradeLevels[1] = 2;
        // Only one unit of item 2 is held, so its missing units are paid for in gold while items 3
        // and 4 are taken from the 50 held.
        game.inventory[2][1] = 1;
        game.inventory[3][1] = 50;
        game.inventory[4][1] = 50;
        game.gold = 100000;
        open(27, "weaponlvup.uid");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(38);
        GameHarness.press(GameHarness.FIRE);
        pressInDialog(GameHarness.FIRE);
        GameHarness.waitScreen(27);
        int[][] stats = game.upgradeStats[1];
        // The expected charge is stats[3][2] * 10 plus 100 for each unit in stats[5][2] beyond the
        // one held; with 300 and 4 that would be 3000 + 300 = 3300.
        int price = stats[3][2] * 10 + (stats[5][2] - 1) * 100;
        assertEquals(100000 - price, game.gold);
        assertEquals(0, game.inventory[2][1]);
        assertEquals(50 - stats[6][2], game.inventory[3][1]);
        // The weapon goes up from level 2 to 3.
        assertEquals(3, game.upgradeLevels[1]);
    }

    @Test
    public void skillUpgradeFromTheMerchantRaisesMaxHp() throws Exception
    {
        GameState game = open(28, "buysell.uid");
        game.skillLevels[0] = 0;
        game.gold = 100000;
        int maxHp = game.maxHp;
        // the merchant's talk closing on his option 2
        game.menuType = 0;
        game.menuIndex = 2;
        game.counters[41] = 1;
        game.counters[44] = 1;
        game.transitionRunning = true;
        GameHarness.waitScreen(39);
        GameHarness.press(GameHarness.FIRE);
        pressInDialog(GameHarness.FIRE);
        // One level of skill 0 adds hpPerLevel to maxHp and fills hp up to the new maximum.
        assertEquals(maxHp + game.hpPerLevel, game.maxHp);
        assertEquals(game.maxHp, game.hp);
        assertEquals(1, game.skillLevels[0]);
    }

    @Test
    public void fireNextToTheMerchantTalksAndHisSecondOptionOpensTheShop() throws Exception
    {
        GameState game = village();
        // the merchant is the village's second event
        game.playerPos[2] = game.events[1][2];
        GameHarness.press(GameHarness.FIRE);
        // Fire next to the merchant starts his talk, which counters[42] records as 1.
        assertEquals(1, game.counters[42]);
        // Eight frames let the talk open before fire moves it on to its options, which mode 5
        // shows.
        GameHarness.frames(8);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, game.mode);
        GameHarness.press(GameHarness.DOWN);
        // Down and fire pick his second option, which opens screen 28 once the transition has
        // ended.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(28);
        assertFalse(game.transitionRunning);
    }

    @Test
    public void exchangingTheStonesGivesFiftyToTwoHundredFiftyEach() throws Exception
    {
        GameState game = village();
        game.exp = 0;
        game.level = 1;
        // One each of items 21 to 25, five stones, goes into the exchange.
        for (int i = 21; i <= 25; i++)
        {
            game.inventory[i][1] = 1;
        }
        // the merchant's talk closing on his option 4 asks for the exchange
        game.menuType = 0;
        game.menuIndex = 4;
        game.counters[41] = 1;
        game.counters[44] = 1;
        game.transitionRunning = true;
        pressInDialog(GameHarness.LSOFT);
        // 750: the bars of levels 1 to 4 (100, 150, 200, 250) and 50 over
        assertEquals(5, game.level);
        assertEquals(50, game.exp);
        // The stones are spent and the dialog is closed once the exchange is done.
        assertEquals(0, game.inventory[23][1]);
        assertFalse(game.dialogVisible);
    }
}
