package Game;

import Engine.Game.GameCore;
import Engine.Game.Camera.CameraController;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.Object.GameObject;
import Engine.Tools.MathUtil;
import Engine.Tools.J2me.Screen;

public final class Monster extends GameObject
{

	public GameObject owner = null;
	public int triggerFrame = 0;
	public int endFrame = 0;
	public int motionMode = 0;
	// last ten x, y, action, flip-x and flip-y values of the trail, newest first
	private int trail[][] = null;
	private boolean removeOnEnd = false;
	private short flyFrame = 0;
	private short hitFrame = 0;
	int lastX;

	/**
	 * Pushes i onto the front and drops the eleventh-oldest value. The array must hold at least 10
	 * entries.
	 */
	private static void shiftIn(int ai[], int i)
	{
		for(int j = 9; j > 0; j--)
		{
			ai[j] = ai[j - 1];
		}

		ai[0] = i;
	}

	public Monster(int i, int j, int k, int l, int i1, int j1)
	{
		super(i, j, k, l, i1, j1);
		switch(i)
		{
		case 34:
			setState((short)0);
			return;

		case 66:
		case 97:
		case 120:
		case 125:
		case 130:
			return;

		case 98:
			trail = new int[5][10];
			setState((short)0);
			return;

		case 121:
			setFrames((short)10, (short)11);
			return;

		case 122:
			setFrames((short)10, (short)11);
			return;

		case 123:
			setFrames((short)10, (short)11);
			return;

		case 127:
			setFrames((short)12, (short)11);
			return;

		case 129:
			sprite.setAttributes(64);
			state = 0;
			return;
		}
		// Types not listed above remove themselves when their animation cycle ends; see the
		// default branch of checkEvents.
		removeOnEnd = true;
		sprite.setAttributes(64);
	}

	public final void checkEvents()
	{
		super.checkEvents();
		switch(type)
		{
		case 34:
			switch(state)
			{
			case 0:
				awaitTrigger();
				return;

			case 1:
				rushTowardTarget();
				return;

			case 2:
				dismissWhenDone();
				break;
			}
			return;

		case 66:
			if(sprite.cycleDone)
			{
				notifyWorld(false);
			}
			step();
			return;

		case 88:
			if(sprite.getAction() != 3 && sprite.getAction() != 2)
			{
				if(sprite.getAction() == 1)
				{
					// Positions are fixed point with 8 fractional bits, so screen-centre pixels
					// are shifted left by 8.
					posX = CameraController.getCameraX(0) + Screen.width / 2 << 8;
					posY = CameraController.getCameraY(0) + Screen.height / 2 << 8;
					if(sprite.cycleDone)
					{
						notifyWorld(false);
						CameraController.setCenter(false);
						CameraEffects.sceneVisible = true;
					}
					return;
				}
				return;
			}
			posX = CameraController.getCameraX(0) + Screen.width / 2 << 8;
			posY = CameraController.getCameraY(0) + Screen.height / 2 << 8;
			if(sprite.cycleDone)
			{
				notifyWorld(false);
			}
			return;

		case 97:
			if(GameCore.currentPanel.sprite.getAction() != 31)
			{
				notifyWorld(false);
			}
			posX = GameCore.currentPanel.posX;
			posY = GameCore.currentPanel.posY;
			return;

		case 98:
			arcAway();
			return;

		case 104:
			posX = CameraController.getCameraX(0) + Screen.width / 2 << 8;
			posY = CameraController.getCameraY(0) + Screen.height / 2 << 8;
			if(sprite.cycleDone)
			{
				notifyWorld(false);
			}
			return;

		case 120:
			hitsHead();
			return;

		case 121:
			moveHorizontal();
			return;

		case 122:
			moveHorizontal();
			return;

		case 123:
			moveHorizontal();
			return;

		case 125:
			updateHitTimer();
			return;

		case 127:
			getCollisionResult();
			return;

		case 129:
			moveStepwise();
			return;

		case 130:
			updateMoveState();
			return;

		default:
			if(sprite.cycleDone && removeOnEnd)
			{
				notifyWorld(false);
			}
			return;
		}
	}

	/**
	 * Keeps to the owner's x while falling. Frame 1 shows once the drop below the owner reaches
	 * 61440, which is 240 pixels at 8 fractional bits.
	 */
	private void updateHitTimer()
	{
		if(owner == null)
		{
			notifyWorld(false);
			return;
		}
		posX = owner.posX;
		stepFalling();
		if(sprite.getAction() != 1 && posY - owner.posY >= 61440)
		{
			setFrame(1);
		} else
		if(sprite.getAction() != 0 && posY - owner.posY < 61440)
		{
			setFrame(0);
		}
	}

	private void updateMoveState()
	{
		if(owner == null)
		{
			notifyWorld(false);
			return;
		} else
		{
			posX = owner.posX;
			// Sits 25088 above the owner, which is 98 pixels.
			posY = owner.posY - 25088;
			return;
		}
	}

	private void moveStepwise()
	{
		switch(state)
		{
		case 0:
			// The owner must be set before the first tick. Flag 4 is the facing, and facing the
			// other way also reverses the horizontal speed.
			if(owner.hasFlag(4))
			{
				setFlag(4);
				speedX = -speedX;
			} else
			{
				clearFlag(4);
			}
			setState((short)1);
			return;

		case 1:
			tryHitPlayer();
			move();
			if(sprite.finished)
			{
				notifyWorld(false);
				return;
			}
			break;
		}
	}

	private void setFrames(short word0, short word1)
	{
		flyFrame = word0;
		hitFrame = word1;
	}

	private final void moveHorizontal()
	{
		lastX = posX;
		step();
		switch(state)
		{
		case 0:
			if(owner.hasFlag(4))
			{
				setFlag(4);
			} else
			{
				clearFlag(4);
			}
			if(sprite.finished)
			{
				setState((short)1);
				setFrame(flyFrame);
				return;
			}
			break;

		case 1:
			if(tryHitPlayer())
			{
				setFrame(hitFrame);
				setState((short)2);
			}
			// The flight also ends when movement is blocked (moveResult 2), when the object leaves
			// the screen, or when x stops changing.
			if(moveResult != 2 && !isOffScreen(0) && posX != lastX)
			{
				break;
			}
			setFrame(hitFrame);
			setState((short)2);
			return;

		case 2:
			if(sprite.finished)
			{
				notifyWorld(false);
			}
			break;
		}
	}

	private final void getCollisionResult()
	{
		timer++;
		lastX = posX;
		step();
		switch(state)
		{
		case 0:
			if(owner.hasFlag(4))
			{
				setFlag(4);
			} else
			{
				clearFlag(4);
			}
			if(sprite.finished)
			{
				setState((short)1);
				setFrame(flyFrame);
				// Aims at the player once, covering 1/8 of the current gap per tick of speed.
				speedX = (World.currentPanel.posX - posX) >> 3;
				speedY = (World.currentPanel.posY - posY) >> 3;
				return;
			}
			break;

		case 1:
			if(tryHitPlayer())
			{
				setFrame(hitFrame);
				setState((short)2);
			}
			// The same end conditions apply as in moveHorizontal, plus a limit of 16 ticks.
			if(timer < 16 && moveResult != 2 && !isOffScreen(0) && posX != lastX)
			{
				break;
			}
			setFrame(hitFrame);
			setState((short)2);
			timer = 0;
			return;

		case 2:
			if(sprite.finished)
			{
				notifyWorld(false);
			}
			break;
		}
	}

	private void hitsHead()
	{
		tryHitPlayer();
		if(sprite.getAction() == 5)
		{
			if(sprite.cycleDone)
			{
				notifyWorld(false);
			}
			return;
		}
		step();
		if(moveResult == 2)
		{
			setFrame(5);
		}
	}

	private void arcAway()
	{
		timer++;
		switch(state)
		{
		case 0:
			depth = 0;
			posX += speedX;
			posY += speedY;
			speedX += accelX;
			speedY += accelY;
			// After 30 ticks the object switches to endFrame and is removed on the next tick.
			if(timer >= 30)
			{
				setFrame(endFrame);
				setState((short)1);
				timer = 0;
			}
			switch(motionMode)
			{
			default:
				break;

			// Modes 4 and 5 reverse the vertical acceleration past ±2048, so the path weaves.
			// Modes 6 and 7 pull the speed back toward zero.
			case 4:
			case 5:
				if(speedY > 2048)
				{
					accelY = -1024;
					break;
				}
				if(speedY < -2048)
				{
					accelY = 1024;
				}
				break;

			case 6:
			case 7:
				if(speedY > 0)
				{
					accelY = -1536;
					break;
				}
				if(speedY < 0)
				{
					accelY = 1536;
				}
				break;
			}
			// pick the frame and flip from the flight angle
			int i = MathUtil.abs(speedX >> 2);
			// i is a quarter of the horizontal speed. For example, speedX 4096 gives i 1024:
			// rising faster than 3072 uses frame 2, between 1024 and 3072 uses frame 1, and
			// anything level-ish uses frame 0. Flag 2 mirrors the frame when falling.
			if(3 * i < -speedY)
			{
				setFrame(2);
				clearFlag(2);
			} else
			if(i < -speedY && -speedY <= 3 * i)
			{
				setFrame(1);
				clearFlag(2);
			} else
			if(-i < -speedY && -speedY <= i)
			{
				setFrame(0);
			} else
			if(-3 * i < -speedY && -speedY <= -i)
			{
				setFrame(1);
				setFlag(2);
			} else
			if(-speedY <= -3 * i)
			{
				setFrame(2);
				setFlag(2);
			}
			// Samples are taken half a step ahead. The flip samples are added in update, so the
			// five rows stay in step only while update runs once per tick.
			shiftIn(trail[0], posX + speedX / 2);
			shiftIn(trail[1], posY + speedY / 2);
			shiftIn(trail[2], sprite.getAction());
			return;

		case 1:
			notifyWorld(false);
			break;
		}
	}

	private void awaitTrigger()
	{
		if(sprite.getAction() == 4)
		{
			setFrame(triggerFrame);
			setState((short)1);
			return;
		}
		if(sprite.cycleDone)
		{
			setFrame(triggerFrame);
			setState((short)1);
		}
	}

	private void rushTowardTarget()
	{
		lastX = posX;
		step();
		if(sprite.getAction() == 4)
		{
			if(!isMoving())
			{
				// After a bounce this tick, a weak bounce or no horizontal progress ends the rush.
				// Otherwise the vertical speed is reversed and halved.
				if(speedY <= 256 || posX == lastX)
				{
					setFrame(endFrame);
					setState((short)2);
				}
				speedY = -speedY >> 1;
			}
			return;
		}
		if(moveResult == 2 || posX == lastX)
		{
			setFrame(endFrame);
			setState((short)2);
		}
		if(isOffScreen(0))
		{
			setFrame(endFrame);
			setState((short)2);
		}
	}

	private void dismissWhenDone()
	{
		if(sprite.cycleDone)
		{
			notifyWorld(false);
		}
	}

	/**
	 * Uses owner.values[4], so owner must be non-null whenever this can run.
	 */
	private boolean tryHitPlayer()
	{
		getBounds(1, rectB);
		World.currentPanel.getBounds(0, rectA);
		if(MathUtil.rectsOverlap(rectA, rectB))
		{
			int i = owner.values[4];
			i = Boss.scaleByMode(i, Player.attackSpecial, (byte)0);
			World.currentPanel.pendingDamage = i;
			GameCore.currentPanel.active = true;
			return true;
		} else
		{
			return false;
		}
	}

	public final void update(int i, boolean flag)
	{
		if(type == 98)
		{
			sprite.setPosition((posX >> 8) - CameraController.getCameraX(0), (posY >> 8) - CameraController.getCameraY(0));
			sprite.selectFrame(0, false);
			sprite.setFlipX(hasFlag(4));
			sprite.setFlipY(hasFlag(2));
			shiftIn(trail[3], sprite.isFlipX() ? 1 : 0);
			shiftIn(trail[4], sprite.isFlipY() ? 1 : 0);
			sprite.draw();
			for(int j = 0; j < 10; j++)
			{
				sprite.setPosition((trail[0][j] >> 8) - CameraController.getCameraX(0), (trail[1][j] >> 8) - CameraController.getCameraY(0));
				sprite.setAction(trail[2][j]);
				sprite.setFlipX(trail[3][j] == 1);
				sprite.setFlipY(trail[4][j] == 1);
				// Older trail copies use later frames, two copies per frame.
				sprite.selectFrame(j / 2, false);
				sprite.draw();
			}

			return;
		}
		super.update(i, flag);
	}
}
