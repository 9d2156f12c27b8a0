import java.util.Hashtable;

/**
 * The SMS parameters, read once from /sms.txt (key=value lines, # comments) on first use.
 * A missing file or key gives the default, so the game still runs; sends then fail.
 */
public final class SmsConfig
{
    private static Hashtable values;

    private SmsConfig()
    {
    }

    /**
     * Synchronized so two threads cannot both see null and load the file twice.
     */
    public static synchronized String get(String key, String def)
    {
        if (values == null)
        {
            values = new Hashtable();
            // The table is set before load(), so a missing or empty file is never read again and
            // every key then gives its default.
            load();
        }
        String value = (String) values.get(key);
        return (value == null) ? def : value;
    }

    private static void load()
    {
        // one key=value a line; no value holds a comma, so a row's first column is its line
        String[][] rows = TextFileReader.readLines("/sms.txt");
        for (int i = 0; i < rows.length; i++)
        {
            String line = rows[i][0];
            int eq = line.indexOf('=');
            // eq > 0 skips lines with an empty key; a later line with the same key replaces the
            // earlier value.
            if (eq > 0 && line.charAt(0) != '#')
            {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** {text, number} of the QQ score upload SMS. */
    public static String[] getActivationParams()
    {
        // The shared "number" key is the fallback when activateNumber is absent.
        return new String[] {get("activateText", ""), get("activateNumber", get("number", ""))};
    }

    /** {text, number} of a payment SMS of the given mode. */
    public static String[] getPaymentParams(int mode)
    {
        // mode is appended in decimal: mode 3 reads payText3 and payNumber3.
        return new String[] {get("payText" + mode, ""), get("payNumber" + mode, get("number", ""))};
    }

    public static String getGameId()
    {
        return get("gameId", "");
    }

    public static String getChannelId()
    {
        return get("channelId", "");
    }

    public static String getVersion()
    {
        return get("version", "");
    }

    public static String getDeviceId()
    {
        return get("deviceId", "");
    }

    public static String getUserId()
    {
        return get("userId", "");
    }
}
