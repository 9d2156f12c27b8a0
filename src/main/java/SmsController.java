/**
 * Runs paid SMS purchases: dispatchCommand either sends an activation message at once (type 5) or
 * switches to an SMS panel, sendCode sends the message for the current smsType, and the connection
 * reports back through onResult. onResult acts only while stage is 1; on success it applies the
 * reward for smsType and sets stage 3 (done) or 4 (more sends needed), and on failure stage 2. The
 * counters array keeps per-type tallies of successful sends across calls.
 */
public final class SmsController
{
    private GameState game;
    int sendLimit = 30;
    int lastState;
    int sendIndex=0;
    public int smsType = 0;
    public int stage = 0;
    /**
     * Index 0 flags type 0 as done, 1 counts type-0 sends, 1 + currentWeapon counts type-1 sends,
     * 6 counts type-3 sends at sendIndex 1, and 7 flags type 4 as done.
     */
    public byte[] counters = new byte[8];
    /**
     * Indexed by smsType; shown as the total number of messages in the continue prompt.
     */
    private byte[] segmentCosts = {2, 2, 1, 2, 1};
    private int currentIndex = 0;
    private SmsConnection connection = null;
    private String[] pendingParams;
    private String[] sendParams;
    private String[] retryParams;
    private int sendMode = 1;
    private int maxSegments = 2;
    private int mode = 1;

    public SmsController(GameState game)
    {
	this.game = game;
        try
        {
            this.connection = new SmsConnection(this);
            this.connection.open("sms://");
        }
        catch (Exception e)
        {
        }
    }

    public final void dispatchCommand(int type)
    {
	// Types 1 to 3 and 5 always pass; type 0 passes only until counters[0] is set and type 4 only
	// until counters[7] is set; any other type does nothing.
	if (((type < 4) && (type != 0)) || (((type == 0) && (this.counters[0] == 0)) || ((type == 4) && (this.counters[7] == 0)) || (type == 5)))
	{
                    // maxSegments is how many type-0 sends complete the purchase: 2 when
                    // savedValue is 0, otherwise 1.
                    if (game.canvas.savedValue == 0)
                    {
			maxSegments = 2;
                    }
                    else
                    {
			maxSegments = 1;
                    }
	    if (type == 5)
	    {
		game.counters[1] = 5;

            this.sendParams = SmsConfig.getActivationParams();
            this.game.smsCode = this.game.createSmsCode();

            String tmpId = new CodeDigest()
            	.digest("58 048 " + this.game.qqInput + " " + this.game.smsCode);
            // check code: first two and last two characters of the digest
            String param1 = tmpId.substring(0, 2);
            // The digest must be at least two characters long, or substring throws.
            String param2 = tmpId.substring(tmpId.length() - 2, tmpId.length());
            String id = param1 + param2;
            // The body is sendParams[0], the fixed fields, qqInput, smsCode and the four-character
            // check code, sent to the address in sendParams[1].
            this.connection.send(this.sendParams[1],
                              sendParams[0] + " 58 048 " + this.game.qqInput + " " + this.game.smsCode + " " + id + "#Z600", null);
	    // Stage 1 lets onResult handle the reply.
	    stage = 1;
	    smsType = type;
	}
	else
	{
	    lastState = game.screen;
	    game.screen = 29;

	    // Types 0, 2 and 4 show the shared status panel and return without touching this.stage;
	    // types 1 and 3 load their own panel, for example sms3.uid.
	    if ((type == 0) || (type == 2) || (type == 4))
	    {
		game.smsState.stage = 5;
		smsType = type;
		game.menu.loadSmsPanel("smsstate.uid");
		game.menu.updateSmsText();
		return;
	    }
	    stage = 0;
	    smsType = type;
	    game.menu.loadSmsPanel("sms" + type + ".uid");
	}
    }
}

    /**
     * Runs only while stage is 1; results in any other stage are ignored.
     */
    public final void onResult(boolean success)
    {
	if (this.stage == 1)
        {
            if (success)
            {
        	// currentIndex picks the counter that the continue prompt reports.
        	currentIndex = 0;
        	if (this.smsType == 0)
            	{
            	    currentIndex = 1;
            	    (this.counters[1])++;
                    // With maxSegments 2, the first success leaves counters[1] at 1 and asks to
                    // continue; the second sets counters[0], so dispatchCommand refuses type 0
                    // from then on.
                    if ( this.counters[1] >= maxSegments)
                    {
			this.counters[0] = 1;
                    }
            	}
        	else if (this.smsType == 4)
            	{
		    this.counters[7] = 1;
            	}
        	else if (smsType == 1)
            	{
		    // Each item has its own counter at 1 + currentWeapon; two successful sends set its limit to
		    // 10.
		    this.counters[1 + this.game.currentWeapon]++;
		    currentIndex = 1 + this.game.currentWeapon;

                    if (this.counters[1 + this.game.currentWeapon] >= 2)
                    {
			this.game.upgradeLevels[this.game.currentWeapon] = 10;
                    }

            	}
		else if (smsType == 2)
            	{
		    this.game.needsRestore = true;
		    this.game.itemCooldowns[3] = 0;

		    // The level rises by 5, capped at 99: 90 becomes 95, and 96 becomes 99.
		    if (this.game.level + 5 <= 99)
                    {
 			this.game.level += 5;
                    }
                    else
                    {
			this.game.level = 99;
                    }

		    this.game.resumeX = this.game.playerX;
		    this.game.playerY = this.game.savedY;
            	}
		else if (smsType == 3)
                {
                    // At sendIndex 0 each send grants 50000 gold; at sendIndex 1 two sends are
                    // needed before 150000 is granted.
                    if (sendIndex == 0)
                    {
			this.game.gold += 50000;
                    }
                    else if (sendIndex == 1)
                    {
			this.counters[6]++;
			currentIndex = 6;

                        if ( (this.counters[6] >= 2))
                        {
			    this.game.gold += 150000;

			}
                    }

		    this.game.menu.refreshSmsGold();
                }
		else if (smsType == 5)
                {
		    // Type 5 skips the completion block below; game.counters[1] becomes 7 on success and 6
		    // on failure.
		    this.game.counters[1] = 7;
		    this.stage = 3;
		}

	// The purchase is complete once its required count is reached; types 2 and 4 complete after
	// one send, and a type-1 count of 1 leads to stage 4.
	if (smsType != 5)
                if ((this.smsType == 0 && this.counters[1] >= maxSegments)
                    || (this.smsType == 1 && this.counters[1 + this.game.currentWeapon] >= 2)
                    || (this.smsType == 3 && (this.sendIndex == 0 || (this.sendIndex == 1 && this.counters[6] >= 2)))
                    || (this.smsType > 1 && this.smsType != 3))
                {
		    // Finished counters go back to 0, so a later purchase of the same kind counts from the
		    // start.
		    this.stage = 3;

		    if (this.smsType == 1)
                    {
			this.counters[1 + this.game.currentWeapon] = 0;
                    }
                    else if (this.smsType == 1)
                    {
			this.counters[1] = 0;
                    }
                    else if (this.smsType == 3 && this.sendIndex == 1)
                    {
			this.counters[6] = 0;
                    }

                    this.game.menu.loadSmsPanel("smsstate.uid");
                    this.game.menu.smsPanel.findChild("textbox0").setText("短信发送成功，请继续享受精彩游戏！");
                }
                else
                {
		    this.stage = 4;
                    // For type 0 with counters[1] at 1 the prompt says 2 messages in total, 1
                    // sent, and asks whether to continue.
                    this.game.menu.smsPanel.findChild("textbox0").setText("短信发送成功，共" + this.segmentCosts[this.smsType] + "条，已发送"
                                          + this.counters[this.currentIndex] + "条。是否继续发送？");
                }

                try
                {
                    // Types 1 to 3 load sound 1 before playing; other types play the sound already
                    // loaded. Sound errors are printed and ignored.
                    if ((this.smsType > 0) && (this.smsType <= 3))
                    {
			this.game.sound.prepare(1);
			this.game.sound.play();
                    }
                    else
                    {
			this.game.sound.play();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            else if (this.smsType == 5)
            {
		this.game.counters[1] = 6;
		this.stage = 2;
            }
            else
            {
		// The status panel reports that the send failed and no fee was charged.
		this.stage = 2;
                this.game.menu.loadSmsPanel("smsstate.uid");
                this.game.menu.smsPanel.findChild("textbox0").setText("短信发送失败，未收取您的费用，请重新发送。");
            }
        }

	return;
    }

    /**
     * When savedValue is 0 it sends a payment message with the SmsConfig fields, data and the code
     * "0" + (id + 1), so id 2 gives "03". Otherwise it sends the canvas strings for mode, and ids
     * 1 and 4 keep the previous mode.
     */
    private void sendSms(int template, int id, String data)
    {

        boolean flag = false;

        if (game.canvas.savedValue == 0)
        {
            sendMode = 2;

            pendingParams = SmsConfig.getPaymentParams(sendMode);
            connection.send(pendingParams[1], pendingParams[0] + " 58 048 Z600 "
			 + SmsConfig.getGameId()
			 + " "+ SmsConfig.getChannelId() + " "+ SmsConfig.getVersion()+ " "
			 + SmsConfig.getDeviceId() + " " + SmsConfig.getUserId()
			 + " " + data + " " + "0" + (id + 1) + " Z600", null);
        }
        else
        {

        if (id == 0)
        {
            mode = 1;
        }
        else if (id == 2)
        {
            mode = 2;
        }
        else if (id == 3)
        {
            mode = 3;
        }

        try
        {
            retryParams = game.canvas.getStrings(mode);
	    connection.send(retryParams[1], retryParams[0], null);
        }
        catch (Exception e)
        {
	    // The failure reaches the player only if stage is 1.
	    onResult(flag);
        }

	}
    }

    /**
     * Each type sends its own data code; a smsType outside 0 to 4 sends nothing.
     */
    public final void sendCode()
    {
	switch (smsType)
	{
            case 0:
            {
		sendSms(2, smsType, "01");
        	break;
            }
            case 1:
            {
		sendSms(2, smsType,"15");
        	break;
            }
            case 2:
            {
		sendSms(2, smsType,"02");
        	break;
            }
            case 3:
            {
		sendSms(2, smsType,"06");
        	break;
            }
            case 4:
                this.sendSms(2, smsType,"10");
	}
    }
}
