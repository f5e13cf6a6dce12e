package Engine.J2me;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import Engine.Emulator;
import Engine.Game.GameCore;
import Engine.Game.UI.GameMap;
import Game.GameStrings;

/** Boots the game's canvas on the shipped /font.bin, /data.db and /UI.db and walks the first screens. */
public class ScreenWalkTest
{
    private GameCanvas canvas;
    private Graphics g;

    private void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            canvas.paint(g);
        }
    }

    private void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    private static String label(int cell)
    {
        return GameMap.texts[GameMap.cellData[21][cell][10]];
    }

    @Test
    public void splashLeadsToTheTitleAndItsFirstEntryToTheSaveSlots()
    {
        Emulator.init();
        g = Image.createImage(240, 320).getGraphics();
        canvas = new GameCanvas();
        // The splash (level 37) moves on at frame 100 of a fresh start.
        GameCore.frameCounter = 0;
        frames(110);
        assertEquals(22, GameMap.currentLevel);
        // Left soft key answers the sound question with yes and opens the title.
        press(-6);
        assertEquals(0, GameMap.currentLevel);
        assertEquals(0, GameMap.currentCell);
        // Any key shows the menu, fire on its first entry opens the save slots.
        press(-5);
        assertEquals(2, GameMap.currentCell);
        press(-5);
        assertEquals(21, GameMap.currentLevel);
        assertEquals(5, GameMap.currentCell);
        // Slot 1 shows its level when saved (other tests may have saved), else the empty-slot text.
        if (GameCore.saveSlots[0][0] != 0)
        {
            assertEquals(GameStrings.statusLabels[0] + GameCore.saveSlots[0][0], label(8));
        }
        else
        {
            assertEquals(GameStrings.statusLabels[2], label(12));
        }
        // Down moves to the second slot; the right soft key goes back to the title's menu.
        press(-2);
        assertEquals(6, GameMap.currentCell);
        press(-7);
        assertEquals(0, GameMap.currentLevel);
        assertEquals(2, GameMap.currentCell);
    }
}
