package Engine.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import Engine.Game.Object.GameObject;
import Engine.J2me.GameCanvas;

import Game.LoadingScene;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class GameCorePoolTest
{
    @Before
    public void emptyPool() throws Exception
    {
        Engine.Emulator.init();
        GameCanvas.game = new LoadingScene();
        // The pool is reset at the start of every stage load (runLoadSteps step 10).
        Method reset = GameCore.class.getDeclaredMethod("resetObjects");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** Type -1 is ObjectTypes' plain moving object. */
    private static GameObject spawn()
    {
        return GameCore.spawnObject(-1, 0, -1, 0, 0, 0);
    }

    @Test
    public void holdsAtMost149ObjectsAndReusesFreedSlots()
    {
        GameObject[] made = new GameObject[149];
        for (int i = 0; i < made.length; i++)
        {
            made[i] = spawn();
            assertSame(made[i], GameCore.objectPool[made[i].uid]);
        }
        assertEquals(149, GameCore.objectCount);
        GameObject refused = spawn();
        assertEquals(149, GameCore.objectCount);
        for (int i = 0; i < made.length; i++)
        {
            assertNotSame(refused, GameCore.objectPool[made[i].uid]);
        }
        GameCore.removeObject(made[7].uid);
        assertNull(GameCore.objectPool[made[7].uid]);
        assertEquals(148, GameCore.objectCount);
        GameObject again = spawn();
        assertSame(again, GameCore.objectPool[again.uid]);
        assertEquals(149, GameCore.objectCount);
    }

    @Test
    public void objectsMadeAfterThePoolEmptiedAreAllInTheActiveRing()
    {
        GameCore.removeObject(spawn().uid);
        GameObject[] made = new GameObject[148];
        for (int i = 0; i < made.length; i++)
        {
            made[i] = spawn();
            assertSame(made[i], GameCore.objectPool[made[i].uid]);
        }
        // The active ring holds every live object once.
        int live = 0;
        int uid = made[0].uid;
        do
        {
            live++;
            uid = GameCore.objectLinks[uid * 2 + 1];
        }
        while (uid != made[0].uid && live <= 150);
        assertEquals(148, live);
    }
}
