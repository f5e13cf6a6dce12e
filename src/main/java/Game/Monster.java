/*
 * Runs short-lived attack and effect objects, choosing behaviour by animation id in the
 * constructor and again in checkEvents. Many of them take their facing or position from an owner
 * object. They hurt the current panel on overlap, using the owner's values[4]. Ids without a
 * constructor case are set to remove themselves when their animation ends. Id 98 keeps a ten-entry
 * trail, which arcAway fills and update draws behind the object. Positions are fixed point: update
 * shifts them right by 8 to get pixels.
 */
package Game;

import Engine.Game.GameCore;
import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.Camera.CameraController;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.Object.GameObject;
import Engine.Tools.MathUtil;
import Engine.Tools.J2me.Screen;

public final class Monster extends GameObject
{

	/**
	 * Must be non-null for ids that call tryHitPlayer or read its flag 4. fallBelowOwner and
	 * stayAboveOwner remove the object when owner is null.
	 */
	public GameObject owner = null;
	/**
	 * The variant that awaitTrigger switches to for id 34.
	 */
	public int triggerFrame = 0;
	/**
	 * The variant shown when ids 34 and 98 reach their end.
	 */
	public int endFrame = 0;
	/**
	 * For id 98, modes 4 to 7 make the vertical acceleration swing back and forth.
	 */
	public int motionMode = 0;
	// last ten x, y, action, flip-x and flip-y values of the trail, newest first
	private int trail[][] = null;
	private boolean removeOnEnd = false;
	private short flyFrame = 0;
	private short hitFrame = 0;
	int lastX;

	/**
	 * Pushes value onto the front and drops the eleventh-oldest value. The array must hold at least
	 * 10 entries.
	 */
	private static void shiftIn(int row[], int value)
	{
		// For example, a row starting a, b with value v becomes v, a, b, and the old tenth entry
		// is lost.
		for(int j = 9; j > 0; j--)
		{
			row[j] = row[j - 1];
		}

		row[0] = value;
	}

	public Monster(int animId, int variant, int typeId, int x, int y, int layer)
	{
		super(animId, variant, typeId, x, y, layer);
		// Ids 66, 97, 120, 125 and 130 need no setup. Ids 121 to 123 fly with variant 10 and hit
		// with 11, and id 127 flies with 12 and hits with 11.
		switch(animId)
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
			animation.setFlags(AnimationPlayer.END_AT_END);
			state = 0;
			return;
		}
		// Only ids without a case reach here.
		removeOnEnd = true;
		animation.setFlags(AnimationPlayer.END_AT_END);
	}

	public final void checkEvents()
	{
		super.checkEvents();
		switch(animIndex)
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
			if(animation.loopEnded)
			{
				notifyWorld(false);
			}
			// Removal is requested at loop end, but the object still steps on that same check.
			step();
			return;

		case 88:
			// Variants 2 and 3 centre on the screen and end with their loop. Variant 1 does the
			// same and also releases camera centring and the scene pause. Any other variant does
			// nothing.
			if(animation.getVariant() != 3 && animation.getVariant() != 2)
			{
				if(animation.getVariant() == 1)
				{
					// The shift binds after the addition. For example, camera x 100 and width 240
					// give 220 << 8, which is 56320.
					xPos = CameraController.getCameraX(0) + Screen.width / 2 << 8;
					yPos = CameraController.getCameraY(0) + Screen.height / 2 << 8;
					if(animation.loopEnded)
					{
						notifyWorld(false);
						CameraController.setCenter(false);
						CameraEffects.scenePaused = false;
						CameraEffects.sceneVisible = true;
					}
					return;
				}
				return;
			}
			xPos = CameraController.getCameraX(0) + Screen.width / 2 << 8;
			yPos = CameraController.getCameraY(0) + Screen.height / 2 << 8;
			if(animation.loopEnded)
			{
				notifyWorld(false);
			}
			return;

		case 97:
			// Id 97 lives only while the panel's animation variant is 31, and it sticks to the
			// panel's position.
			if(GameCore.currentPanel.animation.getVariant() != 31)
			{
				notifyWorld(false);
			}
			xPos = GameCore.currentPanel.xPos;
			yPos = GameCore.currentPanel.yPos;
			return;

		case 98:
			arcAway();
			return;

		case 104:
			xPos = CameraController.getCameraX(0) + Screen.width / 2 << 8;
			yPos = CameraController.getCameraY(0) + Screen.height / 2 << 8;
			if(animation.loopEnded)
			{
				notifyWorld(false);
			}
			return;

		case 120:
			fallUntilLanding();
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
			fallBelowOwner();
			return;

		case 127:
			flyAtPlayer();
			return;

		case 129:
			travelFromOwner();
			return;

		case 130:
			stayAboveOwner();
			return;

		default:
			if(animation.loopEnded && removeOnEnd)
			{
				notifyWorld(false);
			}
			return;
		}
	}

	private void fallBelowOwner()
	{
		if(owner == null)
		{
			notifyWorld(false);
			return;
		}
		xPos = owner.xPos;
		stepFalling();
		// 61440 is 240 << 8, so variant 1 shows once the object is at least 240 pixels below its
		// owner.
		if(animation.getVariant() != 1 && yPos - owner.yPos >= 61440)
		{
			setVariant(1);
		} else
		if(animation.getVariant() != 0 && yPos - owner.yPos < 61440)
		{
			setVariant(0);
		}
	}

	private void stayAboveOwner()
	{
		if(owner == null)
		{
			notifyWorld(false);
			return;
		} else
		{
			xPos = owner.xPos;
			// 25088 is 98 << 8, which places the object 98 pixels above its owner.
			yPos = owner.yPos - 25088;
			return;
		}
	}

	private void travelFromOwner()
	{
		switch(state)
		{
		case 0:
			// In state 0, on one check only, facing is copied from the owner's flag 4, and velX is
			// mirrored when that flag is set.
			if(owner.hasFlag(4))
			{
				setFlag(4);
				velX = -velX;
			} else
			{
				clearFlag(4);
			}
			setState((short)1);
			return;

		case 1:
			tryHitPlayer();
			move();
			if(animation.loopEnded)
			{
				notifyWorld(false);
				return;
			}
			break;
		}
	}

	private void setFrames(short flight, short hit)
	{
		flyFrame = flight;
		hitFrame = hit;
	}

	private final void moveHorizontal()
	{
		// x is saved before the step, so an unchanged x shows that the object was blocked.
		lastX = xPos;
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
			if(animation.loopEnded)
			{
				setState((short)1);
				setVariant(flyFrame);
				return;
			}
			break;

		case 1:
			if(tryHitPlayer())
			{
				setVariant(hitFrame);
				setState((short)2);
			}
			// The flight also ends on landing (moveState 2), when the object leaves
			// the screen, or when x stops changing.
			if(moveState != 2 && !isOffScreen(0) && xPos != lastX)
			{
				break;
			}
			setVariant(hitFrame);
			setState((short)2);
			return;

		case 2:
			if(animation.loopEnded)
			{
				notifyWorld(false);
			}
			break;
		}
	}

	private final void flyAtPlayer()
	{
		counter++;
		lastX = xPos;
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
			if(animation.loopEnded)
			{
				setState((short)1);
				setVariant(flyFrame);
				// The velocity is one eighth of the gap to the panel. For example, a panel 16384
				// to the right gives velX 2048.
				velX = (GameCore.currentPanel.xPos - xPos) >> 3;
				velY = (GameCore.currentPanel.yPos - yPos) >> 3;
				return;
			}
			break;

		case 1:
			if(tryHitPlayer())
			{
				setVariant(hitFrame);
				setState((short)2);
			}
			// The flight also ends after 16 counted checks, and counter is reset when it does.
			if(counter < 16 && moveState != 2 && !isOffScreen(0) && xPos != lastX)
			{
				break;
			}
			setVariant(hitFrame);
			setState((short)2);
			counter = 0;
			return;

		case 2:
			if(animation.loopEnded)
			{
				notifyWorld(false);
			}
			break;
		}
	}

	private void fallUntilLanding()
	{
		tryHitPlayer();
		// Variant 5 is the landing animation, and the object is removed at its end.
		if(animation.getVariant() == 5)
		{
			if(animation.loopEnded)
			{
				notifyWorld(false);
			}
			return;
		}
		step();
		if(moveState == 2)
		{
			setVariant(5);
		}
	}

	private void arcAway()
	{
		// After 30 checks in state 0 the object shows endFrame and enters state 1, which removes
		// it on the next check.
		counter++;
		switch(state)
		{
		case 0:
			layer = 0;
			xPos += velX;
			yPos += velY;
			velX += accelX;
			velY += accelY;
			if(counter >= 30)
			{
				setVariant(endFrame);
				setState((short)1);
				counter = 0;
			}
			// Modes 4 and 5 flip accelY between -1024 and 1024 once velY passes 2048 either way.
			// Modes 6 and 7 flip it between -1536 and 1536 around zero.
			switch(motionMode)
			{
			default:
				break;

			case 4:
			case 5:
				if(velY > 2048)
				{
					accelY = -1024;
					break;
				}
				if(velY < -2048)
				{
					accelY = 1024;
				}
				break;

			case 6:
			case 7:
				if(velY > 0)
				{
					accelY = -1536;
					break;
				}
				if(velY < 0)
				{
					accelY = 1536;
				}
				break;
			}
			// pick the frame and flip from the flight angle
			int quarterSpeed = MathUtil.abs(velX >> 2);
			// quarterSpeed is a quarter of the horizontal speed. For example, velX 4096 gives quarterSpeed 1024:
			// rising faster than 3072 uses frame 2, between 1024 and 3072 uses frame 1, and
			// anything level-ish uses frame 0. Flag 2 mirrors the frame when falling.
			if(3 * quarterSpeed < -velY)
			{
				setVariant(2);
				clearFlag(2);
			} else
			if(quarterSpeed < -velY && -velY <= 3 * quarterSpeed)
			{
				setVariant(1);
				clearFlag(2);
			} else
			if(-quarterSpeed < -velY && -velY <= quarterSpeed)
			{
				setVariant(0);
			} else
			if(-3 * quarterSpeed < -velY && -velY <= -quarterSpeed)
			{
				setVariant(1);
				setFlag(2);
			} else
			if(-velY <= -3 * quarterSpeed)
			{
				setVariant(2);
				setFlag(2);
			}
			// Each trail point sits half a velocity step ahead of the new position. Rows 3 and 4
			// are filled in update instead.
			shiftIn(trail[0], xPos + velX / 2);
			shiftIn(trail[1], yPos + velY / 2);
			shiftIn(trail[2], animation.getVariant());
			return;

		case 1:
			notifyWorld(false);
			break;
		}
	}

	private void awaitTrigger()
	{
		// Variant 4 skips waiting for the loop to end.
		if(animation.getVariant() == 4)
		{
			setVariant(triggerFrame);
			setState((short)1);
			return;
		}
		if(animation.loopEnded)
		{
			setVariant(triggerFrame);
			setState((short)1);
		}
	}

	private void rushTowardTarget()
	{
		lastX = xPos;
		step();
		// Variant 4 bounces. When it stops moving, velY is reversed and halved, so 1024 becomes
		// -512. It ends once velY is 256 or less, or x is stuck.
		if(animation.getVariant() == 4)
		{
			if(!isMoving())
			{
				if(velY <= 256 || xPos == lastX)
				{
					setVariant(endFrame);
					setState((short)2);
				}
				velY = -velY >> 1;
			}
			return;
		}
		// Other variants end on landing, when x is stuck, or when off screen.
		if(moveState == 2 || xPos == lastX)
		{
			setVariant(endFrame);
			setState((short)2);
		}
		if(isOffScreen(0))
		{
			setVariant(endFrame);
			setState((short)2);
		}
	}

	private void dismissWhenDone()
	{
		if(animation.loopEnded)
		{
			notifyWorld(false);
		}
	}

	private boolean tryHitPlayer()
	{
		getBounds(1, otherBounds);
		GameCore.currentPanel.getBounds(0, bounds);
		if(MathUtil.rectsOverlap(bounds, otherBounds))
		{
			// Only pendingDamage is set here. The amount comes from the owner's values[4], scaled
			// by Boss.scaleByMode against Player2.defenseTotal.
			GameCore.currentPanel.pendingDamage = Boss.scaleByMode(owner.values[4], Player2.defenseTotal, (byte)0);
			GameCore.currentPanel.active = true;
			return true;
		} else
		{
			return false;
		}
	}

	public final void update(int tick, boolean draw)
	{
		// Id 98 draws its main frame at frame index 0, then ten trail copies. Copy j uses frame
		// index j/2, so each pair of copies shares one index from 0 to 4.
		if(animIndex == 98)
		{
			animation.setOffset((xPos >> 8) - CameraController.getCameraX(0), (yPos >> 8) - CameraController.getCameraY(0));
			animation.setFrameIndex(0, false);
			animation.setFlipX(hasFlag(4));
			animation.setFlipY(hasFlag(2));
			// The flip rows shift once per draw, while the position and variant rows shift once
			// per check in arcAway.
			shiftIn(trail[3], animation.isFlipX() ? 1 : 0);
			shiftIn(trail[4], animation.isFlipY() ? 1 : 0);
			animation.drawFrame();
			for(int j = 0; j < 10; j++)
			{
				animation.setOffset((trail[0][j] >> 8) - CameraController.getCameraX(0), (trail[1][j] >> 8) - CameraController.getCameraY(0));
				animation.setVariant(trail[2][j]);
				animation.setFlipX(trail[3][j] == 1);
				animation.setFlipY(trail[4][j] == 1);
				animation.setFrameIndex(j / 2, false);
				animation.drawFrame();
			}

			return;
		}
		super.update(tick, draw);
	}
}
