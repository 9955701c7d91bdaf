/*
 * Gives notification feedback. signal chooses vibration, a synthesized tone or a sound file
 * from Settings values for the event kind. For files, setMediaTypeFromFile first records a MIME
 * type and a media type code in the public statics, then SoundPlayer plays the file. signal
 * is synchronized, so two calls can't overlap. The two static routines reset the shared fields.
 */
package agent;

import app.config.Settings;
import javax.microedition.media.Manager;

import multime.MultiME;

public class Notifier
{
    private static final int TYPE_NONE = 0;
    private static final int TYPE_MMF = 1;
    private static final int TYPE_MP3 = 2;
    private static final int TYPE_MIDI = 3;

    static {
        MultiME.classLoaded("agent.Notifier");
    }

    /**
     * Read only by playTone's switch, which has just a default branch, so every value plays the
     * tone.
     */
    public static int toneState = 0;
    public static String mimeType = null;
    public static int mediaType = TYPE_NONE;


    /**
     * Takes the text after the last dot, lowercased; a name with no dot counts as mp3. For
     * example, "Ring.MID" gives "mid", so audio/midi and TYPE_MIDI. amr leaves mediaType as the
     * previous call set it, and unknown extensions get the wav type with code 5.
     */
    public static void setMediaTypeFromFile(String fileName)
    {
        String fileType =
          (fileName.lastIndexOf('.') != -1) ? fileName.substring
              (fileName.lastIndexOf('.') + 1, fileName.length())
         .toLowerCase() :
        "mp3";

        if (fileType.equals("mp3")) {
            mimeType = "audio/mpeg";
            mediaType = TYPE_MP3;
        } else if (fileType.equals("mid") || fileType.equals("midi")) {
            mimeType =  "audio/midi";
            mediaType = TYPE_MIDI;
        } else if (fileType.equals("amr")) {
            mimeType = "audio/amr";
        } else if (fileType.equals("mmf")) {
            mimeType = "audio/mmf";
            mediaType = TYPE_MMF;
        } else {
            // Wav
            mimeType = "audio/x-wav";
            mediaType = 5;
        }
    }

    /**
     * Plays MIDI note 67 for an alert and 60 otherwise, for 500 ms. The volume is the event's
     * setting (0 to 10) times 10, so the default 5 gives 50. Errors are swallowed.
     */
    private static void playTone(boolean nAlert, int volume)
    {
        switch (toneState) {
        default:
            try {
                Manager.playTone(nAlert ? 67 : 60,
                            500, volume * 10);
            } catch (Exception e) {
            }
            break;
        }
    }

    public static synchronized void signal(int sound)
    {
        // In quiet mode the device only vibrates and plays no sound at all.
        if (Navigator.quietMode) {
            Vibration.vibrate();
        } else {
            // Вибрация
            int mode = Settings.getInt(56, 0);
            // Mode 2 vibrates only while StatusCanvas.isLocked(); in every mode only sound 0
            // vibrates.
            if (mode == 2) {
                mode = StatusCanvas.isLocked() ? 1 : 0;
            }
            if (mode > 0 && sound == 0) {
                Vibration.vibrate();
            }

            // Звук в зависимости от типа события.
            int soundMode = 0;
            // Sounds 0 (message), 1 (contact online) and 2 (mail) have their own settings; any
            // other value leaves soundMode at 0 and plays nothing.
            switch (sound) {
            case 0:
                soundMode = Settings.getInt(51, 0);
                break;
            case 1:
                soundMode = Settings.getInt(54, 0);
                break;
            case 2:
                soundMode = Settings.getInt(59, 0);
                break;
            }

            // Звук в соответствии с режимом: 1 — тон, 2 — звуковой файл.
            switch (soundMode) {
            case 1:
                try {
                    switch (sound) {
                    case 0:
                        playTone(false, Settings.getInt(52, 5));
                        break;
                    case 1:
                        playTone(true, Settings.getInt(55, 5));
                        break;
                    case 2:
                        playTone(false, Settings.getInt(60, 5));
                        break;
                    }
                } catch (Exception e) {
                    MultiME.out.println("playSound(tone): " + e.toString());
                }
                break;
            case 2:
                try {
                    String soundFile = null;
                    int volume = 5;
                    if (sound == 0) {
                        // File names come from settings 57, 58 and 61, each with a default, and
                        // volumes from 52, 55 and 60.
                        soundFile = Settings.getString(57, "message.wav");
                        volume = Settings.getInt(52, 5);
                    } else if (sound == 1) {
                        soundFile = Settings.getString(58, "online.wav");
                        volume = Settings.getInt(55, 5);
                    } else if (sound == 2) {
                        soundFile = Settings.getString(61, "message.wav");
                        volume = Settings.getInt(60, 5);
                    }
                    // Sets mimeType and mediaType for this particular file before
                    // SoundPlayer.playSound is called.
                    setMediaTypeFromFile(soundFile);
                    SoundPlayer.playSound(soundFile, volume);
                } catch (Exception e) {
                    // File errors show as an alert, while tone errors are only printed.
                    Navigator.showAlert("playSound(file)", e.toString());
                }
                break;
            }
        }
    }

    public static void staticSuperCleaningRoutine() {
        toneState = 0;
        mimeType = null;
        mediaType = 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.Notifier");
        toneState = 0;
        mimeType = null;
        mediaType = 0;
    }

}
