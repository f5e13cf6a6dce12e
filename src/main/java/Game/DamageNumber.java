/*
 * Draws a whole number as a row of digit glyphs and removes itself after a fixed number of event
 * checks. setValue counts the digits and update centres the row, then draws one animation variant
 * per digit from right to left. checkEvents either holds the number still or moves it, depending
 * on baseFrame.
 */
package Game;

import Engine.Game.GameCore;
import Engine.Game.Object.GameObject;

public final class DamageNumber extends GameObject
{

	private DamageNumber()
	{
	}

	public DamageNumber(int animId, int variant, int typeId, int x, int y, int drawLayer)
	{
		super(animId, variant, typeId, x, y, drawLayer);
		layer = 0;
		setValue(0);
		frameIndex = 0;
	}

	/**
	 * digitCount stays 0 for zero or a negative number. For example, 507 divides down through 50
	 * and 5 to 0, which gives 3.
	 */
	public final void setValue(int number)
	{
		value = number;
		digitCount = 0;
		for(; number > 0; digitCount++)
		{
			number /= 10;
		}

	}

	public final void tick()
	{
		update(0, true);
	}

	public final void update(int tick, boolean draw)
	{
		if(GameCore.state != 30)
		{
			return;
		}
		syncAnimation(tick);
		animation.getHitBox(0, bounds);
		int digitWidth = bounds[2] - bounds[0];
		// start at the rightmost digit and draw leftwards
		animation.moveX((digitCount - 1) * digitWidth / 2);
		int rest = value;
		// A value of zero is drawn as one glyph only when phase is nonzero.
		if(rest == 0 && phase != 0)
		{
			animation.setVariant(0);
			animation.setFrameIndex(frameIndex, true);
			animation.drawFrame();
		}
		while(rest > 0)
		{
			animation.setVariant(rest % 10 + baseFrame);
			animation.setFrameIndex(frameIndex, true);
			animation.drawFrame();
			rest /= 10;
			animation.moveX(-digitWidth);
		}

		animation.resetPosition();
		frameIndex = animation.getFrameIndex();
	}

	public final void checkEvents()
	{
		super.checkEvents();
		// With baseFrame 20 the number stays put and goes once counter passes 3. Otherwise it
		// moves on every check and lasts until counter passes 9.
		if(baseFrame == 20)
		{
			counter++;
			if(counter > 3)
			{
				notifyWorld(false);
			}
		} else
		{
			counter++;
			move();
			if(counter > 9)
			{
				notifyWorld(false);
			}
		}
	}

	private int value;
	private int digitCount;
	private int frameIndex;
	public int baseFrame;
}
