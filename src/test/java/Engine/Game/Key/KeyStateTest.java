/*
 * Follows one key through ticks: -5 reads as a fire press only until the next tick, then key 17
 * reads as held until a release and another tick clear it, after which no key reads as pressed.
 */
package Engine.Game.Key;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyStateTest
{
    @Test
    public void aPressCountsOnOneTickThenAsHeldUntilReleased()
    {
        KeyState.reset();
        KeyState.pressKey(-5);
        assertTrue(KeyState.isFirePressed());
        KeyState.tick();
        assertFalse(KeyState.isFirePressed());
        assertTrue(KeyState.isKeyHeld(17));
        KeyState.releaseKey(-5);
        KeyState.tick();
        assertFalse(KeyState.isKeyHeld(17));
        assertFalse(KeyState.isAnyKeyPressed());
    }
}
