package Game;

/**
 * The game's fixed texts. Each table holds exactly the entries that the screens read; an index
 * that nothing reads holds an empty string.
 */
public final class GameStrings {

    /** Dialog and label texts, read by index from the screens, the shop, machines and events. */
    public static final String[] promptMessages = new String[]{
        "",
        /* 1: item info page, where fire equips */ "确定：装备  右软键：返回",
        "", "",
        /* 4-7: why an item cannot be used now */ "生命已满", "魔法已满", "生命和魔法都已满", "此物品不能直接使用",
        "", "", "", "",
        /* 12: save point */ "游戏已保存",
        /* 13: quit to title */ "确定返回标题画面吗？",
        /* 14-17: sound labels and their states */ "音效", "音乐", "开", "关",
        /* 18-19: skills screen */ "技能点：", "级",
        /* 20-22: money and crystals */ "金钱：", "水晶：", "金币",
        "",
        /* 24: gain, as in "获得 60 金币" */ "获得",
        /* 25-26: bought, as in "购买了 3 个 药水" */ "购买了", "个",
        /* 27-29: shop prompts and price */ "出售数量", "购买数量", "价格：",
        /* 30: quest dialog title */ "任务",
        /* 31-32: quest done, as in "任务 xx 完成" */ "任务 ", " 完成",
        /* 33: equipment above the player's level */ "等级不足，无法装备",
        "",
        /* 35: chest */ "获得了",
        /* 36: delete a save slot */ "确定删除这个存档吗？",
        /* 37-38: skill upgrade */ "技能升级成功", "技能点不足",
        /* 39: locked map node */ "现在还不能去那里",
        /* 40: no equipment of a kind, as in "没有可装备的武器" */ "没有可装备的",
        /* 41: empty equipment slot */ "未装备",
        /* 42: an item that cannot be sold */ "这件物品不能出售",
        /* 43: exit the game */ "确定退出游戏吗？"
    };

    /** Key help lines at the bottom of the menu screens. */
    public static final String[] controlHelp = new String[]{
        /* 0-1: on a tab */ "左右：切换页面", "确定：进入",
        /* 2: bag list */ "确定：使用  #：设为快捷",
        /* 3: equipment slots */ "确定：更换装备",
        /* 4: skills */ "确定：升级技能",
        /* 5: quest log */ "确定：查看任务",
        /* 6: shop, buying */ "确定：购买",
        /* 7: shop, selling */ "确定：出售"
    };

    /** Name and description of the three skills, one for each weapon. */
    public static final String[][] skillTable = new String[][]{
        {"剑气环", "放出环绕的剑气，等级越高剑气越多"},
        {"冲锋斩", "向前冲锋攻击，等级越高冲得越远"},
        {"重击", "蓄力猛击，等级越高威力越大"}
    };

    /**
     * One row per quest, by quest number less one: title, goal line, detail line, and the one-line
     * description shown under the quest list.
     */
    public static final String[][] taskTable = new String[][]{
        {"主线任务一", "目标：跟随指引前进", "先和村里的人谈谈", "主线剧情"},
        {"讨伐任务一", "目标：击败敌人 3 个", "完成后回去报告", "讨伐指定的敌人"},
        {"收集任务一", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"主线任务二", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"收集任务二", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务三", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务四", "目标：收集物品 3 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务五", "目标：收集物品 3 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务六", "目标：收集物品 3 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务七", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务八", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"主线任务三", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务四", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"收集任务九", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"主线任务五", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务六", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务七", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务八", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务九", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务十", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务十一", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务十二", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务十三", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务十四", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"主线任务十五", "目标：跟随指引前进", "完成后剧情继续", "主线剧情"},
        {"讨伐任务二", "目标：击败敌人 3 个", "完成后回去报告", "讨伐指定的敌人"},
        {"讨伐任务三", "目标：击败敌人 5 个", "完成后回去报告", "讨伐指定的敌人"},
        {"讨伐任务四", "目标：击败敌人 8 个", "完成后回去报告", "讨伐指定的敌人"},
        {"讨伐任务五", "目标：击败敌人 12 个", "完成后回去报告", "讨伐指定的敌人"},
        {"收集任务十", "目标：收集物品 3 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十一", "目标：收集物品 2 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十二", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十三", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十四", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十五", "目标：收集物品 9 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十六", "目标：收集物品 3 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十七", "目标：收集物品 9 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十八", "目标：收集物品 3 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务十九", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"},
        {"收集任务二十", "目标：收集物品 1 个", "集齐后任务完成", "收集指定的物品"}
    };

    /** Names of Shop.shopFirst, shopSecond, shopSpecial and shopThird, then the sell list's title. */
    public static final String[] shopNames = new String[]{
        "道具店", "武器店", "水晶商店", "防具店", "出售物品"
    };

    /** Save slot labels: level, money, and the text of an empty slot. */
    public static final String[] statusLabels = new String[]{
        " 等级：", " 金钱：", " 空存档"
    };

    /** Hints shown at random on the loading screen. */
    public static final String[] quotes = new String[]{
        "按2键跳跃，按1键和3键向左右跳",
        "按5键攻击，连续按可以打出连招",
        "按*键切换武器",
        "按0键使用当前武器的技能",
        "按7键和9键可以变身",
        "按#键使用快捷物品",
        "在存档点可以保存游戏",
        "技能点可以在技能页面升级技能"
    };

    /** Bag messages: an item set as the quick item, an item used. */
    public static final String[] usageHints = new String[]{
        "设为快捷物品：", "使用了"
    };

    /** Quest title prefixes: in progress, done. */
    public static final String[] taskTags = new String[]{
        "[进行中]", "[已完成]"
    };

    /** Texts of an empty bag and an empty quest log. */
    public static final String[] emptyHints = new String[]{
        "背包是空的", "没有任务"
    };

    /** The three entries of the download list. */
    public static final String[] downloadNames = new String[]{
        "精品游戏一", "精品游戏二", "精品游戏三"
    };

    /**
     * The line under each downloadNames entry, kept in the same three entries and the same order.
     */
    public static final String[] downloadDescriptions = new String[]{
        "动作冒险游戏", "角色扮演游戏", "休闲益智游戏"
    };

    /** Area name of each stage id (world map nodes and save slots). */
    public static final String[] areaNames = new String[]{
        /* 0-2 */ "高塔一层", "高塔二层", "高塔三层",
        /* 3 */ "新手小路",
        /* 4 */ "野外",
        /* 5 */ "塔顶",
        /* 6 */ "村庄",
        /* 7-9 */ "森林一", "森林二", "森林三",
        /* 10-11 */ "野外", "野外",
        /* 12-14 */ "雪原一", "雪原二", "雪原三",
        /* 15-17 */ "火山一", "火山二", "火山三",
        /* 18-22 */ "野外", "野外", "野外", "野外", "野外",
        /* 23 */ "营地"
    };

    /** Equipment kinds by item subtype, the same as the equipment slots 0 to 4. */
    public static final String[] itemCategories = new String[]{
        "武器", "第二武器", "第三武器", "防具", "饰品"
    };
}
