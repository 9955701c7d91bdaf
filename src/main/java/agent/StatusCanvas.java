/*
 * Draws one full-screen black canvas used for connection progress, a busy state and a key lock. It
 * shows a splash image or title, the version, an optional clock and new-message counts, with a
 * status line along the bottom that a progress bar covers. The static setters store the text and
 * percentage and ask for a repaint of just that bottom strip, while the message counters trigger a
 * full repaint. Repaints are queued through Display.callSerially, and dirtyRect tells run which
 * region to invalidate. lock shows the canvas and sets the locked flag; pressing '#' arms a
 * one-second unlock task and any other key cancels it.
 */
package agent;

import java.io.IOException;
import java.util.Timer;

import app.config.Settings;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

public class StatusCanvas extends Canvas implements Runnable, PublicKeys
{
    private static StatusCanvas instance;

    private static String status = new String();
    /**
     * Percentage from 0 to 100 after setProgress; paint turns it into the bar width.
     */
    private static int progress;
    /**
     * Cached size, first set from the instance at class loading and refreshed at every paint.
     */
    private static int width, height;
    private static int lineHeight;
    private static Font font;

    private static boolean locked = false;
    /**
     * Set when '#' is pressed while locked and cleared on any key release.
     */
    public static boolean holdingHash = false;
    public static boolean showClock = false;

    public static Image splashImage = null;

    private static String version = new String();

    private static boolean cancelling = false;
    /**
     * Counts of new messages received while locked; paint shows them as "3" or "3 (2)", with the
     * extra count in brackets.
     */
    private static int messageCount = 0;
    private static int extraCount   = 0;
    private static Timer holdTimer, blinkTimer;

    /**
     * Null asks run for a full repaint; otherwise it holds the x, y, width and height of the
     * status strip.
     */
    private int[] dirtyRect;


    static {
        // Order matters: lineHeight needs the font, and width and height need the instance. A
        // splash image that fails to load leaves splashImage null, so paint draws the title text
        // instead.
        MultiME.classLoaded("agent.ac");
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        instance = new StatusCanvas();
        instance.setFullScreenMode(true);

        width = instance.getWidth();
        height = instance.getHeight();
        try
        {
            splashImage = MultiME.createImage("/res/splash.png", "agent.ac");
        } catch (IOException ioe)
        {
        }
        version = ((FakeMIDlet) JAgent.instance).getAppProperty("MIDlet-Version");
    }


/**
 * Возвращает ссылку на статическую версию этого элемента.
 */
    public static StatusCanvas getInstance()
    {
        return instance;
    }

/**
 * Установка информации о состоянии системы. Метод изменит фон текущей
 * строки состояния и выведет новое.
 */
    public static void setStatus(String curStatus)
    {
        // A null status becomes empty text; any other is trimmed.
        status = (curStatus != null)? curStatus.trim() : new String();
        instance.repaintStatus();
    }

/**
 * Установка значения (в процентах), отображающего ход текущей операции.
 */
    public static void setProgress(int value)
    {
        // Values wrap modulo 100 except non-zero multiples of 100, which give a full bar: 45 stays
        // 45, 130 gives 30, 200 gives 100 and 0 stays 0.
        progress = ((value != 0) & (value % 100 == 0))? 100 : (value % 100);
        instance.repaintStatus();
    }

/**
 * Вернет true, если клавиатура заблокирована.
 */
    public static boolean isLocked()
    {
        return locked;
    }

/**
 * Закрашивает и рисует лишь строку состояния.
 */
    public void repaintStatus()
    {
        // The strip is the bottom lineHeight + 2 pixels: with height 320 and lineHeight 16 it
        // starts at y 302 and is 18 pixels tall.
        dirtyRect = new int[] {0, height - lineHeight - 2, width, lineHeight + 2};
        // callSerially later calls run on the event thread, which requests the repaint of the
        // region chosen here.
        JAgent.display.callSerially(this);
    }

/**
 * Закрашивает не только строку состояния, но и весь остальной текст.
 */
    public void repaintAll()
    {
        dirtyRect = null;
        JAgent.display.callSerially(this);
    }

/**
 * Поток, вызывает указанную перерисовку.
 */
    public void run()
    {
        if (dirtyRect == null)
        {
            this.repaint();
        } else
            if (dirtyRect.length >= 4)
            {
                this.repaint(dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
            } else
                this.repaint();
    }

    protected void paint(Graphics g)
    {
        width  = this.getWidth();
        height = this.getHeight();
        // Закраска канвы черным
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        // The upper part is drawn only when the clip reaches above the status strip, so a
        // strip-only repaint redraws just the status line and bar.
        if (g.getClipY() < height - lineHeight - 2)
        {
            g.setColor(0x00ffffff);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (splashImage != null)
            {
                g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else
            {
                g.drawString("jMailAgent", width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (StatusCanvas.showClock)
            {
                g.drawString(ConfigLoader.formatDate(null) + "  " + ConfigLoader.formatTime(null), width / 2, 2, Graphics.HCENTER | Graphics.TOP);
            }
            if ((messageCount > 0) || (extraCount > 0))
            {
                String count = Integer.toString(messageCount);
                if (extraCount > 0)
                {
                    count = count + " (" + extraCount + ")";
                }
                g.drawString("Сообщений: " + count, width / 2, height - lineHeight - 4, Graphics.BASELINE | Graphics.HCENTER);
            }
            g.setColor(0x00ff0000);
            g.drawString("Версия " + version, width / 2, lineHeight * 2 + 2, Graphics.BASELINE | Graphics.HCENTER);
            g.setFont(font);
            g.setColor(6710971); //R: 102 G: 102 B: 187
            g.setStrokeStyle(Graphics.SOLID);
            // Separator one pixel above the status strip.
            g.drawLine(0, height - lineHeight - 3, width, height - lineHeight - 3);
        }

        // The bar spans progress percent of the width: 50 percent of 240 pixels is 120.
        int barWidth = progress * width / 100;
        g.setFont(font);
        g.setColor(0x00ff0000);
        g.drawString(status, width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        if (barWidth > 0)
        {
            // The text is first drawn red over the whole strip, then redrawn black inside a clip
            // covering only the bar, so the part over the bar reads black on blue.
            g.setClip(0, this.getHeight() - lineHeight - 2, barWidth, lineHeight + 2);
            g.setColor(6710971);
            g.fillRect(0, this.getHeight() - lineHeight - 2, barWidth, lineHeight + 2);
            g.setColor(0);
            g.drawString(status, width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

/**
 * Включение режима блокировки клавиатуры.
 */
    public synchronized static void lock()
    {
        // setStatus and setProgress each queue a strip repaint before the canvas is made current.
        setStatus("Заблокировано");
        setProgress(0);
        messageCount = 0;
        extraCount   = 0;
        locked = true;
        JAgent.lightControl.setLevel(0);
        JAgent.display.setCurrent(instance);
        // Setting 31 may have changed on the interface form since start-up.
        showClock = Settings.getBoolean(31, false);
        if (showClock)
        {
            blinkTimer = new Timer();
            // While the clock is shown, a repaint action runs after 20 seconds and then every 20
            // seconds.
            blinkTimer.schedule(new TimerAction(TimerAction.TASK_REPAINT), 20000, 20000);
        }
    }

/**
 * Отключение режима блокировки клавиатуры.
 */
    public synchronized static void unlock()
    {
        locked = false;
        messageCount = 0;
        // The backlight returns to full level only when setting 39 is on; the contact list then
        // replaces this canvas.
        if (Settings.getBoolean(39, false))
        {
            JAgent.lightControl.setLevel(255);
        }
        if (Settings.getBoolean(31, false))
        {
            blinkTimer.cancel();
        }
        Navigator.showContactList(false);
    }

/***
 * Добавляет к счетчику новых сообщений единицу.
 */
    public synchronized static void addMessage()
    {
        if (locked)
        {
            messageCount++;
            // The message is counted in every case while locked; the backlight flashes for a
            // second only when setting 51 is 0.
            if (Settings.getInt(51, 0) == 0)
            {
                JAgent.display.flashBacklight(1000);
            }
            // The count is drawn above the status line, so the whole screen is repainted.
            instance.repaintAll();
        }
    }

/***
 * Добавляет единицу к дополнительному счетчику новых сообщений.
 */
    public synchronized static void addExtraMessage()
    {
        // Called by MailAgent for each new-mail notification; like addMessage, it counts only
        // while locked.
        if (locked)
        {
            extraCount++;
            if (Settings.getInt(51, 0) == 0)
            {
                JAgent.display.flashBacklight(1000);
            }
            // The count is drawn above the status line, so the whole screen is repainted.
            instance.repaintAll();
        }
    }

    public void keyPressed(int key)
    {
        // Key events are handed to MultiME together with this canvas.
        MultiME.globalKeyPressed(this, key);
    }

    public void __keyPressed(int key)
    {
        if (locked)
        {
            // Each '#' press schedules a fresh one-shot unlock task 1000 ms later, cancelling any
            // earlier one, so only one is pending.
            if (key == '#')
            {
                holdingHash = true;
                if (holdTimer != null)
                {
                    holdTimer.cancel();
                }
                holdTimer = new Timer();
                holdTimer.schedule(new TimerAction(TimerAction.TASK_UNLOCK), 1000);
            } else
            {
                // Any other key cancels a pending unlock, repaints and turns the light on for a
                // second.
                if (holdTimer != null)
                {
                    holdTimer.cancel();
                }
                cancelling = true;
                this.repaint();
                JAgent.lightControl.turnOnFor(1000);
            }
        }
    }

    public void keyRepeated(int key)
    {
        MultiME.globalKeyRepeated(this, key);
    }

    public void __keyRepeated(int key)
    {
    }

    public void keyReleased(int key)
    {
        MultiME.globalKeyReleased(this, key);
    }

    public void __keyReleased(int key)
    {
            holdingHash = false;
    }

/**
 * Показать действие, означающее, что производится действие.
 */
    public synchronized static void showBusy()
    {
        // Unlike lock, this leaves the locked flag, the extra counter and the clock timer
        // unchanged.
        setStatus("Выполнение запроса");
        setProgress(0);
        messageCount = 0;
        JAgent.lightControl.setLevel(0);
        JAgent.display.setCurrent(instance);
    }

/**
 * Restores the static state set at class loading, building a new instance and reading the splash
 * image and version again.
 */
public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.ac");
status = new String();
locked = false;
holdingHash = false;
showClock = false;
splashImage = null;
version = new String();
cancelling = false;
messageCount = 0;
extraCount = 0;
font = Font.getDefaultFont();
lineHeight = font.getHeight();
instance = new StatusCanvas();
instance.setFullScreenMode(true);
width = instance.getWidth();
height = instance.getHeight();
try
{
    splashImage = MultiME.createImage("/res/splash.png", "agent.ac");
} catch (IOException ioe)
{
}
version = ((FakeMIDlet) JAgent.instance).getAppProperty("MIDlet-Version");
}
public static void staticSuperCleaningRoutine() {
// Clears the instance, text, counters and timer references; font and lineHeight keep their values.
instance = null;
status = null;
progress = 0;
width = 0;
height = 0;
locked = false;
holdingHash = false;
showClock = false;
splashImage = null;
version = null;
cancelling = false;
messageCount = 0;
extraCount = 0;
holdTimer = null;
blinkTimer = null;
}

}
