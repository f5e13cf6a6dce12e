/*
 * Models a positioned, animated game entity over a map of 16-pixel tiles, with coordinates and
 * speeds stored as fixed point at 256 units per pixel. Animation frames feed velocity and
 * acceleration through loadFrameOffsets, and move or step apply them. step picks moveState 2 or 1
 * from a ground probe and hands off to moveHorizontal or moveStepwise, which walk pixel by pixel
 * using the tile tests and the other registered objects. Objects that set flag 16 enter the static
 * activeObjectIds list and act as solid bodies in every object's collision checks. Those checks
 * all share the static scratch arrays bounds and otherBounds, and level-based stats in values come
 * from the formula tables through applyLevelStats.
 */
package Engine.Game.Object;

import Engine.Game.Camera.CameraController;
import Engine.Game.Animation.AnimationData;
import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.Bag.Bag;
import Engine.Game.Bag.BagItem;
import Engine.Game.BackgroundMap.TileMap;
import Engine.Game.Constants.GameDataTables;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameConstants;
import Engine.Game.GameCore;
import Engine.Tools.J2me.Screen;
import Engine.Tools.MathUtil;
import Game.LoadingScene;

public class GameObject implements GameConstants
{
	/**
	 * Created by the constructor only when animId is not -1; nearly every method here dereferences
	 * it without a check, so objects built with -1 must not use them.
	 */
	public AnimationPlayer animation;
	public AnimationPlayer altAnimation;
	public int typeIndex;
	public int animIndex;
	/**
	 * Fixed point with 256 units per pixel: xPos 5120 is pixel 20, which lies in tile column 1 at
	 * local x 4.
	 */
	public int xPos;
	public int yPos;
	public int layer;
	/**
	 * Added to xPos by move(); step() instead copies it into moveDx before applying accelX, so
	 * each step moves by the pre-acceleration speed.
	 */
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public Bag bag;
	public boolean active;
	public boolean visible;
	public short[] spriteData;
	private int startX;
	private int startY;
	public int counter;
	/**
	 * Combined with flag 4 by xor: the object faces right exactly when the two differ.
	 */
	public boolean facingRight = true;
	/**
	 * Bits read in this class: 1 makes animate skip the object, 2 mirrors vertical frame motion
	 * and flips Y, 4 mirrors horizontal motion and flips X, 8 is tested on a blocker when
	 * recording pushedById, and 16 registers the uid in activeObjectIds.
	 */
	public short flags = 0;
	/**
	 * Starts at 0 and is only ever reset to 0, so in checkBlocked each call in variant 0 drops it
	 * to -1 and triggers a refresh of blocked.
	 */
	private short idleTimer = 0;
	public boolean blocked = false;
	/**
	 * Static scratch boxes shared by all objects; every getBounds call overwrites them, so a value
	 * read from them is only valid until the next collision helper runs.
	 */
	protected static short[] bounds = new short[4];
	protected static short[] otherBounds = new short[4];
	/**
	 * Fourteen stat slots: slot 8 is the level, slots 0 to 7 come from attr0 to attr7, and slots 9
	 * to 13 come from attr8 to attr12.
	 */
	public int[] values = new int[14];
	protected int phase = 0;
	/**
	 * -1 means the stat is absent; any other value selects column attr + 2 of the object's formula
	 * row.
	 */
	protected short attr0 = -1;
	protected short attr1 = -1;
	protected short attr2 = -1;
	protected short attr3 = -1;
	protected short attr4 = -1;
	protected short attr5 = -1;
	protected short attr6 = -1;
	protected short attr7 = -1;
	protected short attr8 = -1;
	protected short attr9 = -1;
	protected short attr10 = -1;
	protected short attr11 = -1;
	protected short attr12 = -1;
	protected short formulaRow;
	protected short behaviourMode;
	public short uid;
	protected short hitTimer;
	public short delayFrames = 0;
	protected short prevState;
	protected short state;
	/**
	 * Reset at the start of each step and then ORed with bits: 4 blocked to the right, 8 blocked
	 * to the left, 32 head hit, 17 landed, and 145 landed on a surface of code 1.
	 */
	private int collisionFlags;
	/**
	 * Bit 1 sends a state-2 probe result of 1 to state 1; bit 2 is passed as dropThrough to every
	 * tile test.
	 */
	private int moveFlags;
	/**
	 * Static, so while set, step() does nothing for any object.
	 */
	private static boolean frozen = false;
	/**
	 * step() handles only 2 and 1; 2 runs moveHorizontal and 1 runs moveStepwise.
	 */
	public int moveState = 2;
	private int moveDx;
	private int moveDy;
	/**
	 * Static; while set, moveStepwise keeps going after the ground probe hits instead of switching
	 * to state 2.
	 */
	private static boolean lockStep = false;
	/**
	 * Ten slots of registered object uids with -1 as empty; the collision helpers look each entry
	 * up in GameCore.objectPool and treat that object's box as solid.
	 */
	public static int[] activeObjectIds = new int[]
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Static, so it keeps the uid recorded by the most recent matching push from any object until
	 * something else overwrites it.
	 */
	protected static int pushedById = -1;
	/**
	 * uid of the object that last blocked horizontal movement in this step; getCollisionResult
	 * skips it so a side blocker is not also counted as floor.
	 */
	private int sideObjectId = -1;
	protected boolean ignoreBlock = false;
	/**
	 * -1 disables object blocking in collidesHorizontally; otherwise it is compared with the
	 * current animation sequence when recording pushedById.
	 */
	private int pushSequence = -1;
	public static final int[][] effectTable = new int[][]
	{
	{ 34, 2, 2, 3, 4096, 0	},
	{ 34, 0, 0, 1, 3072, 3072	},
	{ 34, 4, 4, 3, 2560, -4608	},
	{ 98, 0, 0, 0, 5120, 0	},
	{ 98, 0, 2, 2, 4096, -2048	},
	{ 98, 0, 2, 2, 4096, 2048	},
	{ 98, 0, 1, 1, 4608, -1536	},
	{ 98, 0, 1, 1, 4608, 1536	},
	{ 98, 0, 0, 0, 5120, 0	} };
    
	public GameObject()
	{
    }
    
	/**
	 * 拷贝指定对象的状态到当前对象。
	 * @param obj 源对象。
	 */
	public final void copyFrom(GameObject obj)
	{
		// Copies position, state, flags, timers and stats, but not the animation player,
		// velocities, accelerations, type, uid or attr columns. values is copied element by
		// element so the two objects keep separate arrays, while bag and altAnimation end up as
		// shared references.
		xPos = obj.xPos;
		yPos = obj.yPos;
		layer = obj.layer;
		behaviourMode = obj.behaviourMode;
		startX = obj.startX;
		startY = obj.startY;
		altAnimation = obj.altAnimation;
		bag = obj.bag;
		state = obj.state;
		prevState = obj.prevState;
		active = obj.active;
		hitTimer = obj.hitTimer;
		flags = obj.flags;
		moveState = obj.moveState;
		collisionFlags = obj.collisionFlags;
		idleTimer = obj.idleTimer;
		blocked = obj.blocked;
		for (int i = 0; i < values.length; ++i)
		{
			values[i] = obj.values[i];
		}
		phase = obj.phase;
	}
    
	public GameObject(int animId, int variant, int typeId, int x, int y, int layer)
	{
		visible = true;
		// animId indexes GameCore.typeSequenceIds; with -1 no player is built and loadFrameOffsets
		// is not called, so velocities stay 0.
		if (animId != -1)
		{
			animation = new AnimationPlayer(GameCore.typeSequenceIds[animId], variant);
			loadFrameOffsets();
		}
		xPos = x;
		yPos = y;
		this.layer = layer;
		// The spawn point is recorded in pixel-scaled units before any movement, and getStartX
		// returns it later.
		startX = xPos;
		startY = yPos;
		animIndex = animId;
		typeIndex = typeId;
		counter = 0;
		spriteData = null;
    }

	/**
	 * 加载当前动画帧的偏移和路径参数。
	 */
	public final void loadFrameOffsets()
	{
		// Each frame holds 8 shorts, and slots 4 to 7 carry velX, velY, accelX and accelY. Frame 2
		// therefore reads indices 20 to 23, and the marker 9999 in a slot keeps the current value
		// of that field.
		short newVelX = AnimationData.frames[animation.getSequence()][animation.getVariant()][animation.getFrameIndex() * 8 + 4];
		short newVelY = AnimationData.frames[animation.getSequence()][animation.getVariant()][animation.getFrameIndex() * 8 + 5];
		short newAccelX = AnimationData.frames[animation.getSequence()][animation.getVariant()][animation.getFrameIndex() * 8 + 6];
		short newAccelY = AnimationData.frames[animation.getSequence()][animation.getVariant()][animation.getFrameIndex() * 8 + 7];
		boolean hasVelX = false;
		boolean hasVelY = false;
		boolean hasAccelX = false;
		boolean hasAccelY = false;
		if (newVelX != 9999)
		{
			this.velX = newVelX;
			hasVelX = true;
		}
		if (newVelY != 9999)
		{
			this.velY = newVelY;
			hasVelY = true;
		}
		if (newAccelX != 9999)
		{
			this.accelX = newAccelX;
			hasAccelX = true;
		}
		if (newAccelY != 9999)
		{
			this.accelY = newAccelY;
			hasAccelY = true;
		}
		// Flag 4 mirrors the horizontal terms; each field is negated only when this frame's slot
		// set it.
		if (hasFlag(4))
		{
			if (hasVelX)
			{
				this.velX = -this.velX;
			}
			if (hasAccelX)
			{
				this.accelX = -this.accelX;
			}
		}
		// Flag 2 mirrors the vertical terms the same way.
		if (hasFlag(2))
		{
			if (hasVelY)
			{
				this.velY = -this.velY;
			}
			if (hasAccelY)
			{
				this.accelY = -this.accelY;
			}
		}
	}

	/**
	 * 将世界坐标转换为指定摄像机下的屏幕坐标。
	 * @param cameraIndex 摄像机索引。
	 * @return 屏幕 X 坐标。
	 */
	public final int screenX(int cameraIndex)
	{
		// Pixel position minus camera origin plus the camera's screen offset: xPos 25600 is pixel
		// 100, and with the camera at 40 and screen offset 0 it draws at 60.
		return (xPos >> 8) - CameraController.getCameraX(cameraIndex) + CameraController.screenX[cameraIndex];
	}

	/**
	 * 将世界坐标转换为指定摄像机下的屏幕坐标。
	 * @param cameraIndex 摄像机索引。
	 * @return 屏幕 Y 坐标。
	 */
	public final int screenY(int cameraIndex)
	{
		return (yPos >> 8) - CameraController.getCameraY(cameraIndex) + CameraController.screenY[cameraIndex];
	}

	/**
	 * 获取对象的初始 X 坐标。
	 * @return 初始 X 坐标。
	 */
	public final int getStartX()
	{
		return startX;
	}

	/**
	 * 判断对象是否完全离开屏幕。
	 * @param cameraIndex 摄像机索引。
	 * @return 若完全离开屏幕则返回 true，否则返回 false。
	 */
	public final boolean isOffScreen(int cameraIndex)
	{
		int sx = screenX(cameraIndex);
		int sy = screenY(cameraIndex);
		// Only the anchor point is tested, not the sprite's size, so an object whose anchor is
		// just off-screen counts as off even when part of it shows; exactly width or height still
		// counts as on screen.
		if (sx < 0 || sx > Screen.width || sy < 0 || sy > Screen.height)
		{
			return true;
		}
		return false;
	}

	/**
	 * 同步动画播放器的屏幕位置和翻转标志。
	 * @param cameraIndex 摄像机索引。
	 */
	public final void syncAnimation(int cameraIndex)
	{
		// Flag 4 maps to horizontal flip and flag 2 to vertical flip, matching how
		// loadFrameOffsets mirrors motion.
		animation.setFlipX((flags & 4) != 0);
		animation.setFlipY((flags & 2) != 0);
		animation.setOffset((xPos >> 8) - CameraController.getCameraX(cameraIndex) + CameraController.screenX[cameraIndex], 
				(yPos >> 8) - CameraController.getCameraY(cameraIndex) + CameraController.screenY[cameraIndex]);
	}

	/**
	 * 同步位置后推进或绘制当前动画。
	 * @param cameraIndex 摄像机索引。
	 * @param update 是否推进动画帧。
	 */
	private void animate(int cameraIndex, boolean update)
	{
		// Flag 1 or animIndex 0 skips syncing, advancing, drawing and motion reloads together.
		if ((flags & 1) != 0 || animIndex == 0)
		{
			return;
		}
		syncAnimation(cameraIndex);
		if (update)
		{
			animation.update();
		}
		else if (!animation.ended)
		{
			animation.drawFrame();
		}
		// Motion values reload only on non-zero frames during the first pass; frame 0 motion is
		// applied by the constructor and setVariant, and after one full loop the frames stop
		// changing velocity.
		if (animation.getFrameIndex() != 0)
		{
			if (!isLoopCountAtLeast(1))
			{
				loadFrameOffsets();
			}
		}
	}

	/**
	 * 更新对象动画状态。
	 * @param cameraIndex 摄像机索引。
	 * @param update 是否推进动画帧。
	 */
	public void update(int cameraIndex, boolean update)
	{
		// While delayFrames counts down, the object is drawn without advancing, and step() also
		// refuses to move it; the frame advances once, on the call that brings the count to 0.
		if (delayFrames > 0)
		{
			animate(cameraIndex, false);
			--delayFrames;
			if (delayFrames == 0)
			{
				animation.advanceFrame();
			}
		}
		else
		{
			animate(cameraIndex, update);
		}
	}

	/**
	 * 执行对象的每帧逻辑更新。
	 */
	public void tick()
	{
		// Uses camera 0 and always advances the animation.
		animate(0, true);
	}

	/**
	 * 设置动画播放器的当前变体索引。
	 * @param variant 目标变体索引。
	 */
	public final void setVariant(int variant)
	{
		// Unlike setAnimationVariant, this reloads the new variant's motion so velocity matches
		// the first displayed frame.
		animation.setVariant(variant);
		loadFrameOffsets();
	}

	/**
	 * 设置动画播放器的当前变体索引。
	 * @param variant 目标变体索引。
	 */
	public final void setAnimationVariant(int variant)
	{
		animation.setVariant(variant);
	}

	/**
	 * 检查对象是否被阻挡。
	 * @return 若被阻挡则返回 true，否则返回 false。
	 */
	public final boolean checkBlocked()
	{
		// Only variant 0 decrements the timer, so blocked is refreshed from flag 4 on each call in
		// that variant and kept unchanged in all others.
		if (animation.getVariant() == 0)
		{
			idleTimer--;
		}
		else
		{
			idleTimer = 0;
		}
		if (idleTimer < 0)
		{
			blocked = hasFlag(4);
			idleTimer = 0;
		}
		return blocked;
	}

	/**
	 * 判断动画的播放次数是否至少为指定次数。
	 * @param minLoops 最少播放次数。
	 * @return 若播放次数大于等于 minLoops 则返回 true，否则返回 false。
	 */
	public final boolean isLoopCountAtLeast(int minLoops)
	{
		// loopCount is read straight from the player; isLoopCountAtLeast(1) is what gates motion
		// reloads in animate.
		if (animation.loopCount >= minLoops)
		{
			return true;
		}
		return false;
	}

	/**
	 * 判断动画的播放次数是否为指定次数。
	 * @param loops 目标播放次数。
	 * @return 若播放次数等于目标次数则返回 true，否则返回 false。
	 */
	public final boolean isLoopCount(int loops)
	{
		if (animation.loopCount == loops)
		{
			return true;
		}
		return false;
	}

	/**
	 * 获取动画的播放次数。
	 * @return 动画的播放次数。
	 */
	public final int getLoopCount()
	{
		return animation.loopCount;
	}

	/**
	 * 设置 X 轴速度，并根据朝向标志自动适应翻转。
	 * @param speed X 轴速度。
	 */
	public final void setVelX(int speed)
	{
		// The sign follows facing: with facingRight true and flag 4 clear the speed stays
		// positive, and with flag 4 set, 512 becomes -512.
		if (MathUtil.isXor(facingRight, hasFlag(4)))
		{
			velX = speed;
		}
		else
		{
			velX = -speed;
		}
	}

	/**
	 * 设置 X 轴加速度，并根据朝向标志自动适应翻转。
	 * @param acceleration X 轴加速度。
	 */
	public final void setAccelX(int acceleration)
	{
		if (MathUtil.isXor(facingRight, hasFlag(4)))
		{
			accelX = acceleration;
		}
		else
		{
			accelX = -acceleration;
		}
	}

	/**
	 * 返回当前对象的位置描述字符串，用于调试。
	 * @return 位置描述字符串。
	 */
	public final String positionString()
	{
		return "(" + screenX(0) + "," + screenY(0) + ")";
	}

	/**
	 * 使当前对象朝向指定对象。
	 * @param target 目标对象。
	 */
	public final void faceToward(GameObject target)
	{
		if (target == this)
		{
			return;
		}
		int targetX = target.xPos;
		// Sets flag 4 so that facingRight xor flag 4 points at the target. On equal x the flag is
		// cleared, which faces right when facingRight is true and left otherwise.
		if (facingRight)
		{
			if (targetX >= this.xPos)
			{
				clearFlag(4);
			}
			else
			{
				setFlag(4);
			}
		}
		else if (targetX > this.xPos)
		{
			setFlag(4);
		}
		else
		{
			clearFlag(4);
		}
	}

	/**
	 * 判断当前对象是否朝向指定对象。
	 * @param target 目标对象。
	 * @return 若朝向目标返回 true，否则返回 false。
	 */
	public final boolean isFacing(GameObject target)
	{
		// As in setVelX, the object faces right when facingRight and flag 4 differ.
		if (target.xPos >= this.xPos)
		{
			// A target at the same x counts as lying to the right.
			if (MathUtil.isXor(facingRight, hasFlag(4)))
			{
				return true;
			}
		}
		else if (!MathUtil.isXor(facingRight, hasFlag(4)))
		{
			return true;
		}
		return false;
	}

	/**
	 * 切换当前对象的朝向（水平翻转）。
	 */
	public final void toggleFacing()
	{
		if (hasFlag(4))
		{
			clearFlag(4);
		}
		else
		{
			setFlag(4);
		}
	}

	/**
	 * 设置状态标志位。
	 * @param flag 状态标志。
	 */
	public final void setFlag(int flag)
	{
		// For the current panel, any change touching bit 4 resets idleTimer, so the next
		// checkBlocked call in variant 0 refreshes blocked.
		if (this == GameCore.currentPanel)
		{
			if ((flag & 4) != 0)
			{
				idleTimer = 0;
			}
		}
		// Bit 16 places the uid in the first free slot. A repeated call adds a second entry, and
		// when all ten slots are taken the flag is still set but nothing is registered.
		if ((flag & 16) != 0)
		{
			for (int i = 0; i < activeObjectIds.length; ++i)
			{
				if (activeObjectIds[i] == -1)
				{
					activeObjectIds[i] = uid;
					break;
				}
			}
		}
		flags |= flag;
	}

	/**
	 * 清除状态标志位。
	 * @param flag 状态标志。
	 */
	public final void clearFlag(int flag)
	{
		// Clearing bit 16 leaves activeObjectIds unchanged, so the object keeps acting as a solid
		// body.
		if (this == GameCore.currentPanel)
		{
			if ((flag & 4) != 0)
			{
				idleTimer = 0;
			}
		}
		flags &= ~flag;
		flags = (short) (flags & 65535);
	}

	/**
	 * 检查是否包含指定状态标志位。
	 * @param flag 状态标志。
	 * @return 若包含返回 true，否则返回 false。
	 */
	public final boolean hasFlag(int flag)
	{
		if ((flags & flag) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * 获取指定动画帧的碰撞框，并加上当前位置偏移。
	 * @param frameOffset 帧偏移。
	 * @param out 输出碰撞框数组。
	 * @return 碰撞框坐标数组。
	 */
	public final short[] getBounds(int frameOffset, short[] out)
	{
		// A box whose out[0] is 9999 means no box and is returned unshifted. Otherwise the
		// frame-relative box moves to world pixels: a box of -8 to 8 at xPos 25600 becomes 92 to
		// 108.
		animation.getHitBox(frameOffset, out);
		if (out[0] != 9999)
		{
			out[0] += xPos >> 8;
			out[1] += yPos >> 8;
			out[2] += xPos >> 8;
			out[3] += yPos >> 8;
		}
		return out;
	}

	/**
	 * 按等级计算公式，更新属性值。
	 * @param level 等级。
	 * @param behaviourMode 行为模式。
	 * @param formulaRow 公式行。
	 */
	protected final void applyLevelStats(int level, short behaviourMode, short formulaRow)
	{
		// values[8] holds the level used as the input of every formula; formula
		// results are 8.8 fixed, so >> 8 keeps the integer part, truncated to short.
		values[8] = level;
		this.behaviourMode = behaviourMode;
		this.formulaRow = formulaRow;
		// attr0 = 3, for example, evaluates column 5 of the object's formula row at the current
		// level.
		if (attr0 != -1)
		{
			values[0] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr0 + 2], values[8]) >> 8);
		}
		if (attr1 != -1)
		{
			values[1] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr1 + 2], values[8]) >> 8);
		}
		if (attr2 != -1)
		{
			values[2] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr2 + 2], values[8]) >> 8);
		}
		if (attr3 != -1)
		{
			values[3] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr3 + 2], values[8]) >> 8);
		}
		if (attr4 != -1)
		{
			values[4] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr4 + 2], values[8]) >> 8);
		}
		if (attr5 != -1)
		{
			values[5] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr5 + 2], values[8]) >> 8);
		}
		if (attr6 != -1)
		{
			values[6] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr6 + 2], values[8]) >> 8);
		}
		if (attr7 != -1)
		{
			values[7] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr7 + 2], values[8]) >> 8);
		}
		if (attr8 != -1)
		{
			// From attr8 onward the target slots skip index 8, because that slot holds the
			// level.
			values[9] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr8 + 2], values[8]) >> 8);
		}
		if (attr9 != -1)
		{
			values[10] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr9 + 2], values[8]) >> 8);
		}
		if (attr10 != -1)
		{
			values[11] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr10 + 2], values[8]) >> 8);
		}
		if (attr11 != -1)
		{
			values[12] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr11 + 2], values[8]) >> 8);
		}
		if (attr12 != -1)
		{
			values[13] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][attr12 + 2], values[8]) >> 8);
		}
	}

	/**
	 * 升到下一等级并重新计算属性值。
	 */
	protected final void advanceLevel()
	{
		++values[8];
		// values[9] drops by the old values[10] before values[10] is recomputed for the new level.
		// This reads attr9 with no -1 guard.
		values[9] -= values[10];
		values[10] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[formulaRow][attr9 + 2], values[8]) >> 8);
		// This recomputes every present stat, so the adjusted values[9] and the new values[10] are
		// overwritten again whenever attr8 or attr9 is not -1.
		applyLevelStats(values[8], behaviourMode, formulaRow);
	}

	/**
	 * 获取类型配置表中的指定值。
	 * @param index 值索引。
	 * @return 配置值，若索引无效则返回 -1。
	 */
	public final short getTypeValue(int index)
	{
		// Returns -1 when typeIndex is negative or index runs past the end of the type's row.
		if (typeIndex >= 0 && index < GameCore.stageTypeValues[typeIndex].length)
		{
			return GameCore.stageTypeValues[typeIndex][index];
		}
		return -1;
	}

	/**
	 * 获取对象的属性值。
	 * @param index 值索引。
	 * @return 属性值。
	 */
	public final int getValue(int index)
	{
		return values[index];
	}

	/**
	 * 根据百分比设置属性值。
	 * @param percent 百分比值。
	 */
	public final void setValueFromPercent(int percent)
	{
		// Divides before multiplying, so the integer part is lost first: values[1] 250 at 50
		// percent gives 2 * 50 = 100, not 125.
		values[0] = (values[1] / 100) * percent;
	}

	/**
	 * 将物品的属性加成加到对应的属性值上。
	 * @param item 装备物品。
	 */
	public void applyItemBonuses(BagItem item)
	{
		// Item stat numbers do not follow slot order, and only stats with an attr column other
		// than -1 receive a bonus.
		if (attr0 != -1)
		{
			values[0] += item.getStat(6);
		}
		if (attr1 != -1)
		{
			values[1] += item.getStat(8);
		}
		if (attr2 != -1)
		{
			values[2] += item.getStat(7);
		}
		if (attr3 != -1)
		{
			values[3] += item.getStat(9);
		}
		if (attr4 != -1)
		{
			values[4] += item.getStat(10);
		}
		if (attr5 != -1)
		{
			values[5] += item.getStat(12);
		}
		if (attr6 != -1)
		{
			values[6] += item.getStat(11);
		}
		if (attr7 != -1)
		{
			values[7] += item.getStat(13);
		}
		// values[9] takes the bonus for attr8, keeping the level in slot 8 untouched; attr9 to
		// attr11 get no item bonus.
		if (attr8 != -1)
		{
			values[9] += item.getStat(15);
		}
		if (attr12 != -1)
		{
			values[13] += item.getStat(14);
		}
	}

	/**
	 * 检查并触发对象相关脚本事件。
	 */
	public void checkEvents()
	{
		// typeIndex 0 and indices outside stageEventIds never start events.
		if (typeIndex > 0 && typeIndex < GameCore.stageEventIds.length && GameCore.stageEventIds[typeIndex].length > 0)
		{
			for (int i = 0; i < GameCore.stageEventIds[typeIndex].length; ++i)
			{
				// Each event that starts requests state 31 and clears stateJustChanged, so a later
				// start in the same loop repeats the request.
				if (EventPlayer.startEvent(typeIndex, GameCore.stageEventIds[typeIndex][i]))
				{
					GameCore.requestState(31);
					GameCore.stateJustChanged = false;
				}
			}
		}
		// Runs on every call, even when no events were checked, so hitTimer counts down once per
		// checkEvents call.
		updateHitTimer();
	}

	/**
	 * 更新受击计时器，根据受击状态调整动画播放速度。
	 */
	private void updateHitTimer()
	{
		// While the timer runs, the animation plays at half rate; at 0 normal speed returns.
		if (hitTimer > 0)
		{
			--hitTimer;
			animation.halfRate = true;
		}
		else
		{
			animation.halfRate = false;
		}
	}

	/**
	 * 启动受击计时器。
	 * @param duration 持续帧数。
	 */
	protected final void startHitTimer(int duration)
	{
		// The duration is doubled, so a value of 10 keeps the half-rate effect for 20 checkEvents
		// calls.
		hitTimer = (short)(duration * 2);
	}

	/**
	 * 通知世界对象即将移除。
	 * @param fromEvent 是否来自事件触发。
	 */
	public void notifyWorld(boolean fromEvent)
	{
		// fromEvent is not used here; the object is removed from GameCore by uid.
		GameCore.removeObject(uid);
	}

	/**
	 * 设置状态并记录前一状态。
	 * @param newState 新状态。
	 */
	public final void setState(short newState)
	{
		// Setting the same state twice leaves prevState equal to state.
		this.prevState = this.state;
		this.state = newState;
	}

	/**
	 * 获取当前状态。
	 * @return 当前状态。
	 */
	public final short getState()
	{
		return state;
	}

	/**
	 * 计算与目标对象的水平距离。
	 * @param target 目标对象，传入 null 表示与玩家距离。
	 * @return 水平距离绝对值。
	 */
	public final int distanceTo(GameObject target)
	{
		if (target == null)
		{
			// A null target measures against LoadingScene.currentPanel; the result is in
			// fixed-point units.
			return MathUtil.abs(xPos - LoadingScene.currentPanel.xPos);
		}
		return MathUtil.abs(xPos - target.xPos);
	}

	/**
	 * 根据当前速度和加速度移动对象。
	 */
	public final void move()
	{
		// Position advances by the old velocity before acceleration applies: with velX 256 and
		// accelX 64, x gains 256 and velX becomes 320.
		xPos += velX;
		yPos += velY;
		velX += accelX;
		velY += accelY;
	}

	/**
	 * 停止对象的所有运动（速度和加速度归零）。
	 */
	public final void stop()
	{
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
	}

	/**
	 * 执行一步物理模拟，根据当前移动状态处理碰撞和运动。
	 */
	public final void step()
	{
		// A frozen world or pending delay frames skip the whole step, including acceleration.
		if (frozen || delayFrames != 0)
		{
			return;
		}
		getBounds(0, bounds);
		// The displacement for this step uses the velocity from before acceleration, the same
		// order as move().
		moveDx = velX;
		moveDy = velY;
		sideObjectId = -1;
		velX += accelX;
		velY += accelY;
		// Cleared each step so callers see only this step's contacts.
		collisionFlags = 0;
		int visitedStates = 0;
		// visitedStates marks each state as it is tried, so the loop ends as soon as a state
		// repeats. Only state 2 can switch, to state 1, and state 1 falls straight through.
		while ((visitedStates & (1 << moveState)) == 0)
		{
			visitedStates |= 1 << moveState;
			switch (moveState)
			{
			// Leaves state 2 when rising, when moveFlags bit 1 is set and the probe reports 1, or
			// when the probe finds nothing underneath.
			case 2:
				if (velY < 0)
				{
					moveState = 1;
					break;
				}
				if ((moveFlags & 1) != 0 && getCollisionResult() == 1)
				{
					moveState = 1;
					break;
				}
				if (getCollisionResult() == 0)
				{
					moveState = 1;
					break;
				}
				break;
			}
			if ((visitedStates & (1 << moveState)) == 0)
			{
			}
		}
		switch (moveState)
		{
		case 2:
		{
			moveHorizontal();
			return;
		}
		case 1:
		{
			moveStepwise();
			return;
		}
		}
	}

	/**
	 * 根据瓦片编码解析 Y 坐标碰撞位置。
	 * @param tileCode 瓦片编码。
	 * @param localX 瓦片内局部 X 坐标（0–15）。
	 * @param relation 碰撞标记值，为 2 时不转换瓦片类型。
	 * @return 解析后的局部 Y 坐标。
	 */
	private int resolveTileY(int tileCode, int localX, int relation)
	{
		// The low three bits give the tile shape, bit 8 mirrors it horizontally and bit 16 marks
		// it upside down; flipped shapes resolve to offset 0.
		int tileType = tileCode & 7;
		if ((tileType == 2 || tileType == 0 || tileType == 1) && (tileCode & 16) != 0)
		{
			return 0;
		}
		// Relation 2 means the start point was inside solid ground, and then flipped one-way tiles
		// still fall through to the shape calculation.
		if (relation != 2 && (tileType == 5 || tileType == 3 || tileType == 4) && (tileCode & 16) != 0)
		{
			return 0;
		}
		if (tileCode == 31)
		{
			return 16;
		}
		int result;
		// Unless the start point was solid, one-way types 3, 4 and 5 are read as the solid slopes
		// 0, 1 and 2 with the same mirror bits, or as code 31 when moveFlags bit 2 is set, which
		// then gives offset 0.
		if (relation != 2)
		{
			if ((moveFlags & 2) != 0)
			{
				tileCode = 31;
			}
			else
			{
				switch (tileCode & 7)
				{
				case 3:
					tileCode = tileCode & 24 | 0;
					break;
				case 4:
					tileCode = tileCode & 24 | 1;
					break;
				case 5:
					tileCode = tileCode & 24 | 2;
					break;
				default:
					break;
				}
			}
		}
		switch (tileCode & 7)
		{
		case 0:
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			// Type 0 is a shallow slope rising over the tile's top half: local x 10 gives 5, and
			// mirrored it becomes 15 - 10 = 5 and gives 2.
			result = localX >> 1;
			break;
		case 1:
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			// Type 1 continues type 0 into the lower half: local x 10 gives (10 + 16) >> 1 = 13.
			result = localX + 16 >> 1;
			break;
		case 2:
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			// Type 2 is a 45-degree slope whose offset equals local x, from 0 to 15.
			result = localX;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * 根据瓦片编码和局部坐标计算碰撞标记值。
	 * @param tileCode 瓦片编码。
	 * @param localX 瓦片内局部 X 坐标。
	 * @param localY 瓦片内局部 Y 坐标。
	 * @param dropThrough 为 true 时类型 3、4、5 的瓦片按编码 31 处理。
	 * @return 碰撞标记值。
	 */
	private static int tileCollisionCode(int tileCode, int localX, int localY, boolean dropThrough)
	{
		// Returns 0 for empty space, 1 for a thin surface that is hit only on its line and 2 for
		// solid material.
		if (tileCode == 31)
		{
			return 0;
		}
		// With dropThrough set, types 3 to 5 become 31 and so report no collision.
		if (dropThrough && ((tileCode & 7) == 5 || (tileCode & 7) == 3 || (tileCode & 7) == 4))
		{
			tileCode = 31;
		}
		// A flipped one-way tile is thin only on its top row.
		if (((tileCode & 7) == 5 || (tileCode & 7) == 3 || (tileCode & 7) == 4) && (tileCode & 16) != 0)
		{
			if (localY == 0)
			{
				return 1;
			}
			return 0;
		}
		switch (tileCode & 7)
		{
		case 0:
		{
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			if ((tileCode & 16) != 0)
			{
				localY = 15 - localY;
			}
			if (localY * 2 + 1 >= localX)
			{
				return 2;
			}
			return 0;
		}
		case 1:
		{
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			if ((tileCode & 16) != 0)
			{
				localY = 15 - localY;
			}
			// Type 1 needs x + 16, so at x 0 rows 8 and below are solid.
			if (localY * 2 + 1 >= localX + 16)
			{
				return 2;
			}
			return 0;
		}
		case 2:
		{
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			if ((tileCode & 16) != 0)
			{
				localY = 15 - localY;
			}
			if (localY >= localX)
			{
				return 2;
			}
			return 0;
		}
		case 3:
		{
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			// Types 3 to 5 report only the one-pixel line of the matching slope, so an object
			// registers them only when its edge sits exactly on it.
			if (localY * 2 + 1 == localX || localY * 2 == localX)
			{
				return 1;
			}
			return 0;
		}
		case 4:
		{
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			if (localY * 2 + 1 == localX + 16 || localY * 2 == localX + 16)
			{
				return 1;
			}
			return 0;
		}
		case 5:
		{
			if ((tileCode & 8) != 0)
			{
				localX = 15 - localX;
			}
			if (localY == localX)
			{
				return 1;
			}
			return 0;
		}
		// Type 6 is solid everywhere in the tile.
		case 6:
		{
			return 2;
		}
		// A code rewritten to 31 above arrives here as type 7, so it still reports 1 on the tile's
		// top row.
		case 7:
		{
			if (localY == 0)
			{
				return 1;
			}
			return 0;
		}
		default:
			return 0;
		}
	}

	/**
	 * 在目标瓦片上解析对象的 Y 坐标。
	 * @param fromX 起始 X 坐标。
	 * @param fromY 起始 Y 坐标。
	 * @param toX 目标 X 坐标。
	 * @param allowSnap 是否允许捕捉。
	 * @param obeyFlags 是否遵循移动标志。
	 * @return 解析后的 Y 坐标。
	 */
	private int resolveYOnTile(int fromX, int fromY, int toX, boolean allowSnap, boolean obeyFlags)
	{
		// Returns the y, in pixels, of the surface at toX, starting from fromY on the same or a
		// neighbouring tile row.
		if (fromX == toX)
		{
			return fromY;
		}
		int newY = fromY;
		int result = 0;
		// The tile test at the start point is passed to resolveTileY as the relation, so a start
		// inside solid ground keeps one-way tiles as they are.
		int curTile = tileCollisionAt(fromX, newY, obeyFlags);
		int upperTile;
		// The assignments inside this condition run only if the earlier tests fail. Only when y
		// sits in the top 2 pixels of its row, the tile above is slope 1 or 2 (or 4 or 5 when
		// obeyFlags is false), and that tile's offset exceeds 14, does the surface move up into
		// the row above.
		if (newY % 16 >= 2 || ((upperTile = TileMap.getTile(toX / 16, newY / 16 - 1)) & 7) != 2 && (upperTile & 7) != 1 && (obeyFlags || (upperTile & 7) != 5 && (upperTile & 7) != 4) || (result = resolveTileY(upperTile, toX % 16, curTile)) <= 14)
		{
			int lowerTile;
			// On the last pixel of a row above code 31 the height stays unchanged.
			if (newY % 16 <= 14 || (lowerTile = TileMap.getTile(toX / 16, newY / 16 + 1)) != 31)
			{
				int curTileCode = TileMap.getTile(toX / 16, newY / 16);
				result = resolveTileY(curTileCode, toX % 16, curTile);
				newY = newY - newY % 16 + result;
				// The surface is the row top plus the tile offset; from fromY 37 an offset of 6
				// gives 38 and is accepted, but an offset of 9 gives 41, a jump of 4, so fromY 37
				// is returned unless allowSnap is set.
				if (!allowSnap && (newY - fromY >= 2 || fromY - newY >= 2))
				{
					return fromY;
				}
				return newY;
			}
			return fromY;
		}
		// Climbs into the row above: for example y 33 with an offset of 15 becomes 32 - 16 + 15 =
		// 31.
		newY = newY - 16 + result;
		return newY;
	}

	/**
	 * 逐步移动对象，检测水平和垂直碰撞。
	 */
	private void moveStepwise()
	{
		// Speeds become whole pixels by arithmetic shift, which rounds down: velX 300 gives 1, 255
		// gives 0, and -100 gives -1.
		int dx = moveDx >> 8;
		int dy = moveDy >> 8;
		int signX = dx < 0 ? -1 : 1;
		int signY = dy < 0 ? -1 : 1;
		// An axis with no motion gets length 1 and sign 0, so the step product is not zero and
		// that axis still takes steps of 0 pixels.
		if ((dx *= signX) == 0)
		{
			dx = 1;
			signX = 0;
		}
		if ((dy *= signY) == 0)
		{
			dy = 1;
			signY = 0;
		}
		// 按两轴步数比例交替推进水平和垂直方向
		int stepCount = 0;
		int verticalProgress = 0;
		int horizontalBlocked = 0;
		// Both counters run to dx * dy, and the smaller one moves next. For dx 3 and dy 1 the
		// order is right, right, down, right, which spreads the vertical pixel along the path.
		while (stepCount < dx * dy)
		{
			if (stepCount + dy < verticalProgress + dx)
			{
				stepCount += dy;
				// Once blocked, horizontal steps stop moving x for the rest of the call but still
				// use up their share of the budget.
				if (horizontalBlocked != 0 || collidesHorizontally(signX))
				{
					collisionFlags |= signX > 0 ? 4 : 8;
					horizontalBlocked = 1;
					if (moveState == 1)
					{
					}
					// A blocked horizontal step skips the landing check below.
					continue;
				}
				xPos += signX * 256;
			}
			else
			{
				verticalProgress += dx;
				// Rising into a ceiling cancels vertical speed and ends the move at once.
				if (signY < 0 && hitsHead())
				{
					velY = 0;
					return;
				}
				yPos += signY * 256;
			}
			// After every pixel while not rising, ground contact switches to state 2 and marks the
			// landing, unless lockStep is set.
			if (signY >= 0 && getCollisionResult() != 0 && !lockStep)
			{
				moveState = 2;
				collisionFlags |= 17;
				break;
			}
		}
	}

	/**
	 * 水平移动对象，在接地时可沿地面移动。
	 */
	private void moveHorizontal()
	{
		// The landing bits are set from the ground probe before any movement, including when
		// moveDx is 0.
		int collision = getCollisionResult();
		if (collision == 2)
		{
			collisionFlags |= 17;
		}
		else if (collision == 1)
		{
			collisionFlags |= 145;
		}
		if (moveDx == 0)
		{
			return;
		}
		int startX = xPos >> 8;
		int startY = yPos >> 8;
		// This equals moveDx >> 8 pixels, so the sub-pixel part of the speed is dropped each step:
		// velX 384 moves 1 pixel.
		int targetX = startX + (moveDx * 256 >> 16);
		int curX = startX;
		int curY = startY;
		int dir = curX < targetX ? 1 : -1;
		// Walks one pixel at a time until the target column is reached or a wall or ceiling stops
		// it.
		while (curX != targetX)
		{
			if (collidesHorizontally(dir))
			{
				collisionFlags |= dir > 0 ? 4 : 8;
				return;
			}
			curX += dir;
			// Keeps the object on the ground surface; a change of 2 or more pixels per column is
			// refused, so the y stays put at ledges and steep steps.
			int newY = resolveYOnTile(curX - dir, curY, curX, false, (moveFlags & 2) != 0);
			// The head test still uses the position from before this pixel's move.
			if (hitsHead())
			{
				collisionFlags |= 32;
				return;
			}
			// Only whole pixels are added, so the sub-pixel parts of xPos and yPos are kept.
			xPos += dir * 256;
			yPos += (newY - curY) * 256;
			curY = newY;
		}
		while (curX != targetX)
		{
			if (collidesHorizontally(dir))
			{
				collisionFlags |= dir > 0 ? 4 : 8;
			}
			curX += dir;
			xPos += dir;
			if (hitsHead())
			{
				collisionFlags |= 32;
				return;
			}
		}
	}

	/**
	 * 检查是否可以移动到目标瓦片位置。
	 * @param tileX 瓦片 X 坐标。
	 * @param tileY 瓦片 Y 坐标。
	 * @param dir 移动方向。
	 * @return 可以移动返回 true，否则返回 false。
	 */
	private boolean canMoveTo(int tileX, int tileY, int dir)
	{
		// Answers whether the surface leaving this tile toward dir continues smoothly into the
		// next tile.
		int curTileCode = TileMap.getTile(tileX, tileY);
		int nextTileCode = TileMap.getTile(tileX + dir, tileY) & 7;
		// A tile whose whole code is exactly 6 only connects to a neighbour of type 6, 2 or 0.
		if (curTileCode == 6 && nextTileCode != 6 && nextTileCode != 2 && nextTileCode != 0)
		{
			return false;
		}
		// The boundary pixel on the side facing dir: tile 3 toward the right gives x 63.
		int edgeX = tileX * 16 + (dir > 0 ? 15 : 0);
		int edgeY = tileY * 16 + resolveTileY(curTileCode, edgeX % 16, 1);
		int newY = resolveYOnTile(edgeX, edgeY, edgeX + dir, true, (moveFlags & 2) != 0);
		// Passes when the surface heights on both sides of the boundary differ by at most 1 pixel.
		if (newY - edgeY < 2 && edgeY - newY < 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * 设置 pushSequence，水平碰撞时与当前动画序列比较以判定推动。
	 * @param sequence 序列编号。
	 */
	public final void setPushSequence(int sequence)
	{
		pushSequence = sequence;
	}

	/**
	 * 检测是否与相邻物体或墙壁水平碰撞。
	 * @param dir 移动方向。
	 * @return 碰撞返回 true，否则返回 false。
	 */
	private boolean collidesHorizontally(int dir)
	{
		// Cleared first, so a false result always leaves no side blocker recorded.
		sideObjectId = -1;
		if (dir == 0)
		{
			return false;
		}
		getBounds(0, bounds);
		int checkX = dir < 0 ? bounds[0] : bounds[2];
		short checkTop = bounds[1];
		short checkBottom = bounds[3];
		// Scans the leading edge from just below the top to just above the bottom, so the corner
		// pixels are never tested.
		int y = checkTop + 1;
		int collisionType;
		while (y < checkBottom)
		{
			collisionType = tileCollisionCode(TileMap.getTile(checkX / 16, y / 16), checkX % 16, y % 16, (moveFlags & 2) != 0);
			if (collisionType == 2)
			{
				// Only the first solid pixel is considered. It blocks only when it lies outside
				// the object's own anchor column and the slope there does not join smoothly back
				// toward the object; a solid pixel inside the anchor column never blocks.
				if (checkX / 16 != (xPos >> 8) / 16 && !canMoveTo(checkX / 16, y / 16, -dir))
				{
					return true;
				}
				break;
			}
			++y;
		}
		// A zero-width own box skips object collisions entirely.
		if (bounds[0] == bounds[2])
		{
			return false;
		}
		for (int i = 0; i < 10; ++i)
		{
			if (activeObjectIds[i] == -1 || uid == activeObjectIds[i])
			{
				continue;
			}
			// Others with a zero-width box, or no strict vertical overlap, are ignored.
			GameCore.objectPool[activeObjectIds[i]].getBounds(0, otherBounds);
			// If pushSequence is -1, objects never block horizontally.
			if (otherBounds[0] == otherBounds[2] || otherBounds[3] <= bounds[1] || otherBounds[1] >= bounds[3] || pushSequence == -1)
			{
				continue;
			}
			// Moving left, the object is blocked when the other's right edge lies inside its box;
			// moving right, when the other's left edge does. The first match ends the search.
			if (otherBounds[2] >= bounds[0] && otherBounds[2] <= bounds[2] && dir < 0)
			{
				// pushedById is static and records the last pusher when the current sequence
				// matches pushSequence and the other object has flag 8.
				if (animation.getSequence() == pushSequence && GameCore.objectPool[activeObjectIds[i]].hasFlag(8) && !ignoreBlock)
				{
					pushedById = GameCore.objectPool[activeObjectIds[i]].uid;
				}
				sideObjectId = GameCore.objectPool[activeObjectIds[i]].uid;
				return true;
			}
			if (otherBounds[0] >= bounds[0] && otherBounds[0] <= bounds[2] && dir > 0)
			{
				if (animation.getSequence() == pushSequence && GameCore.objectPool[activeObjectIds[i]].hasFlag(8) && !ignoreBlock)
				{
					pushedById = GameCore.objectPool[activeObjectIds[i]].uid;
				}
				sideObjectId = GameCore.objectPool[activeObjectIds[i]].uid;
				return true;
			}
		}
		sideObjectId = -1;
		return false;
	}

	/**
	 * 获取当前位置的综合碰撞结果。
	 * @return 碰撞结果标记。
	 */
	private int getCollisionResult()
	{
		int collisionType;
		int upperType;
		// First the anchor point itself: a thin surface with a one-way tile of type 3 to 5
		// directly above is ignored, so the object can pass up through stacked one-way tiles.
		if ((collisionType = tileCollisionAt(xPos >> 8, yPos >> 8, (moveFlags & 2) != 0)) != 0)
		{
			if (collisionType == 1 && ((upperType = TileMap.getTile((xPos >> 8) / 16, (yPos >> 8) / 16 - 1) & 7) == 3 || upperType == 4 || upperType == 5))
			{
				return 0;
			}
			return collisionType;
		}
		getBounds(0, bounds);
		int startX = bounds[0] + 1;
		int endX = bounds[2] - 1;
		short bottomY = bounds[3];
		int localX = startX;
		// Then the bottom edge without its corners. Hits in the anchor's own column are left to
		// the test above, and a hit elsewhere counts only where the slope does not join smoothly
		// toward the object.
		while (localX <= endX)
		{
			collisionType = tileCollisionCode(TileMap.getTile(localX / 16, bottomY / 16), localX % 16, bottomY % 16, (moveFlags & 2) != 0);
			if (collisionType != 0 && localX / 16 != (xPos >> 8) / 16)
			{
				if (collisionType == 1 && ((upperType = TileMap.getTile(localX / 16, bottomY / 16 - 1) & 7) == 3 || upperType == 4 || upperType == 5))
				{
					return 0;
				}
				if (!canMoveTo(localX / 16, bottomY / 16, localX > xPos >> 8 ? -1 : 1))
				{
					return collisionType;
				}
			}
			++localX;
		}
		if (bounds[0] == bounds[2])
		{
			return 0;
		}
		int length = activeObjectIds.length;
		for (int i = 0; i < length; ++i)
		{
			if (activeObjectIds[i] == -1 || uid == activeObjectIds[i])
			{
				continue;
			}
			GameCore.objectPool[activeObjectIds[i]].getBounds(0, otherBounds);
			// A registered object whose top lies between this object's top and bottom, and which
			// overlaps it horizontally, counts as solid ground, except the object that just
			// blocked sideways.
			if (otherBounds[0] != otherBounds[2] && otherBounds[0] < bounds[2] && otherBounds[2] > bounds[0] && bounds[3] >= otherBounds[1] && bounds[1] <= otherBounds[1] && sideObjectId != activeObjectIds[i])
			{
				return 2;
			}
		}
		return 0;
	}

	/**
	 * 检测对象是否碰到头顶阻挡。
	 * @return 阻挡返回 true，否则返回 false。
	 */
	private boolean hitsHead()
	{
		// Scans the top edge without corners; only solid tile pixels (code 2) count, so thin
		// surfaces never stop upward motion.
		getBounds(0, bounds);
		int startX = bounds[0] + 1;
		int endX = bounds[2] - 1;
		short topY = bounds[1];
		int localX = startX;
		int collisionType;
		while (localX <= endX)
		{
			collisionType = tileCollisionCode(TileMap.getTile(localX / 16, topY / 16), localX % 16, topY % 16, (moveFlags & 2) != 0);
			if (collisionType == 2)
			{
				return true;
			}
			++localX;
		}
		if (bounds[0] == bounds[2])
		{
			return false;
		}
		int length = activeObjectIds.length;
		for (int i = 0; i < length; ++i)
		{
			if (activeObjectIds[i] == -1 || uid == activeObjectIds[i])
			{
				continue;
			}
			GameCore.objectPool[activeObjectIds[i]].getBounds(0, otherBounds);
			// Another object is a ceiling when its bottom lies within this box and its top is
			// above this object's top.
			if (otherBounds[0] != otherBounds[2] && otherBounds[0] < bounds[2] && otherBounds[2] > bounds[0] && bounds[1] <= otherBounds[3] && bounds[3] >= otherBounds[3] && bounds[1] > otherBounds[1])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 在指定位置检测瓦片碰撞。
	 * @param x X 世界坐标。
	 * @param y Y 世界坐标。
	 * @param dropThrough 为 true 时类型 3、4、5 的瓦片按编码 31 处理。
	 * @return 碰撞标记值。
	 */
	private static int tileCollisionAt(int x, int y, boolean dropThrough)
	{
		// Converts world pixels to a tile index and a local offset within that 16-pixel tile.
		return tileCollisionCode(TileMap.getTile(x / 16, y / 16), x % 16, y % 16, dropThrough);
	}

	/**
	 * 判断对象是否站在可通行地面上。
	 * @return 站在地面上返回 true，否则返回 false。
	 */
	protected final boolean isStandingOnSolid()
	{
		getBounds(0, bounds);
		int startX = bounds[0] + 1;
		int endX = bounds[2] - 1;
		short bottomY = bounds[3];
		for (int localX = startX; localX <= endX; ++localX)
		{
			// Only a thin surface (code 1) in the anchor's own tile column counts as standing.
			if (tileCollisionCode(TileMap.getTile(localX / 16, bottomY / 16), localX % 16, bottomY % 16, (moveFlags & 2) != 0) == 1 && localX / 16 == (xPos >> 8) / 16)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 以固定的下落速度执行一步物理模拟。
	 */
	protected final void stepFalling()
	{
		int savedVelY = velY;
		// 51200 in these units is 200 pixels downward for this one step.
		velY = 51200;
		step();
		// Restoring the saved speed also discards any change step made to velY, such as
		// acceleration or a ceiling reset.
		velY = savedVelY;
	}

	/**
	 * 判断对象是否正在移动。
	 * @return 移动中返回 true，否则返回 false。
	 */
	public final boolean isMoving()
	{
		// Any state other than 2 counts as moving.
		if (moveState != 2)
		{
			return true;
		}
		return false;
	}
}
