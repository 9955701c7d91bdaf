/*
 * Keeps a list of mail account credentials, each held in memory as a "user|password" string and
 * saved Base64-encoded in the "Config2" record store. Construction loads and decodes the stored
 * list, then shows either the account list or, when nothing is stored, an entry form.
 * commandAction drives both screens: the form adds or overwrites an entry, and the list offers
 * add, edit, delete and OK. OK re-encodes and saves every entry, stores the chosen one in setting
 * 10 and reloads the roster under it. Deletion goes through a confirmation dialog whose answer
 * arrives in onDialogResult.
 */
package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.config.Settings;
import app.ui.DialogListener;
import app.ui.InputForm;
import app.ui.RecordStoreConfig;
import multime.MultiME;

/**
 * Класс-обработчик для менеджера учетных записей. 
 */
public class AccountsManager implements CommandListener, DialogListener
{
    Command cancelCommand;
    Command okCommand;

    Command addCommand;
    Command editCommand;
    Command deleteCommand;

    ChatCanvas listScreen = null;
    Form formScreen = null;
    /**
     * True while the form edits the selected list entry; false makes the form's OK append a new
     * entry instead.
     */
    boolean editing = false;
    /**
     * Entries stay decoded "user|password" strings until the list's OK command overwrites each one
     * with its Base64 form before saving.
     */
    String[] accounts = null;
    
    RecordStoreConfig configStore = new RecordStoreConfig("Config2");
    
    static
    {
        MultiME.classLoaded("agent.ae");
    }

    static AccountsManager instance = null;

/**
 * Открывает окно менеджера учетных записей.
 */
    public static void open()
    {
        // The constructor itself puts a screen on the display; the static field only keeps the
        // manager referenced until OK clears it.
        instance = new AccountsManager();
    }

    public AccountsManager()
    {
        cancelCommand   = new Command("Отмена", Command.CANCEL, 1);
        okCommand       = new Command("OK", Command.OK, 1);
        addCommand      = new Command("Добавить", Command.ITEM, 1);
        editCommand     = new Command("Изменить", Command.ITEM, 1);
        deleteCommand   = new Command("Удалить", Command.ITEM, 1);
        
        accounts = configStore.loadEntries();
        // A null result means no stored entries, so the user goes straight to the form with a
        // placeholder address and an empty password.
        if (accounts == null)
        {
            showForm("user@mail.ru", new String());
        } else
        {
            for (int i = 0; i < accounts.length; i++)
            {
                try {
                    accounts[i] = new String(Base64.decode(accounts[i]));
                } catch (Exception e)
                {
                    // An entry that fails to decode is replaced by a placeholder that still
                    // contains the '|' separator, so showList and the edit command can split it
                    // like any other.
                    accounts[i] = "error|error";
                }
            }
            showList();
        }
    }

/**
 * Выводит на экран окно для выбора учетной записи.
 */
    private void showList()
    {
        // The list canvas is built once and reused; each call clears its items, re-adds the
        // commands and lists every entry again.
        if (listScreen == null)
        {
            listScreen = new ChatCanvas("Учетные записи", false);
            listScreen.setCommandListener(this);
        }
        listScreen.clearItems();

        listScreen.setClearCommand(cancelCommand);
        listScreen.setFireCommand(okCommand);
        listScreen.addCommand(addCommand);
        listScreen.addCommand(editCommand);
        listScreen.addCommand(deleteCommand);

        for (int i = 0; i < accounts.length; i++)
        {
            int separator = accounts[i].indexOf('|');
            String account = accounts[i].substring(0, separator);
            // The item id is the array index, which commandAction and onDialogResult read back
            // through getSelectedId to find the entry.
            listScreen.addItemDefault(account, i);
        }
        
        listScreen.show();
    }

/**
 * Показывает на экране окно ввода информации об учетной записи.
 */
    private void showForm(String user, String password)
    {
        // A new form is built on each call, so commandAction recognises it by identity against
        // formScreen.
        formScreen = new Form("Учетная запись");
        formScreen.append(new TextField("Пользователь", user, 50,
            TextField.EMAILADDR));
        formScreen.append(new TextField("Пароль", password, 50,
            TextField.ANY | TextField.PASSWORD));
        formScreen.setCommandListener(this);
    
        formScreen.addCommand(cancelCommand);
        formScreen.addCommand(okCommand);
        JAgent.display.setCurrent(formScreen);
    }

/**
 * Обработчик для нажатий на командных клавишах.
 */
    public void commandAction(Command command, Displayable screen)
    {
        if (MultiME.previewCommandAction(this, command, screen))
        {
            return;
        }

        if (screen == formScreen)
        {
            if (command == cancelCommand)
            {
                // Cancelling the form returns to the list only when there is at least one entry to
                // show; otherwise the main menu opens.
                if (accounts != null && accounts.length > 0)
                {
                    showList();
                } else
                {
                    Navigator.showMainMenu();
                }
            } else
            {
                // sel starts at the last index and is incremented when appending, giving the new
                // slot: with two entries sel goes from 1 to 2 and the array grows to three; with
                // no entries it goes from -1 to 0 and a one-element array is created.
                int sel = -1;
                if (accounts != null)
                {
                    sel = accounts.length - 1;
                }
                if (editing)
                {
                    sel = listScreen.getSelectedId();
                } else
                {
                    sel++;
                    if (accounts == null)
                    {
                        accounts = new String[1];
                    } else
                    {
                        String[] temp = new String[accounts.length + 1];
                        for (int i = 0; i < accounts.length; i++)
                        {
                            temp[i] = accounts[i];
                        }
                        accounts = temp;
                    }
                }
                // Later splits use the first '|', so everything after it is read back as the
                // password.
                accounts[sel] = ((TextField) formScreen.get(0)).getString() + "|" +
                               ((TextField) formScreen.get(1)).getString();
                showList();
            }
        } else
        {
            // The selected entry is read before the command is checked because OK, edit and delete
            // all use it.
            String idString = accounts[listScreen.getSelectedId()];
            int separator = idString.indexOf('|');
    
            if (command == cancelCommand)
            {
                Navigator.showMainMenu();
            } else
                if (command == okCommand)
                {
                    MailAgent.disconnect();
                    
                    for (int i = 0; i < accounts.length; i++)
                    {
                        // Encoding rewrites the array in place, so from here it no longer holds
                        // plain "user|password" strings; the manager is released at the end of
                        // this branch.
                        accounts[i] = Base64.encode(accounts[i].getBytes());
                    }
                    
                    configStore.saveEntries(accounts);
                    Roster.clear();

                    // Setting 10 keeps the chosen entry Base64-encoded, while loadCredentials
                    // receives the decoded form.
                    Settings.setString(10, Base64.encode(idString.getBytes()));
                    ConfigLoader.loadCredentials(idString);
                    Settings.saveConfig();

                    Roster.reload();
                    Navigator.showMainMenu();
                    // The main menu title becomes the user part of the chosen entry.
                    Navigator.mainMenu.setTitleText(idString.substring(0, separator), -1);
                    instance = null;
                } else
                    if (command == addCommand)
                    {
                        editing = false;
                        showForm("user@mail.ru", new String());
                    } else
                        if (command == editCommand)
                        {
                            editing = true;
                            showForm(idString.substring(0, separator), idString.substring(separator + 1));
                        } else
                            if (command == deleteCommand)
                            {
                                // Deletion is offered only while more than one entry exists, so
                                // the list cannot be emptied from here.
                                if (accounts.length > 1)
                                {
                                    InputForm.show(0, JAgent.display, this, "Удаление",
                                        "Вы действительно хотите удалить запись: " + idString.substring(0, separator),
                                        2);
                                }
                            }
        }
    }

    public void onDialogResult(int type, int result, String value)
    {
        // Result 1 removes the selected entry by copying around it: with entries a, b, c and
        // selection 1 the array becomes a, c. Any other result only redraws the list.
        if (result == 1)
        {
            String[] temp = new String[accounts.length - 1];
            int selectedItem = listScreen.getSelectedId();
            for (int i = 0; i < temp.length; i++)
            {
                if (i < selectedItem)
                {
                    temp[i] = accounts[i];
                } else
                {
                    temp[i] = accounts[i + 1];
                }
            }
            accounts = temp;
        }
        showList();
    }

/**
 * Puts the static state back to what class loading sets: registers the class with MultiME again
 * and drops any held manager.
 */
public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.ae");
instance = null;
}
public static void staticSuperCleaningRoutine() {
instance = null;
}

}
