/*
 * Runs a full-screen clock that draws the time and date from digit-strip images, strikes chimes on
 * the hour and half hour, sounds a daily alarm and speaks the current time from recorded word
 * files. The constructor reads colours and the three sound resource names from application
 * properties, and startApp builds one ClockCanvas. That canvas loads its images and saved
 * settings, shows itself and starts a 500 ms timer. Each tick calls schedule(), which starts
 * sounds and repaints. Sounds go through createPlayer/destroyPlayer, which keep a single Player,
 * and playerUpdate chains the next sound from the name of the one that ended. Speech uses the
 * static sayQueue filled by hour2word and min2word, and settings are written back to the record
 * store only by the exit command.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

public class Clock extends FakeMIDlet {

    public static final int E398_MENU_SOFT_KEY =-23;
    public static final int E398_LEFT_SOFT_KEY =-21;
    public static final int E398_RIGHT_SOFT_KEY= -22;
	public static final int E398_UP_KEY= -1;
	public static final int E398_DOWN_KEY= -6;
	public static final int E398_LEFT_KEY= -2;
	public static final int E398_RIGHT_KEY= -5;
	public static final int E398_FIRE_KEY = -20;
	public static final int E398_STAR_KEY = 42;//*
	public static final int E398_HASH_KEY = 35;//#

    static {
        // Reports the class to MultiME once at class load; staticClinitSuperClone makes the same
        // call when it resets the static fields.
        MultiME.classLoaded("Clock");
    }
		
    /**
     * Obtained once in the constructor; every screen in this file switches through it as
     * clock.display.
     */
    private FakeDisplay display = null;
    /**
     * Stays null until pauseApp runs, so startApp builds the canvas only on the first start and
     * later just restores the saved screen.
     */
    private Displayable saveDisplayable = null;
  
    
    /**
     * Used both to draw the weekday name and, in paint, to reserve its height when centring the
     * clock vertically.
     */
    private Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /**
     * Resource names from the application properties. Besides being played, playerUpdate compares
     * the finished playerName with them in the order boom, kurant, wakeup to decide what plays
     * next.
     */
    private static  String kurant;
    private static  String boom;
    private static  String wakeup;
    
    /**
     * Parsed with Integer.parseInt in the constructor, so the property must be a decimal number; a
     * missing or non-numeric value makes the constructor throw NumberFormatException.
     */
    private int backColor;

    private int dayColor;

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to index 0.
     */
    public static String days[] = {"воскресенье","понедельник","вторник","среда","четверг","пятница","суббота"};
	/**
	 * The head element is the word file currently playing; playerUpdate removes it when it ends
	 * and starts the next one.
	 */
	private static Vector sayQueue = new Vector();// очередь файлов со словами, которые надо сказать
    private static final String EXT = ".amr";

    /**
     * The application properties are read before any canvas exists, so ClockCanvas can rely on
     * these fields being set.
     */
    public Clock() {
		
        
        display = FakeDisplay.getDisplay(this);
        wakeup = getAppProperty("wakeup");
        kurant = getAppProperty("kurant");
        boom = getAppProperty("boom");
        backColor = Integer.parseInt(getAppProperty("backcolor"));
        dayColor = Integer.parseInt(getAppProperty("daycolor"));
    }

    /**
     * The first call creates the canvas, which makes itself current; later calls after a pause
     * only restore the screen that was showing.
     */
    public void startApp() {
        if (saveDisplayable == null) {
            new ClockCanvas(this);
        } else {
            display.setCurrent(saveDisplayable);
        }
    }

    public void pauseApp() {
        saveDisplayable = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    /**
     *  выход из приложения.
     */
    public void quitApp() {
        // Clears the display before notifyDestroyed ends the MIDlet.
        destroyApp(false);
        notifyDestroyed();
    }

    // возвращает нужное окончание для данного числа
    	public static String unitMeans(int m,int k) {
		int i;
		i=k % 100;
		if (i == 0) i=3;
		else
			if (i == 1) i=1;
			else
				if (i <= 4) i=2;
				else
					if (i <= 20) i=3;
					else {
						i=k % 10;
						if (i == 0) i=3;
						else
							if (i == 1) i=1;
							else
								if (i <= 4) i=2;
								else i=3;
						}
		// m must be 1 or 2, otherwise the row index falls outside meansArr and the call throws
		// ArrayIndexOutOfBoundsException.
		return meansArr[m-1][i-1];
		}

	/**
	 * File-name stems for spoken numerals; EXT is appended before they are queued.
	 */
	private static  String[] arr_0={"0"};
	private static  String[] arr_1_2={"1a","2e"};
	private static  String[] arr_1_19={"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19"};
	/**
	 * Holds only the tens 20 to 50, so semantic covers numbers from 0 to 59; tens of 60 or more
	 * would index past the end.
	 */
	private static  String[] arr_20_90={"20","30","40","50"};
	private static  String[][] meansArr={ // окончания для минут и часов
		{"1h","2h","5h"},
		{"1m","2m","5m"}
		};

	public static String words; // все слова во фразе

	/**
	 * Queues the word files for k (0 to 59): first the tens stem when k is above 19, then the unit
	 * or teen stem. A non-zero female value picks the feminine forms for 1 and 2. Trace: k=32 with
	 * female=1 queues "30.amr" then "2e.amr"; k=15 queues only "15.amr"; k=0 queues nothing.
	 */
	public static void semantic(int k,int female) { // разложение числа на слова
		words="";
		if (k > 19) {
			words=words + " " + (arr_20_90[(k / 10) - 2])+EXT;
			sayQueue.addElement(arr_20_90[(k / 10) - 2]+EXT); // ставить в очередь на произношение
			k=k %10;
			}
		// A round ten such as 40 leaves k at 0 here, so only the tens file is queued.
		if (k != 0) {
			if ((k < 3) && (female != 0))
				sayQueue.addElement(arr_1_2[k-1]+EXT); // ставить в очередь на произношение
			else
				sayQueue.addElement(arr_1_19[k-1]+EXT); // ставить в очередь на произношение
			}

		}

	/**
	 * Zero is spoken as "0" followed by the form chosen for 0, which is "5h". Any other hour is
	 * spoken as its masculine numeral followed by its form, e.g. 21 queues "20.amr", "1.amr",
	 * "1h.amr".
	 */
	public static void hour2word(int h) { // заменяет текущее время часов строкой со словами- часы
		if (h == 0) {
			sayQueue.addElement(arr_0[0]+EXT); // ставить в очередь на произношение
			sayQueue.addElement(unitMeans(1,h)+EXT); // ставить в очередь на произношение
			}
		else {
			semantic(h,0); // рисуем числительное в прав. падеже мужского рода
			sayQueue.addElement(unitMeans(1,h).trim()+EXT); // ставить в очередь на произношение
			}
		}

	/**
	 * Same scheme as hour2word but with feminine numerals and the minute row, e.g. 1 queues
	 * "1a.amr" then "1m.amr".
	 */
	public static void min2word(int i) { // заменяет текущее время минут строкой со словами- минуты
		if (i ==0) {
			sayQueue.addElement(arr_0[0]+EXT); // ставить в очередь на произношение
			sayQueue.addElement(unitMeans(2,i)+EXT); // ставить в очередь на произношение
			}
		else {
			semantic(i,1);  // рисуем числительное в прав. падеже женского рода
			sayQueue.addElement(unitMeans(2,i).trim()+EXT); // ставить в очередь на произношение
			}
		}

    /**
     * Re-creates every static array and an empty sayQueue with the same values as the field
     * initialisers. kurant, boom and wakeup are not touched because the constructor sets them.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Clock");
        days = new String[] {"воскресенье","понедельник","вторник","среда","четверг","пятница","суббота"};
        sayQueue = new Vector();
        arr_0 = new String[] {"0"};
        arr_1_2 = new String[] {"1a","2e"};
        arr_1_19 = new String[] {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19"};
        arr_20_90 = new String[] {"20","30","40","50"};
        meansArr = new String[][] {
            {"1h","2h","5h"},
            {"1m","2m","5m"}
        };
    }

    /**
     * Nulls the static state, so sayQueue is unusable for speech until staticClinitSuperClone runs
     * again.
     */
    public static void staticSuperCleaningRoutine() {
        kurant = null;
        boom = null;
        wakeup = null;
        sayQueue = null;
        words = null;
    }

    
    
    /**
     * The clock screen itself. It owns the settings, the timer, the single audio player and the
     * options form, and it also acts as the form's command listener and the player's listener.
     */
    private static class ClockCanvas extends Canvas implements
            CommandListener, PlayerListener,PublicKeys {
        static {
            MultiME.classLoaded("Clock$ClockCanvas");
        }

        /**
         * интернальный плеер.
         */
        private Player player;
        
        /*
         * Имя проигрываемого ресурса.
         */
        private String playerName;
        
        /**
         * таймер для обновления времени.
         */
        private Timer timer;
        
        /**
         * образы для цифр.
         */
        private Image largeDigits;
        
        /**
         * Both images are strips of 12 equal frames: frames 0 to 9 are digits, frame 10 is drawn
         * between date parts (code 98) and frame 11 between hours and minutes (code 99).
         */
        private Image smallDigits;
        /**
         * последнее время, когда была проигранная кукушка.
         */
        private long lastMinute;
        /**
         * Seeded with the current time in the constructor so the first tick does not count as a
         * change and strike a chime.
         */
        private long lastHour;
        /**
         * счетчик ударов колоколов.
         */
        private int boomCounter;
        
        //команды 
        private Command commandOk;
        /**
         * OK and Cancel are attached only to the options form; the other three are added to the
         * canvas.
         */
        private Command commandCancel;
        private Command commandExit;
        private Command commandAbout;
        private Command commandProperties;
        
        
        //параметры приложения
        private int lightTime = 1000; //время включения подсветки в милисекундах
        /**
         * The defaults here are the same values the constructor falls back to when a saved group
         * cannot be read.
         */
        private boolean anyHour = true;
        private boolean any30minut = true;
        private boolean paintDayName = true;
        
        //диалог параметров
        private TextField editLightTime;
        /**
         * These exist only while the options form is open; OK and Cancel both drop them.
         */
        private ChoiceGroup editReminders;
        private ChoiceGroup editPaintDayName;
        
        //запись параметров
        private String RS_NAME = "ClockProperties";
        
        
        /**
         * Alarm time in 24-hour form, compared in schedule() as minutes since midnight; the values
         * are not range-checked, so an hour of 25 simply never matches.
         */
        private boolean enableWakeup = false;
        private int wakeupHour = 12;
        private int wakeupMin = 0;
        //диалог параметров
        private ChoiceGroup editEnableWakeup;
        private TextField editWakeupHour;
        private TextField editWakeupMin;
        
        //время последнего проигрывания будильника
        private long lastWakeup = Calendar.getInstance().get(Calendar.DATE) * 60 * 24
                + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
                + Calendar.getInstance().get(Calendar.MINUTE);
        /**
         * Time in milliseconds when the alarm last started. playerUpdate repeats the alarm sound
         * while less than 180000 ms (3 minutes) has passed since then.
         */
        private long startWakeup;
		 
         /**
          * When true, the seconds are drawn and the separator stays lit; when false, the separator
          * shows only on even seconds and so blinks.
          */
         private boolean drawSec = true;
		/**
		 * Индикация секунд
		 */
        private ChoiceGroup editDrawSec;
		 
		 
         /**
          * Percent from 0 to 100. A value of 0 makes createPlayer play nothing, and after each
          * play it is replaced by the level the VolumeControl reports.
          */
         private int volume = 100;
		/**
		 * громкость
		 */
        private TextField editVolume;
        private VolumeControl volumecontrol;
        
        /**
         * Vibration length in milliseconds before the alarm sound; 0 means no vibration.
         */
        private int vib = 0;
        private TextField editVib;

        public ClockCanvas(Clock clock) {
        	
            this.clock = clock;
            
            //подготовим данные
            timer = new Timer();
            // Current minute and hour become the baseline for change detection in schedule().
            lastMinute = Calendar.getInstance().get(Calendar.MINUTE);
            lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            boomCounter = 0;
            //Создадим команды
            commandOk = new Command("Ok",Command.OK,0);
            commandCancel = new Command("Отмена",Command.CANCEL,0);
            commandExit = new Command("Выход",Command.ITEM,2);
            commandAbout = new Command("О программе",Command.ITEM,2);
            commandProperties = new Command("Параметры",Command.ITEM,2);
            
            //на весь экран
            setFullScreenMode(true);
            
            addCommand(commandProperties);
            addCommand(commandAbout);
            addCommand(commandExit);
            setCommandListener(this);
            
            /// загрузим образы для цифр.
            try {
                // A load failure is ignored and leaves the field null. paint reads the widths of
                // both images, so the two resources must be present.
                largeDigits = MultiME.createImage("/digitslarge.png","Clock$ClockCanvas");
                smallDigits = MultiME.createImage("/digitssmall.png","Clock$ClockCanvas");
            } catch (Exception e) {
            }
            
            //прочитаем параметры
            try {
                RecordStore rs = MultiME.openRecordStore(RS_NAME, true,"Clock$ClockCanvas");
                // Settings are a single record read in the order the exit command writes them.
                // Each group falls back to its defaults if the record is shorter, or missing on
                // the first run. New fields therefore go at the end, in both places.
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getNumRecords() > 0 ? rs.enumerateRecords(null, null, false).nextRecord() : new byte[0]);
                // The stream position carries across the try blocks below, so once one group fails
                // to read, every later read also fails and takes its default.
                DataInputStream dis = new DataInputStream(bais);
                try {
                    lightTime = dis.readInt();
                    any30minut = dis.readBoolean();
                    anyHour = dis.readBoolean();
                    paintDayName = dis.readBoolean();
                } catch (Exception e) {
                    lightTime = 1000; //время включения подсветки в милисекундах
                    any30minut = true;
                    anyHour = true;
                    paintDayName = true;
                }
                // The alarm group comes after the first group in the record, which the read order
                // here relies on.
                try {
                    enableWakeup = dis.readBoolean();
                    wakeupHour = dis.readInt();
                    wakeupMin = dis.readInt();
                } catch (Exception e) {
                    enableWakeup = false;
                    wakeupHour = 12;
                    wakeupMin = 0;
                }
				try {
		                    drawSec = dis.readBoolean();
		        } catch (Exception e) {
		                    drawSec = true;
		        }

				try {
		                    volume = dis.readInt();
		        } catch (Exception e) {
	                    volume = 100;
		        }

				try {
		                    vib = dis.readInt();
		        } catch (Exception e) {
	                    vib = 0;
		        }
				
                // Closing happens only if every step above succeeded; any exception jumps to the
                // outer catch and the store is left open.
                dis.close();
                dis = null;
                bais.close();
                bais = null;
                rs.closeRecordStore();
                rs = null;
            } catch (Exception e) {
            }
            
            // Shown before the first tick so schedule()'s repaint has a visible canvas; showNotify
            // then sets the backlight timeout.
            clock.display.setCurrent(this);
            
            
            // First run at once, then every 500 ms. Two ticks per second let the separator blink
            // once per second and catch a minute change within half a second.
            timer.scheduleAtFixedRate(new Clock.CanvasTimerTask(clock,this),0,500);
        }
        
        
        
       
        
        private final Clock clock;

        
        /*
         * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
         *      javax.microedition.lcdui.Displayable)
         */
        public void commandAction(Command command, Displayable displayable) {
            // If MultiME.previewCommandAction returns true, the command is treated as consumed and
            // none of the branches below run.
            if (!MultiME.previewCommandAction(this, command, displayable))
	            if (command == commandAbout) {//приложение о программе
	            	lightOn();
	                // Splash keeps this canvas as its parent and switches back to it when its
	                // timer fires.
	                Splash s = new Splash(this.clock,clock.display,this);
	                s.show();
	                s = null;
	            }
	            else if (command == commandExit) { //выход из приложения
	                // Stops the ticks and any sound before saving, so nothing else starts during
	                // the quit.
	                timer.cancel();
	                destroyPlayer();
	                //Запишем параметры
	                try {
	                    // Deletes every record, reopens the store and adds a single fresh record,
	                    // so the constructor always finds exactly one record to read.
	                    RecordStore rs = MultiME.openRecordStore(RS_NAME, true,"Clock$ClockCanvas");
	                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	                    while (re.hasNextElement())
	                        rs.deleteRecord(re.nextRecordId());
	                    rs.closeRecordStore();
	                    rs = null;
	                    rs = MultiME.openRecordStore(RS_NAME, true,"Clock$ClockCanvas");
	                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    DataOutputStream dos = new DataOutputStream(baos);
	                    // The write order here must stay the same as the read order in the
	                    // constructor.
	                    dos.writeInt(lightTime);
	                    dos.writeBoolean(any30minut);
	                    dos.writeBoolean(anyHour);
	                    dos.writeBoolean(paintDayName);
	                    dos.writeBoolean(enableWakeup);
	                    dos.writeInt(wakeupHour);
	                    dos.writeInt(wakeupMin);
						dos.writeBoolean(drawSec);
						dos.writeInt(volume);
						                     dos.writeInt(vib);
	                    byte[] buf = baos.toByteArray();
	                    rs.addRecord(buf, 0, buf.length);
	                    buf = null;
	                    dos.close();
	                    dos = null;
	                    baos.close();
	                    baos = null;
	                    rs.closeRecordStore();
	                    rs = null;
	                } catch (Exception e) {
	                }
	                //завершение программы
	                clock.quitApp();
	            }
	            else if (command == commandProperties) { //вызов диалога параметров
	                // Sets a very long backlight period while the form is open; showNotify brings
	                // back lightTime when the canvas is shown again.
	                lightOn();
	                
	                //создадим форму с редактированием настроечных параметров
	                javax.microedition.lcdui.Form diag = new Form("Параметры");
	                // The maximum sizes are 5 digits for milliseconds, 2 for hour and minute, and
	                // 3 for volume.
	                diag.append(editLightTime = new TextField("Подсветка, мс",""+lightTime,5,TextField.NUMERIC));
	                diag.append(editReminders = new ChoiceGroup("Оповещение",Choice.MULTIPLE,new String[] {"каждые полчаса","каждый час"},null));
					                diag.append(editDrawSec = new ChoiceGroup("Секунды",Choice.MULTIPLE,new String[] {"отображать"},null));
					                editDrawSec.setSelectedFlags(new boolean[]{drawSec});
                    diag.append(editPaintDayName = new ChoiceGroup("День недели",Choice.MULTIPLE,new String[] {"отображать"},null));
	                // The flags follow the order of the strings: index 0 is the half-hour chime
	                // and index 1 the hourly chime, which the OK branch reads back in the same
	                // order.
	                editReminders.setSelectedFlags(new boolean[]{any30minut,anyHour});
                    editPaintDayName.setSelectedFlags(new boolean[]{paintDayName});
	                
                    diag.append(editEnableWakeup = new ChoiceGroup("Будильник",Choice.MULTIPLE,new String[] {"включен"},null));
                    editEnableWakeup.setSelectedFlags(new boolean[]{enableWakeup});
                    diag.append(editWakeupHour = new TextField("часы",""+wakeupHour,2,TextField.NUMERIC));
                    diag.append(editWakeupMin = new TextField("минуты",""+wakeupMin,2,TextField.NUMERIC));
					                    diag.append(editVolume = new TextField("Громкость, %",""+volume,3,TextField.NUMERIC));
					                    diag.append(editVib = new TextField("Вибрация, мс",""+vib,5,TextField.NUMERIC));
					
	                
	                diag.addCommand(commandOk);
	                diag.addCommand(commandCancel);
	                // The canvas also listens to the form, and commandAction tells OK and Cancel
	                // apart by object identity.
	                diag.setCommandListener(this);
	                
	                clock.display.setCurrent(diag);
	                diag = null;
	            }
	            else if (command == commandCancel) {
	                // Cancel leaves the settings untouched and only releases the form fields.
	                editVib = null;
	                editVolume = null;
	            	editDrawSec = null;
	                editWakeupHour = null;
	                editWakeupMin = null;
	                editEnableWakeup = null;
	                editPaintDayName = null;
	                editLightTime = null;
	                editReminders = null;
	                clock.display.setCurrent(this);
	            }
	            else if (command == commandOk) {
	                // An emptied number field keeps the value the form was opened with.
	                if (editLightTime.size() > 0) lightTime = Integer.parseInt(editLightTime.getString());
	                // Each flag array is sized from its group, so the reminders group yields two
	                // entries and the others one.
	                boolean[] vals = new boolean[editReminders.size()];
	                editReminders.getSelectedFlags(vals);
	                any30minut = vals[0];
	                anyHour = vals[1];
	                vals = null;
	                vals = new boolean[editPaintDayName.size()];
	                editPaintDayName.getSelectedFlags(vals);
	                paintDayName = vals[0];
	                vals = null;
	                vals = new boolean[editEnableWakeup.size()];
                    editEnableWakeup.getSelectedFlags(vals);
                    enableWakeup = vals[0];
                    vals = null;
                    // No range check is made here, so an alarm time such as 99 is stored and
                    // simply never matches.
                    if (editWakeupHour.size() > 0) wakeupHour = Integer.parseInt(editWakeupHour.getString());
                    if (editWakeupMin.size() > 0) wakeupMin = Integer.parseInt(editWakeupMin.getString());
					                    vals = new boolean[editDrawSec.size()];
					                    editDrawSec.getSelectedFlags(vals);
					                    drawSec = vals[0];
					                    vals = null;
                    
                    // Out-of-range volumes are clamped, e.g. 150 becomes 100 and a negative number
                    // becomes 0.
                    if (editVolume.size() > 0) volume = Integer.parseInt(editVolume.getString());
					                    if (volume > 100) volume = 100;
					                    if (volume < 0) volume = 0;
					                    // Vibration is not clamped; the 5-digit field allows up to
					                    // 99999 ms.
					                    if (editVib.size() > 0) vib = Integer.parseInt(editVib.getString());

	                editVib = null;
	                editVolume = null;
	            	editDrawSec = null;
                    editWakeupHour = null;
                    editWakeupMin = null;
                    editEnableWakeup = null;
                    editPaintDayName = null;
	                editLightTime = null;
	                editReminders = null;
	                clock.display.setCurrent(this);
	            }
        }
        
        /**
         * Runs each time the canvas becomes visible, and sets the backlight to go off after
         * lightTime milliseconds.
         */
        public void showNotify() {
            lightOff();
        }
        
        
        /**
         * рис-ие цифры.
         * 
         * @param g
         *            интерфейс контекста рисования.
         * @param digits
         *            образ, отражающий цифры.
         * @param i
         *            цифра,которую нужно перерисовать.
         */
        private void drawDigit(Graphics g, Image digits, int i, int x, int y) {
            // Cuts the strip into 12 frames of width/12 and selects frame i. Setting the reference
            // pixel to 0,0 makes x,y the top-left corner of the digit.
            Sprite s = new Sprite(digits, digits.getWidth() / 12,digits.getHeight());
            s.setFrame(i);
            s.defineReferencePixel(0, 0);
            s.setRefPixelPosition(x, y);
            s.paint(g);
            
            s = null;
        }
        
        /**
         * рис-ие пары цифр.
         * @param g
         * @param digits
         * @param i
         * @param x
         * @param y
         */
        private void drawNumber(Graphics g, Image digits, int i, int x, int y) {
            // Values below 60 are drawn as two zero-padded digits one frame apart, e.g. 7 becomes
            // "07" and draws frames 0 and 7. Code 99 draws the single frame 11 and code 98 the
            // single frame 10; any other value of 60 or more draws nothing.
            if (i < 60) {
                String d;
                if (i < 10)
                    d = "0" + i;
                else
                    d = "" + i;
                drawDigit(g, digits, Integer.parseInt(d.substring(0, 1)), x, y);
                drawDigit(g, digits, Integer
                        .parseInt(d.substring(1, 2)), x + digits.getWidth() / 12, y);
            } else if (i == 99) {
                    drawDigit(g, digits, 11, x, y); 
            } else if (i == 98) {
                    drawDigit(g, digits, 10, x, y); 
            }
        }
        
        /*
         * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
         */
        public void paint(Graphics g) {
            g.setColor(clock.backColor);
            g.fillRect(0, 0, getWidth(), getHeight());
       
            int x;
            int y;
            
            Calendar c = Calendar.getInstance();
            
            // Centres five large frames (HH, separator, MM); the small seconds are then drawn just
            // to the right of that block.
            x = (getWidth() - (largeDigits.getWidth() * 5 / 12)) / 2;
            // Centres the stack of large row, small date row and, when shown, one font line for
            // the weekday.
            if (paintDayName)
                y = (getHeight() - largeDigits.getHeight() - smallDigits.getHeight() - clock.fnt.getHeight() ) / 2;
            else
                y = (getHeight() - largeDigits.getHeight() - smallDigits.getHeight() ) / 2;
            
            //текущее время HH:MM ss и дата dd MM yyyy
            drawNumber(g, largeDigits, c.get(java.util.Calendar.HOUR_OF_DAY), x, y);
			 			// The separator is drawn on even seconds, or always when drawSec is set.
			 			if ((c.get(java.util.Calendar.SECOND) % 2 == 0) || drawSec)
							drawNumber(g, largeDigits, 99, x + largeDigits.getWidth()*2/12, y);
            drawNumber(g, largeDigits, c.get(java.util.Calendar.MINUTE), x + largeDigits.getWidth() * 3 / 12, y);
						if (drawSec)
							drawNumber(g, smallDigits, c.get(java.util.Calendar.SECOND), x + largeDigits.getWidth() * 5 / 12, y);
            
            // The date row is 10 small frames wide: DD, separator, MM, separator, then the year as
            // two two-digit parts.
            x = (getWidth() - (smallDigits.getWidth() * 10 / 12)) / 2 ;
            // The date row starts half a small-digit height below the time row.
            y = y + largeDigits.getHeight() + smallDigits.getHeight() / 2; 
                       
            drawNumber(g, smallDigits, c.get(java.util.Calendar.DATE), x, y);
            drawNumber(g, smallDigits, 98, x + smallDigits.getWidth() * 2 / 12, y);
            drawNumber(g, smallDigits, c.get(java.util.Calendar.MONTH)+1, x+ smallDigits.getWidth() * 3 / 12, y);
            drawNumber(g, smallDigits, 98, x + smallDigits.getWidth() * 5 / 12, y);
            // The year is split by /100 and %100, and drawNumber needs each part to be below 60,
            // which holds for years below 6000.
            drawNumber(g, smallDigits, c.get(java.util.Calendar.YEAR) / 100, x + smallDigits.getWidth() * 6 / 12, y);
            drawNumber(g, smallDigits, c.get(java.util.Calendar.YEAR) % 100, x + smallDigits.getWidth() * 8 / 12, y);
           
            // The weekday is drawn one and a half small-digit heights lower, aligned left with the
            // date row; anchor 0 is treated as top-left in MIDP.
            if (paintDayName) {
                y = y + smallDigits.getHeight()*3/2;
                g.setColor(clock.dayColor);
                g.setFont(clock.fnt);
                //рисуем day of week
                g.drawString(days[c.get(java.util.Calendar.DAY_OF_WEEK)-1], x, y, 0);
            }
        }
        /*
         * включить подсветку.
         */
        private void lightOn() {
        	// Each flashBacklight call replaces the previous period, so this long value lasts only
        	// until lightOff or showNotify sets lightTime.
        	clock.display.flashBacklight(3000000);
		}
        
        /*
         * выключить подсветку через определенное количество милисекунд.
         */
        private void lightOff() {
        	clock.display.flashBacklight(lightTime);
        }

        public void keyPressed(int keyCode) {
        	// Key events are handed to MultiME.globalKeyPressed instead of being handled here; the
        	// canvas's own reaction is in __keyPressed.
        	MultiME.globalKeyPressed(this,keyCode);
		}
         
        public void keyReleased(int keyCode) {
        	MultiME.globalKeyReleased(this,keyCode);
		}
         
        /*
         * говорим текущее время
         */
        public void sayTime() {
			// Clears the queue, queues the hour words and then the minute words, and starts only
			// the first file; playerUpdate plays the rest. Trace for 21:05: "20.amr", "1.amr",
			// "1h.amr", "5.amr", "5m.amr".
			Calendar c = Calendar.getInstance();
			int h = c.get(java.util.Calendar.HOUR_OF_DAY);
			int m = c.get(java.util.Calendar.MINUTE);
			sayQueue.removeAllElements(); // очистка очереди на произношение
			hour2word(h);	// добавление в очередь для произношения
			min2word(m);   	// добавление в очередь для произношения

			// Word files are looked up under "sound/", and createPlayer adds a leading "/".
			createPlayer("sound/"+(String)sayQueue.elementAt(0));
		}


        /**
         * авто проверка кукушки.
         */
        public void schedule() {
            // Runs on the Timer thread every 500 ms, so the sound checks and repaint requests come
            // from there.
            Calendar c = Calendar.getInstance();
           
            // Fires once when the minute first becomes 30. boomCounter is set to 0, so the boom
            // sound plays just once.
            if (c.get(Calendar.MINUTE) == 30 && lastMinute != c.get(Calendar.MINUTE))  {
                lastMinute = c.get(Calendar.MINUTE);
                boomCounter = 0;
                if (any30minut) {
				createPlayer(boom);
                }
            }
            lastMinute = c.get(Calendar.MINUTE);
            
           
             
            int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
            // On an hour change the strike count is put into 12-hour form: 0 becomes 12, 13
            // becomes 1, and 12 stays 12. With anyHour set, kurant plays and playerUpdate then
            // plays boom that many times. Trace for hour 15: the count is 3, kurant ends and the
            // count goes to 2 with a boom, then to 1 with a boom, then to 0 with a boom, and the
            // final boom end stops. Without anyHour but with any30minut, a single boom plays.
            if (lastHour != hour)  {
                lastHour = hour;
                boomCounter = hour;
                if (boomCounter > 12 )
                    boomCounter = boomCounter - 12 ;
                if (boomCounter == 0 )
                	boomCounter = 12;
				if (anyHour) createPlayer(kurant); else if (any30minut){ boomCounter = 0;createPlayer(boom);}
            }
            
            if (enableWakeup) {
                // Both times are counted in minutes since midnight. lastWk also folds in the day
                // of the month so the alarm fires only once per day, e.g. 7:30 on the 5th gives
                // etalon 450 and lastWk 5*1440+450=7650. lastWakeup starts at the current minute,
                // so starting the app inside the alarm minute does not trigger it.
                long etalon = wakeupHour * 60 + wakeupMin;
                long h1 = c.get(java.util.Calendar.HOUR_OF_DAY);
                long m1 = c.get(java.util.Calendar.MINUTE);
                long d1 = c.get(Calendar.DATE);
                long lm1 = h1 *60 + m1;
                long lastWk = d1 * 60 * 24 + h1 * 60 + m1;
                if ((lm1 == etalon) && (lastWakeup != lastWk)) {
                    lastWakeup = lastWk;
					                    // The vibration and sleep run on the timer thread, so the
					                    // alarm sound and the following ticks wait vib
					                    // milliseconds.
					                    if (vib>0) {
					                        clock.display.vibrate(vib);
					                        try {
					                            Thread.currentThread().sleep(vib);
					                        } catch (Exception e) {
					                        }
					                    }
                    startWakeup = System.currentTimeMillis(); 
                    createPlayer(wakeup);

                }                
            }
            // Each tick requests a repaint, which drives both the seconds display and the blinking
            // separator.
            repaint();
        }
        

        /**
		 * определяет тип контента для проигрователя.
		 */
		private String getContentType(String fileName) {
			// Matching is by suffix, ignoring case and surrounding spaces; an unknown extension
			// yields an empty string.
			String cont = "";
			fileName = fileName.trim().toUpperCase();
			
			if (fileName.endsWith(".WAV"))
				cont = "audio/x-wav";
			else if (fileName.endsWith(".MP3"))
				cont =  "audio/mpeg";
			else if (fileName.endsWith(".MID"))
				cont = "audio/midi";
			else if (fileName.endsWith(".MIDI"))
				cont = "audio/midi";
            else if (fileName.endsWith(".AMR"))
                cont = "audio/amr";
			else if (fileName.endsWith(".IMY"))
				cont = "audio/imy";
			return cont;
		}
		
		private synchronized void createPlayer(String name) {
			// Only one player exists at a time. Starting a new sound always stops the current one;
			// the key, timer and player threads take turns here, so none is left unclosed.
			destroyPlayer();
			// With volume 0 nothing is created, so no END_OF_MEDIA event follows and any chime or
			// speech chain ends here.
			if (volume>0)
				try {
				    // Set before creation so playerUpdate can tell which sound ended; reset to an
				    // empty string if creation fails.
				    playerName = name;
					player = Manager.createPlayer(MultiME.getResourceAsStream(this.getClass(), "/"+name,"Clock$ClockCanvas"), getContentType(name));
					player.realize();
					player.prefetch();
					
					volumecontrol = (VolumeControl)player.getControl("VolumeControl");
					// volume is above 0 at this point, so the level is always applied.
					if (volume != -1) {
						volumecontrol.setLevel(volume);
					}
					// The stored setting takes whatever level the device reports back, so a device
					// that rounds levels changes the saved volume.
					volume = volumecontrol.getLevel();
					
					// The listener is attached before start so the END_OF_MEDIA event is not
					// missed.
					player.addPlayerListener(this);
					player.start();
				} catch (Exception e) {
				    playerName = "";
				}
		}
		
		/**
		 * Stop and close each have their own try block, so a failing stop still lets close run.
		 * Sharing the monitor with createPlayer keeps the two from interleaving.
		 */
		private synchronized void destroyPlayer() {
		    if (volumecontrol != null)
				try {
				    volumecontrol = null;
				} catch (Exception e) {
				}
		    
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {
				}
				try {
					player.close();
				} catch (Exception e) {
				}
				player = null;
			}
			
		}

		
		/**
		 * Only END_OF_MEDIA is acted on. The branch is picked from playerName, so the order of
		 * comparisons matters if two property values are equal.
		 */
		public void playerUpdate(Player p, String event, Object data) {
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
			    destroyPlayer();
			    
			    if (playerName.equals(boom)) {
			        destroyPlayer();
			        
					// A boom repeats while the count is above 0, decrementing each time.
					if (boomCounter > 0 ) {
					    boomCounter--;
					    createPlayer(boom);
					}
			    } else if (playerName.equals(kurant)) {
					// The kurant is always followed by at least one boom, which uses up one strike
					// from the count.
					boomCounter--;
					createPlayer(boom);
				} else if (playerName.equals(wakeup)) {
					if (System.currentTimeMillis() - startWakeup < 180000)
				    	createPlayer(wakeup);
				} else {
				    // Any other name is treated as a word from the speech queue: the finished head
				    // is removed and the next file starts, until the queue is empty.
				    sayQueue.removeElementAt(0);
				    if (sayQueue.size() > 0) {
				    	createPlayer("sound/"+(String)sayQueue.elementAt(0));
				    }
				}
			}
		}

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("Clock$ClockCanvas");
        }

        // 5 - сказать текущее время, 0 - остановить звук
        public void __keyPressed(int keyCode) {
            // Any key press lights the screen for a long time; key 5 speaks the time and key 0
            // stops the current sound, including an alarm loop.
            lightOn();
            if (keyCode == KEY_NUM5) {
                sayTime();
            }
            if (keyCode == KEY_NUM0) {
                destroyPlayer();
            }
        }

        public void keyRepeated(int keyCode) {
            MultiME.globalKeyRepeated(this,keyCode);
        }

        public void __keyRepeated(int keyCode) {
        }

        /**
         * Releasing a key brings the backlight back to the lightTime timeout.
         */
        public void __keyReleased(int keyCode) {
            lightOff();
        }

        public static void staticSuperCleaningRoutine() {
        }

    }
    
   
    /**
     * Runs on the canvas's Timer and only forwards each tick to ClockCanvas.schedule().
     */
    private static class CanvasTimerTask extends TimerTask {
        static {
            MultiME.classLoaded("Clock$CanvasTimerTask");
        }

        public CanvasTimerTask(Clock clock, ClockCanvas clockCanvas) {
            this.clock = clock;
            this.clockcanvas = clockCanvas;
        }
 
        public void run() {
            clockcanvas.schedule();
        }
        private final Clock clock;
		private ClockCanvas clockcanvas;

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("Clock$CanvasTimerTask");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }

    /**
     * экран "о программе".
     */
    private static class Splash extends Canvas implements PublicKeys {
        static {
            MultiME.classLoaded("Clock$Splash");
        }

        /**
         * The screen shown before the splash is kept in parent and restored when the timer fires.
         */
        private FakeDisplay display;
        private Displayable parent;
        private Image image;
        private Timer timer = new Timer();
        /**
         * Public settings, read when show() loads the image and when paint draws.
         */
        public String imageName = "/logo.png";
        public int splashTime = 5000;
        public boolean canCancel = false;
        public int backgroundColor = 0xFFFFFF;
        public int textColor = 0x000000;
        public String[] textHeader = new String[] { "Петров П.П." };
        public String[] textFooter = new String[] { "Энск, 2005" };
        private final Clock clock;

        /**
         * Only stores references; the splash appears when show() is called.
         */
        public Splash(Clock clock, FakeDisplay display, Displayable parent) {
            this.clock = clock;
            setFullScreenMode(true);
            this.display = display;
            this.parent = parent;
        }

        public void show() {
            try {
                // If the image cannot be loaded it is left null, and paint draws the text only.
                image = MultiME.createImage(imageName,"Clock$Splash");
            } catch (Exception e) {
                image = null;
            }
            display.setCurrent(this);
            // Fires once after splashTime ms (5000 by default); the period is Integer.MAX_VALUE
            // and the first run cancels the timer, so it does not repeat.
            timer.scheduleAtFixedRate(new SplashTimerTask(this,this),splashTime,Integer.MAX_VALUE);
        }

        protected void paint(Graphics g) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(textColor);
            //заголовок сверху
            int y = -g.getFont().getHeight();
            for (int i = 0; i < textHeader.length; i++) {
                g.drawString(textHeader[i], (getWidth() - g.getFont().stringWidth(textHeader[i])) / 2,
                        y += g.getFont().getHeight(), 0);
            }
            //подвал снизу
            int bottom = getHeight();
            int spacing = 10;
            // Footer lines are drawn upward from the bottom, last line first, so the last line
            // ends at the bottom edge.
            for (int i = textFooter.length - 1; i > -1; i--) {
                g.drawString(textFooter[i], (getWidth() - g.getFont().stringWidth(textFooter[i])) / 2,
                        bottom -= g.getFont().getHeight(), 0);
            }
        }

        /*
         * возврат к предыдущему экрану.
         */
        protected void schedule() {
            // Cancelling the timer stops further runs before control returns to the parent screen.
            timer.cancel();
            display.setCurrent(parent);
        }

        public void keyReleased(int keyCode) {
            MultiME.globalKeyReleased(this,keyCode);
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("Clock$Splash");
        }

        public void keyPressed(int keyCode) {
            MultiME.globalKeyPressed(this,keyCode);
        }

        public void __keyPressed(int keyCode) {
        }

        public void keyRepeated(int keyCode) {
            MultiME.globalKeyRepeated(this,keyCode);
        }

        public void __keyRepeated(int keyCode) {
        }

        public void __keyReleased(int keyCode) {
            // canCancel is false by default, so keys do not close the splash and only the timer
            // returns to the clock.
            if (canCancel) {
                schedule();
            }
        }

        public static void staticSuperCleaningRoutine() {
        }

        private static class SplashTimerTask extends TimerTask {
            static {
                MultiME.classLoaded("Clock$Splash$SplashTimerTask");
            }

            private Splash splash;
            private final Splash owner;

            protected SplashTimerTask(Splash owner, Splash splash) {
                this.owner = owner;
                this.splash = splash;
            }

            /**
             * Each run forwards to the splash, which cancels its own timer and restores the parent
             * screen.
             */
            public void run() {
                splash.schedule();
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("Clock$Splash$SplashTimerTask");
            }

            public static void staticSuperCleaningRoutine() {
            }
        }
    }
}
