/**
 * The SMS mode and the one-send SMS texts, taken from /sms.txt through SmsConfig.
 */
public final class DataLoader
{
    private GameMIDlet midlet;

    public DataLoader(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    /** 1 selects the MDO panels and one-send texts, anything else 0. */
    public static int loadSavedValue()
    {
        // Any value other than exactly "1", including a missing mode, reads as 0.
        return "1".equals(SmsConfig.get("mode", "0")) ? 1 : 0;
    }

    /** {text, number} of the one-send SMS of mode 1 (activation), 2 (revive) or 3 (coins). */
    public final String[] loadStrings(int mode, int unused)
    {
        // A mode with no numberN key falls back to the general number entry.
        return new String[] {SmsConfig.get("text" + mode, ""), SmsConfig.get("number" + mode, SmsConfig.get("number", ""))};
    }
}
