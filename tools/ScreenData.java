/*
 * Builds three binary resources from the tables in this class and writes them under
 * src/main/resources through Bin, in little-endian words. dataDb packs ITEMS, FORMULAS and the
 * formula rows into /data.db, and uiDb parses every LEVELS row with the CELL pattern into a shared
 * text table followed by per-level cell records. fontBin gathers every character from the string
 * and char literals of the Java sources, draws them side by side on one strip and stores the inked
 * rows as a 1-bit sheet in /font.bin. LEVELS is filled by the static block when the class loads,
 * so it is complete before main calls the three builders in turn.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the three tables the game loads before its first frame: /data.db (GameDataTables.loadData:
 * the item table, the stat formulas and the formula rows), /UI.db (GameMap.load: every UI level as
 * cells with their texts, animation slots and command blocks) and /font.bin (BitmapFont.load: a
 * 1-bit font of every character the sources' string literals hold, rendered from WenQuanYi Zen Hei
 * of the Debian package fonts-wqy-zenhei). Run from the project root, after any text changes:
 * javac -d target/tools tools/*.java && java -cp target/tools ScreenData
 */
public class ScreenData
{
    // ------------------------------------------------------------------ animation sequences (anim.db)

    /** Item icons (variant = item stat 17; 79 shows nothing, 6 and 15 are the gold pickups). */
    static final int ICON = 8;
    /** ScreenController.drawNumber digits: 1-10 big, 33-42 small, 22 one fixed frame. */
    static final int DIGITS = 9;
    /** Title parts: 0/1 banner, 44 45 67 46 64 48 the title entries' highlight. */
    static final int TITLE = 10;
    /** Download list: 1-3 previews, 5/6 selected and unselected dot. */
    static final int DOWNLOAD = 11;
    /** HUD parts: 0-2 weapon icons, 3/4 HP/MP gauge, 5/6/7 status gauges, 8/9 ability icons, 10 game over. */
    static final int HUD = 15;

    // ------------------------------------------------------------------------------------- items

    /** Item types (stat 4): potions and food, equipment (subtype = equipment slot 0-4), the rest. */
    static final int USE = 0, GEAR = 1, KEEP = 2;

    /**
     * One row an item, by id: name, type, subtype, level needed, price (the shops sell at half),
     * sell value, stack limit, stat bonuses (hp mp maxhp maxmp atk def crit exp as stats 6-15),
     * description.
     */
    static final String[] ITEMS = {
        // id name      type sub lvl price sell stack bonuses           description
        "0  小红药水    0 0  0    40   10  20   hp=50              恢复50点生命",
        "1  小蓝药水    0 0  0    40   10  20   mp=30              恢复30点魔法",
        "2  大红药水    0 0  0   120   30  20   hp=150             恢复150点生命",
        "3  大蓝药水    0 0  0   120   30  20   mp=100             恢复100点魔法",
        "4  万能药      0 0  0   200   50  20   hp=100,mp=100      恢复生命和魔法各100点",
        "5  还魂丹      0 0  0   600  150  9    hp=999,mp=999      恢复全部生命和魔法",
        "6  村长的信    2 0  0     0    0  9    -                  村长托付的一封信",
        "7  力量果      0 0  0   800  200  9    atk=1              永久提升1点攻击",
        "8  守护果      0 0  0   800  200  9    def=1              永久提升1点防御",
        "9  狼牙        2 0  0     0    0  99   -                  野狼的牙齿，任务需要",
        "10 熊皮        2 0  0     0    0  99   -                  厚实的熊皮，任务需要",
        "11 蛇胆        2 0  0     0    0  99   -                  毒蛇的胆，任务需要",
        "12 古老钥匙    2 0  0     0    0  9    -                  能打开古老的门",
        "13 神秘宝石    2 0  0     0    0  9    -                  闪着微光的宝石",
        "14 兽骨        2 0  0    20   10  99   -                  野兽的骨头，可以卖钱",
        "15 羽毛        2 0  0    20   10  99   -                  轻飘飘的羽毛，可以卖钱",
        "16 灵草        2 0  0    40   20  99   -                  林中的灵草，可以卖钱",
        "17 碎石        2 0  0    10    5  99   -                  普通的碎石，可以卖钱",
        "18 冰晶        2 0  0     0    0  9    -                  雪原的冰晶，任务需要",
        "19 火焰石      2 0  0    60   30  99   -                  火山的石头，可以卖钱",
        "20 蘑菇        2 0  0    10    5  99   -                  林中的蘑菇",
        "21 树枝        2 0  0    10    5  99   -                  结实的树枝",
        "22 雪莲        2 0  0    30   15  99   -                  雪原上的花",
        "23 魔核        2 0  0   200  100  99   -                  魔物体内的结晶",
        "24 旧地图      2 0  0     0    0  9    -                  一张旧地图",
        "25 护身符碎片  2 0  0     0    0  9    -                  护身符的一部分，任务需要",
        "26 王冠        2 0  0     0    0  9    -                  古代国王的王冠",
        "27 木剑        1 0  1    60   15  9    atk=3              练习用的木剑",
        "28 铁剑        1 0  1   100   25  9    atk=5              普通的铁剑",
        "29 钢剑        1 0  3   300   75  9    atk=8              锋利的钢剑",
        "30 青铜剑      1 0  5   500  125  9    atk=11             古老的青铜剑",
        "31 银剑        1 0  7   800  200  9    atk=14             银制的剑",
        "32 精钢剑      1 0  9  1200  300  9    atk=18             精钢打造的剑",
        "33 火焰剑      1 0  11 1600  400  9    atk=22             带着火焰的剑",
        "34 寒冰剑      1 0  13 2000  500  9    atk=26             带着寒气的剑",
        "35 雷光剑      1 0  15 2600  650  9    atk=30             带着雷光的剑",
        "36 圣剑        1 0  18 3200  800  9    atk=35             传说中的圣剑",
        "37 重剑        1 0  1   150   35  9    atk=6              厚重的剑",
        "38 短刀        1 1  1    80   20  9    atk=3              轻快的短刀",
        "39 双刀        1 1  3   300   75  9    atk=6              一对短刀",
        "40 弯刀        1 1  5   600  150  9    atk=9              弯曲的刀",
        "41 飞刀        1 1  8  1000  250  9    atk=13             能快速出手的刀",
        "42 影刃        1 1  11 1500  375  9    atk=17             影子般的刀刃",
        "43 风刃        1 1  14 2100  525  9    atk=22             快如疾风的刀刃",
        "44 疾风双刃    1 1  17 2800  700  9    atk=27             最快的双刃",
        "45 木锤        1 2  1   100   25  9    atk=6              沉重的木锤",
        "46 铁锤        1 2  4   400  100  9    atk=10             沉重的铁锤",
        "47 战斧        1 2  7   800  200  9    atk=15             战士用的斧",
        "48 巨斧        1 2  10 1300  325  9    atk=20             巨大的斧",
        "49 雷锤        1 2  13 1900  475  9    atk=25             带着雷光的锤",
        "50 破城锤      1 2  16 2600  650  9    atk=31             能打破城门的锤",
        "51 神锤        1 2  19 3400  850  9    atk=37             神匠打造的锤",
        "52 布衣        1 3  1    40   10  9    def=1              普通的布衣",
        "53 皮甲        1 3  1   100   25  9    def=3              轻便的皮甲",
        "54 轻甲        1 3  1   150   35  9    def=4              轻便的铠甲",
        "55 锁子甲      1 3  4   400  100  9    def=6              铁环编成的甲",
        "56 铁甲        1 3  6   700  175  9    def=8              厚重的铁甲",
        "57 钢甲        1 3  8  1000  250  9    def=10             坚固的钢甲",
        "58 银甲        1 3  10 1400  350  9    def=12             银制的铠甲",
        "59 火鳞甲      1 3  12 1800  450  9    def=15             火蜥的鳞片做的甲",
        "60 冰晶甲      1 3  14 2300  575  9    def=18             冰晶做的甲",
        "61 龙鳞甲      1 3  17 3000  750  9    def=22             龙鳞做的甲",
        "62 铜戒指      1 4  1   100   25  9    atk=1              普通的戒指",
        "63 银戒指      1 4  3   300   75  9    atk=2,def=1        银制的戒指",
        "64 力量护符    1 4  5   600  150  9    atk=4              能增加力量的护符",
        "65 守护护符    1 4  5   600  150  9    def=4              能增加防御的护符",
        "66 幸运石      1 4  6   700  175  9    crit=5             能带来好运的石头",
        "67 勇者徽章    1 4  8  1000  250  9    atk=5,def=3        勇者的徽章",
        "68 金戒指      1 4  10 1400  350  9    atk=6,crit=3       金制的戒指",
        "69 猎人项链    1 4  12 1800  450  9    atk=4,crit=8       猎人的项链",
        "70 守卫项链    1 4  14 2200  550  9    def=8,crit=2       守卫的项链",
        "71 龙之眼      1 4  17 3000  750  9    atk=8,def=5,crit=5 龙的眼睛做的宝石",
        "72 面包        0 0  0    20    5  20   hp=20              恢复20点生命",
        "73 烤肉        0 0  0    60   15  20   hp=80              恢复80点生命",
        "74 清水        0 0  0    20    5  20   mp=15              恢复15点魔法",
        "75 蜂蜜        0 0  0    60   15  20   hp=30,mp=10        恢复少量生命和魔法",
        "76 生命之果    0 0  0  1000  250  9    maxhp=10,hp=10     永久提升10点生命上限",
        "77 魔力之果    0 0  0  1000  250  9    maxmp=5,mp=5       永久提升5点魔法上限",
        "78 技能书      0 0  0   200    0  99   -                  记载着技能的书，使用获得1技能点",
    };

    /** Bonus names and their item stat numbers (Player2.applyItemBonuses / recalcStats). */
    static final String[] BONUS = {"hp", "mp", "maxhp", "maxmp", "atk", "v6", "def", "v7", "crit", "exp"};

    // ---------------------------------------------------------------------------- stat formulas

    /**
     * Formula rows (GameDataTables.evaluateFormula at level j): base + per*j + sq*j*j, in whole
     * units (the tool stores them as 8.8 fixed point, the callers shift the result >> 8).
     */
    static final double[][] FORMULAS = {
        // base  per   sq
        {0, 0, 0},       // 0 zero
        {8, 2, 0},       // 1 player attack
        {2, 1, 0},       // 2 player defence
        {4.5, 0.5, 0},   // 3 player critical chance (percent)
        {80, 20, 0},     // 4 player health
        {30, 5, 0},      // 5 player magic
        {20, 8, 2},      // 6 experience to the next level
        {10, 2, 0},      // 7 enemy attack
        {1, 1, 0},       // 8 enemy defence
        {50, 10, 0},     // 9 enemy health (Boss halves it)
        {4, 2, 0},       // 10 enemy experience
        {2, 0, 0},       // 11 enemy shot frame
        {5, 0, 0},       // 12 enemy small constant
        {5, 2, 0},       // 13 boss health (the boss multiplies it by ten)
        {2, 0.6, 0},     // 14 boss attack (the boss triples it)
    };

    /**
     * Formula rows (GameDataTables.formulaRows), 13 formula indexes each (GameObject attrs 0-12).
     * Player2: 0 attack, 1 defence, 2 critical chance, 3 health, 4 magic, 5 next level. Boss: 0
     * attack, 1 defence, 2 health, 3 extra, 6 shot frame, 7 experience.
     */
    static final int[] PLAYER_ROW = {1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Used by dataDb for every one of the 20 rows except 0, 18 and 10. Read by position: attack
     * uses formula 7, defence 8, health 9, the extra slot 12, slot 6 (shot frame) 11 and slot 7
     * (experience) 10.
     */
    static final int[] ENEMY_ROW = {7, 8, 9, 12, 0, 0, 11, 10, 0, 0, 0, 0, 0};
    /** Row 10, the stage boss's: lighter than an enemy's, as the boss scales it up. */
    static final int[] BOSS_ROW = {14, 12, 13, 12, 0, 0, 11, 10, 0, 0, 0, 0, 0};

    // ------------------------------------------------------------------------------ UI levels

    /**
     * Every UI level, one cell a line: index, x y w h on the 240x320 screen, fill colour (ARGB4444,
     * used as text colour by text cells; - none), slot 0 (drawn unselected) and slot 1 (drawn
     * selected) as sequence/variant (- none), options (show/hide, text mode m0-m3, anchor TL TC TR
     * L C R), then the text (- none, ~ a label the code sets), and after " @ " the command blocks:
     * "keys: command arg, ..." separated by ";". Missing indexes are hidden empty cells.
     */
    static final Map<Integer, String[]> LEVELS = new TreeMap<>();

    /**
     * Runs at class load and fills LEVELS, which uiDb reads later. Where two levels share one
     * array (9 and 10, 11 and 39, the dialog arrays), uiDb still encodes each level on its own, so
     * each copy gets its own text slots.
     */
    static
    {
        // Splash: the code fills it orange while cell 1 shows variant 1, then turns cell 0 black
        // (tick 50) and opens level 22 (tick 100).
        LEVELS.put(37, new String[] {
            "0   0 0 240 320    F000  -     -      show     -",
            "1   60 120 120 40  -     -     10/1   show     -",
            "2   0 200 240 16   FFFF  -     -      show,TC  示例工作室 出品",
        });
        // Sound question after the splash; either answer opens the title.
        LEVELS.put(22, new String[] {
            "0   0 0 240 320    F000  -     -      show     -",
            "1   0 140 240 16   FFFF  -     -      show,TC  是否开启声音？",
            "2   8 298 80 16    FFFF  -     -      show,TL  是",
            "3   152 298 80 16  FFFF  -     -      show,TR  否",
            "4   0 0 240 320    -     -     -      show     -"
                + " @ fire,soft1: soundOn, close 22, open 0, goto 0, sel 0"
                + " ; soft2: soundOff, close 22, open 0, goto 0, sel 0",
        });
        // Title: cell 0 waits for a key, then the code shows cells 1-4 and 12 and selects cell 2,
        // whose variant (TITLE 44...) underlines one of the six words; left/right choose.
        LEVELS.put(0, new String[] {
            "0   0 0 240 320    F112  -     10/0   show     -",
            "1   0 196 240 24   F225  -     -      hide     -",
            "2   0 200 240 16   -     10/44 10/44  hide     -",
            "3   0 226 24 16    FFFF  -     -      hide,TC  <",
            "4   216 226 24 16  FFFF  -     -      hide,TC  >",
            "5   0 250 240 16   FFE0  -     -      show,TC  按任意键开始",
            "6   0 0 1 1        -     -     -      hide     -",
            "7   0 202 40 16    FFFF  -     -      show,TC  开始",
            "8   40 202 40 16   FFFF  -     -      show,TC  帮助",
            "9   80 202 40 16   FFFF  -     -      show,TC  更多",
            "10  120 202 40 16  FFFF  -     -      show,TC  关于",
            "11  160 202 40 16  FFFF  -     -      show,TC  设置",
            "12  140 300 96 16  FFFF  -     -      hide,TR  精品推荐",
            "13  200 202 40 16  FFFF  -     -      show,TC  退出",
            "14  24 226 192 16  FAAA  -     -      show,TC  左右键选择 确定键进入",
        });
        // Text page (help, about, credits): the code sets cell 4 and its mode.
        LEVELS.put(4, new String[] {
            "0   0 0 240 320    F112  -     -      show     -",
            "1   0 0 240 48     -     -     -      show     -",
            "2   0 290 236 20   FFFF  -     -      show,R   右软键返回",
            "3   0 20 240 8     -     10/44 -      show     -",
            "4   8 56 224 208   FFFF  -     -      show,m3  ~"
                + " @ soft2,soft1,fire: close 4, open 0, goto 0, sel 2",
        });
        // Sound settings from the title.
        LEVELS.put(5, new String[] {
            "0   0 0 240 320    F112  -     -      show     -",
            "1   0 0 240 48     FFFF  -     -      show,C   声音设置",
            "2   0 200 240 16   FAAA  -     -      show,TC  确定键切换开关",
            "5   176 290 60 20  FFFF  -     -      show,R   返回",
            "6   40 100 160 20  -     -     -      hide     -",
            "7   40 100 160 20  FFFF  -     -      show,C   ~",
            "8   40 130 160 20  -     -     -      hide     -",
            "9   40 130 160 20  FFFF  -     -      show,C   ~",
        });
        // Save slots: cells 5-7 are the slots, 8+5i..12+5i their labels.
        List<String> slots = new ArrayList<>();
        // Built in a loop, unlike the literal tables, because the three slots repeat at a fixed
        // step; CELL accepts the single spaces the concatenated rows use.
        slots.add("0   0 0 240 320    F112  -     -      show     -");
        slots.add("1   0 0 240 48     FFFF  -     -      show,C   选择存档");
        // i = 0, 1, 2 places the slots at y = 56, 128 and 200, each 64 high with an 8-pixel gap
        // before the next.
        for (int i = 0; i < 3; i++)
        {
            int y = 56 + 72 * i;
            // Cells 2-4 are the filled panels behind the slots, and cells 5-7 sit over them at the
            // same rectangle with no fill and no slots.
            slots.add((2 + i) + " 8 " + y + " 224 64  F225 - - show -");
            slots.add((5 + i) + " 8 " + y + " 224 64  - - - show -");
            // The five labels of slot i take cells 8+5i to 12+5i, so slot 2 ends at cell 22 and
            // cell 23 below is the first free index.
            slots.add((8 + 5 * i) + " 16 " + (y + 6) + " 104 14  FFFF - - show,TL ~");
            slots.add((9 + 5 * i) + " 16 " + (y + 22) + " 104 14  FFFF - - show,TL ~");
            slots.add((10 + 5 * i) + " 120 " + (y + 6) + " 104 14  FFFF - - show,TR ~");
            slots.add((11 + 5 * i) + " 16 " + (y + 42) + " 208 14  FFFF - - show,TL ~");
            // Same top line as cell 9+5i plus two pixels, but full width and centred, so this
            // label and the two above it overlap.
            slots.add((12 + 5 * i) + " 16 " + (y + 24) + " 208 14  FFFF - - show,TC ~");
        }
        // Index 23 comes right after the last slot label (12 + 5*2 = 22), so uiDb fills no gap
        // here.
        slots.add("23  4 282 232 16   FFFF  -     -      show,TL  确定：开始  0键：删除");
        slots.add("24  176 300 60 16  FFFF  -     -      show,TR  返回");
        // Turns the list into the array type LEVELS holds; the list is not used again.
        LEVELS.put(21, slots.toArray(new String[0]));
        // HUD while playing: soft keys open the menu (level 1) and the options (level 11).
        LEVELS.put(3, new String[] {
            "0   50 16 70 10    F400  -     -      show     -",
            "1   50 30 70 10    F004  -     -      show     -"
                + " @ soft1: unsel 1, close 3, open 1, goto 1, sel 12, pause"
                + " ; soft2: unsel 1, open 11, goto 11, sel 5, pause",
            "2   214 2 24 24    F333  -     -      show     -",
            "3   50 16 70 10    -     -     15/3   show     -",
            "4   50 30 70 10    -     -     15/4   show     -",
            "5   2 2 44 44      -     12/0  -      show     -",
            "6   126 2 12 12    -     -     15/8   show     -",
            "7   142 2 12 12    -     -     15/9   show     -",
            "8   126 18 12 12   -     -     15/0   show     -",
            "9   214 2 24 24    -     -     8/79   show     -",
            "10  142 18 12 12   -     -     31/36  show     -",
            "12  26 52 20 12    FFFF  -     -      show,TL  Lv",
            "13  40 50 24 16    -     -     9/1    show     -",
            "14  60 8 28 12     -     -     9/33   show     -",
            "15  98 8 28 12     -     -     9/33   show     -",
            "17  60 24 28 12    -     -     9/33   show     -",
            "18  98 24 28 12    -     -     9/33   show     -",
            "22  4 234 14 14    -     8/79  -      show     -",
            "23  22 234 160 14  FFFF  -     -      show,L   ~",
            "24  4 252 14 14    -     8/79  -      show     -",
            "25  22 252 160 14  FFFF  -     -      show,L   ~",
            "26  4 270 14 14    -     8/79  -      show     -",
            "27  22 270 160 14  FFFF  -     -      show,L   ~",
        });
        // In-game menu pages (the code draws the top and bottom bars): 1 status, 2 bag, 6
        // equipment, 7 skills, 8 quests, 9/10 system; cell 12 is the page tab.
        LEVELS.put(1, new String[] {
            "0   0 48 240 224   F112  -     -      show     -",
            "12  60 10 120 28   FFFF  -     -      show,C   < 状态 >",
            "14  141 94 55 8    F311  -     -      show     -",
            "15  8 56 48 48     -     12/0  -      show     -",
            "16  141 116 55 8   F113  -     -      show     -",
            "17  141 135 55 8   F131  -     -      show     -",
            "18  100 90 40 14   FFFF  -     -      show,TL  生命",
            "19  141 94 55 8    -     -     15/5   show     -",
            "20  100 112 40 14  FFFF  -     -      show,TL  魔法",
            "21  141 116 55 8   -     -     15/6   show     -",
            "22  100 131 40 14  FFFF  -     -      show,TL  经验",
            "23  141 135 55 8   -     -     15/7   show     -",
            "24  64 60 40 14    FFFF  -     -      show,TL  等级",
            "25  104 56 30 16   -     -     9/1    show     -",
            "27  8 228 72 14    FFE0  -     -      hide,TL  火狐",
            "29  84 228 72 14   FFE0  -     -      hide,TL  冰熊",
            "31  160 228 72 14  FFE0  -     -      hide,TL  剑气",
            "33  8 248 72 14    FFE0  -     -      hide,TL  第二武器",
            "35  84 248 72 14   FFE0  -     -      hide,TL  第三武器",
            "37  8 166 40 14    FFFF  -     -      show,TL  攻击",
            "38  48 166 30 14   -     -     9/33   show     -",
            "39  8 186 40 14    FFFF  -     -      show,TL  速攻",
            "40  48 186 30 14   -     -     9/33   show     -",
            "41  8 206 40 14    FFFF  -     -      show,TL  重击",
            "42  48 206 30 14   -     -     9/33   show     -",
            "43  124 166 40 14  FFFF  -     -      show,TL  防御",
            "44  164 166 30 14  -     -     9/33   show     -",
            "45  124 186 40 14  FFFF  -     -      show,TL  暴击",
            "46  164 186 30 14  -     -     9/33   show     -",
            "50  141 102 24 10  -     -     9/33   show     -",
            "51  166 100 8 12   FFFF  -     -      show,TL  /",
            "52  176 102 24 10  -     -     9/33   show     -",
            "53  141 124 24 10  -     -     9/33   show     -",
            "55  166 122 8 12   FFFF  -     -      show,TL  /",
            "54  176 124 24 10  -     -     9/33   show     -",
            "56  141 144 55 10  -     -     9/33   show     -",
            "60  4 284 232 16   FFFF  -     -      show,TL  ~",
        });
        // The bag page repeats four list rows, so its cells are built in a loop like the save
        // slots.
        List<String> bag = new ArrayList<>();
        bag.add("0   0 48 240 224   F112  -     -      show     -");
        bag.add("12  60 10 120 28   FFFF  -     -      show,C   < 背包 >");
        // Description area below the four list rows; cell 41 puts the focused item's icon at its
        // left edge.
        bag.add("15  26 158 206 108 FFFF  -     -      show,TL  ~");
        bag.add("25  228 105 6 12   F888  -     -      show     -");
        // Rows at y = 56, 80, 104, 128. Row i uses name cell 26+2i, count cell 27+2i and icon cell
        // 37+i, so the loop fills 26-33 and 37-40.
        for (int i = 0; i < 4; i++)
        {
            int y = 56 + 24 * i;
            bag.add((26 + 2 * i) + " 26 " + y + " 150 20  FFFF - - show,L ~");
            bag.add((27 + 2 * i) + " 176 " + y + " 40 20  FFFF - - show,R ~");
            // The icon is 14 high and drawn 3 pixels lower than the 20-high text row, which
            // centres it in the row.
            bag.add((37 + i) + " 8 " + (y + 3) + " 14 14  - 8/79 - show -");
        }
        // Cell 41 comes after the loop's last icon (40).
        bag.add("41  8 158 14 14    -     8/79  -      show     -");
        bag.add("42  4 284 232 16   FFFF  -     -      show,TL  ~");
        LEVELS.put(2, bag.toArray(new String[0]));
        List<String> gear = new ArrayList<>();
        gear.add("0   0 48 240 224   F112  -     -      show     -");
        // Five equipment slot names; row i of the loop pairs name cell 1+i with icon cell 31+i.
        String[] slotNames = {"武器", "第二武器", "第三武器", "防具", "饰品"};
        // Rows at y = 56, 82, 108, 134, 160, which gives cells 1-5 and 31-35.
        for (int i = 0; i < 5; i++)
        {
            int y = 56 + 26 * i;
            gear.add((1 + i) + " 120 " + y + " 64 20  FFFF - - show,L " + slotNames[i]);
            // The icon cell has item variant 79 in both its unselected and selected slot.
            gear.add((31 + i) + " 200 " + (y + 3) + " 14 14  - 8/79 8/79 show -");
        }
        gear.add("12  60 10 120 28   FFFF  -     -      show,C   < 装备 >");
        String[] statNames = {"攻击", "速攻", "重击", "防御", "暴击"};
        // Digit cell for each entry of statNames in turn, so the attack label is paired with cell
        // 27 and the critical label with cell 25. Keep the two arrays aligned when either one
        // changes.
        int[] statCells = {27, 28, 29, 26, 25};
        for (int i = 0; i < 5; i++)
        {
            // Rows at y = 140, 158, ..., 212, one 18 pixels below the last. Label cells 19-23 sit
            // at x 8 and digit cells at x 48.
            int y = 140 + 18 * i;
            gear.add((19 + i) + " 8 " + y + " 40 14  FFFF - - show,TL " + statNames[i]);
            gear.add(statCells[i] + " 48 " + y + " 30 14  - - 9/33 show -");
        }
        gear.add("30  124 210 112 58 FFFF  -     -      show,TL  ~");
        // A 1x1 cell whose selected slot is sequence 0, variant 0; its size does not limit what
        // that slot draws.
        gear.add("36  48 124 1 1     -     -     0/0    show     -");
        gear.add("41  124 192 14 14  -     8/79  -      show     -");
        gear.add("42  142 190 94 16  FFFF  -     -      show,L   ~");
        gear.add("43  4 284 232 16   FFFF  -     -      show,TL  ~");
        LEVELS.put(6, gear.toArray(new String[0]));
        // Skills page: three 10x10 markers beside three name/value row pairs, then a highlighted
        // line, a text area and a bottom line.
        LEVELS.put(7, new String[] {
            "0   0 48 240 224   F112  -     -      show     -",
            "12  60 10 120 28   FFFF  -     -      show,C   < 技能 >",
            "15  8 64 10 10     F555  -     -      show     -",
            "17  8 94 10 10     F555  -     -      show     -",
            "19  8 124 10 10    F555  -     -      show     -",
            "20  24 60 120 20   FFFF  -     -      show,L   ~",
            "21  150 60 80 20   FFFF  -     -      show,R   ~",
            "22  24 90 120 20   FFFF  -     -      show,L   ~",
            "23  150 90 80 20   FFFF  -     -      show,R   ~",
            "24  24 120 120 20  FFFF  -     -      show,L   ~",
            "25  150 120 80 20  FFFF  -     -      show,R   ~",
            "26  8 156 224 16   FFE0  -     -      show,L   ~",
            "30  8 180 224 84   FFFF  -     -      show,TL  ~",
            "35  4 284 232 16   FFFF  -     -      show,TL  ~",
        });
        // Quest page: four list lines (cells 15-18), a scroll marker at cell 20 and a detail text
        // area at cell 22.
        LEVELS.put(8, new String[] {
            "0   0 48 240 224   F112  -     -      show     -",
            "12  60 10 120 28   FFFF  -     -      show,C   < 任务 >",
            "14  4 284 232 16   FFFF  -     -      show,TL  ~",
            "15  8 56 212 20    FFFF  -     -      show,L   ~",
            "16  8 78 212 20    FFFF  -     -      show,L   ~",
            "17  8 100 212 20   FFFF  -     -      show,L   ~",
            "18  8 122 212 20   FFFF  -     -      show,L   ~",
            "20  226 106 6 12   F888  -     -      show     -",
            "22  8 150 224 110  FFFF  -     -      show,TL  ~",
        });
        // The code moves from the tab to cell 15 and answers fire on cell 18; the cells' own
        // blocks move between 15, 16 and 18 and toggle the sound.
        String[] system = {
            "0   0 48 240 224   F112  -     -      show     -",
            "12  60 10 120 28   FFFF  -     -      show,C   < 系统 >",
            "15  40 70 160 20   FFFF  -     -      show,C   ~"
                + " @ fire: sfx ; down: unsel 15, sel 16 ; up,soft2: unsel 15, sel 12",
            "16  40 96 160 20   FFFF  -     -      show,C   ~"
                + " @ fire: music ; down: unsel 16, sel 18 ; up: unsel 16, sel 15 ; soft2: unsel 16, sel 12",
            "18  40 122 160 20  FFFF  -     -      show,C   返回标题画面"
                + " @ up: unsel 18, sel 16 ; soft2: unsel 18, sel 12",
            "22  4 284 232 16   FFFF  -     -      show,TL  ~",
        };
        // The same array serves levels 9 and 10, so both pages have identical cells and command
        // blocks.
        LEVELS.put(9, system);
        // Encoded as its own level, so its label cells get text slots separate from level 9's.
        LEVELS.put(10, system);
        // Options over the HUD (soft key 2 in play).
        String[] options = {
            "0   30 90 180 130  F225  -     -      show     -",
            "1   30 94 180 16   FFE0  -     -      show,TC  暂停",
            "5   30 118 180 20  FFFF  -     -      show,C   继续游戏",
            "6   30 144 180 16  FFFF  -     -      show,C   ~",
            "7   30 164 180 16  FFFF  -     -      show,C   ~",
            "8   30 188 180 20  FFFF  -     -      show,C   返回标题画面",
        };
        // Levels 11 and 39 share this array, encoded twice like the system pages.
        LEVELS.put(11, options);
        LEVELS.put(39, options);
        // Story page that an event may open; any key goes back to the HUD.
        LEVELS.put(12, new String[] {
            "0   0 0 240 320    F000  -     -      show     -",
            "3   0 0 1 1        -     -     -      show     -",
        });
        // Only cell 2 is listed, so uiDb writes count 3 and fills cells 0 and 1 with hidden 1x1
        // defaults.
        LEVELS.put(13, new String[] {"2   0 0 1 1  - - - show -"});
        // Same single-cell layout as level 13, built from its own array.
        LEVELS.put(14, new String[] {"2   0 0 1 1  - - - show -"});
        // Dialogs (ItemMenu): messages, yes/no, three lines, count, item info, equipment list.
        String[] message = {
            "0   20 120 200 80  F436  -     -      show     -",
            "1   28 126 184 48  FFFF  -     -      show,C   ~",
            "2   28 178 184 16  FAAA  -     -      show,TC  按任意键继续",
        };
        // Two text lines and the confirm/cancel labels; the loop below gives this layout to the
        // even dialog ids.
        String[] question = {
            "0   20 110 200 100 F436  -     -      show     -",
            "1   28 116 184 32  FFFF  -     -      show,C   ~",
            "2   28 148 184 32  FFFF  -     -      show,C   ~",
            "3   28 188 60 16   FFFF  -     -      show,TL  确定",
            "4   152 188 60 16  FFFF  -     -      show,TR  取消",
        };
        // Odd ids 29, 31 and 33 get the message layout and even ids 30, 32 and 34 the question
        // layout.
        for (int id = 29; id <= 34; id++)
        {
            LEVELS.put(id, id % 2 == 1 ? message : question);
        }
        // Item info dialog: a highlighted title line above two 40-high text blocks.
        LEVELS.put(18, new String[] {
            "0   12 100 216 120 F436  -     -      show     -",
            "1   20 106 200 16  FFE0  -     -      show,TC  ~",
            "2   20 126 200 40  FFFF  -     -      show,TL  ~",
            "3   20 168 200 40  FFFF  -     -      show,TL  ~",
        });
        // Count dialog: a fixed hint, the count at cell 3 and a label at cell 4 above it.
        LEVELS.put(19, new String[] {
            "0   40 120 160 80  F436  -     -      show     -",
            "2   40 178 160 16  FAAA  -     -      show,TC  上下键调整数量",
            "3   40 150 160 20  FFE0  -     -      show,C   ~",
            "4   40 126 160 16  FFFF  -     -      show,TC  ~",
        });
        // Detail dialog with a title line, body text, a footer line and the item icon at cell 6
        // beside the title.
        LEVELS.put(16, new String[] {
            "0   16 80 208 160  F436  -     -      show     -",
            "3   24 218 192 16  FAAA  -     -      show,TC  ~",
            "4   44 88 172 16   FFE0  -     -      show,L   ~",
            "5   24 112 192 100 FFFF  -     -      show,TL  ~",
            "6   24 89 14 14    -     8/79  -      show     -",
        });
        // Equipment choice list with four rows, built like the bag rows.
        List<String> pick = new ArrayList<>();
        pick.add("0   16 60 208 140  F436  -     -      show     -");
        pick.add("1   16 64 208 16   FFE0  -     -      show,TC  选择装备");
        pick.add("7   214 126 6 12   F888  -     -      show     -");
        // Rows at y = 84, 106, 128, 150; icon cells 12-15 and text cells 16-19.
        for (int i = 0; i < 4; i++)
        {
            int y = 84 + 22 * i;
            pick.add((12 + i) + " 24 " + (y + 3) + " 14 14  - 8/79 - show -");
            // Text starts at x 42, just right of the 14-wide icon at x 24.
            pick.add((16 + i) + " 42 " + y + " 168 20  FFFF - - show,L ~");
        }
        // Stored as level 15.
        LEVELS.put(15, pick.toArray(new String[0]));
        // Shop: cursor cells 3-6 (rows 16-19, icons 22-25); cell 14 shows the help on the right
        // and the focused item's icon at its centre.
        List<String> shop = new ArrayList<>();
        // Full-screen shop background; title, subtitle and scroll marker follow.
        shop.add("0   0 0 240 320    F112  -     -      show     -");
        shop.add("1   0 6 240 16     FFE0  -     -      show,TC  ~");
        shop.add("2   8 26 224 14    FFFF  -     -      show,TL  ~");
        shop.add("8   226 100 6 12   F888  -     -      show     -");
        // A text cell that also has item variant 79 in its unselected slot; the R anchor puts the
        // text at the right edge.
        shop.add("14  0 142 236 20   FFFF  8/79  -      show,R   ~");
        shop.add("15  8 166 224 80   FFFF  -     -      show,TL  ~");
        // Rows at y = 46, 68, 90, 112: cursor cells 3-6 span the row with no fill or slots, text
        // cells 16-19 start after the icon, and icon cells 22-25 sit inside the row.
        for (int i = 0; i < 4; i++)
        {
            int y = 46 + 22 * i;
            shop.add((3 + i) + " 8 " + y + " 212 20  - - - show -");
            shop.add((16 + i) + " 26 " + y + " 180 20  FFFF - - show,L ~");
            shop.add((22 + i) + " 8 " + (y + 3) + " 14 14  - 8/79 - show -");
        }
        // Line below the description area, then the fixed leave hint at the bottom right.
        shop.add("26  8 250 224 16   FFFF  -     -      show,TL  ~");
        shop.add("27  8 296 228 16   FFFF  -     -      show,TR  右软键：离开");
        // Stored as level 17.
        LEVELS.put(17, shop.toArray(new String[0]));
        // World map overlay (the map itself is stage 23's objects).
        LEVELS.put(23, new String[] {
            "0   0 0 240 20     A000  -     -      show     -",
            "1   4 2 80 16      FFE0  -     -      show,TL  世界地图",
            "2   84 2 152 16    FFFF  -     -      show,TR  ~",
        });
        // Game-centre page (Platform): the code draws the ranking text in cell 7 and moves the
        // scroll thumb (cell 6).
        LEVELS.put(27, new String[] {
            "0   0 48 240 224   F112  -     -      show     -",
            "1   8 6 224 14     FFFF  -     -      show,TL  ~",
            "2   8 24 224 14    FFFF  -     -      show,TL  ~",
            "3   0 0 1 1        -     -     -      hide     -",
            "4   8 278 224 14   FFFF  -     -      show,TL  ~",
            "6   228 104 6 24   F888  -     -      show     -",
            "7   8 56 214 208   FFFF  -     -      show     ~",
            "8   8 296 224 14   FFFF  -     -      show,TL  ~",
        });
        // Game over: the banner plays once, then two keys lead to the title.
        LEVELS.put(28, new String[] {
            "0   40 120 160 30  -     15/10 -      show     -",
            "1   0 170 240 16   FFFF  -     -      show,TC  游戏结束",
            "2   0 200 240 16   FAAA  -     -      show,TC  按任意键返回标题",
        });
        // Download list (right soft key on the title). Cells 1 and 2 start with the first entry
        // of GameStrings.downloadNames / downloadDescriptions.
        LEVELS.put(38, new String[] {
            "0   0 0 240 320    F112  11/1  -      show     -",
            "1   0 200 240 16   FFE0  -     -      show,TC  精品游戏一",
            "2   0 220 240 16   FFFF  -     -      show,TC  动作冒险游戏",
            "3   100 244 8 8    -     11/6  -      show     -",
            "4   116 244 8 8    -     11/6  -      show     -",
            "5   132 244 8 8    -     11/6  -      show     -",
            "6   0 16 240 20    FFFF  -     -      show,TC  精品游戏推荐",
            "7   4 296 100 20   FFFF  -     -      show,TL  确定：下载",
            "8   136 296 100 20 FFFF  -     -      show,TR  返回",
            "9   8 152 24 16    FFFF  -     -      show,TC  <",
            "10  208 152 24 16  FFFF  -     -      show,TC  >",
        });
    }

    /** Levels nothing opens get one hidden cell, so a stray open draws nothing. */
    static final int LEVEL_COUNT = 40;

    // ------------------------------------------------------------------------ cell encoding

    /** Key slots of KeyState (GameMap triggers 0-30) by the key the player presses. */
    static final String[][] KEYS = {
        {"up", "15"}, {"down", "16"}, {"left", "13"}, {"right", "14"}, {"fire", "17"},
        {"soft1", "18"}, {"soft2", "19"}, {"any", "101"}, {"star", "11"}, {"pound", "12"},
        {"k0", "1"}, {"k1", "2"}, {"k2", "3"}, {"k3", "4"}, {"k4", "5"}, {"k5", "6"}, {"k6", "7"},
        {"k7", "8"}, {"k8", "9"}, {"k9", "10"},
    };

    /** GameMap.runScript commands. */
    static final String[][] COMMANDS = {
        {"goto", "0"}, {"open", "1"}, {"close", "2"}, {"show", "3"}, {"hide", "4"}, {"sel", "5"},
        {"unsel", "6"}, {"pause", "7"}, {"play", "8"}, {"load", "10"}, {"quit", "12"},
        {"soundOn", "19"}, {"soundOff", "20"}, {"sfx", "21"}, {"music", "22"},
    };

    /** Anchors (Graphics bits) kept in the top 5 bits of cell word 9. */
    static final String[][] ANCHORS = {
        {"TL", "20"}, {"TC", "17"}, {"TR", "24"}, {"L", "6"}, {"C", "3"}, {"R", "10"},
    };

    /**
     * Ten groups: index, x and y (the only ones that may be negative), w, h, fill, slot 0, slot 1,
     * options, then everything else. The last group keeps the text with its spaces and any " @ "
     * command blocks. A row missing any of the first nine tokens fails to match.
     */
    static final Pattern CELL = Pattern.compile(
        "\\s*(\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*(.*)");

    /**
     * Looks a name up in a two-column table and returns its code as a string, which callers parse.
     */
    static String lookup(String[][] table, String name)
    {
        // Linear scan; the tables are short and the first row with that name wins.
        for (String[] e : table)
        {
            if (e[0].equals(name))
            {
                return e[1];
            }
        }
        // An unknown key, command or anchor stops the tool instead of writing a wrong code.
        throw new IllegalArgumentException("unknown name: " + name);
    }

    /** Writes a slot's two words: sequence (0xFFFF none) and variant. */
    static void slot(Bin b, String s)
    {
        // "-" means an empty slot.
        if (s.equals("-"))
        {
            // Sequence 0xFFFF with variant 0 marks the empty slot.
            b.u16(0xFFFF).u16(0);
            return;
        }
        // Otherwise the slot is "sequence/variant", for example "10/44", which writes 10 and then
        // 44.
        String[] p = s.split("/");
        b.u16(Integer.parseInt(p[0])).u16(Integer.parseInt(p[1]));
    }

    /**
     * Collects the texts while it encodes the cells into a separate Bin, so the text table can be
     * written first and the cells appended at the end. Layout: u16 text count and the strings,
     * then u16 level count and, for each level, u16 cell count and the cell records.
     */
    static byte[] uiDb()
    {
        List<String> texts = new ArrayList<>();
        Bin cells = new Bin();
        cells.u16(LEVEL_COUNT);
        for (int level = 0; level < LEVEL_COUNT; level++)
        {
            // Levels 0-39 that LEVELS lacks get one hidden 1x1 cell, so every index up to
            // LEVEL_COUNT exists.
            String[] rows = LEVELS.containsKey(level) ? LEVELS.get(level) : new String[] {"0 0 0 1 1 - - - hide -"};
            // Sorting by index lets rows appear in any order; level 1 lists cell 55 before 54, and
            // they are still written as 54, 55.
            TreeMap<Integer, String> byIndex = new TreeMap<>();
            for (String row : rows)
            {
                Matcher m = CELL.matcher(row);
                // put returns the row it replaced, so a second row with the same index, like a row
                // CELL cannot match, throws.
                if (!m.matches() || byIndex.put(Integer.parseInt(m.group(1)), row) != null)
                {
                    throw new IllegalArgumentException("level " + level + ": bad cell: " + row);
                }
            }
            // The count is the highest index plus one. Gaps get the hidden default row, as in
            // level 3, which has no cell 11, 16 or 19-21.
            int count = byIndex.lastKey() + 1;
            cells.u16(count);
            for (int i = 0; i < count; i++)
            {
                // The default row always matches CELL, so every index from 0 to count - 1 writes a
                // full record.
                Matcher m = CELL.matcher(byIndex.getOrDefault(i, i + " 0 0 1 1 - - - hide -"));
                // matches() must run before group() can be read, even for the default row.
                m.matches();
                // The limit of 2 splits only at the first " @ ", leaving the text on the left and
                // all command blocks on the right.
                String[] rest = m.group(10).split(" @ ", 2);
                String text = rest[0].trim();
                // Positions are stored relative to the screen centre (120, 160), so x 0 becomes
                // -120, which u16 writes as its low 16 bits, 0xFF88.
                cells.u16(Integer.parseInt(m.group(2)) - 120).u16(Integer.parseInt(m.group(3)) - 160);
                cells.u16(Integer.parseInt(m.group(4))).u16(Integer.parseInt(m.group(5)));
                // The fill is hex ARGB4444, so "F112" is written as 0xF112; "-" writes 0xFF0F.
                cells.u16(m.group(6).equals("-") ? 0xFF0F : Integer.parseInt(m.group(6), 16));
                slot(cells, m.group(7));
                slot(cells, m.group(8));
                // Bit 10 means shown, bits 8-9 hold the text mode and bits 11-15 the anchor.
                // "show,TC" gives 1<<10 | 17<<11 = 0x8C00, and "hide" adds no bit.
                int flags = 0;
                for (String o : m.group(9).split(","))
                {
                    if (o.equals("show"))
                    {
                        flags |= 1 << 10;
                    }
                    else if (o.matches("m[0-3]"))
                    {
                        // "m3" sets 3 << 8 = 0x300.
                        flags |= (o.charAt(1) - '0') << 8;
                    }
                    else if (!o.equals("hide"))
                    {
                        // Any other option must be an anchor name; TR, the largest code (24),
                        // still fits the 5 top bits.
                        flags |= Integer.parseInt(lookup(ANCHORS, o)) << 11;
                    }
                }
                cells.u16(flags);
                // 9999 marks a cell with no text.
                if (text.equals("-"))
                {
                    cells.u16(9999);
                }
                else
                {
                    // Every labelled cell owns its text slot, since setLabel overwrites it.
                    cells.u16(texts.size());
                    // A "~" cell reserves its slot with a single space until the game sets the
                    // label.
                    texts.add(text.equals("~") ? " " : text);
                }
                // Blocks are separated by ';'; a cell without " @ " writes a block count of 0.
                String[] blocks = rest.length > 1 ? rest[1].split(";") : new String[0];
                cells.u16(blocks.length);
                for (String block : blocks)
                {
                    // The text before the colon lists the keys and the text after it the commands.
                    String[] kc = block.split(":");
                    String[] cmds = kc[1].split(",");
                    // Within a block the commands are written before the keys.
                    cells.u16(cmds.length);
                    for (String c : cmds)
                    {
                        String[] p = c.trim().split("\\s+");
                        // Each command is a u8 code and a u16 argument, 0 when none is given:
                        // "close 22" writes 2 and 22, and "pause" writes 7 and 0.
                        cells.u8(Integer.parseInt(lookup(COMMANDS, p[0]))).u16(p.length > 1 ? Integer.parseInt(p[1]) : 0);
                    }
                    // Exactly three key bytes are written and unused ones are 0xFF, so
                    // "fire,soft1" writes 17, 18, 0xFF. Keys past the third are dropped.
                    String[] keys = kc[0].trim().split(",");
                    for (int k = 0; k < 3; k++)
                    {
                        cells.u8(k < keys.length ? Integer.parseInt(lookup(KEYS, keys[k].trim())) : 0xFF);
                    }
                }
            }
        }
        // The text table goes first, in the order uiDb assigned the slots.
        Bin b = new Bin().u16(texts.size());
        for (String t : texts)
        {
            b.str(t);
        }
        // The cell stream is appended after the texts.
        return b.bytes(cells.toBytes()).toBytes();
    }

    // ----------------------------------------------------------------------------- data.db

    static int fixed(double v)
    {
        // 8.8 fixed point, rounded: 4.5 becomes 1152 and 0.6 becomes 154 (153.6 rounded).
        return (int) Math.round(v * 256);
    }

    /**
     * Layout: u16 item count and per item four strings and 19 u16 stats, a u16 0, the formulas at
     * 9 words each, the 20 formula rows, and three trailing u16 zeros.
     */
    static byte[] dataDb()
    {
        Bin b = new Bin().u16(ITEMS.length);
        for (int id = 0; id < ITEMS.length; id++)
        {
            // A limit of 10 keeps the description, field 9, whole even if it has spaces. Fields
            // 0-8 are id, name, type, subtype, level, price, sell value, stack and bonuses.
            String[] f = ITEMS[id].trim().split("\\s+", 10);
            // No id is written, so an item's position in the stream is its id and the rows must be
            // in order.
            if (Integer.parseInt(f[0]) != id)
            {
                throw new IllegalArgumentException("item rows must run 0, 1, 2...: " + ITEMS[id]);
            }
            int type = Integer.parseInt(f[2]);
            int sub = Integer.parseInt(f[3]);
            int level = Integer.parseInt(f[4]);
            // Stats: 0 level, 1 price, 2 sell value, 4 type, 5 subtype, 6-15 bonuses, 16 stack, 17
            // icon variant, 18 icon sequence; stat 3 stays 0.
            int[] stat = new int[19];
            stat[0] = level;
            stat[1] = Integer.parseInt(f[5]);
            stat[2] = Integer.parseInt(f[6]);
            stat[4] = type;
            stat[5] = sub;
            stat[16] = Integer.parseInt(f[7]);
            StringBuilder extra = new StringBuilder();
            if (!f[8].equals("-"))
            {
                for (String kv : f[8].split(","))
                {
                    String[] p = kv.split("=");
                    // A bonus lands at 6 plus its BONUS index: "atk" (index 4) goes to stat 10 and
                    // "crit" (index 8) to stat 14.
                    stat[6 + indexOf(BONUS, p[0])] = Integer.parseInt(p[1]);
                }
            }
            // Gear gets a generated extra line of the level needed plus each non-zero attack,
            // defence and critical bonus. Item 63 gives level 3, then attack +2 and defence +1.
            if (type == GEAR)
            {
                extra.append("需要等级").append(level);
                String[][] shown = {{"atk", "攻击"}, {"def", "防御"}, {"crit", "暴击"}};
                for (String[] s : shown)
                {
                    int v = stat[6 + indexOf(BONUS, s[0])];
                    // Zero bonuses are left out, so item 62 lists attack only.
                    if (v != 0)
                    {
                        extra.append(' ').append(s[1]).append('+').append(v);
                    }
                }
            }
            else
            {
                // Non-gear items get a category label: consumable for type USE, otherwise quest
                // item when the price is 0 (item 9) and material when it is not (item 14).
                extra.append(type == USE ? "消耗品" : stat[1] == 0 ? "任务物品" : "材料");
            }
            // Variants 6 and 15 are the gold pickups (FairyDustSprite), so items 6 and 15 use 80/81.
            stat[17] = id == 6 ? 80 : id == 15 ? 81 : id;
            // Every item's icon comes from sequence 8, with the variant set in stat 17 just above.
            stat[18] = ICON;
            // Four strings per item: name, description, the generated extra line and an empty
            // string.
            b.str(f[1]).str(f[9]).str(extra.toString()).str("");
            for (int v : stat)
            {
                b.u16(v);
            }
        }
        b.u16(0);
        // Terms are written highest power first. Row 6 {20, 8, 2} writes 0, 0, 0, 512, 2048, 5120,
        // 0, 0, 0, which at level 3 gives 20 + 24 + 18 = 62 whole units.
        b.u16(FORMULAS.length);
        for (double[] r : FORMULAS)
        {
            // p0 p1 (power term unused), j^3, j^2, j, constant, /j, random min, random max.
            b.u16(0).u16(0).u16(0).u16(fixed(r[2])).u16(fixed(r[1])).u16(fixed(r[0])).u16(0).u16(0).u16(0);
        }
        // Rows 0 and 18 use the player formulas, row 10 the boss's and the other 17 the enemy row;
        // PLAYER_ROW and ENEMY_ROW arrays are shared, not copied.
        int[][] rows = new int[20][];
        for (int r = 0; r < rows.length; r++)
        {
            rows[r] = r == 0 || r == 18 ? PLAYER_ROW : r == 10 ? BOSS_ROW : ENEMY_ROW;
        }
        b.u16(rows.length);
        for (int r = 0; r < rows.length; r++)
        {
            // Each row writes its own number, a 0 and its length (13), then the 13 formula
            // indexes.
            b.u16(r).u16(0).u16(rows[r].length);
            for (int v : rows[r])
            {
                b.u16(v);
            }
        }
        b.u16(0).u16(0).u16(0);
        return b.toBytes();
    }

    /**
     * Returns a name's position in the array; an unknown bonus name in an item row stops the tool.
     */
    static int indexOf(String[] a, String s)
    {
        for (int i = 0; i < a.length; i++)
        {
            if (a[i].equals(s))
            {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown bonus: " + s);
    }

    // ----------------------------------------------------------------------------- font.bin

    static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    /**
     * Pixel size of the font; fontBin draws on a strip twice this tall with the baseline at 15.
     */
    static final int FONT_SIZE = 12;

    /** Every printable ASCII char, space and '|', and every other char of the sources' string literals. */
    static TreeSet<Character> fontChars() throws IOException
    {
        // A TreeSet drops duplicates and keeps the chars in ascending order, which fontBin keeps
        // as the glyph order on the sheet.
        TreeSet<Character> chars = new TreeSet<>();
        // All printable ASCII, 32-126, is always included, whether the sources use it or not.
        for (char c = 32; c < 127; c++)
        {
            chars.add(c);
        }
        List<File> files = new ArrayList<>();
        // Paths are relative to the working directory. The tools folder holds this class too, so
        // the item names and UI texts above are scanned as well.
        collect(new File("src/main/java"), files);
        collect(new File("tools"), files);
        for (File f : files)
        {
            // Escapes are resolved before the scan, as javac does, so a written Unicode escape
            // inside a literal counts as its char.
            String src = unescapeUnicode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (String lit : literals(src))
            {
                for (char c : lit.toCharArray())
                {
                    // Control chars, DEL and lone surrogate halves are dropped, so chars outside
                    // the Basic Multilingual Plane never get a glyph.
                    if (c >= 32 && c != 127 && !Character.isSurrogate(c))
                    {
                        chars.add(c);
                    }
                }
            }
        }
        return chars;
    }

    /**
     * Adds every .java file under dir, descending into folders.
     */
    static void collect(File dir, List<File> out)
    {
        File[] list = dir.listFiles();
        // listFiles gives null when the folder is missing or is not a folder; that path is
        // skipped.
        if (list == null)
        {
            return;
        }
        // Name order makes the walk repeatable; the char set sorts its contents anyway.
        java.util.Arrays.sort(list);
        for (File f : list)
        {
            if (f.isDirectory())
            {
                collect(f, out);
            }
            else if (f.getName().endsWith(".java"))
            {
                out.add(f);
            }
        }
    }

    /** javac reads \\uXXXX escapes before anything else. */
    static String unescapeUnicode(String s)
    {
        // One or more backslashes, one or more u's, then four hex digits; javac allows repeated
        // u's.
        Matcher m = Pattern.compile("\\\\+u+([0-9a-fA-F]{4})").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String all = m.group();
            // The first 'u' sits right after the backslashes, so its index is the backslash count.
            int slashes = all.indexOf('u');
            // An odd count means the last backslash starts a real escape and the match becomes one
            // char; an even count, as in a doubled backslash, leaves the text as is.
            String rep = slashes % 2 == 1 ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : all;
            // quoteReplacement stops a '$' or backslash in the replacement from being read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The string and char literals of a Java source, with their escapes resolved; comments skipped. */
    static List<String> literals(String s)
    {
        // Single pass with an index: comments are skipped, and each quoted run, string or char, is
        // collected with its escapes resolved.
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/')
            {
                // A line comment runs to the newline, or to the end when there is none.
                i = s.indexOf('\n', i);
                i = i < 0 ? s.length() : i;
            }
            else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*')
            {
                i = s.indexOf("*/", i + 2);
                i = i < 0 ? s.length() : i + 2;
            }
            else if (c == '"' || c == '\'')
            {
                StringBuilder lit = new StringBuilder();
                i++;
                // Stops at the same kind of quote that opened the literal, so a quote of the other
                // kind inside stays part of it.
                while (i < s.length() && s.charAt(i) != c)
                {
                    char d = s.charAt(i++);
                    if (d == '\\')
                    {
                        // The char after a backslash is consumed here, so an escaped quote does
                        // not end the literal.
                        char e = s.charAt(i++);
                        int k = "btnfr\"'\\".indexOf(e);
                        // The usual one-letter escapes are mapped; for any other, the char after
                        // the backslash is kept as it is.
                        d = k >= 0 ? "\b\t\n\f\r\"'\\".charAt(k) : e;
                    }
                    lit.append(d);
                }
                // Steps past the closing quote.
                i++;
                out.add(lit.toString());
            }
            else
            {
                // Any other char is outside literals and comments.
                i++;
            }
        }
        return out;
    }

    /**
     * Layout: i32 strip width, i32 height and i32 char count plus one, then per glyph a u8 width
     * and a u16 char code in strip order, then the bit rows.
     */
    static byte[] fontBin() throws Exception
    {
        TreeSet<Character> chars = fontChars();
        // The tool refuses to write a font of 2000 or more glyphs.
        if (chars.size() >= 2000)
        {
            throw new IllegalStateException("BitmapFont holds fewer than 2000 glyphs: " + chars.size());
        }
        // The collection's "Sharp" face carries hand-made bitmaps for small sizes, which the
        // renderer uses with antialiasing off.
        Font font = null;
        // Every face of the collection file is checked, and the last one whose name ends in
        // "Sharp" is used.
        for (Font f : Font.createFonts(new File(FONT_FILE)))
        {
            if (f.getFontName().endsWith("Sharp"))
            {
                font = f.deriveFont((float) FONT_SIZE);
            }
        }
        List<Character> order = new ArrayList<>(chars);
        int[] widths = new int[order.size()];
        int total = 0;
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // A 1x1 image exists only to give a Graphics with the metrics of the chosen font.
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        for (int i = 0; i < widths.length; i++)
        {
            char c = order.get(i);
            // '|' gets width 1, and each width is clamped to 1..127, so a glyph is never empty and
            // its width fits the u8 written below.
            int w = c == '|' ? 1 : fm.charWidth(c);
            widths[i] = Math.max(1, Math.min(w, 127));
            total += widths[i];
        }
        // Drawn on a tall strip first; the sheet keeps the rows from the highest to the lowest ink.
        int tall = FONT_SIZE * 2;
        // White paper with black ink; with antialiasing off the low byte of each pixel is enough
        // to tell ink from paper.
        BufferedImage strip = new BufferedImage(total, tall, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, total, tall);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(font);
        int x = 0;
        for (int i = 0; i < widths.length; i++)
        {
            char c = order.get(i);
            // '|' is the line break of the wrapped texts: a blank glyph.
            if (c != '|')
            {
                // Clipping to the glyph's own cell keeps ink that runs past its advance width out
                // of the next glyph.
                g.setClip(x, 0, widths[i], tall);
                // Every glyph uses the same baseline, 12 + 3 = 15, so all glyphs share the same
                // rows after trimming.
                g.drawString(String.valueOf(c), x, FONT_SIZE + FONT_SIZE / 4);
            }
            // A glyph's x on the strip is the sum of the widths before it, which is how the width
            // list locates each glyph.
            x += widths[i];
        }
        g.dispose();
        // Finds the first and last rows with any ink across the whole strip; ink from row 3 to row
        // 16 gives a 14-row sheet that starts at strip row 3.
        int top = tall, bottom = 0;
        for (int y = 0; y < tall; y++)
        {
            for (int px = 0; px < total; px++)
            {
                if ((strip.getRGB(px, y) & 0xFF) < 128)
                {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // One height for all glyphs, the span from the highest to the lowest ink.
        int height = bottom - top + 1;
        // Header words are i32, written as two u16 halves.
        Bin b = new Bin().i32(total).i32(height).i32(order.size() + 1);
        for (int i = 0; i < widths.length; i++)
        {
            // Char codes are written as u16, matching the Basic Multilingual Plane chars that
            // fontChars keeps.
            b.u8(widths[i]).u16(order.get(i));
        }
        // 1 bit a pixel, row-major, most significant first, no row padding; 1 is transparent.
        byte[] bits = new byte[(total * height + 7) / 8];
        // n counts pixels across rows without resetting, so rows are not padded: pixel n sits in
        // byte n >> 3 under mask 0x80 >> (n & 7), and n = 10 sets 0x20 in byte 1.
        for (int y = 0, n = 0; y < height; y++)
        {
            for (int px = 0; px < total; px++, n++)
            {
                // Paper pixels (low byte 128 or more) get a 1, which marks them transparent; ink
                // stays 0.
                if ((strip.getRGB(px, top + y) & 0xFF) >= 128)
                {
                    bits[n >> 3] |= 0x80 >> (n & 7);
                }
            }
        }
        return b.bytes(bits).toBytes();
    }

    /**
     * Writes the three files in turn. The char scan runs again only to report the glyph count.
     */
    public static void main(String[] args) throws Exception
    {
        // All three files go under src/main/resources, since Bin.write prefixes OUT.
        Bin.write("/data.db", dataDb());
        Bin.write("/UI.db", uiDb());
        Bin.write("/font.bin", fontBin());
        // fontChars scans the sources a second time here, so the printed count is the one fontBin
        // used if no file changed in between.
        System.out.println("wrote /data.db, /UI.db, /font.bin with " + fontChars().size() + " glyphs");
    }
}
