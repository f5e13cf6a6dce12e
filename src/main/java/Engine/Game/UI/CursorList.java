/*
 * Single static list cursor: capacity items, windowSize of them visible from scrollBase on, with
 * cursorIndex as the selected item. setupCursorItems or setupCursor must run first. moveForward
 * and moveBackward keep the window following the cursor, and getCursorCell turns the cursor's
 * place in the window into a UI cell index that starts at origin and is spaced by step.
 */
package Engine.Game.UI;

import Game.LoadingScene;

public final class CursorList
{
    public static int capacity = 1;

    public static int windowSize = 0;

    private static int step = 1;
    private static int scrollBase = -1;

    private static int origin = -1;

    private static int cursorIndex = -1;

    private static boolean wrapAround = false;

    private CursorList()
    {
    }

    public static void setupCursorItems(int newCapacity, int newWindowSize, short newOrigin, int newStep, boolean newWrapAround)
    {
        capacity = newCapacity;
        windowSize = newWindowSize;
        step = newStep;
        wrapAround = newWrapAround;

        scrollBase = 0;
        origin = newOrigin;
        cursorIndex = 0;
    }

    public static void setupCursor(int newCapacity, int newWindowSize, short newOrigin)
    {
        setupCursorItems(newCapacity, newWindowSize, newOrigin, 1, false);
    }

    public static void clearCursor()
    {
        capacity = 0;
        scrollBase = -1;
        origin = -1;
        cursorIndex = -1;
        step = 1;
        wrapAround = false;
    }

    public static void resetCursorPosition()
    {
        cursorIndex = 0;
        scrollBase = 0;
    }

    /**
     * Past the last item the cursor stays put, unless wrapAround is set, which restarts it at 0.
     * Scrolling moves one item at a time: with windowSize 3, moving from 2 to 3 lifts scrollBase
     * from 0 to 1.
     */
    public static void moveForward()
    {
        if (cursorIndex < capacity - 1)
            ++cursorIndex;
        else if (wrapAround)
        {
            cursorIndex = 0;
            scrollBase = 0;
        }

        if (cursorIndex >= windowSize + scrollBase)
            ++scrollBase;

        System.out.println("容器长度：" + capacity + "窗口长度" + windowSize + "道具数量" + LoadingScene.objectCount);
    }

    public static void moveBackward()
    {
        if (cursorIndex > 0)
            --cursorIndex;
        else if (wrapAround)
        {
            cursorIndex = capacity - 1;
            // Wrapping to the end shows the last windowSize items, or all from 0 when fewer.
            scrollBase = (short)Math.max(capacity - windowSize, 0);
        }

        if (cursorIndex < scrollBase)
            --scrollBase;

        System.out.println("容器长度：" + capacity + "窗口长度" + windowSize);
    }

    public static boolean isCursorAtTop()
    {
        return cursorIndex <= 0 ? true : false;
    }

    public static int getPositionOffset()
    {
        return scrollBase;
    }

    public static short getCursorCell()
    {
        // Example: origin 10, step 2, cursorIndex 5 and scrollBase 3 give cell 14.
        return (short)(origin + step * (cursorIndex - scrollBase));
    }

    public static int getCursorIndex()
    {
        return cursorIndex;
    }

    /**
     * Maps scrollBase linearly into min..max; for example capacity 10, windowSize 4, scrollBase 3
     * and range 0..60 give 30. Returns 9999 when every item fits and there is nothing to scroll.
     */
    public static int mapIndex(int min, int max)
    {
        if (capacity - windowSize > 0)
            return min + ((max - min) * scrollBase / (capacity - windowSize));
        else
            return 9999;
    }

}
