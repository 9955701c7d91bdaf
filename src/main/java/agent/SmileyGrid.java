/*
 * A grid picker drawn on a ChatCanvas: items sit row by row in square cells whose side is the
 * smilesStrip height, with 2 pixels between cells. layoutItems limits visibleCount to the cells
 * that fit below the title bar and to the cells in the strip. paint draws each visible item and
 * outlines the selected one. Key events go through MultiME's global dispatch to the __key methods,
 * which move the selection one cell sideways or a full row up or down.
 */
package agent;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

public class SmileyGrid extends ChatCanvas implements PublicKeys
{
    int columns;
    /**
     * layoutItems treats the strip width divided by this value as the total number of cells.
     */
    int cellSize = ChatCanvas.smilesStrip.getHeight();

    static {
        MultiME.classLoaded("agent.SmileyGrid");
    }

    public SmileyGrid(String title)
    {
        super(title, false);
        // Computed once: a 176-pixel width with 16-pixel cells gives 176/18 = 9 columns.
        columns = super.canvasWidth / (cellSize + 2);
    }

    public void paint(Graphics g)
    {
        // The height is re-read on every paint; a visibleCount of 0 means layout has not run yet.
        super.canvasHeight = getHeight();
        if (super.visibleCount == 0) layoutItems(false);

        MessageItem currentItem;
        int y, offsetY;
        int selCellX = 0, selCellY = 0;
        try {
            // offsetY is passed to paint as the cell's horizontal position and starts 2 pixels in.
            offsetY = 2;
            g.setColor(ChatCanvas.colorWhite);
            g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
            g.fillRect(0, 0, super.canvasWidth, super.canvasHeight);
            y = 0;
            if (super.titleBar != null) {
                y = super.titleBar.paint(g, ChatCanvas.iconsImage, y,
                                                    super.canvasWidth, false, offsetY);
            }

            // Counts the cells left in the current row; when it reaches 0, drawing moves down one
            // row and back to the left edge.
            int numCellsToLeft = columns;

            for (int i = super.topIndex;
                    i < super.topIndex + super.visibleCount; ++i) {

                currentItem = (MessageItem)(super.items.elementAt(i));
                currentItem.paint(g, ChatCanvas.smilesStrip, y,
                                                   cellSize + 2,
                                                   i == super.selectedIndex,
                                                   offsetY);

                --numCellsToLeft;
                if (i == super.selectedIndex) {
                    selCellX = offsetY;
                    selCellY = y;
                }

                if (numCellsToLeft == 0) {
                    numCellsToLeft = columns;
                    y = y + cellSize + 2;
                    offsetY = 2;
                } else {
                    offsetY = offsetY + cellSize + 2;
                }
            }

            g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
            g.setColor(ChatCanvas.colorBlack);
            g.setStrokeStyle(Graphics.SOLID);
            // If the selected item is not among the visible ones, the outline stays at 0,0.
            g.drawRoundRect(selCellX, selCellY,
                cellSize, cellSize, 4, 4);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visible cells are columns times rows. With width 176, height 208, a 20-pixel title and
     * 16-pixel cells, that gives 9 × (188/18 = 10) = 90, capped at the strip's cell count, for
     * example 320/16 = 20. When end is true, topIndex is set so the last cells show, clamped at 0.
     */
    protected void layoutItems(boolean end)
    {
        super.visibleCount = super.canvasWidth / (cellSize + 2) *
            ((super.canvasHeight - titleHeight()) /
                (cellSize + 2));

        if (super.visibleCount > ChatCanvas.smilesStrip.getWidth() /
                                                        cellSize)
            super.visibleCount = ChatCanvas.smilesStrip.getWidth() /
                                                        cellSize;
        if (end) {
            super.topIndex = ChatCanvas.smilesStrip.getWidth() /
                                                    cellSize - super.visibleCount;
            if (super.topIndex < 0) {
                super.topIndex = 0;
            }
        }
    }

    public void keyPressed(int keyCode)
    {
        multime.MultiME.globalKeyPressed(this, keyCode);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.SmileyGrid");
    }

    /**
     * FIRE or a key named SEND triggers fireCommand and CLEAR triggers clearCommand, and arrows
     * are still handled afterwards. In selection mode 0, left and right move one cell; otherwise
     * they jump a page past either end of the visible range. Up and down move by a whole row.
     */
    public void __keyPressed(int keyCode)
    {
        // Keys are ignored while the canvas is paused.
        if (super.paused) return;

        int fireCode;
        String keyName = getKeyName(keyCode).toUpperCase();

        fireCode = getGameAction(keyCode);
        if (fireCode == FIRE || keyName.equals("SEND")) {
            if (super.fireCommand != null) {
                super.commandListener.commandAction(super.fireCommand, this);
            }
        } else if (keyName.equals("CLEAR") && super.clearCommand != null) {
            super.commandListener.commandAction(super.clearCommand, this);
        }

        switch (fireCode) {
        case RIGHT:
            if (super.selectionMode == 0) {
                selectItem(super.selectedIndex + 1);
            } else {
                selectItem(super.topIndex + super.visibleCount);
            }
            break;
        case LEFT:
            if (super.selectionMode == 0) {
                selectItem(super.selectedIndex - 1);
            } else {
                selectItem(super.topIndex - 1);
            }
            break;
        case UP:
            selectItem(super.selectedIndex - columns);
            break;
        case DOWN:
            selectItem(super.selectedIndex + columns);
            break;
        }

        requestRepaint();
    }

    public void keyRepeated(int keyCode)
    {
        multime.MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * Repeats and releases keep the ChatCanvas behaviour.
     */
    public void __keyRepeated(int keyCode)
    {
        super.__keyRepeated(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        multime.MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode)
    {
        super.__keyReleased(keyCode);
    }

    public static void staticSuperCleaningRoutine() {}

}
