/*
 * Runs the world-map level picker from an eighteen-row node table giving sprite frames, position,
 * neighbour links and target stage. Construction queues state -1, after which checkEvents spawns
 * node sprites styled by nodeStates, finds the cursor and selector, and from state 0 moves the
 * cursor along neighbour links on key presses. Firing on a visited node sets the stage to load,
 * drops the shared static references and requests state 32.
 */
package Game;

import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;
import Engine.Game.UI.GameMap;
import Engine.Tools.J2me.Screen;

public final class LevelSelect extends GameObject {

	/* columns: frame, locked frame, alt frame, x, y, left, up, right, down, stage */
	public static final short[][] nodes = new short[][]{
		/* 00 */ {2,	2, -1, 65, 51, 	-1, -1, 1, -1, 3 },
		/* 01 */ {3,	6, 27, 35, 74, 	0, -1, 2, 0, 7 },
		/* 02 */ {4,	7, 28, 68, 89, 	-1, 1, -1, 3, 8 },
		/* 03 */ {5,	8, 29, 101, 114, 	-1, 2, -1, 4, 9 },

		/* 04 */ {9,	12, 31, 135, 82, 	-1, 3, 5, 5, 15 },
		/* 05 */ {10,	13, 32, 178, 137, 	4, 4, -1, 6, 16 },
		/* 06 */ {11,	14, 33, 217, 92, 	-1, 5, 5, 7, 17 },

		/* 07 */ {15,	18, 35, 289, 76, 	-1, 6, 8, 8, 12 },
		/* 08 */ {16,	19, 36, 287, 118, 	7, -1, 9, 9, 13 },
		/* 09 */ {17,	20, 37, 337, 143, 	-1, 8, -1, 10, 14 },

		/* 10 */ {22,	25, 38, 378, 119, 	11, 9, -1, 11, 0 },
		/* 11 */ {21,	24, 40, 385, 54, 	-1, 10, -1, 13, 1 },
		/* 12 */ {22,	25, -1, 640, 480, 	-1, -1, -1, -1, 2 },

		/* 13 */ {23,	26, 41, 449, 70, 	-1, 11, 11, -1, 5 },

		/* 14 */ {4,	7, 30, 55, 125,  2, -1, -1, 2, 23 },
		/* 15 */ {10, 13, 34, 167, 52, -1, 4, 4, -1, 23 },
		/* 16 */ {16, 19, 39, 321, 42, -1, 7, 7, -1, 23 },
		/* 17 */ {22, 25, 42, 453, 141, 11, 11, -1, -1, 23 }
	};

	/**
	 * Looked up in the first spawn pass and set back to null when a level is chosen, so the next
	 * map visit looks it up again.
	 */
	public static GameObject cursor = null;
	public static GameObject selector = null;
	public static GameObject[] nodeSprites = null;
	public static GameObject[] nodeAltSprites = null;
	/** current level index in the map */
	public static byte current = 0;
	/** index of the node marked by the selector */
	public static byte selected;

	/* visual state of the nodes */
	public static final byte NODE_LOCKED = 0;
	public static final byte NODE_PASSABLE = 1;
	public static final byte NODE_VISITED = 2;

	/* nodes visual state */
	public static byte[] nodeStates = new byte [18];

	public LevelSelect(int animId, int variant, int typeId, int x, int y, int layer) {
		super(animId, variant, typeId, x, y, layer);
		initMap();
	}

	/**
	 * Progress in nodeStates persists across map visits; only node 0 is forced to visited and
	 * nodes 14 to 17 to passable.
	 */
	private void initMap() {
		CameraEffects.loadScene((byte) 1);
		nodeSprites = new GameObject [18];
		nodeAltSprites = new GameObject [18];
		
		if (nodeStates == null) {
			resetNodes();
		}
		/* make the tutor's path open */
		nodeStates[0] = NODE_VISITED;
		// State -1 makes the next checkEvents spawn the node sprites.
		setState((short) -1);
		GameCore.currentPanel.clearFlag(64);
		
		/* the border nodes are always passable */
		nodeStates[14] = NODE_PASSABLE;
		nodeStates[15] = NODE_PASSABLE;
		nodeStates[16] = NODE_PASSABLE;
		nodeStates[17] = NODE_PASSABLE;
	}

	public final void checkEvents() {
		super.checkEvents();
		if (GameMap.currentLevel != 23) {
			return;
		}
		int i;

		// Spawning happens in state -1, state 1 waits one tick, and input is read only in state 0.
		switch (state) {
		case -1:
			for (i = 0; i < 18; ++i) {
				nodeSprites[i] = GameCore.spawnRelative(135, nodes[i][0], this, nodes[i][3], nodes[i][4], -4);
				if (nodes[i][2] != -1) {				
					nodeAltSprites[i] = GameCore.spawnRelative(135, nodes[i][2], this, nodes[i][3], nodes[i][4], -2);
				}

				// Flag 1 is set only for passable nodes; locked nodes show their locked frame and
				// visited nodes their normal frame.
				switch (nodeStates[i]) {
				case NODE_LOCKED:
					nodeSprites[i].clearFlag(1);
					nodeSprites[i].setVariant(nodes[i][1]);
					if (nodeAltSprites[i] != null) {
						nodeAltSprites[i].clearFlag(1);
					}
					break;

				case NODE_PASSABLE:
					nodeSprites[i].setFlag(1);
					if (nodeAltSprites[i] != null) {
						nodeAltSprites[i].setFlag(1);
					}					
					break;

				case NODE_VISITED:
					nodeSprites[i].clearFlag(1);
					nodeSprites[i].setVariant(nodes[i][0]);
					if (nodeAltSprites[i] != null) {
						nodeAltSprites[i].clearFlag(1);
					}					
					break;
				}
			}
			if (cursor == null) {
				/* look for the cursor */
				cursor = GameCore.objectPool[GameCore.getStageObjectId(1)];
			}
			if (selector == null) {
				/* look for the selector */
				selector = GameCore.objectPool[GameCore.getStageObjectId(3)];
			}
			setState((short) 1);
			break;

		case 1:
			setState((short) 0);
			break;

		case 0:
			/* switch the scene by map region, then move the cursor */
			if (current >= 7 && current != 14 && current != 15 && CameraEffects.sceneType != 2) {
				// Nodes 7 to 13, 16 and 17 use scene 2 and the rest scene 1; for example current 8
				// loads scene 2 while current 14 keeps scene 1. The sceneType checks stop a reload
				// on every tick.
				CameraEffects.loadScene((byte) 2);
			} else if ((current < 7 || current == 14 || current == 15) && CameraEffects.sceneType != 1) {
				CameraEffects.loadScene((byte) 1);
			}
			// Positions are copied before keys are read, so a move shows on the following tick.
			cursor.xPos = nodeSprites[current].xPos;
			cursor.yPos = nodeSprites[current].yPos;
			selector.xPos = nodeSprites[selected].xPos;
			selector.yPos = nodeSprites[selected].yPos;

			// The directions are checked in turn against the updated current, so holding up and
			// right together can take two steps in one tick.
			if (KeyState.isUpPressed()) {
				if (nodes[current][6] != -1) {
					current = (byte)nodes[current][6];
				}				
			}

			if (KeyState.isDownPressed()) {
				if (nodes[current][8] != -1) {
					current = (byte)nodes[current][8];
				}				
			}

			if (KeyState.isLeftPressed()) {
				if (nodes[current][5] != -1) {
					current = (byte)nodes[current][5];
				}				
			}

			if (KeyState.isRightPressed()) {
				if (nodes[current][7] != -1) {
					current = (byte)nodes[current][7];
				}				
			}
			// Only visited nodes start a level; locked or passable ones show prompt 39 instead.
			if (KeyState.isFireOnly()) {
				if (nodeStates[current] == NODE_VISITED) {
					/* load the selected level */
					AnimationPlayer.markCommonSequences();
					GameCore.currentStage = nodes[current][9];
					GameCore.savedPlayerX = -1;
					GameCore.savedPlayerY = -1;
					Screen.color = 0xFF000000;
					GameCore.requestState(32);
					// Clearing these makes the next map visit spawn fresh sprites and find the
					// cursor and selector again.
					cursor = null;
					selector = null;
					nodeSprites = null;
					nodeAltSprites = null;
					/* remove the map panel */
					GameCore.currentPanel.setFlag(64);
					return;
				} else {
					ItemMenu.showDialog(GameStrings.promptMessages[39], (short) 29);
				}
			}
			break;
		}
	}

	public static short stageAtCursor() {
		return nodes[current][9];
	}

	/**
	 * Returns the first matching row or -1; stage 23 gives 14 because rows 14 to 17 share it.
	 */
	public static int indexOfStage(final short stage) {
		for (int i = 0; i < 18; ++i) {
			if (stage == nodes[i][9]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Locks every node except node 0; initMap later reopens nodes 14 to 17.
	 */
	public static void resetNodes() {
		for (int i = 0; i < 18; ++i) {
			nodeStates[i] = NODE_LOCKED;
		}
		/* tutor path is visited */
		nodeStates[0] = NODE_VISITED;
	}
}
