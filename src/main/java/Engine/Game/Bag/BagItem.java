/*
 * Pairs an item id with an amount and reads everything else from shared tables: entityStats row id
 * for numbers, and gameDataString at id * 4 plus 0, 1 or 2 for name, description and extra text.
 * The static helpers do the same lookups for a bare id, treating 9999 and -1 as no item. Bag
 * relies on copyFrom, getAmount, setAmount and stat 16 as the stack limit to move, merge and
 * compact stacks.
 */
package Engine.Game.Bag;

import static Engine.Game.Constants.GameDataTables.entityStats;
import static Engine.Game.Constants.GameDataTables.gameDataString;

import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.GameConstants;

public final class BagItem implements GameConstants {
	
    private short itemId;
    private short amount;

    private BagItem() {}

    public final int getStat(int statId) {
        return entityStats[itemId][statId];
    }

    /**
     * For id 5 this reads entry 20; description and extra read 21 and 22.
     */
    public final String getName() {
        return gameDataString[(getId() * 4) + 0 ];
    }

    public final String getLabel() {
        return gameDataString[(getId() * 4) + 0 ] + " x"
                + amount;
    }

    public final String getDescription() {
        return gameDataString[(getId() * 4) + 1 ];
    }

    public final String getExtra() {
        return gameDataString[(getId() * 4) + 2 ];
    }

    public static String nameOf(BagItem e) {
        return gameDataString[e.getId() * 4 + 0 ];
    }

    public static String descriptionOf(BagItem e) {
        return gameDataString[(e.getId() * 4) + 1];
    }

    public static String extraOf(BagItem e) {
        return gameDataString[(e.getId() * 4) + 2 ];
    }

    /**
     * 9999 and -1 yield a single space instead of a table lookup, so blank slots can be shown
     * without indexing the table.
     */
    public static String nameOfId(short id) {
        if ((id == 9999) || (id == -1)) {
            return " ";
        }
        return gameDataString[(id * 4) + 0 ];
    }

    public static String descriptionOfId(short id) {
        if ((id == 9999) || (id == -1)) {
            return " ";
        }
        // Unlike descriptionOf, the id versions append a trailing space.
        return gameDataString[(id * 4) + 1] + " ";
    }

    public static String extraOfId(short id) {
        if ((id == 9999) || (id == -1))
        {
            return " ";
        }
        return gameDataString[(id * 4) + 2 ] + " ";
    }

    public static short getStatOf(short id, byte statId) {
        if ((id == 9999) || (id == -1)) {

            // An empty id still answers stat 17, the entry getIconVariant reads, with 79; every
            // other stat is 0.
            if (statId == 17)
            {
                return 79;
            }

            return 0;
        }

        return entityStats[id][statId];
    }

    public BagItem(int id) {
        itemId = (short) id;
        amount = 1;
        new AnimationPlayer(entityStats[itemId][18 ],
                entityStats[itemId][17 ]);
    }

    public BagItem(int id, int amt) {
        itemId = (short) id;
        amount = (short) amt;
        new AnimationPlayer(entityStats[itemId][18 ],
                entityStats[itemId][17 ]);
    }

    public BagItem(BagItem s) {
        itemId = s.itemId;
        amount = s.amount;
        new AnimationPlayer(entityStats[itemId][18 ],
                entityStats[itemId][17 ]);
    }

    /**
     * Copies values into this object rather than sharing s, which is how Bag moves stacks between
     * slots.
     */
    public final void copyFrom(BagItem s) {
        this.itemId = s.itemId;
        this.amount = s.amount;
    }

    public final short getAmount() {
        return amount;
    }

    public final boolean isFull() {
        // Stat 16 is the limit Bag merges stacks up to; an amount at or above it counts as full.
        if (getAmount() >= getStat(16))
        {
            return true;
        }

        return false;
    }

    public final void setAmount(int n) {

        // Narrowed to short, so values above 32767 wrap.
        amount = (short) n;
    }

    public final short getId() {
        return itemId;
    }

    public final int getIconVariant() {
        return entityStats[itemId][17 ];
    }

    /**
     * Reads the same entry as getStat, kept as short.
     */
    public final short getRawStat(int statId) {
        return entityStats[itemId][statId];
    }

    /**
     * Stats 4 and 5 are what Bag filters on in countOf and findSlots, and the type picks the
     * branch in useItem.
     */
    public final short getType() {
        return entityStats[itemId][4];
    }

    public final short getSubtype() {
        return entityStats[itemId][5 ];
    }
}
