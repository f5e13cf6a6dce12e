package Engine.Game.Object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Engine.Emulator;
import Engine.Game.Animation.AnimationData;
import Engine.Game.Animation.AnimationPlayer;

import org.junit.Test;

public class GameObjectTest
{
    @Test
    public void aMirroredFrameNegatesOnlyTheSpeedsItSets()
    {
        Emulator.init();
        AnimationData.load(null, true);
        // The player's air jump (sequence 0, variant 7) sets velY and accelY and leaves velX and accelX.
        GameObject o = new GameObject();
        o.animation = new AnimationPlayer(0, 7);
        o.accelX = 5;
        o.setFlag(4);
        o.loadFrameOffsets();
        assertEquals(5, o.accelX);
        assertEquals(-2048, o.velY);
    }

    @Test
    public void anObjectTurnedTowardATargetFacesIt()
    {
        GameObject o = new GameObject(), target = new GameObject();
        target.xPos = 100;
        o.faceToward(target);
        assertTrue(o.isFacing(target));
        target.xPos = -100;
        o.faceToward(target);
        assertTrue(o.isFacing(target));
    }
}
