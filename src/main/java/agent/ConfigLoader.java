package agent;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import multime.MultiME;

public class ConfigLoader
{
    public ConfigLoader()
    {
    }

    public static int nextRandomInt()
    {
        Random random = new Random(System.currentTimeMillis());
        // A fresh Random seeded by the clock, so two calls in the same millisecond return the same
        // value.
        return random.nextInt() ^ 0xaaaaaaaa;
    }

    public static byte[] parseIpBytes(String s)
    {
        byte abyte0[] = new byte[4];
        for(int i = 0; i < 3; i++)
        {
            int j;
            for(j = 0; j < 3; j++)
                if(s.charAt(j) == '.')
                    break;

            abyte0[i] = (byte)Integer.parseInt(s.substring(0, j));
            s = s.substring(j + 1);
        }

        abyte0[3] = (byte)Integer.parseInt(s);
        return abyte0;
    }

    /**
     * Little-endian: the byte at i is least significant.
     */
    public static int readInt(byte abyte0[], int i)
    {
        return abyte0[i] & 0xff |
               abyte0[++i] << 8 & 0xff00 |
               abyte0[++i] << 16 & 0xff0000 |
               abyte0[++i] << 24 & 0xff000000;
    }

    public static void writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i] = (byte)(j & 0xff);
        abyte0[++i] = (byte)(j >> 8 & 0xff);
        abyte0[++i] = (byte)(j >> 16 & 0xff);
        abyte0[++i] = (byte)(j >> 24 & 0xff);
    }

    /**
     * Writes a 4-byte little-endian length, then one byte per char; the buffer needs 4 + length
     * bytes from i. Returns the char count, not the bytes written.
     */
    public static int writeCp1251String(byte abyte0[], int i, String s)
    {
        int j = s.length();
        writeInt(abyte0, i, j);
        i += 4;
        for(int l = 0; l < j; l++)
        {
            char c = s.charAt(l);
            switch(c)
            {
            case 1025:
                abyte0[i++] = (byte)168;
                break;

            case 1105:
                abyte0[i++] = (byte)184;
                break;

            default:
                // Maps the basic Cyrillic block U+0410 to U+044F onto bytes 192 to 255; other
                // characters keep only their low 8 bits.
                if((c >= '\u0410') & (c <= '\u044F'))
                    abyte0[i++] = (byte)((c - 1040) + 192 & 0xff);
                else
                    abyte0[i++] = (byte)(c & 0xff);
                break;
            }
        }

        return j;
    }

    public static String readCp1251String(byte abyte0[], int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer(j);
        do
        {
            if(j-- == 0)
                break;
            int k = abyte0[i++] & 0xff;
            switch(k)
            {
            case 168:
                stringbuffer.append('\u0401');
                break;

            case 184:
                stringbuffer.append('\u0451');
                break;

            default:
                // Bytes 192 to 255 are the basic Cyrillic block; the others keep their code
                // point, as writeCp1251String writes them.
                if((k >= 192) & (k <= 255))
                    stringbuffer.append((char)((k - 192) + 1040));
                else
                    stringbuffer.append((char)k);
                break;
            }
        } while(true);
        return stringbuffer.toString();
    }

    public static String getString(Hashtable hashtable, String s, String s1)
    {
        String s2 = (String)hashtable.get(s);
        if(s2 == null)
            return s1;
        else
            return s2;
    }

    public static int getInt(Hashtable hashtable, String s, int i)
    {
        // Values must be stored as Integer; a String under the key throws ClassCastException.
        Integer integer = (Integer)hashtable.get(s);
        if(integer == null)
            return i;
        else
            return integer.intValue();
    }

    public static String padTwoDigits(String s)
    {
        if(s.length() == 1)
        {
            StringBuffer stringbuffer = new StringBuffer("0");
            stringbuffer.append(s);
            return stringbuffer.toString();
        } else
        {
            return s;
        }
    }

    public static String formatTime(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        if(date != null)
            calendar.setTime(date);
        String s = Integer.toString(calendar.get(11));
        String s1 = Integer.toString(calendar.get(12));
        return (new StringBuffer()).append(padTwoDigits(s)).append(":").append(padTwoDigits(s1)).toString();
    }

    public static String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        if(date != null)
            calendar.setTime(date);
        String s = Integer.toString(calendar.get(5));
        // Calendar months start at 0, hence the +1; the year is appended unpadded as four digits.
        String s1 = Integer.toString(calendar.get(2) + 1);
        String s2 = Integer.toString(calendar.get(1));
        return (new StringBuffer()).append(padTwoDigits(s)).append(".").append(padTwoDigits(s1)).append(".").append(padTwoDigits(s2)).toString();
    }

    /**
     * Expects "login|password"; the hash is the sum of the login's char codes and names the
     * account's history stores. With no '|' the default login and an empty password are used.
     */
    public static void loadCredentials(String s)
    {
        try
        {
            int i = s.indexOf('|');
            Navigator.login = s.substring(0, i);
            Navigator.password = s.substring(i + 1);
            Navigator.loginHash = 0;
            for(int j = 0; j < Navigator.login.length(); j++)
                Navigator.loginHash += Navigator.login.charAt(j);

        }
        catch(Exception exception)
        {
            Navigator.login = "\u0410\u0433\u0435\u043D\u0442@mail.ru";
            Navigator.password = new String();
            Navigator.loginHash = 0;
        }
        Navigator.historyPrefix = "H" + Navigator.loginHash + "_";
    }

	static
	{
		MultiME.classLoaded("agent.h");
	}

    public static void staticSuperCleaningRoutine()
    {
        ;
    }

    public static void staticClinitSuperClone()
    {
		MultiME.classLoaded("agent.h");
    }
}
