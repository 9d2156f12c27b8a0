import java.io.InputStream;
import java.io.InputStreamReader;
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

    public static synchronized String get(String key, String def)
    {
        if (values == null)
        {
            values = new Hashtable();
            load();
        }
        String value = (String) values.get(key);
        return (value == null) ? def : value;
    }

    private static void load()
    {
        try
        {
            InputStream in = SmsConfig.class.getResourceAsStream("/sms.txt");
            if (in == null)
            {
                return;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                c = reader.read();
                if (c == -1 || c == '\n' || c == '\r')
                {
                    String s = line.toString().trim();
                    int eq = s.indexOf('=');
                    if (eq > 0 && s.charAt(0) != '#')
                    {
                        values.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                    }
                    line.setLength(0);
                }
                else
                {
                    line.append((char) c);
                }
            }
            while (c != -1);
            reader.close();
        }
        catch (Exception e)
        {
        }
    }

    /** {text, number} of the QQ score upload SMS. */
    public static String[] getActivationParams()
    {
        return new String[] {get("activateText", ""), get("activateNumber", get("number", ""))};
    }

    /** {text, number} of a payment SMS of the given mode. */
    public static String[] getPaymentParams(int mode)
    {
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
