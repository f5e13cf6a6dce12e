import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the resources for play: the stage maps /Mi/m<id>.mlv (TileMap.loadMap), their tile banks
 * /Image/NNN.SCD (flat-colour 16x16 tiles), the stage scripts /Se/l<id>.sce (EventLoader.load, then
 * EventPlayer2.load, then GameCore.loadStage's stage table), the short silent sounds /SE_1..6.wav and
 * the music files the code and scripts name, and the blank /FairyDust.png.
 *
 * Stages: 6 (a new game starts here), 23 (the world map, LevelSelect), 3 (map node 0, open from the
 * start) and 7 (map node 1, opened by stage 6's exit). Run from the project root:
 * javac -d target/tools tools/*.java && java -cp target/tools Stages
 */
public class Stages
{
    // ---------------------------------------------------------------- map cells (TileMap, GameObject)

    /** Collision codes (GameObject.tileCollisionCode): 6 solid, 7 stand on the top row, 31 empty. */
    static final int SOLID = 6, TOP = 7, NONE = 31;

    /** A cell: layer A and B tile numbers (127 = none), layer C always none, a collision code. */
    static int cell(int tileA, int tileB, int code)
    {
        // Fields are tile A in bits 25-31, tile B in 17-24, layer C in 9-16 and the code in 3-8,
        // so tile A must stay at or below 127 and the code at or below 63 or they spill into the
        // next field. For example, EMPTY packs to 0xFEFEFEF8 and GROUND to 0x00FEFE30.
        return tileA << 25 | tileB << 17 | 127 << 9 | code << 3;
    }

    static final int EMPTY = cell(127, 127, NONE);
    static final int GROUND = cell(0, 127, SOLID);
    static final int LEDGE = cell(127, 0, TOP);
    static final int HIDDEN_WALL = cell(127, 127, SOLID);

    /** Tile banks: each a plain flat-colour 16x16 tile. */
    static final int BANK_EARTH = 200, BANK_STONE = 201, BANK_LAVA = 202, BANK_SEA = 203;

    static final int ROWS = 24;
    /** The floor's surface row: the player's y must stay below ROWS*16-80 (the camera reads past row ROWS-1). */
    static final int FLOOR_ROW = 17;
    /**
     * The floor surface is at 17 * 16 = 272, below the limit of 24 * 16 - 80 = 304.
     */
    static final int FLOOR_Y = FLOOR_ROW * 16;

    static final class StageMap
    {
        final int w, h;
        final int[] banks;
        final int[] cells;

        StageMap(int w, int h, int bankA, int bankB)
        {
            this.w = w;
            this.h = h;
            // The third bank repeats bankB.
            banks = new int[] {bankA, bankB, bankB};
            cells = new int[w * h];
            // A fresh int array is all zeros, which would read as tile 0 on layer A with code 0,
            // so every cell is first set to EMPTY.
            fill(0, 0, w - 1, h - 1, EMPTY);
        }

        /** Fills the tiles from (x0, y0) to (x1, y1), both inclusive. */
        StageMap fill(int x0, int y0, int x1, int y1, int c)
        {
            for (int y = y0; y <= y1; y++)
            {
                for (int x = x0; x <= x1; x++)
                {
                    cells[y * w + x] = c;
                }
            }
            return this;
        }

        /** A floor from FLOOR_ROW down and walls at both ends. */
        static StageMap room(int w, int bankA, int bankB)
        {
            StageMap m = new StageMap(w, ROWS, bankA, bankB);
            m.fill(0, FLOOR_ROW, w - 1, ROWS - 1, GROUND);
            m.fill(0, 0, 0, ROWS - 1, GROUND);
            m.fill(w - 1, 0, w - 1, ROWS - 1, GROUND);
            return m;
        }

        byte[] bytes()
        {
            // The size is only checked when the map is written, not when it is built.
            if (w < 16 || h < 21)
            {
                throw new IllegalStateException("a map needs at least 16x21 tiles");
            }
            // The header gives the three banks, then the height before the width.
            Bin b = new Bin().u16(banks[0]).u16(banks[1]).u16(banks[2]).u16(h).u16(w);
            for (int c : cells)
            {
                b.i32(c);
            }
            return b.toBytes();
        }
    }

    // ---------------------------------------------------------------- stage scripts

    /** Argument kinds per event action type, as EventLoader reads them: 1 u16, 2 u8, 10 string. */
    static final int[][] KINDS = {{1, 1, 1, 1, 1, 1, 1, 10}, {1, 1, 1, 1, 1, 1, 1, 10, 10}, {1, 2, 2}, {1, 2, 2}, {1, 1, 1, 1, 2, 2}, {1, 1, 1, 1, 1, 2, 2}, {1, 1}, {1, 1, 1}, {1, 1, 1}, {2, 1, 1, 1, 1}, {2, 1}, {2, 2}, {2}, {1, 1}, {2, 1, 1, 1, 1, 1, 1, 1}, {2}, {2, 2, 2}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1}, {1, 1, 1}, {1}, {1, 1, 1, 1, 1, 1, 1, 10}, {2}, {2, 1, 2}, {2}, {2, 10}, {1}, {1, 1, 2}, {10, 1}, {1, 1, 2, 2}, {2}, {1, 1}, {1, 1}, {2}, {2}, {1, 1, 1}, {1}, {2}, {1, 2}, {1}, {1}, {1, 1, 1, 10}, {1}, {2}, {2, 1}, {2}, {1, 1, 1, 1, 1}, {2}, {2, 1, 1, 1, 1}, {1}, {2, 2, 2, 1, 1, 1, 1, 2, 1, 1, 10}, {1, 1, 1, 1, 2, 1, 1, 10}, {2, 1, 2, 2}, {1}};

    /** One event action: its type and arguments (Integer or String). */
    static final class Act
    {
        final int type;
        final Object[] args;

        Act(int type, Object... args)
        {
            // Only the argument count is checked here. A String where KINDS expects a number (or
            // the reverse) fails later, at the cast in event().
            if (args.length != KINDS[type].length)
            {
                throw new IllegalArgumentException("action " + type + " takes " + KINDS[type].length + " arguments");
            }
            this.type = type;
            this.args = args;
        }
    }

    /** Comparison operators of the conditions. */
    static final int EQ = 0, NE = 1, GT = 2, GE = 3, LT = 4, LE = 5;

    /** Player2's stage aux1[0] (its GameDataTables.formulaRows row) and the enemies' rows. */
    static final int PLAYER_ROW = 0, ENEMY_ROW = 1, STRONG_ROW = 4, BOSS_ROW = 10;

    /** Object types (stage entries' type column; GameCore.typeSequenceIds maps them to sequences). */
    static final int HOLDER = 0, PLAYER = 4, NPC = 37, ENEMY = 6, ENEMY_RISER = 7, ENEMY_DASH = 8, THROWER = 113,
        BOSS = 126, CRATE = 2, HAZARD = 12, LEVER = 38, PLATFORM = 134, SAVE_POINT = 54, CHEST = 70, FAIRY = 106,
        MAP_MARK = 135, LEVEL_SELECT = 136;

    /** Stage entry flags: 0x80 on, 0x20 kept alive off camera, 0x40 the player runs input, 16 solid, 8 pushed in form 3. */
    static final int ON = 0x80 | 0x20, INPUT = 0x40, SOLID_OBJ = 16, PUSHED = 8;

    static final class Stage
    {
        final int id;
        final StageMap map;
        int stringCount;
        int eventCount;
        final Bin events = new Bin();
        int cutsceneCount;
        final Bin cutscenes = new Bin();
        final List<int[]> entries = new ArrayList<>();
        final List<int[]> aux1 = new ArrayList<>();
        final List<List<Integer>> aux2 = new ArrayList<>();

        Stage(int id, StageMap map)
        {
            this.id = id;
            this.map = map;
        }

        /** A stage entry; returns its index. Positions are pixels (anchor at the feet). */
        int object(int type, int variant, int x, int y, int z, int flags, int... typeValues)
        {
            // The entry's 128-by-128 box starts 64 pixels left of and 112 above the feet, clamped
            // at 0. For example, the player at (96, 272) gets (32, 160).
            int rx = Math.max(0, x - 64), ry = Math.max(0, y - 112);
            entries.add(new int[] {type, variant, x, y, z, rx, ry, 128, 128, flags});
            aux1.add(typeValues);
            aux2.add(new ArrayList<Integer>());
            return entries.size() - 1;
        }

        /** Lets stage entry obj try to start these events every frame (its aux2 list). */
        void on(int obj, int... eventIndexes)
        {
            for (int e : eventIndexes)
            {
                aux2.get(obj).add(e);
            }
        }

        /** An event; trigger from always()/touch()/talk(), conditions from when(). Returns its index. */
        int event(int[] trigger, int[][] conditions, Act... acts)
        {
            // Trigger 0 is a single byte. The others write type, the box as four u16, then a zero
            // byte, and talk (2) adds one more byte.
            if (trigger[0] == 0)
            {
                events.u8(0);
            }
            else
            {
                events.u8(trigger[0]).u16(trigger[1]).u16(trigger[2]).u16(trigger[3]).u16(trigger[4]).u8(0);
                if (trigger[0] == 2)
                {
                    events.u8(0);
                }
            }
            events.u16(conditions.length);
            for (int[] c : conditions)
            {
                // kind, op, operand, value: kind 0 (flag) keeps its value in a byte
                events.u8(c[0]).u8(c[1]).u16(c[2]);
                if (c[0] == 0)
                {
                    events.u8(c[3]);
                }
                else
                {
                    events.u16(c[3]);
                }
            }
            events.u16(acts.length);
            for (Act a : acts)
            {
                events.u16(a.type);
                for (int i = 0; i < a.args.length; i++)
                {
                    int kind = KINDS[a.type][i];
                    if (kind == 10)
                    {
                        events.str((String) a.args[i]);
                        // Every string argument is counted, including each choose() question and
                        // its choices, because the header's count is the total across all events.
                        stringCount++;
                    }
                    else if (kind == 2)
                    {
                        events.u8((Integer) a.args[i]);
                    }
                    else
                    {
                        events.u16((Integer) a.args[i]);
                    }
                }
            }
            // The index is returned before the increment, so events are numbered from 0 in the
            // order written.
            return eventCount++;
        }

        /**
         * A cutscene (EventPlayer2): tracks from track(), ending after lastFrame. Track 0's object is
         * the one the camera centres on. Returns its index for cutscene().
         */
        int cutscene(int lastFrame, int[]... tracks)
        {
            cutscenes.u16(tracks.length).u16(lastFrame);
            for (int t = 0; t < tracks.length; t++)
            {
                int[] tr = tracks[t];
                // Values left over after whole 6-value keys are dropped. The guide's track has 1 +
                // 18 values, giving 3 keys.
                int keys = (tr.length - 1) / 6;
                cutscenes.u16(tr[0]).u16(keys);
                for (int k = 0; k < keys; k++)
                {
                    int frame = tr[1 + k * 6];
                    // The first key must be at frame 0 and each later key strictly after the one
                    // before. For example, 0, 50, 60 passes, but 0, 60, 60 throws.
                    if (k == 0 ? frame != 0 : frame <= tr[1 + (k - 1) * 6])
                    {
                        throw new IllegalArgumentException("key frames start at 0 and rise strictly");
                    }
                    for (int j = 0; j < 6; j++)
                    {
                        cutscenes.u16(tr[1 + k * 6 + j]);
                    }
                    // Only track 0 carries the five camera words per key, so each of its keys is
                    // 11 u16 long and every other track's key is 6.
                    if (t == 0)
                    {
                        // camera words: wait, effect (0 none), flag base, flag offset, argument
                        cutscenes.u16(0).u16(0).u16(0).u16(0).u16(0);
                    }
                }
            }
            return cutsceneCount++;
        }

        byte[] script()
        {
            // The script is laid out in this order: string count, event count, events, cutscene
            // count, cutscenes, then the stage entries.
            Bin b = new Bin().u16(stringCount).u16(eventCount).bytes(events.toBytes());
            b.u16(cutsceneCount).bytes(cutscenes.toBytes());
            b.u16(entries.size());
            for (int i = 0; i < entries.size(); i++)
            {
                int[] e = entries.get(i);
                // The first nine entry fields go out as u16. The flags, at index 9, go out as one
                // byte.
                for (int k = 0; k < 9; k++)
                {
                    b.u16(e[k]);
                }
                b.u8(e[9]);
                b.u16(aux1.get(i).length);
                for (int v : aux1.get(i))
                {
                    b.u16(v);
                }
                b.u16(aux2.get(i).size());
                for (int v : aux2.get(i))
                {
                    b.u16(v);
                }
            }
            return b.toBytes();
        }

        void save() throws IOException
        {
            // Entry 0 must be the player. The map is written before the script, so a failed script
            // build can still leave a new .mlv behind.
            if (entries.isEmpty() || entries.get(0)[0] != PLAYER)
            {
                throw new IllegalStateException("entry 0 must be the player");
            }
            Bin.write("/Mi/m" + id + ".mlv", map.bytes());
            Bin.write("/Se/l" + id + ".sce", script());
        }
    }

    // ---------------------------------------------------------------- triggers and conditions

    static int[] always()
    {
        return new int[] {0};
    }

    /** The player's body box overlaps the box (pixels). */
    static int[] touch(int x, int y, int w, int h)
    {
        return new int[] {1, x, y, w, h};
    }

    /** As touch, with fire pressed. */
    static int[] talk(int x, int y, int w, int h)
    {
        return new int[] {2, x, y, w, h};
    }

    /** Talking (fire) to someone standing on the floor at x. */
    static int[] talkNear(int x)
    {
        // For example, talkNear(200) covers x 152 to 247 and y 208 to 271, the 64 pixels above the
        // floor surface.
        return talk(x - 48, FLOOR_Y - 64, 96, 64);
    }

    static int[][] when(int[]... conditions)
    {
        return conditions;
    }

    static int[] flag(int index, int op, int value)
    {
        return new int[] {0, op, index, value};
    }

    // ---------------------------------------------------------------- actions (EventPlayer.update)

    /** A speech bubble over stage object obj (the player; the bubble is centred on it). */
    static Act say(int obj, String text)
    {
        return new Act(43, obj, 0, 0, text);
    }

    /** Portraits: the player's (type 43) and the villagers' (type 58). */
    static final int FACE_PLAYER = 43, FACE_NPC = 58;

    /** A speech bubble in the middle of the screen with a portrait (type face, variant 0). */
    static Act line(int face, String text)
    {
        return new Act(0, 124, 160, 41, 0, -1, face, 0, text);
    }

    /** A question in a bubble at the screen centre; choices as "label[NNN]" (picking it sets flag NNN to 1). */
    static Act choose(String question, String choices)
    {
        return new Act(1, 124, 160, 41, 0, -1, 43, 6, question, choices);
    }

    static Act setFlag(int index, int value)
    {
        return new Act(3, index, 0, value);
    }

    /** Moves stage object obj to (x, y) over steps frames, showing variant. */
    static Act move(int obj, int variant, int x, int y, int steps)
    {
        return new Act(4, obj, variant, x, y, steps, 0);
    }

    /** Shows variant of stage object obj from its start. */
    static Act pose(int obj, int variant)
    {
        return new Act(6, obj, variant);
    }

    static Act teleport(int stage, int x, int y)
    {
        return new Act(7, stage, x, y);
    }

    /** Keeps camera 0 inside the box. */
    static Act cameraLimits(int x, int y, int w, int h)
    {
        return new Act(9, 0, x, y, w, h);
    }

    /** Camera 0 follows stage object obj (centred unless it is the player). */
    static Act cameraOn(int obj)
    {
        return new Act(10, 0, obj);
    }

    /** Camera 0 jumps onto its target. */
    static Act cameraSnap()
    {
        return new Act(11, 0, 0);
    }

    static Act waitFrames(int n)
    {
        return new Act(12, n);
    }

    static Act give(int item, int count)
    {
        return new Act(13, item, count);
    }

    static Act gold(int amount)
    {
        // Gold is given as item -1.
        return new Act(13, -1, amount);
    }

    static Act shake(int amplitude, int frames)
    {
        return new Act(16, 0, amplitude, frames);
    }

    static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    /** Fades the screen into colour over n frames. */
    static Act fadeOut(int color, int n)
    {
        // The colour is split into low and high 16 bits. BLACK gives 0x0000 and 0xFF00.
        return new Act(17, color & 0xFFFF, color >>> 16, n);
    }

    /** Fades the screen back from colour over n frames. */
    static Act fadeIn(int color, int n)
    {
        return new Act(18, color & 0xFFFF, color >>> 16, n);
    }

    static Act cutscene(int index)
    {
        return new Act(20, index);
    }

    /** Plays /name (loops -1: for ever). */
    static Act music(String name, int loops)
    {
        return new Act(30, name, loops);
    }

    /** Map node of stage: mode 0 visited (and selected), 1 passable, 2 locked. */
    static Act mapNode(int stage, int mode)
    {
        return new Act(40, stage, mode);
    }

    /** Adds quest n (Task row n); ends the event with the quest dialog, so it comes last. */
    static Act questAdd(int n)
    {
        // 249 + n is the same flag index as F_QUEST_BASE + n, which the conditions test. For
        // example, quest 2 becomes 251.
        return new Act(41, 249 + n);
    }

    static Act questDone(int n)
    {
        return new Act(42, 249 + n);
    }

    static Act stock(int shop, int item)
    {
        return new Act(46, shop, item);
    }

    /** Opens the shop screen; ends the event, so it comes last. */
    static Act openShop(int shop)
    {
        return new Act(47, shop);
    }

    /**
     * Sets up the stage's look: camera limits, and for type 1 forest, 2 volcano, 3 snow, 4/5 tower its
     * music and backdrops with the in-game HUD (UI level 3); type 0 is the world map (UI level 23).
     */
    static Act scene(int type, int x, int y, int w, int h)
    {
        return new Act(50, type, x, y, w, h);
    }

    /** A text box that fades in, holds, and fades out; align 0 left, 1 centre, 2 right. */
    static Act textBox(int fadeIn, int hold, int fadeOut, int x, int y, int w, int h, int align, int color, String text)
    {
        // The action takes fade-out before hold, the reverse of this method's parameter order.
        return new Act(52, fadeIn, fadeOut, hold, x, y, w, h, align, color & 0xFFFF, color >>> 16, text);
    }

    /** Text scrolling up through the box. */
    static Act scrollText(int x, int y, int w, int h, int align, int color, String text)
    {
        return new Act(53, x, y, w, h, align, color & 0xFFFF, color >>> 16, text);
    }

    /** The purchase page that unlocks what flag 0 == 10 guards; ends the event. */
    /** Player2's starting kit: sword and armour equipped, attack on, a new bag. */
    static Act starterKit()
    {
        return new Act(55, 0);
    }

    /**
     * Player2's abilities (Player2.stateFlags bits): 0 and 1 the two transformations, 2 attack,
     * 3 and 4 the second and third weapons, 5-7 the skills, 8 and 9 the forms' attacks, 10 jump,
     * 11 air actions.
     */
    static Act[] abilities(int... bits)
    {
        Act[] a = new Act[bits.length];
        for (int i = 0; i < bits.length; i++)
        {
            // Each ability bit is a separate action 35, applied in the order given.
            a[i] = new Act(35, bits[i]);
        }
        return a;
    }

    /** Joins action lists. */
    static Act[] acts(Object... parts)
    {
        List<Act> all = new ArrayList<>();
        for (Object p : parts)
        {
            // Parts may only be Act or Act[]. Anything else throws ClassCastException.
            if (p instanceof Act[])
            {
                for (Act a : (Act[]) p)
                {
                    all.add(a);
                }
            }
            else
            {
                all.add((Act) p);
            }
        }
        return all.toArray(new Act[0]);
    }

    static Act purchasePage()
    {
        return new Act(54, 0, 0, 0, 0);
    }

    // ---------------------------------------------------------------- cutscene tracks

    /** Key flag bits: 4 visible (else hidden); 8/16 flip; 1/2 the object's own motion. */
    static final int SHOWN = 4;

    /** A track: stage object, then keys of (frame, x, y, z, variant, flags). */
    static int[] track(int obj, int... keys)
    {
        int[] t = new int[keys.length + 1];
        t[0] = obj;
        System.arraycopy(keys, 0, t, 1, keys.length);
        return t;
    }

    // ---------------------------------------------------------------- the stages

    /** Items (ids in /data.db): small HP and MP potions, big HP potion, a ring, a quest herb. */
    static final int POTION = 0, ETHER = 1, BIG_POTION = 2, RING = 62, HERB = 25;
    /** The merchant's gear (level 1 and level 3 swords), the skill book (a skill point) and the crystal shop's revive. */
    static final int WOOD_SWORD = 27, STEEL_SWORD = 29, SKILL_BOOK = 78, REVIVE = 5;

    /**
     * Event flags: 0..49 are kept across new games (0 is the purchase unlock), 50..199 belong to the
     * session (50 and 60 are the guard boss's, 79 shows the fairy), 200..249 are cleared at each stage
     * load, 249+n mirrors quest n's stage (5 done).
     */
    static final int F_UNLOCKED = 0, F_GUARD_DONE = 50, F_GUARD_STATE = 60, F_FAIRY = 79, F_YES = 101, F_NO = 102,
        F_QUEST2 = 103, F_REWARD = 104, F_INTRO = 105, F_BOSS_WON = 106, F_CUTSCENE = 107, F_TREASURE = 108,
        F_SCENE = 200, F_ARENA = 201, F_QUEST_BASE = 249, F_HERB = 109;
    /** The merchant's choice: buy, sell, crystal shop. */
    static final int F_BUY = 121, F_SELL = 122, F_GEMS = 123;

    static final int MAP_STAGE = 23;
    /** Where the player stands on the world map, outside the camera's box. */
    static final int MAP_PLAYER_X = 720, MAP_PLAYER_Y = FLOOR_Y;

    /** Stage 6: a new game starts here. */
    static Stage stage6()
    {
        StageMap m = StageMap.room(100, BANK_EARTH, BANK_STONE);
        m.fill(28, 13, 33, 13, LEDGE).fill(44, 12, 48, 12, LEDGE);
        Stage s = new Stage(6, m);
        int w = m.w * 16;

        int player = s.object(PLAYER, 0, 96, FLOOR_Y, 1, ON | INPUT, PLAYER_ROW);
        int holder = s.object(HOLDER, 0, 8, 32, 0, ON);
        int fairy = s.object(FAIRY, 0, 130, FLOOR_Y - 40, 0, ON);
        int elder = s.object(NPC, 0, 200, FLOOR_Y, 3, ON);
        s.object(ENEMY, 0, 420, FLOOR_Y, 2, ON, 1, ENEMY_ROW, 20);
        s.object(ENEMY, 0, 520, FLOOR_Y, 2, ON, 1, ENEMY_ROW, 20);
        s.object(ENEMY_RISER, 0, 620, FLOOR_Y, 2, ON, 2, ENEMY_ROW, 20);
        s.object(THROWER, 0, 760, FLOOR_Y, 2, ON, 2, ENEMY_ROW, 20);
        s.object(HAZARD, 3, 880, FLOOR_Y, 4, ON);
        // the lever's type value 0 is its partner's entry: hitting it raises or retracts the platform
        int platform = s.object(PLATFORM, 7, 1040, FLOOR_Y - 16, 4, ON | SOLID_OBJ);
        // The lever's type value is the platform's entry index, so the platform must be created
        // first.
        s.object(LEVER, 0, 960, FLOOR_Y, 4, ON, platform);
        s.object(CHEST, 0, 1120, FLOOR_Y, 4, ON, 0, HERB);
        s.object(SAVE_POINT, 0, 1200, FLOOR_Y, 4, ON);
        int merchant = s.object(NPC, 0, 1300, FLOOR_Y, 3, ON);
        // a crate that form 3 (key 7) grabs and pushes; the type values leave it still (Boss.initBasic)
        s.object(CRATE, 0, 320, FLOOR_Y, 2, ON | SOLID_OBJ | PUSHED, 1, ENEMY_ROW, 0);

        // Flag 200 lies in the range cleared at each stage load, so the scene setup runs again
        // every time the stage is entered.
        s.on(holder, s.event(always(), when(flag(F_SCENE, EQ, 0)),
            scene(1, 0, 0, w, ROWS * 16),
            textBox(10, 40, 10, 20, 100, 200, 40, 1, WHITE, "第一章  宁静的森林")));
        // The intro flag is set before anything else so the event can't start again on the next
        // frame. questAdd ends the event, so it stays last.
        s.on(holder, s.event(always(), when(flag(F_INTRO, EQ, 0)), acts(
            setFlag(F_INTRO, 1),
            setFlag(F_FAIRY, 1),
            cameraOn(fairy), cameraSnap(),
            line(FACE_PLAYER, "醒醒！你终于醒了。"),
            cameraOn(player), cameraSnap(),
            say(player, "这里是哪里？"),
            line(FACE_PLAYER, "这是森林村。我把你的剑和力量还给你。"),
            starterKit(),
            abilities(10, 11, 2, 3, 4, 5, 6, 7, 0, 1, 8, 9),
            line(FACE_PLAYER, "先去找村长谈谈吧。"),
            questAdd(1))));

        int[] elderBox = talkNear(200);
        s.on(elder, s.event(elderBox, when(flag(F_QUEST2, EQ, 0)),
            line(FACE_NPC, "年轻人，森林里的怪物越来越多了。"),
            choose("你愿意帮忙吗？", "愿意[101]不愿意[102]")));
        // This event watches the flag that the choice "愿意" sets, and clears it first so it runs
        // once per pick.
        s.on(elder, s.event(always(), when(flag(F_YES, EQ, 1), flag(F_QUEST2, EQ, 0)),
            setFlag(F_YES, 0),
            setFlag(F_QUEST2, 1),
            line(FACE_NPC, "太好了！请打倒三只怪物，它们在东边。"),
            move(elder, 1, 232, FLOOR_Y, 30),
            pose(elder, 0),
            questAdd(2)));
        // This clears flag 102 so that refusing again shows the line again.
        s.on(elder, s.event(always(), when(flag(F_NO, EQ, 1)),
            setFlag(F_NO, 0),
            line(FACE_NPC, "那就算了，有空再来吧。")));
        // Quest 2's mirrored flag (249 + 2) reads 5 once the quest is done. F_REWARD keeps the
        // reward to a single payout.
        s.on(elder, s.event(elderBox, when(flag(F_QUEST_BASE + 2, EQ, 5), flag(F_REWARD, EQ, 0)),
            setFlag(F_REWARD, 1),
            line(FACE_NPC, "谢谢你！这些是给你的。"),
            gold(300),
            give(POTION, 2)));
        s.on(elder, s.event(elderBox, when(flag(F_QUEST2, EQ, 1), flag(F_QUEST_BASE + 2, NE, 5)),
            line(FACE_NPC, "怪物就在东边，小心。")));
        // quest 3 collects the herb (item 25) from the chest; the elder takes it back
        s.on(elder, s.event(elderBox, when(flag(F_REWARD, EQ, 1), flag(F_QUEST_BASE + 3, EQ, 0)),
            line(FACE_NPC, "东边的宝箱里有一株草药，能帮我拿来吗？"),
            questAdd(3)));
        // These conditions cover quest 3 while it is in progress: its stage is above 0 and below
        // 5.
        s.on(elder, s.event(elderBox, when(flag(F_QUEST_BASE + 3, GT, 0), flag(F_QUEST_BASE + 3, LT, 5)),
            line(FACE_NPC, "草药还没找到吗？宝箱就在东边。")));
        s.on(elder, s.event(elderBox, when(flag(F_QUEST_BASE + 3, EQ, 5), flag(F_HERB, EQ, 0)),
            setFlag(F_HERB, 1),
            give(HERB, -1),
            gold(200),
            line(FACE_NPC, "就是这株草药！这些钱给你。")));

        // The merchant's stock is set before the choice. Each of flags 121 to 123 is cleared by
        // its own event before opening the shop, because openShop ends the event.
        s.on(merchant, s.event(talkNear(1300), when(),
            stock(0, POTION),
            stock(0, ETHER),
            stock(0, BIG_POTION),
            stock(0, WOOD_SWORD),
            stock(0, STEEL_SWORD),
            stock(0, SKILL_BOOK),
            stock(2, REVIVE),
            line(FACE_NPC, "欢迎光临！看看我的货物吧。"),
            choose("要做什么？", "买东西[121]卖东西[122]水晶商店[123]")));
        s.on(merchant, s.event(always(), when(flag(F_BUY, EQ, 1)), setFlag(F_BUY, 0), openShop(0)));
        s.on(merchant, s.event(always(), when(flag(F_SELL, EQ, 1)), setFlag(F_SELL, 0), openShop(4)));
        s.on(merchant, s.event(always(), when(flag(F_GEMS, EQ, 1)), setFlag(F_GEMS, 0), openShop(2)));

        // The room is 1600 pixels wide, so this box spans x 1544 to 1583, just left of the wall
        // column at 1584. Node 7 is marked before the teleport, so the map shows it when the
        // player arrives.
        s.on(holder, s.event(touch(w - 56, 192, 40, 96), when(),
            mapNode(7, 0),
            line(FACE_PLAYER, "前面是大地图，我们出发吧！"),
            fadeOut(BLACK, 10),
            waitFrames(11),
            teleport(MAP_STAGE, MAP_PLAYER_X, MAP_PLAYER_Y)));
        return s;
    }

    /** Stage 23: the world map. LevelSelect finds its cursor at entry 1 and its selector at entry 3. */
    static Stage stage23()
    {
        StageMap m = new StageMap(50, ROWS, BANK_SEA, BANK_SEA);
        // Rows 18 to 23 are solid but have no tiles on any layer, so the floor can't be seen.
        m.fill(0, FLOOR_ROW + 1, m.w - 1, ROWS - 1, HIDDEN_WALL);
        Stage s = new Stage(MAP_STAGE, m);
        s.object(PLAYER, 0, MAP_PLAYER_X, MAP_PLAYER_Y, 1, ON, PLAYER_ROW);
        // The entry order is fixed: the player at 0, the cursor at 1, the LevelSelect at 2 and the
        // selector at 3. Inserting an entry before these shifts what LevelSelect finds.
        int cursor = s.object(MAP_MARK, 0, 0, 0, -2, ON);
        int map = s.object(LEVEL_SELECT, 0, 0, 40, 0, ON);
        s.object(MAP_MARK, 1, 0, 0, -1, ON);
        // The camera box is 560 pixels wide, which leaves the player at x 720 outside it.
        s.on(map, s.event(always(), when(flag(F_SCENE, EQ, 0)),
            scene(0, 0, 0, 560, ROWS * 16),
            cameraOn(cursor)));
        return s;
    }

    /** Stage 3: map node 0, the trial road; a cutscene, a dashing enemy and the sealed treasury. */
    static Stage stage3()
    {
        StageMap m = StageMap.room(60, BANK_EARTH, BANK_STONE);
        m.fill(20, 13, 25, 13, LEDGE);
        Stage s = new Stage(3, m);
        int w = m.w * 16;

        int player = s.object(PLAYER, 0, 48, FLOOR_Y, 1, ON | INPUT, PLAYER_ROW);
        int holder = s.object(HOLDER, 0, 8, 32, 0, ON);
        // only the cutscene brings the guide in: without 0x80 the entry is removed again afterwards
        int guide = s.object(NPC, 0, 300, FLOOR_Y, 3, 0);
        s.object(SAVE_POINT, 0, 160, FLOOR_Y, 4, ON);
        s.object(ENEMY_DASH, 0, 500, FLOOR_Y, 2, ON, 2, ENEMY_ROW, 20);
        s.object(ENEMY, 0, 600, FLOOR_Y, 2, ON, 2, ENEMY_ROW, 20);
        int keeper = s.object(NPC, 0, 820, FLOOR_Y, 3, ON);

        // In this 60-frame cutscene the guide walks from x 300 to 140 by frame 50 showing variant
        // 1, then holds variant 0 until frame 60.
        int walk = s.cutscene(60,
            track(guide,
                0, 300, FLOOR_Y, 3, 1, SHOWN,
                50, 140, FLOOR_Y, 3, 0, SHOWN,
                60, 140, FLOOR_Y, 3, 0, SHOWN));
        s.on(holder, s.event(always(), when(flag(F_SCENE, EQ, 0)),
            scene(1, 0, 0, w, ROWS * 16)));
        // Flag 107 is a session flag, so the opening plays once per session, not on each visit.
        s.on(holder, s.event(always(), when(flag(F_CUTSCENE, EQ, 0)),
            setFlag(F_CUTSCENE, 1),
            scrollText(20, 60, 200, 120, 1, WHITE, "传说森林深处有一座宝库，只有勇者才能打开它的大门。"),
            cutscene(walk),
            line(FACE_NPC, "这里是试炼之路。打倒怪物，继续前进吧！"),
            cameraOn(player), cameraSnap()));

        // Flag 0 is kept across new games. Once it equals 10 the keeper stops offering the page
        // and the treasury box below starts working.
        s.on(keeper, s.event(talkNear(820), when(flag(F_UNLOCKED, NE, 10)),
            line(FACE_NPC, "宝库的大门被封印了。要解开封印吗？"),
            purchasePage()));
        // The box spans x 880 to 943, past the keeper at 820. F_TREASURE makes the reward a
        // one-off.
        s.on(holder, s.event(touch(880, 192, 64, 96), when(flag(F_UNLOCKED, EQ, 10), flag(F_TREASURE, EQ, 0)),
            setFlag(F_TREASURE, 1),
            say(player, "宝库里有好多宝物！"),
            gold(1000),
            give(RING, 1)));
        // This box, x 16 to 23, touches the wall column (0 to 15), so walking back west leaves for
        // the map.
        s.on(holder, s.event(touch(16, 192, 8, 96), when(),
            fadeOut(BLACK, 10),
            waitFrames(11),
            teleport(MAP_STAGE, MAP_PLAYER_X, MAP_PLAYER_Y)));
        return s;
    }

    /** Stage 7: map node 1, the volcano; the boss. */
    static Stage stage7()
    {
        StageMap m = StageMap.room(60, BANK_LAVA, BANK_STONE);
        m.fill(12, 13, 16, 13, LEDGE);
        Stage s = new Stage(7, m);
        int w = m.w * 16;

        int player = s.object(PLAYER, 0, 48, FLOOR_Y, 1, ON | INPUT, PLAYER_ROW);
        int holder = s.object(HOLDER, 0, 8, 32, 0, ON);
        s.object(THROWER, 0, 300, FLOOR_Y, 2, ON, 3, STRONG_ROW, 20);
        s.object(CHEST, 0, 420, FLOOR_Y, 4, ON, 1, ETHER);
        // flag 4: it faces the player, who comes from the west (its swing reaches forward)
        s.object(BOSS, 0, 760, FLOOR_Y, 2, ON | 4, 5, BOSS_ROW, 21, 100);

        s.on(holder, s.event(always(), when(flag(F_SCENE, EQ, 0)),
            scene(2, 0, 0, w, ROWS * 16)));
        // Flag 201 is cleared at each stage load, so re-entering the stage rearms the arena. The
        // camera's left limit of 480 keeps the view from going back west of the trigger at x 560.
        s.on(holder, s.event(touch(560, 192, 16, 96), when(flag(F_ARENA, EQ, 0), flag(F_BOSS_WON, EQ, 0)),
            setFlag(F_ARENA, 1),
            music("Tower.mid", -1),
            cameraLimits(480, 0, w - 480, ROWS * 16),
            shake(4, 20),
            say(player, "好强的气息！")));
        // This event fires once the guard state flag reaches 3. F_BOSS_WON stops it from
        // repeating, and the actions undo the arena's camera limit and music.
        s.on(holder, s.event(always(), when(flag(F_GUARD_STATE, EQ, 3), flag(F_BOSS_WON, EQ, 0)),
            setFlag(F_BOSS_WON, 1),
            setFlag(F_GUARD_DONE, 6),
            questDone(1),
            gold(500),
            give(BIG_POTION, 1),
            cameraLimits(0, 0, w, ROWS * 16),
            music("Volcano.mid", -1),
            fadeIn(WHITE, 16),
            textBox(10, 40, 10, 20, 100, 200, 40, 1, WHITE, "战斗胜利！")));
        // The east exit only works after the win. The west exit below is always open.
        s.on(holder, s.event(touch(w - 56, 192, 40, 96), when(flag(F_BOSS_WON, EQ, 1)),
            fadeOut(BLACK, 10),
            waitFrames(11),
            teleport(MAP_STAGE, MAP_PLAYER_X, MAP_PLAYER_Y)));
        s.on(holder, s.event(touch(16, 192, 8, 96), when(),
            fadeOut(BLACK, 10),
            waitFrames(11),
            teleport(MAP_STAGE, MAP_PLAYER_X, MAP_PLAYER_Y)));
        return s;
    }

    // ---------------------------------------------------------------- sounds

    /** A short silent WAV: 8 kHz, 8-bit mono, 0.1 s. */
    static byte[] silentWav()
    {
        // 800 samples at 8000 Hz last 0.1 s.
        int n = 800;
        Bin b = new Bin();
        // The RIFF size is 36 + 800 = 836: "WAVE" (4), the fmt chunk (8 + 16) and the data header
        // (8), plus the samples.
        b.bytes("RIFF".getBytes()).i32(36 + n).bytes("WAVE".getBytes());
        // The format is PCM, mono, 8000 Hz, 8000 bytes per second, 1-byte blocks, 8 bits.
        b.bytes("fmt ".getBytes()).i32(16).u16(1).u16(1).i32(8000).i32(8000).u16(1).u16(8);
        b.bytes("data".getBytes()).i32(n);
        for (int i = 0; i < n; i++)
        {
            // 8-bit WAV samples are unsigned, so 0x80 is the silent midpoint.
            b.u8(0x80);
        }
        return b.toBytes();
    }

    /** A silent standard MIDI file: one track holding only its end. */
    static byte[] silentMidi()
    {
        // The header has length 6, format 0, one track and 96 ticks per quarter note. The track's
        // 4 bytes are delta 0 followed by the end-of-track meta event FF 2F 00.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    public static void main(String[] args) throws IOException
    {
        Bin.write("/Image/" + BANK_EARTH + ".SCD", Bin.scd(Bin.png(16, 16, 0xFF8B5A2B), new int[0][]));
        Bin.write("/Image/" + BANK_STONE + ".SCD", Bin.scd(Bin.png(16, 16, 0xFF808080), new int[0][]));
        Bin.write("/Image/" + BANK_LAVA + ".SCD", Bin.scd(Bin.png(16, 16, 0xFF7A2E1E), new int[0][]));
        Bin.write("/Image/" + BANK_SEA + ".SCD", Bin.scd(Bin.png(16, 16, 0xFF2060A0), new int[0][]));
        stage6().save();
        stage23().save();
        stage3().save();
        stage7().save();
        for (int i = 1; i <= 6; i++)
        {
            Bin.write("/SE_" + i + ".wav", silentWav());
        }
        // Tower.mid and Volcano.mid are named by stage 7's music actions.
        for (String name : new String[] {"Forrest.mid", "Volcano.mid", "Snow.mid", "Tower.mid"})
        {
            Bin.write("/" + name, silentMidi());
        }
        // FairyDustSprite cuts 4x4 particle frames, 7 a row, two rows
        Bin.write("/FairyDust.png", Bin.png(28, 8, 0xFFFFF0A0));
    }
}
