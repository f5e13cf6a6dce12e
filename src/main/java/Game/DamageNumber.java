package Game;

import Engine.Game.GameCore;
import Engine.Game.Object.GameObject;

public final class DamageNumber extends GameObject
{

	private DamageNumber()
	{
	}

	public DamageNumber(int i, int j, int k, int l, int i1, int j1)
	{
		super(i, j, k, l, i1, j1);
		depth = 0;
		setValue(0);
		frameIndex = 0;
	}

	/**
	 * For example, 305 gives three digits. Zero and negative values give zero digits.
	 */
	public final void setValue(int i)
	{
		value = i;
		digitCount = 0;
		for(; i > 0; digitCount++)
		{
			i /= 10;
		}

	}

	public final void tick()
	{
		update(0, true);
	}

	public final void update(int i, boolean flag)
	{
		if(GameCore.state != 30)
		{
			return;
		}
		prepareDraw(i);
		sprite.getRect(0, rectA);
		int j = rectA[2] - rectA[0];
		// start at the rightmost digit and draw leftwards
		sprite.moveX((digitCount - 1) * j / 2);
		int l = value;
		// A value of zero is drawn as one glyph only when option is nonzero.
		if(l == 0 && option != 0)
		{
			sprite.setAction(0);
			sprite.selectFrame(frameIndex, true);
			sprite.draw();
		}
		while(l > 0)
		{
			sprite.setAction(l % 10 + baseFrame);
			sprite.selectFrame(frameIndex, true);
			sprite.draw();
			l /= 10;
			sprite.moveX(-j);
		}

		sprite.resetPosition();
		frameIndex = sprite.getFrameIndex();
	}

	public final void checkEvents()
	{
		super.checkEvents();
		// Base frame 20 stays still and is removed after four ticks. Other bases move and are
		// removed after ten.
		if(baseFrame == 20)
		{
			timer++;
			if(timer > 3)
			{
				notifyWorld(false);
			}
		} else
		{
			timer++;
			move();
			if(timer > 9)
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
