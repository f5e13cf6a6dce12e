/*
 * Runs stage machinery: traps, levers, save points, chests and platforms. The animation id picks
 * the behaviour both in init and in checkEvents, so each id's init sets a starting state and its
 * update advances that state on each event check. A lever looks up a partner Machine through
 * getTypeValue(0) and copies its resting state, 0 or 1, to that partner. States 0 and 1 are
 * exactly the requests that updatePlatform and updateTrap react to. Chests record opened ids in
 * the static collected array, and each touch test compares the current panel's box with this
 * object's box.
 */
package Game;

import Engine.Game.GameCore;
import Engine.Game.Bag.BagItem;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;
import Engine.Tools.MathUtil;

public final class Machine extends GameObject
{

	/**
	 * Stays null until updateLever first sees the lever on screen and looks the partner up.
	 */
	Machine partner = null;
	/**
	 * Static, so a chest stays opened across rooms for the whole run. The chest id from
	 * getTypeValue(0) must be below 128.
	 */
	public static boolean collected[] = new boolean[128];
	/**
	 * The item this chest hands out, built from getTypeValue(1).
	 */
	BagItem reward = null;
	private short chestId = 0;

	public Machine(int animId, int variant, int typeId, int x, int y, int layer)
	{
		super(animId, variant, typeId, x, y, layer);
		init(animId);
	}

	private void init(int animId)
	{
		// An id without a case here gets no starting state from init.
		switch(animId)
		{
		case 12:
		case 13:
			initTrap();
			return;

		case 38:
			initLever();
			return;

		case 54:
			initSavePoint();
			return;

		case 70:
			initChest();
			return;

		case 134:
			initPlatform();
			return;
		}
	}

	public final void checkEvents()
	{
		super.checkEvents();
		switch(animIndex)
		{
		case 12:
		case 13:
			updateTrap();
			return;

		case 38:
			updateLever();
			return;

		case 54:
			updateSavePoint();
			return;

		case 70:
			collectItem();
			return;

		case 134:
			updatePlatform();
			return;
		}
	}

	private boolean isLeverHit()
	{
		GameCore.currentPanel.getBounds(1, bounds);
		getBounds(0, otherBounds);
		if(MathUtil.rectsOverlap(bounds, otherBounds))
		{
			return true;
		}
		// projectiles thrown by the player also trigger the switch
		for(int i = 0; i < 149; i++)
		{
			if(GameCore.objectPool[i] == null || ObjectTypes.lookupType(GameCore.objectPool[i].animIndex) != 5 || ((Monster)GameCore.objectPool[i]).owner != GameCore.currentPanel)
			{
				continue;
			}
			GameCore.objectPool[i].getBounds(1, bounds);
			// A box whose left edge is 9999 never counts, and no hit is taken while the panel's
			// delayFrames is nonzero.
			if(bounds[0] == 9999 || !MathUtil.rectsOverlap(bounds, otherBounds) || GameCore.currentPanel.delayFrames != 0)
			{
				continue;
			}
			// A hitting object with animation 34 is removed, but any qualifying hit still trips
			// the lever.
			if(GameCore.objectPool[i].animIndex == 34)
			{
				GameCore.objectPool[i].notifyWorld(false);
			}
			return true;
		}

		return false;
	}

	private boolean hurtPlayerOnTouch()
	{
		GameCore.currentPanel.getBounds(0, bounds);
		getBounds(1, otherBounds);
		// A panel in state 5 takes no touch damage.
		if(GameCore.currentPanel.getState() == 5)
		{
			return false;
		}
		if(MathUtil.rectsOverlap(bounds, otherBounds))
		{
			GameCore.currentPanel.active = true;
			// Damage is one twentieth of the panel's values[1]; for example, 400 gives 20.
			GameCore.currentPanel.pendingDamage = GameCore.currentPanel.values[1] / 20;
			return true;
		} else
		{
			return false;
		}
	}

	private void initLever()
	{
		// Variant 0 rests in state 0 and variant 1 in state 1. Any other variant is reset to state
		// 0 with variant 0.
		if(animation.getVariant() == 0)
		{
			setState((short)0);
			return;
		}
		if(animation.getVariant() == 1)
		{
			setState((short)1);
			return;
		} else
		{
			setState((short)0);
			setVariant(0);
			return;
		}
	}

	private void updateLever()
	{
		// The partner is looked up only once, and it immediately receives the lever's current
		// resting state.
		if(!isOffScreen(0) && partner == null)
		{
			partner = (Machine)GameCore.objectPool[GameCore.getStageObjectId(getTypeValue(0))];
			if(state == 0)
			{
				partner.setState((short)0);
			} else
			{
				partner.setState((short)1);
			}
		}
		// States 0 and 1 are resting states, and 3 and 2 are the transitions from 0 to 1 and from
		// 1 to 0. A transition waits for its animation loop to end before it settles and passes
		// the new state to the partner.
		switch(state)
		{
		case 0:
			if(isLeverHit())
			{
				setState((short)3);
				setVariant(3);
				return;
			}
			// fall through

		default:
			return;

		case 1:
			if(isLeverHit())
			{
				setState((short)2);
				setVariant(2);
				return;
			}
			break;

		case 2:
			if(animation.loopEnded)
			{
				setState((short)0);
				setVariant(0);
				if(partner != null)
				{
					partner.setState((short)0);
				}
			}
			break;

		case 3:
			if(animation.loopEnded)
			{
				setState((short)1);
				setVariant(1);
				if(partner != null)
				{
					partner.setState((short)1);
				}
			}
			break;
		}
	}

	private void initPlatform()
	{
		// Variant 7 starts in state 2 and variant 6 in state 4. Any other variant is forced to
		// state 2 with variant 7.
		if(animation.getVariant() == 7)
		{
			setState((short)2);
			return;
		}
		if(animation.getVariant() == 6)
		{
			setState((short)4);
			return;
		} else
		{
			setState((short)2);
			setVariant(7);
			return;
		}
	}

	private void updatePlatform()
	{
		// States 0 and 1 are one-check requests that start transition variants 5 and 4. States 3
		// and 5 wait for the loop to end, then rest in state 2 (variant 7, layer 2816) or state 4
		// (variant 6, layer 2304).
		switch(state)
		{
		case 0:
			setVariant(5);
			setState((short)3);
			return;

		case 1:
			setVariant(4);
			setState((short)5);
			return;

		case 2:
			layer = 2816;
			return;

		case 3:
			if(animation.loopEnded)
			{
				setState((short)2);
				setVariant(7);
			}
			break;

		case 4:
			layer = 2304;
			return;

		case 5:
			if(animation.loopEnded)
			{
				setState((short)4);
				setVariant(6);
			}
			break;
		}
	}

	private void initTrap()
	{
		// Variant 3 starts in state 2 and variant 1 in state 4. Any other variant becomes state 4
		// with variant 1.
		if(animation.getVariant() == 3)
		{
			setState((short)2);
			return;
		}
		if(animation.getVariant() == 1)
		{
			setState((short)4);
			return;
		} else
		{
			setState((short)4);
			setVariant(1);
			return;
		}
	}

	private void updateTrap()
	{
		// Touch damage is tested in every state, before the state is handled.
		hurtPlayerOnTouch();
		// Request 0 plays variant 2 and then rests in state 2 at variant 3. Request 1 plays
		// variant 0 and then rests in state 4 at variant 1.
		switch(state)
		{
		case 4:
		case 2:
		default:
			return;

		case 0:
			setVariant(2);
			setState((short)3);
			return;

		case 3:
			if(animation.loopEnded)
			{
				setState((short)2);
				setVariant(3);
			}
			break;

		case 1:
			setVariant(0);
			setState((short)5);
			break;

		case 5:
			if(animation.loopEnded)
			{
				setState((short)4);
				setVariant(1);
			}
			break;
		}
	}

	// frame of the given step within the current action group
	private short frameFor(int step)
	{
		// For example, variant 4 with step 2 gives 5. A variant above 8, or a step outside 0 to 2,
		// gives -1.
		switch(animation.getVariant())
		{
		case 0:
		case 1:
		case 2:
			switch(step)
			{
			default:
				break;

			case 0:
				return 0;

			case 1:
				return 1;

			case 2:
				return 2;
			}
			break;

		case 3:
		case 4:
		case 5:
			switch(step)
			{
			case 0:
				return 3;

			case 1:
				return 4;

			case 2:
				return 5;
			}
			break;

		case 6:
		case 7:
		case 8:
			switch(step)
			{
			case 0:
				return 6;

			case 1:
				return 7;

			case 2:
				return 8;
			}
			break;
		}
		return -1;
	}

	private boolean isCollected()
	{
		// chestId indexes the shared array, so two chests with the same id share one opened flag.
		return collected[chestId];
	}

	private void setCollected(boolean flag)
	{
		collected[chestId] = flag;
	}

	private void initChest()
	{
		chestId = getTypeValue(0);
		reward = new BagItem(getTypeValue(1));
		// An opened chest starts on its third frame in state 3, which collectItem has no case for,
		// so it stays inert.
		if(isCollected() == true)
		{
			setVariant(frameFor(2));
			setState((short)3);
			return;
		} else
		{
			setVariant(frameFor(0));
			setState((short)0);
			return;
		}
	}

	private void collectItem()
	{
		// State 0 waits for the player, 4 is an open request, 1 plays the opening animation, and 2
		// means opened.
		switch(state)
		{
		case 0:
			GameCore.currentPanel.getBounds(0, bounds);
			getBounds(0, otherBounds);
			if(MathUtil.rectsOverlap(bounds, otherBounds))
			{
				// actionTaken is set whenever the player overlaps the chest, even without a key
				// press.
				GameCore.currentPanel.actionTaken = true;
				// Opening needs the fire key alone while the panel is in state 0.
				if(KeyState.isFireOnly() && GameCore.currentPanel.getState() == 0)
				{
					setState((short)4);
					return;
				}
			}
			break;

		case 1:
			if(animation.loopEnded)
			{
				setState((short)2);
				setVariant(frameFor(2));
				// The item is added and the chest marked collected only once the opening loop has
				// ended.
				GameCore.currentPanel.bag.addItem(reward);
				ItemMenu.showDialog(GameStrings.promptMessages[35] + reward.getName(), (short)29);
				setCollected(true);
			}
			break;

		case 4:
			// A chest that is already marked collected stays in state 4 and never opens.
			if(isCollected())
			{
				return;
			}
			setState((short)1);
			setVariant(frameFor(1));
			return;
		}
	}

	private void initSavePoint()
	{
		setState((short)0);
	}

	private void updateSavePoint()
	{
		switch(state)
		{
		case 0:
			GameCore.currentPanel.getBounds(0, bounds);
			getBounds(0, otherBounds);
			// A save cannot fire until frameCounter reaches 100.
			if(MathUtil.rectsOverlap(bounds, otherBounds) && GameCore.frameCounter >= 100)
			{
				setState((short)1);
				setVariant(2);
				GameCore.currentPanel.stop();
				// The panel is stopped first, then the game is written both to the current slot
				// and to slot 0.
				GameCore.saveGame(GameCore.currentSaveSlot);
				GameCore.saveGame(0);
				return;
			}
			break;

		case 1:
			if(animation.loopEnded)
			{
				ItemMenu.showDialog(GameStrings.promptMessages[12], (short)29);
				// State 2 has no case, so each save point saves only once per creation.
				setState((short)2);
				setVariant(4);
			}
			break;
		}
	}
}
