package agent;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import app.config.Settings;
import multime.MultiME;

public class SoundPlayer
{
    public static Player createPlayer(String name)
    {
        try
        {
            // Looks for the resource at the root first, then under /res/.
            InputStream inputStream = MultiME.getResourceAsStream(JAgent.instance.getClass(), (new StringBuffer()).append("/").append(name).toString(), "agent.g");
            if(inputStream == null)
                inputStream = MultiME.getResourceAsStream(JAgent.instance.getClass(), (new StringBuffer()).append("/res/").append(name).toString(), "agent.g");
            if(inputStream == null)
                return null;
            // Only one player at a time: a new one is refused until the last reports its end
            // (END_OF_MEDIA, ERROR or STOPPED) and sets playbackFinished back to true.
            if(!JAgent.playbackFinished)
            {
                inputStream.close();
                return null;
            }
            Player player = Manager.createPlayer(inputStream, Notifier.mimeType);
            // The flag is cleared only once the player exists: the emulator's Manager gives null
            // for types it can't play (amr), and the flag would stay false for good.
            player.addPlayerListener(JAgent.instance);
            JAgent.playbackFinished = false;
            return player;
        }
        catch(Exception exception){MultiME.out.println((new StringBuffer()).append("createPlayer: ").append(exception.toString()).toString());}
        return null;
    }

    public static void setVolume(Player player, int level)
    {
        try
        {
            player.realize();
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if(volumeControl != null)
            {
                // level is on a 0 to 10 scale; VolumeControl expects 0 to 100.
                volumeControl.setLevel(level * 10);
                player.prefetch();
            }
        }
        catch(Exception exception){MultiME.out.println(exception.toString());}
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            // Reference comparison works because players report the PlayerListener constant
            // itself.
            if(event == PlayerListener.END_OF_MEDIA)
            {
                player.close();
                JAgent.playbackFinished = true;
            }
        }
        catch(Exception exception)
        {
            // Clears the flag even when close fails, so later sounds are not blocked for good.
            JAgent.playbackFinished = true;
        }
    }

    public static void playSound(String name, int volume)
        throws MediaException
    {
        Player player = createPlayer(name);
        if(player == null)
            return;
        setVolume(player, volume);
        try
        {
            player.start();
        }
        catch(MediaException exception)
        {
            // A player that never starts sends no event, so it is closed and the flag set here.
            player.close();
            JAgent.playbackFinished = true;
            throw exception;
        }
    }

	static
	{
		MultiME.classLoaded("agent.g");
	}

    public static void staticSuperCleaningRoutine()
    {
        ;
    }

    public static void staticClinitSuperClone()
    {
		MultiME.classLoaded("agent.g");
    }
}
