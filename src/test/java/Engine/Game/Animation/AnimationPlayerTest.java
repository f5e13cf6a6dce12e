package Engine.Game.Animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Emulator;
import Engine.Game.Object.GameObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs on /anim.db and the banks that tools/Animations.java writes. */
public class AnimationPlayerTest
{
    @BeforeClass
    public static void load()
    {
        // The emulator is set up before any data is read.
        Emulator.init();
        AnimationData.load(null, true);
    }

    @Test
    public void framesAdvanceLoopAndStop()
    {
        // The player's run (sequence 0, variant 1): 4 frames of 3 ticks, looping.
        AnimationPlayer run = new AnimationPlayer(0, 1);
        assertEquals(4, run.getFrameCount());
        // Frame 0 lasts 3 ticks, so the third call moves to frame 1.
        for (int i = 0; i < 3; i++)
        {
            assertEquals(0, run.getFrameIndex());
            run.advanceFrame();
        }
        assertEquals(1, run.getFrameIndex());
        // 9 more calls run the last 3 frames of 3 ticks each; the ninth wraps back to frame 0.
        for (int i = 0; i < 9; i++)
        {
            assertFalse(run.loopEnded);
            assertFalse(run.frameChanged);
            run.advanceFrame();
        }
        assertTrue(run.loopEnded);
        assertTrue(run.frameChanged);
        assertEquals(0, run.getFrameIndex());
        assertEquals(1, run.loopCount);
        // loopEnded lasts only for the tick that wrapped.
        run.advanceFrame();
        assertFalse(run.loopEnded);

        // Flags 12 (the dialog bubble): it holds the last frame and stays loopEnded.
        run.setFlags(12);
        // The restart keeps the flags override set just before.
        run.setVariant(1);
        for (int i = 0; i < 20; i++)
        {
            run.advanceFrame();
        }
        assertEquals(3, run.getFrameIndex());
        assertTrue(run.loopEnded);
        // Flags 12 include bit 4 but not 64, so the animation stops without ending.
        assertFalse(run.ended);

        // The title banner (10/0) ends by its data; the title screen then switches to variant 1.
        AnimationPlayer banner = new AnimationPlayer(10, 0);
        for (int i = 0; i < 24; i++)
        {
            assertFalse(banner.ended);
            banner.advanceFrame();
        }
        assertTrue(banner.ended);
        banner.setVariant(1);
        assertFalse(banner.ended);
    }

    @Test
    public void objectsReadFrameValuesAndHitBoxes()
    {
        // Type 4 is the player (sequence 0); its attack 16 has box 1 on frame 1 only.
        GameObject player = new GameObject(4, 16, -1, 100 << 8, 200 << 8, 0);
        short[] box = new short[4];
        player.getBounds(1, box);
        assertEquals(9999, box[0]);
        player.getBounds(0, box);
        assertEquals(100 - 8, box[0]);
        assertEquals(200, box[3]);
        // The attack's frame 0 lasts 2 ticks, so two calls reach frame 1.
        player.animation.advanceFrame();
        player.animation.advanceFrame();
        player.getBounds(1, box);
        assertEquals(104, box[0]);
        assertEquals(200 - 28, box[1]);
        player.animation.setFlipX(true);
        player.getBounds(1, box);
        // Box 1 spans 4 to 28 from the anchor, so the flip makes it -28 to -4.
        assertEquals(100 - 28, box[0]);
        assertEquals(100 - 4, box[2]);

        // The run's first frame sets velX 1024 (mirrored by flag 4) and keeps velY.
        player.velY = 77;
        player.setFlag(4);
        player.setVariant(1);
        assertEquals(-1024, player.velX);
        assertEquals(77, player.velY);
        // The air jump (variant 7) sets velY and accelY only, so accelX keeps its value.
        player.accelX = 5;
        player.setVariant(7);
        assertEquals(5, player.accelX);
    }
}
