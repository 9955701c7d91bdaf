/*
 * Shows a scrolling list of MessageItem rows under an optional title bar, with a scrollbar and a
 * dotted box around the selection, and turns key presses into selection moves, command actions or
 * Navigator calls. splitTextItems breaks each message into rows that fit the screen width. It
 * hyphenates Russian words with findSplitIndex and places smiles that findSmiles has recorded in
 * the static smileMatches list. selectItem and layoutItems keep selectedIndex, topIndex and
 * visibleCount consistent, and paint draws from those three values. Key events first go to the
 * MultiME global handlers; the local handling lives in the __key methods. Static state is set by
 * staticClinitSuperClone at class load and released by staticSuperCleaningRoutine; paint,
 * layoutItems and titleHeight read the height of the icon image that loadImages stores.
 */
package agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.Settings;
import app.ui.RecordStoreConfig;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Implements Runnable so that requestRepaint and requestRepaintRegion can queue run() through
 * Display.callSerially and repaint on the UI thread.
 */
public class ChatCanvas extends Canvas implements Runnable, PublicKeys {
    public static final int LINE_SPACING = 4;

    /**
     * In MODE_ITEM only the selected row is boxed. In MODE_NONE nothing is boxed. In every other
     * mode, including MODE_LIST and MODE_COMMAND, paint boxes the visible rows whose id equals the
     * selected row's id.
     */
    public static final int MODE_ITEM = 0;
    public static final int MODE_LIST = 1;
    public static final int MODE_COMMAND = 2;
    public static final int MODE_NONE = -1;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Sent to the command listener by LEFT and RIGHT in MODE_COMMAND; staticClinitSuperClone
     * recreates both.
     */
    static Command nextCommand = new Command("Следующий", Command.ITEM, 1);
    static Command prevCommand = new Command("Предыдущий", Command.ITEM, 1);

    // DEFAULT COLORS
    public static int colorAccent = 0xdd0000;
    public static int colorHighlight = 0x00dd00;
    public static int colorBlue = 221;
    public static int colorBlack = 0x0;
    public static int colorWhite = 0xFFFFFF;
    public static int colorLight = 0xffee88;

    public static int colorScrollbar = 0xFFBB44;

    /**
     * Holds nine key codes that loadKeys fills from the "keys" record store or from defaultKeys,
     * and that saveKeys writes back; staticClinitSuperClone resets them to zeros.
     */
    public static int keyCodes[] = new int[9];

    static Image background = null;
    Vector commandList = new Vector();
    Command fireCommand = null;
    Command clearCommand = null;
    CommandListener commandListener;

    Vector items = new Vector();

    SelectionListener listener = null;

    MessageItem titleBar;

    /**
     * Static, and set by every constructor, so the static splitTextItems wraps to the width of the
     * most recently built canvas.
     */
    static int screenWidth;
    protected int selectionMode = MODE_ITEM;
    protected boolean cycleAllowed = true;

    public static boolean scrollEnabled = true;
    public static boolean wrapAround = true;
    public static boolean commandsHidden = false;
    static boolean smiliesEnabled = false;
    public static int smileSize = 16;

    public static Image iconsImage = null;
    public static Image smilesStrip = null;
    /**
     * The initializer copies whatever iconsImage holds at construction; the constructor assigns it
     * again. It supplies the padding height for every row except the title.
     */
    public Image currentIcon = iconsImage;

    /**
     * Index into items of the selected row; paint and getSelectedId read it without a bounds
     * check.
     */
    int selectedIndex;
    /**
     * First visible row; rows topIndex to topIndex + visibleCount - 1 are drawn.
     */
    int topIndex;
    /**
     * Number of rows from topIndex that fit under the title. Zero makes the next paint recompute
     * it.
     */
    int visibleCount;
    /**
     * Set at the start of __keyPressed so that handleAction can compare the ids before and after a
     * move and fire selection events.
     */
    int previousIndex = 0;
    public static final int PAGE_PREV = 7;
    public static final int PAGE_NEXT = 8;
    /**
     * Last event type given to showWithReason. While it is 1, each key press refreshes
     * JAgent.lightControl.
     */
    public int lastEvent = 0;
    protected int canvasHeight = 0;
    protected int canvasWidth = 0;
    protected boolean paused = false;
    /**
     * Null asks run() for a full repaint; otherwise it holds the region that requestRepaintRegion
     * chose.
     */
    private int[] repaintRect; // x, y, width, height

    // Extended smiles set
    // index : 0 - ":)"
    // 1 - ";)"
    // 2 - ":-))"
    // 3 - ";-P"
    // 4 - "8-)"
    // 5 - ":-D"
    // 6 - "}:o)"
    // 7 - "$-)"
    // 8 - ":-'"
    // 9 - ":-("
    // 10 - "8-("
    // 11 - ":'("
    // 12 - ":''()"
    // 13 - "S:-o"
    // 14 - "(:-o"
    // 15 - "8-0"
    // 16 - "8-[o]"
    // 17 - "):-p"
    // 18 - "):-("
    // 19 - "):-$"
    // 20 - "):-D"
    // 21 - ":-E"
    // 22 - ":devil:"
    // 23 - ":vampire:"
    // 24 - ":-]["
    // 25 - ":-|"
    // 26 - "B-j"
    // 27 - ":~o"
    // 28 - "(_I_)"
    // 29 - ":heart:"
    // 30 - ":-*"
    // 31 - ":sleepy:"
    // 32 - ":cool:"
    // 33 - ":viva:"
    // 34 - ":ok:"
    // 35 - ":yo:"
    // 36 - ":yo2:"
    // 37 - ":suxx:"
    // 38 - ":think:"
    // 39 - ":figu:"
    // 40 - ":kulak:"
    // 41 - ":fuck:"
    public static String[] smileCodes = { ":)", ";)", ":-))", ";-P", "8-)",
            ":-D", "}:o)", "$-)", ":-'", ":-(", "8-(", ":'(", ":''()", "S:-o",
            "(:-o", "8-0", "8-[o]", "):-p", "):-(", "):-$", "):-D", ":-E",
            ":devil:", ":vampire:", ":-][", ":-|", "B-j", ":~o", "(_I_)",
            ":heart:", ":-*", ":sleepy:", ":cool:", ":viva:", ":ok:", ":yo:",
            ":yo2:", ":suxx:", ":think:", ":figu:", ":kulak:", ":fuck:" };

    /**
     * Each entry is an int[] of {position in the message, index into smileCodes}. findSmiles fills
     * the list and splitTextItems removes entries as it places smiles. The list is static, so
     * every caller shares it.
     */
    private static Vector smileMatches = new Vector();

    static {
        // Delegates to staticClinitSuperClone, which assigns the same values as the field
        // initializers again and reports the class to MultiME.classLoaded.
        staticClinitSuperClone();
    }

    // constructor
    public ChatCanvas(String title, boolean fullscreen) {
        // Assigned before the try so that splitTextItems has a width even if the rest of setup
        // fails.
        screenWidth = getWidth();
        try {
            // Full-screen mode is taken from stored setting 32 (default false).
            setFullScreenMode(Settings.getBoolean(32, false));
            // The title row gets id -1.
            setTitleText(title, -1);
            selectedIndex = 0;
            topIndex = 0;
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            currentIcon = iconsImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitleBar(MessageItem item) {
        titleBar = item;
        // The title bar always takes the scrollbar color as its background, whatever item is
        // passed in.
        titleBar.setBackgroundColor(colorScrollbar);
    }

    public void setTitleText(String aTitle, int aId) {
        setTitleBar(new MessageItem(aId, aTitle, colorBlack, Font.STYLE_PLAIN));
    }

    public void clearTitle() {
        titleBar = null;
    }

    // The title bar's height, 0 once clearTitle has removed it.
    int titleHeight() {
        return titleBar == null ? 0 : titleBar.getHeight(iconsImage.getHeight());
    }

    public void setSelectionMode(int aMode) {
        selectionMode = aMode;
    }

    public void setCycleAllowed(boolean aAllowed) {
        cycleAllowed = aAllowed;
    }

    /**
     * The listener is kept here as well because __keyPressed and handleAction call commandAction
     * on it directly for FIRE, CLEAR, LEFT and RIGHT.
     */
    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.commandListener = listener;
    }

    /**
     * selectedIndex and topIndex are left as they are. showWithReason resets a selection that now
     * points past the end, and visibleCount 0 makes the next paint lay out again.
     */
    public void clearItems() {
        try {
            items.removeAllElements();
            visibleCount = 0;
        } catch (Exception e) {
        }
    }

    public void addItem(MessageItem item) {
        items.addElement(item);
    }

    public static void appendItem(Vector store, MessageItem item) {
        store.addElement(item);
    }

    /**
     * MessageItem takes icon, text, color and id in that order, so aColor and aIcon are swapped
     * here on purpose to match it.
     */
    public void addItemStyled(int aColor, int aIcon, String aText, int aId) {
        MessageItem item = new MessageItem(aIcon, aText, aColor, aId);
        items.addElement(item);
    }

    public void addItemWithText(int aIcon, String aText, int aId) {
        MessageItem item = new MessageItem(aIcon, aText, colorBlack, aId);
        items.addElement(item);
    }

    public void addItemDefault(String aText, int aId) {
        addItemWithText(-1, aText, aId);
    }

    public void addItemNoText(int aIcon, int aId) {
        addItemWithText(aIcon, null, aId);
    }

    /**
     * Returns the index of the last character to keep before a hyphen in a word of lowercase
     * Russian letters, or 0 when no split is found or anything throws. Types are 1 for й, 2 for ь,
     * 3 for ъ, 4 for vowels and 5 for everything else. Example with " привет" (the caller passes
     * the leading space): the first vowel is at 3 and the last at 5. last is not the final index,
     * so it drops to 4. The backward search then skips the consonant at 4 and returns 3, giving "
     * при-" and "вет".
     */
    private static int findSplitIndex(String str) {
        try {
            int len = str.length();
            int types[] = new int[len];
            int max = -1, last = -1, first = -1;

            // classify letters
            for (int i = 0; i < len; ++i) {
                char ch = str.charAt(i);
                // max ends at len - 1, the index of the final character.
                ++max;

                if (ch == 'й') {
                    types[i] = 1;
                } else if (ch == 'ь') {
                    types[i] = 2;
                } else if (ch == 'ъ') {
                    types[i] = 3;
                } else if (ch == 'а' || ch == 'е' || ch == 'и' || ch == 'о'
                        || ch == 'у' || ch == 'ы' || ch == 'э' || ch == 'ю'
                        || ch == 'я') {
                    types[i] = 4;
                } else {
                    types[i] = 5;
                }

                if (types[i] == 4) {
                    last = max;

                    if (first < 0) {
                        first = max;
                    }
                }
            }

            // Strings of fewer than four characters are never split.
            if (max < 3) {
                return 0;
            }
            int half = 0;

            // A vowel at index 0 cannot be a split point, because that would leave nothing before
            // the hyphen.
            if (first == 0) {
                ++first;
            }

            // A vowel in the final position is pulled back two places; otherwise last moves back
            // one. This way at least one character follows the hyphen and types[i + 1] below stays
            // in range. A word with no vowel leaves first and last negative, and the array access
            // throws into the catch, which returns 0.
            if (last == max) {
                last = max - 2;
            } else {
                --last;
            }

            // Only й, ь and ъ (types below 4) push the bounds one step further inward; consonants
            // stay.
            if (types[first] < 4) {
                ++first;
            }

            if (types[last] < 4) {
                --last;
            }

            // find vowel in known interval
            for (int i = last; i >= first; --i) {
                if (types[i] == 4 || (types[i] == 1 && types[i + 1] == 4)) {
                    return i;
                }
            }

            // find consonant in known interval
            for (int i = last; i >= first; --i) {
                if (types[i] == 5 || (types[i] == 2 && types[i + 1] == 5)) {
                    return i;
                }
            }

            // find symbol "й" or vowel in non-optimal interval
            for (int i = last; i >= 0; --i) {
                if (types[i] == 1 || types[i] == 4) {
                    return i;
                }
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // Breaks a message into lines of text and smiles that fit the screen width
    public static void splitTextItems(Vector storage, int aColor, String aSender,
            String aMessage, int aId, boolean useTextWrap,
            boolean continueWrapping) {
        // x is the pen position on the current line. It starts after the sender's name plus a
        // 2-pixel gap, and each new line resets it to 2.
        Font mid = Font.getDefaultFont();
        // Each MessageItem becomes one display row. The first row starts with the sender's name in
        // aColor, and later rows hold only message text and smiles.
        MessageItem lastChunk = new MessageItem(aId);
        int x = 0;
        lastChunk.setCustomFont(useTextWrap);

        if (aSender != null) {
            lastChunk.addText(aSender, aColor);
            // Widths are measured with JAgent.font when useTextWrap is set, otherwise with the
            // default font. This matches the font that setCustomFont selects for the row.
            x += useTextWrap ? JAgent.font.stringWidth(aSender) : mid
                    .stringWidth(aSender);
        }

        x += 2;

        if (aMessage == null) {
            return;
        }

        int len = aMessage.length();
        boolean separate = false;

        int w = 0;
        // Four pixels are left free on the right, where paint draws the scrollbar.
        int width = screenWidth - 4;
        StringBuffer chunk = null;

        chunk = new StringBuffer();

        // When continueWrapping is false, the matches already held in smileMatches are used as
        // they are.
        if (continueWrapping) {
            findSmiles(aMessage);
        }

        int i = 0;

        while (i < len) {
            char ch = aMessage.charAt(i);

            int smileCode[] = null;

            // A line break forces a new row. For "a\r\nb" the \r closes row "a", and the \n finds
            // an empty row, which is not appended. So consecutive breaks never produce empty rows.
            if (ch == '\n' || ch == '\r') {
                separate = true;
                ++i;
            } else if ((smileCode = findSmileAt(i)) != null) {
                // Pending text is flushed before a smile so the parts keep their order. Its width
                // is added to x.
                if (w > 0) {
                    lastChunk.addText(chunk.toString(), colorBlack);
                    chunk.setLength(0);
                    x += w;
                    w = 0;
                }

                // Here w is 0, so the test is whether the smile plus a 2-pixel gap fits. If it
                // doesn't, i is not advanced and the same smile is tried again at x = 2 on the
                // next row.
                if (!(x + w + smileSize + 2 < width)) {
                    // the smile moves to the next line
                    separate = true;
                } else {
                    lastChunk.addSmile(smileCode[1]);
                    i += smileCodes[smileCode[1]].length();
                    x += smileSize + 2;
                    // The placed match is dropped, so later lookups scan a shorter list.
                    smileMatches.removeElement(smileCode);
                }
            } else {
                // Spaces at the start of a line are dropped, so wrapped lines do not begin with
                // blanks; a space after a smile stays.
                if (chunk.length() != 0 || ch != ' ' || x > 2) {
                    chunk.append(ch);
                }

                w = useTextWrap ? JAgent.font.stringWidth(chunk.toString()) : mid
                        .stringWidth(chunk.toString());

                // Overflow rule. The chunk is cut back to its last space, or just after the
                // hyphenation point of the word that follows the space. If the chunk has no space
                // past its first character, it is emitted as is, with the current character, and
                // without a hyphen.
                if (x + w + 4 >= width) {
                    String currStr = chunk.toString();
                    int space = currStr.lastIndexOf(' ');

                    if (space > 0) {
                        // currStr keeps its leading space, so findSplitIndex's index is relative
                        // to the space, and index + 1 characters after it are kept.
                        currStr = currStr.substring(space);
                        int index = findSplitIndex(currStr);

                        if (index != 0) {
                            space += index + 1;
                        }

                        // Rewinds i so that the characters cut off are read again for the next
                        // row. Example: "Ну привет" overflowing on 'т' has space 2 and index 3.
                        // space becomes 6 and the chunk becomes "Ну при-". i backs up so that
                        // "вет" is read again, once the ++i below has run.
                        i -= chunk.length() - space;
                        chunk.setLength(space);

                        if (index != 0) {
                            chunk.append('-');
                        }
                    }

                    separate = true;
                }

                ++i;
            }

            // The pending text is closed into the row, and the row is stored only if it has any
            // parts. x restarts at 2 for rows after the first.
            if (separate) {
                if (chunk.length() > 0) {
                    lastChunk.addText(chunk.toString(), colorBlack);
                    chunk.setLength(0);
                    w = 0;
                }

                if (lastChunk.parts.size() > 0) {
                    ChatCanvas.appendItem(storage, lastChunk);
                }

                x = 2;
                lastChunk = new MessageItem(aId);
                lastChunk.setCustomFont(useTextWrap);
                separate = false;
            }
        }

        // Flushes the text after the final break or overflow.
        if (chunk.length() > 0) {
            lastChunk.addText(chunk.toString(), colorBlack);
        }

        if (lastChunk.parts.size() > 0) {
            ChatCanvas.appendItem(storage, lastChunk);
        }
    }

    public void addMessageItem(int aFont, String aSender,
            String aMessage, int aId) {
        // aFont goes to splitTextItems as the sender's color.
        ChatCanvas.splitTextItems(items, aFont, aSender, aMessage, aId,
                false, false);
    }

    public void addMessage(String aSender, String aMessage, int aId) {
        ChatCanvas.splitTextItems(items, colorBlue, aSender,
                aMessage, aId, false, false);
    }

    public static void appendMessage(Vector store, String aSender,
            String aMessage, int aId) {
        splitTextItems(store, colorBlue, aSender, aMessage, aId, false,
                false);
    }

    /**
     * The command is also recorded in commandList.
     */
    public void addCommand(Command aCommand) {
        commandList.addElement(aCommand);
        super.addCommand(aCommand);
    }

    public void setClearCommand(Command aCommand) {
        // With commandsHidden the command is not added to the softkeys, but __keyPressed still
        // fires it for the matching key.
        if (!commandsHidden) {
            addCommand(aCommand);
        }

        clearCommand = aCommand;
    }

    public void setFireCommand(Command aCommand) {
        if (!commandsHidden) {
            addCommand(aCommand);
        }

        fireCommand = aCommand;
    }

    // Returns ID of the selected item
    public int getSelectedId() {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when items is empty or the index
        // is out of range.
        return ((MessageItem)items.elementAt(selectedIndex)).id;
    }

    /**
     * -2 selects the last row and lays out backwards so that it sits at the bottom. Other values
     * are wrapped to the first row (cycleAllowed) or clamped. topIndex moves by one row when the
     * selection leaves the window. Example: with 10 rows, topIndex 3 and visibleCount 4 (rows 3 to
     * 6), selecting 7 sets topIndex to 4. Any exception resets the selection and scroll to the
     * top.
     */
    public synchronized void selectItem(int aIndex) {
        try {
            if (aIndex == -2) {
                selectedIndex = items.size() - 1;
                layoutItems(true);
                return;
            }

            selectedIndex = aIndex;

            if (selectedIndex >= items.size()) {
                if (cycleAllowed) {
                    selectedIndex = 0;
                    topIndex = 0;
                } else {
                    --selectedIndex;
                }
            }

            if (selectedIndex > (topIndex + visibleCount) - 1) {
                ++topIndex;
            }

            if (selectedIndex < 0) {
                if (cycleAllowed) {
                    // The recursive call moves to the last row and sets topIndex. Execution then
                    // continues, and the layoutItems(false) at the end recounts visibleCount from
                    // that topIndex.
                    selectItem(-2);
                } else {
                    ++selectedIndex;
                }
            }

            if (selectedIndex < topIndex) {
                --topIndex;
            }

            // Selecting row 0 always scrolls back to the top, even when it was reached by
            // wrapping.
            if (selectedIndex == 0) {
                topIndex = 0;
            }

            layoutItems(false);
        } catch (Exception e) {
            selectedIndex = 0;
            visibleCount = 0;
            topIndex = 0;
        }
    }

    // Selects the first (or, in reverse, the last) item with the given ID
    public void selectById(int aId, boolean reverse) {
        // If no row has the id, the selection does not change.
        if (reverse) {
            for (int i = items.size() - 1; i >= 0; --i) {
                if (getItemId(i) == aId) {
                    selectItem(i);
                    return;
                }
            }
        } else {
            for (int i = 0; i < items.size(); ++i) {
                if (getItemId(i) == aId) {
                    selectItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Forward mode counts how many rows from topIndex fit under the title. Backward mode walks up
     * from selectedIndex and sets topIndex to the first row that still fits. Example: 100 pixels
     * available, 30-pixel rows and row 9 selected; rows 9, 8 and 7 reach 90, and row 6 would reach
     * 120. The result is topIndex 7 and visibleCount 3. When every row fits going backward,
     * topIndex is left unchanged. Exceptions are swallowed, leaving visibleCount at the count
     * reached so far.
     */
    protected void layoutItems(boolean backwards) {
        try {
            int idx = selectedIndex;
            int padding = currentIcon.getHeight();

            visibleCount = 0;

            int availableHeight = canvasHeight - titleHeight();
            int totalHeight = 0;

            if (backwards) {
                for (; idx >= 0; --idx) {
                    totalHeight += ((MessageItem) items.elementAt(idx))
                            .getHeight(padding);

                    if (totalHeight > availableHeight) {
                        topIndex = idx + 1;
                        return;
                    }

                    ++visibleCount;
                }

                return;
            }

            for (idx = topIndex; idx < items.size(); ++idx) {
                totalHeight += ((MessageItem) items.elementAt(idx))
                        .getHeight(padding);

                if (totalHeight > availableHeight) {
                    return;
                }

                ++visibleCount;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Repaints only the strip the title occupies, at full width.
     */
    public void requestRepaintRegion() {
        repaintRect = new int[] {
            0, 0, canvasWidth, titleHeight() };
        JAgent.display.callSerially(this);
    }

    public void requestRepaint() {
        repaintRect = null;
        JAgent.display.callSerially(this);
    }

    public void run() {
        if (repaintRect == null) {
            repaint();
        } else {
            // A region needs four values; anything shorter falls back to a full repaint.
            if (repaintRect.length >= 4) {
                repaint(repaintRect[0], repaintRect[1],
                        repaintRect[2], repaintRect[3]);
            } else {
                repaint();
            }
        }
    }

    public void paint(Graphics graphics) {
        try {
            // Override canvasHeight with the current canvas height
            canvasHeight = getHeight();

            // If we haven't computed visibleCount yet, do so now.
            if (visibleCount == 0) {
                // visibleCount is zero after clearItems and on first display, so layout runs
                // before drawing.
                layoutItems(false);
            }

            int padding = 2;
            graphics.setColor(colorWhite);

            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);

            int y = 0;
            int boxStart = -1;
            int boxEnd = -1;
            int totalHeight = canvasHeight;

            // Draw the title bar if it exists.
            if (titleBar != null) {
                y = titleBar.paint(graphics, iconsImage, y,
                                           canvasWidth, false, padding);
                totalHeight -= titleBar
                        .getHeight(iconsImage.getHeight());
            }

            int w = canvasWidth;

            // Clip for items area
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            w -= 4;

            // Compute the scrollbar thumb's size.
            int thumbHeight = (totalHeight * visibleCount)
                    / items.size();
            graphics.setColor(colorScrollbar);
            graphics.drawLine(canvasWidth - 4, y, canvasWidth - 4,
                    y + totalHeight - 1);

            graphics.fillRect(canvasWidth - 2, y
                    + 1
                    + ((totalHeight - thumbHeight) * selectedIndex)
                    / items.size(), 2, thumbHeight);

            int selectedId = ((MessageItem) items.elementAt(selectedIndex)).id;

            for (int idx = topIndex; idx < topIndex
                    + visibleCount; ++idx) {
                boolean selected = false;
                MessageItem item = (MessageItem) items
                        .elementAt(idx);
                if (selectionMode == MODE_ITEM) {
                    selected = (idx == selectedIndex);
                } else if (selectionMode == MODE_NONE) {
                    selected = false;
                } else {
                    // In list and command modes every visible row with the selected id is
                    // highlighted, so a message split over several rows is selected as a whole.
                    selected = (selectedId == item.id);
                }

                // boxStart is the top of the first highlighted row, and boxEnd is the top of the
                // first unhighlighted row after it. The box therefore covers one contiguous run of
                // rows.
                if (selected && boxStart == -1) {
                    boxStart = y;
                }

                if (!selected && boxStart != -1 && boxEnd == -1) {
                    boxEnd = y;
                }

                y = item.paint(graphics, currentIcon, y, w,
                                        selected, padding);
            }

            if (selectionMode != MODE_NONE) {
                // If the highlight runs to the last drawn row, the box ends at the bottom of the
                // drawn rows.
                if (boxEnd == -1) {
                    boxEnd = y;
                }

                // draw active selection
                graphics.setClip(0, 0, canvasWidth, canvasHeight);

                graphics.setColor(colorBlack);

                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.drawRoundRect(0, boxStart, w - 2,
                        boxEnd - boxStart - 1, 5, 5);
            }
        } catch (Exception e) {
        }
    }

    public void keyPressed(int keyCode) {
        // The event is handed to MultiME.globalKeyPressed with this canvas; this class's own key
        // handling sits in __keyPressed.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    // Returns ID of the item at the given index
    public int getItemId(int aIndex) {
        return ((MessageItem) items.elementAt(aIndex)).id;
    }

    /**
     * In MODE_ITEM, UP and DOWN step one row. In MODE_NONE they scroll a page. In other modes they
     * jump between id groups, and they scroll once the group's edge reaches the window's edge. In
     * MODE_COMMAND, LEFT and RIGHT send prevCommand and nextCommand to the listener. Elsewhere
     * they pass 7 and 8 to Navigator.handleKeyAction, the same values as PAGE_PREV and PAGE_NEXT.
     */
    private void handleAction(int aKey) {
        switch (aKey) {
            // Move selection up
            case UP:
                if (selectionMode == MODE_ITEM) {
                    selectItem(selectedIndex - 1);
                } else if (selectionMode == MODE_NONE) {
                    selectItem(topIndex - 1);
                } else if (items.size() > 0) {
                    // If the selected id group begins at the top of the window, the selection
                    // steps to the row above the window. Otherwise the reverse search selects the
                    // last row with the previous id, the bottom row of that group.
                    if (getItemId(topIndex) == getItemId(selectedIndex)) {
                        selectItem(topIndex - 1);
                    } else {
                        selectById(getSelectedId() - 1, true);
                    }
                }
                break;
            // Select previous command
            case LEFT:
                if (selectionMode == MODE_COMMAND) {
                    commandListener.commandAction(prevCommand,
                                                       this);
                } else {
                    Navigator.handleKeyAction(7);
                }
                break;
            // Select next command
            case RIGHT:
                if (selectionMode == MODE_COMMAND) {
                    commandListener.commandAction(nextCommand,
                                                       this);
                } else {
                    Navigator.handleKeyAction(8);
                }
                break;
            // Move selection down
            case DOWN:
                if (selectionMode == MODE_ITEM) {
                    selectItem(selectedIndex + 1);
                } else if (selectionMode == MODE_NONE) {
                    // Selecting the row just below the window makes selectItem advance topIndex by
                    // one.
                    selectItem(topIndex + visibleCount);
                } else if (items.size() > 0) {
                    // If the group reaches the bottom of the window, the selection steps to the
                    // row below it. Otherwise the forward search selects the first row with the
                    // next id.
                    if (getItemId(topIndex + visibleCount - 1) == getItemId(selectedIndex)) {
                        selectItem(topIndex + visibleCount);
                    } else {
                        selectById(getSelectedId() + 1, false);
                    }
                }
                break;
        }

        // Selection event
        if (listener != null && items.size() > 0) {
            if (((MessageItem) items.elementAt(previousIndex)).id != ((MessageItem) items
                    .elementAt(selectedIndex)).id) {
                // Fire deselection event
                if (items.size() > 0) {
                    listener
                            .onSelected(this,
                                     ((MessageItem) items
                                             .elementAt(previousIndex)).id,
                                     false);
                    // Fire selection event
                    listener.onSelected(this,
                                     ((MessageItem) items
                                             .elementAt(selectedIndex)).id,
                                     true);
                }
            }
        }
    }

    // Pauses canvas (it won't accept any more key-events)
    public void pause() {
        paused = true;
    }

    // Unpauses canvas
    public void resume() {
        paused = false;
    }

    // Shows canvas instantly and signalizes system for event
    public void showWithReason(int anEventType) {
        if (paused) {
            return;
        }

        // A selection left past the end, for example after clearItems, is reset to row 0 before
        // showing.
        if (selectedIndex >= items.size()) {
            selectItem(0);
        }

        if (JAgent.display.getCurrent() != this) {
            JAgent.display.setCurrent(this);
            try {
                // The listener is told about the current selection only when the canvas becomes
                // current. A missing listener or an empty list ends in the empty catch.
                listener.onSelected(this,
                                 ((MessageItem) items
                                         .elementAt(selectedIndex)).id, true);
            } catch (java.lang.Exception e) {
            }
        }

        requestRepaint();

        // Store the event type; type 2 leaves it unchanged
        if (anEventType != 2) {
            lastEvent = anEventType;

            if (anEventType == 1) {
                // Event type 1 also refreshes the light immediately, in addition to the later
                // refreshes on key presses.
                JAgent.lightControl.refresh();
            }
        }
    }

    // shortcut for showWithReason(0)
    public void show() {
        showWithReason(0);
    }

    public static void setSmiliesEnabled(boolean smiliesEnabled) {
        // Toggling discards stored smile matches so that old positions are not applied to the next
        // message.
        if (ChatCanvas.smiliesEnabled != smiliesEnabled) {
            ChatCanvas.smiliesEnabled = smiliesEnabled;
            smileMatches.removeAllElements();
        }
    }

    public void __keyPressed(int keyCode) {
        if (paused) {
            return;
        }

        previousIndex = selectedIndex;

        // While the last shown event was of type 1, every key press refreshes JAgent.lightControl.
        if (lastEvent == 1) {
            JAgent.lightControl.refresh();
        }

        int mappedKey = getGameAction(keyCode);
        // Key names vary by device, so they are upper-cased before they are compared with "SEND"
        // and "CLEAR".
        String keyName = getKeyName(keyCode).toUpperCase();

        switch (keyCode) {
            case KEY_NUM0:
                Navigator.handleKeyAction(1);
                break;
            case KEY_NUM1:
                Navigator.handleKeyAction(3);
                break;
            case KEY_NUM3:
                Navigator.handleKeyAction(4);
                break;
            case KEY_NUM7:
                Navigator.handleKeyAction(5);
                break;
            case KEY_NUM9:
                Navigator.handleKeyAction(6);
                break;
            case KEY_STAR:
                // With setting 39 on, star toggles the light instead of going to Navigator. Either
                // way it returns before fire handling and repainting.
                if (Settings.getBoolean(39, false)) {
                    JAgent.lightControl.toggle();
                } else {
                    Navigator.handleKeyAction(0);
                }

                return;
            case KEY_POUND:
                Navigator.handleKeyAction(2);
                break;
        }

        // After the switch the key still goes through its game action. A number key that the
        // device maps to a game action therefore triggers both.
        if (mappedKey == FIRE || keyName.equals("SEND")) {
            if (fireCommand != null) {
                commandListener.commandAction(fireCommand, this);
            }
        } else if (keyName.equals("CLEAR")) {
            if (clearCommand != null) {
                commandListener.commandAction(clearCommand, this);
            }
        } else {
            handleAction(mappedKey);
        }

        requestRepaint();
    }

    public void __keyRepeated(int keyCode) {
        // Only navigation repeats. Fire, clear, star and the number-key shortcuts act on presses
        // only.
        handleAction(getGameAction(keyCode));
        requestRepaint();
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    public void setListener(SelectionListener aListener) {
        listener = aListener;
    }

    public static String getSmileCode(int aIndex) {
        return smileCodes[aIndex];
    }

    /**
     * Records every non-overlapping occurrence of each code, grouped by code rather than by
     * position. Overlapping codes each get entries; for "):-D" this means index 20 at p and index
     * 5 (":-D") at p + 1.
     */
    public static void findSmiles(String forStr) {
        smileMatches.removeAllElements();

        for (int i = 0; i < smileCodes.length; ++i) {
            int index = 0;

            while ((index = forStr.indexOf(smileCodes[i], index)) >= 0) {
                smileMatches.addElement(new int[] {
                    index, i });
                index = index + smileCodes[i].length();
            }
        }
    }

    /**
     * Returns the first entry in smileMatches whose position equals the argument. Because
     * findSmiles adds codes in index order, the lower smile index wins when two codes start at the
     * same position.
     */
    private static int[] findSmileAt(int position) {
        if (smileMatches.size() == 0) {
            return null;
        }

        int first[] = new int[] {
            Integer.MAX_VALUE, };

        for (int j = 0; j < smileMatches.size(); ++j) {
            int current[] = (int[]) smileMatches.elementAt(j);
            if (current[0] < first[0] && current[0] == position) {
                return current;
            }
        }

        return null;
    }

    private static String[] defaultKeys = new String[] {
        "0", "0", "8", "0", "0", "0", "0", "11", "12" };

    public static void loadKeys() {
        RecordStoreConfig stor = new RecordStoreConfig(
                "keys");
        String[] read = stor.loadEntries();

        if (read == null) {
            // The defaults fill every one of the nine keyCodes slots.
            read = defaultKeys;
        }
            
        for (int i = 0; i < read.length; ++i) {
            keyCodes[i] = Integer.parseInt(read[i]);
        }
            
        read = null;
        stor = null;
    }

    public static void saveKeys() {
        RecordStoreConfig stor = new RecordStoreConfig(
                "keys");
        String str[] = new String[keyCodes.length];

        for (int i = 0; i < str.length; ++i) {
            // Codes are stored as decimal strings, the format that loadKeys parses back with
            // Integer.parseInt.
            str[i] = String.valueOf(keyCodes[i]);
        }

        stor.saveEntries(str);
        str = null;
        stor = null;
    }

    public static void loadImages() {
        // Icons are loaded always
        Image icons = null;

        try {
            icons = MultiME.createImage("/res/icons.png", "agent.z");
            iconsImage = icons;
        } catch (IOException e) {
            MultiME.out.println("No icons");
        }

        // Smiles are drawn at the height of the icon image.
        smileSize = iconsImage.getHeight();

        try {
            icons = MultiME.createImage("/res/smiles.png", "agent.z");
        } catch (IOException e) {
            return;
        }

        {
            // The smile sheet holds six square cells per row. Example: a 96x112 sheet has 16-pixel
            // cells and 7 rows, and becomes a 672x16 strip of 42 smiles, one per entry in
            // smileCodes.
            int smallImageWidth = icons.getWidth() / 6;
            int height = icons.getHeight() / smallImageWidth;
            int width = icons.getWidth();

            // lay the stacked smiles out in one row
            smilesStrip = Image.createImage(width * height, smallImageWidth);

            Graphics g = smilesStrip.getGraphics();

            for (int i = 0; i < height; ++i) {
                // The clip limits each copy to its own slot. Drawing the sheet at x = i * width
                // and y = -i * cell lifts sheet row i into slot i of the strip.
                g.setClip(i * width, 0, width, smallImageWidth);
                g.drawImage(icons, i * width, -i * smallImageWidth,
                        Graphics.LEFT | Graphics.TOP);
            }

            icons = null;

            // The sheet reference is dropped and a collection is requested, so the full sheet can
            // be freed once the strip is built.
            System.gc();
        }
    }

    public static void staticClinitSuperClone() {
        // MultiME.classLoaded is called with the same name that loadImages passes to
        // MultiME.createImage.
        MultiME.classLoaded("agent.z");

        nextCommand = new Command("Следующий",
                Command.ITEM, 1);

        prevCommand = new Command("Предыдущий",
                Command.ITEM, 1);

        // DEFAULT COLORS
        colorAccent = 0xdd0000;
        colorHighlight = 0x00dd00;
        colorBlue = 221;
        colorBlack = 0x0;
        colorWhite = 0xFFFFFF;
        colorLight = 0xffee88;

        colorScrollbar = 0xFFBB44;

        // A fresh array of zeros, which stays so until loadKeys runs.
        keyCodes = new int[9];

        background = null;

        scrollEnabled = true;
        wrapAround = true;
        commandsHidden = false;
        smiliesEnabled = false;
        smileSize = 16;

        iconsImage = null;
        smilesStrip = null;

        // Extended smiles set
        // index : 0 - ":)"
        // 1 - ";)"
        // 2 - ":-))"
        // 3 - ";-P"
        // 4 - "8-)"
        // 5 - ":-D"
        // 6 - "}:o)"
        // 7 - "$-)"
        // 8 - ":-'"
        // 9 - ":-("
        // 10 - "8-("
        // 11 - ":'("
        // 12 - ":''()"
        // 13 - "S:-o"
        // 14 - "(:-o"
        // 15 - "8-0"
        // 16 - "8-[o]"
        // 17 - "):-p"
        // 18 - "):-("
        // 19 - "):-$"
        // 20 - "):-D"
        // 21 - ":-E"
        // 22 - ":devil:"
        // 23 - ":vampire:"
        // 24 - ":-]["
        // 25 - ":-|"
        // 26 - "B-j"
        // 27 - ":~o"
        // 28 - "(_I_)"
        // 29 - ":heart:"
        // 30 - ":-*"
        // 31 - ":sleepy:"
        // 32 - ":cool:"
        // 33 - ":viva:"
        // 34 - ":ok:"
        // 35 - ":yo:"
        // 36 - ":yo2:"
        // 37 - ":suxx:"
        // 38 - ":think:"
        // 39 - ":figu:"
        // 40 - ":kulak:"
        // 41 - ":fuck:"
        smileCodes = new String[] {
                ":)", ";)", ":-))", ";-P", "8-)", ":-D", "}:o)", "$-)", ":-'",
                ":-(", "8-(", ":'(", ":''()", "S:-o", "(:-o", "8-0", "8-[o]",
                "):-p", "):-(", "):-$", "):-D", ":-E", ":devil:", ":vampire:",
                ":-][", ":-|", "B-j", ":~o", "(_I_)", ":heart:", ":-*",
                ":sleepy:", ":cool:", ":viva:", ":ok:", ":yo:", ":yo2:",
                ":suxx:", ":think:", ":figu:", ":kulak:", ":fuck:" };

        smileMatches = new Vector();
        defaultKeys = new String[] {
            "0", "0", "8", "0", "0", "0", "0", "11", "12" };
    }

    /**
     * Nulls the static references and zeroes the colors and sizes. Until staticClinitSuperClone
     * runs again, calls that use smileMatches, keyCodes or the commands will fail.
     */
    public static void staticSuperCleaningRoutine() {
        // release references held by static members
        nextCommand = null;
        prevCommand = null;

        colorAccent = 0;
        colorHighlight = 0;
        colorBlue = 0;
        colorBlack = 0;
        colorWhite = 0;
        colorLight = 0;

        colorScrollbar = 0;

        keyCodes = null;

        background = null;

        screenWidth = 0;

        scrollEnabled = false;
        wrapAround = false;
        commandsHidden = false;
        smiliesEnabled = false;
        smileSize = 0;

        iconsImage = null;
        smilesStrip = null;

        smileMatches = null;
    }
}
