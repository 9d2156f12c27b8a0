/**
 * The chapter of the story the player has reached; GameMap reads it when a stage loads and
 * moves it on when one is finished.
 */
public final class SaveData
{
    int chapter;

    /**
     * Stores any int, negative included; nothing here checks the range.
     */
    public final void setChapter(int chapter)
    {
        this.chapter = chapter;
    }
}
