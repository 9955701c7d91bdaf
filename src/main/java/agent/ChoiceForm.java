package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class ChoiceForm extends ChatCanvas implements CommandListener, PublicKeys
{

    public static final int ACTION_OK = 1;

    public static final int ACTION_BACK = 2;

    /**
     * Builds the list and shows it at once; previous holds whatever was on screen before, so it
     * can be restored when a command fires. selected is the index selected at start, and icons,
     * when non-null, must be at least as long as items.
     */
    public ChoiceForm(int id, FakeDisplay display, MenuListener listener, String title, String items[], int icons[], int selected)
    {
        super(title, false);
        // Each item's id is its index k, so the id passed to onChoice on OK is a position in items.
        for(int k = 0; k < items.length; k++)
            if(icons != null)
                addItemWithText(icons[k], items[k], k);
            else
                addItemDefault(items[k], k);

        try
        {
            listenerId = id;
            this.display = display;
            this.listener = listener;
            setCommandListener(this);
            setClearCommand(new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 1));
            setFireCommand(new Command("OK", Command.OK, 1));
            selectItem(selected);
            // Must be read before setCurrent(this), or previous would hold this form and closing
            // it would not return anywhere.
            previous = display.getCurrent();
            display.setCurrent(this);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(!MultiME.previewCommandAction(this, command, displayable))
        {
            // The previous screen is restored before the listener runs, so a listener that shows
            // its own screen is not overwritten afterwards.
            display.setCurrent(previous);
            if(command.getCommandType() == Command.BACK)
                listener.onChoice(listenerId, ACTION_BACK, -1, null);
            if(command.getCommandType() == Command.OK)
            {
                listener.onChoice(listenerId, ACTION_OK, getSelectedId(), null);
            }
        }
    }

    private int listenerId;

    private FakeDisplay display;

    private MenuListener listener;

    private Displayable previous;

	static
	{
		MultiME.classLoaded("agent.d");
	}
    /**
     * Key events go through MultiME's global handlers first; the __ variants reach the superclass
     * behaviour directly.
     */
    public void keyPressed(int keyCode) {MultiME.globalKeyPressed(this,keyCode);}
    public void __keyPressed(int keyCode) {super.__keyPressed(keyCode);}
    public void keyRepeated(int keyCode) {MultiME.globalKeyRepeated(this,keyCode);}
    public void __keyRepeated(int keyCode) {super.__keyRepeated(keyCode);}
    public void keyReleased(int keyCode) {MultiME.globalKeyReleased(this,keyCode);}
    public void __keyReleased(int keyCode) {super.__keyReleased(keyCode);}

    public static void staticSuperCleaningRoutine()
    {
        ;
    }

    public static void staticClinitSuperClone()
    {
		MultiME.classLoaded("agent.d");
    }
}
