/*
 * Static helpers that convert between text, numbers and byte buffers and load account credentials:
 * a clock-seeded random int, dotted IPv4 text to four bytes, little-endian ints and one-byte
 * Cyrillic strings in byte buffers, typed Hashtable lookups with defaults, and zero-padded time
 * and date text. No state is kept here, apart from loadCredentials writing the login, password,
 * loginHash and historyPrefix fields of Navigator. The codecs pair up: writeCp1251String stores a
 * length with writeInt, which a reader must get back with readInt before calling readCp1251String.
 */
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

    /**
     * A new Random is seeded with the current time on each call, so the result depends only on the
     * millisecond the call runs in; the XOR is applied to every result alike.
     */
    public static int nextRandomInt()
    {
        Random random = new Random(System.currentTimeMillis());
        return random.nextInt() ^ 0xaaaaaaaa;
    }

    public static byte[] parseIpBytes(String address)
    {
        byte bytes[] = new byte[4];
        for(int part = 0; part < 3; part++)
        {
            int dot;
            for(dot = 0; dot < 3; dot++)
                if(address.charAt(dot) == '.')
                    break;

            bytes[part] = (byte)Integer.parseInt(address.substring(0, dot));
            address = address.substring(dot + 1);
        }

        bytes[3] = (byte)Integer.parseInt(address);
        return bytes;
    }

    /**
     * Little-endian: the byte at offset is least significant.
     */
    public static int readInt(byte data[], int offset)
    {
        // The masks drop the sign bits each byte picks up when widened to int. Example: bytes
        // 0x01, 0x02, 0x00, 0x00 give 0x0201, that is 513.
        return data[offset] & 0xff |
               data[++offset] << 8 & 0xff00 |
               data[++offset] << 16 & 0xff0000 |
               data[++offset] << 24 & 0xff000000;
    }

    /**
     * Inverse of readInt: 513 is written as 0x01, 0x02, 0x00, 0x00.
     */
    public static void writeInt(byte data[], int offset, int value)
    {
        data[offset] = (byte)(value & 0xff);
        data[++offset] = (byte)(value >> 8 & 0xff);
        data[++offset] = (byte)(value >> 16 & 0xff);
        data[++offset] = (byte)(value >> 24 & 0xff);
    }

    /**
     * Writes a 4-byte little-endian length, then one byte per char; the buffer needs 4 + length
     * bytes from offset. Returns the char count, not the bytes written.
     */
    public static int writeCp1251String(byte data[], int offset, String text)
    {
        int length = text.length();
        writeInt(data, offset, length);
        offset += 4;
        for(int index = 0; index < length; index++)
        {
            char ch = text.charAt(index);
            // Ё (1025) and ё (1105) map to 168 and 184, and the basic Cyrillic block 1040 to 1103
            // maps to 192 to 255, so 'Б' (1041) becomes 193; any other char keeps only its low
            // eight bits.
            switch(ch)
            {
            case 1025:
                data[offset++] = (byte)168;
                break;

            case 1105:
                data[offset++] = (byte)184;
                break;

            default:
                if((ch >= '\u0410') & (ch <= '\u044F'))
                    data[offset++] = (byte)((ch - 1040) + 192 & 0xff);
                else
                    data[offset++] = (byte)(ch & 0xff);
                break;
            }
        }

        return length;
    }

    public static String readCp1251String(byte data[], int offset, int length)
    {
        // The caller passes the offset just past the length prefix and the length read from it;
        // exactly length bytes are read, and a length of 0 gives an empty string.
        StringBuffer text = new StringBuffer(length);
        do
        {
            if(length-- == 0)
                break;
            int code = data[offset++] & 0xff;
            switch(code)
            {
            case 168:
                text.append('\u0401');
                break;

            case 184:
                text.append('\u0451');
                break;

            default:
                // Bytes 192 to 255 are the basic Cyrillic block; the others keep their code
                // point, as writeCp1251String writes them.
                if((code >= 192) & (code <= 255))
                    text.append((char)((code - 192) + 1040));
                else
                    text.append((char)code);
                break;
            }
        } while(true);
        return text.toString();
    }

    /**
     * The default is returned only when the key is absent; a value that is present must be a
     * String, or the cast throws ClassCastException.
     */
    public static String getString(Hashtable table, String key, String defaultValue)
    {
        String value = (String)table.get(key);
        if(value == null)
            return defaultValue;
        else
            return value;
    }

    /**
     * Same as getString, but a value that is present must be an Integer.
     */
    public static int getInt(Hashtable table, String key, int defaultValue)
    {
        Integer value = (Integer)table.get(key);
        if(value == null)
            return defaultValue;
        else
            return value.intValue();
    }

    /**
     * Only single-character input gets a leading zero: "7" becomes "07", while "12" or a
     * four-digit year passes unchanged.
     */
    public static String padTwoDigits(String digits)
    {
        if(digits.length() == 1)
        {
            StringBuffer padded = new StringBuffer("0");
            padded.append(digits);
            return padded.toString();
        } else
        {
            return digits;
        }
    }

    /**
     * A null date means the current time. Uses the 24-hour field, so 9:05 in the evening gives
     * "21:05" and in the morning "09:05".
     */
    public static String formatTime(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        if(date != null)
            calendar.setTime(date);
        String hours = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minutes = Integer.toString(calendar.get(Calendar.MINUTE));
        return (new StringBuffer()).append(padTwoDigits(hours)).append(":").append(padTwoDigits(minutes)).toString();
    }

    public static String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        if(date != null)
            calendar.setTime(date);
        String day = Integer.toString(calendar.get(Calendar.DATE));
        // Calendar months count from 0, hence the +1: March is 2 and shows as "03". A null date
        // means today, and the year keeps all its digits.
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        return (new StringBuffer()).append(padTwoDigits(day)).append(".").append(padTwoDigits(month)).append(".").append(padTwoDigits(year)).toString();
    }

    /**
     * Expects "login|password"; the hash is the sum of the login's char codes and names the
     * account's history stores. With no '|' the default login and an empty password are used.
     */
    public static void loadCredentials(String account)
    {
        try
        {
            // Example "ab|x" sets login "ab", password "x" and loginHash 97 + 98 = 195. A null
            // account, like a missing '|', throws and lands in the catch.
            int separator = account.indexOf('|');
            Navigator.login = account.substring(0, separator);
            Navigator.password = account.substring(separator + 1);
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
        // Runs on both paths, so the fallback gives "H0_" and the example above gives "H195_".
        Navigator.historyPrefix = "H" + Navigator.loginHash + "_";
    }

	/**
	 * Registers the class with MultiME when it loads; staticClinitSuperClone repeats the same
	 * call.
	 */
	static
	{
		MultiME.classLoaded("agent.h");
	}

    /**
     * Empty because the class has no static fields to reset.
     */
    public static void staticSuperCleaningRoutine()
    {
        ;
    }

    public static void staticClinitSuperClone()
    {
		MultiME.classLoaded("agent.h");
    }
}
