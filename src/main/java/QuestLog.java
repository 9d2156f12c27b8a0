/**
 * The quest table. questData rows: [1] state (3 is done), [4] quest giver (a characterNames
 * index), [6] -1 for a talk quest, [7] target kind, [8] target row in questTargets. questRewards
 * rows hold (materialNames index, amount) pairs from index 1; questTargets[kind][row][1] is the
 * count needed and [2] the enemy of a kind-27 quest. level, the story's progress, opens stages
 * on the map.
 */
public final class QuestLog
{
    // one row a quest: {giver, target kind, target row}; kind -1 is a talk quest, 0..26 an item
    // (itemNames), 27 an enemy (row = enemyNames index), 29 the temple key, 30 the life level, 31
    // the weapon level. The enemies come in the order of the stages that hold them, the items
    // from the enemies that drop them or the maps that hold them; 西施 is met in the village once
    // quest 27 is done.
    private static final byte[][] QUESTS = {{0, -1, 0}, {0, 27, 6}, {1, 6, 0}, {0, 27, 8}, {3, 31, 0}, {0, 27, 5}, {3, -1, 0}, {1, 7, 0}, {1, 10, 0}, {0, 27, 15}, {1, 8, 0}, {0, 27, 2}, {0, 27, 0}, {3, 30, 0}, {1, 9, 0}, {0, 27, 1}, {0, 27, 14}, {1, 17, 0}, {0, -1, 0}, {0, 27, 3}, {1, 11, 0}, {0, 27, 7}, {1, 20, 0}, {1, 16, 0}, {0, 27, 4}, {0, 27, 16}, {3, -1, 0}, {0, 27, 11}, {2, -1, 0}, {1, 13, 0}, {0, 27, 9}, {1, 19, 0}, {1, 18, 0}, {0, 27, 10}, {1, 12, 0}, {0, 27, 17}, {0, 27, 12}, {1, 15, 0}, {0, 27, 13}, {1, 14, 0}, {0, 29, 0}, {0, 27, 18}, {2, -1, 0}};

    // the story starts with quest 0 given, which opens the first stage
    int level = 1;
    int questsDone;
    int currentQuest = 0;
    String questText;
    /**
     * One row per entry of QUESTS; the constructor fails if QUESTS ever holds more than 43 rows.
     */
    int[][] questData = new int[43][9];
    int[] questProgress = new int[31];
    int[][] questRewards = new int[43][];
    /**
     * One slot per target kind, each starting with a single row; kind 27 is replaced below.
     */
    int[][][] questTargets = new int[31][1][3];

    public QuestLog()
    {
        // Rewards grow with the quest: quest 0 gives 50 and 100, quest 42 gives 2150 and 4300.
        for (int q = 0; q < QUESTS.length; q++)
        {
            this.questData[q][4] = QUESTS[q][0];
            // [6] only marks a talk quest; the kind itself goes to [7].
            this.questData[q][6] = QUESTS[q][1] == -1 ? -1 : 0;
            this.questData[q][7] = QUESTS[q][1];
            this.questData[q][8] = QUESTS[q][2];
            // experience and coins, growing with the quest
            this.questRewards[q] = new int[] {0, 0, 50 * (q + 1), 1, 100 * (q + 1)};
        }

        for (int kind = 0; kind < this.questTargets.length; kind++)
        {
            // The temple key needs one; every other kind needs three.
            this.questTargets[kind][0][1] = kind == 29 ? 1 : 3;
        }

        // five of each enemy
        this.questTargets[27] = new int[19][3];
        // Row number equals the enemy index, so a kind-27 quest's row picks its enemy.
        for (int enemy = 0; enemy < 19; enemy++)
        {
            this.questTargets[27][enemy][1] = 5;
            this.questTargets[27][enemy][2] = enemy;
        }
    }
}
