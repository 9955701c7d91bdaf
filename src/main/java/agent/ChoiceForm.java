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
     * can be restored when a command fires. j is the index selected at start, and ai, when
     * non-null, must be at least as long as as.
     */
    public ChoiceForm(int i, FakeDisplay fakedisplay, MenuListener choicelistener, String s, String as[], int ai[], int j)
    {
        super(s, false);
        // Each item's id is its index k, so the id passed to onChoice on OK is a position in as.
        for(int k = 0; k < as.length; k++)
            if(ai != null)
                addItemWithText(ai[k], as[k], k);
            else
                addItemDefault(as[k], k);

        try
        {
            listenerId = i;
            display = fakedisplay;
            listener = choicelistener;
            setCommandListener(this);
            setClearCommand(new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 1));
            setFireCommand(new Command("OK", Command.OK, 1));
            selectItem(j);
            // Must be read before setCurrent(this), or previous would hold this form and closing
            // it would not return anywhere.
            previous = fakedisplay.getCurrent();
            fakedisplay.setCurrent(this);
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
                int i = getSelectedId();
                listener.onChoice(listenerId, ACTION_OK, i, null);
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
    public void keyPressed(int p1) {MultiME.globalKeyPressed(this,p1);}
    public void __keyPressed(int p1) {super.__keyPressed(p1);}
    public void keyRepeated(int p1) {MultiME.globalKeyRepeated(this,p1);}
    public void __keyRepeated(int p1) {super.__keyRepeated(p1);}
    public void keyReleased(int p1) {MultiME.globalKeyReleased(this,p1);}
    public void __keyReleased(int p1) {super.__keyReleased(p1);}

    public static void staticSuperCleaningRoutine()
    {
        ;
    }

    public static void staticClinitSuperClone()
    {
		MultiME.classLoaded("agent.d");
    }
}
