import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes /anim.db (Engine.Game.Animation.AnimationData) and the art banks /Image/NNN.SCD of the
 * sequences (bank 300 + sequence; undeclared sequences share bank 299). The art is blank:
 * flat-colour rectangles. Run from the project root: java -cp target/tools Animations
 *
 * Edit the two tables below. SEQUENCES rows: "SEQS[/VARIANTS] key=value ...", where SEQS and
 * VARIANTS are lists such as 0-3,7. A row without /VARIANTS declares the sequences and gives
 * every variant its keys; a row with /VARIANTS overrides keys for those variants (later rows
 * win). Keys:
 *   vars=N       variant count (declaring rows)          group=G   load group (0 = common, UI)
 *   centre       anchor at the rect's centre (default: bottom centre, the feet)
 *   rect=WxH[@dx,dy] | none   the frame's rectangle and its offset from the anchor
 *   colour=RRGGBB             frames=N   dur=TICKS (ticks a frame)
 *   mode=loop|stop|end        at the last frame: loop, hold it, or end (the player's ended)
 *   boxK=l,t,r,b | none       hit box K on every frame (box 0 defaults to the rect)
 *   boxK@F=l,t,r,b            hit box K on frames F (a list such as 1-2)
 *   moveF=vx,vy,ax,ay         frame F's values 4-7 (8.8 fixed point; _ keeps the object's own)
 * rect, colour and dur take one value a frame separated by ';' (the last one repeats).
 * TYPES rows: "TYPE=SEQ", GameCore.typeSequenceIds (object type to sequence); others get GENERIC.
 */
public class Animations
{
    /**
     * Its keys stand in for every type not in TYPES and for every sequence number, below the
     * highest declared, that no row declares. It must therefore be declared in SEQUENCES.
     */
    static final int GENERIC = 199;
    /**
     * Types 0-159 each get an entry; a TYPES row for type 160 or above throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int TYPE_COUNT = 160;

    /**
     * Row order matters. A variant row throws unless a declaring row for its sequence came
     * earlier, and a later row's keys replace an earlier row's, so "1 colour=30A060" recolours
     * only sequence 1 of "0-3". Every sequence needs vars and rect, and colour wherever rect is
     * not none.
     */
    static final String[] SEQUENCES = {
        // Player forms 0-3 (Player2.setForm; Boss tests sequences 2 and 3). Gravity is 256.
        "0-3 vars=56 group=0 rect=16x32 colour=3060C0 dur=4 move0=_,_,_,256",
        "1 colour=30A060", "2 colour=C06030", "3 colour=A030C0",
        "0-3/0 frames=2 dur=8 move0=0,0,0,256",                 // idle
        "0-3/1 frames=4 dur=3 move0=1024,_,0,_",                // run
        "0-3/2 frames=2 dur=4 move0=1024,_,-128,_",             // skid (velY kept: accelX not mirrored)
        "0-3/3 frames=1 dur=2",                                 // crouch before a jump
        "0-3/4 frames=2 dur=4 move0=_,-2560,_,256",             // rise
        "0-3/5 frames=2 dur=3",                                 // apex
        "0-3/6 frames=2 dur=4",                                 // fall
        "0-3/7 frames=2 dur=4 move0=_,-2048,_,256",             // air jump
        "0-3/8 frames=1 dur=4 move0=0,0,_,_",                   // landing
        "0-3/9-10,12 frames=2 dur=4",
        "0-3/11,20 frames=2 dur=4 move0=_,-1536,_,256",
        // Attacks: 3 frames, box 1 (the blow) on frame 1; the code queues combos in the last two.
        "0-3/16-19,21-35,37,39,41-43,45-53 frames=3 dur=2;2;3 box1@1=4,-28,28,-4",
        "0-3/36,38,40,44 frames=3 dur=2;1;3 box1@1=8,-24,20,-12",
        "0-3/53 dur=2;1;3",
        "2/16 mode=end", "0-3/54 frames=2 dur=3 mode=end",

        // Loading screen (LoadingScene): 5 label, 6 progress bar, 7 base line, 14/51 dots.
        "5 vars=1 group=0 rect=100x12@0,0 colour=404040",
        "6 vars=1 group=0 rect=100x12@0,0 colour=E0C040",
        "7 vars=1 group=0 rect=160x4@0,0 colour=808080",
        "14 vars=64 group=0 centre rect=8x8 colour=FFFFFF",
        "14/51 frames=3 dur=6 rect=4x4@-12,0;12x4@-12,0;20x4@-12,0",
        "14/63 frames=6 dur=1 rect=10x3@-5,8",                  // GameMap's cursor trail
        // UI (F-screenres, tools/ScreenData.java).
        "8 vars=82 group=0 centre rect=14x14 colour=40A0E0",    // item icons, drops (type 108)
        "8/79 rect=none", "8/6,15,80,81 rect=8x8 colour=F0D020",
        "9 vars=43 group=0 centre rect=7x11 colour=FFFFFF",     // digits
        "9/33-42 rect=5x8",
        "10 vars=68 group=0 centre rect=28x3 colour=FFFFFF",    // title
        "10/0 frames=4 dur=6 mode=end rect=120x14", "10/1 rect=120x14",
        "10/44 rect=28x3@-114,7", "10/45 rect=28x3@-74,7", "10/67 rect=28x3@-34,7",
        "10/46 rect=28x3@6,7", "10/64 rect=28x3@46,7", "10/48 rect=28x3@86,7",
        "11 vars=8 group=0 centre rect=8x8 colour=C0C0C0",      // downloads
        "11/1-3 rect=96x64", "11/5 colour=F0D020",
        "12-13 vars=16 group=0 centre rect=40x40 colour=C08060", // portraits
        "15 vars=12 group=0 centre rect=12x12 colour=E0E0E0",   // HUD
        "15/3 rect=70x10 colour=E02020", "15/4 rect=70x10 colour=2040E0",
        "15/5-7 rect=55x8 colour=20C040", "15/10 frames=4 dur=4 rect=160x30", "15/11 rect=18x18",
        "31 vars=40 group=0 centre rect=12x12 colour=E0E060",   // player status icon (36-38)
        "18 vars=8 group=0 rect=24x8@-12,-48 colour=E04040",    // Boss overlay 18/5
        // Weather particles (CameraEffects through CameraSprite).
        "33,59,61,62,127,130 vars=5 group=0 centre frames=4 dur=3 rect=4x4;3x3;2x2;3x3 colour=E0F0FF",
        // Tiled backdrops (TileMap, event action 31): box 0's width is the tile step.
        "29,45,89,96,109,123 vars=3 group=0 rect=120x230@0,0 colour=284060",
        "45,96 colour=406028", "109,123 colour=503020",

        // Stage objects (G-stageres). Box 0 is the body (feet at its bottom), box 1 the blow.
        "140 vars=4 group=0 centre frames=3 dur=2 mode=stop rect=120x20;160x50;200x70 colour=F0F0F0 "
            + "box0=-90,-25,95,20 box1=-100,-60,-60,-20 box2=-60,40,60,70",   // speech bubble (type 41)
        "141 vars=16 group=0 centre rect=40x40 colour=80C080",  // NPC portrait (type 58)
        "142 vars=43 group=142 centre rect=6x6 colour=E0E000",  // world map marks (type 135)
        "142/0 rect=12x12 colour=FFFFFF", "142/1 rect=16x16 colour=F08000",
        "142/6-8,12-14,18-20,24-26 colour=707070", "142/27-42 rect=4x4 colour=C09060",  // G: locked nodes grey, paths
        "143 vars=1 group=143 rect=none",                       // LevelSelect (type 136)
        "150 vars=4 group=150 rect=none",                       // event holder (type 0)
        "151 vars=4 group=151 rect=16x32 colour=C0A060", "151/1 frames=2 dur=6",  // NPC (37)
        "152 vars=8 group=152 rect=20x20 colour=A04040 box1=-10,-20,10,0",       // enemy (6)
        "153 vars=8 group=153 rect=24x24 colour=A06040 box1=-12,-24,12,0",       // enemy (7)
        "152-153/0-2,5-7 move0=0,0,0,256", "152-153/3 move0=768,-1792,0,256",  // C: Boss 6/7 hop: 3 takes off, 4 flies, 5 lands
        "152/0 frames=2",                                       // idle; an enemy (6) split off a dying 7 or 8 goes on at frame 1
        "153/7 frames=2 dur=4;1",                               // the riser's death: frame 1 (one tick) splits off an enemy (6)
        "154 vars=10 group=154 rect=20x28 colour=804080",       // thrower (113)
        "155 vars=12 group=155 centre rect=8x8 colour=FF8080 box1=-4,-4,4,4",    // its shot (121)
        "155/10 move0=1536,0,0,0",                             // C: Monster 121 flies on variant 10
        "156 vars=12 group=156 rect=40x48 colour=602020 box1=-20,-48,20,0",      // boss (126)
        "156/3-4 box1=0,-40,44,-8",
        "156/4 frames=6 dur=3;3;3;3;1;6",                       // its ranged attack: frame 4 (one tick) fires the shot
        "157 vars=13 group=157 centre rect=10x10 colour=FF4040 box1=-5,-5,5,5",  // its shot (127): 10 appears, 12 flies, 11 hits
        "158 vars=4 group=158 rect=16x16 colour=C0C0C0", "158/2-3 box1=-8,-16,8,0",  // hazard (12)
        "159 vars=4 group=159 rect=12x16 colour=808040",        // lever (38)
        "159/1 colour=40A040", "159/2-3 frames=2 dur=12 colour=A0A040",  // G: v1 the other side, v2/v3 turning (longer than a combo)
        "160 vars=8 group=160 rect=48x8 colour=606060",         // platform (134)
        "160/4-5 frames=2 dur=4 colour=909090", "160/6 rect=48x2 colour=303030 box0=none",  // G: v6 retracted, v4/v5 moving
        "161 vars=6 group=161 rect=16x24 colour=40C0C0",        // save point (54)
        "162 vars=3 group=162 rect=20x16 colour=A07020",        // chest (70)
        "162/1 frames=2 dur=4", "162/2 rect=20x6 colour=E0C060",  // G: v1 opening, v2 open
        "163 vars=2 group=163 centre rect=8x8 colour=F0F0A0",   // fairy (106)
        "164 vars=10 group=164 rect=24x20 colour=C08040 box1=-12,-20,12,0",   // G: dashing enemy (8)
        "164/0-2,4-9 move0=0,0,0,256", "164/3 move0=1536,-1792,0,256",  // T2: its dash: 3 leaps toward the player, 4 flies, 5 lands
        "164/7 frames=2 dur=4;1",                               // its death splits off an enemy (6) too
        "166 vars=1 group=166 rect=24x24 colour=8A5A2A",        // T2: crate (2), pushed in form 3
        // C: damage digits (DamageNumber, type 89): variant = digit + base 0 hit, 10 critical, 20 combo,
        // 30 player's damage; box 0's width is the step between digits
        "165 vars=40 group=0 centre rect=5x9 box0=-3,-5,3,4 colour=FFFFFF", "165/10-19 colour=FFE040",
        "165/20-29 colour=FF9020", "165/30-39 colour=FF4040",
        // Every other type: small blank variants.
        GENERIC + " vars=64 group=199 rect=16x16 colour=FF00FF",
    };

    /**
     * A later row for the same type wins.
     */
    static final String[] TYPES = {
        "4=0", "43=12", "41=140", "58=141", "135=142", "136=143", "108=8",
        "0=150", "37=151", "6=152", "7=153", "113=154", "121=155", "126=156", "127=157",
        "12=158", "38=159", "134=160", "54=161", "70=162", "106=163", "8=164", "2=166", "89=165",
    };

    public static void main(String[] args) throws IOException
    {
        // TreeMaps, so sequences and variants are written in ascending number and lastKey is the
        // highest declared sequence.
        Map<Integer, Map<String, String>> seqs = new TreeMap<Integer, Map<String, String>>();
        Map<Integer, Map<Integer, Map<String, String>>> vars = new TreeMap<Integer, Map<Integer, Map<String, String>>>();
        for (String row : SEQUENCES)
        {
            String[] t = row.trim().split("\\s+");
            String[] head = t[0].split("/");
            for (int s : list(head[0]))
            {
                Map<String, String> keys;
                // A declaring row: the first one creates the sequence's maps, and later ones add
                // to or replace its keys.
                if (head.length == 1)
                {
                    if (!seqs.containsKey(s))
                    {
                        seqs.put(s, new LinkedHashMap<String, String>());
                        vars.put(s, new TreeMap<Integer, Map<String, String>>());
                    }
                    keys = seqs.get(s);
                    put(keys, t);
                    continue;
                }
                if (!seqs.containsKey(s))
                {
                    throw new IllegalArgumentException("undeclared sequence " + s + ": " + row);
                }
                // Each listed variant gathers only its own overrides here. They are laid over the
                // sequence's keys when it is written.
                for (int v : list(head[1]))
                {
                    if (!vars.get(s).containsKey(v))
                    {
                        vars.get(s).put(v, new LinkedHashMap<String, String>());
                    }
                    put(vars.get(s).get(v), t);
                }
            }
        }

        // anim.db: u16 type count, one u16 sequence a type, u16 sequence count, then for each
        // sequence u16 group, bank, variant count and entry count, followed by the entries.
        Bin out = new Bin().u16(TYPE_COUNT);
        int[] order = new int[TYPE_COUNT];
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            order[i] = GENERIC;
        }
        for (String row : TYPES)
        {
            String[] p = row.split("=");
            order[Integer.parseInt(p[0].trim())] = Integer.parseInt(p[1].trim());
        }
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            if (!seqs.containsKey(order[i]))
            {
                throw new IllegalArgumentException("type " + i + " names undeclared sequence " + order[i]);
            }
            out.u16(order[i]);
        }

        // Every number from 0 to the highest declared is written. GENERIC (199) is the highest, so
        // 200 sequences go out, and the undeclared numbers among them copy GENERIC's keys and
        // share bank 299.
        int count = ((TreeMap<Integer, ?>)seqs).lastKey() + 1;
        out.u16(count);
        Bank shared = new Bank();
        for (int s = 0; s < count; s++)
        {
            Map<String, String> keys = seqs.containsKey(s) ? seqs.get(s) : seqs.get(GENERIC);
            Bank bank = seqs.containsKey(s) ? new Bank() : shared;
            int variants = Integer.parseInt(keys.get("vars"));
            // Without group a sequence is its own load group; an undeclared one takes GENERIC's
            // group.
            out.u16(keys.containsKey("group") ? Integer.parseInt(keys.get("group")) : s);
            // A declared sequence s has bank 300 + s, so sequence 15 uses /Image/315.SCD.
            out.u16(seqs.containsKey(s) ? 300 + s : 299);
            out.u16(variants);
            Map<Integer, Map<String, String>> listed = seqs.containsKey(s) ? vars.get(s) : new TreeMap<Integer, Map<String, String>>();
            // One more than the listed variants, for the default entry (index 0xFFFF) written next
            // with the sequence's own keys.
            out.u16(listed.size() + 1);
            variant(out, bank, 0xFFFF, keys);
            for (Map.Entry<Integer, Map<String, String>> e : listed.entrySet())
            {
                if (e.getKey() >= variants)
                {
                    throw new IllegalArgumentException("sequence " + s + " has no variant " + e.getKey());
                }
                // Variant keys lie over the sequence's. putAll keeps a replaced key at its old
                // place in the order, and that order decides which box key is applied last.
                Map<String, String> merged = new LinkedHashMap<String, String>(keys);
                merged.putAll(e.getValue());
                variant(out, bank, e.getKey(), merged);
            }
            // The shared bank collects the modules of every undeclared sequence. It is saved once,
            // after the loop, even when empty.
            if (bank != shared)
            {
                bank.save(300 + s);
            }
        }
        shared.save(299);
        out.save("/anim.db");
        System.out.println("anim.db: " + count + " sequences, " + out.toBytes().length + " bytes");
    }

    /** One variant: u16 index, u16 flags, u16 frame count, then per frame 8 values and the boxes. */
    static void variant(Bin out, Bank bank, int index, Map<String, String> k)
    {
        // Frames default to 1 and dur to 4 ticks. A mode other than end or stop writes 0, the same
        // as loop.
        int frames = k.containsKey("frames") ? Integer.parseInt(k.get("frames")) : 1;
        String mode = k.containsKey("mode") ? k.get("mode") : "loop";
        out.u16(index).u16(mode.equals("end") ? 64 : mode.equals("stop") ? 4 : 0).u16(frames);
        for (int f = 0; f < frames; f++)
        {
            // pick on a missing rect throws NullPointerException, so every sequence must give
            // rect, if only none.
            String rect = pick(k.get("rect"), f);
            int module = 0xFFFF;
            // With rect=none the frame has no module (0xFFFF) and box 0 becomes -8,-16,8,0.
            int[] r = {-8, -16, 0, 0};
            if (!rect.equals("none"))
            {
                String[] p = rect.split("@");
                String[] wh = p[0].split("x");
                int w = Integer.parseInt(wh[0]);
                int h = Integer.parseInt(wh[1]);
                // An explicit @dx,dy is the rect's top-left relative to the anchor; centre then
                // has no effect.
                if (p.length > 1)
                {
                    String[] d = p[1].split(",");
                    r = new int[] {Integer.parseInt(d[0]), Integer.parseInt(d[1]), w, h};
                }
                else
                {
                    // The anchor is at bottom centre, or at the centre with the centre key. 16x32
                    // gives {-8,-32,16,32}, so box 0 is -8,-32,8,0. A centred 5x9 gives -2,-4,
                    // since (-5)/2 rounds toward zero.
                    r = new int[] {-w / 2, k.containsKey("centre") ? -h / 2 : -h, w, h};
                }
                // colour is read only for frames with a rect, as hex RRGGBB. The same size and
                // colour reuse one module.
                module = bank.module(w, h, Integer.parseInt(pick(k.get("colour"), f), 16));
            }
            // Negative values go out as their low 16 bits: -8 as 0xFFF8.
            out.u16(module).u16(r[0]).u16(r[1]).u16(k.containsKey("dur") ? Integer.parseInt(pick(k.get("dur"), f)) : 4);
            String move = k.get("move" + f);
            // A move value needs four comma-separated parts. _ becomes 9999, which keeps the
            // object's own value.
            String[] m = move == null ? new String[] {"_", "_", "_", "_"} : move.split(",");
            for (int i = 0; i < 4; i++)
            {
                out.u16(m[i].equals("_") ? 9999 : Integer.parseInt(m[i]));
            }
            List<String> boxes = new ArrayList<String>();
            // Box 0 starts as the rect, given as left, top, right and bottom relative to the
            // anchor.
            boxes.add(r[0] + "," + r[1] + "," + (r[0] + r[2]) + "," + (r[1] + r[3]));
            if (rect.equals("none"))
            {
                boxes.set(0, "-8,-16,8,0");
            }
            // Box keys apply in the map's key order. boxK and boxK@F for the same K both match
            // frame F, and whichever comes later wins there.
            for (Map.Entry<String, String> e : k.entrySet())
            {
                String key = e.getKey();
                if (!key.startsWith("box"))
                {
                    continue;
                }
                // "box1@1-2" splits into box 1 and frames 1-2; a key without @ covers every frame.
                String[] p = key.substring(3).split("@");
                if (p.length > 1 && !list(p[1]).contains(f))
                {
                    continue;
                }
                int n = Integer.parseInt(p[0]);
                // Skipped box numbers are padded with none, which is written as four 9999 words.
                while (boxes.size() <= n)
                {
                    boxes.add("none");
                }
                boxes.set(n, e.getValue());
            }
            out.u16(boxes.size());
            for (String b : boxes)
            {
                if (b.equals("none"))
                {
                    out.u16(9999).u16(9999).u16(9999).u16(9999);
                    continue;
                }
                // A box value must give exactly four numbers, since each box takes four words.
                for (String v : b.split(","))
                {
                    out.u16(Integer.parseInt(v));
                }
            }
        }
    }

    /** The modules of one bank: distinct (w, h, colour) rectangles laid out left to right. */
    static class Bank
    {
        /**
         * Each module is x, y, w, h, colour.
         */
        final List<int[]> modules = new ArrayList<int[]>();

        int module(int w, int h, int rgb)
        {
            // x is the sum of the widths before it: after a 16x32 and a 14x14 module the next
            // starts at x 30. y is always 0.
            int x = 0;
            for (int i = 0; i < modules.size(); i++)
            {
                int[] m = modules.get(i);
                if (m[2] == w && m[3] == h && m[4] == rgb)
                {
                    return i;
                }
                x += m[2];
            }
            modules.add(new int[] {x, 0, w, h, rgb});
            return modules.size() - 1;
        }

        void save(int number) throws IOException
        {
            // The image is at least 1x1, so a bank with no modules still writes a valid PNG.
            int w = 1;
            int h = 1;
            for (int[] m : modules)
            {
                w = Math.max(w, m[0] + m[2]);
                h = Math.max(h, m[3]);
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[][] rects = new int[modules.size()][];
            for (int i = 0; i < rects.length; i++)
            {
                int[] m = modules.get(i);
                for (int y = 0; y < m[3]; y++)
                {
                    for (int x = 0; x < m[2]; x++)
                    {
                        // Forced opaque, since RRGGBB carries no alpha.
                        img.setRGB(m[0] + x, y, 0xFF000000 | m[4]);
                    }
                }
                // Only x, y, w and h are kept; Bin.scd pads the two further words with 0.
                rects[i] = new int[] {m[0], m[1], m[2], m[3]};
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            Bin.write("/Image/" + number + ".SCD", Bin.scd(png.toByteArray(), rects));
        }
    }

    static void put(Map<String, String> keys, String[] tokens)
    {
        // Token 0 is the head. A token without = (centre) is stored with an empty value, and a
        // repeated key keeps its place but takes the new value.
        for (int i = 1; i < tokens.length; i++)
        {
            int eq = tokens[i].indexOf('=');
            keys.put(eq < 0 ? tokens[i] : tokens[i].substring(0, eq), eq < 0 ? "" : tokens[i].substring(eq + 1));
        }
    }

    /** The f-th of values separated by ';', the last one repeating. */
    static String pick(String values, int f)
    {
        // "2;2;3" gives 2, 2 and 3 for frames 0-2, and 3 for every later frame.
        String[] p = values.split(";");
        return p[Math.min(f, p.length - 1)];
    }

    /** "0-3,7" as a list of numbers. */
    static List<Integer> list(String spec)
    {
        List<Integer> l = new ArrayList<Integer>();
        // "0-3,7" gives 0,1,2,3,7. A reversed range such as 3-1 gives nothing, and negative
        // numbers cannot be written because - always splits a range.
        for (String part : spec.split(","))
        {
            String[] r = part.split("-");
            int a = Integer.parseInt(r[0]);
            int b = r.length > 1 ? Integer.parseInt(r[1]) : a;
            for (int i = a; i <= b; i++)
            {
                l.add(i);
            }
        }
        return l;
    }
}
