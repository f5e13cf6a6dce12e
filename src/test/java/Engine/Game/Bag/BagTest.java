/*
 * Tests how Bag stacks and removes items, using item rows built in memory: before each test,
 * @Before gives ids 0 to 3 a stack limit of 10.
 */
package Engine.Game.Bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Game.Constants.GameDataTables;

import org.junit.Before;
import org.junit.Test;

public class BagTest
{
    @Before
    public void items()
    {
        // Item rows as data.db gives them: stat 16 is the stack limit.
        GameDataTables.entityStats = new short[4][19];
        for (int id = 0; id < 4; id++)
        {
            GameDataTables.entityStats[id][16] = 10;
        }
    }

    @Test
    public void stacksAreSortedByIdAndSplitAtTheLimit()
    {
        Bag bag = new Bag();
        assertTrue(bag.addItem(3, 5));
        assertTrue(bag.addItem(1, 2));
        assertTrue(bag.addItem(3, 7));
        assertEquals(3, bag.getCount());
        assertEquals(1, bag.getItemId(0));
        assertEquals(3, bag.getItemId(1));
        // Id 3 gets 5, then 7: the first stack fills to 10 and the 2 left over open a second
        // stack, which sorts after it.
        assertEquals(10, bag.getQuantity(1));
        assertEquals(2, bag.getQuantity(2));
        // A full stack opens another while slots are free.
        assertTrue(bag.addItem(1, 8));
        assertTrue(bag.addItem(1, 1));
        // The first id 1 stack reaches 2 + 8 = 10, so the next unit opens a new stack, giving 11
        // in all.
        assertEquals(11, bag.countById(1));
    }

    @Test
    public void removingTakesExactlyTheAmountAcrossStacks()
    {
        Bag bag = new Bag();
        bag.addItem(3, 5);
        bag.addItem(3, 7);
        assertTrue(bag.removeItem(3, 1));
        assertEquals(11, bag.countById(3));
        assertTrue(bag.removeItem(3, 10));
        assertEquals(1, bag.countById(3));
        // After removing 1 and then 10 of the 12, a single id 3 stack holds the last unit.
        assertEquals(1, bag.getCount());
        // Asking for more than is held fails, and the count stays unchanged.
        assertFalse(bag.removeItem(3, 2));
        assertEquals(1, bag.countById(3));
    }
}
