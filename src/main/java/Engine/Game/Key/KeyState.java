/*
 * Tracks per-frame key and pointer input in static arrays. pressKey and releaseKey take raw key
 * codes and map them through toKeyIndex to one of 31 slots. tick runs once per frame and ages
 * every slot, so a value of 1 means pressed since the last tick and larger values mean held. The
 * query methods read those slots, most only while enabled is true, and several accept either of
 * two slots, such as 5 or 13 for up. Pointer coordinates last only until the next tick or
 * clearPointer, and the cell helpers test them against GameMap cell rectangles.
 */
package Engine.Game.Key;

import Engine.Game.UI.GameMap;

import javax.microedition.lcdui.Canvas;

public final class KeyState
{
    /**
     * Per-slot counter: positive values count frames since the press (1 on the press frame),
     * negative values count frames since release; reset and releaseKey set -1.
     */
    private static int [] keyStates = new int [31];
    /**
     * Ring buffer of the last 31 presses: [0] is the slot index, [1] starts at 1 and grows by one
     * per tick for the newest entry only.
     */
    private static int [][] keyHistory = new int [31][2];
    /**
     * Next write position in keyHistory, wrapping from 30 back to 0.
     */
    private static int historyHead = 0;
    private static boolean enabled = true;
    /**
     * -1 on both axes means no pointer event this frame.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;

    /**
     * Returns every slot to released and empties history and pointer; GameMap calls it after a
     * script runs or a level changes, so the same press cannot trigger twice.
     */
    public static void reset()
    {
        for (int i = 0; i < keyStates.length; ++i)
        {
            keyStates[i] = -1;
            keyHistory[i][0] = -1;
            keyHistory[i][1] = 0;
        }

        historyHead = 0;
        pointerY = -1;
        pointerX = -1;
    }

    public static boolean isFirePressed()
    {
        // Slots 6 (KEY_NUM5), 17 (raw code 5) and 18 (raw code 6) all count as fire, and only the
        // frame of the press returns true.
        if (enabled && (keyStates[6] == 1 || keyStates[17] == 1 || keyStates[18] == 1))
            return true;
        return false;
    }

    public static boolean isSelectPressed()
    {
        if (enabled && keyStates[19] == 1)
            return true;
        return false;
    }

    public static boolean isLeftPressed()
    {
        if (enabled && (keyStates[3] == 1 || keyStates[15] == 1))
            return true;
        return false;
    }

    public static boolean isRightPressed()
    {
        if (enabled && (keyStates[9] == 1 || keyStates[16] == 1))
            return true;
        return false;
    }

    public static boolean isUpPressed()
    {
        if (enabled && (keyStates[5] == 1 || keyStates[13] == 1)) {
            return true;
        }
        return false;
    }

    /**
     * True from the second tick after the press onward, for as long as the key stays down; the
     * count stops rising only on release.
     */
    public static boolean isUpHeldLong()
    {
        if (enabled && (keyStates[5] > 1 || keyStates[13] > 1)) {
            return true;
        }
        return false;
    }

    public static boolean isDownPressed()
    {
        if (enabled && (keyStates[7] == 1 || keyStates[14] == 1))
            return true;
        return false;
    }

    public static boolean isDownHeldLong()
    {
        if (enabled && (keyStates[7] > 1 || keyStates[14] > 1)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isFirePressed but without slot 18 (raw code 6).
     */
    public static boolean isFireOnly()
    {
        if (enabled && (keyStates[6] == 1 || keyStates[17] == 1))
            return true;
        return false;
    }

    /**
     * key is a slot index from toKeyIndex, not a device code; values outside 0..30 throw.
     */
    public static boolean isKeyPressed(int key)
    {
        if (enabled && keyStates[key] == 1)
            return true;
        return false;
    }

    public static boolean isKeyHeld(int key)
    {
        if (enabled && keyStates[key] > 1)
            return true;
        return false;
    }

    public static boolean isAnyKeyPressed()
    {
        for (int i = 0; i < keyStates.length; ++i)
            if (keyStates[i] == 1)
                return true;
        return false;
    }

    // Maps a device key code (sign ignored) to an index into keyStates
    private static int toKeyIndex(int code)
    {
        // Negative codes are folded to positive, so -5 and 5 both map to slot 17. Unknown codes
        // fall into slot 0, which none of the named queries read.
        switch (code < 0 ? -code : code)
        {
            case Canvas.KEY_POUND:
                return 12;

            case Canvas.KEY_NUM0:
                return 1;

            case Canvas.KEY_NUM1:
                return 2;

            case Canvas.KEY_NUM2:
                return 3;

            case Canvas.KEY_NUM4:
                return 5;

            case Canvas.KEY_NUM3:
                return 4;

            case Canvas.KEY_NUM5:
                return 6;

            case Canvas.KEY_NUM6:
                return 7;

            case Canvas.KEY_NUM7:
                return 8;

            case Canvas.KEY_NUM9:
                return 10;

            case Canvas.KEY_NUM8:
                return 9;

            case Canvas.KEY_STAR:
                return 11;

            case 1:
                return 15;

            case 2:
                return 16;

            case 3:
                return 13;

            case 4:
                return 14;

            case 5:
                return 17;

            case 6:
                return 18;

            case 7:
                return 19;

            default:
                return 0;
        }
    }

    /**
     * Marks the slot as freshly pressed and records it in the history ring; pressing an already
     * held key restarts its count at 1.
     */
    public static void pressKey(int key)
    {
        int keyIndex = toKeyIndex(key);
        keyStates[keyIndex] = 1;
        keyHistory[historyHead][0] = keyIndex;
        keyHistory[historyHead][1] = 1;
        ++historyHead;

        if (historyHead > 30)
            historyHead = 0;
    }

    public static void releaseKey(int key)
    {
        int keyIndex = toKeyIndex(key);
        keyStates[keyIndex] = -1;
    }

    /**
     * Call once per frame after input is read: a slot pressed this frame goes from 1 to 2, so the
     * isXPressed checks hold for one frame only. Pointer coordinates are cleared here too.
     */
    public static void tick()
    {
        for (int i = 0; i < keyStates.length; ++i)
        {
            if (keyStates[i] > 0)
                ++keyStates[i];
            else if (keyStates[i] < 0)
                --keyStates[i];
        }

        // Ages only the newest history entry; when historyHead is 0, the newest entry sits at 30.
        keyHistory[historyHead == 0 ? 30 : (historyHead - 1)][1]++;

        pointerY = pointerX = -1;
    }

    public static void setPointer(int x, int y)
    {
        pointerX = x;
        pointerY = y;
    }

    public static void clearPointer()
    {
        pointerY = pointerX = -1;
    }

    /**
     * Bounds are inclusive on all four sides and given in screen coordinates.
     */
    public static boolean isPointerInside(int left, int top, int right, int bottom)
    {
        return (enabled && pointerX >= left && pointerX <= right &&
        pointerY >= top && pointerY <= bottom) ? true : false;
    }

    public static boolean isPointerInCell(int level, int cell)
    {
        // Cell rectangles are stored relative to the screen center, so centerX and centerY are
        // added here. An out-of-range level or cell returns false instead of indexing.
        return level < GameMap.cellData.length &&
        cell < GameMap.cellData[level].length &&
        isPointerInside(GameMap.cellData[level][cell][0] + GameMap.centerX,
                        GameMap.cellData[level][cell][1] + GameMap.centerY,
                        GameMap.cellData[level][cell][0] + GameMap.cellData[level][cell][2] + GameMap.centerX,
                        GameMap.cellData[level][cell][1] + GameMap.cellData[level][cell][3] + GameMap.centerY);
    }

    public static boolean isPointerInCellOfLevel(int cell)
    {
        return isPointerInCell(GameMap.currentLevel, cell);
    }

    public static boolean isPointerOnCurrentCell()
    {
        return isPointerInCell(GameMap.currentLevel, GameMap.currentCell);
    }
}
