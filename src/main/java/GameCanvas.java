/*
 * Runs the game on a full-screen MIDP canvas. A thread started by the constructor loops: it starts
 * or silences MIDI music according to the current screen and volume, calls game.update(),
 * repaints, and sleeps so that each frame lasts at least 90 ms. paint passes its Graphics to
 * game.draw, which calls back into the drawing helpers here; those helpers draw through the
 * graphics field that paint stores. Key events only set flags on the shared GameState, and update
 * reads them. Layout assumes a 240 by 320 screen, and many helpers read animation steps and page
 * indexes from the counters array installed with setCounters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds both the frame loop and the rendering helpers, so the canvas and its GameState refer to
 * each other.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Builds GameState before starting the loop thread. The font comes from the loading panel's
     * font, and its width for one wide character becomes charWidth; every line-wrapping
     * calculation divides by that width.
     */
    public GameCanvas(GameMIDlet gamemidlet)
    {
        // Has 74 slots, because drawMap reads indexes up to 73; setCounters later replaces the
        // whole array.
        counters = new int[74];
        volume = 100;
        musicPlaying = false;
        levelTips = (new String[] {
            "\u5f3a\u76d7\uff1a\u5f3a\u76d7\u7684\u9489\u94fe\u9524\u5341\u5206\u6c89\u91cd\uff0c\u63b7\u51fa\u548c\u6536\u56de\u90fd\u8981\u82b1\u8d39\u5927\u91cf\u529b\u6c14\u3002", "\u5434\u738b\uff1a\u5434\u738b\u7684\u524d\u51b2\u653b\u51fb\u53ef\u80fd\u4f1a\u628a\u77db\u63d2\u5728\u5899\u4e0a\uff0c\u4e00\u65f6\u62d4\u4e0d\u51fa\u3002", "\u5de8\u4eba\uff1a\u63095\u952e\u5feb\u901f\u9003\u51fa\u5de8\u4eba\u7684\u624b\uff0c\u77f3\u5934\u5c31\u4f1a\u7838\u4e2d\u4ed6\u81ea\u5df1\uff0c\u800c\u8fdb\u5165\u865a\u5f31\u72b6\u6001\u3002", "\u53cd\u5f39\u5f13\u7bad\uff1a\u63099\u952e\u5207\u6362\u6b66\u5668\uff0c\u63097\u4f7f\u7528\u5929\u5730\u5bf9\u5251\u7684\u7279\u6280\uff0c\u53ef\u4ee5\u53cd\u5f39\u654c\u4eba\u7684\u8fdc\u7a0b\u653b\u51fb\u3002\u53e6\u5916\u6b64\u7279\u6280\u653b\u51fb\u4f1a\u9020\u6210\u591a\u6bb5\u4f24\u5bb3\u3002", "\u5929\u5730\u5bf9\u5251\u53cd\u5f39\u9738\u4e0b\u7684\u706b\u7403\uff0c\u53ef\u4ee5\u4f7f\u5176\u865a\u5f31\u3002", "\u8df3\u5230\u6309\u94ae\u4e0a\uff0c\u53ef\u4ee5\u8ba9\u5730\u4e0a\u7684\u7279\u5b9a\u7684\u9489\u523a\u6682\u65f6\u7f29\u56de\u3002"
        });
        storyText = "\u7709\u95f4\u5c3a\u62dc\u5e08\u5251\u7075\u795e\u541b\u4e60\u5f97\u4e86\u4ec0\u4e48\u5251\u6280\uff1f\u4ed6\u5bfb\u6c42\u7684\u5929\u4e0b\u592a\u5e73\u7684\u738b\u9053\u7a76\u7adf\u662f\u4ec0\u4e48\uff1f\u656c\u8bf7\u671f\u5f85\u300a\u5251\u4fa0\u6625\u79cb3\u300b\u3002\u661f\u6cb3\u4e92\u52a8\uff0c\u8363\u8a89\u51fa\u54c1\u3002";
        introText = "\u6625\u79cb\u65f6\u671f\u3002\u541b\u738b\u5c06\u76f8\uff0c\u9010\u9e7f\u4e2d\u539f\uff0c\u6218\u706b\u7eb7\u98de\uff0c\u6c11\u4e0d\u804a\u751f\u3002\u4e00\u4f4d\u5c11\u5e74\u5251\u4fa0\uff0c\u624b\u6301\u96cc\u96c4\u53cc\u5251\u3002\u8dcb\u5c71\u6d89\u6c34\uff0c\u8ffd\u5bfb\u5251\u7075\u795e\u541b\u7684\u8e2a\u8ff9\u2026\u2026";
        // Maps a level's music number (1 to 6) to a file number; playStageMusic subtracts 1 to
        // index it, and title music uses file 0 instead.
        musicTracks = (new byte[] {
            1, 2, 3, 4, 5, 6
        });
        musicState = 0;
        savedValue = 0;
        scorePageTitles = (new String[] {
            "\u6e38\u620f\u6700\u9ad8\u5206\u6570", "QQ\u6e38\u620f\u79ef\u5206", "QQ\u624b\u6e38PK\u53f0", "\u79ef\u5206\u5151\u6362\u89c4\u5219"
        });
        tipText = "\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01";
        setFullScreenMode(true);
        midlet = gamemidlet;
        game = new GameState(this);
        dataLoader = new DataLoader(midlet);
        // Static, so the value read from storage is reachable without a canvas reference.
        savedValue = DataLoader.loadSavedValue();
        (new Thread(this)).start();
        font = game.menu.loadingPanel.font;
        charWidth = font.charWidth('\u6211');
        // A zero width would cause division by zero in the wrapping code, so 16 px is used
        // instead.
        if(charWidth == 0)
            charWidth = 16;
        lineHeight = font.getHeight() + 2;
    }

    /**
     * Loads a looping MIDI player from a resource. realize and prefetch are done now so the later
     * start() in the loop is quick, and the stored volume is applied to the new control.
     * Exceptions are swallowed, so a failed load usually leaves player null and the loop tries
     * again on a later frame.
     */
    private void loadMusic(String s)
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            setVolume(volume);
        }
        catch(Exception exception) { }
    }

    /**
     * The level is stored even when no player exists, and loadMusic applies it to the next player.
     */
    public final void setVolume(int i)
    {
        volume = i;
        if(null != volumeControl)
            volumeControl.setLevel(volume);
    }

    public final int getVolume()
    {
        return volume;
    }

    public final void playTitleMusic()
    {
        // stopMusic always leaves player null, so the load below always runs.
        stopMusic();
        if(null == player)
            loadMusic("/0.mid");
    }

    public final void stopMusic()
    {
        if(null != player)
        {
            player.close();
            player = null;
            volumeControl = null;
        }
    }

    public final void playStageMusic()
    {
        stopMusic();
        // The path is built from the current stage's music number; for example, levelMusic value 3
        // gives musicTracks[2] = 3 and the path "/3.mid".
        if(null == player)
            loadMusic((new StringBuffer()).append("/").append(musicTracks[game.levelMusic[game.stageIndex] - 1]).append(".mid").toString());
    }

    public final void showNotify()
    {
        game.visible = true;
        // A zero state lets the run loop restart music on the next frame; hideNotify sets 1 to
        // hold it off while hidden.
        musicState = 0;
    }

    /**
     * Clears the input flags so a key held when the canvas was hidden does not stay pressed.
     * Screen 13 moves to screen 14 with the pause panel loaded. Any other screen except 14, 29 and
     * 42 moves to 777.
     */
    public final void hideNotify()
    {
        game.visible = false;
        game.anyKeyDown = false;
        game.actionPending = false;
        if(game.screen == 13)
        {
            game.lastScreen = game.screen;
            game.screen = 14;
            game.menu.loadPanel("pause.uid");
        } else
        if(game.screen != 14 && game.screen != 29 && game.screen != 42)
        {
            // When the screen is already 777, lastScreen is left alone, so a second hide still
            // remembers the screen to return to.
            if(game.screen != 777)
                game.lastScreen = game.screen;
            game.screen = 777;
        }
        try
        {
            if(musicPlaying)
            {
                musicPlaying = false;
                if(null != player)
                {
                    // The player is closed, not just stopped, so the next visible frame reloads
                    // the track from the start.
                    stopMusic();
                    musicState = 1;
                }
            }
        }
        catch(Exception exception) { }
    }

    public final void run()
    {
        try
        {
            while(!exitRequested)
            {
                frameStart = System.currentTimeMillis();
                try
                {
                    // While music is on, volume 0 stops the player. On screens other than 3, 4, 5
                    // and 13 the level is only set to 0, so the player keeps running silently.
                    if(musicPlaying)
                        if(volume == 0)
                        {
                            musicPlaying = false;
                            if(null != player)
                            {
                                player.stop();
                                musicState = 0;
                            }
                        } else
                        if(game.screen != 3 && game.screen != 13 && game.screen != 4 && game.screen != 5)
                            if(null != volumeControl)
                            {
                                volumeControl.setLevel(0);
                                musicPlaying = false;
                                musicState = 0;
                            }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                // Loading and starting happen on separate frames. The first frame creates the
                // player (title music on screen 4, stage music on screens 3, 5 and 13), and the
                // next frame finds musicPlaying false and starts it. With volume 0 it never
                // starts.
                if(musicState == 0)
                    try
                    {
                        if(game.screen == 13 || game.screen == 4 || game.screen == 5 || game.screen == 3)
                            if(null == player)
                            {
                                if(game.screen == 4)
                                    playTitleMusic();
                                else
                                    playStageMusic();
                            } else
                            if(!musicPlaying && volume > 0)
                            {
                                if(null != volumeControl)
                                    volumeControl.setLevel(volume);
                                player.start();
                                musicPlaying = true;
                            }
                    }
                    catch(Exception exception1)
                    {
                        exception1.printStackTrace();
                    }
                game.update();
                pauseTime = System.currentTimeMillis();
                repaint();
                // serviceRepaints blocks until paint has finished, so drawing time counts toward
                // the frame length.
                serviceRepaints();
                // For example, 30 ms of work leads to a 60 ms sleep, while 120 ms of work leads to
                // no sleep.
                frameEnd = System.currentTimeMillis();
                // keep a frame at 90 ms at least
                if(frameEnd - frameStart < 90L)
                    Thread.sleep(90L - (frameEnd - frameStart));
            }
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
        // Reached after requestExit ends the loop or after an exception escapes it; either way the
        // application is destroyed.
        midlet.destroyApp(true);
    }

    public final void keyPressed(int i)
    {
        GameState gamestate = game;
        // Keys are ignored while hidden. inputBlocked only stops keys on screen 13, and there only
        // when inputAllowed is false.
        if(gamestate.visible && (!gamestate.inputBlocked || gamestate.inputBlocked && gamestate.inputAllowed || gamestate.inputBlocked && gamestate.screen != 13))
        {
            // during play, a new key pressed while another is held keeps the held one as the second key
            if(gamestate.screen == 13 && !gamestate.secondKeyActive && gamestate.actionPending && i != gamestate.lastKey && !gamestate.dialogVisible)
            {
                gamestate.previousKey = gamestate.lastKey;
                gamestate.secondKeyActive = true;
            }
            // Outside screen 13, or while a dialog is shown, two-key tracking never carries over.
            if(gamestate.screen != 13 || gamestate.dialogVisible)
            {
                gamestate.previousKey = 0;
                gamestate.secondKeyActive = false;
            }
            gamestate.lastKey = i;
            // While a dialog is open and counters[69] is below 4, the key code is recorded as 0, so
            // the dialog ignores which key was pressed but still sees that a key is down.
            if(gamestate.dialogVisible && gamestate.counters[69] < 4)
                gamestate.lastKey = 0;
            gamestate.actionPending = true;
            gamestate.anyKeyDown = true;
        }
    }

    /**
     * anyKeyDown is cleared on any release, even while another key is still held. Releasing the
     * second key clears only the two-key state; releasing the last key clears the pending action.
     */
    public final void keyReleased(int i)
    {
        GameState gamestate = game;
        if(gamestate.visible)
        {
            gamestate.anyKeyDown = false;
            if(i == gamestate.previousKey)
            {
                gamestate.secondKeyActive = false;
                gamestate.previousKey = 0;
            }
            if(i == gamestate.lastKey)
            {
                gamestate.actionPending = false;
                gamestate.lastKey = 0;
            }
            // Releasing key code 50, -1, 49 or 51 during an unlocked jump flags the release for
            // the jump logic.
            if(gamestate.jumping && !gamestate.jumpLocked && (i == 50 || i == -1 || i == 49 || i == 51))
                gamestate.jumpReleased = true;
        }
    }

    /**
     * Mode 0 draws up to lines rows of the dialog text, starting at textOffset; mode 1 draws the
     * whole string from the start for the credits scroll. The row width comes from the 240 px
     * screen minus an x margin on both sides. For example, x = 9 and a 16 px char gives (240 - 18)
     * / 16 = 13 characters per row.
     */
    private void drawWrappedText(String s, int x, int mode, int lines)
    {
        if(s == null)
            return;
        if(mode == 0)
            graphics.setColor(0x290c4a);
        else
            graphics.setColor(0xbeeeee);
        // charsPerLine and lineCount stay in fields, because scrollTextForward and scrollTextBack
        // page by charsPerLine * lineCount.
        charsPerLine = (240 - (x << 1)) / charWidth;
        lineCount = lines;
        if(mode == 0)
        {
            charIndex = textOffset;
            for(int line = 0; line < lineCount; line++)
            {
                if(charsPerLine >= s.length() - charIndex)
                    graphics.drawSubstring(s, charIndex, s.length() - charIndex, x, yOffset + line * lineHeight, 0);
                else
                    graphics.drawSubstring(s, charIndex, charsPerLine, x, yOffset + line * lineHeight, 0);
                charIndex += charsPerLine;
                // Setting line to lineCount ends the loop once the text is used up, so no empty
                // substrings are drawn.
                if(charIndex >= s.length() && line < lineCount)
                    line = lineCount;
            }
            // Reset to the page start, so repeated paints of the same page draw the same rows.
            charIndex = textOffset;
            return;
        }
        // Rows start at y = 320 + yOffset, below the screen, and drawCredits lowers yOffset to
        // scroll them up.
        charIndex = 0;
        for(int line = 0; line <= s.length() / charsPerLine + 1; line++)
        {
            if(charsPerLine >= s.length() - charIndex)
                graphics.drawSubstring(s, charIndex, s.length() - charIndex, x, 320 + yOffset + line * lineHeight, 0);
            else
                graphics.drawSubstring(s, charIndex, charsPerLine, x, 320 + yOffset + line * lineHeight, 0);
            charIndex += charsPerLine;
            // For example, a 30-character text at 13 per row draws 13, 13 and 4 characters;
            // charIndex then reaches 39, line jumps past the bound of 3, and the loop ends.
            if(charIndex >= s.length())
                line = s.length() / charsPerLine + 2;
        }
    }

    public final void drawScrollingTip(int i, int j)
    {
        graphics.setColor(0xbc9056);
        // Moves 3 px left per call. The text starts at the right edge (x = 240) and wraps back to
        // 0 once it is wholly off the left side; for a 20-character tip at 16 px, that happens
        // below -560.
        game.tipScroll -= 3;
        if(game.tipScroll < -240 - levelTips[i].length() * charWidth)
            game.tipScroll = 0;
        graphics.drawString(levelTips[i], 240 + game.tipScroll, 296, 0);
    }

    /**
     * Mode 0 draws a narrow box from x 49 to 191 with two labels inside it; any other mode draws a
     * full-width box with labels at the bottom corners (anchors 36 and 40 are bottom-left and
     * bottom-right). The borders grow with counters[45].
     */
    public final void drawDialog(int i)
    {
        if(game.dialogVisible)
        {
            if(i == 0)
            {
                // The frame grows with counters[45]. The half-height is counters[45] * 8 around y = 160.
                // The text appears only at counters[45] == 3, when the box is full size.
                drawRectFrame(0, 49, 155 - (counters[45] << 3), 142, 9 + (counters[45] << 4));
                // At counters[45] = 3 the fill starts at y 134 and is 55 px tall, inside a frame
                // from 131 that is 57 px tall.
                fillRect(0xa1654a, 50, 160 - (counters[45] << 3) - 2, 141, 7 + (counters[45] << 4));
                fillRect(0xe8cd79, 50, 160 - (counters[45] << 3) - 2, 2, (counters[45] << 4) + 4);
                fillRect(0xe8cd79, 188, 160 - (counters[45] << 3) - 2, 2, (counters[45] << 4) + 4);
            } else
            {
                drawRectFrame(0, 0, 155 - (counters[45] << 3), 240, 9 + (counters[45] << 4));
                fillRect(0xa1654a, 1, 160 - (counters[45] << 3) - 2, 239, 7 + (counters[45] << 4));
                fillRect(0xe8cd79, 1, 160 - (counters[45] << 3) - 2, 2, (counters[45] << 4) + 4);
                fillRect(0xe8cd79, 238, 160 - (counters[45] << 3) - 2, 2, (counters[45] << 4) + 4);
            }
            if(counters[45] == 3)
                if(game.dialogButtons == 100)
                {
                    drawCenteredText(0x360524, game.dialogText, 9, 8);
                    drawCenteredText(0x360524, Integer.toString(game.buyAmount), -15, 8);
                    drawImageAt(game.icons[15], 132, 164, 0, 0, 0);
                    drawImageRegion(game.icons[15], 132, 136, 0, 3, 0, 0);
                } else
                {
                    drawCenteredText(0x360524, game.dialogText, 0, 13);
                }
            if(i == 0)
            {
                if(counters[45] == 3)
                {
                    // drawCenteredText subtracts its offsets from (120, 168), so dx 50 puts this
                    // label at x 70 and dx -50 puts the next at x 170.
                    drawCenteredText(0x360524, "\u662f", 50, -14);
                    drawCenteredText(0x360524, "\u5426", -50, -14);
                }
            } else
            if(counters[45] == 3)
            {
                drawTextAt(0x360524, "\u53d1\u9001", 5, 182, 36);
                drawTextAt(0x360524, "\u53d6\u6d88", 235, 182, 40);
            }
            // The top and bottom border lines are drawn last so that they lie over the fill.
            if(i == 0)
            {
                fillRect(0xe8cd79, 50, 155 - (counters[45] << 3) + 1, 140, 2);
                fillRect(0xe8cd79, 50, 164 + (counters[45] << 3) - 2, 140, 2);
            } else
            {
                fillRect(0xe8cd79, 1, 155 - (counters[45] << 3) + 1, 238, 2);
                fillRect(0xe8cd79, 1, 164 + (counters[45] << 3) - 2, 238, 2);
            }
        }
    }

    private void drawOptionBox(String options[], int offset, int step, int rows)
    {
        // The box height scales with rows * (lineHeight + 2) + 8, multiplied by counters[45] * step /
        // 6. It is centred on 160 - offset. Full height is reached when counters[45] * step is 6.
        drawRectFrame(0, 32, 160 - offset - 5 - ((rows * (lineHeight + 2) + 8) * counters[45] * step) / 12, 175, 2 + ((rows * (lineHeight + 2) + 8) * counters[45] * step) / 6);
        // For example, lineHeight 18 and 3 rows give a base of 3 * 20 + 8 = 68. With counters[45]
        // 3 and step 2, the fill is 68 px tall, starting 34 px above the centre.
        fillRect(0xa1654a, 33, 160 - offset - 4 - ((rows * (lineHeight + 2) + 8) * counters[45] * step) / 12, 174, ((rows * (lineHeight + 2) + 8) * counters[45] * step) / 6);
        // Text is drawn only once the box has fully opened. That is counters[45] == 3 normally, or
        // counters[45] == 6 for a list of 5 options.
        if(counters[45] == 3 && game.mode != 5 || counters[45] == 6 && game.mode == 5)
        {
            // Option 0 is centred as a heading. In mode 5 the other options are left-aligned at x
            // 40; otherwise they are centred. Rows are lineHeight + 2 apart.
            for(int l = 0; l < options.length; l++)
                if(l == 0)
                    drawTextAt(0x360524, options[l], 120, 160 - offset - 5 - (rows * (lineHeight + 2) + 8) / 2 + 4, 17);
                else
                if(game.mode == 5)
                    drawTextAt(0x360524, options[l], 40, 160 - offset - 5 - (rows * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * l, 0);
                else
                    drawTextAt(0x360524, options[l], 120, 160 - offset - 5 - (rows * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * l, 17);

            // The continue prompt takes the row after the last option, except on screen 25.
            if(game.screen != 25)
                drawTextAt(0x360524, "\u63095\u952e\u7ee7\u7eed", 120, 160 - offset - 5 - (rows * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * options.length, 17);
        }
        fillRect(0xe8cd79, 33, 160 - offset - 5 - ((rows * (lineHeight + 2) + 8) * counters[45] * step) / 12 + 1, 174, 1);
        fillRect(0xe8cd79, 33, 160 - offset - 4 + ((rows * (lineHeight + 2) + 8) * counters[45] * step) / 12, 174, 1);
    }

    public final void drawOptionList(String options[], int offset, int step)
    {
        // Draws nothing unless a transition is active. Screen 25 uses game.mode rows, since it
        // skips the continue prompt; every other screen reserves one extra row for it.
        if(game.transitionActive)
            if(game.screen == 25)
                drawOptionBox(options, offset, step, game.mode);
            else
                drawOptionBox(options, offset, step, game.mode + 1);
    }

    public final void drawLevelBanner(int i)
    {
        // Sets the text base for drawWrappedText mode 0 (y = 275 + row * lineHeight) and for the
        // arrow below it.
        yOffset = 275;
        // The banner opens from the centre. Its width is counters[41] * 40, reaching the full 240 px
        // at counters[41] == 6.
        fillRect(0xcf9c5e, 120 - (counters[41] * 240) / 12, 270, (counters[41] * 240) / 6, 50);
        if(counters[41] > 2)
        {
            drawImageAt(game.numberImages[18], 136 - (counters[41] * 240) / 12, 266, 0, 0, 0);
            drawImageAt(game.numberImages[18], 104 + (counters[41] * 240) / 12, 266, 24, 0, 0);
        }
        drawImageAt(game.numberImages[2], 120 - (counters[41] * 240) / 12, 264, 0, 0, 0);
        // Number image 2 is drawn at the left edge and mirrored (transform 2) at the right edge,
        // so the caps follow the bar as it widens.
        drawImageRegion(game.numberImages[2], 104 + (counters[41] * 240) / 12, 264, 0, 2, 0, 0);
        game.menu.drawFrame(266);
        // Dialog text is drawn only when the banner is fully open. counters[42] wraps back to 0 if it
        // is beyond the number of pages.
        if(counters[41] == 6)
        {
            if(null != game.dialogPages && counters[42] >= game.dialogPages.length)
                counters[42] = 0;
            // Null checks let a missing page set, page or entry leave the banner empty; the text
            // uses two rows with a 9 px margin.
            if(null != game.dialogPages && null != game.dialogPages[counters[42]] && null != game.dialogPages[counters[42]][counters[43]])
                drawWrappedText(game.dialogPages[counters[42]][counters[43]], 9, 0, 2);
            graphics.setColor(0xff, 0, 0);
            // small downward arrow under the text
            for(int j = 0; j < 4; j++)
                graphics.drawLine(j + 120 - 3, 40 + yOffset + j, (120 + 3) - j, 40 + yOffset + j);

        }
    }

    /**
     * Advances one screenful by the row size and row count from the last drawWrappedText call, for
     * example 13 * 2 = 26 characters. Once past the end of the entry it moves to the next entry of
     * the same page.
     */
    public final void scrollTextForward(int i)
    {
        textOffset += charsPerLine * lineCount;
        if(textOffset >= game.dialogPages[counters[42]][counters[43]].length())
        {
            textOffset = 0;
            game.counters[43]++;
            // After the last entry of a page, the index stays clamped to that entry and counters[44]
            // is set to 1.
            if(game.counters[43] >= game.dialogPages[counters[42]].length)
            {
                game.counters[43] = game.dialogPages[counters[42]].length - 1;
                game.counters[44] = 1;
            }
        }
    }

    /**
     * Steps back one screenful. Going below 0 moves to the previous entry at its first screen, not
     * its last, and never goes below entry 0.
     */
    public final void scrollTextBack(int i)
    {
        textOffset -= charsPerLine * lineCount;
        if(textOffset < 0)
        {
            textOffset = 0;
            game.counters[43]--;
            if(game.counters[43] < 0)
                game.counters[43] = 0;
        }
    }

    public final void paint(Graphics g)
    {
        // Every helper draws through this stored Graphics, and the font is set before game.draw so
        // that charWidth and lineHeight match what is drawn.
        graphics = g;
        graphics.setFont(font);
        game.draw(graphics);
    }

    public final void drawImageAt(Image image, int x, int y, int anchor, int dx, int dy)
    {
        if(null != image)
            graphics.drawImage(image, x + dx, y + dy, anchor);
    }

    /**
     * The overlay is drawn second, at the same position, so it appears on top.
     */
    public final void drawSpriteWithOverlay(Image image, int x, int y, int anchor, Image overlay, int dx, int dy)
    {
        drawImageAt(image, x, y, anchor, dx, dy);
        drawImageAt(overlay, x, y, anchor, dx, dy);
    }

    public final void drawText(String s, int x, int y, int anchor, int dx, int dy)
    {
        if(null != s)
            graphics.drawString(s, x + dx, y + dy, anchor);
    }

    /**
     * Forces a synchronous repaint for drawing outside the frame loop.
     */
    public final void flush()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the whole image with a Sprite transform, such as 2 for a mirror or 3 for a 180-degree
     * turn.
     */
    public final void drawImageRegion(Image image, int x, int y, int anchor, int transform, int dx, int dy)
    {
        if(null != image)
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + dx, y + dy, anchor);
    }

    /**
     * Always anchors at 0, top-left, whatever anchor the caller might expect.
     */
    public final void drawImageClip(Image image, int srcX, int srcY, int width, int height, int x, int y, int extra, int transform, int dx, int dy)
    {
        if(null != image)
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x + dx, y + dy, 0);
    }

    public final void drawLoading()
    {
        // Nothing can be drawn before the first paint has stored a Graphics.
        if(null == graphics)
            return;
        fillScreen(0);
        // While counters[0] is below 15 the loading image is shown. After that the logo is shown.
        if(game.counters[0] < 15)
        {
            fillScreen(0xff9200);
            drawImageAt(game.loadingImage, 120, 250, 33, 0, 0);
            graphics.setColor(0xffffff);
        } else
        {
            fillScreen(0);
            drawImageAt(game.logoImage, 120, 194, 33, 0, 0);
        }
    }

    /**
     * yOffset is shared by the credits scroll, the banner text and the map-free screens, so
     * callers set it before starting a scroll.
     */
    public final void setScrollOffset(int i)
    {
        yOffset = i;
    }

    /**
     * Each entry of layout[counters[71]] holds a tile id, x and y. selectTile sets game.tileX,
     * tileY, tileWidth and tileHeight as the source region, tileInfo[0][id][0] picks the sheet
     * image, and y is shifted down by 320.
     */
    public final void drawMap(Image images[], short layout[][][], short tileInfo[][][])
    {
        fillScreen(0xffffff);
        // mapMode 0 and 1 draw tiles only. Mode 0 also shows images[13] while counters[30] / 3 == 0,
        // that is, for counters[30] values 0 to 2. Higher modes add a level picture and a blinking
        // corner icon.
        if(game.mapMode <= 1)
        {
            for(int i = 0; i < layout[counters[71]].length; i++)
            {
                game.selectTile(layout[counters[71]][i][0]);
                drawImageClip(images[tileInfo[0][layout[counters[71]][i][0]][0]], game.tileX, game.tileY, game.tileWidth, game.tileHeight, layout[counters[71]][i][1], layout[counters[71]][i][2] + 320, 0, 0, 0, 0);
            }

            if(game.mapMode == 0 && counters[30] / 3 == 0)
                drawImageAt(images[13], 80, 282, 0, 0, 0);
        } else
        {
            for(int j = 0; j < layout[counters[71]].length; j++)
            {
                game.selectTile(layout[counters[71]][j][0]);
                drawImageClip(images[tileInfo[0][layout[counters[71]][j][0]][0]], game.tileX, game.tileY, game.tileWidth, game.tileHeight, layout[counters[71]][j][1], layout[counters[71]][j][2] + 320, 0, 0, 0, 0);
            }

            // Levels 5 and 6 have dedicated pictures, level 7 uses images[12], and any other level
            // uses images[level + 7], so level 2 shows images[9].
            if(counters[1] == 5)
                drawImageAt(game.levelImage6, 22, 139, 0, 0, 0);
            else
            if(counters[1] == 6)
                drawImageAt(game.levelImage7, 22, 139, 0, 0, 0);
            else
            if(counters[1] == 7)
                drawImageAt(images[(counters[1] + 7) - 2], 22, 139, 0, 0, 0);
            else
                drawImageAt(images[counters[1] + 7], 22, 139, 0, 0, 0);
            // blinkTimer counts calls, so the corner icon alternates every two frames.
            blinkTimer++;
            if(blinkTimer % 4 < 2)
                drawImageAt(game.hudImages[11], 240, 320, 40, 0, 0);
            else
                drawImageAt(game.hudImages[12], 240, 320, 40, 0, 0);
        }
        // From layout 21 onward, object overlays are added: each entry of mapObjects[counters[73]]
        // gives an image index (offset by 4), x and y.
        if(counters[71] >= 21)
        {
            for(int k = 0; k < game.mapObjects[counters[73]].length; k++)
                drawImageAt(images[game.mapObjects[counters[73]][k][0] + 4], game.mapObjects[counters[73]][k][1], game.mapObjects[counters[73]][k][2] + 320, 0, 0, 0);

        }
    }

    public final void setCounters(int values[])
    {
        // Stores the caller's array itself, so writes made here, such as counters[42], are seen by
        // the owner.
        counters = values;
    }

    public final void fillScreen(int i)
    {
        graphics.setColor(i);
        graphics.fillRect(0, 0, 240, 320);
    }

    public final void fillRect(int color, int x, int y, int width, int height)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private void drawRectFrame(int color, int x, int y, int width, int height)
    {
        // The outline is always drawn in black.
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
    }

    public final void requestExit()
    {
        // The loop sees the flag at the top of its next iteration, then destroys the application.
        exitRequested = true;
    }

    public final void drawLevelNumber()
    {
        fillScreen(0);
        graphics.setColor(0xffffff);
        // counters[1] is zero-based, so 0 is shown as 1.
        graphics.drawString((new StringBuffer()).append("\u5173\u5361").append(counters[1] + 1).toString(), 120, 168, 33);
    }

    public final void drawMusicPrompt()
    {
        fillScreen(0);
        graphics.setColor(0xffffff);
        graphics.drawString("\u662f\u5426\u6253\u5f00\u97f3\u4e50", 120, 160, 33);
        graphics.drawString("\u662f", 5, 316, 36);
        graphics.drawString("\u5426", 235, 316, 40);
    }

    /**
     * Mode 1 scrolls the story text, and any other mode scrolls the intro text, rising 2 px per
     * call from the bottom edge. For example, 60 characters at 13 per row with 18 px rows end once
     * yOffset is below -320 - 5 * 18 = -410; the story then changes screen and the intro clears
     * introFlag.
     */
    public final void drawCredits(int i)
    {
        fillScreen(0);
        if(i == 1)
            drawWrappedText(storyText, 16, 1, 0);
        else
            drawWrappedText(introText, 16, 1, 0);
        yOffset -= 2;
        if(i == 1)
        {
            if(yOffset < -320 - ((storyText.length() / charsPerLine + 1) * lineHeight))
                game.changeScreen(1, 2);
        } else
        if(yOffset < -320 - ((introText.length() / charsPerLine + 1) * lineHeight))
            game.introFlag = 0;
    }

    /**
     * Sets listEnd to the last index that fits on the page, clamped to the list. For example, 20
     * lines with listStart 18 give listEnd 19. An empty list gives -1, so nothing is drawn.
     */
    private void computeVisibleRange(String lines[])
    {
        if(listStart + visibleLines > lines.length - 1)
            listEnd = lines.length - 1;
        else
            listEnd = (listStart + visibleLines) - 1;
    }

    public final void scrollListDown(String lines[])
    {
        // Pages by visibleLines only while more lines follow. With 20 lines, listStart goes 0, 9,
        // 18 and stops.
        if(lines.length > visibleLines && listStart + visibleLines < lines.length)
            listStart += visibleLines;
    }

    public final void scrollListUp()
    {
        listStart -= visibleLines;
        if(listStart < 0)
            listStart = 0;
    }

    public final void resetListScroll()
    {
        listStart = 0;
    }

    /**
     * Cuts each string into fixed slices of charsPerLine characters for 232 px. Strings wrap
     * independently, and an empty string adds no row. For example, 30 characters at 14 per row
     * give rows of 14, 14 and 2.
     */
    public final String[] wrapLines(String lines[])
    {
        charsPerLine = 232 / charWidth;
        Vector vector = new Vector();
        for(int i = 0; i < lines.length; i++)
        {
            for(charIndex = 0; charIndex < lines[i].length();)
            {
                String s;
                if(charIndex + charsPerLine <= lines[i].length())
                    s = lines[i].substring(charIndex, charIndex + charsPerLine);
                else
                    s = lines[i].substring(charIndex, lines[i].length());
                vector.addElement(s);
                charIndex += charsPerLine;
            }

        }

        String wrapped[] = new String[vector.size()];
        for(int j = 0; j < wrapped.length; j++)
            wrapped[j] = (String)vector.elementAt(j);

        return wrapped;
    }

    public final void drawList(String lines[])
    {
        graphics.setColor(0x5a1217);
        computeVisibleRange(lines);
        // On screen 6, two specific heading strings are centred; every other row is left-aligned
        // at x 6.
        for(int i = listStart; i <= listEnd; i++)
            if(game.screen == 6 && (lines[i].equals("\u5e94\u7528\u8bf4\u660e") || lines[i].equals("\u64cd\u4f5c\u8bf4\u660e")))
                graphics.drawString(lines[i], 120, 40 + (i - listStart) * (lineHeight + 2), 17);
            else
                graphics.drawString(lines[i], 6, 40 + (i - listStart) * (lineHeight + 2), 0);

        // A down arrow shows that more rows follow, and an up arrow (transform 1) shows that rows
        // precede the page.
        if(listEnd < lines.length - 1)
            drawImageRegion(game.arrowImage, 115, 292, 0, 0, 0, 0);
        if(listStart > 0)
            drawImageRegion(game.arrowImage, 115, 35, 0, 1, 0, 0);
    }

    public final void drawPause()
    {
        fillScreen(0);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6682\u505c", 120, 160, 33);
        graphics.drawString("\u8fd4\u56de", 240, 318, 40);
    }

    public final void exitGame()
    {
        midlet.destroy();
    }

    /**
     * Offsets are subtracted from the centre point (120, 168) with a bottom-centre anchor, so a
     * positive dy moves text up and a positive dx moves it left.
     */
    private void drawCenteredText(int color, String s, int dx, int dy)
    {
        graphics.setColor(color);
        graphics.drawString(s, 120 - dx, 168 - dy, 33);
    }

    public final void drawTextAt(int color, String s, int x, int y, int anchor)
    {
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    public final String[] getStrings(int i)
    {
        return dataLoader.loadStrings(i, 0);
    }

    /**
     * Mode 0 opens the address in an application property, and any other mode opens a fixed
     * address; the application then closes. If the request throws, the trace is printed and the
     * application keeps running.
     */
    public final void openPortal(int i)
    {
        try
        {
            if(i == 0)
                midlet.platformRequest(midlet.getAppProperty("QQGameUrl"));
            else
                midlet.platformRequest("http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile");
            midlet.destroyApp(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void openUrlByIndex(int i)
    {
        try
        {
            // The property name is built from the index, so index 2 reads "Tj2Url".
            midlet.platformRequest(midlet.getAppProperty((new StringBuffer()).append("Tj").append(i).append("Url").toString()));
            midlet.destroyApp(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void drawScoreScreen()
    {
        fillScreen(0);
        graphics.setColor(0xffff00);
        // counters[1] chooses the page. Values 0 to 3 are menu pages with arrows, 5 to 7 are status
        // messages, and 4 or anything above 7 is the number entry form.
        if(counters[1] < 4)
        {
            graphics.drawString(scorePageTitles[counters[1]], 120, 6, 17);
            // Left and right arrows sit just outside a title about six characters wide, using
            // transforms 5 and 6.
            drawImageRegion(game.arrowImage, (120 - charWidth * 3) - 6, 10, 24, 5, 0, 0);
            drawImageRegion(game.arrowImage, 120 + charWidth * 3 + 6, 10, 0, 6, 0, 0);
        } else
        if(counters[1] == 5)
            graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d...", 120, 160, 33);
        else
        if(counters[1] == 6)
        {
            graphics.drawString("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25", 120, 160, 33);
            graphics.drawString("\u8fd4\u56de", 240, 320, 40);
        } else
        if(counters[1] == 7)
        {
            graphics.setColor(0xffff00);
            graphics.drawString("\u79ef\u5206\u4e0a\u4f20\u6210\u529f", 120, 130, 33);
            graphics.drawString("\u4f60\u53ef\u4ee5\u5230PK\u53f0", 120, 160, 33);
            graphics.drawString("\u67e5\u770b\u83b7\u5f97\u6e38\u620f\u79ef\u5206", 120, 190, 33);
            graphics.drawString("\u8fd4\u56de", 240, 320, 40);
        } else
        {
            graphics.drawString("\u8bf7\u8f93\u5165\u4f60\u7684QQ\u53f7\uff1a", 10, 80, 0);
            graphics.drawString("\u514d\u8d39\u4e0a\u4f20", 0, 320, 36);
            graphics.drawString("\u8fd4\u56de", 240, 320, 40);
            fillRect(0xffffff, 10, 100, 220, 24);
            // The entered text is drawn in black over the white field only when some input exists.
            if(null != game.qqInput)
            {
                graphics.setColor(0);
                graphics.drawString(game.qqInput, 12, 104, 0);
            }
            drawTextAt(0xffffff, "*\u952e\u9000\u683c\u952e", 10, 130, 0);
        }
        graphics.setColor(0xffff00);
        // Page 0 lists the five score values from GameState, with a single left soft-key label.
        if(counters[1] == 0)
        {
            graphics.drawString((new StringBuffer()).append("\u5173\u5361\u5206\u6570\uff1a     ").append(game.levelScore).append("\u5206").toString(), 10, 40, 0);
            graphics.drawString((new StringBuffer()).append("\u89d2\u8272\u5206\u6570\uff1a     ").append(game.roleScore).append("\u5206").toString(), 10, 70, 0);
            graphics.drawString((new StringBuffer()).append("\u6b66\u5668\u6700\u9ad8\u5206\uff1a   ").append(game.weaponScore).append("\u5206").toString(), 10, 100, 0);
            graphics.drawString((new StringBuffer()).append("\u7d2f\u8ba1\u6700\u9ad8\u5206\uff1a   ").append(game.totalScore).append("\u5206").toString(), 10, 130, 0);
            graphics.drawString((new StringBuffer()).append("QQ\u6e38\u620f\u79ef\u5206\uff1a   ").append(game.qqScore).append("\u5206").toString(), 10, 160, 0);
            graphics.drawString("\u4e0b\u4e00\u6b65", 0, 320, 36);
        } else
        if(counters[1] <= 3)
        {
            // Pages 1 to 3 map to promoTexts 0 to 2. counters[42] is reused as the page index.
            counters[42] = counters[1] - 1;
            // Uses the same listStart and listEnd as drawList, so scrollListDown and scrollListUp
            // page these texts too.
            computeVisibleRange(game.menu.promoTexts[counters[42]]);
            for(int i = listStart; i <= listEnd; i++)
                graphics.drawString(game.menu.promoTexts[counters[42]][i], 6, 40 + (i - listStart) * (lineHeight + 2), 0);

            if(listEnd < game.menu.promoTexts[counters[42]].length - 1)
                drawImageRegion(game.arrowImage, 115, 292, 0, 0, 0, 0);
            if(listStart > 0)
                drawImageRegion(game.arrowImage, 115, 35, 0, 1, 0, 0);
            if(counters[1] == 1)
                graphics.drawString("\u514d\u8d39\u4e0a\u4f20", 0, 320, 36);
            else
            if(counters[1] == 2)
                graphics.drawString("\u767b\u9646", 0, 320, 36);
            graphics.drawString("\u8fd4\u56de", 240, 320, 40);
        }
    }

    /**
     * Draws picture images[page] and its adTexts lines. Unless mode is 1, three indicator icons
     * follow at x 62, 104 and 146, with images[page + 6] marking the current page and images[l +
     * 3] the others, plus a barWidth-wide bar and side arrows that shift 2 px every two frames.
     */
    public final void drawMenuPage(Image images[], int page, int barWidth)
    {
        fillScreen(0);
        drawImageAt(images[page], 120, 85, 33, 0, 0);
        for(int k = 0; k < game.menu.adTexts[page].length; k++)
            drawTextAt(0xffffff, game.menu.adTexts[page][k], 120, (120 + k * (lineHeight + 1)) - 30, 17);

        if(game.mode != 1)
        {
            for(int l = 0; l < 3; l++)
                if(l == page)
                    drawImageAt(images[page + 6], 62 + l * 42, 210, 0, 0, 0);
                else
                    drawImageAt(images[l + 3], 62 + l * 42, 210, 0, 0, 0);

            fillRect(0xdf0024, 67, 252, barWidth, 4);
            drawImageAt(images[13], 120, 250, 17, 0, 0);
            blinkTimer++;
            if(blinkTimer % 4 < 2)
            {
                drawImageRegion(images[9], 10, 210, 0, 0, 0, 0);
                drawImageRegion(images[9], 230, 210, 24, 3, 0, 0);
            } else
            {
                drawImageRegion(images[9], 12, 210, 0, 0, 0, 0);
                drawImageRegion(images[9], 228, 210, 24, 3, 0, 0);
            }
        }
        // The same marquee rule as drawScrollingTip, but with its own scrollX, which resetScroll
        // returns to 0.
        if(scrollX > -tipText.length() * charWidth - 240)
            scrollX -= 3;
        else
            scrollX = 0;
        drawTextAt(0xff0000, tipText, 240 + scrollX, 270, 0);
        graphics.setColor(0xffffff);
        // Mode 1 changes only the right soft-key label.
        if(game.mode != 1)
        {
            graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 0, 320, 36);
            graphics.drawString("\u8fd4\u56de\u83dc\u5355", 240, 320, 40);
        } else
        {
            graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 0, 320, 36);
            graphics.drawString("\u9000\u51fa", 240, 320, 40);
        }
    }

    public final void resetScroll()
    {
        scrollX = 0;
    }

    private int charWidth;
    private int lineHeight;
    /**
     * Rows per list page, used by both paging and computeVisibleRange.
     */
    private int visibleLines = 9;
    private int lineCount;
    GameState game;
    private GameMIDlet midlet;
    private Font font;
    private boolean exitRequested;
    private long frameStart;
    private long frameEnd;
    private int charsPerLine;
    private int charIndex;
    /**
     * Vertical base for wrapped text, changed by drawCredits, drawLevelBanner and setScrollOffset.
     */
    private int yOffset;
    private int listStart;
    private int listEnd;
    /**
     * Character offset of the first row shown in the current dialog entry.
     */
    private int textOffset;
    private Graphics graphics;
    private int counters[];
    private Player player;
    private VolumeControl volumeControl;
    private int volume;
    private boolean musicPlaying;
    private String levelTips[];
    private String storyText;
    private String introText;
    private byte musicTracks[];
    /**
     * 0 lets the run loop start music; hideNotify sets 1 to keep it stopped until showNotify.
     */
    private int musicState;
    public static int savedValue;
    private DataLoader dataLoader;
    private String scorePageTitles[];
    private long pauseTime;
    /**
     * Counts frames for the blinking icons in drawMap and drawMenuPage.
     */
    private int blinkTimer;
    private String tipText;
    private int scrollX;

}
