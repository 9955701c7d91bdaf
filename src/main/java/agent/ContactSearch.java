/*
 * Runs a contact search. showSearchForm builds the query form, and commandAction turns the
 * submitted form into either an address lookup (sendAddressRequest) or a field-numbered query
 * (sendSearchQuery); both go out as packets of type 0x1029 over MailAgent.connection. parseResults
 * takes the reply bytes and fills the shared static fieldNames and results, then showResult draws
 * the record at resultIndex into a new ChatCanvas. All state is static, so every ContactSearch instance sees
 * the same data; the instances serve only as command listeners. Next and previous step resultIndex
 * and redraw, and Back drops the results.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public class ContactSearch implements CommandListener
{
    static {
        MultiME.classLoaded("agent.ContactSearch");
    }

    /**
     * commandAction compares the displayable against this by identity to route commands, and every
     * showResult call replaces it.
     */
    static ChatCanvas currentResults = null;

    private static final String errorTitle = "Ошибка поиска";
    /**
     * Column names from the last reply; an index into this array selects the same column in every
     * record of results.
     */
    private static String[] fieldNames = null;
    /**
     * Vector of String[] records, each with fieldNames.length entries.
     */
    private static Vector results = null;
    private static String[] currentRecord = null;

    private static Form searchForm = null;

    /**
     * Zero-based position of the shown record; each parseResults call resets it to 0.
     */
    private static int resultIndex = 0;
    /**
     * Holds username@domain as built by showResult, and the avatar command uses it.
     */
    private static String currentAddress;

    private static Command avatarCommand =
    new Command("Аватар", Command.ITEM, 2);

    /**
     * commandAction sends the selected index itself, so index 0 is left out of the query and 1 or
     * 2 go out as digits.
     */
    private static String[] sexOptions = new String[] {
        "Любой", "Мужской", "Женский"
    };

    private static String[] zodiacOptions = new String[] {
        "Любой",
        "Овен", "Козерог", "Телец", "Близнецы", "Рак", "Лев",
        "Дева", "Весы", "Скорпион", "Стрелец", "Водолей", "Рыбы"
    };


    /**
     * Linear scan that returns -1 when the name is absent. Used as an array index, -1 throws, and
     * showResult's catch absorbs that, so the remaining lines are skipped. It throws
     * NullPointerException if no reply has been parsed yet.
     */
    public static int indexOfField(String fieldName)
    {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].compareTo(fieldName) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reply layout: an int status at 0, the field count at 4, 8 skipped bytes, then count
     * length-prefixed names, then records of count length-prefixed values until the data ends.
     */
    public static void parseResults(byte[] data)
    {
        // Status codes 0, 2 and 3 end with an alert; any other value carries on to the parse.
        int code = ConfigLoader.readInt(data, 0);
        String error = null;
        resultIndex = 0;

        switch (code) {
        case 2:
            error = "Ошибка базы данных";
            break;
        case 3:
            error = "Слишком много запросов, поиск временно прекращен";
            break;
        case 0:
            error = "Ничего не найдено.";
            break;
        }

        if (error != null) {
            Navigator.showAlert(errorTitle, error);
            return;
        }

        // 16 bytes is the fixed header of status, count and 8 skipped bytes; a shorter reply is
        // ignored and the previous results are kept.
        if (data.length < 16) {
            return;
        }

        int pos = 4;
        int count = ConfigLoader.readInt(data, pos);
        pos += 4;
        // Each name needs at least its 4-byte length prefix, so a 40-byte reply allows a count of
        // at most (40-16)/4 = 6.
        if (count < 0 || count > (data.length - 16) / 4) {
            return;
        }
        fieldNames = new String[count];
        results = new Vector();
        // Skips the 8 unread header bytes so that the first name prefix sits at offset 16.
        pos += 8;

        int recLen;
        // The body adds 4 for the prefix and the update clause adds recLen, so each field uses
        // 4+recLen bytes.
        for (int i = 0; i < count; pos += recLen) {
            recLen = readFieldLength(data, pos);
            // A bad length aborts the parse: fieldNames has already been replaced, results is
            // empty, and nothing is shown.
            if (recLen < 0) {
                return;
            }
            pos += 4;
            fieldNames[i] = ConfigLoader.readCp1251String(data, pos, recLen);
            ++i;
        }

        // The count > 0 test matters because a record with zero fields would never advance pos,
        // and the loop would never end.
        while (count > 0 && pos < data.length)
        {
            String[] record = new String[count];

            for (int i = 0; i < count; pos += recLen) {
                recLen = readFieldLength(data, pos);
                // A truncated record aborts the parse; complete records already added stay in
                // results, but showResult is not called.
                if (recLen < 0) {
                    return;
                }
                pos += 4;
                record[i] = ConfigLoader.readCp1251String(data, pos, recLen);
                ++i;
            }
            results.addElement(record);
        }

        showResult();
    }

    /**
     * Returns -1 if the 4-byte prefix does not fit or the claimed length runs past the end. For
     * example, with 20 bytes at pos 16, the prefix fits and only a length of 0 passes.
     */
    private static int readFieldLength(byte[] data, int pos)
    {
        if (pos < 0 || pos > data.length - 4) {
            return -1;
        }
        int len = ConfigLoader.readInt(data, pos);
        if (len < 0 || len > data.length - pos - 4) {
            return -1;
        }
        return len;
    }

    public static void showResult()
    {
        // The title shows a 1-based position: resultIndex 0 of 5 records gives "Поиск 1 из 5". A
        // fresh canvas is built on every step.
        currentResults = new ChatCanvas("Поиск " + (resultIndex + 1) +
            " из " + results.size(), false);

        currentResults.setCommandListener(new ContactSearch());
        currentResults.setSelectionMode(2);
        currentResults.setCycleAllowed(false);
        currentResults.setClearCommand(Navigator.backCommand);
        currentResults.addCommand(ChatCanvas.nextCommand);
        currentResults.addCommand(ChatCanvas.prevCommand);
        currentResults.addCommand(avatarCommand);

        // A missing field, a non-numeric Sex or an empty results vector throws here. The lines
        // added so far stay, and the canvas is still shown.
        try {
            currentRecord = (String[])results.elementAt(resultIndex);

            int fieldIdx = indexOfField("Nickname");
            currentResults.addMessage("Ник: ", currentRecord[fieldIdx], 0);

            fieldIdx = indexOfField("Username");
            currentAddress = currentRecord[fieldIdx];

            fieldIdx = indexOfField("Domain");
            currentAddress = currentAddress + '@' + currentRecord[fieldIdx];
            currentResults.addMessage("Адрес: ", currentAddress, 1);

            // The Add command appears only when the address is not in the contact list, or when
            // the contact found is in group 103.
            Contact contact = Roster.findContact(currentAddress);
            if (contact == null ||
                contact.group == 103) {
                currentResults.addCommand(Navigator.addCommand);
            }

            fieldIdx = indexOfField("FirstName");
            currentResults.addMessage("Имя: ", currentRecord[fieldIdx], 2);

            fieldIdx = indexOfField("LastName");
            currentResults.addMessage("Фамилия: ", currentRecord[fieldIdx], 3);

            fieldIdx = indexOfField("Birthday");
            currentResults.addMessage("День рождения: ",
                currentRecord[fieldIdx], 4);

            fieldIdx = indexOfField("Sex");
            // A Sex value of "2" shows as Ж and any other number as М; a non-numeric value ends
            // the listing here.
            currentResults.addMessage("Пол: ",
                (Integer.parseInt(currentRecord[fieldIdx]) == 2) ? "Ж" : "М", 5);

            fieldIdx = indexOfField("Phone");
            currentResults.addMessage("Телефоны: ",
                currentRecord[fieldIdx], 6);

            fieldIdx = indexOfField("Location");
            currentResults.addMessage("Положение: ",
                currentRecord[fieldIdx], 7);
        } catch (Exception e) {}

        currentResults.show();
    }

    /**
     * commandAction reads items by position (0 e-mail, 1–3 names, 4 sex, 5–6 ages, 12 online
     * flag), so inserting or reordering items shifts those indices.
     */
    public static void showSearchForm()
    {
        searchForm = new Form("Поиск контактов");

        searchForm.append(new TextField("e-mail", null, 50,
            TextField.EMAILADDR));
        searchForm.append(new TextField("Ник", null, 50,
            TextField.ANY));
        searchForm.append(new TextField("Имя", null, 20,
            TextField.ANY));
        searchForm.append(new TextField("Фамилия", null, 30,
            TextField.ANY));
        searchForm.append(new ChoiceGroup("Пол", Choice.POPUP, sexOptions,
            null));
        searchForm.append(new TextField("Мин. возраст", null, 3,
            TextField.NUMERIC));
        searchForm.append(new TextField("Макс. возраст", null, 3,
            TextField.NUMERIC));
        searchForm.append(new TextField("*Город", null, 50,
            TextField.ANY));
        searchForm.append(new ChoiceGroup("*Зодиак", Choice.POPUP,
            zodiacOptions, null));
        searchForm.append(new TextField("*Месяц рождения", null, 2,
            TextField.NUMERIC));
        searchForm.append(new TextField("*День рождения", null, 2,
            TextField.NUMERIC));
        searchForm.append(new TextField("*Регион", null, 50,
            TextField.ANY));
        // A MULTIPLE group with a single entry, read at index 12 into a one-element flags array.
        ChoiceGroup onlineOnlyChoice = new ChoiceGroup(null,
            Choice.MULTIPLE);
        onlineOnlyChoice.append("Только онлайн", null);
        searchForm.append(onlineOnlyChoice);

        // Any ContactSearch instance works as the listener because all the state it reads is static.
        searchForm.setCommandListener(new ContactSearch());
        searchForm.addCommand(Navigator.backCommand);
        searchForm.addCommand(Navigator.okCommand);
        JAgent.display.setCurrent(searchForm);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // MultiME gets the first look at the command; a true return means it was handled.
        if (multime.MultiME.previewCommandAction(this, command, displayable)) return;
        if (displayable == currentResults)
        {
            if (command == Navigator.backCommand) {
                // Results are cleared before the contact list is shown, and currentResults is
                // nulled last.
                fieldNames = null;
                results = null;
                Navigator.showContactList(false);
                currentResults = null;
            } else if (command == Navigator.addCommand) {
                // Rebuilds the address from currentRecord, which gives the same value showResult
                // stored in currentAddress.
                String address = currentRecord[indexOfField("Username")];
                address = address + '@' + currentRecord[indexOfField("Domain")];

                Roster.addContact(address,
                    currentRecord[indexOfField("Nickname")]);


            } else if (command == ChatCanvas.prevCommand) {
                // Previous stops at the first record and next stops at the last one; each step
                // rebuilds the canvas.
                if (resultIndex > 0) {
                    --resultIndex;
                    showResult();
                }
            } else if (command == ChatCanvas.nextCommand) {
                if (resultIndex != results.size() - 1) {
                    ++resultIndex;
                    showResult();
                }
            } else if (command == avatarCommand) {
                new AvatarForm(currentAddress);
            }

        } else if (displayable == searchForm) {
            if (command == Navigator.backCommand) {
                Navigator.showMainMenu();
                searchForm = null;
            } else {
                // A non-empty e-mail field takes precedence, and every other field is then
                // ignored.
                String address = ((TextField)searchForm.get(0)).getString();
                String[] fields;

                if (address.length() > 0) {
                    sendAddressRequest(address);
                } else {
                    try {
                        // The slot number is the field number sendSearchQuery sends: 2–4 nick,
                        // first name and last name, 5 sex, 7–8 ages, 9 online flag. Slot 9 is
                        // always "0" or "1", so at least one field goes out.
                        fields = new String[15];

                        fields[2] = ((TextField)searchForm.get(1)).getString();
                        fields[3] = ((TextField)searchForm.get(2)).getString();
                        fields[4] = ((TextField)searchForm.get(3)).getString();

                        int sex =
                            ((ChoiceGroup)searchForm.get(4)).getSelectedIndex();
                        if (sex > 0) {
                            fields[5] = String.valueOf(sex);
                        }

                        fields[7] = ((TextField)searchForm.get(5)).getString();
                        fields[8] = ((TextField)searchForm.get(6)).getString();

                        boolean onlineOnly[] = new boolean[1];
                        ((ChoiceGroup)searchForm.get(12)).getSelectedFlags(onlineOnly);
                        fields[9] = onlineOnly[0] ? "1" : "0";

                        sendSearchQuery(fields);
                    } catch (Exception e) {
                        // Any failure while reading the form returns to the main menu without
                        // sending anything.
                        Navigator.showMainMenu();
                    }
                }
            }
        }
    }

    /**
     * Splits at the first '@' and sends field 0 = username and field 1 = domain, using the same
     * field-number-then-string layout as sendSearchQuery. The buffer gets 16 bytes plus one per
     * character.
     */
    public static void sendAddressRequest(String address)
    {
        // Nothing is sent while loginCode is 0.
        if (MailAgent.loginCode == Constants.STATUS_OFFLINE) return;
        Packet packet = new Packet(0x1029);
        // A text with no '@' is the user name alone, searched with an empty domain.
        if (address.indexOf('@') < 0) address = address + '@';
        int atIndex = address.indexOf('@');

        String username = address.substring(0, atIndex);
        String domain = address.substring(atIndex + 1);

        packet.payload = new byte[16 + (username.length() + domain.length())];
        ConfigLoader.writeInt(packet.payload, 0, 0);

        int offset = 4;
        offset += 4 + ConfigLoader.writeCp1251String(packet.payload, offset, username);
        ConfigLoader.writeInt(packet.payload, offset, 1);
        ConfigLoader.writeCp1251String(packet.payload, offset + 4, domain);
        MailAgent.connection.send(packet);
    }

    /**
     * The first pass counts the non-empty fields and their characters to size the buffer at 8
     * bytes per field plus one per character. For example, fields 2="ivan" and 9="0" give count 2,
     * length 5 and a 21-byte payload. The second pass writes each array index, then its string.
     */
    public static void sendSearchQuery(String[] fields)
    {
        if (MailAgent.loginCode == Constants.STATUS_OFFLINE) return;
        Packet packet = new Packet(0x1029);

        int count = 0, length = 0;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null  && fields[i].length() > 0) {
                ++count;
                length += fields[i].length();
            }
        }

        packet.payload = new byte[count * 8 + length];
        ConfigLoader.writeInt(packet.payload, 0, 0);

        int offset = 0;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null  && fields[i].length() > 0) {
                ConfigLoader.writeInt(packet.payload, offset, i);
                offset += 8 + ConfigLoader.writeCp1251String(packet.payload, offset + 4, fields[i]);
            }
        }

        MailAgent.connection.send(packet);
    }

    /**
     * Restores the values the static initializers set; currentAddress is left untouched.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("agent.ContactSearch");
        currentResults = null;
        fieldNames = null;
        results = null;
        currentRecord = null;
        searchForm = null;
        resultIndex = 0;
        avatarCommand = new Command("Аватар", Command.ITEM, 2);
        sexOptions = new String[] {
            "Любой", "Мужской", "Женский"
        };
        zodiacOptions = new String[] {
            "Любой",
            "Овен", "Козерог", "Телец", "Близнецы", "Рак", "Лев",
            "Дева", "Весы", "Скорпион", "Стрелец", "Водолей", "Рыбы"
        };
    }

    /**
     * It also nulls avatarCommand, so staticClinitSuperClone has to run before showResult is used
     * again.
     */
    public static void staticSuperCleaningRoutine()
    {
        currentResults = null;
        fieldNames = null;
        results = null;
        currentRecord = null;
        searchForm = null;
        resultIndex = 0;
        currentAddress = null;
        avatarCommand = null;
    }
}
