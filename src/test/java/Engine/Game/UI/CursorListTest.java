package Engine.Game.UI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CursorListTest
{
    @Test
    public void wrappingUpAShortListShowsItFromTheTop()
    {
        // 2 items in a 4-row window, rows 20 pixels apart from y 10, wrapping on
        CursorList.setupCursorItems(2, 4, (short) 10, 20, true);
        // Backward from index 0 wraps to the last item, 1. The list is shorter than the window, so
        // nothing scrolls and the cell is 10 + 1 * 20 = 30.
        CursorList.moveBackward();
        assertEquals(1, CursorList.getCursorIndex());
        assertEquals(0, CursorList.getPositionOffset());
        assertEquals(30, CursorList.getCursorCell());
        CursorList.clearCursor();
    }
}
