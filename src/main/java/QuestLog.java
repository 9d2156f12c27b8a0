/**
 * The quest table. questData rows: [1] state (3 is done), [4] quest giver (a characterNames
 * index), [6] -1 for a talk quest, [7] target kind, [8] target row in questTargets. questRewards
 * rows hold (materialNames index, amount) pairs from index 1; questTargets[kind][row][1] is the
 * count needed and [2] the enemy of a kind-27 quest. level counts the quests done, which opens
 * stages on the map.
 */
public final class QuestLog
{
    int level;
    int questsDone;
    int currentQuest = -1;
    String questText;
    int[][] questData = new int[43][9];
    int[] questProgress = new int[31];
    int[][] questRewards = new int[43][1];
    int[][][] questTargets = new int[31][1][3];
}
