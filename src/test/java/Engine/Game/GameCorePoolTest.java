/*
 * Checks the game core's fixed object pool and its stage-visibility pass, using public statics and
 * reflection. Before each test, setup initialises the emulator, installs a loading scene as the
 * current game and calls the private resetObjects, so every test begins with an empty pool. The
 * pool tests check three things: each spawned object lands at its own uid index, a spawn beyond
 * 149 live objects is refused, and a freed slot is taken again. They also check that the ring of
 * links visits each live object once. The last test supplies a one-entry stage table and moves
 * cameras, so the private updateStageVisibility has to keep that entry while any attached camera
 * sees it.
 */
package Engine.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import Engine.Game.Camera.CameraController;
import Engine.Game.Object.GameObject;
import Engine.J2me.GameCanvas;

import Game.LoadingScene;

import java.lang.reflect.Field;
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
        // 149 is the capacity the test expects. The loop also checks that objectPool[uid] is the
        // very object the spawn returned.
        GameObject[] made = new GameObject[149];
        for (int i = 0; i < made.length; i++)
        {
            made[i] = spawn();
            assertSame(made[i], GameCore.objectPool[made[i].uid]);
        }
        assertEquals(149, GameCore.objectCount);
        // This is the 150th spawn. Whatever it returns, the count must stay at 149, and the
        // returned object must not occupy any slot the 149 objects hold.
        GameObject refused = spawn();
        assertEquals(149, GameCore.objectCount);
        for (int i = 0; i < made.length; i++)
        {
            assertNotSame(refused, GameCore.objectPool[made[i].uid]);
        }
        // Removing the eighth object nulls its slot and drops the count to 148. The next spawn
        // only has to land at its own uid, which need not be that slot.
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
        // Spawning one object and removing it empties the pool by removal, so the 148 objects
        // below are made after the ring was emptied, not straight after a reset.
        GameCore.removeObject(spawn().uid);
        GameObject[] made = new GameObject[148];
        for (int i = 0; i < made.length; i++)
        {
            made[i] = spawn();
            assertSame(made[i], GameCore.objectPool[made[i].uid]);
        }
        // The active ring holds every live object once.
        int live = 0;
        // objectLinks holds two entries per uid, and entry uid*2+1 is followed as the next link.
        // The walk starts at made[0] and stops when it returns there. The bound live<=150 ends the
        // loop if the chain never closes, so a broken ring fails the count instead of hanging.
        int uid = made[0].uid;
        do
        {
            live++;
            uid = GameCore.objectLinks[uid * 2 + 1];
        }
        while (uid != made[0].uid && live <= 150);
        assertEquals(148, live);
    }

    private static void updateStageVisibility() throws Exception
    {
        Method update = GameCore.class.getDeclaredMethod("updateStageVisibility", boolean.class);
        update.setAccessible(true);
        update.invoke(null, true);
    }

    @Test
    public void stageObjectsSeenByAnyCameraAreKept() throws Exception
    {
        // One stage entry of type -1 at 0,0, 16 px square, flag 0x80: kept while a camera sees it.
        GameCore.stageData = new short[][] { { -1, 0, 0, 0, 0, 0, 0, 16, 16, 0x80, -1 } };
        // Camera 0 is placed 2000 pixels away, far from the 16-pixel entry at 0,0.
        CameraController.setCameraPos(0, 2000, 0);
        // No camera sees it: the update runs over an empty active list.
        updateStageVisibility();
        // getStageObjectId gives -1 for an entry that has no spawned object.
        assertEquals(-1, GameCore.getStageObjectId(0));
        // Camera 0 sees it; a second camera, attached, looks elsewhere.
        CameraController.setCameraPos(0, 0, 0);
        CameraController.setCameraPos(1, 2000, 0);
        // targetIds is a private static array. Writing 0 into index 1 attaches camera 1, and the
        // finally block puts -1 back even if the update throws, so later tests see camera 1
        // detached again.
        Field field = CameraController.class.getDeclaredField("targetIds");
        field.setAccessible(true);
        short[] targets = (short[]) field.get(null);
        targets[1] = 0;
        try
        {
            updateStageVisibility();
        }
        finally
        {
            targets[1] = -1;
        }
        assertNotEquals(-1, GameCore.getStageObjectId(0));
    }
}
