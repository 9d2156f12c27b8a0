import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's state. GameCanvas calls update() once a frame and draw() from paint(); the screen
 * number in screen picks what both do. counters is the one int[74] of frame counters that
 * GameCanvas, MenuController, GameMap and SmsController share (index 0 is the loading step).
 */
public final class GameState
{
    // main-menu entries, in the order they are drawn
    private static final String[] MENU_ENTRIES = {"开始游戏", "声音设置", "游戏帮助", "关于游戏", "更多游戏", "QQ积分", "退出游戏"};
    // {stage, levelTips entry} of the boss stages whose boss a tip is about (their main enemy in
    // updateStageInfo): the robber, the king of Wu, the giant, 霸下
    private static final byte[][] STAGE_TIPS = {{6, 0}, {12, 1}, {24, 2}, {18, 4}};

    GameCanvas canvas;
    MenuController menu;
    SmsController smsState;
    GameMap map;
    QuestLog quests;
    SaveData saveData;
    SoundPlayer sound;
    private Random random;

    int screen;
    int lastScreen;
    int[] counters;
    int[] mapCounters = new int[8];
    boolean visible = true;
    private int menuCursor;
    private String[] listLines;
    private String[] listSource;

    // keys, as GameCanvas.keyPressed and keyReleased leave them
    boolean anyKeyDown;
    boolean actionPending;
    int lastKey;
    private int takenKey;
    // the raw code of the key taken this frame, for keys with no bit (the digits of the QQ form)
    private int pressedKey;
    int previousKey;
    boolean secondKeyActive;
    boolean inputBlocked;
    boolean inputAllowed;
    boolean jumping;
    boolean jumpLocked;
    boolean jumpReleased;

    // dialogs and option boxes
    boolean dialogVisible;
    String dialogText;
    int dialogButtons;
    int dialogStyle;
    int buyAmount;
    boolean transitionActive;
    boolean transitionRunning;
    int mode;
    int animOffset;
    int animSpeed;
    String[] dialogOptions;
    String[][] dialogPages;
    String[] messages = new String[3];
    int messageIndex;
    int menuType;
    int menuIndex;
    boolean menuOpen;
    int introFlag;
    int soundMode;
    int featureLocked;
    String qqInput;
    String smsCode;

    // the player
    int level = 1;
    int exp;
    int expBase = 100;
    int expStep = 50;
    int hp = 100;
    int maxHp = 100;
    int sp = 100;
    int maxSp = 100;
    int attack = 10;
    // the purse a new player starts with, for the village shops
    int gold = 5000;
    int currentWeapon;
    int hpPerLevel = 20;
    int attackPerLevel = 2;
    int powerPerLevel = 1;
    int[] skillLevels = new int[3];
    int[] skillIncrements = {20, 2, 1};
    int[] upgradeLevels = {1, 1, 1, 1, 1};
    // [weapon][row][level - 1]: rows 0, 1 and 4 the stats shown, 3 the price / 10 of reaching
    // the level, 5 to 7 the 锡块, 青铁 and 精铜 it takes
    int[][][] upgradeStats = makeUpgradeStats();
    int[][] inventory = new int[29][2];
    int[] itemCooldowns = new int[8];
    int[][] itemFlags = new int[1][33];
    int pendingItem;
    boolean needsRestore;
    boolean reviveRequested;
    boolean buyingRevive;
    boolean returnToVillage;
    int releaseStageFirst;
    int resumeX;
    int playerX;
    int playerY;
    int savedY;
    int levelScore;
    int roleScore;
    int weaponScore;
    int totalScore;
    int qqScore;
    // the names drawSpeakerName shows over a talk: the village people as characterNames lists
    // them, 剑灵神君, and the player (6, drawn at the left)
    String[] speakerNames = {"勾践", "商人", "西施", "欧冶子", "剑灵仙子", "剑灵神君", "眉间尺"};
    // who says each line of a village person's talk ([person][line]); taskTalkSpeakers when the
    // talk leads to the task screen (menuType 2)
    int[][] talkSpeakers = {{0, 6}, {1}, {2, 6}, {3, 6}, {4, 6}};
    /**
     * This is the same array as talkSpeakers, not a copy: a change to either one shows in both.
     */
    int[][] taskTalkSpeakers = this.talkSpeakers;

    // the stage
    int stageIndex;
    int hardMode;
    int stageState;
    int stageFlag;
    int stageCounter;
    int clearedStages;
    int nextScene;
    int sceneId;
    int sceneMode;
    int tileSize = 16;
    int mapWidthTiles;
    int mapHeightTiles;
    int mapHeightPx;
    int screenHeight = 240;
    int scrollX;
    int scrollY;
    int renderScrollY;
    int scrollBudget;
    int cameraOffset;
    boolean cameraLock;
    boolean followPlayer;
    boolean cameraShaking;
    boolean paused;
    int[] playerPos;
    int playerStartY;
    int[] shakeOffsets = {3, -3, 2, -2, 1, -1};
    short[][][] objectTables = new short[3][][];
    short[][][] tileFlags;
    short[][] enemies;
    int[][] objects;
    int[][] events;
    int[][] itemLists;
    short[] spriteWidths;
    short[] spriteHeights;
    int eventTimer;
    int fadeCounter;
    int shakeCounter;
    int pendingSound;
    int nextEvent;
    int waveCount;
    int targetIndex;
    int lockedIndex;
    int selectedIndex;
    int transitionCounter;
    int menuTimer;
    int tipScroll;
    int[] timers = new int[8];
    Object[] effects = new Object[8];
    Object tileCache;
    short[][] stageLinks;
    int[] stageTimer;
    int[] stageExtras;
    int mapMode;
    int tileX;
    int tileY;
    int tileWidth;
    int tileHeight;
    short[][][] mapObjects;
    // the stage map: layout 0 and its tiles, {bianMap image, x, y, width, height}: four ground
    // tiles and the stage marker
    short[][][] mapLayouts;
    short[][][] mapTiles = {{{0, 0, 0, 60, 60}, {1, 0, 0, 60, 60}, {2, 0, 0, 60, 60}, {3, 0, 0, 60, 60}, {4, 0, 0, 16, 16}}};
    boolean showsStory;
    boolean canJump;
    boolean inBattle;
    boolean isBoss;
    boolean hasItem;
    boolean menuVisible;
    boolean bossDefeated;
    boolean doorOpen;
    boolean canSave = true;
    boolean soundOn;
    boolean tutorialDone;
    boolean rainOn;
    boolean windOn;
    boolean flashOn;
    boolean fogOn;
    boolean lightsOn;
    boolean musicOn;
    boolean pauseRequested;
    boolean freezeEnemies;
    boolean skipIntro;
    boolean hurtFlash;
    boolean ghostMode;
    boolean inShop;
    boolean isNight;

    // stage tables, by stage index 0..36: the stage type (its b/f image packs) is the chapter,
    // 6 from stage index 30 on; bodyCounts and frontCounts are the entries of those packs
    byte[] stageTypes = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6};
    byte[] bodyCounts = {30, 30, 30, 30, 30, 30};
    byte[] frontCounts = {4, 4, 4, 4, 4, 4};
    // the characters of each stage, whose images (characterImages[2 + id]) the loader reads: a
    // stage's enemy kind, or the village's people (characterNames indexes) in the order of its
    // events
    byte[][] characterSlots = {{6}, {8}, {5}, {5}, {6}, {15}, {2}, {0}, {1}, {1}, {0}, {14}, {3}, {7}, {3}, {4}, {4}, {16}, {11}, {9}, {9}, {10}, {11}, {17}, {3}, {12}, {13}, {12}, {13}, {18}, {}, {0, 1, 3, 2, 4}, {}, {}, {}, {}, {}};
    // by type of the maps' enemies (section 4) and objects (section 5): an enemy's type is its
    // kind, the enemyNames index that the stage map names; its experience is typeScores * 10,
    // typeHealth the damage it takes, typeHits the hp its touch costs and typeDrops the item it
    // leaves (-1 none)
    byte[] enemyTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    byte[] enemyOffsets = new byte[20];
    short[] typeScores = {8, 9, 7, 10, 11, 4, 3, 12, 2, 13, 15, 14, 17, 16, 60, 30, 80, 90, 100};
    short[] typeHealth = {120, 140, 100, 160, 180, 60, 40, 200, 30, 220, 260, 240, 300, 280, 600, 300, 900, 1200, 1500};
    byte[] typeHits = {12, 14, 10, 16, 18, 6, 5, 20, 4, 22, 26, 24, 30, 28, 40, 20, 45, 50, 60};
    byte[] typeDrops = {9, 22, 8, 11, 23, 7, 21, 20, 6, 19, 12, 13, 15, 14, 17, 26, 25, 24, -1};
    byte[] typeAnims = new byte[19];
    // the along-the-stage position whose reaching ends the stage: the end away from the start
    int stageEnd;
    // the music track (1..6) of each stage index 0..36: six stages a track; the village (31) has 1
    byte[] levelMusic = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 1, 6, 6, 6, 6, 6};

    // text resources
    String[][][] textData = new String[27][][];
    String[][][] extraNpcTexts = new String[8][][];
    String[][] textSui;
    String[][] textSui1;
    String[][] jianClick;
    String[] jianZ;
    String[][] jianA;
    String[][] jianAttack;
    String[][][] clickRects = new String[27][][];
    String[][][] attackRects = new String[27][][];
    String[][][] isAttackRects = new String[27][][];
    String[][][] extraClickRects = new String[8][][];
    String[] attributeTexts;
    String[] helpTexts;
    String[] itemNameList;

    // images
    Image[][] images;
    Image[] overlayImages = new Image[8];
    Image[] characterImages = new Image[27];
    Image[] qtImages;
    Image[] numberImages;
    Image[] itemImages;
    Image[] npcImages;
    Image[] bannerImages;
    Image[] headImages;
    Image[] adImages;
    Image[] listDetailImages;
    Image[] wzImages = new Image[14];
    Image[] jmImages = new Image[14];
    Image[] xueImages = new Image[14];
    Image[] number1Images = new Image[14];
    Image[] smallMapImages = new Image[14];
    Image[] icons = new Image[16];
    Image[] hudImages = new Image[13];
    Image[] digitImages = new Image[10];
    Image[] sprites = new Image[3];
    Image txImage;
    Image baoImage;
    Image teacherImage;
    Image jianImage;
    Image arrowImage;
    Image numberImage;
    Image levelImage6;
    Image levelImage7;
    Image loadingImage;
    Image logoImage;

    public GameState(GameCanvas canvas)
    {
        this.canvas = canvas;
        this.random = new Random();
        this.counters = new int[74];
        // The canvas and the state share this one array, so both see the same frame counters.
        canvas.setCounters(this.counters);
        // music stays off until the player answers the prompt
        canvas.setVolume(0);
        this.map = new GameMap(this);
        this.quests = new QuestLog();
        this.saveData = new SaveData();
        this.sound = new SoundPlayer(canvas);
        for (int i = 0; i < this.inventory.length; i++)
        {
            // Slot i holds item i: [i][0] is its id and [i][1] the count held.
            this.inventory[i][0] = i;
        }

        this.loadImages();
        this.menu = new MenuController(this);
        this.smsState = new SmsController(this);
        this.menu.gameMenuPanel = this.menu.uiLoader.loadWidget("/ui/menu.uid");
    }

    // the image groups that panels name through ImageResolver, and the HUD art
    private void loadImages()
    {
        this.map.loadImages(this.wzImages, "/wz");
        this.map.loadImages(this.jmImages, "/jm");
        this.map.loadImages(this.xueImages, "/xue");
        this.map.loadImages(this.number1Images, "/number1");
        this.map.loadImages(this.smallMapImages, "/smallMap");
        this.map.loadImages(this.icons, "/icon");
        this.map.loadImages(this.hudImages, "/hud");
        this.map.loadImages(this.digitImages, "/digit");
        this.map.loadImages(this.sprites, "/sprite");
        this.itemImages = new Image[32];
        this.map.loadImages(this.itemImages, "/daoju");
        this.arrowImage = GameMap.loadImage("/arrow");
        this.numberImage = GameMap.loadImage("/numbg");
        this.levelImage6 = GameMap.loadImage("/level6");
        this.levelImage7 = GameMap.loadImage("/level7");
        this.loadingImage = GameMap.loadImage("/loading");
        this.logoImage = GameMap.loadImage("/logo");
    }

    public final int randomInt(int bound)
    {
        // The unsigned shift clears the sign bit, so the result is in 0..bound - 1. bound must be
        // positive.
        return (this.random.nextInt() >>> 1) % bound;
    }

    // ------------------------------------------------------------------ keys

    /**
     * Maps a raw key code to the bit MenuController.keyBit and Widget.navigate use: 1 up, 2 down,
     * 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key.
     */
    static int keyBit(int key)
    {
        switch (key)
        {
        case -1:
        case 50:
            return 1;
        case -2:
        case 56:
            return 2;
        case -3:
        case 52:
            return 4;
        case -4:
        case 54:
            return 8;
        case -5:
        case 53:
            return 16;
        case -6:
            return 32;
        case -7:
            return 64;
        }

        return 0;
    }

    /**
     * Gives each key press once: the bit of the key pressed since the last frame, or 0. The raw
     * code stays in lastKey while the key is held; in play (13) actionPending stays set too, so
     * that GameCanvas can track a second key held with the first.
     */
    private int takeKey()
    {
        this.pressedKey = 0;
        // When no key is held or the press is already used, forget the taken key so that the next
        // press of the same key counts.
        if (!this.actionPending || this.lastKey == 0)
        {
            this.takenKey = 0;
            return 0;
        }

        // The key already given is still held. In play, where actionPending stays set, this check
        // stops a held key from repeating.
        if (this.lastKey == this.takenKey)
        {
            return 0;
        }

        this.takenKey = this.lastKey;
        this.pressedKey = this.lastKey;
        if (this.screen != 13)
        {
            // Outside play, the press is used up here, so the next frame reaches the reset branch
            // above.
            this.actionPending = false;
        }

        return keyBit(this.lastKey);
    }

    /**
     * Hands a key to a panel screen: soft keys become LSOFT/RSOFT commands, arrows move the
     * panel's selection and fire sends the selected entry's command. Only play (13) and the SMS
     * screen (29) act on LSOFT; elsewhere the left soft key is the panels' 确定, as fire.
     */
    private void panelKey(Widget panel, int bit)
    {
        if (bit == 32 && (this.screen == 13 || this.screen == 29))
        {
            this.menu.handleCommand("LSOFT");
        }
        else if (bit == 32)
        {
            // Handled as fire, so that the left soft key confirms the selected entry.
            this.panelKey(panel, 16);
        }
        else if (bit == 64)
        {
            this.menu.handleCommand("RSOFT");
        }
        else if (null != panel && bit != 0)
        {
            if (bit == 16)
            {
                int child = panel.findChildIndex(panel.selectedIndex);
                if (child >= 0)
                {
                    panel.children[child].onSelect();
                }
            }
            else
            {
                panel.navigate(bit);
                panel.updateSelection();
            }
        }
    }

    // ------------------------------------------------------------------ screens

    public final void changeScreen(int next, int from)
    {
        // leaving a stage frees what it loaded
        if (null != this.playerPos)
        {
            this.map.releaseResources();
        }

        this.menu.currentPanel = null;
        this.menu.smsPanel = null;
        this.menu.clearDialog();
        this.menu.stopAnimation();
        this.canvas.resetListScroll();
        this.canvas.setScrollOffset(0);
        // Each screen starts its step counters at 0. The stage map and the loader both do their
        // setup on counters[0] 0.
        this.counters[0] = 0;
        this.counters[1] = 0;
        this.menuOpen = false;
        this.screen = next;
    }

    public final void returnToState(int next)
    {
        this.screen = next;
        this.canvas.resetListScroll();
    }

    private void openMenuEntry(int entry)
    {
        switch (entry)
        {
        case 0:
            this.newGame();
            break;
        case 1:
            this.menu.volume = this.canvas.getVolume();
            this.screen = 5;
            this.menu.loadPanel("sound.uid");
            this.menu.updateVolumeBar();
            break;
        case 2:
        case 3:
            // Entry 2 opens help (screen 6) and entry 3 opens about (screen 7).
            this.screen = 4 + entry;
            this.menu.loadPanel("help.uid");
            this.menu.clearTextBox();
            this.canvas.resetListScroll();
            break;
        case 4:
            this.screen = 9;
            this.counters[1] = 0;
            this.counters[2] = 0;
            this.canvas.resetScroll();
            GameMap.loadPngSequence(0, 0, this.adImages = new Image[14], "/more");
            break;
        case 5:
            this.screen = 10;
            this.counters[1] = 0;
            this.canvas.resetListScroll();
            // The scores are computed on entry, so they reflect progress at the moment the screen
            // opens.
            this.computeScores();
            // drawScoreScreen pages through rows that fit the screen, as the help lines do
            for (int i = 0; i < this.menu.promoTexts.length; i++)
            {
                this.menu.promoTexts[i] = this.canvas.wrapLines(this.menu.promoTexts[i]);
            }
            break;
        default:
            this.canvas.requestExit();
        }
    }

    /** Wraps the lines of help (screen 6) or about (7) for drawList, again only when they change. */
    private void wrapListLines()
    {
        String[] source = this.screen == 6 ? this.menu.helpLines : this.menu.creditLines;
        // Compared by reference: a different array from MenuController is wrapped again, but edits
        // inside the same array are not.
        if (source != this.listSource)
        {
            this.listSource = source;
            this.listLines = this.canvas.wrapLines(source);
        }
    }

    /**
     * The scores of the QQ score screen, from what the player has reached: stages opened and
     * quests done, level and experience, the levels of the weapons. QQ score = total / 21.
     */
    private void computeScores()
    {
        int stages = 0;
        for (int i = 0; i < this.menu.unlockedFlags.length; i++)
        {
            stages += this.menu.unlockedFlags[i] == 1 ? 1 : 0;
        }

        int done = 0;
        for (int i = 0; i < this.quests.questData.length; i++)
        {
            done += this.quests.questData[i][1] == 3 ? 1 : 0;
        }

        int weapons = 0;
        for (int i = 0; i < this.upgradeLevels.length; i++)
        {
            weapons += this.upgradeLevels[i];
        }

        // Example: 3 stages and 1 quest, level 5 with 40 experience, weapon levels 1, 1, 1, 1, 2
        // give 4000 + 5040 + 6000 = 15040, and QQ score 716.
        this.levelScore = (stages + done) * 1000;
        this.roleScore = this.level * 1000 + this.exp;
        this.weaponScore = weapons * 1000;
        this.totalScore = this.levelScore + this.roleScore + this.weaponScore;
        this.qqScore = this.totalScore / 21;
    }

    private void newGame()
    {
        this.introFlag = 1;
        this.canvas.setScrollOffset(0);
        // Screen 4 plays the intro; update leaves it once drawCredits clears introFlag.
        this.screen = 4;
    }

    public final void update()
    {
        // The key is taken once per frame before any screen runs, so every screen sees the same
        // bit.
        int bit = this.takeKey();
        this.menu.keyBit = bit;
        this.menu.updateAnimation();
        this.menu.updateTransition();
        // SMS results reach SmsController.onResult here, on the game loop, not on the sender thread
        SmsConnection.deliverResults();

        switch (this.screen)
        {
        case 0:
            // the splash: 15 loading steps, then the logo until step 30
            this.counters[0]++;
            if (this.counters[0] >= 30)
            {
                this.counters[0] = 0;
                this.screen = 8;
            }
            break;
        case 8:
            if (bit == 32)
            {
                // The left soft key turns music on at full volume. The right soft key keeps the 0
                // set in the constructor.
                this.soundMode = 1;
                this.canvas.setVolume(100);
                this.screen = 1;
            }
            else if (bit == 64)
            {
                this.soundMode = 0;
                this.screen = 1;
            }
            break;
        case 1:
            if (bit == 1)
            {
                // Adding length - 1 instead of subtracting 1 keeps the cursor non-negative: from
                // entry 0, up goes to 6.
                this.menuCursor = (this.menuCursor + MENU_ENTRIES.length - 1) % MENU_ENTRIES.length;
            }
            else if (bit == 2)
            {
                this.menuCursor = (this.menuCursor + 1) % MENU_ENTRIES.length;
            }
            else if (bit == 16 || bit == 32)
            {
                this.openMenuEntry(this.menuCursor);
            }
            break;
        case 5:
            if (bit == 4 || bit == 8)
            {
                // Steps of 10, kept within 0..100 before the value reaches the canvas.
                this.menu.volume += bit == 4 ? -10 : 10;
                if (this.menu.volume < 0)
                {
                    this.menu.volume = 0;
                }
                else if (this.menu.volume > 100)
                {
                    this.menu.volume = 100;
                }

                this.canvas.setVolume(this.menu.volume);
            }
            else
            {
                this.panelKey(this.menu.currentPanel, bit);
            }

            // also when opened from the pause menu, which loads the panel only
            this.menu.updateVolumeBar();
            break;
        case 4:
            // drawCredits(0) clears introFlag once the intro has scrolled by: on to the stage map
            if (this.introFlag == 0)
            {
                this.changeScreen(25, 4);
                this.menu.loadPanel("map.uid");
            }
            break;
        case 9:
            this.updateMoreGames(bit);
            break;
        case 10:
            this.updateScoreScreen(bit, this.pressedKey);
            break;
        case 6:
        case 7:
            if (bit == 1)
            {
                this.canvas.scrollListUp();
            }
            else if (bit == 2)
            {
                this.canvas.scrollListDown(this.listLines);
            }
            else
            {
                this.panelKey(this.menu.currentPanel, bit);
            }
            break;
        case 777:
            if (bit == 64)
            {
                // The pause screen goes back to lastScreen on the right soft key only.
                this.screen = this.lastScreen;
            }
            break;
        case 28:
        case 30:
        case 31:
        case 32:
        case 33:
            this.updateShop(bit);
            break;
        case 27:
        case 38:
        case 39:
            this.updateUpgrade(bit, this.pressedKey);
            break;
        case 25:
            this.updateStageMap(bit);
            break;
        case 2:
            this.updateLoader();
            break;
        case 13:
            this.updatePlay(bit);
            break;
        case 26:
            // openGameMenu resets the selection only, so its highlight is set again here
            this.menu.gameMenuPanel.updateSelection();
            this.panelKey(this.menu.gameMenuPanel, bit);
            break;
        case 34:
        case 35:
        case 36:
        case 37:
            // Only the item list (34) scrolls with up and down. Screens 35 to 37 pass the arrows
            // to their panel.
            if (this.screen == 34 && (bit == 1 || bit == 2))
            {
                this.menu.scrollItemList(0);
            }
            else
            {
                this.panelKey(this.menu.currentPanel, bit);
            }

            this.menu.updateInfoPanel();
            break;
        case 29:
            // a message box closes on fire, as on the shop and upgrade screens
            if (this.transitionActive && bit == 16)
            {
                this.menu.stopAnimation();
            }
            else
            {
                this.panelKey(this.menu.smsPanel, bit);
            }
            // the coins of the sms3 panel, the weapon of the sms1 panel
            this.menu.refreshSmsGold();
            this.menu.updateSmsWeaponPanel();
            break;
        default:
            this.panelKey(this.menu.currentPanel, bit);
        }
    }

    public final void draw(Graphics g)
    {
        switch (this.screen)
        {
        case 0:
            this.canvas.drawLoading();
            break;
        case 8:
            this.canvas.drawMusicPrompt();
            break;
        case 1:
            this.drawMainMenu();
            break;
        case 4:
            this.canvas.drawCredits(0);
            break;
        case 3:
            this.canvas.drawCredits(1);
            break;
        case 9:
            this.canvas.drawMenuPage(this.adImages, this.counters[1], this.counters[2]);
            break;
        case 10:
            this.canvas.drawScoreScreen();
            break;
        case 777:
            this.canvas.drawPause();
            break;
        case 6:
        case 7:
            // help opened from the pause menu comes here with its lines not yet wrapped
            this.wrapListLines();
            this.canvas.fillScreen(0xe8cd79);
            this.paintPanel(g, this.menu.currentPanel);
            this.canvas.drawList(this.listLines);
            break;
        case 25:
            // the map is ready from the first update on the screen
            if (this.counters[0] != 0)
            {
                this.canvas.drawMap(this.images[2], this.mapLayouts, this.mapTiles);
                this.canvas.drawImageAt(this.arrowImage, this.menu.targetX, this.menu.targetY, 0, 0, 0);
            }

            this.paintPanel(g, this.menu.currentPanel);
            break;
        case 2:
            this.canvas.drawLevelNumber();
            this.paintPanel(g, this.menu.loadingPanel);
            break;
        case 13:
            this.drawPlay(g);
            break;
        case 26:
            this.canvas.fillScreen(0);
            this.paintPanel(g, this.menu.gameMenuPanel);
            break;
        case 29:
            this.canvas.fillScreen(0);
            this.paintPanel(g, this.menu.smsPanel);
            break;
        default:
            this.canvas.fillScreen(0);
            this.paintPanel(g, this.menu.currentPanel);
        }

        // Drawn after every screen, so a dialog and its options always sit on top.
        this.canvas.drawDialog(this.dialogStyle);
        if (null != this.dialogOptions)
        {
            this.canvas.drawOptionList(this.dialogOptions, this.animOffset, this.animSpeed);
        }
    }

    /**
     * More games (screen 9): counters[1] is the page of adTexts, counters[2] the bar under the
     * tabs, which fills again on each page.
     */
    private void updateMoreGames(int bit)
    {
        // the bar fills the 106 px frame (adImages[13]) under the tabs
        this.counters[2] = Math.min(106, this.counters[2] + 6);

        if (bit == 4 || bit == 8)
        {
            // Left adds 2 instead of subtracting 1, which keeps the page in 0..2: left from page 0
            // goes to page 2.
            this.counters[1] = (this.counters[1] + (bit == 4 ? 2 : 1)) % 3;
            this.counters[2] = 0;
        }
        else if (bit == 32)
        {
            this.canvas.openUrlByIndex(this.counters[1]);
        }
        else if (bit == 64)
        {
            this.returnToState(1);
        }
    }

    /**
     * QQ score (screen 10), page counters[1] as drawScoreScreen draws it: 0 to 3 the scores and
     * promoTexts, 4 the QQ number form, 5 sending, 6 failed, 7 done.
     */
    private void updateScoreScreen(int bit, int key)
    {
        int page = this.counters[1];
        if (page == 4 || page > 7)
        {
            // Raw codes are tested before bits, so 2, 4, 5, 6 and 8 type digits on the form
            // instead of moving. * (42) deletes the last digit.
            if (key >= 48 && key <= 57)
            {
                this.qqInput = new StringBuffer(this.qqInput).append((char) key).toString();
            }
            else if (key == 42 && this.qqInput.length() > 0)
            {
                this.qqInput = this.qqInput.substring(0, this.qqInput.length() - 1);
            }
            else if (bit == 32)
            {
                // The left soft key sends the form through SmsController command 5.
                this.smsState.dispatchCommand(5);
            }
            else if (bit == 64)
            {
                this.counters[1] = 1;
            }
        }
        else if (page == 6 || page == 7)
        {
            if (bit == 64)
            {
                this.counters[1] = 1;
            }
        }
        else if (page < 4)
        {
            if (bit == 4 || bit == 8)
            {
                // Left adds 3 (mod 4), which steps back without going negative.
                this.counters[1] = (page + (bit == 4 ? 3 : 1)) % 4;
                this.canvas.resetListScroll();
            }
            else if (bit == 1 && page > 0)
            {
                this.canvas.scrollListUp();
            }
            else if (bit == 2 && page > 0)
            {
                // Page p scrolls promoTexts[p - 1]. Page 0 has no list.
                this.canvas.scrollListDown(this.menu.promoTexts[page - 1]);
            }
            else if (bit == 32 && page == 0)
            {
                this.counters[1] = 1;
            }
            else if (bit == 32 && page == 1)
            {
                // The input is created on the first visit to the form, and later visits keep the
                // digits already typed.
                if (null == this.qqInput)
                {
                    this.qqInput = "";
                }

                this.counters[1] = 4;
            }
            else if (bit == 32 && page == 2)
            {
                this.canvas.openPortal(0);
            }
            else if (bit == 64)
            {
                this.returnToState(1);
            }
        }
    }

    private void paintPanel(Graphics g, Widget panel)
    {
        if (null != panel)
        {
            panel.paint(g, 0, 0);
        }
    }

    private void drawMainMenu()
    {
        this.canvas.fillScreen(0x290c4a);
        for (int i = 0; i < MENU_ENTRIES.length; i++)
        {
            int color = i == this.menuCursor ? 0xffff00 : 0xffffff;
            // Rows are 28 px apart, starting at y 70.
            this.canvas.drawTextAt(color, MENU_ENTRIES[i], 120, 70 + i * 28, 17);
        }

        this.canvas.drawTextAt(0xffffff, "确定", 0, 320, 36);
    }

    // ------------------------------------------------------------------ stages

    /**
     * The stage map (25). Its first frame (counters[0] 0) loads bianMap, builds the layout and
     * opens the stages quests.level has reached. The arrows move to the neighbour in stageGraph
     * column 1 to 4 (up, down, left, right), fire enters the stage through the loader and the
     * right soft key goes back to the main menu.
     */
    private void updateStageMap(int bit)
    {
        if (this.counters[0] == 0)
        {
            this.counters[0] = 1;
            // These are kept across visits, so bianMap loads only the first time.
            if (null == this.images)
            {
                this.images = new Image[3][];
            }

            if (null == this.images[2])
            {
                this.images[2] = new Image[30];
                this.map.loadImages(this.images[2], "/bianMap");
            }

            if (null == this.mapLayouts)
            {
                this.mapLayouts = new short[][][] {this.makeMapLayout()};
            }

            // mapMode 2 shows the chapter's picture (counters[1]) beside the tiles
            this.mapMode = 2;
            this.menu.updateUnlocks();
            this.menu.updateTaskText();
            // column 0 is the stage itself: this puts the cursor on the current stage
            this.showStage(0);
        }
        else if (bit == 1 || bit == 2 || bit == 4 || bit == 8)
        {
            // Turns the key bit into a stageGraph column: up 1, down 2, left 3, right 4.
            this.showStage(bit == 8 ? 4 : bit == 4 ? 3 : bit);
        }
        else if (bit == 16)
        {
            // past the first chapter the game must be activated first; the village is open
            if (this.menu.currentStage > 6 && this.menu.currentStage != 32 && this.smsState.counters[0] == 0)
            {
                this.smsState.dispatchCommand(0);
            }
            else
            {
                // The map numbers stages from 1, and stageIndex counts from 0.
                this.stageIndex = this.menu.currentStage - 1;
                this.screen = 2;
                // counters[0] 0 starts the loader at its first step.
                this.counters[0] = 0;
            }
        }
        else if (bit == 64)
        {
            this.changeScreen(1, 2);
        }
    }

    private void showStage(int column)
    {
        this.menu.moveStage(column);
        // Six stages make a chapter: stages 1 to 6 show picture 0, and stage 7 shows picture 1.
        this.counters[1] = (this.menu.currentStage - 1) / 6;
        this.menu.updateStageInfo();
    }

    // a 4 x 4 ground of 60-pixel tiles (layout y counts from -320, the top of the screen) and a
    // marker centred on each stage of stagePositions
    private short[][] makeMapLayout()
    {
        short[][] links = this.menu.stagePositions;
        short[][] layout = new short[16 + links.length][];
        for (int i = 0; i < 16; i++)
        {
            // The tile image is (row + column) % 4, so each row shifts the pattern by one. For
            // example, i 5 (row 1, column 1) gives image 2 at x 60, y -260.
            layout[i] = new short[] {(short) ((i / 4 + i) % 4), (short) (i % 4 * 60), (short) (i / 4 * 60 - 320)};
        }

        for (int i = 0; i < links.length; i++)
        {
            // The -8 centres the 16 px marker on the stage point. The extra -320 moves it into
            // layout y, which starts at the top of the screen.
            layout[16 + i] = new short[] {4, (short) (links[i][1] - 8), (short) (links[i][2] - 328)};
        }

        return layout;
    }

    /**
     * The stage loader (2): one loadResources step a frame on counters[0]. The map itself loads
     * at step 14, after the resources, since loadMap clears counters[1], the chapter that
     * drawLevelNumber shows meanwhile. Step 15 hands the stage on to nextScene.
     */
    private void updateLoader()
    {
        int step = this.counters[0];
        // enterStage leaves a stage for the village with releaseStageFirst 1: the stage is freed
        // first
        if (step == 0 && this.releaseStageFirst == 1)
        {
            this.releaseStageFirst = 0;
            this.map.releaseResources();
        }

        this.map.loadResources();
        if (step == 14)
        {
            this.map.loadMap();
            // A start past the middle means the stage runs toward three tiles in. For example,
            // with 100 tiles of 16, a start of 1000 gives an end of 48. updateFight tells the
            // direction by comparing against this value.
            this.stageEnd = this.playerPos[2] > this.mapWidthTiles * this.tileSize / 2 ? this.tileSize * 3 : this.mapWidthTiles * this.tileSize;
        }

        if (step == 15)
        {
            // Step 15 does not advance counters[0]. The screen changes before the next frame.
            this.screen = this.nextScene;
        }
        else
        {
            this.counters[0]++;
        }

        this.menu.updateLoading();
    }

    /**
     * Play (13): the village's talks first, then the soft keys (pause, the in-stage menu) and the
     * keys of the help text, 4 and 6 along the stage (a roll while 8 crouches), 2 a jump, 1 and 3
     * both; a second key held with the first counts too. Then the fight. The camera follows.
     */
    private void updatePlay(int bit)
    {
        if (!this.updateVillage(bit))
        {
            // With no panel given, only the soft keys act here: the pause and the in-stage menu.
            this.panelKey(null, bit);
            // A soft key may have left play, and then the stage takes no keys or fight this frame.
            if (this.screen == 13)
            {
                this.steerPlayer(this.lastKey);
                if (this.secondKeyActive)
                {
                    this.steerPlayer(this.previousKey);
                }

                this.updateJump();
                this.updateFight(bit);
            }
        }

        if (this.screen == 13)
        {
            this.map.updateCamera(1);
            this.menu.updateStatusPanel();
        }
    }

    // The map is rotated against the screen: playerPos[2] runs along the stage (with scrollX,
    // down the screen), playerPos[1] across it (with scrollY), away from the ground at x 0.
    private void steerPlayer(int key)
    {
        // Rolling while crouched covers 16 px a frame instead of 8.
        int step = this.crouching() ? 16 : 8;
        if (key == 52 || key == -3 || key == 49)
        {
            // Kept between three tiles in and the map's width. Keys 1 and 3 also move along, as
            // jumps to the side.
            this.playerPos[2] = Math.max(this.tileSize * 3, this.playerPos[2] - step);
        }
        else if (key == 54 || key == -4 || key == 51)
        {
            this.playerPos[2] = Math.min(this.mapWidthTiles * this.tileSize, this.playerPos[2] + step);
        }

        // A jump starts only from the ground. jumping stays set until landing, so holding the key
        // does not restart it.
        if (!this.jumping && (key == 50 || key == -1 || key == 49 || key == 51))
        {
            this.jumping = true;
            this.jumpReleased = false;
        }
    }

    // 8 (or down) held, alone or under a second key
    private boolean crouching()
    {
        return this.lastKey == 56 || this.lastKey == -2 || this.secondKeyActive && (this.previousKey == 56 || this.previousKey == -2);
    }

    // a jump rises while its key is held (keyReleased sets jumpReleased), four tiles at most, and
    // falls back to the start height
    private void updateJump()
    {
        if (!this.jumping)
        {
            return;
        }

        // Rises 8 px a frame to at most four tiles (64 px with 16 px tiles) above the start. It
        // then falls 8 px a frame and snaps to the start height.
        if (!this.jumpReleased && this.playerPos[1] < this.playerStartY + (this.tileSize << 2))
        {
            this.playerPos[1] += 8;
        }
        else
        {
            this.jumpReleased = true;
            this.playerPos[1] -= 8;
            if (this.playerPos[1] <= this.playerStartY)
            {
                this.playerPos[1] = this.playerStartY;
                this.jumping = false;
            }
        }
    }

    /**
     * Play: the stage's layers, the player (its image, characterImages[0], by its bottom-left corner,
     * as drawObjects places objects), the status bars, the messages and the stage's tip.
     */
    private void drawPlay(Graphics g)
    {
        this.canvas.fillScreen(0);
        this.map.drawObjects(0);
        // the village's people (its events), each by the image of its character
        for (int n = 0; this.stageIndex == 31 && null != this.events && n < this.events.length && n < this.characterSlots[this.stageIndex].length; n++)
        {
            if (this.events[n][15] == 1)
            {
                this.canvas.drawImageAt(this.characterImages[2 + this.characterSlots[this.stageIndex][n]], this.events[n][1], this.events[n][2], 36, -this.scrollY, -this.scrollX);
            }
        }

        // the enemies standing, by the image of their kind, and the drops lying
        for (int n = 0; null != this.enemies && n < this.enemies.length; n++)
        {
            // [9] above 0 marks a standing enemy. Beaten ones are neither drawn nor fought.
            if (this.enemies[n][9] > 0)
            {
                this.canvas.drawImageAt(this.characterImages[2 + this.enemies[n][3]], this.enemies[n][1], this.enemies[n][2], 36, -this.scrollY, -this.scrollX);
            }
        }

        for (int n = 0; null != this.itemLists && n < this.itemLists.length; n++)
        {
            int[] drop = this.itemLists[n];
            // A drop is on the ground while [3] is 1. A taken slot is null.
            if (null != drop && drop[3] == 1)
            {
                this.canvas.drawImageAt(this.itemImages[drop[0]], drop[1], drop[2], 36, -this.scrollY, -this.scrollX);
            }
        }

        Image player = this.characterImages[0];
        if (this.crouching() && null != player)
        {
            // crouched: the half of the figure nearest the ground
            this.canvas.drawImageClip(player, 0, 0, player.getWidth() / 2, player.getHeight(), this.playerPos[1], this.playerPos[2] - player.getHeight(), 0, 0, -this.scrollY, -this.scrollX);
        }
        else
        {
            this.canvas.drawImageAt(player, this.playerPos[1], this.playerPos[2], 36, -this.scrollY, -this.scrollX);
        }

        this.map.drawObjects(1);
        this.map.drawDecorations();
        this.paintPanel(g, this.menu.statusPanel);
        this.paintPanel(g, this.menu.playPanel);
        for (int i = 0; null != this.menu.numberSlots && i < this.menu.numberSlots.length; i++)
        {
            short[] slot = this.menu.numberSlots[i];
            if (null != slot)
            {
                this.menu.drawNumber(slot[0], 0, slot[1], slot[2], 0, i);
            }
        }

        this.menu.drawHighlights();
        for (int i = 0; i < STAGE_TIPS.length; i++)
        {
            // STAGE_TIPS holds 1-based stage numbers, while stageIndex counts from 0.
            if (STAGE_TIPS[i][0] == this.stageIndex + 1)
            {
                this.canvas.drawScrollingTip(STAGE_TIPS[i][1], 0);
            }
        }

        this.drawTalk();
    }

    // ------------------------------------------------------------------ the fight

    /**
     * 5 strikes the first enemy in reach, 7 (the weapon's skill, for 20 sp) every enemy near, 9
     * turns to the next weapon. Enemies of types 0 to 3 beat back and forth from the start of
     * their patrol ([8]: along the stage for 0 and 1, across it for 2 and 3) at their speed [6];
     * a touch costs hp, at most one every 20 frames (timers[0]). [10] counts the damage taken,
     * [9] 0 is beaten. Drops are picked up by walking over them, the damage numbers rise for 12
     * frames, and the stage ends at its far end once no enemy stands.
     */
    private void updateFight(int bit)
    {
        // Key 7, the skill, reaches twice as far and strikes every enemy in reach. Fire stops at
        // the first enemy hit.
        int reach = this.pressedKey == 55 ? 96 : 48;
        // With under 20 sp, key 7 does nothing at all, not even a weapon change.
        if (bit == 16 || this.pressedKey == 55 && this.sp >= 20)
        {
            if (this.pressedKey == 55)
            {
                this.sp -= 20;
            }

            for (int n = 0; null != this.enemies && n < this.enemies.length; n++)
            {
                if (this.enemies[n][9] > 0 && Math.abs(this.enemies[n][2] - this.playerPos[2]) <= reach && Math.abs(this.enemies[n][1] - this.playerPos[1]) < 40)
                {
                    // Damage is base attack plus weapon row 0 at its level. For example, attack 10
                    // and weapon 0 at level 1 give 10 + 10 = 20.
                    this.strike(n, this.attack + this.upgradeStats[this.currentWeapon][0][this.upgradeLevels[this.currentWeapon] - 1]);
                    if (bit == 16)
                    {
                        break;
                    }
                }
            }
        }
        else if (this.pressedKey == 57)
        {
            this.nextWeapon();
        }

        boolean standing = false;
        // The cooldown runs down before contacts are checked, so at most one touch lands every 20
        // frames.
        if (this.timers[0] > 0)
        {
            this.timers[0]--;
        }

        for (int n = 0; null != this.enemies && n < this.enemies.length; n++)
        {
            short[] enemy = this.enemies[n];
            if (enemy[9] <= 0)
            {
                continue;
            }

            standing = true;
            if (enemy[0] <= 3)
            {
                // [7] runs from 0 to 95 around a patrol. The offset climbs to 47 and comes back
                // down: [7] 60 gives 36.
                enemy[7] = (short) ((enemy[7] + enemy[6]) % 96);
                int offset = enemy[7] < 48 ? enemy[7] : 96 - enemy[7];
                // Types 0 and 1 move along the stage (index 2), back from [8]. Types 2 and 3 move
                // across it (index 1), away from [8].
                enemy[enemy[0] <= 1 ? 2 : 1] = (short) (enemy[0] <= 1 ? enemy[8] - offset : enemy[8] + offset);
            }

            if (this.timers[0] == 0 && Math.abs(enemy[2] - this.playerPos[2]) < 24 && Math.abs(enemy[1] - this.playerPos[1]) < 32)
            {
                // hp stops at 0, and updateVillage acts on that on the next frame.
                this.hp = Math.max(0, this.hp - this.typeHits[enemy[0]]);
                this.timers[0] = 20;
            }
        }

        for (int n = 0; null != this.itemLists && n < this.itemLists.length; n++)
        {
            int[] drop = this.itemLists[n];
            if (null != drop && drop[3] == 1 && Math.abs(drop[2] - this.playerPos[2]) < 24 && Math.abs(drop[1] - this.playerPos[1]) < 40)
            {
                // The slot is emptied before pickUp, so the drop is taken once and the slot can
                // hold a new drop.
                this.itemLists[n] = null;
                this.pickUp(drop[0]);
            }
        }

        for (int i = 0; null != this.menu.numberSlots && i < this.menu.numberSlots.length; i++)
        {
            short[] slot = this.menu.numberSlots[i];
            // A damage number lives 12 frames, rising 2 px a frame, and then its slot frees.
            if (null != slot && ++slot[3] > 12)
            {
                this.menu.numberSlots[i] = null;
            }
            else if (null != slot)
            {
                slot[1] += 2;
            }
        }

        // Kind -1 counts no step, but the check for a finished quest still runs, which is what
        // completes the life and weapon quests.
        this.advanceQuest(-1, 0);
        // When stageEnd is three tiles, the stage runs toward 0 and ends at or below it. Otherwise
        // it ends at or above stageEnd.
        if (!standing && (this.stageEnd == this.tileSize * 3 ? this.playerPos[2] <= this.stageEnd : this.playerPos[2] >= this.stageEnd))
        {
            // The village (31) does not count as a cleared stage.
            if (this.stageIndex != 31)
            {
                this.clearedStages++;
            }

            this.changeScreen(25, 13);
            this.menu.loadPanel("map.uid");
        }
    }

    /**
     * A blow of the given damage, doubled when critical: the chance is the 暴击率 of the 状态
     * screen. The damage rises over the enemy. A beaten enemy gives its experience, leaves its
     * drop where it stood and counts for a quest of its kind.
     */
    final void strike(int n, int damage)
    {
        short[] enemy = this.enemies[n];
        // The chance in percent is weapon row 4 at its level plus skillLevels[2] times
        // powerPerLevel. For example, weapon 0 at level 1 with no skill gives 2%.
        boolean critical = this.randomInt(100) < this.upgradeStats[this.currentWeapon][4][this.upgradeLevels[this.currentWeapon] - 1] + this.skillLevels[2] * this.powerPerLevel;
        if (critical)
        {
            damage <<= 1;
        }

        enemy[10] += damage;
        // The number appears 40 px across and 24 px along from the enemy, and style 1 marks a
        // critical.
        this.menu.addSlot(damage, enemy[1] + 40, enemy[2] - 24, critical ? 1 : 0);
        if (enemy[10] >= this.typeHealth[enemy[0]])
        {
            enemy[9] = 0;
            this.gainExp(this.typeScores[enemy[0]] * 10);
            // A type with drop -1 leaves nothing. When every slot is taken, the drop is lost.
            for (int i = 0; this.typeDrops[enemy[0]] >= 0 && null != this.itemLists && i < this.itemLists.length; i++)
            {
                if (null == this.itemLists[i])
                {
                    this.itemLists[i] = new int[] {this.typeDrops[enemy[0]], enemy[1], enemy[2], 1, 0, 0, 0, 0};
                    break;
                }
            }

            // Kind 27 carries the enemy's kind ([3]), for quests that ask for one kind of enemy.
            this.advanceQuest(27, enemy[3]);
        }
    }

    /** Experience, with its 获得经验 message in the ring of three, then the levels it makes. */
    final void gainExp(int amount)
    {
        // From level 99 on, experience stops growing, but the message still shows.
        if (this.level < 99)
        {
            this.exp += amount;
        }

        this.messages[this.messageIndex] = "获得经验" + amount;
        // The ring holds three messages, so the fourth overwrites the first.
        this.messageIndex = (this.messageIndex + 1) % 3;
        this.levelUp();
    }

    /** Each full bar of the status panel, expBase + (level - 1) * expStep, is a level, to 99. */
    final void levelUp()
    {
        // This loops, so one large gain can give several levels. For example, level 1 with 260
        // experience reaches level 3 with 10 left (100, then 150).
        while (this.level < 99 && this.exp >= this.expBase + (this.level - 1) * this.expStep)
        {
            this.exp -= this.expBase + (this.level - 1) * this.expStep;
            this.level++;
        }
    }

    /** An item into the bag, to 99; the temple key (28) counts for its quest kind 29. */
    final void pickUp(int item)
    {
        // The count stops at 99, but the quest step is counted even at that cap.
        if (this.inventory[item][1] < 99)
        {
            this.inventory[item][1]++;
        }

        // Items 0 to 26 are their own quest kind, item 27 counts for no kind, and item 28 counts
        // for kind 29.
        this.advanceQuest(item < 27 ? item : item == 28 ? 29 : -1, 0);
    }

    // ------------------------------------------------------------------ quests

    // the inventory slot of each materialNames entry of questRewards (经验 and 金钱 are none)
    private static final byte[] MATERIAL_ITEMS = {-1, -1, 0, 1, 26, 2, 3};

    /**
     * A step of the current quest when it is of this kind (for 27, of this enemy): its progress
     * counts to questTargets, and then the quest is done (questData[q][1] 3). The life (30) and
     * weapon (31) quests are done once 生命 is at level 2 (skillLevels[0] 1) and 龙渊 (weapon 1)
     * at level 2, whatever the kind given.
     */
    final void advanceQuest(int kind, int enemy)
    {
        int q = this.quests.currentQuest;
        // Nothing counts when there is no quest, the quest is a talk quest ([6] -1), or it is
        // already done.
        if (q == -1 || this.quests.questData[q][6] == -1 || this.quests.questData[q][1] == 3)
        {
            return;
        }

        int wanted = this.quests.questData[q][7];
        int row = this.quests.questData[q][8];
        // Kind 27 counts only for the enemy named in the quest's questTargets row. Kinds above 29
        // never count steps.
        if (wanted == kind && wanted <= 29 && (kind != 27 || this.quests.questTargets[27][row][2] == enemy))
        {
            this.quests.questProgress[kind]++;
            this.menu.updateTaskText();
        }

        // This runs on every call, whether or not the kind matched, so a quest completes as soon
        // as its condition holds.
        if (wanted == 30 ? this.skillLevels[0] >= 1 : wanted == 31 ? this.upgradeLevels[1] >= 2 : this.quests.questProgress[wanted] >= this.quests.questTargets[wanted][row][1])
        {
            this.quests.questData[q][1] = 3;
            this.menu.updateTaskText();
        }
    }

    /**
     * Hands the current quest in: its rewards are paid, the story moves on (quests.level, which
     * opens the stages, by 2) and the next quest starts from nothing; after the last, none.
     */
    final void handInQuest()
    {
        int q = this.quests.currentQuest;
        int[] rewards = this.quests.questRewards[q];
        // Rewards are read from index 1 in pairs of type and amount: 0 is experience, 1 is gold,
        // and any other type is a material. An odd last entry is skipped.
        for (int i = 1; i + 1 < rewards.length; i += 2)
        {
            if (rewards[i] == 0)
            {
                this.gainExp(rewards[i + 1]);
            }
            else if (rewards[i] == 1)
            {
                this.gold += rewards[i + 1];
            }
            else
            {
                // Materials stop at 99, as in pickUp.
                this.inventory[MATERIAL_ITEMS[rewards[i]]][1] = Math.min(99, this.inventory[MATERIAL_ITEMS[rewards[i]]][1] + rewards[i + 1]);
            }
        }

        this.quests.questData[q][1] = 3;
        this.quests.questsDone++;
        this.quests.level += 2;
        // After the last quest, currentQuest is -1, and updateVillage then ends the story.
        this.quests.currentQuest = q + 1 < this.quests.questData.length ? q + 1 : -1;
        // The next quest's progress restarts at 0 only when its kind has a counter.
        if (this.quests.currentQuest != -1 && this.quests.questData[q + 1][7] >= 0 && this.quests.questData[q + 1][7] < this.quests.questProgress.length)
        {
            this.quests.questProgress[this.quests.questData[q + 1][7]] = 0;
        }

        this.menu.updateTaskText();
    }

    // ------------------------------------------------------------------ stage hooks

    // the source rectangle of a stage-map tile, for drawMap
    public final void selectTile(int tile)
    {
        this.tileX = this.mapTiles[0][tile][1];
        this.tileY = this.mapTiles[0][tile][2];
        this.tileWidth = this.mapTiles[0][tile][3];
        this.tileHeight = this.mapTiles[0][tile][4];
    }

    public final void changeScene(int sceneMode)
    {
        this.sceneMode = sceneMode;
    }

    public final void startEvent(int event, int step)
    {
        this.nextEvent = event;
        this.eventTimer = step;
    }

    public final void spawnLayer(int first, int layer)
    {
    }

    public final void clearEffects()
    {
        for (int i = 0; i < this.effects.length; i++)
        {
            this.effects[i] = null;
        }
    }

    // ------------------------------------------------------------------ village

    private static int[][][] makeUpgradeStats()
    {
        // Row 2 is never set and stays 0.
        int[][][] stats = new int[5][8][10];
        for (int weapon = 0; weapon < 5; weapon++)
        {
            for (int level = 0; level < 10; level++)
            {
                // Example: weapon 1 at level index 2 gives row 0 = 10 + 10 + 2 * 4 = 28, row 3 =
                // 20 * 2 * 2 = 80 (a price of 800), and row 4 = 2 + 1 + 2 = 5. Level index 0 costs
                // nothing.
                stats[weapon][0][level] = 10 + weapon * 10 + level * (3 + weapon);
                stats[weapon][1][level] = 5 + weapon * 2 + level;
                stats[weapon][3][level] = 20 * (weapon + 1) * level;
                stats[weapon][4][level] = 2 + weapon + level;
                stats[weapon][5][level] = 2 * level + weapon;
                stats[weapon][6][level] = level * (weapon + 1) / 2;
                stats[weapon][7][level] = level * weapon / 3;
            }
        }

        return stats;
    }

    /**
     * Play (screen 13) before the stage's own keys; true when it took them. A revive is asked
     * when hp is gone; a dialog takes the soft keys; a talk pages its text (fire or down, up
     * back) and, at the merchant's last line, opens his options (up/down, fire picks, right soft
     * none); in the village, fire next to one of its people starts a talk. The n-th event of the
     * map is the person characterSlots[stage][n], whose text is page 0 of textData[2 + person].
     */
    final boolean updateVillage(int bit)
    {
        if (this.returnToVillage)
        {
            this.returnToVillage = false;
            // Going back to the village refills hp and sp, then runs the loader for stage 31.
            this.hp = this.maxHp;
            this.sp = this.maxSp;
            this.changeScreen(2, 13);
            this.stageIndex = 31;
            return true;
        }

        if (this.needsRestore)
        {
            this.needsRestore = false;
            this.hp = this.maxHp;
            this.sp = this.maxSp;
        }

        // Checked only while no dialog is up, so the revive question is shown once.
        if (this.hp <= 0 && !this.dialogVisible)
        {
            // the revive SMS says the revive items are used up: with one left it is offered
            if (this.inventory[26][1] > 0)
            {
                this.reviveRequested = true;
                this.menu.showDialog("使用重生符？", 0, 0);
            }
            else
            {
                // With no revive item, the revive SMS takes over and play takes no keys this
                // frame.
                this.smsState.dispatchCommand(2);
                return true;
            }
        }

        if (this.dialogVisible)
        {
            if (bit == 32 || bit == 64)
            {
                // Only the soft keys answer a dialog. Every other key is swallowed.
                this.panelKey(null, bit);
            }

            return true;
        }

        if (this.transitionRunning)
        {
            if (this.transitionActive && this.mode == 5)
            {
                if (bit == 1 || bit == 2)
                {
                    // Up adds 4 (mod 5), which moves back through the five options.
                    this.menuIndex = (this.menuIndex + (bit == 1 ? 4 : 1)) % 5;
                    this.showMerchantOptions();
                }
                else if (bit == 16 || bit == 64)
                {
                    if (bit == 64)
                    {
                        // The right soft key leaves with menuIndex -1, meaning no option was
                        // chosen.
                        this.menuIndex = -1;
                    }

                    this.menu.stopAnimation();
                    // A non-zero counters[44] stops the paging branch below from taking keys.
                    this.counters[44] = 1;
                }
            }
            else if (this.counters[41] == 6 && this.counters[44] == 0)
            {
                if (bit == 16 || bit == 2)
                {
                    this.canvas.scrollTextForward(0);
                    // Only the merchant (person 1), in a talk that does not lead to the task
                    // screen, opens his options after his last line.
                    if (this.counters[44] != 0 && this.counters[42] == 1 && this.menuType == 0)
                    {
                        this.counters[44] = 0;
                        this.menuIndex = 0;
                        this.showMerchantOptions();
                        this.menu.setMode(5);
                    }
                }
                else if (bit == 1)
                {
                    this.canvas.scrollTextBack(0);
                }
            }

            return true;
        }

        if (this.stageIndex == 31 && bit == 16 && null != this.events)
        {
            for (int n = 0; n < this.events.length; n++)
            {
                int person = this.characterSlots[this.stageIndex][n];
                // A person can be talked to when [15] and [4] are both 1, within 40 px across and
                // 48 px along.
                if (this.events[n][15] == 1 && this.events[n][4] == 1 && Math.abs(this.events[n][1] - this.playerPos[1]) < 40 && Math.abs(this.events[n][2] - this.playerPos[2]) < 48)
                {
                    // There is one page slot per person, and only the speaker's slot is filled.
                    this.dialogPages = new String[this.talkSpeakers.length][];
                    this.dialogPages[person] = this.textData[2 + person][0];
                    this.counters[42] = person;
                    this.counters[43] = 0;
                    this.counters[44] = 0;
                    this.menuIndex = -1;
                    // the giver of the current quest takes it in (a talk quest at once, another
                    // once done) and shows the next on the task screen after the talk; the last
                    // ends the story with the closing crawl
                    int quest = this.quests.currentQuest;
                    this.menuType = quest != -1 && this.quests.questData[quest][4] == person ? 2 : 0;
                    if (this.menuType == 2 && (this.quests.questData[quest][6] == -1 || this.quests.questData[quest][1] == 3))
                    {
                        this.handInQuest();
                        if (this.quests.currentQuest == -1)
                        {
                            this.changeScreen(3, 13);
                            return true;
                        }
                    }

                    this.transitionRunning = true;
                    return true;
                }
            }
        }

        return false;
    }

    private void showMerchantOptions()
    {
        String[] options = {"回复 花费1000铜币", "商店", "修炼", "铁匠铺", "交换五彩石"};
        this.dialogOptions = new String[6];
        this.dialogOptions[0] = this.speakerNames[1];
        for (int i = 0; i < options.length; i++)
        {
            // Row 0 is the merchant's name. The arrow marks menuIndex, and -1 marks none.
            this.dialogOptions[i + 1] = (i == this.menuIndex ? "→" : "  ") + options[i];
        }
    }

    /** The talk banner over play, with the speaker's name. */
    final void drawTalk()
    {
        if (this.transitionRunning)
        {
            this.canvas.drawLevelBanner(0);
            this.menu.drawSpeakerName(0);
        }
    }

    /**
     * Shops: 28 and 32 pick a shop, 30 buys items and 33 materials through the 数量 dialog
     * (arrows set the amount, fire or left soft buys, right soft cancels), 31 sells the selected
     * row for a tenth of its price. A message box closes on fire; left soft is the panels' 确定.
     */
    private void updateShop(int bit)
    {
        if (this.transitionActive && bit == 16)
        {
            this.menu.stopAnimation();
        }
        else if (this.dialogVisible)
        {
            if ((bit == 1 || bit == 8) && this.buyAmount < 99 - this.inventory[this.menu.selectedItem][1])
            {
                this.buyAmount++;
            }
            else if ((bit == 2 || bit == 4) && this.buyAmount > 1)
            {
                this.buyAmount--;
            }
            else if (bit == 16 || bit == 32)
            {
                this.menu.clearDialog();
                int cost = this.menu.priceTable[0][this.menu.itemSlot] * this.buyAmount;
                if (this.gold < cost)
                {
                    // When gold is short, the coin SMS (command 3) opens instead, and nothing is
                    // bought.
                    this.smsState.dispatchCommand(3);
                }
                else
                {
                    this.gold -= cost;
                    this.inventory[this.menu.selectedItem][1] += this.buyAmount;
                }
            }
            else if (bit == 64)
            {
                this.menu.clearDialog();
            }
        }
        else if (this.screen == 31 && (bit == 1 || bit == 2))
        {
            this.menu.scrollItemList(0);
        }
        else if (this.screen == 31 && (bit == 16 || bit == 32))
        {
            this.sellItem(this.menu.selectedItem);
        }
        else
        {
            this.panelKey(this.menu.currentPanel, bit);
        }

        this.menu.updateItemShop();
    }

    private void sellItem(int item)
    {
        if (this.inventory[item][1] > 0)
        {
            this.inventory[item][1]--;
            // The player gets a tenth of the row 1 price, rounded down: a price of 95 gives 9.
            this.gold += this.menu.priceTable[1][item] / 10;
            if (this.inventory[item][1] == 0)
            {
                // When the last one is sold, the list is rebuilt and scrolled back to its top.
                this.menu.updateList();
                this.counters[1] = 0;
                this.menu.scrollOffset = 0;
            }
        }
    }

    /**
     * Weapon (27, 38) and skill (39) upgrades: MenuController.handleKey takes each key pressed
     * (left soft as fire), a right soft key it leaves goes back, and the panel is filled again.
     */
    private void updateUpgrade(int bit, int key)
    {
        if (this.transitionActive && bit == 16)
        {
            this.menu.stopAnimation();
        }
        else if (key != 0)
        {
            // The left soft key reaches handleKey as fire.
            this.menu.keyBit = bit == 32 ? 16 : bit;
            this.menu.handleKey();
            // A keyBit still at 64 after handleKey means the right soft key was not used, so it
            // goes back.
            if (this.menu.keyBit == 64)
            {
                this.menu.handleCommand("RSOFT");
            }
        }

        if (this.screen == 27 || this.screen == 38 || this.screen == 39)
        {
            this.menu.updateWeaponPanel();
        }
    }

    /** Merchant option 1: his shop of items (screen 28). */
    public final void openShop()
    {
        this.screen = 28;
        this.menu.loadPanel("buysell.uid");
    }

    /** Keys 6, 9 and right on screen 27: the next weapon. */
    public final void nextWeapon()
    {
        // Wraps over the five weapons, from 4 back to 0.
        this.currentWeapon = (this.currentWeapon + 1) % this.upgradeLevels.length;
    }

    /** Keys 4 and left on screen 27: the previous weapon. */
    public final void previousWeapon()
    {
        // Adding length - 1 keeps the index non-negative: from weapon 0 it goes to 4.
        this.currentWeapon = (this.currentWeapon + this.upgradeLevels.length - 1) % this.upgradeLevels.length;
    }

    // ------------------------------------------------------------------ SMS

    public final void closeSms()
    {
        // Returns to the screen SmsController recorded before the SMS screen opened.
        this.screen = this.smsState.lastState;
        this.menu.smsPanel = null;
    }

    public final String createSmsCode()
    {
        // The QQ score, then the total score, each as 8 digits with leading zeros: 16 digits.
        StringBuffer code = new StringBuffer(16);
        int[] values = {this.qqScore, this.totalScore};
        for (int i = 0; i < values.length; i++)
        {
            // Negative scores count as 0, and longer values keep their last 8 digits. For example,
            // 716 and 15040 give 0000071600015040.
            String digits = Integer.toString(Math.max(0, values[i]) % 100000000);
            for (int j = digits.length(); j < 8; j++)
            {
                code.append('0');
            }

            code.append(digits);
        }

        return code.toString();
    }
}
