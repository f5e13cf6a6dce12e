/*
 * Runs the per-frame state machine, a fixed pool of game objects, step-by-step stage loading and
 * record-store save slots, all through static state that the instance reached as GameCanvas.game
 * shares. Each runFrame call dispatches on state, and requestState only queues a change that is
 * applied after the switch, so the running state always finishes its frame. Objects live in
 * objectPool slots threaded on two circular doubly linked rings in objectLinks, one of free slots
 * and one of live objects; createObject moves a slot from the free ring to the tail of the live
 * ring and removeObject moves it back. Stage entries read by loadStage are spawned or removed each
 * frame by camera visibility, and drawObjects orders live objects by layer with a heap before
 * updating them per camera.
 */
package Engine.Game;

import Engine.Game.Animation.AnimationData;
import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.BackgroundMap.TileMap;
import Engine.Game.Camera.CameraController;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.Event.EventLoader;
import Engine.Game.Event.EventPlayer;
import Engine.Game.Event.EventPlayer2;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;
import Engine.Game.Object.MovingObject;
import Engine.Game.UI.GameMap;
import Engine.J2me.GameCanvas;
import Engine.J2me.SoundManager;
import Engine.Tools.MathUtil;
import Engine.Tools.StreamReader;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Screen;

import Game.GameStrings;
import Game.LevelSelect;
import Game.LoadingScene;
import Game.Machine;
import Game.ObjectTypes;
import Game.Player2;
import Game.Shop;
import Game.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply updateLogic, initLevel and the create hooks that createObject picks by spawn
 * type; the static entry points call through the instance held in GameCanvas.game.
 */
public abstract class GameCore implements GameConstants {

	// 消息数组
	public static String[] messages = new String[] { "", "", "", "", "", "" };
	// 音乐开关
	public static boolean musicEnabled = true;
	// 音效开关
	public static boolean sfxEnabled = true;
	/**
	 * 字库
	 */
	public static String fontPath = "/font.bin";
	/**
	 * 帧计数器
	 */
	public static int frameCounter = 0;
	/**
	 * 储存文件前缀
	 */
	public static String saveFilePrefix = "DarkBreaker";
	/**
	 * At most MAX_OBJECTS - 1 objects are live at once, because createObject refuses the next one
	 * when objectCount reaches 149, which keeps freeHead naming a real free slot.
	 */
	private static final int MAX_OBJECTS = 150;
	/**
	 * Offsets into a slot's pair of link entries: slot s keeps its previous link at 2*s and its
	 * next link at 2*s+1, so slot 3 uses entries 6 and 7.
	 */
	private static final int HEAD_PREV = 0, HEAD_NEXT = 1;

	/**
	 * A slot's index is the uid of the object stored in it; removeObject nulls the slot, so a null
	 * slot is free.
	 */
	public static GameObject[] objectPool = new GameObject[MAX_OBJECTS];
	/** 每个Object在链表中的前后UID */
	public static short[] objectLinks = new short[MAX_OBJECTS * 2 + 2];
	/** 空闲链表头部 */
	protected static short freeHead;
	/** 活动链表头部 */
	private static short activeHead;
	/** 当前Object数 */
	public static short objectCount;

	/**
	 * updateStageVisibility skips this object in its main pass and updates it last; state 30
	 * copies its toString into messages[1] every frame.
	 */
	public static Player2 currentPanel = null;

	// 主角基础ID
	private static int playerIndex;
	// 对象类型与创建方式对照表
	protected static int[][] spawnTable = { { playerIndex, 1 }, { -1, 9 } };

	/**
	 * Stage id used by the map, animation and event loads; resetGame sets it to defaultStage and
	 * readSessionData restores it.
	 */
	public static int currentStage = -1;
	/**
	 * Indexed by a stage entry's type (column 0), so it must cover every type before load step 50
	 * calls sortStageGroups.
	 */
	public static int[] typeSequenceIds = null;// 对象类型对应的动画索引

	/**
	 * One row per stage entry from loadStage: 0 type id, 1 variant, 2 to 4 spawn x, y and layer in
	 * pixels, 5 to 8 the visibility rectangle as x, y, width and height, 9 flags, and 10 the uid
	 * of the live object or -1.
	 */
	public static short[][] stageData = null;
	/**
	 * Per-entry list read from the stage file, kept only for types that ObjectTypes.isBlocking
	 * accepts and null otherwise.
	 */
	public static short[][] stageTypeValues = null;
	public static short[][] stageEventIds = null;

	// 读档时记录的角色坐标
	public static int savedPlayerX = -1, savedPlayerY = -1;
	/**
	 * 游戏状态：空闲，暂停等
	 */
	public static byte state;

	/**
	 * Raised when a queued change to any state other than 31 or 36 is applied; within this class
	 * only states 31 and 36 lower it, and state 30 uses it to centre the camera and redraw the
	 * map.
	 */
	public static boolean stateJustChanged = false;// 刚刚切换完状态的标志
	/**
	 * 切换前的状态
	 */
	public static byte returnState = 0;
	public static byte lastState = -1;
	/**
	 * 状态切换请求标志
	 */
	public static boolean stateChangeRequested = false;
	/**
	 * 状态切换时的下一个状态
	 */
	private static byte pendingState = 0;
	/**
	 * 为真时地图状态下也绘制游戏对象
	 */
	boolean drawObjectsOnMap = false;
	/**
	 * 淡入淡出计时器
	 */
	protected static int fadeCounter = 0;
	/**
	 * 加载完毕标志
	 */
	private static boolean loadingDone = false;
	/**
	 * 下一帧仅清屏
	 */
	private static boolean frameSkip = false;
	/**
	 * 加载阶段
	 */
	private static int loadStep = 0;
	/**
	 * Filled by writeGlobalData or writeSessionData and stored as record 1 by saveSlot.
	 */
	public static byte[] saveBuffer = new byte[] {};
	/**
	 * 当前存档槽位（1-3）
	 */
	public static int currentSaveSlot = 0;
	/**
	 * 存档画面数据：0等级，1金币，2关卡，3游戏时长
	 */
	public static int[][] saveSlots = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	/**
	 * 默认关卡
	 */
	public static int defaultStage = 6;

	/**
	 * 更新游戏逻辑
	 */
	protected abstract void updateLogic();

	/**
	 * initLevel is called from the constructor, so a subclass override runs before that subclass's
	 * own field initializers.
	 */
	public GameCore() {
		this.initLevel();
	}

	/**
	 * spawnTable is built when the class loads, while playerIndex is still 0, so the player row
	 * holds the real id only after this call; it must run before stage objects spawn, since
	 * spawnStageObject compares animIndex with playerIndex.
	 */
	protected static void setPlayerIndex(int playerIndex) {
		GameCore.playerIndex = playerIndex;
		// The table's creation type 1 row is the player's, so it takes the new id.
		for (int i = 0; i < spawnTable.length; i++)
			if (spawnTable[i][1] == 1)
				spawnTable[i][0] = playerIndex;
	}

	/** 初始化关卡 */
	protected abstract void initLevel();

	/** 创建第1类对象 */
	protected abstract void createPlayer(int id, int typeId, int x, int y, int layer);

	/** 创建第2类对象 */
	protected abstract void createBoss(int id, int variant, int typeId, int x, int y, int layer);

	/** 创建第3类对象 */
	protected abstract void createDamageNumber(int id, int variant, int typeId, int x, int y, int layer);

	/** 创建第4类对象 */
	protected abstract void createFairyDust(int id, int variant, int typeId, int x, int y, int layer);

	/** 创建第5、6类对象 */
	protected abstract void createMonster(int id, int variant, int typeId, int x, int y, int layer);

	/** 创建第7类对象 */
	protected abstract void createMachine(int id, int variant, int typeId, int x, int y, int layer);

	/**
	 * 重置对象池
	 */
	private static void resetObjects() {
		// Every registered active id is forgotten, because all pool slots are emptied below.
		for (int i = 0; i < GameObject.activeObjectIds.length; i++)
			GameObject.activeObjectIds[i] = -1;
		CameraController.resetLimits();
		// 初始化空闲对象
		for (int i = 0; i < MAX_OBJECTS; i++) {
			objectPool[i] = null;
			// Slot 0 links back to 149 and slot 149 links forward to 0, so all 150 slots start as
			// one free ring with slot 0 at its head.
			objectLinks[i * 2 + HEAD_PREV] = (short) (i - 1 < 0 ? MAX_OBJECTS - 1 : i - 1);
			objectLinks[i * 2 + HEAD_NEXT] = (short) (i + 1 == MAX_OBJECTS ? 0 : i + 1);
		}
		freeHead = 0;
		// -1 marks an empty live ring; createObject and removeObject both test for it.
		activeHead = -1;
		objectCount = 0;
	}

	/**
	 * 相对参照对象创建对象
	 */
	public static GameObject spawnRelative(int id, int variant, GameObject ref, int offsetX, int offsetY, int layerOffset) {
		// Offsets are in pixels and shifted left by 8 into object coordinates, while the layer
		// offset is added unshifted; -1 goes in the typeId position where spawnStageObject passes
		// a stage index.
		return GameCanvas.game.createObject(id, variant, -1, (ref.xPos + (offsetX << 8)), ref.yPos + (offsetY << 8),
				(ref.layer + layerOffset));
	}

	/**
	 * 创建对象
	 */
	public static GameObject spawnObject(int id, int variant, int typeId, int x, int y, int layer) {
		// Both static helpers route through GameCanvas.game, so that instance must exist before
		// any object is spawned.
		return GameCanvas.game.createObject(id, variant, typeId, x, y, layer);
	}

	/**
	 * 创建对象
	 */
	private GameObject createObject(int id, int variant, int typeId, int x, int y, int layer) {
		// Fails once 149 objects are live, leaving at least one slot on the free ring so freeHead
		// always names a slot; the failure lands in the catch below.
		try {
			// 如果无法申请
			if (objectCount == MAX_OBJECTS - 1) {
				throw new Exception("Too many Object in Container!");
			}
			// 槽位为空时才创建对象
			if (objectPool[freeHead] == null) {
				int drawType = -1;
				// The first spawnTable row whose id matches decides the type; an id found in no
				// row keeps -1 and falls to the plain GameObject default.
				for (int i = 0; i < spawnTable.length; i++)
					if (id == spawnTable[i][0]) {
						drawType = spawnTable[i][1];
						break;
					}
				// Types 1 to 7 are handed to the subclass hooks, which must store the new object
				// in objectPool[freeHead]. The uid line after the switch reads that slot, so a hook that
				// leaves it null ends up in the catch block.
				switch (drawType) {
				case (1):
					createPlayer(id, typeId, x, y, layer);
					break;
				case (2):
					createBoss(id, variant, typeId, x, y, layer);
					break;
				case (3):
					createDamageNumber(id, variant, typeId, x, y, layer);
					break;
				case (4):
					createFairyDust(id, variant, typeId, x, y, layer);
					break;
				case (5):
				case (6):
					createMonster(id, variant, typeId, x, y, layer);
					break;
				case (7):
					createMachine(id, variant, typeId, x, y, layer);
					break;
				case (8):
					objectPool[freeHead] = new LevelSelect(id, variant, typeId, x, y, layer);
					break;
				case (9):
					objectPool[freeHead] = new MovingObject(id, variant, typeId, x, y, layer);
					break;
				default:
					objectPool[freeHead] = new GameObject(id, variant, typeId, x, y, layer);
					break;
				}
			}
			// Runs whether or not an object was just built, so an object still sitting in the free
			// slot is linked in again as it is.
			objectPool[freeHead].uid = freeHead;
			// The slot leaves the free ring by joining its two neighbours, and its successor
			// becomes the new free head.
			short prev = objectLinks[freeHead * 2 + HEAD_PREV];
			short next = objectLinks[freeHead * 2 + HEAD_NEXT];
			objectLinks[prev * 2 + HEAD_NEXT] = next;
			objectLinks[next * 2 + HEAD_PREV] = prev;
			short slot = freeHead;
			freeHead = next;
			// The first live object makes a one-node active ring that links to itself.
			if (activeHead == -1) {
				activeHead = slot;
				objectLinks[slot * 2 + HEAD_PREV] = slot;
				objectLinks[slot * 2 + HEAD_NEXT] = slot;
			} else {
				// The tail is the head's previous link, so the new slot is appended just before
				// activeHead; with live ring 4 -> 7 -> 4, adding slot 9 gives 4 -> 7 -> 9 -> 4.
				short last = objectLinks[activeHead * 2 + HEAD_PREV];
				objectLinks[last * 2 + HEAD_NEXT] = slot;
				objectLinks[slot * 2 + HEAD_PREV] = last;
				objectLinks[slot * 2 + HEAD_NEXT] = activeHead;
				objectLinks[activeHead * 2 + HEAD_PREV] = slot;
			}
			objectCount++;
			return objectPool[slot];
		} catch (Exception ex) {
			ex.printStackTrace();
			// The returned object sits in no pool slot and is linked into neither ring.
			return new GameObject();
		}
	}

	/** 移除对象 */
	public static void removeObject(int uid) {
		// A uid whose slot is already empty returns at once, so removing the same uid twice leaves
		// both rings unchanged.
		if (objectPool[uid] == null)
			return;

		// 移除直系
		for (int i = 0; i < GameObject.activeObjectIds.length; i++)
			if (GameObject.activeObjectIds[i] == uid)
				GameObject.activeObjectIds[i] = -1;

		// 移除子系
		// 如果拥有子对象，移除所有子对象
		if (objectPool[uid].spriteData != null)
			for (int i = 0; i < objectPool[uid].spriteData.length; i++)
				removeObject(objectPool[uid].spriteData[i]);

		// Clearing the slot makes createObject build a fresh object here the next time it takes
		// this slot.
		objectPool[uid] = null;
		short prev = objectLinks[uid * 2 + HEAD_PREV];
		short next = objectLinks[uid * 2 + HEAD_NEXT];
		// Removing the head moves the head to its predecessor; a node that links to itself is the
		// last live object, and removing it empties the ring.
		if (uid == activeHead)
			activeHead = prev;
		if (prev == uid && next == uid)
			activeHead = -1;
		else {
			objectLinks[prev * 2 + HEAD_NEXT] = next;
			objectLinks[next * 2 + HEAD_PREV] = prev;
		}
		// The freed slot is inserted just before freeHead, at the tail of the free ring, so
		// recently freed slots are taken last.
		short last = objectLinks[freeHead * 2 + HEAD_PREV];
		objectLinks[uid * 2 + HEAD_PREV] = last;
		objectLinks[uid * 2 + HEAD_NEXT] = freeHead;
		objectLinks[last * 2 + HEAD_NEXT] = (short) uid;
		objectLinks[freeHead * 2 + HEAD_PREV] = (short) uid;
		objectCount--;
	}

	/**
	 * 绘制对象
	 */
	private static void drawObjects(boolean update) {
		// With frameSkip set, a frame only clears the screen; otherwise it draws the map and then
		// updates every live object once per camera that can see it, highest layer first.
		try {
			if (frameSkip) {
				Screen.clearScreen();
				frameSkip = false;
				return;
			}
			if (CameraEffects.sceneReady)
				CameraEffects.update();

			// 绘制地图，并清空clip区域
			TileMap.draw();
			// 清除clip限制
			Screen.resetClip();

			// 拿到链表头部
			short nodeId = activeHead;
			// With no live objects only the map is drawn.
			if (nodeId == -1)
				return;
			// 按层级建立最大堆，下标从1开始
			int[] heap = new int[MAX_OBJECTS + 1];
			// count stays one past the last heap entry, because the heap starts at index 1.
			int count = 1;
			do {
				heap[count] = nodeId;
				int heapIndex = count;
				// The parent of heap index n is n/2. For example, index 5 is compared against
				// index 2, then against index 1.
				while (heapIndex > 1 && objectPool[heap[heapIndex]].layer > objectPool[heap[(heapIndex / 2)]].layer) {
					int temp = heap[heapIndex];
					heap[heapIndex] = heap[(heapIndex / 2)];
					heap[(heapIndex / 2)] = temp;
					heapIndex = heapIndex / 2;
				}
				count++;
			} while ((nodeId = objectLinks[nodeId * 2 + HEAD_NEXT]) != activeHead);
			if (CameraEffects.scenePaused)
				CameraEffects.update();

			int xPos = 0, yPos = 0;
			// 按层级从高到低绘制
			while (count > 1) {
				// 每个摄像机执行以下过程
				for (int c = 0; c < 4; c++) {
					// 仅处理已连接的相机
					if (CameraController.getTarget(c) != -1) {
						// Positions carry 8 fraction bits, so the shift gives pixels relative to
						// camera c; the object is handled only within 1280 pixels of that camera's
						// view on every side.
						xPos = (objectPool[heap[1]].xPos >> 8) - CameraController.getCameraX(c);
						yPos = (objectPool[heap[1]].yPos >> 8) - CameraController.getCameraY(c);
						// 仅当在摄像机附近时，才继续进行
						if (xPos > -1280 && xPos < CameraController.viewWidths[c] + 1280
								&& yPos > -1280
								&& yPos < CameraController.viewHeights[c] + 1280) {
							// The object is updated once for each camera that passes the test, so
							// an object seen by two cameras gets two update calls in one frame.
							CameraController.drawCamera(c);
							// 执行对象
							objectPool[heap[1]].update(c, update);
							// 清除clip限制
							Screen.resetClip();
						}
					}
				}
				// Pop the top: the last entry moves to the root and sifts down toward the child
				// with the larger layer until neither child is greater; for layers 9, 5, 7, 2 the
				// 9 is handled, then 2 moves to the root and swaps with 7.
				heap[1] = heap[(count - 1)];
				count--;
				for (int i = 1; i * 2 < count;) {
					int swapIndex = objectPool[heap[(i * 2)]].layer > objectPool[heap[i * 2 + 1]].layer ? i * 2
							: i * 2 + 1;
					// Equal layers stop the sift, so among objects on the same layer the order
					// follows heap position rather than ring order.
					if (objectPool[heap[i]].layer >= objectPool[heap[swapIndex]].layer) {
						break;
					}
					int temp = heap[i];
					heap[i] = heap[swapIndex];
					heap[swapIndex] = temp;
					i = swapIndex;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 创建某个索引对象 */
	public static void spawnStageObject(int index) {
		// 如果对象已经存在，不允许生成
		if (stageData[index][10] != -1)
			return;
		// Stage entries give positions in pixels, and the shift by 8 turns them into the 8.8 fixed
		// point the objects use. The stage index is passed as the typeId argument, after the variant.
		GameObject object = spawnObject(stageData[index][0], stageData[index][1], index, stageData[index][2] << 8,
				stageData[index][3] << 8, stageData[index][4] << 8);
		// 记录下来其UID
		stageData[index][10] = object.uid;
		// 拿到属性
		object.setFlag(stageData[index][9]);
		// 如果是主角
		if (object.animIndex == playerIndex) {
			// Column 10 already holds the new uid, so a second call for this index returns early;
			// an object with the player's animation index becomes the player, and camera 0 starts
			// tracking it.
			Player2.playerUid = object.uid;
			CameraController.setTarget(0, object.uid);
			// 相机立即过渡到角色
			CameraController.followWrapper(0, true);
		}
	}

	/** 获取对象的矩形范围 */
	public static void getStageRect(int index, short[] size) {
		// Writes left, top, right and bottom edges from columns 5 to 8; an entry at 16, 32 with
		// size 8 by 4 gives 16, 32, 24, 36.
		size[0] = stageData[index][5];
		size[1] = stageData[index][6];
		size[2] = (short) (size[0] + stageData[index][7]);
		size[3] = (short) (size[1] + stageData[index][8]);
	}

	/** 根据相机范围生成或移除关卡对象，并更新对象 */
	private static void updateStageVisibility(boolean execute) {
		// Pass one spawns or removes each stage entry by whether its rectangle overlaps a camera
		// view; pass two runs checkEvents on live objects and leaves currentPanel for last.
		short[] camRect = new short[4];
		short[] objRect = new short[4];
		for (int i = 0; i < stageData.length; i++) {
			boolean seen = false;
			for (int j = 0; j < 4; j++) {
				// Camera 0 is tested even with no target, while cameras 1 to 3 count only when
				// they have one.
				if (j != 0 && CameraController.getTarget(j) == -1)
					continue;
				// 拿到相机矩形
				camRect[0] = (short) CameraController.getCameraX(j);
				camRect[1] = (short) CameraController.getCameraY(j);
				camRect[2] = (short) (camRect[0] + CameraController.viewWidths[j]);
				camRect[3] = (short) (camRect[1] + CameraController.viewHeights[j]);
				// 拿到对象矩形
				objRect[0] = stageData[i][5];
				objRect[1] = stageData[i][6];
				objRect[2] = (short) (objRect[0] + stageData[i][7]);
				objRect[3] = (short) (objRect[1] + stageData[i][8]);
				if (MathUtil.rectsOverlap(camRect, objRect))
					seen = true;
			}
			// 不在任何相机内且无0x20属性，或无0x80属性时移除
			if (!seen && (stageData[i][9] & 0x20) == 0 || (stageData[i][9] & 0x80) == 0) {
				// Reached when an entry is unseen and lacks flag 0x20, or lacks 0x80, because &&
				// binds tighter than ||. An entry with only 0x80 spawns while seen and goes when
				// unseen, 0xA0 stays live everywhere, and 0x20 alone is never kept live here.
				if (stageData[i][10] != -1) {
					removeObject(stageData[i][10]);
					stageData[i][10] = -1;
				}
			} else if (stageData[i][10] == -1) {
				spawnStageObject(i);
			}
		}
		// Defaults to slot 0, and the final check compares that slot with currentPanel, so the
		// player is updated only if it was found in the ring or happens to live in slot 0.
		short playerId = 0;
		if (execute && activeHead != -1) {
			// 更新链表中所有对象（玩家除外）
			short nodeId = activeHead;
			short nextId;
			do {
				// Stops at an empty slot.
				if (objectPool[nodeId] == null) {
					break;
				}
				// The successor is read before checkEvents runs, so the walk uses the links as
				// they stood before the call.
				nextId = objectLinks[nodeId * 2 + HEAD_NEXT];
				// 玩家最后单独更新
				if (objectPool[nodeId] != currentPanel) {
					objectPool[nodeId].checkEvents();
				} else
					playerId = nodeId;
				nodeId = nextId;
			} while (nextId != activeHead);
		}
		// 无状态切换请求时更新玩家
		if (!stateChangeRequested && currentPanel != null && objectPool[playerId] == currentPanel)
			objectPool[playerId].checkEvents();
	}

	/** 查询对象UID */
	public static int getStageObjectId(int index) {
		// Returns -1 when the entry has no live object.
		return stageData[index][10];
	}

	/**
	 * 加载关卡数据
	 */
	private static void loadStage(int newStageId) {
		// Events, then EventPlayer2's data, then the stage table come from one stream, so these
		// readers must run in this order.
		DataInputStream stream;
		try {
			// 加载事件
			EventLoader.load(stream = StreamReader.openResource("/Se/l" + newStageId + ".sce"));
			EventPlayer2.load(stream);
			stageData = null;
			// 关卡数据数
			int stageLen = StreamReader.readUnsignedShort(stream);
			stageData = new short[stageLen][11];
			stageTypeValues = new short[stageLen][];
			stageEventIds = new short[stageLen][];
			for (int j = 0; j < stageLen; j++) {
				for (int k = 0; k < 9; k++) {
					// Values are cast to short, so an unsigned value above 32767 turns negative;
					// 40000 is stored as -25536.
					stageData[j][k] = (short) StreamReader.readUnsignedShort(stream);
				}
				// 属性
				stageData[j][9] = (short) StreamReader.readUnsignedByte(stream);
				// Every entry starts with no live object.
				stageData[j][10] = -1;
				// 结果长度
				short len = (short) StreamReader.readUnsignedShort(stream);
				stageTypeValues[j] = new short[len];
				for (int l = 0; l < len; l++) {
					stageTypeValues[j][l] = (short) StreamReader.readUnsignedShort(stream);
				}
				len = (short) StreamReader.readUnsignedShort(stream);
				stageEventIds[j] = new short[len];
				for (int l = 0; l < len; l++) {
					stageEventIds[j][l] = (short) StreamReader.readUnsignedShort(stream);
				}
			}
			// 对于不阻碍的，删除结果
			for (int i = 0; i < stageLen; i++) {
				// Only blocking types keep their stageTypeValues list. For all other types it is dropped
				// after loading.
				if (!ObjectTypes.isBlocking(stageData[i][0]))
					stageTypeValues[i] = null;
			}
			Runtime.getRuntime().gc();
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 请求将当前状态更改为下一个状态。
	 */
	public static void requestState(int reqState) {
		// The change takes effect after the current runFrame switch; a later request in the same
		// frame replaces pendingState, and returnState records the state that was running.
		stateChangeRequested = true;
		pendingState = (byte) reqState;
		returnState = state;
	}

	/**
	 * 执行一帧
	 */
	public final void runFrame() {
		// Counts every runFrame call; state 40 uses it to update stage objects on every third
		// frame.
		frameCounter++;
		// 切换当前状态
		switch (state) {
		// 开始界面
		case (0):
			// 重置关卡选择
			if (LevelSelect.nodeStates == null)
				LevelSelect.resetNodes();
			break;
		case (2):
			updateStageVisibility(true);
			drawObjects(true);
			// 每个摄像机移动
			for (int j = 0; j < 4; j++)
				if (CameraController.getTarget(j) != -1) {
					CameraController.follow(j, false);
				}
			if (CameraEffects.sceneVisible)
				CameraEffects.update();
			KeyState.tick();
			break;
		case (3):
			// 暂停画面
			Screen.fillRect(0xff000000, 0, 0, Screen.width, Screen.height);
			Screen.drawText("游戏暂停", -1, Screen.width / 2, Screen.height / 2, 33);
			// Any key queues a return to returnState, which holds the state that was running when
			// the pause was requested.
			if (KeyState.isAnyKeyPressed()) {
				requestState(returnState);
				if (musicEnabled)
					SoundManager.resumePlayer();
				KeyState.reset();
			}
			break;
		// 游戏中
		case (30):
			updateStageVisibility(true);
			drawObjects(true);
			if (stateJustChanged) {
				CameraController.setCenter(false);
				GameMap.updateLevel();
				GameMap.drawAll();
			}
			// currentPanel must be set while in this state, since its toString is called every
			// frame.
			messages[1] = currentPanel.toString();
			// 每个摄像机移动
			for (int j = 0; j < 4; j++)
				if (CameraController.getTarget(j) != -1) {
					CameraController.follow(j, false);
				}
			if (CameraEffects.sceneType != 0) {
				CameraEffects.updateScene();
				CameraEffects.drawSprites();
			}
			if (CameraEffects.sceneVisible)
				CameraEffects.update();
			KeyState.tick();
			break;
		case (31):
			drawObjects(true);
			if (CameraEffects.sceneType != 0) {
				CameraEffects.updateScene();
				CameraEffects.drawSprites();
			}
			if (CameraEffects.sceneVisible)
				CameraEffects.update();
			EventPlayer.update();
			// 每个摄像机移动
			for (int j = 0; j < 4; j++)
				if (CameraController.getTarget(j) != -1) {
					CameraController.follow(j, false);
				}
			KeyState.tick();
			stateJustChanged = false;
			break;
		case (32):
			// Loading advances one step per frame, so runLoadSteps reaches loadingDone at step 90
			// on the ninety-first frame.
			updateLogic();
			// 分步加载
			runLoadSteps();
			// fadeCounter is only ever reset to 0 in this class, so the switch to state 30 waits
			// until other code brings it to exactly 100.
			if (loadingDone && fadeCounter == 100) {
				requestState(30);
				CameraEffects.startFlash(0xff000000, 1);
				fadeCounter = 0;
			}
			Screen.drawText(messages[0], -1, 0, 50, 0);
			break;
		case (33):
			// loadUiImages queues state 34 itself, so this state lasts one frame.
			loadUiImages();
			break;
		case (34):
			GameMap.updateLevel();
			if (drawObjectsOnMap) {
				drawObjects(false);
				if (CameraEffects.sceneType != 0)
					CameraEffects.drawSprites();
			}
			if (CameraEffects.sceneVisible)
				CameraEffects.update();
			// pendingState keeps its value after being applied, so here it names the most recent
			// request; the map is not drawn once a move to state 32 or 38 has been requested.
			if (pendingState != 32 && pendingState != 38)
				GameMap.drawAll();
			break;
		case (35):
			GameMap.updateLevel();
			if (drawObjectsOnMap) {
				drawObjects(true);
				if (CameraEffects.sceneType != 0) {
					CameraEffects.updateScene();
					CameraEffects.drawSprites();
				}
			}
			if (CameraEffects.sceneVisible)
				CameraEffects.update();
			GameMap.drawAll();
			break;
		case (36):
			GameMap.updateLevel();
			drawObjects(true);
			if (CameraEffects.sceneVisible)
				CameraEffects.update();
			GameMap.drawAll();
			if (CameraEffects.sceneLoaded) {
				CameraEffects.update();
			}
			EventPlayer.update();
			// 每个摄像机移动
			for (int j = 0; j < 4; j++)
				if (CameraController.getTarget(j) != -1) {
					CameraController.follow(j, false);
				}
			KeyState.tick();
			stateJustChanged = false;
			break;
		case (37):
			updateStageVisibility(true);
			drawObjects(true);
			break;
		// 地图加载
		case (38):
			updateLogic();
			// At step 99 loadUiImages also queues state 34, so the state changes at the end of
			// that frame whether or not fadeCounter has reached 100.
			runGameStart();
			// 加载完毕后切换状态
			if (loadingDone && fadeCounter == 100) {
				requestState(34);
				CameraEffects.startFlash(0xff000000, 1);
				fadeCounter = 0;
			}
			break;
		case (40):
			KeyState.reset();
			// 每三帧更新一次关卡对象
			if (frameCounter % 3 == 0)
				updateStageVisibility(true);
			drawObjects(false);
			// 切换动画结束后切换地图
			if (CameraEffects.update()) {
				CameraEffects.startFlash(0xff000000, 2);
				Screen.color = 0xff000000;
				GameMap.changeLevel((short) 28, (short) 2, false, true);
				requestState(34);
			}
			break;
		}

		// 处理状态切换请求
		if (stateChangeRequested) {
			// Applying the change here means the state that requested it finishes its own frame
			// first.
			state = pendingState;
			if (pendingState != 31 && pendingState != 36) {
				stateJustChanged = true;
			}
			stateChangeRequested = false;
			switch (pendingState) {
			// Entering state 30 turns on object drawing for the map states and skips the loader
			// reset below.
			case (30):
				drawObjectsOnMap = true;
				return;
			case (32):
			// Entering either loading state restarts its step counter at 0, clears loadingDone and
			// picks a random hint from GameStrings.quotes.
			case (38):
				drawObjectsOnMap = false;
				LoadingScene.hintIndex = MathUtil.randomInRange(0, GameStrings.quotes.length - 1);
				LoadingScene.hintText = GameStrings.quotes[LoadingScene.hintIndex];
				loadingDone = false;
				loadStep = 0;
				LoadingScene.loadingAnim = null;
				AnimationPlayer.releaseUnused();
				break;
			}
		}
	}

	/**
	 * 游戏启动的分部加载
	 */
	private void runGameStart() {
		// One call per frame: work happens only at steps 10, 20, 60, 70 and 99, and the frames
		// between them only advance the counter.
		switch (loadStep) {
		case 10:
			resetObjects();
			BitmapFont.load(fontPath);
			break;
		case 20:
			AnimationData.load(null, true);
			break;
		case 60:
			CameraController.follow(0, true);
			KeyState.reset();
			break;
		case 70:
			SoundManager.loadSounds();
			break;
		case 99:
			loadUiImages();
			loadingDone = true;
			break;
		default:
			break;
		}
		loadStep++;
	}

	/**
	 * 分部加载关卡
	 */
	private void runLoadSteps() {
		// These steps run in order: the pool is reset before the map, the stage table is loaded
		// before sortStageGroups reads it, and visibility is updated after images are ready.
		switch (loadStep) {
		case 10:
			resetObjects();
			break;
		case 15:
			// fontPath is restored to the default before the font loads, whatever another caller
			// set it to.
			resetFontPath();
			BitmapFont.load(fontPath);
			break;
		case 20:
			TileMap.loadMap(currentStage);
			break;
		case 30:
			TileMap.clearAnimations();
			EventPlayer.clearTempFlags();
			loadStageAssets(currentStage);
			break;
		case 40:
			loadStage(currentStage);
			break;
		case 50:
			AnimationData.load(sortStageGroups(), false);
			break;
		case 60:
			AnimationPlayer.preloadImages();
			break;
		case 70:
			// Called with false, so stage objects are spawned for the starting camera position but
			// none is updated yet.
			updateStageVisibility(false);
			CameraController.follow(0, true);
			KeyState.reset();
			break;
		case 80:
			SoundManager.loadSounds();
			break;
		case 90:
			loadingDone = true;
			break;
		}
		loadStep++;
	}

	/** 按关卡设置动画列表 */
	private static void loadStageAssets(int stageId) {
		// The exclusion list is rebuilt on every stage load: four ids for all stages, then extra
		// ids for stages 6, 7 and 17.
		AnimationPlayer.clearExcluded();
		AnimationPlayer.addExcluded(22);
		AnimationPlayer.addExcluded(93);
		AnimationPlayer.addExcluded(140);
		AnimationPlayer.addExcluded(44);
		switch (stageId) {
		case 6:
			AnimationPlayer.addExcluded(73);
			AnimationPlayer.addExcluded(57);
			AnimationPlayer.addExcluded(110);
			AnimationPlayer.addExcluded(111);
			break;
		case 7:
			AnimationPlayer.addExcluded(73);
			AnimationPlayer.addExcluded(22);
			AnimationPlayer.addExcluded(21);
			AnimationPlayer.addExcluded(20);
			AnimationPlayer.addExcluded(57);
			AnimationPlayer.addExcluded(26);
			AnimationPlayer.addExcluded(16);
			AnimationPlayer.addExcluded(110);
			AnimationPlayer.addExcluded(111);
			break;
		case 17:
			AnimationPlayer.addExcluded(73);
			break;
		}
	}

	private static void resetFontPath() {
		fontPath = "/font.bin";
	}

	/** 收集关卡所需的动画组，排序并去重 */
	private static int[] sortStageGroups() {
		// Each stage entry's type is mapped through typeSequenceIds to an animation group id, so every
		// type must be a valid index into typeSequenceIds.
		int[] animIds = new int[stageData.length];
		// Maps each entry to its group, sorts, replaces every copy of a repeated id except the
		// last with 300 and sorts again so the 300s move to the end; groups 4, 2, 4, 1 sort to 1,
		// 2, 4, 4, become 1, 2, 300, 4 and end as 1, 2, 4, 300, keeping one slot per entry.
		for (int i = 0; i < stageData.length; i++) {
			int id = typeSequenceIds[stageData[i][0]];
			animIds[i] = AnimationData.sequenceGroups[id];
		}
		// 冒泡排序
		for (int j = 0; j < animIds.length - 1; j++) {
			for (int k = 0; k < animIds.length - 1 - j; k++) {
				if (animIds[k] > animIds[k + 1]) {
					int temp = animIds[k];
					animIds[k] = animIds[k + 1];
					animIds[k + 1] = temp;
				}
			}
		}
		// 去重
		for (int l = 0; l < animIds.length - 1; l++) {
			if (animIds[l] == animIds[l + 1])
				animIds[l] = 300;
		}
		for (int j = 0; j < animIds.length - 1; j++) {
			for (int k = 0; k < animIds.length - 1 - j; k++) {
				if (animIds[k] > animIds[k + 1]) {
					int temp = animIds[k];
					animIds[k] = animIds[k + 1];
					animIds[k + 1] = temp;
				}
			}
		}
		return animIds;
	}

	/** 加载所有界面元素的帧图像 */
	private void loadUiImages() {
		// Loads frames for both entries of every row in GameMap.animations[0], skipping null ones,
		// then queues state 34.
		for (int i = 0; i < GameMap.animations[0].length; i++) {
			if (GameMap.animations[0][i][0] != null)
				GameMap.animations[0][i][0].loadFrameImages(true);
			if (GameMap.animations[0][i][1] != null)
				GameMap.animations[0][i][1].loadFrameImages(true);
		}
		// 切回地图状态
		requestState(34);
	}

	/**
	 * 保存到指定槽位
	 */
	public static void saveGame(int slot) {
		// Slot 0 holds the global data and slots 1 to 3 the session data, as chosen in saveSlot.
		GameCanvas.game.saveSlot(slot);
	}

	/**
	 * 读取存档，成功返回true
	 */
	public static boolean loadGame(int slot) {
		return GameCanvas.game.loadSlot(slot);
	}

	/**
	 * 存档
	 */
	private boolean saveSlot(int slot) {
		try {
			// Opening with true creates the store when missing; the store name is saveFilePrefix,
			// the slot number and .sav.
			RecordStore store = RecordStore.openRecordStore(saveFilePrefix + slot + ".sav", true);
			// 用户数据
			if (slot == 0)
				writeGlobalData();
			else
				writeSessionData();
			// Record 1 is overwritten when the store already has records; otherwise addRecord
			// creates the first record, which the record store numbers 1, matching getRecord(1) in
			// the readers.
			if (store.getNumRecords() != 0) {
				store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			} else {
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads record 1 into global state for slot 0 or session state for other slots; a missing
	 * store makes openRecordStore throw when create is false, and that returns false here.
	 */
	private boolean loadSlot(int slot) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(saveFilePrefix + slot + ".sav", false)) == null)
				return false;
			if (store.getNumRecords() <= 0)
				return false;
			if (slot == 0)
				readGlobalData(store);
			else
				readSessionData(store);
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * slot is 1 to 3 and indexes saveSlots[slot - 1]; a summary whose level is 0 counts as empty
	 * and nothing is deleted. The zeroed summary reaches storage only when slot 0 is saved again.
	 */
	public static void deleteSlot(int slot) {
		try {
			if (saveSlots[slot - 1][0] == 0)
				return;
			// 删除的话，保存数据直接置零
			for (int i = 0; i < saveSlots[slot - 1].length; i++) {
				saveSlots[slot - 1][i] = 0;
			}
			RecordStore.deleteRecordStore(saveFilePrefix + slot + ".sav");
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 保存整体数据
	 */
	private static void writeGlobalData() throws Exception {
		// Layout: int version 15, flag bytes 0 to 49, then the twelve saveSlots ints row by row,
		// 102 bytes in all; readGlobalData reads the same order.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// 存档版本
		out.writeInt(15);
		System.out.println("写入：15");
		// 事件剧情
		for (int i = 0; i < 50; i++)
			out.writeByte(EventPlayer.flags[i]);
		// 存档槽数据
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++)
				out.writeInt(saveSlots[i][j]);
		}
		saveBuffer = buffer.toByteArray();
		out.close();
		buffer.close();
	}

	/**
	 * 读取整体数据
	 */
	private static void readGlobalData(RecordStore store) throws Exception {
		ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));
		DataInputStream in = new DataInputStream(buffer);
		// The version number is only printed; the fields after it are read in the fixed order
		// regardless.
		int version = in.readInt();
		System.out.println("读出：" + version);
		// 事件剧情
		for (int i = 0; i < 50; i++) {
			EventPlayer.flags[i] = in.readByte();
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++)
				saveSlots[i][j] = in.readInt();
		}
		in.close();
		buffer.close();
	}

	/**
	 * 保存游戏会话数据
	 */
	private void writeSessionData() throws Exception {
		// Layout after version 16: play time as savedPlayTime plus the time since startTime, flags
		// 50 to 299, level-select bytes, player fields, quest pairs, player save bytes, four
		// shops, LevelSelect.current again and the collected flags; readSessionData reads them
		// back in exactly this order.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// 存档版本
		out.writeInt(16);
		System.out.println("写入：16");
		// 保存现游戏时间，需要叠加
		out.writeLong(GameCanvas.savedPlayTime + (System.currentTimeMillis() - GameCanvas.startTime));
		// 事件剧情
		for (int i = 50; i < 300; i++)
			out.writeByte(EventPlayer.flags[i]);
		// 存档节点
		out.write(LevelSelect.nodeStates);
		out.writeByte(LevelSelect.selected);
		out.writeByte(LevelSelect.current);
		// 角色数据
		out.writeInt(Player2.stateFlags);
		out.writeInt(LoadingScene.currentPanel.xPos);
		out.writeInt(LoadingScene.currentPanel.yPos);
		out.writeInt(currentStage);
		out.writeInt(Player2.questCount);
		for (int i = 0; i < Player2.questCount; i++) {
			out.writeByte(Player2.questLog[i].index);
			out.writeByte(Player2.questLog[i].stage);
		}
		LoadingScene.currentPanel.saveState();
		out.writeInt(Player2.saveLength);
		out.write(Player2.saveData);
		// 商店
		Shop.shopFirst.save(out);
		Shop.shopSecond.save(out);
		Shop.shopSpecial.save(out);
		Shop.shopThird.save(out);
		// 标记当前最高节点
		out.writeByte(LevelSelect.current);
		// 其他标志位
		out.writeInt(Machine.collected.length);
		for (int i = 0; i < Machine.collected.length; i++) {
			out.writeBoolean(Machine.collected[i]);
		}

		saveBuffer = buffer.toByteArray();
		out.close();
		buffer.close();
		// 记录存档信息
		saveSlots[currentSaveSlot - 1][0] = LoadingScene.currentPanel.getValue(8);
		saveSlots[currentSaveSlot - 1][1] = LoadingScene.currentPanel.goldCoins;
		saveSlots[currentSaveSlot - 1][2] = currentStage;
		// 记录游戏时长
		saveSlots[currentSaveSlot - 1][3] = (int) GameCanvas.savedPlayTime;
	}

	/**
	 * 读取游戏会话数据
	 */
	private void readSessionData(RecordStore store) throws Exception {

		ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));

		DataInputStream in = new DataInputStream(buffer);
		// 设置转场动画状态
		CameraEffects.loadScene((byte) 0);
		int version = in.readInt();
		System.out.println("读出：" + version);
		// 读档的话，时间直接继承，重新记录
		GameCanvas.savedPlayTime = in.readLong();
		// Play time continues from the loaded total: startTime is reset so the next save adds only
		// the time since this load.
		GameCanvas.loadedPlayTime = GameCanvas.savedPlayTime;
		GameCanvas.startTime = System.currentTimeMillis();
		// 事件剧情
		for (int i = 50; i < 300; i++) {
			EventPlayer.flags[i] = in.readByte();
		}
		// 存档节点
		in.read(LevelSelect.nodeStates);
		// The node array read just above fills the existing LevelSelect.nodeStates, so it must
		// have its saved length for the fields after it to line up.
		LevelSelect.selected = in.readByte();
		LevelSelect.current = in.readByte();
		EventPlayer.clearTempFlags();

		Player2.stateFlags = in.readInt();
		// 记录角色坐标
		savedPlayerX = in.readInt();
		savedPlayerY = in.readInt();
		currentStage = in.readInt();
		// questCount is cleared so addQuest rebuilds the log from index 0.
		Player2.questCount = 0;
		int taskCount = in.readInt();
		for (int i = 0; i < taskCount; i++) {
			// addQuest is expected to append at index i, because the stage value is written into
			// questLog[i] right after.
			Player2.addQuest(in.readByte());
			Player2.questLog[i].setStage(in.readByte());
		}

		Player2.saveLength = in.readInt();
		Player2.saveData = new byte[Player2.saveLength];
		in.read(Player2.saveData);
		Shop.shopFirst.load(in);
		Shop.shopSecond.load(in);
		Shop.shopSpecial.load(in);
		Shop.shopThird.load(in);
		// 玩家最高节点属性
		LevelSelect.current = in.readByte();
		// 其他标志位
		int collectedCount = in.readInt();
		// Only as many flags as were saved are restored, which assumes Machine.collected is at
		// least that long.
		for (int i = 0; i < collectedCount; i++)
			Machine.collected[i] = in.readBoolean();
		in.close();
		buffer.close();
		// The restored values are applied later: restorePending is raised, currentPanel is
		// dropped, and savedPlayerX and savedPlayerY hold the saved position.
		Player2.restorePending = true;
		currentPanel = null;
	}

	/**
	 * 重置游戏，使其重新开始
	 */
	public static void resetGame() {
		// Restarts from defaultStage with zero play time and clears session data only: flags 50 to
		// 299, level-select progress, collected flags, quests and equipment, while flags 0 to 49
		// and saveSlots, kept by the global save, stay.
		currentStage = defaultStage;
		GameCanvas.savedPlayTime = 0;
		GameCanvas.loadedPlayTime = 0;
		GameCanvas.startTime = 0;
		// 剧情标志
		for (int i = 50; i < 300; i++)
			EventPlayer.flags[i] = 0;
		// 清空临时事件数据
		EventPlayer.clearTempFlags();
		// -1 for both coordinates matches their initial value and means no loaded position.
		savedPlayerX = -1;
		savedPlayerY = -1;
		// 更新亮图与选中者
		LevelSelect.resetNodes();
		LevelSelect.selected = 0;
		LevelSelect.current = 0;
		// 移除其他标志位
		for (int i = 0; i < Machine.collected.length; i++) {
			Machine.collected[i] = false;
		}
		// 设置转场动画状态
		CameraEffects.loadScene((byte) 0);
		Player2.questCount = 0;
		Player2.questLog = new Task[50];
		Player2.equipSlots = new short[]{-1, -1, -1, -1, -1, -1};

		if (currentPanel != null) {
			currentPanel.bag = null;
			currentPanel = null;
		}
		Player2.saveData = null;
		Player2.restorePending = false;
	}

	/**
	 * Turning music on starts the player and turning it off stops it, both with argument -1; state
	 * 3 resumes the player on unpause only while this flag is on.
	 */
	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
		if (musicEnabled)
			SoundManager.startPlayer(-1);
		else
			SoundManager.stopPlayer(-1);
	}

	public static void setSfxEnabled(boolean enabled) {
		sfxEnabled = enabled;
	}

	/**
	 * Toggles go through the setters, so toggling music also starts or stops the player.
	 */
	public static void toggleMusic() {
		setMusicEnabled(!musicEnabled);
	}

	public static void toggleSfx() {
		setSfxEnabled(!sfxEnabled);
	}
}
