/*
 * MenuController builds and refreshes the menu screens that sit over one shared GameState. It
 * loads widget panels through UiLoader and fills their labels each frame from game state: vital
 * bars, shop lists, weapon and attribute upgrade costs, quest goals and SMS prompts. Soft-key and
 * panel commands go to a handler chosen by gameState.screen. Dialog, transition and talk-banner
 * timing live in gameState.counters (slots 41 to 46 and 69); updateAnimation and updateTransition
 * advance them, and stopAnimation and clearDialog reset them. Upgrade confirmation needs
 * upgradeCost computed first, and the list screens need updateList to rebuild ownedItems before
 * drawItemList or scrollItemList read it.
 */
import java.util.Vector;


public final class MenuController {
    /**
     * Shared game state that every method reads and writes; it is assigned once, in the
     * constructor.
     */
    GameState gameState;
    /**
     * Rows of gameState.inventory whose count (column 1) is above zero, in inventory order; each
     * element is the int[] row {item id, count} itself, added by reference. Rebuilt by updateList
     * and read by drawItemList and scrollItemList.
     */
    Vector ownedItems;
    /**
     * Key flag tested in handleKey against 4, 8, 16 and 64; it is set to 0 after a dialog is
     * dismissed or an SMS offer is dispatched, so the same value is not matched again.
     */
    int keyBit;
    /**
     * Index of the first ownedItems row in the five-row list window; scrollItemList keeps the
     * cursor row (counters[1]) within scrollOffset to scrollOffset + 4.
     */
    int scrollOffset;
    /**
     * Exclusive end of the visible list rows, set by drawItemList to the smaller of
     * ownedItems.size() and scrollOffset + 5.
     */
    int visibleEnd;
    /**
     * Inventory row chosen for a purchase through itemIndexMap, or the item id under the cursor in
     * the sell list.
     */
    int selectedItem;
    /**
     * Attribute category on the attribute upgrade screen (39), 0 to 2 with wrap-around in
     * handleKey; it indexes materialNeeds, attributeNames, skillLevels and skillIncrements, and
     * category c consumes material from inventory row c + 2.
     */
    private int selectedCategory;
    /**
     * Material count per category (row) for each level (column), read at column skillLevels + 1.
     * Example: category 1 at level 3 needs materialNeeds[1][4] = 25 of inventory row 3.
     */
    private short[][] materialNeeds = new short[][]{{9, 19, 29, 39, 49, 59, 69, 79, 89, 99}, {5, 10, 15, 20, 25, 30, 35, 40, 45, 50}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
    /**
     * Maps an item shop slot (0 to 5, from handleItemShopCommand) to an inventory row: slot 2 buys
     * row 26 and slots 3 to 5 rows 2 to 4, in the same order as the prices in priceTable[0].
     */
    private byte[] itemIndexMap = new byte[]{0, 1, 26, 2, 3, 4};
    /**
     * Labels for the three attribute categories, in selectedCategory order.
     */
    private String[] attributeNames = new String[]{"生命", "攻击力", "暴击率"};
    /**
     * Item names indexed by item id, which is also the inventory row index; quest goals, both
     * lists and the attribute screen read them.
     */
    String[] itemNames = new String[]{"补血药", "补气药", "锡块", "青铁", "精铜", "铜币", "鲜艳鸡毛", "麻布", "牛筋弓弦", "吴国兵牌", "皮革", "镇魂石", "坚硬甲壳", "金珍珠", "控剑符纸", "玄铁护腕", "七日草", "吴国军旗", "蓝蘑菇", "珊瑚", "宝莲烛台", "红晶石", "蓝晶石", "绿晶石", "黄晶石", "紫晶石", "重生符", "宝箱", "神殿钥匙"};
    /**
     * Enemy names, indexed by stageMainEnemies entries and by column 2 of a quest target row.
     */
    private String[] enemyNames = new String[]{"吴剑兵", "吴戟兵", "吴弓兵", "鬼火", "鬼剑兵", "胖山贼", "瘦山贼", "盗墓贼", "野鸡", "虾兵", "蟹将", "蚌精", "力士", "道士", "吴王", "强盗薛雄", "神兽霸下", "巨人武陟", "剑灵神君"};
    private byte[] stageMainEnemies= new byte[]{6, 8, 5, 5, 6, 15, 2, 0, 1, 1, 0, 14, 3, 7, 3, 4, 4, 16, 11, 9, 9, 10, 11, 17, 3, 12, 13, 12, 13, 18, 1, -1};
    /**
     * One description per weapon, indexed by gameState.currentWeapon.
     */
    private String[] weaponDescriptions = new String[]{"干将、莫邪双剑，由铸剑师干将所造，一雄一雌。", "欧冶子所铸的利剑。技能“升龙出渊”，可将敌人打至浮空。", "改造的雌雄双剑。技能“逆转乾坤”，可弹回敌人的远程攻击。", "龙渊剑与凤仙剑组合。技能“双龙出渊”，可将敌人打至浮空。", "夏朝大禹王的佩剑。技能“禹王憾地”，极高攻击力。"};
    /**
     * Names indexed by questData column 4, the character a quest points to.
     */
    private String[] characterNames = new String[]{"勾践", "商人", "西施", "欧冶子", "剑灵仙子"};
    /**
     * Reward kind names, indexed by the type codes in questRewards.
     */
    private String[] materialNames = new String[]{"经验", "金钱", "补血药", "补气药", "重生符", "锡块", "青铁"};
    /**
     * One name per chapter of six stages; updateStageInfo picks the chapter from currentStage / 6.
     */
    private String[] stageNames = new String[]{"关卡1", "关卡2", "关卡3", "关卡4", "关卡5"};
    /**
     * Price label for each of the five visible rows of the sell list.
     */
    private String[] priceLabelIds = new String[]{"label43", "label45", "label47", "label49", "label51"};
    /**
     * Icon label per visible row; row 0 serves the item list (item.uid) and row 1 the sell list
     * (sell.uid), and both hold the same label ids.
     */
    private String[][] listSlotIds = new String[][]{{"label37", "label38", "label39", "label40", "label41"}, {"label37", "label38", "label39", "label40", "label41"}};
    /**
     * Name label per visible row, laid out like listSlotIds; the item list also shows the count
     * there.
     */
    private String[][] listDetailIds = new String[][]{{"label42", "label44", "label46", "label48", "label50"}, {"label42", "label44", "label46", "label48", "label50"}};
    /**
     * Cursor marker label per visible row; only the row equal to counters[1] receives the marker
     * image.
     */
    private String[][] listMarkerIds = new String[][]{{"label27", "label28", "label29", "label30", "label31"}, {"label27", "label28", "label29", "label30", "label31"}};
    /**
     * Label numbers for the three weapon stats: row 0 for the current level, row 1 for the next
     * level.
     */
    private byte[][] attributeLabelIds = new byte[][]{{21, 22, 23}, {26, 27, 28}};
    /**
     * Row 0 holds the buy price per shop slot, and its entries 3 to 5 double as the gold charged
     * per missing unit of the materials in inventory rows 2 to 4. Row 1, indexed by item id, is
     * the sell value; item id 6, for example, is listed at 60 / 10 = 6.
     */
    short[][] priceTable;
    public String[] helpLines;
    public String[] creditLines;
    public String[][] promoTexts;
    public String[][] adTexts;
    /**
     * Six strings for the task page (37), built by loadTaskInfo: [0] the goal with progress, [1]
     * the character name, [2] to [4] the rewards, [5] the quest's text line.
     */
    private String[] taskTexts;
    /**
     * Rows of the quest text file that holds the current quest, one row per quest in its group of
     * ten.
     */
    private String[][] taskDialogs;
    /**
     * Item descriptions read from /rwjx/daoju.txt, indexed by item id with the text in column 0;
     * loaded on demand and set to null again when the shop or game menu is left.
     */
    private String[][] itemDescriptions;
    /**
     * Main enemy line built by updateStageInfo.
     */
    private String statusText;
    /**
     * Base attack plus the current weapon's attack at its level, shown on the status page (35).
     */
    private int attackPower;
    /**
     * Item shop slot picked by the last command, or -1 when the command was not a purchase.
     */
    int itemSlot;
    /**
     * Sound level copied from the canvas when the sound screen opens; updateVolumeBar shows it.
     */
    int volume;
    /**
     * Screen that opened the sell list or task page; it decides where RSOFT returns.
     */
    int previousScreen;
    /**
     * Gold charged for missing materials, shared by the attribute upgrade (screen 39) and the
     * weapon upgrade (screen 38). It has to be recomputed after the selection or level changes,
     * before the confirm key reads it.
     */
    private int upgradeCost;
    /**
     * Confirmation text on the upgrade screens, rebuilt together with upgradeCost.
     */
    private String upgradeMessage;
    public UiLoader uiLoader;
    /**
     * Panel of the current menu screen; loadPanel replaces it, and several handlers set it to null
     * when returning to play.
     */
    public Widget currentPanel;
    /**
     * Vital and potion panel, refreshed by updateStatusPanel whenever it is non-null.
     */
    public Widget statusPanel;
    /**
     * Loading screen panel, loaded in the constructor and refreshed by updateLoading.
     */
    public Widget loadingPanel;
    /**
     * Game menu panel whose selection openGameMenu resets.
     */
    public Widget gameMenuPanel;
    /**
     * Panel of the SMS screen (29), loaded through loadSmsPanel and dropped on leaving it.
     */
    public Widget smsPanel;
    /**
     * drawHighlights draws the message lines only while this is non-null.
     */
    public Widget playPanel;
    short[][] stagePositions;
    /**
     * One flag per stage number, at index stage - 1; a flag of 1 lets moveStage put the cursor on
     * that stage.
     */
    byte[] unlockedFlags;
    /**
     * Stage under the map cursor: 1 to 30, or 32.
     */
    int currentStage;
    /**
     * Rows of {flag index, quest level}: once quests.level reaches the level, updateUnlocks sets
     * unlockedFlags[flag index]. Example: level 6 opens flags 0, 1 and 2, so stages 1 to 3.
     */
    private byte[][] unlockThresholds;
    short[][] stageGraph;
    /**
     * Cursor target on the map, set by moveStage from stagePositions.
     */
    int targetX;
    int targetY;
    /**
     * Up to 12 rows of five shorts filled by addSlot: [0] value, [1] x, [2] y, and [4] a flag that
     * makes drawNumber add a background image.
     */
    short[][] numberSlots;

    /**
     * Fills the text and layout tables and keeps gameState. It creates the UiLoader for a 240 by
     * 320 screen with an ImageResolver given this controller, then loads the loading panel so
     * updateLoading has a panel from the first load on.
     */
    public MenuController(GameState gameState) {
        // Row 0 has six buy prices; row 1 has one sell value per item id, 29 entries, matching
        // itemNames.
        this.priceTable = new short[][]{{400, 700, 9999, 100, 400, 2000}, {200, 350, 200, 800, 2000, 1, 60, 120, 160, 220, 260, 320, 400, 360, 420, 440, 40, 140, 140, 180, 360, 0, 0, 0, 0, 0, 9999, 0, 460}};
        this.helpLines = new String[]{"应用说明", "干将莫邪之子为父报仇，", "踏上修仙问道之路，", "手持神兵利刃，", "成就一代剑侠宗师！", "操作说明", "4、6键左右移动；", "5键攻击,", "2键向上跳跃；", "8键下蹲,", "1、3键向左右斜跳；", "下蹲时4、6键左右滚动；", "7键使用技能 9键切换武器"};
        this.creditLines = new String[]{"游戏名称:剑侠春秋2", "万剑归宗", "发行商：示例发行商", "客服电话：", "000-00000000", "客服EMAIL:", "service@publisher", ".example", "内容提供：示例工作室"};
        this.promoTexts = new String[][]{{"免费上传（不含通信费）QQ游戏积分，挑战QQ手游PK台，前50名有机会赢取丰厚礼品，更可PK榜主，赢取手机、游戏机大奖！"}, {"可登陆QQ手游PK台,查看QQ游戏积分排名"}, {"想要获得更高的QQ游戏积分，需要通过更多的关卡,完成更多任务,通过任务奖励和杀敌使角色等级升得更高,并使角色获得的全部武器的等级升得更高,QQ游戏积分=累计最高分/21。"}};
        this.adTexts = new String[][]{{"野人岛3时空之轮,再度来袭！", "超炫丽的画面！", "超可爱的内容！", "免费下载(不含通信费)"}, {"三国猛将3", "典韦双戟横扫千军!", "五大兵器天下无敌!", "免费下载(不含通信费)"}, {"斩妖伏魔录2", "巅峰动作游戏！", "体验无尽爽快", "免费下载(不含通信费)"}};
        this.itemSlot = -1;
        this.currentPanel = null;
        this.statusPanel = null;
        this.loadingPanel = null;
        this.gameMenuPanel = null;
        this.smsPanel = null;
        byte[] chapterStartStages = new byte[]{0, 6, 12, 18, 24};
        // 32 flags at index stage - 1, so stages 1 to 30 use indexes 0 to 29 and the village index
        // 31.
        this.unlockedFlags = new byte[32];
        // the village (stage 32) is open from the start
        this.unlockedFlags[31] = 1;
        // The levels rise from row to row, so a level always opens a leading run of stages.
        // Example: level 20 meets every row up to {8, 20}, opening stages 1 to 9.
        this.unlockThresholds = new byte[][]{{0, 1}, {1, 3}, {2, 6}, {3, 8}, {4, 12}, {5, 13}, {6, 15}, {7, 19}, {8, 20}, {9, 21}, {10, 25}, {11, 27}, {12, 30}, {13, 32}, {14, 34}, {15, 36}, {16, 40}, {17, 42}, {18, 44}, {19, 48}, {20, 50}, {21, 52}, {22, 56}, {23, 57}, {24, 58}, {25, 62}, {26, 64}, {27, 68}, {28, 69}, {29, 70}};
        // The map shows stages 1 to 30 as six columns, one row a chapter, and the village (32)
        // above them, reached up from stage 1. stageGraph rows are
        // {stage, up, down, left, right}, stagePositions rows {stage, x, y} of the stage on the map.
        this.stageGraph = new short[][]{{1, 32, 7, -1, 2}, {2, -1, 8, 1, 3}, {3, -1, 9, 2, 4}, {4, -1, 10, 3, 5}, {5, -1, 11, 4, 6}, {6, -1, 12, 5, -1}, {7, 1, 13, -1, 8}, {8, 2, 14, 7, 9}, {9, 3, 15, 8, 10}, {10, 4, 16, 9, 11}, {11, 5, 17, 10, 12}, {12, 6, 18, 11, -1}, {13, 7, 19, -1, 14}, {14, 8, 20, 13, 15}, {15, 9, 21, 14, 16}, {16, 10, 22, 15, 17}, {17, 11, 23, 16, 18}, {18, 12, 24, 17, -1}, {19, 13, 25, -1, 20}, {20, 14, 26, 19, 21}, {21, 15, 27, 20, 22}, {22, 16, 28, 21, 23}, {23, 17, 29, 22, 24}, {24, 18, 30, 23, -1}, {25, 19, -1, -1, 26}, {26, 20, -1, 25, 27}, {27, 21, -1, 26, 28}, {28, 22, -1, 27, 29}, {29, 23, -1, 28, 30}, {30, 24, -1, 29, -1}, {32, -1, 1, -1, -1}};
        this.stagePositions = new short[][]{{1, 20, 24}, {2, 60, 24}, {3, 100, 24}, {4, 140, 24}, {5, 180, 24}, {6, 220, 24}, {7, 20, 72}, {8, 60, 72}, {9, 100, 72}, {10, 140, 72}, {11, 180, 72}, {12, 220, 72}, {13, 20, 120}, {14, 60, 120}, {15, 100, 120}, {16, 140, 120}, {17, 180, 120}, {18, 220, 120}, {19, 20, 168}, {20, 60, 168}, {21, 100, 168}, {22, 140, 168}, {23, 180, 168}, {24, 220, 168}, {25, 20, 216}, {26, 60, 216}, {27, 100, 216}, {28, 140, 216}, {29, 180, 216}, {30, 220, 216}, {32, 120, 8}};
        // The map cursor starts on stage 1 and moveStage can leave it only toward unlocked
        // neighbours.
        this.currentStage = 1;
        this.gameState = gameState;
        this.uiLoader = UiLoader.create(this);
        UiLoader.setScreenSize(240, 320);
        UiLoader.setImageResolver(new ImageResolver(this));
        if (null == this.loadingPanel) {
            this.loadingPanel = this.uiLoader.loadWidget("/ui/loading.uid");
        }

    }

    /**
     * Only records the dialog on gameState; drawing and input elsewhere read dialogVisible. count
     * goes to dialogButtons (the quantity dialog passes 100) and style to dialogStyle. It does not
     * reset counters 45 and 46; handleItemShopCommand and sendSms call stopAnimation before it.
     */
    public final void showDialog(String message, int count, int style) {
        this.gameState.dialogVisible = true;
        this.gameState.dialogText = message;
        this.gameState.dialogButtons = count;
        this.gameState.dialogStyle = style;
    }

    /**
     * Advances the transition and dialog counters once per frame. While a transition is active,
     * counter 45 climbs to a cap of 3 (6 in mode 5) and is held there. Only on screen 25 does
     * reaching the cap start counter 46, which then counts to 12 (18 in mode 5) before the
     * transition ends. Example in mode 1 on screen 25: counter 45 reaches 3 on the third frame,
     * counter 46 then runs from 1 up to 12, and both reset and transitionActive clears.
     */
    public final void updateAnimation() {
        if (this.gameState.transitionActive) {
            if (this.gameState.counters[46] == 0) {
                this.gameState.counters[45]++;
                if (this.gameState.mode != 5 && this.gameState.counters[45] >= 3 || this.gameState.mode == 5 && this.gameState.counters[45] >= 6) {
                    if (this.gameState.screen == 25) {
                        this.gameState.counters[46] = 1;
                    } else if (this.gameState.mode != 5) {
                        this.gameState.counters[45] = 3;
                    } else {
                        this.gameState.counters[45] = 6;
                    }
                }
            } else {
                // Closing phase, entered only after counter 46 was set to 1 on screen 25. Once
                // past its threshold, counter 45 drops by one per frame; the transition ends when
                // it reaches 0, or at once on screen 25.
                this.gameState.counters[46]++;
                if (this.gameState.mode != 5 && this.gameState.counters[46] >= 12 || this.gameState.mode == 5 && this.gameState.counters[46] >= 18) {
                    this.gameState.counters[45]--;
                    if (this.gameState.counters[45] == 0 || this.gameState.screen == 25) {
                        this.gameState.counters[45] = 0;
                        this.gameState.counters[46] = 0;
                        this.gameState.transitionActive = false;
                    }
                }
            }
        }

        // While a dialog shows, counter 45 rises to 3 and counter 69 to 5. handleCommand accepts
        // the revive confirmations only after counter 45 has reached 3.
        if (this.gameState.dialogVisible) {
            if (this.gameState.counters[45] < 3) {
                this.gameState.counters[45]++;
            }

            if (this.gameState.counters[69] < 5) {
                this.gameState.counters[69]++;
            }
        }

    }

    /**
     * Ends an active transition at once, zeroing counters 45 and 46 so the next one starts from
     * its first frame; called before panels or dialogs change.
     */
    public final void stopAnimation() {
        if (this.gameState.transitionActive) {
            this.gameState.counters[45] = 0;
            this.gameState.counters[46] = 0;
            this.gameState.transitionActive = false;
        }

    }

    /**
     * Hides the dialog and zeroes counters 45, 46 and 69. Counters 45 and 46 are shared with the
     * transition, so closing a dialog also resets transition progress.
     */
    public final void clearDialog() {
        if (this.gameState.dialogVisible) {
            this.gameState.counters[45] = 0;
            this.gameState.counters[46] = 0;
            this.gameState.counters[69] = 0;
            this.gameState.dialogVisible = false;
        }

    }

    /**
     * Starts a transition in the given mode. Mode 5 uses the longer caps in updateAnimation, with
     * animOffset 32 and animSpeed 1; every other mode uses offset 0 and speed 2. On screens 13 and
     * 25, actionPending and lastKey are cleared as well, so input held when the message opens is
     * dropped.
     */
    public final void setMode(int value) {
        this.gameState.transitionActive = true;
        if (this.gameState.screen == 13 || this.gameState.screen == 25) {
            this.gameState.actionPending = false;
            this.gameState.lastKey = 0;
        }

        this.gameState.mode = value;
        if (value == 5) {
            this.gameState.animOffset = 32;
            this.gameState.animSpeed = 1;
        } else {
            this.gameState.animOffset = 0;
            this.gameState.animSpeed = 2;
        }

    }

    /**
     * Per-frame step for the talk banner. While counter 44 is 0 the banner opens, counter 41
     * rising by one a frame to 6; once counter 44 is positive it closes, counter 41 falling to 0.
     * At 0 the banner counters 41, 43 and 44 and transitionRunning are reset, and the follow-up
     * for the finished talk runs, keyed on counter 42 and menuType. Example: opening takes six
     * frames, after which drawFrame spans the full 240 pixels.
     */
    public final void updateTransition() {
        if (this.gameState.transitionRunning) {
            if (this.gameState.counters[44] == 0) {
                this.gameState.counters[41]++;
                if (this.gameState.counters[41] > 6) {
                    this.gameState.counters[41] = 6;
                }
            }

            if (this.gameState.counters[44] > 0) {
                this.gameState.counters[41]--;
                if (this.gameState.counters[41] <= 0) {
                    this.gameState.counters[41] = 0;
                    this.gameState.counters[43] = 0;
                    this.gameState.counters[44] = 0;
                    this.gameState.transitionRunning = false;
                    // Only when the chapter index is 29. Menu entries 7, 8 and 9 move the weapon
                    // forward one step at a time (4→2, 2→3, 3→4) and set itemFlags[0][32].
                    if (this.gameState.stageIndex + 1 == 30) {
                        if (this.gameState.counters[42] == 7) {
                            if (this.gameState.currentWeapon == 4) {
                                this.gameState.currentWeapon = 2;
                            }
                        } else if (this.gameState.counters[42] == 8) {
                            this.gameState.itemFlags[0][32] = 1;
                            this.gameState.pendingItem = -1;
                            if (this.gameState.currentWeapon == 2) {
                                this.gameState.currentWeapon++;
                            }
                        } else if (this.gameState.counters[42] == 9) {
                            this.gameState.itemFlags[0][32] = 2;
                            this.gameState.pendingItem = -1;
                            if (this.gameState.currentWeapon == 3) {
                                this.gameState.currentWeapon++;
                            }
                        }
                    }

                    // For menuType 0, menuIndex picks the follow-up: 3 opens the buysell2.uid shop
                    // (screen 32), 2 the attribute upgrade (screen 39), 1 openShop, 0 the
                    // 1000-coin revive dialog and 4 the crystal exchange dialog. Index 4 is
                    // offered only when at least one of inventory rows 21 to 25 is non-zero; other
                    // indexes do nothing here.
                    if (this.gameState.menuType == 0 && (this.gameState.menuIndex >= 0 && this.gameState.menuIndex < 4 || this.gameState.menuIndex == 4 && (this.gameState.inventory[21][1] > 0 || this.gameState.inventory[22][1] > 0 || this.gameState.inventory[23][1] > 0 || this.gameState.inventory[24][1] > 0 || this.gameState.inventory[25][1] > 0))) {
                        if (this.gameState.menuIndex == 3) {
                            this.gameState.screen = 32;
                            this.gameState.menu.loadPanel("buysell2.uid");
                        } else if (this.gameState.menuIndex == 2) {
                            this.gameState.screen = 39;
                            this.selectedCategory = 0;
                            this.gameState.menu.loadPanel("manlvup.uid");
                            // Computes the cost for category 0 right away, so the first draw and
                            // the first confirm on screen 39 use a matching upgradeCost.
                            this.updateUpgradeCost();
                        } else if (this.gameState.menuIndex == 1) {
                            this.gameState.openShop();
                        } else if (this.gameState.menuIndex == 0) {
                            // buyingRevive marks this dialog, so LSOFT on screen 13 charges 1000
                            // gold and restores hp and sp (see handleCommand).
                            this.gameState.menu.showDialog("花费1000铜币？", 0, 0);
                            this.gameState.buyingRevive = true;
                            this.gameState.lastKey = 0;
                        } else {
                            // With neither buyingRevive nor reviveRequested set, LSOFT on screen
                            // 13 takes its last branch, which turns the crystals into experience.
                            this.gameState.menu.showDialog("交换五彩石？", 0, 0);
                            this.gameState.lastKey = 0;
                            this.gameState.actionPending = false;
                        }

                        this.gameState.actionPending = false;
                    } else if (this.gameState.menuType == 2) {
                        // menuType 2 opens the task page and records the screen it came from, so
                        // handleStatusScreenCommand can return to play (13) instead of the game
                        // menu.
                        this.previousScreen = this.gameState.screen;
                        this.gameState.screen = 37;
                        this.loadPanel("renwu.uid");
                        this.loadTaskInfo();
                    }

                    // Screen 16's scroll goes back to the top when a talk closes there.
                    if (this.gameState.screen == 16) {
                        this.gameState.canvas.setScrollOffset(0);
                    }

                    return;
                }
            }

        }
    }

    /**
     * Puts message in a fresh one-entry dialogOptions array and starts a mode 1 transition.
     */
    public final void showMessage(String message, int type) {
        this.gameState.dialogOptions = null;
        this.gameState.dialogOptions = new String[1];
        this.gameState.dialogOptions[0] = message;
        this.setMode(1);
    }

    /**
     * Two-line form of showMessage, using mode 2.
     */
    public final void showMessagePair(String first, String second) {
        this.gameState.dialogOptions = null;
        this.gameState.dialogOptions = new String[2];
        this.gameState.dialogOptions[0] = first;
        this.gameState.dialogOptions[1] = second;
        this.setMode(2);
    }

    /**
     * Moves the map cursor one step. direction is the stageGraph column to follow: 1 up, 2 down, 3
     * left, 4 right. The move happens only when that neighbour exists (not -1) and its flag at
     * index stage - 1 is 1; the target then comes from the neighbour's stagePositions row.
     * Example: from stage 1, direction 1 leads to 32, whose flag 31 is set from the start, so the
     * target becomes (115, 4).
     */
    public final void moveStage(int direction) {
        for(int i = 0; i < this.stageGraph.length; ++i) {
            if (this.currentStage == this.stageGraph[i][0]) {
                if (this.stageGraph[i][direction] != -1 && this.unlockedFlags[this.stageGraph[i][direction] - 1] == 1) {
                    this.currentStage = this.stageGraph[i][direction];

                    for(int link = 0; link < this.stagePositions.length; ++link) {
                        if (this.currentStage == this.stagePositions[link][0]) {
                            // The cursor target is placed 5 left and 4 up from the stage's
                            // position in stagePositions.
                            this.targetX = this.stagePositions[link][1] - 5;
                            this.targetY = this.stagePositions[link][2] - 4;
                        }
                    }
                }

                // Pushes i past the end, so the loop stops after the row for currentStage whether
                // or not the cursor moved.
                i = this.stageGraph.length + 1;
            }
        }

    }

    /**
     * Sets the flag of every threshold row whose quest level has been reached; set flags stay set,
     * so a repeat call changes nothing unless quests.level rose. Example: quests.level 13 sets
     * flags 0 to 5, opening stages 1 to 6.
     */
    public final void updateUnlocks() {
        for(int i = 0; i < this.unlockThresholds.length; ++i) {
            if (this.gameState.quests.level >= this.unlockThresholds[i][1]) {
                this.unlockedFlags[this.unlockThresholds[i][0]] = 1;
            }
        }

    }

    /**
     * Draws the speaker of the current talk line while the banner opens, or while it closes with
     * counter 41 still at least 3. Task talks (menuType not 0) read taskTalkSpeakers and others
     * talkSpeakers, both at [counter 42][counter 43]; -1 means no name. Speaker 6 is drawn from x
     * 0 with anchor 36, every other speaker from x 240 with anchor 40, both at y 266.
     */
    public final void drawSpeakerName(int slot) {
        if (this.gameState.counters[41] >= 3 && this.gameState.counters[44] != 0 || this.gameState.counters[44] == 0) {
            if (this.gameState.menuType != 0) {
                if (null != this.gameState.taskTalkSpeakers && null != this.gameState.taskTalkSpeakers[this.gameState.counters[42]] && this.gameState.taskTalkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]] != -1) {
                    if (this.gameState.taskTalkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]] != 6) {
                        this.gameState.canvas.drawText(this.gameState.speakerNames[this.gameState.taskTalkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]]], 240, 266, 40, 0, 0);
                        return;
                    }

                    this.gameState.canvas.drawText(this.gameState.speakerNames[this.gameState.taskTalkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]]], 0, 266, 36, 0, 0);
                    return;
                }
            } else if (null != this.gameState.talkSpeakers && null != this.gameState.talkSpeakers[this.gameState.counters[42]] && this.gameState.talkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]] != -1) {
                if (this.gameState.talkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]] != 6) {
                    this.gameState.canvas.drawText(this.gameState.speakerNames[this.gameState.talkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]]], 240, 266, 40, 0, 0);
                    return;
                }

                this.gameState.canvas.drawText(this.gameState.speakerNames[this.gameState.talkSpeakers[this.gameState.counters[42]][this.gameState.counters[43]]], 0, 266, 36, 0, 0);
            }

            return;
        }

    }

    /**
     * Rebuilds quests.questText for the current quest, or sets it to null when there is none. The
     * goal text is used unless questData[q][1] is 3 and column 6 is not -1. In that case the goal
     * still shows on screen 13 in stage index 31; elsewhere screen 13 shows the quest-done hint,
     * screen 25 shows "任务完成", and any other screen leaves the text null.
     */
    public final void updateTaskText() {
        if (this.gameState.quests.currentQuest == -1) {
            this.gameState.quests.questText = null;
        } else {
            this.gameState.quests.questText = null;
            if (this.gameState.quests.questData[this.gameState.quests.currentQuest][1] != 3 || this.gameState.quests.questData[this.gameState.quests.currentQuest][6] == -1 || this.gameState.stageIndex == 31 && this.gameState.screen == 13) {
                // A column 6 of -1 gives a talk goal naming characterNames[column 4]. Otherwise
                // column 7 picks the goal kind and column 8 the row of questTargets[kind], whose
                // column 1 is the target count. Example: kind 4 with questProgress[4] = 3 and a
                // target of 5 gives "精铜 3/5".
                if (this.gameState.quests.questData[this.gameState.quests.currentQuest][6] == -1) {
                    this.gameState.quests.questText = "和" + this.characterNames[this.gameState.quests.questData[this.gameState.quests.currentQuest][4]] + "对话";
                } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] <= 26) {
                    this.gameState.quests.questText = this.itemNames[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]] + " " + this.gameState.quests.questProgress[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]] + "/" + this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][1];
                } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] == 29) {
                    this.gameState.quests.questText = "神殿钥匙 " + this.gameState.quests.questProgress[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]] + "/" + this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][1];
                } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] == 27) {
                    this.gameState.quests.questText = this.enemyNames[this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][2]] + " " + this.gameState.quests.questProgress[27] + "/" + this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][1];
                } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] == 30) {
                    this.gameState.quests.questText = "生命等级升到2级";
                } else {
                    this.gameState.quests.questText = "龙渊升到2级";
                }
            } else if (this.gameState.screen == 13) {
                this.gameState.quests.questText = "任务完成，菜单可选回村";
            } else if (this.gameState.screen == 25) {
                this.gameState.quests.questText = "任务完成";
            }
        }

    }

    /**
     * Returns 10 to the power exponent - 1, so drawNumber's places 1 to 4 map to 1, 10, 100 and
     * 1000; an exponent of 0 or less also gives 1.
     */
    private static int powerOfTen(int exponent) {
        int result = 1;
        if (exponent != 1) {
            for(int i = 0; i < exponent - 1; ++i) {
                result *= 10;
            }
        }

        return result;
    }

    /**
     * Draws value with up to four digit sprites cut from sprites[2], each 12 pixels wide at digit
     * * 12 and placed 13 pixels apart, skipping leading zeros. firstPlace records the highest
     * non-zero place, and each later digit is offset from x by 13 times its distance from that
     * place. Example: 305 skips place 4 and draws 3 at x, 0 at x + 13 and 5 at x + 26. A value of
     * 0 still draws one 0, since place 1 is drawn in every case.
     */
    public final void drawNumber(int value, int style, int x, int y, int anchor, int slot) {
        int remaining = value;
        int rest = value;
        int firstPlace = 0;
        // When the slot's flag [4] is 1, a background image goes behind the number, shifted 12
        // pixels right per extra digit, and it is left out for a single digit. Example: a
        // three-digit value puts it at x - 8, y - 15.
        if (this.numberSlots[slot][4] == 1) {
            int digits = 0;
            for(int left = value; left > 0; left /= 10) {
                ++digits;
            }

            if (digits != 1) {
                this.gameState.canvas.drawImageAt(this.gameState.numberImage, x - 32 + 12 * (digits - 1), y - 23 + 8, 0, -this.gameState.scrollY, -this.gameState.scrollX);
            }
        }

        for(int place = 4; place > 0; --place) {
            int digit = remaining / powerOfTen(place);
            rest %= powerOfTen(place);
            if (digit <= 0 && place != 1) {
                // a zero digit is drawn only when a higher place holds a nonzero digit
                boolean higherNonZero = false;
                int higher = value;
                int higherRest = value;
                // Scans the places above the current one from the thousands down and stops at the
                // first non-zero digit.
                for(int upper = 4; upper > place; --upper) {
                    int upperDigit = higher / powerOfTen(upper);
                    higherRest %= powerOfTen(upper);
                    if (upperDigit > 0) {
                        higherNonZero = true;
                        break;
                    }

                    higher = higherRest;
                }

                if (higherNonZero) {
                    this.gameState.canvas.drawImageClip(this.gameState.sprites[2], digit * 12, 0, 12, 16, x + 13 * (firstPlace - place), y, 0, 0, -this.gameState.scrollY, -this.gameState.scrollX);
                }
            } else {
                if (firstPlace == 0) {
                    firstPlace = place;
                }

                this.gameState.canvas.drawImageClip(this.gameState.sprites[2], digit * 12, 0, 12, 16, x + 13 * (firstPlace - place), y, 0, 0, -this.gameState.scrollY, -this.gameState.scrollX);
            }

            // Moves on to the remainder below this place.
            remaining = rest;
        }

    }

    /**
     * Stores a number to draw in the first free of 12 slots, creating the slot table on first use;
     * values and coordinates are narrowed to short. When every slot is taken the value is not
     * stored.
     */
    public final void addSlot(int value, int x, int y, int flag) {
        if (null == this.numberSlots) {
            this.numberSlots = new short[12][];
        }

        if (null != this.numberSlots) {
            for(int i = 0; i < this.numberSlots.length; ++i) {
                if (null == this.numberSlots[i]) {
                    this.numberSlots[i] = new short[5];
                    this.numberSlots[i][0] = (short)value;
                    this.numberSlots[i][1] = (short)x;
                    this.numberSlots[i][2] = (short)y;
                    this.numberSlots[i][4] = (short)flag;
                    // Ends the loop once the first free slot is filled.
                    i = this.numberSlots.length;
                }
            }

        }
    }

    /**
     * Draws up to three message lines stacked upward from y 285, 20 pixels apart, at x 235 with
     * anchor 40. Each line is drawn four times, one pixel off in each direction, in one colour,
     * then once in place in another, which outlines it. Nothing is drawn while the talk banner
     * runs. handleCommand fills the three slots in turn through messageIndex.
     */
    public final void drawHighlights() {
        if (null != this.playPanel) {
            for(int i = 0; i < 3; ++i) {
                if (null != this.gameState.messages[i] && !this.gameState.transitionRunning) {
                    this.gameState.canvas.drawTextAt(997083, this.gameState.messages[i], 234, 285 - i * 20, 40);
                    this.gameState.canvas.drawTextAt(997083, this.gameState.messages[i], 236, 285 - i * 20, 40);
                    this.gameState.canvas.drawTextAt(997083, this.gameState.messages[i], 235, 286 - i * 20, 40);
                    this.gameState.canvas.drawTextAt(997083, this.gameState.messages[i], 235, 284 - i * 20, 40);
                    this.gameState.canvas.drawTextAt(16777215, this.gameState.messages[i], 235, 285 - i * 20, 40);
                }
            }

        }
    }

    /**
     * Draws the top edge of the talk banner, as wide as the banner is open (counter 41).
     */
    public final void drawFrame(int y) {
        // Example: with counter 41 at 3 the bar starts at x 60 and is 120 pixels wide, centred on
        // x 120; at 6 it spans 0 to 240.
        this.gameState.canvas.fillRect(0x5a1217, 120 - this.gameState.counters[41] * 20, y, this.gameState.counters[41] * 40, 2);
    }

    /**
     * Replaces currentPanel with the widget from /ui/ plus name; for pause.uid the
     * /ui/MDOpause.uid variant is loaded when GameCanvas.savedValue is 1.
     */
    public final void loadPanel(String name) {
        this.currentPanel = null;
        if (name.equals("pause.uid")) {
            if (GameCanvas.savedValue == 1) {
                this.currentPanel = this.uiLoader.loadWidget("/ui/MDO" + name);
                return;
            }
        }

        this.currentPanel = this.uiLoader.loadWidget("/ui/" + name);
    }

    /**
     * Same scheme as loadPanel for smsPanel, with sms0.uid as the name that has the MDO variant.
     */
    public final void loadSmsPanel(String name) {
        this.smsPanel = null;
        if (name.equals("sms0.uid")) {
            if (GameCanvas.savedValue == 1) {
                this.smsPanel = this.uiLoader.loadWidget("/ui/MDO" + name);
                return;
            }
        }

        this.smsPanel = this.uiLoader.loadWidget("/ui/" + name);
    }

    /**
     * Refreshes the SMS panel. For the gold offer (smsType 3) at stage 0, label15 shows current
     * gold; onSelect runs on every call while the panel exists.
     */
    public final void refreshSmsGold() {
        if (null != this.smsPanel) {
            if (this.gameState.smsState.smsType == 3 && this.gameState.smsState.stage == 0) {
                this.smsPanel.findChild("label15").setText(Integer.toString(this.gameState.gold));
            }

            this.smsPanel.onSelect();
        }

    }

    /**
     * Two-step send. The first call shows the "是否发送短信" confirm dialog. A call made while that
     * dialog shows records choice as sendIndex, moves to stage 1, shows smsstate.uid, closes the
     * dialog and calls sendCode. LSOFT therefore has to be pressed twice to send.
     */
    private void sendSms(int choice) {
        if (!this.gameState.dialogVisible) {
            this.stopAnimation();
            this.showDialog("是否发送短信", 0, 1);
        } else {
            this.gameState.smsState.sendIndex = choice;
            this.gameState.smsState.stage = 1;
            this.loadSmsPanel("smsstate.uid");
            this.clearDialog();
            this.gameState.smsState.sendCode();
        }
    }

    /**
     * Fills the SMS textbox0 with the offer for smsType. 3 buys gold: one message for sendIndex 0,
     * otherwise two with counters[6] sent. 0 unlocks all stages, worded by GameCanvas.savedValue,
     * the two-message form counting counters[1]. 1 raises the current weapon to full level,
     * counting counters[currentWeapon + 1]. 2 revives on the spot and 4 opens return-to-village.
     * Other types leave the text as it was. smsPanel must be non-null.
     */
    public final void updateSmsText() {
        if (this.gameState.smsState.smsType == 3) {
            if (this.gameState.smsState.sendIndex == 0) {
                this.smsPanel.findChild("textbox0").setText("发送短信立即获得50000铜币，资费2元（2元/条，不含通信费）。是否发送？需要发送1条短信");
            } else {
                this.smsPanel.findChild("textbox0").setText("发送短信立即获得150000铜币，资费4元（2元/条，不含通信费）。是否发送？共2条，已发送" + this.gameState.smsState.counters[6] + "条。");
            }
        } else if (this.gameState.smsState.smsType == 0) {
            if (GameCanvas.savedValue == 0) {
                this.smsPanel.findChild("textbox0").setText("想从吴王手中救回西施吗？想上天入地寻找剑灵神君吗？想成为一代剑侠宗师吗？请发送正版验证短信，永久激活全部关卡！资费4元（2元/条，不含通信费）。是否发送？" + "共2条，已发送" + this.gameState.smsState.counters[1] + "条。");
            } else {
                this.smsPanel.findChild("textbox0").setText("想从吴王手中救回西施吗？想上天入地寻找剑灵神君吗？想成为一代剑侠宗师吗？请发送正版验证短信，永久激活全部关卡！资费4元（4元/条，不含通信费）。是否发送？需要发送1条短信");
            }
        } else if (this.gameState.smsState.smsType == 1) {
            this.smsPanel.findChild("textbox0").setText("发送短信使此武器升至满级，资费4元（2元/条，不含通信费）。是否发送？共2条，已发送" + this.gameState.smsState.counters[this.gameState.currentWeapon + 1] + "条。");
        } else if (this.gameState.smsState.smsType == 2) {
            this.smsPanel.findChild("textbox0").setText("您的重生符已经用完。发送短信立即原地复活！并且赠送主角等级+5，上限99级,资费2元（2元/条，不含通信费）。需要发送1条短信");
        }else if(this.gameState.smsState.smsType == 4){
        	this.smsPanel.findChild("textbox0").setText("永久开启“返回村庄”功能！关卡中随时可以立即回到村庄！发送短信立即开启“返回村庄”功能，资费2元（2元/条，不含通信费）。需要发送1条短信");
        }

    }

    /**
     * Only on the map screen (25): label7 names the stage as chapter and position. Example: stage
     * 8 gives stageNames[1] + "—2". Stage 12, where 12 % 6 is 0, gives stageNames[1] + "—6" rather
     * than the next chapter at position 0. Stage 32 shows "村庄". label9 gets the main enemy and
     * label12 the quest text.
     */
    public final void updateStageInfo() {
        if (this.gameState.screen == 25) {
            if (this.currentStage == 32) {
                this.currentPanel.findChild("label7").setText("村庄");
            } else if (this.currentStage % 6 != 0) {
                this.currentPanel.findChild("label7").setText(this.stageNames[this.currentStage / 6] + "—" + this.currentStage % 6);
            } else {
                this.currentPanel.findChild("label7").setText(this.stageNames[this.currentStage / 6 - 1] + "—" + 6);
            }

            this.statusText = null;
            // stageMainEnemies is indexed by stage - 1 and holds an enemyNames index, or -1 for no main
            // enemy. Stage 32 reads entry 31, which is -1.
            if (this.stageMainEnemies[this.currentStage - 1] != -1) {
                this.statusText = "主要敌人：" + this.enemyNames[this.stageMainEnemies[this.currentStage - 1]];
            } else {
                this.statusText = "";
            }

            this.currentPanel.findChild("label9").setText(this.statusText);
            if (null != this.gameState.quests.questText && this.gameState.quests.currentQuest != -1) {
                this.currentPanel.findChild("label12").setText(this.gameState.quests.questText);
            } else {
                this.currentPanel.findChild("label12").setText("");
            }
        }

    }

    /**
     * Shows the counts of inventory rows 0 and 1 as two digit images each, in labels firstLabel to
     * firstLabel + 3; a zero tens digit clears that image. Example: a count of 7 leaves the tens
     * label empty and shows digitImages[7], and 42 shows 4 and 2.
     */
    private void showPotionCounts(Widget panel, int firstLabel) {
        if (this.gameState.inventory[0][1] / 10 == 0) {
            panel.findChild("label" + firstLabel).setImage(null);
        } else {
            panel.findChild("label" + firstLabel).setImage(this.gameState.digitImages[this.gameState.inventory[0][1] / 10]);
        }

        panel.findChild("label" + (firstLabel + 1)).setImage(this.gameState.digitImages[this.gameState.inventory[0][1] % 10]);
        if (this.gameState.inventory[1][1] / 10 == 0) {
            panel.findChild("label" + (firstLabel + 2)).setImage(null);
        } else {
            panel.findChild("label" + (firstLabel + 2)).setImage(this.gameState.digitImages[this.gameState.inventory[1][1] / 10]);
        }

        panel.findChild("label" + (firstLabel + 3)).setImage(this.gameState.digitImages[this.gameState.inventory[1][1] % 10]);
    }

    /**
     * On loading screens 2, 17, 20 and 22, shows counters[0] as a percentage, out of 15 steps on
     * screen 2 and out of 12 on the others. Example: counters[0] = 6 gives 40 on screen 2 and 50
     * elsewhere.
     */
    public final void updateLoading() {
        if ((this.gameState.screen == 2 || this.gameState.screen == 22 || this.gameState.screen == 20 || this.gameState.screen == 17) && null != this.loadingPanel) {
            if (this.gameState.screen == 2) {
                this.loadingPanel.findChild("progress0").setText(Integer.toString(this.gameState.counters[0] * 100 / 15));
            } else {
                this.loadingPanel.findChild("progress0").setText(Integer.toString(this.gameState.counters[0] * 100 / 12));
            }

            this.loadingPanel.onSelect();
        }

    }

    /**
     * volume is shown unchanged in progress0 on the sound screen (5).
     */
    public final void updateVolumeBar() {
        if (this.gameState.screen == 5 && null != this.currentPanel) {
            this.currentPanel.findChild("progress0").setText(Integer.toString(this.volume));
        }

    }

    /**
     * Empties textbox0 on screens 6 and 7.
     */
    public final void clearTextBox() {
        if ((this.gameState.screen == 6 || this.gameState.screen == 7) && null != this.currentPanel) {
            this.currentPanel.findChild("textbox0").setText("");
        }

    }

    /**
     * Sets three bars as percentages: hp of maxHp, sp of maxSp, and exp of the next-level need
     * expBase + (level - 1) * expStep. Example: expBase 100 and expStep 50 at level 3 need 200, so
     * 150 exp shows 75. At level 99, or when exp already exceeds the need, the bar shows 100. Also
     * sets the weapon icon and the potion digits in labels 19 to 22.
     */
    public final void updateStatusPanel() {
        if (null != this.statusPanel) {
            this.statusPanel.findChild("progress0").setText(Integer.toString(this.gameState.hp * 100 / this.gameState.maxHp));
            this.statusPanel.findChild("progress1").setText(Integer.toString(this.gameState.sp * 100 / this.gameState.maxSp));
            if (this.gameState.level < 99 && this.gameState.exp <= this.gameState.expBase + (this.gameState.level - 1) * this.gameState.expStep) {
                this.statusPanel.findChild("progress2").setText(Integer.toString(this.gameState.exp * 100 / (this.gameState.expBase + (this.gameState.level - 1) * this.gameState.expStep)));
            } else {
                this.statusPanel.findChild("progress2").setText("100");
            }

            this.statusPanel.findChild("label24").setImage(this.gameState.wzImages[1 + this.gameState.currentWeapon]);
            this.showPotionCounts(this.statusPanel, 19);
            this.statusPanel.onSelect();
        }

    }

    /**
     * Refreshes the buy and sell screens (30, 33, 31), loading the daoju.txt descriptions on first
     * use. On screen 30, cursor row 2 stands for inventory row 26 and rows 0 and 1 for inventory
     * rows 0 and 1. On screen 33, cursor row r stands for inventory row r + 2. Both show the owned
     * count in label19 and the description in textbox0; screen 31 draws the sell list.
     */
    public final void updateItemShop() {
        if (this.gameState.screen == 30 || this.gameState.screen == 31 || this.gameState.screen == 33) {
            if (null == this.itemDescriptions) {
                // The reader is built over the resource stream before the static readLines call on
                // the same path; loadTaskInfo and the game menu's 道具 command use the same pair of
                // steps.
                new TextFileReader(this.getClass().getResourceAsStream("/rwjx/daoju.txt"));
                this.itemDescriptions = TextFileReader.readLines("/rwjx/daoju.txt");
            }

            if (this.gameState.screen == 30 || this.gameState.screen == 33) {
                // The buy screens list three entries.
                this.currentPanel.count = 3;
                this.currentPanel.findChild("label18").setText(Integer.toString(this.gameState.gold));
                if (this.gameState.screen == 30) {
                    if (this.currentPanel.selectedIndex != 2) {
                        this.currentPanel.findChild("label19").setText(Integer.toString(this.gameState.inventory[this.currentPanel.selectedIndex][1]));
                    } else {
                        this.currentPanel.findChild("label19").setText(Integer.toString(this.gameState.inventory[26][1]));
                    }

                    if (this.currentPanel.selectedIndex != 2) {
                        this.currentPanel.findChild("textbox0").setText(this.itemDescriptions[this.currentPanel.selectedIndex][0]);
                    } else {
                        this.currentPanel.findChild("textbox0").setText(this.itemDescriptions[26][0]);
                    }
                } else {
                    this.currentPanel.findChild("label19").setText(Integer.toString(this.gameState.inventory[this.currentPanel.selectedIndex + 2][1]));
                    this.currentPanel.findChild("textbox0").setText(this.itemDescriptions[this.currentPanel.selectedIndex + 2][0]);
                }
            } else if (this.gameState.screen == 31) {
                this.currentPanel.findChild("label8").setText(Integer.toString(this.gameState.gold));
                this.drawItemList(1, 5);
            }
        }

    }

    /**
     * Fills the weapon screens from upgradeStats[weapon][row][level index]. Weapon levels run from
     * 1 to 10: the current level reads index level - 1 and the next level index level. Rows 0 and
     * 1 show as numbers and row 4 with a percent sign. Row 3 times 10 is the gold price, and rows
     * 5 to 7 are the material needs for inventory rows 2 to 4. At level 10 the next-level fields
     * show "--".
     */
    public final void updateWeaponPanel() {
        int i;
        if (this.gameState.screen == 27) {
            this.currentPanel.findChild("label13").setImage(this.gameState.wzImages[this.gameState.currentWeapon + 1]);
            this.currentPanel.findChild("label20").setText(Integer.toString(this.gameState.upgradeLevels[this.gameState.currentWeapon]));
            // label34 is emptied when GameCanvas.savedValue is non-zero.
            if (GameCanvas.savedValue != 0) {
                this.currentPanel.findChild("label34").setText("");
            }

            this.currentPanel.findChild("textbox0").setText(this.weaponDescriptions[this.gameState.currentWeapon]);
            if (this.gameState.upgradeLevels[this.gameState.currentWeapon] < 10) {
                this.currentPanel.findChild("label25").setText(Integer.toString(this.gameState.upgradeLevels[this.gameState.currentWeapon] + 1));
            } else {
                this.currentPanel.findChild("label25").setText("--");
            }

            for(i = 0; i < 3; ++i) {
                if (i != 2) {
                    this.currentPanel.findChild("label" + this.attributeLabelIds[0][i]).setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][i][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1]));
                } else {
                    this.currentPanel.findChild("label" + this.attributeLabelIds[0][i]).setText(this.gameState.upgradeStats[this.gameState.currentWeapon][4][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1] + "%");
                }

                if (this.gameState.upgradeLevels[this.gameState.currentWeapon] < 10) {
                    if (i != 2) {
                        this.currentPanel.findChild("label" + this.attributeLabelIds[1][i]).setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][i][this.gameState.upgradeLevels[this.gameState.currentWeapon]]));
                    } else {
                        this.currentPanel.findChild("label" + this.attributeLabelIds[1][i]).setText(this.gameState.upgradeStats[this.gameState.currentWeapon][4][this.gameState.upgradeLevels[this.gameState.currentWeapon]] + "%");
                    }
                } else {
                    this.currentPanel.findChild("label" + this.attributeLabelIds[1][i]).setText("--");
                }
            }
        } else if (this.gameState.screen == 38) {
            this.currentPanel.findChild("label28").setText(Integer.toString(this.gameState.gold));
            if (this.upgradeCost > 0) {
                this.currentPanel.findChild("label23").setText(this.gameState.upgradeStats[this.gameState.currentWeapon][3][this.gameState.upgradeLevels[this.gameState.currentWeapon]] * 10 + "+" + this.upgradeCost);
            } else {
                this.currentPanel.findChild("label23").setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][3][this.gameState.upgradeLevels[this.gameState.currentWeapon]] * 10));
            }

            // Material needs go in labels 20 to 22, beside the owned counts in labels 25 to 27.
            for(i = 0; i < 3; ++i) {
                this.currentPanel.findChild("label" + (i + 20)).setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][i + 5][this.gameState.upgradeLevels[this.gameState.currentWeapon]]));
                this.currentPanel.findChild("label" + (i + 25)).setText(Integer.toString(this.gameState.inventory[i + 2][1]));
            }

            this.currentPanel.findChild("textbox0").setText(this.upgradeMessage);
        } else if (this.gameState.screen == 39) {
            // Screen 39 shows the selected attribute's level as skillLevels + 1.
            this.currentPanel.findChild("label16").setText("等级" + (this.gameState.skillLevels[this.selectedCategory] + 1));
            this.currentPanel.findChild("label31").setText(Integer.toString(this.gameState.gold));
            // Category levels run 0..9. Below 9 the next level is shown, along with its material
            // need taken from materialNeeds at level + 1.
            if (this.gameState.skillLevels[this.selectedCategory] < 9) {
                this.currentPanel.findChild("label19").setText("等级" + (this.gameState.skillLevels[this.selectedCategory] + 2));
                if (this.selectedCategory == 0) {
                    this.currentPanel.findChild("label20").setText(Integer.toString(this.gameState.hpPerLevel));
                } else if (this.selectedCategory == 1) {
                    this.currentPanel.findChild("label20").setText(Integer.toString(this.gameState.attackPerLevel));
                } else {
                    this.currentPanel.findChild("label20").setText(Integer.toString(this.gameState.powerPerLevel));
                }

                this.currentPanel.findChild("label28").setText(Integer.toString(this.materialNeeds[this.selectedCategory][this.gameState.skillLevels[this.selectedCategory] + 1]));
                // The total bonus at a level is that level times the category's increment.
                // Example: level 2 with an increment of 20 shows "+40" now and "+60" next.
                this.currentPanel.findChild("label17").setText("+" + this.gameState.skillLevels[this.selectedCategory] * this.gameState.skillIncrements[this.selectedCategory]);
                this.currentPanel.findChild("label20").setText("+" + (this.gameState.skillLevels[this.selectedCategory] + 1) * this.gameState.skillIncrements[this.selectedCategory]);
            } else {
                this.currentPanel.findChild("label19").setText("--");
                this.currentPanel.findChild("label20").setText("--");
                this.currentPanel.findChild("label28").setText("--");
                this.currentPanel.findChild("label17").setText("+" + this.gameState.skillLevels[this.selectedCategory] * this.gameState.skillIncrements[this.selectedCategory]);
                this.currentPanel.findChild("label20").setText("--");
            }

            // Category c shows the material with item id c + 2 and its owned count.
            this.currentPanel.findChild("label26").setImage(this.gameState.itemImages[2 + this.selectedCategory]);
            this.currentPanel.findChild("label27").setText(this.itemNames[2 + this.selectedCategory]);
            this.currentPanel.findChild("label29").setText(Integer.toString(this.gameState.inventory[this.selectedCategory + 2][1]));
            this.currentPanel.findChild("label13").setText(this.attributeNames[this.selectedCategory]);
            this.currentPanel.findChild("textbox0").setText(this.upgradeMessage);
        }

    }

    /**
     * Any missing materials are priced at priceTable[0][3 + category] each. Example: category 0 at
     * level 1 needs materialNeeds[0][2] = 29; with 20 owned and a price of 100 the cost is 900. At
     * level 9 the message is emptied.
     */
    private void updateUpgradeCost() {
        if (this.gameState.skillLevels[this.selectedCategory] + 1 <= 9) {
            this.upgradeCost = 0;
            // Only a shortfall is charged; owning at least the need leaves the cost at 0.
            if (this.gameState.inventory[this.selectedCategory + 2][1] < this.materialNeeds[this.selectedCategory][this.gameState.skillLevels[this.selectedCategory] + 1]) {
                this.upgradeCost = (this.materialNeeds[this.selectedCategory][this.gameState.skillLevels[this.selectedCategory] + 1] - this.gameState.inventory[this.selectedCategory + 2][1]) * this.priceTable[0][3 + this.selectedCategory];
            }

            this.upgradeMessage = null;
            if (this.upgradeCost == 0) {
                this.upgradeMessage = "是否升级？";
            } else {
                this.upgradeMessage = "材料不足缺少的材料将用" + this.upgradeCost + "铜币自动购买。是否升级？";
            }
        } else {
            this.upgradeMessage = null;
            this.upgradeMessage = "";
        }

    }

    /**
     * SMS version of the weapon screen (29, weapon offer, stage 0). Its next-level column shows
     * the level 10 stats (index 9), and label25 shows 10, because the offer raises the weapon to
     * full level.
     */
    public final void updateSmsWeaponPanel() {
        int i;
        if (this.gameState.screen == 29 && null != this.smsPanel && this.gameState.smsState.smsType == 1 && this.gameState.smsState.stage == 0) {
            this.smsPanel.findChild("label13").setImage(this.gameState.wzImages[this.gameState.currentWeapon + 1]);
            this.smsPanel.findChild("label20").setText(Integer.toString(this.gameState.upgradeLevels[this.gameState.currentWeapon]));
            if (this.gameState.upgradeLevels[this.gameState.currentWeapon] < 10) {
                this.smsPanel.findChild("label25").setText("10");
            } else {
                this.smsPanel.findChild("label25").setText("--");
            }

            for(i = 0; i < 3; ++i) {
                if (i != 2) {
                    this.smsPanel.findChild("label" + this.attributeLabelIds[0][i]).setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][i][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1]));
                } else {
                    this.smsPanel.findChild("label" + this.attributeLabelIds[0][i]).setText(this.gameState.upgradeStats[this.gameState.currentWeapon][4][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1] + "%");
                }

                if (this.gameState.upgradeLevels[this.gameState.currentWeapon] < 10) {
                    if (i != 2) {
                        this.smsPanel.findChild("label" + this.attributeLabelIds[1][i]).setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][i][9]));
                    } else {
                        this.smsPanel.findChild("label" + this.attributeLabelIds[1][i]).setText(this.gameState.upgradeStats[this.gameState.currentWeapon][4][9] + "%");
                    }
                } else {
                    this.smsPanel.findChild("label" + this.attributeLabelIds[1][i]).setText("--");
                }
            }
        }

    }

    /**
     * Fills the game menu's pages: 34 the item list with gold and potion digits, 35 the status
     * page, 36 the weapon page and 37 the task page. Screen 35, screen 36 with no finished quest
     * and screen 37 with no quest reach the final line, which empties textbox0.
     */
    public final void updateInfoPanel() {
        int i;
        if (this.gameState.screen == 34) {
            this.drawItemList(0, 5);
            this.currentPanel.findChild("label8").setText(Integer.toString(this.gameState.gold));
            this.showPotionCounts(this.currentPanel, 60);
            return;
        } else if (this.gameState.screen == 35) {
            // Attack shown is base attack plus the weapon's row 0 stat at its current level.
            this.attackPower = this.gameState.attack + this.gameState.upgradeStats[this.gameState.currentWeapon][0][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1];
            this.currentPanel.findChild("progress0").setText(Integer.toString(this.gameState.hp * 100 / this.gameState.maxHp));
            this.currentPanel.findChild("progress1").setText(Integer.toString(this.gameState.sp * 100 / this.gameState.maxSp));
            if (this.gameState.level < 99) {
                this.currentPanel.findChild("progress2").setText(Integer.toString(this.gameState.exp * 100 / (this.gameState.expBase + (this.gameState.level - 1) * this.gameState.expStep)));
            } else {
                this.currentPanel.findChild("progress2").setText("100");
            }

            this.currentPanel.findChild("label12").setText("等级 " + this.gameState.level);
            this.currentPanel.findChild("label13").setText("生命 " + this.gameState.hp + "/" + this.gameState.maxHp);
            this.currentPanel.findChild("label15").setText("剑气 " + this.gameState.sp + "/" + this.gameState.maxSp);
            this.currentPanel.findChild("label22").setText(Integer.toString(this.attackPower));
            // Crit rate is the weapon's row 4 value plus skillLevels[2] * powerPerLevel, added as
            // integers before "%" is appended. Example: 5 + 2 * 3 gives "11%".
            this.currentPanel.findChild("label23").setText(this.gameState.upgradeStats[this.gameState.currentWeapon][4][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1] + this.gameState.skillLevels[2] * this.gameState.powerPerLevel + "%");
            if (this.gameState.level < 99) {
                this.currentPanel.findChild("label24").setText(this.gameState.exp + "/" + (this.gameState.expBase + (this.gameState.level - 1) * this.gameState.expStep));
            } else {
                this.currentPanel.findChild("label24").setText("--");
            }

            this.showPotionCounts(this.currentPanel, 34);
        } else if (this.gameState.screen == 36) {
            // The weapon page stays blank until at least one quest is done.
            if (this.gameState.quests.questsDone >= 1) {
                this.currentPanel.findChild("label13").setImage(this.gameState.wzImages[this.gameState.currentWeapon + 1]);
                this.currentPanel.findChild("label20").setText(Integer.toString(this.gameState.upgradeLevels[this.gameState.currentWeapon]));

                // Label 21 gets the row 0 stat, and label 22 the row 1 stat with a percent sign.
                for(i = 0; i < 2; ++i) {
                    if (i == 1) {
                        this.currentPanel.findChild("label" + 22).setText(this.gameState.upgradeStats[this.gameState.currentWeapon][1][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1] + "%");
                    } else {
                        this.currentPanel.findChild("label" + 21).setText(Integer.toString(this.gameState.upgradeStats[this.gameState.currentWeapon][0][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1]));
                    }
                }

                this.currentPanel.findChild("label23").setText(this.gameState.upgradeStats[this.gameState.currentWeapon][4][this.gameState.upgradeLevels[this.gameState.currentWeapon] - 1] + "%");
                this.currentPanel.findChild("textbox0").setText(this.weaponDescriptions[this.gameState.currentWeapon]);
                return;
            }

            this.currentPanel.findChild("label13").setImage(null);
            this.currentPanel.findChild("label20").setText("");

            for(i = 0; i < 2; ++i) {
                this.currentPanel.findChild("label" + (i + 21)).setText("");
            }

            this.currentPanel.findChild("label23").setText("");
        } else {
            if (this.gameState.screen != 37) {
                return;
            }

            if (this.gameState.quests.currentQuest != -1) {
                for(i = 0; i <= 4; ++i) {
                    this.currentPanel.findChild("label" + (i + 21)).setText(this.taskTexts[i]);
                }

                this.currentPanel.findChild("textbox0").setText(this.taskTexts[5]);
                return;
            }

            for(i = 0; i <= 4; ++i) {
                this.currentPanel.findChild("label" + (i + 21)).setText("");
            }
        }

        this.currentPanel.findChild("textbox0").setText("");
    }

    /**
     * Builds taskTexts for the current quest and leaves everything unchanged when there is none.
     * Entry 0 follows the same goal rules as updateTaskText. Entry 1 is the character from column
     * 4, left null when that column is -1. Entries 2 to 4 hold the rewards and entry 5 the quest's
     * text line.
     */
    public final void loadTaskInfo() {
        if (this.gameState.quests.currentQuest != -1) {
            this.taskTexts = null;
            this.taskTexts = new String[6];
            if (this.gameState.quests.questData[this.gameState.quests.currentQuest][6] == -1) {
                this.taskTexts[0] = "和" + this.characterNames[this.gameState.quests.questData[this.gameState.quests.currentQuest][4]] + "对话";
            } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] <= 26) {
                this.taskTexts[0] = this.itemNames[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]] + " " + this.gameState.quests.questProgress[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]] + "/" + this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][1];
            } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] == 29) {
                this.taskTexts[0] = "神殿钥匙 " + this.gameState.quests.questProgress[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]] + "/" + this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][1];
            } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] == 27) {
                this.taskTexts[0] = this.enemyNames[this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][2]] + " " + this.gameState.quests.questProgress[27] + "/" + this.gameState.quests.questTargets[this.gameState.quests.questData[this.gameState.quests.currentQuest][7]][this.gameState.quests.questData[this.gameState.quests.currentQuest][8]][1];
            } else if (this.gameState.quests.questData[this.gameState.quests.currentQuest][7] == 30) {
                this.taskTexts[0] = "生命等级升到2级";
            } else {
                this.taskTexts[0] = "龙渊升到2级";
            }

            if (this.gameState.quests.questData[this.gameState.quests.currentQuest][4] != -1) {
                this.taskTexts[1] = this.characterNames[this.gameState.quests.questData[this.gameState.quests.currentQuest][4]];
            }

            int i;
            // questRewards[q] holds {type, amount} pairs from index 1 on, and pair k goes to
            // taskTexts[2 + k]. Example: entries 1 to 4 holding 1, 500, 0, 20 give "金钱 500" and
            // "经验 20".
            if (this.gameState.quests.questRewards[this.gameState.quests.currentQuest].length > 1) {
                for(i = 0; i < this.gameState.quests.questRewards[this.gameState.quests.currentQuest].length; ++i) {
                    if (i % 2 == 1) {
                        this.taskTexts[2 + i / 2] = this.materialNames[this.gameState.quests.questRewards[this.gameState.quests.currentQuest][i]] + " " + this.gameState.quests.questRewards[this.gameState.quests.currentQuest][i + 1];
                    }
                }
            }

            // Reward slots that were not filled get "", so every reward label receives text.
            for(i = 0; i < 3; ++i) {
                if (null == this.taskTexts[i + 2]) {
                    this.taskTexts[i + 2] = "";
                }
            }

            this.taskDialogs = null;
            // Quests are stored ten to a file: quest 23 reads /rwjx/2.txt and takes column 0 of
            // its row 3.
            new TextFileReader(this.getClass().getResourceAsStream("/rwjx/" + this.gameState.quests.currentQuest / 10 + ".txt"));
            this.taskDialogs = TextFileReader.readLines("/rwjx/" + this.gameState.quests.currentQuest / 10 + ".txt");
            this.taskTexts[5] = this.taskDialogs[this.gameState.quests.currentQuest % 10][0];
        }

    }

    /**
     * Keys for the upgrade screens. On 39, keyBit 4 and 8 step the category back and forward with
     * wrap-around and recompute the cost; 64 closes an open dialog and 16 confirms. On 27, lastKey
     * switches weapons; keyBit 16 moves on to the price screen 38 and confirms the purchase there.
     * Confirming takes two presses: the first opens "是否升级", the second pays while it shows. When
     * the price exceeds gold, the gold SMS offer (dispatchCommand(3)) opens instead.
     */
    public final void handleKey() {
        if (this.gameState.screen == 39) {
            if (this.keyBit == 4 && !this.gameState.dialogVisible) {
                --this.selectedCategory;
                if (this.selectedCategory < 0) {
                    this.selectedCategory = 2;
                }

                this.updateUpgradeCost();
                return;
            }

            if (this.keyBit == 8 && !this.gameState.dialogVisible) {
                ++this.selectedCategory;
                if (this.selectedCategory > 2) {
                    this.selectedCategory = 0;
                }

                this.updateUpgradeCost();
                return;
            }

            if (this.keyBit == 64 && this.gameState.dialogVisible) {
                this.clearDialog();
                this.keyBit = 0;
                return;
            }

            if (this.keyBit == 16) {
                // Levels stop at 9; at 9 a message reports the maximum instead.
                if (this.gameState.skillLevels[this.selectedCategory] < 9) {
                    if (this.gameState.gold < this.upgradeCost) {
                        this.gameState.smsState.dispatchCommand(3);
                        this.gameState.lastKey = 0;
                        this.keyBit = 0;
                    } else if (!this.gameState.dialogVisible) {
                        this.showDialog("是否升级", 0, 0);
                    } else {
                        this.clearDialog();
                        this.gameState.gold -= this.upgradeCost;
                        // When materials were bought with gold the whole stock was short, so it
                        // drops to 0; otherwise exactly the need is taken. Example: category 1 at
                        // level 0 needs materialNeeds[1][1] = 10, so owning 4 costs 6 * 400 = 2400
                        // gold and leaves 0.
                        if (this.upgradeCost != 0) {
                            this.gameState.inventory[2 + this.selectedCategory][1] = 0;
                        } else {
                            this.gameState.inventory[2 + this.selectedCategory][1] -= this.materialNeeds[this.selectedCategory][this.gameState.skillLevels[this.selectedCategory] + 1];
                        }

                        this.gameState.skillLevels[this.selectedCategory]++;
                        // Category 0 raises maxHp and refills hp, and category 1 raises attack;
                        // category 2 changes no stat here and is read as a crit bonus in
                        // updateInfoPanel.
                        if (this.selectedCategory == 0) {
                            this.gameState.maxHp += this.gameState.hpPerLevel;
                            this.gameState.hp = this.gameState.maxHp;
                        } else if (this.selectedCategory == 1) {
                            this.gameState.attack += this.gameState.attackPerLevel;
                        }

                        // Computes the cost for the new level, so the next confirm charges the
                        // right amount.
                        this.updateUpgradeCost();
                    }
                } else {
                    this.showMessage("已升到最高级", 1);
                }
            }

        } else {
            if (this.gameState.screen != 27 && this.gameState.screen != 38) {
                return;
            }

            // These lastKey values call nextWeapon, and the values in the next test call
            // previousWeapon. Both act only on screen 27 with no dialog showing; on screen 38 the
            // key is taken without effect.
            if ((this.gameState.lastKey == 57 || this.gameState.lastKey == 54 || this.gameState.lastKey == -4) && !this.gameState.dialogVisible) {
                if (this.gameState.screen == 27) {
                    this.gameState.nextWeapon();
                    this.stopAnimation();
                }

                return;
            }

            if ((this.gameState.lastKey == 52 || this.gameState.lastKey == -3) && !this.gameState.dialogVisible) {
                if (this.gameState.screen == 27) {
                    this.gameState.previousWeapon();
                    this.stopAnimation();
                }

                return;
            }

            int i;
            if (this.keyBit == 64) {
                if (this.gameState.dialogVisible) {
                    this.clearDialog();
                    this.keyBit = 0;
                    return;
                }
            } else if (this.keyBit == 16) {
                if (this.gameState.screen == 27 && this.gameState.upgradeLevels[this.gameState.currentWeapon] < 10) {
                    this.gameState.screen = 38;
                    this.stopAnimation();
                    this.loadPanel("weaponlvup2.uid");
                    this.upgradeCost = 0;

                    // Sums the gold for each of the three materials that fall short of the next
                    // level's need. Example: needing 3 of inventory row 2 while owning 1 adds 2 *
                    // priceTable[0][3] = 200.
                    for(i = 0; i < 3; ++i) {
                        if (this.gameState.inventory[i + 2][1] - this.gameState.upgradeStats[this.gameState.currentWeapon][i + 5][this.gameState.upgradeLevels[this.gameState.currentWeapon]] < 0) {
                            this.upgradeCost += (this.gameState.upgradeStats[this.gameState.currentWeapon][i + 5][this.gameState.upgradeLevels[this.gameState.currentWeapon]] - this.gameState.inventory[i + 2][1]) * this.priceTable[0][i + 3];
                        }
                    }

                    this.upgradeMessage = null;
                    if (this.upgradeCost == 0) {
                        this.upgradeMessage = "是否升级？";
                    } else {
                        this.upgradeMessage = "材料不足缺少的材料将用" + this.upgradeCost + "铜币自动购买。是否升级？,";
                    }
                } else if (this.gameState.screen == 27 && this.gameState.upgradeLevels[this.gameState.currentWeapon] >= 10) {
                    this.showMessage("已升到最高级", 1);
                } else if (this.gameState.screen == 38 && this.gameState.upgradeLevels[this.gameState.currentWeapon] < 10) {
                    // Total price is row 3 times 10 plus the material shortfall.
                    if (this.gameState.gold < this.gameState.upgradeStats[this.gameState.currentWeapon][3][this.gameState.upgradeLevels[this.gameState.currentWeapon]] * 10 + this.upgradeCost) {
                        this.gameState.smsState.dispatchCommand(3);
                        this.gameState.lastKey = 0;
                        this.keyBit = 0;
                    } else if (!this.gameState.dialogVisible) {
                        this.showDialog("是否升级", 0, 0);
                    } else {
                        this.clearDialog();
                        this.gameState.gold -= this.gameState.upgradeStats[this.gameState.currentWeapon][3][this.gameState.upgradeLevels[this.gameState.currentWeapon]] * 10 + this.upgradeCost;

                        // Each material is reduced by its need, or set to 0 when it was short,
                        // because the shortfall was paid in gold.
                        for(i = 0; i < 3; ++i) {
                            if (this.gameState.inventory[i + 2][1] - this.gameState.upgradeStats[this.gameState.currentWeapon][i + 5][this.gameState.upgradeLevels[this.gameState.currentWeapon]] < 0) {
                                this.gameState.inventory[i + 2][1] = 0;
                            } else {
                                this.gameState.inventory[i + 2][1] -= this.gameState.upgradeStats[this.gameState.currentWeapon][i + 5][this.gameState.upgradeLevels[this.gameState.currentWeapon]];
                            }
                        }

                        // After the level rises, the screen returns to 27 with a fresh
                        // weaponlvup.uid panel.
                        this.gameState.upgradeLevels[this.gameState.currentWeapon]++;
                        this.gameState.screen = 27;
                        this.loadPanel("weaponlvup.uid");
                        this.showMessage("升级成功", 1);
                    }
                }
            }

        }
    }

    /**
     * Switches to the game menu (26) with its first entry selected; gameMenuPanel must already
     * exist.
     */
    private void openGameMenu() {
        this.gameState.screen = 26;
        this.gameMenuPanel.selectedIndex = 0;
    }

    /**
     * Goes to stage index 31. From another stage it starts the load on screen 2 with counters[0]
     * at 0, which updateLoading turns into progress, and sets releaseStageFirst. When already
     * there, it only returns to screen 13 and drops the menu panel.
     */
    private void enterStage() {
        if (this.gameState.stageIndex != 31) {
            this.gameState.stageIndex = 31;
            this.gameState.screen = 2;
            this.gameState.counters[0] = 0;
            this.gameState.menuOpen = false;
            this.gameState.releaseStageFirst = 1;
        } else {
            this.gameState.screen = 13;
            this.gameState.menuOpen = false;
            this.currentPanel = null;
        }

    }

    /**
     * Routes a panel command to a handler chosen by screen, and ignores it while a transition is
     * still opening (active with counter 46 at 0). Screen 29 goes to the SMS handler, screen 13
     * handles LSOFT and RSOFT here, and other screens go to their own handler. With
     * returnToVillage set, screen 13 matches no branch and the command is dropped.
     */
    public final void handleCommand(String command) {
        if (!this.gameState.transitionActive || this.gameState.transitionActive && this.gameState.counters[46] != 0) {
            if (this.gameState.screen == 29) {
                this.handleSmsScreenCommand(command);
            } else {
                if (this.gameState.screen == 13 && !this.gameState.returnToVillage) {
                    if (command.equals("LSOFT")) {
                        if (!this.gameState.dialogVisible) {
                            this.gameState.screen = 14;
                            this.loadPanel("pause.uid");
                            this.stopAnimation();
                        } else if (this.gameState.reviveRequested) {
                            if (this.gameState.counters[45] >= 3) {
                                this.gameState.hp = this.gameState.maxHp;
                                this.gameState.sp = this.gameState.maxSp;
                                this.gameState.needsRestore = true;
                                this.gameState.itemCooldowns[3] = 0;
                                this.gameState.inventory[26][1]--;
                                this.clearDialog();
                                this.gameState.reviveRequested = false;
                            }
                        } else if (this.gameState.buyingRevive) {
                            if (this.gameState.counters[45] >= 3) {
                                if (this.gameState.gold >= 1000) {
                                    this.gameState.hp = this.gameState.maxHp;
                                    this.gameState.sp = this.gameState.maxSp;
                                    this.gameState.gold -= 1000;
                                    this.gameState.buyingRevive = false;
                                    this.clearDialog();
                                } else {
                                    this.clearDialog();
                                    this.gameState.smsState.dispatchCommand(3);
                                    this.gameState.buyingRevive = false;
                                }
                            }
                        } else {
                            // Crystal exchange: rows 21 to 25 are worth 50, 100, 150, 200 and 250
                            // exp each. Example: two of row 22 and one of row 25 give 450,
                            // reported as "获得经验450". At level 99 no exp is added, but the message
                            // is still written and the crystals are still removed.
                            if (this.gameState.level < 99) {
                                this.gameState.exp += this.gameState.inventory[21][1] * 50;
                                this.gameState.exp += this.gameState.inventory[22][1] * 100;
                                this.gameState.exp += this.gameState.inventory[23][1] * 150;
                                this.gameState.exp += this.gameState.inventory[24][1] * 200;
                                this.gameState.exp += this.gameState.inventory[25][1] * 250;
                            }

                            this.gameState.messages[this.gameState.messageIndex] = "获得经验" + (this.gameState.inventory[21][1] * 50 + this.gameState.inventory[22][1] * 100 + this.gameState.inventory[23][1] * 150 + this.gameState.inventory[24][1] * 200 + this.gameState.inventory[25][1] * 250);
                            this.gameState.messageIndex++;
                            if (this.gameState.messageIndex >= 3) {
                                this.gameState.messageIndex = 0;
                            }

                            this.gameState.inventory[21][1] = 0;
                            this.gameState.inventory[22][1] = 0;
                            this.gameState.inventory[23][1] = 0;
                            this.gameState.inventory[24][1] = 0;
                            this.gameState.inventory[25][1] = 0;
                            this.gameState.levelUp();
                            this.clearDialog();
                        }

                        this.gameState.actionPending = false;
                        return;
                    }

                    if (command.equals("RSOFT")) {
                        // With no dialog, RSOFT opens the game menu. Declining a charm revive sets
                        // returnToVillage, and any other dialog is cancelled, clearing
                        // buyingRevive.
                        if (!this.gameState.dialogVisible) {
                            this.openGameMenu();
                        } else if (this.gameState.reviveRequested) {
                            this.gameState.returnToVillage = true;
                            this.clearDialog();
                            this.gameState.reviveRequested = false;
                        } else {
                            if (this.gameState.buyingRevive) {
                                this.gameState.buyingRevive = false;
                            }

                            this.clearDialog();
                        }

                        this.gameState.actionPending = false;
                        return;
                    }
                } else {
                    if (this.gameState.screen == 28 || this.gameState.screen == 32) {
                        this.handleShopCommand(command);
                        return;
                    }

                    if (this.gameState.screen == 30 || this.gameState.screen == 31 || this.gameState.screen == 33) {
                        this.handleItemShopCommand(command);
                        return;
                    }

                    if (this.gameState.screen == 14) {
                        this.handlePauseScreenCommand(command);
                        return;
                    }

                    if (this.gameState.screen == 6 || this.gameState.screen == 7 || this.gameState.screen == 5) {
                        this.handleHelpScreenCommand(command);
                        return;
                    }

                    // Screen 26 reaches the game menu handler in every case; screens 27, 38 and 39
                    // reach it only while no dialog shows.
                    if (this.gameState.screen == 26 || (this.gameState.screen == 27 || this.gameState.screen == 38 || this.gameState.screen == 39) && !this.gameState.dialogVisible) {
                        this.handleGameMenuCommand(command);
                        return;
                    }

                    if (this.gameState.screen == 34 || this.gameState.screen == 35 || this.gameState.screen == 36 || this.gameState.screen == 37) {
                        this.handleStatusScreenCommand(command);
                        return;
                    }
                }
            }

        }
    }

    /**
     * SMS screen commands. "1" and "2" pick the single or two-message gold offer as sendIndex 0 or
     * 1 and show the offer at stage 5. LSOFT acts by smsType and stage: stage 0 shows the offer,
     * stage 4 or above sends through sendSms, and stages 2 and 3 leave the screen. RSOFT cancels
     * an open dialog, is ignored at stage 1, and otherwise leaves according to the type.
     */
    private void handleSmsScreenCommand(String command) {
        if (this.gameState.screen == 29) {
            if (command.equals("1")) {
                this.gameState.smsState.stage = 5;
                this.loadSmsPanel("smsstate.uid");
                this.gameState.smsState.sendIndex = 0;
                this.updateSmsText();
                return;
            }

            if (command.equals("2")) {
                this.gameState.smsState.stage = 5;
                this.loadSmsPanel("smsstate.uid");
                this.gameState.smsState.sendIndex = 1;
                this.updateSmsText();
                return;
            }

            if (command.equals("LSOFT")) {
                if (this.gameState.smsState.stage == 0) {
                    this.gameState.smsState.stage = 5;
                    this.loadSmsPanel("smsstate.uid");
                    this.updateSmsText();
                } else if (this.gameState.smsState.smsType == 0 && this.gameState.smsState.stage == 3) {
                    this.gameState.closeSms();
                    this.smsPanel = null;
                } else if (this.gameState.smsState.smsType == 0 && this.gameState.smsState.stage >= 4) {
                    this.sendSms(0);
                } else if (this.gameState.smsState.smsType == 0 && this.gameState.smsState.stage == 2) {
                    this.gameState.screen = 25;
                } else if (this.gameState.smsState.smsType == 2 && this.gameState.smsState.stage >= 4) {
                    this.sendSms(0);
                } else if (this.gameState.smsState.smsType == 3 && this.gameState.smsState.stage >= 4) {
                    this.sendSms(this.gameState.smsState.sendIndex);
                } else if (this.gameState.smsState.smsType != 1 && this.gameState.smsState.smsType != 4) {
                    // Revive offer (2) at stage 2 or 3 returns to play (13); the gold offer (3)
                    // returns to the screen saved in lastState.
                    if (this.gameState.smsState.smsType == 2 && (this.gameState.smsState.stage == 3 || this.gameState.smsState.stage == 2)) {
                        this.smsPanel = null;
                        this.gameState.screen = 13;
                    } else if (this.gameState.smsState.smsType == 3 && (this.gameState.smsState.stage == 3 || this.gameState.smsState.stage == 2)) {
                        this.gameState.screen = this.gameState.smsState.lastState;
                        this.smsPanel = null;
                    }
                } else if (this.gameState.smsState.stage >= 4) {
                    // At stage 4 or above, the weapon (1) and village (4) offers send, except for
                    // a weapon already at level 10, which only gets the maximum-level message.
                    if (this.gameState.smsState.smsType != 4 && (this.gameState.smsState.smsType != 1 || this.gameState.upgradeLevels[this.gameState.currentWeapon] >= 10)) {
                        this.showMessage("已升到最高级", 1);
                    } else {
                        this.sendSms(0);
                    }
                } else if ((this.gameState.smsState.stage == 3 || this.gameState.smsState.stage == 2) && this.gameState.smsState.smsType == 1 || this.gameState.smsState.stage == 2 && this.gameState.smsState.smsType == 4) {
                    // Returns to lastState, reloading pause.uid or weaponlvup.uid when no panel is
                    // left for screen 14 or 27.
                    this.gameState.screen = this.gameState.smsState.lastState;
                    if (null == this.currentPanel) {
                        if (this.gameState.screen == 14) {
                            this.loadPanel("pause.uid");
                        } else if (this.gameState.screen == 27) {
                            this.loadPanel("weaponlvup.uid");
                        }
                    }
                    this.smsPanel = null;
                }else {
                    // The village offer at stage 3 goes straight to stage index 31.
                    if (this.gameState.smsState.stage == 3) {
                        this.enterStage();
                        this.smsPanel = null;
                    }
                }
            } else if (command.equals("RSOFT")) {
                if (!this.gameState.dialogVisible) {
                    // At stage 1, once sending has begun, RSOFT cannot leave the screen.
                    if (this.gameState.smsState.stage != 0 && this.gameState.smsState.stage < 2) {
                        return;
                    }

                    this.smsPanel = null;
                    // Leaving by type: activation returns to the map, the weapon offer to
                    // lastState and the village offer to the pause screen. The revive offer
                    // returns to play (13) and sets returnToVillage unless the stage is 3; types 3
                    // and 5 return to lastState.
                    if (this.gameState.smsState.smsType == 0) {
                        this.gameState.screen = 25;
                    } else if (this.gameState.smsState.smsType == 1 || this.gameState.smsState.smsType == 4) {
                        if (this.gameState.smsState.smsType == 1) {
                            this.gameState.screen = this.gameState.smsState.lastState;
                            if (null == this.currentPanel) {
                                if (this.gameState.screen == 14) {
                                    this.loadPanel("pause.uid");
                                } else if (this.gameState.screen == 27) {
                                    this.loadPanel("weaponlvup.uid");
                                }
                            }
                        } else {
                            this.gameState.screen = 14;
                            if (null == this.currentPanel) {
                                this.loadPanel("pause.uid");
                            }
                        }

                        if (this.gameState.smsState.smsType == 1) {
                            this.stopAnimation();
                            return;
                        }
                    } else if (this.gameState.smsState.smsType == 2) {
                        this.gameState.screen = 13;
                        if (this.gameState.smsState.stage != 3) {
                            this.gameState.returnToVillage = true;
                        }
                    }else if (this.gameState.smsState.smsType == 3 || this.gameState.smsState.smsType == 5) {
                        this.gameState.screen = this.gameState.smsState.lastState;
                    }
                } else {
                    this.clearDialog();
                    this.stopAnimation();
                }
            }

        }
    }

    /**
     * Shop menu commands: 购买道具 opens the potion shop (30), 武器 the weapon upgrade (27) and 材料 the
     * material shop (33). 卖出 opens the sell list (31) after rebuilding ownedItems, and RSOFT
     * returns to play.
     */
    private void handleShopCommand(String command) {
        if (command.equals("购买道具")) {
            this.gameState.screen = 30;
            this.loadPanel("buy1.uid");
        } else if (command.equals("武器")) {
            this.gameState.screen = 27;
            this.loadPanel("weaponlvup.uid");
        } else if (command.equals("材料")) {
            this.gameState.screen = 33;
            this.loadPanel("buy2.uid");
        } else if (command.equals("卖出")) {
            // previousScreen lets RSOFT on the sell list go back to buysell2.uid when the list was
            // opened from screen 32.
            this.previousScreen = this.gameState.screen;
            this.gameState.screen = 31;
            this.loadPanel("sell.uid");
            this.updateList();
        } else if (command.equals("RSOFT")) {
            this.itemDescriptions = null;
            this.gameState.screen = 13;
            this.currentPanel = null;
        }
    }

    /**
     * Maps a shop command to a slot, or handles RSOFT. A purchase is checked against the unit
     * price priceTable[0][slot]: too little gold opens the gold SMS offer. Otherwise, with no
     * dialog open and fewer than 99 of the item owned, the quantity dialog opens with buyAmount 1.
     * Example: 复 is slot 2, inventory row 26, price 9999.
     */
    private void handleItemShopCommand(String command) {
        this.itemSlot = -1;
        if (command.equals("血")) {
            this.itemSlot = 0;
        } else if (command.equals("气")) {
            this.itemSlot = 1;
        } else if (command.equals("复")) {
            this.itemSlot = 2;
        } else if (command.equals("锡")) {
            this.itemSlot = 3;
        } else if (command.equals("铁")) {
            this.itemSlot = 4;
        } else if (command.equals("铜")) {
            this.itemSlot = 5;
        } else if (command.equals("RSOFT")) {
            this.stopAnimation();
            this.gameState.counters[1] = 0;
            this.scrollOffset = 0;
            // Screen 33, or the sell list opened from 32, returns to buysell2.uid (32); every
            // other case returns to buysell.uid (28). The list cursor and scroll are reset first.
            if ((this.previousScreen != 32 || this.gameState.screen != 31) && this.gameState.screen != 33) {
                this.gameState.screen = 28;
                this.loadPanel("buysell.uid");
            } else {
                this.gameState.screen = 32;
                this.loadPanel("buysell2.uid");
            }
        }

        if (this.itemSlot >= 0 && this.gameState.screen != 29) {
            if (this.gameState.gold >= this.priceTable[0][this.itemSlot]) {
                if (!this.gameState.dialogVisible) {
                    this.selectedItem = this.itemIndexMap[this.itemSlot];
                    if (this.gameState.inventory[this.selectedItem][1] < 99) {
                        this.stopAnimation();
                        this.showDialog("数量", 100, 0);
                        this.gameState.buyAmount = 1;
                    } else {
                        this.showMessage("数量已满", 1);
                    }
                }
            } else {
                this.gameState.smsState.dispatchCommand(3);
                this.gameState.lastKey = 0;
                this.keyBit = 0;
            }
        }

    }

    /**
     * Pause menu commands. RSOFT and 继续 resume play. 武器, 铜币 and 返回 work only while featureLocked
     * is 0: 武器 opens the weapon SMS offer unless savedValue is 1, and 铜币 opens the gold offer. 返回
     * goes to stage index 31 at once when savedValue is 1 or the unlock is owned, else opens the
     * village offer. 音乐 and 帮助 set menuOpen so their RSOFT comes back here; 退出 calls
     * changeScreen(1, 2) and plays sound 1 when soundMode is 1.
     */
    private void handlePauseScreenCommand(String command) {
        if (!command.equals("RSOFT") && !command.equals("继续")) {
            if (command.equals("武器")) {
                if (this.gameState.featureLocked == 0) {
                    if (GameCanvas.savedValue != 1) {
                        this.gameState.smsState.dispatchCommand(1);
                    }
                } else {
                    this.showMessage("功能尚未开启", 1);
                }
            } else if (command.equals("铜币")) {
                if (this.gameState.featureLocked == 0) {
                    this.gameState.smsState.dispatchCommand(3);
                } else {
                    this.showMessage("功能尚未开启", 1);
                }
            } else if (command.equals("返回")) {
                if (this.gameState.featureLocked == 0) {
                    if (GameCanvas.savedValue != 1) {
                        // smsState.counters[7] > 0 means the return-to-village unlock has already been
                        // bought.
                        if (this.gameState.smsState.counters[7] > 0) {
                            this.enterStage();
                        } else {
                            this.gameState.smsState.dispatchCommand(4);
                        }
                    } else {
                        this.enterStage();
                    }
                } else {
                    this.showMessage("功能未开启", 1);
                }
            } else if (command.equals("音乐")) {
                this.volume = this.gameState.canvas.getVolume();
                this.gameState.screen = 5;
                this.loadPanel("sound.uid");
                this.gameState.menuOpen = true;
            } else if (command.equals("帮助")) {
                this.gameState.screen = 6;
                this.loadPanel("help.uid");
                this.gameState.menuOpen = true;
            } else if (command.equals("退出")) {
                this.gameState.changeScreen(1, 2);
                this.gameState.menuOpen = false;
                if (this.gameState.soundMode == 1) {
                    this.gameState.sound.prepare(1);
                    this.gameState.sound.play();
                }
            }
        } else {
            this.gameState.screen = 13;
            this.gameState.menuOpen = false;
            this.currentPanel = null;
        }

    }

    /**
     * RSOFT on the sound or help screen returns to pause when opened from there (menuOpen set);
     * screen 7, or either screen without menuOpen, calls returnToState(1).
     */
    private void handleHelpScreenCommand(String command) {
        if (command.equals("RSOFT")) {
            if (this.gameState.screen != 6 && this.gameState.screen != 5 || !this.gameState.menuOpen) {
                this.currentPanel = null;
                this.gameState.returnToState(1);
            } else {
                this.gameState.screen = 14;
                this.loadPanel("pause.uid");
            }
        }

    }

    /**
     * Game menu commands. RSOFT on the menu itself (26) frees the quest and item texts, resets the
     * list and returns to play. On the price screen 38 it goes back to 27, on 27 to buysell2.uid
     * (32), and on 39 to play. The other commands open the item (34), status (35), weapon (36) and
     * task (37) pages; the item page first reloads the descriptions and rebuilds ownedItems.
     */
    private void handleGameMenuCommand(String command) {
        if (command.equals("RSOFT")) {
            if (this.gameState.screen == 26) {
                this.taskTexts = null;
                this.taskDialogs = null;
                this.itemDescriptions = null;
                this.gameState.counters[1] = 0;
                this.scrollOffset = 0;
            } else {
                this.stopAnimation();
                this.currentPanel = null;
            }

            if (this.gameState.screen == 38) {
                this.gameState.screen = 27;
                this.loadPanel("weaponlvup.uid");
            } else if (this.gameState.screen == 27) {
                this.gameState.screen = 32;
                this.gameState.menu.loadPanel("buysell2.uid");
            } else {
                this.gameState.screen = 13;
            }
        } else if (command.equals("道具")) {
            this.itemDescriptions = null;
            new TextFileReader(this.getClass().getResourceAsStream("/rwjx/daoju.txt"));
            this.itemDescriptions = TextFileReader.readLines("/rwjx/daoju.txt");
            this.gameState.screen = 34;
            this.loadPanel("item.uid");
            this.updateList();
        } else if (command.equals("状态")) {
            this.gameState.screen = 35;
            this.loadPanel("man.uid");
        } else if (command.equals("武器")) {
            this.gameState.screen = 36;
            this.loadPanel("weapon.uid");
        } else if (command.equals("任务")) {
            this.previousScreen = this.gameState.screen;
            this.gameState.screen = 37;
            this.loadPanel("renwu.uid");
            this.loadTaskInfo();
        }

    }

    /**
     * RSOFT on a page returns to play when the task page was opened from screen 13, and to the
     * game menu otherwise; the panel is dropped in both cases.
     */
    private void handleStatusScreenCommand(String command) {
        if (command.equals("RSOFT")) {
            if (this.gameState.screen == 37 && this.previousScreen == 13) {
                this.gameState.screen = 13;
                this.taskTexts = null;
                this.taskDialogs = null;
                this.itemDescriptions = null;
                this.gameState.counters[1] = 0;
                this.scrollOffset = 0;
            } else {
                this.openGameMenu();
            }

            this.currentPanel = null;
        }

    }

    /**
     * Shows a window of at most five rows starting at scrollOffset. visibleEnd becomes the end
     * row index. Item id 28 uses icon 31. The sell list shows a tenth of
     * priceTable[1] for each item.
     */
    private void drawItemList(int listType, int pageSize) {
        // Example: eight items with scrollOffset 3 show rows 3 to 7; with scrollOffset 4 the end
        // is also 8, showing four rows.
        this.visibleEnd = this.ownedItems.size();
        if (this.visibleEnd - this.scrollOffset >= 5) {
            this.visibleEnd = 5 + this.scrollOffset;
        }

        int i;
        // Markers and icons of all five rows are cleared first, so rows past the end of a short
        // list show none.
        for(i = 0; i < this.listMarkerIds[listType].length; ++i) {
            this.currentPanel.findChild(this.listMarkerIds[listType][i]).setImage(null);
        }

        for(i = 0; i < this.listSlotIds[1].length; ++i) {
            this.currentPanel.findChild(this.listSlotIds[1][i]).setImage(null);
        }

        for(int row = this.scrollOffset; row < this.visibleEnd; ++row) {
            int[] entry;
            if ((entry = (int[])this.ownedItems.elementAt(row))[0] != 28) {
                this.currentPanel.findChild(this.listSlotIds[listType][row - this.scrollOffset]).setImage(this.gameState.itemImages[entry[0]]);
            } else {
                this.currentPanel.findChild(this.listSlotIds[listType][row - this.scrollOffset]).setImage(this.gameState.itemImages[31]);
            }

            if (listType == 0) {
                this.currentPanel.findChild(this.listDetailIds[listType][row - this.scrollOffset]).setText(this.itemNames[entry[0]] + " x " + entry[1]);
            } else {
                this.currentPanel.findChild(this.listDetailIds[listType][row - this.scrollOffset]).setText(this.itemNames[entry[0]]);
                this.currentPanel.findChild(this.priceLabelIds[row - this.scrollOffset]).setText(Integer.toString(this.priceTable[1][entry[0]] / 10));
            }

            // The row under the cursor (counters[1]) gets the marker and its description; in the
            // sell list it also sets selectedItem and shows the owned count in label9.
            if (row == this.gameState.counters[1]) {
                this.currentPanel.findChild(this.listMarkerIds[listType][row - this.scrollOffset]).setImage(this.gameState.icons[6]);
                this.currentPanel.findChild("textbox0").setText(this.itemDescriptions[entry[0]][0]);
                if (listType == 1) {
                    this.selectedItem = entry[0];
                    this.currentPanel.findChild("label9").setText(Integer.toString(entry[1]));
                }
            }
        }
    }

    /**
     * Rebuilds ownedItems from the inventory rows with a positive count. On the sell (31) and item
     * (34) screens it also clears the list labels, textbox0 and label9, plus labels 18 to 22 on
     * screen 34, so drawItemList can refill them. It leaves counters[1] and scrollOffset as they
     * are.
     */
    public final void updateList() {
        this.ownedItems = null;
        this.ownedItems = new Vector();

        for(int i = 0; i < this.gameState.inventory.length; ++i) {
            if (this.gameState.inventory[i][1] > 0) {
                this.ownedItems.addElement(this.gameState.inventory[i]);
            }
        }

        if (null != this.currentPanel && (this.gameState.screen == 31 || this.gameState.screen == 34)) {
            for(int i = 0; i < this.listDetailIds[1].length; ++i) {
                this.currentPanel.findChild(this.listDetailIds[1][i]).setText("");
            }

            for(int i = 0; i < this.priceLabelIds.length; ++i) {
                this.currentPanel.findChild(this.priceLabelIds[i]).setText("");
            }

            this.currentPanel.findChild("textbox0").setText("");
            this.currentPanel.findChild("label9").setText("");
            if (this.gameState.screen == 34) {
                for(int label = 18; label <= 22; ++label) {
                    this.currentPanel.findChild("label" + label).setText("");
                }
            }
        }

    }

    /**
     * Moves the list cursor counters[1] back or forward with wrap-around, keeping it inside the
     * five-row window. Going past the last row returns to row 0 with scrollOffset 0. Going before
     * row 0 jumps to the last row with scrollOffset size - 5, at least 0. Example: with eight
     * items, going back from row 0 gives row 7 and offset 3. With an empty list, going back leaves
     * the cursor at -1.
     */
    public final void scrollItemList(int direction) {
        if (this.gameState.lastKey != 50 && this.gameState.lastKey != -1) {
            if (this.gameState.lastKey == 56 || this.gameState.lastKey == -2) {
                this.stopAnimation();
                this.gameState.counters[1]++;
                if (this.gameState.counters[1] >= this.ownedItems.size()) {
                    this.gameState.counters[1] = 0;
                    this.scrollOffset = 0;
                } else if (this.gameState.counters[1] - this.scrollOffset > 4) {
                    this.scrollOffset = this.gameState.counters[1] - 4;
                }
            }
        } else {
            this.stopAnimation();
            this.gameState.counters[1]--;
            if (this.gameState.counters[1] < 0) {
                this.gameState.counters[1] = this.ownedItems.size() - 1;
                this.scrollOffset = this.gameState.counters[1] - 4;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (this.gameState.counters[1] < this.scrollOffset) {
                this.scrollOffset = this.gameState.counters[1];
            }
        }

        // Ends any transition at once, as stopAnimation does, even when the key matched neither
        // direction.
        if (this.gameState.transitionActive) {
            this.gameState.counters[45] = 0;
            this.gameState.counters[46] = 0;
            this.gameState.transitionActive = false;
        }

    }
}
