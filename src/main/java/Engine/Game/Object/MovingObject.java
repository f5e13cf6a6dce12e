/*
 * Moving game object that waits out delay calls, then each call either moves through step() or
 * integrates velocity and acceleration. It calls notifyWorld(false) when the end condition of its
 * move mode holds. Animation update and tick are skipped while it is still waiting.
 */
package Engine.Game.Object;

public final class MovingObject extends GameObject
{
    public short moveMode = 0;
    public short delay = 0;

    private MovingObject() { }

    public MovingObject(int animId, int variant, int typeId, int x, int y, int layer)
    {
        super(animId, variant, typeId, x, y, layer);
    }

    public final void checkEvents()
    {
        // delay counts down each call; motion starts only once it falls below zero, e.g. delay 2
        // waits two calls, and then it stays there.
        if (delay < 0 || --delay < 0)
        {
            // Mode -3 moves by step(). All other modes add velocity to position first and then
            // acceleration to velocity, so the first move uses the starting velocity.
            if (moveMode == -3)
                step();
            else
            {
                xPos += velX;
                yPos += velY;
                velX += accelX;
                velY += accelY;
            }
        }

        switch (moveMode)
        {

            case 0:
            case -2:
                if (isOffScreen(0))
                    notifyWorld(false);
                break;

            case -3:
                if (moveState == 2)
                    notifyWorld(false);
                break;

            case -4:
                if (animation.loopEnded)
                    notifyWorld(false);
                break;

            // Ends once speed squared is at most 65536, that is, speed at most 256 in these units.
            case -1:
                if (velX * velX + velY * velY <= 65536)
                    notifyWorld(false);
                break;

            default:
                break;
        }
    }


    public final void update(int count, boolean paused)
    {
        // The animation advances only once the delay has run out, in step with the motion.
        if (delay < 0)
            super.update(count, paused);
    }

    public final void tick()
    {
        if (delay < 0)
            super.tick();
    }
}
