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

    // keys, as GameCanvas.keyPressed and keyReleased leave them
    boolean anyKeyDown;
    boolean actionPending;
    int lastKey;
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
    int gold;
    int progress;
    int hpPerLevel = 20;
    int attackPerLevel = 2;
    int powerPerLevel = 1;
    int[] skillLevels = new int[3];
    int[] skillIncrements = {20, 2, 1};
    int[] upgradeLevels = {1, 1, 1, 1, 1};
    int[][][] upgradeStats;
    int[][] inventory = new int[29][2];
    int[] itemCooldowns = new int[8];
    int[][] itemFlags = new int[1][33];
    int pendingItem;
    boolean needsRestore;
    boolean reviveRequested;
    boolean buyingRevive;
    boolean returnToVillage;
    int nextFlag;
    int resumeX;
    int playerX;
    int playerY;
    int savedY;
    int levelScore;
    int roleScore;
    int weaponScore;
    int totalScore;
    int qqScore;
    String[] enemyNames;
    int[][] shopSlots;
    int[][] bagSlots;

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
    int autoPlay;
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

    // stage tables
    byte[] stageTypes;
    byte[] bodyCounts;
    byte[] frontCounts;
    byte[][] characterSlots;
    byte[] enemyTypes;
    byte[] enemyOffsets;
    short[] typeScores;
    byte[] typeDrops;
    byte[] typeAnims;
    byte[] levelMusic;

    // text resources
    String[][][] textData = new String[27][][];
    String[][][] extraNpcImages = new String[8][][];
    String[][] textSui;
    String[][] textSui1;
    String[][] jianClick;
    String[] jianZ;
    String[][] jianA;
    String[][] jianAttack;
    String[][][] clickImages = new String[27][][];
    String[][][] attackImages = new String[27][][];
    String[][][] isAttackImages = new String[27][][];
    String[][][] extraClickImages = new String[8][][];
    String[] attributeTexts;
    String[] helpTexts;
    String[] itemNameList;

    // images
    Image[][] images;
    Image[] overlayImages = new Image[8];
    Image[] taskImages = new Image[27];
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
        canvas.setStateArray(this.counters);
        // music stays off until the player answers the prompt
        canvas.setVolume(0);
        this.map = new GameMap(this);
        this.quests = new QuestLog();
        this.saveData = new SaveData();
        this.sound = new SoundPlayer(canvas);
        for (int i = 0; i < this.inventory.length; i++)
        {
            this.inventory[i][0] = i;
        }

        this.loadImages();
        this.menu = new MenuController(this);
        this.smsState = new SmsController(this);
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
        return (this.random.nextInt() >>> 1) % bound;
    }

    // ------------------------------------------------------------------ keys

    /**
     * Maps a raw key code to the bit MenuController.keyCode and Widget.navigate use: 1 up, 2 down,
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
     * code stays in lastKey while the key is held.
     */
    private int takeKey()
    {
        if (!this.actionPending)
        {
            return 0;
        }

        this.actionPending = false;
        return keyBit(this.lastKey);
    }

    /**
     * Hands a key to a panel screen: soft keys become LSOFT/RSOFT commands, arrows move the
     * panel's selection and fire sends the selected entry's command.
     */
    private void panelKey(Widget panel, int bit)
    {
        if (bit == 32)
        {
            this.menu.handleCommand("LSOFT");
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
            this.screen = 4 + entry;
            this.menu.loadPanel("help.uid");
            this.menu.clearTextBox();
            this.listLines = this.canvas.wrapLines(entry == 2 ? this.menu.helpLines : this.menu.creditLines);
            this.canvas.resetListScroll();
            break;
        case 4:
            this.screen = 9;
            this.counters[1] = 0;
            this.canvas.resetScroll();
            break;
        case 5:
            this.screen = 10;
            this.counters[1] = 0;
            this.canvas.resetListScroll();
            break;
        default:
            this.canvas.requestExit();
        }
    }

    private void newGame()
    {
        this.introFlag = 1;
        this.canvas.setScrollOffset(0);
        this.screen = 4;
    }

    public final void update()
    {
        int bit = this.takeKey();
        this.menu.keyCode = bit;
        this.menu.updateAnimation();
        this.menu.updateTransition();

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
                this.menu.updateVolumeBar();
            }
            else
            {
                this.panelKey(this.menu.currentPanel, bit);
            }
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
                this.screen = this.lastScreen;
            }
            break;
        case 29:
            this.panelKey(this.menu.smsPanel, bit);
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
            this.canvas.drawMenuPage(this.adImages, this.counters[1], 0);
            break;
        case 10:
            this.canvas.drawScoreScreen();
            break;
        case 777:
            this.canvas.drawPause();
            break;
        case 6:
        case 7:
            this.canvas.fillScreen(0xe8cd79);
            this.paintPanel(g, this.menu.currentPanel);
            this.canvas.drawList(this.listLines);
            break;
        case 29:
            this.canvas.fillScreen(0);
            this.paintPanel(g, this.menu.smsPanel);
            break;
        default:
            this.canvas.fillScreen(0);
            this.paintPanel(g, this.menu.currentPanel);
        }

        this.canvas.drawDialog(this.dialogStyle);
        if (null != this.dialogOptions)
        {
            this.canvas.drawOptionList(this.dialogOptions, this.animOffset, this.animSpeed);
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
            this.canvas.drawTextAt(color, MENU_ENTRIES[i], 120, 70 + i * 28, 17);
        }

        this.canvas.drawTextAt(0xffffff, "确定", 0, 320, 36);
    }

    // ------------------------------------------------------------------ stage hooks

    public final void selectTile(int tile)
    {
        this.tileX = 0;
        this.tileY = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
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

    public final void buyStone()
    {
    }

    public final void applyPurchase()
    {
    }

    public final void applyUpgrade()
    {
    }

    // ------------------------------------------------------------------ SMS

    public final void closeSms()
    {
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
