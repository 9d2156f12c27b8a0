import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS purchases through the stand-in carrier: refused by default, delivered where a test
 * says so.
 */
public class SmsTest
{
    private static final String FAILED = "短信发送失败，未收取您的费用，请重新发送。";

    private GameState game;
    private int startScreen;
    private Widget startPanel;

    @Before
    public void setUp() throws Exception
    {
        this.game = GameHarness.game();
        // past the splash; the screen found is given back afterwards
        for (int i = 0; i < 100 && this.game.screen == 0; i++)
        {
            Thread.sleep(50);
        }

        this.startScreen = this.game.screen;
        this.startPanel = this.game.menu.currentPanel;
        // Sends are refused until a test calls setDeliver(true).
        Connection.reset();
        // All purchase counters start at 0 so no earlier grant opens a gate here.
        for (int i = 0; i < this.game.smsState.counters.length; i++)
        {
            this.game.smsState.counters[i] = 0;
        }

        this.game.menu.clearDialog();
        GameHarness.frames(1);
    }

    @After
    public void tearDown() throws Exception
    {
        Connection.reset();
        // One test sets this to 1 for the one-send activation, and it is reset so that choice does
        // not carry over.
        GameCanvas.savedValue = 0;
        this.game.menu.clearDialog();
        // The screen and panel found at the start are put back, so the next test begins where this
        // one did.
        this.show(this.startScreen, this.startPanel);
    }

    /**
     * Puts a screen up with its panel, by way of the SMS screen with no panel, so that the game
     * loop never runs a screen with another screen's panel.
     */
    private void show(int screen, Widget panel)
    {
        this.game.menu.smsPanel = null;
        // For the moment between the two assignments below, screen 29 runs with no SMS panel
        // instead of the old screen running with the new panel.
        this.game.screen = 29;
        this.game.menu.currentPanel = panel;
        this.game.screen = screen;
    }

    /** The left soft key on the 是否发送短信 box, then once more to send; waits for the answer. */
    private void send() throws Exception
    {
        // The send count is taken first so the assertion below proves this call sent exactly once.
        int tried = Connection.sendCount;
        GameHarness.press(GameHarness.LSOFT);
        assertTrue(this.game.dialogVisible);
        assertEquals("是否发送短信", this.game.dialogText);
        assertEquals(1, this.game.dialogStyle);
        // the box takes keys once it has opened
        for (int i = 0; i < 40 && this.game.counters[69] < 4; i++)
        {
            Thread.sleep(25);
        }

        GameHarness.press(GameHarness.LSOFT);
        // Stage 1 lasts while a send is under way, and the test waits up to 5 seconds for it to
        // end.
        for (int i = 0; i < 100 && this.game.smsState.stage == 1; i++)
        {
            Thread.sleep(50);
        }

        assertEquals(tried + 1, Connection.sendCount);
        assertFalse(this.game.dialogVisible);
    }

    private String panelText()
    {
        return this.game.menu.smsPanel.findChild("textbox0").text;
    }

    /** An entry of the pause menu as a player reaches it (1 武器, 2 铜币, 3 返回): down, fire. */
    private void openFromPause(int entry, int type) throws Exception
    {
        this.show(14, this.game.menu.uiLoader.loadWidget("/ui/pause.uid"));
        for (int i = 0; i < entry; i++)
        {
            GameHarness.press(GameHarness.DOWN);
        }

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(29);
        assertEquals(type, this.game.smsState.smsType);
    }

    /** Fire on stage 7 of the stage map, the first past the first chapter: the activation. */
    private void openActivation() throws Exception
    {
        this.show(29, this.game.menu.uiLoader.loadWidget("/ui/map.uid"));
        // Counter 0 is the activation, so clearing it makes stage 7 ask for it.
        this.game.counters[0] = 0;
        this.game.screen = 25;
        GameHarness.frames(2);
        // The stage is set after the frames so the map's own setup does not move it back.
        this.game.menu.currentStage = 7;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(29);
        assertEquals(0, this.game.smsState.smsType);
    }

    @Test
    public void refusedSendsGrantNothingAndGoBackWhereTheyCameFrom() throws Exception
    {
        this.game.gold = 100;
        this.openFromPause(2, 3);
        GameHarness.press(GameHarness.FIRE);
        this.send();
        // Stage 2 follows a refused send, and no gold is given.
        assertEquals(2, this.game.smsState.stage);
        assertEquals(FAILED, this.panelText());
        assertEquals(100, this.game.gold);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(14);

        // the activation gate on the stage map stays shut
        this.openActivation();
        this.send();
        assertEquals(FAILED, this.panelText());
        assertEquals(0, this.game.smsState.counters[0]);
        assertEquals(0, this.game.smsState.counters[1]);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(25);
        // Refused sends are counted as sent but never delivered.
        assertEquals(0, Connection.deliveredCount);
    }

    @Test
    public void twoSendPurchasesGrantOnlyAfterTheSecond() throws Exception
    {
        Connection.setDeliver(true);

        // 150000 coins (sms3 entry 2)
        this.game.gold = 100;
        this.openFromPause(2, 3);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        this.send();
        // After the first of two sends the stage is 4 and nothing is granted yet, and after the
        // second it is 3.
        assertEquals(4, this.game.smsState.stage);
        assertEquals(100, this.game.gold);
        this.send();
        assertEquals(3, this.game.smsState.stage);
        // 100 held plus 150000 bought makes 150100.
        assertEquals(150100, this.game.gold);
        assertEquals(0, this.game.smsState.counters[6]);

        // the weapon to its top level (pause 武器)
        this.game.currentWeapon = 2;
        // The weapon starts at 3 so the jump to 10 can only come from the purchase.
        this.game.upgradeLevels[2] = 3;
        this.openFromPause(1, 1);
        GameHarness.press(GameHarness.LSOFT);
        this.send();
        assertEquals("短信发送成功，共2条，已发送1条。是否继续发送？", this.panelText());
        assertEquals(3, this.game.upgradeLevels[2]);
        this.send();
        assertEquals(10, this.game.upgradeLevels[2]);
        GameHarness.press(GameHarness.LSOFT);
        GameHarness.waitScreen(14);
        // at the top level the panel says so, and fire closes the message
        this.openFromPause(1, 1);
        GameHarness.press(GameHarness.LSOFT);
        GameHarness.press(GameHarness.LSOFT);
        assertEquals("已升到最高级", this.game.dialogOptions[0]);
        GameHarness.press(GameHarness.FIRE);
        // Fire on the top-level message starts no screen transition.
        assertFalse(this.game.transitionActive);
        GameHarness.press(GameHarness.RSOFT);
        GameHarness.waitScreen(14);

        // the activation: two sends, then the gate opens and left soft goes back to the map
        this.openActivation();
        this.send();
        assertEquals(0, this.game.smsState.counters[0]);
        this.send();
        assertEquals(1, this.game.smsState.counters[0]);
        GameHarness.press(GameHarness.LSOFT);
        GameHarness.waitScreen(25);
        // once open it is not asked for again
        this.game.smsState.dispatchCommand(0);
        assertEquals(25, this.game.screen);
    }

    @Test
    public void oneSendPurchasesGrantAtOnce() throws Exception
    {
        Connection.setDeliver(true);

        // 50000 coins (sms3 entry 1)
        this.game.gold = 100;
        this.openFromPause(2, 3);
        GameHarness.press(GameHarness.FIRE);
        this.send();
        // 100 plus 50000 makes 50100.
        assertEquals(50100, this.game.gold);
        assertEquals("短信发送成功，请继续享受精彩游戏！", this.panelText());

        // revive: level +5, to 99 at most (play asks for it when no revive item is left)
        this.game.level = 96;
        this.game.needsRestore = false;
        this.game.smsState.dispatchCommand(2);
        this.send();
        // 96 + 5 would be 101, so the level is held at 99.
        assertEquals(99, this.game.level);
        // The purchase also sets needsRestore.
        assertTrue(this.game.needsRestore);

        // return to the village, unlocked for good
        this.openFromPause(3, 4);
        this.send();
        assertEquals(1, this.game.smsState.counters[7]);

        // the one-send (MDO) activation
        GameCanvas.savedValue = 1;
        this.openActivation();
        this.send();
        assertEquals(1, this.game.smsState.counters[0]);
        // The one-send activation sends the text ACTIVATE.
        assertEquals("ACTIVATE", Connection.lastText);
    }

    @Test
    public void theReturnToTheVillageEntersItOnlyOnceSent() throws Exception
    {
        // from stage 6, where the player starts higher than in the village
        GameHarness.play(5);
        this.openFromPause(3, 4);
        this.send();
        assertEquals(FAILED, this.panelText());
        GameHarness.press(GameHarness.LSOFT);
        GameHarness.waitScreen(14);
        // A refused send leaves the stage and the village counter unchanged.
        assertEquals(5, this.game.stageIndex);
        assertEquals(0, this.game.smsState.counters[7]);

        Connection.setDeliver(true);
        this.openFromPause(3, 4);
        this.send();
        GameHarness.press(GameHarness.LSOFT);
        GameHarness.waitScreen(2);
        assertEquals(31, this.game.stageIndex);
        // the village is loaded afresh: the player stands at its start, beside its people
        GameHarness.waitScreen(13);
        // The player is at height 16, where the village starts them, not where stage 6 had them.
        assertEquals(16, this.game.playerPos[1]);
    }

    @Test
    public void theQqUploadCarriesTheCheckCodeOfItsText() throws Exception
    {
        Connection.setDeliver(true);
        this.game.qqInput = "123456";
        this.show(29, null);
        // Counter 4 is the form's send step, and the left soft press sends from it.
        this.game.counters[1] = 4;
        this.game.screen = 10;
        GameHarness.press(GameHarness.LSOFT);
        // Counter 7 follows a delivered upload, and the test waits up to 5 seconds for it.
        for (int i = 0; i < 100 && this.game.counters[1] != 7; i++)
        {
            Thread.sleep(50);
        }

        assertEquals(7, this.game.counters[1]);
        // UPLOAD 58 048 QQ CODE CHECK#Z600
        String[] words = Connection.lastText.split(" ");
        assertEquals("123456", words[3]);
        assertEquals(this.game.smsCode, words[4]);
        // The digest covers "58 048", the typed number and the code, each followed by one space
        // except the last.
        String md5 = hex(MessageDigest.getInstance("MD5").digest(("58 048 123456 " + this.game.smsCode).getBytes("UTF-8")));
        // The check word is the first two and last two hex digits of that digest, then #Z600.
        assertEquals(md5.substring(0, 2) + md5.substring(30) + "#Z600", words[5]);
    }

    @Test
    public void codeDigestIsMd5() throws Exception
    {
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", new CodeDigest().digest("The quick brown fox jumps over the lazy dog"));
        // more than one block, and text beyond ASCII
        String text = "短信发送失败，未收取您的费用，请重新发送。 58 048 123456 00000000000000000000000000";
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))), new CodeDigest().digest(text));
    }

    private static String hex(byte[] bytes)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // OR-ing in 0x100 always gives three hex digits, and dropping the first keeps a
            // leading zero, so 0x0a gives "0a".
            s.append(Integer.toHexString(0x100 | (bytes[i] & 0xff)).substring(1));
        }

        return s.toString();
    }
}
