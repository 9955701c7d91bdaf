/*
 * Counts bytes sent and received, both for the running session and as totals kept across runs, and
 * turns the counts into charges. loadStats must run first: it reads the totals, the carried
 * charges and the start date from a string map in the "Traffic" record store and zeroes the
 * session counters. After that, addSentBytes and addReceivedBytes raise the session count and the
 * total together, and saveStats writes the totals back; session counts are never stored. Money is
 * an int with five fractional digits, which formatAmount and parseAmount convert to and from text.
 */
package agent;

import java.util.Hashtable;

import app.config.Settings;
import app.ui.RecordStoreConfig;
import multime.MultiME;

public class TrafficStats
{
    /**
     * Session counters start at 0 on every loadStats, while the totals also hold what earlier runs
     * saved.
     */
    public static int sessionBytesSent = 0;
    public static int sessionBytesReceived = 0;
    public static int totalBytesSent = 0;
    public static int totalBytesReceived = 0;
    /**
     * Charges carried from storage under "ci" and "co"; calcCharges adds them to the charge
     * computed from the totals.
     */
    public static int chargeSent = 0;
    public static int chargeReceived = 0;
    /**
     * statsStartDate marks when the totals began and is saved as "sd"; statsPeriodLabel marks when
     * this session began and is never saved.
     */
    public static String statsStartDate;
    public static String statsPeriodLabel;
    
    public TrafficStats()
    {
    }

    public static void loadStats()
    {
        RecordStoreConfig store = new RecordStoreConfig("Traffic");
        // A new session starts now, as "HH:MM DD.MM.YY" from the current clock, with no bytes yet.
        sessionBytesSent = sessionBytesReceived = 0;
        statsPeriodLabel = (new StringBuffer()).append(ConfigLoader.formatTime(null)).append(" ").append(ConfigLoader.formatDate(null)).toString();
        Hashtable values = store.loadMap();
        // Values are stored as decimal strings, so a stored value that is not an integer makes
        // parseInt throw out of loadStats.
        totalBytesSent = Integer.parseInt(ConfigLoader.getString(values, "ti", "0"));
        chargeSent = Integer.parseInt(ConfigLoader.getString(values, "ci", "0"));
        totalBytesReceived = Integer.parseInt(ConfigLoader.getString(values, "to", "0"));
        chargeReceived = Integer.parseInt(ConfigLoader.getString(values, "co", "0"));
        // Falls back to the current time and date only when no start date was saved, so the first
        // run sets it.
        statsStartDate = ConfigLoader.getString(values, "sd", (new StringBuffer()).append(ConfigLoader.formatTime(null)).append(" ").append(ConfigLoader.formatDate(null)).toString());
    }

    public static void saveStats()
    {
        RecordStoreConfig store = new RecordStoreConfig("Traffic");
        Hashtable values = new Hashtable(1);
        values.put("ti", Integer.toString(totalBytesSent));
        values.put("ci", Integer.toString(chargeSent));
        values.put("to", Integer.toString(totalBytesReceived));
        values.put("co", Integer.toString(chargeReceived));
        // statsStartDate must be non-null, which loadStats ensures, because Hashtable.put throws
        // on a null value.
        values.put("sd", statsStartDate);
        store.saveMap(values);
    }

    /**
     * The persisted keys are "ti" for totalBytesSent and "to" for totalBytesReceived.
     */
    public static void addSentBytes(int count)
    {
        sessionBytesSent += count;
        totalBytesSent += count;
    }

    public static void addReceivedBytes(int count)
    {
        sessionBytesReceived += count;
        totalBytesReceived += count;
    }

    public static int getTotalKb()
    {
        // Counts session bytes only, rounded down: 1500 sent plus 600 received is 2100 bytes,
        // giving 2.
        return (sessionBytesSent + sessionBytesReceived) / 1024;
    }

    // Amounts are fixed-point values with five fractional digits.
    public static String formatAmount(int i)
    {
        String s = "";
        String s1 = "";
        try
        {
            if(i != 0)
            {
                // For a positive amount, 150000 gives the whole part "1." and the fraction
                // "50000", padded to five digits. Trailing zeros are then cut while more than two
                // digits remain, giving "1.50"; 123 gives "0.00123".
                s = (new StringBuffer()).append(Integer.toString(i / 100000)).append(".").toString();
                for(s1 = Integer.toString(i % 100000); s1.length() != 5; s1 = (new StringBuffer()).append("0").append(s1).toString());
                do
                {
                    if(!s1.endsWith("0") || s1.length() <= 2)
                        break;
                    s1 = s1.substring(0, s1.length() - 1);
                } while(true);
                s1 = (new StringBuffer()).append(s).append(s1).toString();
            } else
            {
                return "0.00";
            }
        }
        catch(Exception exception)
        {
            s1 = "0.00";
        }
        return s1;
    }

    public static int parseAmount(String s)
    {
        try
        {
            // With no dot the text is a whole number, so "12" gives 1200000. Otherwise the
            // fraction is padded to five digits, so "1.5" gives 100000 + 50000 = 150000;
            // unparsable or null input gives 0.
            int i = s.indexOf('.');
            if(i < 0)
                return Integer.parseInt(s) * 100000;
            else
            {
                String fraction = s.substring(i + 1);
                while(fraction.length() < 5)
                    fraction = fraction + "0";
                return Integer.parseInt(s.substring(0, i)) * 100000 + Integer.parseInt(fraction);
            }
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    protected static int[] calcCharges(boolean flag)
    {
        int ai[] = new int[2];
        // Price per block comes from setting 90, with 5000000 (shown by formatAmount as "50.00")
        // as the default passed in; the block size in kilobytes comes from setting 92, default 50.
        int i = Settings.getInt(90, 5000000);
        int j = Settings.getInt(92, 50);
        if(flag)
        {
            // Any nonzero count pays for its full blocks plus one more. With the defaults, 1000
            // bytes cost 1 × 5000000 and 51200 bytes, exactly one full block, cost 2 × 5000000.
            if(sessionBytesSent != 0)
                ai[0] = (sessionBytesSent / (1024 * j) + 1) * i;
            else
                ai[0] = 0;
            if(sessionBytesReceived != 0)
                ai[1] = (sessionBytesReceived / (1024 * j) + 1) * i;
            else
                ai[1] = 0;
        } else
        {
            // The totals are charged on the bytes kept across runs.
            if(totalBytesSent != 0)
                ai[0] = (totalBytesSent / (1024 * j) + 1) * i + chargeSent;
            else
                ai[0] = chargeSent;
            if(totalBytesReceived != 0)
                ai[1] = (totalBytesReceived / (1024 * j) + 1) * i + chargeReceived;
            else
                ai[1] = chargeReceived;
        }
        // Index 0 holds the charge for sent bytes and index 1 the charge for received bytes.
        return ai;
    }

	static
	{
		// Registers the class with MultiME when it loads.
		MultiME.classLoaded("agent.e");
	}

    public static void staticSuperCleaningRoutine()
    {
        // Clears every static field, including both date strings.
        sessionBytesSent = 0;
        sessionBytesReceived = 0;
        totalBytesSent = 0;
        totalBytesReceived = 0;
        chargeSent = 0;
        chargeReceived = 0;
        statsStartDate = null;
        statsPeriodLabel = null;
    }

    public static void staticClinitSuperClone()
    {
		MultiME.classLoaded("agent.e");
    	// Re-registers the class and zeroes the counters and charges, but leaves statsStartDate
    	// and statsPeriodLabel as they are.
    	sessionBytesSent = 0;
        sessionBytesReceived = 0;
        totalBytesSent = 0;
        totalBytesReceived = 0;
        chargeSent = 0;
        chargeReceived = 0;
    }
}
