/*
 * Drives the shop, bag, equipment and system screens of a fresh game with emulated key presses.
 * Before each test, newGame and answerEvents bring the game into play, and player holds the
 * current panel. open switches to a UI level and cell and requests state 34, then runs two frames
 * so the screen is built before the first key arrives. Each test then presses keys and checks the
 * shown level together with the player's gold, bag, equip slots, skill points or the game state.
 * Several of these are statics that outlive a test, so some tests set them up or restore them.
 */
package Game;

import static Engine.Emulator.answerEvents;
import static Engine.Emulator.frames;
import static Engine.Emulator.newGame;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Engine.Game.Bag.BagItem;
import Engine.Game.GameCore;
import Engine.Game.UI.GameMap;

import org.junit.Before;
import org.junit.Test;

/** The shop, the bag and the equipment screens of a new game on stage 6, driven by keys. */
public class MenuTest
{
    /**
     * POUND is 35, the character code of '#'.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2, SOFT2 = -7, POUND = 35;
    private Player2 player;

    @Before
    public void newGameInPlay()
    {
        newGame();
        answerEvents();
        player = GameCore.currentPanel;
    }

    /** Opens a menu screen the way the HUD and the events do. */
    private static void open(int level, int cell)
    {
        GameMap.changeLevel((short) level, (short) cell, false, true);
        GameCore.requestState(34);
        frames(2);
    }

    @Test
    public void shopRefusesABuyBeyondTheMoneyAndTradesGoldForItems()
    {
        Shop.shopFirst.addItem((short) 0);
        ScreenController.shopNow = Shop.shopFirst;
        ScreenController.isSelling = false;
        int price = Shop.shopFirst.getPrice(0);
        // The purse is one coin short of three items. Three are refused, while two cost 2*price
        // and leave price-1, as checked below.
        player.goldCoins = 3 * price - 1;
        open(17, 0);
        press(FIRE);
        assertEquals(19, GameMap.currentLevel);
        press(UP);
        press(UP);
        press(FIRE);
        // three cost one coin more than the purse holds: the shortage message, nothing changes
        assertEquals(31, GameMap.currentLevel);
        assertEquals(3 * price - 1, player.goldCoins);
        assertEquals(0, player.bag.countById(0));
        press(FIRE);
        press(FIRE);
        // After fire closes the shortage message, this sequence buys two. With price 10, for
        // example, the purse goes from 29 to 9.
        press(UP);
        press(FIRE);
        assertEquals(2, player.bag.countById(0));
        assertEquals(price - 1, player.goldCoins);
        press(FIRE);

        // sell mode lists the bag; one of the two is sold at the item's sale value
        ScreenController.isSelling = true;
        open(17, 0);
        press(FIRE);
        press(FIRE);
        assertEquals(1, player.bag.countById(0));
        // An item sells for BagItem stat 2 of its id, added to what the purse held before.
        assertEquals(price - 1 + BagItem.getStatOf((short) 0, (byte) 2), player.goldCoins);
    }

    @Test
    public void aLoadedShopHoldsOnlyTheSavedStock() throws Exception
    {
        Shop shop = Shop.shopThird;
        shop.addItem((short) 0);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        shop.save(new java.io.DataOutputStream(saved));
        // Items 62 and 65 are added after the save and must vanish on load. Item 70 then goes to
        // index 1, right after the one saved item.
        shop.addItem((short) 62);
        shop.addItem((short) 65);
        shop.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved.toByteArray())));
        shop.addItem((short) 70);
        assertEquals(1, shop.lastItemIndex);
        assertEquals(70, shop.itemIds[1]);
    }

    @Test
    public void aPotionIsUsedFromTheBagOnlyWhileHealthIsShort()
    {
        player.bag.addItem(0, 2);
        // Health 1 leaves room for the potion. Later, health is set to values[1] so the same use
        // is refused.
        player.values[0] = 1;
        open(2, 12);
        press(FIRE);
        press(FIRE);
        assertEquals(1, player.bag.countById(0));
        assertTrue(player.values[0] > 1);
        press(FIRE);

        player.values[0] = player.values[1];
        press(FIRE);
        // health already full: the message, and the potion stays
        assertEquals(29, GameMap.currentLevel);
        assertEquals(1, player.bag.countById(0));
    }

    @Test
    public void aSwordAboveThePlayersLevelIsRefusedAndOneWithinItIsEquipped()
    {
        short worn = 28;
        // equipSlots is static, so the worn weapon is set here rather than taken from the game.
        Player2.equipSlots[0] = worn;
        short within = -1, above = -1;
        // Ids 27..37 are scanned, skipping the worn one. within is the first id whose stat 0 is at
        // most getValue(8), and above is the first later id whose stat 0 exceeds it.
        for (short id = 27; id <= 37; id++)
        {
            if (id == worn)
            {
                continue;
            }
            if (BagItem.getStatOf(id, (byte) 0) <= player.getValue(8))
            {
                within = within == -1 ? id : within;
            }
            else if (within != -1 && above == -1)
            {
                above = id;
            }
        }
        assertTrue(within != -1 && above != -1);
        player.bag.addItem(within, 1);
        player.bag.addItem(above, 1);
        // a row that an earlier, longer list filled
        ScreenController.setLabel(15, 19, "stale");
        open(6, 12);
        press(FIRE);
        press(FIRE);
        assertEquals(15, GameMap.currentLevel);
        // two rows: the other two are blank
        assertEquals(" ", GameMap.texts[GameMap.cellData[15][19][10]]);
        // the list is in id order: the first row is the one within the level
        press(DOWN);
        press(FIRE);
        assertEquals(29, GameMap.currentLevel);
        assertEquals(worn, Player2.getEquipSlot((byte) 0));
        press(FIRE);
        // Back on the first row, fire opens level 16 and a further fire equips the item, so the
        // worn sword returns to the bag.
        press(UP);
        press(FIRE);
        assertEquals(16, GameMap.currentLevel);
        press(FIRE);
        assertEquals(within, Player2.getEquipSlot((byte) 0));
        assertEquals(0, player.bag.countById(within));
        assertEquals(1, player.bag.countById(worn));
    }

    @Test
    public void aSkillBookGivesAPointThatOneUpgradeSpends()
    {
        // Using item 78 from the bag raises skillPoints to 1. The upgrade below spends it.
        player.bag.addItem(78, 1);
        open(2, 12);
        press(FIRE);
        press(FIRE);
        assertEquals(1, player.skillPoints);
        press(FIRE);
        // upgradeLevel1 is static and may carry over from earlier tests, so the test compares with
        // the value read here.
        int level = Player2.upgradeLevel1;
        open(7, 12);
        press(FIRE);
        press(FIRE);
        assertEquals(level + 1, Player2.upgradeLevel1);
        assertEquals(0, player.skillPoints);
        press(FIRE);
        press(FIRE);
        // no point left: the refusal, and the level stays
        assertEquals(29, GameMap.currentLevel);
        assertEquals(level + 1, Player2.upgradeLevel1);
    }

    @Test
    public void poundSetsTheQuickItemInTheBagAndUsesItInPlay()
    {
        player.bag.addItem(0, 2);
        player.values[0] = 1;
        open(2, 12);
        press(FIRE);
        // '#' in the bag makes the selected item the quick item, stored in equip slot 5, and shows
        // level 33.
        press(POUND);
        assertEquals(33, GameMap.currentLevel);
        assertEquals(0, Player2.getEquipSlot((byte) 5));
        press(FIRE);
        // Two right soft presses leave the menus back to play, state 30, where '#' uses the quick
        // item directly.
        press(SOFT2);
        press(SOFT2);
        assertEquals(30, GameCore.state);
        press(POUND);
        assertEquals(1, player.bag.countById(0));
        assertTrue(player.values[0] > 1);
        // Clears the static quick slot so later tests start without one.
        Player2.equipSlots[5] = -1;
    }

    @Test
    public void quitToTitleFromTheSystemTabTakesTheYesNoAnswerThenLoadsTheTitle()
    {
        open(9, 12);
        press(FIRE);
        // Two downs reach the quit row of the system tab, and fire shows the yes/no level 30.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(30, GameMap.currentLevel);
        // "no" goes back to the system tab, still in the menu
        press(SOFT2);
        assertEquals(9, GameMap.currentLevel);
        assertEquals(18, GameMap.currentCell);
        assertEquals(34, GameCore.state);
        press(FIRE);
        press(FIRE);
        // State 38 lasts while the title loads. After 110 frames the title is shown, in state 34
        // at level 0.
        assertEquals(38, GameCore.state);
        frames(110);
        assertEquals(34, GameCore.state);
        assertEquals(0, GameMap.currentLevel);
    }
}
